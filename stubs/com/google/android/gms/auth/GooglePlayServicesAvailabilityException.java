// Stand-in for Play services' availability error
// (com.google.android.gms.auth.GooglePlayServicesAvailabilityException), named by the served Drive
// client's GoogleAccountCredential, which reads its status code; see GoogleAuthUtil (never thrown
// here, so nothing makes one: the constructor, which Java asks for, is private).
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    private GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
