// Stand-in for Play services' recoverable auth error (com.google.android.gms.auth.UserRecoverableAuthException),
// named by the served Drive client's GoogleAccountCredential; see GoogleAuthUtil (never thrown here).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
