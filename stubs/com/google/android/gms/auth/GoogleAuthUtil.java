// Stand-in for Play services' token source (com.google.android.gms.auth.GoogleAuthUtil), which the
// served Drive client's GoogleAccountCredential calls when a Drive request runs. There is no Google
// account server here to issue an OAuth token, so getToken always fails with GoogleAuthException, which
// the credential turns into an IOException the Drive steps already catch.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {}

    public static String getToken(Context context, String accountName, String scope) throws java.io.IOException, GoogleAuthException {
        throw new GoogleAuthException("No Google account server: no token for " + accountName);
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, java.io.IOException {
    }
}
