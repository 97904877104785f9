/*
 * Wraps a platform library Error and exposes its code and description through getters that read
 * the public field.
 */
package jp.obtarel.platform;

public class PlatformError {
    public com.ralnevan.android.Error Error;

    public PlatformError(com.ralnevan.android.Error error) {
        Error = error;
    }

    public int getCode() {
        return Error.getCode();
    }

    public String getDescription() {
        return Error.getDescription();
    }
}
