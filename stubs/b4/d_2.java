// Stand-in for the consent SDK's request parameters (ConsentRequestParameters, shrunk to b4.d_2),
// which no registry here serves. Builder d_2.a_2: b(boolean) = setTagForUnderAgeOfConsent, a() = build.
package b4;

public class d_2 {
    private final boolean tagForUnderAgeOfConsent;

    private d_2(boolean tagForUnderAgeOfConsent) {
        this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
    }

    public static class a_2 {
        private boolean tagForUnderAgeOfConsent;

        public a_2 b(boolean underAge) {
            this.tagForUnderAgeOfConsent = underAge;
            return this;
        }

        public d_2 a() {
            return new d_2(tagForUnderAgeOfConsent);
        }
    }
}
