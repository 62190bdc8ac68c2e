/*
 * Checks that Log writes to the log file in the configured logs folder only while logging is
 * enabled, and that an exception passed to Log.e reaches the file with its class name and message.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void writesTheLogFileOnlyWhileLoggingIsEnabled() throws Exception {
        File file = new File(ConfigurationSingleton.SD_LOGS_FOLDER_FULL_NAME, ConfigurationSingleton.LOG_FILE_SHORT_NAME);
        // The file is deleted first, so the exists check below shows that the disabled call wrote
        // nothing and that no earlier run left the file behind.
        file.delete();
        Log.setLoggingEnabled(false);
        Log.i("LogTest", "hidden line");
        assertFalse(file.exists());

        Log.setLoggingEnabled(true);
        Log.e("LogTest", "kept line", new IllegalStateException("cause"));
        Log.setLoggingEnabled(false);
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(text, text.contains("E/LogTest: kept line") && text.contains("IllegalStateException: cause"));
        // The line logged while disabled must not turn up later, even after logging is switched
        // on.
        assertFalse(text.contains("hidden line"));
    }
}
