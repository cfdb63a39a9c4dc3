// Stand-in for the native library libsvpnservice (its logger): bugreport.logger.Log's natives write
// each line to logcat (android.util.Log) and to the log file, each by its own level threshold. Lines
// reach the file as they are written, so flushLog has nothing left to do.
package svpnservice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.garsadex.bugreport.logger.Log", isInAndroidSdk = false)
public class ShadowLog {
    private static volatile int printLevel = android.util.Log.INFO;
    private static volatile int fileLevel = android.util.Log.VERBOSE;
    private static volatile File logFile;
    private static volatile File vpnInfoFile;

    @Implementation
    protected static boolean initLogFile(String path, int level) {
        logFile = touch(path);
        return logFile != null;
    }

    @Implementation
    protected static boolean initVpnFluxFile(String path, String pkgName) {
        return touch(path) != null;
    }

    @Implementation
    protected static boolean initVpnInfoFile(String path) {
        vpnInfoFile = touch(path);
        return vpnInfoFile != null;
    }

    @Implementation
    protected static void nWriteVpnInfo(String content, String type) {
        append(vpnInfoFile, stamp() + " [" + type + "] " + content);
    }

    @Implementation
    protected static void setLogLevel(int level) {
        printLevel = level;
    }

    @Implementation
    protected static void setWriteFileLevel(int level) {
        fileLevel = level;
    }

    @Implementation
    protected static void nativeLog(int level, String tag, String msg) {
        if (level >= printLevel) {
            android.util.Log.println(Math.min(level, android.util.Log.ASSERT), tag, msg);
        }
        if (level >= fileLevel) {
            append(logFile, stamp() + " " + android.os.Process.myPid() + "-" + Thread.currentThread().getId()
                    + " " + "VDIWEF".charAt(Math.max(0, Math.min(level, 7) - 2)) + "/" + tag + ": " + msg);
        }
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    private static File touch(String path) {
        File f = new File(path);
        f.getParentFile().mkdirs();
        try {
            f.createNewFile();
            return f;
        } catch (IOException e) {
            return null;
        }
    }

    private static synchronized void append(File f, String line) {
        if (f == null) {
            return;
        }
        try {
            Files.write(f.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }
}
