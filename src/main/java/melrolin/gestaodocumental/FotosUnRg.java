package melrolin.gestaodocumental;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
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
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FotosUnRg extends AppCompatActivity {

    /**
     * The box key. Every query on both tables filters by it, and the title shows it. onCreate
     * takes it from the "rg" preference and, when that is empty, from new Gen().mes().
     */
    public String rg;
    public String mislugstring;
    public String path_imagenes;
    public ImageButton subircaja_btn;
    public TextView titulo;
    public ImageButton fotos;
    public Button botonlivro;
    public SharedPreferences sp;
    /**
     * Company id from column 5 of this box's fotos row, or the text "null" when the box has no
     * row. subirfotoafoto, subircaja and the indexing requests read it.
     */
    public String idempresa_rg;
    public String us_id;
    public String slug_atual;
    public SQLiteDatabase db_fotos;
    public SQLiteDatabase db_dados;
    /**
     * Column 4 of the first fotosdados row for this box, read in onCreate. crearmultipdf hands it
     * on as "slugmulti". It stays null when the box has no photos.
     */
    public String slug_umpdf;
    public String em_id;
    /**
     * numerosubido counts the successful uploads of the current run and totalcursor the uploads
     * started. subir_arquivo compares the two to decide when indexing begins.
     */
    public int numerosubido;
    public int totalcursor;
    /**
     * Run flag. subircaja and subirlivro set it and loop while it holds, failed uploads or sends
     * clear it, and generarindexacoes uses it to decide whether to move on to the next slug.
     */
    public boolean procesando;
    public boolean fotocontinua;
    /**
     * Book mode, kept in the "modolivro" preference. It routes the upload through
     * confirmarSubirLivro and subirlivro, and the indexing through escribir_livro.
     */
    public boolean modolivro;
    /**
     * Read from the "camaraprocesar" preference. When it is true, onCreate stores the photo named
     * in "foto" before building anything else.
     */
    public boolean camaraprocesar;
    public String slug_guardado;
    public String slug_nome;
    /**
     * Candidate mode. It changes the file names built for upload, the endpoint and action used to
     * index, and where volver returns. It is loaded from preferences and turned on by
     * prepareMovieData for an rg outside the 8-character hyphen form.
     */
    public boolean candidatos;
    public String rgcandidato;
    public String servidor;
    ArrayList<String> slugs;
    /**
     * Holds the entries for one slug in generarindexacoes. Its printed form is the file list sent
     * to the server, and it is cleared right after being printed.
     */
    ArrayList<String> pdfs;
    /**
     * indexados counts the sends the server accepted. totalaindexar is the count needed, built by
     * contarslugsactivos. verificar_indexados compares the two after each accepted send.
     */
    public int indexados;
    public int totalaindexar;
    public int loopnumero;
    public ToastGiga gigatoast;
    public boolean ultimoslug;
    public Button apagarcaixa;
    /**
     * Value from new Gen().fecha() set in confirmarSubirLivro. It is sent as the book field by
     * escribir_livro and indexarlivro.
     */
    public String numerlivro;
    /**
     * Bitmap decoded directly when the preview is still empty after the Picasso call. The dialog
     * buttons drop this reference when pressed.
     */
    public Bitmap bMapt;
    public RelativeLayout loadingly;
    public TextView loadingtext;
    /**
     * Rows shown by mAdapter, filled by prepareMovieData. The touch listener looks entries up by
     * adapter position.
     */
    private List<FotosConfig> fotosConfigList = new ArrayList<>();
    private RecyclerView recyclerView;
    private FotosAdaptador mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fotos);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty stored rg is replaced by new Gen().mes() before it reaches any query.
        rg = sp.getString("rg", "");
        if (rg.length() < 1) rg = new Gen().mes();
        fotocontinua = sp.getBoolean("fotocontinua", false);
        servidor = new Gen().servidor();
        gigatoast = new ToastGiga();
        titulo = (TextView) findViewById(R.id.titulo);
        titulo.setText(rg);
        slugs = new ArrayList<>();
        pdfs = new ArrayList<String>();
        loadingly = (RelativeLayout) findViewById(R.id.loadinglayout);
        // The loading overlay consumes taps (nada only logs), so the views beneath it cannot be
        // pressed while it is shown.
        loadingly.setClickable(true);
        loadingly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nada(null);
            }
        });
        loadingtext = (TextView) findViewById(R.id.textloading);
        procesando = false;
        modolivro = false;
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // Photos and PDFs live in the app-private "fotos" directory. The other methods rebuild
        // this same path with getDir.
        File directory = cw.getDir("fotos", Context.MODE_PRIVATE);
        path_imagenes = directory.getPath().toString();
        // There are two databases. "fotos" holds one row per box, with its slug JSON in column 4,
        // the company id in column 5 and extra fields in columns 6 and 7. "fotosdados" holds one
        // row per photo, with its id in column 0, the file name in column 2 and the PDF name in
        // column 7.
        db_fotos = new SqlFotos(this, "fotos", null, 1).getWritableDatabase();
        db_dados = new SqlFotosDados(this, "fotosdados", null, 1).getWritableDatabase();
        idempresa_rg = "null";
        String consulta = "SELECT * FROM fotos WHERE rg = ?";
        Cursor c = db_fotos.rawQuery(consulta, new String[]{rg});
        if (c.moveToFirst() || c.getCount() > 0) {
            idempresa_rg = c.getString(5);
            slug_guardado = c.getString(4);
            try {
                if ((c.getString(7) + "a").length() < 1) {
                    rgcandidato = c.getString(7);
                } else {
                    rgcandidato = "";
                }
            } catch (Exception exe) {
                rgcandidato = "";
            }
            Log.e("CandidatoRGBase", "RG_Candidato = " + rgcandidato);
            Log.e("Idempresa RG ", ">" + idempresa_rg + "<");
            Log.e("Slug Guardado ", ">" + slug_guardado + "<");
        }
        numerosubido = 0;
        indexados = 0;
        totalaindexar = 0;
        loopnumero = 0;
        ultimoslug = false;
        procesando = false;
        camaraprocesar = sp.getBoolean("camaraprocesar", false);
        slug_nome = sp.getString("slug_nome", "");
        us_id = sp.getString("us_id", "");
        em_id = sp.getString("em_id", "");
        // The chosen slug defaults to "vacio". procesarfoto stamps it on each new photo row, which
        // is how generarindexacoes later groups the photos.
        slug_atual = sp.getString("slug_actual", "vacio");
        candidatos = sp.getBoolean("candidatos", false);
        Log.e("SLUG ATUAL", slug_atual + "<<");
        modolivro = sp.getBoolean("modolivro", false);
        // The flag is cleared and committed before the photo is stored, so a restart of this
        // activity does not insert the same photo again. A replaced photo keeps its name and row.
        if (camaraprocesar) {
            boolean trocada = sp.getBoolean("cambiarfoto", false);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("camaraprocesar", false);
            editor.putBoolean("cambiarfoto", false);
            editor.commit();
            if (!trocada) procesarfoto(sp.getString("foto", ""), sp.getString("rg", ""));
        }
        // A box with no photo rows shows the delete button. That button removes only the box's
        // fotos row, since no photo rows exist, and then leaves.
        Boolean borrarcaja = false;
        String sqldados = "SELECT * FROM fotosdados WHERE rg = ?";
        Cursor c_dados = db_dados.rawQuery(sqldados, new String[]{rg});
        if (!c_dados.moveToFirst() && c_dados.getCount() <= 0) {
            borrarcaja = true;
        } else {
            int number_of_column = c_dados.getColumnCount();
            Log.e("Dados no RG", "Cantidad " + String.valueOf(number_of_column));
            slug_umpdf = c_dados.getString(4);
            Log.e("SLUG UN PDF", slug_umpdf);
            Log.e("RGCANDIDATO", "" + rgcandidato);
        }
        apagarcaixa = (Button) findViewById(R.id.apagarcaja);
        if (borrarcaja) apagarcaixa.setVisibility(View.VISIBLE);
        apagarcaixa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String where = "rg = ?";
                db_fotos.delete("fotos", where, new String[]{rg});
                volver();
            }
        });
        botonlivro = (Button) findViewById(R.id.botonabajo);
        // For em_id "8" the book button is hidden; procesarBotonLivro applies the stored mode
        // to its look.
        if (em_id.equals("8")) {
            botonlivro.setVisibility(View.GONE);
        }
        procesarBotonLivro();
        botonlivro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle is committed before reiniciar, because the restarted screen reads
                // modolivro back from preferences in onCreate.
                modolivro = !modolivro;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FotosUnRg.this).edit();
                editor.putBoolean("modolivro", modolivro);
                editor.commit();
                reiniciar();
            }
        });
        subircaja_btn = (ImageButton) findViewById(R.id.subircaja);
        subircaja_btn.setVisibility(View.VISIBLE);
        subircaja_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay goes up before the choice dialog, so the list cannot be touched
                // while a PDF or upload path starts.
                loadingly.setVisibility(View.VISIBLE);
                loadingtext.setText("Pressione o botão voltar para cancelar");
                escolhersubida(null);
            }
        });
        fotos = (ImageButton) findViewById(R.id.sacarfotos);
        fotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A photo is taken only after a slug is chosen: traerslugs opens the choice
                // dialog, and each choice ends in sacarfoto. With no fotos row for the box, the
                // tap does nothing.
                traerslugs();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mAdapter = new FotosAdaptador(this, fotosConfigList);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new FotosDividerDiseno(this, LinearLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new FotosRecylcerTouch(getApplicationContext(), recyclerView, new FotosRecylcerTouch.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // The tapped entry's getYear and getPhoto values are passed to the preview as id
                // and file name. The replace and delete actions then work on that id and file.
                FotosConfig movie = fotosConfigList.get(position);
                String id = movie.getYear();
                String archivo = movie.getPhoto();
                String leyenda = "da caixa " + rg;
                procesarUnBitmap(archivo, leyenda, id);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
        // In continuous mode the camera opens again at once and the list is not built.
        // cambiarfoto, crearmultipdf and volver set this preference to false, which ends the
        // chain.
        if (fotocontinua) {
            sacarfoto(null, idempresa_rg);
        } else {
            prepareMovieData();
        }
    }


    /**
     * Starts the photo-by-photo upload. Appending "a" before comparing makes a null id compare as
     * "nulla", so null, "null", "vacio" and "" all take the plain path in the else branch.
     */
    public void subirfotoafoto() {
        if (!(idempresa_rg + "a").equals("nulla") && !(idempresa_rg + "a").equals("vacioa") && !(idempresa_rg + "a").equals("a")) {
            Boolean todos = false;
            // A box without a usable slug list gets one holding only the "vacio" slug, so the JSON
            // parsing in contarslugsactivos and generarindexacoes finds a "slugs" array.
            if ((slug_guardado + "a").equals("nulla") || (slug_guardado + "a").equals("vacioa") || (slug_guardado + "a").equals("a")) {
                String json_slugs_vacios = "{\"id\":\"" + idempresa_rg + "\",\"slugs\":[{\"nombre\":\"vacio\",\"slug\":\"vacio\"}]}";
                ContentValues registro = new ContentValues();
                registro.put("slugs", json_slugs_vacios);
                db_fotos.update("fotos", registro, "rg = ?", new String[]{rg});
            }
            // Book mode asks for confirmation and then renames and uploads the photos through
            // subirlivro. Otherwise subircaja makes one PDF per photo and uploads each one.
            if (modolivro) {
                Toast.makeText(this, "Ahora Procesar Livro", Toast.LENGTH_SHORT).show();
                confirmarSubirLivro(null);
            } else {
                Toast.makeText(this, "Preparando as imagens para subir, espere por favor", Toast.LENGTH_LONG).show();
                subircaja(null, todos);
            }
        } else {
            Toast.makeText(this, "Preparando as imagens para subir, espere por favor", Toast.LENGTH_LONG).show();
            Boolean todos = false;
            subircaja(null, todos);
        }
    }

    /**
     * Offers three ways to upload, and each choice exists as an image button and a text button
     * wired alike. The two aceptar views call crearmultipdf(false), the two multiumo views call
     * crearmultipdf(true), and the two cancelar views run the photo-by-photo upload.
     */
    public void escolhersubida(View v) {
        final AlertDialog dialogo = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogolayout = inflater.inflate(R.layout.dialogo_tiposubida, null);
        dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogo.setView(dialogolayout);
        // Dismissing with Back closes only the dialog. The loading overlay shown by the caller
        // stays up, and Back on the screen then runs volver, as the overlay text says.
        dialogo.setCancelable(true);
        TextView tv = (TextView) dialogolayout.findViewById(R.id.mensaje);
        tv.setText("Escolha o tipo de subida");
        TextView titulotxt = (TextView) dialogolayout.findViewById(R.id.titulo);
        tv.setText("Subir PDF");
        ImageButton accept = (ImageButton) dialogolayout.findViewById(R.id.aceptar);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogo.dismiss();
                crearmultipdf(false);
            }
        });
        Button aceptar2 = (Button) dialogolayout.findViewById(R.id.aceptar2);
        aceptar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogo.dismiss();
                crearmultipdf(false);
            }
        });
        ImageButton aceptar3 = (ImageButton) dialogolayout.findViewById(R.id.multiumo);
        aceptar3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogo.dismiss();
                crearmultipdf(true);
            }
        });
        Button aceptar4 = (Button) dialogolayout.findViewById(R.id.multiumo2);
        aceptar4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogo.dismiss();
                crearmultipdf(true);
            }
        });
        ImageButton cancelar = (ImageButton) dialogolayout.findViewById(R.id.cancelar);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogo.dismiss();
                subirfotoafoto();
            }
        });
        Button cancelar2 = (Button) dialogolayout.findViewById(R.id.cancelar2);
        cancelar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogo.dismiss();
                subirfotoafoto();
            }
        });
        dialogo.show();
    }

    /**
     * Paints the book button from modolivro: accent colour and "ATIVADO" when on, light colour and
     * "DESATIVADO" when off.
     */
    public void procesarBotonLivro() {
        if (modolivro) {
            botonlivro.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));
            botonlivro.setTextColor(ContextCompat.getColor(this, R.color.primary_text));
            botonlivro.setText("Modo Livro: ATIVADO");
        } else {
            botonlivro.setBackgroundColor(ContextCompat.getColor(this, R.color.primary_light));
            botonlivro.setTextColor(ContextCompat.getColor(this, R.color.secondary_text));
            botonlivro.setText("Modo Livro: DESATIVADO");
        }
    }

    /**
     * Confirms a book-mode upload. The book value sent comes from new Gen().fecha(), not from the
     * dialog's fields, which are hidden.
     */
    public void confirmarSubirLivro(View v) {
        final AlertDialog dialogo = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogolayout = inflater.inflate(R.layout.dialogo_aceptar, null);
        dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogo.setView(dialogolayout);
        dialogo.setCancelable(false);
        TextView tituloview = (TextView) dialogolayout.findViewById(R.id.titulo);
        tituloview.setText("Confirmar subida em modo livro");
        final EditText usuario = (EditText) dialogolayout.findViewById(R.id.usuario);
        usuario.setVisibility(View.VISIBLE);
        usuario.setInputType(InputType.TYPE_CLASS_NUMBER);
        usuario.setHint("Escreva o numero do livro (1 ao 99)");
        usuario.setVisibility(View.GONE);
        final EditText senha = (EditText) dialogolayout.findViewById(R.id.senha);
        senha.setVisibility(View.GONE);
        TextView msglayout = (TextView) dialogolayout.findViewById(R.id.mensaje);
        msglayout.setText("Você carregará os arquivos em um modo experimental.\nSe você tiver certeza de continuar clique em aceitar.\n Caso contrário, clique em cancelar e logo desative o modo de livro na parte inferior da tela. ");
        // The button with id aceptar is labelled as cancel and only closes the dialog. The one
        // with id cancelar starts the upload.
        final Button aceptarBTN = (Button) dialogolayout.findViewById(R.id.aceptar);
        aceptarBTN.setText("Cancelar Operação");
        aceptarBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogo.dismiss();
            }
        });
        final Button cancelarBTN = (Button) dialogolayout.findViewById(R.id.cancelar);
        cancelarBTN.setText("Aceitar, subir livro");
        cancelarBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String dataC = new Gen().fecha();
                // Appending "a" gives length 1 only for an empty value, which shows the toast and
                // keeps the dialog open. Any other value proceeds: for example, "x" becomes "xa",
                // whose length is 2.
                if ((dataC + "a").length() > 1) {
                    dialogo.dismiss();
                    numerlivro = dataC;
                    subirlivro(null, dataC);
                } else {
                    gigatoast.mostrar("Por favor escrever o numero do livro", FotosUnRg.this, Toast.LENGTH_LONG, 2).show();
                }
            }
        });
        dialogo.show();
    }

    /**
     * Connects the list touch listener to the preview dialog, passing the caption built from the
     * box key.
     */
    public void procesarUnBitmap(String archivo, String leyenda, String id) {
        mostrarfoto(null, leyenda, archivo, id);
    }

    /**
     * Previews one photo from the "fotos" directory, with buttons to close, replace or delete it.
     * Picasso scales the file to fit inside the size of the default display, keeping its aspect
     * ratio.
     */
    public void mostrarfoto(View v, final String mensajeinfo, final String archivo, final String id) {
        final AlertDialog dialogo = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogolayout = inflater.inflate(R.layout.dialogo_foto, null);
        dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogo.setView(dialogolayout);

        dialogo.setCancelable(false);
        TextView msglayout = (TextView) dialogolayout.findViewById(R.id.titulo);
        msglayout.setText(mensajeinfo);
        final ImageView img = (ImageView) dialogolayout.findViewById(R.id.foto);

        ContextWrapper cw = new ContextWrapper(img.getContext());
        //carpeta donde se almacenara la imagen
        File directory = new File(cw.getDir("fotos", Context.MODE_PRIVATE).toString());
        directory.mkdirs();
        Log.e("Foto", archivo + "<--");
        //nombre de la imagen
        File mypath = new File(directory, archivo);
        // File size in MiB for the log: bytes divided by 1048576, so a file of 2,097,152 bytes
        // logs 2.0.
        Log.e("Imagen para MOSTRAR: ", "peso: " + String.valueOf((double) (int) mypath.length() / 1048576));
        int exifOrientation = 0;
        try {
            ExifInterface exif = new ExifInterface(mypath.getAbsolutePath());
            // Picasso turns the file by its EXIF code (1 to 8) itself; these degrees (0 for a
            // file with no tag) are only logged.
            exifOrientation = exif.getRotationDegrees();
            Log.e("Orientation", "-->" + String.valueOf(exifOrientation) + "<--");
        } catch (IOException e) {
            e.printStackTrace();
        }
        WindowManager wm = (WindowManager) dialogolayout.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        Log.e("Size", String.valueOf(width) + "_" + String.valueOf(height));

        Picasso.get()
                .load(mypath)
                .resize(width, height)
                .centerInside()
                .into(img);
        // Picasso usually delivers the image after into() returns, so the view may still have no
        // drawable here. In that case the file is decoded directly with inSampleSize 3 and shown.
        boolean tienemos = img.getDrawable() != null;
        if (tienemos) {
            Log.e("Tiene", "SIMTIENEBTMP");
        } else {
            Log.e("Tiene", "NAOTEMBITMAP");
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 3;
                img.setMaxHeight(500);
                bMapt = BitmapFactory.decodeFile(mypath.getAbsolutePath(), options);
                img.setImageBitmap(bMapt);
            } catch (Exception e) {
                Log.e("Error", e.toString());
            }
        }
        // The view with id apagarfoto deletes (action 2). The one with id cancelar, labelled
        // "Trocar Foto!", replaces (action 1). Both go through confirmarcambio first.
        Button cambiar = (Button) dialogolayout.findViewById(R.id.apagarfoto);
        cambiar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogo.dismiss();
                String mensaje = "Tem certeza de que quer APAGAR a foto " + mensajeinfo + "? \nA mudança não pode ser desfeita.";
                confirmarcambio(null, "Trocar foto: " + mensajeinfo, archivo, mensaje, id, 2);
                if (bMapt != null) {
                    bMapt = null;
                }
            }
        });
        final Button aceptar = (Button) dialogolayout.findViewById(R.id.aceptar);
        aceptar.setText("Fechar");
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing restarts the screen, so the list is rebuilt from the database.
                dialogo.dismiss();
                if (bMapt != null) {
                    bMapt = null;
                }
                reiniciar();
            }
        });
        final Button cancelar = (Button) dialogolayout.findViewById(R.id.cancelar);
        cancelar.setText("Trocar Foto!");
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogo.dismiss();
                String mensaje = "Tem certeza de que quer mudar a imagem " + mensajeinfo + "? \nA mudança não pode ser desfeita.";
                confirmarcambio(null, "Trocar foto: " + mensajeinfo, archivo, mensaje, id, 1);
                if (bMapt != null) {
                    bMapt = null;
                }
            }
        });
        dialogo.show();
    }

    /**
     * Second confirmation for replace (accion 1) or delete (any other value; 2 is used). Replace
     * sends the same file name to the camera through cambiarfoto. Delete removes the files and the
     * row by id and restarts the screen. Cancel restarts the screen as well.
     */
    public void confirmarcambio(View v, final String tituloinfo, final String archivo, final String mensaje, final String id, final int accion) {
        final AlertDialog dialogo = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogolayout = inflater.inflate(R.layout.dialogo_aceptar, null);
        dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogo.setView(dialogolayout);
        dialogo.setCancelable(false);
        TextView tituloview = (TextView) dialogolayout.findViewById(R.id.titulo);
        tituloview.setText(tituloinfo);
        EditText usuario = (EditText) dialogolayout.findViewById(R.id.usuario);
        usuario.setVisibility(View.GONE);
        EditText senha = (EditText) dialogolayout.findViewById(R.id.senha);
        senha.setVisibility(View.GONE);
        TextView msglayout = (TextView) dialogolayout.findViewById(R.id.mensaje);
        msglayout.setText(mensaje);
        Button aceptar = (Button) dialogolayout.findViewById(R.id.aceptar);
        aceptar.setText("Cancelar Operação");
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogo.dismiss();
                reiniciar();
            }
        });
        Button cancelar = (Button) dialogolayout.findViewById(R.id.cancelar);
        cancelar.setText("Aceitar, quero trocar");
        if (accion == 2) {
            cancelar.setText("Aceitar, Eu quero apagar");
        }

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogo.dismiss();
                if (accion == 1) {
                    cambiarfoto(null, archivo);
                } else {
                    eliminiarid(id);
                    reiniciar();
                }
            }
        });
        dialogo.show();
    }


    /**
     * Reads the slug JSON of this box's fotos row and opens the slug choice. With no row, nothing
     * is shown.
     */
    public void traerslugs() {
        String consulta = "SELECT * FROM fotos WHERE rg = ?";
        Cursor c = db_fotos.rawQuery(consulta, new String[]{rg});
        if (c.moveToFirst() || c.getCount() > 0) {
            mislugstring = c.getString(4);
            elegir_slug(null, mislugstring);
        }
    }

    /**
     * Builds one full-width button per entry of the JSON's "slugs" array, each followed by a
     * 20-pixel-high empty button as a gap. The JSON must hold "id" and "slugs", with "nombre" and
     * "slug" in each entry. On a parse error a toast shows, and the dialog opens with any buttons
     * already added plus the fallback button.
     */
    public void elegir_slug(View v, String jsonSlugs) {

        final AlertDialog dialogo = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogolayout = inflater.inflate(R.layout.dialgo_slugs, null);
        dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogo.setView(dialogolayout);
        dialogo.setCancelable(false);
        TextView msglayout = (TextView) dialogolayout.findViewById(R.id.mensaje);
        final Button aceptarBTN = (Button) dialogolayout.findViewById(R.id.aceptar);
        aceptarBTN.setText("Outro, Novo, Não tenho certeza");
        try {
            JSONObject mijsonslugs = new JSONObject(jsonSlugs);
            JSONArray slugsarray = mijsonslugs.getJSONArray("slugs");
            final String final_em_id = mijsonslugs.getString("id");
            for (int k = 0; k < slugsarray.length(); k++) {
                final JSONObject subson = slugsarray.getJSONObject(k);
                final String nombreslug = subson.getString("nombre");
                final String slugslug = subson.getString("slug");
                Button slugsBTN = new Button(this);
                slugsBTN.setPadding(3, 3, 3, 3);
                slugsBTN.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams) slugsBTN.getLayoutParams()).gravity = Gravity.LEFT;
                slugsBTN.setBackgroundColor(Color.parseColor("#95FFFFFF"));
                slugsBTN.setText(nombreslug);
                // A choice commits the slug name and slug to preferences before sacarfoto leaves
                // for the camera. onCreate later reads slug_actual and slug_nome back, and
                // procesarfoto stamps them on the new photo row.
                slugsBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FotosUnRg.this).edit();
                        editor.putString("slug_nome", nombreslug);
                        editor.commit();
                        SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(FotosUnRg.this).edit();
                        editor2.putString("slug_actual", slugslug);
                        editor.putString("em_id_atual", final_em_id);
                        editor2.commit();
                        dialogo.dismiss();
                        sacarfoto(null, final_em_id);
                    }
                });
                LinearLayout slugsll = (LinearLayout) dialogolayout.findViewById(R.id.slugs_mostrar);
                Button dezpxBTN = new Button(this);
                dezpxBTN.setPadding(3, 3, 3, 3);
                dezpxBTN.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        20));
                slugsll.addView(slugsBTN);
                slugsll.addView(dezpxBTN);
            }
        } catch (JSONException e) {
            Toast.makeText(this, "Erro, tente novamente. Elegir Slug", Toast.LENGTH_LONG).show();
            Log.e("Elegir Slug", ">>" + e.toString() + "<<");
        }
        // The fallback stores "vacio" for both slug and name and passes the text "null" as the
        // company id, so the photo is filed under the "vacio" slug.
        aceptarBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FotosUnRg.this).edit();
                editor.putString("slug_actual", "vacio");
                editor.putString("slug_nome", "vacio");
                editor.commit();
                dialogo.dismiss();
                sacarfoto(null, "null");
            }
        });
        dialogo.show();
    }

    /**
     * Records a photo just taken. It first makes sure the box has a fotos row, then inserts one
     * fotosdados row with the file name and the current slug and slug name. An existing row's slug
     * JSON is replaced from the "slugsarray" preference only when that value has at least three
     * characters, because (value + "a") must be longer than 3. For example, "[]" leaves the row as
     * it is.
     */
    public void procesarfoto(String foto, String rg_foto) {
        String archivo = foto;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String slugss = sp.getString("slugsarray", "");
        String consulta = "SELECT * FROM fotos WHERE rg = ?";
        Cursor c = db_fotos.rawQuery(consulta, new String[]{rg_foto});
        if (c.moveToFirst() && c.getCount() != 0) {
            if ((slugss + "a").length() > 3) {
                ContentValues registron = new ContentValues();
                registron.put("slugs", slugss);
                db_fotos.update("fotos", registron, "rg = ?", new String[]{rg_foto});
            }
        } else {
            // A new box row starts with status 1, tipo 1 and the preference's slug JSON, which may
            // be empty. The company id is not written here.
            ContentValues registron = new ContentValues();
            registron.put("rg", rg_foto);
            registron.put("status", 1);
            registron.put("tipo", 1);
            registron.put("slugs", slugss);
            db_fotos.insert("fotos", null, registron);
        }

        ContentValues registro = new ContentValues();
        registro.put("rg", rg_foto);
        registro.put("foto", archivo);
        registro.put("status", 1);
        registro.put("slug", slug_atual);
        registro.put("slugnome", slug_nome);
        db_dados.insert("fotosdados", null, registro);
    }


    public void subircaja(View view, Boolean todos) {
        numerosubido = 0;
        String consulta = "SELECT * FROM fotosdados WHERE rg = ? ORDER BY id DESC";
        Cursor c = db_dados.rawQuery(consulta, new String[]{rg});
        totalcursor = c.getCount();
        procesando = true;
        int contador = 0;
        while ((c.moveToNext()) && procesando) {
            String id = String.valueOf(c.getInt(0));
            if (todos) {
                eliminiarid(id);
            } else {
                String archivo = c.getString(2);
                String pdf_antiguo = c.getString(7);
                // An old PDF name counts only when it has at least 10 characters, since (name +
                // "a") must be longer than 10. A non-empty old file is deleted and the column
                // emptied before the new PDF is made.
                if ((pdf_antiguo + "a").length() > 10) {
                    File directory2 = new File(getDir("fotos", Context.MODE_PRIVATE).toString());
                    directory2.mkdirs();
                    File minuevoarchivo = new File(directory2, pdf_antiguo);
                    Double dou = Double.valueOf((int) minuevoarchivo.length());
                    Double peso = dou / 1048576;
                    if (peso > 0.000) {
                        minuevoarchivo.delete();
                        ContentValues registro = new ContentValues();
                        registro.put("pdf", "");
                        db_dados.update("fotosdados", registro, "id='" + id + "'", null);
                    }
                }
                String papa = "";
                // In candidate mode the file name is built again with an empty rg and the stored
                // candidate rg, and that second name is the one used.
                if (candidatos) {
                    papa = rgcandidato;
                }
                String pdfunrg = new Gen().pdf(archivo, idempresa_rg, us_id, rg, candidatos, papa);
                if (candidatos) {
                    pdfunrg = new Gen().pdf(archivo, idempresa_rg, us_id, "", candidatos, papa);
                    Log.e("PDFGERADO TRUE", pdfunrg + "__>RG " + rg + "<__");
                }
                Log.e("PDFGERADO", pdfunrg + "__>RG " + rg + "<__");
                // The name returned by PDFindex().pdf_url is stored in the row's pdf column.
                // generarindexacoes later lists these names per slug.
                String pdfurl = new PDFindex().pdf_url(archivo, pdfunrg, this, "fotos");
                ContentValues registro = new ContentValues();
                registro.put("pdf", pdfurl);
                db_dados.update("fotosdados", registro, "id='" + id + "'", null);

                File directory2 = new File(getDir("fotos", Context.MODE_PRIVATE).toString());
                directory2.mkdirs();
                File minuevoarchivo = new File(directory2, pdfurl);

                Double dou = Double.valueOf((int) minuevoarchivo.length());
                Double peso = dou / 1048576;
                // Length divided by 1048576 is above 0 exactly when the file has at least one
                // byte.
                if (peso > 0.000) {
                    contador++;
                    new subir_arquivo().execute(pdfurl, String.valueOf(contador));
                    loadingly.setVisibility(View.VISIBLE);
                } else {
                    // A row whose PDF could not be made is not uploaded, so it is not waited for.
                    totalcursor--;
                }
            }

        }
        if (todos) {
            contarslugsactivos(true);
        } else if (totalcursor == 0) {
            // With no row sent, no upload ends to start the indexing: this fails as a failed
            // upload does, and the rows stay.
            Toast.makeText(this, "Falha ao transferir alguns arquivos. Por favor tente novamente.", Toast.LENGTH_LONG).show();
            procesando = false;
            volver();
        }
    }


    /**
     * Book upload. Instead of making PDFs, it renames each photo and uploads the image itself. The
     * new name is Gen().pdf applied to the book value followed by the stored file name without its
     * first two characters, so stored names must have at least two characters for substring(2).
     */
    public void subirlivro(View view, String dataC) {
        numerosubido = 0;
        String consulta = "SELECT * FROM fotosdados WHERE rg = ? ORDER BY id DESC";
        Cursor c = db_dados.rawQuery(consulta, new String[]{rg});
        totalcursor = c.getCount();
        procesando = true;
        int contador = 0;
        while ((c.moveToNext()) && procesando) {
            String id = String.valueOf(c.getInt(0));
            String archivo = c.getString(2);
            String pdf_antiguo = c.getString(7);
            if ((pdf_antiguo + "a").length() > 10) {
                File directory2 = new File(getDir("fotos", Context.MODE_PRIVATE).toString());
                directory2.mkdirs();
                File minuevoarchivo = new File(directory2, pdf_antiguo);
                Double dou = Double.valueOf((int) minuevoarchivo.length());
                Double peso = dou / 1048576;
                if (peso > 0.000) {
                    minuevoarchivo.delete();
                    ContentValues registro = new ContentValues();
                    registro.put("pdf", "");
                    db_dados.update("fotosdados", registro, "id='" + id + "'", null);
                }
            }

            File directory2 = new File(getDir("fotos", Context.MODE_PRIVATE).toString());
            directory2.mkdirs();
            String chestinfot = archivo.substring(2);
            String nombrelivro = dataC + chestinfot;
            String pdfunrg = new Gen().pdf(nombrelivro, idempresa_rg, us_id, rg, candidatos, "");
            // The extension becomes ".jpg" because the photo itself, not a PDF, is renamed and
            // uploaded.
            pdfunrg = pdfunrg.replace(".pdf", ".jpg");
            File minuevoarchivo = new File(directory2, archivo);
            // The row is updated even if the rename fails. In that case the new name points to a
            // missing file, its length is 0, and it is neither uploaded nor waited for.
            Boolean boo = minuevoarchivo.renameTo(new File(directory2, pdfunrg));
            ContentValues registro = new ContentValues();
            registro.put("foto", pdfunrg);
            db_dados.update("fotosdados", registro, "id='" + id + "'", null);
            Double dou = Double.valueOf((int) new File(directory2, pdfunrg).length());
            Double peso = dou / 1048576;
            if (peso > 0.000) {
                contador++;
                new subir_arquivo().execute(pdfunrg, String.valueOf(contador));
                loadingly.setVisibility(View.VISIBLE);
            } else {
                totalcursor--;
            }
        }
        if (totalcursor == 0) {
            Toast.makeText(this, "Falha ao transferir alguns arquivos. Por favor tente novamente.", Toast.LENGTH_LONG).show();
            procesando = false;
            volver();
        }
    }


    /**
     * Sets totalaindexar from the number of slugs in the box's list (plus "vacio" when absent)
     * that have at least one photo row. With comenzando true the count starts at 0 and decides the
     * next step: 0 deletes the fotos row and leaves, anything else restarts the screen. With false
     * the count is added to the current value. Example: slugs a and b, with photos under a and
     * "vacio", give 2.
     */
    public void contarslugsactivos(Boolean comenzando) {
        String consulta = "SELECT * FROM fotos WHERE rg = ?";
        Cursor c = db_fotos.rawQuery(consulta, new String[]{rg});
        Log.e("String ", c.toString());
        if (comenzando) {
            totalaindexar = 0;
        }
        if (c.moveToFirst() || c.getCount() > 0) {
            mislugstring = c.getString(4);
            try {
                try {
                    JSONArray slugs_ativos = new JSONObject(mislugstring).getJSONArray("slugs");
                    JSONObject slug_vacio = new JSONObject();
                    try {
                        slug_vacio.put("slug", "vacio");
                    } catch (JSONException e) {
                    }
                    // The test is on the raw text, so a list already holding "slug":"vacio" does
                    // not get a second entry.
                    if (!mislugstring.contains("\"slug\":\"vacio\"")) slugs_ativos.put(slug_vacio);
                    Log.e("SLUG", String.valueOf(slugs_ativos.length()) + " <tam " + slugs_ativos);
                    for (int k = 0; k < slugs_ativos.length(); k++) {
                        try {
                            JSONObject subson = slugs_ativos.getJSONObject(k);
                            String mislug = subson.getString("slug");
                            Log.e("mislug es", ">" + mislug + "<");
                            String where_indexar = "SELECT * FROM fotosdados WHERE rg = ? AND slug = ?";
                            Cursor c_indexar = db_dados.rawQuery(where_indexar, new String[]{rg, mislug});
                            // one indexing per slug that has photos
                            if (c_indexar.getCount() > 0) {
                                totalaindexar++;
                                Log.e("tamanho Indexar", String.valueOf(totalaindexar));
                            } else {
                                Log.e("SEM INFO", "sem info");
                            }
                        } catch (JSONException e) {
                            Toast.makeText(this, "Erro, tente novamente JSON.", Toast.LENGTH_LONG).show();
                            Log.e("Sulgs ativos ", ">>" + e.toString() + "<<");
                        }
                    }
                } finally {
                    if (comenzando) {
                        if (totalaindexar == 0) {
                            String where = "rg = ?";
                            db_fotos.delete("fotos", where, new String[]{rg});
                            onBackPressed();
                        } else {
                            reiniciar();
                        }
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(this, "Erro, tente novamente.", Toast.LENGTH_LONG).show();
                Log.e("teste", e.toString() + "__");
            }
        } else {
            Toast.makeText(this, "Erro, nao existe o rg cadastrado no celular.", Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Starts the server indexing after all uploads have succeeded. Book mode sends one criarlivro
     * request with an empty slug. Otherwise each slug with photo rows becomes one
     * escribir_servidor request carrying its PDF names.
     */
    public void generarindexacoes() {
        if (modolivro) {
            new escribir_livro().execute(idempresa_rg, rg, numerlivro, "", us_id);
        } else {
            String originalrg = rg;
            String consulta = "SELECT * FROM fotos WHERE rg = ?";
            Cursor c = db_fotos.rawQuery(consulta, new String[]{rg});
            if (c.moveToFirst() || c.getCount() > 0) {
                mislugstring = c.getString(4);
                // Column 6 of the fotos row (empty when null) is the extra info sent with each
                // list. In candidate mode, column 7 replaces the rg that is sent.
                String filevacio = c.isNull(6) ? "" : c.getString(6);
                String numerosoutros = originalrg;
                if (candidatos) {
                    numerosoutros = c.getString(7);
                }
                String idempresa = c.getString(5);
                try {
                    // the slug list is walked again from the start while procesando stays set
                    do {
                        JSONObject jsonslug = new JSONObject(mislugstring);
                        String jsonidempresa = jsonslug.getString("id");
                        JSONArray slugsends = jsonslug.getJSONArray("slugs");
                        // A "vacio" entry is added at the end, unless the list holds one, so that
                        // photos taken without a chosen slug are also indexed.
                        JSONObject slug_vacio = new JSONObject("{\"nombre\":\"vacio\",\"slug\":\"vacio\"}");
                        if (!mislugstring.contains("\"slug\":\"vacio\"")) slugsends.put(slug_vacio);
                        int contadormanual = 0;
                        int k = 0;
                        while (k < slugsends.length()) {
                            JSONObject subson = slugsends.getJSONObject(k);
                            final String mislug = subson.getString("slug");
                            String indexar = "SELECT * FROM fotosdados WHERE rg = ? AND slug = ?";
                            Cursor c_indexar = db_dados.rawQuery(indexar, new String[]{rg, mislug});
                            int cuenta = 0;
                            String fechasins = " ";
                            String slugstring = " ";
                            try {
                                cuenta = c_indexar.getCount();
                                // Each row's PDF name goes into pdfs with one trailing space, and
                                // the first also gets a leading space. So two names, x.pdf and
                                // y.pdf, print as "[ x.pdf , y.pdf ]".
                                while (c_indexar.moveToNext()) {
                                    slugstring = c_indexar.getString(7);
                                    String elrg = c_indexar.getString(4);
                                    contadormanual++;
                                    int po = c_indexar.getPosition();
                                    if (po < 1) {
                                        fechasins = " ";
                                    } else {
                                        fechasins = "";
                                    }
                                    pdfs.add(fechasins + slugstring + " ");
                                }
                            } finally {
                                // contadormanual counts the rows read since the last send, so it
                                // equals cuenta once the cursor has been read. Both branches below
                                // then leave procesando false.
                                if (cuenta == contadormanual) {
                                    ultimoslug = true;
                                    procesando = true;
                                    if (pdfs.size() > 0) {
                                        procesando = false;
                                        String arquivos = String.valueOf(pdfs);
                                        String us = us_id;
                                        pdfs.clear();
                                        int ponerspace;
                                        String mslg = mislug;
                                        // The "vacio" slug is sent as an empty slug. For em_id
                                        // "186", the slug is also appended to the extra info.
                                        if (mslg.equals("vacio")) mslg = "";
                                        Log.e("ARQUIVOS", "\n\n\n" + arquivos + "\n\n\n");
                                        String infoarquivo = filevacio;
                                        if (em_id.equals("186")) {
                                            infoarquivo = filevacio + mslg;
                                        }
                                        Log.e("INFO", ".\n\n\n" + infoarquivo + "\n\n\n.");
                                        // In candidate mode the company sent is em_id, and a
                                        // request goes out only when the extra info is non-empty.
                                        // Without candidate mode the request always goes out.
                                        if (candidatos) {
                                            jsonidempresa = em_id;
                                            ponerspace = infoarquivo.length() > 0 ? 1 : 0;
                                        } else {
                                            ponerspace = 1;
                                        }
                                        if (ponerspace == 1) {
                                            new escribir_servidor().execute(arquivos, mslg, jsonidempresa, us, numerosoutros, infoarquivo);
                                            loadingly.setVisibility(View.VISIBLE);
                                            loadingtext.setText("Carregando");
                                        } else {
                                            if (candidatos) gigatoast.mostrar("Erro, faltam informações para indexar", FotosUnRg.this, 2, 2).show();
                                            volver();
                                        }
                                        contadormanual = 0;
                                    } else {
                                        procesando = false;
                                    }
                                }
                            }
                            // a slug that is still being processed is read again
                            if (!procesando) k++;
                        }
                    } while (procesando);
                } catch (JSONException e) {
                    Log.e("Gerar Indexacao", e.toString());
                    Toast.makeText(this, "Erro, tente novamente.", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "Erro, nao existe o rg cadastrado no celular.", Toast.LENGTH_LONG).show();
            }


        }

    }

    /**
     * Sends the file list returned by the book request as a single escribir_servidor call, with
     * numerlivro as the sixth value. Outside candidate mode, escribir_servidor blanks that value
     * before posting.
     */
    public void indexarlivro(String arquivo) {
        new escribir_servidor().execute(arquivo, "", idempresa_rg, us_id, rg, numerlivro);
        loadingly.setVisibility(View.VISIBLE);
        loadingtext.setText("Carregando");

    }

    /**
     * Runs after each accepted send. When indexados reaches totalaindexar, it clears the
     * candidatos and procesarqr flags and calls subircaja(null, true), which deletes every photo
     * and then, finding no slug with photos, deletes the box row and leaves. A count above the
     * target restarts the screen; below it, nothing happens until the next reply.
     */
    public void verificar_indexados() {
        if (indexados == totalaindexar) {
            Toast.makeText(this, "Todos os arquivos Foram Carregados no sistema", Toast.LENGTH_SHORT).show();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FotosUnRg.this).edit();
            editor.putBoolean("candidatos", false);
            editor.putBoolean("procesarqr", false);
            editor.commit();
            subircaja(null, true);
        } else if (indexados > totalaindexar) {
            reiniciar();
        }
    }

    /**
     * Deletes one photo by id: its image file, its PDF file when the stored name has at least 7
     * characters (since (name + "a") must be longer than 7), and its row. An unknown id reads no
     * row and changes nothing.
     */
    public void eliminiarid(String id) {
        String consultaid = "SELECT * FROM fotosdados WHERE id='" + id + "' LIMIT 1";
        Cursor c_id = db_dados.rawQuery(consultaid, null);
        try {
            while (c_id.moveToNext()) {
                String archivo = c_id.getString(2);
                String pdf_antiguo = c_id.getString(7);
                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                File directory = cw.getDir("fotos", Context.MODE_PRIVATE);
                File minuevoarchivo2 = new File(directory, archivo);
                if ((pdf_antiguo + "a").length() > 7) {
                    File minuevoarchivo = new File(directory, pdf_antiguo);
                    if (minuevoarchivo.exists()) minuevoarchivo.delete();
                }
                if (minuevoarchivo2.exists()) minuevoarchivo2.delete();
                String where = "id ='" + id + "'";
                db_dados.delete("fotosdados", where, null);
            }
        } catch (UnknownError u) {
        }
    }


    /**
     * Fills the list newest first, labelling the entries "Foto 1", "Foto 2" and so on, with column
     * 5 shown as the type. The finally block sets the title to the rg and photo count and hides
     * the loader even if reading fails.
     */
    private void prepareMovieData() {
        String consultaid = "SELECT * FROM fotosdados WHERE rg = ? ORDER BY id DESC";
        Cursor c_id = db_dados.rawQuery(consultaid, new String[]{rg});
        int cuantos_array = 0;
        try {
            while (c_id.moveToNext()) {
                String image = c_id.getString(2);
                String id = c_id.getString(0);
                cuantos_array++;
                String mimensaje = "Foto " + String.valueOf(cuantos_array) + " \nTipo:" + c_id.getString(5);
                Log.e("ImagemMostrar", image);
                String rg_sp = rg;
                //Condición de candidatos aplicación del RG
                Boolean rg_guion = rg_sp.contains("-");
                if (!rg_sp.toLowerCase().contains(" ".toLowerCase()) && rg_sp.length() == 8 && rg_guion) {

                } else {
                    Log.e("TEMCANDIDATOS", rg_sp);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FotosUnRg.this).edit();
                    editor.putBoolean("candidatos", true);
                    editor.commit();
                    candidatos = true;
                }
                //FIN condición RG
                FotosConfig movie = new FotosConfig(rg, mimensaje, id, image);
                fotosConfigList.add(movie);
            }
        } finally {
            String msg = rg + "\nFotos: " + String.valueOf(cuantos_array);
            titulo.setText(msg);
            loadingly.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }


    /**
     * Returns numero characters drawn with SecureRandom from the 36 lowercase letters and digits.
     * For example, 5 characters give 36^5 = 60,466,176 possible values.
     */
    public String randomstring(int numero) {
        int len = numero;
        String AB = "abcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    /**
     * Prepares a new capture and opens the camera. The file name comes from new Gen().foto with
     * the given company id. The name, the rg and a caption go to preferences with fotocontinua
     * true, so onCreate reopens the camera right after storing a pending photo.
     */
    public void sacarfoto(View v, String em_id_recibido) {
        String body = randomstring(5) + ".jpg";
        String idemp = em_id_recibido;
        String rrgg = rg;
        if (rg.length() < 1) rrgg = new Gen().mes();
        String archivo = new Gen().foto(idemp, us_id, rrgg, candidatos);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FotosUnRg.this).edit();
        editor.putString("rg", rg);
        editor.putString("foto", archivo);
        editor.putString("info", "Adicionar foto à caixa " + rg);
        editor.putInt("seguir", 3);
        editor.putBoolean("fotocontinua", true);
        editor.commit();

        camara();
    }

    /**
     * Reuses the photo's file name for the next capture. cambiarfoto true makes onCreate skip the
     * insert, and fotocontinua false returns to the list instead of the camera.
     */
    public void cambiarfoto(View v, String archivo) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FotosUnRg.this).edit();
        editor.putString("rg", rg);
        editor.putString("foto", archivo);
        editor.putString("info", "Trocar foto na caixa " + rg);
        editor.putInt("seguir", 3);
        editor.putBoolean("fotocontinua", false);
        editor.putBoolean("cambiarfoto", true);
        editor.commit();

        camara();
    }

    /**
     * Finishes this screen before opening the camera screen: Camara2 on Android 5.0 (API 21) and
     * later, Camara1 before that.
     */
    public void camara() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent main = new Intent(getApplicationContext(), Camara2.class);
            finish();
            startActivity(main);
        } else {
            Intent main = new Intent(getApplicationContext(), Camara1.class);
            finish();
            startActivity(main);
        }
    }

    /**
     * Back always goes through volver, which clears the capture preferences and opens the previous
     * screen.
     */
    @Override
    public void onBackPressed() {
        volver();
    }

    /**
     * Hands the box to CriarUmPdf through the "multi" preferences (rg, user, company, slug,
     * separar), then replaces this screen.
     */
    public void crearmultipdf(Boolean separar) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FotosUnRg.this).edit();
        editor.putString("rgmulti", rg);
        editor.putString("usuariomulti", us_id);
        editor.putString("empresamulti", idempresa_rg);
        editor.putString("slugmulti", slug_umpdf);
        editor.putBoolean("separarmulti", separar);
        editor.putBoolean("desdegrupos", false);

        // The capture keys are cleared, so a later opening of this screen does not continue the
        // camera chain.
        editor.putString("rg", "");
        editor.putString("foto", "");
        editor.putString("info", "");
        editor.putInt("seguir", 0);
        editor.putBoolean("fotocontinua", false);
        editor.putBoolean("cambiarfoto", false);
        editor.commit();

        Intent v = new Intent(this, CriarUmPdf.class);
        finish();
        startActivity(v);
    }

    /**
     * Clears the capture keys and the stored candidate flag, then opens Inicio in candidate mode
     * or Fotos otherwise. The choice reads the in-memory field, which the preference write does
     * not change.
     */
    public void volver() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FotosUnRg.this).edit();
        editor.putString("rg", "");
        editor.putString("foto", "");
        editor.putString("info", "");
        editor.putInt("seguir", 0);
        editor.putBoolean("fotocontinua", false);
        editor.putBoolean("cambiarfoto", false);
        editor.putBoolean("candidatos", false);
        editor.commit();
        if (candidatos) {
            Intent volver = new Intent(FotosUnRg.this, Inicio.class);
            finish();
            startActivity(volver);
        } else {
            Intent v = new Intent(this, Fotos.class);
            finish();
            startActivity(v);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A task still running drops its result once the screen is destroyed, so it does not reach
        // the closed databases.
        db_fotos.close();
        db_dados.close();
    }

    /**
     * Restarts this screen, so onCreate rereads both databases and the preferences. candidatos is
     * cleared first, so after the restart only prepareMovieData's rg test can turn it on.
     */
    public void reiniciar() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FotosUnRg.this).edit();
        editor.putBoolean("candidatos", false);
        editor.commit();
        Intent v = new Intent(this, FotosUnRg.class);
        finish();
        startActivity(v);
    }

    public void nada(View v) {
        Log.e("Não", " fazer click");
    }


    /**
     * Uploads one file from the "fotos" directory with the box rg through SubirRetrofil. params
     * are the file name and its 1-based number for the progress text. Only a result of "1" counts
     * as success; anything else ends the run through volver and leaves the rows for another try.
     */
    private class subir_arquivo extends AsyncTask<String, Integer, String[]> {

        protected String[] doInBackground(String... params) {
            publishProgress(Integer.valueOf(params[1]));
            File directory = new File(getDir("fotos", Context.MODE_PRIVATE).toString());
            directory.mkdirs();
            File minuevoarchivo = new File(directory, params[0]);
            Double peso = (double) (int) minuevoarchivo.length() / 1048576;
            Boolean borrarcaja_treinamento = modolivro;
            // String.valueOf turns the value returned by subido into the text that onPostExecute
            // compares with "1".
            return new String[]{String.valueOf(new SubirRetrofil().subido(rg, params[0], FotosUnRg.this, "fotos", "/melrolin/acoes/upload_cargasmoviles_cloud.php"))};
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Progress text, for example "Carregando arquivo 2 de 4" for the second of four
            // uploads.
            String carregando = "Carregando arquivo " + progress[0] + " de " + String.valueOf(totalcursor);
            loadingtext.setText(carregando);
            loadingly.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(String[] result) {
            // A screen destroyed meanwhile (turned, or left with Back) has closed its databases:
            // its upload ends here, and its rows stay to be sent again.
            if (isDestroyed()) return;
            loadingly.setVisibility(View.GONE);
            if (result[0].equals("1")) {
                numerosubido++;
                Log.e("subió", String.valueOf(numerosubido) + "_" + String.valueOf(totalcursor));
                // Indexing starts only when the success count equals the count of uploads started
                // by subircaja or subirlivro; rows whose file had zero length are not counted, and
                // with none started those two end the run as a failure.
                if (numerosubido == totalcursor) {
                    contarslugsactivos(false);
                    generarindexacoes();
                }
            } else {
                procesando = false;
                volver();
            }
        }
    }


    /**
     * Sends one list of file names for a slug to the server. params are: 0 file list, 1 slug, 2
     * company id, 3 user id, 4 rg, 5 extra info or book number. The result is the digit of a
     * single-digit reply, "2" on any other reply, or "3" when the indexed count has already
     * reached the target.
     */
    private class escribir_servidor extends AsyncTask<String, Integer, String[]> {
        protected String[] doInBackground(String... params) {
            Log.e("Indexar", "Arq " + params[0] + "_" + params[1] + "_" + params[3] + "_" + params[2] + "_" + params[4]);
            String arquivos = params[0];
            // A list whose first name starts with "_" resets the counters to 0 of 1, so this send
            // passes the check below.
            if (arquivos.startsWith("[ _") || arquivos.startsWith("[_")) {
                indexados = 0;
                totalaindexar = 1;
                String amd = new String(arquivos).replaceFirst(" ", "  ");
            }
            Log.e("Arquivos", ">" + arquivos + "<");
            Log.e("IndexTotalIndexar", "Indexados " + String.valueOf(indexados) + "<> " + "Total Indexar " + String.valueOf(totalaindexar));
            String tabela = "";
            String acao = "";
            Log.e("Livro", params[5] + "<");
            String slug = params[1];
            // A slug holding "(" followed by any one character and ")" is cut before that marker,
            // so "rh(.)2" is sent as "rh".
            if (slug.contains("(.)")) {
                String[] recortarslug = params[1].split("\\(.\\)");
                slug = recortarslug[0];
            }
            // For em_id "186" in candidate mode, the slug sent is always "candidatos".
            if (em_id.equals("186") && candidatos) {
                slug = "candidatos";
            }
            String cargaprovisoria = params[5];
            String rg_final = params[4];
            // Once indexados has reached totalaindexar, no request is sent and "3" is returned,
            // which ends the run in onPostExecute.
            if (indexados < totalaindexar) {
                String url_server = servidor + "/acoes/mobile_upload_caixa.php";

                // Candidate mode posts to acoes_operacoes.php with action "idexar_direto" and the
                // table from the "tabelacandidatos" preference. Otherwise the sixth value is
                // blanked, and action and table are sent empty.
                if (candidatos) {
                    String tabla_candidatos = sp.getString("tabelacandidatos", "");
                    url_server = servidor + "/acoes/acoes_operacoes.php";
                    Log.e("Candidatos TRUE", "Servidor: " + url_server + " - Tabela: " + tabla_candidatos);
                    acao = "idexar_direto";
                    tabela = String.valueOf(tabla_candidatos);
                } else {
                    Log.e("Candidatos False", "FALSE");
                    cargaprovisoria = "";
                }
                Log.e("SERVER", url_server);
                // Whitespace is removed from the reply, so " 1\n" becomes "1".
                String indexacao = new httpHandler().post(url_server, "id_usuario", params[3], "id_empresa", params[2], "nome_archivo", arquivos, "rg", rg_final, "slug", slug, "livro", cargaprovisoria, "tabela", tabela, "action", acao, 30000).replaceAll("\\s", "");
                Log.e("Respuesta Index", "UN RG\n\n>" + indexacao + "<\n" + url_server + "\n" + String.valueOf(candidatos));
                // Any reply but a single digit becomes "2", which is treated as failure; a blank
                // reply included.
                if (indexacao.length() != 1 || !Character.isDigit(indexacao.charAt(0))) indexacao = "2";
                return new String[]{indexacao, "nada", indexacao};
            } else {
                return new String[]{"3", "nada", "nada"};
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            loadingtext.setText("Indexando as imagens no sistema");
            loadingly.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(String[] result) {
            Log.e("Post INDEXAR", result[0] + "__>>>" + result[2] + "<<<");
            if (isDestroyed()) return;
            loadingly.setVisibility(View.GONE);
            // result[0] is "3" or the reply's single digit.
            int resultado = Integer.valueOf(result[0]);
            // 1 counts one accepted list, 3 means the target was already met, and any other digit
            // is a failure. Every result but 1 ends the run through volver.
            if (resultado == 1) {
                indexados++;
                verificar_indexados();
            } else if (resultado == 3) {
                Log.e("Error", "Quiere indexar mas de lo que debe");
                procesando = false;
                volver();
            } else {
                Log.e("NO Escribio", "No se pudo escribir en el servidor hay que probar de nuevo");
                Log.e("Post INDEXAR", result[0] + "__>>>" + result[2] + "<<<");
                Toast.makeText(FotosUnRg.this, "Falha ao transferir alguns arquivos. Por favor tente novamente.", Toast.LENGTH_LONG).show();
                procesando = false;
                volver();
            }
        }
    }

    /**
     * First step of book-mode indexing: posts action "criarlivro" with the company, rg, book
     * value, slug and user, in that parameter order. The reply, with its line breaks removed, is
     * passed on unchanged.
     */
    private class escribir_livro extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... params) {
            Log.e("Indexar", params[0] + "_" + params[1] + "_" + params[2] + "_" + params[3] + "_" + params[4]);
            Log.e("IndexTotalIndexar", "Indexados " + String.valueOf(indexados) + "<> " + "Total Indexar " + String.valueOf(totalaindexar));
            String miempresa = params[0];
            String rg_index = params[1];
            String livro = params[2];
            String slug = params[3];
            String usuario = params[4];
            Log.e("Servidor", servidor + "/acoes/acoes_interno.php");
            String indexacion_php =
                    new httpHandler().post(
                            servidor + "/acoes/acoes_interno.php",
                            "empresa", miempresa,
                            "rg", rg_index,
                            "livro", livro,
                            "slug", slug,
                            "id_usuario", usuario,
                            "action", "criarlivro",
                            "celu", "sim",
                            "g", "a", 30000);

            Log.e("Respuesta Index", ">" + indexacion_php + "<");
            String mandarindex = indexacion_php.replace("\r\n", "").replace("\n", "");
            return mandarindex;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            loadingtext.setText("Indexando as imagens no sistema");
            loadingly.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(String result) {
            Log.e("Post Criar PDF LIVRO", result + "__");
            if (isDestroyed()) return;
            loadingly.setVisibility(View.GONE);
            // A reply ending in ".pdf ]", the same bracketed form that generarindexacoes builds,
            // is taken as the file list and sent through indexarlivro. Any other reply ends the
            // run.
            if (result.endsWith(".pdf ]")) {
                indexarlivro(result);
            } else {
                Log.e("NO Criou", "PDF Não Criado");
                Toast.makeText(FotosUnRg.this, "Falha ao transferir alguns arquivos. Por favor tente novamente.", Toast.LENGTH_LONG).show();
                procesando = false;
                volver();
            }

        }
    }

}
