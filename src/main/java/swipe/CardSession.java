package swipe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaveria.implementation.LoaderGSR;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The integration data saved with each card read (CourseSight JSON, the CITB marker), kept in the
 * swipe database's AppletData table against the read's row id. open() must succeed before any
 * other method.
 */
public class CardSession {
   private final Context context;
   private SwipeDatabaseHelper helper;
   private SQLiteDatabase database;

   public CardSession(Context context) {
      this.context = context;
   }

   /**
    * Does nothing when already open, so a caller's session can be handed to code that opens and
    * closes it itself.
    */
   public CardSession open() {
      if (database != null) {
         return this;
      }
      helper = new SwipeDatabaseHelper(context);
      database = helper.getWritableDatabase(LoaderGSR.tp323());
      return this;
   }

   /**
    * Safe to call more than once, or without open().
    */
   public void close() {
      if (database != null) {
         database.close();
         database = null;
      }
      if (helper != null) {
         helper.close();
         helper = null;
      }
   }

   /**
    * Saves an integration's data for a card read; the row goes when the read is deleted.
    */
   public void addIntegration(long swipeId, String name, String data) {
      ContentValues values = new ContentValues();
      values.put("swipeID", swipeId);
      values.put("appletName", name);
      values.put("appletXML", data);
      database.insert("AppletData", null, values);
   }

   /**
    * The data saved for this integration with the card read, or null when it has none.
    */
   public String getCardField(long swipeId, String name) {
      Cursor results = database.query("AppletData", new String[] { "appletXML" },
            "swipeID = ? AND appletName = ?", new String[] { String.valueOf(swipeId), name },
            null, null, null);
      try {
         return results.moveToFirst() ? results.getString(0) : null;
      }
      finally {
         results.close();
      }
   }

   /**
    * Non-null when the card read has this integration (its data, possibly empty).
    */
   public String getMediaId(long swipeId, String name) {
      return getCardField(swipeId, name);
   }
}
