// Stand-in for a signed-in Google account (com.google.android.gms.auth.api.signin.GoogleSignInAccount);
// see GoogleSignIn. i() = getAccount (shrunk name kept).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private static final String ACCOUNT_TYPE = "com.google";

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public Account i() {
        return new Account(email, ACCOUNT_TYPE);
    }

    /**
     * p() and q() are shrunk members that DriveBackupManager and BgWorkerDrive call without using a
     * result; what they stood for cannot be told from the callers, so they do nothing.
     */
    public void p() {
    }

    public void q() {
    }
}
