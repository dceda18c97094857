package app.card;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import quaveria.reader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Provides application file utility methods
 */
public class FileUtils
{

    /**
     * Saves and attempts to open a file
     *
     * @param context     Context
     * @param data        File data byte array
     * @param contentType Content type
     * @param fileName    File name
     */
    public static void saveAndOpenFile(Context context, byte[] data, String contentType, String fileName)
    {
        // getExternalCacheDir can return null when external storage is unavailable.
        File cacheDir = context.getExternalCacheDir();
        File localFile = null;

        fileName = fileName.toLowerCase();

        //Remove any existing files from cache
        try
        {
            // Clears every file in the external cache first, so only the newest saved file stays
            // there. Deletion failures are ignored.
            for (File f : cacheDir.listFiles())
            {
                f.delete();
            }
        }
        catch (Exception e) {}

        try
        {
            //Create file on external cache
            localFile = new File(cacheDir, fileName);
            localFile.createNewFile();

            //Write the data to the file cache
            FileOutputStream fos = new FileOutputStream(localFile);
            try
            {
                fos.write(data);
            }
            finally
            {
                fos.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            localFile = null;
        }

        //Open the local file
        if (localFile != null)
        {
            try
            {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                // The authority must match the FileProvider declared for the app, or getUriForFile
                // throws and the view-error toast is shown.
                Uri uri = FileProvider.getUriForFile(
                    context,
                    "quaveria.reader.provider",
                    localFile
                );
                intent.setDataAndType(uri,contentType);
                // The read grant lets the viewing app open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                context.startActivity(intent);
            }
            catch (Exception e)
            {
                DialogHelper.showToast(
                    context,
                    context.getString(R.string.file_view_error),
                    false
                );
            }
        }
        else
        {
            DialogHelper.showToast(context, context.getString(R.string.file_save_error), true);
        }
    }

    /**
     * Formats a date.
     *
     * @param date        Date to format
     * @param patternInfo Custom format pattern; if not provided a default format will be used.
     * @return Formatted date string
     */
    public static String formatDate(Date date, String patternInfo)
    {
        // A null date gives an empty string. A null pattern gives day, short month, year, two
        // spaces, then hour (1–24) and minutes.
        if (date == null)
        {
            return "";
        }

        //Parse pattern info
        String pattern;
        if (patternInfo == null)
        {
            pattern = "dd MMM yyyy  k:mm";
        }
        else
        {
            pattern = patternInfo;
        }

        SimpleDateFormat format = new SimpleDateFormat(pattern);

        String strDate = "";
        try
        {
            strDate = format.format(date);
        }
        catch (Exception e)
        {
            strDate = "";
        }

        return strDate;
    }
}
