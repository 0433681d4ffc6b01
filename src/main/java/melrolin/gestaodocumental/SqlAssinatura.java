/*
 * Helper for the assinaturas table. onCreate builds the table in a new database, and onUpgrade
 * drops it and rebuilds it empty, so raising the version discards every stored row.
 */
package melrolin.gestaodocumental;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlAssinatura extends SQLiteOpenHelper {
    /**
     * idrelacao has no declared type, so SQLite stores its values as given.
     */
    String sqlCreate = "CREATE TABLE assinaturas (id INTEGER PRIMARY KEY, tipo INT, idrelacao, assinante TEXT)";

    public SqlAssinatura(Context context, String name,
                         SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(sqlCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS assinaturas");
        db.execSQL(sqlCreate);
    }
}
