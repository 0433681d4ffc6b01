/*
 * Helper for the fotos table of RG records with status, type, slugs, company id and indexing info.
 * The table is built on first creation and dropped and rebuilt empty on each upgrade, losing its
 * rows.
 */
package melrolin.gestaodocumental;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlFotos extends SQLiteOpenHelper {
    String sqlCreate = "CREATE TABLE fotos (id INTEGER PRIMARY KEY, rg TEXT, status INT, tipo INT, slugs TEXT, em_id TEXT, indexar TEXT, info TEXT)";

    public SqlFotos(Context context, String name,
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
        db.execSQL("DROP TABLE IF EXISTS fotos");
        db.execSQL(sqlCreate);
    }
}
