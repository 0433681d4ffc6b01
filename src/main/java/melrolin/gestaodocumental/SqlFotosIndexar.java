/*
 * Helper for the fotosindexar table, holding photos by group with slug, company, pdf and indexing
 * fields. It is created when the database is new, and every upgrade drops it and creates it again
 * empty.
 */
package melrolin.gestaodocumental;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlFotosIndexar extends SQLiteOpenHelper {
    String sqlCreate = "CREATE TABLE fotosindexar (id INTEGER PRIMARY KEY, idgrupo TEXT, foto TEXT, subslug TEXT, slugnome TEXT, em_id TEXT, pdf TEXT, indexar TEXT, tiposubslug TEXT)";

    public SqlFotosIndexar(Context context, String name,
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
        db.execSQL("DROP TABLE IF EXISTS fotosindexar");
        db.execSQL(sqlCreate);
    }
}
