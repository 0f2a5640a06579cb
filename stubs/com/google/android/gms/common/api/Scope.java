// Stand-in for Play services' OAuth scope (com.google.android.gms.common.api.Scope); see
// auth.api.signin.GoogleSignIn for why sign-in is a stand-in.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
