package melrolin.gestaodocumental;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Group table. Unlike the others, upgrades keep data and only add the eumrg column when it is
 * missing.
 */
public class SqlGrupos extends SQLiteOpenHelper {
    //Criamos el string para crear la DB
    String sqlCreate = "CREATE TABLE grupos (id INTEGER PRIMARY KEY, nomegrupo TEXT, slugs TEXT, em_id TEXT, nomeslug TEXT, eumrg INTEGER DEFAULT 2)";

    public SqlGrupos(Context context, String name,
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
        //Aqui pegamos o numero de versão para atualizar
        if (newVersion>oldVersion){
            //Adicionamos a coluna eumrg na tabela, se ainda não existe
            Cursor c = db.rawQuery("SELECT * FROM grupos LIMIT 0", null);
            if (c.getColumnIndex("eumrg") < 0) db.execSQL("ALTER TABLE grupos ADD COLUMN eumrg INTEGER DEFAULT 2");
            c.close();
            Log.e("Alterar DB","Agora atualizou");
        }else{
            //Fazemos a sql normal ou nada quando hapa erro (por que já existe)
            try {
                // Downgrade path: the create fails when the table exists, and the error is
                // ignored.
                db.execSQL(sqlCreate);
            }catch (Exception e){}
        }
    }
}
