/*
 * Builds a pallet of boxes in the local SQLite table palletimportar and sends it to the server.
 * Each box code is scanned or typed, looked up on the server for its company, confirmed in a
 * dialog and inserted, up to maximocaixa rows; the on-screen list is always rebuilt from the
 * table. QR scanning happens in the Barcode activity: this activity finishes itself and is started
 * again afterwards, and the flags and values left in default SharedPreferences (procesarqr,
 * endereco, umacaixa, qr, jsonenviar, meurgindexar) tell onCreate which step to resume. Closing
 * the pallet turns all rows into JSON and asks for an address, and the criarpallet task posts
 * both; on success the rows are deleted and the activity restarts. Each network call runs in an
 * AsyncTask whose onPostExecute passes the raw response to a processing method on the UI thread.
 */
package melrolin.gestaodocumental;

import android.app.AlertDialog;
import android.content.ContentValues;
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
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no pallet state in memory between restarts: the table and the preferences hold everything,
 * so each finish/startActivity cycle can rebuild the screen from them.
 */
public class PalletsIndexar extends AppCompatActivity {

    public ImageButton fotos,subircaja_btn;
    public TextView loadingtext;
    public String us_id;
    public String em_id;
    public SharedPreferences.Editor edit;
    public String pallet;
    public ToastGiga mitoast;
    public SharedPreferences sp;
    public RelativeLayout loadingly;
    public TextView titulo;
    public String servidor;

    /**
     * Backing list shared with mAdapter; every refresh clears it, refills it and then calls
     * notifyDataSetChanged on the adapter.
     */
    private List<FotosConfig> fotosConfigList = new ArrayList<>();
    private FotosAdaptador mAdapter;
    private RecyclerView recyclerView;
    /**
     * Capacity checked in escreverdb, and reaching exactly this count shows the close-pallet
     * button in atualizartabela; the toast in escreverdb states the number 24 in its own text.
     */
    public int maximocaixa = 24;
    public Boolean procesarqr;

    /**
     * Writable handle opened once in onCreate; every query and delete below runs on the UI thread
     * through it.
     */
    public SQLiteDatabase db_dados;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fotos);
        // Shared Preferences

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        //Toast
        mitoast = new ToastGiga();

        // Shared editor; commit() writes synchronously, so the values are stored before any
        // following finish()/startActivity hands control to another activity.
        edit = sp.edit();

        //Abrir banco de dados
        SqlPalletIndexar dados = new SqlPalletIndexar(this, "palletimportar", null, 1);
        // Later reads use column positions: 0 is id, 1 the box code (gdoc) and 2 the company, so
        // changing the table's column order would change what those reads return.
        db_dados = dados.getWritableDatabase();

        //Get Info from user
        us_id = sp.getString("us_id", "");
        // us_id is sent with every POST made by the inner tasks.
        em_id = sp.getString("em_id","");

        //buttons
        fotos = (ImageButton) findViewById(R.id.sacarfotos);

        // Context.getDrawable(int) exists only from API 21, so older devices go through the
        // Resources call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fotos.setImageDrawable(this.getDrawable(R.drawable.qr_small_blanco));
        }else{
            fotos.setImageDrawable(this.getResources().getDrawable(R.drawable.qr_small_blanco));
        }

        fotos.setVisibility(View.VISIBLE);
        fotos.setContentDescription("Ler RG");
        // A tap opens the scanner with continuo and umacaixa both true, so on return onCreate
        // treats the scanned text as one box code.
        fotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                escanerqr(true,true);
            }
        });

        // A long press is the manual alternative to scanning: the box code is typed into a dialog
        // instead.
        fotos.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                escribirrg();
                return true;
            }
        });
        subircaja_btn = (ImageButton) findViewById(R.id.subircaja);
        // Stays hidden until atualizartabela counts exactly maximocaixa rows.
        subircaja_btn.setVisibility(View.GONE);
        subircaja_btn.setContentDescription("Fechar pallet");
        subircaja_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Teste","Fechar pallet");
                fecharpallet();
            }
        });


        // Base URL used by trazer_infocaixa, criarpallet and trazerenderecos to build the endpoint
        // path.
        servidor = new Gen().servidornube();
        //titulo
        titulo = (TextView) findViewById(R.id.titulo);
        titulo.setText("Escolher o endereco");

        //Loading
        loadingly = (RelativeLayout) findViewById(R.id.loadinglayout);
        // A clickable overlay takes every tap while it is visible, so the controls under it cannot
        // start a second action during a request.
        loadingly.setClickable(true);
        loadingly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nada(null);
            }

        });

        loadingtext = (TextView) findViewById(R.id.textloading);

        // Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);


        mAdapter = new FotosAdaptador(this, fotosConfigList);

        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new FotosDividerDiseno(this, LinearLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);


        // Short taps do nothing; only a long press acts on a row.
        recyclerView.addOnItemTouchListener(new FotosRecylcerTouch(getApplicationContext(), recyclerView, new FotosRecylcerTouch.ClickListener() {
            @Override
            public void onClick(View view, int position) {
            }

            @Override
            public void onLongClick(View view, int position) {
                // The item's title is passed to eliminiarrg as the box code, so it has to match
                // the gdoc value stored in the table for the delete to find the row.
                FotosConfig fcl = fotosConfigList.get(position);
                String year = fcl.getYear();
                String title = fcl.getTitle();
                String photourl = fcl.getPhoto();
                String infoBorrar = "IdBorrar " + year + " _RG: " + title + " _" + photourl;
                loadingtext.setText("Tirando a caixa do Pallet");
                loadingly.setVisibility(View.VISIBLE);
                Log.e("InfoBorrar", infoBorrar);
                Log.e("RESPOSTA RG ", title);
                eliminiarrg(title);
            }
        }));

        // A local of the same name as the field; the resume decision below reads only the stored
        // preferences.
        Boolean procesarqr = sp.getBoolean("procesarqr",false);
        Boolean endereco = sp.getBoolean("endereco",false);

        // procesarqr is set before returning from a scan or an audit restart, and each branch
        // clears it before acting so that a later restart does not repeat the same step.
        if(procesarqr){

           String qrfromscan = sp.getString("qr","");

           if(endereco){
               // When the endereco flag is set, the scanned text is the pallet address: the JSON
               // saved by qrendereco and the scanned text reopen the address dialog with the field
               // already filled.
               edit.putBoolean("procesarqr",false);
               edit.commit();
              String json_depositar = sp.getString("jsonenviar","");
              enderecomanual(json_depositar,qrfromscan);

           }else{

               // umacaixa true (set by escanerqr(true,true)) means the scan was a box code; it is
               // saved under meurgindexar because escreverdb reads it from there after the server
               // round trip.
               if(sp.getBoolean("umacaixa",false)){
                   edit.putString("meurgindexar",qrfromscan);
                   edit.putBoolean("procesarqr",false);
                   edit.commit();
                   trazer_infocaixa c = new trazer_infocaixa();
                   c.execute(qrfromscan);
               }else {
                   edit.putBoolean("procesarqr", false);
                   edit.commit();
                   // Otherwise the scanned text is parsed as a shelf address.
                   procesarqrendereco(qrfromscan);
               }
           }

    }else{

                // Only a normal start draws the table; the resume branches leave the list empty
                // until a later step calls atualizartabela.
                atualizartabela();
        }
    }
    /**
     * Serialises every row into one JSON object and opens the address dialog with an empty
     * address. With two rows the result is {"success":true,"caixas":[{"rg":…,"empresa":…},{…}]};
     * if any put fails, success becomes false but the other rows are still included.
     */
    public void fecharpallet(){

        loadingtext.setText("Criando pallet");
        loadingly.setVisibility(View.VISIBLE);

        // The same id>'0' filter is used by every method that needs all rows of the pallet.
        Cursor cursor = db_dados.rawQuery("SELECT * FROM palletimportar WHERE id>'0'", null);
        JSONObject jobj = new JSONObject();
        JSONArray vectorcajas = new JSONArray();
        Boolean algotiro = true;

        try{

            while (cursor.moveToNext()) {

                JSONObject jo = new JSONObject();
                String rg = cursor.getString(1);
                String empresa = cursor.getString(2);

                try {
                    jo.put("rg", rg);
                    jo.put("empresa",empresa);
                    vectorcajas.put(jo);
                } catch (Exception e) {
                    Log.e("EX", e.toString());
                    algotiro = false;
                }
            }

            try {
                jobj.put("success", algotiro);
                jobj.put("caixas", vectorcajas);
                Log.e("JSON FINAL ", jobj.toString());
                enderecomanual(jobj.toString(),"");
            } catch (Exception e) {

                Log.e("EX", e.toString());
            }
        }catch (UnknownError erro){
            Log.e("ERROR al borrar",String.valueOf(erro));

        }

        // The dialog does not block, so the overlay is hidden right after it is shown and the
        // request itself shows it again.
        loadingly.setVisibility(View.GONE);

    }

    /**
     * Asks for the pallet address. jsonenviar is passed on unchanged, either to the criarpallet
     * task or, through preferences, across a QR scan and back.
     */
    public void enderecomanual(final String jsonenviar, final String endereco){

        final AlertDialog mydialog = new AlertDialog.Builder(PalletsIndexar.this).create();
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialogo_aceptar, null);

        //window background & view
        mydialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mydialog.setView(convertView);
        mydialog.setCancelable(false);


        TextView titulo = (TextView) convertView.findViewById(R.id.titulo);
        titulo.setText("Escrever o endereço do Pallet");
        EditText usuario = (EditText) convertView.findViewById(R.id.usuario);
        usuario.setHint("Endereço");
        // Adding "a" turns the check into "at least two characters": "" gives length 1, "B" gives
        // 2 and is not filled in, "B5" gives 3 and is.
        if((endereco+"a").length()>2){
            usuario.setText(endereco);
        }
        EditText senha = (EditText) convertView.findViewById(R.id.senha);
        senha.setVisibility(View.GONE);

        TextView message = (TextView) convertView.findViewById(R.id.mensaje);
        message.setText("Por favor escreva o Endereco do pallet");

        Button aceptar = (Button) convertView.findViewById(R.id.aceptar);
        Button cancelar = (Button) convertView.findViewById(R.id.cancelar);

        // The dialog is dismissed before leaving because the activity is finished; the JSON
        // survives only through the preference written in qrendereco.
        ImageButton qrbtn = (ImageButton) convertView.findViewById(R.id.qrbtn);
        qrbtn.setVisibility(View.VISIBLE);
        qrbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mydialog.dismiss();
                qrendereco(jsonenviar);
            }
        });

        cancelar.setText("Cancelar Operação");
        aceptar.setText("Confirmar");
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismissed before validation, so input that is too short closes the dialog and
                // sends nothing.
                mydialog.dismiss();

                String actual = usuario.getText().toString() + "a";
                // Needs at least three typed characters: "A5" plus "a" has length 3, which is not
                // greater than 3.
                if (actual.length() > 3) {

                    String endereco = usuario.getText().toString();

                    criarpallet queyr = new criarpallet();
                    // The task reads the JSON as params[0] and the address as params[1].
                    queyr.execute(jsonenviar, endereco);

                }

            }

        });

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mydialog.dismiss();
            }
        });


        mydialog.show();


        
    }
    /**
     * Stores the pallet JSON and sets seguir to 12 with both scan flags false before switching to
     * the scanner; this activity ends, so every value it needs on return has to be in preferences.
     */
    public void qrendereco(String jonenviar){


        edit.putString("jsonenviar",jonenviar);
        edit.putInt("seguir",12);
        edit.putBoolean("procesarrg",false);
        edit.putBoolean("umacaixa",false);
        edit.putBoolean("continuo",false);
        edit.commit();
        Intent intent = new Intent(PalletsIndexar.this, Barcode.class);
        finish();
        startActivity(intent);



    }
    /**
     * Deletes the local rows only when the response parses and "success" is true; a parse error
     * leaves apagar false, so the rows stay and the pallet can be sent again.
     */
    public void processarcriarpallet(String respuesta){
        Boolean apagar = false;
        try{
            JSONObject jdicobj = new JSONObject(respuesta);

            apagar = jdicobj.getBoolean("success");

        }catch (Exception e) {
            Log.e("JSONEERRO", e.toString());

        }

        if(apagar){
            mitoast.mostrar("Pallet Criado com successo",this,2,1).show();
            Log.e("APAGAR","SIM");
            apagarpallet();
        }else{
            mitoast.mostrar("Pallet NÃO Criado",this,2,1).show();
            Log.e("APAGAR","NÃO");
        }
    }

    /**
     * Deletes rows one id at a time, then restarts the activity so that the new instance draws the
     * now empty table.
     */
    public void apagarpallet(){

        Cursor cursor = db_dados.rawQuery("SELECT * FROM palletimportar WHERE id>'0'",null);
        try{
            while (cursor.moveToNext()) {

                String id = cursor.getString(0);
                // The id comes from this table's own cursor and is quoted into the where clause.
                String ids = "id ='"+id+"'";
                db_dados.delete("palletimportar",ids,null);
              
            }
        }catch (Exception e){
            Log.e("ERROR Apagar", e.toString());
        }
        reiniciar();

    }
    /**
     * Manual box-code entry; a code shorter than three characters closes the dialog without a
     * lookup.
     */
    public void escribirrg(){


        final AlertDialog mydialog = new AlertDialog.Builder(PalletsIndexar.this).create();
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialogo_aceptar, null);

        //window background & view
        mydialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mydialog.setView(convertView);
        mydialog.setCancelable(false);


        TextView titulo = (TextView) convertView.findViewById(R.id.titulo);
        titulo.setText("Escrever o rg da caixa");
        EditText usuario = (EditText) convertView.findViewById(R.id.usuario);
        usuario.setHint("RG do GEDOC");

        EditText senha = (EditText) convertView.findViewById(R.id.senha);
        senha.setVisibility(View.GONE);

        TextView message = (TextView) convertView.findViewById(R.id.mensaje);
        message.setText("Por favor escreva o RG do GEDOC da caixa");

        Button aceptar = (Button) convertView.findViewById(R.id.aceptar);
        Button cancelar = (Button) convertView.findViewById(R.id.cancelar);

        cancelar.setText("Cancelar Operação");
        aceptar.setText("Confirmar");
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mydialog.dismiss();

                String actual = usuario.getText().toString() + "a";
                if (actual.length() > 3) {

                    String rg = usuario.getText().toString();
                    // Saved before the lookup because escreverdb reads the code from preferences,
                    // not from a parameter.
                    edit.putString("meurgindexar",rg);
                    edit.commit();
                    trazer_infocaixa queyr = new trazer_infocaixa();
                    queyr.execute(rg);

                }

            }

        });

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mydialog.dismiss();
            }
        });


        mydialog.show();
    }

    /**
     * The LIMIT 1 query only checks that the code exists; the delete removes every row with that
     * gdoc, and the table is redrawn only when a row was found.
     */
    public void eliminiarrg(String rg){
        Cursor cursor = db_dados.rawQuery("SELECT * FROM palletimportar WHERE gdoc=? LIMIT 1",new String[]{String.valueOf(rg)});
        try{
            while (cursor.moveToNext()) {

                db_dados.delete("palletimportar","gdoc =?",new String[]{String.valueOf(rg)});
                atualizartabela();

            }
        }catch (UnknownError e){
        }
        // Hides the overlay shown by the long-press handler, whether a row was deleted or not.
        loadingly.setVisibility(View.GONE);


    }
    /**
     * Counts all rows through the cursor; a query error is logged and counted as 0.
     */
    public int numerodecajas(){
        int resposta;
        try{
            Cursor cursor = db_dados.rawQuery("SELECT * FROM palletimportar WHERE id>'0'",null);
            resposta = cursor.getCount();
        }catch (Exception e){
            Log.e("Error",e.toString());
            resposta = 0;
        }

        return resposta;
    }
    /**
     * Returns how many rows hold this code; on a query error it returns 0, which escreverdb treats
     * as "not yet loaded".
     */
    public int existerg(String rg){
        int resposta = 0;

        try{
            Cursor cursor = db_dados.rawQuery("SELECT * FROM palletimportar WHERE gdoc=?",new String[]{String.valueOf(rg)});
            resposta = cursor.getCount();
        }catch (Exception e){
            Log.e("Error",e.toString());

        }

        return resposta;
    }
    /**
     * The company is prefilled only when the response parses and "success" is true; any other
     * response leaves the field empty for the user to type, and the lookup never blocks the
     * insert.
     */
    public void procesarinfocaixa(String resposta){
        String empresa = "";
        try{

            JSONObject jobj = new JSONObject(resposta);
            Boolean success = jobj.getBoolean("success");

            if(success){

                empresa = jobj.getString("empresa");

            }

        }catch (Exception e){

        }



        final AlertDialog mydialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = this.getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialogo_aceptar, null);

        //window background & view
        mydialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mydialog.setView(convertView);
        mydialog.setCancelable(false);


        TextView titulo = (TextView) convertView.findViewById(R.id.titulo);
        titulo.setText("Escrever a empresa da caixa");
        EditText usuario = (EditText) convertView.findViewById(R.id.usuario);
        usuario.setHint("Empresa do gdoc");
        usuario.setText(empresa);

        EditText senha = (EditText) convertView.findViewById(R.id.senha);
        senha.setVisibility(View.GONE);

        TextView message = (TextView) convertView.findViewById(R.id.mensaje);
        message.setText("Por favor escreva a empresa da caixa do gdoc para importar no sistema");

        Button aceptar = (Button) convertView.findViewById(R.id.aceptar);
        Button cancelar = (Button) convertView.findViewById(R.id.cancelar);

        cancelar.setText("Cancelar Operação");
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mydialog.dismiss();
            }
        });
        aceptar.setText("Confirmar");
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mydialog.dismiss();

                String actual = usuario.getText().toString() + "a";
                // As in the other dialogs, a company of fewer than three characters is dropped
                // silently.
                if (actual.length() > 3) {

                    String empresa = usuario.getText().toString();

                    escreverdb(empresa);

                }

            }

        });
        mydialog.show();

    }

    /**
     * The duplicate check comes before the capacity check, so a repeated code on a full pallet
     * gets the "already loaded" message. The table is redrawn in every case, including when
     * nothing was inserted.
     */
    public void escreverdb(String informacion){
        String rg = sp.getString("meurgindexar","");
        Log.e("ESCREVERDB",">"+rg+"<");

        int existe = existerg(rg);
        Log.e("Existe "+rg,String.valueOf(existe));

        if(existe<1) {
            // With 23 rows a new code is inserted and becomes the 24th; with 24 rows it is
            // refused.
            if(numerodecajas()<maximocaixa) {
                ContentValues valores = new ContentValues();
                valores.put("gdoc", rg);
                valores.put("empresa", informacion);
                valores.put("comentario", "");
                valores.put("letra","");
                valores.put("altura","");

                db_dados.insert("palletimportar", null, valores);
            }else{
                mitoast.mostrar("O pallet ja tem 24 caixas", this, 2, 2).show();

            }

        }else{
            mitoast.mostrar("A caixa "+rg+" ja foi carregada neste pallet", this, 2, 2).show();
        }
        atualizartabela();
    }

    /**
     * Rebuilds the list from the table. Each row becomes FotosConfig(code, company, 1-based
     * position, "3"); the close button is made visible only on an exact match with maximocaixa and
     * is not hidden again here.
     */
    public void atualizartabela(){
        limparlista();
        int escan = numerodecajas();
        if(escan==maximocaixa){
            subircaja_btn.setVisibility(View.VISIBLE);
        }
        String caixas = "Caixas no pallet: "+String.valueOf(escan);

        titulo.setText(caixas);

        // Rows are added in the order the cursor returns them, and the position shown is the loop
        // counter, not the row id.
        Cursor cursor = db_dados.rawQuery("SELECT * FROM palletimportar WHERE id>'0'", null);

        int contador = 0;
        try {
            while (cursor.moveToNext()) {

                String rg = cursor.getString(1);
                String empresa = cursor.getString(2);

                String infolinha = "RG: " + rg +" Infolinha: "+empresa;
                Log.e("INFOLINHA", infolinha);

                FotosConfig item = new FotosConfig(rg, empresa, String.valueOf(contador + 1), "3");

                fotosConfigList.add(item);

                Log.e("RG " + String.valueOf(contador), rg);
                contador++;
            }
        }catch (Exception e){
            Log.e("ERROR ATUALIZAR", e.toString());
        }

        mAdapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);

    }

    /**
     * Dialog for a shelf address typed in two fields built in code: letra holds up to 4 characters
     * and altura up to 2 digits. Confirm needs a non-empty altura and a letra of at least two
     * characters, then stores both under alturasalva and letrasalva.
     */
    public void escribirendereco(){

        final AlertDialog mydialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = this.getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialgo_slugs, null);

        //window background & view
        mydialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mydialog.setView(convertView);
        mydialog.setCancelable(false);

        TextView titulo2 = (TextView) convertView.findViewById(R.id.mensaje);
        Button aceptar = (Button) convertView.findViewById(R.id.aceptar);
        Button qrendereco = (Button) convertView.findViewById(R.id.atualizar);
        qrendereco.setVisibility(View.VISIBLE);
        qrendereco.setText("Escanear QR");

        aceptar.setText("Procurar");

        final EditText letra = new EditText(this);
        InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imgr.showSoftInput(letra, InputMethodManager.SHOW_IMPLICIT);
        letra.setFocusable(true);
        letra.requestFocus();
        letra.setAllCaps(true);

        // The window's soft-input mode asks for the keyboard when the dialog gets focus.
        mydialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        letra.setMaxLines(1);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(4);
        letra.setFilters(filterArray);

        letra.setPadding(5, 5, 5, 5);

        LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        letra.setLayoutParams(param3);
        letra.setAllCaps(true);


        // getLayoutParams returns the object set just above, so the margins and gravity change the
        // view's own parameters.
        LinearLayout.LayoutParams slidermargens = (LinearLayout.LayoutParams) letra.getLayoutParams();

        slidermargens.setMargins(5, 5, 5, 5);
        slidermargens.gravity = Gravity.LEFT;

        letra.setBackgroundColor(Color.parseColor("#95FFFFFF"));
        letra.setHint("Letra da prateleira Exe: A5 ou B12");

        final EditText altura = new EditText(this);
        altura.setMaxLines(1);

        InputFilter[] filterArray2 = new InputFilter[1];
        filterArray2[0] = new InputFilter.LengthFilter(2);
        altura.setFilters(filterArray2);

        altura.setPadding(5, 5, 5, 5);

        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        altura.setLayoutParams(param2);

        LinearLayout.LayoutParams altura2 = (LinearLayout.LayoutParams) altura.getLayoutParams();
        altura2.setMargins(5, 5, 5, 5);

        altura2.gravity = Gravity.LEFT;

        altura.setBackgroundColor(Color.parseColor("#95FFFFFF"));
        altura.setHint("Altura de 1 até 15");
        altura.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout lnr = (LinearLayout) convertView.findViewById(R.id.slugs_mostrar);
        lnr.addView(letra);
        lnr.addView(altura);

        qrendereco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanning from here uses continuo and umacaixa false, so onCreate will pass the
                // code to procesarqrendereco.
                escanerqr(false,false);


            }
        });

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String infoletra = letra.getText().toString();
                String infoaltura = altura.getText().toString();
                // (x+"a").length()>1 means x is not empty; >2 means x has at least two characters.
                if ((infoaltura + "a").length() > 1 && (infoletra + "a").length() > 2) {


                    loadingtext.setText("Procurando informações do endereço");
                    loadingly.setVisibility(View.VISIBLE);
                    mydialog.dismiss();

                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("alturasalva",infoaltura);
                    editor.putString("letrasalva",infoletra);
                    editor.commit();


                }
            }
        });
        mydialog.show();
    }

    /**
     * Writes seguir 11 and both scan flags for the Barcode activity, then finishes this one;
     * onCreate of a new instance reads the result from preferences.
     */
    public void escanerqr(Boolean continuo,Boolean umacaixa){
        SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp2.edit();
        edit.putInt("seguir", 11);
        edit.putBoolean("procesarrg",false);
        edit.putBoolean("umacaixa",umacaixa);
        edit.putBoolean("continuo",continuo);

        edit.commit();
        Intent intent = new Intent(PalletsIndexar.this, Barcode.class);
        finish();
        startActivity(intent);

    }
    /**
     * Parses a scanned address of at least eight characters into a shelf label and a level, then
     * clears the list and calls the no-argument criarpallet method. Input shorter than two
     * characters skips parsing and reads the saved values instead.
     */
    public void procesarqrendereco(String qr){



        String alturapegar = "";
        String letrapegar = "";

        Log.e("STRING",">"+qr+"<");
        if((qr+"a").length()>2){
            try{
            // A leading "0" means the label is characters 1 to 3: "0B12-048" gives "B12", which
            // has no "00" and a non-zero second character, so it stays "B12".
            String prim = qr.substring(0,1);
            String segu = qr.substring(2,3);
            String ter = "";
            if(prim.equals("0")){
                ter = qr.substring(1,4);
            }else{
                ter = qr;
            }

            // With "0B05-049" the label is "B05"; it has no "00", its second character is "0", so
            // every "0" is removed and it becomes "B5".
            if(ter.contains("00")){
                ter = ter.replace("00","0");
            }else{
                Log.e("LetraParcial",ter);
                String primerNumero = ter.substring(1,2);
                Log.e("PrimerNumero",primerNumero);

                if(primerNumero.equals("0")){
                    String pri = primerNumero;
                    ter = ter.replace("0","");
                    Log.e("PrimEsCero", ter+"\n"+pri);


                }else{
                    Log.e("PrimNOEsCero",primerNumero);
                }

            }


        letrapegar = ter;
            Log.e("Letra",">"+letrapegar+"<"+segu);
            // Characters 5 to 7 are read as a number and divided by 24, rounded up: "048" gives
            // 48/24 = 2 and "049" gives ceil(2.04) = 3.
            String dsc = qr.substring(5,8);
            Log.e("Numero",">"+dsc+"<");
            Integer numerorecebido = Integer.valueOf(dsc);
            Integer divisor = 24;
            int responde = (int) Math.ceil((double) numerorecebido/ (double) divisor);
            alturapegar =  String.valueOf(responde);
            Log.e("PISO ",String.valueOf(responde));
            }catch(RuntimeException e){
                // A code shorter than 8 characters, or without digits at 5 to 7, is no address.
                mitoast.mostrar("Erro, o endereço não existe, tente novamente",this,2,2).show();
                return;
            }
        }else{
            String alturasalva = sp.getString("alturasalva","");
            String letrasalva = sp.getString("letrasalva","");

        }
        limparlista();
        criarpallet();
    }
    public void criarpallet(){
        Log.e("CRIARPALLET","Abrió");

    }

    /**
     * Empties the list and tells the adapter before any refill, so the rows shown never mix old
     * and new items.
     */
    public void limparlista(){
        fotosConfigList.clear();
        mAdapter.notifyDataSetChanged();


    }

 /**
  * Adds one item per entry of "info". An entry counts as audited only when its "auditada" object
  * has "success" true and "status" 1; if that object is missing or malformed, the inner catch
  * marks it not audited.
  */
 public void procesarinfoendereco(String respuesta){

     Log.e("RespostaPall", respuesta);

     String rg = "";
     try {

         JSONObject jobj = new JSONObject(respuesta);
         Boolean sucess = jobj.getBoolean("success");
         if (sucess) {

             JSONArray vectorcajas = jobj.getJSONArray("info");

             titulo.setText("Caixas no endereço");

             // The list is not cleared here; if a later entry lacks a required key, the
             // JSONException shows the error toast and the entries already added stay on screen.
             for (int i = 0; i < vectorcajas.length(); i++) {
                 JSONObject jo = vectorcajas.getJSONObject(i);
                  rg = jo.getString("RG");
                 String endereco = jo.getString("endereco");
                 String data = jo.getString("data");
                 String usuario = jo.getString("nome");

                 Boolean auditada = true;

                 String exec = String.valueOf(jo.getBoolean("success"));

                 try {

                     JSONObject jauditada = jo.getJSONObject("auditada");
                     Boolean success2 = jauditada.getBoolean("success");
                     if(success2 ){
                         Integer status = jauditada.getInt("status");

                         if(status==1){
                             auditada = true;
                         }else{
                             auditada = false;
                         }

                     }else{
                         auditada = false;
                     }

                 } catch (Exception e) {

                     auditada = false;

                 }
                 String info;

                 if(auditada){
                     info = rg + ".\n"+endereco+ "\n - (Caixa Auditada) \n\n"+usuario;
                 }else{
                     info = rg + ".\n"+endereco + "\n\n"+usuario;
                 }

                 
                 Log.e("INFO", info);

                 // Item flag: "1" for an entry whose code is "Vazio", "2" for an audited box,
                 // empty otherwise; the "Vazio" test comes first.
                 String photo;
                 if (rg.equals("Vazio")) {
                     photo = "1";
                 } else if (auditada) {
                     photo = "2";
                 } else {
                     photo = "";
                 }

                 FotosConfig item = new FotosConfig(info, String.valueOf(i + 1), exec, photo);

                 fotosConfigList.add(item);

                 Log.e("RG " + String.valueOf(i), rg);

             }
         }else{
             mitoast.mostrar("Endereço não achado",this,2,2).show();
         }
     } catch (JSONException e) {

         Log.e("JSONERROR", ">"+e.toString()+"<");
         mitoast.mostrar("Erro, o endereço não existe, tente novamente",this,2,2).show();
     }

     mAdapter.notifyDataSetChanged();
     recyclerView.setVisibility(View.VISIBLE);

 }
    /**
     * On success sets procesarqr and restarts, so the new onCreate processes the last saved qr
     * again under the flags still stored; any other response or parse error only shows a toast.
     */
    public void procesarauditoria(String respuesta){

        try {
            JSONObject jobj = new JSONObject(respuesta);
            Boolean success = jobj.getBoolean("success");
            if (success) {

                SharedPreferences.Editor editsp = sp.edit();
                editsp.putBoolean("procesarqr",true);
                editsp.commit();

                Intent intent = new Intent(PalletsIndexar.this, PalletsIndexar.class);
                finish();
                startActivity(intent);


            }else{
                mitoast.mostrar("Erro ao auditar caixa, tente novamente",this,2,2).show();
            }
        }catch (Exception e){
                    mitoast.mostrar("Erro ao auditar caixa, tente novamente",this,2,2).show();
                }
    }


    @Override
    public void onBackPressed() {
        volver();
    }

    public void nada (View v){}
    /**
     * Back always leaves for Inicio and finishes this screen; the rows stay in the table for the
     * next visit.
     */
    public void volver(){
        Intent intent = new Intent(this, Inicio.class);
        finish();
        startActivity(intent);
    }

    /**
     * Restarts this activity so that the new instance reads the table from scratch.
     */
    public void reiniciar(){
        Intent intent = new Intent(this,PalletsIndexar.class);
        finish();
        startActivity(intent);
    }




    /**
     * Looks up one box code (params[0]) on the server with action trazerinfogdoc and passes the
     * reply to procesarinfocaixa.
     */
    private class trazer_infocaixa extends AsyncTask<String, Integer, String[]> {

        @Override
        protected String[] doInBackground(String... params) {
            // publishProgress makes onProgressUpdate show the overlay on the UI thread before the
            // blocking POST starts.
            publishProgress(1);

            Log.e("pag", servidor + "/acoes/acoes_interno.php");
            // Single quotes in the reply are replaced with double quotes before it reaches the
            // JSON parser; the remaining letter pairs are sent as fixed form fields.
            String resultado = new httpHandler().post(servidor + "/acoes/acoes_interno.php", "action", "trazerinfogdoc", "rg", params[0], "us_id", us_id, "gdoc","true", "d", "a", "e", "a", "f", "a", "g", "a", 1000000).replaceAll("'", "\"");
            Log.e("Res.TrazerInfoCaixa", resultado);

            // The second element appears only in the log line in onPostExecute.
            return new String[]{resultado,"nada"};
        }

        @Override
        protected void onPostExecute(String[] respostas) {
            Log.e("Post Trazer info caixa", respostas[0]+" Decidir: "+respostas[1]);
            loadingly.setVisibility(View.GONE);
            procesarinfocaixa(respostas[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            loadingtext.setText("Espere por favor, trazendo informação da caixa");
            loadingly.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Audits one box with action auditar_caixa and tipo 1 against a fixed URL instead of servidor;
     * the reply goes to procesarauditoria.
     */
    private class auditar_caixa extends AsyncTask<String, Integer, String[]> {

        @Override
        protected String[] doInBackground(String... params) {
            publishProgress(1);

            Log.e("pag", "http://203.0.113.10/arquivo/acoes/acoes_interno.php");
            String resultado = new httpHandler().post("http://203.0.113.10/arquivo/acoes/acoes_interno.php", "action", "auditar_caixa", "rg", params[0], "us_id", us_id, "tipo", "1" ,"d", "a", "e", "a", "f", "a", "g", "a", 1000000).replaceAll("'", "\"");
            Log.e("Res.Auditar Caixa", resultado);

            return new String[]{resultado,"nada"};
        }

        @Override
        protected void onPostExecute(String[] respostas) {
            Log.e("Post Auditrar Caixa", respostas[0]+" Decidir: "+respostas[1]);
           loadingly.setVisibility(View.GONE);
            procesarauditoria(respostas[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            loadingtext.setText("Espere por favor, Auditando a caixa");
            loadingly.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Sends the pallet JSON (params[0]) and address (params[1]) with action criarpalletgdoc;
     * processarcriarpallet decides from the reply whether to delete the local rows.
     */
    private class criarpallet extends AsyncTask<String, Integer, String[]> {

        @Override
        protected String[] doInBackground(String... params) {
            publishProgress(1);

            Log.e("pag", servidor+"/acoes/acoes_interno.php");
            String resultado = new httpHandler().post(servidor+"/acoes/acoes_interno.php", "action", "criarpalletgdoc", "json", params[0], "us_id", us_id ,"endereco",params[1], "d", "a", "e", "a", "f", "a", "g", "a", 1000000).replaceAll("'", "\"");
            Log.e("Res.TrazerInfoCaixa", resultado);

            return new String[]{resultado,"nada"};
        }

        @Override
        protected void onPostExecute(String[] respostas) {
            Log.e("Post Trazer info caixa", respostas[0]+" Decidir: "+respostas[1]);
            loadingly.setVisibility(View.GONE);
            processarcriarpallet(respostas[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            loadingtext.setText("Espere por favor, trazendo informação da caixa");
            loadingly.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Requests the boxes at a shelf label (params[0]) and level (params[1]) with action
     * trazerenderecos; the reply goes to procesarinfoendereco without the quote replacement the
     * other tasks apply.
     */
    private class trazerenderecos extends AsyncTask<String, Integer, String[]> {

        @Override
        protected String[] doInBackground(String... params) {
            publishProgress(0);

            String analizar = params[0];
            String url = servidor + "/acoes/acoes_interno.php";
            Log.e("SERV",url);

            String resultado = new httpHandler().post(url, "action", "trazerenderecos", "letra", params[0], "us_id", us_id, "altura",params[1],"e","","f","","g","","a","",300000);

            // The label is returned next to the reply only so that onPostExecute can log it.
            return new String[]{resultado,analizar};
        }

        @Override
        protected void onPostExecute(String[] respostas) {

            Log.e("Post INDEXAR", respostas[0]+"__>>>"+respostas[1]+"<<<");
            loadingly.setVisibility(View.GONE);
            procesarinfoendereco(respostas[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            loadingtext.setText("Porcurando a informação do endereço");
            loadingly.setVisibility(View.VISIBLE);
        }


    }

}
