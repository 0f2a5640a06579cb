// Stand-in for Google Sign-In's client (com.google.android.gms.auth.api.signin.GoogleSignInClient); see
// GoogleSignIn. Its sign-in intent is an explicit one to SignInStandInActivity.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignInClient {
    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, SignInStandInActivity.class);
    }
}
