/*
 * Wraps an SQLCipher-encrypted database holding two tables: Swipes, with one row per card read
 * (its images, text fields and read and sync flags), and CachedSwipes, a queue of reads waiting to
 * sync with their status and attempt counts. open() must run before any other call, because every
 * query uses the database field it sets; close() releases it. The public selection, sortColumn and
 * sortOrder fields steer both getSwipes and exportSwipes. Those methods turn Swipes rows into
 * SwipeRecord objects, or into XML or CSV text that writeExportFile saves to disk.
 */
package swipe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateFormat;

import quaveria.enums.enumCachedSwipeStatus;
import quaveria.enums.enumCardReadMethod;
import quaveria.implementation.LoaderGSR;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import com.google.gson.Gson;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumCardReadSwipeType;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSQualification;

import app.card.CardDataHelper;
import app.card.FileUtils;
import app.smartcard.SortableEntry;

public class SwipeDatabase {
   /**
    * Set by open(), and replaced by a second helper if the first open attempt fails.
    */
   private SwipeDatabaseHelper helper;
   private SQLiteDatabase database;
   private Context context;

   /**
    * selection is a raw WHERE clause, where null means every row. sortColumn and sortOrder are
    * joined with a space to form the ORDER BY. getSwipes calls sortColumn.equals, so sortColumn
    * must be non-null before it runs.
    */
   public String selection;
   public String sortColumn;
   public String sortOrder;

   public SwipeDatabase(Context ctx) {
      context = ctx;
   }

   /**
    * Open the swipe database (writable). This requires that the class has been
    * initialised with the AndroidContext.
    * 
    * @return This object, with the database open
    * @throws SQLException
    *            If the database could not be opened from the SQLcipher
    *            database helper
    */
   public SwipeDatabase open() throws SQLException {
      helper = new SwipeDatabaseHelper(context);
      try {
         // SQLCipher needs the passphrase returned by LoaderGSR.tp323() to open the file. The
         // retry below passes the same value, so both attempts open the same encrypted store.
         database = helper.getWritableDatabase(LoaderGSR.tp323());
      }
      catch (Exception e) {
         Timber.d("Error opening db...");
         // Any exception on the first open is handled as a migration case: a new helper is built
         // with a MigrationListener bound to this object. An exception on the retry is not caught,
         // so it reaches the caller of open().
         MigrationListener migrater = new MigrationListener(this);
         helper = new SwipeDatabaseHelper(context, migrater);
         //retry...
         Timber.d("Retrying getWritableDatabase after migration...");
         database = helper.getWritableDatabase(LoaderGSR.tp323());
         Timber.d("getWritableDatabase was successful.");
      }
      return this;
   }

   /**
    * Close the database connection and the helper
    */
   public void close() {
      // The null checks let close() run safely before open() has been called, or after open()
      // failed part way.
      if (database != null) {
         database.close();
      }
      if (helper != null) {
         helper.close();
      }
   }

   /**
    * Convert a bitmap to a jpeg byte array
    * 
    * @param image
    *           The image to convert
    * @return The jpeg image as a byte array
    */
   private byte[] toJpegBytes(Bitmap image) {
      byte[] bytes;
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // Quality 100 is the top of Bitmap.compress's 0 to 100 scale, so images are stored at the
      // least JPEG loss.
      image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
      bytes = stream.toByteArray();
      return bytes;
   }

   /**
    * Generate a new swipe and insert it into the database. 
    * @param qrString Stored so that duplicates can be checked.
    * @return The rowid of the newly inserted row.
    */
   public long insertSwipe(String serialNo, String title, String initial, String surname, long unixTime, String regNumber, Bitmap faceImage,
         Bitmap faceImageThumbnail, Bitmap signatureImage, String cardType, float latitude, float longitude, String expDate,
         boolean syncAttempt, boolean syncSuccess, String cardIssuer, String printedDate, List<CSCSQualification> quals, String[] tests, String foil, String top,
         String bottom, String mifareid, String environment, boolean read, enumCardReadMethod eCardReadMethod, String qrString, long offlineSyncTime, String customFieldsJSON, String msSchemeId) {

      // All three bitmaps are compressed to JPEG bytes and stored as blobs. getSwipes later reads
      // back only the thumbnail, and getSwipe reads all three.
      byte[] faceImageByte = toJpegBytes(faceImage);
      byte[] faceImageThumbnailByte = toJpegBytes(faceImageThumbnail);
      byte[] signatureImageByte = toJpegBytes(signatureImage);

      // If Gson fails, the exception is swallowed and the quals column is stored as NULL. getSwipe
      // then yields an empty qualification list for this row.
      String qualsJSON = null;
      try {
         Gson mapper = new Gson();
         qualsJSON = mapper.toJson(quals);
      }
      catch (Exception ex) {}

      ContentValues values = new ContentValues();

      // Tests are joined with "|". For example, {"A","B","C"} becomes "A|B|C". getSwipe splits on
      // the same character to rebuild the array.
      String testString = "";
      for (int i = 0; i < tests.length; i++) {
         testString += tests[i];
         if (i + 1 != tests.length) {
            testString += "|";
         }
      }
      String testStringValue = testString;
      // An empty array, or only blank entries, produces blank text, which is stored as NULL. This
      // means getSwipe never sees an empty string to split into a single empty test.
      if (StringUtils.isBlank(testString)) {
         testStringValue = null;
      }
      values.put("serialNo", serialNo);
      values.put("title", title);
      values.put("initial", initial);
      // The surname is always stored in upper case, so "smith" is saved as "SMITH".
      values.put("surname", surname.toUpperCase());
      values.put("timeStamp", unixTime);
      values.put("cscsNo", regNumber);
      values.put("cardImage", faceImageByte);
      values.put("cardImageSmall", faceImageThumbnailByte);
      values.put("cardBackImage", signatureImageByte);
      values.put("cardType", cardType);
      values.put("latitude", latitude);
      values.put("longitude", longitude);
      values.put("expiryDate", expDate);
      // ContentValues stores these booleans as 1 or 0. The readers below treat any non-zero value
      // as true.
      values.put("syncPerformed", syncAttempt);
      values.put("syncSuccessful", syncSuccess);
      values.put("issuer", cardIssuer);
      values.put("printedDate", printedDate);
      values.put("quals", qualsJSON);
      values.put("tests", testStringValue);
      values.put("foil", foil);
      values.put("top", top);
      values.put("bottom", bottom);
      values.put("mifareid", mifareid);
      values.put("env", environment);
      values.put("isRead", read);
      // The read method is stored as its enum text. Readers fall back to NFC when this column is
      // NULL.
      values.put("readMethod", eCardReadMethod.toString());
      values.put("qrString", qrString);
      values.put("offlineSyncTime", offlineSyncTime);
      values.put("customFieldsJSON", customFieldsJSON);
      values.put("msschemeid", msSchemeId);

      // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
      return database.insert("Swipes", null, values);
   }

   /**
    * Helper class for exporting to xml.
    */
   class XmlExporter{
      /**
       * Accumulates the whole XML document in memory. Call startDocument first, then for each row
       * call startSwipe, appendElement for each field and endSwipe, and call build once at the end
       * to close the root element.
       */
      final private StringBuilder builder;
      
      public XmlExporter() throws IOException {
         this.builder = new StringBuilder();
      }

      void appendElement(String name, String value) throws IOException {
         // Only the value is escaped for XML 1.0. The element name is written as given, so it must
         // already be a valid tag name such as a column name.
         builder.append("<" + name + ">" + StringEscapeUtils.escapeXml10(value));
         builder.append("</").append(name).append(">");
      }

      void endSwipe() {
         builder.append("</swipe>");
      }

      String build() throws IOException {
         builder.append("</swipes>");
         return builder.toString();
      }

      void startSwipe() {
         builder.append("<swipe>");
      }

      void startDocument() {
         Calendar cal = Calendar.getInstance(TimeZone.getDefault());
         builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
         // The root element carries the export time in the device's default time zone. build()
         // appends the matching closing tag.
         builder.append("<swipes exportDate='").append(DateFormat.format("yyyy-MM-dd k:mm", cal)).append("'>");
      }
   };

   /**
    * Converts the "quals" column in the database to a string
    * @param qualsJSON The "quals" data from the database
    * @return The fully formatted string for the qualifications.
    */
   private String qualificationsToString(String qualsJSON) {
      // Produces a flat comma-separated list in which each title is followed by its expiry when
      // one exists. For example, quals X (with an expiry) and Y (without) give "X,<expiry as
      // dd-MM-yyyy>,Y".
      ArrayList<CSCSQualification> quals = CardDataHelper.parseQualifications(qualsJSON);
      boolean addComma = false;
      StringBuilder qualsString = new StringBuilder();
      for (CSCSQualification qual : quals) {
         // The comma is left off only before the first title, so the text has no leading
         // separator.
         qualsString.append(((addComma == true) ? "," : "") + qual.Title);
         addComma = true;
         if (qual.ExpiryDate != null) {
            qualsString.append("," + FileUtils.formatDate(qual.ExpiryDate, "dd-MM-yyyy"));
         }
      }
      return qualsString.toString();
   }

   private static String escapeCsvQuotes(String value) {
      // Doubles each quote as CSV requires inside a quoted field, so O"Neil becomes O""Neil. A
      // null value stays null.
      return value == null ? null : value.replace("\"", "\"\"");
   }

   /**
    * Write the output to the file for exports.
    * @return The written file
    * @throws IOException If the file could not be written
    */
   private File writeExportFile(File exportRoot, String output, String exportFileName, String fileExtension)throws IOException {
      File exportFile = new File(exportRoot, exportFileName + fileExtension);
      // createNewFile only returns false when the file already exists. The FileOutputStream below
      // truncates it either way, so an earlier export with the same name is overwritten.
      exportFile.createNewFile();

      // getBytes() uses the platform default charset, which on Android is UTF-8. This matches the
      // encoding declared in the XML header.
      ByteBuffer bb = ByteBuffer.wrap(output.getBytes());
      FileChannel fc = new FileOutputStream(exportFile).getChannel();

      // The finally block closes the channel even when the write throws, and the IOException still
      // reaches the caller.
      try{
         fc.write(bb);
      }
      finally{
         if (fc != null) {
            fc.close();
         }
      }

      return exportFile;
   }

   /**
    * fileExtension is expected without a dot ("xml" or "csv"), and the dot is added when the file
    * is named. For example, "swipes" with "csv" produces swipes.csv. Any other extension writes
    * nothing and returns null.
    */
   public File exportSwipes(File downloadDirectory, String exportFileName, String fileExtension) throws IOException {
      Timber.d("Export requested...");

      // The export filter and order come from the public selection, sortColumn and sortOrder
      // fields. Unlike getSwipes, there is no expiry-value re-sort here, so expiryDate orders by
      // the stored text.
      Cursor swipes = database.query("Swipes",
            new String[] { "title", "initial", "surname",
                  "timeStamp", "cscsNo", "expiryDate",
                  "quals", "tests", "cardType",
                  "issuer", "printedDate", "foil",
                  "top", "bottom", "mifareid", "env" }, selection, null, null, null,
            sortColumn + " " + sortOrder);

      if (fileExtension.equals("xml")) {
         XmlExporter xmlBuilder = new XmlExporter();
         xmlBuilder.startDocument();
         if (swipes.moveToFirst()) {
            // Each XML swipe element gets one child per queried column, named after that column,
            // in the column order of the query above.
            int columnCount = swipes.getColumnCount();
            do {
               xmlBuilder.startSwipe();
               for (int i = 0; i < columnCount; i++) {
                  String columnName = swipes.getColumnName(i);
                  String columnValue = swipes.getString(i);

                  // Special handling of the qualifications.
                  if (columnName.equals("quals")) {
                     xmlBuilder.appendElement(columnName, qualificationsToString(columnValue));
                  }
                  else {
                     xmlBuilder.appendElement(columnName, columnValue);
                  }
               }
               xmlBuilder.endSwipe();
            }
            while (swipes.moveToNext());
         }
         // The cursor is closed before the file is written, because everything needed is already
         // in the builder.
         swipes.close();
         return writeExportFile(downloadDirectory, xmlBuilder.build(), exportFileName, ".xml");

      }
      else if (fileExtension.equals("csv")) {
         //Build the CSV export file
         StringBuilder fileOutput = new StringBuilder(
               "\"Viewed\",\"Issued To\",\"Reg. No\",\"MiFareID\",\"Card Expires End\",\"Back\",\"Tests\",\"Card Type\",\"Issued By\",\"Issue Date\",\"Foil\",\"Card Text (Banner)\",\"Card Text (Footer)\"\n");
         if (swipes.moveToFirst()) {
            do {
               // Index 3 is timeStamp in the query's column list. It is read as milliseconds
               // because it goes straight into setTimeInMillis.
               long unixTime = swipes.getLong(3);

               // Format the date...
               Calendar cal = Calendar.getInstance(TimeZone.getDefault());
               cal.setTimeInMillis(unixTime);
               String formattedDate = (String) DateFormat.format("dd-MMM-yy k:mm", cal);
               Timber.d("Viewed date = " + formattedDate);

               fileOutput.append("\"").append(formattedDate).append("\"");

               String title = escapeCsvQuotes(swipes.getString(0));
               String initial = escapeCsvQuotes(swipes.getString(1));
               String surname = escapeCsvQuotes(swipes.getString(2));
               String cscsNo = escapeCsvQuotes(swipes.getString(4));
               String expDate = escapeCsvQuotes(swipes.getString(5));
               String quals = swipes.getString(6);
               String tests = escapeCsvQuotes(swipes.getString(7));
               String cardType = escapeCsvQuotes(swipes.getString(8));
               String issuer = escapeCsvQuotes(swipes.getString(9));
               String issuedDate = escapeCsvQuotes(swipes.getString(10));
               String foil = escapeCsvQuotes(swipes.getString(11));
               String top = escapeCsvQuotes(swipes.getString(12));
               String bottom = escapeCsvQuotes(swipes.getString(13));
               String mifareid = escapeCsvQuotes(swipes.getString(14));

               //@formatter:off
                fileOutput.append(",\"" +
                  title +  " " + 
                  initial + " " + 
                  surname +
                  "\"");
                fileOutput.append(",\"" + cscsNo + "\"");
                fileOutput.append(",\"" + mifareid + "\"");
                fileOutput.append(",\"" + expDate + "\"");
                // Qualifications fill the "Back" column, wrapped as [{...}]. For example, titles X
                // and Y give "[{X,Y}]".
                String qualificationsValue = escapeCsvQuotes(qualificationsToString(quals));
                fileOutput.append(",\"[{" + qualificationsValue + "}]\"");

                // The stored "|" separators become commas, so "A|B" is written as "[{A,B}]". A
                // NULL tests column is written as an empty quoted field, which keeps the column
                // count at 13.
                if(tests != null){
                  tests = tests.replace('|', ',');
                  fileOutput.append(",\"[{" + tests + "}]\"");
                }
                else{
                  fileOutput.append(",\"\"");
                }

                fileOutput.append(",\"" + cardType + "\"");
                fileOutput.append(",\"" + issuer +  "\"");
                fileOutput.append(",\"" + issuedDate + "\"");
                fileOutput.append(",\"" + foil + "\"");
                fileOutput.append(",\"" + top + "\"");
                fileOutput.append(",\"" + bottom + "\"");
                //@formatter:on
               fileOutput.append("\n");
            }
            while (swipes.moveToNext());
         }
         swipes.close();
         return writeExportFile(downloadDirectory, fileOutput.toString(), exportFileName, ".csv");
      }
      // This point is reached only for an unrecognised extension, which closes the cursor and
      // produces no file.
      swipes.close();
      return null;
   }

   /**
    * Get a list of all swipes saved into the database.
    * 
    * @return An array list of all swipes held in the database.
    */
   public ArrayList<SwipeRecord> getSwipes() {
      // Builds lightweight records. Only the thumbnail image is loaded, and issuer, printed date,
      // quals and tests are passed as null, so full details come from getSwipe.
      ArrayList<SwipeRecord> swipes = new ArrayList<SwipeRecord>();

      Cursor results = database.query("Swipes",
            new String[] { "_id", "title", "initial",
            "surname", "timeStamp", "cscsNo", 
            "expiryDate", "cardType", 
            "syncPerformed",
            "syncSuccessful", "latitude", "longitude",
            "cardImageSmall", "issuer", "printedDate",
            "quals", "tests", "serialNo", "foil",
            "top", "bottom", "mifareid",
            "env", "isRead", "readMethod",
            "offlineSyncTime", "customFieldsJSON", "msschemeid"}, 
            selection, null, null, null, sortColumn + " " + sortOrder);

      // The loop runs getCount() times and advances the cursor by hand. Every branch, including
      // the skip, must call moveToNext, or the rows would shift out of step with the counter.
      results.moveToFirst();
      for (int i = 0; i < results.getCount(); i++) {
         String serialNo = results.getString(results.getColumnIndex("serialNo"));
         // Rows with serial "SEARCHRESULT" are left out of the list. deleteSearchResults removes
         // these same rows from the table.
         if (serialNo.equals("SEARCHRESULT")) {
            results.moveToNext();
            continue;
         }

         long id = results.getLong(results.getColumnIndex("_id"));
         String title = results.getString(results.getColumnIndex("title"));
         String initial = results.getString(results.getColumnIndex("initial"));
         String surname = results.getString(results.getColumnIndex("surname"));
         long timeStamp = results.getLong(results.getColumnIndex("timeStamp"));
         String cscsNo = results.getString(results.getColumnIndex("cscsNo"));
         String expiry = results.getString(results.getColumnIndex("expiryDate"));
         String cardType = results.getString(results.getColumnIndex("cardType"));
         boolean syncPerformed = (results.getLong(results.getColumnIndex("syncPerformed")) != 0);
         boolean syncSuccess = (results.getLong(results.getColumnIndex("syncSuccessful")) != 0);
         float latitude = results.getFloat(results.getColumnIndex("latitude"));
         float longitude = results.getFloat(results.getColumnIndex("longitude"));
         byte[] faceImageThumbnailByte = results
               .getBlob(results.getColumnIndex("cardImageSmall"));
         String mifareid = results.getString(results.getColumnIndex("mifareid"));
         String environment = results.getString(results.getColumnIndex("env"));
         // A NULL isRead counts as read. Otherwise only the value 1 counts as read, which matches
         // countUnreadSwipes counting only isRead = 0.
         boolean read = results.isNull(results.getColumnIndex("isRead")) || results.getInt(results.getColumnIndex("isRead")) == 1;
         String sReadMethod = results.getString(results.getColumnIndex("readMethod"));
         if (sReadMethod == null){
            sReadMethod = enumCardReadMethod.NFC.toString();
         }
         long offlineSyncTime = 0;
         // A NULL offlineSyncTime is reported as 0 rather than read through getLong.
         if(!results.isNull(results.getColumnIndex("offlineSyncTime"))){
            offlineSyncTime = results.getLong(results.getColumnIndex("offlineSyncTime"));
         }
         String customFieldsJSON = results.getString(results.getColumnIndex("customFieldsJSON"));
         String msSchemeId = results.getString(results.getColumnIndex("msschemeid"));

         swipes.add(SwipeRecord.create(id, serialNo, title, initial, surname, timeStamp, cscsNo, null, faceImageThumbnailByte, null, cardType, latitude,
               longitude, expiry, syncPerformed, syncSuccess, null, null, null, null, null, null, null, null, mifareid, environment, read, sReadMethod, offlineSyncTime, customFieldsJSON, msSchemeId));
         results.moveToNext();
      }
      results.close();

      // expiryDate is stored as text, so SQL ordering on it is lexical. Here the list is reordered
      // by each record's getExpiryMillis() value, and sortOrder "DESC" reverses the result.
      if (sortColumn.equals("expiryDate") && swipes.size() > 0) {
         // Sort on the expiry value of each card rather than on the stored
         // text

         ArrayList<SortableEntry> sortableEntries = new ArrayList<SortableEntry>();
         // Each SortableEntry keeps the record's position in the list, so after sorting the
         // entries can point back to the original records.
         int index = 0;
         for (SwipeRecord card : swipes) {
            sortableEntries.add(new SortableEntry(index, card.getExpiryMillis()));
            index++;
         }
         Collections.sort(sortableEntries);
         if (sortOrder.equals("DESC")) {
            Collections.reverse(sortableEntries);
         }

         // Write the values to a new array list using the original values in
         // the correct order
         ArrayList<SwipeRecord> sortedValues = new ArrayList<SwipeRecord>();
         for (SortableEntry entry : sortableEntries) {
            // For example, if the sorted entries carry indexes [2,0,1], the result is [r2,r0,r1]
            // from the unsorted list [r0,r1,r2].
            sortedValues.add(swipes.get(entry.getIndex()));
         }
         return sortedValues;
      }
      return swipes;
   }

   /**
    * Retrieve a single swipe from the database
    * 
    * @param swipeId
    *           The ID of the swipe to retrieve
    * @return The retrieved swipe for this ID. An exception will be thrown if
    *         the ID is not found in the database.
    */
   public SwipeRecord getSwipe(long swipeId) {
      // The query matches on _id alone and, unlike getSwipes, ignores the public selection and
      // sort fields. It also loads the full-size face and signature images.
      Cursor results = database.query(true, "Swipes",
            new String[] { "_id", "title", "initial",
            "surname", "timeStamp", "cscsNo", 
            "expiryDate",
            "cardImage", "cardBackImage", "cardType", 
            "syncPerformed",
            "syncSuccessful", "latitude", "longitude", 
            "cardImageSmall", "issuer", "printedDate",
            "quals", "tests", "serialNo", 
            "foil",
            "top", "bottom", "mifareid", 
            "env",
            "isRead", "readMethod", "offlineSyncTime", 
            "customFieldsJSON", "msschemeid"}, 
            "_id=" + swipeId, null, null, null, null, null);

      if (results != null) {
         results.moveToFirst();
      }
      results.moveToFirst();
      long id = results.getLong(results.getColumnIndex("_id"));
      String title = results.getString(results.getColumnIndex("title"));
      String initial = results.getString(results.getColumnIndex("initial"));
      String surname = results.getString(results.getColumnIndex("surname"));
      long timeStamp = results.getLong(results.getColumnIndex("timeStamp"));
      String cscsNo = results.getString(results.getColumnIndex("cscsNo"));
      String expiry = results.getString(results.getColumnIndex("expiryDate"));
      byte[] faceImageByte = results.getBlob(results.getColumnIndex("cardImage"));
      byte[] signatureImageByte = results.getBlob(results.getColumnIndex("cardBackImage"));
      String cardType = results.getString(results.getColumnIndex("cardType"));
      boolean syncPerformed = (results.getLong(results.getColumnIndex("syncPerformed")) != 0);
      boolean syncSuccess = (results.getLong(results.getColumnIndex("syncSuccessful")) != 0);
      float latitude = results.getFloat(results.getColumnIndex("latitude"));
      float longitude = results.getFloat(results.getColumnIndex("longitude"));
      byte[] faceImageThumbnailByte = results.getBlob(results.getColumnIndex("cardImageSmall"));
      String issuer = results.getString(results.getColumnIndex("issuer"));
      String printedDate = results.getString(results.getColumnIndex ("printedDate"));
      String qualifications = results.getString(results.getColumnIndex("quals"));
      String tests = results.getString(results.getColumnIndex("tests"));
      String serialNo = results.getString(results.getColumnIndex("serialNo"));

      ArrayList<CSCSQualification> quals = new ArrayList<CSCSQualification>();
      // An empty or NULL quals column gives an empty list instead of being passed to the parser.
      if (!TextUtils.isEmpty(qualifications)) {
         quals = CardDataHelper.parseQualifications(qualifications);
      }

      // split takes a regular expression, so the pipe must be escaped; an unescaped "|" would
      // split between every character. For example, "A|B" becomes ["A","B"], and NULL becomes an
      // empty array.
      String[] testsArr = (tests != null ? tests.split("\\|") : new String[0]);

      String foil = results.getString(results.getColumnIndex("foil"));
      String top = results.getString(results.getColumnIndex("top"));
      String bottom = results.getString(results.getColumnIndex("bottom"));
      String mifareid = results.getString(results.getColumnIndex("mifareid"));
      String environment = results.getString(results.getColumnIndex("env"));
      // NULL isRead, NULL readMethod and NULL offlineSyncTime get the same defaults as in
      // getSwipes (read, NFC and 0), so both readers agree on old or partial rows.
      boolean read = results.isNull(results.getColumnIndex("isRead")) || results.getInt(results.getColumnIndex("isRead")) == 1;
      String sReadMethod = results.getString(results.getColumnIndex("readMethod"));
      if (sReadMethod == null){
         sReadMethod = enumCardReadMethod.NFC.toString();
      }
      long offlineSyncTime = 0;
      if(!results.isNull(results.getColumnIndex("offlineSyncTime"))){
         offlineSyncTime = results.getLong(results.getColumnIndex("offlineSyncTime"));
      }
      String customFieldsJSON = results.getString(results.getColumnIndex("customFieldsJSON"));
      String msSchemeId = results.getString(results.getColumnIndex("msschemeid"));
      results.close();


      return SwipeRecord.create(id, serialNo, title, initial, surname, timeStamp, cscsNo, faceImageByte, faceImageThumbnailByte, signatureImageByte,
            cardType, latitude, longitude, expiry, syncPerformed, syncSuccess, issuer, printedDate, qualifications, quals, testsArr, foil, top, bottom, mifareid, environment, read, sReadMethod, offlineSyncTime, customFieldsJSON, msSchemeId);
   }

   /**
    * Delete a swipe from the database for the given swipe id
    * 
    * @param swipeId
    *           The ID of the swipe to be deleted
    */
   public boolean deleteSwipe(long swipeId) {
      // Returns true when at least one row was removed, and false when no row has that id.
      return database.delete("Swipes",
            "_id=" + swipeId, null) > 0;
   }

   /**
    * Add the offline sync object to the cached swipes table
    */
   public long insertCachedSwipe(CachedSwipe swipe) {
      ContentValues values = new ContentValues();
      values.put("cscsNumber", swipe.cscsNumber);
      values.put("fullName", swipe.fullName);
      values.put("qrString", swipe.qrString);
      // A missing read time is set to the current time on the caller's object itself, so the
      // caller sees the stored value after the insert.
      if (swipe.cardReadInfo.cardReadSwipeDateTime == null) {
         swipe.cardReadInfo.cardReadSwipeDateTime = new Date();
      }
      values.put("cardReadSwipeDateTime", swipe.cardReadInfo.cardReadSwipeDateTime.getTime());
      // The swipe type is always stored as READ, whatever the object holds. Enum values are stored
      // as ordinals, so reordering enumCardReadSwipeType or enumCachedSwipeStatus would change the
      // meaning of existing rows.
      values.put("cardReadSwipeType", enumCardReadSwipeType.READ.ordinal());
      values.put("readerName", swipe.cardReadInfo.readerName);
      values.put("locationName", swipe.cardReadInfo.locationName);
      values.put("longitude", swipe.cardReadInfo.longitude);
      values.put("latitude", swipe.cardReadInfo.latitude);
      values.put("dataTag", swipe.cardReadInfo.dataTag);
      values.put("status", swipe.status.ordinal());
      values.put("statusMessage", swipe.statusMessage);
      values.put("lastSyncAttemptTimeStamp", swipe.lastSyncAttemptTimeStamp);
      // A new cached swipe always starts with zero sync attempts. updateSyncAttempts raises the
      // count later.
      values.put("syncAttempts", 0);
      return database.insert("CachedSwipes", null, values);
   }

   /**
    * Get all cached swipes of the specified type.
    * 
    * @param enumCachedSwipeStatus
    *           The type of cached swipes to retrieve
    * @return An array list of all cached swipes of the specified type held in
    *         the database.
    */
   public ArrayList<CachedSwipe> getCachedSwipes(enumCachedSwipeStatus enumCachedSwipeStatus) {
      Timber.d("Get cached swipes...");
      ArrayList<CachedSwipe> swipes = new ArrayList<CachedSwipe>();

      String selection = null;
      // A null status selects every cached swipe. Otherwise rows are matched on the status
      // ordinal.
      if (enumCachedSwipeStatus != null) {
         selection = "status=" + enumCachedSwipeStatus.ordinal();
      }

      Cursor results = database.query("CachedSwipes", SwipeDatabaseHelper.getColumnNames(), selection,
            null, null, null, null);

      if (results == null) {
         return swipes;
      }

      results.moveToFirst();
      for (int i = 0; i < results.getCount(); i++) {
         CachedSwipe swipe = SwipeDatabaseHelper.fromCursor(results);

         // If the helper cannot build a CachedSwipe from the current row, reading stops and only
         // the swipes collected so far are returned.
         if (swipe == null) {
            results.close();
            return swipes;
         }
         swipes.add(swipe);
         results.moveToNext();
      }
      results.close();
      return swipes;
   }

   /**
    * Get the number of cached swipes of the specified type.
    * 
    * @param enumCachedSwipeStatus
    *           The type of cached swipes to retrieve
    * @return The number of cached swipes of the specified type held in the
    *         database.
    */
   public long countCachedSwipes(enumCachedSwipeStatus enumCachedSwipeStatus) {
      String query = "select count(*) from CachedSwipes";
      // As in getCachedSwipes, a null status counts every row in the table.
      if (enumCachedSwipeStatus != null) {
         query += (" WHERE status = " + enumCachedSwipeStatus.ordinal());
      }

      SQLiteStatement statement = database.compileStatement(query);
      try {
         // The finally block closes the compiled statement even if the query throws.
         return statement.simpleQueryForLong();
      }
      finally {
         statement.close();
      }
   }

   /**
    * Remove a cached swipe instance from the database for the given id
    * 
    * @param id
    *           The id of the cached swipe to delete
    * @return true if the swipe was deleted
    */
   public boolean deleteCachedSwipe(long id) {
      Timber.d("deleting cached swipe row " + Long.toString(id));
      return database.delete("CachedSwipes", "_id=" + id, null) > 0;
   }

   /**
    * Update the number of attempts to sync the data
    * 
    * @param id
    *           The ID of the database entry to update
    * @param attempts
    *           The number of sync attempts
    */
   public void updateSyncAttempts(long id, int attempts) {
      ContentValues values = new ContentValues();
      values.put("syncAttempts", attempts);
      // Each update also stamps the last attempt time as the current time in milliseconds.
      values.put("lastSyncAttemptTimeStamp", System.currentTimeMillis());

      String whereClause = "_id = " + String.valueOf(id);
      database.update("CachedSwipes", values, whereClause, null);
   }

   /**
    * Return the cached swipe with the given id
    * 
    * @param id
    *           The id of the cached swipe
    * @return The cached swipe for the given id. Null is returned if the query
    *         gives no cursor.
    */
   public CachedSwipe getCachedSwipe(long id) {
      Cursor results = database.query(true, "CachedSwipes", SwipeDatabaseHelper.getColumnNames(),
            "_id=" + id, null, null, null, null, null);

      if (results == null) {
         return null;
      }

      // The cursor is moved to its first row before the helper reads it. The row is decoded by
      // SwipeDatabaseHelper.fromCursor, the same helper used by getCachedSwipes.
      results.moveToFirst();
      CachedSwipe swipe = SwipeDatabaseHelper.fromCursor(results);
      results.close();
      return swipe;
   }

   /**
    * Update the swipe to reflect a rejection of details at the server
    * 
    * @param id
    *           The id of the cached swipe to reject
    * @param statusMessage
    *           The reason given by the server for its rejection of the swipe
    */
   public void rejectCachedSwipe(long id, String statusMessage) {
      ContentValues values = new ContentValues();
      // Only status and statusMessage change. Attempt count and timestamps are kept, so a rejected
      // swipe appears in getCachedSwipes(REJECTED) with its history intact.
      values.put("status", enumCachedSwipeStatus.REJECTED.ordinal());
      values.put("statusMessage", statusMessage);

      String whereClause = "_id = " + String.valueOf(id);
      database.update("CachedSwipes", values, whereClause, null);
   }

   /**
    * Deletes the viewed search results swipe from the database
    */
   public void deleteSearchResults() {
      try {
         database.delete("Swipes",
               "serialNo = 'SEARCHRESULT'", null);
         // The database is closed here as well, so open() must be called again before this object
         // is used for anything else. Failures are only logged.
         database.close();
      }
      catch (Exception ex) {
         Timber.d(ex, "Error deleting search result swipes");
      }
   }

   public long countUnreadSwipes() {
      // Rows with a NULL isRead are not counted, which matches getSwipes and getSwipe treating
      // NULL as read.
      SQLiteStatement statement = database.compileStatement("select count(*) from Swipes WHERE isRead = 0");
      try {
         return statement.simpleQueryForLong();
      }
      finally {
         statement.close();
      }
   }

   public boolean existsByQrString(String qrString) {
      // CachedSwipes is checked first, and a match there returns at once. Swipes is queried only
      // when the cache has no row with this QR string.
      SQLiteStatement statement = database.compileStatement("select count(*) from CachedSwipes WHERE qrString = ?");
      try {
         statement.bindString(1, String.valueOf(qrString));
         if (statement.simpleQueryForLong() > 0){
            return true;
         }
      }
      finally {
         statement.close();
      }

      // The first statement has already been closed in its finally block, so a new statement is
      // compiled for the second table.
      statement = database.compileStatement("select count(*) from Swipes WHERE qrString = ?");
      try {
         statement.bindString(1, String.valueOf(qrString));
         return statement.simpleQueryForLong() > 0;
      }
      finally {
         statement.close();
      }
   }

   /**
    * Updates the swipe so that it isn't shown as unread.
    * @param id The ID of the swipe
    */
   public void markSwipeRead(long id) {
      ContentValues values = new ContentValues();
      // Sets isRead to 1, the only non-NULL value that getSwipes, getSwipe and countUnreadSwipes
      // treat as read.
      values.put("isRead", 1);
      String whereClause = "_id = " + String.valueOf(id);
      database.update("Swipes", values, whereClause, null);
   }

   /**
    * Updates the serial number of a card.
    * @param id The ID of the swipe
    * @param serialNo The new serial number
    * @return false if the update failed
    */
   public boolean updateSerialNo(long id, String serialNo) {
      try
      {
         ContentValues values = new ContentValues();
         values.put("serialNo", serialNo);
         String whereClause = "_id = " + String.valueOf(id);
         // Returns true even when no row has this id, because the number of updated rows is not
         // checked. Only an exception gives false.
         database.update("Swipes", values, whereClause, null);
      }
      catch (Exception e)
      {
         Timber.d(e, "Error updating swipe serial");
         return false;
      }
      return true;
   }
}
