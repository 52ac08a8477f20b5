// Stand-in for Google Play services' Plus Account API. The signed-in account is the device's:
// the first Google account the AccountManager holds, else the fixed LOCAL_ACCOUNT_NAME.
package com.google.android.gms.plus;

import android.accounts.AccountManager;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Account {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final String LOCAL_ACCOUNT_NAME = "device.user@localhost";

    Account() {
    }

    public String getAccountName(GoogleApiClient client) {
        android.accounts.Account[] accounts = AccountManager.get(client.getContext())
                .getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0].name : LOCAL_ACCOUNT_NAME;
    }
}
