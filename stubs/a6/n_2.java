// Stand-in for Firebase Remote Config's settings (FirebaseRemoteConfigSettings, shrunk to a6.n_2),
// which no registry here serves. Builder n_2.b_2: d(long) = setMinimumFetchIntervalInSeconds, c() = build.
package a6;

public class n_2 {
    private final long minimumFetchIntervalInSeconds;

    private n_2(long minimumFetchIntervalInSeconds) {
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    public static class b_2 {
        private long minimumFetchIntervalInSeconds;

        public b_2 d(long seconds) {
            this.minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public n_2 c() {
            return new n_2(minimumFetchIntervalInSeconds);
        }
    }
}
