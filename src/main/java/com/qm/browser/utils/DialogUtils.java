package com.qm.browser.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The app's context holders and its common dialogs. The dialogs are built in code with the
 * platform's OK and Cancel labels.
 */
public class DialogUtils {
	/** The application context, set by AppSessionManager.initConfig (or the first session fetch). */
	public static Context appContext = null;
	/** The browser activity, the owner of dialogs raised by services. */
	public static Activity currentActivity = null;

	/**
	 * "  An example page title here " trims to 26 characters and becomes the first 20 plus "...",
	 * 23 in all.
	 */
	private static final int SHORT_TITLE_LENGTH = 20;

	/**
	 * An OK/Cancel dialog; ok runs on OK, cancel (may be null) on Cancel.
	 */
	public static void showCommonAlert(Context context, String title, String message,
			View.OnClickListener ok, View.OnClickListener cancel) {
		buildAlert(context, title, message, ok, cancel).show();
	}

	/**
	 * The OK/Cancel dialog with a "delete the files too" box, starting as checked; its changes go
	 * to checkListener.
	 */
	public static void showDeleteAlert(Context context, String title, String message,
			View.OnClickListener ok, View.OnClickListener cancel,
			CompoundButton.OnCheckedChangeListener checkListener, boolean checked) {
		CheckBox box = new CheckBox(context);
		box.setText("同时删除文件");
		box.setChecked(checked);
		box.setOnCheckedChangeListener(checkListener);
		// The box is shown under the message. Its state is read only through checkListener.
		buildAlert(context, title, message, ok, cancel).setView(box).show();
	}

	public static AlertDialog showConfirmDialog(Context context, String title, String message,
			String positiveText, String negativeText,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		// A null listener leaves the button plain: a click only dismisses the dialog.
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(positiveText, positive).setNegativeButton(negativeText, negative).show();
	}

	public static AlertDialog showConfirmDialog(Context context, int iconId, String title, String message,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		return new AlertDialog.Builder(context).setIcon(iconId).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, positive)
				.setNegativeButton(android.R.string.cancel, negative).show();
	}

	public static AlertDialog showIconDialog(Context context, int iconId, String title, String message,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		// Identical to the icon overload of showConfirmDialog.
		return showConfirmDialog(context, iconId, title, message, positive, negative);
	}

	/**
	 * The title trimmed, cut to 20 characters with "..." when longer.
	 */
	public static String getShortTitle(String title) {
		// title must not be null.
		String t = title.trim();
		return t.length() > SHORT_TITLE_LENGTH ? t.substring(0, SHORT_TITLE_LENGTH) + "..." : t;
	}

	/**
	 * Sends the page's title and URL to an app that shares text.
	 */
	public static void shareText(Context context, String title, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, url);
		// Throws ActivityNotFoundException when no app accepts text/plain.
		context.startActivity(intent);
	}

	private static AlertDialog.Builder buildAlert(Context context, String title, String message,
			final View.OnClickListener ok, final View.OnClickListener cancel) {
		// Returns the builder so callers can add a view before show.
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, forward(ok))
				.setNegativeButton(android.R.string.cancel, forward(cancel));
	}

	// hands a button click to a View listener, with the button as its view
	private static DialogInterface.OnClickListener forward(final View.OnClickListener listener) {
		// Null means the button only dismisses the dialog.
		if (listener == null) {
			return null;
		}
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is BUTTON_POSITIVE or BUTTON_NEGATIVE, so the View listener receives that
				// Button.
				listener.onClick(((AlertDialog) dialog).getButton(which));
			}
		};
	}
}
