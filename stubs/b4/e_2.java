// Stand-in for the consent SDK's form error (FormError, shrunk to b4.e_2), which no registry here
// serves. a() = getErrorCode; 2 is the internet error CsAppStartActivity tests for.
package b4;

public class e_2 {
    public static final int INTERNET_ERROR = 2;

    private final int errorCode;

    e_2(int errorCode) {
        this.errorCode = errorCode;
    }

    public int a() {
        return errorCode;
    }
}
