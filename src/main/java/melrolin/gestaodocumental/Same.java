/*
 * An Android screen for indexing one photographed document against a box code (RG) and an
 * occurrence found on a server. The user picks a document type from a JSON list, enters or scans
 * the RG, searches the occurrence, then confirms to leave for a camera screen. When the screen
 * opens again with the stored camaraprocesar flag set, it shows the saved photo, turns it into a
 * PDF, uploads it and posts the index record on background tasks. State passes between these steps
 * and the camera or QR screens through the default SharedPreferences, because each hand-off
 * finishes this activity and a new instance rereads the values in onCreate.
 */
package melrolin.gestaodocumental;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each navigation away (camera, QR scanner, menu, restart) finishes this instance, so fields live
 * for one visit only; anything that must survive is written to the default preferences first.
 */
public class Same extends AppCompatActivity{

    /**
     * Shared preference store and editor; edit is replaced in procesar_foto, so later writes
     * through it go to that newer editor.
     */
    public SharedPreferences sp;
    public SharedPreferences.Editor edit;
    public ProgressDialog cargando;
    /**
     * rg is the box code that the upload and the index record use; it can differ from the text
     * shown in camporg until procurar copies camporg into it.
     */
    public String slugsame,em_id,nome,servidor,rg,slugsalvo,us_id,fotoborrar,pdfborrar,ultima_senha;
    public ImageButton cajas,chat,candidatosbtn,fotos,documentospessoais,fretescomp,qr,logout_b;

    public RelativeLayout loadingly;

    public Button indexar,procurar;

    public TextView camporg,mostrarresposta,campodocumento,subtitulo,loadingtext;
    /**
     * Read once in onCreate; they decide whether this visit shows a photo, applies a scanned QR
     * value, or opens the document chooser.
     */
    public Boolean procesarqr,procesarfoto,arraysame;

    public EditText ocorrenciacampo;
    public ToastGiga mitoast;

    /**
     * Count of photos indexed on the current RG, kept in the "numerodefotos" preference so it
     * survives the camera round trip.
     */
    public int numerodefotos;

    /**
     * Rebuilds the screen from preferences and picks one of three entry paths in order: a pending
     * photo wins over a pending QR value, and only when neither is set does the document chooser
     * open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.same);

        mitoast = new ToastGiga();
        servidor = new Gen().servidor();

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        edit = sp.edit();
        us_id = sp.getString("us_id", "");
        em_id = sp.getString("em_id","");
        nome= sp.getString("nome","");
        rg= sp.getString("rg","");
        slugsame= sp.getString("slugsame","");
        slugsalvo= sp.getString("slugsamesalvo","");
        arraysame= sp.getBoolean("arraysame",false);
        Log.e("SAMEABRIO",".\nSame: "+slugsame+"\nArraysame"+arraysame);

         procesarqr= sp.getBoolean("procesarqr",false);
         procesarfoto= sp.getBoolean("camaraprocesar",false);
        numerodefotos= sp.getInt("numerodefotos",0);

        ocorrenciacampo = (EditText) findViewById(R.id.ocorrenciacampo);

        SharedPreferences.Editor editor = sp.edit();

            // The occurrence field gets a numeric keyboard only when em_id is exactly "237"; every
            // other company gets text input with capitalised words.
            if("237".compareTo(em_id) == 0){
                ocorrenciacampo.setInputType( InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_NORMAL);
            }else{
                ocorrenciacampo.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);

            }


        camporg = (TextView) findViewById(R.id.meurg);

        procurar = (Button) findViewById(R.id.procurar);
        indexar = (Button) findViewById(R.id.indexar);



        campodocumento = (TextView) findViewById(R.id.tipodocumento);
        mostrarresposta = (TextView) findViewById(R.id.respuestaoco);

        loadingly = (RelativeLayout) findViewById(R.id.loadinglayout);
        loadingtext = (TextView) findViewById(R.id.textloading);


        // Appending "a" makes the test "rg has at least 5 characters": "AB1-2" becomes "AB1-2a",
        // length 6, so it is shown, while "" gives length 1 and is skipped.
        if(((rg+"a").length()) > 5){
        camporg.setText(rg);
        }

        //Si venimos de camara lo mostramos
            if (procesarfoto){
                mostrarfoto(null,"Verificar Foto e indexar",sp.getString("foto",""),"");
            }else
            //venimos de escanear
        if(procesarqr){
            // The flag is cleared before the value is used, so a later restart of this screen does
            // not apply the same QR value again.
            editor.putBoolean("procesarqr",false);
            editor.commit();
            String qr = sp.getString("qr","");
            // Accepts only an 8-character QR value, the same length the manual RG dialog builds,
            // e.g. "ABC-0001" plus "a" gives 9.
            if((qr+"a").length() == 9  ){
                camporg.setText(qr);
            }
        }else{
                // slugsalvo must be a JSON array string; an empty or malformed value ends in the
                // error toast inside escolherdocumento.
                escolherdocumento(null,slugsalvo);
            }


        camporg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                escribir(null);
            }
        });

        // With a single document type the label is fixed to slugsame and hidden, and the click
        // handler below does nothing because it only reopens the chooser when arraysame is true.
        if(arraysame==false){
            campodocumento.setText(slugsame);
            campodocumento.setVisibility(View.GONE);
        }

        campodocumento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(arraysame){
                escolherdocumento(null,slugsalvo);
                }
            }
        });

    }


    /**
     * Parses slugs as an array of objects with "nomeslug", "acaoslug" and "slug" keys and adds one
     * full-width button per entry; the dialog cannot be cancelled, so choosing a button is the
     * only way out.
     */
    public void escolherdocumento(View view, String slugs){


        Log.e("SlugsArray", slugs);

        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        LayoutInflater inflater = this.getLayoutInflater();

        final View dialogLayout = inflater.inflate(R.layout.dialgo_slugs, null);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setView(dialogLayout);
        dialog.setCancelable(false);

        TextView mensaje = (TextView) dialogLayout.findViewById(R.id.mensaje);
        Button aceptar = (Button) dialogLayout.findViewById(R.id.aceptar);
        // The extra button is hidden and its click handler is empty, so it plays no part in the
        // choice.
        aceptar.setText("Outro, Novo, Não tenho certeza");
        aceptar.setVisibility(View.GONE);


        try {

            // Any entry missing one of the three keys throws, which stops the loop; buttons
            // already added stay in the dialog and the error toast is shown.
            JSONArray json = new JSONArray(slugs);

            for( int i = 0; i < json.length(); i++){


                JSONObject slugjson = json.getJSONObject(i);
                String nombreslug = slugjson.getString("nomeslug");
                String acaoslug = slugjson.getString("acaoslug");
                String slugslug = slugjson.getString("slug");

                Button botaoslug = new Button(this);
                botaoslug.setPadding(3,3,3,3);

                botaoslug.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) botaoslug.getLayoutParams();
                params.gravity = Gravity.LEFT;

                botaoslug.setBackgroundColor(Color.parseColor("#95FFFFFF"));
                botaoslug.setText(nombreslug);

                botaoslug.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Stores the chosen action under "acaoslug" for procurar and the slug
                        // under "slugsame"; the second put of "slugsame" replaces the first in the
                        // same commit, so the name only reaches the on-screen label.
                        SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(Same.this);
                        SharedPreferences.Editor editor = configuracion.edit();
                        editor.putString("slugsame",nombreslug);
                        editor.putString("acaoslug",acaoslug);
                        editor.putString("slugsame",slugslug);
                        editor.commit();

                        campodocumento.setText(nombreslug);
                        campodocumento.setVisibility(View.VISIBLE);

                        dialog.dismiss();

                    }
                });

                LinearLayout mostrarslugs = (LinearLayout) dialogLayout.findViewById(R.id.slugs_mostrar);

                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 90);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);

                layoutParams.setMargins(5, i*(45 + 45+8), 5, 0);

                mostrarslugs.addView(botaoslug);

            }
        } catch (JSONException e) {
            // The dialog is still shown after this toast, possibly with no buttons.
            Toast.makeText(Same.this,"Erro, tente novamente.",Toast.LENGTH_LONG).show();
            Log.e("JSONERROR",e.toString());

        }

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        dialog.show();
    }

    /**
     * Manual RG entry split into a 3-character text part and a numeric part, or a jump to the QR
     * scanner.
     */
    public void escribir (View view) {


        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        LayoutInflater inflater = this.getLayoutInflater();

        final View dialogLayout = inflater.inflate(R.layout.dialogo_rg, null);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setView(dialogLayout);

        final EditText texto = (EditText) dialogLayout.findViewById(R.id.texto);
        final EditText numeros = (EditText) dialogLayout.findViewById(R.id.numeros);

        Button aceptar = (Button) dialogLayout.findViewById(R.id.aceptar);
        aceptar.setText("Aceitar");

        Button cancelar = (Button) dialogLayout.findViewById(R.id.cancelar);
        cancelar.setText("Cancelar");

        ImageButton irQr = (ImageButton) dialogLayout.findViewById(R.id.irqr);

        // The synthetic touch plus showSoftInput makes the keyboard appear as soon as the dialog
        // opens, without the user tapping the field.
        texto.requestFocus();
        long upTime = SystemClock.uptimeMillis();
        texto.dispatchTouchEvent(MotionEvent.obtain(upTime, upTime, MotionEvent.ACTION_DOWN, 0, 0, 0));
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mgr.showSoftInput(texto, InputMethodManager.SHOW_IMPLICIT);

        texto.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                String rg1 = texto.getText().toString();

                // Focus moves to the number part once the text part reaches exactly 3 characters.
                if(rg1.length() == 3){
                    numeros.requestFocus();
                }


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        irQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                escanerqr();

            }
        });


        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String rg1 = texto.getText().toString();
                String rg2 = numeros.getText().toString();

                // Only the total length is checked: "ABC"+"-"+"0001" gives 8 and is accepted, but
                // so would "AB"+"-"+"00001".
                String riggi = rg1+"-"+rg2;

                if(((riggi).length()) == 8){

                    dialog.dismiss();
                    camporg.setText(riggi);

                }else{

                    Toast.makeText(Same.this, "Preencher o RG NOVO completo (ej. AAA 0001)", Toast.LENGTH_LONG).show();

                }

            }
        });


        dialog.show();
    }


    /**
     * Sets "seguir" to 6 and clears "procesarrg" before leaving for Barcode; the scanned value is
     * read back in onCreate from "qr" when "procesarqr" is set.
     */
    public void escanerqr(){

        SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(Same.this);
        SharedPreferences.Editor editor = configuracion.edit();

        editor.putInt("seguir",6);
        editor.putBoolean("procesarrg",false);
        editor.commit();

        Intent inicio = new Intent(this,Barcode.class);
        finish();
        startActivity(inicio);

    }

    /**
     * Copies the RG field into rg and the "rg" preference, then searches the occurrence using the
     * action saved by the document chooser; the Indexar button stays hidden until a search answer
     * arrives.
     */
    public void procurar(View view){

        indexar.setVisibility(View.GONE);

        String acaoslug = sp.getString("acaoslug","");

        String ocorrencia =ocorrenciacampo.getText().toString();
        String quecaja = camporg.getText().toString();
        int tamano = ocorrencia.length();

                if(tamano > 0) {

                    // Saves the RG only when camporg has at least 4 characters ("ABC" plus "a" is
                    // 4 and is not saved); shorter text leaves rg unchanged.
                    if(((quecaja+"a").length()) > 4){

                        SharedPreferences.Editor editor = sp.edit();

                        editor.putString("rg",quecaja);
                        editor.commit();

                        rg = quecaja;

                        Log.e("Novo RG",rg);
                    }

                    loadingly.setVisibility(View.VISIBLE);
                    loadingtext.setText("Procurando a ocorrência '"+ocorrencia+"' no sistema");

                    // Arguments arrive in doInBackground as strings[0] = action, strings[1] =
                    // search text.
                    new procurarocorrencia().execute(acaoslug,ocorrencia);
                }else{

                    mitoast.mostrar("Preencher o campo de pesquisa e tentar de novo",Same.this,2,2).show();
                }



        }

    /**
     * The counter is incremented and saved before the limit check, so the 31st tap on one RG
     * reaches confirmarnumerdefotos instead of the camera.
     */
    public void clickindexar(View view){

        numerodefotos++;

        SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(Same.this);
        SharedPreferences.Editor editor = configuracion.edit();
        editor.putInt("numerodefotos",numerodefotos);
        editor.commit();
        if(numerodefotos > 30){

            confirmarnumerdefotos(null);

        }else{

            final AlertDialog.Builder builder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(Same.this, android.R.style.Theme_Material_Dialog_Alert);

            } else {
                builder=  new AlertDialog.Builder(Same.this);

            }

            String quecaja = camporg.getText().toString();
            // The RG must be exactly 8 characters (length 9 after adding "a") and also pass
            // Gen().compare with "-".
            int tamanhorg = (quecaja+"a").length();
            Boolean continuar = new Gen().compare(quecaja,"-");

            if(tamanhorg == 9 && continuar){

                String mensagem = "Tem certeza que quer indexar com as informações: "+mostrarresposta.getText().toString()+" ?.";


                        builder.setTitle("Confirmar indexação")
                                .setMessage(mensagem)
                                .setPositiveButton("INDEXAR", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // em_id is passed through as the params argument of
                                        // sacarfoto.
                                        sacarfoto(null,em_id);

                                    }
                                })
                                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing.
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

            }else{

                new ToastGiga().mostrar("Não tem um rg certo, por favor escrever o rg",Same.this,2,2).show();

            }

        }

    }


    /**
     * Resets the in-memory counter at once, but the preference keeps 31 until one of the two
     * buttons saves 0.
     */
    public void confirmarnumerdefotos(final View view){

        numerodefotos = 0;

        final AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(Same.this, android.R.style.Theme_Material_Dialog_Alert);

        } else {
            builder=  new AlertDialog.Builder(Same.this);
        }

        final String ultimacaixa = camporg.getText().toString();

        String mensagem = "Você ja indexou 30 fotos neste RG "+ultimacaixa+" CONTINUAR INDEXANDO na mesma caixa?.";


        builder.setTitle("Confirmar CAIXA")
                .setMessage(mensagem)
                .setPositiveButton("CONTINUAR no RG "+ultimacaixa, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(Same.this);
                        SharedPreferences.Editor editor = configuracion.edit();
                        editor.putInt("numerodefotos",numerodefotos);
                        editor.commit();

                        // With the counter back at 0, this call raises it to 1 and goes on to the
                        // normal confirmation for the same RG.
                        clickindexar(null);

                    }
                })
                .setNegativeButton("Trocar RG", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Clearing the RG makes the next clickindexar fail the length check until
                        // a new RG is entered.
                        camporg.setText("");

                        SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(Same.this);
                        SharedPreferences.Editor editor = configuracion.edit();
                        editor.putInt("numerodefotos",numerodefotos);
                        editor.commit();


                    }

                })
        .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    /**
     * Prepares everything the return visit needs, a photo file name from Gen().foto, the search
     * answer to index, and flags for the camera screen, then leaves for the camera.
     */
    public void sacarfoto(View view,String params){

        String indexarsame = mostrarresposta.getText().toString();

        String quecaja = camporg.getText().toString();

        Boolean segundodocumento = sp.getBoolean("candidatos",false);

        String fotoguardada = new Gen().foto(params, us_id, quecaja,false);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("foto",fotoguardada);
        // "info" uses the rg field, not quecaja, so it shows the last RG saved by procurar or read
        // in onCreate.
        editor.putString("info","Indexar foto à caixa "+rg);
        editor.putInt("seguir",6);
        editor.putBoolean("fotocontinua",false);
        // The search answer shown on screen becomes the record text sent with the upload;
        // mostrarfoto may append a comment to it.
        editor.putString("indexarsame",indexarsame);
        editor.commit();

        camara();

    }

    /**
     * Same preparation as sacarfoto without a new file name or record text, so a retake reuses the
     * stored "foto" name and "indexarsame".
     */
    public void reemplazarfoto(View view){

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Same.this).edit();
        editor.putString("info","Indexar foto à caixa "+rg);
        editor.putInt("seguir",6);
        editor.putBoolean("fotocontinua",false);
        editor.commit();

        camara();


    }

    /**
     * foto is a file name inside the private "same" directory; the titulo goes to the header and
     * the comentario argument is not used.
     */
    public void mostrarfoto(View view,String titulo, String foto, String comentario){


        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        LayoutInflater inflater = this.getLayoutInflater();

        final View dialogLayout = inflater.inflate(R.layout.dialogo_foto, null);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setView(dialogLayout);
        dialog.setCancelable(false);

        final EditText comentariocampo = (EditText) dialogLayout.findViewById(R.id.comentario);
        comentariocampo.setVisibility(View.VISIBLE);

        TextView titulotext = (TextView) dialogLayout.findViewById(R.id.titulo);


        titulotext.setText(titulo);

        ImageView fotomostrar = (ImageView) dialogLayout.findViewById(R.id.foto);

        ContextWrapper contextWrapper = new ContextWrapper(fotomostrar.getContext());
        // getDir creates the directory if needed, so mkdirs only matters if it was removed in
        // between.
        File directory = contextWrapper.getDir("same", Context.MODE_PRIVATE);
        directory.mkdirs();
        File finalPath = new File(directory, foto);

        int orientationfoto = 0;

        try {
            ExifInterface exif = new ExifInterface(finalPath.getAbsolutePath());
            // Getting the orientation
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // Without the tag the photo is shown unrotated
            orientationfoto = orientString != null ? Integer.valueOf(orientString) : 0;

            Log.e("Orientation","-->"+String.valueOf(orientationfoto)+"<--");
        } catch (IOException e) {
            e.printStackTrace();
        }


        WindowManager wm = (WindowManager) dialogLayout.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int anchura = size.x;
        int altura = size.y;

        // The photo is scaled to fit inside the screen size; Picasso turns it by its EXIF
        // orientation code itself, so the code read above is only logged.
        Picasso.get().load(finalPath).resize(anchura, altura).centerInside().into(fotomostrar);


        Button borrar = (Button) dialogLayout.findViewById(R.id.apagarfoto);
        borrar.setVisibility(View.GONE);


        Button aceptar = (Button) dialogLayout.findViewById(R.id.aceptar);
        aceptar.setText("Indexar");

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                String comentario = "";
                // Adding "a" turns the test into "comment not empty"; a comment "ok" is stored as
                // the record text plus " <br> Comentário: ok".
                if((comentariocampo.getText()+"a").length() > 1){
                    comentario = " Comentário: "+comentariocampo.getText();
                    String indexarsame = sp.getString("indexarsame","")+" <br>"+comentario;
                    edit.putString("indexarsame",indexarsame);
                    edit.commit();

                }

                // Passes the em_id field; procesar_foto takes it as a parameter that shadows the
                // field of the same name.
                procesar_foto(foto,em_id);

            }
        });

        Button cancelar = (Button) dialogLayout.findViewById(R.id.cancelar);
        cancelar.setText("Tirar de novo!");

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                reemplazarfoto(null);

            }
        });

        dialog.show();

    }

    /**
     * Turns the photo into a PDF in the "same" directory and starts the upload only when that file
     * has bytes and the record text has at least 5 characters.
     */
    public void procesar_foto(String foto,String em_id) {

        loadingly.setVisibility(View.VISIBLE);
        loadingtext.setText("Carregando foto e indexando, espere por favor");

        SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(Same.this);
        edit = configuracion.edit();

        // Clearing the flag means a later restart of this screen opens the chooser instead of
        // showing this photo again.
        edit.putBoolean("camaraprocesar", false);
        edit.commit();

        String quecaja = rg;

        // Gen().pdf yields the path string sent to the server and uploader, while
        // PDFindex().pdf_url yields the local file name checked below.
        String caminho = new Gen().pdf(foto, em_id, us_id, quecaja,false,"");
        fotoborrar = foto;
        pdfborrar = caminho;

        String nombrearchivo = new PDFindex().pdf_url(foto, caminho, this, "same");

        String semeando = "same";

        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
        File directory = contextWrapper.getDir(semeando, Context.MODE_PRIVATE);
        directory.mkdirs();

        File file = new File(directory, nombrearchivo);
        // File.length() is 0 for a missing file, so the size test also covers a failed PDF; e.g.
        // 524288 bytes gives 0.5 MB.
        Integer tamanoint = (int) file.length();
        Double tamanodb = tamanoint/1048576d;

        String indexarsame = configuracion.getString("indexarsame","");

        if(tamanodb > 0d && (indexarsame+"a").length()>5) {

            // Argument order read by escribir_servidor: 0 path, 1 slug, 2 company id, 3 user id, 4
            // RG, 5 record text.
            new escribir_servidor().execute(caminho, slugsame, this.em_id, us_id, rg,indexarsame);

        } else {

            mitoast.mostrar("Error ao criar o pdf", Same.this, 2, 2).show();
            loadingly.setVisibility(View.GONE);


        }
    }

    /**
     * Codes 1 and 3 come from the server answer; any other value, including 0 for a failed upload,
     * gets the same error text as 3.
     */
    public void alertpostindexar(int output){

        int resulta = output;

        String mensagem = "";

        if(resulta == 1){

            Log.e("INDEXADO","OKOKOKOKOk");
            mensagem = "Ocorrência "+ocorrenciacampo.getText().toString()+" indexada com sucêsso no sistema";


        }else  if(resulta == 3){

            Log.e("Error","Quiere indexar mas de lo que debe");
            mensagem = "ERROR Ocorrência "+ocorrenciacampo.getText().toString()+" NÃO INDEXADA TIRAR FOTO DE NOVO";

        }else{

            Log.e("NO Escribio","No se pudo escribir en el servidor hay que probar de nuevo");
            mensagem = "ERROR Ocorrência "+ocorrenciacampo.getText().toString()+" NÃO INDEXADA TIRAR FOTO DE NOVO";
        }

        final AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(Same.this, android.R.style.Theme_Material_Dialog_Alert);

        } else {
            builder=  new AlertDialog.Builder(Same.this);
        }

        builder.setTitle("Confirmar indexação")
                .setMessage(mensagem)
                .setPositiveButton("Aceitar", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {

                        // Only this button runs cleanup; it deletes the working files and restarts
                        // the screen for the next document.
                        borrartodosame(true);

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }


    /**
     * Runs the occurrence search off the main thread and shows the server's answer as-is,
     * revealing the Indexar button.
     */
    private class procurarocorrencia extends AsyncTask<String, Integer, String[]> {

        @Override
        protected String[] doInBackground(String... strings) {

            Log.e("Procurar", strings[0] + "_" + strings[1]);
            publishProgress(1);

            String mSlug = strings[0];
            String pesquisa = strings[1];

            // Fixed single-letter values sent along with the action and search text in the POST.
            String decidir = "e";
            String page = "d";
            String todonada = "a";
            String tab = "f";
            String versao = "g";

            String urlcu = servidor + "/acoes/acoes_operacoes.php";

            String res = new httpHandler().post(urlcu, "action", mSlug, "pesquisa", pesquisa, "",
                    "", "", "", page, todonada, decidir, todonada, tab,
                    todonada, versao, todonada, 30000);

            Log.e("Res.Pesquisa", res);
            // Only element 0 is read in onPostExecute.
            String[] valores = {res, "nada"};

            return valores;
        }

        @Override
        protected void onPostExecute(String[] params) {

            Log.e("Post VerINDEX", params[0] + " Decidir: ");

            String tamanho = params[0];
            String tamanhototal = tamanho + "a";
            int tam = tamanhototal.length();

            // The answer is shown without parsing, and the loading overlay is hidden in both
            // branches.
            if(tam > 0){

                mostrarresposta.setText("");
                mostrarresposta.setText(params[0]);

                indexar.setVisibility(View.VISIBLE);

            }else{

                mostrarresposta.setText("");
                mostrarresposta.setText("Sem respota na procura");

            }

            loadingly.setVisibility(View.GONE);

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }
    }

    /**
     * Uploads the PDF and, only after the upload reports 1, posts the index record; the result
     * string is reduced to a code for alertpostindexar.
     */
    private class escribir_servidor extends AsyncTask<String, Integer, String[]> {

        @Override
        protected String[] doInBackground(String... strings) {

            Log.e("Indexar", "Arq " + strings[0] + "_" + strings[1] + "_" + strings[3] + "_" + strings[2] + "_" + strings[4]);
            publishProgress(1);

            String mSlug = strings[1];
            String indexarsame1 = strings[5];
            // The path is padded with two spaces on each side before it is sent as "nome_archivo".
            String nombre_arquivo = "  " + strings[0] + "  ";
            String cx = strings[4];
            // Table name built from company id and slug, e.g. "237" and "doc" give "tb_237_doc".
            String tabela = "tb_" + strings[2] + "_" + mSlug;
            String id_user = strings[3];
            String id_empresa = strings[2];

            String urlcu = servidor + "/acoes/acoes_operacoes.php";

            Log.e("ENVIADO", "Servidor: " + urlcu + " - Tabela: " + tabela + " arquivo: " + nombre_arquivo + " acao: idexar_direto");

            String res = "";

            // The upload uses the rg field of the activity, the same value passed in strings[4].
            int subido = new SubirRetrofil().subido(rg,strings[0],Same.this,"same","/melrolin/acoes/upload_cargasmoviles_cloud.php");

            if(subido == 1){

                res = new httpHandler().post(urlcu, "id_usuario", id_user, "id_empresa", id_empresa,
                        "nome_archivo", nombre_arquivo, "rg", cx, "slug", mSlug, "livro", indexarsame1, "tabela", tabela,
                        "action", "idexar_direto", 30000);

                // Whitespace is removed first, so " 1\n" becomes "1"; any answer still longer than
                // one character becomes "2", while "1" and "3" pass through.
                res = res.replaceAll("\\s","");
                Log.e("Respuesta Index", ">" + res+"<");

                if(res.length() > 1){res = "2";}

            }else{

                // A one-element result that does not parse as a number, so onPostExecute treats it
                // as code 0.
                return new String[]{"error, no subió archivo"};

            }

            String[] valores = {res, "nada"};

            return valores;
        }

        @Override
        protected void onPostExecute(String[] params) {

            Log.e("Post INDEXAR", params[0]+"__");
            loadingly.setVisibility(View.GONE);

            int output;
            // An empty answer or the upload error text would throw here; the catch turns both into
            // code 0.
            try {
                output = Integer.valueOf(params[0]);
            } catch (NumberFormatException e) {
                // Failed upload or empty answer counts as not indexed
                output = 0;
            }

            if(output == 1){

                Log.e("INDEXADO","OKOKOKOKOk");
                alertpostindexar(output);

            }else  if(output == 3){

                Log.e("Error","Quiere indexar mas de lo que debe");
                alertpostindexar(output);

            }else{

                Log.e("NO Escribio","No se pudo escribir en el servidor hay que probar de nuevo");
                alertpostindexar(output);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            loadingtext.setText("Indexando as imagens no sistema");
            loadingly.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Deletes every file in the private "same" directory and logs each failure without stopping,
     * then either restarts this screen (true) or returns to Inicio (false).
     */
    public void borrartodosame(Boolean irmenu){

        Context contexto = Same.this;

        ContextWrapper contextWrapper = new ContextWrapper(contexto);
        File directory = contextWrapper.getDir("same", Context.MODE_PRIVATE);

        // listFiles returns null if the directory cannot be read, in which case deletion is
        // skipped but navigation still happens.
        File[] files = new File(directory.toString()+"/").listFiles();
        if(files != null){

            for (int i = 0; i< files.length; i++) {
                Log.e("Borrar",files[i].getAbsolutePath());

                if(files[i].delete()){

                    Log.e("Borro","SIM");

                }else{
                    Log.e("NO Borro","NO BORRO");

                }


            }

        }

        if (irmenu){

        reiniciar(null);

        }else{

            volver();

        }


    }

    /**
     * Back never calls super; it clears the working files and moves to Inicio through volver.
     */
    @Override
    public void onBackPressed(){

        borrartodosame(false);

    }
    @Override
    public void onDestroy(){

        super.onDestroy();

    }


    /**
     * Finishes this screen and opens Inicio in its place.
     */
    public void volver(){

        Intent inicio = new Intent(this,Inicio.class);
        finish();
        startActivity(inicio);


    }

    /**
     * Opens Camara2 on API 21 and newer and Camara1 below; this instance finishes, so the photo is
     * handled by a new Same that reads the preferences.
     */
    public void camara(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){


            Intent inicio = new Intent(this,Camara2.class);
            finish();
            startActivity(inicio);


        }else{

            Intent inicio = new Intent(this,Camara1.class);
            finish();
            startActivity(inicio);

        }

    }

    /**
     * Restarts this screen so onCreate rereads preferences; after procesar_foto has cleared
     * "camaraprocesar" it opens the document chooser or applies a pending QR value.
     */
    public void reiniciar(View view){


        Intent refirar = new Intent(this,Same.class);
        finish();
        startActivity(refirar);

    }

    public void nada(View view){



    }
}
