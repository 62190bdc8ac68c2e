package org.telbelor.greenpower.dialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Helper class for Dialogs related code.
 */
public class DialogHelper {

    /**
     * Reads the stream into a string, one line at a time,
     * and closes the stream.
     *
     * @param is InputStream
     * @return String
     */
    public String convertStreamToString(InputStream is) {
        StringBuilder sb = new StringBuilder();
        try {
            // The stream is decoded as UTF-8 whatever the platform default charset is.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Each line ends with "\n", so the result always ends with a newline unless the
                // input was empty.
                sb.append(line).append("\n");
            }
        } catch (Exception ex) {
            // Errors are appended to the returned text rather than thrown, so callers always get a
            // string back.
            sb.append(ex);
        } finally {
            try {
                // The stream is closed even when reading fails, so the caller does not need to
                // close it.
                is.close();
            } catch (IOException ex) {
                sb.append(ex);
            }
        }
        return sb.toString();
    }
}
