/*
 * Runs the flow for one freight receipt: get a freight number, photograph the receipt, preview it,
 * upload the file and then register it on the server. The number comes either from a keyboard
 * dialog (escribir) or from a scan result that onCreate finds in SharedPreferences. sacarfoto
 * stores the number under "foto" and opens a camera activity. When the activity is later
 * re-created with the "camaraprocesar" flag set, onCreate reads "foto" back and procesarfoto shows
 * the photo. aceitar starts subir_arquivo, and on success postsubir chains into escribir_livro.
 * Each hand-off finishes this activity and starts the next one, so all state between steps lives
 * in SharedPreferences.
 */
package melrolin.gestaodocumental;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class Fretecomprobante extends AppCompatActivity {
    public WebView web;
    public String mi_url;
    /**
     * _meunumerodefrete is the freight number from the dialog or the scan. _foto is the photo file
     * name read from the "foto" preference. _pdf is what procesarfoto gets from PDFindex, and it
     * is later passed to both uploads.
     */
    public String _meunumerodefrete,_pdf,_foto;
    public String  usuario,senha,us_id,servidor;
    public ImageView fotoiv;
    public RelativeLayout cargando;
    public ToastGiga mitoast;
    /**
     * One-shot flags loaded from preferences in onCreate; each is cleared in preferences as soon
     * as it is acted on.
     */
    public Boolean  codigoescaneado, camaraprocesar;
    /**
     * Preview rotation in degrees. It starts at 90, so a freshly decoded photo is shown turned a
     * quarter turn.
     */
    public int rotation;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fretecomprobante);


        // Base URL that escribir_livro prefixes to its registration endpoint.
        servidor =new Gen().servidor();

        mitoast =new ToastGiga();

        fotoiv=findViewById(R.id.minhaimagem);
        cargando=findViewById(R.id.fondospinner);



        codigoescaneado=false;
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(this);
        usuario=sp.getString("ultimousuario","");
        senha=sp.getString("ultimasenha","");
        us_id=sp.getString("us_id","");
        codigoescaneado=sp.getBoolean("procesarqr",false);
        camaraprocesar=sp.getBoolean("camaraprocesar",false);
        rotation=90;
        fotoiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap advances one quarter turn, wrapping around: 90 → 180 → 270 → 0 → 90.
                if(rotation==0)   rotation=90;
                else if(rotation==90) rotation=180;
                else if(rotation==180) rotation=270;
                else rotation=0;
                fotoiv.setRotation(rotation);
            }
        });

        // Picks one of three entry paths, with a pending scan winning over a pending photo.
        // Otherwise it opens the number dialog.
        if(codigoescaneado) {
            String frete = sp.getString("qr","");
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("procesarqr",false);
            // The flag is committed as false before anything else runs, so a later re-creation of
            // the activity does not process the same scan again.
            edit.commit();
            procesarqr(frete);
        }  else if(camaraprocesar) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("camaraprocesar",false);
            edit.commit();
            // The "foto" key is the one sacarfoto wrote before opening the camera.
            _foto=sp.getString("foto","");
            procesarfoto(_foto);

        }  else escribir(null);
    }

    public void procesarfoto(String _foto) {
        // Derives a PDF name from the photo name, e.g. "123.jpg" → "123" → "123.pdf". The value
        // stored in _pdf is what pdf_url returns, not this derived name.
        String _pdf1=_foto.replace(".jpg","");
        String _pdf2=_pdf1+".pdf";
        _pdf = new PDFindex().pdf_url(_foto, _pdf2, this,"fotos");
        File imgFile;
        // getDir returns (creating if needed) the app-private "fotos" directory. The upload and
        // borrarfotos use the same directory.
        File cacheDir = getDir("fotos", Context.MODE_PRIVATE);
        cacheDir.mkdirs();
        imgFile = new File(cacheDir, _foto);
        // The size in megabytes is only logged.
        Integer _peso =(int) imgFile.length();
        double  _pesofinal = Double.valueOf(_peso)/(1024*1024);
        Log.d("FotoSacada","" +imgFile.getAbsolutePath()+" _peso: "+String.valueOf(_pesofinal) );
        Bitmap myBitmap=null;
        try {
            FileInputStream fis = new FileInputStream(imgFile);
            BitmapFactory.Options opciones = new BitmapFactory.Options();
            opciones.inJustDecodeBounds = false;
            // A sample size of 4 decodes at a quarter of the width and height, e.g. 4000×3000 →
            // 1000×750, i.e. 1/16 of the pixels.
            opciones.inSampleSize = 4;
            myBitmap = BitmapFactory.decodeStream(fis,null,opciones);
        } catch (FileNotFoundException e) { e.printStackTrace();}
        if (myBitmap != null) {
            fotoiv.setImageBitmap(myBitmap);
            // Reapplies the current tap-selected rotation to the new image.
            fotoiv.setRotation(rotation);
        }
    }

    /**
     * Second upload step, reached from subir_arquivo only when the file upload returned 1.
     */
    public void postsubir()    {
        cargando.setVisibility(View.VISIBLE);
        new escribir_livro().execute(_pdf);
    }

    /**
     * Deletes the PDF and the photo from "fotos". With origem true it then restarts this activity;
     * with false (back button) the caller decides where to go.
     */
    public void  borrarfotos(boolean origem) {
        String _pdf1=_foto+".pdf";
        File file;
        File cacheDir = getDir("fotos", Context.MODE_PRIVATE);
        cacheDir.mkdirs();
        file = new File(cacheDir,_pdf1);
        Integer _peso =(int) file.length();
        double  _pesofinal = Double.valueOf(_peso)/(1024*1024);
        // File.length() is 0 for a missing file, so nothing is deleted when the file was never
        // written.
        if(_pesofinal>0.0f) { file.delete(); Log.e("PDF Apagado",String.valueOf(_pesofinal)); }

        File file2;
        File cacheDir2 = getDir("fotos", Context.MODE_PRIVATE);
        cacheDir.mkdirs();
        file2 = new File(cacheDir2, _foto);
        Integer _peso2 =(int) file2.length();
        double  _pesofinal2 = Double.valueOf(_peso2)/(1024*1024);
        if(_pesofinal2>0.0f) { file2.delete();   Log.e("JPG Apagado",String.valueOf(_pesofinal2)); }
        if(origem) reiniciar();
    }

    /**
     * Takes a scanned value, keeps the freight number, then goes straight to the camera.
     */
    public void procesarqr(String frete) {
        // Strips the "idfrete-" prefix, so "idfrete-55" becomes "55".
        if(frete.startsWith("idfrete-") || frete.contains("idfrete-"))
        _meunumerodefrete=frete.replace("idfrete-","");
        else  _meunumerodefrete=frete;
        sacarfoto(null);
    }



    /**
     * Shows the spinner and starts the file upload. The rest of the flow continues in
     * subir_arquivo.onPostExecute.
     */
    public void aceitar(View V){
        cargando.setVisibility(View.VISIBLE);
        new subir_arquivo().execute(_pdf);
    }

    /**
     * Discards the current photo and PDF, then restarts the activity.
     */
    public void cancelar(View V){
        borrarfotos(true);
        escribir(null);
    }

    /**
     * Builds the non-cancelable number dialog. The user leaves it through one of three buttons:
     * scan a QR code, give up and go home, or accept a typed number.
     */
    public void escribir(View V){
        /*limpia la preferencia abrir_teclado*/
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit= sp.edit();
        edit.putString("abrir_teclado", "");
        edit.commit();

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.dialogo_rg, null);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setView(dialogLayout);
        dialog.setCancelable(false);

        final TextView titulo = (TextView) dialogLayout.findViewById(R.id.titulo);
        titulo.setText("Escreva o numero do frete");
        final EditText rgper =(EditText) dialogLayout.findViewById(R.id.texto);
        rgper.setVisibility(View.GONE);

        final EditText numeros =(EditText) dialogLayout.findViewById(R.id.numeros);
        // Caps the freight number at 10 characters.
        numeros.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });

        final Button aceptar = (Button) dialogLayout.findViewById(R.id.aceptar);
        aceptar.setText("Aceitar");

        final Button cancelar = (Button) dialogLayout.findViewById(R.id.cancelar);
        cancelar.setText("Cancelar");
        ImageButton irqr;
        irqr=(ImageButton) dialogLayout.findViewById(R.id.irqr);

        numeros.requestFocus();
        // After requesting focus, a synthetic touch-down at (0,0) is dispatched to the number
        // field, as if the user had touched it.
        long time = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0f, 0f, 0);
        numeros.dispatchTouchEvent(event);

        InputMethodManager imm2 = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm2.showSoftInput(rgper, InputMethodManager.SHOW_IMPLICIT);
        // The scanner result comes back through onCreate when the "procesarqr" flag is set.
        irqr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                escanerqr();
            }
        });

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                volver();
            }
        });

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public  void onClick(View view) {
                    String n=numeros.getText().toString();
                    // An empty entry keeps the dialog open and only shows a toast.
                    if (n.length() > 0) {
                        _meunumerodefrete = n;
                        dialog.dismiss();
                        sacarfoto(null);
                    }
                    else
                        Toast.makeText(Fretecomprobante.this,"Preencher o Numero de frete)",Toast.LENGTH_LONG).show();
            }
        });
        dialog.show();
    }

    /**
     * Records the follow-up code 5 and clears "procesarrg" before opening the Barcode activity.
     * finish() only takes effect after this callback, so startActivity still runs.
     */
    public void escanerqr() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("seguir",5);
        edit.putBoolean("procesarrg",false);
        edit.commit();
        Intent intent = new Intent(this, Barcode.class);
        finish();
        startActivity(intent);
    }

    /**
     * Writes the camera hand-off: the freight number goes under "foto", with follow-up code 4 and
     * the QR and continuous-photo flags cleared. It commits synchronously before camara() finishes
     * this activity.
     */
    public void sacarfoto(View V) {
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit= sp.edit();
        edit.putString("rg", sp.getString("qr",""));
        edit.putString("foto", _meunumerodefrete);
        edit.putString("info", "Tirar Foto do comprobante do Frete");
        edit.putInt("seguir", 4);
        edit.putBoolean("procesarqr", false);
        edit.putBoolean("fotocontinua",false);
        edit.commit();
        camara();
    }

    public void camara() {
        // Chooses the Camara2 activity on API 21 and above, and Camara1 on older devices.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(this, Camara2.class);
            finish();
            startActivity(intent);
        }else{
            Intent intent = new Intent(this, Camara1.class);
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() { borrarfotos(false);  volver();  }


    public void barcodecontinuo() {
        Intent intent = new Intent(this, BarcodeSeguido.class);
        finish();
        startActivity(intent);
    }

    /**
     * Leaves for the Inicio activity.
     */
    public void volver() {
        Intent intent = new Intent(this, Inicio.class);
        finish();
        startActivity(intent);
    }

    /**
     * Starts a fresh copy of this activity. With no flag set in preferences, onCreate lands in the
     * number dialog again, ready for the next freight.
     */
    public void reiniciar() {
        Intent intent = new Intent(this, Fretecomprobante.class);
        finish();
        startActivity(intent);
    }



    /**
     * Uploads the file named in params[0] off the UI thread and returns the uploader's int status
     * as a one-element string array.
     */
    private  class subir_arquivo extends AsyncTask<String, Integer, String[] > {
        protected String[] doInBackground(String... params)     {
            publishProgress(1);
            String _pdf=params[0];
            File cacheDir;
            cacheDir=new File(getDir("fotos",MODE_PRIVATE).toString());
            cacheDir.mkdirs();
            File siz = new File(cacheDir, _pdf);
            Double finalsiz=Double.valueOf((int) siz.length());
            // SubirRetrofil.subido reports success as 1, the only value onPostExecute accepts.
            int OK=new SubirRetrofil().subido( "", params[0], Fretecomprobante.this,"fotos","/melrolin/acoes/upload_cargasmoviles_frete.php");
            return new String[]{String.valueOf(OK)};
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
        protected void onPostExecute(String[] result) {
            cargando.setVisibility(View.GONE);
            // On "1" the flow continues to registration. Any other status shows an error, deletes
            // both files and restarts, so a new photo has to be taken.
            if(result[0].equals("1")){
                Log.e("subió", "SIM");
                postsubir();
            }else{
                Log.e("NO subió","error");
                mitoast.mostrar("ERROR ARQUIVO NÃO CARREGADO TIRE A FOTO NOVAMENTE",Fretecomprobante.this,2,2).show();
                borrarfotos(true);
            }
        }
    }

    /**
     * Posts an "entrar_frete" action to the server with the file name as both the freight field
     * and the description. It returns the reply with its line breaks removed.
     */
    private  class escribir_livro extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... params)     {
            String nome_arquivo=params[0];
            String resposta = new httpHandler().post(servidor + "/acoes/acoes_operacoes.php",
                    "frete", nome_arquivo,
                    "descricao", "Frete "+nome_arquivo,
                    "comentario", "carregado pelo telefone",
                    "action", "entrar_frete"  ,
                    "b", "",  "c", "", "d", "", "g", "a",30000);
            Log.e("Respuesta Index",">"+resposta+"<");
            // Strips line breaks so that a reply such as "1\r\n" compares equal to "1".
            return  resposta.replace("\r\n","").replace("\n","");
        }
        protected void onProgressUpdate(Integer... progress) { super.onProgressUpdate(progress); }
        protected void onPostExecute(String result) {
            Log.e("Post idempresa", result + "__");
            cargando.setVisibility(View.GONE);
            // Success shows a toast and restarts for the next freight. Failure shows an error and
            // goes home, leaving the files in place.
            if (result.equals("1")) {
                Log.e("subió", "SIM");
                mitoast.mostrar("Carregado com sucesso",Fretecomprobante.this, 2,2).show();
                reiniciar();
            } else {
                Log.e("NO subió", "error");
                mitoast.mostrar("ERROR ARQUIVO NÃO CARREGADO ", Fretecomprobante.this, 2,2).show();
                volver();
            }
        }
    }
}
