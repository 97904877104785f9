package jp.obtarel.platform;

import com.ralnevan.android.Ralnevan;

/**
 * The platform server the app runs against, as the platform SDK's server mode.
 */
public enum ServerType {
    SERVERTYPE_SANDBOX(Ralnevan.ServerMode.SANDBOX),
    SERVERTYPE_PRODUCTION(Ralnevan.ServerMode.PRODUCTION);

    private final Ralnevan.ServerMode mode;

    ServerType(Ralnevan.ServerMode mode) {
        this.mode = mode;
    }

    public Ralnevan.ServerMode getMode() {
        return mode;
    }
}
