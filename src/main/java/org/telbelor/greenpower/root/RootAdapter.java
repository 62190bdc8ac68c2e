/*
 * Checks at start-up whether root access, and optionally busybox, are available, and whether the
 * companion module is installed under /system/app with the same MD5 as the copy bundled in assets.
 * inviteSystemize shows a dialog for each missing prerequisite and broadcasts a request to disable
 * root features. When the module is absent or differs, it starts a MoverThread that runs
 * SystemMover. SystemMover reports back through onEndOfRootTask on that worker thread, and the
 * Handler reposts the result as an EndOfTask so its dialog is built on the constructing thread.
 * The static runAsRoot helpers pipe shell commands through su and return their output.
 */
package org.telbelor.greenpower.root;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import com.stericson.RootTools.RootTools;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower2.R;

/**
 * The RootAdapter class supports some root-related actions required at start-up
 * The following operations are supported:
 * - invitation to system-ize the app
 */
public class RootAdapter implements OnEndOfRootTask {

    /**
     * The same name serves as the asset to read and as the file name written into /system/app, so
     * the bundled and installed copies share it.
     */
    private static final String MODULE_NAME = "GreenPowerRoot.apk";
    /**
     * Package looked up in verifyCompliance to find where the module is currently installed.
     */
    private static final String MODULE_PACKAGE_NAME = "org.telbelor.greenpower.root";
    /**
     * Prefix the installed module's path must start with to count as system-ized; SystemMover
     * copies into the same directory.
     */
    private static final String SYSTEM_DIRECTORY = "/system/app/";

    /**
     * Used for dialogs, broadcasts, package lookups and asset reads, from both the calling thread
     * and MoverThread.
     */
    private Context mContext;
    private String mTag = getClass().getSimpleName();
    /**
     * Receives the results posted from MoverThread so that EndOfTask dialogs run on this handler's
     * thread rather than the worker.
     */
    private Handler mHandler;


    // public methods
    // ---------------------------------------------------------------------------------------------

    /**
     * Constructor
     */
    public RootAdapter(Context context) {
        Log.v(mTag, "RootAdapter constructor");
        // A no-argument Handler binds to the current thread's Looper, so the adapter has to be
        // constructed on a thread that has one, such as the main thread.
        mHandler = new Handler();
        mContext = context;
        // RootTools' own debug output follows the app's logging switch.
        RootTools.debugMode = Log.isLoggingEnabled();
    }


    /**
     * Invite_system_ize main method
     * In case everything is OK a success is returned
     */
    public Boolean inviteSystemize(Boolean promptForBusyBox, Boolean inviteMove) {

        // Stays false when root is missing, busybox is requested but absent, or anything throws.
        // It is true otherwise, even when a move was just started, because the move finishes later
        // and reports through onEndOfRootTask.
        Boolean ret = false;
        try {

            Log.d(mTag,"inviteSystemize() start");

            // Without root, root features are switched off and the user is told why; the method
            // then returns false.
            if (!RootTools.isAccessGiven()) {

                // access hasn't been granted
                Log.v(mTag,"inviteSystemize() NO access given");
                disableRootFeatures();
                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                dialog.setTitle(R.string.dialog_no_root_title);
                dialog.setMessage(R.string.dialog_no_root_description);
                dialog.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // do nothing
                    }
                });
                dialog.setNeutralButton(R.string.dialog_button_more_info, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The neutral button opens the configured rooting article through an
                        // ACTION_VIEW intent.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigurationSingleton.URL_WIKIPEDIA_ROOTING)));
                    }
                });
                dialog.show();

            } else {

                // OK, access have been granted, let's do the extra checks
                Log.v(mTag,"inviteSystemize() access given OK");
                // Busybox is checked only on request; SystemMover's shell commands call busybox mv
                // and chmod.
                if (promptForBusyBox && !RootTools.isBusyboxAvailable()) {

                    // busybox has never been installed
                    Log.v(mTag,"inviteSystemize() NO busybox");
                    disableRootFeatures();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(R.string.dialog_busy_box_title);
                    dialog.setMessage(R.string.dialog_busy_box_description);
                    dialog.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK hands the busybox installation offer over to RootTools.
                            RootTools.offerBusyBox(mContext);
                        }
                    });
                    dialog.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // do nothing
                        }
                    });
                    dialog.show();

                } else {

                    // busybox is installed
                    Log.v(mTag,"inviteSystemize() busybox OK");
                    // With inviteMove false, the compliance check is skipped entirely. A failed
                    // check starts the copy on a separate thread, and this adapter is passed as
                    // the callback that receives its outcome.
                    if (inviteMove && !verifyCompliance()) {

                        // compliance is KO
                        Log.v(mTag,"inviteSystemize() verifyCompliance KO");
                        MoverThread thread = new MoverThread(this, MODULE_NAME, MODULE_NAME);
                        thread.start();

                    } else {

                        // everything is OK
                        Log.v(mTag,"inviteSystemize() verifyCompliance OK");
                    }

                    ret = true;
                }
            }
        } catch (Exception e) {
            // Any exception here, including one from building or showing a dialog, leaves the
            // return value false.
            Log.e(mTag,"inviteSystemize() exception: " + e.getMessage());
        }
        return ret;
    }


    // private methods
    // ---------------------------------------------------------------------------------------------

    /**
     * broadcast an intent requesting for disabling root features
     */
    private void disableRootFeatures() {
        try {
            // A failing broadcast is only logged, so callers such as inviteSystemize and endOfTask
            // carry on with their dialogs.
            mContext.sendBroadcast(new Intent(GreenPowerService.ACTION_DISABLE_ROOT_FEATURES));
        } catch (Exception e) {
            Log.w(mTag, "disableRootFeatures() exception: " + e.getMessage());
        }
    }


    /**
     * compliance check
     * If returned value is TRUE, we are in /system/app directory and MD5 is consistent with equivalente asset one
     * @return a boolean value set to True if compliance is OK, set to False otherwise
     */
    private boolean verifyCompliance() {

        // Three conditions are checked in turn, and the method returns false at the first that
        // fails: the package is installed, its APK lies under /system/app, and its MD5 matches the
        // bundled asset.
        boolean ret = false;
        String modulePath = null;

        // get info of target
        try {
            // NameNotFoundException means the module is not installed at all, which makes the
            // check fail and leads to a move.
            ApplicationInfo targetInfo = mContext.getPackageManager().getApplicationInfo(MODULE_PACKAGE_NAME, 0);
            modulePath = targetInfo.publicSourceDir;

        } catch (PackageManager.NameNotFoundException e) {
            Log.w(mTag, "verifyCompliance. FALSE (1)");
            return ret;
        }
        // A module installed anywhere else, for example as an ordinary app, does not count as
        // compliant.
        if (!modulePath.startsWith(SYSTEM_DIRECTORY)) {
            Log.w(mTag, "verifyCompliance. FALSE (2)");
            return ret;
        }

        // Compute target digest
        InputStream stream = null;
        byte[] targetDigest = null;
        try {
            stream = new FileInputStream(modulePath);
            // Any failure to open or hash the installed APK counts as non-compliant.
            targetDigest = computeDigest(stream);

        } catch (Exception e) {
            Log.w(mTag, "verifyCompliance. FALSE (3)");
            return ret;

        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e0) {
                // do nothing
            }
        }
        // computeDigest catches its own failures and returns null, so a null result is checked
        // separately from exceptions.
        if (targetDigest == null) {
            Log.w(mTag, "verifyCompliance. FALSE (4)");
            return ret;
        }
        Log.w(mTag, "verifyCompliance. targetDigest = " + new String(targetDigest));

        // Compute asset digest and do the comparison
        byte[] assetDigest = null;
        try {
            stream = mContext.getAssets().open(MODULE_NAME);
            // If the bundled asset cannot be hashed, assetDigest stays null and the check fails
            // below.
            assetDigest = computeDigest(stream);

        } catch (Exception e) {
            Log.w(mTag, "verifyCompliance. exception: " + e.getMessage());

        } finally {
            try {
                stream.close();
            } catch (IOException e0) {
                // do nothing
            }
        }
        if (assetDigest == null) {
            Log.w(mTag, "verifyCompliance. FATAL (1)");
            return ret;
        }
        // Compares the digests byte by byte and stops at the first difference. For example, two
        // equal 16-byte MD5 values leave comparable true, while a difference at index 3 breaks out
        // with false. An out-of-range index would also end as false through the catch.
        boolean comparable = true;
        try {
            for (int i=0; i<targetDigest.length; i++) {
                if (targetDigest[i] != assetDigest[i]) {
                    comparable = false;
                    break;
                }
            }
        } catch (Exception e1) {
            Log.w(mTag, "verifyCompliance. Exception: " + e1.getMessage());
            comparable = false;
        }
        Log.e(mTag, "verifyCompliance. comparable = true");

        if (!comparable) {
            Log.w(mTag, "verifyCompliance. FALSE (5)");
            return ret;
        }

        Log.w(mTag, "verifyCompliance. TRUE");
        ret = true;
        return ret;
    }


    /**
     * Compute digest for a given input stream
     * @param stream
     * @return the full digest
     */
    private byte[] computeDigest(InputStream stream) {
        // Returns the MD5 of everything left in the stream, or null if MD5 is unavailable or
        // reading fails. Closing dis also closes the wrapped stream, so the callers' own close
        // afterwards is a repeat.
        byte[] digest = null;
        DigestInputStream dis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            dis = new DigestInputStream(stream, md);
            int i;
            // The bytes read are discarded; reading through DigestInputStream feeds each one into
            // md, which is all that matters here.
            while ((i = dis.read()) != -1) {
                // do nothing
            }
            digest = md.digest();

        } catch (Exception e) {
            Log.w(mTag, "computeDigest exception: " + e.getMessage());

        } finally {
            try {
                dis.close();
            } catch (Exception e) {
                // do nothing
            }
        }
        return digest;
    }


    @Override
    public void onEndOfRootTask(TaskIndex idx, boolean result) {
        // Called on MoverThread by SystemMover; posting to mHandler moves the dialog work onto the
        // thread that created the adapter.
        Log.v(mTag, "onEndOfTask result=" + result);
        mHandler.post(new EndOfTask(idx, result));
    }


    /**
     * this class is in charge of the move
     */
    private class MoverThread extends Thread {

        private String mSource;
        private String mTarget;
        /**
         * The adapter itself in practice, so SystemMover's result comes back to onEndOfRootTask.
         */
        private OnEndOfRootTask mCallback;

        /**
         * Constructor
         */
        private MoverThread(OnEndOfRootTask callback, String source, String target) {
            mSource = source;
            mTarget = target;
            mCallback = callback;
        }

        public void run() {
            // Blocks this worker thread for the remount, copy and shell commands. SystemMover
            // invokes the callback once when it ends, whether or not the remount or copy
            // succeeded.
            SystemMover.moveAssetToSystem(mContext, mCallback, mSource, mTarget);
        }
    }


    /**
     * this class deals with (memo: 'onEndOfRootTask' is executed in the context of the MoverThread)
     */
    private class EndOfTask implements Runnable {
        /**
         * Identifies which root task finished; only MOVE_MODULE is handled, and any other value
         * does nothing.
         */
        private TaskIndex index;
        private boolean result;

        /**
         * Constructor
         * @param result if target operation is a success
         */
        private EndOfTask(TaskIndex index, boolean result) {
            this.index = index;
            this.result = result;
        }

        @Override
        public void run() {
            endOfTask(index, result);
        }

        private void endOfTask(TaskIndex idx, boolean result) {

            Log.v(mTag, "endOfTask result=" + result);
            try {
                switch (idx) {
                    case MOVE_MODULE: {

                        // On success the user may restart Android through RootTools from the OK
                        // button; Cancel leaves the copied module without a restart.
                        if (result) {

                            // module has been moved
                            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                            dialog.setTitle(R.string.dialog_module_ok_title);
                            dialog.setMessage(R.string.dialog_module_ok_description);
                            dialog.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    RootTools.restartAndroid();
                                }
                            });
                            dialog.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // do nothing
                                }
                            });
                            dialog.show();

                        } else {
                            // module has not been moved
                            disableRootFeatures();
                            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                            dialog.setTitle(R.string.dialog_module_ko_title);
                            dialog.setMessage(R.string.dialog_module_ko_description);
                            dialog.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // do nothing
                                }
                            });
                            dialog.show();
                        }
                        break;
                    }
                }

            } catch (Exception e) {
                // A failure while building or showing the dialog is treated like a failed move and
                // also disables root features.
                Log.w(mTag, "endOfTask exception: " + e.getMessage(), e);
                disableRootFeatures();
            }
        }
    }


    // ---------------------------------------------------------------------------------------------
    // static methods
    // ---------------------------------------------------------------------------------------------

    public static String runAsRoot(String command) {
        // Convenience form that wraps one command in a one-element array.
        String[] commands = { command };
        return runAsRoot(commands);
    }

    /**
     * Runs su, writes each command plus a newline to its stdin, then writes exit and closes stdin.
     * It then reads stdout to the end and returns it as one string. Only stdout is read, not
     * stderr. Any exception returns null.
     */
    public static String runAsRoot(String[] commands) {

        DataOutputStream os = null;
        DataInputStream is = null;
        Process suProcess = null;
        try {
            // command with context
            Log.v("root", "runAsRoot with context");
            // The array form passes each argument to su as-is, without shell word splitting.
            String[] command = { "su", "--context", "u:r:system_app:s0" };
            suProcess = Runtime.getRuntime().exec(command);

            os = new DataOutputStream(suProcess.getOutputStream());

            for (String tmpCmd : commands) {
                try {
                    // A write that fails for one command is printed, and the remaining commands
                    // are still sent.
                    os.writeBytes(tmpCmd + "\n");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The exit line ends the shell after the queued commands, so its stdout reaches end of
            // stream and the read loop below can finish.
            os.writeBytes("exit\n");
            os.flush();
            os.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(suProcess.getInputStream()), 8192);
            int done = 0;
            int bytesRead = 0;
            char[] buffer = new char[8192];
            StringBuffer sb = new StringBuffer();
            // Reads up to 8192 chars per call until read returns -1 at end of stream; each chunk
            // is appended from the start of the buffer.
            while ((bytesRead = reader.read(buffer)) > 0) {
                sb.append(buffer, done, bytesRead);
            }
            reader.close();

            String outcome = sb.toString();
            Log.v("Root", "root command executed result: " + outcome);
            return outcome;


        } catch (Exception e) {
            Log.w("root", "Exception: " + e.getMessage(), e);
            return null;

        } finally {

            try {
                os.close();
            } catch (Exception e) {
                // nothing
            }
            try {
                is.close();
            } catch (Exception e) {
                // nothing
            }
            // Ends the shell if it still runs, and closes its streams
            if (suProcess != null) {
                suProcess.destroy();
            }
        }
    }
}
