/*
 * Stand-in for Google Play services' GoogleAuthUtil (a sign-in service, not served). It gives
 * OAuth2 tokens for the Google accounts on this device (AccountManager, type "com.google"). The
 * first time an app asks for an account and scope, the user must allow it: getToken throws
 * UserRecoverableAuthException whose intent opens the consent screen (ConsentActivity); once
 * allowed, getToken hands out a token, the same one until it is invalidated.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final Set<String> allowed = new HashSet<>();
    private static final Map<String, String> tokens = new HashMap<>();

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (!onDevice(context, accountName)) {
            throw new GoogleAuthException("BadUsername");
        }
        String key = key(accountName, scope);
        synchronized (GoogleAuthUtil.class) {
            if (!allowed.contains(key)) {
                Intent consent = new Intent(context, ConsentActivity.class)
                        .putExtra(ConsentActivity.EXTRA_ACCOUNT, accountName)
                        .putExtra(ConsentActivity.EXTRA_SCOPE, scope);
                throw new UserRecoverableAuthException("NeedPermission", consent);
            }
            String token = tokens.get(key);
            if (token == null) {
                token = "ya29." + UUID.randomUUID().toString().replace("-", "");
                tokens.put(key, token);
            }
            return token;
        }
    }

    public static void invalidateToken(Context context, String token) {
        synchronized (GoogleAuthUtil.class) {
            tokens.values().remove(token);
        }
    }

    /** The user allowed the app this account and scope (ConsentActivity). */
    static synchronized void allow(String accountName, String scope) {
        allowed.add(key(accountName, scope));
    }

    /** The account and its scopes ("oauth2:" and the scopes apart by spaces, in any order, as callers write them). */
    private static String key(String accountName, String scope) {
        return accountName + " " + new TreeSet<>(Arrays.asList(scope.replaceFirst("^oauth2:", "").trim().split("\\s+")));
    }

    private static boolean onDevice(Context context, String accountName) {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return true;
            }
        }
        return false;
    }
}
