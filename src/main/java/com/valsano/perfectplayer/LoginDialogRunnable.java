/*
 * Shows a login dialog over MainActivity.instance and, once both fields are filled in, saves the
 * credentials in MainActivity.preferences, turns off the "mod_show_login" flag and starts the
 * PlaylistUpdater it was given. Because run() creates and shows views, it has to run on the UI
 * thread.
 */
package com.valsano.perfectplayer;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.hypespp.po.R;

class LoginDialogRunnable implements Runnable {

    final PlaylistUpdater updater;

    LoginDialogRunnable(PlaylistUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        final Dialog login = new Dialog(MainActivity.instance);
        // Back presses and outside taps cannot dismiss it; only a valid OK click does.
        login.setCancelable(false);
        login.setContentView(R.layout.login_dialog);
        login.show();

        final Button btnOk = (Button) login.findViewById(R.id.btnOk);
        final EditText etUsername = (EditText) login.findViewById(R.id.etUsername);
        final EditText etPassword = (EditText) login.findViewById(R.id.etPassword);

        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String username = etUsername.getText().toString();
                String password = etPassword.getText().toString();
                final SharedPreferences.Editor editor = MainActivity.preferences.edit();
                // With either field empty the click does nothing and the dialog stays open.
                if (username.length() > 0 && password.length() > 0) {
                    editor.putBoolean("mod_show_login", false);
                    editor.putString("mod_username", username);
                    editor.putString("mod_password", password);
                    // commit writes synchronously, so the saved values are on disk before
                    // updater.start() runs.
                    editor.commit();
                    updater.start();
                    login.dismiss();
                }
            }
        });
    }
}
