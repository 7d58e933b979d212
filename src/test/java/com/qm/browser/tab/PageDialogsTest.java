package com.qm.browser.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.main.MainController;
import com.qm.browser.stub.BasicAuthHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * A page's own dialogs. JavaScript alert, confirm and prompt show JsDialog and hand the
 * answer back; the stand-in's Basic auth challenge shows HttpAuthDialog and the typed login gets
 * the page; an SSL error shows the warning and proceeds or cancels; a form resubmission asks
 * before resending.
 */
@RunWith(RobolectricTestRunner.class)
public class PageDialogsTest {

	private final List<String> answers = new ArrayList<String>();

	// the result the page's script waits for, as the engine reads it (a cancel only marks it, in
	// Robolectric)
	private JsPromptResult jsResult() {
		// Each completion is recorded as result:string, so an OK on an alert gives true:null and
		// on a prompt true with the typed text.
		return new JsPromptResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult result) {
				JsPromptResult prompt = (JsPromptResult) result;
				answers.add(prompt.getResult() + ":" + prompt.getStringResult());
			}
		});
	}

	// taps a button of the dialog shown last, and lets the main looper deliver what it sent
	private static AlertDialog answer(int button) {
		// Returns the dialog so the caller can check it closed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		AppDriver.idle(250);
		return dialog;
	}

	// a GET of the stand-in page with the login (or none), as the engine sends it
	private static HttpURLConnection get(String url, String login) throws Exception {
		// The request is sent only when the response code or a header is first read, not here.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (login != null) {
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
		}
		return connection;
	}

	@Test
	public void pageDialogsHandTheAnswerBack() throws Exception {
		MainController main = AppDriver.startMain(null);
		final String url = BasicAuthHandler.url("lin", "s3cret");
		AppDriver.typeInTitleBar(main, url);
		TabWebView web = AppDriver.webView(main);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		WebViewClient client = shadowOf(web).getWebViewClient();

		// the engine meets the server's challenge and asks for a login; the typed one gets the page
		HttpURLConnection challenge = get(url, null);
		assertEquals(401, challenge.getResponseCode());
		assertTrue(challenge.getHeaderField("WWW-Authenticate").contains(BasicAuthHandler.REALM));
		// proceed sends the typed login itself and records the status, so 200 shows the typed pair
		// got the page.
		client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
			@Override
			public void proceed(String user, String password) {
				try {
					answers.add("login:" + get(url, user + ":" + password).getResponseCode());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}, "127.0.0.1", BasicAuthHandler.REALM);
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.username_edit)).setText("lin");
		((EditText) login.findViewById(R.id.password_edit)).setText("s3cret");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("login:200", answers.remove(0));

		// Returning true means the app shows the alert itself rather than the engine.
		assertTrue(chrome.onJsAlert(web, url, "你好", jsResult()));
		assertEquals("你好", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		JsPromptResult confirm = jsResult();
		chrome.onJsConfirm(web, url, "确定吗？", confirm);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(shadowOf(confirm).wasCancelled());
		// back on a confirm answers it as cancel
		confirm = jsResult();
		chrome.onJsConfirm(web, url, "确定吗？", confirm);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		AppDriver.idle(250);
		assertTrue(shadowOf(confirm).wasCancelled());
		chrome.onJsPrompt(web, url, "名字？", "默认", jsResult());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("名字？", ((TextView) prompt.findViewById(R.id.JavaScriptPromptMessage)).getText().toString());
		((EditText) prompt.findViewById(R.id.JavaScriptPromptInput)).setText("小林");
		answer(DialogInterface.BUTTON_POSITIVE);
		// Only the alert's OK and the prompt's OK are recorded, in that order; the two cancelled
		// confirms add nothing.
		assertEquals("[true:null, true:小林]", answers.toString());
		answers.clear();

		// the SSL warning, answered once with proceed and once with cancel
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			client.onReceivedSslError(web, new SslErrorHandler() {
				@Override
				public void proceed() {
					answers.add("proceed");
				}

				@Override
				public void cancel() {
					answers.add("cancel");
				}
			}, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("127.0.0.1", "stand-in", (Date) null, null), url));
			String warning = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
			assertTrue(warning.contains(main.getString(R.string.Commons_SslUntrusted)));
			// Either answer closes the warning, so each loop pass starts from a fresh dialog.
			assertFalse(answer(button).isShowing());
		}
		assertEquals("[proceed, cancel]", answers.toString());
		answers.clear();

		// reloading a posted page asks before sending the form again
		Handler engine = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answers.add(msg.what == 1 ? "resend" : "dontResend");
			}
		};
		client.onFormResubmission(web, engine.obtainMessage(0), engine.obtainMessage(1));
		AppDriver.idle(250);
		// Nothing is sent until the user answers.
		assertEquals("[]", answers.toString());
		assertEquals(main.getString(R.string.browserFrameFormResubmitLabel),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The positive button sends only the resend message.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[resend]", answers.toString());
	}
}
