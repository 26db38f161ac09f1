/*
 * Stand-in for Google Play services' AccountPicker (a sign-in service's part, not served): the
 * intent opens the account chooser (AccountPickerActivity).
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Builds the account chooser intent; unlike Play services' AccountPicker, it ignores every
 * argument except the selected account and allowed account types.
 */
public final class AccountPicker {

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
                                                String[] allowableAccountTypes, boolean alwaysPromptForAccount,
                                                String descriptionOverrideText, String addAccountAuthTokenType,
                                                String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        Intent intent = new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT")
                .setClassName("com.google.android.gms", AccountPickerActivity.class.getName())
                .putExtra("allowableAccountTypes", allowableAccountTypes);
        if (selectedAccount != null) {
            intent.putExtra("selectedAccount", selectedAccount);
        }
        return intent;
    }
}
