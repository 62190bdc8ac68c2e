/*
 * Copies a named asset into /system/app with root. It remounts that directory read-write and
 * streams the asset into a temporary file in the app cache. It then moves that file into place
 * with busybox through a root shell, sets mode 644 and remounts read-only. The callback, if given,
 * gets the same success flag the method returns.
 */
package org.telbelor.greenpower.root;

import android.content.Context;

import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.telbelor.greenpower.Log;

/**
 * The SystemMover class is able to move a given file (in targeted Apk) from Assets to "system/app" directory
 */
public class SystemMover {

    private static final String TAG = "SystemMover";
    private static final String SYSTEM_DIRECTORY = "/system/app/";


    /**
     * 128 KiB per read when copying the asset to the temporary file.
     */
    private static final int BUFFER_BLOCK = 128 * 1024;

    public static boolean moveAssetToSystem(Context context, OnEndOfRootTask callback, String source, String target) {

        Log.d(TAG, "moveAssetToSystem()");
        boolean ret = false;
        // If the remount fails, nothing is copied and the result stays false, but the callback
        // below still runs.
        if (RootTools.remount(SYSTEM_DIRECTORY, "rw")) {
            try {

                Log.v(TAG, "moveAssetToSystem() remounted rw OK");
                InputStream assetInputStream = context.getAssets().open(source);

                File tmpDir = context.getCacheDir();
                // The asset is first written to a real file in the cache so that a shell command
                // can move it by path.
                File tmpFile = File.createTempFile("temp", "", tmpDir);
                OutputStream localOutputStream = new FileOutputStream(tmpFile);

                byte[] buf = new byte[BUFFER_BLOCK];
                int len;
                while ((len = assetInputStream.read(buf, 0, BUFFER_BLOCK)) > 0) {
                    localOutputStream.write(buf, 0, len);
                }
                localOutputStream.flush();
                localOutputStream.close();
                assetInputStream.close();

                // move module
                String fullTarget = SYSTEM_DIRECTORY + target;
                // The result is set true once both shell commands have been sent; only an
                // exception on the way leaves it false.
                RootTools.sendShell("busybox mv -f " + tmpFile.getAbsolutePath() + " " + fullTarget, 5000);
                // Mode 644 gives the owner read and write and everyone else read.
                RootTools.sendShell("busybox chmod 644 " + fullTarget, 5000);
                ret = true;
                Log.v(TAG, "moveAssetToSystem() done");

            } catch (Exception e) {
                Log.e(TAG, "moveAssetToSystem() exception: " + e.getMessage(), e);
            }

            // Runs after both success and exception, so the system directory is returned to
            // read-only whenever the read-write remount worked.
            RootTools.remount(SYSTEM_DIRECTORY, "ro");
            Log.v(TAG, "moveAssetToSystem() remounted r- OK");
        }

        // The callback may be null, in which case only the return value reports the outcome.
        if (callback != null) {
            callback.onEndOfRootTask(OnEndOfRootTask.TaskIndex.MOVE_MODULE, ret);
        }

        Log.e(TAG, "moveAssetToSystem returns: " + ret);
        return ret;
    }
}
