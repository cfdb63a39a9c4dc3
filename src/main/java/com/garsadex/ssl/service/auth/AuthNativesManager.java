/*
 * Writes the app's public key to a file under the app's files directory and passes that file's
 * absolute path to the native library. The library is loaded during class initialization, before
 * the singleton is built, so the native method is bound before any call. Each
 * reInitCertPublicKeyFile call rewrites the file, and the native side is told only after the write
 * and close have finished.
 */
package com.garsadex.ssl.service.auth;

import android.content.Context;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.PublicKeyEntery;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the file with the app's public key that the native certificate login reads.
 */
public class AuthNativesManager {
    private static final String TAG = "AuthNativesManager";
    private static final String CERT_PUBLIC_KEY_FILE = "garsadex/cert_public.key";

    static {
        System.loadLibrary("svpnservice");
    }

    private static final AuthNativesManager INSTANCE = new AuthNativesManager();

    private AuthNativesManager() {
    }

    public static AuthNativesManager getInstance() {
        return INSTANCE;
    }

    public void reInitCertPublicKeyFile() {
        Context context = GarsadexAuthForward.getInstance().getContext();
        if (context == null) {
            Log.warn(TAG, "reInitCertPublicKeyFile, context is null");
            return;
        }
        File file = new File(context.getFilesDir(), CERT_PUBLIC_KEY_FILE);
        FileOutputStream os = null;
        try {
            File dir = file.getParentFile();
            // Creates the directory on first use. The isDirectory check stops mkdirs, which
            // returns false for a directory that already exists, from being treated as a failure.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("create dir failed: " + dir);
            }
            os = new FileOutputStream(file);
            os.write(PublicKeyEntery.getPublicKey(context).getBytes());
        } catch (IOException e) {
            Log.error(TAG, "write public key file failed", e);
            // Returning here skips the native call, so the native side is not handed the path of a
            // file whose write failed.
            return;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.warn(TAG, "close public key file failed");
                }
            }
        }
        nInitCertPublicKeyFile(file.getAbsolutePath());
    }

    private native void nInitCertPublicKeyFile(String path);
}
