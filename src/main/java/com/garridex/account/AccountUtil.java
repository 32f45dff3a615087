/*
 * Gets the first device account of one fixed type and turns its auth token into a User.
 * getKoboUser calls getKoboAccount, waits on the token request, splits the token, and returns null
 * if any step fails.
 */
package com.garridex.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.garridex.content.User;

public class AccountUtil {

    /**
     * When several accounts of the type exist, the first one in AccountManager's array wins. When
     * there are none, the result is null.
     */
    public static Account getKoboAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.kobobooks.android.account");
        if (accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }

    public static User getKoboUser(Context context) {
        Account account = getKoboAccount(context);

        if (account != null) {

            try {
                // block until auth token fetched
                AccountManagerFuture<Bundle> amf = AccountManager.get(context).getAuthToken(
                        account,
                        "com.kobobooks.android.account",
                        false,
                        null, null);

                String authtoken = amf.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                // The token is expected as id, underscore, key: "123_abc" gives id "123" and key
                // "abc", and "1_a_b" drops "_b". A token with no underscore, or a null token,
                // throws here and is caught below.
                String[] tokenParts = authtoken.split("_");
                final String userId = tokenParts[0];
                final String userKey = tokenParts[1];

                return new User(userId, userKey, account.name, false);
            } catch (Exception e) {
                // Cancellation, auth errors and malformed tokens all end here and return null.
                Log.w("AccountUtil", "error getting kobo user", e);
            }
        }

        return null;
    }

}
