/*
 * Collects one personal document from the user as a photo, turns it into a PDF, uploads it and
 * then registers it on the server. Each step runs in a fresh instance of this activity, and state
 * passes between instances and the camera screens through the default shared preferences. onCreate
 * checks the "procesarqr" flag, then the "camaraprocesar" flag, and otherwise opens the
 * description dialog. Confirming the dialog stores the description, comment and photo name and
 * moves to a camera activity; showing the photo builds the PDF; Aceitar uploads it, and only a
 * successful upload leads to the metadata post, after which terminar clears the keys and restarts
 * the activity.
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
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class DocumentosPessoais extends AppCompatActivity {

    public WebView web;
    public SharedPreferences sp;
    public String usuario, senha;
    public ToastGiga mitoast;
    /**
     * Both flags are loaded from preferences in onCreate and choose which of the three start paths
     * runs; procesarqr is checked first, so it wins when both are set.
     */
    public Boolean codigoescaneado, camaraprocesar;
    /**
     * _meunumerodefrete holds the QR value, then the typed text, and from sacarfoto on the
     * generated photo name; _pdf is set only by procesarfoto and is the name the upload sends.
     */
    public String mi_url, _meunumerodefrete, _foto, _pdf, us_id;
    public String servidor;
    public RelativeLayout cargando;
    public ImageView fotoiv;
    /**
     * Rotation in degrees applied to the preview; it starts at 90 and each tap moves it a quarter
     * turn, so 90, 180, 270, 0, then 90 again.
     */
    public int rotation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fretecomprobante);
        servidor = new Gen().servidor();
        mitoast = new ToastGiga();
        fotoiv = findViewById(R.id.minhaimagem);
        cargando = findViewById(R.id.fondospinner);
        codigoescaneado = false;
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        usuario = sp.getString("ultimousuario", "");
        senha = sp.getString("ultimasenha", "");
        us_id = sp.getString("us_id", "");
        codigoescaneado = sp.getBoolean("procesarqr", false);
        camaraprocesar = sp.getBoolean("camaraprocesar", false);
        rotation = 90;
        fotoiv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (rotation == 0 ){
                    rotation = 90;
                }else if (rotation == 90 ){
                    rotation = 180;
                }else if (rotation == 180 ){
                    rotation = 270;
                }else{
                    rotation = 0;
                }
                // setRotation turns only the view, and the PDF was already built in procesarfoto,
                // so a tap never changes the uploaded file.
                fotoiv.setRotation(rotation);
            }
        });
        // Each flag is reset with commit before its work starts, so the next launch of this
        // activity, reiniciar included, does not handle the same QR code or photo twice.
        if (codigoescaneado == true) {
            String ndf = sp.getString("qr", "");
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("procesarqr", false);
            editor.commit();
            procesarqr(ndf);
        } else if (camaraprocesar == true) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("camaraprocesar", false);
            editor.commit();
            // The photo name comes from the "foto" key that sacarfoto wrote before the camera was
            // opened.
            _foto = sp.getString("foto", "");
            procesarfoto(_foto);

        } else {
            // With neither flag set the activity opens straight into the description dialog.
            escribir(null);
        }
    }

    public void procesarfoto(String _foto) {
        // For "doc.jpg" the PDF name is "doc.pdf"; a name without ".jpg" just gets ".pdf"
        // appended. Whatever PDFindex.pdf_url returns is kept in _pdf for the upload.
        String _pdfnombre = _foto.replace(".jpg", "") + ".pdf";
        _pdf = new PDFindex().pdf_url(_foto, _pdfnombre, this, "fotos");
        // getDir creates the private directory when needed, and mkdirs then does nothing because
        // it already exists.
        File filelocation = new File(getDir("fotos", Context.MODE_PRIVATE).toString());
        filelocation.mkdirs();
        File file = new File(filelocation, _foto);
        //recojo peso de la foto
        Integer apesado = (int) file.length();
        // Bytes to MiB, used only in the log: 2,097,152 bytes gives 2.0.
        Double _peso = Double.valueOf(apesado) / 1048576;
        Log.d("FotoSacada", file.getAbsolutePath() + " _peso: " + String.valueOf(_peso));
        Bitmap b = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // Decodes at a quarter of each side, so 4000x3000 becomes 1000x750 and needs a
            // sixteenth of the pixel memory.
            options.inSampleSize = 4;
            b = BitmapFactory.decodeStream(fis, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // A missing or undecodable file leaves b null, and the preview keeps whatever it showed
        // before.
        if (b != null) {
            fotoiv.setImageBitmap(b);
            fotoiv.setRotation(rotation);
        }
    }


    /**
     * File.length returns 0 for a missing file, so each delete runs only when the file exists and
     * is not empty; recargar true then restarts the activity.
     */
    public void borrarfotos(boolean recargar) {
        //borro los archivos
        String _pdf_final = _foto + ".pdf";
        //recojo peso del PDF
        File filelocationpdf = new File(getDir("fotos", Context.MODE_PRIVATE).toString());
        filelocationpdf.mkdirs();
        File filepdf = new File(filelocationpdf, _pdf_final);
        Integer apesadopdf = (int) filepdf.length();
        Double _peso = Double.valueOf(apesadopdf) / 1048576;
        if (_peso > 0) {
            filepdf.delete();
            Log.e("PDF Apagado", String.valueOf(_peso));
        }
        //Apagar la imagen JPG también. With no photo taken _foto is null, and "null" names no file.
        File filepdf2 = new File(filelocationpdf, String.valueOf(_foto));
        Integer apesadopdf2 = (int) filepdf2.length();
        Double _peso2 = Double.valueOf(apesadopdf2) / 1048576;
        if (_peso2 > 0) {
            filepdf2.delete();
            Log.e("JPG Apagado", String.valueOf(_peso2));
        }
        if (recargar == true) {
            reiniciar();
        }
    }


    /**
     * Every occurrence of the prefix is removed, not just a leading one, so "xidfrete-9" becomes
     * "x9"; text without it is kept as it is.
     */
    public void procesarqr(String ndf) {
        // The "idfrete-" prefix is removed, so "idfrete-123" becomes "123".
        if (ndf.startsWith("idfrete-") || ndf.contains("idfrete-")) {
            _meunumerodefrete = ndf.replace("idfrete-", "");
        } else {
            _meunumerodefrete = ndf;
        }
    }


    public void aceitar(View view) {
        cargando.setVisibility(View.VISIBLE);
        // The loading overlay stays visible until onPostExecute of subir_arquivo hides it.
        new subir_arquivo().execute(_pdf);
    }

    public void cancelar(View view) {
        // Discards both files and restarts the activity, whose onCreate then finds both flags
        // cleared and opens the dialog.
        borrarfotos(true);
        escribir(null);
    }

    /**
     * Builds a non-cancelable dialog with a spinner of six document types and a free-text field;
     * back and outside taps do nothing, so it closes only through Aceitar or Cancelar.
     */
    public void escribir(View view) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("abrir_teclado", "");
        editor.commit();
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        final View convertView = inflater.inflate(R.layout.dialogo_rg, null);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setView(convertView);
        alertDialog.setCancelable(false);
        final Spinner dropdown = convertView.findViewById(R.id.spinner1);
        dropdown.setVisibility(View.VISIBLE);
        String[] items = new String[]{"Atestado/Declaração", "Documentos Pessoais", "Justificativa de Horas Extras", "Justificativa de Ponto", "Ponto Manual", "Outro"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
        dropdown.setAdapter(adapter);
        TextView tituloTV = convertView.findViewById(R.id.titulo);
        tituloTV.setText("Informação do ducumento a ser carregado");
        final EditText texto = convertView.findViewById(R.id.texto);
        texto.setVisibility(View.GONE);
        final EditText numeros = convertView.findViewById(R.id.numeros);
        // Caps the text at 10,000 characters.
        numeros.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10000)});
        Button aceptar = convertView.findViewById(R.id.aceptar);
        aceptar.setText("Aceitar");
        Button cancelar = convertView.findViewById(R.id.cancelar);
        cancelar.setText("Cancelar");
        ImageButton escanear = convertView.findViewById(R.id.irqr);
        numeros.requestFocus();
        numeros.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // A synthetic ACTION_DOWN at (0,0) is sent to the field so it takes focus as if tapped
        // before the dialog appears.
        long now = SystemClock.uptimeMillis();
        final MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
        numeros.dispatchTouchEvent(event);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(texto, InputMethodManager.SHOW_IMPLICIT);
        numeros.setHint("Informação do arquivo a carregar");
        escanear.setVisibility(View.GONE);

        // Cancelar leaves for Inicio without taking a photo.
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                volver();
            }
        });
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String _meunumerodefrete = numeros.getText().toString();
                String _descripcion = dropdown.getSelectedItem().toString();
                // Blank text keeps the dialog open with a toast; the length is not trimmed, so a
                // single space counts as filled.
                if (_meunumerodefrete.length() > 0) {
                    DocumentosPessoais.this._meunumerodefrete = _meunumerodefrete;
                    alertDialog.dismiss();
                    // The typed text becomes the comment and the chosen spinner label the
                    // description.
                    sacarfoto(null, _descripcion, _meunumerodefrete);
                } else {
                    Toast.makeText(DocumentosPessoais.this, "Preencher a informação do documento", Toast.LENGTH_LONG).show();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * commit writes synchronously, so every value is stored before camara finishes this activity.
     */
    public void sacarfoto(View view, String descricao, String comentario) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        //añadir mes
        _meunumerodefrete = "funcionarios_-_a_-_" + us_id + "_-_b_-_" + new Gen().mes() + "_-_c_-_" + new Gen().fecha();
        // rg is copied from the last stored QR value.
        editor.putString("rg", preferences.getString("qr", ""));
        editor.putString("foto", _meunumerodefrete);
        editor.putString("descricao", descricao);
        editor.putString("comentario", comentario);

        editor.putString("info", "Tirar Foto do documento pessoal");
        editor.putInt("seguir", 5);
        editor.putBoolean("procesarqr", false);
        editor.putBoolean("fotocontinua", false);
        editor.commit();
        camara();
    }

    /**
     * Camara2 is used from API 21 on and Camara1 below; this activity finishes first, so it is not
     * left on the back stack.
     */
    public void camara() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent i = new Intent(this, Camara2.class);
            finish();
            startActivity(i);
        } else {
            Intent i = new Intent(this, Camara1.class);
            finish();
            startActivity(i);

        }
    }
    /**
     * Reads the description and comment saved by sacarfoto and sends them with us_id and the PDF
     * name; it runs only after an upload result of "1".
     */
    public void arquivosubido() {
        String _idusuario = us_id;
        String _descripcion = sp.getString("descricao", "");
        String _comentario = sp.getString("comentario", "");
        String _archivo = _pdf;
        cargando.setVisibility(View.VISIBLE);
        new escribir_servidor().execute(_idusuario, _descripcion, _comentario, _archivo);
    }

    private class subir_arquivo extends AsyncTask<String, Integer, String[]> {

        /**
         * Runs the upload off the main thread and returns its result as a one-element array.
         */
        protected String[] doInBackground(String... params) {
            SubirRetrofil subir = new SubirRetrofil();
            publishProgress(1);
            //subo el 1 PDF
            File filelocation = new File(getDir("fotos", Context.MODE_PRIVATE).toString());
            filelocation.mkdirs();
            File file = new File(filelocation, params[0]);
            //recojo peso del PDF
            Integer apesado = (int) file.length();
            Double _peso2 = Double.valueOf(apesado) / 1048576;//peso del PDF
            // The Integer result becomes the string tested in onPostExecute; a null result turns
            // into "null" and so counts as failure.
            Integer subido = subir.subido("", params[0], DocumentosPessoais.this, "fotos", "/melrolin/acoes/upload_cargasmoviles_int.php");
            String respuesta = String.valueOf(subido);
            return new String[]{respuesta};
        }


        @Override
        protected void onPostExecute(String[] result) {
            cargando.setVisibility(View.GONE);
            // Only a result of "1" from the upload counts as success. The files are deleted
            // afterwards whatever the outcome, without a restart: the screen that comes next is
            // Inicio on failure, and the restart of terminar once registered.
            if (result[0].equals("1")) {
                Log.e("subió", "SIM");
                arquivosubido();
            } else {
                Log.e("NO subió", "error");
                volver();
            }
            borrarfotos(false);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    private class escribir_servidor extends AsyncTask<String, Integer, String[]> {
        protected String[] doInBackground(String... params) {
            Log.e("Indexar", "US ID: " + params[0] + "\n\n Descipcao: " + params[1] + "\n\n Comentario: " + params[2] + "\n\nFilename" + params[3] + "_");
            httpHandler httpHandler = new httpHandler();
            // Posts the metadata as name/value pairs with action "atualizar_arquivo", tipo "3" and
            // the user id as fornecedor; \s strips spaces and line breaks, so a reply of " 1\n"
            // becomes "1".
            String resultado = httpHandler.post(servidor + "/acoes/acoes_operacoes.php",
                    "fornecedor", params[0],
                    "subpasta", "funcionarios",
                    "descripcao", params[1],
                    "tipo", "3",
                    "filename", params[3],
                    "comentario", params[2],
                    "action", "atualizar_arquivo",
                    "g", "a",
                    30000).replaceAll("\\s", "");
            Log.e("Respuesta Index", ">" + resultado + "<");
            // The response has all whitespace removed, and any reply but a single digit, empty
            // included, is mapped to "2", so only "1" reaches the success branch.
            if (resultado.length() != 1 || !Character.isDigit(resultado.charAt(0))) {
                resultado = "2";
            }
            return new String[]{resultado, "nada"};
        }

        @Override
        protected void onPostExecute(String[] respuestas) {
            Log.e("Post INDEXAR", respuestas[0] + "__");
            cargando.setVisibility(View.GONE);
            // Integer.valueOf cannot fail here because doInBackground returns a single digit;
            // every digit but 1, the mapped "2" included, shows the error toast.
            if (Integer.valueOf(respuestas[0]) == 1) {
                mitoast.mostrar("Carregado com sucesso!", DocumentosPessoais.this, 2, 1).show();
            } else {
                mitoast.mostrar("Error ao indexar arquivo!", DocumentosPessoais.this, 2, 1).show();
                Log.e("NAO ", "NAO CARREGO ARQUIVO");
            }
            // Success or not, terminar clears the stored keys and restarts the activity.
            terminar();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Empties the keys sacarfoto wrote and resets procesarqr and fotocontinua, so the restarted
     * instance, with camaraprocesar already cleared by onCreate, opens the dialog instead of
     * reprocessing a photo.
     */
    public void terminar() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        preferences.getString("qr", "");
        editor.putString("rg", "");
        editor.putString("foto", "");
        editor.putString("descricao", "");
        editor.putString("comentario", "");
        editor.putString("info", "");
        editor.putInt("seguir", 5);
        editor.putBoolean("procesarqr", false);
        editor.putBoolean("fotocontinua", false);
        editor.commit();
        reiniciar();
    }

    /**
     * Back deletes the photo and PDF without a restart and goes to Inicio; super is not called, so
     * the default back handling does not run.
     */
    @Override
    public void onBackPressed() {
        borrarfotos(false);
        volver();
    }

    public void barcodecontinuo() {
        Intent i = new Intent(this, BarcodeSeguido.class);
        finish();
        startActivity(i);
    }

    public void volver() {
        Intent i = new Intent(this, Inicio.class);
        finish();
        startActivity(i);
    }

    /**
     * Starts a new instance of this activity and finishes the current one; onCreate then picks its
     * path from the flags.
     */
    public void reiniciar() {
        Intent i = new Intent(this, DocumentosPessoais.class);
        finish();
        startActivity(i);
    }

}
