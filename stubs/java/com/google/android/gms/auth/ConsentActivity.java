/*
 * Stand-in for Google's consent screen (a sign-in service's part, not served): the user allows the
 * app the account and scope it asked for, and the screen ends with RESULT_OK.
 */
package com.google.android.gms.auth;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ConsentActivity extends Activity {

    static final String EXTRA_ACCOUNT = "authAccount";
    static final String EXTRA_SCOPE = "scope";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = getIntent().getStringExtra(EXTRA_ACCOUNT);
        String scope = getIntent().getStringExtra(EXTRA_SCOPE);
        TextView text = new TextView(this);
        text.setText(account + " allows " + scope);
        setContentView(text);
        GoogleAuthUtil.allow(account, scope);
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
