/*
 * Lists the local document boxes, one per row of the fotos table keyed by rg, and routes the user
 * to the camera activities, the scanner, the box view or the home screen. On open it reads a
 * snapshot of flags from the default SharedPreferences. After a camera return it records the photo
 * through procesarfoto. After a scan it either asks for candidate data or fetches document types
 * in the background, following infocaja, procesarRG, elegir_slug, sacarfoto and camara in that
 * order. Screens hand data to each other through preference keys such as rg, foto, qr,
 * slug_actual, slug_nome and slugsarray, and every navigation method finishes this activity before
 * starting the next.
 */
package melrolin.gestaodocumental;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

public class Fotos extends AppCompatActivity  {
    /**
     * Backs the adapter. prepareMovieData adds one entry per fotos row, with the row's rg as
     * title, and the row click reads that title back by position.
     */
    private List<FotosConfig> fotosConfigList = new ArrayList<>();
    public ToastGiga mitoast;
    private FotosAdaptador mAdapter;
    private RecyclerView recyclerView;
    /**
     * db_fotos holds one box row per rg (rg, status, tipo, slugs, em_id, info, indexar), while
     * db_dados gets one row per recorded photo linking the file name to its rg and document type.
     */
    public SQLiteDatabase db_fotos;
    public SQLiteDatabase db_dados;
    public boolean candidatos;
    public SharedPreferences sp;
    public SharedPreferences.Editor edit;
    /**
     * Raw document-type reply kept in preferences under slugsarray. It is read here in onCreate
     * and read again in procesarfoto, and the stored value is copied into new fotos rows.
     */
    public String slugs_array;
    /**
     * camaraprocesar and codigoescaneado are read only once, in onCreate. sacarfoto decides its
     * branch from this field, so a later change to procesarqr has no effect until the screen is
     * reopened.
     */
    public boolean camaraprocesar;
    public boolean indexarcomcampos;
    public String indexdoctipo;
    /**
     * Read once in onCreate and written into each fotosdados row by procesarfoto. A type picked
     * later in a dialog reaches the database only after the screen is opened again.
     */
    public String slug_actual;
    public String slug_nome;
    public String servidor;
    public String us_id;
    public String em_id;
    /**
     * Path of the app-private "fotos" directory, the same directory that meusarquivos lists and
     * clears.
     */
    public String path_imagenes;
    public boolean codigoescaneado;
    public boolean indexarsemcaixa;
    public ImageButton fotos;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fotos);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The adapter holds the same list instance, so prepareMovieData only has to fill the list
        // and call notifyDataSetChanged.
        mAdapter = new FotosAdaptador(this,fotosConfigList);
        Gen gen = new Gen();
        servidor = gen.servidornube();
        mitoast = new ToastGiga();
        fotos = (ImageButton)findViewById(R.id.sacarfotos);
        fotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manual photo button always passes "8" as the em_id, the same value the
                // "Outro" fallback buttons use.
                sacarfoto(null,"8");

                return;
            }
        });

        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("fotos", Context.MODE_PRIVATE);
        path_imagenes = directory.getPath().toString();
        // Both databases are opened before eliminarvacios, which queries db_fotos, and before any
        // branch below that writes to them.
        db_fotos = new SqlFotos(this,"fotos",null,1).getWritableDatabase();
        db_dados = new SqlFotosDados(this,"fotosdados",null,1).getWritableDatabase();
        eliminarvacios();


            // Snapshot of the preference flags that decide which of the three paths below runs:
            // camera return, scanned code, or nothing pending.
            sp = PreferenceManager.getDefaultSharedPreferences(this);
        camaraprocesar = sp.getBoolean("camaraprocesar",false);
        codigoescaneado = sp.getBoolean("procesarqr",false);
        slug_actual = sp.getString("slug_actual","");
        slugs_array = sp.getString("slugsarray","");
        slug_nome = sp.getString("slug_nome","");
        us_id = sp.getString("us_id","");
        em_id = sp.getString("em_id","");
        candidatos = sp.getBoolean("candidatos",false);
        indexarsemcaixa = sp.getBoolean("indexarsemcaixa",false);
        indexarcomcampos = sp.getBoolean("indexarcomcampos",false);
        indexdoctipo = sp.getString("rgtipodocumento","");


        // This shared editor stays in use after onCreate: iniciarloopcampos writes its field
        // answers through it.
        edit = sp.edit();
        // Camera result path. The flag is reset before handling so a reopen does not record the
        // same photo twice.
        if(camaraprocesar){
            edit.putBoolean("camaraprocesar",false);
            edit.commit();
            String foto = sp.getString("foto","");
            String rg = sp.getString("rg","");
            String qr = sp.getString("qrcandidato","");
            // sacarfoto stores rg and foto before it opens the camera, and they are read back
            // here. An empty rg falls back to Gen().mes().
            if(rg.length()<1){
                rg = new Gen().mes();
            }
            // With field indexing on, the box key becomes rgtipodocumento, which iniciarloopcampos
            // stores from the first field's answer. For example, type "Contrato" with the answer
            // "Loja" gives rg "Contrato.Loja".
            if(indexarcomcampos){
                rg = indexdoctipo;
            }
            procesarfoto(foto,rg);
        }else{
            // Scan path. With candidatos set, the data is taken by hand in mostrarcandidatos;
            // otherwise the scanned rg is looked up on the server.
            if(codigoescaneado){
                String elqr = sp.getString("qr","");
                if(candidatos){
                    boolean Backk = sp.getBoolean("back",false);
                    // A pending "back" flag is cleared and the user is sent home; else the
                    // candidate's data is asked for.
                    if(Backk){
                        edit.putBoolean("back",false);
                        edit.commit();
                        volver();
                    }else{
                        mostrarcandidatos(null);
                    }
                }else{
                  // Mode "continuar" makes procesarRG open the type picker when the reply arrives.
                  // With indexarsemcaixa set, this path does nothing, and the screen only shows
                  // the list.
                  if(!indexarsemcaixa){
                      new infocaja().execute(elqr,"continuar");

                  }

                }

            }
        }



        // Vertical list with dividers; setHasFixedSize is used because the rows do not change the
        // size of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new FotosDividerDiseno(this, LinearLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnItemTouchListener(new FotosRecylcerTouch(getApplicationContext(), recyclerView, new FotosRecylcerTouch.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // The clicked box's rg is passed on through the "rg" preference, because
                // vermipropuesta starts FotosUnRg without extras.
                String rgg = fotosConfigList.get(position).getTitle();
                SharedPreferences sp2= PreferenceManager.getDefaultSharedPreferences(Fotos.this);
                SharedPreferences.Editor edit2= sp2.edit();
                edit2.putString("rg",rgg);
                edit2.commit();
                if(!indexarsemcaixa){
                    vermipropuesta(rgg);
                }

            }

            @Override
            public void onLongClick(View view, final int position) {
            }
        }));

        // Login gate. The camera and scan handling above has already run, but the list is loaded
        // only when Gen.datalog accepts the stored ultimologin; otherwise the user is sent to
        // Inicio.
        String ultimologin = sp.getString("ultimologin","");
        Gen gen2 = new Gen();
        Boolean ultimoLogin = gen2.datalog(ultimologin);
        Log.e("UltimoLogin",ultimoLogin.toString());
        if(ultimoLogin){
            // This runs after procesarfoto, so a box created from the camera return already
            // appears in the list. meusarquivos(false) only logs the file count.
            prepareMovieData();
            meusarquivos(false);
        }else{
            volver();
        }


    }

    /**
     * Records one photo under box rgg. An existing box only gets its slugs refreshed. A new box is
     * inserted with status and tipo 1, and in candidate mode it also gets the qrcandidato text as
     * info.
     */
    public void procesarfoto(String foto,String rgg){
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(Fotos.this);
        // Reread because procesarRG may have stored a newer reply under slugsarray after onCreate
        // read it.
        slugs_array = sp.getString("slugsarray","");
        String qr = sp.getString("qrcandidato","");
        SQLiteDatabase bd2 =  db_fotos;
        Cursor fila = bd2.rawQuery("SELECT * FROM fotos WHERE rg = ?", new String[]{String.valueOf(rgg)});
        // True whenever at least one row has this rg, so the existing box's slugs value is
        // replaced by the current reply.
        if (fila.moveToFirst() || fila.getCount() != 0) {
            ContentValues valores = new ContentValues();
            valores.put("slugs", slugs_array);
            db_fotos.update("fotos", valores, "rg=?", new String[]{String.valueOf(rgg)});
        }else{
            ContentValues valores = new ContentValues();
            valores.put("rg", rgg);
            valores.put("status", 1);
            valores.put("tipo", 1);
            valores.put("slugs", slugs_array);
            if(candidatos){
                valores.put("info","" + qr);
            }

            db_fotos.insert("fotos", null, valores);
            // slugsarray is cleared only after a new box is created, so the next box does not
            // inherit this reply. The update branch leaves it as it is.
            SharedPreferences.Editor edit2= sp.edit();
            edit2.putString("slugsarray","");
            edit2.commit();
        }

        // This insert runs on both branches with no duplicate check, so calling it twice for the
        // same file gives two fotosdados rows.
        ContentValues valores2 = new ContentValues();
        valores2.put("rg", rgg);
        valores2.put("foto", foto);
        valores2.put("status", 1);
        valores2.put("slug", slug_actual);
        valores2.put("slugnome", slug_nome);
        db_dados.insert("fotosdados", null, valores2);

    }

    /**
     * Fills the list from every fotos row in table order. Column 1 is read as rg and column 4 as
     * the stored slugs.
     */
    private void prepareMovieData() {
        SQLiteDatabase bd3 =  db_fotos;
        Cursor fila = bd3.rawQuery("SELECT * FROM fotos", null);

        Integer conta = 0;
        try{
            while (fila.moveToNext()){
                conta = conta + 1;
                String rg = fila.getString(1);
                // Appending "a" makes an empty stored slugs value give length 1, so the check
                // below catches boxes that were saved without a type reply.
                String slugs = fila.getString(4)+"a";
                FotosConfig fotosConfig = new FotosConfig(rg,"Caixa","","");
                fotosConfigList.add(fotosConfig);
                // Such boxes get a background lookup in "parar" mode, which stores the reply in
                // the row without opening a dialog. Candidate mode skips it.
                if(slugs.length() < 2 && !candidatos){
                    new infocaja().execute(rg,"parar");
                }


                }

        }finally{

            // Runs in finally, so it happens even if reading a row throws. With no boxes left,
            // every file in the fotos directory is deleted.
            if(conta < 1){
                Log.e("Sem RG","APAGAR ARQUIVOS");
                meusarquivos(true);
            }
        }

        mAdapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Lists the private fotos directory and, when apagar is true, deletes every file in it one by
     * one. When it is false it only logs the listing.
     */
    public void meusarquivos(Boolean apagar){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directorio = cw.getDir("fotos", Context.MODE_PRIVATE);
        File mydir = new File(directorio.toString());
        ArrayList<File> list = new ArrayList<File>();
        list.addAll(Arrays.asList(mydir.listFiles()));
        Log.e("Q Arquivos",String.valueOf(list.size()));
        Log.e("Arquivos",String.valueOf(list));
        if(apagar){
            Log.e("Apagado","true");
            for(int l=0;l<list.size();l++){
                String caminho = list.get(l).toString();
                // Takes the part after the last "/" and rebuilds the file under mydir. For
                // ".../app_fotos/ab12c.jpg" this gives "ab12c.jpg".
                String imagen = caminho.substring(caminho.lastIndexOf("/") + 1);
                String rutaimagen = imagen.trim();
                File f = new File(mydir, rutaimagen);
                if (f.exists())
                {
                    f.delete();
                    Log.e("Apagado",f.getAbsolutePath().toString());
                }

            }
        }else{
            Log.e("APAGAR","FALSE");
        }
    }


    /**
     * Builds a string of tamano characters, each drawn from the 36 lowercase letters and digits by
     * SecureRandom. For example, tamano 5 can give "k3x9a", and tamano 0 gives "".
     */
    public String randomstring(int tamano){
        String letras = "abcdefghijklmnopqrstuvwxyz0123456789";
        char[] characters = letras.toCharArray();

        StringBuilder stringBuilder = new StringBuilder();

        SecureRandom random = new SecureRandom();

        for (int i = 0; i < tamano; i++) {

            char c = characters[random.nextInt(characters.length)];
            stringBuilder.append(c);
        }
        return stringBuilder.toString();
    }

    /**
     * Handles the document-type reply for rg elqr. It inserts a fotos row first if none exists, so
     * the update calls below always have a row to hit. modo "parar" stores the types without
     * asking; any other value opens the type picker. volverseerro chooses between going back to
     * Inicio and taking a photo with the "vacio" type when the reply is unusable; "parar" then
     * leaves the list as it is.
     */
    public  void procesarRG(String data,String modo,String elqr, Boolean volverseerro){
        Log.e("RespuestaRG",data);

        // Only the exact string "parar" turns off the picker; "continuar" and the "true" passed by
        // mostrarcandidatos both keep it on.
        Boolean atualizar = true;
        if(modo.equals("parar")){
            atualizar = false;
        }else{
            atualizar = true;
        }
        SQLiteDatabase bd3 =  db_fotos;
        Cursor fila = bd3.rawQuery("SELECT * FROM fotos WHERE rg = ?", new String[]{String.valueOf(elqr)});
        // Creates the box when it is missing. In candidate mode the row also gets the last
        // indexing text under indexar and the qrcandidato text under info.
        if (!fila.moveToFirst() || fila.getCount() == 0) {
            ContentValues valores = new ContentValues();
            valores.put("rg", elqr);
            valores.put("status", 1);
            valores.put("tipo", 1);
            valores.put("slugs",slugs_array);
            if(candidatos){
                SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(Fotos.this);
                String nombre = sp.getString("ultimocandidato","");
                String cpf = sp.getString("ultimocpf","");
                String ultimafilial = sp.getString("ultimafilial","");
                String infocandidatos = sp.getString("ultimainfoindexar","");
                valores.put("indexar","" + infocandidatos);
                String qr = sp.getString("qrcandidato","");
                valores.put("info",""+qr);

            }
            db_fotos.insert("fotos", null, valores);
        }
        // A reply without a success key is treated as a success, because the failed getBoolean is
        // only logged and suc keeps its default of true.
        Boolean suc = true;
        String id = "null";
        try {
            JSONObject obj = new JSONObject(data);
            try{
                suc = obj.getBoolean("success");
            }catch (Exception e){
                Log.e("ERRORJSONSUCC",e.toString());
            }

            // "slugs" and "id" are required: if either is missing, getString throws and control
            // goes to the catch block's fallback.
            String slugs = obj.getString("slugs");
            id = obj.getString("id");
            String slugsfin = "{'em_id':'"+ id +"','slugs':"+slugs+"}";
            // The raw reply is kept under slugsarray, and "parar" also stores it in the row. The
            // fallbacks below write slugs_array, which is not reloaded.
            if(suc){
                SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(Fotos.this);
                SharedPreferences.Editor edit2= sp.edit();
                edit2.putString("slugsarray",data);
                edit2.commit();
                ContentValues valores = new ContentValues();
                // With the picker on, the row gets only em_id now. The type the user picks goes to
                // preferences, not to this row.
                if(atualizar){
                    //editar se
                    elegir_slug(null,data);
                }else{
                    //nao é para mostra n mas mudar ele
                    valores.put("slugs", data);
                }
                valores.put("em_id", id);
                db_fotos.update("fotos", valores, "rg=?", new String[]{String.valueOf(elqr)});
            }else{
                mitoast.mostrar("Erro não é possível trazer os tipos de documentos agora.",Fotos.this,Toast.LENGTH_LONG,2).show();
                if(volverseerro){
                    volver();
                }else if(atualizar){
                    // Fallback reply with a single "vacio" type. slug_actual and slug_nome are
                    // also set to "vacio", so the photo is recorded without a real type.
                    String slugsarray = "{'id':'null','slugs':[";
                    slugsarray = slugsarray+"{\"nombre\":\"vacio\",\"slug\":\"vacio\",\"id\":\"null\"}";
                    slugsarray = slugsarray+"]}";

                    SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(Fotos.this);
                    SharedPreferences.Editor edit2= sp.edit();
                    edit2.putString("slug_actual","vacio");
                    edit2.putString("slug_nome","vacio");
                    edit2.putString("slugsarray",slugsarray);
                    edit2.commit();
                    ContentValues valores = new ContentValues();

                    valores.put("slugs", slugs_array);

                    valores.put("em_id", id);
                    db_fotos.update("fotos", valores, "rg=?", new String[]{String.valueOf(elqr)});
                    // Goes straight to the photo with id, skipping the picker because there is
                    // only one option.
                    sacarfoto(null,id);
                }

            }
        } catch (JSONException e) {
            // Reached when the reply is not JSON or lacks slugs or id. It has the same toast, the
            // same choice between going back and the "vacio" fallback, and the same "parar"
            // behaviour as the failure branch above.
            mitoast.mostrar("Erro não é possível trazer os tipos de documentos agora.",Fotos.this,Toast.LENGTH_LONG,2).show();
            Log.e("JSONERROR",e.toString());
            if(volverseerro){
                volver();
            }else if(atualizar){
                String slugsarray = "{'id':'"+id+"','slugs':[";
                slugsarray = slugsarray+"{\"nombre\":\"vacio\",\"slug\":\"vacio\",\"id\":\"null\"}";
                slugsarray = slugsarray+"]}";

                SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(Fotos.this);
                SharedPreferences.Editor edit2= sp.edit();
                edit2.putString("slug_actual","vacio");
                edit2.putString("slug_nome","vacio");
                edit2.putString("slugsarray",slugsarray);
                edit2.commit();
                ContentValues valores = new ContentValues();

                valores.put("slugs", slugs_array);

                valores.put("em_id", id);
                db_fotos.update("fotos", valores, "rg=?", new String[]{String.valueOf(elqr)});

                sacarfoto(null,id);
            }

        }
    }

    /**
     * Shows one button per entry of the reply's "slugs" array, using each entry's nombre as the
     * label. A pick stores slug_nome, slug_actual and em_id_atual, then goes to sacarfoto with the
     * reply's id. The dialog cannot be cancelled, so the user has to pick an option or the
     * fallback.
     */
    public void elegir_slug(View view,String data){
        final AlertDialog builder = new AlertDialog.Builder(Fotos.this).create();
        View dialogView = getLayoutInflater().inflate(R.layout.dialgo_slugs, null);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setView(dialogView);
        builder.setCancelable(false);
        TextView msn = (TextView) dialogView.findViewById(R.id.mensaje);
        final Button btn_aceptar = (Button)dialogView.findViewById(R.id.aceptar);
        btn_aceptar.setText("Outro, Novo, Não tenho certeza");
        // Candidates must pick a listed type; the "Outro" fallback is offered only outside
        // candidate mode.
        if(candidatos){
            btn_aceptar.setVisibility(View.GONE);
        }

        JSONObject obj = null;
        try {
            obj = new JSONObject(data);
        JSONArray slugs = obj.getJSONArray("slugs");
            final String fin_em_id = obj.getString("id");
            // An entry lacking nombre or slug throws and stops the loop. The buttons added before
            // it stay, and the dialog is still shown.
            for(int m=0;m<slugs.length();m++){
                JSONObject subson = slugs.getJSONObject(m);
                final String nombreslug = subson.getString("nombre");
                final String slugslug = subson.getString("slug");

                final Button button = new Button(Fotos.this);
                button.setPadding(3,3,3,3);
                button.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams) button.getLayoutParams()).gravity = Gravity.LEFT;
                button.setBackgroundColor(Color.parseColor("#95FFFFFF"));
                button.setText(nombreslug);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(Fotos.this);
                        SharedPreferences.Editor edit2= sp.edit();
                        edit2.putString("slug_nome",nombreslug);
                        edit2.putString("slug_actual",slugslug);
                        edit2.putString("em_id_atual",fin_em_id);
                        edit2.commit();
                        builder.dismiss();
                        // With campos at 0 the check passes, so each pick goes on to sacarfoto.
                        Integer campos = 0;
                       if( !indexarcomcampos || (campos <= 1)){
                           sacarfoto(null,fin_em_id);
                       }


                    }
                });

                // Each option is followed by a 20-pixel-high blank button that only spaces out the
                // list.
                LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.slugs_mostrar);
                Button b = new Button(Fotos.this);
                b.setPadding(3,3,3,3);//spacer button between the options
                b.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        20));
                linearLayout.addView(button);
                linearLayout.addView(b);

            }
        } catch (JSONException e) {
            Toast.makeText(Fotos.this, "Erro, tente novamente.", Toast.LENGTH_LONG).show();
            Log.e("JSONERROR",e.toString());
        }

                // The fallback stores "vacio" as both slug and name and continues with em_id "8",
                // as the manual photo button does.
                btn_aceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(Fotos.this);
                        SharedPreferences.Editor edit2= sp.edit();
                        edit2.putString("slug_actual","vacio");
                        edit2.putString("slug_nome","vacio");
                        edit2.commit();
                        builder.dismiss();
                        sacarfoto(null,"8");
                    }
                });


        // Shown after the try/catch, so even a reply that fails to parse still gives a dialog with
        // at least the fallback button.
        builder.show();
    }

    /**
     * Asks for the entries of the "campos" array one dialog at a time, from pozicion up to
     * valdcampos, and calls itself again with pozicion+1 after each answer. Once pozicion reaches
     * valdcampos, it goes to sacarfoto with fin_em_id. For example, valdcampos 2 shows field 0,
     * then field 1, then opens the photo flow.
     */
    public void iniciarloopcampos(final String jsonstr, final Integer valdcampos, final Integer pozicion, final String fin_em_id){
        final Integer posiciontest = pozicion + 1;
        Log.e("JSONREC",jsonstr);

        if(pozicion >= valdcampos){
            sacarfoto(null,fin_em_id);
        }else {
            final AlertDialog builder = new AlertDialog.Builder(Fotos.this).create();
            View dialogView = getLayoutInflater().inflate(R.layout.dialgo_slugs, null);
            builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            builder.setView(dialogView);
            builder.setCancelable(false);
            TextView msn = (TextView) dialogView.findViewById(R.id.mensaje);
            final Button btn_aceptar = (Button) dialogView.findViewById(R.id.aceptar);
            // The "Outro" button is hidden here; only aceptar2 is used, and only for text fields.
            btn_aceptar.setVisibility(View.GONE);
            final Button btn_aceptar2 = (Button) dialogView.findViewById(R.id.aceptar2);
            btn_aceptar2.setText("Aceitar");
            if (candidatos) {
                btn_aceptar2.setVisibility(View.GONE);
            }

            JSONArray slugs = null;
            try {
                JSONObject obj = new JSONObject(jsonstr);
                slugs = obj.getJSONArray("campos");

                // Throws if pozicion is past the end of "campos". The catch then only shows a
                // toast, and the empty dialog is still shown.
                JSONObject campo = slugs.getJSONObject(pozicion);
                final String nombretipo = campo.getString("nome");
                final String tipotipo = campo.getString("tipo");
                String valorpadrao = campo.getString("defaultValue");


                    final EditText editText = new EditText(Fotos.this);
                String campomostrar = "";
                if(tipotipo.equals("select")){
                    campomostrar = "Escolha : ";
                    btn_aceptar2.setVisibility(View.GONE);
                    // A select field's options come from defaultValue split on commas: "A,B,C"
                    // gives three buttons, and a value with no comma gives one.
                    List<String> elementosstr = new ArrayList<String>(Arrays.asList(valorpadrao.split(",")));
                    for(int b=0; b<elementosstr.size();b++){
                        final String meutiposelect = elementosstr.get(b);
                        final Button button = new Button(Fotos.this);

                        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.slugs_mostrar);
                        Button b2 = new Button(Fotos.this);
                        b2.setPadding(3,3,3,3);//spacer button between the options
                        b2.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                20));
                        linearLayout.addView(button);
                        linearLayout.addView(b2);

                        button.setBackgroundColor(Color.parseColor("#95FFFFFF"));
                        button.setText(meutiposelect);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // indexacaoparcial builds up "nome:valor. " pairs and is reset at
                                // field 0. For example, answers Loja and RH to fields Filial and
                                // Setor give "Filial:Loja. Setor:RH. ".
                                String mostrar = sp.getString("indexacaoparcial", "");
                                if (pozicion == 0) {
                                    mostrar = "";
                                }
                                mostrar  = mostrar + nombretipo + ":" + meutiposelect + ". ";
                                edit.putString("indexacaoparcial", mostrar);
                                String slug_nome_atual = sp.getString("slug_nome", "");
                                // The answer is added to the type name only once. "Contrato"
                                // becomes "Contrato.Loja", and later fields leave it unchanged
                                // because it now contains a ".".
                                if (!slug_nome_atual.contains(".")) {
                                    slug_nome_atual = slug_nome_atual + "." + meutiposelect;
                                }
                                String slug_actual = sp.getString("slug_actual", "");
                                if (!slug_actual.contains("(.)")) {
                                    slug_actual = slug_actual + "(.)" + meutiposelect;
                                }
                                // Only the first field's result becomes rgtipodocumento, which
                                // onCreate and sacarfoto use as the box rg when field indexing is
                                // on.
                                if (pozicion == 0) {
                                    edit.putString("rgtipodocumento", slug_nome_atual);
                                }

                                edit.putString("slug_nome", slug_nome_atual);
                                edit.putString("slug_actual", slug_actual);
                                edit.commit();
                                builder.dismiss();
                                // The dialog is dismissed before the next one is built, so only
                                // one field dialog is open at a time.
                                iniciarloopcampos(jsonstr, valdcampos, posiciontest, fin_em_id);
                            }
                        });
                    }
                }else{
                    // Free-text fields get a single EditText and the Aceitar button, which saves
                    // the text the same way as a select pick, except that ". " with a space is
                    // used as the joiner in slug_nome.
                    btn_aceptar2.setVisibility(View.VISIBLE);
                    campomostrar = "Escreva : ";
                    editText.setPadding(3,3,3,3);
                    editText.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    ((LinearLayout.LayoutParams) editText.getLayoutParams()).gravity = Gravity.LEFT;

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 65);

                    params.addRule(RelativeLayout.ALIGN_PARENT_START);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.setMargins(5,(pozicion*68),5,0);

                    LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.slugs_mostrar);
                    linearLayout.addView(editText);

                    btn_aceptar2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean is_valid = true;
                            if(is_valid){
                                // The "a" appended makes this length at least 1, so the save
                                // branch runs even when the text is empty.
                                if((editText.getText().toString()+"a").length() > 0){
                                    String mostrar = sp.getString("indexacaoparcial","");
                                    if(pozicion==0){
                                        mostrar = "";
                                    }
                                    mostrar  = mostrar+nombretipo+":"+editText.getText().toString() + ". ";
                                    edit.putString("indexacaoparcial",mostrar);
                                    String slug_nome_atual = sp.getString("slug_nome","");
                                    if(!slug_nome_atual.contains(".")){
                                        slug_nome_atual = slug_nome_atual+". "+editText.getText().toString();
                                    }
                                    String slug_actual = sp.getString("slug_actual","");
                                    if(!slug_actual.contains("(.)")){
                                        slug_actual = slug_actual+"(.)"+editText.getText().toString();
                                    }
                                    if(pozicion==0){
                                        edit.putString("rgtipodocumento",slug_nome_atual);
                                    }
                                    edit.putString("slug_nome",slug_nome_atual);
                                    edit.putString("slug_actual",slug_actual);
                                    edit.commit();
                                    builder.dismiss();
                                    iniciarloopcampos(jsonstr, valdcampos, posiciontest,fin_em_id);
                                }else{
                                    mitoast.mostrar("Campo "+nombretipo+" vazio",Fotos.this,2,2).show();
                                }

                        }
                        // Runs on every press, after the branch above has already opened the next
                        // field's dialog.
                        builder.dismiss();
                        }
                    });

                }

                // The prompt is "Escolha : " or "Escreva : " followed by the field name.
                msn.setText(campomostrar + nombretipo);

            } catch (JSONException e) {
                Log.e("JSONEERROR",e.toString());
                Toast.makeText(Fotos.this, "Erro, tente novamente.", Toast.LENGTH_LONG).show();
            }






                builder.show();
            }

    }

    /**
     * Builds option buttons from the "campos" array entries, whose nombre and slug keys a pick
     * stores. Unlike elegir_slug, a pick only stores the type and dismisses the dialog; it does
     * not go on to the camera.
     */
    public void escribir_tipo(View view,String data){
        final AlertDialog builder = new AlertDialog.Builder(Fotos.this).create();
        View dialogView = getLayoutInflater().inflate(R.layout.dialgo_slugs, null);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setView(dialogView);
        builder.setCancelable(false);
        TextView msn = (TextView) dialogView.findViewById(R.id.mensaje);
        final Button btn_aceptar = (Button)dialogView.findViewById(R.id.aceptar);
        btn_aceptar.setText("Outro, Novo, Não tenho certeza");
        if(candidatos){
            btn_aceptar.setVisibility(View.GONE);
        }

        JSONObject obj = null;
        JSONArray slugs = null;
        try {
            obj = new JSONObject(data);
            slugs = obj.getJSONArray("campos");
            for(int m=0;m<slugs.length();m++){
                JSONObject subson = slugs.getJSONObject(m);
                final String nombreslug = subson.getString("nombre");
                final String slugslug = subson.getString("slug");

                final Button button = new Button(Fotos.this);
                button.setPadding(3,3,3,3);
                button.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams) button.getLayoutParams()).gravity = Gravity.LEFT;
                button.setBackgroundColor(Color.parseColor("#95FFFFFF"));
                button.setText(nombreslug);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(Fotos.this);
                        SharedPreferences.Editor edit2= sp.edit();
                        edit2.putString("slug_nome",nombreslug);
                        edit2.commit();
                        edit2.putString("slug_actual",slugslug);
                        edit2.commit();
                        builder.dismiss();

                    }
                });

            }
        } catch (JSONException e) {
            Toast.makeText(Fotos.this, "Erro, tente novamente.", Toast.LENGTH_LONG).show();
            Log.e("ERORJSON3",e.toString());
        }

        // Same fallback as in elegir_slug: type "vacio", then the photo flow with em_id "8".
        btn_aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(Fotos.this);
                SharedPreferences.Editor edit2= sp.edit();
                edit2.putString("slug_actual","vacio");
                edit2.putString("slug_nome","vacio");
                edit2.commit();
                builder.dismiss();
                sacarfoto(null,"8");
            }
        });


        builder.show();
    }

    /**
     * Deletes fotos rows whose rg is the empty string before the list is loaded, so no blank box
     * shows up.
     */
    public void eliminarvacios(){
        SQLiteDatabase bd3 =  db_fotos;
        Cursor fila = bd3.rawQuery("SELECT * FROM fotos WHERE rg ='"+""+"'", null);
        if(fila.moveToFirst() || fila.getCount() > 0){
            db_fotos.delete("fotos","rg ='"+""+"'", null);
        }
    }
    /**
     * Asks for candidate or direct-indexing data, then calls procesarRG with volverseerro true, so
     * a failed lookup goes back to Inicio. em_id "186" always gets the name/CPF/branch form.
     */
    public void mostrarcandidatos(View view){
        // Both flags are read live from preferences here, not from the snapshot taken in onCreate.
        boolean semcaixa = sp.getBoolean("semcaixa",false);
        boolean indexarsemcaixa = sp.getBoolean("indexarsemcaixa",false);

        // em_id "186" never takes this branch, even when semcaixa is set; it always gets the form
        // below.
        if(semcaixa && !em_id.equals("186")){
            SharedPreferences.Editor edit2= sp.edit();
            // Direct indexing with no box: the flag is cleared first so it is used once. Then the
            // stored documentosdousuario reply is processed, with the last indexing text as rg.
            if(indexarsemcaixa){
                edit2.putBoolean("indexarsemcaixa",false);
                edit2.commit();
                String infocandidatos = sp.getString("documentosdousuario","");
                String ultimainfoindexar = sp.getString("ultimainfoindexar","");
                Log.e("PROCANDIDATO",infocandidatos);
                procesarRG(infocandidatos,"true",ultimainfoindexar,true);
            }else{
                // Otherwise the scanner is opened in candidate mode with qrcandidato cleared;
                // seguir 7 is stored for the next screen.
                edit2.putInt("seguir",7);
                edit2.putBoolean("procesarrg",false);
                edit2.putBoolean("candidatos",true);
                edit2.putString("qrcandidato", "");
                edit2.commit();

                Intent main = new Intent(this, Barcode.class);
                finish();
                startActivity(main);
            }

        }else{
            if(em_id.equals("186")){
                // company-specific candidate form: name, CPF and branch
                final AlertDialog builder = new AlertDialog.Builder(Fotos.this).create();
                View dialogView = getLayoutInflater().inflate(R.layout.dialogo_candidato, null);
                builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                builder.setView(dialogView);
                builder.setCancelable(false);
                SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(Fotos.this);
                final String meuulitmocand = sp.getString("ultimocandidato","");
                final String minhaultimafilial = sp.getString("ultimafilial","");
                final String meuultimocpf = sp.getString("ultimocpf","");
                final ImageButton ultimoBtn = (ImageButton)dialogView.findViewById(R.id.atualizar);
                TextView txt = (TextView)dialogView.findViewById(R.id.mensaje);

                final EditText filial = (EditText) dialogView.findViewById(R.id.filial);
                filial.requestFocus();
                filial.setInputType(InputType.TYPE_CLASS_TEXT);
                filial.setMaxLines(1);
                filial.setHint("Insira a filial da empresa");

                final EditText cpf = (EditText) dialogView.findViewById(R.id.cpf);
                cpf.setInputType(InputType.TYPE_CLASS_NUMBER);
                cpf.setHint("Insira o CPF do candidato");

                final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Opens the soft keyboard so the focused branch field can be typed into at once.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                final EditText nome = (EditText) dialogView.findViewById(R.id.nome);
                nome.setInputType(InputType.TYPE_CLASS_TEXT);
                nome.setHint("Nome completo do candidato");

                // Refills the three fields with the values saved by the last accepted form.
                ultimoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        filial.setText(minhaultimafilial);
                        cpf.setText(meuultimocpf);
                        nome.setText(meuulitmocand);
                    }
                });


                Button aceptar = (Button)dialogView.findViewById(R.id.aceptar);
                aceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        cpf.clearFocus();
                        nome.clearFocus();
                        filial.clearFocus();
                        View view = Fotos.this.getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        String nometxt = nome.getText().toString();
                        String cpftxt = cpf.getText().toString();
                        String filialtxt = filial.getText().toString();
                        // Appending "a" turns the check into "not empty": an empty name gives "a"
                        // with length 1 and fails, while "Ana" gives length 4 and passes.
                        nometxt = nometxt+"a";
                        cpftxt = cpftxt+"a";
                        filialtxt = filialtxt+"a";

                        if(nometxt.length() > 1 && cpftxt.length() > 1 && filialtxt.length() > 1){
                                SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(Fotos.this);
                                SharedPreferences.Editor edit2= sp.edit();
                                edit2.putString("ultimafilial",filial.getText().toString());
                                edit2.putString("ultimocandidato",nome.getText().toString());
                                // The name is also stored as qr, which sacarfoto reads as the box
                                // rg, so the photo lands in the box that procesarRG creates under
                                // this name.
                                edit2.putString("qr",nome.getText().toString());
                                edit2.putString("ultimocpf",cpf.getText().toString());
                            // Stored indexing text, for example "Nome: Ana , CPF: 123 , Filial:
                            // Loja , ". procesarRG copies it into the new row's indexar column.
                            String ultimainfoindexar = "Nome: "+nome.getText().toString()+" , CPF: "+cpf.getText().toString()+" , Filial: "+filial.getText().toString()+" , ";
                                edit2.putString("ultimainfoindexar",ultimainfoindexar);
                                edit2.putBoolean("semadicaodeslug",false);
                                edit2.commit();
                                builder.dismiss();
                                String infocandidatos = sp.getString("documentosdousuario","");
                                Log.e("PROCANDIDATO",infocandidatos);
                                // volverseerro is true, so a bad reply sends the user back to
                                // Inicio instead of to the "vacio" fallback.
                                procesarRG(infocandidatos,"true",nome.getText().toString(),true);


                        }else{
                            // An empty name gets its own message, any other empty field the
                            // generic one.
                            if(nometxt.length() < 2){
                                mitoast.mostrar("O campo nome está vazio. ",Fotos.this,Toast.LENGTH_LONG,2).show();
                            }else{
                                mitoast.mostrar("Tem um campo vazio. ",Fotos.this,Toast.LENGTH_LONG,2).show();
                            }


                        }

                    }
                });

                // Cancelling either form goes back to Inicio, because nothing has been saved.
                Button cancelar = (Button)dialogView.findViewById(R.id.cancelar);
                cancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();

                        volver();
                    }
                });

                builder.show();



            }else{
                // Direct indexing reuses the candidate layout with only the branch field visible,
                // now holding a free description.
                final AlertDialog builder = new AlertDialog.Builder(Fotos.this).create();
                View dialogView = getLayoutInflater().inflate(R.layout.dialogo_candidato, null);
                builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                builder.setView(dialogView);
                builder.setCancelable(false);
                String ultimainfoindexar = sp.getString("ultimainfoindexar","");

                final ImageButton ultimoBtn = (ImageButton)dialogView.findViewById(R.id.atualizar);
                TextView txt = (TextView)dialogView.findViewById(R.id.titulo);
                txt.setText("Indexação direta");
                final EditText filial = (EditText) dialogView.findViewById(R.id.filial);
                filial.requestFocus();
                filial.setInputType(InputType.TYPE_CLASS_TEXT);
                filial.setHint("Escreva a descrição da indexacao:");

                final EditText cpf = (EditText) dialogView.findViewById(R.id.cpf);
                cpf.setInputType(InputType.TYPE_CLASS_NUMBER);
                cpf.setHint("Insira o CPF do candidato");
                cpf.setVisibility(View.GONE);

                final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                final EditText nome = (EditText) dialogView.findViewById(R.id.nome);
                nome.setInputType(InputType.TYPE_CLASS_TEXT);
                nome.setHint("Nome completo do candidato");
                nome.setVisibility(View.GONE);

                ultimoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        filial.setText(ultimainfoindexar);

                    }
                });


                Button aceptar = (Button)dialogView.findViewById(R.id.aceptar);
                aceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        filial.clearFocus();
                        View view = Fotos.this.getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        String filialtxt = filial.getText().toString();

                        filialtxt = filialtxt+"a";

                        if(filialtxt.length() > 1){
                            SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(Fotos.this);
                            SharedPreferences.Editor edit2= sp.edit();

                            // The description serves as qr, the box rg and the last indexing text.
                            // semadicaodeslug is set to true here and to false in the candidate
                            // form.
                            edit2.putString("qr",filial.getText().toString());
                            edit2.putString("ultimainfoindexar",filial.getText().toString());
                            edit2.putBoolean("semadicaodeslug",true);
                            edit2.commit();
                            builder.dismiss();
                            String infocandidatos = sp.getString("documentosdousuario","");
                            Log.e("PROCANDIDATO",infocandidatos);
                            // The rg passed is the description itself, so procesarRG creates the
                            // box under that text.
                            procesarRG(infocandidatos,"true",filial.getText().toString(),true);


                        }else{
                            mitoast.mostrar("O campo indexacao esta vazio. ",Fotos.this,Toast.LENGTH_LONG,2).show();
                        }

                    }
                });

                Button cancelar = (Button)dialogView.findViewById(R.id.cancelar);
                cancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();

                       volver();
                    }
                });

                builder.show();
            }

        }
    }

    /**
     * Prepares the photo step. With a scanned code it builds the file name with Gen.foto from
     * em_id_final, us_id, the rg and candidatos, then stores rg, foto and info and opens the
     * camera. Without one it goes to the Barcode scanner first.
     */
    public void sacarfoto(View view,String em_id_final){


        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(Fotos.this);
        SharedPreferences.Editor edit2= sp.edit();
        // These preferences are written before either branch: seguir 3, procesarrg false and
        // candidatos false. The candidatos field itself keeps the value read in onCreate.
        edit2.putInt("seguir",3);
        edit2.putBoolean("procesarrg",false);
        edit2.putBoolean("candidatos",false);
        edit2.commit();


        // Uses the snapshot taken in onCreate, not the current procesarqr preference.
        if(codigoescaneado){
            String rg = sp.getString("qr","");
            if(rg.length() < 1){
                Gen gen = new Gen();
                rg =  gen.mes();
            }

            // The rgtipodocumento key replaces the scanned rg only when both field indexing and
            // box-less indexing are on. onCreate replaces it whenever field indexing is on.
            if(indexarcomcampos && indexarsemcaixa){
                rg = indexdoctipo;
            }

            String aleatorio = randomstring(5);
            String foto = aleatorio+".jpg";
            Gen gen = new Gen();
            foto = gen.foto(em_id_final,us_id,rg,candidatos);
            edit2.putString("rg", rg);
            edit2.putString("foto", foto);
            edit2.putString("info", "Adicionar foto à caixa "+rg);
            edit2.putInt("seguir",3);
            // Clearing procesarqr stops the next open of this screen from treating the old scan as
            // new. fotocontinua is set for the screen that follows.
            edit2.putBoolean("procesarqr",false);
            edit2.putBoolean("fotocontinua",true);
            edit2.commit();
            // rg and foto are committed before the camera starts; onCreate reads them back when it
            // handles the camera return.
            camara();
        }else{
            edit2.putInt("seguir",3);
            edit2.putBoolean("procesarrg",false);
            edit2.commit();
            Intent main = new Intent(this, Barcode.class);
            finish();
            startActivity(main);
        }
    }

    /**
     * API 21 and later use Camara2, older devices Camara1. In both cases this activity finishes
     * before the next one starts.
     */
    public void camara(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Intent main = new Intent(this, Camara2.class);
            finish();
            startActivity(main);
        }else {
            Intent main = new Intent(this, Camara1.class);
            finish();
            startActivity(main);

        }
    }

    /**
     * Each time the screen is destroyed, procesarqr is cleared and db_fotos is closed.
     */
    public void onDestroy(){
        super.onDestroy();
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(Fotos.this);
        SharedPreferences.Editor edit2= sp.edit();
        edit2.putBoolean("procesarqr",false);
        edit2.commit();
        db_fotos.close();
    }

    @Override
    public void onBackPressed(){
        volver();
    }
    /**
     * Every return path to the home screen, including the back key, finishes this activity first,
     * so it is not kept on the back stack.
     */
    public void volver(){
        Intent main = new Intent(this, Inicio.class);
        finish();
        startActivity(main);
    }

    /**
     * The rg parameter is not passed on; the row click has already stored it under the "rg"
     * preference.
     */
    public void vermipropuesta(String rg){
        Intent main = new Intent(this, FotosUnRg.class);
        finish();
        startActivity(main);
    }

    public void nada(View view){
        Log.e("Não"," fazer click");
    }

    /**
     * Background lookup of the document types for one rg. params[0] is the rg and params[1] the
     * mode ("continuar" or "parar"), and both are handed to procesarRG with the reply.
     */
    private class infocaja extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... params) {
            Log.e("Backround","Infocajas RG");

            httpHandler http = new httpHandler();
            String rgen = params[0];
            String rsg = "";
            String url = servidor + "/acoes/acoes_interno.php";
            // Posts the rg, the user id and action slugs_rg as name/value pairs; the d to g pairs
            // always carry "a", and 5000 is passed as the final argument.
            String data = http.post(url, "rg", rgen ,"us_id",us_id,"action","slugs_rg","rsg",rsg,"d","a","e","a","f","a","g","a",5000);
            // Every single quote becomes a double quote before the reply is parsed or stored in
            // slugsarray and the fotos rows.
            data = data.replaceAll("'", "\"");
            // The order is reply, mode, rg, which is the order onPostExecute passes to procesarRG.
            String[] datos = {data,params[1],params[0]};

            return datos;

        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(String[] result) {

            // Runs on the UI thread, so procesarRG may open dialogs; volverseerro is false here,
            // so a failed "continuar" lookup falls back to the "vacio" type and goes on to the
            // camera instead of going back to Inicio.
            procesarRG(result[0],result[1],result[2],false);

        }

    }

}
