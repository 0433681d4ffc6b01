/*
 * Home menu screen shown after login. On creation it requests runtime permissions and adds a
 * missing column to the local indexing database. It also clears per-flow flags in the default
 * SharedPreferences, reads the session values stored there and decides which menu buttons are
 * visible, mostly by company id. AsyncTasks query the server on background threads and write the
 * answers back into the same preferences. Every navigation method finishes this activity before
 * starting the next screen. The shared editor `edit` is created in onCreate and reused by most
 * methods, so none of them may run before onCreate has assigned it.
 */
package melrolin.gestaodocumental;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inicio extends AppCompatActivity {

    public ImageButton logout_b, fotos, qr, cajas, chat, fretescomp, documentospessoais, palletsbtn;
    public Button listarcaixas, indexardiretobtn, caixaspegarbtn, auditoriaenderecosbtn, palletsindexarbtn, novaindex;
    public String us_id, em_id, nome, ultimo_usuario, ultima_senha, ultimologin,servidor;
    /**
     * One editor is reused across methods: puts stay pending until some commit call, so pending
     * puts from one method are written by the next commit, even one made from another method.
     */
    public SharedPreferences sp;
    public SharedPreferences.Editor edit;
    public Boolean senhasalva, indexar, samebol, temcandidatos, temfotos;
    public LinearLayout esqerda, direita;
    public SQLiteDatabase db_fotos,db_fotosindexar,db_grupos;
    /**
     * Request code sent with requestPermissions and matched again in onRequestPermissionsResult;
     * both places must use this same constant.
     */
    final int PERMISSION_ALL = 191;
    public TextView subtitulo,loadingtext;
    public ToastGiga mitoast;
    public RelativeLayout loadingly;
    public int procesarcamara;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inicio);
        mitoast = new ToastGiga();
        Gen gen = new Gen();

        servidor = gen.servidornube();

        // All permissions are asked for together: if even one is missing the whole list is
        // requested, including the ones already granted.
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        // Runtime permission prompts exist only from API 23; older releases grant manifest
        // permissions at install time, so nothing is requested there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(this, permissions)){
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_ALL);
            }
        }

        esqerda = (LinearLayout) findViewById(R.id.layoutesq);
        direita = (LinearLayout) findViewById(R.id.layoutdir);
        logout_b = (ImageButton)findViewById(R.id.logout);
        fotos = (ImageButton)findViewById(R.id.fotos);
        qr = (ImageButton)findViewById(R.id.barcodeconinui);
        cajas = (ImageButton)findViewById(R.id.cajas);
        listarcaixas = (Button) findViewById(R.id.listacaixas);
        chat = (ImageButton)findViewById(R.id.mensajes);
        fretescomp = (ImageButton)findViewById(R.id.fretescomp);
        documentospessoais = (ImageButton)findViewById(R.id.documentospessoais);
        palletsbtn = (ImageButton)findViewById(R.id.pallets);
        indexardiretobtn = (Button)findViewById(R.id.indexacaodireta);caixaspegarbtn = (Button)findViewById(R.id.caixaspegar);auditoriaenderecosbtn = (Button)findViewById(R.id.auditarendereco);palletsindexarbtn = (Button)findViewById(R.id.palletsindexar);novaindex = (Button)findViewById(R.id.novaindex);
        // The new indexing button starts hidden and is shown only for company id "8" further down.
        novaindex.setVisibility(View.GONE);
        // The database must be opened here, before verificartabelas reads its schema on the next
        // line.
        db_fotosindexar = new SqlFotosIndexar(this, "fotosindexar", null, 1).getWritableDatabase();
        verificartabelas();

        loadingly = (RelativeLayout)findViewById(R.id.loadinglayout);
        // Making the overlay clickable with a no-op listener lets it consume taps while visible,
        // so buttons under it cannot be pressed during loading.
        loadingly.setClickable(true);
        loadingly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nada(null);
            }
        });
        loadingtext = (TextView) findViewById(R.id.textloading);
        loadingtext.setText("Espere por favor");
        // The overlay stays up until the session check below decides what to do; it is hidden only
        // on the branch with a stored company id.
        loadingly.setVisibility(View.VISIBLE);

        // Defaults before the session is known: only photos, direct indexing and logout are
        // visible; later steps in this method override these.
        cajas.setVisibility(View.GONE);
        chat.setVisibility(View.GONE);
        qr.setVisibility(View.GONE);
        fretescomp.setVisibility(View.GONE);
        fotos.setVisibility(View.VISIBLE);
        documentospessoais.setVisibility(View.GONE);
        palletsbtn.setVisibility(View.GONE);
        indexardiretobtn.setVisibility(View.VISIBLE);
        caixaspegarbtn.setVisibility(View.GONE);
        auditoriaenderecosbtn.setVisibility(View.GONE);
        palletsindexarbtn.setVisibility(View.GONE);
        listarcaixas.setVisibility(View.GONE);
        logout_b.setVisibility(View.VISIBLE);

        logout_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                logout();
            }
        });

        subtitulo = (TextView)findViewById(R.id.subtitulo);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        edit = sp.edit();

        // These flow flags and current slug/qr values are cleared every time the home screen is
        // created, so a flow started from here never begins with values left by an earlier one.
        edit.putBoolean("procesarqr", false);
        edit.putBoolean("camaraprocesar", false);
        edit.putString("slug_actual", "");
        edit.putString("slugsarray", "");
        edit.putBoolean("candidatos", false);
        edit.putBoolean("processarassinatura", false);
        edit.putBoolean("desdegrupos",false);
        edit.putString("em_id_atual", "");

        edit.putString("qr","");
        edit.putString("info","");

        // These reads come from the committed preferences; the pending puts above touch other
        // keys, so the order against commit does not matter here.
        ultimo_usuario = sp.getString("ultimousuario", "");
        ultima_senha = sp.getString("ultimasenha", "");
        senhasalva = sp.getBoolean("salvarsenha", false);

        // commit writes synchronously, so the cleared values are stored before any screen opened
        // from here reads them.
        edit.commit();

        us_id = sp.getString("us_id", "");
        em_id = sp.getString("em_id", "");
        nome = sp.getString("nome", "");
        indexar = sp.getBoolean("indexar", false);
        samebol = sp.getBoolean("same", false);
        ultimologin = sp.getString("ultimologin","");
        temcandidatos = sp.getBoolean("temcandidatos",false);
        temfotos = sp.getBoolean("temfotos",false);

        TextView titulo = (TextView)findViewById(R.id.titulo);
        String empresaatual = sp.getString("empresaatual","");
        // Appending "a" turns the test into a length check: "" gives "a" (1), "X" gives "Xa" (2,
        // fails >2), "AB" gives "ABa" (3, passes), so the title is set only for names of two or
        // more characters.
        if((empresaatual+"a").length()>2){
            titulo.setText("Empresa: "+empresaatual);
        }

        subtitulo.setText(nome);

        // Photos stay hidden until the session is confirmed; their final state is decided by the
        // temfotos check at the end of onCreate.
        fotos.setVisibility(View.GONE);

        // An empty em_id gives "a", length 1, so no stored company means no session and Login is
        // opened. finish() does not return early, so the rest of onCreate still runs on the
        // finishing activity.
        if ((em_id+"a").length()<2)
        {
            voltar();
        }
        else
        {
            loadingly.setVisibility(View.GONE);
            fotos.setVisibility(View.VISIBLE);

            if ((nome+"a").length()<2)
            {
                subtitulo.setText(nome);
            }
            // Runs in the background; its answer only updates the "indexar" preference, so the
            // indexar value read above still reflects the previous answer.
            new verificarindexar().execute(em_id);

            // Company sectors are fetched only for company id "8".
            if (em_id.equals("8"))
            {
                new trazersetores().execute();
            }
        }
        listarcaixas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                listarcaixas();
            }
        });

        // Company "8" gets every button. Companies "186" and "100" keep the defaults set above.
        // Any other company has the listed buttons hidden again.
        if (em_id.equals("8"))
        {
            fotos.setVisibility(View.VISIBLE);
            cajas.setVisibility(View.VISIBLE);
            chat.setVisibility(View.VISIBLE);
            qr.setVisibility(View.VISIBLE);
            fretescomp.setVisibility(View.VISIBLE);
            fotos.setVisibility(View.VISIBLE);
            documentospessoais.setVisibility(View.VISIBLE);
            listarcaixas.setVisibility(View.VISIBLE);
            novaindex.setVisibility(View.VISIBLE);
            palletsbtn.setVisibility(View.VISIBLE);
            indexardiretobtn.setVisibility(View.VISIBLE);

            caixaspegarbtn.setVisibility(View.VISIBLE);

            auditoriaenderecosbtn.setVisibility(View.VISIBLE);
            palletsindexarbtn.setVisibility(View.VISIBLE);
        }else{
            if (em_id.equals("186")||em_id.equals("100"))
            {

            }else{
                cajas.setVisibility(View.GONE);
                chat.setVisibility(View.GONE);
                qr.setVisibility(View.GONE);
                fretescomp.setVisibility(View.GONE);
                auditoriaenderecosbtn.setVisibility(View.GONE);
                documentospessoais.setVisibility(View.GONE);
            }
        }

        // The stored indexing permission can only add the direct indexing button, never remove it.
        if(indexar)
        {
            indexardiretobtn.setVisibility(View.VISIBLE);
        }

        // The loose-documents button, hidden in the layout, is shown only when the login allows it.
        if(sp.getBoolean("avulsos",false))
        {
            findViewById(R.id.documentosavulsos).setVisibility(View.VISIBLE);
        }

        Gen generico = new Gen();

       // This runs after all other visibility rules, so temfotos alone decides the photos button,
       // even for company "8".
       if (!temfotos)
       {
          fotos.setVisibility(View.GONE);
       }else{
           fotos.setVisibility(View.VISIBLE);
       }

       // The stored login timestamp, written by procesarlogin as yyyyMMdd_HHmmss, is passed to
       // datalog; when it returns false the user is told and logged out, which clears the session
       // and opens Login.
       if(!generico.datalog(ultimologin))
       {
            new ToastGiga().mostrar("O login expirou, por favor fazer login novamente",this, 2, 2).show();
            logout();
       }

    }

    /**
     * Returns false at the first permission not granted. Returns true when every one is granted,
     * and also when the context or the list is null, since nothing is then checked.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ALL: {
                // grantResults can be empty when the permission request is interrupted, so the
                // loop runs only when results exist; other request codes fall through the switch
                // with no action.
                if (grantResults.length > 0) {
                    String str = "";
                    for (String per : permissions) {
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            //não permitido, informações adicionais
                            str+="\n"+per;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Asks the server whether the company in params[0] may index from the phone and stores the
     * yes/no answer as the "indexar" preference.
     */
    private class verificarindexar extends AsyncTask<String, Integer, String[]> {

        @Override
        protected String[] doInBackground(String... params) {
            // publishProgress makes onProgressUpdate run on the UI thread; this task's override
            // adds nothing to the default.
            publishProgress(1);
            // All whitespace is stripped and single quotes become double quotes, so a reply such
            // as " 1\n" becomes "1" for the exact comparison in onPostExecute.
            String respuesta = new httpHandler().postnovo(servidor + "/acoes/acoes_operacoes.php",
                    "action",
                    "verificar_indexarcelular",
                    "id_empresa",
                    params[0],
                    "token",
                    "",
                    "tipo",
                    "1",
                    "d",
                    "a",
                    "e",
                    "a",
                    "f",
                    "a",
                    "g",
                    "a",
                    30000).replaceAll("\\s", "").replaceAll("'", "\"");

            return new String[]{respuesta,"nada"};
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String[] result) {

            // Appending "a" keeps the comparison free of a NullPointerException (null becomes
            // "nulla"); only a reply of exactly "1" stores true, anything else, including error
            // text, stores false.
            if ((result[0] + "a").equals("1a")) {
                edit.putBoolean("indexar", true);
            } else {
                edit.putBoolean("indexar", false);
            }
            edit.commit();
        }
    }

    /**
     * Fetches the sector list for the current user and keeps the raw reply in preferences without
     * parsing it.
     */
    private class trazersetores extends AsyncTask<String, Integer, String[]> {

        @Override
        protected String[] doInBackground(String... params) {
            publishProgress(1);
            // Builds the URL from a fresh servidornube() call, the same call that filled the
            // servidor field in onCreate.
            String url = new Gen().servidornube() + "/acoes/acoes_interno.php";
            String respuesta = new httpHandler().postnovo(url,
                    "action",
                    "trazer_setores",
                    "caixa",
                    "",
                    "us_id",
                    us_id,
                    "data",
                    "",
                    "d",
                    "a",
                    "e",
                    "a",
                    "f",
                    "a",
                    "g",
                    "a",
                    1000000).replaceAll("'", "\"");

            return new String[]{respuesta,""};
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // This runs on the UI thread, which is where the loading overlay and its text may be
            // changed.
            loadingtext.setText("Espere por favor, trazendo os setores da empresa");
            loadingly.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String[] result) {


            // Whatever text came back, error replies included, is stored under "setorescaixa" with
            // single quotes already converted to double quotes.
            loadingly.setVisibility(View.GONE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("setorescaixa",result[0]);
            editor.commit();

        }
    }

    /**
     * Returns whether the installed versionCode reaches the given minimum. "0" or "sem" in any
     * case means no minimum and yields true. With installed 15, "12" gives 15>=12, true, and "20"
     * gives false. A non-numeric value such as "1.2" makes Integer.valueOf throw and yields false.
     * If the package info cannot be read, funfo is false and the result is true.
     */
    public Boolean verificarversao(String version)
    {
        String numberVersion="";
        Boolean versaook;
        Boolean funfo = true;
        Boolean isnumber = false;

        try {
            numberVersion = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            funfo = true;
            try {
                Log.e("VERSAO APP",numberVersion);
                Log.e("VERSAO Playstore",version);
            } catch (Exception ex){}
        } catch (Exception e) {
            funfo=false;
        }

        if (version.equals("0")||(version+"a").length()<1 || version.toLowerCase().equals("sem"))
        {

            return true;
        }else{
            isnumber = true;
        }

        if (funfo && isnumber)
        {
            try {
                if (Integer.valueOf(numberVersion)>=Integer.valueOf(version)) {
                    versaook = true;
                    Log.e("Sao iguais","SIM");
                }else
                {
                    versaook = false;
                    Log.e("NAO Sao iguais","SIM");
                }
            } catch (Exception e)
            {
                versaook = false;
                Log.e("NAO Sao iguais","SIM "+ e.toString());
            }
        }else{
            versaook=true;
        }
        return versaook;
    }

    /**
     * Fetches the company's document types for em_id and us_id. It then passes the reply to
     * elegir_slug with trys 1, so an unreadable reply falls back to the cached list.
     */
    private class trazerdocumentos extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... params) {
            publishProgress(1);
            String respuesta = new httpHandler().postnovo(servidor + "/acoes/acoes_interno.php",
                    "action",
                    "trazerdocumentosempresa",
                    "em_id",
                    em_id,
                    "us_id",
                    us_id,
                    "s",
                    "",
                    "se",
                    "",
                    "e",
                    "a",
                    "f",
                    "a",
                    "g",
                    "a",
                    100000);

            respuesta = respuesta.replaceAll("'", "\"");

            return new String[]{respuesta, "nada"};
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            loadingtext.setText("Espere por favor, trazendo informação dos documentos do usuário");
            loadingly.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String[] resultado) {
            loadingly.setVisibility(View.GONE);
            elegir_slug(null, resultado[0],1);
        }
    }

    /**
     * Hides both menu columns, then shows each one only if at least one of its buttons is
     * currently visible. It reads the buttons' state at call time, so it must run after their
     * visibility is final.
     */
    public void verificarmenu()
    {
        esqerda.setVisibility(View.GONE);
        direita.setVisibility(View.GONE);

        if (cajas.getVisibility()==View.VISIBLE||fretescomp.getVisibility()==View.VISIBLE||documentospessoais.getVisibility()==View.VISIBLE){direita.setVisibility(View.VISIBLE);}
        if (qr.getVisibility()==View.VISIBLE||palletsbtn.getVisibility()==View.VISIBLE){direita.setVisibility(View.VISIBLE);}
        if (fotos.getVisibility()==View.VISIBLE||chat.getVisibility()==View.VISIBLE){esqerda.setVisibility(View.VISIBLE);}
    }

    /**
     * Sends params[0] as the user id and params[1] as the token, so execute needs two arguments;
     * the reply is not used in onPostExecute.
     */
    private class guardartoken extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... params) {
            publishProgress(1);
            String respuesta = new httpHandler().postnovo(servidor + "/acoes/acoes_gigaboxup.php",
                    "action",
                    "token",
                    "us_id",
                    params[0],
                    "token",
                    params[1],
                    "tipo",
                    "1",
                    "d",
                    "a",
                    "e",
                    "a",
                    "f",
                    "a",
                    "g",
                    "a",
                    10000);

            respuesta = respuesta.replaceAll("'", "\"");

            return new String[]{respuesta, "nada"};
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String[] resultado) {

        }
    }

    /**
     * Selecting from the table gives a cursor whose column list reveals the schema. getColumnIndex
     * returns -1 when "tiposubslug" is absent, and the ALTER TABLE then adds it. Databases that
     * already have the column are left alone, so repeated starts are harmless. Any failure is only
     * logged.
     */
    public void verificartabelas()
    {
        String queryverificar;
        Cursor cursor;

        queryverificar = "SELECT * FROM fotosindexar";
        cursor = db_fotosindexar.rawQuery(queryverificar,null);

        try {

            int columnexist =   cursor.getColumnIndex("tiposubslug");

            if(columnexist<0) {
                db_fotosindexar.execSQL("ALTER TABLE fotosindexar ADD COLUMN tiposubslug TEXT;");
                Log.e("altero", "fotosindexar");
            }else{
                Log.e("noaltero", "yaexistiafotosindexar");
            }

        } catch (Exception h)
        {
            Log.e("FOTIND", h.toString());
        }


    }

    /**
     * Turns a login reply into session preferences. Text that is not JSON shows an error and
     * restarts this screen. "success" and "data" are both read before success is checked, so a
     * reply without "data" ends in the JSONException handler with the credentials message and no
     * restart.
     */
    public void procesarlogin(String json)
    {
        Integer tamano = json.length();
        Integer success=2;

        JSONObject jalar;
        try {
            jalar = new JSONObject(json);
        } catch (JSONException e) {

            mitoast.mostrar("Erro não é possível se conectar ao servidor, verifique sua conexão a internet, JSON", this, 2, 2).show();
            reiniciar();
            return;
        }

        try {
            success = jalar.getInt("success");
            JSONObject data = jalar.getJSONObject("data");

            if (success==1)
            {
                String us_nome = data.getString("us_nome");
                String us_id = data.getString("us_id");
                String em_id = data.getString("emp_id");
                String em_nome = data.getString("emp_nome");
                Boolean same = jalar.getBoolean("same");
                String slug = jalar.getString("slugsame");
                String slug_same_salvo = jalar.getString("slugsame");
                String us_filtro = data.getString("us_aux");

                // A server value of the literal text "null" or "none" in any case is stored as an
                // empty filter.
                if (us_filtro.toLowerCase().equals("null")||us_filtro.toLowerCase().equals("none"))
                {
                    us_filtro = "";
                }

                String empresas = jalar.getString("empresas");

                Boolean arraysame = false;

                // A comma in the slug list marks several slugs; this is stored as "arraysame".
                if (slug.toLowerCase().contains(",".toLowerCase()))
                {
                    arraysame = true;
                }

                Boolean indexar = jalar.getBoolean("indexar");
                Boolean semcaixa = jalar.getBoolean("semcaixa");
                Boolean avulsos = jalar.getBoolean("avulsos");

                String documentos = jalar.getString("documentos");

                Boolean auditoria = jalar.getBoolean("auditoria");

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("nome", us_nome);
                editor.putString("us_id", us_id);
                editor.putString("us_filtro",us_filtro);
                editor.putString("em_id", em_id);
                editor.putBoolean("indexar", indexar);
                editor.putBoolean("avulsos",avulsos);
                editor.putBoolean("semcaixa", semcaixa);
                editor.putBoolean("same", same);
                editor.putString("slugsame", slug);
                editor.putString("slugsamesalvo", slug_same_salvo);
                editor.putString("empresas", empresas);
                editor.putString("empresaatual", em_nome);
                editor.putBoolean("auditor",auditoria);

                try {
                    Boolean temfotos = jalar.getBoolean("temfotos");
                    Boolean temcandidatos = jalar.getBoolean("temcandidatos");

                    editor.putBoolean("temfotos",temfotos);
                    editor.putBoolean("temcandidatos",temcandidatos);

                }catch (JSONException e)
                {

                }

                editor.putBoolean("arraysame", arraysame);
                editor.putString("documentosdousuario", documentos);
                editor.putBoolean("outraempresa",false);
                // Login time is stored in device local time as yyyyMMdd_HHmmss; onCreate passes it
                // to datalog on every start to decide whether the login has expired.
                editor.putString("ultimologin",new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
                editor.commit();

                String idsmandar = us_nome+" "+us_id +" "+em_id;
            } else{
                // The server's "txt" is read, but the user always sees the fixed wrong-credentials
                // message before the screen restarts.
                String txt = data.getString("txt");
                mitoast.mostrar("Usuário ou senha incorretos", this, 2, 2).show();
                reiniciar();
            }
        } catch (JSONException e) {

            mitoast.mostrar("Erro não é possível se logear no sistema, verifique seu usuário e sua senha", this, 2, 2).show();

        } catch (Error e)
        {
            mitoast.mostrar("Erro não é possível se conectar ao servidor, verifique sua conexão a internet, JSON", this, 2, 2).show();
            reiniciar();
        }
    }

    /**
     * Clears the identity and indexing keys and opens Login. Keys not listed here, such as
     * "ultimologin", are kept.
     */
    public void logout()
    {
        edit.putString("nome", "");
        edit.putString("us_id", "");
        edit.putString("empresaatual", "");
        edit.putString("em_id", "");
        edit.putBoolean("indexar", false);
        edit.putBoolean("same", false);
        edit.commit();
        voltar();
    }

    public void candidatos(View view)
    {
        fotoscandidato(null);
    }

    public void dialogofretes(View view)
    {
        coletas(null);
    }

    public void trazerdocumentosemp(View view)
    {
        new trazerdocumentos().execute();
    }

    /**
     * Builds a non-cancellable dialog with one button per entry of the "documentos" array in data.
     * Each button stores the slug name, the slug, the company id and indexarsemcaixa=true, then
     * closes the dialog. trys limits the fallback: a first parse failure retries once with the
     * cached copy, and a second failure only shows a message. The dialog is shown only when it
     * holds a slug button, so a retry's dialog is the only one on screen.
     */
    public void elegir_slug(View view, String data, int trys)
    {
        final android.app.AlertDialog builder = new android.app.AlertDialog.Builder(this).create();
        final View dialogo_slug = getLayoutInflater().inflate(R.layout.dialgo_slugs, null);

        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setView(dialogo_slug);
        builder.setCancelable(false);

        TextView mensaje = (TextView)dialogo_slug.findViewById(R.id.mensaje);
        Button aceptar = (Button)dialogo_slug.findViewById(R.id.aceptar);
        aceptar.setText("Outro, Novo, Não tenho certeza");

        aceptar.setVisibility(View.GONE);

        try {
            JSONObject jmesssage = new JSONObject(data);
            Boolean booleanenv = jmesssage.getBoolean("success");

            if (booleanenv)
            {
                JSONArray array = jmesssage.getJSONArray("documentos");

                // A successful reply is cached under "documentosdousuario", so a later parse
                // failure on the trys 1 path can reuse it.
                edit.putString("documentosdousuario", data);
                edit.commit();


                String nombreslug;
                String slugslug;
                int i;

                // Captures the company id at the time the dialog is built, for use in every slug
                // button's listener.
                final String fin_em_id = em_id;

                for (i = 0; i < array.length(); i++) {
                    JSONObject catchup = array.getJSONObject(i);

                    nombreslug = catchup.getString("nombre");
                    slugslug = catchup.getString("slug");


                    final Button btn_id_slug = new Button(this);
                    btn_id_slug.setPadding(3, 3, 3, 3);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    btn_id_slug.setLayoutParams(layoutParams);
                    ((LinearLayout.LayoutParams) btn_id_slug.getLayoutParams()).gravity = Gravity.LEFT;
                    // ARGB colour string: semi-transparent white behind each slug button.
                    btn_id_slug.setBackgroundColor(Color.parseColor("#95FFFFFF"));
                    btn_id_slug.setText(nombreslug);

                    final String finalSlugslug = slugslug;
                    final String finalNombreslug = nombreslug;

                    btn_id_slug.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            edit.putString("slug_nome", finalNombreslug);
                            edit.putString("slug_actual", finalSlugslug);
                            edit.putString("em_id_atual", fin_em_id);
                            edit.putBoolean("indexarsemcaixa", true);
                            edit.commit();
                            builder.dismiss();

                        }


                    });
                    ((LinearLayout) dialogo_slug.findViewById(R.id.slugs_mostrar)).addView(btn_id_slug);
                }
            }
        } catch (JSONException e) {

            // An empty or unreadable cache also fails to parse and ends at trys 2, so there is
            // never more than one retry.
            if(trys==1)
            {
                String documentosdefault = sp.getString("documentosdousuario", "");
                Toast.makeText(this, "Erro, não tem conexão a internet. Trazendo ultimos documentos salvos", Toast.LENGTH_LONG).show();
                elegir_slug(null, documentosdefault,2);
            }else{
                Toast.makeText(this, "Erro, não tem conexão a internet nem arquivos salvos", Toast.LENGTH_LONG).show();
            }
        }

        // The accept button was hidden above; if shown, it would store the "vacio" marker for both
        // slug keys instead of a real slug.
        aceptar.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Inicio.this);
                SharedPreferences.Editor editor = sp.edit();

                editor.putString("slug_actual", "vacio");
                editor.putString("slug_nome", "vacio");
                editor.commit();
                builder.dismiss();
            }
        });

        if (((LinearLayout) dialogo_slug.findViewById(R.id.slugs_mostrar)).getChildCount() > 0) builder.show();

    }

    /**
     * Navigation pattern used by every screen method here: finish() only schedules closing, so
     * startActivity still runs, and this activity leaves the back stack, so Back on the next
     * screen does not return here.
     */
    public void coletas(View view)
    {
        Intent i = new Intent(this, Coletas.class);
        finish();
        startActivity(i);
    }

    public void palletsindexar(View view)
    {
        Intent i = new Intent(this, PalletsIndexar.class);
        finish();
        startActivity(i);
    }

    public void fretescomp(View view)
    {
        Intent i = new Intent(this, Fretecomprobante.class);
        finish();
        startActivity(i);
    }

    public void docpessoais(View view)
    {
        Intent i = new Intent(this, DocumentosPessoais.class);
        finish();
        startActivity(i);
    }

    public void mensajes(View view)
    {
        Intent i = new Intent(this, Chat.class);
        finish();
        startActivity(i);

    }

    /**
     * Clears candidate, QR and no-box indexing flags so the photo screen starts in plain photo
     * mode.
     */
    public void fotos(View view)
    {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean("candidatos",false);
        editor.putBoolean("procesarqr", false);
        editor.putBoolean("indexarsemcaixa",false);
        editor.putString("qrcandidato","");
        editor.commit();

        Intent i = new Intent(this, Fotos.class);
        finish();
        startActivity(i);
    }

    /**
     * The "semcaixa" preference picks the values stored before opening Barcode: seguir 7 with
     * procesarrg true, or seguir 3 with procesarrg false. Both branches set candidatos and clear
     * qrcandidato.
     */
    public void fotoscandidato(View view)
    {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();

        Boolean semcaixa = sp.getBoolean("semcaixa", false);

        if (semcaixa)
        {
            editor.putInt("seguir",7);
            editor.putBoolean("procesarrg",true);
            editor.putBoolean("candidatos",true);
            editor.putString("qrcandidato","");
            editor.commit();

            Intent i = new Intent(this, Barcode.class);
            finish();
            startActivity(i);
        }else{
            editor.putInt("seguir",3);
            editor.putBoolean("procesarrg",false);
            editor.putBoolean("candidatos",true);
            editor.putString("qrcandidato","");
            editor.commit();

            Intent i = new Intent(this, Barcode.class);
            finish();
            startActivity(i);
        }

    }

    /**
     * Resets the grouping flags and the indexing counters to 0 so the one-group photo screen
     * starts a fresh batch.
     */
    public void indexardireto(View view)
    {

        edit.putBoolean("procesarrg", false);
        edit.putBoolean("candidatos",false);
        edit.putBoolean("umgrupo",false);
        edit.putString("qrcandidato","");
        edit.putBoolean("mesmacaixa",false);
        edit.putInt("totalindexar",0);
        edit.putInt("posicaofotoindexar",0);
        edit.commit();

        Intent i = new Intent(this, FotosUnGrupo.class);
        finish();
        startActivity(i);
    }

    public void novaindex(View view)
    {
        Intent i = new Intent(this, NovaIndex.class);
        finish();
        startActivity(i);
    }

    /**
     * Does nothing unless the "indexar" preference is true. With "semcaixa" the user chooses in a
     * dialog; otherwise BarcodeGrupos opens directly.
     */
    public void indexardiretoantigo(View view)
    {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();

        Boolean indexarnovo = sp.getBoolean("indexar", false);

        if (indexarnovo)
        {
            Boolean semcaixa = sp.getBoolean("semcaixa", false);
            if (semcaixa)
            {

                AlertDialog.Builder alertDialog;

                // The Material alert theme exists only from API 21 (Lollipop); older releases use
                // the default dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(
                            Inicio.this,
                            android.R.style.Theme_Material_Dialog_Alert);
                }
                else
                {
                    alertDialog = new AlertDialog.Builder(Inicio.this);
                }
                alertDialog.setTitle("Escolher se tem caixa");
                alertDialog.setMessage("Escolher se o documento vai dentro de uma caixa.\nAtenção se não tem caixa não poderá ser achado o físico no futuro.");
                alertDialog.setPositiveButton("Tem Caixa",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                BarcodeGrupos();
                            }
                        });
                // Tapping this button only closes the dialog; no preference is changed and no
                // screen is opened.
                alertDialog.setNegativeButton("INDEXAR SEM CAIXA",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);


                alertDialog.show();

            }
            else {
                BarcodeGrupos();
            }

        }
    }

    /**
     * Stores seguir 8 and clears the candidate flags and QR value before opening Barcode for group
     * indexing.
     */
    public void BarcodeGrupos()
    {
        edit.putInt("seguir",8);
        edit.putBoolean("procesarrg",false);
        edit.putBoolean("candidatos",false);
        edit.putString("qrcandidato","");
        edit.commit();

        Intent i = new Intent(this, Barcode.class);
        finish();
        startActivity(i);
    }

    /**
     * Clears the current pallet so the pallets screen starts empty.
     */
    public void pallets(View view)
    {
        edit.putString("pallet","");
        edit.commit();
        Intent i = new Intent(this, Pallets.class);
        finish();
        startActivity(i);
    }

    public void caixaspegar(View view)
    {
        Intent i = new Intent(this, CaixasPegar.class);
        finish();
        startActivity(i);

    }

    /**
     * Resets the photo count to 0 before opening the Same screen.
     */
    public void sameabrir(View view)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("numerodefotos",0);
        editor.commit();

        Intent i = new Intent(this, Same.class);
        finish();
        startActivity(i);
    }

    public void cajas(View view)
    {
        Intent i = new Intent(this, Cajas.class);
        finish();
        startActivity(i);
    }

    public void documentosavulsos(View view)
    {
        Intent i = new Intent(this, DocumentosAvulsos.class);
        finish();
        startActivity(i);
    }

    public void auditoriaenderecos(View view)
    {
        Intent i = new Intent(this, AuditoriaEnredecos.class);
        finish();
        startActivity(i);
    }

    public void barcodecontinuo(View view)
    {
        Intent i = new Intent(this, BarcodeSeguido.class);
        finish();
        startActivity(i);
    }

    public void listarcaixas()
    {

        Intent i = new Intent(this, ListaCaixas.class);
        finish();
        startActivity(i);
    }

    public void voltar() {
        Intent i = new Intent(this, Login.class);
        finish();
        startActivity(i);
    }

    /**
     * Recreates this activity, so onCreate runs again and rereads every preference.
     */
    public void reiniciar() {
        Intent i = new Intent(this, Inicio.class);
        finish();
        startActivity(i);
    }

    /**
     * No-op click target that lets the loading overlay swallow taps.
     */
    public void nada(View v){
    }


    /**
     * Finishes directly; since Android 12 the default Back handling for a root activity moves the
     * task to the back instead of finishing it.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

}
