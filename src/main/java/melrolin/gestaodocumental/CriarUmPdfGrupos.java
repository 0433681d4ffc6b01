/*
 * Turns the photos of one locally stored group into PDFs, uploads each PDF, registers it on the
 * server and then deletes the local copies. onCreate reads the group and user settings from shared
 * preferences and picks a mode. With separarmulti off, one PDF covers the whole group. With it on,
 * getuniquevalues and generarindexacoes build one PDF for the first distinct subtype, and a
 * successful index makes eliminaropdfsubido remove that subtype's rows and call getuniquevalues
 * again, so the loop ends when no subtype is left. Each PDF goes through subir_arquivo, then
 * prepararindexacao and escribir_servidor. A failure leads to volver(false), which deletes the
 * generated PDFs and leaves the screen.
 */
package melrolin.gestaodocumental;

import android.content.Context;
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

public class CriarUmPdfGrupos extends AppCompatActivity {

    /*

        1 - pega o rg. desde antes
        2 - pega as imagens relacionadas
        3 - Sobe no servidor de arquivos
        4 - Grava a indexação no servidor

     */
    public RelativeLayout loadingly;
    /**
     * Message shown on the loading overlay. The same text is rewritten by each background task as
     * it runs.
     */
    public TextView loadingtext;
    /**
     * onBackPressed ignores the back key until this is true. It is set only after a failed
     * indexing reply.
     */
    public Boolean habilitadovolver = false;
    String nomegrupo;
    ArrayList<String> slugs;
    /**
     * Name of the PDF built most recently. eliminaropdfsubido deletes this file and resets the
     * name to "" once it has really removed it.
     */
    String pdf_eliminar;
    ArrayList<String> pdfs;
    ArrayList<String> pdfseliminar; // todos os pdfs que foram gerados
    /**
     * Names of PDFs whose upload returned "1", appended in subir_arquivo.onPostExecute.
     */
    ArrayList<String> subidos;
    /**
     * Set when the server answers 1 to an indexing request. borrararquivos deletes local data only
     * while this is true.
     */
    public Boolean indexocerto = false;

    public SQLiteDatabase db_grupos;
    public SQLiteDatabase db_fotosindexar;
    public SharedPreferences sp;
    String rg ;
    public ToastGiga mitoast;
    String servidor;
    String slug ;
    /**
     * Column 2 of the grupos row, loaded by getuniquevalues in tiposubslug mode. When isrgmulti is
     * set, escribir_servidor sends this value as the slug in place of the one passed to it.
     */
    String slugoriginal;

    String usuario,empresa,us_id ;
    public Boolean candidatos;
    public Boolean separarmulti ;
    public Boolean desdegrupos;
    ArrayList<String> valoresunicos ;//Guarda os valores unicos da consulta
    String rgcandidato;
    String em_id;
    /**
     * Together with Gen().isrg(nomegrupo) this chooses the grouping column. Both true means
     * subslug, anything else means tiposubslug.
     */
    public Boolean isrgmulti = false;
    public Integer cantidadtipos = 0;//Cantidade de diferentes divisoes subtipos
    public Integer subindotipos = 0;//Para controlar os indexados
    /**
     * Incremented for every indexing reply, success or not. apagargrupo compares it with
     * cantidadtipos.
     */
    public Integer arquivossubidos = 0; //atualizado quando retorna do escribir_servidor

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.criarunpdf);
        mitoast = new ToastGiga();
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        String rgmulti = sp.getString("rgmulti","");
        isrgmulti = new Gen().isrg(rgmulti);
        rg = sp.getString("idgrupo","");
        nomegrupo = sp.getString("rgindexarstr","");
        // With no idgrupo saved, the group id falls back to the value of Gen().mes().
        if(rg.length()<1){
            rg = new Gen().mes();
        }
        usuario = sp.getString("usuariomulti","");
        empresa = sp.getString("empresamulti","");
        slug = sp.getString("slugmulti","");
        candidatos = sp.getBoolean("candidatos",false);
        em_id=sp.getString("em_id","");
        separarmulti = sp.getBoolean("separarmulti",true);
        us_id = sp.getString("us_id","");
        desdegrupos = sp.getBoolean("desdegrupos",false);
        db_grupos = new SqlGrupos(this, "grupos", null, 4).getWritableDatabase();
        db_fotosindexar =  new SqlFotosIndexar(this, "fotosindexar", null, 1).getWritableDatabase();


        loadingly = findViewById(R.id.loadinglayout);
        loadingly.setClickable(false);
        loadingtext =  findViewById(R.id.textloading);
        // The overlay is made clickable with a listener that does nothing. Taps on it are consumed
        // there while work is running.
        loadingly.setClickable(true);
        loadingly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nada(null);
            }
        });
        loadingly.setVisibility(View.VISIBLE);
        loadingtext.setText("Procesando o pedido, espere por favor");
        servidor = new Gen().servidor();
        slugs = new ArrayList<>();
        pdfs = new ArrayList<>();
        pdfseliminar = new ArrayList<>();
        subidos= new ArrayList<>();
        indexocerto = false;
        valoresunicos = new ArrayList<>();
        rgcandidato = "";

        String separador = "\n\n\n";
        String rgmark = separador+"RG "+rg +"__";
        rgmark += "Usuario "+usuario+"__";
        rgmark += "Empresa "+empresa+"__";
        rgmark += "Slug "+slug+"\n\n\n";
        // separarmulti chooses the mode. When true, getuniquevalues(true) counts the distinct
        // subtypes into cantidadtipos and starts the first round. When false, one PDF for the
        // whole group is built here.
        if(separarmulti){
            getuniquevalues(true);
        } else {
            // With one PDF, both counters are 1, so the progress text reads "1 de um total de 1".
            cantidadtipos =1;
            subindotipos =1;
            String puto = new Gen().pdfmulti(rg, usuario, empresa, candidatos, rgcandidato);

            // True only when nomegrupo is the empty string, because an empty string plus "a" has
            // length 1. In that case the name is looked up in the grupos table.
            if((nomegrupo+"a").length()<2){
                nomegrupo = nomegrupo(rg);
            }
            String pdfgenerado = new PDFindexMultiPage().pdfmultigrupos(puto, rg, this,"","",isrgmulti, nomegrupo);

            pdf_eliminar =pdfgenerado;

            // The text sent for indexing is column 7 of the group's last photo row, a space, and
            // the us_filtro preference.
            String indexar = trazerinfoindexar(rg);
            String us_filtro =sp.getString("us_filtro","");
            indexar +=" "+us_filtro;

            // "2" from pdfmultigrupos means the group had no files, so nothing is uploaded and the
            // screen goes back.
            if(pdfgenerado.equals("2")){
                Toast.makeText(this,"Sem arquivos no rg "+rg
                        ,Toast.LENGTH_LONG).show();
                volver(false);
            } else {
                pdfseliminar.add(pdfgenerado);
                // Arguments are: the PDF name, "1" for progress, the slug, the index text, and an
                // empty subtype. The empty subtype is handed on to escribir_servidor and comes
                // back in its result.
                new subir_arquivo().execute(
                        pdfgenerado,"1",
                        slug,
                        indexar,""
                );
                loadingly.setVisibility(View.VISIBLE);
                loadingtext.setText("Carregando");
            }

        }

    }
    /**
     * Each matching row overwrites the value, so the result is column 7 of the last row the cursor
     * returns. It stays "erro" when no row matches or reading throws.
     */
    public String trazerinfoindexar(String rg){
        String nomeindexar = "erro";

        String selectQuery2 = "SELECT * FROM fotosindexar WHERE idgrupo=?";
        Cursor cu2 = db_fotosindexar.rawQuery(selectQuery2, new String[]{rg});
        try {
            while (cu2.moveToNext()) {
                nomeindexar = cu2.getString(7);

            }

        }catch (Exception e){}

        return nomeindexar;
    }

    /**
     * Runs after a successful upload. It builds the indexing arguments from the uploaded PDF name
     * and starts escribir_servidor.
     */
    public void prepararindexacao(String archivo, String slug,String indexar,String subtipo){
        String nomeindex = "[ " + archivo + " ]";
        String rg = this.rg;
        // The book is the text after the last "_-_b_-_" marker, which is seven characters long,
        // with the "_-_c_-_.pdf" ending removed. Example: "x_-_b_-_L12_-_c_-_.pdf" gives "L12". If
        // the marker is absent, lastIndexOf gives -1, so the substring starts at index 6.
        String book = archivo.substring(archivo.lastIndexOf("_-_b_-_") + 7).trim();
        book = book.replaceAll("_-_c_-_.pdf","");
        Log.e("ESCRIBIR","INDEX:>"+indexar+ "<PDF:"+nomeindex);
        // Passes seven arguments in this order: bracketed name, slug, empresa, usuario, book,
        // index text, subtipo. escribir_servidor reads params[4] as the book and params[5] as the
        // index text.
        new escribir_servidor().execute(nomeindex, slug, empresa, usuario, book,indexar,subtipo);
        loadingly.setVisibility(View.VISIBLE);
        loadingtext.setText("Carregando");

    }


    /**
     * Full cleanup after a single-PDF upload. Group rows are visited newest first. For each row,
     * the files named by columns 7 and 2 in the private "fotos" directory are deleted, and then
     * the row itself. Finally the PDF and the grupos row are removed.
     */
    public void borrararquivos(){

                //eliminar da base de dados
        if(indexocerto){
            String selectQuery2 = "SELECT * FROM fotosindexar WHERE idgrupo=? ORDER BY id DESC";
            Cursor cu2 = db_fotosindexar.rawQuery(selectQuery2, new String[]{rg});
            try {
                while (cu2.moveToNext()) {
                    String id = String.valueOf(cu2.getInt(0));
                    String archivo = cu2.getString(2);
                    String miniatura = String.valueOf(cu2.getInt(7));
                    //eliminar miniatura
                    File sdCard = new File(this.getDir("fotos", Context.MODE_PRIVATE).toString());
                    sdCard.mkdirs();
                    if((miniatura+"a").length()>1){
                        File miniaturafile = new File(sdCard, miniatura);
                        Integer peso = (int) miniaturafile.length();
                        Double ds = Double.valueOf(peso);
                        ds = ds / 1048576.0;
                        // A file that does not exist has length 0, so a delete is attempted only
                        // for files with at least one byte.
                        if(ds>0.0){
                            miniaturafile.delete();
                        }
                    }
                    //eliminar archivo
                    if((archivo+"a").length()>1){
                        File arquivofile = new File(sdCard, archivo);
                        Integer peso = (int) arquivofile.length();
                        Double ds = Double.valueOf(peso);
                        ds = ds / 1048576.0;
                        if(ds>0.0){
                            arquivofile.delete();
                        }
                    }

                    String selection = "id = ?";
                    db_fotosindexar.delete("fotosindexar", selection, new String[]{id});


                }
            } catch (UnknownError e) {
            }
            //eliminar PDF
            File sdCard = new File(this.getDir("fotos", Context.MODE_PRIVATE).toString());
            sdCard.mkdirs();
            if((pdf_eliminar+"a").length()>1) {
                // In separate-subtype mode each PDF has already been deleted by
                // eliminaropdfsubido, so here only the single-PDF case deletes it.
                if(!separarmulti){
                    File pdfDos = new File(sdCard, pdf_eliminar);
                    Integer peso = (int) pdfDos.length();
                    Double ds = Double.valueOf(peso);
                    ds = ds / 1048576.0;
                    if(ds>0.0){
                        pdfDos.delete();
                    }
                }
            }

            //eliminar da tabela grupos
            String selection = "id = ?";
            db_grupos.delete("grupos", selection, new String[]{rg});

            Toast.makeText(this,"PDF carregado com succeso no sistema da melrolin"
                    ,Toast.LENGTH_LONG).show();

        }
        // Navigation happens even when indexocerto is false and nothing was deleted.
        volver(true);

    }


    public void limparunicos(){
        valoresunicos.clear();
        String tamnovo = String.valueOf(valoresunicos.size());
        Log.e("TAMNOVO",tamnovo);
    }

    /**
     * Called once with contar true, from onCreate, and again with false after each subtype is
     * cleaned up. Because of that, cantidadtipos keeps the count from the first call while later
     * calls see fewer values.
     */
    public void getuniquevalues(Boolean contar){
        limparunicos();
        Log.e("getuique", "Abrió");
        String rg = this.rg;
        String coluna = "subslug";//Irá pegar a coluna subslug
        String query1 = "SELECT DISTINCT "+coluna+" FROM fotosindexar WHERE idgrupo=?";

        Cursor cu1  = db_fotosindexar.rawQuery(query1, new String[]{rg});

        Boolean rgm = new Gen().isrg(nomegrupo);

        // subslug mode applies only when both isrgmulti and the group name are rgs. Otherwise the
        // distinct query is rebuilt on tiposubslug, and slugoriginal is read from the group's row.
        if(isrgmulti && rgm){

        } else {
            coluna = "tiposubslug";
            query1 = "SELECT DISTINCT "+coluna+" FROM fotosindexar WHERE idgrupo=?";
            cu1  = db_fotosindexar.rawQuery(query1, new String[]{rg});

            String consultagrupo = "SELECT * FROM grupos WHERE " + "id" +
                    " = ? LIMIT 1";
            Cursor cu = db_grupos.rawQuery(consultagrupo, new String[]{rg});
            if (cu.moveToFirst() || cu.getCount() > 0) {

                slugoriginal =  cu.getString(2);
            }
        }

        Log.e("Cosulta",query1);

            try {
            Integer numerotipos = cu1.getCount();
            if(contar){
                cantidadtipos = numerotipos;
            }

            Log.e("Contagem",String.valueOf(numerotipos));
                // Example: a group with 3 subtypes. Calls 1 to 3 each raise subindotipos and
                // upload one PDF. The fourth call finds 0 values and ends the chain in
                // apagargrupo.
                if(numerotipos>0) {
                    subindotipos ++;
                    while (cu1.moveToNext()) {
                        String uniquevalue = cu1.getString(0);
                        valoresunicos.add(uniquevalue);
                    }

               generarindexacoes();
                } else {
                    apagargrupo();
                }


        } catch (Exception e){
                Log.e("getuique", "ERROR >"+e.toString()+"<\n" +
                        "não gero");



        }


    }


    /**
     * End of the per-subtype loop. The group row is removed only when the number of indexing
     * replies equals the subtype count taken at the start. Both branches then leave through
     * volver(true).
     */
    public void apagargrupo(){
        if(arquivossubidos == cantidadtipos){
            //eliminar da tabela grupos
            String selection = "id = ?";
            db_grupos.delete("grupos", selection, new String[]{rg});

            mitoast.mostrar("PDF carregado com succeso no sistema da melrolin"
                    ,this
                    ,2
                    ,4).show();

        } else {

            mitoast.mostrar("Alguns arquivos não foram subidos, pof favor tente novamente"
                    ,this
                    ,2
                    ,2).show();
        }
        volver(true);
    }

    /**
     * Returns "" when the group has no row.
     */
    public String nomegrupo(String rg){
        String retorno = "";
        String query = "SELECT nomegrupo FROM grupos WHERE id=? LIMIT 1";
        Cursor cursor = db_grupos.rawQuery(query, new String[]{rg});
        if (cursor != null && cursor.moveToFirst()) {
            retorno = cursor.getString(0);
        }
        return  retorno;
    }

   /**
    * Builds and uploads the PDF for the first unique value only. vez stays 0 and continuar is
    * false, so the do-while runs once. The remaining values are handled in later rounds started by
    * eliminaropdfsubido.
    */
   public void generarindexacoes(){
        Boolean continuar = true;
        continuar = false;
        Integer vez = 0;
       Boolean rgm = new Gen().isrg(nomegrupo);
       if(valoresunicos.size()>0){
           String valoratual = valoresunicos.get(vez).toString();
           String infoatual = "";
           String slugatual = "";
           Boolean gerandtituloamano = new Gen().isrg(rg);

                do {

                    // Filters on the same column that getuniquevalues grouped by, so the rows
                    // match the value being processed.
                    String query2 = "SELECT * FROM fotosindexar WHERE idgrupo=? AND subslug = ?";
                    if(isrgmulti && rgm){
                    } else {
                        query2 = "SELECT * FROM fotosindexar WHERE idgrupo=? AND tiposubslug = ?";
                    }
                    Cursor cu2 = db_fotosindexar.rawQuery(query2, new String[]{rg, valoratual});
                    Log.e("Consulta2",query2);
                    cu2.getCount();

                    //Aqui se pega o título após pegar as fotos
                try {
                    // Photo names come from column 6. The first name gets a leading space and
                    // every name a trailing space. slugatual and infoatual end up holding columns
                    // 3 and 7 of the last row.
                    while (cu2.moveToNext()) {
                        String foto = cu2.getString(6);

                        slugatual = cu2.getString(3);

                        infoatual =  cu2.getString(7);
                        String nomecomfiltro = cu2.getString(4);

                        if(!infoatual.contains(nomecomfiltro)){
                            if(gerandtituloamano){
                            }
                        }
                       String salto = "";
                       if(cu2.getPosition()<1){
                           salto = " ";
                       }
                       pdfs.add(salto+foto+" ");

                    }
                }
                    finally {
                        if(pdfs.size()>0) {
                            continuar = false;
                            String textopdf = String.valueOf(pdfs);

                            // When the group name is an rg, the slug sent is the last row's column
                            // 3 instead of the preference value.
                            if(new Gen().isrg(nomegrupo)){
                                slug = slugatual;
                            }
                            pdfs.clear();
                            // The stored placeholder "vacio" is sent as an empty slug.
                            if(slug.equals("vacio")){
                                slug = "";
                            }
                            String indexar2 = infoatual;
                            String us_filtro =sp.getString("us_filtro","");
                            indexar2 +=" "+us_filtro;
                            String rstoca = rg;
                            //Se o nome do grupo é um rg, usa o nome e não o número
                            if(rgm){
                                rstoca = nomegrupo;
                                // The first "_-_a_-_" gets a counter inserted before it, so PDFs
                                // in the same run get different names. Example: with two PDFs
                                // already listed, it becomes "_2_-_a_-_".
                                String archivomulti = new Gen().pdfmulti(rstoca, usuario, empresa, candidatos, rgcandidato).replaceFirst("_-_a_-_", "_" + pdfseliminar.size() + "_-_a_-_");
                               String pega = new PDFindexMultiPage().pdfmultigrupos(archivomulti, rg, this,slug,valoratual,isrgmulti, nomegrupo);


                                // "2" from pdfmultigrupos means no files matched. continuar is
                                // false here, so volver deletes the generated PDFs and leaves.
                                if(pega.equals("2")){
                                    mitoast.mostrar("Sem arquivos no GRUPO"
                                            ,this
                                            ,2
                                            ,2).show();
                                    volver(continuar);
                                } else {
                                    // vez ("0") is passed as the progress value. valoratual is the
                                    // subtype that comes back to eliminaropdfsubido after
                                    // indexing.
                                    new subir_arquivo().execute(
                                            pega,String.valueOf(vez),
                                            slug,
                                            indexar2,
                                            valoratual
                                    );
                                    Log.e("SubirSlug",">"+slug+"<"+"-Indexar: "+indexar2 +"->Subtipo: "+valoratual+"PDF>"+pega+"<");
                                    pdf_eliminar =pega;

                                    loadingly.setVisibility(View.VISIBLE);
                                    loadingtext.setText("Carregando");
                                    pdfseliminar.add(pega);
                                }
                            } else {
                       //criarpdf
                                String archivomulti = new Gen().pdfmulti(rstoca, usuario, empresa, candidatos, rgcandidato).replaceFirst("_-_a_-_", "_" + pdfseliminar.size() + "_-_a_-_");
                                String pega = new PDFindexMultiPage().pdfmultigrupos(archivomulti, rg, this,slug,valoratual,isrgmulti, nomegrupo);
                                if(pega.equals("2")){
                                    mitoast.mostrar("Sem arquivos no GRUPO"
                                            ,this
                                            ,2
                                            ,2).show();
                                    volver(continuar);
                                } else {
                                    new subir_arquivo().execute(
                                            pega,String.valueOf(vez),
                                            slug,
                                            indexar2,
                                            valoratual
                                    );
                                    Log.e("SubirSlug",">"+slug+"<"+"-Indexar: "+indexar2 +"->Subtipo: "+valoratual+"PDF>"+pega+"<");
                                    pdf_eliminar =pega;

                                    loadingly.setVisibility(View.VISIBLE);
                                    loadingtext.setText("Carregando");
                                    pdfseliminar.add(pega);
                                }
                            }

                        }
                    }

                } while(continuar);
        }
    }

    public void verificarsubidos(){
        Integer indexados = pdfseliminar.size();
        Integer subidos2= subidos.size();

    }
    /**
     * Deletes the PDF just indexed and the photo files behind it, then removes the subtype's rows
     * and starts the next round. The order matters: files are found through rows that are deleted
     * afterwards.
     */
    public void eliminaropdfsubido(String subtipo){
            File sdCard = new File(this.getDir("fotos", Context.MODE_PRIVATE).toString());
            sdCard.mkdirs();
            Log.e("pdfsubido",pdf_eliminar);
            File pdfDos = new File(sdCard, pdf_eliminar);
            Integer peso = (int) pdfDos.length();
            Double ds = Double.valueOf(peso);
            ds = ds / 1048576.0;
            Log.e("PDFGER ", "peso: " + String.valueOf(ds)+"Ahora borrar");
            boolean ei = false;
            if(pdfDos.exists()){
                  pdfDos.delete();
                ei = true;
            }
        //Eliminar a multi imagen
            String pdfmultipag = "SELECT * FROM fotosindexar WHERE idgrupo=? ORDER BY id ASC";
            String[] argsconsulta = new String[]{rg};
            String querydelete = "idgrupo=?";
            String[] argsdelete = new String[]{rg};
        // The filter must match the column generarindexacoes grouped by: subslug when both rgmulti
        // and the group name are rgs, and tiposubslug otherwise. Without that, getuniquevalues
        // would find the same subtype again.
        if(isrgmulti && new Gen().isrg(nomegrupo)) {
            if(subtipo.length()>0){
                pdfmultipag = "SELECT * FROM fotosindexar WHERE idgrupo=? AND subslug=? ORDER BY id ASC";
                argsconsulta = new String[]{rg, subtipo};
                querydelete = "idgrupo=? AND subslug=?";
                argsdelete = new String[]{rg, subtipo};
            }

        } else {
            // With isrgmulti set but a non-rg group name, the filter is on tiposubslug even when
            // subtipo is empty.
            if(isrgmulti) {
                pdfmultipag = "SELECT * FROM fotosindexar WHERE idgrupo=? AND tiposubslug=? ORDER BY id ASC";
                argsconsulta = new String[]{rg, subtipo};
                querydelete = "idgrupo=? AND tiposubslug=?";
                argsdelete = argsconsulta;
            } else {
                if(subtipo.length()>0){
                    pdfmultipag = "SELECT * FROM fotosindexar WHERE idgrupo=? AND tiposubslug=? ORDER BY id ASC";
                    argsconsulta = new String[]{rg, subtipo};
                    querydelete = "idgrupo=? AND tiposubslug=?";
                    argsdelete = new String[]{rg, subtipo};
                } else {
                    pdfmultipag = "SELECT * FROM fotosindexar WHERE idgrupo=? ORDER BY id ASC";
                    argsconsulta = new String[]{rg};
                    querydelete = "idgrupo=?";
                    argsdelete = new String[]{rg};
                }

            }

        }

            Log.e(" Borrarteste","pdfmultipage\n"+pdfmultipag + "\nrgmulti: "+isrgmulti);
            Cursor pdfmulti = db_fotosindexar.rawQuery(pdfmultipag, argsconsulta);

            // Equivalent to the cursor having at least one row.
            if ((pdfmulti.getCount() + 1) > 1) {
                int i = 0;
                while (pdfmulti.moveToNext()) {

                    // Column 2 holds the image file name. The Foto and tipo text is only built
                    // alongside it and is not used outside this loop.
                    String imagen = pdfmulti.getString(2);
                    String idfoto = pdfmulti.getString(0);

                    i += 1;
                    String Foto = "Foto " + String.valueOf(i);
                    String tipofoto = pdfmulti.getString(5);
                    Foto += " \n"+"Tipo:"+tipofoto;
                    Log.e("ImagemMostrar", imagen);

                    File file = new File(sdCard, imagen);
                    peso = (int) file.length();
                    ds = Double.valueOf(peso);
                    ds = ds / 1048576.0;
                    Log.e("Imagen para PDF: ", "peso: " + String.valueOf(ds)+"Ahora borrar");
                    if(file.exists()){
                        file.delete();
                    }

                }
            }

            Log.e("Eliminar",String.valueOf(ei));

            // ei is true only when the PDF file existed and delete was called. If the file was
            // missing, the rows are kept and no next round starts.
            if(ei){
                pdf_eliminar = "";
                db_fotosindexar.delete("fotosindexar", querydelete, argsdelete);
                getuniquevalues(false);
            }


    }

    /**
     * Deletes every generated PDF still listed. After the last one it either runs the full cleanup
     * or only navigates back. The list is cleared after the loop; with an empty list it only
     * navigates back.
     */
    public void eliminarmultis(Boolean todos){
        // Aliases the field rather than copying it, so the clear after the loop empties
        // pdfseliminar itself.
        ArrayList<String> nomes = pdfseliminar;
        int pdfs = nomes.size();
        if(pdfs>0) {
            for (int i = 0; i < pdfs; i++) {
                String pdf = nomes.get(i).toString();
                File sdCard = new File(this.getDir("fotos", Context.MODE_PRIVATE).toString());
                sdCard.mkdirs();
                if ((pdf + "a").length() > 1) {
                    File pdfDos = new File(sdCard, pdf);
                    Integer peso = (int) pdfDos.length();
                    Double ds = Double.valueOf(peso);
                    ds = ds / 1048576.0;
                    if (ds > 0.0) {
                        pdfDos.delete();
                    }
                }
                // The navigation call runs inside the loop on the last index, so it happens before
                // the list is cleared.
                if (i == pdfs - 1) {
                    if (todos) {
                        borrararquivos();

                    } else {
                        volver(true);
                    }
                }
            }
            pdfseliminar.clear();
        } else {
            volver(true);
        }
    }


    /**
     * Back is ignored while an upload or indexing step may still be running, until a failure
     * enables it.
     */
    @Override
    public void onBackPressed(){
        if(habilitadovolver){
            volver(true);
        }
    }

    /**
     * true leaves the screen. The target is Inicio when candidatos is set, otherwise FotosUnGrupo.
     * false first deletes the generated PDFs through eliminarmultis(false), which then calls
     * volver(true).
     */
    public void volver(Boolean desdeupload){
        if(desdeupload){
            if(candidatos){
                Intent intent = new Intent(this, Inicio.class);
                finish(); startActivity(intent);
            } else {
                Intent i = new Intent(this, FotosUnGrupo.class);
                finish();startActivity(i);
            }

        } else {
            eliminarmultis(false);
        }
    }

/**
 * Posts the indexing record for one uploaded PDF on a background thread. onPostExecute then
 * continues the subtype loop, runs the full cleanup, or leaves on failure.
 */
private class escribir_servidor extends AsyncTask<String, Integer, String[]> {

    @Override
    protected String[] doInBackground(String... params) {
        //Params[]:
        //0 -> nome do pdf
        //1 -> slug
        //2 -> empresa
        //3 -> usuario
        //4 -> rg
        //5 -> livro
        //6 -> subtipo

        String Log_Sening = "Arq >" + params[0]+"<_"+ params[1]+"_"+ params[3]+"_"+ params[2]+"_"+ params[4];
        String nome_archivo = params[0];
        if(nome_archivo.startsWith("[ _") || nome_archivo.startsWith("[_")){
             nome_archivo.replaceFirst(" ","  ");
        }
        String escribir = servidor+"/acoes/mobile_upload_caixa.php";
         String slug = params[1];
         String rg = params[4];
         String livro ="";
         String action = "";
         String tabela= "";
         // Forcing candidatos true means the operations endpoint, table and idexar_direto action
         // are always used. It also makes every later volver(true) open Inicio.
         candidatos = true;
         if(candidatos){
             tabela = sp.getString("tabelacandidatos","");
             escribir = servidor+"/acoes/acoes_operacoes.php";
             livro = params[5];
             action = "idexar_direto";
             Log_Sening = "Servidor: "+escribir+" - Tabela: "+tabela +" _Slug: "+slug+" - Acao: "+action;
         }

            // The rg sent is chosen in this order: rgindexarstr when eumrgindexar is set, then the
            // nomegrupo preference if it is an rg, else params[4].
            Boolean eumrgindexar = sp.getBoolean("eumrgindexar",false);
            if(eumrgindexar){
                rg = sp.getString("rgindexarstr","");
            } else {
                String rgstr = sp.getString("nomegrupo", "");
                Boolean isrg = new Gen().isrg(rgstr);
                if (isrg) {
                    rg = rgstr;
                }
            }

        // null plus "a" is "nulla", so this accepts slugoriginal only when it is set and not
        // empty.
        if(isrgmulti && (slugoriginal+"a").length()>1 && !(slugoriginal+"a").equals("nulla")) {
            slug = slugoriginal;
        }

        String escribirserver = escribir+
                "\n\nid_usuario "+params[3]+
                "\n\nid_empresa "+params[2]+
                "\n\nnome_archivo "+nome_archivo+
                "\n\nrg "+rg+
                "\n\nslug "+slug+
                "\n\n"+"livro "+livro+
                "\n\naction "+action+
                "\n\ntabela "+tabela+
                "\n\n";
        Log.e("enviando",escribirserver);
            String postResult = new httpHandler().post(escribir
                    , "id_usuario",  params[3]
                    , "id_empresa",  params[2]
                    , "nome_archivo", nome_archivo
                    , "rg", rg
                    , "slug", slug
                    , "livro", livro
                    , "action", action
                    , "tabela", tabela
                    , 30 * 1000);
        // Whitespace is stripped and any reply other than one digit is folded to "2".
        // onPostExecute therefore parses a single digit, where 1 means indexed, 3 means
        // rejected and anything else means a transfer failure.
        postResult = postResult.replaceAll("\\s","");
        if(!postResult.matches("\\d")){
            postResult = "2";
        }
        // Returns the reply code, the name sent, and the subtype, for onPostExecute.
        return new String[] {
                postResult,nome_archivo,params[6]
        };

    }

    @Override
    protected void onPostExecute(String[] Result) {
        Log.e("Post INDEXAR", Result[0]+"__");
        loadingly.setVisibility(View.GONE);
        loadingtext.setText("Carregando");

        // Safe to parse because doInBackground guarantees a single digit.
        Integer postDvalor = Integer.valueOf(Result[0]);
        arquivossubidos +=1;
        //Se indexou correctamente, vamos eliminar os arqivos
        if(postDvalor == 1 ) {
           indexocerto = true;
            if(separarmulti){
                String nomepdf = Result[1];
                String slugeliminar =Result[2];
                eliminaropdfsubido(slugeliminar);
            } else {
                borrararquivos();
            }
        } else if(postDvalor == 3 ) {
            mitoast.mostrar("ERROR o PDF não foi carregado com  no sistema da melrolin"
                    ,CriarUmPdfGrupos.this
                    ,2
                    ,2).show();
            volver(false);

        } else {
            mitoast.mostrar("Falha ao transferir alguns arquivos. Por favor tente novamente."
                    ,CriarUmPdfGrupos.this
                    ,2
                    ,2).show();

            volver(false);


            // Set after volver(false) has already been called, so back is enabled for whatever
            // screen state remains.
            habilitadovolver = true;
        }


    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        loadingly.setVisibility(View.VISIBLE);
        loadingtext.setText("Indexando as imagens no sistema");

    }
}

/**
 * Uploads one generated PDF from the private "fotos" directory on a background thread. The slug,
 * index text and subtype are passed through untouched, so onPostExecute can start indexing.
 */
private class subir_arquivo extends AsyncTask<String, Integer, String[]> {


    @Override
    protected String[] doInBackground(String... params) {
        Integer resultado;
        Integer indexar = Integer.valueOf(params[1]);
        // The progress value only triggers onProgressUpdate. The text shown there comes from
        // subindotipos and cantidadtipos, not from this number.
        publishProgress(indexar);
        File sdCard = new File(getDir("fotos", Context.MODE_PRIVATE).toString());
        sdCard.mkdirs();
        File pdf = new File(sdCard, params[0]);
        Integer peso = (int) pdf.length();
        Double ds = Double.valueOf(peso);
        Double rv = ds / 1048576.0;
        SubirRetrofil subirpdf = new SubirRetrofil();
        String link_subir ="/melrolin/acoes/upload_cargasmoviles_cloud.php";
        // The group id, file name, context, the "fotos" directory name and the endpoint path go to
        // SubirRetrofil. Its integer reply is returned as text.
        resultado = subirpdf.subido(rg,params[0],CriarUmPdfGrupos.this, "fotos",link_subir);

        return new String[] {
                String.valueOf(resultado),params[0],params[2],params[3],params[4]
        };
    }

    @Override
    protected void onPostExecute(String[] result) {
        loadingly.setVisibility(View.GONE);

        // Only "1" counts as uploaded and moves on to indexing. Any other value deletes the
        // generated PDFs and leaves the screen.
        if(result[0].equals("1")){
            subidos.add(result[1]);
            prepararindexacao(result[1],result[2],result[3],result[4]);
        } else {
            volver(false);
        }

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        String texto = "Carregando arquivo "+subindotipos + " de um total de "+cantidadtipos +" arquivos." ;
        loadingtext.setText(texto);
        loadingly.setVisibility(View.VISIBLE);
    }

}
    /**
     * Click handler for the loading overlay. It does nothing, so the overlay only absorbs taps.
     */
    public void nada (View a){

    }
}
