/*
 * Helper for the palletimportar table. It logs the CREATE statement each time the table is created
 * or rebuilt, and an upgrade drops the existing table first, so the table starts empty after any
 * version raise.
 */
package melrolin.gestaodocumental;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SqlPalletIndexar extends SQLiteOpenHelper {
    String sqlCreate = "CREATE TABLE palletimportar (id INTEGER PRIMARY KEY, gdoc TEXT, empresa TEXT, comentario TEXT, "+
            "TEXT INT, letra TEXT, altura TEXT)";

    public SqlPalletIndexar(Context context, String name,
                       SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e("Criando ",sqlCreate);
        db.execSQL(sqlCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        Log.e("Atualizando ",sqlCreate);
        db.execSQL("DROP TABLE IF EXISTS palletimportar");
        db.execSQL(sqlCreate);
    }
}
