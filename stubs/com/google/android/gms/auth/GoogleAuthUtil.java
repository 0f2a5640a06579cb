// Stand-in for Play services' token source (com.google.android.gms.auth.GoogleAuthUtil), which the
// served Drive client's GoogleAccountCredential calls when a Drive request runs. There is no Google
// account server here: the only Drive is the stand-in on this machine (stubs/driveserver), so
// getToken gives a local token naming the account and scope, which the credential sends as its
// "Authorization: Bearer" header and that server takes.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {}

    public static String getToken(Context context, String accountName, String scope) throws java.io.IOException, GoogleAuthException {
        return "local:" + accountName + ":" + scope;
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, java.io.IOException {
    }
}
