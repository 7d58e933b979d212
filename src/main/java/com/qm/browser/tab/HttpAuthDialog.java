/*
 * Prompts for HTTP authentication credentials for one host and realm and passes the answer to the
 * WebView's HttpAuthHandler. The constructor inflates the form, pre-fills any saved username or
 * password and prepares the builder; showDialog displays it with the keyboard open and focus on
 * the username field. Proceed stores the typed credentials on the WebView for the host and realm
 * and then proceeds with them, while the Cancel button or cancelling the dialog cancels the
 * request, so both ways out answer the handler.
 */
package com.qm.browser.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.qm.browser.R;

public class HttpAuthDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private WebView webView;
    private HttpAuthHandler authHandler;
    private String host;
    private String realm;
    private View dialogView;
    private String savedUsername;
    private String savedPassword;
    private AlertDialog dialog;
    private AlertDialog.Builder builder;

    public HttpAuthDialog(WebView webView, HttpAuthHandler authHandler,
                          String host, String realm, String savedUsername, String savedPassword) {

        this.webView = webView;
        this.authHandler = authHandler;
        this.host = host;
        this.realm = realm;
        this.savedUsername = savedUsername;
        this.savedPassword = savedPassword;

        LayoutInflater layoutInflater = LayoutInflater.from(webView.getContext());
        this.dialogView = layoutInflater.inflate(R.layout.http_authentication_dialog, null);

        // A null saved value leaves its field empty; a caller may supply only one of the two.
        if (this.savedUsername != null) {
            ((EditText) dialogView.findViewById(R.id.username_edit)).setText(this.savedUsername);
        }

        if (this.savedPassword != null) {
            ((EditText) dialogView.findViewById(R.id.password_edit)).setText(this.savedPassword);
        }

        this.builder = new AlertDialog.Builder(this.webView.getContext());
        // The title resource is a format string that receives the host, then the realm.
        this.builder.setTitle(String.format(
                this.webView.getContext().getString(R.string.HttpAuthenticationDialog_DialogTitle), host, realm));
        this.builder.setIcon(android.R.drawable.ic_dialog_alert);
        this.builder.setView(this.dialogView);
        this.builder.setPositiveButton(R.string.Commons_Proceed, this);
        this.builder.setNegativeButton(R.string.Commons_Cancel, this);
        this.builder.setOnCancelListener(this);
    }

    public void showDialog() {
        this.dialog = this.builder.show();
        this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Touching outside is disabled so a stray tap cannot cancel the login request.
        this.dialog.setCanceledOnTouchOutside(false);

        // Focus username field
        View view = this.dialogView.findViewById(R.id.username_edit);
        view.requestFocus();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        authHandler.cancel();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {

            String username = ((EditText) this.dialogView.findViewById(R.id.username_edit)).getText().toString();
            String password = ((EditText) this.dialogView.findViewById(R.id.password_edit)).getText().toString();

            // Saving first lets a later challenge for the same host and realm find these
            // credentials through getHttpAuthUsernamePassword.
            this.webView.setHttpAuthUsernamePassword(host, realm, username, password);
            authHandler.proceed(username, password);

        }

        if (which == DialogInterface.BUTTON_NEGATIVE) {
            authHandler.cancel();
        }
    }

}
