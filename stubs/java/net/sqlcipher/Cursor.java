/*
 * Stand-in for net.sqlcipher.Cursor: SQLCipher's native core does not load on a JVM (see
 * net.sqlcipher.database.SQLiteDatabase). The framework's android.database.Cursor under the
 * SQLCipher name; SQLiteDatabase.rawQuery hands out host cursors wrapped as this type.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
