// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig), which no
// registry here serves. Keeps the caller's shrunk names: u = setConfigSettingsAsync, w =
// setDefaultsAsync, i = fetchAndActivate. There is no config server here, so every fetch fails and
// nothing is ever activated.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

import a6.n_2;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfig() {}

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The fetch settings change nothing here, as no fetch can succeed. */
    public Task<Void> u(n_2 configSettings) {
        return Tasks.forResult(null);
    }

    /**
     * The XML defaults resource is only read once a fetch has succeeded, which never happens here
     * (getInstance() has no Context to read it with).
     */
    public Task<Void> w(int resourceId) {
        return Tasks.forResult(null);
    }

    public Task<Boolean> i() {
        return Tasks.forException(new IOException("no remote config server"));
    }

    /** No value is ever activated here, so every key reads as the empty string. */
    public String getString(String key) {
        return "";
    }

    /** No value is ever activated here, so every key reads as 0. */
    public long getLong(String key) {
        return 0L;
    }
}
