/*
 * Lets the user type or pick an address and hands it back as an activity result. onCreate loads
 * stored records into srclist once through initData. After that, every text change rebuilds
 * destlist through getData, which combines prefix hints, srclist matches, domain-suffix guesses
 * and a second stored record set. The inner InputAdapter draws destlist with the typed text
 * highlighted. Tapping a row copies its url into the field, while the Go button or Enter calls
 * loadInputUrl, which sets the result, logs URL visits, trims old records and finishes.
 */
package com.qm.browser.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.main.AppSessionManager;
import com.qm.browser.skin.SkinManager;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.tools.BrowserUtils;
import com.qm.browser.utils.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 联想 并加载跳转到显示窗口
 * 
 */
public class InputActivity extends Activity implements TextView.OnEditorActionListener {
    private EditText mInputEdit;
    private RelativeLayout mLayout;
    private RelativeLayout mTitle;
    private FrameLayout mContent;
    /**
     * Filled once by initData and only read afterwards; getData keeps the entries whose url or
     * title contains the typed text.
     */
    private List<Map<String, Object>> srclist = new ArrayList<Map<String, Object>>();
    /**
     * Rows the adapter shows; replaced by a fresh list from getData on each text change rather
     * than edited in place, which works because InputAdapter reads this field on every call.
     */
    private List<Map<String, Object>> destlist = new ArrayList<Map<String, Object>>();
    private InputAdapter mInputAdapter;
    /**
     * Set to true by loadInputUrl before finishing, whether or not anything was typed; nothing in
     * this class resets it.
     */
    public static boolean fromInputActivity = false;

    /**
     * 
     * 从数据库读取出 想要的数据，然后形成List<Map>结构
     * 
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = null;
        
        // 输入是 http:// 的一部分时，提示 http://
        if ("http://".indexOf(mInputEdit.getText().toString()) != -1 && !mInputEdit.getText().toString().equals("")) {
        	map = new HashMap<String, Object>();
        	map.put("tittle", "http://");
            map.put("url", "http://");
            list.add(map);
        }
        
        // 输入是 www. 的一部分时，提示 www.
        if ("www.".indexOf(mInputEdit.getText().toString()) != -1 && !mInputEdit.getText().toString().equals("")) {
            map = new HashMap<String, Object>();
            map.put("tittle", "www.");
            map.put("url", "www.");
            list.add(map);
        }
        
        // 输入是 wap. 的一部分时，提示 wap.
        if ("wap.".indexOf(mInputEdit.getText().toString()) != -1 && !mInputEdit.getText().toString().equals("")) {
            map = new HashMap<String, Object>();
            map.put("tittle", "wap.");
            map.put("url", "wap.");
            list.add(map);
        }

        // 从已有记录中筛选标题或网址包含输入内容的项
        for (Map m : srclist) {
            if (m.get("url").toString().indexOf(mInputEdit.getText().toString()) != -1
                    || m.get("tittle").toString().indexOf(mInputEdit.getText().toString()) != -1)
                list.add(m);
        }

        // Domain-suffix guesses follow, chosen by input length, a trailing dot and which of .com,
        // .cn and .net already appear; empty input fits no branch and adds none.
        map = new HashMap<String, Object>();
        String inputStr = mInputEdit.getText().toString();
        // Long input ending in a dot: "sina.com." gives sina.com.cn, "abc.net." gives abc.net.com
        // and abc.net.cn, "baidu." gives baidu.com, baidu.cn and baidu.net, while "a.cn.com." fits
        // no inner branch and gets nothing.
        if (inputStr.length() > 4 && inputStr.substring(inputStr.length() - 1).equals(".")&& !(inputStr.indexOf(".com.cn")!=-1)) {
            if (inputStr.indexOf(".net") != -1 && inputStr.indexOf(".com") == -1) {
                map.put("tittle", inputStr + "com");
                map.put("url", inputStr + "com");
                list.add(map);
                map = new HashMap<String, Object>();
                map.put("tittle", inputStr + "cn");
                map.put("url", inputStr + "cn");
                list.add(map);
            } else if (inputStr.indexOf(".com") != -1 && inputStr.indexOf(".cn") == -1) {
                map.put("tittle", inputStr + "cn");
                map.put("url", inputStr + "cn");
                list.add(map);
            } else if (inputStr.indexOf(".cn") != -1 && inputStr.indexOf(".com") == -1) {
                map.put("tittle", inputStr + "com");
                map.put("url", inputStr + "com");
                list.add(map);
            } else if ((inputStr.indexOf(".cn") == -1) && (inputStr.indexOf(".com") == -1) && (inputStr.indexOf(".net") == -1)) {
                map.put("tittle", inputStr + "com");
                map.put("url", inputStr + "com");
                list.add(map);
                Map<String, Object> map1 = new HashMap<String, Object>();
                map1.put("tittle", inputStr + "cn");
                map1.put("url", inputStr + "cn");
                list.add(map1);
                map = new HashMap<String, Object>();
                map.put("tittle", inputStr + "net");
                map.put("url", inputStr + "net");
                list.add(map);
            }
        } else if (inputStr.length() > 4 && inputStr.indexOf(".cn") == -1 && inputStr.indexOf(".com") == -1 && inputStr.indexOf(".net") == -1) {
            map.put("tittle", inputStr + ".com");
            map.put("url", inputStr + ".com");
            list.add(map);
            Map<String, Object> map1 = new HashMap<String, Object>();
            map1.put("tittle", inputStr + ".cn");
            map1.put("url", inputStr + ".cn");
            list.add(map1);
            map = new HashMap<String, Object>();
            map.put("tittle", inputStr + ".net");
            map.put("url", inputStr + ".net");
            list.add(map);
        } else if (inputStr.length() > 0 && inputStr.length() <= 4 && inputStr.substring(inputStr.length() - 1).equals(".")) {
            map.put("tittle", inputStr + "com");
            map.put("url", inputStr + "com");
            list.add(map);
            Map<String, Object> map1 = new HashMap<String, Object>();
            map1.put("tittle", inputStr + "cn");
            map1.put("url", inputStr + "cn");
            list.add(map1);
            map = new HashMap<String, Object>();
            map.put("tittle", inputStr + "net");
            map.put("url", inputStr + "net");
            list.add(map);
        } else if (inputStr.length() > 0
                && inputStr.length() <= 4 && !inputStr.substring(inputStr.length() - 1)
                        .equals(".")) {
        		// Here the dot is supplied, so "qq" becomes qq.com, qq.cn and qq.net.
        		map.put("tittle", inputStr + ".com");
        		map.put("url", inputStr + ".com");
        		list.add(map);
        		Map<String, Object> map1 = new HashMap<String, Object>();
        		map1.put("tittle", inputStr + ".cn");
        		map1.put("url", inputStr + ".cn");
        		list.add(map1);
        		map = new HashMap<String, Object>();
        		map.put("tittle", inputStr + ".net");
        		map.put("url", inputStr + ".net");
        		list.add(map);
        	}

        // Every row of this second record set is appended after the guesses with no matching
        // against the input, so these rows show whatever is typed.
        Cursor cursor = InputRecordHelper.queryDataType2(getContentResolver());

        // A failure while reading is only printed; rows read so far stay in the list and the
        // cursor is still closed.
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    map = new HashMap<String, Object>();
                    map.put("tittle", cursor.getString(cursor
                            .getColumnIndex("tittle")));
                    map.put("url", cursor.getString(cursor.getColumnIndex("url")));
                    list.add(map);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Walks the first record set from its last row back to its first, so srclist holds the rows in
     * reverse cursor order; it appends and never clears, so calling it again would add every
     * record a second time.
     */
    private void initData() {
        Cursor cursor = InputRecordHelper.queryDataType1(getContentResolver());
        try {
            Map<String, Object> map = new HashMap<String, Object>();

            if (!mInputEdit.getText().toString().equals("")) {

            	map.put("tittle", "http://");
                map.put("url", "http://");
                srclist.add(map);   
                
                Map<String, Object> map1 = new HashMap<String, Object>();
                map1.put("tittle", "www.");
                map1.put("url", "www.");
                srclist.add(map1);
                
                map1.put("tittle", "wap.");
                map1.put("url", "wap.");
                srclist.add(map1);
            }
            
            // moveToLast returns false on an empty cursor, so the do-while runs only when there is
            // at least one row.
            if (cursor.moveToLast()) {
                do {
                    map = new HashMap<String, Object>();
                    map.put("tittle", cursor.getString(cursor.getColumnIndex("tittle")));
                    map.put("url", cursor.getString(cursor.getColumnIndex("url")));
                    srclist.add(map);
                } while (cursor.moveToPrevious());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session manager is set up before any view work; requestWindowFeature must come
        // before setContentView, because Android rejects feature requests once content is set.
        AppSessionManager.create(this);
        AppSessionManager.getInstance().initConfig();
        AppSessionManager.getInstance().initServices();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.input_list_activity);
        
        mLayout = (RelativeLayout) findViewById(R.id.input_layout);
        mTitle =  (RelativeLayout) findViewById(R.id.input_tittle);
        mContent = (FrameLayout)findViewById(R.id.input_list_content);
        
        BrowserUtils.applyBrightness(this);

        mInputEdit = (EditText) findViewById(R.id.input_edittext);

        // 键盘Go
        mInputEdit.setOnEditorActionListener(this);
        // Each edit rebuilds the suggestion list and calls mInputAdapter, which is assigned only
        // further down, so no text may be set on the field before that assignment.
        mInputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                destlist = getData();
                mInputAdapter.notifyDataSetChanged();
            }
        });
        ListView listView = (ListView) findViewById(R.id.inputlist);
        // The header is added only when buildHotWordButtons finds records, so with no hot words
        // the list has no header row.
        InputListViewHead head = (InputListViewHead) this.getLayoutInflater().inflate(R.layout.input_listview_head, null);
        head.setActivity(this);
        if (head.buildHotWordButtons())
            listView.addHeaderView(head);

        // initData must run before getData because getData filters srclist; destlist then holds
        // suggestions for the field's current text before the adapter first reads it.
        initData();
        destlist = getData();
        mInputAdapter = new InputAdapter(this);
        listView.setAdapter(mInputAdapter);
        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The url is read from the row's view tree, child 1 of child 1 of child 0,
                // matching the input_row layout; ListView positions count the header row when one
                // is added, and this lookup does not depend on them. Changing input_row's nesting
                // breaks this cast chain.
                String url = ((TextView)((ViewGroup)((ViewGroup)((ViewGroup)itemView).getChildAt(0)).getChildAt(1)).getChildAt(1)).getText().toString();

                // Setting the text fires the TextWatcher, so suggestions are rebuilt for the
                // picked url before the cursor is moved to its end.
                mInputEdit.setText(url);
                mInputEdit.setSelection(url.length());
            }
        });
        ImageView button = (ImageView) findViewById(R.id.input_imagebutton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadInputUrl();
            }
        });
        
        String input = "";
        try {
            // When the intent has no extras, getExtras() returns null; the resulting exception is
            // caught and the field starts empty.
            input = getIntent().getExtras().getString("currentTabUrl");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This setText runs after the adapter exists, so the TextWatcher's refresh finds an
        // adapter; select-all-on-focus lets the first keystroke replace the whole current tab url.
        mInputEdit.setText(input);
        mInputEdit.setSelectAllOnFocus(true);
        
        //step on skin change
        if (ConfigManager.getSkinCurrentId(0) != 0) {
        	// A non-zero current skin id switches to the skin bitmap and skin drawables; if the
        	// bitmap is null, a toast is shown and the default backgrounds stay.
        	Bitmap bitmap = SkinManager.getInstance().getCurrentBitmap();
        	if (bitmap != null) {
        		BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
        		mLayout.setBackgroundDrawable(background);
        		mTitle.setBackgroundResource(R.drawable.skin_title_bg);
        		mContent.setBackgroundResource(R.drawable.skin_mid);
        		
        		button.setImageDrawable(getResources().getDrawable(R.drawable.title_bar_go_btn_bg_skin));
        	} else {
        		Toast.makeText(this, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
        	}  	
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only an Enter key event triggers loading; editor actions that arrive with a null event
        // return false and are left unconsumed.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            loadInputUrl();
            return true;
        }
        return false;
    }

    private void loadInputUrl() {
        fromInputActivity = true;
        // Empty input finishes without setting a result, so the caller gets the default cancelled
        // result.
        if (!mInputEdit.getText().toString().equals("")) {
            Intent intent = new Intent();
            intent.putExtra("EXTRA_ID_NEW_TAB", false);
            intent.putExtra("EXTRA_ID_URL", mInputEdit.getText().toString());

            // When the activity is hosted inside a parent activity, the result is set on the
            // parent, because that is the activity whose result reaches the caller.
            if (getParent() != null)
                getParent().setResult(RESULT_OK, intent);
            else
                setResult(RESULT_OK, intent);
            
            // Only input that UrlUtils accepts as a URL is logged, in normalized form, with the
            // event codes shown.
            if (UrlUtils.isUrl(mInputEdit.getText().toString())) {
            	String normalUrl = UrlUtils.normalizeUrl(mInputEdit.getText().toString());
            	
                StatisticsManager.getDefaultInstance().recordEvent(9, 3, normalUrl, 1);
            }
            
            Cursor cursor = InputRecordHelper.queryDataType1(getContentResolver());

            try {
                // moveToLast leaves the position at count - 1, or -1 when empty, so p works out to
                // count - 101.
                cursor.moveToLast();
                
                // 只保留最近的约100条记录，更早的删除
                int p = cursor.getPosition() - 100;
                // moveToPosition fails for a negative p, so nothing is deleted until there are at
                // least 101 rows; with 150 rows p is 49 and every row whose _id is below 49 is
                // deleted.
                if (cursor.moveToPosition(p)) {
                    InputRecordHelper.deleteWhere(getContentResolver(), "_id<" + p);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        // finish runs on every path, including empty input.
        finish();
    }

    /**
     * Draws destlist rows, reading the outer destlist and mInputEdit on each call, so every new
     * getData result and the current text show without rebuilding the adapter.
     */
    public class InputAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public InputAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return destlist.size();
        }

        /**
         * getItem returns the position itself, not the row map; the item click handler reads the
         * url from the row view instead.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every call; convertView is not reused.
            View row = mInflater.inflate(R.layout.input_row, null, false);
            TextView titletext = (TextView) row.findViewById(R.id.BookmarkRow_Title);
            TextView urltext = (TextView) row.findViewById(R.id.BookmarkRow_Url);
            titletext.setText((String) destlist.get(position).get("tittle"));
            urltext.setText((String) destlist.get(position).get("url"));
            int start, end;

            SpannableStringBuilder titleSpannable = new SpannableStringBuilder(titletext.getText().toString());
            // The first occurrence of the typed text is coloured red: typing "bai" marks
            // characters 0 to 3 of "baidu.com". Empty text is excluded because indexOf("") is 0
            // and would give an empty span.
            if (titletext.getText().toString().indexOf(mInputEdit.getText().toString()) != -1 && !mInputEdit.getText().toString().equals("")) {
                start = titletext.getText().toString().indexOf(mInputEdit.getText().toString());
                end = titletext.getText().toString().indexOf(mInputEdit.getText().toString()) + mInputEdit.getText().toString().length();
                titleSpannable.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            titletext.setText(titleSpannable);

            // The url gets the same first-match highlight as the title.
            SpannableStringBuilder urlSpannable = new SpannableStringBuilder(urltext.getText().toString());
            if (urltext.getText().toString().indexOf(mInputEdit.getText().toString()) != -1 && !mInputEdit.getText().toString().equals("")) {
                start = urltext.getText().toString().indexOf(mInputEdit.getText().toString());
                end = urltext.getText().toString().indexOf(mInputEdit.getText().toString()) + mInputEdit.getText().toString().length();
                urlSpannable.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            urltext.setText(urlSpannable);
            return row;
        }
    }
}
