// Stand-in for SQLCipher's (android-database-sqlcipher) SQLiteDatabaseHook: SQLCipher's native
// library can't load here. The hook is run around the open, as SQLCipher runs it around keying.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
