/*
 * Wraps a native logging library with Java helpers for leveled logging, crash capture and log
 * packaging. init must run first: it resolves the process name, builds the per-package log
 * directories under the app files dir, reads the saved print and write levels, hands them and the
 * log file paths to native code, prunes old crash files and installs CrashHandler. Every
 * error/warn/info/debug call tags the message with its caller's class, method and line, then
 * passes it to nativeLog through safeNativeLog. packLogs and zipLogs share the directory fields
 * set by init and gather crash files, process logs, a logcat dump and device details into a zip;
 * uploadLogsToGarsadex posts that zip to a report endpoint.
 */
package com.garsadex.bugreport.logger;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.garsadex.ssl.service.https.FileInfo;
import com.garsadex.ssl.service.https.HttpRequest;
import com.garsadex.ssl.service.https.SFException;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.IOUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Log模块封装接口类，用于打印log，打包log等.
 */
public class Log {
    /**
     * Tag for this class's own messages; safeNativeLog also uses it for its fallback system log
     * line.
     */
    private static final String TAG = "Log";
    /**
     * Priority values for the nativeLog level argument; updateLogLevel and updateWriteLogLevel
     * clamp to the range VERBOSE (2) to FATAL (7).
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int FATAL = 7;
    public static final String LOG_VERBOS_STR = "VERBOS";
    public static final String LOG_DEBUG_STR = "DEBUG";
    public static final String LOG_INFO_STR = "INFO";
    public static final String LOG_WARN_STR = "WARN";
    public static final String LOG_ERROR_STR = "ERROR";
    public static final String LOG_ERROR_FATAL = "FATAL";
    private static String LINE_SEPARATOR = "\n";

    /**
     * Print threshold, INFO until init or updateLogLevel replaces it with the saved value and
     * pushes it to setLogLevel.
     */
    private static int mPrintLogLevel = INFO;
    /**
     * Threshold for writing to the log file, VERBOSE until init reads the saved value and passes
     * it to setWriteFileLevel.
     */
    private static int mWriteLogLevel = VERBOSE;
    private static String mProcessName = null;
    private static String mPackageName = null;
    private static int mProcessPid = -1;

    public static String getmProcessName() {
        return mProcessName;
    }

    /**
     * Only the class name, method and line from the caller's frame appear in the message that
     * logStringFormat returns.
     */
    private static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    /**
     * Crash file names embed this pattern, which has fixed width and runs from year to second, so
     * sorting names as strings sorts them oldest first, which deleteExtraCrashLogOrDmp depends on.
     */
    private static SimpleDateFormat mDateFormatForFileName = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA);

    /**
     * Shared root under the app files dir; init appends the package name and then PROCESS_LOG_DIR
     * or CRASH_LOG_DIR.
     */
    public static final String ALLPROCESS_LOG_ROOT_DIR = "/garsadex/sdklog/";
    /**
     * These three stay null until init passes the storage check, and packLogs, zipLogs and
     * CrashHandler build their paths from them.
     */
    private static String mProcessLogDir = null;
    private static String mCrashLogDir = null;
    private static String mLogRootDir = null;
    public static final String CRASH_LOG_DIR = "/crash/";
    public static final String PROCESS_LOG_DIR = "/process/";
    /**
     * Caps on how many crash-<process>--*.log and *.dmp files of this process are kept in the
     * crash dir; init trims older ones.
     */
    private static final int MAX_JAVA_CRASH_FILES = 10;
    private static final int MAX_NATIVE_CRASH_FILES = 5;
    /**
     * Set only at the end of a successful init; checkInitStatus reads it to block packing before
     * init.
     */
    private static boolean mIsInit = false;

    /**
     * 256 KB budget for the logcat file in zipLogs, shared evenly among process-dir entries when
     * falling back to copying.
     */
    private static final int MAX_LOGCAT_LENGTH = 256 * 1024;
    /**
     * Crash files are cut to their last 25 KB after being written.
     */
    private static final int MAX_CRASH_FILE_LENGTH = 25 * 1024;

    public static final String NOTIFY_LOG_LEVEL = "Log.Notify.Level";
    /**
     * SharedPreferences file holding both saved levels under PREF_LOG_LEVEL and
     * PREF_WRITE_LOG_LEVEL.
     */
    private static final String PREF_SHARED_LOG = "Log.Level";
    private static final String PREF_LOG_LEVEL = "Log.Last.Level";

    private static final String PREF_WRITE_LOG_LEVEL = "Log.Last.Write.Level";

    private static final String URL_EASYAPP_REPORT = "https://update1.vendor.example/sslupdate/easyapp_report.php";
    private static final String DEVICE_INFO_FILE_NAME = "deviceinfo.txt";

    private static final String VPN_FLUX_FILE_NAME = "vpnflux" + ".txt";
    private static final String VPN_INFO_FILE_NAME = "vpninfo" + ".txt";

    /**
     * packLogs fills the placeholder with "1" when no zip path is given.
     */
    private static final String ZIP_LOG_NAME = "SFSDK_ANDROID_%s.log.zip";

    /**
     * Crash handler类，用来捕获未捕获的异常，保存出错时的log
     *
     */
    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Runs once per uncaught exception: logs it, flushes native logs, writes a crash file,
         * trims it to 25 KB, hands over to the earlier default handler, then kills the process
         * with exit code -1.
         */
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // The file name below needs the process name, which init sets, so reaching here
            // without it stops the handler with an AssertionError.
            if (mProcessName == null) {
                throw new AssertionError();
            }
            error(TAG, mProcessName + "has crashed. \n", ex);

            // Without mounted storage no crash file is written and only the earlier handler runs,
            // so the process is not forced to exit here.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // Flushing first lets the logcat dump and later packing include messages still
                // held by the native layer.
                flushLog();
                BufferedWriter output = null;
                try {
                    // ':' (as in a "pkg:remote" process) becomes '-' so the file name matches the
                    // "crash-" + name + "--" prefix that deleteExtraCrashLog prunes by.
                    String processName = mProcessName.replace(':', '-');
                    String crashDir = mCrashLogDir;
                    String dateStr = mDateFormatForFileName.format(new Date());
                    String fileName = "crash-" + processName.replace(':', '-') + "--" + dateStr + ".log";
                    // writeCrashLog fails when logcat leaves no file or an empty one; the fallback
                    // then writes just this exception's stack trace to the same file.
                    if (!writeCrashLog(crashDir, fileName)) {
                        warn(TAG, "writeCrashLog failed.");
                        // mCrashLogDir already ends in '/', so this path and the one inside
                        // writeCrashLog both point at the same file.
                        File file = new File(crashDir + fileName);
                        if (!file.exists()) {
                            boolean flag = file.createNewFile();
                            if (!flag) {
                                error(TAG, "file " + file.getAbsolutePath() + " create failed.");
                                execOriginalCrashHandler(thread, ex);
                                flushLog();
                                System.exit(-1);
                                return;
                            }
                        }
                        try {
                            output = new BufferedWriter(new FileWriter(file));
                            String logstr = getExceptionContent(ex);
                            output.write(logstr);
                            output.flush();
                            info(TAG, "output.write");
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // Keeps only the newest 25 KB; a 30 KB dump keeps bytes from offset 30720 -
                    // 25600 = 5120 to the end.
                    cropFileSize(crashDir, fileName, MAX_CRASH_FILE_LENGTH);
                    // Chaining to the earlier handler before exit keeps whatever that handler
                    // does, such as the platform crash dialog or another reporter.
                    execOriginalCrashHandler(thread, ex);
                    flushLog();
                    System.exit(-1);
                } catch (Exception e) {
                    error(TAG, "uncaughtException. ", e);
                    execOriginalCrashHandler(thread, ex);
                    flushLog();
                    System.exit(-1);
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // With no storage the earlier handler alone decides what happens to the process.
                execOriginalCrashHandler(thread, ex);
            }
        }
    }

    /**
     * Default handler found at init time, kept so CrashHandler can forward to it; stays null when
     * none was set.
     */
    private static Thread.UncaughtExceptionHandler mOriHandler = null;

    /**
     * Does nothing when there was no earlier handler.
     */
    private static void execOriginalCrashHandler(Thread th, Throwable ex) {
        if (mOriHandler != null) {
            mOriHandler.uncaughtException(th, ex);
        }
    }

    /**
     * 创建指定路径的目录.
     * @param path 路径.
     * @return true-成功
     */
    public static boolean createDir(String path) {

        // Returns true when the directory exists or was created, false when mkdirs fails, when the
        // path is a plain file, or when an exception occurs; a null path raises AssertionError
        // before the try.
        info(TAG, "createdir path:" + path);
        if (path == null) {
            throw new AssertionError();
        }
        boolean flag = true;
        try {
            File file = new File(path);
            if (!file.exists()) {
                error(TAG, "file " + path + " not exist.");
                flag = file.mkdirs();
                if (!flag) {
                    error(TAG, "mkdirs %s failed.", path);
                }
            } else {
                if (!file.isDirectory()) {
                    error(TAG, "file already exist.but not directory.");
                    flag = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * 初始化log模块，配置crash回调等.
     */
    public static void init(Context context) {
        // Repeat calls return at once after a full init; an early return for missing storage
        // leaves the flag false, so later calls try again.
        if (mIsInit) {
            return;
        }
        // Process name is looked up by pid, so CrashHandler and the crash-file prefixes refer to
        // the process running this code.
        mProcessPid = android.os.Process.myPid();
        mProcessName = getProcessName(context);
        mPackageName = context.getPackageName();

        // CrashHandler is installed only when a default handler already exists and is not one of
        // ours, which also keeps a repeat init from wrapping it twice.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != null && !(handler instanceof CrashHandler)) {
            mOriHandler = handler;
            info(TAG, "handler:" + handler + " " + handler.getClass().getName());
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        }

        LINE_SEPARATOR = System.getProperty("line.separator");

        // The check comes before any directory work, so without mounted storage no paths are set
        // and packLogs/zipLogs stay blocked by checkInitStatus.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            error(TAG, "no sdcard.");
            return;
        }

        try {
            String processName = mProcessName.replace(':', '-');

            // Despite the name, files go under the app's internal files dir; the storage check
            // above only gates the work.
            String SDPath = context.getFilesDir().getAbsolutePath();

            // Layout: <files>/ALLPROCESS_LOG_ROOT_DIR/<package>/process/<process>.log for the
            // running log and .../crash/ for crash files; the vpn files sit directly under the
            // shared root.
            mLogRootDir = SDPath + ALLPROCESS_LOG_ROOT_DIR + mPackageName;
            mProcessLogDir = mLogRootDir + PROCESS_LOG_DIR;
            mCrashLogDir = mLogRootDir + CRASH_LOG_DIR;

            String pzLogFileName = mProcessLogDir + processName + ".log";
            String pzVpnInfoFileName = SDPath + ALLPROCESS_LOG_ROOT_DIR + VPN_INFO_FILE_NAME;
            String pzVpnFluxFileName = SDPath + ALLPROCESS_LOG_ROOT_DIR + VPN_FLUX_FILE_NAME;
            // 创建日志文件夹

            createDir(mProcessLogDir);
            createDir(mCrashLogDir);

            // Any ':' left in the path becomes '_' before native code opens the file.
            pzLogFileName = pzLogFileName.replace(':', '_');

            // 初始化native日志
            mPrintLogLevel = getLogLevel(context);
            // Levels are loaded before initLogFile and pushed right after it, so the native side
            // gets the saved thresholds once its file is set up.
            mWriteLogLevel = getWriteLogLevel(context);

            initLogFile(pzLogFileName, 0);
            initVpnFluxFile(pzVpnFluxFileName, mPackageName);

            initVpnInfoFile(pzVpnInfoFileName);

            setLogLevel(mPrintLogLevel);
            setWriteFileLevel(mWriteLogLevel);

            // Each process keeps at most ten .log and five .dmp crash files, counted by its own
            // name prefix.
            deleteExtraCrashLog();
            deleteExtraCrashDmp();

            // Writes deviceinfo.txt into the process dir only if it is not already there.
            saveDeviceInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        info(TAG, "log init finish");
        // Reached even when a step in the try threw, since the catch only prints the trace.
        mIsInit = true;
    }

    /**
     * Starts a new thread that sleeps sec seconds and then uploads to the default endpoint; every
     * failure is caught and dropped, so the caller never sees a result.
     */
    public static void uploadLogDelay(final int sec) {
  	  info(TAG, "upload log delay", "enter");
  	  new Thread(new Runnable() {
  		  @Override
  		  public void run() {
  			  try {
  				  info("upload log delay", "sec = " + sec);
  				  // sec * 1000 is int math; a negative sec, or one above 2147483 that overflows,
  				  // gives a negative delay that makes sleep throw, which the catch absorbs, so
  				  // nothing uploads.
  				  Thread.sleep(sec * 1000);
  				  uploadLogsToGarsadex(null);
  			  } catch (Exception e) {
  			  }
  		  }
  	  }).start();
    }

    private static void saveDeviceInfo() {
        File file = new File(mProcessLogDir + DEVICE_INFO_FILE_NAME);
        OutputStream outputStream = null;
        // An existing file is left as is, so it keeps the details from the first run.
        if (!file.exists()) {
            try {
                outputStream = new FileOutputStream(file);
                outputStream.write(getDeviceInfo().getBytes());
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                closeOutputStream(outputStream);
            }
        }
    }

    /**
     * Passes the content and type straight to the native writer set up by initVpnInfoFile in init.
     */
    public static void saveVpnInfo(String pzContent, String pzType) {
        nWriteVpnInfo(pzContent, pzType);
    }

    /**
     * Guards packLogs, zipLogs and copyProcessInfo2Logcat, which need the directory fields that
     * init sets.
     */
    private static void checkInitStatus() throws Exception {
        if (!mIsInit) {
            String msg = "The Log must be init first.";
            throw new IllegalStateException(msg);
        }
    }

    /**
     * Runs a route lookup and then "ip addr", joining both outputs line by line; a command that
     * fails is logged and adds nothing, so the result may be empty but never null.
     */
    public static String getTunInfo() {
        String pzRet = "";
        String cmd = "ip route get 1.1.1.1";
        try {
            Process p = Runtime.getRuntime().exec(cmd);

            InputStream is = p.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;

            while ((line = reader.readLine()) != null) {
                pzRet += line + "\n";
            }
            // waiting...
            p.waitFor();

            // destroy
            is.close();
            reader.close();
            p.destroy();
        } catch (Exception e) {
            error(TAG, "writeLogcat failed.", e);
        }

        // Output of the second command goes after the route text in the same string.
        cmd = "ip addr";
        try {
            Process p = Runtime.getRuntime().exec(cmd);

            InputStream is = p.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;

            while ((line = reader.readLine()) != null) {
                pzRet += line + "\n";
            }
            // waiting...
            p.waitFor();

            // destroy
            is.close();
            reader.close();
            p.destroy();
        } catch (Exception e) {
            error(TAG, "writeLogcat failed.", e);
        }
        info(TAG, "writeTunInfo result = ." + pzRet);

        return pzRet;
    }

    /**
     * Returns the zip path, or "" when storage is not mounted; IO failures are logged and
     * rethrown, and the streams are closed either way.
     */
    public static String packLogs(String zipFilePath) throws Exception {
        checkInitStatus();
        String pzDir = "1";
        if (TextUtils.isEmpty(zipFilePath)) {
            // Default target is <root>/SFSDK_ANDROID_1.log.zip, beside the crash and process dirs
            // rather than in them, so the zip never packs itself.
            zipFilePath = mLogRootDir + File.separatorChar + String.format(ZIP_LOG_NAME, pzDir);
        }
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return "";
        }

        String logPath = mLogRootDir;
        OutputStream outStream = null;
        ZipOutputStream zipStream = null;
        try {
            // Locking on the class keeps two pack calls from writing the same zip or logcat file
            // at once.
            synchronized (Log.class) {
                outStream = new FileOutputStream(zipFilePath, false);
                zipStream = new ZipOutputStream(new BufferedOutputStream(outStream));
                flushLog();
                File crashFile = new File(mCrashLogDir);
                zipFile(zipStream, crashFile, "");

                File processLogFile = new File(mProcessLogDir);
                zipFile(zipStream, processLogFile, "");

                // The logcat dump is rewritten on each pack and stored at the zip root as
                // logcat.log.
                String logcat = logPath + "/logcat.log";
                writeLogcat(logcat);

                File logcatFile = new File(logcat);
                zipFile(zipStream, logcatFile, "");

                // Device details and network info go in as in-memory entries, with no temporary
                // files.
                String deviceInfo = getDeviceInfo();
                if (deviceInfo != null) {
                    zipStream.putNextEntry(new ZipEntry("DeviceInfo.log"));
                    zipStream.write(deviceInfo.getBytes());
                    zipStream.flush();
                    zipStream.closeEntry();
                }

                String tunInfo = getTunInfo();
                if (tunInfo != null) {
                    zipStream.putNextEntry(new ZipEntry("TunInfo.log"));
                    zipStream.write(tunInfo.getBytes());
                    zipStream.flush();
                    zipStream.closeEntry();
                }
            }
        } catch (IOException e) {
            error(TAG, "Unable to pack logs", e);
            throw e;
        } finally {
            closeZipStream(zipStream);
            closeOutputStream(outStream);
        }
        return zipFilePath;
    }

    /**
     * Packs to the default path, posts it to pzUrl or the built-in endpoint when pzUrl is null,
     * and on success returns "<issue_id>$<zip path>"; an empty reply, unparsable JSON or a result
     * other than "success" ends in an Exception carrying the reply.
     */
    public static String uploadLogsToGarsadex(String pzUrl) throws Exception {
        String zipFilePath = packLogs(null);
        if (TextUtils.isEmpty(zipFilePath)) {
            throw new IOException("pack log error.");
        }
        info(TAG, "start upLoad to bug report");
        File file = new File(zipFilePath);
        String result = sendFile((pzUrl != null ? pzUrl : URL_EASYAPP_REPORT), file);
        if (TextUtils.isEmpty(result)) {
            error(TAG, "uploadLog failed.");
            throw new Exception("uploadLog failed.");
        } else {
            info(TAG, "upload bug report result:" + result);
            // The reply may carry text around the JSON, so the object is cut from the first '{' to
            // the last '}'; a reply 'ok {"result":"success","issue_id":12}' yields "12$" plus the
            // zip path.
            int start = result.indexOf("{");
            int end = result.lastIndexOf("}");
            try {
                String json = result.substring(start, end + 1);
                JSONObject jsonObject = new JSONObject(json);
                if (TextUtils.equals(jsonObject.getString("result"), "success")) {
                    return jsonObject.getLong("issue_id") + "$" + file;
                }
            } catch (Exception e) {
                error(TAG, "upload error. %s ", result, e);
            }

            // Reached when the JSON parsed but result was not "success", or when parsing threw.
            throw new Exception("uploadLog failed." + result);
        }
    }

    /**
     * Sends the zip with form fields for user name (default "unknown"), VPN host and device model;
     * returns the response as given, and SFException is logged and rethrown.
     */
    private static String sendFile(String url, File file) throws Exception {
        String pzUser = (String) SettingManager.getInstance().get("settings.userName", "unknown");
        String pzVpn = SystemConfiguration.getInstance().getVpnHost();
        String pzMobileInfo = Build.MODEL;
        HttpRequest request = null;
        try {
            Map<String, String> params = new HashMap<>();
            params.put("user", pzUser);
            params.put("vpn", pzVpn);
            // Model gets a fixed "_0" suffix, so a device model "X1" is sent as "X1_0".
            params.put("mobile", pzMobileInfo + "_0");

            request = HttpRequest.post(url, params);
            FileInfo fileInfo = new FileInfo(file);
            fileInfo.setFileBoundary("file");
            request.setPostFile(fileInfo);
            request.setRequestHeader("ACCEPT-CHARSET", "gzip");
            request.setConnectTimeout(HttpRequest.DEFAULT_CONNECT_TIME);

            return request.getResponse();
        } catch (SFException e) {
            error(TAG, "upLoad to bug report error.", e);
            throw e;
        } finally {
            // The request is closed on every path, including when the response read throws.
            IOUtils.closeQuietly(request);
        }
    }

    /**
     * Close errors are printed and dropped so cleanup in finally blocks cannot hide the main
     * exception.
     */
    private static void closeOutputStream(OutputStream outStream) {
        if (outStream != null) {
            try {
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * finish writes the zip's central directory before close; an IOException here is printed and
     * dropped.
     */
    private static void closeZipStream(ZipOutputStream zipStream) {
        if (zipStream != null) {
            try {
                zipStream.finish();
                zipStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a smaller zip to the given file: crash files, a logcat dump capped at 256 KB and
     * device info, without the process logs or network info that packLogs adds.
     */
    public static void zipLogs(File file) throws Exception {
        checkInitStatus();
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }

        // Here the logcat dump goes into the process dir, not the root as in packLogs.
        String logPath = mProcessLogDir;
        OutputStream outStream = null;
        ZipOutputStream zipStream = null;
        try {
            synchronized (Log.class) {
                outStream = new FileOutputStream(file, false);
                zipStream = new ZipOutputStream(new BufferedOutputStream(outStream));

                File crashFile = new File(mCrashLogDir);
                if (crashFile.exists()) {
                    zipFile(zipStream, crashFile, "");
                }

                String logcat = logPath + "/logcat.log";
                // When logcat yields nothing, the tails of the files in the process dir are
                // appended to that path instead.
                if (!writeLogcat(logcat)) {
                    copyProcessInfo2Logcat(logcat);
                }

                // Whichever way it was filled, the logcat file is cut to its last 256 KB before it
                // is zipped.
                cropFileSize(logPath, "logcat" + ".log", MAX_LOGCAT_LENGTH);

                File logcatFile = new File(logcat);
                zipFile(zipStream, logcatFile, "");

                String deviceInfo = getDeviceInfo();
                if (deviceInfo != null) {
                    zipStream.putNextEntry(new ZipEntry("DeviceInfo.log"));
                    zipStream.write(deviceInfo.getBytes());
                    zipStream.flush();
                    zipStream.closeEntry();
                }
            }
        } catch (IOException e) {
            error(TAG, "Unable to get device info.", e);
            throw e;
        } finally {
            closeZipStream(zipStream);
            closeOutputStream(outStream);
        }
    }

    /**
     * Appends the end of each regular file in the process dir to the logcat path, giving every
     * entry an equal share of MAX_LOGCAT_LENGTH.
     */
    private static void copyProcessInfo2Logcat(String logcat) throws Exception {
        checkInitStatus();

        String logPath = mProcessLogDir;

        File path = new File(logPath);

        File[] files = path.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (!file.exists() || file.isDirectory()) {
                    continue;
                }
                // The divisor counts all entries, including skipped directories; with 4 entries
                // each file gives its last 262144 / 4 = 65536 bytes.
                copyContentFile2File(logcat, file, MAX_LOGCAT_LENGTH / files.length);
            }
        }
    }

    /**
     * Appends a header line with the source file name, then the last contentSize bytes of that
     * file, to toFilePath; errors are only logged.
     */
    private static void copyContentFile2File(String toFilePath, File fromFile, int contentSize) {
        try
        {
            RandomAccessFile raf = new RandomAccessFile(fromFile.getAbsolutePath(), "r");
            // Files shorter than contentSize are copied whole, since the offset is clamped to 0.
            long offset = raf.length() - contentSize;
            if (offset < 0) {
                offset = 0;
            }
            raf.seek(offset);
            byte[] b = new byte[1024];
            FileOutputStream fos = new FileOutputStream(toFilePath, true);
            String flag = "\r\n" + fromFile.getName() + "\r\n";
            fos.write(flag.getBytes());
            int r;
            while ((r = raf.read(b)) != -1)
            {
                fos.write(b, 0, r);
            }
            fos.flush();
            fos.close();
            raf.close();
        }
        catch (Exception e)
        {
            error(TAG, "readUpdateContentFromFile failed. ", e);
        }
    }

    /**
     * Deletes the oldest files in the crash dir whose names start with beginWith and end with
     * extension, keeping maxFileCnt; returns early on empty arguments, a missing dir or an empty
     * listing.
     */
    private static void deleteExtraCrashLogOrDmp(String beginWith, final String extension, int maxFileCnt) {
        if (TextUtils.isEmpty(beginWith) || TextUtils.isEmpty(extension)) {
            error(TAG, "args is null.");
            return;
        }

        File dirFiles = new File(mCrashLogDir);

        if (!dirFiles.isDirectory()) {
            return;
        }

        String filenames[] = dirFiles.list();
        if (filenames == null || filenames.length < 1) {
            info(TAG, "filenames is empty.");
            return;
        }

        List<String> fitFilenames = new ArrayList<>();
        for (String name : filenames) {
            if (name.startsWith(beginWith) && name.endsWith(extension)) {
                fitFilenames.add(name);
            }
        }

        info(TAG, extension + " file list size:" + fitFilenames.size());
        if (fitFilenames.size() > maxFileCnt) {
            // Names share the prefix and end in the fixed-width timestamp, so string order is time
            // order and the oldest come first.
            Collections.sort(fitFilenames, new Comparator<String>() {
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });

            // With 13 matching logs and a cap of 10, the first 3 names in sorted order are
            // removed.
            int TOO_MUCH_FILE_CNT = fitFilenames.size() - maxFileCnt;
            info(TAG, "clear " + TOO_MUCH_FILE_CNT + " " + extension + " file.");
            for (int i = 0; i < TOO_MUCH_FILE_CNT; i++) {
                try {
                    // Deletion runs through a separate "rm" process without waiting, so a file may
                    // still exist when this method returns.
                    Runtime.getRuntime().exec(new String[]{"rm", mCrashLogDir + fitFilenames.get(i)});
                } catch (IOException e) {
                    error(TAG, "delete " + extension + " file failed.", e);
                }
            }
        }
    }

    /**
     * Prefix matches the names CrashHandler writes, for example "crash-com.app-remote--" for
     * process com.app:remote.
     */
    private static void deleteExtraCrashLog() {
        String processName = mProcessName.replace(':', '-');

        deleteExtraCrashLogOrDmp("crash-" + processName + "--", ".log", MAX_JAVA_CRASH_FILES);
    }

    private static void deleteExtraCrashDmp() {
        String processName = mProcessName.replace(':', '-');

        deleteExtraCrashLogOrDmp("crash-" + processName + "--", ".dmp", MAX_NATIVE_CRASH_FILES);
    }

    /**
     * The crash file gets a full logcat dump; success means the file exists and is not empty.
     */
    private static boolean writeCrashLog(String crashDir, String fileName) {
        return writeLogcat(crashDir + "/" + fileName);
    }

    /**
     * Keeps only the last maxLength bytes of filePath/fileName by renaming it to a tmp file,
     * copying the tail back to a fresh file and deleting the tmp; a missing or small enough file
     * is left untouched.
     */
    private static void cropFileSize(String filePath, String fileName, int maxLength) throws IOException {

        String tmpFileName = filePath + "/tmp_" + System.currentTimeMillis();
        String logcat = filePath + "/" + fileName;

        File fileTmp = new File(logcat);
        // A missing file has length 0, so it also returns here.
        if (fileTmp.length() <= maxLength) {
            return;
        }

        File file = null;
        fileTmp = new File(tmpFileName);
        file = new File(logcat);

        file.renameTo(fileTmp);

        file = new File(logcat);
        if (!file.exists()) {
            file.createNewFile();
        }

        RandomAccessFile raf = new RandomAccessFile(tmpFileName, "r");
        // For a 300 KB logcat with a 256 KB cap the copy starts at 307200 - 262144 = 45056.
        long offset = raf.length() - maxLength;
        if (offset < 0) {
            offset = 0;
        }
        raf.seek(offset);
        byte[] b = new byte[1024];
        FileOutputStream fos = new FileOutputStream(file);
        int r;
        while ((r = raf.read(b)) != -1) {
            fos.write(b, 0, r);
        }
        fos.flush();
        fos.close();
        raf.close();
        if (fileTmp.exists()) {
            fileTmp.delete();
        }
    }

    /**
     * Returns available() from a fresh stream as the size, or 0 when the file does not exist.
     */
    private static long getFileSize(String filePath) throws Exception {
        File file = new File(filePath);
        long size = 0;
        if (file.exists()) {
            FileInputStream fiS = new FileInputStream(file);
            size = fiS.available();
            fiS.close();
        }
        return size;
    }

    /**
     * Builds a fixed block of labelled lines from Build fields; used for deviceinfo.txt and the
     * DeviceInfo.log zip entries.
     */
    public static String getDeviceInfo() {
        return String.format("Android version: %s(%s), API: %d\n" + "Manufacturer:    %s\n" + "Model:           %s\n"
                + "Product:         %s\n" + "ID:              %s\n" + "Board/CPU:       %s/%s\n",
                Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL, Build.VERSION.SDK_INT, Build.MANUFACTURER,
                Build.MODEL, Build.PRODUCT, Build.ID, Build.BOARD, Build.CPU_ABI);
    }

    /**
     * 压缩文件和文件夹.
     * @param out 压缩文件流
     * @param inFile 文件或者目录
     * @param curPath 当前路径
     */
    private static void zipFile(ZipOutputStream out, File inFile, String curPath) throws IOException {
        // Missing paths are skipped silently, so an absent crash dir just adds no entries.
        if (!inFile.exists()) {
            return;
        }
        // Each level appends the directory name and '/', so a file in crash/ becomes the entry
        // "crash/<name>".
        if (inFile.isDirectory()) {
            File[] files = inFile.listFiles();
            for (File file : files) {
                zipFile(out, file, curPath + inFile.getName() + "/");
            }
        } else {
            FileInputStream in = null;
            try {
                int ncount = 0;
                byte[] buffer = new byte[8192];
                in = new FileInputStream(inFile);

                // A read error is printed and the rest of the zip is still written, which may
                // leave that entry partial.
                ZipEntry entry = new ZipEntry(curPath + inFile.getName());
                out.putNextEntry(entry);
                while ((ncount = in.read(buffer)) != -1) {
                    out.write(buffer, 0, ncount);
                }
                out.flush();
                out.closeEntry();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Dumps the current logcat buffer into path and waits for it to finish; returns true only when
     * a non-empty file results.
     */
    private static boolean writeLogcat(String path) {
        try {
            File file = new File(path);
            // The old file is removed first so a failed dump cannot leave stale content that would
            // count as success.
            if (file.exists()) {
                file.delete();
            }

            // "-d" dumps and exits instead of following; "threadtime" adds date, time, pid and tid
            // to each line.
            String[] cmd = new String[]{"logcat", "-d", "-v", "threadtime", "-f", path};

            Process p = Runtime.getRuntime().exec(cmd);
            p.waitFor();
        } catch (Exception e1) {
            error(TAG, "writeLogcat failed.", e1);
        }
        File file = new File(path);
        return file.exists() && file.length() > 0;
    }

    /**
     * Called before each crash-file write and each packLogs so the native layer writes out what it
     * still holds.
     */
    private static native void flushLog();

    private static native boolean initLogFile(String path, int nLogLevel);

    private static native boolean initVpnFluxFile(String pzFileName, String pzPkgName);

    private static native boolean initVpnInfoFile(String pzFileName);

    private static native void nWriteVpnInfo(String pzVpnInfo, String pzProject);

    /**
     * All Java log calls end here through safeNativeLog, which catches failures of this call.
     */
    private static native void nativeLog(int level, String tag, String msg);

    private static native void setLogLevel(int level);

    private static native void setWriteFileLevel(int level);

    private static String logStringFormat(String level, String tag, String msg, StackTraceElement stackTrace) {
        String time = mDateFormat.format(new Date());
        String filename = stackTrace.getClassName();
        // Drops the package part; for a nested class the '$' part stays, as in "Outer$Inner".
        filename = filename.substring(filename.lastIndexOf('.') + 1);
        return String.format(Locale.CHINA, "[%s:%s:%d] %s", filename, stackTrace.getMethodName(), stackTrace.getLineNumber(), msg);
    }

    public static String getmCrashLogDir() {
        return mCrashLogDir;
    }

    /**
     * Looks for the running process whose pid matches this one; returns null if none does.
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * 修改log等级.
     * @param  newLevel 新的log等级
     */
    public static void updateLogLevel(Context context, int newLevel) {

        // Out-of-range values are clamped, so 9 becomes FATAL (7) and 0 becomes VERBOSE (2), then
        // stored in memory, sent to native and saved for the next init.
        if (newLevel < VERBOSE) {
            newLevel = VERBOSE;
        }
        if (newLevel > FATAL) {
            newLevel = FATAL;
        }

        mPrintLogLevel = newLevel;

        setLogLevel(newLevel);

        SharedPreferences prefer = context.getSharedPreferences(PREF_SHARED_LOG, 0);
        SharedPreferences.Editor prefEdit = prefer.edit();
        prefEdit.putInt(PREF_LOG_LEVEL, mPrintLogLevel);
        prefEdit.apply();
    }

    /**
     * 修改log 写入文件等级.
     * @param  newLevel 新的log等级
     */
    public static void updateWriteLogLevel(Context context, int newLevel) {

        // Same clamping as updateLogLevel; the value is pushed to setWriteFileLevel and saved
        // under PREF_WRITE_LOG_LEVEL.
        if (newLevel < VERBOSE) {
            newLevel = VERBOSE;
        }
        if (newLevel > FATAL) {
            newLevel = FATAL;
        }

        mWriteLogLevel = newLevel;

        setWriteFileLevel(newLevel);

        SharedPreferences prefer = context.getSharedPreferences(PREF_SHARED_LOG, 0);
        SharedPreferences.Editor prefEdit = prefer.edit();
        prefEdit.putInt(PREF_WRITE_LOG_LEVEL, mWriteLogLevel);
        prefEdit.apply();
    }

    /**
     * 获取 打印到文件中的日志等级.
     * @return  log等级
     */
    public static int getWriteLogLevel(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_SHARED_LOG, Context.MODE_PRIVATE);

        // VERBOSE when nothing has been saved yet, matching the default of mWriteLogLevel.
        if (!pref.contains(PREF_WRITE_LOG_LEVEL)) {
            return VERBOSE;
        }

        return pref.getInt(PREF_WRITE_LOG_LEVEL, VERBOSE);
    }


    /**
     * 获取当前log的打印等级.
     * @return  log等级
     */
    public static int getLogLevel(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_SHARED_LOG, Context.MODE_PRIVATE);

        // INFO when no level has been saved, matching the default of mPrintLogLevel.
        if (!pref.contains(PREF_LOG_LEVEL)) {
            return INFO;
        }

        return pref.getInt(PREF_LOG_LEVEL, INFO);
    }

    /**
     * 获取异常内容.
     * @param e 异常的对象
     * @return 异常的文本表示
     */
    public static String getExceptionContent(Throwable e) {
        // Null gives the fixed text "unknown exception"; otherwise the full printStackTrace output
        // with causes.
        if (e == null) {
            return "unknown exception";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Returns " Timestamp----" plus the current time of day in HH:mm:ss.SSS, for example "
     * Timestamp----14:03:07.250".
     */
    public static String getTimestamp() {
        String timeMsg = " Timestamp----";
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
        String dateString = formatter.format(new Date());
        timeMsg = timeMsg + dateString;

        return timeMsg;
    }

    /**
     * 打印error日志.
     * @param tag 日志tag
     * @param msg 日志信息
     */
    public static void error(String tag, String msg) {
        // The Throwable is made inside this method, so frame [0] is error itself and frame [1] is
        // the caller whose class, method and line go into the message.
        Throwable ex = new Throwable();
        safeNativeLog(ERROR, tag, logStringFormat(LOG_ERROR_STR, tag, msg, ex.getStackTrace()[1]));
    }

    /**
     * 支持可变参数的error日志.
     * @param tag 日志tag
     * @param format 日志格式化字符串
     * @param args 日志格式化参数
     */
    public static void error(String tag, String format, Object... args) {
        // Formatting comes first, so a format string that does not match its args throws to the
        // caller before anything is logged.
        String msg = String.format(format, args);
        Throwable ex = new Throwable();
        msg = logStringFormat(LOG_ERROR_STR, tag, msg, ex.getStackTrace()[1]);
        safeNativeLog(ERROR, tag, msg);
    }

    /**
     * 打印error日志，带异常信息
     * @param tag 日志tag
     * @param msg 日志信息
     * @param e 错误对象
     */
    public static void error(String tag, String msg, Throwable e) {
        // The stack trace is added right after msg with no separator, so a message should end in a
        // space or newline to keep them apart.
        msg += getExceptionContent(e);
        Throwable ex = new Throwable();
        safeNativeLog(ERROR, tag, logStringFormat(LOG_ERROR_STR, tag, msg, ex.getStackTrace()[1]));
    }

    /**
     * 打印warn日志.
     * @param tag 日志tag
     * @param msg 日志信息
     */
    public static void warn(String tag, String msg) {
        // Same caller-frame lookup as error, sent at WARN priority.
        Throwable ex = new Throwable();
        safeNativeLog(WARN, tag, logStringFormat(LOG_WARN_STR, tag, msg, ex.getStackTrace()[1]));
    }

    /**
     * 支持可变参数的warn日志.
     * @param tag 日志tag
     * @param format 日志格式化字符串
     * @param args 日志格式化参数
     */
    public static void warn(String tag, String format, Object... args) {
        // Same format-then-locate order as the error variant, sent at WARN.
        String msg = String.format(format, args);
        Throwable ex = new Throwable();
        msg = logStringFormat(LOG_WARN_STR, tag, msg, ex.getStackTrace()[1]);
        safeNativeLog(WARN, tag, msg);
    }

    /**
     * 打印warn日志，带异常信息
     * @param tag 日志tag
     * @param msg 日志信息
     * @param e 错误对象
     */
    public static void warn(String tag, String msg, Throwable e) {
        // Stack trace appended straight to msg as in the error variant.
        msg += getExceptionContent(e);
        Throwable ex = new Throwable();
        safeNativeLog(WARN, tag, logStringFormat(LOG_WARN_STR, tag, msg, ex.getStackTrace()[1]));
    }

    /**
     * 打印info日志.
     * @param tag 日志tag
     * @param msg 日志信息
     */
    public static void info(String tag, String msg) {
        // INFO priority, caller taken from frame [1] as in the other levels.
        Throwable ex = new Throwable();
        safeNativeLog(INFO, tag, logStringFormat(LOG_INFO_STR, tag, msg, ex.getStackTrace()[1]));
    }

    /**
     * 支持可变参数的info日志.
     * @param tag 日志tag
     * @param format 日志格式化字符串
     * @param args 日志格式化参数
     */
    public static void info(String tag, String format, Object... args) {
        // Extra args beyond what the format uses are ignored by String.format, so a call like
        // info(TAG, "a", "b") logs just "a".
        String msg = String.format(format, args);
        Throwable ex = new Throwable();
        msg = logStringFormat(LOG_INFO_STR, tag, msg, ex.getStackTrace()[1]);
        safeNativeLog(INFO, tag, msg);
    }

    /**
     * 打印info日志，带异常信息
     * @param tag 日志tag
     * @param msg 日志信息
     * @param e 错误对象
     */
    public static void info(String tag, String msg, Throwable e) {
        // Appends the trace of e, or "unknown exception" when it is null.
        msg += getExceptionContent(e);
        Throwable ex = new Throwable();
        safeNativeLog(INFO, tag, logStringFormat(LOG_INFO_STR, tag, msg, ex.getStackTrace()[1]));
    }

    /**
     * 打印debug日志.
     * @param tag 日志tag
     * @param msg 日志信息
     */
    public static void debug(String tag, String msg) {
        // DEBUG priority; whether it shows is decided by the native levels set through setLogLevel
        // and setWriteFileLevel.
        Throwable ex = new Throwable();
        safeNativeLog(DEBUG, tag, logStringFormat(LOG_DEBUG_STR, tag, msg, ex.getStackTrace()[1]));
    }

    /**
     * 支持可变参数的debug日志.
     * @param tag 日志tag
     * @param format 日志格式化字符串
     * @param args 日志格式化参数
     */
    public static void debug(String tag, String format, Object... args) {
        // Format errors throw before logging, as in the other varargs variants.
        String msg = String.format(format, args);
        Throwable ex = new Throwable();
        msg = logStringFormat(LOG_DEBUG_STR, tag, msg, ex.getStackTrace()[1]);
        safeNativeLog(DEBUG, tag, msg);
    }

    /**
     * 打印debug日志，带异常信息
     * @param tag 日志tag
     * @param msg 日志信息
     * @param e 错误对象
     */
    public static void debug(String tag, String msg, Throwable e) {
        // Same trace-appending rule as the other Throwable variants.
        msg += getExceptionContent(e);
        Throwable ex = new Throwable();
        safeNativeLog(DEBUG, tag, logStringFormat(LOG_DEBUG_STR, tag, msg, ex.getStackTrace()[1]));
    }

    /**
     * Any Throwable from the native call, such as an UnsatisfiedLinkError when the library has not
     * been loaded, is caught so logging never breaks the caller.
     */
    private static void safeNativeLog(int priority, String tag, String msg) {
        try {
            nativeLog(priority, tag, msg);
        } catch (Throwable t) {
           // The fallback always uses error priority and this class's tag, whatever priority and
           // tag were asked for, and attaches the failure.
           android.util.Log.e(TAG, "can't call native log, maybe library not loaded", t);
        }
    }
}
