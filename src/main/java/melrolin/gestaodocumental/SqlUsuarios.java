/*
 * Helper for the usuarios table, which maps a local id to us_id and nome. It is created on first
 * use, and an upgrade drops it and recreates it, so the stored users are cleared.
 */
package melrolin.gestaodocumental;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlUsuarios extends SQLiteOpenHelper {
    String sqlCreate = "CREATE TABLE usuarios (id INTEGER PRIMARY KEY, us_id TEXT, nome TEXT)";

    public SqlUsuarios(Context context, String name,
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
        db.execSQL("DROP TABLE IF EXISTS usuarios");
        db.execSQL(sqlCreate);
    }

}
