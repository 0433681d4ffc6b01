/*
 * Screen for building a pallet by scanning. The first scan names the pallet, which is saved in
 * preferences and looked up on the server. Once a lookup parses, later scans are sent as RGs to
 * add to that pallet. Each accepted add raises the box count, looks the pallet up again and
 * reopens the scanner until 24 boxes are reached. The boxes from the last lookup fill a list, and
 * a long press on one sends a removal request; a successful removal restarts the screen. The
 * fields tengopallet and numerodecaixas are set by the lookup and decide what the scan button and
 * each scanned code do.
 */
package melrolin.gestaodocumental;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pallets extends AppCompatActivity {
    /**
     * Default preferences: pallet, us_id and em_id are read from them in onCreate, and a scanned
     * pallet code is written back under "pallet".
     */
    public SharedPreferences sp;
    public SharedPreferences.Editor edit;
    public ToastGiga mitoast;
    ProgressDialog nDialog;
    /**
     * The scanner dialog currently or last shown. Each abrirescaner call dismisses it and replaces
     * it, and onResume uses it to tell whether the camera should restart.
     */
    AlertDialog builderescaner;
    /**
     * Barcode view inside that dialog. It is set in the same call as builderescaner, so it is
     * non-null whenever builderescaner is.
     */
    DecoratedBarcodeView dbvScanner;
    public String servidor;
    public String us_id,pallet,em_id;
    /**
     * True only after a lookup reply parsed with both pallet and caixas. While false, a scanned
     * code is taken as a pallet id; while true, it is taken as an RG to add.
     */
    public Boolean tengopallet;
    /**
     * Boxes on the pallet. It is set from the caixas array length at each lookup and raised by one
     * after each accepted add; 24 is the cap checked by the scan button and after adds.
     */
    public int numerodecaixas;
    public RelativeLayout loadingly;
    public TextView loadingtext,titulo;
    public ImageButton fotos,subircaja_btn;
    private RecyclerView recyclerView;
    private FotosAdaptador mAdapter;
    /**
     * Rows shown by the list. procesarinfopallet clears and refills this same list object and
     * notifies the adapter after each change.
     */
    private List<FotosConfig> fotosConfigList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fotos);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        mitoast = new ToastGiga();
        edit = sp.edit();
        nDialog = new ProgressDialog(this);
        // pallet keeps the last scanned code across restarts, but tengopallet starts false, so the
        // first scan on a fresh screen is read as a pallet code.
        pallet = sp.getString("pallet", "");
        us_id = sp.getString("us_id", "");
        em_id = sp.getString("em_id","");
        tengopallet =false;

        fotos = (ImageButton)findViewById(R.id.sacarfotos);
        // Hidden here; only the scan button of this layout is shown.
        fotos.setVisibility(View.GONE);

        subircaja_btn = (ImageButton)findViewById(R.id.subircaja);
        subircaja_btn.setVisibility(View.VISIBLE);
        subircaja_btn.setContentDescription("Ler código");
        subircaja_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches open a single-read scanner; only the flow after a successful add
                // reopens it with continuo true. A full pallet (24 boxes) opens none.
                if (tengopallet) {
                    if (numerodecaixas >= 24) {
                        mitoast.mostrar("J\u00e1 tem 24 caixas no pallet",Pallets.this,2,2).show();
                        return;
                    }
                    Boolean continuo = false;
                    String txt = "Leia o RG para adicionar no pallet " + pallet;
                    abrirescaner(null, continuo, txt);

                } else {
                Boolean continuo = false;
                String txt = "Leia o codigo do pallet";
                abrirescaner(null, continuo, txt);
                }
            }});

        // Base address for the removal request made through httpHandler. Lookups and adds go
        // through Requ, which picks its own address.
        servidor = new Gen().servidornube();
        //Titulo
        titulo = (TextView)findViewById(R.id.titulo);
        //Bolota de loading
        loadingly = (RelativeLayout)findViewById(R.id.loadinglayout);
        // The overlay takes clicks with a no-op handler, so taps that land on it do nothing while
        // it is shown.
        loadingly.setClickable(true);
        loadingly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nada(null);
            }
        });

        loadingtext = (TextView) findViewById(R.id.textloading);
        titulo.setText("Escolher Pallet");
        //-----------------------------------------------------------------------------------------------
        //Fotos LayOut
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mAdapter = new FotosAdaptador(this, fotosConfigList);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new FotosDividerDiseno(this,LinearLayoutManager.VERTICAL));
        //Animacion cuando abrimos
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // A short press only explains how to remove a box; a long press removes the pressed box
        // from the pallet.
        recyclerView.addOnItemTouchListener(new FotosRecylcerTouch(getApplicationContext(),recyclerView, new FotosRecylcerTouch.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                //Explicamos como tirar la caja del pallet
                mitoast.mostrar("Segure o bot\u00e3o por un tempo para tirar a caixa do pallet "+pallet,Pallets.this,2,2).show();
            }
            @Override
            public void onLongClick(View view, int position){
                //Borramos lo seleccionado
                FotosConfig foto = fotosConfigList.get(position);
                // These two values are sent as pc_id and rg in the excluir_caixa request.
                String idborar = foto.getYear();
                String rgborrar = foto.getTitle();
                String log = "IdBorrar "+idborar+" _RG: "+ rgborrar + " _" + foto.getPhoto();
                loadingtext.setText("Tirando a caixa do Pallet");
                // The overlay stays up until apagar_rg finishes and hides it in onPostExecute.
                loadingly.setVisibility(View.VISIBLE);
                new apagar_rg().execute(pallet,idborar,rgborrar);
                Log.e("InfoBorrar",log);
            }
        }));
        //Fin de presionar largo
    }
    //Fin de OnCreate
    //----------------------------------------------------------------------------------------------
    //Con camara
    public void abrirescaner(View v, final Boolean continuo, String text){
        // On the first call there is no earlier dialog, so the NullPointerException from dismiss
        // is caught and ignored. Later calls close the previous dialog before replacing it.
        try {
            builderescaner.dismiss();
        }catch (Exception e){}
        builderescaner= new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialogo_qr, null);
        builderescaner.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builderescaner.setView(dialogLayout);
        builderescaner.setCancelable(true);
        // Back or a tap outside closes the dialog; its camera stops with it.
        final DecoratedBarcodeView escaner = dialogLayout.findViewById(R.id.barcode);
        builderescaner.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                escaner.pause();
            }
        });
        //Configurando tituloDigitar
        TextView info = (TextView) dialogLayout.findViewById(R.id.info);
        // An empty prompt hides the info line instead of showing a blank one.
        if (!text.isEmpty()){
            info.setText(text);
            info.setVisibility(View.VISIBLE);
        }else{
            info.setVisibility(View.GONE);
        }
        //Abrie el lector
        dbvScanner = dialogLayout.findViewById(R.id.barcode);
        // Decoding is continuous, but the callback closes the dialog and pauses the view on the
        // first result, so each dialog reads one code.
        dbvScanner.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                String textoResultado = result.toString();
                new Gen().debug("Result",result.toString());
                builderescaner.dismiss();
                dbvScanner.pause();
                //Adicionamos el RG o buscamos el pallet leido
                if (tengopallet){
                    adicionarrg(pallet,textoResultado);
                }else{
                    Log.e("Procesar,true",pallet);
                    // The scanned text becomes the pallet id. It is committed synchronously to
                    // preferences before the lookup, so a restarted screen keeps it.
                    pallet = textoResultado;
                    edit.putString("pallet", pallet);
                    edit.commit();
                    procurarpallet(pallet);
                }
            }
            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
        // The camera starts before the dialog is shown.
        resumeScanner();
        builderescaner.show();
    }
    //Relacionados con camara
    // The camera of an open scanner dialog stops while the screen is paused and starts again when
    // it resumes.
    @Override
    protected void onPause() {
        super.onPause();
        // Null until the first scanner dialog is opened.
        if (dbvScanner != null) {
            dbvScanner.pause();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The camera restarts only while the dialog is still open; a closed dialog keeps its
        // camera paused.
        if (builderescaner != null && builderescaner.isShowing()) {
            dbvScanner.resume();
        }
    }
    /**
     * Resumes the scanner view when isActivated reports false.
     */
    protected void resumeScanner() {
        if (!dbvScanner.isActivated()) {
            dbvScanner.resume();
        }
        Log.d("peeyush-pause", "paused: false");
    }
    //----------------------------------------------------------------------------------------------
    /// Relacionados con el loading
    public void sholoading(String text,String sm){
        try {
            nDialog.setMessage(text);
            nDialog.setTitle(sm);
            nDialog.setIndeterminate(false);
            nDialog.setCancelable(false);
            nDialog.show();
        }catch (Exception e){
            new Gen().debug("ErrorLoading",e.toString());
        }
    }
    /**
     * Closes the progress dialog; any error while dismissing is ignored.
     */
    public void closeloading(){
        try {
            nDialog.dismiss();
        }catch (Exception e){}
    }
    //----------------------------------------------------------------------------------------------
    //Procesar respuesta de Inf pallet
    public void procesarinfopallet(String resp){
        Log.e("Pallet",pallet);
        Log.e("Resp info pall",resp);
        // The old rows are dropped before parsing, so a failed lookup leaves either an empty list
        // or only the rows read before the error.
        fotosConfigList.clear();
        mAdapter.notifyDataSetChanged();
        try {
            JSONObject o = new JSONObject(resp);
            JSONArray arr;
            // Set before the fields are read. The catch turns it back off if the reply isn't JSON
            // or any required key is missing.
            tengopallet = true;
            //----------------------------------------------------------------------------------------------------------------------------
            //Consultar informaci\u00f3n pallet

            String empresa = o.getJSONObject("pallet").getString("emp_nome");
            String empresafix = empresa;
            // org.json returns the text "null" for a JSON null, and that is shown as Varias.
            // Example: pallet 15 with emp_nome null and 3 boxes gives three title lines: "Pallet
            // N° 15", "Empresa: Varias." and "Quantidade de caixas: 3".
            if (empresa.equals("null")){
            empresafix = "Varias";
            }

            arr = o.getJSONArray("caixas");
            // numerodecaixas counts boxes at each lookup; an add counts itself and looks the pallet up again.
            numerodecaixas = arr.length();
            String textparentresis = "Pallet N\u00b0 "+pallet +" \nEmpresa: "+empresafix+".\nQuantidade de caixas: "+ String.valueOf(arr.length());
            titulo.setText(textparentresis);
            //---------------------------------------------------------------------------------------------------------------------------------
            /**
             * Cargamos un arreglo para guardas los RGs
             * */
            for (int i = 0; i < arr.length(); i++) {
                JSONObject ob = arr.getJSONObject(i);
                String idser = ob.getString("RG");
                String pc_id = ob.getString("pc_id");
                //Creamos items
                FotosConfig item= new FotosConfig(idser, String.valueOf(i+1), pc_id,"");
                fotosConfigList.add(item);
                Log.e("RG "+i,idser);
            }
        }catch (JSONException e){
            tengopallet= false;
            mitoast.mostrar("Erro, o Pallet n\u00e3o existe, tente novamente",this,2,2).show();
        }

        mAdapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }
    //----------------------------------------------------------------------------------------------
    //Apagar el rg
    public void procesarrgapagado(String resp){
        Boolean generalok = false;
        //----------------------------------------------------------------------------------------------------------------------------
        //Procesamos la respuesta del servidor
        JSONObject o;
        try {
            o = new JSONObject(resp);
            generalok = o.getBoolean("success");
            if(generalok){
                mitoast.mostrar("Caixa Tirada do Pallet "+pallet,this,2,1).show();
                reiniciar();
            }else{
                String error = o.getString("error");
                Log.e("ApagarDoPallet","Error: "+error);
                mitoast.mostrar(error,this,2,2).show();
            }

        } catch (JSONException e) {

        }
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    //Adicionar no pallet
    public void adicionarrg(String pall, String rg){
        HashMap<String, String> params = new HashMap<>();
        params.put("acao", "adicionar_caixa");
        params.put("RG", rg);
        params.put("us_id", us_id);
        params.put("pall_id", pall);
        //----------------------------------------------------------------------------------------------------------------------------------
        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(String resposta) {
                //Procesas datos y enviar pallet
                closeloading();
                new Gen().debug("RespostaVolley", resposta);
                //Procesamos la respuesta pro volley y vemos si hay error de servidor o pallet sin pallet :/
                procesaringresocaixa(resposta);
            }
        };
        sholoading("Carregando caixa "+rg+" no pallet "+pall,"Espere por favor");
        new Requ().post(callback,Pallets.this,"/acoes/core/acoes_pallets.php",params);

    }
    //----------------------------------------------------------------------------------------------------------------------------------
    //Proscessar adcion de pallets
    public void procesaringresocaixa(String resp){
        Boolean generalok = false;
        //----------------------------------------------------------------------------------------------------------------------------
        try {
            JSONObject o = new JSONObject(resp);
            generalok = o.getBoolean("success");
            if(!generalok){
                String error = o.getString("error");
                Log.e("PallIns","Error: "+error);
                mitoast.mostrar(error,this,2,2).show();
            }else{
                //Todo esta bien necesito ver el contador
                numerodecaixas++;
                // The lookup runs asynchronously. Its reply replaces the list, the title and
                // numerodecaixas after this method has already decided whether to reopen the
                // scanner.
                procurarpallet(pallet);
                if (numerodecaixas<24){
                    mitoast.mostrar("Caixa adicionada ao pallet com successo",this,2,1).show();
                    String text = "Caixas no pallet "+pallet+": "+String.valueOf(numerodecaixas)+"\nLeia o RG para adicionar nesste pallet";
                    abrirescaner(null, true, text);
                }else{
                    mitoast.mostrar("J\u00e1 tem 24 caixas no pallet",this,2,2).show();
                }

            }

        }catch (JSONException e){
        }

    }
    //----------------------------------------------------------------------------------------------------------------------------------
    /**
     * Buscar pallet
     * */
     private class procurar_servidor extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... params) {
            String idser = params[0];
            String server = servidor+"/acoes/core/acoes_pallets.php";
            return new String[]{new httpHandler().post(server, "acao", "consultar_pallet", "pall_id", idser, "us_id", us_id,
                    "d", "", "e", "", "f", "", "g", "", "a", "", 30000), idser};
        }

        @Override
        protected void onPostExecute(String[] result) {
            loadingly.setVisibility(View.GONE);
            procesarinfopallet(result[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            loadingtext.setText("Porcurando a informa\u00e7\u00e3o do pallet");
            loadingly.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Apagar rgs
     * */
    private class apagar_rg extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... params) {
            String idser = params[0];
            Log.e("pall_id","pc_id>"+params[1]+"<pall_id>"+params[0]);
            String server = servidor+"/acoes/core/acoes_pallets.php";
            return new String[]{new httpHandler().post(server, "acao", "excluir_caixa", "pc_id", params[1], "us_id", us_id,
                    "pall_id", params[0], "rg", params[2], "f", "", "g", "", "a", "", 30000), idser};
        }

        /**
         * Runs on the main thread, so it can hide the overlay and update views.
         */
        @Override
        protected void onPostExecute(String[] result) {
            loadingly.setVisibility(View.GONE);
            procesarrgapagado(result[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            loadingtext.setText("Porcurando a informa\u00e7\u00e3o do pallet");
            loadingly.setVisibility(View.VISIBLE);
        }
    }
    //------------------------------------------------------------------------
    public void procurarpallet(String idpall){
        HashMap<String, String> params = new HashMap<>();
        params.put("acao", "consultar_pallet");
        params.put("us_id", us_id);
        params.put("pall_id", idpall);
        //----------------------------------------------------------------------------------------------------------------------------------
        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(String resposta) {
                //Procesas datos y enviar pallet
                closeloading();
                new Gen().debug("RespostaVolley", resposta);
                //Procesamos la respuesta pro volley y vemos si hay error de servidor o pallet sin pallet :/
                procesarinfopallet(resposta);
            }
        };
        sholoading("Atualizando o pallet "+idpall,"Espere por favor");
        new Requ().post(callback,Pallets.this,"/acoes/core/acoes_pallets.php",params);

    }
    /**
     * No-op target for the loading overlay's click handler.
     */
    public void nada(View v){

    }
    //-----------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        //Go back
        volver();

    }
    /**
     * Finishes this screen and starts Inicio.
     */
    public void volver(){
        Intent intent = new Intent(this, Inicio.class);
        finish();
        startActivity(intent);
    }
    /**
     * Restarts this screen as a new instance, with tengopallet false, an empty list and the title
     * Escolher Pallet. The pallet code stays in preferences.
     */
    public void reiniciar(){
        Intent intent = new Intent(this, Pallets.class);
        finish();
        startActivity(intent);
    }
}
