package swipe;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

/**
 * Used by SwipeDatabase.open when the first open fails: once keyed, the database file is
 * migrated from an older SQLCipher format.
 */
public class MigrationListener implements SQLiteDatabaseHook {
    public MigrationListener(SwipeDatabase swipeDatabase) {
    }

    @Override
    public void preKey(SQLiteDatabase database) {
    }

    @Override
    public void postKey(SQLiteDatabase database) {
        database.rawExecSQL("PRAGMA cipher_migrate;");
    }
}
