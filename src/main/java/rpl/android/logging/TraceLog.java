/*
 * Appends diagnostic lines to a text file in a "logging" folder on external storage. LogMessage
 * runs only when the static enabled flag is set and the storage is mounted writable. It builds a
 * comma-separated line of timestamp, a fixed application name, category, method name and message,
 * and passes it to writeLogEntry. writeLogEntry creates the folder if needed, deletes every file
 * that LogFileFilter matches, then appends the entry to a file named after the current day. All
 * state is static, and the public constructor holds nothing.
 */
package rpl.android.logging;

import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.TimeZone;

public class TraceLog {
    /**
     * LogMessage returns without doing anything unless this is true, so it is the single switch
     * for all logging.
     */
    private static boolean enabled = false;

    public TraceLog() {

    }

    public static void LogMessage(String methodName, String message, LogCategory category) {

        if(enabled) {

            boolean sdCardWriteAccess;
            boolean sdCardReadAccess;

            // Check the availability of the external storage.

            String extstorageState = Environment.getExternalStorageState();

            // Only MEDIA_MOUNTED sets both flags. Read-only, removed and every other state skip
            // writing.
            if(Environment.MEDIA_MOUNTED.equals(extstorageState)) {
                // Ready for use
                sdCardWriteAccess = true;
                sdCardReadAccess = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extstorageState)) {
                // Read only
                sdCardWriteAccess = false;
                sdCardReadAccess = true;
            } else if(Environment.MEDIA_REMOVED.equals(extstorageState)) {
                sdCardWriteAccess = false;
                sdCardReadAccess = false;
            } else {
                // Something else.
                sdCardWriteAccess = false;
                sdCardReadAccess = false;
            }

            if (sdCardReadAccess == true && sdCardWriteAccess == true) {

                // We can write the log message.

                StringBuilder logMessage = new StringBuilder();

                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                String currentTimeStamp = cal.getTime().toGMTString();

                logMessage.append(currentTimeStamp);
                logMessage.append(",");

                String AppName = "QuaveRiaReader";
                logMessage.append(AppName);
                logMessage.append(",");

                // A null category adds no category field and no comma, so the line has one field
                // fewer.
                if(category == LogCategory.ERROR)
                {
                    logMessage.append("Error");
                    logMessage.append(",");
                }
                else if(category == LogCategory.INFORMATION)
                {
                    logMessage.append("Information");
                    logMessage.append(",");
                }

                logMessage.append(methodName);
                logMessage.append(",");
                logMessage.append(message);

                writeLogEntry(logMessage.toString());
            }
        }
    }

    private static void writeLogEntry(String message) {
        // The folder sits directly under the external storage root. The result of mkdirs is not
        // checked.
        File folder = new File(Environment.getExternalStorageDirectory(), "logging");

        if (!folder.exists()) {
            folder.mkdirs();
        }

        // listFiles returns null if the folder cannot be listed, for example when mkdirs failed.
        // In that case nothing is written.
        File[] list = folder.listFiles(new LogFileFilter());

        if (list != null) {
            // Every file whose name contains RPL_LOG_ is removed before writing, including the one
            // for the current day, so the folder then holds only the file written below.
            for (File file : list) {
                file.delete();
            }

            // create new file with current date.

            String currentTimeStamp = (String) DateFormat.format("ddMMyyyy", Calendar.getInstance(TimeZone.getDefault()));
            // The day stamp is day, month and four-digit year with no separators, so entries made
            // on the same day share one file name.
            File logFile = new File(folder, "RPL_LOG_" + currentTimeStamp + ".txt");

            FileOutputStream fOut = null;
            try
            {
                fOut = new FileOutputStream(logFile.getAbsolutePath(), true);
                OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut);
                // Each entry is wrapped in newlines, so consecutive entries are separated by a
                // blank line.
                message = '\n' + message + '\n';
                myOutWriter.append(message);

                myOutWriter.flush();
                myOutWriter.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static enum LogCategory {
        INFORMATION,
        ERROR
    }
}
