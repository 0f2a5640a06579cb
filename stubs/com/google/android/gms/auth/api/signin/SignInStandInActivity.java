// Stand-in for Google Sign-In's sign-in screen; see GoogleSignIn. With no Google account server here,
// it signs in one local account at once: stores it for getLastSignedInAccount and returns RESULT_OK
// with the account in the result intent, for getSignedInAccountFromIntent.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInStandInActivity extends Activity {
    static final String LOCAL_ACCOUNT_EMAIL = "user@localhost";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignIn.storeSignedInAccount(this, LOCAL_ACCOUNT_EMAIL);
        Intent result = new Intent();
        result.putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, LOCAL_ACCOUNT_EMAIL);
        setResult(RESULT_OK, result);
        finish();
    }
}
