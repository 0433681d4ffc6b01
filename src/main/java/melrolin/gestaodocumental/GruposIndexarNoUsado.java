/*
 * Lists stored groups (boxes) from a local SQLite table and walks the user through picking a
 * document type, filling in that type's fields and taking photos on the barcode and camera
 * screens. State moves between screens mostly through the default SharedPreferences. onCreate
 * reads flags left by the scanner or camera screens, then either saves the pending photo into
 * fotosindexar or stores the scanned code as a group and opens the type chooser. elegir_slug
 * parses a JSON list of types; for a type with fields, iniciarloopcampos shows one dialog per
 * field and calls itself with the next index until all are filled, then saves the group and opens
 * the camera.
 */
package melrolin.gestaodocumental;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GruposIndexarNoUsado extends AppCompatActivity {
    /**
     * Backing list for mAdapter. The adapter holds this same instance, so rows added by
     * prepareMovieData appear only after notifyDataSetChanged.
     */
    private List<FotosConfig> fotosConfigList = new ArrayList<>();
    private RecyclerView recyclerView;
    private FotosAdaptador mAdapter;
    public ToastGiga mitoast;
    public ImageButton fotos;
    /**
     * Loaded from preferences once in onCreate. slugs_array holds the JSON text that elegir_slug
     * parses into type buttons.
     */
    public String em_id, us_id, path_imagenes, slugs_array, slug_actual, slug_nome, indexdoctipo,ultimogrupo;
    /**
     * Snapshots taken in onCreate. sacarfoto branches on these field values, so preference changes
     * made after onCreate do not affect it.
     */
    public boolean camaraprocesar, codigoescaneado,indexarsemcaixa,umgrupo;
    /**
     * Both are opened in onCreate before eliminarvacios runs at the next step. Every query method
     * here depends on that.
     */
    public SQLiteDatabase db_grupos,db_fotosindexar;
    public SharedPreferences sp;
    /**
     * One shared editor, created in onCreate after sp. salvarinfogrupo, BarcodeGrupos, camara and
     * the field dialogs all write through it, so they must not run before that point.
     */
    public SharedPreferences.Editor edit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.fotos);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mAdapter = new FotosAdaptador(this, fotosConfigList);
        mitoast = new ToastGiga();

        fotos = (ImageButton) findViewById(R.id.sacarfotos);
        fotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the indexing flow. The view argument is unused, so null is passed.
                indexardireto(null);
            }
        });


        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // getDir creates the private "fotos" directory if it is absent. meusarquivos lists the
        // same directory.
        File directory = cw.getDir("fotos", Context.MODE_PRIVATE);
        path_imagenes = directory.getPath().toString();

        SqlGrupos sguadar = new SqlGrupos(this, "grupos", null, 4);
        db_grupos = sguadar.getWritableDatabase();
        SqlFotosIndexar sfotos = new SqlFotosIndexar(this, "fotosindexar", null, 1);
        db_fotosindexar = sfotos.getWritableDatabase();

        // Rows with an empty group name are removed before prepareMovieData builds the list, so
        // blank rows never show.
        eliminarvacios();
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        camaraprocesar = sp.getBoolean("camaraprocesar", false);
        codigoescaneado = sp.getBoolean("procesarqr", false);
        slugs_array = sp.getString("documentosdousuario", "");
        slug_nome = sp.getString("slug_nome", "");
        us_id = sp.getString("us_id", "");
        em_id = sp.getString("em_id", "");
        indexarsemcaixa = sp.getBoolean("semcaixa",false);
        indexdoctipo = sp.getString("rgtipodocumento","");
        // When umgrupo is true, volver does nothing, so both the back button and a failed login
        // check leave this screen open.
        umgrupo = sp.getBoolean("umfrupo",false);
        ultimogrupo = sp.getString("ultimogrupo","");

        Log.e("documentosdousuario",">"+slugs_array+"<");
        Log.e("ultimogrupo",">"+ultimogrupo+"<");
        edit = sp.edit();
        // rgtipodocumento is cleared on every opening so the field loop builds a fresh type label.
        // Its previous value was already copied into indexdoctipo above.
        edit.putString("rgtipodocumento","");
        edit.commit();

        // A photo returned from the camera takes priority over a scanned code. The flag is reset
        // before the photo is saved, so recreating the activity does not insert the same photo row
        // again.
        if (camaraprocesar) {
            edit.putBoolean("camaraprocesar", false);
            edit.commit();
            String foto = sp.getString("foto", "");
            String rg = sp.getString("rg", "");
            if (rg.length() < 1) {
                rg = new Gen().mes();
            }
            // The photo path and the last group id saved by earlier screens are read back from
            // preferences, which links the photo to the group in use.
            procesarfoto(foto, sp.getString("ultimogrupo",""));
        }

        else if(codigoescaneado){
            // The scanned code is stored as a group or looked up as one, and its id becomes
            // ultimogrupo before the type chooser opens. procesarqr is not reset here; onDestroy
            // resets it.
            salvarinfogrupo(sp.getString("qr",""));
            elegir_slug(null, slugs_array);
        }

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new FotosDividerDiseno(this, LinearLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // Tapping a group makes it the target box for the next photos, stored under rg and nomerg,
        // with its id under ultimogrupo.
        recyclerView.addOnItemTouchListener(new FotosRecylcerTouch(getApplicationContext(), recyclerView, new FotosRecylcerTouch.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The item title is the group name. idgrupo looks it up by name, so if two rows
                // share a name, the first match's id is stored.
                String rggrupo =  fotosConfigList.get(position).getTitle();
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(GruposIndexarNoUsado.this).edit();
                edit.putString("rg", rggrupo);
                edit.putString("info", "Adicionar foto à caixa " + rggrupo);
                edit.putString("ultimogrupo", idgrupo(rggrupo));
                edit.putString("nomerg", rggrupo);

                Log.e("CLICK", "rg: " + rggrupo + " Nome: " + rggrupo );
                edit.commit();

                Log.e("Grupo","\n>"+idgrupo(rggrupo)+"<\n");


            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));


        //Verificar se tem autorização para usar o app
        String ultimologin = sp.getString("ultimologin", "");
        // When the check fails, volver is called and the group list is never loaded.
        Boolean ok = new Gen().datalog(ultimologin);
        Log.e("UltimoLogin", ok.toString());
        if (ok) {
            prepareMovieData();
            // With false, meusarquivos only logs the files in the photo directory.
            meusarquivos(false);
        } else {
            volver();
        }


    }//Fun Oncreate END

    /**
     * Returns the id of the first group with this exact name, or "" when none matches. For
     * example, a name never saved yields "", and that empty value is written to ultimogrupo by the
     * caller.
     */
    public String idgrupo(String nomegrupo){
        String id="";
        String SQL1 = "SELECT id FROM grupos WHERE nomegrupo=? LIMIT 1";

        Cursor cursor = this.db_grupos.rawQuery(SQL1, new String[]{nomegrupo});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(0);
            }
        }

        return id;



    }

    /**
     * Inserts one fotosindexar row that ties the photo path to a group id, together with the
     * current subslug, slug_nome and em_id. sacarfoto sets fotocontinua to true, so after a photo
     * taken through it this method reopens the camera right away. The result is a capture loop
     * that runs as long as that preference stays true.
     */
    public void procesarfoto(String foto, String idgrupo) {

        String slugacutal =  sp.getString("subslug","");
        ContentValues nuevofotoindexar = new ContentValues();

        nuevofotoindexar.put("idgrupo", idgrupo);
        nuevofotoindexar.put("foto", foto);
        nuevofotoindexar.put("subslug", slugacutal);
        nuevofotoindexar.put("slugnome", slug_nome);
        nuevofotoindexar.put("em_id", em_id);
        db_fotosindexar.insert("fotosindexar", null, nuevofotoindexar);

        Boolean fotocontinua = sp.getBoolean("fotocontinua", false);
        if (fotocontinua) {
            sacarfoto(null, em_id, true);
        }

    }

    /**
     * Fills the list with every grupos row, taking the name from column index 1 and the JSON from
     * column index 4, so it depends on the table's column order. When the table has no rows, every
     * file in the photo directory is deleted, because no group remains for those photos to belong
     * to.
     */
    private void prepareMovieData() {
        Log.e("PREPARE MD", "SIM");
        Integer entrou =0;
        Cursor cursor = this.db_grupos.rawQuery("SELECT * FROM grupos", null);
        try{
            while(cursor.moveToNext()){
                Log.e("TEM data", "sim");

                entrou = entrou+1;
                String nomegrupo  = cursor.getString(1);
                String json  = cursor.getString(4);
                FotosConfig movie = new FotosConfig(nomegrupo, json, "", "");
                fotosConfigList.add(movie);
            }
        }
                finally {
            // Because this sits in finally, the empty-table cleanup also runs when reading the
            // cursor throws.
            if(entrou < 1 ){

                Log.e("Sem RG", "APAGAR ARQUIVOS");
                meusarquivos(true);

            }
        }

        // Must follow the loop so the adapter redraws with the rows just added.
        mAdapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }

    public void meusarquivos(Boolean apagar){
        File path = new File(getDir("fotos", Context.MODE_PRIVATE).toString());
        // listFiles returns a fresh array of this directory's entries. With apagar true, each
        // entry is deleted in turn.
        File arquivos[] = path.listFiles();
        ArrayList<File> list = new ArrayList<>();

        list.addAll(Arrays.asList(arquivos));
        Log.e("Q Arquivos", String.valueOf(list.size()));
        Log.e("Arquivos", String.valueOf(list));
        if(apagar){
           Log.e("Apagado", "true");
           for(int i=0; i<list.size();i++)
            {
                String nombre =  list.get(i).toString();
                // Keeps only the part after the last "/" and joins it back onto the directory. For
                // example, ".../app_fotos/x1y2z.jpg" becomes "x1y2z.jpg", which points at the same
                // file.
                nombre = nombre.substring(nombre.lastIndexOf("/")+1).trim();
                File file = new File(path, nombre);

                    if(file.exists()){
                        file.delete();
                        Log.e("Apagado", file.getAbsolutePath().toString());

                    }

            }
        }
        else{
                        Log.e("APAGAR", "FALSE");
        }

    }

    /**
     * Each character is drawn uniformly from the 36 lowercase letters and digits, so length 5
     * gives 36^5 = 60,466,176 possible strings. Length 0 returns "".
     */
    public String randomstring(int length) {
        String text = "";
        final char[] CHARSET_AZ_09 = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        StringBuilder password = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            password.append(CHARSET_AZ_09[random.nextInt(CHARSET_AZ_09.length)]);
        }
        text = password.toString();
        return text;
    }

    /**
     * Called with the scanned code from onCreate and with nomerg at the end of the field loop. An
     * empty argument creates a nameless row, which eliminarvacios removes the next time the screen
     * opens.
     */
    public void salvarinfogrupo(String qr) {
        Log.e("Inició", "SALVAR INFO >"+qr+"<");

        Cursor cursor = this.db_grupos.rawQuery("SELECT * FROM grupos WHERE nomegrupo =?", new String[]{qr});
        // Inserts only when no group with this name exists, so scanning the same code twice keeps
        // a single row; either way its id becomes the last group used.
        if (!cursor.moveToFirst() || cursor.getCount() == 0) {
            ContentValues nuevogrupo = new ContentValues();
            nuevogrupo.put("nomegrupo", qr);
            nuevogrupo.put("slugs", slugs_array);
            nuevogrupo.put("em_id", em_id);
            db_grupos.insert("grupos", null, nuevogrupo);
            // Reads back the highest id to find the row just inserted. This assumes new rows
            // always get the largest id.
            Cursor id = this.db_grupos.rawQuery("SELECT id FROM grupos WHERE id>'0' order by id DESC limit 1", null);
            if (id != null) {
                if (id.moveToFirst()) {
                    String ultimogrupoid =  id.getString(0);
                    edit.putString("ultimogrupo", ultimogrupoid);
                    edit.commit();
                }
            }

        } else {
            // Column 0 of the matched row is read as the group id, matching how idgrupo selects
            // id.
            edit.putString("ultimogrupo", cursor.getString(0));
            edit.commit();
        }




    }

    /**
     * Expects a JSON object holding "id" and a "slugs" array whose items have "nombre", "slug" and
     * "campos". Each type whose campos is not null gets a full-width button followed by a 20px
     * spacer. Choosing a type stores its names and em_id_atual, then either starts the field loop
     * at index 0 or goes straight to the camera. Any JSON error shows a toast and returns before
     * the dialog is shown.
     */
    public void elegir_slug(View txt, String slugarray) {


        AlertDialog alertDialog = new AlertDialog.Builder(GruposIndexarNoUsado.this).create();
        LayoutInflater inflaterd = getLayoutInflater();
        final View convertView = inflaterd.inflate(R.layout.dialgo_slugs, null);
        // The transparent window background lets the inflated layout supply the dialog's look.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setView(convertView);
        // The dialog cannot be dismissed with back or an outside tap; only a button closes it.
        alertDialog.setCancelable(false);
        TextView texto = (TextView) convertView.findViewById(R.id.mensaje);
        Button outro = (Button) convertView.findViewById(R.id.aceptar);
        outro.setText("Outro, Novo, Não tenho certeza");
        outro.setVisibility(View.GONE);

        final String MEU_SLUGARRAY = slugarray;
        Log.e("MEU_SLUGARRAY", MEU_SLUGARRAY);
        String campo = "";
        try {
            JSONObject json_meuslug = new JSONObject(MEU_SLUGARRAY);
            JSONArray  slugs = json_meuslug.getJSONArray("slugs");
            // Declared final so the click listeners created in the loop can capture it.
            final String fin_em_id_slug = json_meuslug.getString("id");
            for(int i=0; i<slugs.length();i++)
            {

                JSONObject c = slugs.getJSONObject(i);
                // Skips types whose serialized text contains a null campos. A later getJSONArray
                // on such an item would throw and abort the whole dialog.
                if(!c.toString().contains("\"campos\":null")){
                        final String slug_nome = c.getString("nombre");
                        final String slug_actual = c.getString("slug");
                        String campos = c.getJSONArray("campos").toString();
                    campo = slug_nome + "__"+campos;
                    Boolean camponull = false;
                    int tamanhocampo = 0;
                    // A campos text shorter than 10 characters counts as having no fields. For
                    // example, "[]" has length 2, so that type opens the camera directly.
                    if(campos.equals("null") || campos.length() < 10 ) {
                        camponull = true;
                    }
                    else{
                        camponull = false;
                        tamanhocampo = c.getJSONArray("campos").length();
                    }

                    Button button1 = new Button(this);
                    button1.setPadding(3, 3, 3, 3);
                    LinearLayout.LayoutParams paramsbtn1 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    button1.setLayoutParams(paramsbtn1);
                    LinearLayout.LayoutParams pLayoutParams = (LinearLayout.LayoutParams) button1.getLayoutParams();
                    pLayoutParams.gravity = Gravity.LEFT;
                    button1.setBackgroundColor(Color.parseColor("#95FFFFFF"));
                    button1.setText(slug_nome);
                    // camponull and tamanhocampo are reassigned above, so final copies are made
                    // for the anonymous listener to capture.
                    final Boolean           CAMPO_NULO  = camponull;
                    final int               CAMPOS      = tamanhocampo;
                    button1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(GruposIndexarNoUsado.this).edit();
                            edit.putString("slug_nome", slug_nome);
                            edit.putString("slug_actual", slug_actual);
                            edit.putString("em_id_atual", fin_em_id_slug);
                            edit.commit();
                            alertDialog.dismiss();
                            if((campos+"a").length() > 1 && !CAMPO_NULO ){
                                String json = "{\"campos\":"+campos+"}";
                                Log.e("CAMPOS", json);
                                iniciarloopcampos(json, CAMPOS, 0, fin_em_id_slug);
                            }
                            else{
                                sacarfoto(null,fin_em_id_slug, true);
                            }
                        }
                    });

                    LinearLayout slugs_mostrar = (LinearLayout) convertView.findViewById(R.id.slugs_mostrar);

                    Button button_em_branco = new Button(this);
                    button_em_branco.setPadding(3, 3, 3, 3);
                    LinearLayout.LayoutParams bm_params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 20
                    );
                    button_em_branco.setLayoutParams(bm_params);

                    slugs_mostrar.addView(button1);
                    slugs_mostrar.addView(button_em_branco);


                }
            }
        } catch (JSONException e) {
            Toast toast = Toast.makeText(this, "Erro, tente novamente.", Toast.LENGTH_LONG);
            toast.show();
            Log.e("Campo:",campo);
            Log.e("ERRORJSON20", e.toString());
            return;
        }


        outro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(GruposIndexarNoUsado.this).edit();
                // Marks the type as "vacio" and calls sacarfoto with indexarfotos false. Unless a
                // scanned code was pending at onCreate, this goes to the barcode screen.
                edit.putString("slug_actual", "vacio");
                edit.putString("slug_nome", "vacio");
                edit.commit();
                alertDialog.dismiss();
                sacarfoto(null,"8", false);
            }
        });


        alertDialog.show();


    }

    /**
     * Shows the dialog for field number campo of the {"campos":[...]} JSON, where campotamanho is
     * the field count. Each accepted answer calls this method again with campo + 1. For 2 fields,
     * the calls run 0, then 1, then 2; at 2 the group is saved under nomerg and the camera opens.
     * A field missing nome, tipo, defaultValue or db throws, which ends up in the catch below.
     */
    public void iniciarloopcampos(String JSONREC, Integer campotamanho, Integer campo, String fin_em_id_slug){
        Integer incremento= campo +1;
        Log.e("JSONREC",JSONREC);
        // Reached only after the last field has been answered, or at once when the count is zero.
        if(campo >= campotamanho){
            String nomerg = sp.getString("nomerg","");
            //guardar dados do grupo
            salvarinfogrupo(nomerg);
            Log.e("LOOP","Terminó Loop Sacar Foto "+nomerg);
            sacarfoto(null, fin_em_id_slug, true);
        }
        else {
            AlertDialog alertDialog = new AlertDialog.Builder(GruposIndexarNoUsado.this).create();
            LayoutInflater inflaterd = getLayoutInflater();
            final View convertView = inflaterd.inflate(R.layout.dialgo_slugs, null);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.setView(convertView);
            alertDialog.setCancelable(false);
            TextView texto = (TextView) convertView.findViewById(R.id.mensaje);

            Button outro = (Button) convertView.findViewById(R.id.aceptar);
            outro.setVisibility(View.GONE);
            Button aceptar = (Button) convertView.findViewById(R.id.aceptar2);
            aceptar.setText("Aceitar");
            Button ultimo = (Button) convertView.findViewById(R.id.atualizar);
            ultimo.setVisibility(View.GONE);
            // Both action buttons start hidden. The text-field branch shows them again, while
            // select fields advance by their option buttons alone.
            aceptar.setVisibility(View.GONE);

            try {
                JSONObject json = new JSONObject(JSONREC);
                JSONArray campos = json.getJSONArray("campos");

                JSONObject c = campos.getJSONObject(campo);
                final String campo_nome = c.getString("nome");
                final String campo_tipo = c.getString("tipo");
                final String default_value = c.getString("defaultValue");
                final String DB = c.getString("db");
                final EditText edittext = new EditText(this);
                String meuprefijo;

                // A select field's options come from defaultValue split on commas. For example,
                // "Nota,Recibo" gives two buttons, and tapping one advances to the next field.
                if (campo_tipo.equals("select")) {
                    aceptar.setVisibility(View.GONE);
                    List<String> items = new ArrayList<String>(Arrays.asList(default_value.split(",")));

                    for (int iat = 0; iat < items.size(); iat++) {
                        final String meutiposelect = items.get(iat).toString();
                        Button button_multi = new Button(this);
                        button_multi.setPadding(3, 3, 3, 3);
                        LinearLayout.LayoutParams bm_p = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        button_multi.setLayoutParams(bm_p);

                        LinearLayout slugs_mostrar = (LinearLayout) convertView.findViewById(R.id.slugs_mostrar);

                        Button button_em_branco = new Button(this);
                        button_em_branco.setPadding(3, 3, 3, 3);
                        LinearLayout.LayoutParams bm_params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 20
                        );
                        button_em_branco.setLayoutParams(bm_params);

                        slugs_mostrar.addView(button_multi);
                        slugs_mostrar.addView(button_em_branco);
                        button_multi.setBackgroundColor(Color.parseColor("#95FFFFFF"));
                        button_multi.setText(meutiposelect);
                        final String nometipo = campo_nome;
                        button_multi.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                String indexacao_up_partial = sp.getString("indexacaoparcial","");
                                String indexacao_parcial1;
                                // At field 0 the stored partial text from any earlier run is
                                // dropped. Each answer appends "name:value. ", so fields Tipo=Nota
                                // and Numero=12 build "Tipo:Nota. Numero:12. ".
                                if(campo == 0){
                                    indexacao_up_partial = "";
                                }
                                indexacao_parcial1 = indexacao_up_partial + nometipo + ":" + meutiposelect + ". ";
                                edit.putString("indexacaoparcial",indexacao_parcial1);
                                String slug_nome_local = sp.getString("slug_nome","");
                                String novo_slug_nome = slug_nome_local;

                                // The chosen option is appended to slug_nome only while it has no
                                // dot yet. For example, "Fatura" becomes "Fatura.Nota", and later
                                // options leave it unchanged.
                                if (!slug_nome_local.contains(".")) {
                                    novo_slug_nome = slug_nome_local + "." + meutiposelect;
                                }
                                String slug_actual_local = sp.getString("slug_actual","");
                                String slug_actual_fin = slug_actual_local;
                                // subslug is read by procesarfoto and saved with each photo row.
                                edit.putString("subslug",slug_actual_local);
                                edit.putString("slug_nome",novo_slug_nome);
                                edit.putString("slug_actual",slug_actual_fin);
                                edit.commit();

                                alertDialog.dismiss();
                                iniciarloopcampos(JSONREC, campotamanho, incremento, fin_em_id_slug);

                            }
                        });

                    }
                    meuprefijo = "Escolha : ";
                } else {


                    //Editext
                    meuprefijo = "Escreva : ";
                    aceptar.setVisibility(View.VISIBLE);

                    ultimo.setVisibility(View.VISIBLE);

                    ultimo.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // Refills the box with the last text value accepted in any field,
                            // which is saved under ultimocampo.
                            edittext.setText(sp.getString("ultimocampo", ""));


                        }
                    });


                    // The DataBase button appears only when db is not "false" and is longer than
                    // 10 characters. Its handler only logs the typed text.
                    if(!DB.equals("false") && DB.length() > 10){
                        outro.setVisibility(View.VISIBLE);
                        outro.setText("DataBase");
                        outro.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                String dbIndexacao = edittext.getText().toString();
                                if((dbIndexacao+"a").length() > 1){
                                    Log.e("ProcurarDB",dbIndexacao+"\n"+DB);
                                }
                                else{
                                    Log.e("ProcurarDB","Vazio");

                                }


                            }
                        });
                    }
                    int altura_tx = 150;
                    RelativeLayout.LayoutParams relparams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, altura_tx);
                    relparams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    relparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    // The top margin grows with the field index: with a height of 150, field 2
                    // gets 153 × 2 = 306.
                    relparams.setMargins(5, (altura_tx + 3) * campo, 5, 0);
                    LinearLayout slugs_mostrar = (LinearLayout) convertView.findViewById(R.id.slugs_mostrar);

                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int heightDp = (int) (metrics.heightPixels / metrics.density);
                    double larguradp = metrics.widthPixels / metrics.density;
                    // The box height is 30% of the screen width in dp, applied as a pixel count.
                    // For example, 1080px at density 3 gives 360dp, so the height is 108.
                    int attwidth = (int) (larguradp * 0.3);


                    LinearLayout.LayoutParams editparams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, attwidth);
                    edittext.setLayoutParams(editparams);
                    edittext.setPadding(2, 2, 2, 2);
                    edittext.setMinimumHeight(100);

                    LinearLayout.LayoutParams pLayoutParams = (LinearLayout.LayoutParams) edittext.getLayoutParams();
                    pLayoutParams.gravity = Gravity.LEFT;


                    slugs_mostrar.addView(edittext);
                    final String nometipo = campo_nome;

                    aceptar.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // Appending "a" makes the length always at least 1, so this test is
                            // true for any text, including an empty box.
                            String campopreenchido = (edittext.getText().toString() + "a");
                            Boolean campovazio = (campopreenchido.length() > 1);
                            if (!campovazio) {
                                mitoast.mostrar("Campo " + nometipo + " vazio", GruposIndexarNoUsado.this, 2, 2).show();
                            }
                            else {
                                String indexacao_up_partial = sp.getString("indexacaoparcial","");
                                if(campo == 0){
                                    indexacao_up_partial = "";
                                }
                                String indexacao_parcial1 = indexacao_up_partial + nometipo + ":" + edittext.getText().toString() + ". ";

                                edit.putString("indexacaoparcial",indexacao_parcial1);

                                String newslug = edittext.getText().toString();
                                String slug_nome_local = sp.getString("slug_nome","");
                                String novo_slug_nome = slug_nome_local;
                                // Typed text joins slug_nome with ". " only once. Likewise
                                // slug_actual gains "(.)" plus the text only once, so "fat" with
                                // "12" becomes "fat(.)12".
                                if (!slug_nome_local.contains(".")) {
                                    novo_slug_nome = slug_nome_local + ". " + edittext.getText().toString();
                                }

                                String slug_actual_local = sp.getString("slug_actual","");
                                String slug_actual_fin = slug_actual_local;
                                if (!slug_actual_local.contains("(.)")) {
                                    slug_actual_fin = slug_actual_local + "(.)" + edittext.getText().toString();
                                }
                                String tipo_doc = sp.getString("rgtipodocumento","");

                                // Field 0 sets the type label and nomerg to the extended slug
                                // name. Later fields set the label to "slug_nome | field - text"
                                // and nomerg to the raw text, and nomerg is then used as the group
                                // name when the loop ends. For example, "Fatura. 12", field Valor
                                // and text 30 give "Fatura. 12 | Valor - 30", with nomerg 30.
                                if(campo == 0){

                                    edit.putString("rgtipodocumento",novo_slug_nome);
                                    indexdoctipo = novo_slug_nome;
                                    edit.putString("nomerg",novo_slug_nome);

                                }
                                else if(campo > 0 || (tipo_doc+"a").length() < 2){

                                    indexdoctipo = sp.getString("slug_nome","") + " | " + nometipo + " - " + edittext.getText().toString();
                                    edit.putString("rgtipodocumento",indexdoctipo);
                                    edit.putString("nomerg",edittext.getText().toString());
                                }

                                edit.putString("slug_nome",novo_slug_nome);
                                edit.putString("slug_actual",slug_actual_fin);
                                // Saved so the refill button of the next text field can restore
                                // this value.
                                edit.putString("ultimocampo",newslug);
                                edit.commit();

                                alertDialog.dismiss();
                                // The next field's dialog opens only after this one is dismissed
                                // and the preferences are committed, because each step reads the
                                // values the previous step stored.
                                iniciarloopcampos(JSONREC, campotamanho, incremento, fin_em_id_slug);

                            }
                            alertDialog.dismiss();


                        }
                    });
                }
                //FINAL  Edittext

                texto.setText(meuprefijo + campo_nome);

            } catch (JSONException e) {
                                 String meerro = e.toString();
                // Errors whose text contains "null at campos" are only logged, with no toast.
                // Either way no dialog is shown, as it would have no button to leave it.
                if(!meerro.contains("null at campos")){
                    Toast toast = Toast.makeText(this, "Erro, tente novamente.", Toast.LENGTH_LONG);
                    toast.show();
                }
                Log.e("JSONEERROR2", meerro);
                return;
            }


            alertDialog.show();

        }


    }
    /**
     * Deletes every group row whose name is the empty string. Such rows come from salvarinfogrupo
     * receiving an empty qr or nomerg.
     */
    public void eliminarvacios(){
        Cursor cursor = this.db_grupos.rawQuery("SELECT * FROM grupos WHERE nomegrupo =''", null);
        if (cursor.moveToFirst() || cursor.getCount() > 0) {
            db_grupos.delete("grupos", "nomegrupo ='' " , null);
        }
    }

    /**
     * Resets the scan flags first. When a code was scanned at onCreate or indexarfotos is true, it
     * builds the photo path from the em_id argument, us_id and rg, stores rg, foto and info, sets
     * fotocontinua and opens the camera; otherwise it opens the barcode screen. rg comes from the
     * qr preference, falls back to Gen().mes() when empty, and is replaced by nomerg when indexing
     * without a box and isrg rejects it.
     */
    public void sacarfoto(View view, String em_id, Boolean indexarfotos) {
        Context contexto = this;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(contexto);
        // The em_id parameter hides the field of the same name, so the value chosen by the caller
        // is the one used here.
        String codeigrejaticheva = em_id;
        String rg = "";
        SharedPreferences.Editor edic = PreferenceManager.getDefaultSharedPreferences(GruposIndexarNoUsado.this).edit();

        edic.putInt("seguir", 8);
        edic.putBoolean("procesarrg", false);
        edic.putBoolean("candidatos", false);
        edic.commit();

        Boolean existe_qr = codigoescaneado;
        Boolean    indexarsemcaixatmp = indexarsemcaixa;
        if (existe_qr || indexarfotos) {
            rg = pref.getString("qr", "");
            if(rg.length() < 1){
                rg = new Gen().mes();
            }
            Boolean is_rg    = new Gen().isrg(rg);

            if(indexarsemcaixatmp && !is_rg){

                rg = pref.getString("nomerg","");
            }

            String n = randomstring(5) + ".jpg";
            String foto = new Gen().foto(codeigrejaticheva, us_id, rg, false);
            edic.putString("rg", rg);
            edic.putString("foto", foto);
            edic.putString("info", "Adicionar foto à caixa " + rg);
            edic.putInt("seguir", 8);
            edic.putBoolean("procesarqr", false);
            edic.putBoolean("fotocontinua",true);
            edic.commit();
            camara();
        }
        else {
            edic.putInt("seguir", 8);
            edic.putBoolean("procesarrg", false);
            edic.commit();
            Intent us = new Intent(GruposIndexarNoUsado.this, Barcode.class);
            // finish() only schedules this activity to close, so the following startActivity still
            // runs with a valid context.
            finish();
            startActivity(us);
        }


    }

    /**
     * Does nothing unless the indexar preference is true. With semcaixa set, a dialog lets the
     * user scan a box or go straight to the type chooser; otherwise the barcode screen opens
     * directly.
     */
    public void indexardireto(View view) {

        SharedPreferences defaultSharedPreferences= PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor2 = defaultSharedPreferences.edit();

        Boolean indexar = defaultSharedPreferences.getBoolean("indexar", false);

        if (indexar) {
            Boolean     indexarsemcaixatmp = defaultSharedPreferences.getBoolean("semcaixa",false);
            if (indexarsemcaixatmp) {

                AlertDialog.Builder alertaqualcaixa;
                // The Material alert theme is used only from API 21 up. Older devices get the
                // default builder.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    alertaqualcaixa = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    alertaqualcaixa = new AlertDialog.Builder(this);
                }
                alertaqualcaixa.setTitle("Escolher se tem caixa")
                        .setMessage("Escolher se o documento vai dentro de uma caixa.\nAtenção se não tem caixa não poderá ser achado o físico no futuro.")
                        .setPositiveButton("Tem Caixa", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                GruposIndexarNoUsado.this.BarcodeGrupos();
                            }
                        })
                        .setNegativeButton("INDEXAR SEM CAIXA", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                elegir_slug(null, slugs_array);

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }else {BarcodeGrupos();}
        }

    }

    /**
     * Clears the candidate state, including qrcandidato, before opening the scanner, then replaces
     * this screen with it.
     */
    public void BarcodeGrupos() {
        edit.putInt("seguir", 8);
        edit.putBoolean("procesarrg", false);
        edit.putBoolean("candidatos", false);
        edit.putString("qrcandidato", "");
        edit.commit();
        Intent us = new Intent(GruposIndexarNoUsado.this, Barcode.class);
        finish();
        startActivity(us);
    }

    /**
     * API 21 and above opens Camara2; older devices open Camara1. In both cases this screen
     * closes.
     */
    public void camara() {
        edit.putInt("seguir", 8);
        edit.commit();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Intent us = new Intent(GruposIndexarNoUsado.this, Camara2.class);
            finish();
            startActivity(us);
        } else {
            Intent us = new Intent(GruposIndexarNoUsado.this, Camara1.class);
            finish();
            startActivity(us);
        }
    }


    /**
     * procesarqr is reset so a later opening of this screen does not handle an old scan again.
     */
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences sp_camx = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit_cam = sp_camx.edit();
        edit_cam.putBoolean("procesarqr", false);
        edit_cam.commit();
        this.db_grupos.close();
    }

    public void onBackPressed() {
        // Back goes through volver, so while umgrupo is true the back button leaves the screen
        // open.
        this.volver();
    }

    public void volver() {
        if(!umgrupo){
            Intent us = new Intent(GruposIndexarNoUsado.this, Inicio.class);
            finish();
            startActivity(us);
        }

    }

    /**
     * Its View parameter lets a layout bind it as an onClick handler; it only logs.
     */
    public void nada(View view) {
        Log.e("Não", " fazer click");
    }
}
