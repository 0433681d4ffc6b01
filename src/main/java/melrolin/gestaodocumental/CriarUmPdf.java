/*
 * Builds PDFs from the photos stored on the device for one rg, uploads each PDF and then registers
 * it on the server, and deletes the local files and rows only after the server confirms. onCreate
 * reads the batch settings from the default shared preferences. It then either makes one PDF per
 * document slug (generarindexacoes) or one PDF for the whole rg. Each PDF goes through
 * subir_arquivo, then prepararindexacao, then escribir_servidor, whose reply leads to
 * borrararquivos or eliminarmultis and finally volver. The tasks share the fields pdfseliminar,
 * subidos, indexadosmulti, slug and candidatos, so the order of their callbacks decides when
 * cleanup happens.
 */
package melrolin.gestaodocumental;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CriarUmPdf extends AppCompatActivity {
    /**
     * Both handles are replaced in onCreate when desdegrupos is set, and every query and delete
     * below goes through them.
     */
    public SQLiteDatabase db_fotos, db_dados;
    public RelativeLayout loadingly;
    public TextView loadingtext;
    public SharedPreferences sp;
    /**
     * candidatos can also be switched to true later by escribir_servidor, which changes both the
     * registration request and where volver navigates.
     */
    public Boolean desdegrupos, candidatos, separarmulti;
    String slug, em_id, pdf_eliminar;
    String rg, usuario, empresa, us_id, servidor, rgcandidato;
    /**
     * Gates the Back key; it becomes true only through volver(false) or a failed registration.
     */
    public Boolean habilitadovolver = false;
    /**
     * Counts registrations answered with "1" in separated mode; cleanup starts when it reaches
     * pdfseliminar.size().
     */
    int indexadosmulti = 0;
    /**
     * pdfs holds the file names for the slug being processed, pdfseliminar every PDF generated,
     * and subidos every PDF whose upload succeeded.
     */
    ArrayList<String> slugs, pdfs, pdfseliminar, subidos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.criarunpdf);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        rg = sp.getString("rgmulti", "");
        // An empty stored rg falls back to the value from Gen().mes().
        if (rg.length() < 1) {
            rg = new Gen().mes();
        }
        usuario = sp.getString("usuariomulti", "");
        empresa = sp.getString("empresamulti", "");
        slug = sp.getString("slugmulti", "");
        candidatos = sp.getBoolean("candidatos", false);
        em_id = sp.getString("em_id", "");
        separarmulti = sp.getBoolean("separarmulti", true);
        us_id = sp.getString("us_id", "");
        desdegrupos = sp.getBoolean("desdegrupos", false);
        db_fotos = new SqlFotos(this, "fotos", null, 1).getWritableDatabase();
        db_dados = new SqlFotosDados(this, "fotosdados", null, 1).getWritableDatabase();
        if (desdegrupos) {
            db_fotos = new SqlGrupos(this, "grupos", null, 4).getWritableDatabase();
            db_dados = new SqlFotosIndexar(this, "fotosindexar", null, 1).getWritableDatabase();
        }
        loadingly = (RelativeLayout) findViewById(R.id.loadinglayout);
        // The overlay ends up clickable with a no-op listener, so while it is shown, taps are
        // consumed instead of reaching the views beneath it.
        loadingly.setClickable(false);
        loadingtext = (TextView) findViewById(R.id.textloading);
        loadingly.setClickable(true);
        loadingly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nada(null);
            }
        });
        loadingly.setVisibility(View.VISIBLE);
        loadingtext.setText("Procesando o pedido, espere por favor");
        servidor = new Gen().servidor();
        slugs = new ArrayList<String>();
        pdfs = new ArrayList<String>();
        pdfseliminar = new ArrayList<String>();
        subidos = new ArrayList<String>();
        rgcandidato = "";
        // In candidate mode, column 7 of the first fotos row for this rg becomes rgcandidato; it
        // stays empty when there is no row.
        if (candidatos) {
            Cursor resultado = db_fotos.rawQuery("SELECT * FROM fotos WHERE rg = ?", new String[]{rg});
            if (resultado.moveToFirst() || resultado.getCount() > 0) {
                rgcandidato = resultado.getString(7);
                Log.e("Resposta", rgcandidato);
            } else {
                Log.e("SEM Resposta", rgcandidato);
            }
        }
        Log.e("INFOS", "\n\n\nRG " + rg + "__Usuario " + usuario + "__Empresa " + empresa + "__Slug " + slug + "\n\n\n");
        // With separarmulti, one PDF is built per slug; otherwise a single PDF covers the whole
        // rg.
        if (separarmulti) {
            generarindexacoes();
        } else {
            String archivoamandar = new Gen().pdfmulti(rg, usuario, empresa, candidatos, rgcandidato);
            // PDFindexMultiPage returns the generated file name, or "2" when there was nothing to
            // include.
            String resultado = new PDFindexMultiPage().pdfmulti(archivoamandar, rg, this, "");
            pdf_eliminar = resultado;
            Log.e("Respuesta", resultado);
            String mens = "SELECT * FROM fotos WHERE rg = ?";
            String slugenviar = "";
            Cursor cursor = db_fotos.rawQuery(mens, new String[]{rg});
            Log.e("Minha Consulta", "\"SELECT * FROM fotos WHERE rg ='\" + rg + \"'\"");
            // slugenviar ends up holding column 6, the same column generarindexacoes reads as
            // fotosjson; it travels through the upload task and becomes the livro value.
            if (cursor.moveToFirst() || cursor.getCount() > 0) {
                slugenviar = cursor.getString(4);
                slugenviar = cursor.getString(6);
            }
            // The PDF builder returns "2" when the rg has no files; nothing is uploaded in that
            // case, and Back leaves.
            if (resultado.equals("2")) {
                Toast.makeText(this, "Sem arquivos no rg " + rg, Toast.LENGTH_LONG).show();
                loadingly.setVisibility(View.GONE);
                volver(false);
            } else {
                // The arguments are the file name, the counter shown in the progress text, the
                // slug, and the value that is forwarded as slugenviar.
                new subir_arquivo().execute(resultado, "1", slug, slugenviar);
                loadingly.setVisibility(View.VISIBLE);
                loadingtext.setText("Carregando");
            }
        }
    }

    /**
     * Runs after a successful upload. It wraps the name as "[ name ]", takes the rg from the file
     * name and starts the server registration.
     */
    public void prepararindexacao(String archivo, String slugactual, String slugenviar) {
        String filesend = "[ " + archivo + " ]";
        if (em_id.equals("186")) {
            slugenviar = slugenviar + slug;
        }
        Log.e("INFO", ".\n\n\n" + slugenviar + "\n\n\n.");
        String myrg = rg;
        Log.e("RG - meurg", ">" + rg + "_" + myrg + "<");
        // O rg vem no nome do arquivo, entre "_-_b_-_" e "_-_c_-_.pdf"
        String rgenviar = archivo.substring(archivo.lastIndexOf("_-_b_-_") + 7);
        rgenviar = rgenviar.trim().replaceAll("_-_c_-_.pdf", "");
        Boolean verificar = true;
        // In candidate mode the rg read in onCreate is sent instead. An empty slugenviar skips
        // registration and leaves through volver(true) without deleting any local data.
        if (candidatos) {
            rgenviar = rgcandidato;
            if (slugenviar.length() <=0){
                verificar=false;
            }
        }
        if (verificar) {
            new escribir_servidor().execute(filesend, slugactual, empresa, usuario, rgenviar, slugenviar);
        } else {
            volver(true);
        }
        // The overlay is shown even when volver(true) has just finished the activity.
        loadingly.setVisibility(View.VISIBLE);
        loadingtext.setText("Carregando");
    }

    /**
     * Runs only after the server has confirmed registration. It walks every fotosdados row for the
     * rg, newest first, deletes that row's PDF and photo files and then the row itself. It then
     * deletes the single-mode PDF and the fotos rows for the rg, and leaves the screen.
     */
    public void borrararquivos() {
        String mensfoto = "SELECT * FROM fotosdados WHERE rg = ? ORDER BY id DESC";
        Cursor cursor = db_dados.rawQuery(mensfoto, new String[]{rg});
        try {

            while (cursor.moveToNext()) {
                String id_dados = String.valueOf(cursor.getInt(0));
                String archivo_dados = cursor.getString(2);
                // Column 7 is read as an integer and its decimal text is used as the file name.
                String archivo_pdf = String.valueOf(cursor.getInt(7));
                String mensaje = "";
                File file = new File(getDir("fotos", MODE_PRIVATE).toString());
                file.mkdirs();
                mensaje = archivo_pdf + "a";
                if (mensaje.length() > 1) {
                    File file2 = new File(file, archivo_pdf);
                    int inarchivo = (int) file2.length();
                    double pesoenmb = (double) inarchivo / (1024 * 1024);
                    Log.e("PDF BORRAR ", "peso: >> " + String.valueOf(pesoenmb));
                    // File.length() is 0 for a missing file, so only files that exist and are not
                    // empty are deleted.
                    if (pesoenmb > 0) {
                        file2.delete();
                    }
                }
                mensaje = archivo_dados + "a";
                if (mensaje.length() > 1) {
                    File file2 = new File(file, archivo_dados);
                    int inarchivo = (int) file2.length();
                    double pesoenmb = (double) inarchivo / (1024 * 1024);
                    Log.e("Foto BORRAR ", "peso: >> " + String.valueOf(pesoenmb));
                    if (pesoenmb > 0) {
                        file2.delete();
                    }
                }
                // id_dados comes from getInt, so the inlined where clause only ever contains
                // digits.
                String whereClause = "id ='" + id_dados + "'";
                db_dados.delete("fotosdados", whereClause, null);
            }
        } catch (UnknownError e) {
            Log.e("ERROR SQL", e.toString());
        }
        File file = new File(getDir("fotos", MODE_PRIVATE).toString());
        file.mkdirs();
        String mensaje = pdf_eliminar + "a";
        if (mensaje.length() > 1) {
            // In separated mode the generated PDFs are deleted by eliminarmultis instead.
            if (!separarmulti) {
                File file2 = new File(file, pdf_eliminar);
                int inarchivo = (int) file2.length();
                double pesoenmb = (double) inarchivo / (1024 * 1024);
                Log.e("PDF ELIMINAR ", "peso: >> " + String.valueOf(pesoenmb));
                if (pesoenmb > 0) {
                    file2.delete();
                }
            }

        }
        String whereClause = "rg = ?";
        // The fotos rows are removed only after the per-photo cleanup loop has finished.
        db_fotos.delete("fotos", whereClause, new String[]{rg});
        String mens = "PDF carregado com succeso no sistema da nimbora";
        Toast.makeText(this, mens, Toast.LENGTH_LONG).show();
        volver(true);
    }

    // Gera e envia um PDF por slug com as fotos do rg
    public void generarindexacoes() {
        // The first fotos row for the rg supplies column 4, a JSON with "id" and a "slugs" array,
        // as well as column 6 (fotosjson) and column 7 (rgvalido). For each slug, the matching
        // fotosdados file names are gathered, one PDF is built and its upload is started.
        Cursor cursor;
        String mens = "SELECT * FROM fotos WHERE rg = ?";
        cursor = db_fotos.rawQuery(mens, new String[]{rg});
        Log.e("Minha Consulta", "\"SELECT * FROM fotos WHERE rg ='\" + rg + \"'\"");
        try {
            Integer loop1 = 0, loop2 = 0;
            Boolean primera = true;
            if (cursor.moveToFirst() || cursor.getCount() > 0) {
                String slugsdocu = cursor.getString(4);
                String fotosjson = cursor.getString(6);
                String rgvalido = cursor.getString(7);
                String slugcaixa = cursor.getString(5);

                JSONObject reader = new JSONObject(slugsdocu);
                String idgate = reader.getString("id");
                JSONArray slugsobj = reader.getJSONArray("slugs");
                // A sentinel slug "vacio" is appended, unless the list holds one, so photos saved
                // without a document slug are still gathered and sent; it is sent as an empty slug.
                JSONObject nuevo = new JSONObject("{\"nombre\":\"vacio\",\"slug\":\"vacio\"}");
                // The check searches the raw JSON text, so it only matches the exact spelling
                // "\"slug\":\"vacio\"" with no spaces.
                if (!slugsdocu.contains("\"slug\":\"vacio\"")) slugsobj.put(nuevo);
                loop2 = 0;
                for (int i = 0; i < slugsobj.length(); i++) {
                    String slugactual = slugsobj.getJSONObject(i).getString("slug");
                    Cursor consultar = null;
                    // The row count is compared in the finally block with loop2, which counts the
                    // rows actually read for this slug.
                    consultar = db_dados.rawQuery("SELECT * FROM fotosdados WHERE rg = ? AND slug = ?", new String[]{rg, slugactual});
                    int resultados = consultar.getCount();
                    try {
                        while (consultar.moveToNext()) {
                            String aarchivo_pdf = consultar.getString(7);
                            String folderfoto = consultar.getString(4);
                            loop2 += 1;
                            Integer finarch = consultar.getPosition();
                            String espacio = "";
                            // Only the first row gets a leading space. For [" a.pdf ", "b.pdf "],
                            // String.valueOf yields "[ a.pdf , b.pdf ]", the list form the PDF
                            // builder receives.
                            if (finarch < 1) {
                                espacio = " ";
                            }
                            pdfs.add(espacio + aarchivo_pdf + " ");
                        }
                    } finally {
                        // The branch runs only when every row was read. A slug with no rows has 0
                        // == 0 and an empty pdfs, so it just clears primera.
                        if (resultados == loop2) {
                            if (resultados > 0) {
                                // loop1 counts only slugs that have rows, so the PDFs are numbered
                                // 1, 2, 3 across the non-empty slugs. It is also the counter shown
                                // in the upload progress text.
                                loop1 += 1;
                            }
                            if (pdfs.size() > 0) {
                                String archivoamandar = String.valueOf(pdfs);
                                slug = slugactual;
                                String idusuario = us_id;
                                String rgnormal = rg;
                                pdfs.clear();
                                if (slug.equals("vacio")) {
                                    slug = "";
                                }
                                Log.e("ARQUIVOS", "\n\n\n" + archivoamandar + "\n\n\n");
                                Log.e("INFO", ".\n\n\n" + fotosjson + "\n\n\n.");
                                // Numbered after the time, so PDFs made in one second differ.
                                String archivomulti = new Gen().pdfmulti(rg, usuario, empresa, candidatos, rgvalido).replaceFirst("_-_a_-_", "_" + loop1 + "_-_a_-_");
                                String resultado = new PDFindexMultiPage().pdfmulti(archivomulti, rg, this, slugactual);
                                Log.e("Respuesta", resultado);
                                if (resultado.equals("2")) {
                                    Toast.makeText(this, "Sem arquivos no rg " + rg, Toast.LENGTH_LONG).show();
                                } else {
                                    // Each PDF has its own upload task, and each task's completion
                                    // starts that PDF's own registration.
                                    new subir_arquivo().execute(resultado, String.valueOf(loop1), slug, fotosjson);
                                    loadingly.setVisibility(View.VISIBLE);
                                    loadingtext.setText("Carregando");
                                    // The size of pdfseliminar is the number of "1" replies
                                    // escribir_servidor waits for before deleting anything.
                                    pdfseliminar.add(resultado);
                                }
                                primera = false;
                                loop2 = 0;
                            } else {
                                primera = false;
                            }
                        }
                    }
                    // primera stays true only if the first slug's rows were not all read, which
                    // ends the loop after that slug.
                    if (primera) {
                        break;
                    }
                }
                Log.e("TERMINO", "LOOP");
                // No PDF made, as for an rg with no files: nothing is uploaded, and Back leaves.
                if (pdfseliminar.isEmpty()) {
                    Toast.makeText(this, "Sem arquivos no rg " + rg, Toast.LENGTH_LONG).show();
                    loadingly.setVisibility(View.GONE);
                    volver(false);
                }
                if (primera) {
                    return;
                }
            } else {
                // No fotos row exists for this rg, so nothing is built or uploaded.
                Toast.makeText(this, "Erro, nao existe o rg cadastrado no celular.", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            Log.e("Gerar Indexacao", e.toString());
            Toast.makeText(this, "Erro, tente novamente.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only logs the counts of generated and uploaded PDFs; no state changes here.
     */
    public void verificarsubidos() {
        Integer quequiere = pdfseliminar.size();
        Integer notengoo = subidos.size();
        Log.e("ELIM - SUBID", quequiere.toString() + " , " + notengoo.toString());
        if (quequiere == notengoo) {
            Log.e("SAO IGUAIS", "Debería eliminar todo");
        }
    }

    /**
     * Deletes every generated PDF from the private "fotos" directory and then empties the list.
     * volver(false) calls it with false, which keeps the photos and rows so a retry can rebuild
     * the PDFs. It is called with true once every PDF has been registered.
     */
    public void eliminarmultis(Boolean apagarfotos) {
        Integer tam = pdfseliminar.size();
        if (tam>0){
            for (int i=0;i<tam;i++){
                String filesend=pdfseliminar.get(i).toString();
                String mensaje = "";
                File file = new File(getDir("fotos", MODE_PRIVATE).toString());
                file.mkdirs();
                mensaje = filesend + "a";
                if (mensaje.length() > 1) {
                    File file2 = new File(file, filesend);
                    int inarchivo = (int) file2.length();
                    double pesoenmb = (double) inarchivo / (1024 * 1024);
                    Log.e("PDF ELIMINAR MULTI", "peso: >> " + String.valueOf(pesoenmb));
                    if (pesoenmb > 0) {
                        file2.delete();
                    }
                }
                // The data cleanup runs once, after the last PDF has been deleted, and only when
                // every PDF was registered.
                if (i==tam-1 && apagarfotos){
                    borrararquivos();

                }
            }
            pdfseliminar.clear();
        }
    }

    /**
     * Parameters: [0] file name, [1] progress counter, [2] slug, [3] value forwarded as
     * slugenviar. The result is the upload code followed by the file name, slug and forwarded
     * value.
     */
    private class subir_arquivo extends AsyncTask<String, Integer, String[]> {

        @Override
        protected String[] doInBackground(String... strings) {
            // Integer.valueOf throws on text that is not a number; the callers pass "1" or loop1.
            int enviados = Integer.valueOf(strings[1]).intValue();
            publishProgress(enviados);
            File file = new File(getDir("fotos", MODE_PRIVATE).toString());
            file.mkdirs();
            File archivopdf = new File(file, strings[0]);
            int peso = (int) archivopdf.length();
            double pesoenmb = (double) peso / (1024 * 1024);
            // The upload result code is turned into text, and only "1" counts as success in
            // onPostExecute.
            Integer resfinal = new SubirRetrofil().subido(rg, strings[0], CriarUmPdf.this, "fotos", "/nimbora/acoes/upload_cargasmoviles_cloud.php");
            return new String[]{String.valueOf(resfinal), strings[0], strings[2], strings[3]};
        }

        @Override
        protected void onPostExecute(String[] strings) {
            loadingly.setVisibility(View.GONE);
            // On success, the file is recorded in subidos and registration starts. Any other code
            // runs volver(false), which deletes the generated PDFs and enables Back.
            if (strings[0].equals("1")) {
                Log.e("subió", "ok");
                subidos.add(strings[1]);
                prepararindexacao(strings[1], strings[2], strings[3]);
            } else {
                Log.e("NO subió", "error");
                volver(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            String mens = "Carregando arquivo " + values[0];
            loadingtext.setText(mens);
            loadingly.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parameters: [0] "[ name ]", [1] slug, [2] empresa, [3] usuario, [4] rg, [5] livro. Candidate
     * requests go to acoes_operacoes.php with an action and a table; other requests go to
     * mobile_upload_caixa.php with livro cleared.
     */
    private class escribir_servidor extends AsyncTask<String, Integer, String[]> {
        @Override
        protected String[] doInBackground(String... strings) {
            Log.e("IndexarUnPDF", "Arq >" + strings[0] + "<" + "_" + strings[1] + "_" + strings[3] + "_" + strings[2] + "_" + strings[4]);
            String fileSend = strings[0];
            if (fileSend.startsWith("[ _") || fileSend.startsWith("[_")) {
                fileSend.replaceFirst(" ", "  ");
            }
            Log.e("Arquivos", ">" + fileSend + "<");
            String servidorcandidato = servidor + "/acoes/mobile_upload_caixa.php";
            String slugenviar = strings[1];
            if (em_id.equals("186") && candidatos) {
                slugenviar = "candidatos";
            }
            // Only the part before "(.)" is sent; for example, "docs(.)x" becomes "docs".
            if (slugenviar.contains("(.)")) {
                String[] datos = slugenviar.split("\\(\\.\\)");
                slugenviar = datos[0];
            }
            String livro = strings[5];
            String rgenviar = strings[4];

            String tablaenviar = "", action = "";
            Log.e("Tamanho RG", String.valueOf(rgenviar.length()));
            // An rg without "-" or with any length other than 8 switches to candidate mode.
            // "1234-567" keeps the current mode, while "12345678" switches. The field keeps this
            // value for later tasks and for volver.
            if (!rgenviar.contains("-") || !(rgenviar.length() == 8)) {
                candidatos = true;
            }
            if (candidatos) {
                tablaenviar = sp.getString("tabelacandidatos", "");
                servidorcandidato = servidor + "/acoes/acoes_operacoes.php";
                Log.e("Candidatos TRUE", "Servidor: " + servidorcandidato + " - Tabela: " + tablaenviar + " _Slug: " + slug + " - Acao: idexar_direto");
                action = "idexar_direto";
            } else {
                livro = "";
            }

            Log.e("enviando", servidorcandidato + "\n\nid_usuario " + strings[3] + "\n\nid_empresa " + strings[2] + "\n\nnome_archivo " + fileSend + "\n\nrg " + rgenviar + "\n\nslug " + slugenviar + "\n\nlivro " + livro + "\n\naction " + action + "\n\ntabela " + tablaenviar + "\n\n");
            // All whitespace is removed from the reply before it is checked below.
            String res1 = new httpHandler().post(servidorcandidato, "id_usuario", strings[3], "id_empresa", strings[2], "nome_archivo", fileSend, "rg", rgenviar, "slug", slugenviar, "livro", livro, "action", action, "tabela", tablaenviar, 30000).replaceAll("\\s", "");
            Log.e("Respuesta Index", ">" + res1 + "<" + servidorcandidato);
            String respuesta = "";
            // The response has all whitespace stripped, so a single digit such as "1" or "3" is
            // passed through as is, while any other reply, empty included, is failure code "2".
            if (res1.length() != 1 || !Character.isDigit(res1.charAt(0))) {
                respuesta = "2";
                Log.e("Respuesta Index2", ">" + respuesta + "<");
            } else {
                respuesta = res1;
            }
            return new String[]{respuesta, "nada"};
        }

        @Override
        protected void onPostExecute(String[] strings) {
            Log.e("Post INDEXAR", strings[0] + "__");
            loadingly.setVisibility(View.GONE);
            loadingtext.setText("Carregando");
            Boolean escribio = false;
            // strings[0] is always a single digit at this point, so Integer.valueOf cannot throw.
            Integer resultadoindexado = Integer.valueOf(strings[0]);
            if (resultadoindexado == 1) {
                verificarsubidos();
                if (separarmulti) {
                    // Example: with 3 PDFs generated, only the third "1" reply triggers cleanup.
                    // Any failed reply leaves the counter short, so the photos and rows are kept.
                    indexadosmulti++;
                    if (indexadosmulti == pdfseliminar.size()) eliminarmultis(true);
                }else {
                    borrararquivos();
                }

            } else if (resultadoindexado == 3) {
                Log.e("Error", "Quiere indexar mas de lo que debe");
                String mens = "ERROR o PDF não foi carregado com  no sistema da nimbora";
                Toast.makeText(CriarUmPdf.this, mens, Toast.LENGTH_LONG).show();
                volver(escribio);
            } else {
                Log.e("NO Escribio", "No se pudo escribir en el servidor hay que probar de nuevo");
                String mens = "Falha ao transferir alguns arquivos. Por favor tente novamente.";
                Toast.makeText(CriarUmPdf.this, mens, Toast.LENGTH_LONG).show();
                volver(escribio);
                // volver(false) has already set this flag; it stays true.
                habilitadovolver = true;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            loadingly.setVisibility(View.VISIBLE);
            loadingtext.setText("Indexando as imagens no sistema");
        }
    }

    /**
     * super is never called, so Back does nothing until habilitadovolver is set.
     */
    @Override
    public void onBackPressed() {
        // Back is ignored until a failure enables it, so processing cannot be left halfway.
        if (habilitadovolver) {
            volver(true);
        }
    }

    /**
     * With true, closes this screen and opens Inicio in candidate mode or Fotos otherwise; with
     * false, stays, deletes the generated PDFs and lets Back leave.
     */
    public void volver(Boolean volver) {
        // finish() is called before starting the next screen, so this activity is not kept in the
        // back stack.
        if (volver) {
            if (candidatos) {
                Intent myIntent = new Intent(this, Inicio.class);
                finish();
                startActivity(myIntent);
            } else {
                Intent myIntent = new Intent(this, Fotos.class);
                finish();
                startActivity(myIntent);
            }
        }else {
            eliminarmultis(false);
            habilitadovolver = true;
        }
    }

    /**
     * Listener target for overlay taps; it only logs.
     */
    public void nada(View view) {
        Log.e("Não", " fazer click");
    }
}
