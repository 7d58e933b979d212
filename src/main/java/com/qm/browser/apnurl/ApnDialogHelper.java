/*
 * Decides, for a page that needs the cmwap access point, whether the page can load at once or
 * whether the user must first change phone settings, and shows a Chinese tip dialog in the second
 * case. handleApnUrl is the entry point. It stores the callback and tab in the shared singleton,
 * then checks locale, SIM state, connection type and APN name through getConnectionType,
 * getMobileNetworkType and getApnType, and picks a tip type. showApnTipDialog turns that type into
 * step text and a settings intent, or for type 5 calls the stored callback instead of showing
 * anything. The tab's dialog flag is cleared when the settings button fires or the dialog is
 * dismissed.
 */
package com.qm.browser.apnurl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.qm.browser.main.MainController;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.tab.Tab;
import com.qm.browser.utils.DialogUtils;

import java.util.Locale;

public class ApnDialogHelper {
	/**
	 * Set by the first getInstance call. handleApnUrl fills it only while it is still null, so the
	 * first non-null context is kept for the life of the singleton.
	 */
	private Context context = null;
	private static ApnDialogHelper instance = null;
	/**
	 * Callback and tab come from the latest handleApnUrl call. The dialog listeners read these
	 * fields when they run, so a later call changes the tab they touch.
	 */
	private ApnDialogCallback callback;
	private Tab tab;
	
	private ApnDialogHelper(Context ctx) {
		context = ctx;
	}
	
	/**
	 * Lazily creates one shared helper without locking. Once it exists, later ctx arguments are
	 * ignored.
	 */
	public static ApnDialogHelper getInstance(Context ctx) {
		if (instance == null) {
			instance = new ApnDialogHelper(ctx);
		}
		
		return instance;
	}
	
	/**
	 * Only the value 1 counts as a usable SIM in handleApnUrl.
	 */
	private int getSimStatus(Context ctx) {
        return 0;
    }
	
	private String getLocaleCode() {
		return Locale.getDefault().getLanguage() + Locale.getDefault().getCountry();
	}
	private boolean isMultiSimDevice() {
        return false;
    }
	private boolean isDualSimSupported() {
        return false;
    }
	/**
	 * getLocaleCode joins language and country with no separator, so zh plus CN gives zhCN. The
	 * comparison ignores case.
	 */
	private boolean isNotChineseLocale() {
		return !getLocaleCode().equalsIgnoreCase("zhCN");
	}
	
	/**
	 * type selects the content. 1 gives a bare prompt with a confirm label; 2, 3 and 4 build
	 * numbered steps ending with the APN switch; 5 skips the dialog and calls the stored callback;
	 * any other value leaves an empty message. The context parameter is not used, because the
	 * dialog is built on MainController.mMainContext.
	 */
	private void showApnTipDialog(Context context, int type, OnClickListener listener, final String linkUrl) {
		String title = "提示";
		StringBuffer setting = new StringBuffer();
		String message = "若要正常访问该页面，请做如下操作：\n";
		String posBtnStr = "立即设置";

		int SDK_INT = Build.VERSION.SDK_INT;
		
		Intent intent = null;
		switch (type) {
		case 1:
			message = "若要正常访问该页面，请做如下操作：";
			posBtnStr = "确定";
			break;
		case 4:
			// only the APN has to be switched
			setting.append("1.");
			// API level 13 and below open the wireless settings screen and show the older menu
			// path. Newer levels open the top settings screen, since their path goes through the
			// more-options entry.
			if(SDK_INT <= 13) {
				setting.append("切换APN接入点至cmwap（路径：无线和网络设置->移动网络->接入点名称->选择cmwap）");
				setting.append("\n");
				intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			} else {
				setting.append("切换APN接入点至cmwap（路径：无线和网络中更多选项->移动网络设置->接入点名称->选择cmwap）");
				setting.append("\n");
				intent = new Intent(Settings.ACTION_SETTINGS);
			}
			break;
		case 3:
			// mobile data off: enable it, then switch the APN
			setting.append("1.");
			setting.append("请开启移动数据网络");
			setting.append("\n");
			setting.append("2.");
			if(SDK_INT <= 13) {
				setting.append("切换APN接入点至cmwap（路径：无线和网络设置->移动网络->接入点名称->选择cmwap）");
				setting.append("\n");
				intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			} else {
				setting.append("切换APN接入点至cmwap（路径：无线和网络中更多选项->移动网络设置->接入点名称->选择cmwap）");
				setting.append("\n");
				intent = new Intent(Settings.ACTION_SETTINGS);
			}
			break;
		case 5:
			// no dialog, let the caller load the page directly
			if (callback != null) {
				callback.onApnAction();
			}
			return;
		case 2:
			// switch SIM, enable mobile data, then switch the APN
			setting.append("1.");
			setting.append("请切换至移动sim卡");
			setting.append("\n");
			setting.append("2.");
			setting.append("请开启移动数据网络");
			setting.append("\n");
			setting.append("3.");
			if(SDK_INT <= 13) {
				setting.append("切换APN接入点至cmwap（路径：无线和网络设置->移动网络->接入点名称->选择cmwap）");
				setting.append("\n");
				intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			} else {
				setting.append("切换APN接入点至cmwap（路径：无线和网络中更多选项->移动网络设置->接入点名称->选择cmwap）");
				setting.append("\n");
				intent = new Intent(Settings.ACTION_SETTINGS);
			}
			break;
		default:
			message = "";
			break;
		}
		
		
		// Copied to a final local so the anonymous listener can capture it. Type 1 and the default
		// case leave it null, which makes the settings button do nothing.
		final Intent settingsIntent = intent;
		OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Needs both an intent and a stored context. startActivity uses the singleton's
				// context, not the method's parameter.
				if (settingsIntent != null && ApnDialogHelper.this.context != null) {
					if(tab != null){
						tab.setAPNDialogShow(false);
					}
					ApnDialogHelper.this.context.startActivity(settingsIntent);
					StatisticsManager.getDefaultInstance().recordEvent(
							17, 1, linkUrl, 1);
				}
			}
		};
		
		StringBuffer nativeMessage = new StringBuffer();
		// Example for type 3: the header line, a newline, then the step 1 mobile-data line and the
		// step 2 APN line, each ending in a newline.
		nativeMessage.append(message + "\n" + setting.toString());
		
		// Without a main context no dialog is shown and the tab's dialog flag is left as it was.
		if (MainController.mMainContext == null) return ;
		AlertDialog alertDialog = DialogUtils.showConfirmDialog(MainController.mMainContext, title, 
				nativeMessage.toString(), posBtnStr, "取消", clickListener, listener);
		// Dismissal clears the tab's dialog flag whichever button closed the dialog, so after a
		// settings click the flag is cleared a second time.
		alertDialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(tab != null){
					tab.setAPNDialogShow(false);
				}
			}
		});

	}
	
	/**
	 * Passes no second listener. handleApnUrl uses it only with type 5, where no dialog is built.
	 */
	private void showApnTip(Context context, int type, String linkUrl) {
		showApnTipDialog(context, type, null, linkUrl);
	}
	
	// 0: no usable network, 1: cmwap, 2: cmnet, 3: other wap APN, 4: other
	public int getApnType(Context context){
		int netType = 4;

		ConnectivityManager connMgr = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connMgr.getActiveNetworkInfo();

		if (ni != null && ni.isAvailable()) {
			if (ni.getType() != ConnectivityManager.TYPE_MOBILE) {
				return 4;
			}

			String nodeName = ni.getExtraInfo(); // e.g. "cmwap", "cmnet", null
			if (nodeName != null)
			{
				nodeName = nodeName.toLowerCase();
				if (nodeName.equals("cmwap")) {
					return 1;
				} 
				else if (nodeName.equals("3gwap") || nodeName.equals("ctwap") || nodeName.equals("uniwap")) {
					return 3;
				} 
				else if (nodeName.equals("cmnet")) {
					return 2;
				} 
				else {
					return 4;
				}
			}
		} else {
			netType = 0;
		}
		return netType;
	} 
	
	// 0: not connected, 1: wifi, otherwise the mobile network type
	public int getConnectionType(Context context){
		final ConnectivityManager cm = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null)
            return 0;

        if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() ==
            NetworkInfo.State.CONNECTED) {
            return 1;
        }

        if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() ==
            NetworkInfo.State.CONNECTED) {
            return getMobileNetworkType(context);
        }

        return 0;
	}
	
    /**
     * Returns 0 without the READ_PHONE_STATE permission. Otherwise the listed 2G radio types map
     * to 2 and the listed 3G types to 3.
     */
    public int getMobileNetworkType(Context context) {
    	int res = 0;
		PackageManager pm = context.getPackageManager();
		if (PackageManager.PERMISSION_GRANTED == pm.checkPermission(android.Manifest.permission.READ_PHONE_STATE, context.getPackageName())) {
			int networkType = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
            switch (networkType) {
                // 2G network types
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return 2;

                // 3G network types
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return 3;

                default:
                    break;
           }
		}
		return res;
	}
    
	/**
	 * Returns without effect outside a zhCN locale or when the context is null. The callback and
	 * tab are stored before the other checks, so the dialog listeners and the type 5 action see
	 * the current ones.
	 */
	public void handleApnUrl(String url, Context context, DialogInterface.OnClickListener listener, ApnDialogCallback callback,Tab tab) {
		if (isNotChineseLocale()) return;
		if (context == null) {
			return;
		} else {
			if (this.context == null) {
				this.context = context;
			}
		}
		this.callback=callback;
		this.tab=tab;
		boolean simStatus = getSimStatus(context) == 1;
		// When the SIM status is not 1 and dual SIM is supported, the tip is skipped only on a
		// device that is not multi-SIM. In every other case, any status other than 1 skips it.
		// Type 5 loads the page through the callback at once.
		if ((!simStatus && isDualSimSupported()) ? !isMultiSimDevice() : !simStatus) {
			showApnTip(context, 5, url);
			return ;
		}

		int connectionType = getConnectionType(this.context);
		// 0 covers no connection and unrecognized mobile types, and 1 is wifi. Both lead to tips
		// that start by asking for mobile data.
		if (connectionType == 0 ||
		    connectionType == 1) {
			// no mobile data connection
			if (isDualSimSupported()) {
				showApnTipDialog(context, 2, listener, url);
			} else {
				showApnTipDialog(context, 3, listener, url);
			}
			return ;
		}
		
		int netType = getApnType(this.context);

		if (netType == 1) {
			// already on cmwap
			showApnTip(this.context, 5, url);
			return;
		}

		// On a dual-SIM device any APN other than cmnet gets the three-step text. For example,
		// netType 3 (ctwap) gives type 2, while cmnet, or any APN on a single-SIM device, gets
		// only the APN step.
		if (isDualSimSupported() && netType != 2 ) {
			showApnTipDialog(this.context, 2, listener, url);
		}
		else {
			// the APN has to be switched to cmwap
			showApnTipDialog(this.context, 4, listener, url);
		}
	}
	/**
	 * Implemented by the caller to load the page when no settings change is needed.
	 */
	public interface ApnDialogCallback{
		public void onApnAction();
	}
}
