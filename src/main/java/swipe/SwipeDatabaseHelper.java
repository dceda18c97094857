/*
 * Creates and migrates a SQLCipher database named SwipeDB at schema version 29, and turns rows of
 * its CachedSwipes table into CachedSwipe objects. onCreate builds the Swipes, AppletData and
 * CachedSwipes tables at once. onUpgrade brings an older file to the same shape through cumulative
 * steps keyed on the old version. onOpen turns on foreign key enforcement, which the cascading
 * delete from Swipes to AppletData relies on. getColumnNames and fromCursor share the CachedSwipes
 * column names: the first lists them for a query, and the second reads a resulting row.
 */
package swipe;

import android.content.Context;
import android.database.Cursor;

import app.errors.ErrorReporter;

import quaveria.enums.enumCachedSwipeStatus;

import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import timber.log.Timber;

/**
 * Swipe Database helper class to create the Swipe database.
 */
public class SwipeDatabaseHelper extends SQLiteOpenHelper {

  /**
   * Both constructors open the same file at version 29; this one also passes a SQLiteDatabaseHook
   * to SQLCipher. Raising the number makes the helper call onUpgrade with the stored version as
   * oldVersion.
   */
  public SwipeDatabaseHelper(Context context, SQLiteDatabaseHook hook) {
    super(context, "SwipeDB", null, 29, hook);
  }

    public SwipeDatabaseHelper(Context context) {
        super(context, "SwipeDB", null, 29);
    }

  @Override
  public void onCreate(SQLiteDatabase db) {
    Timber.d("SQLiteDatabase onCreate...");
    // Errors are logged and reported, then rethrown so the creation is rolled back and not
    // marked as done.
    try {
      // A column added in onUpgrade must also appear here, since a new database gets only this
      // definition and never runs onUpgrade.
      String sql =
          "create table Swipes (_id integer primary key autoincrement, timeStamp int not null," +
              "serialNo text not null," +
              "mifareid text ," +
              "title text not null," +
              "initial text not null," +
              "surname text not null," +
              "issuer text not null," +
              "printedDate text not null," +
              "quals text not null," +
              "tests text," +
              "cardType text not null," +
              "cscsNo text not null," +
              "foil text null," +
              "top text null," +
              "bottom text null," +
              "expiryDate text not null," +
              "cardImage blob not null," +
              "cardImageSmall blob not null," +
              "cardBackImage blob not null," +
              "syncPerformed integer not null," +
              "syncSuccessful integer null," +
              "latitude real," +
              "longitude real," +
              "env text," +
              "qrString text null," +
              "offlineSyncTime long null," +
              "isRead integer null," +
              "customFieldsJSON text null," +
              "msschemeid text null," +
              "readMethod text null); ";

      db.execSQL(sql);

      /**
       * Applet data table for any custom applet data. This links to the above parent Swipes
       * table.
       */
      String appletsql = "CREATE TABLE AppletData (" +
          "swipeID INTEGER," +
          "appletName text," +
          "appletXML text," +
          "FOREIGN KEY(swipeID) REFERENCES " +
          "Swipes (_id) ON DELETE CASCADE);";

      // The cascade removes AppletData rows with their Swipes row only while foreign keys are on,
      // which onOpen sets for writable connections.
      db.execSQL(appletsql);

      /**
       * Table for swipes that occurred offline which are to be cached locally.
       */
      db.execSQL("CREATE TABLE CachedSwipes (" +
          "_id integer primary key autoincrement," +
          "cscsNumber TEXT NOT NULL," +
          "fullName TEXT NOT NULL," +
          "qrString TEXT NOT NULL," +
          "cardReadSwipeDateTime LONG NULL," +
          "cardReadSwipeType INTEGER NOT NULL," +
          "readerName TEXT NULL," +
          "locationName TEXT NULL," +
          "longitude REAL NULL," +
          "latitude REAL NULL," +
          "dataTag text null," +
          "status INTEGER not null," +
          "statusMessage text null," +
          "lastSyncAttemptTimeStamp LONG NULL," +
          "syncAttempts INTEGER NOT NULL);");

    } catch (final Exception ex) {

      Timber.d("ERROR: SQLiteDatabase create error [%s].", ex.getMessage());

      ErrorReporter.logException(new Throwable("Exception thrown creating db.", ex));

      throw new RuntimeException("Exception thrown creating db.", ex);
    }
  }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite keeps the foreign_keys setting per connection, so it is set again on every
        // writable open; read-only connections are left unchanged.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    Timber.d("SQLiteDatabase onUpgrade...");

    // The steps are cumulative: an old version of 23 skips this step and runs those for below 24,
    // 25, 26, 27 and 28, while an old version of 28 runs none. Each step must leave the schema
    // matching onCreate.
    if (oldVersion < 22) {
      String alterSQL = "ALTER TABLE Swipes ADD COLUMN mifareid text ";
      db.execSQL(alterSQL);

    }

    if (oldVersion < 24) {
      String alterSQL = "ALTER TABLE Swipes ADD COLUMN tests text ";
      db.execSQL(alterSQL);

    }

    if (oldVersion < 25) {
      String alterSQL = "ALTER TABLE Swipes ADD COLUMN env text ";
      db.execSQL(alterSQL);
    }

    /**
     * Add the offline swipe cache table and the new Swipes columns, and drop the obsolete
     * render tables.
     */
    if (oldVersion < 26) {
      // This definition must stay identical to the CachedSwipes table in onCreate.
      db.execSQL(
          "CREATE TABLE CachedSwipes (" +
              "_id integer primary key autoincrement," +
              "cscsNumber TEXT NOT NULL," +
              "fullName TEXT NOT NULL," +
              "qrString TEXT NOT NULL," +
              "cardReadSwipeDateTime LONG NULL," +
              "cardReadSwipeType INTEGER NOT NULL," +
              "readerName TEXT NULL," +
              "locationName TEXT NULL," +
              "longitude REAL NULL," +
              "latitude REAL NULL," +
              "dataTag text null," +
              "status INTEGER not null," +
              "statusMessage text null," +
              "lastSyncAttemptTimeStamp LONG NULL," +
              "syncAttempts INTEGER NOT NULL);"
      );

      String alterSQL = "ALTER TABLE Swipes ADD COLUMN readMethod text ";
      db.execSQL(alterSQL);

      alterSQL = "ALTER TABLE Swipes ADD COLUMN isRead integer ";
      db.execSQL(alterSQL);

      alterSQL = "ALTER TABLE Swipes ADD COLUMN qrString text ";
      db.execSQL(alterSQL);

      alterSQL = "ALTER TABLE Swipes ADD COLUMN offlineSyncTime long ";
      db.execSQL(alterSQL);

      // IF EXISTS keeps the upgrade from failing when a table is already absent.
      db.execSQL("DROP TABLE IF EXISTS RenderItems");
      db.execSQL("DROP TABLE IF EXISTS RenderImages");

    }

    if (oldVersion < 27) {
      String alterSQL = "ALTER TABLE Swipes ADD COLUMN customFieldsJSON text ";
      db.execSQL(alterSQL);
    }

      if (oldVersion < 28) {
          String alterSQL = "ALTER TABLE Swipes ADD COLUMN msschemeid text ";
          db.execSQL(alterSQL);
      }

    Timber.d("SQLiteDatabase onUpgrade completed.");
  }

  /**
   * Lists the CachedSwipes column names for use as a query projection. fromCursor looks columns up
   * by name, so the order here does not matter to it.
   */
  public static final String[] getColumnNames() {
    return new String[] {
        "_id", "cscsNumber",
        "fullName", "qrString",
        "cardReadSwipeDateTime",
        "cardReadSwipeType", "readerName",
        "locationName", "longitude",
        "latitude", "dataTag",
        "status", "statusMessage",
        "lastSyncAttemptTimeStamp",
        "syncAttempts"
    };
  }

  /**
   * Reads the row the cursor currently points at, so the cursor must include each column read
   * here. cardReadSwipeDateTime holds epoch milliseconds, which are turned into a Date.
   */
  public static final CachedSwipe fromCursor(Cursor cursor) {

    CachedSwipe item = new CachedSwipe();

    item.id = cursor.getLong(cursor.getColumnIndex("_id"));
    item.cscsNumber =
        cursor.getString(cursor.getColumnIndex("cscsNumber"));
    item.fullName = cursor.getString(cursor.getColumnIndex("fullName"));
    item.qrString = cursor.getString(cursor.getColumnIndex("qrString"));
    item.cardReadInfo.cardReadSwipeDateTime = new Date(
        cursor.getLong(cursor.getColumnIndex("cardReadSwipeDateTime")));
    item.cardReadInfo.readerName =
        cursor.getString(cursor.getColumnIndex("readerName"));
    item.cardReadInfo.locationName =
        cursor.getString(cursor.getColumnIndex("locationName"));
    item.cardReadInfo.longitude =
        cursor.getDouble(cursor.getColumnIndex("longitude"));
    item.cardReadInfo.latitude =
        cursor.getDouble(cursor.getColumnIndex("latitude"));
    item.cardReadInfo.dataTag =
        cursor.getString(cursor.getColumnIndex("dataTag"));
    // status holds an index into enumCachedSwipeStatus.values(), where 0 means the first constant.
    // Reordering the constants changes what stored rows mean, and a number past the end throws
    // ArrayIndexOutOfBoundsException.
    item.status =
        enumCachedSwipeStatus.values()[cursor.getInt(cursor.getColumnIndex("status"))];
    item.statusMessage =
        cursor.getString(cursor.getColumnIndex("statusMessage"));
    item.lastSyncAttemptTimeStamp = cursor.getLong(
        cursor.getColumnIndex("lastSyncAttemptTimeStamp"));
    item.syncAttempts =
        cursor.getInt(cursor.getColumnIndex("syncAttempts"));

    return item;
  }
}
