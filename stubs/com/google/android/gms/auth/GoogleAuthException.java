// Stand-in for Play services' auth error (com.google.android.gms.auth.GoogleAuthException), named by
// the served Drive client's GoogleAccountCredential; see GoogleAuthUtil (never thrown here).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
