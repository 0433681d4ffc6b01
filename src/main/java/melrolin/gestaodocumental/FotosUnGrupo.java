/*
 * Lists locally captured document photos by box (group), drives capture and field entry for each
 * photo, and uploads them one at a time, keeping its state in two SQLite tables (grupos,
 * fotosindexar) and in the default SharedPreferences. The activity runs in one of two modes set by
 * the "umgrupo" preference: a list of every group, or the photos of one group. It switches modes,
 * and reaches the camera, barcode and PDF screens, by finishing itself and starting a new
 * activity, so every hand-off must be written to preferences with commit() first. Capture goes
 * elegir_slug, then iniciarloopcampos once per field, then sacarfoto, then the camera;
 * procesarfoto stores the photo when the activity comes back. Upload is a chain that repeats:
 * subircaja, then subir_arquivo, then indexarumpdf, then escribir_servidor, then
 * indexarumpdf(ver=true), then eliminiarid and subircaja again, until no row is left.
 */
package melrolin.gestaodocumental;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FotosUnGrupo extends AppCompatActivity {
    /**
     * Default preferences, read in onCreate; edit is the shared editor that many methods queue
     * changes on before they call commit().
     */
    public SharedPreferences sp;
    public SharedPreferences.Editor edit;
    /**
     * grupo holds the current box name, except when mesmacaixa is set, where onCreate replaces it
     * with rgmesmacaixa. idgrupo is the grupos row id, kept as text. idempresa_rg starts as the
     * literal "null" until trazerinfo loads it.
     */
    public String grupo, idgrupo, idempresa_rg, servidor, slug_atual, slug_guardado, slug_umpdf, slug_nome,
            us_id,em_id, path_imagenes, indexdoctipo, mislugstring, numerlivro, rgcandidato;
    /**
     * codigoescaneado mirrors the "procesarqr" preference, and umgrupo mirrors "umgrupo", which
     * picks the mode. fotocontinua reopens the camera as soon as the activity starts.
     */
    public boolean esunrg, procesando, codigoescaneado, indexarsemcaixa, fotocontinua, camaraprocesar,umgrupo,loopdireto,mesmacaixa,ultimoslug;
    /**
     * posicaofotosindexar and totalfotosindexar feed the "N of M" upload progress text.
     * numerosubido and indexados count successful uploads and registrations within one run.
     */
    public int indexados, totalaindexar, loopnumero, numerosubido, posicaofotosindexar, totalfotosindexar,totalcursor, tipoloop;
    public Button apagarcaixa, botonabajo;
    public ImageButton subircaja_btn;
    public RelativeLayout loadingly;
    public TextView loadingtext,titulo;
    public ToastGiga gigatoast, mitoast;
    public Bitmap bMapt;
    /**
     * Both handles are opened in onCreate and closed in onDestroy. Every query in the activity
     * goes through them.
     */
    public SQLiteDatabase db_grupos, db_fotosindexar;
    public String rgmesmacaixa;
    private List<FotosConfig> fotosConfigList = new ArrayList<>();
    private RecyclerView recyclerView;
    public ImageButton fotos;
    private FotosAdaptador mAdapter;
    ArrayList<String> slugs;
    ArrayList<String> pdfs;
    Calendar myCalendar = Calendar.getInstance();
    /**
     * Point at the field dialog that is open at the moment, so the date listener and the server
     * search callback know which EditText and result layout to fill. They are overwritten each
     * time iniciarloopcampos builds a new text field.
     */
    public EditText editTextatual,procuraatual;
    public LinearLayout layoutatual;
    /**
     * Copies the picked date into myCalendar and writes it into editTextatual. Both the picker and
     * Calendar.MONTH count months from zero, so monthOfYear is stored with no shift.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fotos);
        // The numbers passed as the last argument are schema versions handed to the helper
        // classes, and the two opened databases are always writable.
        db_grupos = new SqlGrupos(this, "grupos", null, 4).getWritableDatabase();
        db_fotosindexar = new SqlFotosIndexar(this, "fotosindexar", null, 1).getWritableDatabase();
        idempresa_rg = "null";
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        grupo = sp.getString("grupo", "");
        idgrupo = sp.getString("idgrupo", "");
        edit = sp.edit();
        mitoast = new ToastGiga();

        // esunrg stays false unless trazerinfo finds a grupos row whose column 5 equals 1.
        esunrg = false;
        totalfotosindexar = sp.getInt("totalfotosindexar",0);
        posicaofotosindexar = sp.getInt("posicaofotoindexar",0);
        codigoescaneado = sp.getBoolean("procesarqr", false);
        fotocontinua = sp.getBoolean("fotocontinua", false);
        indexarsemcaixa = sp.getBoolean("semcaixa", false);
        indexdoctipo = sp.getString("rgtipodocumento","");
        boolean soumgrupo = false;
        umgrupo = sp.getBoolean("umgrupo", soumgrupo);
        loopdireto = sp.getBoolean("loopdireto", false);
        // Barcode files a read for a field (loopdireto) as a box scan too (procesarqr, rgindexar,
        // grupo): the box scanned before the long press, kept in caixaloop, is put back.
        if (loopdireto) {
            codigoescaneado = sp.getString("caixaloop", "").length() > 0;
            if (codigoescaneado) {
                grupo = sp.getString("caixaloop", "");
            }
            edit.putBoolean("procesarqr", false);
            edit.putString("rgindexar", sp.getString("caixaloop", ""));
            edit.putString("grupo", grupo);
            edit.commit();
        }
        tipoloop = sp.getInt("tipoloop", 1);
        mesmacaixa = sp.getBoolean("mesmacaixa", false);
        rgmesmacaixa = sp.getString("rgmesmacaixa", "");

        servidor = new Gen().servidor();
        gigatoast = new ToastGiga();
        titulo = (TextView) findViewById(R.id.titulo);
        // The title shows the box name only in single-group mode. prepareMovieDataUmGrupo later
        // replaces it with the name plus a photo count.
        if (umgrupo) {
            String titulost = grupo;
            titulo.setText(titulost);
        } else {
            titulo.setText("Fotos Tiradas");
        }
        // With "same box" chosen earlier, the stored rgmesmacaixa becomes the working group name
        // for this whole screen.
        if (mesmacaixa) {
            grupo = rgmesmacaixa;
        }
        slugs = new ArrayList<>();
        pdfs = new ArrayList<>();
        loadingly = (RelativeLayout) findViewById(R.id.loadinglayout);
        // The loading overlay takes clicks and does nothing with them, so taps cannot reach the
        // controls below it while work is running.
        loadingly.setClickable(true);
        loadingly.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nada(null);
            }
        });
        loadingtext = (TextView) findViewById(R.id.textloading);

        procesando = false;
        // Photos and PDFs all live in the app-private "fotos" directory, and every file lookup in
        // the activity rebuilds this same directory.
        path_imagenes = getApplicationContext().getDir("fotos", Context.MODE_PRIVATE).getPath().toString();
        // Reads both tables into throwaway strings only. Nothing on screen or in storage changes.
        mostrarteste();
        // Loads the group's company id, slug JSON and RG flag, then resets the upload counters. It
        // runs before the counters below are zeroed, so trazerinfofotos writes the default 0 into
        // "totalindexar".
        if (umgrupo) {
            trazerinfo();
            trazerinfofotos();
        }
        numerosubido = 0;
        indexados = 0;
        totalaindexar = 0;
        loopnumero = 0;
        ultimoslug = false;
        procesando = false;
        camaraprocesar = sp.getBoolean("camaraprocesar",false);
        slug_nome = sp.getString("slug_nome","");
        us_id = sp.getString("us_id", "");
        em_id = sp.getString("em_indexar", "");
        slug_atual = sp.getString("slug_actual", "vacio");
        slug_guardado = sp.getString("documentosdousuario", "");
        // The flag is cleared and committed before the photo row is inserted, so a later restart
        // of this activity does not store the same photo twice.
        if (camaraprocesar) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("camaraprocesar",false);
            editor.commit();
            // The camera screen leaves the new file name under "foto". It is stored against the
            // idgrupo read at the top of onCreate.
            procesarfoto(sp.getString("foto",""),idgrupo);
        } else {
            // After a code scan the scanned value becomes or finds a group (a scanned box ends
            // same-box mode), then the slug menu opens with the company documents saved under
            // "documentosdousuario".
            if (codigoescaneado && !loopdireto) {
                edit.putBoolean("mesmacaixa",false);
                edit.commit();
                salvarinfogrupo(sp.getString("rgindexar",""));
                elegir_slug(null,slug_guardado);
            }
        }
        Boolean temfoto = temfotos();
        apagarcaixa = (Button) findViewById(R.id.apagarcaja);
        // The delete-box button appears only for a single group that has no photos rows left.
        if (!temfoto) {
            if (umgrupo) {
                apagarcaixa.setVisibility(View.VISIBLE);
            }
        }
        apagarcaixa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                apagarcaixa();
            }
        });
        botonabajo = (Button) findViewById(R.id.botonabajo);
        botonabajo.setVisibility(View.GONE);
        // Only when the stored em_id is "8" does the bottom button offer to switch company. The
        // label changes once a company name of at least four characters is saved: for example
        // "ABCD" plus "a" has length 5, which passes the test.
        if (sp.getString("em_id","").equals("8")) {
            botonabajo.setText("Trocar empresa");
            botonabajo.setVisibility(View.VISIBLE);
            String outraempresa = sp.getString("empresaatual","");
            if ((outraempresa+ "a").length() > 4) {
                botonabajo.setText("Empresa escolhida " + outraempresa + " - Clique para trocar");
            }
            // The overlay is shown before the one-second delay in delayescolherempresa, so the
            // user sees feedback while the company dialog is built.
            botonabajo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loadingtext.setText("Carregando Empresas");
                    loadingly.setVisibility(View.VISIBLE);
                    delayescolherempresa();
                }
            });
        }
        subircaja_btn = (ImageButton) findViewById(R.id.subircaja);
        subircaja_btn.setVisibility(View.VISIBLE);
        subircaja_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadingly.setVisibility(View.VISIBLE);
                loadingtext.setText("Pressione o botão voltar para cancelar");
                escolhersubida(null);
            }
        });
        // The upload button only makes sense for one group, and the company switch only in the
        // list, so each mode hides one of them.
        if (!umgrupo) {
            subircaja_btn.setVisibility(View.GONE);
        } else {
            botonabajo.setVisibility(View.GONE);
        }
        fotos = (ImageButton) findViewById(R.id.sacarfotos);
        // The camera button goes through indexardireto, which picks the with-group or
        // without-group flow from umgrupo.
        fotos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new Gen().debug("Fotos","abrio fotos");
                indexardireto(null);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mAdapter = new FotosAdaptador(FotosUnGrupo.this, fotosConfigList);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new FotosDividerDiseno(this, LinearLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // Taps depend on the mode. In a single group, a tap opens the photo preview with getYear()
        // as the photo id and getPhoto() as the file. In the list, a tap stores the tapped group
        // name under several keys, ends same-box mode, resolves its id by name and restarts this
        // activity in single-group mode.
        recyclerView.addOnItemTouchListener(new FotosRecylcerTouch(getApplicationContext(), recyclerView, new FotosRecylcerTouch.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                FotosConfig movie = fotosConfigList.get(position);
                if (umgrupo) {
                    String idfoto = movie.getYear();
                    String foto = movie.getPhoto();
                    procesarUnBitmap(foto, "da caixa " + grupo, idfoto);
                } else {
                    String grupos = movie.getTitle();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FotosUnGrupo.this);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("grupo", grupos);
                    editor.putString("tiposubslug", "");
                    editor.putString("rg",grupos);
                    editor.putString("info", "Adicionar foto à caixa " + grupos);
                    editor.putString("ultimogrupo",grupos);
                    editor.putString("nomerg", grupos);
                    editor.putBoolean("mesmacaixa", false);
                    editor.commit();
                    // idgrupo returns "" when no group has this name, and vermipropuesta then
                    // stores that empty id.
                    String idgrupot = idgrupo(grupos);
                    vermipropuesta(idgrupot);
                }
            }
            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        // In continuous mode each return to this screen sends the user straight back to the
        // camera, and the list is not built. The loop stops only when something clears
        // "fotocontinua", such as volver or cambiarfoto.
        if (fotocontinua) {
            sacarfoto(null,idempresa_rg,true);
        } else {
            if (umgrupo) {
                prepareMovieDataUmGrupo();
            } else {
                prepareMovieDatagrupos();
            }
        }
        // Resumes a field dialog left for a barcode scan. The flag is cleared first, so an
        // infoloop that cannot be parsed does not keep retrying. infoloop has the form
        // "position,size,companyId": for example "2,5,17" resumes field 2 of 5 for company "17"
        // with the saved JSON.
        if (loopdireto) {
            edit.putBoolean("loopdireto",false);
            edit.commit();
            String infoloop = sp.getString("infoloop","");
            try {
                List<String> teitems = Arrays.asList(infoloop.split(","));
                Integer pos = Integer.valueOf(teitems.get(0));
                Integer tam = Integer.valueOf(teitems.get(1));
                String idem = teitems.get(2);
                String ultimojson = sp.getString("ultimojsonloop","");
                iniciarloopcampos(ultimojson,tam,pos,idem);
            } catch (Exception e) {

            }
        }
        String teste2 = "asf:\"'%<>'";
        teste2 = new Gen().escapestring(teste2);
        Log.e("RESP", ">"+teste2+"<");
    }
    /**
     * The company dialog opens one second after the overlay text changes. The Handler is created
     * on the main thread here, so the dialog is built on the UI thread.
     */
    public void delayescolherempresa() {
        loadingly.setVisibility(View.VISIBLE);
        loadingtext.setText("Espere por favor");
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                elegir_empresa(null);
            }
        };
        handler.postDelayed(r, 1000);
    }
    /**
     * Returns a pair of strings: whether the name stored for group id idg passes Gen().isrg, and
     * that name. With no matching row it returns {"false", ""}.
     */
    public String[] idtemrg (String idg) {
        String teste = "SELECT * FROM grupos WHERE id = ?";
        Cursor cursore = db_grupos.rawQuery(teste, new String[]{String.valueOf(idg)});
        Boolean temrg = false;
        Boolean teste1 = false;
        String nomerg = "";
        // This condition holds only when the cursor has no first row and a count of zero, which is
        // the no-match case. The same pattern recurs throughout the class.
        if (!cursore.moveToFirst() == true && cursore.getCount() <= 0) {
        } else {
            temrg = true;
            nomerg = cursore.getString(1);
        }
        if (temrg) {
            teste1 = new Gen().isrg(nomerg);
        }
        String[] mistrings = {String.valueOf(teste1),nomerg};
        return mistrings;
    }
    public void indexardireto (View paraq) {
        if (umgrupo) {
            indexarcomgrupo(null);
        } else {
            indexarsemgrupo(null);
        }
    }
    /**
     * Without a group, a photo needs a box scan unless the "semcaixa" preference allows skipping
     * it. Skipping clears "mesmacaixa" and goes straight to the slug menu.
     */
    public void indexarsemgrupo (View paraq) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FotosUnGrupo.this);
        SharedPreferences.Editor editor = sp.edit();
        Boolean indexarsemcaixa = sp.getBoolean("semcaixa", false);
        if (indexarsemcaixa) {
            AlertDialog.Builder builder;
            // From Lollipop on, the dialog uses the platform Material alert theme. Earlier
            // versions get the default theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(FotosUnGrupo.this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(FotosUnGrupo.this);
            }
            builder.setTitle("Escolher se tem caixa")
                    .setMessage("Escolher se o documento vai dentro de uma caixa.\nAtenção se não tem caixa não poderá ser achado o físico no futuro.")
                    .setPositiveButton("Tem Caixa", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            BarcodeGrupos();
                        }
                    })
                    .setNegativeButton("INDEXAR SEM CAIXA", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            editor.putBoolean("mesmacaixa",false);
                            editor.commit();
                            elegir_slug(null,slug_guardado);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            BarcodeGrupos();
        }
    }
    /**
     * The flag foimediata is always true, so the branch below always runs. If grupo passes isrg
     * and "semcaixa" is on, the user chooses between scanning a new box and reusing this one. If
     * grupo does not pass isrg, the current box is reused with no question.
     */
    public void indexarcomgrupo (View paraq) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FotosUnGrupo.this);
        SharedPreferences.Editor editor = sp.edit();
        Boolean indexacaoimediata = sp.getBoolean("indexar", false);
        Boolean foimediata = true;
        if (foimediata) {
            Boolean teste = new Gen().isrg(grupo);
            if (teste) {
                Boolean indexarsemcaixam = sp.getBoolean("semcaixa", false);
                if (indexarsemcaixam) {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(FotosUnGrupo.this, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(FotosUnGrupo.this);
                    }
                    builder.setTitle("Escolher a indexação")
                            .setMessage("Escolher se o documento vai dentro de uma caixa.\nAtenção se não tem caixa não poderá ser achado o físico no futuro.")
                            .setPositiveButton("Trocar Caixa", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    editor.putBoolean("mesmacaixa",false);
                                    editor.commit();
                                    BarcodeGrupos();
                                }
                            })
                            .setNegativeButton("Indexar na mesma caixa", new DialogInterface.OnClickListener() {
                                // Reusing the box saves the current grupo as rgmesmacaixa.
                                // onCreate and iniciarloopcampos read it back after the camera
                                // round trip.
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FotosUnGrupo.this);
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putBoolean("mesmacaixa",true);
                                    editor.putString("rgmesmacaixa",grupo);
                                    editor.commit();
                                    elegir_slug(null,slug_guardado);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    BarcodeGrupos();
                }
            } else {
                editor.putBoolean("mesmacaixa",true);
                editor.putString("rgmesmacaixa",grupo);
                editor.commit();
                elegir_slug(null, slug_guardado);
            }
        }
    }
    /**
     * Returns whether the current group has any photos row. As a side effect it copies column 4 of
     * the first such row into slug_umpdf.
     */
    public boolean temfotos() {
        String teste = "SELECT * FROM fotosindexar WHERE idgrupo = ?";
        Cursor cursore = db_fotosindexar.rawQuery(teste, new String[]{String.valueOf(idgrupo)});
        Boolean temfoto = true;
        if (!cursore.moveToFirst() == true && cursore.getCount() <= 0) {
            temfoto = false;
        } else {
            slug_umpdf = cursore.getString(4);
        }
        return temfoto;
    }
    /**
     * Column order in grupos, as it is read here: 2 is the slug JSON, 3 is the company id and 5 is
     * the RG flag, where 1 means true. An insert in salvarinfogrupo writes 2 for false.
     */
    public void trazerinfo() {
        String teste = "SELECT * FROM grupos WHERE id = ?";
        Cursor cursore = db_grupos.rawQuery(teste, new String[]{String.valueOf(idgrupo)});
        if (!cursore.moveToFirst() == true && cursore.getCount() <= 0) {
        } else {
            idempresa_rg = cursore.getString(3);
            slug_guardado = cursore.getString(2);
            int euridrg = cursore.getInt(5);
            if (euridrg == 1) {
                esunrg = true;
            } else {
                esunrg = false;
            }
        }
    }
    /**
     * totalfotosindexar becomes the row count used as the total in the upload progress text. The
     * saved upload position is reset to 0.
     */
    public void trazerinfofotos() {
        String teste = "SELECT * FROM fotosindexar WHERE idgrupo = ?";
        Cursor cursore = db_fotosindexar.rawQuery(teste, new String[]{String.valueOf(idgrupo)});
        int contagem = cursore.getCount();
        totalfotosindexar = contagem;
        edit.putInt("totalindexar",totalaindexar);
        edit.putInt("posicaofotoindexar",0);
        edit.commit();
    }
    /**
     * Deletes only the grupos row. The photos and their rows for this id are left as they are. It
     * then returns to the group list through volver.
     */
    public void apagarcaixa() {
        String teste = "SELECT * FROM grupos WHERE id = ?";
        Cursor cursore = db_grupos.rawQuery(teste, new String[]{String.valueOf(idgrupo)});
        if (!cursore.moveToFirst() == true && cursore.getCount() <= 0) {
        } else {
            //apagamos o registro
            String statement = "id = ?";
            db_grupos.delete("grupos", statement, new String[]{String.valueOf(idgrupo)});
        }
        volver();
    }
    /**
     * mesmoformato is true only when idempresa_rg is neither the text "null", nor "vacio", nor
     * empty. Either way the same toast is shown and the per-photo upload starts with
     * subircaja(null,false).
     */
    public void subirfotoafoto() {
        Boolean mesmoformato = false;
        if ((idempresa_rg + "a").equals("nulla")) {
        } else {
            if ((idempresa_rg + "a").equals("vacioa")) {
            } else {
                if ((idempresa_rg + "a").equals("a")) {

                } else {
                    mesmoformato = true;
                }
            }
        }
        if (mesmoformato) {
            Toast.makeText(FotosUnGrupo.this, "Preparando as imagens para subir, espere por favor", Toast.LENGTH_LONG).show();
            subircaja(null,false);
        } else {
            Toast.makeText(FotosUnGrupo.this, "Preparando as imagens para subir, espere por favor", Toast.LENGTH_LONG).show();
            subircaja(null,false);
        }
    }
    /**
     * Each choice has an icon button and a text button with the same action. The two "aceptar"
     * buttons build one PDF for the box, the "multiumo" buttons build one PDF per page, and the
     * "cancelar" buttons run the per-photo upload chain.
     */
    public void escolhersubida(View v) {
        final android.app.AlertDialog builder = new android.app.AlertDialog.Builder(FotosUnGrupo.this).create();
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialogo_tiposubida, null);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setView(convertView);
        builder.setCancelable(true);
        TextView mensajedialog = (TextView) convertView.findViewById(R.id.mensaje);
        mensajedialog.setText("Escolha o tipo de subida");
        TextView tituloedialog = (TextView) convertView.findViewById(R.id.titulo);
        mensajedialog.setText("Subir PDF");

        ImageButton aceptarbotao = (ImageButton) convertView.findViewById(R.id.aceptar);
        aceptarbotao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                builder.dismiss();
                crearmultipdf(false);
            }
        });
        Button aceptarbotao2 = (Button) convertView.findViewById(R.id.aceptar2);
        aceptarbotao2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                builder.dismiss();
                crearmultipdf(false);
            }
        });
        ImageButton operacionbtn = (ImageButton) convertView.findViewById(R.id.multiumo);
        operacionbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                builder.dismiss();
                crearmultipdf(true);
            }
        });
        Button operacionbtn2 = (Button) convertView.findViewById(R.id.multiumo2);
        operacionbtn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                builder.dismiss();
                crearmultipdf(true);
            }
        });
        ImageButton cancelarbtn = (ImageButton) convertView.findViewById(R.id.cancelar);
        cancelarbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                builder.dismiss();
                subirfotoafoto();
            }
        });
        Button cancelarbtn2 = (Button) convertView.findViewById(R.id.cancelar2);
        cancelarbtn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                builder.dismiss();
                subirfotoafoto();
            }
        });
        builder.show();
    }
    /**
     * Opens the preview for one photo. grupo here is the caption text passed in, not the field of
     * the same name.
     */
    public void procesarUnBitmap(String foto, String grupo, String idfotos) {
        mostrarfoto(null,grupo,foto,idfotos);
    }
    public void mostrarfoto(View qfoto, final String info, final String foto, final String idfotochecada) {
       final android.app.AlertDialog builder = new android.app.AlertDialog.Builder(FotosUnGrupo.this).create();
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialogo_foto, null);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setView(convertView);
        builder.setCancelable(false);
        TextView tituloedialog = (TextView) convertView.findViewById(R.id.titulo);
        tituloedialog.setText(info);
        ImageView foto1 = (ImageView) convertView.findViewById(R.id.foto);
        // Builds the path inside the private "fotos" directory. mkdirs only matters the first
        // time, when the directory may not exist yet.
        File outFile = new File(foto1.getContext().getDir("fotos", Context.MODE_PRIVATE).toString());
        outFile.mkdirs();
        File fotofile = null;
        fotofile = new File(outFile, foto);
        int file_size = (int) fotofile.length();
        double tamayofoto = file_size;
        int orientation = 0;
        // Picasso turns the file by its EXIF orientation code itself, so orientation (its degrees,
        // 0 without a tag or when the file cannot be read) is not passed to it again.
        try {
            ExifInterface ei = new ExifInterface(fotofile.getAbsolutePath());
            orientation = ei.getRotationDegrees();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //Get screen width and height
        WindowManager windowManager = (WindowManager) foto1.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenwidth = size.x;
        int screenheght = size.y;
        // Picasso scales the file down to fit the screen size and keeps its aspect ratio.
        Picasso.get()
                .load(fotofile)
                .resize(screenwidth, screenheght)
                .centerInside()
                .into(foto1);
        Boolean foibemfeito = true;
        // Picasso loads in the background, so the drawable can still be null right after into().
        // In that case the file is decoded directly with subsampling as a fallback.
        if (foto1.getDrawable() == null) {
            foibemfeito = false;
        }
        if (!foibemfeito) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inSampleSize above 1 the decoder returns a bitmap smaller than the file,
                // which keeps large camera photos from filling memory. The height of 500 caps how
                // tall the view grows.
                options.inSampleSize = 3;
                foto1.setMaxHeight(500);
                bMapt = BitmapFactory.decodeFile(fotofile.getAbsolutePath(), options);
                foto1.setImageBitmap(bMapt);
            } catch (Exception e) {
            }
        }
        // Delete and replace both open confirmarcambio and differ only in the mode passed: 2
        // deletes and 1 retakes the photo. Dropping bMapt lets the fallback bitmap be collected.
        Button eliminarfotobtn = (Button) convertView.findViewById(R.id.apagarfoto);
        eliminarfotobtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                builder.dismiss();
                String msg = "Tem certeza de que quer APAGAR a foto " + info + "? \nA mudança não pode ser desfeita.";
                confirmarcambio(null,"Trocar foto: " + info,foto,msg,idfotochecada,2);
                if (bMapt != null) {
                    bMapt = null;
                }
            }
        });
        Button aceptarbotao = (Button) convertView.findViewById(R.id.aceptar);
        aceptarbotao.setText("Fechar");
        aceptarbotao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                builder.dismiss();
                if (bMapt != null) {
                    bMapt = null;
                }
                reiniciar();
            }
        });
        Button cancelarbtn = (Button) convertView.findViewById(R.id.cancelar);
        cancelarbtn.setText("Trocar Foto!");
        cancelarbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                builder.dismiss();
                String msg = "Tem certeza de que quer mudar a imagem " + info + "? \nA mudança não pode ser desfeita.";
                confirmarcambio(null,"Trocar foto: " + info,foto,msg,idfotochecada,1);
                if (bMapt != null) {
                    bMapt = null;
                }
            }
        });
        builder.show();
    }
    /**
     * The button ids and labels are swapped. The view with id aceptar is labeled "cancel" and
     * restarts the screen. The view with id cancelar confirms: mode 1 retakes the photo through
     * cambiarfoto, and any other mode deletes the row and files through eliminiarid, which then
     * restarts the screen.
     */
    public void confirmarcambio(View qconfirmar, String titulo, final String foto, String mensagem, final String idfotosindexar, final int ques) {
        final android.app.AlertDialog builder = new android.app.AlertDialog.Builder(FotosUnGrupo.this).create();
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialogo_aceptar, null);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setView(convertView);
        builder.setCancelable(false);
        TextView tituloedialog = (TextView) convertView.findViewById(R.id.titulo);
        tituloedialog.setText(titulo);
        EditText loginet = (EditText) convertView.findViewById(R.id.usuario);
        loginet.setVisibility(View.GONE);
        EditText senhaet = (EditText) convertView.findViewById(R.id.senha);
        senhaet.setVisibility(View.GONE);
        TextView mensajedialog = (TextView) convertView.findViewById(R.id.mensaje);
        mensajedialog.setText(mensagem);
        Button aceptarbotao = (Button) convertView.findViewById(R.id.aceptar);
        aceptarbotao.setText("Cancelar Operação");
        aceptarbotao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                builder.dismiss();
                reiniciar();
            }
        });
        Button cancelarbtn = (Button) convertView.findViewById(R.id.cancelar);
        cancelarbtn.setText("Aceitar, quero trocar");
        if (ques == 2) {
            cancelarbtn.setText("Aceitar, Eu quero apagar");
        }
        cancelarbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                builder.dismiss();
                if (ques == 1) {
                    // trocar
                    cambiarfoto(null,foto);
                } else {
                    //apagar
                    eliminiarid(idfotosindexar,true);
                }
            }
        });
        builder.show();
    }
    /**
     * Opens the slug menu with the slug JSON stored on the current group, which is column 2. When
     * the group id has no row, nothing opens.
     */
    public void traerslugs () {
        String teste = "SELECT * FROM grupos WHERE id = ?";
        Cursor cursore = db_grupos.rawQuery(teste, new String[]{String.valueOf(idgrupo)});
        if (!cursore.moveToFirst() == true && cursore.getCount() <= 0) {
        } else {
            mislugstring = cursore.getString(2);
            elegir_slug(null,mislugstring);
        }
    }
    /**
     * Builds a button for each document type in a JSON object of the form
     * {"id":companyId,"slugs":[{"nombre","slug","campos":[...]}, ...]}. If the text begins with a
     * quote, the first and last characters are removed and its backslashes dropped, so a quoted
     * JSON string becomes a parseable object.
     */
    public void elegir_slug(View slugs, String stsluks) {
        String slugstr1;
        if (stsluks.startsWith("\"")) {
           slugstr1 = stsluks.substring(1,stsluks.length()-1).replace("\\","");
        } else {
            slugstr1 = stsluks;
        }
        final android.app.AlertDialog builder = new android.app.AlertDialog.Builder(FotosUnGrupo.this).create();
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialgo_slugs, null);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setView(convertView);
        builder.setCancelable(false);
        TextView mensajedialog = (TextView) convertView.findViewById(R.id.mensaje);

        Button aceptarbotao = (Button) convertView.findViewById(R.id.aceptar);
        aceptarbotao.setText("Outro, Novo, Não tenho certeza");
        // The "other" button is hidden, so its listener further down cannot be reached from this
        // dialog as built.
        aceptarbotao.setVisibility(View.GONE);
        Log.e("slugs", slugstr1);
        try {
            JSONObject jobject = new JSONObject(slugstr1);
            JSONArray jsonArray = jobject.getJSONArray("slugs");
            final String fin_em_id = jobject.getString("id");
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jobject2 = jsonArray.getJSONObject(i);
                // Entries whose serialized text contains "campos":null are left out, so only types
                // with a field list become buttons.
                if (!jobject2.toString().contains("\"campos\":null")) {
                    final String slugnome = jobject2.getString("nombre");
                    final String subslug2 = jobject2.getString("slug");
                    final String slugslug2 = jobject2.getString("slug");
                    final String campossub = jobject2.getJSONArray("campos").toString();
                    final int tamanhocamposubslug = jobject2.getJSONArray("campos").length();
                    // This inner loop runs exactly once. It builds one button plus a 20-pixel
                    // spacer button under it.
                    for (int iin = 0; iin < 1; iin++) {
                        Button btn = new Button(this);
                        btn.setPadding(3, 3, 3, 3);
                        btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn.getLayoutParams();
                        params.gravity = Gravity.LEFT;
                        btn.setBackgroundColor(Color.parseColor("#95FFFFFF"));
                        // The type chosen last, whose slug equals slug_atual, is tinted so the
                        // user can see the previous choice.
                        if (slug_atual.equals(slugslug2)) {
                            btn.setBackgroundColor(Color.parseColor("#95ff9f9f"));
                        }
                        btn.setText(slugnome);

                        // The choice is saved under both "slug_actual" and "slug_atual", together
                        // with the company id from the JSON, because later steps read these keys
                        // after activity restarts.
                        btn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FotosUnGrupo.this);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("slug_nome", slugnome);
                                editor.putString("slug_actual", slugslug2);
                                editor.putString("slug_atual",slugslug2);
                                editor.putString("em_indexar",fin_em_id);
                                editor.commit();
                                builder.dismiss();
                                // campossub is the serialized array, so it is at least "[]" and
                                // this test passes. An empty field list reaches iniciarloopcampos
                                // with size 0, which saves the group and opens the camera at once.
                                int campossubslug = (campossub + "a").length();
                                if (campossubslug > 1) {
                                    String ser = "{\"campos\":" + campossub + "}";
                                    iniciarloopcampos(ser,tamanhocamposubslug,0,fin_em_id);
                                } else {
                                    sacarfoto(null,fin_em_id,true);
                                }
                            }
                        });

                        final LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.slugs_mostrar);
                        Button btn2 = new Button(this);
                        btn2.setPadding(3, 3, 3, 3);
                        btn2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
                        layout.addView(btn);
                        layout.addView(btn2);

                    }
                }

            }
        } catch (JSONException e) {
            // A JSONException whose message mentions "null at campos" is only logged. Any other
            // parse failure shows an error toast instead of a dialog with no way out.
            String st = e.toString();
            if (st.contains("null at campos")) {
                Log.e("Contains", "true");
            } else {
                Toast.makeText(FotosUnGrupo.this, "Erro, tente novamente.", Toast.LENGTH_LONG).show();
                Log.e("Contains", "false");
                return;
            }
            Log.e("JSONEERROR3", st);
        }

        aceptarbotao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FotosUnGrupo.this);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("slug_actual", "vacio");
                editor.putString("slug_nome", "vacio");
                editor.commit();
                builder.dismiss();
                sacarfoto(null,"8",false);
            }
        });
        builder.show();
    }
    /**
     * Asks for one field of the current document type per dialog. Each answer calls this method
     * again with posicao+1, so the calls chain through the fields one at a time. jsonstr has the
     * form {"campos":[{"nome","tipo","defaultValue","db"}, ...]}. When posicao reaches tamanho,
     * the group is saved and the camera opens.
     */
    public void iniciarloopcampos (final String jsonstr, final Integer tamanho, final Integer posicao, final String fin_em_id) {
        final Integer posicaonova = posicao + 1;
        // End of the fields: the group key comes from the scanned code, or from the remembered
        // same-box value, or from the document-type preference. A same-box value that fails isrg
        // is treated as a grupos id, and the name stored under that id is used when it passes
        // isrg.
        if (posicao >= tamanho) {
            String rgpode = sp.getString("rgtipodocumento","");
            Boolean mesmacai = sp.getBoolean("mesmacaixa",false);
            if (codigoescaneado) {
                rgpode = sp.getString("rgindexar","");
                salvarinfogrupo(rgpode);
            } else {
                if (mesmacai) {
                    rgpode = sp.getString("rgmesmacaixa",rgpode);
                    if (!new Gen().isrg(rgpode)) {
                        String[] temrg = idtemrg(rgpode);
                        if (Boolean.valueOf(temrg[0])) {
                            rgpode = temrg[1];
                        }
                    }
                }
                salvarinfogrupo(rgpode);
            }
            // Once the group is saved, capture starts with inicialfoto true. That takes the camera
            // path in sacarfoto whatever the scan state.
            sacarfoto(null,fin_em_id,true);
        } else {
            final Button aceptar;
            final Button operacionbtn2;
            final android.app.AlertDialog builder = new android.app.AlertDialog.Builder(FotosUnGrupo.this).create();
            LayoutInflater inflater = getLayoutInflater();
            View convertView = inflater.inflate(R.layout.dialgo_slugs, null);
            builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            builder.setView(convertView);
            builder.setCancelable(false);
            TextView mensajedialog = (TextView) convertView.findViewById(R.id.mensaje);
            aceptar = (Button) convertView.findViewById(R.id.aceptar);
            aceptar.setVisibility(View.GONE);
            final EditText procuraret = (EditText) convertView.findViewById(R.id.database);
            Button operacionbtn = (Button) convertView.findViewById(R.id.atualizar);
            operacionbtn.setVisibility(View.GONE);
            ImageButton fechar = (ImageButton) convertView.findViewById(R.id.fechardialog);
            fechar.setVisibility(View.VISIBLE);
            // The close icon drops the whole field sequence by restarting the activity. Answers
            // already saved in preferences are kept.
            fechar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    builder.dismiss();
                    reiniciar();
                }
            });
            operacionbtn2 = (Button) convertView.findViewById(R.id.aceptar2);
            operacionbtn2.setText("Aceitar");
            operacionbtn2.setVisibility(View.GONE);
            try {
                JSONObject jobject = new JSONObject(jsonstr);
                JSONArray jsonArray = jobject.getJSONArray("campos");
                // getJSONObject throws JSONException when posicao is past the array, and the catch
                // below then shows the error toast.
                final JSONObject jobject2 = jsonArray.getJSONObject(posicao);
                final String subslugjson = jobject2.getString("nome");
                String tiporespuesta = jobject2.getString("tipo");
                String tipodefault =  jobject2.getString("defaultValue");
                final String directoridata = jobject2.getString("db");
                final EditText campoedit = new EditText(FotosUnGrupo.this);

                // A "select" field splits defaultValue on commas into one button per option. For
                // example "Sim,Não" gives two buttons, and tapping "Não" saves its index "1" under
                // "tiposubslug".
                if (tiporespuesta.equals("select")) {
                    operacionbtn2.setVisibility(View.GONE);
                    List<String> items = new ArrayList<String>(Arrays.asList(tipodefault.split(",")));
                    for (int ins = 0; ins < items.size(); ins++) {
                        final String meutiposelect = items.get(ins);
                        final String posicaoselect = String.valueOf(ins);
                        Button btnselect = new Button(FotosUnGrupo.this);
                        btnselect.setPadding(3, 3, 3, 3);
                        final LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.slugs_mostrar);
                        Button btn2 = new Button(FotosUnGrupo.this);
                        btn2.setPadding(3, 3, 3, 3);
                        btn2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
                        layout.addView(btnselect);
                        layout.addView(btn2);

                        btnselect.setBackgroundColor(Color.parseColor("#95FFFFFF"));
                        btnselect.setText(meutiposelect);
                        btnselect.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // indexacaoparcial collects "name:answer. " pairs across the
                                // fields and is reset at field 0. For example field "Tipo" with
                                // choice "Sim" gives "Tipo:Sim. ". procesarfoto later stores the
                                // text with the photo.
                                String ver = sp.getString("indexacaoparcial", "");
                                if (posicao == 0) {
                                    ver = "";
                                }
                                ver = ver + subslugjson + ":" + meutiposelect + ". ";
                                edit.putString("indexacaoparcial", ver);
                                String sn = sp.getString("slug_nome", "");
                                if (!sn.contains(".")) {
                                }
                                String subslug1f = sp.getString("slug_actual", "");
                                if (posicao == 0) {
                                }
                                edit.putString("subslug",subslug1f);
                                edit.putString("slug_nome",sn);
                                edit.putString("slug_actual",subslug1f);
                                edit.putString("tiposubslug",posicaoselect);
                                edit.commit();
                                builder.dismiss();
                                iniciarloopcampos(jsonstr,tamanho,posicaonova,fin_em_id);
                            }
                        });
                    }
                    mensajedialog.setText("Escolha : " + subslugjson);
                } else {
                    // Text fields show an accept button and a button that refills the field with
                    // the last answer saved under "ultimocampo".
                    operacionbtn2.setVisibility(View.VISIBLE);
                    operacionbtn.setVisibility(View.VISIBLE);
                    operacionbtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            String ultimocampo = sp.getString("ultimocampo","");
                            campoedit.setText(ultimocampo);
                        }
                    });
                    // The server search appears only when db is not "false" and is longer than 10
                    // characters. The db value is sent to the server with the search term.
                    if ((directoridata.equals("false") || (directoridata.length() <= 10))) {
                    } else {
                        aceptar.setVisibility(View.VISIBLE);
                        aceptar.setText("DataBase");
                        procuraret.setVisibility(View.VISIBLE);
                        final LinearLayout dblayout = (LinearLayout) convertView.findViewById(R.id.mostrardatabase);
                        aceptar.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                String procuratexto = procuraret.getText().toString();
                                // Any non-empty search text starts the lookup. The dialog's views
                                // are saved in the shared fields first, because the AsyncTask
                                // callback fills them later.
                                if ((procuratexto + "a").length() > 1) {
                                    editTextatual = campoedit;
                                    procuraatual = procuraret;
                                    layoutatual = dblayout;
                                    loadingtext.setText("Porcurando a informação na database");
                                    loadingly.setVisibility(View.VISIBLE);
                                    new procurar_servidor().execute(procuratexto,directoridata);

                                }
                            }
                        });
                    }
                    // A "number" field uses the phone keypad for both the answer and the search
                    // box. A "data" field opens a date picker on tap and gets its text from
                    // updateLabel.
                    switch (tiporespuesta) {
                        case "number": campoedit.setInputType(InputType.TYPE_CLASS_PHONE);
                            procuraret.setInputType(InputType.TYPE_CLASS_PHONE);
                            break;
                            case "data": editTextatual = campoedit;
                                calendario(null);
                                break;
                    }
                    int altura = getResources().getDisplayMetrics().heightPixels;
                    float densidad = getResources().getDisplayMetrics().density;
                    float width = getResources().getDisplayMetrics().widthPixels;
                    float py = getResources().getDisplayMetrics().density;
                    // Height is the screen width in dp times 0.8, applied as pixels. For example
                    // 1080 px at density 3 gives 360 × 0.8 = 288 px.
                    campoedit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((width / py) * 0.8)));
                    campoedit.setPadding(2, 2, 2, 2);
                    campoedit.setMinimumHeight(100);
                    // When a barcode scan comes back into this dialog, the scanned "respostaloop"
                    // goes into the answer field when tipoloop is 1, or into the search box when
                    // it is 2. The flag is cleared so the value is used only once.
                    if ((loopdireto)&& (tipoloop == 1)) {
                        String rgatual = sp.getString("respostaloop","");
                        edit.putBoolean("loopdireto",false);
                        edit.commit();
                        campoedit.setText(rgatual);
                    }
                    if ((loopdireto)&& (tipoloop == 2)) {
                        String rgatual = sp.getString("respostaloop","");
                        edit.putBoolean("loopdireto",false);
                        edit.commit();
                        procuraret.setText(rgatual);
                    }
                    loopdireto = false;
                    // A long press saves the loop state ("position,size,companyId", the JSON, the
                    // target field and the scanned box) and opens the scanner. onCreate reads that
                    // state back and reopens this same field.
                    campoedit.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            String info = String.valueOf(posicao) + "," + String.valueOf(tamanho) + "," + fin_em_id;
                            edit.putBoolean("loopdireto",true);
                            edit.putString("infoloop",info);
                            edit.putInt("tipoloop",1);
                            edit.putString("ultimojsonloop",jsonstr);
                            edit.putString("caixaloop", codigoescaneado ? sp.getString("rgindexar", "") : "");
                            edit.commit();
                            BarcodeGrupos();
                            return true;
                        }
                    });
                    procuraret.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            String info = String.valueOf(posicao) + "," + String.valueOf(tamanho) + "," + fin_em_id;
                            edit.putBoolean("loopdireto",true);
                            edit.putString("infoloop",info);
                            edit.putInt("tipoloop",2);
                            edit.putString("ultimojsonloop",jsonstr);
                            edit.putString("caixaloop", codigoescaneado ? sp.getString("rgindexar", "") : "");
                            edit.commit();
                            BarcodeGrupos();
                            return true;
                        }
                    });

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) campoedit.getLayoutParams();
                    params.gravity = Gravity.LEFT;
                    final LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.slugs_mostrar);
                    layout.addView(campoedit);
                    mensajedialog.setText("Escreva : " + subslugjson);
                    operacionbtn2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Boolean escrito = true;
                            // "tiposubslug" is set to this field's index only while it is still
                            // empty. A later field does not overwrite a choice made by an earlier
                            // select field.
                            String tiposubslug = sp.getString("tiposubslug","");
                            String tiposubslug2 = tiposubslug+ "a";
                            int tiposubslug3 = tiposubslug2.length();
                            if (tiposubslug3 < 2) {
                                edit.putString("tiposubslug",String.valueOf(posicao));
                                edit.commit();
                            }
                            if (escrito) {
                                if ((campoedit.getText().toString() + "a").length() > 1) {
                                    String ver = sp.getString("indexacaoparcial", "");
                                    if (posicao == 0) {
                                        ver = "";
                                    }
                                    ver = ver + subslugjson + ":" + campoedit.getText().toString() + ". ";
                                    edit.putString("indexacaoparcial", ver);
                                    String respostacampo = campoedit.getText().toString();
                                    String sn = sp.getString("slug_nome", "");
                                    // Only the first answer is added to slug_nome, because once
                                    // the name contains a period it stays as it is. For example
                                    // "Contrato" and answer "123" give "Contrato. 123", and later
                                    // answers leave it unchanged.
                                    if (!sn.contains(".")) {
                                        sn = sn + ". " + respostacampo;
                                    }
                                    String subslug1f = sp.getString("slug_actual", "");
                                    if (subslug1f.contains("(.)")) {
                                    }
                                    String codigodocumentoagora = sp.getString("rgtipodocumento", "");
                                    // The first answer sets the document-type label to the
                                    // extended name. Later answers replace it with "slug_nome |
                                    // field - answer", for example "Contrato. 123 | Data - 01".
                                    if (posicao == 0) {
                                        edit.putString("rgtipodocumento", sn);
                                        indexdoctipo = sn;
                                        edit.putString("nomerg",campoedit.getText().toString());
                                    } else {
                                        if ((posicao > 0) || ((codigodocumentoagora + "a").length() < 2)) {
                                            indexdoctipo = sp.getString("slug_nome", "") + " | " + subslugjson + " - " + campoedit.getText().toString();
                                            edit.putString("rgtipodocumento", indexdoctipo);
                                            edit.putString("nomerg",campoedit.getText().toString());
                                        }
                                    }
                                    edit.putString("slug_nome", sn);
                                    edit.putString("slug_actual", subslug1f);
                                    edit.putString("ultimocampo",respostacampo);
                                    edit.commit();
                                    builder.dismiss();
                                    iniciarloopcampos(jsonstr,tamanho,posicaonova,fin_em_id);
                                } else {
                                    mitoast.mostrar("Campo " + subslugjson + " vazio",FotosUnGrupo.this,2,2).show();
                                }
                            }
                        }
                    });
                }
            } catch (JSONException ex) {
                Log.e("JSONEERROR", ex.toString());
                Toast.makeText(FotosUnGrupo.this, "Erro, tente novamente.", Toast.LENGTH_LONG).show();
            }
            builder.show();
        }
    }
    /**
     * Only attaches the listener: the picker opens when the user taps the field, not when the
     * method is called.
     */
    public void calendario(View v) {
        editTextatual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(FotosUnGrupo.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }
    /**
     * Formats the chosen day as day/month/four-digit year with a Brazilian Portuguese locale. It
     * replaces any text already in the field.
     */
    private void updateLabel() {

        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, new Locale("pt","BR"));

        editTextatual.setText(sdf.format(myCalendar.getTime()));
    }
    /**
     * Stores one photos row for the file the camera returned. Slug, partial index text and type
     * index come from preferences saved during field entry, and the company and slug name come
     * from fields loaded in onCreate. In continuous mode onCreate then reopens the camera.
     */
    public void procesarfoto(String foto, String idgrupo) {
        String slug = sp.getString("slug_actual", ".");
        String indexar = sp.getString("indexacaoparcial", "");
        String tiposubslug = sp.getString("tiposubslug", "");
        ContentValues values = new ContentValues();
        values.put("idgrupo", new Gen().escapestring(idgrupo));
        values.put("foto",  new Gen().escapestring(foto));
        values.put("subslug",slug);
        values.put("tiposubslug",tiposubslug);
        values.put("slugnome",slug_nome);
        values.put("em_id",em_id);
        values.put("indexar",indexar);
        // A replaced photo (cambiarfoto) comes back under the name its row already has.
        Cursor mesmafoto = db_fotosindexar.rawQuery("SELECT id FROM fotosindexar WHERE foto = ?", new String[]{new Gen().escapestring(foto)});
        if (mesmafoto.getCount() == 0) {
            db_fotosindexar.insert("fotosindexar", null, values);
        }
    }
    /**
     * Finds or creates the grupos row named by the escaped rg and saves its id and name as the
     * current group in preferences. A new row is inserted only when the name is not there and
     * same-box mode is off.
     */
    public void salvarinfogrupo(String rg) {
        String escapadorg = new Gen().escapestring(rg);
        Log.e("String", ">"+escapadorg+"<");
        String idg = "";
        String teste = "SELECT * FROM grupos WHERE nomegrupo = ? LIMIT 1";
        Cursor cursore = db_grupos.rawQuery(teste, new String[]{String.valueOf(escapadorg)});
        Boolean mesmacaixam = sp.getBoolean("mesmacaixa",false);
        if (!cursore.moveToFirst() == true && cursore.getCount() == 0 && !mesmacaixam) {
            // si no tiene registros guardamos
            ContentValues values = new ContentValues();
            values.put("nomegrupo", new Gen().escapestring(escapadorg));
            values.put("slugs", slug_guardado);
            values.put("em_id", em_id);
            values.put("eumrg", esunrg ? 1 : 2);
            db_grupos.insert("grupos", null, values);
            // The new id is read back as the highest id in the table, which assumes no other
            // insert into grupos happens between the two statements.
            String sql = "SELECT id FROM grupos WHERE id>'0' order by id DESC limit 1";
            Cursor cur = db_grupos.rawQuery(sql, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    idg = cur.getString(0);
                    edit.putBoolean("procesarqr",false);
                    edit.putString("ultimogrupo",idg);
                    edit.putString("idgrupo",idg);
                    edit.putString("grupo",escapadorg);
                    edit.commit();
                }
            }
        } else {
            edit.putBoolean("procesarqr",false);
            // When the row exists, or same-box mode suppressed the insert, the id is looked up by
            // name. It is "" when no row has that name.
            idg = idgrupo(escapadorg);
            edit.putString("ultimogrupo",idg);
            edit.putString("idgrupo",idg);
            edit.putString("grupo",escapadorg);
            edit.commit();
        }
        String codigo = "IDgrupo = " + idg + " | grupo: " + escapadorg;
    }
    /**
     * Uploads one photo per call: the newest row of the group, by highest id. Passing true deletes
     * that row and its files instead. With no rows left it shows the final dialog. Exceptions
     * thrown in the body are caught and dropped.
     */
    public void subircaja(View quevevirsubida, Boolean ulttimoenviado) {
        // Same-box mode ends as soon as an upload starts, so the next capture asks for a box
        // again.
        edit.putBoolean("mesmacaixa",false);
        edit.commit();
        numerosubido = 0;
        String teste = "SELECT * FROM fotosindexar WHERE idgrupo = ? ORDER BY id DESC LIMIT 1";
        Cursor cursore = db_fotosindexar.rawQuery(teste, new String[]{String.valueOf(idgrupo)});
        totalcursor = cursore.getCount();
        procesando = true;
        try {
            if (!cursore.moveToFirst() == true && cursore.getCount() <= 0) {
                apagarcaixa(null);
            } else {
                String idfotos = String.valueOf(cursore.getInt(0));
                if (ulttimoenviado) {
                    eliminiarid(idfotos, true);
                } else {
                    String foto = cursore.getString(2);
                    String pdfnombre = cursore.getString(6);
                    // A stored PDF name counts only when the name plus "a" is longer than 10
                    // characters. A null column becomes "nulla", which has length 5 and is
                    // skipped. An old non-empty PDF file is deleted and its column cleared before
                    // a new one is built.
                    if ((pdfnombre+"a").length() > 10) {
                        File outFile = new File(getDir("fotos", Context.MODE_PRIVATE).toString());
                        outFile.mkdirs();
                        File fotophoto = new File(outFile, pdfnombre);
                        // Size is in megabytes, but the test is only greater than zero, so any
                        // file of one byte or more counts.
                        double tamayopdf = (double) (int) fotophoto.length() / 1048576;
                        if ((tamayopdf > 0)) {
                            fotophoto.delete();
                            ContentValues values = new ContentValues();
                            values.put("pdf", "");
                            db_fotosindexar.update("fotosindexar", values, "id = ?", new String[]{String.valueOf(idfotos)});
                        }
                    }
                    Gen gen = new Gen();
                    // The PDF name comes from Gen().pdf, and PDFindex.pdf_url builds the file from
                    // the photo and returns the name that is stored.
                    pdfnombre = gen.pdf(foto, idempresa_rg, us_id, grupo,false,"");
                    PDFindex crearpdf = new PDFindex();
                    pdfnombre = crearpdf.pdf_url(foto, pdfnombre, FotosUnGrupo.this, "fotos");
                    ContentValues values = new ContentValues();
                    values.put("pdf", pdfnombre);
                    db_fotosindexar.update("fotosindexar", values, "id = ?", new String[]{String.valueOf(idfotos)});
                    File outFilel = new File(getDir("fotos", Context.MODE_PRIVATE).toString());
                    outFilel.mkdirs();
                    File fotofilel = null;
                    fotofilel = new File(outFilel, pdfnombre);
                    int file_sizel = (int) fotofilel.length();
                    double tamayopdf = (double) file_sizel / 1048576;
                    // The upload starts only when the new PDF exists with a non-zero length.
                    // Otherwise the run fails as a failed upload does, and the row stays.
                    if ((tamayopdf > 0)) {
                        new subir_arquivo().execute(pdfnombre, String.valueOf(1), foto);
                        loadingly.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(FotosUnGrupo.this, "Falha ao transferir alguns arquivos. Por favor tente novamente.", Toast.LENGTH_LONG).show();
                        loadingly.setVisibility(View.GONE);
                        procesando = false;
                        volver();
                    }
                }
            }
        } catch (Exception e) {}
    }
    /**
     * Shown when the group has no rows left. "Finalizar" deletes the group and leaves. "Tirar mais
     * fotos" only closes the dialog and stays on this screen.
     */
    public void apagarcaixa (View vamosapagar) {
        loadingly.setVisibility(View.GONE);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FotosUnGrupo.this);
        SharedPreferences.Editor editor = sp.edit();
        Boolean indexarsemcaixam = sp.getBoolean("semcaixa", false);
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(FotosUnGrupo.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(FotosUnGrupo.this);
        }
        builder.setTitle("Não tem mais documentos")
                .setMessage("Todos os arquivos foram carregado.\nO que você deseja fazer agora?")
                .setPositiveButton("Finalizar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        apagartodo();
                    }
                })
                .setNegativeButton("Tirar mais fotos", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    /**
     * Resets the saved upload counters, deletes the grupos row for the current id, confirms with a
     * toast and leaves through volver.
     */
    public void apagartodo() {
        edit.putInt("totalindexar",totalaindexar);
        edit.putInt("posicaofotoindexar",0);
        edit.commit();
        String statement = "id = ?";
        db_grupos.delete("grupos", statement, new String[]{String.valueOf(idgrupo)});
        mitoast.mostrar("Arquivos carregados com sucesso",this,2,1).show();
        volver();
    }
    /**
     * Finds a photos row by its photo file name, or by its PDF name when foipeidf is true. With
     * ver false the row is sent to the server for registration. With ver true the registration
     * succeeded, so the position advances, the row and files are deleted and the next upload
     * starts.
     */
    public void indexarumpdf(String quequero, Boolean foipeidf, final Boolean ver) {
        String tipo = "foto";
        if (foipeidf) {
            tipo = "pdf";
        }
        String teste = "SELECT * FROM fotosindexar WHERE "+ tipo + " = ? LIMIT 1";
        Cursor cursore = db_fotosindexar.rawQuery(teste, new String[]{String.valueOf(quequero)});
        totalcursor = cursore.getCount();
        procesando = true;
        try {
            if (!cursore.moveToFirst() == true && cursore.getCount() <= 0) {

            } else {
                String idfotos = String.valueOf(cursore.getInt(0));
                String foto = cursore.getString(2);
                String subslug = cursore.getString(3);
                String em_id = cursore.getString(5);
                String pdf1 = cursore.getString(6);
                String indexar1 = cursore.getString(7);
                indexar1 = new Gen().escapestring(indexar1);
                String mensaje = "Id " + idfotos + " Foto: " + foto + " PDF " + pdf1 + " \nIndexar " + indexar1 + "\nSlug: " + subslug;
                // pdfs holds one element padded with spaces, so its list text is "[ name ]": for
                // example "abc.pdf" becomes "[ abc.pdf ]". This text is sent as the file name.
                pdfs.clear();
                pdfs.add(" " + pdf1 + " ");
                String arquivos = String.valueOf(pdfs);
                if (ver) {
                    posicaofotosindexar++;
                    edit.putInt("posicaofotoindexar",posicaofotosindexar);
                    edit.commit();
                    eliminiarid(idfotos,false);
                    subircaja(null,false);
                } else {
                    new escribir_servidor().execute(arquivos, subslug, em_id,us_id,grupo,indexar1,foto);
                }
            }
        } catch (Exception e) {}
    }
    /**
     * Expects {"exito":bool,"resposta":...}. When the text contains "[[", resposta is an array of
     * one-element arrays, and each becomes a button whose text loses the [" and "] around it.
     * Otherwise the single answer is put in the field. Either way the user's earlier text stays
     * below the result.
     */
    public void procesarresultadospesquisa(String result) {
        String respuestafinal;
        String infosalva = editTextatual.getText().toString();
        try {
            JSONObject jobject;
            jobject = new JSONObject(result);
            Boolean existeexito = jobject.getBoolean("exito");
            if (existeexito) {
                procuraatual.setText("");
                if (result.contains("[[")) {
                    JSONArray jsonArray = jobject.getJSONArray("resposta");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String nomerg = jsonArray.getString(i);
                        nomerg = nomerg.replace("[\"", "");
                        final String finalnomerg = nomerg.replace("\"]", "");
                        Button btn = new Button(this);
                        btn.setPadding(3,3,3,3);
                        layoutatual.setVisibility(View.VISIBLE);
                        Button btn2 = new Button(this);
                        btn2.setPadding(3,3,3,3);
                        btn2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
                        final LinearLayout layoutb = layoutatual;
                        layoutb.addView(btn);
                        layoutb.addView(btn2);
                        btn.setBackgroundColor(Color.parseColor("#95FFFFFF"));
                        btn.setText(finalnomerg);
                        btn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                editTextatual.setText(finalnomerg + "\n" + infosalva);
                                layoutatual.setVisibility(View.GONE);
                                layoutatual.removeAllViews();
                            }
                        });
                    }
                } else {
                    respuestafinal = jobject.getString("resposta");
                    editTextatual.setText(respuestafinal + "\n" + infosalva);
                }
            } else {
                // No results: the field gets back the text it had before the search.
                mitoast.mostrar("Sem resposta na procura",FotosUnGrupo.this,2,2).show();
                editTextatual.setText(infosalva);
                // tem nenhum resultado para esta procura
            }
        } catch (JSONException e) {}
    }
    /**
     * Deletes the PDF file when the name plus "a" is longer than 7 characters, which skips a null
     * column ("nulla"). It also deletes the photo file and the row. When quevalor is true, the
     * activity restarts for each matching row, which happens at most once because of LIMIT 1.
     */
    public void eliminiarid(String qual, Boolean quevalor) {
        String teste = "SELECT * FROM fotosindexar WHERE id = ? LIMIT 1";
        Cursor cursore = db_fotosindexar.rawQuery(teste, new String[]{String.valueOf(qual)});
        try {
            while (cursore.moveToNext()) {
                String foto = cursore.getString(2);
                String pdf = cursore.getString(6);
                File file = getApplicationContext().getDir("fotos", Context.MODE_PRIVATE);
                File fotophoto = new File(file, foto);
                if ((pdf+"a").length() > 7) {
                    File pdffile = new File(file, pdf);
                    if (pdffile.exists()) {
                        pdffile.delete();
                    }
                }
                if (fotophoto.exists()) {
                    fotophoto.delete();
                }
                String statement = "id = ?";
                db_fotosindexar.delete("fotosindexar", statement, new String[]{String.valueOf(qual)});
                if (quevalor) {
                    reiniciar();
                }
            }
        } catch (UnknownError e) {
        }
    }
    /**
     * Formats every photos row and the current group row into local strings. The labels show the
     * column order the rest of the class reads: photos columns are id, idgrupo, foto, subslug,
     * slugnome, em_id, pdf, indexar.
     */
    public void mostrarteste () {
        String teste2 = "SELECT * FROM fotosindexar WHERE id>'0'";
        final Cursor cursore2 = db_fotosindexar.rawQuery(teste2, null);
        try {
            while (cursore2.moveToNext()) {
                String resp = "ID: " + cursore2.getString(0) + "_" +
                        "\nIDGRUPO: " + cursore2.getString(1) + "_ " +
                        "\nFoto: " + cursore2.getString(2) + "_" +
                        "\nSLug: " + cursore2.getString(3) +
                        "\nSLugNome: " + cursore2.getString(4) +
                        "\nem_id: " + cursore2.getString(5) +
                        "\npdf: " + cursore2.getString(6) +
                        "\nindexar: " + cursore2.getString(7);
            }
        } catch (Exception e) {
        }
        String teste = "SELECT * FROM grupos WHERE id = ?";
        final Cursor cursore = db_grupos.rawQuery(teste, new String[]{String.valueOf(idgrupo)});
        try {
            while (cursore2.moveToNext()) {
                String resp = "ID: " + cursore.getString(0) + "_" +
                        "\nnomegrupo: " + cursore.getString(1) + "_ " +
                        "\nslugs: " + cursore.getString(2) + "_" +
                        "\nem_id: " + cursore.getString(3) +
                        "\nnomeslug: " + cursore.getString(4);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Empty click target that lets the loading overlay take taps without acting on them.
     */
    public void nada(View vnada) {

    }
    /**
     * Returns the id of the first group with this exact name, or "" when there is none.
     */
    public String idgrupo(String dialogo) {
        String idgrupos1 = "";
        String sql = "SELECT id FROM grupos WHERE nomegrupo = ? LIMIT 1";
        Cursor cur = db_grupos.rawQuery(sql, new String[]{String.valueOf(dialogo)});
        if (cur != null) {
            if (cur.moveToFirst()) {
                idgrupos1 = cur.getString(0);
            }
        }
        return idgrupos1;
    }
    /**
     * Reverse of idgrupo: returns the stored name for a group id, or "" when there is none.
     */
    public String nomegrupo(String dialogo) {
        String nomeggrupo = "";
        String sql = "SELECT nomegrupo FROM grupos WHERE id = ? LIMIT 1";
        Cursor cur = db_grupos.rawQuery(sql, new String[]{String.valueOf(dialogo)});
        if (cur != null) {
            if (cur.moveToFirst()) {
                nomeggrupo = cur.getString(0);
            }
        }
        return nomeggrupo;
    }
    /**
     * Adds one list entry per group, with the name from column 1 and column 4 as the second value.
     * When the table has no groups at all, every file in the private photo directory is deleted.
     */
    private void prepareMovieDatagrupos() {
        String teste = "SELECT * FROM grupos";
        Cursor cursore = db_grupos.rawQuery(teste, null);
        Integer totalgrupos = 0;
        String nomegrupo = "";
        String idgrupomuitos;
        String idgrupo1;
        try {
            while (cursore.moveToNext()) {
                totalgrupos++;
                idgrupomuitos = "";
                idgrupo1 = "";
                nomegrupo = cursore.getString(1);
                idgrupo1 = cursore.getString(4);
                idgrupomuitos = String.valueOf(cursore.getString(5));
                FotosConfig movie = new FotosConfig(nomegrupo, idgrupo1, "", "");
                fotosConfigList.add(movie);
            }
        } finally {
            if (totalgrupos < 1) {
                meusarquivos(true);
            }
        }
        mAdapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }
    /**
     * With excluir true, deletes every file directly inside the private "fotos" directory, keeping
     * only the name after the last slash for each one. With false it only lists them.
     */
    public void meusarquivos (Boolean excluir) {
        File outFile = new File(getDir("fotos", Context.MODE_PRIVATE).toString());
        ArrayList<File> files = new ArrayList<>();
        File[] arquivos = outFile.listFiles();
        List<File> files1 = Arrays.asList(arquivos);
        files.addAll(files1);
        if (excluir) {
            for (int i = 0; i < files.size(); i++) {
                String path = files.get(i).toString();
                String nombrearchivo = path.substring(path.lastIndexOf("/") + 1).trim();
                File fotofile = new File(outFile, nombrearchivo);
                if (fotofile.exists()) {
                    fotofile.delete();
                }
            }
        }
    }
    /**
     * Lists the group's photos newest first. Each label is "Foto N" plus the stored index text, so
     * with three rows the newest is "Foto 1". The title then becomes the group name and "Fotos:
     * 3".
     */
    private void prepareMovieDataUmGrupo() {
        String teste = "SELECT * FROM fotosindexar WHERE idgrupo = ? ORDER BY id DESC";
        Cursor cursore = db_fotosindexar.rawQuery(teste, new String[]{String.valueOf(idgrupo)});
        String tamanho = "";
        Integer contagem = 0;
        try {
            while (cursore.moveToNext()) {
                String foto = cursore.getString(2);
                String idfotos = cursore.getString(0);
                contagem++;
                tamanho = "Foto " + String.valueOf(contagem) + " \n" + cursore.getString(7);
                FotosConfig movie = new FotosConfig(grupo, tamanho, idfotos, foto);
                fotosConfigList.add(movie);
                Log.e("infofoto", cursore.getString(7) + "_>" + cursore.getString(8) + "<_" + "\nsubslug: " + cursore.getString(3));
            }
        } finally {
            if (umgrupo) {
                String tituloe = grupo + "\nFotos: " + String.valueOf(contagem);
                titulo.setText(tituloe);
            } else {
                titulo.setText("Fotos Tiradas");
            }
            loadingly.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }
    /**
     * Builds one button per company from the "empresas" preference, a JSON array of
     * {"text","value"}. A tap saves the name and id and then fetches that company's document types
     * from the server.
     */
    public void elegir_empresa(View paraelegirempresa) {
        final android.app.AlertDialog builder = new android.app.AlertDialog.Builder(FotosUnGrupo.this).create();
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialgo_slugs, null);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setView(convertView);
        builder.setCancelable(false);
        // This findViewById runs on the activity, so the screen title changes, not a view inside
        // the dialog.
        TextView tituloloja = (TextView) findViewById(R.id.titulo);
        tituloloja.setText("Escolha a Empresa");
        TextView mensajedialog = (TextView) convertView.findViewById(R.id.mensaje);
        Button aceptarbotao = (Button) convertView.findViewById(R.id.aceptar);
        aceptarbotao.setText("Outro, Novo, Não tenho certeza");
        final RelativeLayout loadingdialog = (RelativeLayout) convertView.findViewById(R.id.loadinglayout);
        aceptarbotao.setVisibility(View.GONE);
        final String empresas = sp.getString("empresas","");
        try {
            JSONArray jsonempresas = new JSONArray(empresas);
            for (int ie = 0 ; ie < jsonempresas.length(); ie++) {
                JSONObject jobjectempresa = jsonempresas.getJSONObject(ie);
                final String nomeempresa = jobjectempresa.getString("text");
                final String idempresa = jobjectempresa.getString("value");
                for (int iin = 0; iin < 1; iin++) {
                    Button btn = new Button(FotosUnGrupo.this);
                    btn.setPadding(3, 3, 3, 3);
                    btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn.getLayoutParams();
                    params.gravity = Gravity.LEFT;
                    btn.setBackgroundColor(Color.parseColor("#95FFFFFF"));
                    btn.setText(nomeempresa);
                    btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FotosUnGrupo.this);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("empresaatual",nomeempresa);
                            editor.putString("em_indexar",idempresa);
                            editor.commit();
                            builder.dismiss();
                            loadingly.setVisibility(View.VISIBLE);
                            loadingdialog.setVisibility(View.VISIBLE);
                            new trazer_documentosempresa().execute(idempresa);
                        }
                    });
                    final LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.slugs_mostrar);
                    Button btn2 = new Button(FotosUnGrupo.this);
                    btn2.setPadding(3, 3, 3, 3);
                    btn2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
                    layout.addView(btn);
                    layout.addView(btn2);
                }
                // The main overlay is hidden after the last company button is added. With an empty
                // array the loop body never runs, so it stays visible.
                if (ie == (jsonempresas.length() - 1)) {
                    loadingly.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            String st = e.toString();
            Log.e("ERRORJSON", st);
            if (st.contains("null at campos")) {
                Log.e("Contains", "true");
            } else {
                Toast.makeText(FotosUnGrupo.this, "Erro, tente novamente.", Toast.LENGTH_LONG).show();
                Log.e("Contains", "false");
            }

            Log.e("JSONEERROR4", st);
        }
        aceptarbotao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FotosUnGrupo.this);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("slug_actual", "vacio");
                editor.putString("slug_nome", "vacio");
                editor.commit();
                builder.dismiss();
                sacarfoto(null,"8",false);
            }
        });
        builder.show();
    }
    /**
     * Returns qt characters drawn with SecureRandom from 26 lowercase letters and 10 digits. For
     * example qt 5 gives 36^5 = 60,466,176 possible strings.
     */
    public String randomstring(int qt) {
        char[] sua = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        SecureRandom ramdom = new SecureRandom();
        for (int i = 0; i < qt; i++) {
            char c = sua[ramdom.nextInt(sua.length)];
            sb.append(c);
        }
        String output = sb.toString();
        return output;
    }
    /**
     * "seguir" 8 is saved before any path is taken. Both paths finish this activity.
     */
    public void sacarfoto(View quesacarfoto,String fin_em_id, Boolean inicialfoto) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FotosUnGrupo.this);
        SharedPreferences.Editor editor = sp.edit();
        int ir = 8;
        editor.putInt("seguir", ir);
            editor.putBoolean("procesarrg",false);
            editor.putBoolean("candidatos",false);
            editor.commit();
            // The camera path is taken after a scan or on an explicit first photo. The box key
            // comes from "qr", falls back to Gen().mes() when empty, and, in no-box mode, to
            // "nomerg" when the key fails isrg.
            if ((codigoescaneado) || (inicialfoto)) {
                String rgpasar = sp.getString("qr", "");
                if (rgpasar.length() < 1) {
                    rgpasar = new Gen().mes();
                }
                Boolean eumrg = new Gen().isrg(rgpasar);
                if (indexarsemcaixa) {
                    if (!eumrg) {
                        rgpasar = sp.getString("nomerg", "");
                    }
                }
                // The random name is replaced right away by Gen().foto, so the file name saved
                // under "foto" always comes from that call.
                String fotofile = randomstring(5) + ".jpg";
                fotofile = new Gen().foto(fin_em_id, us_id, rgpasar, false);
                editor.putString("rg", rgpasar);
                editor.putString("foto", fotofile);
                editor.putString("info", "Adicionar foto à caixa " + rgpasar);
                editor.putInt("seguir", ir);
                editor.putBoolean("procesarqr", false);
                // Turning on continuous mode makes every return to this screen reopen the camera,
                // until volver or cambiarfoto clears it.
                editor.putBoolean("fotocontinua", true);
                editor.commit();
                camara();
            } else {
                editor.putInt("seguir", ir);
                editor.putBoolean("procesarrg",false);
                editor.commit();
                // Without a scan or a first photo, the user is sent to the scanner to identify a
                // box before any capture.
                Intent intent = new Intent(FotosUnGrupo.this, Barcode.class);
                finish();
                startActivity(intent);
            }
    }
    /**
     * Sends the camera the existing file name with "cambiarfoto" set, and turns continuous mode
     * off so only this one photo is retaken.
     */
    public void cambiarfoto(View vcabirarfoto, String fotomudar) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("rg", grupo);
        editor.putString("foto", fotomudar);
        editor.putString("info", "Trocar foto na caixa " + grupo);
        editor.putInt("seguir", 8);
        editor.putBoolean("fotocontinua", false);
        editor.putBoolean("cambiarfoto", true);
        editor.commit();
        camara();
}
    /**
     * From Lollipop on, Camara2 is used, and Camara1 on older versions. This activity finishes
     * before starting the camera, so coming back recreates it and runs onCreate again.
     */
    public void camara () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(FotosUnGrupo.this, Camara2.class);
            finish();
            startActivity(intent);
        } else {
            Intent intent = new Intent(FotosUnGrupo.this, Camara1.class);
            finish();
            startActivity(intent);
        }
    }
    /**
     * Back always goes through volver: from one group to the group list, and from the list to the
     * home screen.
     */
    @Override
    public void onBackPressed() {
        volver();
    }
    public void eliminiarid2(String qual, Boolean quevalor) {
    }
    /**
     * Returns cmd unchanged.
     */
    public static String escapeShell(String cmd) {
        return cmd;
    }
    /**
     * Returns the subslug, column 3, of the group's first photos row, or "" when the group has no
     * photos.
     */
    public String trazerslugatual () {
        String slugactual = "";
        String teste = "SELECT * FROM fotosindexar WHERE idgrupo = ?";
        Cursor cursore = db_fotosindexar.rawQuery(teste, new String[]{String.valueOf(idgrupo)});
        if (!cursore.moveToFirst() == true && cursore.getCount() <= 0) {
            slugactual = "";
        } else {
            slugactual = cursore.getString(3);
        }
        return slugactual;
    }
    /**
     * Stores the chosen group id and single-group mode, then restarts this activity so onCreate
     * loads that group.
     */
    public void vermipropuesta(String idgrupo1) {
        edit.putString("idgrupo",idgrupo1);
        edit.putBoolean("umgrupo",true);
        edit.commit();
        Intent intent = new Intent(FotosUnGrupo.this, FotosUnGrupo.class);
        finish();
        startActivity(intent);
    }
    /**
     * Saves the box, user, company, slug and split choice for the PDF screen, and clears the
     * capture keys so that screen does not start a camera round. grupo may be a name or a group
     * id: when it fails isrg, its stored name is tried, and an empty string is sent when neither
     * passes.
     */
    public void crearmultipdf (Boolean separarcadapagina) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        String slugfoto = trazerslugatual();
        editor.putString("rgmulti",grupo);
        editor.putString("usuariomulti", us_id);
        editor.putString("empresamulti", em_id);
        editor.putString("slugmulti", slugfoto);
        editor.putBoolean("separarmulti", separarcadapagina);
        editor.putBoolean("desdegrupos", true);
        Boolean eumrg = new Gen().isrg(grupo);
        String rgusar = grupo;
        if (!eumrg) {
            rgusar = nomegrupo(grupo);
            eumrg = new Gen().isrg(rgusar);
        }
        if (!eumrg) {
            rgusar = "";
        }
        editor.putBoolean("eumrgindexar",eumrg);
        editor.putString("rgindexarstr",rgusar);
        editor.putString("rg", "");
        editor.putString("foto", "");
        editor.putString("info", "");
        editor.putInt("seguir", 0);
        editor.putBoolean("fotocontinua", false);
        editor.putBoolean("cambiarfoto", false);
        editor.commit();
        Intent intent = new Intent(FotosUnGrupo.this, CriarUmPdfGrupos.class);
        finish();
        startActivity(intent);
    }
    /**
     * In single-group mode, this clears the mode and restarts into the list. In list mode, it
     * clears the capture and candidate keys so Inicio opens with no pending photo, then leaves.
     */
    public void volver () {
        if (umgrupo) {
            edit.putString("rg", grupo);
            edit.putBoolean("umgrupo",false);
            edit.commit();
            Intent intent = new Intent(FotosUnGrupo.this, FotosUnGrupo.class);
            finish();
            startActivity(intent);
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("rg", "");
            editor.putString("foto", "");
            editor.putString("info", "");
            editor.putInt("seguir", 0);
            editor.putBoolean("fotocontinua", false);
            editor.putBoolean("cambiarfoto", false);
            editor.putBoolean("candidatos", false);
            editor.commit();
            Intent intent = new Intent(FotosUnGrupo.this, Inicio.class);
            finish();
            startActivity(intent);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        db_fotosindexar.close();
        db_grupos.close();
    }
    /**
     * Sends the search term and the field's db value to the server's operations endpoint with a
     * 30-second limit. The response text goes to procesarresultadospesquisa on the UI thread.
     */
    private class procurar_servidor extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... dialogo) {
            String procurado = dialogo[0];
            String directorio = dialogo[1];
            String servidor = new Gen().servidor() + "/acoes/acoes_operacoes.php";
            String resp = new httpHandler().post(servidor, "action","procurarcelular",
                    "procurado", procurado,
                    "info", directorio,
                    "d","",
                    "e", "",
                    "f", "",
                    "g", "",
                    "a", "", 30000);
            return new String[]{resp,procurado};
        }
        @Override
        protected void onPostExecute(String[] result) {
            loadingly.setVisibility(View.GONE);
            procesarresultadospesquisa(result[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            loadingtext.setText("Porcurando a informação na database");
            loadingly.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Registers one uploaded PDF with the server. The arguments in order are the list-style file
     * name, subslug, company id, user id, group, index text and photo name, and the photo name
     * comes back in the result.
     */
    private class escribir_servidor extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... dialogo) {
            String comprimind = "Arq " + dialogo[0] + "_" + dialogo[1] + "_" + dialogo[3] + "_"+ dialogo[2] + "_" + dialogo[4] + "_" + dialogo[5];
            String filet = dialogo[0];
            // A file name that begins with "[ _" or "[_" resets the counters to 0 indexed of 1 to
            // be indexed.
            if ((filet.startsWith("[ _") || (filet.startsWith("[_")))) {
                indexados = 0;
                totalaindexar = 1;
                filet.replaceFirst(" ", "  ");
            }
            String slug = dialogo[1];
            if (slug.contains("(.)")) {
                slug = slug.split("\\(\\.\\)")[0];
            }
            String livro = dialogo[5];
            // The index text is sent as "livro" with the user's "us_filtro" preference added after
            // a space.
            livro = livro + " " + sp.getString("us_filtro","");
            String rg = dialogo[4];
            String servidor = FotosUnGrupo.this.servidor + "/acoes/mobile_upload_caixa.php";
            String tabeladocumentos = FotosUnGrupo.this.sp.getString("tabelacandidatos","");
            // The address set two lines earlier is replaced, so the request always goes to
            // acoes_operacoes.php.
            servidor = FotosUnGrupo.this.servidor + "/acoes/acoes_operacoes.php";
            String teste = "Servidor: " + servidor + " - Tabela: " + tabeladocumentos;
            // Same resolution as crearmultipdf: use grupo if it passes isrg, or else the name
            // stored under grupo as an id. The rg argument is replaced only when one of them
            // passes.
            Boolean eumrg = new Gen().isrg(grupo);
            String rgaenviar = grupo;
            if (!eumrg) {
                rgaenviar = nomegrupo(grupo);
                eumrg = new Gen().isrg(rgaenviar);
            }
            if (!eumrg) {
                rgaenviar = "";
            }
            if (eumrg) {
                rg = rgaenviar;
            }
            String ests = "id_usuario" + "\n" + dialogo[3] + "\n" +
                    "id_empresa" + "\n" + dialogo[2] + "\n" +
                    "nome_archivo" + "\n" + filet + "\n" +
                    "rg" + "\n" + rg + "\n" +
                    "slug" + "\n" + slug + "\n" +
                    "livro" + "\n" + livro + "\n" +
                    "tabela" + "\n" + tabeladocumentos + "\n" +
                    "action" + "\n" + "idexar_direto";
            String resp = new httpHandler().postnovo(servidor,
                    "id_usuario", dialogo[3],
                    "id_empresa", dialogo[2],
                    "nome_archivo", filet,
                    "rg", rg,
                    "slug", slug,
                    "livro", livro,
                    "tabela", tabeladocumentos,
                    "action", "idexar_direto",
                    30000);
            // After whitespace is removed, any reply other than one digit is mapped to "2", a
            // failure. For example " 1\n" becomes "1" and continues, and "ok" or "" becomes "2".
            String respo = resp.replaceAll("\\s", "");
            if (!respo.matches("\\d")) {
                return new String[]{"2",dialogo[6]};
            } else {
                return new String[]{respo,dialogo[6]};
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            loadingly.setVisibility(View.GONE);
            // "1" deletes the registered row and starts the next upload. "3" ends quietly. Any
            // other value shows a failure toast. Both of the last two leave through volver and
            // keep the remaining rows for a later attempt.
            int respondeu = Integer.valueOf(result[0]);
            switch (respondeu) {
                case 1:
                    indexados++;
                    indexarumpdf(result[1],false,true);
                    break;
                case 3: procesando = false;
                    volver();
                    break;
                default: Log.e("Post INDEXAR",result[0] +"__>>>" + result[1] +"<<<");
                    Toast.makeText(FotosUnGrupo.this, "Falha ao transferir alguns arquivos. Por favor tente novamente.", Toast.LENGTH_LONG).show();
                    procesando = false;
                    volver();
                    break;
            }
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            loadingtext.setText("Indexando as imagens no sistema");
            loadingly.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Fetches the chosen company's document types with a 30-second limit. They are saved as
     * "documentosdousuario", which onCreate reads as slug_guardado for the slug menu, and the
     * activity then restarts.
     */
    private class trazer_documentosempresa extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... dialogo) {
            String emid = dialogo[0];
            String servidor = new Gen().servidor() + "/acoes/acoes_operacoes.php";
            String resp = new httpHandler().post(servidor, "action","documentosdaempresa",
                    "em_id", emid,
                    "us_id",us_id,
                    "d","",
                    "e", "",
                    "f", "",
                    "g", "",
                    "a", "", 30000);
            return new String[]{resp,emid};
        }
        @Override
        protected void onPostExecute(String[] result) {
            loadingly.setVisibility(View.GONE);
            gigatoast.mostrar("Documentos da empresa importados, agora pode tirar as fotos", FotosUnGrupo.this, 2, 1).show();
            edit.putString("documentosdousuario", result[0]);
            edit.putBoolean("outraempresa", true);
            edit.commit();
            reiniciar();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            loadingtext.setText("Porcurando a informação na database");
            loadingly.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Uploads one PDF from the private directory to the cloud upload endpoint through
     * SubirRetrofil, which returns 1 on success. The photo name passes through so the matching row
     * can be registered next.
     */
    private class subir_arquivo extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... dialogo) {
            String comprimir = dialogo[0];
            String reg = grupo;
            File arquivo;
            Double file_sizec;
            // The second argument is only used as the progress value. The progress text itself
            // comes from the activity's counters.
            publishProgress(Integer.valueOf(dialogo[1]));
            File outFilec = new File(getDir("fotos", Context.MODE_PRIVATE).toString());
            outFilec.mkdirs();
            arquivo = new File(outFilec, comprimir);
            file_sizec = Double.valueOf((int) arquivo.length());
            Integer retornou = new SubirRetrofil().subido(reg, comprimir, FotosUnGrupo.this, "fotos", "/melrolin/acoes/upload_cargasmoviles_cloud.php");
            return new String[]{String.valueOf(retornou), dialogo[2]};
        }
        @Override
        protected void onPostExecute(String[] result) {
            Boolean falso = false;
            String respuesta = result[0];
            // On success the row is sent for registration. On any other result the chain stops and
            // returns through volver, keeping the row.
            if (respuesta.equals("1")) {
                numerosubido++;
                indexarumpdf(result[1],falso,falso);
            } else {
                loadingly.setVisibility(View.GONE);
                procesando = false;
                volver();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // A position of 0 is shown as 1. With three photos the text reads "1 of 3", then "2 of
            // 3" and "3 of 3", because each successful registration adds one to the position
            // before the next upload.
            if (posicaofotosindexar == 0) {
                posicaofotosindexar = 1;
            }
            String numento = "Carregando arquivo " + posicaofotosindexar + " de um total de " + totalfotosindexar + " arquivos.";
            loadingtext.setText(numento);
            loadingly.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads this screen in its current mode by finishing and starting itself, after clearing
     * "candidatos".
     */
    public void reiniciar() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FotosUnGrupo.this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("candidatos", false);
        editor.commit();
        Intent intent = new Intent(FotosUnGrupo.this, FotosUnGrupo.class);
        finish();
        startActivity(intent);
    }
    /**
     * Opens the barcode screen with "seguir" 8 and clears the candidate keys, so the scan result
     * is handled as a box for this flow.
     */
    public void BarcodeGrupos() {
        int ir = 8;
        edit.putInt("seguir", ir);
        edit.putBoolean("procesarrg",false);
        edit.putBoolean("candidatos",false);
        edit.putString("qrcandidato","");
        edit.commit();
        Intent intent = new Intent(this, Barcode.class);
        finish();
        startActivity(intent);
    }
    /**
     * Accepts digits with no sign or decimal point, while reporting the phone input type so the
     * keyboard shows the phone keypad.
     */
    public class CustomDigitsKeyListener extends DigitsKeyListener {
        public CustomDigitsKeyListener() { super(false, false); }

        public CustomDigitsKeyListener(boolean sign, boolean decimal) { super(sign, decimal); }

        @Override
        public int getInputType() { return InputType.TYPE_CLASS_PHONE; }
    }
}
