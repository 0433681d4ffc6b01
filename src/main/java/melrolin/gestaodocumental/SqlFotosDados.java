/*
 * Helper for the fotosdados table, with one row per photo holding rg, file, status, slug names,
 * company id and pdf. The table is built on first creation, and an upgrade drops it and recreates
 * it with no rows.
 */
package melrolin.gestaodocumental;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlFotosDados extends SQLiteOpenHelper {
    String sqlCreate = "CREATE TABLE fotosdados (id INTEGER PRIMARY KEY, rg TEXT, foto TEXT, status INT, slug TEXT, slugnome TEXT, em_id TEXT, pdf TEXT)";

    public SqlFotosDados(Context context, String name,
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
        db.execSQL("DROP TABLE IF EXISTS fotosdados");
        db.execSQL(sqlCreate);
    }
}
