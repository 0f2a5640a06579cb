// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignIn). play-services-auth
// is served, but its client needs play-services-base, served only in later versions than the one
// this code was written against (18.2.0), and a Google account server; sign-in services are not
// rebuilt here. Sign-in here is local: the sign-in intent opens SignInStandInActivity, which signs
// in a local account and stores it, as the real sign-in screen does; until then there is no account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String EXTRA_ACCOUNT_EMAIL = "googleSignInAccountEmail";
    private static final String PREFS = "com.google.android.gms.signin";
    private static final String KEY_EMAIL = "email";

    private GoogleSignIn() {}

    /** The account stored by the last sign-in, or null when nobody has signed in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    /** The options (account fields and scopes asked for) change nothing here. */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /**
     * Succeeds with the account the sign-in screen put into its result; fails when the intent holds
     * none (sign-in cancelled).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = (data == null) ? null : data.getStringExtra(EXTRA_ACCOUNT_EMAIL);
        if (email == null) {
            return Tasks.forException(new Exception("Sign-in cancelled"));
        }
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    static void storeSignedInAccount(Context context, String email) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_EMAIL, email);
        editor.commit();
    }
}
