/*
 * Looks up archive boxes by a typed or scanned RG code, shows the server's details and open
 * requests for a box, requests label reprints, and moves boxes between sectors. A lookup runs
 * enviarinfo_caixa, then procesarinfocaixa, which draws the details and starts
 * temsolicitacao_nova; procesarinfosolnova then adds the request summary and possibly an entry
 * button. A sector move runs from the picker in spinnersetrores: the chosen sector id and status
 * are saved to shared preferences and read back by cambiarstatus after each scan. The result
 * handler procesarmudanzadesetor can reopen the scanner, which keeps the loop going. Every request
 * shows the one shared progress dialog, and every result handler closes it.
 */
package melrolin.gestaodocumental;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cajas extends AppCompatActivity {
    private Button QR;

    /**
     * Camera view of the scanner dialog now open. abrirescaner sets it and a decode sets it back
     * to null, so onPause checks it for null first.
     */
    DecoratedBarcodeView dbvScanner;
    /**
     * Scanner dialog now open. abrirescaner dismisses the old one before it builds a new one, so
     * only one camera dialog is open at a time.
     */
    AlertDialog builderescaner;
    /**
     * Set by procesarinfocaixa and read later by procesarinfosolnova to decide whether the entry
     * button appears. It must be set before temsolicitacao_nova returns, which the call order in
     * procesarinfocaixa ensures.
     */
    public boolean statuscerto =false;
    /**
     * The last RG accepted in the typed-entry dialog, as "AAA-0001", or the raw GDOC code when
     * that field was used.
     */
    public String _descripcion;
    public WebView web;
    /**
     * One progress dialog shared by all requests. sholoading reconfigures and shows it, and every
     * result handler calls closeloading.
     */
    public ProgressDialog nDialog;
    public Boolean codigoescaneado, continuo;
    public ToastGiga mitoast;
    /**
     * servidor comes from Gen().servidornube() in onCreate and is the base for the requests that
     * do not fetch their own base.
     */
    public String servidor,usuario,senha,us_id,mi_url,nomesetor;
    public SharedPreferences sp;
    public SharedPreferences.Editor edit;
    /**
     * Parallel lists filled together by procesarsetores: index i in each list describes the same
     * sector (name, id, target box status). spinnersetrores and transformarselect depend on that
     * alignment.
     */
    ArrayList<String> setores,idsetores,novostatus;
    /**
     * Array copy of setores handed to the spinner adapter; rebuilt each time the picker opens.
     */
    public String items [];
    public  boolean trazersetores = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cajas);
        nDialog= new ProgressDialog( this);
        setores = new ArrayList<>();
        idsetores= new  ArrayList<>();
        novostatus= new ArrayList<>();
        // Base address read once here. entrarsolicitacao_nova, temsolicitacao_nova and
        // imprimir_etiqueta fetch their own base instead of using this field.
        servidor= new Gen().servidornube();
        mitoast= new ToastGiga();
        QR = (Button) findViewById(R.id.escanearcaja);
        web = (WebView) findViewById(R.id.navegador);
        codigoescaneado=false;
        sp = PreferenceManager.getDefaultSharedPreferences(Cajas.this);
        usuario=sp.getString("ultimousuario","");
        senha=sp.getString("ultimasenha","");
        us_id=sp.getString("us_id","");
        // codigoescaneado is first set to false and then overwritten from the "procesarqr"
        // preference. continuo comes from the "continuo" preference, which escanerqr writes.
        codigoescaneado=sp.getBoolean("procesarqr",false);
        continuo=sp.getBoolean("continuo",false);
        QR.setVisibility(View.VISIBLE);
        // Same default preferences as above. edit is the shared editor used by escribir and
        // transformarselect, and each of them commits right away.
        sp = PreferenceManager.getDefaultSharedPreferences(Cajas.this);
        edit = sp.edit();


      // The button opens the typed-RG dialog. The scanner is reached from inside that dialog
      // through its QR button.
      QR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                escribir(null);
                }
            });
        sp.getBoolean("auditor",false);
        // Fills the sector lists from the cached JSON now, so the picker in spinnersetrores has
        // entries as soon as the screen is shown.
        infosalva();
    }

        // The camera of an open scanner dialog stops while the screen is paused and starts again
        // when it resumes.
        @Override
        protected void onPause() {
            super.onPause();
            if (dbvScanner != null)
                dbvScanner.pause();
        }

        @Override
        protected void onResume() {
            super.onResume();
            // The showing check keeps the camera off when the last scanner dialog has already been
            // closed, for example after a decode.
            if (builderescaner != null && builderescaner.isShowing())
                dbvScanner.resume();
        }

        /**
         * Starts the camera of the current scanner view unless it is already active. abrirescaner
         * calls this just before it shows its dialog.
         */
        protected void resumeScanner() {

            if (!dbvScanner.isActivated())
                dbvScanner.resume();

            Log.d("peeyush-pause", "paused: " + false);
    }

 /**
  * The dialog cannot be cancelled, so the user waits until a result handler calls closeloading.
  * Any exception while showing it goes to Gen().debug instead of crashing the screen.
  */
 public void sholoading(String mission,String title)
 {
     try {
         nDialog.setMessage(mission);
         nDialog.setTitle(title);
         nDialog.setIndeterminate(false);
         nDialog.setCancelable(false);
         nDialog.show();
     }
     catch(Exception e)
     {
         new Gen().debug("ErrorLoading",e.toString());
     }
 }
 /**
  * Called by every result handler, even on paths where no dialog was shown. Exceptions from
  * dismiss are swallowed.
  */
 public void closeloading()
 {
     try {
         nDialog.dismiss();
     }
     catch (Exception e)
     {
     }
 }


 /**
  * Dialog to type an RG in two parts: a prefix in texto and a number in numeros, joined as
  * "prefix-number". Auditors also see a gdoc field that takes any code instead. Aceitar runs a
  * lookup, Etiqueta asks for a reprint type, and the QR button switches to a single-shot scan.
  */
 public void escribir (View v){
     edit.putString("abrir_teclado", "");
     edit.commit();
     final AlertDialog builder = new AlertDialog.Builder(this).create();
     LayoutInflater inflater = getLayoutInflater();
     View view = inflater.inflate(R.layout.dialogo_rg, null);
     // A transparent window background lets the inflated layout draw its own shape without the
     // default dialog frame.
     builder.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
     builder.setView(view);

     final EditText texto =(EditText) view.findViewById(R.id.texto);
     final EditText numeros =(EditText) view.findViewById(R.id.numeros);

     final Button aceptar =(Button) view.findViewById(R.id.aceptar);
     aceptar.setText("Aceitar");
     Button cancelar =(Button) view.findViewById(R.id.cancelar);
     cancelar.setText("Cancelar");

     ImageButton irqr = (ImageButton) view.findViewById(R.id.irqr);
     Boolean auditor = sp.getBoolean("auditor",false);
     final EditText gdoc =(EditText) view.findViewById(R.id.gdoc);
         // For users without the "auditor" preference the gdoc field stays hidden and empty, so
         // Aceitar always uses texto and numeros.
         if (auditor){
         gdoc.setVisibility(View.VISIBLE);

     }
     Button etiqueta = (Button) view.findViewById(R.id.etiqueta);
     etiqueta.setVisibility(View.VISIBLE);


     texto.requestFocus();
     // simulated touch so the field takes the keyboard
     long downTime = SystemClock.uptimeMillis();
     long eventTime = SystemClock.uptimeMillis();
     float x = 0.0f;
     float y = 0.0f;
     int metaState = 0;
     MotionEvent motionEvent = MotionEvent.obtain(
             downTime,
             eventTime,
             MotionEvent.ACTION_DOWN,
             x,
             y,
             metaState
     );
     texto.dispatchTouchEvent(motionEvent);


          // Also asks the input method to show the keyboard for texto, on top of the simulated
          // touch.
          InputMethodManager mgr2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          mgr2.showSoftInput(texto, InputMethodManager.SHOW_IMPLICIT);
     texto.addTextChangedListener(new TextWatcher() {
         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
             // Once the prefix reaches three characters, for example "ABC", focus jumps to the
             // number field, so the user can type the whole code without touching the screen.
             if (texto.getText().toString().length() == 3) {
                 numeros.requestFocus();
             }
         }
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }
         @Override
         public void afterTextChanged(Editable s) {
         }
     });

     irqr.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
             builder.dismiss();
             // Closes the typed dialog and opens the scanner with continuo false, so the decoded
             // text goes to the box lookup, not to a sector move.
             abrirescaner(null,false,"Leia o QR da caixa para obter informações");
         }

     });

     etiqueta.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
             builder.dismiss();
             String nombre = (texto.getText().toString() + "-" + numeros.getText().toString());
             // Only the total length is checked: "ABC" + "-" + "0001" gives 8 characters and
             // passes, while "ABC-001" gives 7 and shows the toast.
             if((nombre.length()==8))
             {
                 _descripcion = (texto.getText().toString() + "-" + numeros.getText().toString());

                 // A fixed list of four reprint reasons, each with a display name and a tipo code.
                 // elegir_tipo turns each one into a button and sends the tipo with the RG.
                 String slugs = "{\"tipos\":[{\"nome\":\"Caixa danificada\",\"tipo\":\"1\"},{\"nome\":\"Etiqueta danificada\",\"tipo\":\"2\"},{\"nome\":\"Etiqueta colada errado\",\"tipo\":\"3\"},{\"nome\":\"Outros\",\"tipo\":\"4\"}]}";
                 elegir_tipo(null,slugs,_descripcion);
                 builder.dismiss();

             }
             else {
                 Toast.makeText(Cajas.this, "Preencher o RG NOVO completo (ej. AAA 0001)", Toast.LENGTH_LONG).show();
             }
         }
     });

     cancelar.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
             builder.dismiss();
         }
     });
     aceptar.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
             boolean haygdoc = false;
             String nombre = (texto.getText().toString() + "-" + numeros.getText().toString());
             // Adding "a" before the length check means the gdoc code is used once it has at least
             // four characters. Empty gives "a" (length 1) and falls back to texto-numeros, while
             // "1234" gives "1234a" (length 5) and wins.
             String prueba =gdoc.getText().toString()+"a";
             if (prueba.length()>4){
                 nombre = gdoc.getText().toString();
                 haygdoc = true;
             }
             // A gdoc code bypasses the 8-character RG rule, so auditors can look up codes in any
             // other format.
             if((nombre.length()==8) || (haygdoc)) {

                 _descripcion = nombre;
                 // This path does not call sholoading first. procesarinfocaixa still calls
                 // closeloading, which does nothing visible when no dialog is up.
                 new enviarinfo_caixa().execute(_descripcion);

                 builder.dismiss();

             }
             else {
                 Toast.makeText(Cajas.this, "Preencher o RG NOVO completo (ej. AAA 0001)", Toast.LENGTH_LONG).show();

                 }
             }
     });
     builder.show();

 }

    /**
     * Builds and shows a scanner dialog. continuo decides what a decode does: move the box to the
     * saved sector (true) or look it up (false). info is shown above the camera, or hidden when
     * empty.
     */
    public void abrirescaner(View view, final Boolean continuo, String info)
    {
        // Closes any previous scanner dialog. On the first call builderescaner is still null, and
        // the resulting exception is caught and ignored.
        try{
            builderescaner.dismiss();
        }
        catch (Exception e){

        }
         builderescaner = new AlertDialog.Builder(Cajas.this).create();
        LayoutInflater inflater = getLayoutInflater();
        View viewdialog = inflater.inflate(R.layout.dialogo_qr, null);
        builderescaner.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        builderescaner.setView(viewdialog);
        builderescaner.setCancelable(true);
        // Back, a tap outside or the next scanner dialog closes this one; its camera stops with it.
        final DecoratedBarcodeView escaner = (DecoratedBarcodeView) viewdialog.findViewById(R.id.barcode);
        builderescaner.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                escaner.pause();
            }
        });
        TextView infotxt = (TextView) viewdialog.findViewById(R.id.info);
        // info must not be null. Callers that want no caption pass an empty string, which hides
        // the text view.
        if (!info.isEmpty()){
             infotxt.setText(info);
             infotxt.setVisibility(View.VISIBLE);
        }
        else {
            infotxt.setVisibility(View.GONE);
        }
        // Same view as escaner, kept in a field so that onPause, onResume and resumeScanner can
        // reach it.
        dbvScanner=(DecoratedBarcodeView)viewdialog.findViewById(R.id.barcode);

        // On the first decoded code the camera is paused, hidden and released from the field, and
        // the dialog is dismissed before the text is handled. This keeps one scan from being
        // processed twice while the next step runs.
        dbvScanner.decodeContinuous(new BarcodeCallback() {

            public void barcodeResult(BarcodeResult result) {
                String resultado = result.toString();
                new Gen().debug("Result", result.toString());
                dbvScanner.pause();
                dbvScanner.setVisibility(View.GONE);
                dbvScanner = null;
                builderescaner.dismiss();
                // continuo here is the argument captured when this dialog was built, not the field
                // loaded from preferences.
                procesarqrleido(resultado,continuo);

            }

            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
        // The camera is started before the dialog is shown, so scanning can begin as soon as the
        // dialog appears.
        resumeScanner();

        builderescaner.show();





    }

    /**
     * In continuous mode the code is treated as an RG to move to the sector saved by
     * transformarselect. Otherwise the loading dialog is shown and a full box lookup starts.
     */
    public void procesarqrleido (String qr,Boolean continuo){
        if (continuo){
            cambiarstatus(qr);
        }
        else{
            sholoading("Verificando a caixa", "Espere por favor");
            new enviarinfo_caixa().execute(qr);
        }

    }

    /**
     * Parses tiposjson of the form {"tipos":[{"nome":...,"tipo":...}]} and adds one full-width
     * button per entry, each followed by a 20-pixel spacer. With setCancelable(false) and the
     * aceptar button hidden, the dialog closes only through a type button. That button starts
     * imprimir_etiqueta with the rg and the chosen tipo.
     */
    public void elegir_tipo(View view, String tiposjson,final String rg)
    {
        final AlertDialog builder = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        View view2 = inflater.inflate(R.layout.dialgo_slugs, null);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        builder.setView(view2);
        builder.setCancelable(false);
        TextView mensaje = (TextView)view2.findViewById(R.id.mensaje);
        Button aceptar = (Button) view2.findViewById(R.id.aceptar);
        aceptar.setText("Outro, Novo, Não tenho certeza");
        aceptar.setVisibility(View.GONE);


        try {
            // If an entry fails to parse, the toast appears but buttons added for earlier entries
            // stay in the dialog.
            JSONObject jsonObject = new JSONObject(tiposjson);
            JSONArray tiposarray = jsonObject.getJSONArray("tipos");
            for(int i = 0; i < tiposarray.length(); i++) {
                JSONObject empresas = tiposarray.getJSONObject(i);

                final String nombre = empresas.getString("nome");
                final String tipo = empresas.getString("tipo");
                Button bs = new Button(this);
                bs.setPadding(3, 3, 3, 3);

                bs.setLayoutParams(new LinearLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bs.getLayoutParams();
                params.gravity = Gravity.LEFT;
                bs.setBackgroundColor(Color.parseColor("#95FFFFFF"));
                bs.setText(nombre);
                bs.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        builder.dismiss();
                        sholoading("Criando a etiqueta", "Espere por favor");
                        // tipo is the code string from the JSON, for example "2" for the second
                        // entry of the fixed list, not the button's position.
                        new imprimir_etiqueta().execute(rg, tipo);
                    }
                });
                LinearLayout layout= (LinearLayout)view2.findViewById(R.id.slugs_mostrar);

                // spacer between the type buttons
                Button b2 = new Button(this);
                b2.setPadding(3, 3, 3, 3);
                b2.setLayoutParams(new LinearLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT,
                                20));
                layout.addView(bs);
                layout.addView(b2);
            }

        } catch (final JSONException e) {
            Toast.makeText(this, "Erro, tente novamente. Elegir Slug",Toast.LENGTH_LONG).show();
            new Gen().debug("Elegir Slug", ">>" + e.toString() + "<<");
        }
        aceptar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                builder.dismiss();

            }
        });
        builder.show();
    }
    /**
     * Expects {"success":...}. true gives the success toast and false the failure toast. Invalid
     * JSON or a missing key goes to the catch and shows a third failure toast.
     */
    public void procesarreimpressao(String resultsplit2)
    {
        closeloading();
        try{
            JSONObject jsonObject = new JSONObject(resultsplit2);
            Boolean respuesta = jsonObject.getBoolean("success");
            if(respuesta)
            {
                Toast toast=mitoast.mostrar("A etiqueta foi solicitada com successo!",Cajas.this,2,1);
                toast.show();
            }
            else{
                Toast toast=mitoast.mostrar("Não foi solicitada a etiqueta!",Cajas.this,2,2);
                toast.show();

            }
        }
        catch(Exception e)
        {
            new Gen().debug("Error",e.toString());
            Toast toast=mitoast.mostrar("Não foi solicitada a etiqueta 2!",Cajas.this,2,2);
            toast.show();


        }
    }




    /**
     * The outer catch handles text that is not JSON. The inner catch handles JSON missing any of
     * the four required objects "info", "auditoria", "gdoc" and "entrar", or any required field in
     * "info". In both cases the panel is left as it was. On success the panel is rebuilt, an
     * optional request button is added, and temsolicitacao_nova starts, whose handler appends more
     * below.
     */
    public void procesarinfocaixa(String x){
        closeloading();
        try{
            JSONObject jsonObject = new JSONObject(x);
            try{
            JSONObject informacao = jsonObject.getJSONObject("info");
            JSONObject auditoria = jsonObject.getJSONObject("auditoria");
            JSONObject gdoc =  jsonObject.getJSONObject("gdoc");
            JSONObject entrar =  jsonObject.getJSONObject("entrar");
            final String idcaixa = informacao.getString("idcaixa");
            String temindexacao;

            // Reset for every lookup so the previous box's value cannot carry over. A missing or
            // non-integer status leaves it false.
            statuscerto = false;
            try{
                Integer mistatus =informacao.getInt("status");
                new Gen().debug("INT", String.valueOf(mistatus));
                // Any readable status other than 17 allows the later entry button. For example,
                // status 5 sets true and status 17 leaves false.
                if (mistatus!=17){
                    statuscerto =true;
                }

            }
            catch (Exception e){

               new Gen().debug("Error temindex",e.toString());

            }

            // getBoolean throws when the key is missing, which jumps to the inner catch before
            // anything is drawn.
            boolean indexa = informacao.getBoolean("temindexacao");

            if (indexa){
                temindexacao = "SIM";
            }
            else{
                temindexacao = "NÃO";
            }
            // Every field read here is required. A missing one aborts the whole display through
            // the inner catch.
            String mensaje="RG: "+informacao.getString("rg")+"\n"+
            "Id caixa: "+informacao.getString("idcaixa")+"\n"+
            "Empresa: "+informacao.getString("empresacaixa")+", "+informacao.getString("nomeempresa")+"\n"+
                    "Status Caixa: "+informacao.getString("status")+", "+informacao.getString("statusnome")+"\n"+
                    "Setor: "+informacao.getString("setor")+", "+informacao.getString("setornome")+"\n"+
            "Tem indexação: "+temindexacao+"\n";

            // The audit block is optional. It adds a line only when success is true and status is
            // 1; any missing key is only logged, and the message goes on without it.
            try{
                Boolean success = auditoria.getBoolean("success");
                if (success){
                    if (auditoria.getInt("status")==1){
                        mensaje = mensaje + " Caixa Auditada em: "+
                                auditoria.getString("data")+"\n";
                    }
                }

            }
            catch (Exception e)
            {
                new Gen().debug("Auditoria",e.toString());
            }



            // The GDOC block is also optional; when success is true, its text follows the box
            // details.
            try{
                Boolean success = gdoc.getBoolean("success");
                if (success){
                    String mensajegdoc = gdoc.getString("empresa")+"\n"+
                            "\nEndereço:"+gdoc.getString("endereco")+"\n"+
                            "Info: "+gdoc.getString("info")+"\n";
                    mensaje = mensaje+"\n\n-----------------GDOC---------------------\n"+mensajegdoc;
                }

            }
            catch (Exception e)
            {
                new Gen().debug("GDOC",e.toString());
            }


            LinearLayout layout= (LinearLayout)findViewById(R.id.informacoes);
            // Clearing here removes the previous box. procesarinfosolnova later appends without
            // clearing, so its text appears under these details.
            layout.removeAllViews();
            LinearLayout layout3 = new LinearLayout(this);
            LinearLayout.LayoutParams params = new    LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout3.setLayoutParams(params);

            TextView mensajetxt =new TextView(this);
            LinearLayout.LayoutParams bp= new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mensajetxt.setLayoutParams(bp);
            mensajetxt.setText(mensaje);
            layout3.addView(mensajetxt);
            layout.addView(layout3);
            /// buscar solicitacoes
            String entraristring = entrar.getString("entrar");
            new Gen().debug("entrar",entraristring);
            // The flag is compared as text, so only a value whose text is exactly "true" shows the
            // button.
            if (entraristring.equals("true")){
                JSONArray solicitacoes = jsonObject.getJSONArray("solicitacoes");
                // comma-separated numbers of the requests with status 7 or 16
                String numsolenviar = "";
                for(int i = 0; i < solicitacoes.length(); i++) {
                    JSONObject miSolicitacao = solicitacoes.getJSONObject(i);
                    String numsol= miSolicitacao.getString("numsol");
                    final Integer statussolicitacao = miSolicitacao.getInt("status");
                    if (statussolicitacao==7||statussolicitacao==16){
                        // Builds the comma list of matching requests. If numsol is 10,11,12 with
                        // status 3,7,16, then at i=1 the list is "" and "a" has length 1, so it
                        // becomes "11". At i=2, "11a" is longer than 1, so it becomes "11,12". The
                        // length check is what catches a still-empty list when entry 0 did not
                        // match.
                        if (i==0){
                            numsolenviar=numsol;
                        }
                        else{
                            String prueba =numsolenviar+"a";
                            if (prueba.length()>1){
                                numsolenviar=numsolenviar+","+numsol;
                            }
                            else{
                                numsolenviar=numsol;
                            }
                        }
                    }
                }
                new Gen().debug("\n\nInfo",informacao.toString());
                new Gen().debug("minhas solicitacoes",numsolenviar);
                LinearLayout layout2= new LinearLayout(this);
                LinearLayout.LayoutParams params2 = new    LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout2.setLayoutParams(params2);
                Button btnentrar= new Button(this);
                LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                btnentrar.setLayoutParams(mp);
                btnentrar.setText("Entrar Solicitação");
                // Final copy so the click listener can capture the list. An empty string is sent
                // when no request matched.
                final String solicenviar = numsolenviar;
                btnentrar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sholoading("Entrando a caixa a solicitação", "Espere por favor");
                        // Sends the box id and the comma list. procesarentrarsol then replaces the
                        // whole panel with the raw response.
                        new entrarsolicitacao().execute(idcaixa,solicenviar);
                    }
                });
                layout2.addView(btnentrar);
                layout.addView(layout2);
            }
            ///fin solicitacoes

            sholoading("Verificando a solicitações", "Espere por favor");
                new temsolicitacao_nova().execute(informacao.getString("rg"));

            }
            catch(JSONException j)
            {
                Toast toast = mitoast.mostrar("Erro não é possível entrar a caixa na sala de pesquisa agora, tente novamente mais tarde", Cajas.this, 2, 2);
                new Gen().debug("ErrorJSON", j.toString());
                toast.show();
            }
        }
        catch(JSONException j)
        {
            Toast toast = mitoast.mostrar("Erro não é possível se conectar ao servidor, verifique sua conexão a internet, JSON", Cajas.this, 2, 2);
            new Gen().debug("ErrorJSON", j.toString());
            toast.show();
        }

        }

    /**
     * RG is the value temsolicitacao_nova sent, passed back through its result array. The summary
     * is built as HTML: blue with one line per open request, or red when there are none. It is
     * appended under the box details, and the entry button is added only when there are open
     * requests and statuscerto was set by procesarinfocaixa.
     */
    public void procesarinfosolnova(String respuesta,String RG)
    {
         new Gen().debug("RESP. TEM SOL",respuesta);
        closeloading();
        String mensaje="" ;
        Boolean haysolicitacao=false;
        try{
            JSONObject jsonObject = new JSONObject(respuesta);

            try {
                JSONObject caixa =jsonObject.getJSONObject("caixa");
                Boolean  success = caixa.getBoolean("success");
                if (success){
                    mensaje = "<font color='#0000FF'> A Caixa tem solicitações abertas: ";
                    JSONArray solicitacoes = caixa.getJSONArray("solicitacoes");
                    for(int i = 0; i < solicitacoes.length(); i++) {
                        JSONObject miSolicitacao = solicitacoes.getJSONObject(i);
                        String sol_id= miSolicitacao.getString("sol_id");
                        String status_nome =miSolicitacao.getString("status");
                        String comentario =miSolicitacao.getString("comentario");
                        mensaje = mensaje + "<br><hr>Solicitação: "+sol_id+". Status: "+status_nome+" Comentario: "+comentario;
                    }
                    Toast toast=mitoast.mostrar("A caixa tem solicitações abertas",Cajas.this,2,4);
                    toast.show();
                    haysolicitacao = true;
                }
                else{
                    mensaje ="<font color='#FF0000'> A Caixa NÃO TEM solicitações abertas: ";
                    Toast toast=mitoast.mostrar("A caixa NÃO tem solicitações abertas",Cajas.this,2,2);
                    toast.show();
                }
                // Closes the font tag opened in both branches, so the markup is balanced whichever
                // branch ran.
                mensaje = mensaje +"</font>";
                ///layout
                LinearLayout layout= (LinearLayout)findViewById(R.id.informacoes);
                LinearLayout layout3 = new LinearLayout(this);
                LinearLayout.LayoutParams params = new    LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout3.setLayoutParams(params);

                TextView mensajetxt =new TextView(this);
                LinearLayout.LayoutParams bp= new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mensajetxt.setLayoutParams(bp);
                // API 24 and up use the fromHtml overload with a mode flag; older versions use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mensajetxt.setText(Html.fromHtml(mensaje,Html.FROM_HTML_MODE_COMPACT));
                } else {
                    mensajetxt.setText(Html.fromHtml(mensaje));
                }
                layout3.addView(mensajetxt);
                layout.addView(layout3);
                // Both conditions are needed. For example, a box with open requests but status 17
                // gets only the summary text and a debug line.
                if(haysolicitacao&&statuscerto) {

                    LinearLayout layout2 = new LinearLayout(this);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layout2.setLayoutParams(params2);
                    layout2.setGravity(4);
                    layout2.setHorizontalGravity(4);
                    Button btnentrar = new Button(this);
                    LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    btnentrar.setLayoutParams(mp);
                    btnentrar.setPadding(4, 4, 4, 4);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        btnentrar.setBackgroundColor(ContextCompat.getColor(this, R.color.ok));
                        btnentrar.setTextColor(ContextCompat.getColor(this, R.color.blanco));
                    } else {
                        btnentrar.setBackgroundColor(ContextCompat.getColor(this, R.color.ok));
                        btnentrar.setTextColor(ContextCompat.getColor(this, R.color.blanco));
                    }
                    btnentrar.setText(" Entrar a caixa à solicitação ");
                    btnentrar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sholoading("Entrando a caixa no setor solicitaçOes","Espere por favor");
                            // Sends the RG itself; entrarsolicitacao_nova uses it both as the box
                            // and as the id field.
                            new entrarsolicitacao_nova().execute(RG);
                        }
                    });

                    layout2.addView(btnentrar);
                    layout.addView(layout2);
                }
                else{

                    new Gen().debug("ESTATUS","ERRADO "+String.valueOf(statuscerto));
                }
            }
            catch (JSONException j)
            {
                Toast toast=mitoast.mostrar("Erro não é possível entrar a caixa na sala de pesquisa agora, tente novamente mais tarde",Cajas.this,2,2);
                new Gen().debug("ErrorJSON",j.toString());
                toast.show();
            }
        }catch (JSONException j)
        {
            Toast toast=mitoast.mostrar("Erro não é possível se conectar ao servidor, verifique sua conexão a internet, JSON",Cajas.this,2,2);
            new Gen().debug("ErrorJSON",j.toString());
            toast.show();
        }

    }

    /**
     * Replaces the box details with the server's raw response text, whether or not it parses as
     * JSON.
     */
    public void postentrarnovasol(String respuesta)
    {
        closeloading();
        try{

            JSONObject jsonObject = new JSONObject(respuesta);
            Boolean success =jsonObject.getBoolean("success");
        }
        catch (Exception e)
        {

        }
        LinearLayout layout= (LinearLayout)findViewById(R.id.informacoes);
        layout.removeAllViews();
        LinearLayout layout3 = new LinearLayout(this);
        LinearLayout.LayoutParams params = new    LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout3.setLayoutParams(params);

        TextView mensajetxt =new TextView(this);
        LinearLayout.LayoutParams bp= new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mensajetxt.setLayoutParams(bp);
        mensajetxt.setText(respuesta);
        layout3.addView(mensajetxt);
        layout.addView(layout3);
    }

    /**
     * Replaces the panel with the raw response from entrarsolicitacao, with no parsing, so the
     * server's own message is what the user sees.
     */
    public void procesarentrarsol(String respuesta)
    {
        closeloading();
        LinearLayout layout= (LinearLayout)findViewById(R.id.informacoes);
        layout.removeAllViews();
        LinearLayout layout3 = new LinearLayout(this);
        LinearLayout.LayoutParams params = new    LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout3.setLayoutParams(params);

        TextView mensajetxt =new TextView(this);
        LinearLayout.LayoutParams bp= new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mensajetxt.setLayoutParams(bp);
        mensajetxt.setText(respuesta);
        layout3.addView(mensajetxt);
        layout.addView(layout3);
    }

    /**
     * Reads the sector list cached under "setorescaixa". When nothing is cached the empty string
     * fails to parse, the error is logged, and the lists stay empty.
     */
    public void infosalva(){
        String respuesta = sp.getString("setorescaixa","");
        procesarsetores(respuesta);

    }

    /**
     * Expects {"success":true,"data":[{"id","nome","statuscaixa"}]} and appends one entry to each
     * parallel list per item. The lists are not cleared first, and items added before a failing
     * item stay.
     */
    public void procesarsetores(String respuesta_setores){

        try{
            JSONObject jsonObject = new JSONObject(respuesta_setores);
            Boolean success = jsonObject.getBoolean("success");
            if (success){
                JSONArray setoresarray = jsonObject.getJSONArray("data");
                for(int i = 0; i < setoresarray.length(); i++) {
                    JSONObject setor = setoresarray.getJSONObject(i);
                    String idsetor = setor.getString("id");
                    String nombre =setor.getString("nome");
                    String status = setor.getString("statuscaixa");
                    String mensaje_informacao =i+": "+idsetor+" - "+nombre+" - "+status+" ";
                    setores.add(nombre);
                    idsetores.add(idsetor);
                    novostatus.add(status);
                    new Gen().debug("Respostas Set: ", mensaje_informacao);
                }
            }
            else{
                new Gen().debug("Resposta ", "FALSE");
            }
        }catch (Exception e){
            new Gen().debug("Error Json", e.toString());
        }

    }




    /**
     * Sector picker built from setores. Choosing an item saves its id, status and name through
     * transformarselect. Aceitar opens the scanner with the caption "Movimentar caixa ao setor
     * <name>", and in continuous mode each scan moves a box to the saved sector.
     */
    public void spinnersetrores(View v)
    {
        final AlertDialog builder = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialogo_spinner, null);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        builder.setView(view);

        final EditText numeros =(EditText) view.findViewById(R.id.numeros);
        final Button aceptar =(Button) view.findViewById(R.id.aceptar);
        aceptar.setText("Aceitar");
        Button cancelar =(Button) view.findViewById(R.id.cancelar);
        cancelar.setText("Cancelar");
        Spinner s = (Spinner) view.findViewById(R.id.meuspinner);
        // The spinner works on an array copy, so it shows the sectors as they were when the dialog
        // opened.
        items = new String [setores.size()];
        for (int i =0;i<setores.size();i++){
            items[i] = setores.get(i);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,items);
                s.setAdapter(adapter);

                s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
                        // nomesetor feeds the scanner caption here and when procesarmudanzadesetor
                        // reopens the scanner. The saved "ultimonomesetor" feeds the success
                        // message.
                        nomesetor = (String) parent.getItemAtPosition(pos);
                         transformarselect(pos,(String) parent.getItemAtPosition(pos));

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        return;
                    }
                });

        final CheckBox continuo =(CheckBox) view.findViewById(R.id.continuocheck);
        // Continuous mode is preselected. Unchecking it makes the next scan run a box lookup
        // instead of a move.
        continuo.setChecked(true);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismiss();
            }
        });
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String info = "Movimentar caixa ao setor "+nomesetor;
                if (continuo.isChecked()){
                    abrirescaner(null,true,info);

                }
                else{
                    abrirescaner(null,false,info);
                }

            }
        });
        builder.show();

    }

    /**
     * Looks up the parallel lists at the selected position and stores the values as ints for
     * cambiarstatus. For example, with ids ["4","9","12"] and statuses ["1","3","5"], position 2
     * saves ultimosetor 12 and ultimostatus 5. A non-numeric id or status throws
     * NumberFormatException from Integer.valueOf.
     */
    public void transformarselect (int posicao, String setor_nome){
        int setor = Integer.valueOf(idsetores.get(posicao));
        int statussetor= Integer.valueOf(novostatus.get(posicao));
        String guardar = "Setor: "+ String.valueOf(setor) +" -Status: "+	String.valueOf(statussetor);
        new Gen().debug("Salvo",guardar);

        edit.putInt("ultimosetor",setor);
        edit.putInt("ultimostatus",statussetor);
        edit.putString("ultimonomesetor",setor_nome);
        // commit writes synchronously, so a scan that follows at once reads the new sector.
        edit.commit();
    }



    /**
     * Uses the last sector saved by transformarselect, or 0 for both values when none was ever
     * chosen. Both go to mudarsetorcaixa as strings, with the RG first.
     */
    public void cambiarstatus(String rg){
        int status =sp.getInt("ultimostatus",0);
        int setor =sp.getInt("ultimosetor",0);
        new Gen().debug("VER",status+"_"+setor);
        sholoading("Movimentando a caixa","Espere por favor");
         new mudarsetorcaixa().execute(rg,String.valueOf(status),String.valueOf(setor));
    }

    /**
     * Success (success true) shows "Caixa <mensagem> entrada no setor <saved name>", replaces the
     * panel, and reopens the continuous scanner for the next box. A false result or missing fields
     * set mensaje to the server's text or to a fixed error. Gen().alerta gets 1 on success and 2
     * on every failure path. The toast is always shown at the end.
     */
    public void procesarmudanzadesetor(String respuesta)
    {
        closeloading();
        String mensaje ="";
        try{

            JSONObject respostajson =new JSONObject(respuesta);
            Boolean success =respostajson.getBoolean("success");
            try {
                if (success) {
                    String rg = respostajson.getString("mensagem");
                    String ultimonomesetor = sp.getString("ultimonomesetor","");
                    mensaje = "Caixa "+rg+" entrada no setor "+ultimonomesetor+ " corretamente";
                    new Gen().alerta(1, Cajas.this);
                    LinearLayout layout= (LinearLayout)findViewById(R.id.informacoes);
                    layout.removeAllViews();
                    LinearLayout layout3 = new LinearLayout(this);
                    LinearLayout.LayoutParams params = new    LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layout3.setLayoutParams(params);

                    TextView mensajetxt =new TextView(this);
                    LinearLayout.LayoutParams bp= new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mensajetxt.setLayoutParams(bp);
                    mensajetxt.setText(mensaje);
                    layout3.addView(mensajetxt);
                    layout.addView(layout3);
                    String info = "Entrar caixa no setor "+ultimonomesetor;
                    abrirescaner(null,true,info);
                }
                else {
                    new Gen().alerta(2,Cajas.this);
                    mensaje = respostajson.getString("mensagem");
                    new Gen().debug("Resposta", success.toString()+ "<_false");
                }
            }
            catch (Exception b)
            {
                new Gen().alerta(2,Cajas.this);
                new Gen().debug("Resposta i", success.toString()+ "<_false->"+b.toString());
                mensaje ="Error, tente novamente, json resposta";
            }
        }
        catch (Exception e)
        {
            new Gen().alerta(2,Cajas.this);
            new Gen().debug("Resposta 2", e.toString());
            mensaje ="Error, tente novamente, json";
        }
        // A server message containing " esta no setor," also reopens the continuous scanner, so
        // the scan loop keeps going when the move is refused for that reason. For example, a false
        // result with that text in "mensagem" still leads to the next scan.
        if (mensaje.contains(" esta no setor,"))
        {
            String info = "Movimentar caixa ao setor "+nomesetor;
            abrirescaner(null,true,info);
        }
        ToastGiga mitoast = new ToastGiga();
        Toast toust = mitoast.mostrar(mensaje,Cajas.this,Toast.LENGTH_LONG,4);
        toust.show();
    }

    /**
     * Entry point for the continuous scan loop that runs in the separate Barcode screen.
     */
    public void iniciarloop(){
        escanerqr(true);
    }
    /**
     * Stores "seguir", "procesarrg" and "continuo" for the Barcode screen to read, commits them
     * synchronously, then finishes this screen and starts Barcode. On return, onCreate reads
     * "continuo" back.
     */
    public void escanerqr(final Boolean continuo)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Cajas.this).edit();
        editor.putInt("seguir",4);
        editor.putBoolean("procesarrg",false);
        editor.putBoolean("continuo",continuo);
        editor.commit();
        Intent intent = new Intent(Cajas.this, Barcode.class);
        Cajas.this.finish();
        startActivity(intent);
    }




    /**
     * Back always leaves for the Inicio screen, finishing this one, instead of popping the task
     * stack.
     */
    @Override
    public void onBackPressed(){
        volver();
    }
    public void nada(){

    }
    public void barcodecontinuo()
    {
        Intent intent = new Intent(Cajas.this, BarcodeSeguido.class);
        Cajas.this.finish();
        startActivity(intent);
    }
        public void volver(){
        Intent intent = new Intent(Cajas.this, Inicio.class);
        Cajas.this.finish();
        startActivity(intent);
    }

    /**
     * urls[0] is the RG, urls[1] the target status and urls[2] the sector id, in the order
     * cambiarstatus passes them. The post takes alternating names and values followed by one
     * number. Single quotes in the reply become double quotes before the JSON parse in
     * procesarmudanzadesetor.
     */
    private class mudarsetorcaixa extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... urls) {
            new Gen().debug("Backround","Mudar setor caixa");
            publishProgress(1);

            String pag = servidor+"/acoes/acoes_interno.php";
            new Gen().debug("pag",pag);
            httpHandler urlConnectionHandler = new httpHandler();
            String result = urlConnectionHandler.post(servidor+"/acoes/acoes_interno.php",
                    "action","mudarstatuscaixa",
                    "rg",urls[0],
                    "us_id",us_id,
                    "status",urls[1],
                    "setor",urls[2],
                    "debug","0",
                    "f","a",
                    "g","a",
                    100000000);
            result = result.replaceAll("'", "\"");
            new Gen().debug("Res.Mudar setor Caixa",result);
            return new String[]{result,"nada"};

        }
        protected void onPostExecute(String[] result) {
            new Gen().debug("Post fechar SOlicitacao",result[0]+" Decidir: "+result[1]);
            procesarmudanzadesetor(result[0]);
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }

    /**
     * urls[0] is the box id and urls[1] the comma-separated request numbers, sent as "jsonsol".
     * The reply is shown raw by procesarentrarsol.
     */
    private class entrarsolicitacao extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... urls) {
            publishProgress(1);

            String pag = servidor+"/acoes/acoes_interno.php";
            new Gen().debug("pag",pag);
            httpHandler urlConnectionHandler = new httpHandler();
            String result = urlConnectionHandler.post(servidor+"/acoes/acoes_interno.php",
                    "action","entrarsolicitacao",
                    "jsonsol",urls[1],
                    "us_id",us_id,
                    "idcaja",urls[0],
                    "d","a",
                    "e","a",
                    "f","a",
                    "g","a",
                    10000);
            result = result.replaceAll("'", "\"");
            new Gen().debug("Res.fechar SOlicitacao",result);
            return new String[]{result,"nada"};

        }
        protected void onPostExecute(String[] result) {
            new Gen().debug("Post fechar SOlicitacao",result[0]+" Decidir: "+result[1]);
            procesarentrarsol(result[0]);
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }

    /**
     * Uses its own base from Gen().servidornube() and sends the RG as both "caixa" and
     * "idcajasss". The RG is returned as the second element but postentrarnovasol reads only the
     * first.
     */
    private class entrarsolicitacao_nova extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... urls) {
            publishProgress(1);

            String servidor = new Gen().servidornube();
            String pag = servidor+"/acoes/core/acoes_solicitacoes.php";
            new Gen().debug("Servid",pag+"\n_"+urls[0]);
            httpHandler urlConnectionHandler = new httpHandler();
            String result = urlConnectionHandler.post(servidor+ "/acoes/core/acoes_solicitacoes.php",
                    "acao","entrar_caixa",
                    "caixa",urls[0],
                    "usuario",us_id,
                    "idcajasss",urls[0],
                    "d","a",
                    "e","a",
                    "f","a",
                    "g","a",
                    10000);
            result = result.replaceAll("'", "\"");
            new Gen().debug("Res.fechar SOlicitacao",result);
            return new String[]{result,urls[0]};

        }
        protected void onPostExecute(String[] result) {
            new Gen().debug("Post entrar caixa",result[0]+" Decidir: "+result[1]);
            postentrarnovasol(result[0]);
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }


    /**
     * Returns the RG it sent as the second element, so procesarinfosolnova can attach it to the
     * entry button.
     */
    private class temsolicitacao_nova extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... urls) {
            publishProgress(1);
            String servidor = new Gen().servidornube();

            String pag = servidor+"/acoes/core/acoes_solicitacoes.php";
            new Gen().debug("Servid",pag);
            httpHandler urlConnectionHandler = new httpHandler();
            String result = urlConnectionHandler.post(servidor+ "/acoes/core/acoes_solicitacoes.php",
                    "acao","caixa_solicitada",
                    "caixa",urls[0],
                    "us_id",us_id,
                    "data","",
                    "d","a",
                    "e","a",
                    "f","a",
                    "g","a",
                    1000000);
            result = result.replaceAll("'", "\"");
             new Gen().debug("Res.Logear",result);
            return new String[]{result,urls[0]};

        }
        protected void onPostExecute(String[] result) {
            new Gen().debug("Post solicitacoes",result[0]+" Decidir: "+result[1]);
            procesarinfosolnova(result[0],result[1]);
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }



    /**
     * Box lookup by RG, or by the raw GDOC code. It sends gdoc "true" together with the code, and
     * procesarinfocaixa reads the "gdoc" block from the reply.
     */
    private class enviarinfo_caixa extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... urls) {
            publishProgress(1);
            String pag = servidor+"/acoes/acoes_interno.php";
            new Gen().debug("pag",pag);
            httpHandler urlConnectionHandler = new httpHandler();
            String result = urlConnectionHandler.post(servidor+"/acoes/acoes_interno.php",
                    "action","trazerinfocaixa",
                    "rg",urls[0],
                    "us_id",us_id,
                    "gdoc","true",
                    "d","a",
                    "e","a",
                    "f","a",
                    "g","a",
                    1000000);
            result = result.replaceAll("'", "\"");
            new Gen().debug("Res.Logear",result);
            return new String[]{result,"nada"};

        }
        protected void onPostExecute(String[] result) {
            new Gen().debug("Post Trazer info caixa",result[0]+" Decidir: "+result[1]);
            procesarinfocaixa(result[0]);
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }







    /**
     * Takes its base from Gen().servidor() rather than servidornube, and sends the rg and the
     * chosen tipo code. procesarreimpressao shows the outcome.
     */
    private class imprimir_etiqueta extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... urls) {
            publishProgress(1);
            String servidor = new Gen().servidor();
            String pag = servidor+"/acoes/acoes_reimpressao.php";
            new Gen().debug("pag",pag);
            httpHandler urlConnectionHandler = new httpHandler();
            String result = urlConnectionHandler.post(servidor+"/acoes/acoes_reimpressao.php",
                    "action","solicitar_reimpressao",
                    "rg",urls[0],
                    "us_id",us_id,
                    "tipo",urls[1],
                    "d","a",
                    "e","a",
                    "f","a",
                    "g","a",
                    1000000);
            result = result.replaceAll("'", "\"");
            new Gen().debug("Res.Logear",result);
            return new String[]{result,"nada"};

        }
        protected void onPostExecute(String[] result) {
            new Gen().debug("Post Criar etiqueta",result[0]+" Decidir: "+result[1]);
            procesarreimpressao(result[0]);
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }

    /**
     * Posts an audit request with tipo "1" for the given RG to a fixed address. Its result is only
     * logged, and the loading dialog is closed.
     */
    private class auditar_caixa extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... urls) {
            publishProgress(1);
            String pag = "http://203.0.113.10/melrolin/acoes/acoes_interno.php";
            new Gen().debug("pag",pag);
            httpHandler urlConnectionHandler = new httpHandler();
            String result = urlConnectionHandler.post(pag,
                    "action","auditar_caixa",
                    "rg",urls[0],
                    "us_id",us_id,
                    "tipo","1",
                    "d","a",
                    "e","a",
                    "f","a",
                    "g","a",
                    1000000);
            result = result.replaceAll("'", "\"");
            new Gen().debug("Res.Auditar Caixa",result);
            return new String[]{result,"nada"};

        }
        protected void onPostExecute(String[] result) {
            new Gen().debug("Post Auditrar Caixa",result[0]+" Decidir: "+result[1]);
            closeloading();
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }

}
