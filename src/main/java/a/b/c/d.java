package a.b.c;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Debugger checks of the security library, from the process's own status in /proc: e() whether a
 * tracer (a native debugger) is attached to the process, e2() whether one is attached to any of
 * its threads (what a debugger attaching thread by thread leaves).
 */
public class d {

    public static boolean e() {
        return traced(new File("/proc/self/status"));
    }

    public static boolean e2() {
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks != null) {
            for (File task : tasks) {
                if (traced(new File(task, "status"))) {
                    return true;
                }
            }
        }
        return false;
    }

    // True when the status file names a tracer ("TracerPid:" other than 0).
    private static boolean traced(File status) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(status));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    return Integer.parseInt(line.substring("TracerPid:".length()).trim()) != 0;
                }
            }
        } catch (IOException ex) {
        } catch (NumberFormatException ex) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                }
            }
        }
        return false;
    }
}
