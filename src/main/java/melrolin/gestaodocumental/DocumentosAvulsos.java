/*
 * Lists the boxes (rg values) kept in the local fotos table, records each photo returned by the
 * camera as a fotosdados row, and guides the user through picking a document type before passing
 * control to the barcode or camera screens. State moves between this activity and the others
 * through default SharedPreferences keys such as camaraprocesar, procesarqr, qr, rg, foto,
 * slug_actual, slug_nome and slugsarray, because every screen change here starts an Intent without
 * extras and finishes this activity. onCreate does one of two things: it records a returned photo
 * through procesarfoto, or, after a scan, it asks the server for the box's types along the path
 * infocaixa, then procesarRG, then elegir_slug. The chosen type is written to preferences before
 * sacarfoto leaves for the next screen. Both databases are opened in onCreate, and db_fotos is
 * closed in onDestroy.
 */
package melrolin.gestaodocumental;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentosAvulsos extends AppCompatActivity {
    public ImageButton fotos;
    /**
     * Snapshots of the camaraprocesar and procesarqr preferences, taken once in onCreate.
     * sacarfoto branches on codigoescaneado, so a later change to procesarqr does not affect this
     * instance.
     */
    public boolean camaraprocesar, codigoescaneado;
    public SQLiteDatabase db_fotos, db_dados;
    public ProgressDialog nDialog;
    public SharedPreferences sp;
    /**
     * slug_actual and slug_nome are read once in onCreate, and procesarfoto stores them with each
     * photo. procesarRG updates these fields only on its fallback path; the dialog buttons write
     * only the preferences.
     */
    public String path_imagenes, servidor, slugs_array, slug_actual, slug_nome, indexdoctipo, us_id, em_id, token;
    /**
     * Editor of sp created in onCreate. The field-choice buttons in iniciarloopcampos write
     * through it and through the sp field, so they depend on onCreate having run first.
     */
    public SharedPreferences.Editor edit;

    /**
     * The adapter is built with this same list instance. Rows are appended here and announced with
     * notifyDataSetChanged, so the list must stay the same object.
     */
    private List<FotosConfig> fotosConfigList = new ArrayList<>();
    private RecyclerView recyclerView;
    private FotosAdaptador mAdapter;

    /**
     * Assigned in abrirescaner and set back to null after a scan or when the dialog is closed.
     * resumeScanner dereferences it, so it is valid only while a scanner dialog is being built.
     */
    DecoratedBarcodeView dbvScanner;
    /**
     * abrirescaner dismisses the previous dialog before creating a new one, so only one scanner
     * dialog is shown at a time.
     */
    AlertDialog builderescaner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.documentosavulsos);

        recyclerView = findViewById(R.id.listasrw);
        mAdapter = new FotosAdaptador(this, fotosConfigList);
        // Base URL that infocaixa appends the endpoint path to.
        servidor = new Gen().servidornube();

        nDialog = new ProgressDialog(this);
        fotos = (ImageButton) findViewById(R.id.sacarfotos);

        fotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sacarfoto(null, "8");
            }
        });

        // Private photo directory; meusarquivos lists and clears this same directory.
        path_imagenes = getApplicationContext().getDir("fotos", MODE_PRIVATE).getPath().toString();
        db_fotos = new SqlFotos(this, "fotos", null, 1).getWritableDatabase();
        db_dados = new SqlFotosDados(this, "fotosdados", null, 1).getWritableDatabase();

        // Rows with an empty rg are deleted before the list is built, so they never appear or
        // trigger a server request.
        eliminarvacios();

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        camaraprocesar = sp.getBoolean("camaraprocesar", false);
        codigoescaneado = sp.getBoolean("procesarqr", false);
        slug_actual = sp.getString("slug_actual", "");
        slugs_array = sp.getString("slugsarray", "");
        slug_nome = sp.getString("slug_nome", "");
        us_id = sp.getString("us_id", "");
        em_id = sp.getString("em_id", "");
        token = sp.getString("token", "asdf");
        edit = sp.edit();
        // Camera result path: the flag is cleared before the photo is recorded, so a reopen does
        // not record it twice; a fresh scan asks the server for the box's document types first.
        if (camaraprocesar) {
            edit.putBoolean("camaraprocesar", false);
            edit.commit();
            procesarfoto(sp.getString("foto", ""), sp.getString("rg", ""));
        } else if (codigoescaneado) {
            infocaixa(sp.getString("qr", ""));
        }
        // The list setup runs after the branch above; procesarfoto only writes to the database,
        // and the rows are added later by listarcaixas.
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new FotosDividerDiseno(this, LinearLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnItemTouchListener(new FotosRecylcerTouch(getApplicationContext(), recyclerView, new FotosRecylcerTouch.ClickListener() {
            @Override
            public void onClick(View view, final int position) {

                String rg = fotosConfigList.get(position).getTitle();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DocumentosAvulsos.this);
                SharedPreferences.Editor edit = sp.edit();
                // The tapped rg is saved to preferences because the next activity is started
                // without extras; the continuous capture set for the camera ends here, so the
                // box's photos are shown.
                edit.putString("rg", rg);
                edit.putBoolean("fotocontinua", false);
                edit.commit();

                vermipropuesta(rg);
            }

            // Long presses are ignored.
            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // Only when Gen().datalog accepts the stored ultimologin value are the boxes listed;
        // otherwise the user is sent back to Inicio.
        if (new Gen().datalog(sp.getString("ultimologin", ""))) {
            listarcaixas();
            // With false, this call only logs the file count and names. Files are deleted only
            // through listarcaixas, when no box row exists.
            meusarquivos(false);
        } else {
            volver();
        }
    }

    /**
     * Shows a dialog that cannot be cancelled and decodes continuously until the first barcode is
     * read. When mensaje is not empty it is shown above the scanner; otherwise the info view is
     * hidden.
     */
    public void abrirescaner(View v, String mensaje) {

        // On the first call builderescaner is still null, so dismiss throws; the empty catch
        // absorbs that.
        try {
            builderescaner.dismiss();
        } catch (Exception e) {
        }
        builderescaner = new AlertDialog.Builder(this).create();

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialogo_qr, null);

        builderescaner.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        builderescaner.setView(dialogView);
        builderescaner.setCancelable(false);

        TextView inf = dialogView.findViewById(R.id.info);
        if (!mensaje.isEmpty()) {
            inf.setText(mensaje);
            inf.setVisibility(View.VISIBLE);
        } else {
            inf.setVisibility(View.GONE);
        }

        dbvScanner = dialogView.findViewById(R.id.barcode);

        dbvScanner.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                String respuesta = result.toString();
                new Gen().debug("Result", respuesta);

                // The scanner is paused and released before the dialog closes, so the continuous
                // decoder stops and infocaixa starts only once per dialog.
                dbvScanner.pause();
                dbvScanner.setVisibility(View.GONE);
                dbvScanner = null;

                builderescaner.dismiss();

                // Appending "a" and comparing with 3 requires at least three characters. For
                // example, "AB" gives "ABa" (3, rejected with the alert) and "ABC" gives "ABCa"
                // (4, accepted).
                if ((respuesta + "a").length() > 3) {
                    infocaixa(respuesta);
                } else {
                    new Gen().alertar(DocumentosAvulsos.this, "A resposta do QR não está em branco ou é muito pequena, tente novamente por favor");
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }

        });

        Button fecharscaner = (Button) dialogView.findViewById(R.id.fechar);
        fecharscaner.setVisibility(View.VISIBLE);

        fecharscaner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button does the same teardown as a successful read, without starting a
                // request.
                dbvScanner.pause();
                dbvScanner.setVisibility(View.GONE);
                dbvScanner = null;
                builderescaner.dismiss();
            }
        });

        // Must follow the dbvScanner assignment above, because resumeScanner reads that field.
        resumeScanner();
        builderescaner.show();

    }

    protected void resumeScanner() {
        // resume only when the scanner view is not activated
        if (!dbvScanner.isActivated()) {
            dbvScanner.resume();
        }
    }

    /**
     * Records one photo for box rg. The first photo creates the box row with status 1, tipo 1 and
     * the current slugsarray preference, then empties that preference. Later photos only overwrite
     * the row's slugs with the preference's current value. Every call then inserts one fotosdados
     * row holding the file name and the slug_actual and slug_nome fields.
     */
    public void procesarfoto(String nombre, String rg) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        slugs_array = sp.getString("slugsarray", "");
        sp.getString("qrcandidato", "");

        Cursor c1 = db_fotos.rawQuery("SELECT * FROM fotos WHERE rg = ?", new String[]{rg});
        if (!c1.moveToFirst() || c1.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("rg", rg);
            values.put("status", 1);
            values.put("tipo", 1);
            values.put("slugs", slugs_array);
            db_fotos.insert("fotos", null, values);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("slugsarray", "");
            edit.commit();

        } else {
            // If a second photo arrives with no new server answer in between, the preference is
            // already empty. The row's slugs then becomes "", and listarcaixas will request this
            // box's types again.
            ContentValues values = new ContentValues();
            values.put("slugs", slugs_array);
            db_fotos.update("fotos", values, "rg=?", new String[]{rg});
        }

        ContentValues values = new ContentValues();
        values.put("rg", rg);
        values.put("foto", nombre);
        values.put("status", 1);
        values.put("slug", slug_actual);
        values.put("slugnome", slug_nome);
        db_dados.insert("fotosdados", null, values);
    }

    /**
     * Adds one list entry per fotos row, reading the rg from column 1 and the slugs text from
     * column 4. It requests the types for any box whose slugs text is empty.
     */
    private void listarcaixas() {

        Cursor c = db_fotos.rawQuery("SELECT * FROM fotos", null);
        Integer q = 0;
        try {
            while (c.moveToNext()) {
                q++;
                String rg = c.getString(1);
                String slugsamostrar = c.getString(4) + "a";

                FotosConfig o = new FotosConfig(rg, "Caixa", "", "");
                fotosConfigList.add(o);

                // Only an empty text triggers a request: "" + "a" has length 1. A SQL NULL read as
                // null becomes "nulla" (length 5) and is skipped. Each matching row starts its own
                // infocaixa call.
                if (slugsamostrar.length() < 2)
                    infocaixa(rg);

            }

        } finally {

            // When q is still 0, meaning the table had no rows, meusarquivos(true) deletes every
            // file in the private photo directory.
            if (q < 1) {
                new Gen().debug("Sem RG", "APAGAR ARQUIVOS");
                meusarquivos(true);
            }
        }
        mAdapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Same listing as listarcaixas but over fotosdados, reading the same column positions 1 and 4.
     * Entries go into the same fotosConfigList, and an empty table also clears the photo
     * directory.
     */
    private void listarfotos() {

        Cursor c = db_dados.rawQuery("SELECT * FROM fotosdados", null);
        Integer q = 0;
        try {
            while (c.moveToNext()) {
                q++;
                String rg = c.getString(1);
                String slugsamostrar = c.getString(4) + "a";

                FotosConfig o = new FotosConfig(rg, "Caixa", "", "");
                fotosConfigList.add(o);

                if (slugsamostrar.length() < 2)
                    infocaixa(rg);

            }

        } finally {

            if (q < 1) {
                new Gen().debug("Sem RG", "APAGAR ARQUIVOS");
                meusarquivos(true);
            }
        }
        mAdapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Logs the number and names of the files in the private fotos directory. When deletar is true
     * it deletes each one that still exists.
     */
    public void meusarquivos(Boolean deletar){

        java.io.File directory = new java.io.File(getDir("fotos",MODE_PRIVATE).toString());
        ArrayList<File> arquivos = new ArrayList<File>();
        arquivos.addAll(Arrays.asList(directory.listFiles()));
        new Gen().debug("Q Arquivos",String.valueOf(arquivos.size()));

        new Gen().debug("Arquivos",String.valueOf(arquivos));
        if(deletar) {
            new Gen().debug("Apagado","true");

            for (int i = 0; i < arquivos.size(); i++) {
                String nombre = arquivos.get(i).toString();

                // The name is cut after the last "/" and resolved again against the directory,
                // which points back to the same file that listFiles returned.
                String sinruta = nombre.substring(nombre.lastIndexOf("/") + 1).trim();

                File file = new File(directory, sinruta);
                if (file.exists()) {
                    file.delete();
                    new Gen().debug("Apagado", file.getAbsolutePath().toString());
                }
            }

        }else{

            new Gen().debug("APAGAR","FALSE");
        }
    }

    /**
     * Builds len characters drawn uniformly with SecureRandom from 26 lowercase letters and 10
     * digits. For example, len 8 gives 36^8 possible strings, and len 0 or less gives "".
     */
    public String randomstring(int len) {

        final char[] CHARS = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        final StringBuilder result = new StringBuilder();
        final java.security.SecureRandom random = new java.security.SecureRandom();
        for (int i = 0; i < len; ++i) {
            result.append(CHARS[random.nextInt(CHARS.length)]);
        }
        return result.toString();

    }

    /**
     * Shows the shared nDialog, which cannot be cancelled. Any exception is logged instead of
     * propagating, so callers continue either way.
     */
    public void sholoading(String mensaje, String titulo) {

        try {
            nDialog.setMessage(mensaje);
            nDialog.setTitle(titulo);
            nDialog.setIndeterminate(false);
            nDialog.setCancelable(false);
            nDialog.show();
        } catch (Exception ex) {
            new Gen().debug("ErrorLoading", ex.toString());
        }
    }

    /**
     * Closes the shared progress dialog and silently ignores any failure.
     */
    public void closeloading() {
        try {
            nDialog.dismiss();
        } catch (Exception ex) {
        }
    }

    /**
     * Posts action slugs_rg with the rg, token and us_id. The progress dialog opened here is
     * closed only in onSuccess, which passes the body to procesarRG. The callback captures this
     * call's rg, so the answer is always applied to the box that was asked about.
     */
    public void infocaixa(String rg) {

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("action", "slugs_rg");
        params.put("rg", rg);
        params.put("token", token);
        params.put("us_id", us_id);

        String url = servidor + "/acoes/acoes_interno.php";
        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                closeloading();
                new Gen().debug("RespostaVolley", result);
                procesarRG(result, rg);
            }
        };

        sholoading("Atualizando coletas", "Espere por favor");
        new Requ().post(callback, this, url, params);

    }

    public void procesarRG(String resultado, String rg) {

        new Gen().debug("RespuestaRG", resultado);
        // The box row is created first when missing, using whatever slugs_array holds, so the
        // em_id and slugs updates below always have a row to change.
        Cursor c1 = db_fotos.rawQuery("SELECT * FROM fotos WHERE rg = ?", new String[]{rg});
        if (!c1.moveToFirst() || c1.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("rg", rg);
            values.put("status", 1);
            values.put("tipo", 1);
            values.put("slugs", slugs_array);
            db_fotos.insert("fotos", null, values);
        }
        c1.close();

        Boolean success = false;
        String slugs = "";
        // This local shadows the em_id field. It keeps the text "null" until the response's id is
        // read. Nothing after that read can throw JSONException, so the catch branch always passes
        // "null" on to sacarfoto.
        String em_id = "null";
        try {
            JSONObject jobj = new JSONObject(resultado);
            try {
                // A missing or non-boolean success key is treated as success, so a body carrying
                // only slugs and id still reaches the chooser.
                success = jobj.getBoolean("success");
            } catch (Exception ex) {
                new Gen().debug("ERRORJSONSUCC", ex.toString());
                success = true;
            }

            // slugs and id are both required; if either is missing, the JSONException sends
            // control to the fallback in the catch.
            slugs = jobj.getString("slugs");
            em_id = jobj.getString("id");
            String slugsarray = "{'em_id':'" + em_id + "','slugs':" + slugs + "}";

            if (success) {

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("slugsarray", resultado);
                // The value stored and passed on is the raw response, not the string built just
                // above. elegir_slug parses it again for its slugs array and id.
                slugsarray = resultado;
                slugs_array = resultado;

                edit.commit();

                ContentValues values = new ContentValues();

                // Only builds and shows the dialog, then returns so the em_id update runs. The
                // photo flow starts later, when the user taps an entry.
                elegir_slug(null, slugsarray);

                values.put("em_id", em_id);
                db_fotos.update("fotos", values, "rg=?", new String[]{rg});

            } else {

                new Gen().alertar(this, "Erro não é possível trazer os tipos de documentos agora.");

                // Fallback list with a single vacio entry, stored as slugsarray and in the box
                // row. The current type becomes vacio in both the fields and the preferences, and
                // sacarfoto is called at once with the response's id.
                slugsarray = "{'id':'null','slugs':[" +
                        "{\"nombre\":\"vacio\",\"slug\":\"vacio\",\"id\":\"null\"}" +
                        "]}";

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("slug_actual", "vacio");
                edit.putString("slug_nome", "vacio");
                edit.putString("slugsarray", slugsarray);
                slug_actual = "vacio";
                slug_nome = "vacio";
                slugs_array = slugsarray;
                edit.commit();

                ContentValues values = new ContentValues();
                values.put("slugs", slugsarray);
                values.put("em_id", em_id);
                db_fotos.update("fotos", values, "rg=?", new String[]{rg});
                sacarfoto(null, em_id);

            }

        } catch (JSONException e) {

            new Gen().alertar(this, "Erro não é possível trazer os tipos de documentos agora.");
            new Gen().debug("JSONERROR", e.toString());

            // Same fallback as an unsuccessful answer. It is reached when the body is not JSON or
            // lacks slugs or id, and em_id is then always "null".
            String slugsarray = "{'id':'null','slugs':[" +
                    "{\"nombre\":\"vacio\",\"slug\":\"vacio\",\"id\":\"null\"}" +
                    "]}";

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("slug_actual", "vacio");
            edit.putString("slug_nome", "vacio");
            edit.putString("slugsarray", slugsarray);
            slug_actual = "vacio";
            slug_nome = "vacio";
            slugs_array = slugsarray;
            edit.commit();

            ContentValues values = new ContentValues();
            values.put("slugs", slugs_array);
            values.put("em_id", em_id);
            db_fotos.update("fotos", values, "rg=?", new String[]{rg});
            sacarfoto(null, em_id);

        }

    }

    /**
     * Parses resultado as an object with an id and a slugs array of nombre/slug entries. It adds
     * one full-width button per entry, each followed by a blank 20-pixel button used as a spacer.
     * A tap saves the entry as the current type plus the id under em_id_atual, then continues
     * through sacarfoto.
     */
    public void elegir_slug(View v, String resultado) {

        AlertDialog builder = new AlertDialog.Builder(this).create();

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialgo_slugs, null);

        builder.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        builder.setView(dialogView);
        builder.setCancelable(false);

        final TextView mensaje = (TextView) dialogView.findViewById(R.id.mensaje);
        final Button aceptar = (Button) dialogView.findViewById(R.id.aceptar);
        aceptar.setText("Outro, Novo, Não tenho certeza");

        try {
            JSONObject jobj = new JSONObject(resultado);

            JSONArray jarray = jobj.getJSONArray("slugs");
            String fin_em_id = jobj.getString("id");

            for (int q = 0; q < jarray.length(); q++) {
                final JSONObject jsonObject = jarray.getJSONObject(q);
                final String nombreslug = jsonObject.getString("nombre");
                final String slugslug = jsonObject.getString("slug");

                Button btn = new Button(this);
                btn.setPadding(3, 3, 3, 3);
                int width = LinearLayout.LayoutParams.MATCH_PARENT;
                int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);

                btn.setLayoutParams(lp);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn.getLayoutParams();
                params.gravity = Gravity.LEFT;

                btn.setBackgroundColor(Color.parseColor("#95FFFFFF"));

                btn.setText(nombreslug);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DocumentosAvulsos.this);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("slug_nome", nombreslug);

                        edit.putString("slug_actual", slugslug);
                        edit.putString("em_id_atual", fin_em_id);
                        edit.commit();
                        builder.dismiss();
                        sacarfoto(null, fin_em_id);
                    }
                });

                LinearLayout ll = (LinearLayout) dialogView.findViewById(R.id.slugs_mostrar);

                Button btn2 = new Button(this);
                btn2.setPadding(3, 3, 3, 3);
                int width2 = LinearLayout.LayoutParams.MATCH_PARENT;
                int height2 = 20;
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(width2, height2);
                btn2.setLayoutParams(lp2);

                ll.addView(btn);
                ll.addView(btn2);

            }

        } catch (JSONException e1) {
            Toast.makeText(this, "Erro, tente novamente.", Toast.LENGTH_LONG).show();
            new Gen().debug("JSONERROR", e1.toString());
        }

        // The fixed button sets the current type to vacio and continues through sacarfoto without
        // an id from the response.
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DocumentosAvulsos.this);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("slug_actual", "vacio");
                edit.putString("slug_nome", "vacio");
                edit.commit();
                builder.dismiss();
                sacarfoto(null, "8");
            }
        });

        builder.show();
    }

    /**
     * Asks for the fields of result's campos array, one dialog per field. Step posicion shows
     * field posicion, and each answer calls this method again with posicion + 1. When posicion
     * reaches total, sacarfoto runs instead. A total larger than the array makes getJSONObject
     * throw, which shows the error toast.
     */
    public void iniciarloopcampos(String result, Integer total, Integer posicion, String em_id) {

        final Integer i = posicion;

        posicion++;
        final Integer posicionsegunda = posicion;

        final String emid = em_id;

        final String jsonstr = result;

        new Gen().debug("JSONREC", result);

        if (i >= total) {
            sacarfoto(null, emid);
        } else {

            AlertDialog builder = new AlertDialog.Builder(this).create();

            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialgo_slugs, null);

            builder.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            builder.setView(dialogView);
            builder.setCancelable(false);

            final TextView mensaje = (TextView) dialogView.findViewById(R.id.mensaje);
            final Button aceptar = (Button) dialogView.findViewById(R.id.aceptar);
            aceptar.setVisibility(View.GONE);
            final Button aceptar2 = (Button) dialogView.findViewById(R.id.aceptar2);
            aceptar2.setText("Aceitar");
            final String mensagem;


            try {
                JSONObject mijson = new JSONObject(result);
                JSONArray jarray = mijson.getJSONArray("campos");
                JSONObject jsonObject = jarray.getJSONObject(i);

                final String nome = jsonObject.getString("nome");
                String tipo = jsonObject.getString("tipo");
                String defaultvalue = jsonObject.getString("defaultValue");
                final EditText campoedit = new EditText(this);

                // For a select field, defaultValue holds the options separated by commas; for
                // example, "A,B" produces two buttons. Aceitar is hidden, so only tapping an
                // option moves to the next field.
                if (tipo.equals("select")) {
                    aceptar2.setVisibility(View.GONE);
                    mensagem = "Escolha : ";
                    List<String> opcoes = new ArrayList<String>(
                            Arrays.asList(defaultvalue.split(",")));

                    for (int q = 0; q < opcoes.size(); q++) {
                        final String meutiposelect = opcoes.get(q);
                        final String nometipo = nome;

                        Button btn = new Button(this);
                        LinearLayout ll = (LinearLayout) dialogView.findViewById(R.id.slugs_mostrar);

                        Button btn2 = new Button(this);
                        btn2.setPadding(3, 3, 3, 3);
                        int width2 = LinearLayout.LayoutParams.MATCH_PARENT;
                        int height2 = 20;
                        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(width2, height2);
                        btn2.setLayoutParams(lp2);

                        ll.addView(btn);
                        ll.addView(btn2);

                        btn.setBackgroundColor(Color.parseColor("#95FFFFFF"));

                        btn.setText(meutiposelect);

                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The partial index restarts at field 0 and grows by "name:value.
                                // ". For example, fields Tipo and Cor answered A and B give
                                // "Tipo:A. Cor:B. ".
                                String indexdocumentoparcial = sp.getString("indexacaoparcial", "");

                                if (i == 0)
                                    indexdocumentoparcial = "";

                                indexdocumentoparcial += nometipo + ":" + meutiposelect + ". ";
                                edit.putString("indexacaoparcial", indexdocumentoparcial);
                                String slugnome = sp.getString("slug_nome", "");
                                // A value is appended only while the name lacks "." and the slug
                                // lacks "(.)", so in practice only the first answer changes them.
                                // For example, "Contrato" becomes "Contrato.A", and a later answer
                                // B leaves it unchanged.
                                if (!slugnome.contains(".")) {
                                    slugnome += "." + meutiposelect;
                                }
                                String slugatual = sp.getString("slug_actual", "");

                                if (!slugatual.contains("(.)")) {
                                    slugatual += "(.)" + meutiposelect;
                                }

                                // rgtipodocumento is written only for the first field and holds
                                // slug_nome as it stands after this step.
                                if (i == 0) {
                                    edit.putString("rgtipodocumento", slugnome);
                                }

                                edit.putString("slug_nome", slugnome);
                                edit.putString("slug_actual", slugatual);
                                edit.commit();
                                builder.dismiss();
                                iniciarloopcampos(jsonstr, total, posicionsegunda, emid);
                            }
                        });
                    }

                } else {

                    // A text field shows an EditText, and Aceitar is the only control that
                    // advances.
                    aceptar2.setVisibility(View.VISIBLE);
                    mensagem = "Escreva : ";
                    campoedit.setPadding(3, 3, 3, 3);
                    int width = LinearLayout.LayoutParams.MATCH_PARENT;
                    int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
                    campoedit.setLayoutParams(lp);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) campoedit.getLayoutParams();
                    params.gravity = Gravity.LEFT;
                    RelativeLayout.LayoutParams lprelative = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            65);
                    lprelative.addRule(RelativeLayout.ALIGN_PARENT_START);
                    lprelative.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lprelative.setMargins(5, 68 * i, 5, 0);

                    LinearLayout ll = (LinearLayout) dialogView.findViewById(R.id.slugs_mostrar);
                    ll.addView(campoedit);

                    final String nometipo = nome;
                    aceptar2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (1 != 0) {
                                // An empty entry still passes, because "" + "a" has length 1, so
                                // an empty value is recorded.
                                String meutipoescribir = campoedit.getText().toString() + "a";
                                Integer q2 = meutipoescribir.length();
                                if (q2 > 0) {

                                    String indexdocumentoparcial = sp.getString("indexacaoparcial", "");

                                    if (i == 0) {
                                        indexdocumentoparcial = "";
                                    }

                                    indexdocumentoparcial += nometipo + ":" + campoedit.getText().toString() + ". ";
                                    edit.putString("indexacaoparcial", indexdocumentoparcial);

                                    String slugnome = sp.getString("slug_nome", "");
                                    if (!slugnome.contains(".")) {
                                        // In this branch the separator includes a space, so
                                        // "Contrato" with text X becomes "Contrato. X".
                                        slugnome += ". " + campoedit.getText().toString();
                                    }
                                    String slugatual = sp.getString("slug_actual", "");

                                    if (!slugatual.contains("(.)")) {
                                        slugatual += "(.)" + campoedit.getText().toString();
                                    }

                                    if (i == 0) {
                                        edit.putString("rgtipodocumento", slugnome);
                                    }

                                    edit.putString("slug_nome", slugnome);
                                    edit.putString("slug_actual", slugatual);
                                    edit.commit();
                                    builder.dismiss();

                                    iniciarloopcampos(jsonstr, total, posicionsegunda, emid);

                                }
                            }
                            // Runs after the recursive call has shown the next dialog. That call
                            // has its own builder, so this only closes this step's dialog again.
                            builder.dismiss();
                        }
                    });

                }

                mensaje.setText(mensagem + nome);

            } catch (JSONException e2) {
                new Gen().debug("JSONEERROR", e2.toString());
                Toast.makeText(this, "Erro, tente novamente.", Toast.LENGTH_LONG).show();
            }

            builder.show();

        }

    }

    /**
     * Uses the same dialog layout as elegir_slug but reads nombre/slug entries from a campos
     * array. A tap only saves the chosen name and slug as the current type and closes the dialog,
     * without leaving the screen. The fixed button sets vacio and continues through sacarfoto.
     */
    public void escribir_tipo(View v, String resultado) {

        AlertDialog builder = new AlertDialog.Builder(this).create();

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialgo_slugs, null);

        builder.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        builder.setView(dialogView);
        builder.setCancelable(false);

        final TextView mensaje = (TextView) dialogView.findViewById(R.id.mensaje);
        final Button aceptar = (Button) dialogView.findViewById(R.id.aceptar);
        aceptar.setText("Outro, Novo, Não tenho certeza");

        try {
            JSONObject mijson = new JSONObject(resultado);
            JSONArray jarray = mijson.getJSONArray("campos");

            for (int q = 0; q < jarray.length(); q++) {
                final JSONObject jsonObject = jarray.getJSONObject(q);
                final String nombreslug = jsonObject.getString("nombre");
                final String slugslug = jsonObject.getString("slug");

                Button btn = new Button(this);
                btn.setPadding(3, 3, 3, 3);
                int width = LinearLayout.LayoutParams.MATCH_PARENT;
                int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);

                btn.setLayoutParams(lp);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn.getLayoutParams();
                params.gravity = Gravity.LEFT;

                btn.setBackgroundColor(Color.parseColor("#95FFFFFF"));

                btn.setText(nombreslug);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DocumentosAvulsos.this);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("slug_nome", nombreslug);
                        edit.commit();
                        edit.putString("slug_actual", slugslug);
                        edit.commit();
                        builder.dismiss();
                    }
                });

            }

        } catch (JSONException e1) {
            Toast.makeText(this, "Erro, tente novamente.", Toast.LENGTH_LONG).show();
            new Gen().debug("ERORJSON3", e1.toString());
        }

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DocumentosAvulsos.this);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("slug_actual", "vacio");
                edit.putString("slug_nome", "vacio");
                edit.commit();
                builder.dismiss();
                sacarfoto(null, "8");
            }
        });

        builder.show();

    }

    /**
     * Deletes every fotos row whose rg is empty; the count query only decides whether the delete
     * runs.
     */
    public void eliminarvacios() {

        Cursor cursor1 = db_fotos.rawQuery("SELECT * FROM fotos WHERE rg ='"
                + "'", null);
        if (cursor1.moveToFirst() || cursor1.getCount() > 0) {
            db_fotos.delete("fotos", "rg ='" + "'",
                    null);
        }

    }

    /**
     * Prepares preferences for the next screen and finishes this activity. With codigoescaneado
     * false it opens Barcode. Otherwise it takes the box from qr, or from Gen().mes() when qr is
     * empty, and names the photo with Gen().randomfoto(). These values are saved under rg and
     * foto, the keys onCreate reads back when camaraprocesar is set.
     */
    public void sacarfoto(View v, String em_id) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp.edit();

        // These defaults are committed first, and both branches then overwrite seguir with 30.
        edit.putInt("seguir", 3);
        edit.putBoolean("procesarrg", false);
        edit.putBoolean("candidatos", false);

        edit.commit();

        if (!codigoescaneado) {
            edit.putInt("seguir", 30);
            edit.putBoolean("procesarrg", false);
            edit.commit();

            Intent ventana = new Intent(this, Barcode.class);
            finish();
            startActivity(ventana);
        } else {

            String nuevorg = sp.getString("qr", "");
            if (nuevorg.length() < 1) {
                nuevorg = new Gen().mes();
            }
            String nombre = new Gen().randomfoto();

            edit.putString("rg", nuevorg);
            edit.putString("foto", nombre);
            edit.putString("info", "Adicionar foto à caixa " + nuevorg);
            edit.putInt("seguir", 30);
            // procesarqr is cleared so that a later onCreate with no photo pending does not call
            // infocaixa again. fotocontinua is turned off by a tap on a box in the list.
            edit.putBoolean("procesarqr", false);
            edit.putBoolean("fotocontinua", true);
            edit.commit();
            camara();

        }

    }

    /**
     * Chooses the camera screen by API level: Camara1 below Lollipop (21), Camara2 otherwise. This
     * activity finishes first in both cases.
     */
    public void camara() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Intent ventana = new Intent(this, Camara1.class);
            finish();
            startActivity(ventana);
        } else {
            Intent ventana = new Intent(this, Camara2.class);
            finish();
            startActivity(ventana);
        }
    }

    /**
     * procesarqr is cleared on every destroy, so a scan is handled only by the instance open when
     * it was set. Only db_fotos is closed here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("procesarqr", false);
        edit.commit();
        db_fotos.close();
    }

    /**
     * Back always goes to Inicio, because each screen finishes itself before opening the next.
     */
    @Override
    public void onBackPressed() {
        volver();
    }

    public void volver() {
        Intent ventana = new Intent(this, Inicio.class);
        finish();
        startActivity(ventana);
    }

    /**
     * The rg argument is not added to the Intent; the list tap that calls this method has already
     * saved it under the rg preference.
     */
    public void vermipropuesta(String rgpropuesta) {
        Intent ventana = new Intent(this, FotosUnRg.class);
        finish();
        startActivity(ventana);
    }

    /**
     * Only writes a log entry.
     */
    public void nada(View v) {
        new Gen().debug("Não", " fazer click");
    }
}
