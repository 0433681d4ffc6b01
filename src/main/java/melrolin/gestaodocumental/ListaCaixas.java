/*
 * Loads a numbered list of boxes from the server, shows each box's rg in a RecyclerView, adds
 * boxes by scanning codes and removes them by long press. The refresh button stores the typed
 * number in the lista field and calls atualizarlista, whose response goes to procesarlista to
 * rebuild fotosConfigList. The new-box button opens the scanner dialog, and each decoded code goes
 * to entrarcaixa. Its reply reopens the scanner, so boxes are scanned one after another until
 * fechar closes it and reloads the list. Every request sends the lista field together with token
 * and us_id, which onCreate reads from the default shared preferences.
 */
package melrolin.gestaodocumental;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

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

public class ListaCaixas extends AppCompatActivity  {

    public ToastGiga mitoast;
    public String token;
    public String us_id;
    public String usuario;
    public String senha;
    public String servidor;
    public SharedPreferences sp;
    public SharedPreferences.Editor edit;
    public ImageButton atualizar;
    public  EditText numlista;
    public TextView infolista;
    public ImageButton novacaixa;
    /**
     * Reset to false at the start of every procesarlista call and set to true only when the server
     * reports a status other than 1.
     */
    public Boolean listafechada;
    ProgressDialog nDialog;

    /**
     * List number sent with every add, remove and load request; only the refresh button assigns
     * it, and only when the typed text is not empty.
     */
    public String lista;
    /**
     * Backing list shared with mAdapter. procesarlista clears and refills it, and the touch
     * listener indexes it by adapter position, so both must stay in step.
     */
    private List<FotosConfig> fotosConfigList = new ArrayList<>();
    private RecyclerView recyclerView;
    private FotosAdaptador mAdapter;
    /**
     * Holds the open scanner dialog so abrirescaner can dismiss the previous one before building a
     * new one.
     */
    AlertDialog builderescaner;
    DecoratedBarcodeView dbvScanner;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listacaixas);
        Gen gen = new Gen();
        servidor = gen.servidornube();
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        edit = sp.edit();
        mitoast = new ToastGiga();
        recyclerView = findViewById(R.id.recycler_view);
        mAdapter = new FotosAdaptador(this, fotosConfigList);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        usuario = sp.getString("ultimousuario", "");
        senha = sp.getString("ultimasenha", "");
        us_id = sp.getString("us_id", "");
        token = sp.getString("token", "");
        nDialog = new ProgressDialog(this);
        atualizar = findViewById(R.id.carregarlista);
        numlista = findViewById(R.id.numlista);
        infolista = findViewById(R.id.infolista);
        novacaixa = findViewById(R.id.novacaixa);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new FotosDividerDiseno(this, LinearLayoutManager.VERTICAL));


        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new FotosRecylcerTouch(getApplicationContext(), recyclerView, new FotosRecylcerTouch.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                FotosConfig fotoss = fotosConfigList.get(position);
            }

            // um toque longo tira a caixa da lista
            @Override
            public void onLongClick(View view, int position) {
                // The position maps straight into fotosConfigList, and the item's title is sent to
                // the server as the rg to remove.
                FotosConfig fotoss = fotosConfigList.get(position);
                String rg = fotoss.getTitle();
                tirarcaixa(rg);
            }
        }));

        atualizar.setOnClickListener(new View.OnClickListener(){


            @Override
            public void onClick(View v) {
                // Kept in the field rather than a local so that later scans, removals and scanner
                // messages use the same list number.
                lista = numlista.getText().toString();

                // An empty field shows a toast and sends nothing.
                if(!lista.isEmpty()){
                    atualizarlista(lista);
                }else{
                    Gen gen = new Gen();
                    Toast builder = gen.alert("Escreva o numero da lista",ListaCaixas.this);
                    builder.show();
                }


            }
        });

        novacaixa.setOnClickListener(new View.OnClickListener(){


            @Override
            public void onClick(View v) {
                // The dialog message shows whichever list number was last loaded through the
                // refresh button.
                String mensaje = "Adicionar caixa na lista "+lista;
                abrirescaner(null,mensaje);
            }
        });

        }

    // dbvScanner is set only while the scanner dialog is open: its camera stops while the screen is
    // paused and starts again when it resumes.
    @Override
    protected void onPause() {
        super.onPause();
        if (dbvScanner != null) {
            dbvScanner.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (dbvScanner != null) {
            dbvScanner.resume();
        }
    }

    /**
     * Dereferences dbvScanner, so it depends on abrirescaner assigning the view first. The camera
     * is resumed only when it is not already activated.
     */
    protected void resumeScanner() {
        if (dbvScanner.isActivated()) {

        } else {
            dbvScanner.resume();
        }
        Log.d("peeyush-pause", "paused: false");
    }

        public  void abrirescaner(View view,String mensaje){
        // On the first call builderescaner is still null, so the dismiss throws and the catch
        // ignores it.
        try{
            builderescaner.dismiss();
        }catch(Exception e){

        }
        // A fresh dialog is built on every call. It is not cancelable, so only a scan or the
        // fechar button closes it.
        builderescaner = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialogo_qr, null);
        builderescaner.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builderescaner.setView(dialogView);
        builderescaner.setCancelable(false);
        TextView info = (TextView)dialogView.findViewById(R.id.info);
        // An empty message hides the info line instead of showing blank text.
        if(!mensaje.isEmpty()){
            info.setText(mensaje);
            info.setVisibility(View.VISIBLE);
        }else{
            info.setVisibility(View.GONE);
        }


        dbvScanner = (DecoratedBarcodeView) dialogView.findViewById(R.id.barcode);
        // Continuous decoding keeps the camera running until a code arrives. The callback stops
        // the camera and nulls the field first, so onPause and onResume stop touching the view
        // once the dialog closes.
        dbvScanner.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {

                // The string form of the scan result is what gets sent to the server as the rg.
                String Result = result.toString();
                new Gen().debug("Result",result.toString());
                dbvScanner.pause();
                dbvScanner.setVisibility(View.GONE);
                dbvScanner = null;

                builderescaner.dismiss();
                procesarqrleido(Result);
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
        Button fechar = (Button) dialogView.findViewById(R.id.fechar);
        fechar.setVisibility(View.VISIBLE);
        // Closing tears the scanner down the same way a scan does, then reloads the list so boxes
        // added during the scanning session appear.
        fechar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dbvScanner.pause();
                dbvScanner.setVisibility(View.GONE);
                dbvScanner = null;

                builderescaner.dismiss();
                atualizarlista(lista);

            }
        });
        // The camera is started before the dialog is shown.
        resumeScanner();
        builderescaner.show();




    }


    public void procesarqrleido(String rg){
            entrarcaixa(rg);
    }

        /**
         * Posts action tirarrg with the current list, token, rg and us_id. The loading dialog is
         * shown before the post and closed in onSuccess before procesartirar handles the reply.
         */
        public void tirarcaixa(String rg){
            final HashMap<String, String> datos = new HashMap<>();
            datos.put("action", "tirarrg");
            datos.put("lista", lista);

            datos.put("token", token);

            datos.put("rg", rg);

            datos.put("us_id", us_id);
            String rota = servidor + "/acoes/acoes_listas.php";
            VolleyCallback callback = new VolleyCallback() {
                @Override
                public void onSuccess(String result) {
                    closeloading();
                    new Gen().debug("RespostaVolley",result);
                    procesartirar(result);

                }

            };
            sholoading("Atualizando coletas", "Espere por favor");
            new Requ().post(callback,ListaCaixas.this,rota, datos);


        }


        /**
         * Same request shape as tirarcaixa but with action inserirrg; the reply goes to
         * procesarentrar.
         */
        public void entrarcaixa(String rg){
        final HashMap<String, String> datos = new HashMap<>();
        datos.put("action", "inserirrg");
        datos.put("lista", lista);

        datos.put("token", token);

        datos.put("rg", rg);

        datos.put("us_id", us_id);
            String rota = servidor + "/acoes/acoes_listas.php";
            VolleyCallback callback = new VolleyCallback() {
                @Override
                public void onSuccess(String result) {
                    closeloading();
                    new Gen().debug("RespostaVolley",result);
                    procesarentrar(result);

                }

            };
            sholoading("Atualizando coletas", "Espere por favor");
            new Requ().post(callback,ListaCaixas.this,rota, datos);


        }

    /**
     * Expects JSON with a boolean success and a string info. Both outcomes show info and reopen
     * the scanner with the same message, so scanning continues after a rejected box. Only a reply
     * that is not JSON, or that lacks either key, ends the loop with an alert.
     */
    public void procesarentrar(String respuesta){

        try {
            JSONObject jsonRootObject = new JSONObject(respuesta);

            Boolean success = jsonRootObject.getBoolean("success");
            String info = jsonRootObject.getString("info");

            if(success) {
                // The two toasts differ only in the last argument passed to mostrar.
                new ToastGiga().mostrar(info,this,2,4).show();
                String mensaje = "Adicionar caixa na lista "+lista;
                abrirescaner(null,mensaje);
            }else {
                new ToastGiga().mostrar(info,this,2,2).show();
                String mensaje = "Adicionar caixa na lista "+lista;
                abrirescaner(null,mensaje);
            }
        } catch (Exception e) {
            String mensaje = "Não foi possível adicionar a caixa na lista " + lista + ". Por favor tente novamente";
            new Gen().alertar(this,mensaje);

        }

    }

    /**
     * A missing or non-boolean success is caught by the inner try and treated as false, but info
     * is still required. Only a successful removal reloads the list.
     */
    public void procesartirar(String respuesta){

        try {
            JSONObject jsonRootObject = new JSONObject(respuesta);
            Boolean success = false;
            try{
                success = jsonRootObject.getBoolean("success");
            }catch(Exception a){

            }

            String info = jsonRootObject.getString("info");

            if(success) {
                new ToastGiga().mostrar(info,this,2,4).show();
                atualizarlista(lista);
            }else {
                new ToastGiga().mostrar(info,this,2,2).show();
            }
        } catch (Exception e) {
            String mensaje = "Não foi possível tirar a caixa da lista " + lista + ". Por favor tente novamente";
            new Gen().alertar(this,mensaje);

        }

    }
    /**
     * One ProgressDialog is reused for every request. It is not cancelable, so the screen waits
     * until closeloading runs; any failure to show it is only logged.
     */
    public void sholoading(String mensajeditlo, String titulo){
        try
        {

            nDialog.setMessage(mensajeditlo);
            nDialog.setTitle(titulo);
            nDialog.setIndeterminate(false);
            nDialog.setCancelable(false);
            nDialog.show();

        }catch(
                Exception e)


        {

            new Gen().debug("ErrorLoading",e.toString());

        }
    }

    /**
     * Errors from dismissing, for example when the dialog was never shown, are ignored.
     */
    public void closeloading(){
        try
        {
            nDialog.dismiss();

        }catch(
                Exception e)


        {


        }
    }



    /**
     * The parameter shadows the lista field, so the number passed in is the one sent. No rg is
     * included for action trazerlista.
     */
    public void atualizarlista(String lista){

        final HashMap<String, String> datos = new HashMap<>();
        datos.put("action", "trazerlista");
        datos.put("lista", lista);
        datos.put("token", token);
        datos.put("us_id", us_id);
        String rota = servidor + "/acoes/acoes_listas.php";
        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                closeloading();
                new Gen().debug("RespostaVolley",result);
                procesarlista(result);

            }

        };
        sholoading("Atualizando coletas", "Espere por favor");
        new Requ().post(callback,ListaCaixas.this,rota, datos);
    }


    /**
     * The list is cleared and the adapter notified before parsing, so any failure below leaves an
     * empty list on screen.
     */
    public void procesarlista(String response){

        new Gen().debug("Procesar",response);

        fotosConfigList.clear();
        mAdapter.notifyDataSetChanged();
        listafechada = false;
        Boolean estafechada = false;

        try {
            JSONObject jsonRootObject = new JSONObject(response);
            Boolean success = false;

            // A missing success key throws JSONException, which the outer catch turns into the
            // generic error toast.
            success = jsonRootObject.getBoolean("success");
            if(success){
                JSONObject dadoslista = jsonRootObject.getJSONObject("lista");

                new Gen().debug("Lista",infolista.toString());

                // Status 1 means open. Any other value marks the list closed and shows an alert,
                // but its boxes are still loaded below.
                int estado = dadoslista.getInt("status");
                int empresa = dadoslista.getInt("em_id");
                String textoestado = "Aberta";
                String emid = "Mixto";

                // An em_id of 7 gives "Uma empresa 7"; zero or a negative value keeps "Mixto".
                if(empresa > 0){
                    emid = "Uma empresa " + String.valueOf(empresa);
                }
                if(estado != 1){
                    textoestado = "Fechada";
                    listafechada = true;
                    new Gen().alertar(ListaCaixas.this,"A lista ja foi fecha, não pode mais mexer nela");
                }

                // For list 12, open, with em_id 0, this reads "Lista 12 - Status: Aberta" and then
                // "Mixto" on a second line.
                infolista.setText("Lista "+lista+" - Status: "+textoestado+"\n"+emid);
                try {
                    // A missing caixas array, or a box missing id, rg or idlista, lands in the
                    // inner catch with the no-boxes alert. Boxes added before the failure stay in
                    // the list.
                    JSONArray caixas = jsonRootObject.getJSONArray("caixas");
                    new Gen().debug("Caixas",caixas.toString());

                    for(int i = 0; i < caixas.length(); i++){
                        JSONObject caixa = caixas.getJSONObject(i);
                        String id = caixa.getString("id");
                        String rg = caixa.getString("rg");
                        String idlista = caixa.getString("idlista");
                        String detalhes = "Lista: "+idlista;

                        // The third value is the 1-based position, so the first box gets "1". The
                        // details read "Lista: " followed by the box's idlista.
                        FotosConfig fotosConfig = new FotosConfig(rg, detalhes, String.valueOf((i+1)),"");
                        fotosConfigList.add(fotosConfig);

                    }
                    mAdapter.notifyDataSetChanged();

                }catch (Exception e){
                    new Gen().debug("CaixasFalse",e.toString());
                    new Gen().alertar(ListaCaixas.this,"A lista ainda não tem caixas");
                }

            }else{
                new Gen().debug("false","false");
                new Gen().alertar(ListaCaixas.this,"Não existe a lista");
            }


        } catch (JSONException e) {
            Toast.makeText(this, "Erro, tente novamente.", Toast.LENGTH_LONG).show();
            new Gen().debug("TIPO ERROR",e.toString());
        }


        // Runs on every path, so the RecyclerView is shown even after an error.
        mAdapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);


    }




    @Override
    public void onBackPressed() {

        volver();
    }

        /**
         * Back always goes to Inicio as a new start and finishes this screen, rather than
         * returning to whatever screen came before it.
         */
        public void volver(){
            Intent showActivity = new Intent(ListaCaixas.this,Inicio.class);
            finish();
            startActivity(showActivity);

        }

        /**
         * Finishes this screen and starts a new copy of it, so all fields, including lista, begin
         * empty again.
         */
        public void reiniciar(){

            Intent showActivity = new Intent(ListaCaixas.this, ListaCaixas.class);
            finish();
            startActivity(showActivity);

        }

    /**
     * Finishes this screen and opens Assinatura.
     */
    public void assinar(){

        Intent showActivity = new Intent(ListaCaixas.this, Assinatura.class);
        finish();
        startActivity(showActivity);

    }




}
