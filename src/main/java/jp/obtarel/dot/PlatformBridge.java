package jp.obtarel.dot;

import android.content.Context;
import android.webkit.WebStorage;

import java.io.File;

/**
 * Platform-side helpers that need no activity. context is the application context, set by
 * Dot.onCreate.
 */
public class PlatformBridge {
    public static Context context;

    /**
     * Deletes the web view's local storage: the WebStorage data and the files in the app's
     * "localstorage" directory, which DotBootController sets as the database path.
     */
    public static void storageClear() {
        WebStorage.getInstance().deleteAllData();
        deleteContents(context.getDir("localstorage", Context.MODE_PRIVATE));
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}
