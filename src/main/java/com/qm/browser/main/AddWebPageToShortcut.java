/*
 * Dialog-style screen that asks the launcher to put a home-screen shortcut for a web page.
 * onCreate starts the app session, fills the title and URL fields from the launching extras, and
 * locks the URL field whenever extras are present. OK rejects a blank title, otherwise broadcasts
 * the install request and closes; Cancel just closes. The shortcut opens a custom-action intent
 * carrying the URL rather than the URL itself.
 */
package com.qm.browser.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qm.browser.R;
import com.qm.browser.statistics.StatisticsManager;

public class AddWebPageToShortcut extends Activity{
	private EditText mTitleEditText;
	private EditText mUrlEditText;
	private TextView mDalogTittle;
	private Button mOkButton;
	private Button mCancelButton;
	/**
	 * Holds this activity so the click listener can build toasts and read strings.
	 */
	private Context context;
	
	private String mTitle;
	private String mUrl;
	
	private void addWebPageToShortcut(){
		// Launcher install broadcast; a launcher that handles it adds an icon labeled with mTitle.
		Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        install.putExtra(Intent.EXTRA_SHORTCUT_NAME,mTitle);
        // False asks the launcher not to add a second shortcut with the same name.
        install.putExtra("duplicate", false);
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.addto_screen_icon);
        install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
       
        // Tapping the shortcut fires this action with the page URL as its data, in the default and
        // browsable categories.
        Intent shortCUtIntent = new Intent("mellario.intent.action.OPENSHORTCUT");
        shortCUtIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shortCUtIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        // The URL is never checked, so an empty field becomes an empty Uri.
        shortCUtIntent.setData(Uri.parse(mUrl));
        
        install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCUtIntent);
		sendBroadcast(install);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The session must be created before getInstance, and config is initialized before
		// services.
		AppSessionManager.create(this);
		AppSessionManager.getInstance().initConfig();
		AppSessionManager.getInstance().initServices();
		setContentView(R.layout.edit_bookmark_activity);
		context = AddWebPageToShortcut.this;
		mTitleEditText = (EditText)findViewById(R.id.EditBookmarkActivity_TitleValue);
		mUrlEditText = (EditText)findViewById(R.id.EditBookmarkActivity_UrlValue);
		mDalogTittle = (TextView)findViewById(R.id.diglog_title);
		mOkButton = (Button)findViewById(R.id.EditBookmarkActivity_BtnOk);
		mCancelButton = (Button)findViewById(R.id.EditBookmarkActivity_BtnCancel);
		
		mOkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTitle = mTitleEditText.getText().toString();
				mUrl=mUrlEditText.getText().toString();
				// A title of only spaces is rejected; the screen stays open after the toast.
				if(mTitle==null||mTitle.trim().equals("")){
					Toast.makeText(context, context.getString(R.string.custom_nav_add_text_title_toast), Toast.LENGTH_SHORT).show();
					return;
				}				
				addWebPageToShortcut();
				finish();			
			}
		});
		
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        finish();
			}
		});
		Bundle b = getIntent().getExtras();
        // With any extras present the URL field is disabled, even when no URL was given, so only
        // the title is editable.
        if(b != null ){
    	    String title = b.getString("EXTRA_ID_BOOKMARK_TITLE");
    	    if( title != null  && title.length() > 0 ){
	        	mTitleEditText.setText(title);	        
	        }   
    	    String url = b.getString("EXTRA_ID_BOOKMARK_URL");
    	    if( url != null  && url.length() > 0 ){
	        	mUrlEditText.setText(url);	        
	        }else{
	        	mUrlEditText.setHint("http://");
	        }     	    
            mUrlEditText.setTextColor(getResources().getColor(R.color.addto_shortcut_url_text));
            mUrlEditText.setBackgroundColor(getResources().getColor(R.color.system_setting_item_line_press));
            mUrlEditText.setEnabled(false);            
        }
        mDalogTittle.setText(R.string.addto_shortcut_text);
	}
    /**
     * Forwards to the default StatisticsManager instance.
     */
    public void recordStatisticsEvent(int eventType, int sourceType, String sourceData, int sourceCount) {
    	StatisticsManager.getDefaultInstance().recordEvent(eventType, sourceType, sourceData, sourceCount);
    }
}
