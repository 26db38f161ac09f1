/*
 * Stand-in for Google Play services' account chooser (a sign-in service's part, not served). The
 * user picks the selected account, or else the first account of the allowed types on the device
 * (AccountManager); with none, the chooser ends canceled.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AccountPickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account chosen = getIntent().getParcelableExtra("selectedAccount");
        String[] types = getIntent().getStringArrayExtra("allowableAccountTypes");
        if (chosen == null && types != null) {
            for (String type : types) {
                Account[] accounts = AccountManager.get(this).getAccountsByType(type);
                if (accounts.length > 0) {
                    chosen = accounts[0];
                    break;
                }
            }
        }
        if (chosen == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent()
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, chosen.name)
                    .putExtra(AccountManager.KEY_ACCOUNT_TYPE, chosen.type));
        }
        finish();
    }
}
