// Stand-in for Play services' availability error
// (com.google.android.gms.auth.GooglePlayServicesAvailabilityException), named by the served Drive
// client's GoogleAccountCredential; see GoogleAuthUtil (never thrown here).
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
