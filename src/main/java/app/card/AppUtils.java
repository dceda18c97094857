package app.card;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;

import quaveria.reader.R;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;

public class AppUtils
{
    /**
     * Capitalise first letter of string.
     *
     * @param name The string.
     * @return The capitalised string.
     */
    private static String capitalize(String name)
    {
        // Returns an empty string for empty input. A null name throws.
        if (name.length() == 0)
        {
            return "";
        }
        char first = name.charAt(0);
        if (Character.isUpperCase(first))
        {
            return name;
        }
        else
        {
            // Only the first character changes: "samsung" becomes "Samsung".
            return Character.toUpperCase(first) + name.substring(1);
        }
    }

    /**
     * Encrypts an existing unencrypted database with the given password.
     * @param context Context object.
     * @param databaseName Name of database we want to affect.
     * @param password Password to encrypt the database with.
     */
    public static void encryptDatabase(Context context, String databaseName, String password)
            throws IOException
    {
        Timber.d("Encrypting SQLiteDatabase...");

        // If no file exists there is nothing to migrate. A later open creates the database.
        final File databaseFile = context.getDatabasePath(databaseName);
        if (!databaseFile.exists())
        {
            Timber.d("SQLiteDatabase not found - must be a new app instance.");
            return;
        }

        SQLiteDatabase unencryptedDb;
        // If the password opens the file, it is taken as already encrypted. Any exception is taken
        // to mean it is not encrypted yet.
        try
        {
            // Try to open the database with the input password.
            unencryptedDb = SQLiteDatabase.openDatabase(
                    databaseFile.getAbsolutePath(),
                    password,
                    null,
                    SQLiteDatabase.OPEN_READWRITE
            );

            // The password opened the database, so it is already encrypted.
            Timber.d("SQLiteDatabase already encrypted.");
            unencryptedDb.close();
            return;
        }
        catch (Exception ex)
        {
            // Input password did not work.
        }

        // Open database as an unencrypted database.
        unencryptedDb = SQLiteDatabase.openDatabase(
                databaseFile.getAbsolutePath(),
                "",
                null,
                SQLiteDatabase.OPEN_READWRITE
        );

        // Opened without a password, so it was previously unencrypted.
        Timber.d("Unencrypted SQLiteDatabase found - encrypting...");

        // Export database to a new, encrypted database.
        File databaseFileNew =
                File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
        // Export sequence: attach a new temp file keyed with the password, copy everything into it
        // with sqlcipher_export, then detach it before closing.
        unencryptedDb.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';",
                databaseFileNew.getAbsolutePath(),
                password)
        );
        unencryptedDb.rawExecSQL("SELECT sqlcipher_export('encrypted')");
        unencryptedDb.rawExecSQL("DETACH DATABASE encrypted;");
        // The schema version is carried over explicitly so that upgrade logic sees the same
        // version on the encrypted copy.
        int version = unencryptedDb.getVersion();
        unencryptedDb.close();

        SQLiteDatabase encryptedDb = SQLiteDatabase.openDatabase(
                databaseFileNew.getAbsolutePath(),
                password,
                null,
                SQLiteDatabase.OPEN_READWRITE
        );
        encryptedDb.setVersion(version);
        encryptedDb.close();

        // Replace old database with the encrypted database we created above.
        databaseFile.delete();
        // The encrypted temp file from the cache directory takes over the original database file
        // name.
        databaseFileNew.renameTo(databaseFile);

        Timber.d("SQLiteDatabase has been encrypted.");
    }

    /**
     * Get device name.
     *
     * @return The device name.
     */
    public static String getDeviceName()
    {
        // Build fields are null-guarded so the string operations below cannot throw.
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) manufacturer = "";

        String model = Build.MODEL;
        if (model == null) model = "";

        String name;
        // Avoids repeating the maker. Manufacturer "samsung" with model "SM-G991B" gives "Samsung
        // SM-G991B". Model "Pixel 7" with manufacturer "Pixel" gives "Pixel 7". The match is
        // case-sensitive.
        if (model.startsWith(manufacturer))
        {
            name = capitalize(model);
        }
        else
        {
            name = capitalize(manufacturer) + " " + model;
        }

        // Capped at 30 characters, so a 35-character name keeps its first 30.
        if (name.length() > 30)
        {
            name = name.substring(0, 30);
        }

        return name;
    }

    /**
     * Return sync error message from enum.
     * @param context Context.
     * @param code Sync error code.
     * @return String message for code.
     */
    public static String getSyncErrorMessage(
        Context context,
        enumSyncErrorCode code
    )
    {
        String message = "";
        // A null code gives an empty string. Codes with no case of their own get the unknown-error
        // text.
        if (code == null)
        {
            return message;
        }

        switch (code)
        {
            case CLIENT_ERROR:

                message = context.getString(R.string.sync_error_client);
                break;

            case SERVER_ERROR:

                message = context.getString(R.string.sync_error_server);
                break;

            case SERVER_UNAVAILABLE:

                message = context.getString(R.string.sync_error_unavailable);
                break;

            case UNAUTHORISED:

                message = context.getString(R.string.sync_error_auth);
                break;

            case OFFLINE:

                message = context.getString(R.string.sync_error_offline);
                break;

            case INTERNAL_ERROR:

                message = context.getString(R.string.sync_error_internal);
                break;

            default:

                message = context.getString(R.string.sync_error_unknown);
                break;
        }

        return message;
    }

    /**
     * Is supplied activity alive?
     * @param activity Activity to check.
     * @return True if alive, false if not.
     */
    public static boolean isActivityAlive(Activity activity)
    {
        boolean status;
        if (activity == null)
        {
            // No activity.
            status = false;
        }
        else if (activity.isDestroyed())
        {
            // Activity has been destroyed.
            status = false;
        }
        else if (activity.isFinishing())
        {
            // Activity is being destroyed.
            status = false;
        }
        else
        {
            // Activity seems to be alive.
            status = true;
        }
        return status;
    }

    /**
     * Is the app connected to the internet?
     *
     * @param context The context.
     * @return True if connected, else false.
     */
    public static boolean isNetworkConnected(Context context)
    {
        // CONNECTING also counts as connected, so true does not promise that traffic can flow yet.
        boolean connected = false;

        ConnectivityManager connMgr = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo == null)
        {
            return false;
        }

        NetworkInfo.State state = networkInfo.getState();
        if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)
        {
            connected = true;
        }

        return connected;
    }

    /**
     * Show restart SDK dialog.
     * @param context Context.
     * @param activity Current activity.
     * @param message Message to show.
     * @param resetSdk Reset SDK or restart itself.
     */
    public static void showRestartDialog(
        Context context,
        Activity activity,
        String message,
        boolean resetSdk
    )
    {
        // Shows a modal dialog with a single OK button. context only supplies the strings, while
        // activity hosts the dialog and is the one restarted.
        View view = null;
        DialogHelper.showCustomDialog(
            activity,
            context.getString(R.string.app_restart_title),
            message,
            context.getString(R.string.ok),
            new RestartSdkListener(activity, resetSdk),
            null,
            null,
            view,
            true
        );
    }
}
