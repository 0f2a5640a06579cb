/*
 * Returns the Kotlin standard library's version text, or null when Kotlin is absent at run time.
 */
package app.versioning;

public final class SdkVersionReader {
    public static String readSdkVersion() {
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
