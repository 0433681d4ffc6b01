/*
 * Activity that lists pending pickups and freights from the server, captures each recipient's
 * signature, uploads it to Firebase Storage and then closes that job on the server. onCreate
 * builds the list and fetches rows through atualizarcoletas and procesarcoletas, and it starts
 * anonymous sign-in. Tapping a row runs verificarfirma. That either asks for the signer's name
 * (nomedoassinante, then mostrarassinatura, which saves the drawing) or shows the saved signature
 * (mostrarfoto). Its upload button chains subirarquivo, postsubir, fecharcoleta and borrarfotos.
 * These steps share the idcoleta field, SharedPreferences keys, the local assinaturas table and
 * the files named <id>.jpg in the private assinaturas directory.
 */
package melrolin.gestaodocumental;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Coletas extends AppCompatActivity {
    public String mi_url;

    ProgressDialog nDialog;    // para mostar el progreso
    private RecyclerView recyclerView;
    private FotosAdaptador mAdapter;
    /**
     * Backing list shared by the adapter and the click listener, so a click position indexes
     * straight into it; procesarcoletas clears and refills it on each successful fetch.
     */
    private List<FotosConfig> fotosConfigList = new ArrayList<>();

    /**
     * Id of the row last tapped; mostrarassinatura, fecharcoleta and borrarfotos all read this
     * field, so it must be set by a click before any of them run.
     */
    public String idcoleta;
    public FirebaseStorage storage;
    /**
     * Stays null until updateUI sees a signed-in user; an upload started before then throws inside
     * subirarquivo and is reported by its catch block.
     */
    public StorageReference storageRef;

    @Override
    protected void onCreate(Bundle autoguardado) {
        super.onCreate(autoguardado);
        setContentView(R.layout.coletas);
        // Gen, ToastGiga, SqlAssinatura and the other helper classes used below are not defined
        // here; only their use is visible.
        servidor=new Gen().servidornube();

        sp = PreferenceManager.getDefaultSharedPreferences(Coletas.this);
        edit = sp.edit();

        mitoast=new ToastGiga();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mAdapter = new FotosAdaptador(this, fotosConfigList);
        fotoiv=(ImageView) findViewById(R.id.minhaimagem);

        codigoescaneado=false;

        sp = PreferenceManager.getDefaultSharedPreferences(Coletas.this);
        usuario = sp.getString("ultimousuario", "");
        senha = sp.getString("ultimasenha", "");
        us_id = sp.getString("us_id", "");
        codigoescaneado = sp.getBoolean("procesarqr", false);
        camaraprocesar = sp.getBoolean("camaraprocesar", false);
        // Set to true only by updateUI once a Firebase user exists.
        temlogin = false;
        procesarassinatura = sp.getBoolean("processarassinatura", false);

        // Opens (or creates, at version 1) the local assinaturas table that links each collection
        // id to its signer's name.
        SqlAssinatura sqlbaseassinaturas = new SqlAssinatura(this, "assinaturas", null, 1);
        db_assinaturas = sqlbaseassinaturas.getWritableDatabase();
        rotation=90;

        try {
            // If this throws, storage stays null and the failure is only logged.
            storage = FirebaseStorage.getInstance("gs://cloud.bucket.example");
        }catch (Exception e){
            new Gen().debug("ErrorStorage",e.toString());
        }

        nDialog = new ProgressDialog(this);

        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new FotosDividerDiseno(this, LinearLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // Tap handler: it fixes the current collection, records its type for the later close
        // request, and hands off to the signature check.
        recyclerView.addOnItemTouchListener(new FotosRecylcerTouch(getApplicationContext(), recyclerView, new FotosRecylcerTouch.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                FotosConfig infofoto = fotosConfigList.get(position);
                // The row's getYear value is used as the collection id, and the signature file is
                // named after it.
                idcoleta = infofoto.getYear();
                String nomejpg=idcoleta+".jpg";
                String info= "Caixas Coletadas: "+infofoto.getGenre().toString();
                new Gen().debug("CLICK ", idcoleta);

                // The type is read back from the title text because procesarcoletas may overwrite
                // the row's fourth value with a jpg name. A title starting "Frete" gives "2";
                // "Coleta" and "Materiais" rows both give "1".
                String tipocoleta ="1"; // por defecto

                if(infofoto.getTitle().startsWith("Frete")){
                   tipocoleta ="2";
                }

                // Persisted so postsubir can choose between closing a freight and closing a
                // collection after the upload finishes.
                edit.putString("ultimotipocoleta", tipocoleta);
                edit.commit();

                new Gen().debug("TIPOCOLETACLICK ", tipocoleta);
                verificarfirma(idcoleta,nomejpg,info);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        // The list fetch and anonymous sign-in start together; neither waits for the other.
        atualizarcoletas();
        loginanonimo();
    }

    /**
     * Chooses between asking for a new signature and showing the stored one, based on the size of
     * <id>.jpg. It also stores idcoleta, nomejpg, info and seguir in preferences for either path.
     */
    public void verificarfirma(String id,String nomejpg,String info){
        double longitud=0;

        File carpeta= new File( getDir("assinaturas", Context.MODE_PRIVATE).toString()) ;
        carpeta.mkdirs();
        File f=new File(carpeta , nomejpg );
        // Size in bytes, converted to megabytes on the next line; the 0.0001 MB threshold is about
        // 105 bytes, so a 100-byte file (about 0.000095 MB) counts as missing.
        longitud = (int) f.length();
        longitud=longitud / 1048576;

        if(!f.exists()  || longitud <= 0.0001){
            new Gen().debug("NAO EXISTE", nomejpg);

            SharedPreferences.Editor edit = sp.edit();
            edit.putString("idcoleta",id);
            edit.putString("nomejpg", nomejpg);
            edit.putString("info", info);
            edit.putInt("seguir", 1);
            edit.commit();
            // No usable signature file exists, so the flow continues with the name prompt and then
            // the drawing pad.
            nomedoassinante(id);
        }else{
            new Gen().debug("ExisteFirma", nomejpg+" "+String.valueOf(longitud));

            // Only type 1 rows belong to this screen; the signer's name is read from column 3 of
            // the newest row, the one named for the current signature.
            Cursor c = db_assinaturas.rawQuery("SELECT * FROM assinaturas WHERE idrelacao = ? AND tipo='1' ORDER BY id DESC", new String[]{String.valueOf(id)});
            // moveToFirst runs first and positions the cursor on the newest row before column 3 is
            // read. When no row matches, it returns false and the count is 0, so the existing
            // image is not shown.
            if (c.moveToFirst() || c.getCount()!=0 ) {
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("idcoleta", id);
                edit.putString("nomejpg", nomejpg);
                edit.putString("info", info);
                edit.putInt("seguir", 1);
                edit.putString("ultimoassinante", c.getString(3).toString() );
                edit.putString("assinaturajpg", nomejpg);
                // This flag, together with ultimoassinante and assinaturajpg, lets later steps
                // know which signature and signer to use.
                edit.putBoolean("processarassinatura",true);
                edit.commit();

                mostrarfoto(nomejpg);
            }
        }
    }

    /**
     * Shows the stored signature image for review. The dialog offers three actions: upload it,
     * delete the local file, or close.
     */
    public void mostrarfoto(String foto){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_foto, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        dialogView.setDrawingCacheEnabled(true);
        final AlertDialog dialog = builder.create();
        ContextWrapper cw = new ContextWrapper(this);
        File pastadefolder = cw.getDir("assinaturas", Context.MODE_PRIVATE);
        File f=new File( pastadefolder , foto );
        PhotoView imageView = (PhotoView) dialogView.findViewById(R.id.foto);
        // Integer division means only files of at least 1024 bytes are loaded into the viewer;
        // smaller ones leave it empty.
        if (f.length() / 1024 > 0 ) {
            Picasso.get().load(f).into(imageView);
        }

        Button aceptar = (Button) dialogView.findViewById( R.id.aceptar );
        Button cancelar = (Button) dialogView.findViewById( R.id.cancelar );
        Button subir = (Button) dialogView.findViewById( R.id.subir );

        subir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sholoading("Salvando a assinatura","espere por favor");
                // Upload starts the whole closing chain; the file name passed in is also the
                // object name under the storage path.
                subirarquivo(foto);
            }
        });

        // The accept button is relabeled because in this dialog it deletes the signature instead
        // of confirming.
        aceptar.setText("Apagar assinatura");
        aceptar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                File arquivo= new File(f.toString());
                arquivo.delete();
                dialog.dismiss();
                // The adapter is only redrawn from the current list; the row keeps its jpg value
                // until the next atualizarcoletas.
                mAdapter.notifyDataSetChanged();
            }
        });

        cancelar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {;
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The first argument becomes the dialog message and the second its title. Errors are caught
     * because the dialog may be shown while the activity is not in a state to display it.
     */
    public void sholoading(String titulo, String descrizione) {
        try {
            nDialog.setMessage(titulo);
            nDialog.setTitle(descrizione);
            nDialog.setIndeterminate(false);
            nDialog.setCancelable(false);
            nDialog.show();
        }catch (Exception e){new Gen().debug("ErrorLoading",e.toString());}
    }

    /**
     * Dismiss errors are swallowed so callbacks can call this whether or not the dialog is
     * showing.
     */
    public void closeloading(){
        try {
            nDialog.dismiss();
        }catch (Exception e){}
    }

    /**
     * Asks for the name of the person receiving the collection. On accept it records the name in
     * preferences and in the local table, then opens the drawing pad.
     */
    public void nomedoassinante(String idcoleta){
        final AlertDialog dialogo = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialogo_aceptar, null);

        dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogo.setView(dialogView);
        dialogo.setCancelable(false);

        TextView titulo= (TextView) dialogView.findViewById(R.id.titulo);
        TextView mensaje= (TextView) dialogView.findViewById(R.id.mensaje);
        titulo.setText("Coletas - Assinar");
        mensaje.setText("Por favor insira as informações da pessoas que recebe a coleta");

        String usuariotxt= "Nome do assinante ";
        String senhatxt= "Insira sua senha";
        final EditText usuario = (EditText) dialogView.findViewById( R.id.usuario );
        usuario.requestFocus();
        usuario.setInputType(InputType.TYPE_CLASS_TEXT);
        usuario.setMaxLines(1);
        usuario.setHint(usuariotxt);
        final EditText passw = (EditText) dialogView.findViewById( R.id.senha );
        passw.setInputType( InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD | InputType.TYPE_CLASS_TEXT);
        passw.setHint(senhatxt);
        // Only the name field is used here; the shared dialog layout's password field is hidden.
        passw.setVisibility(View.GONE);
        InputMethodManager imn = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        imn.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
        Button aceptar = (Button) dialogView.findViewById( R.id.aceptar );
        Button cancelar = (Button) dialogView.findViewById( R.id.cancelar );

        aceptar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String assinante=usuario.getText().toString();

                // Appending "a" makes the length one more than the name's, so the check accepts
                // names of four or more characters: "Ana" gives 4 and is rejected, "Joao" gives 5
                // and passes.
                int n=(assinante+"a").length();
                if(n > 4 ) {
                    sp = PreferenceManager.getDefaultSharedPreferences(Coletas.this);
                    edit = sp.edit();
                    edit.putString("ultimoassinante", assinante);
                    edit.commit();

                    ContentValues registro = new ContentValues();
                    registro.put("tipo", 1);
                    registro.put("idrelacao", idcoleta);
                    registro.put("assinante", assinante);
                    // Each accepted name adds a new type 1 row; verificarfirma later reads the one
                    // with the highest id.
                    db_assinaturas.insert("assinaturas", null, registro);

                    dialogo.dismiss();
                    // The drawing pad saves under the idcoleta field, which matches this method's
                    // parameter when it is called from verificarfirma.
                    mostrarassinatura();

                }else{mitoast.mostrar(  "O campo Nome do Assinante está vazio. " , Coletas.this , Toast.LENGTH_LONG, 2).show();}
            } });

        cancelar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                sp = PreferenceManager.getDefaultSharedPreferences(Coletas.this);
                edit = sp.edit();
                // Cancelling blanks the pending collection keys so later steps do not pick up this
                // row.
                edit.putString("idcoleta", "");
                edit.putString("nomejpg", "");
                edit.putString("info", "");
                edit.putInt("seguir", 1);
                edit.commit();
                dialogo.dismiss();
            }});
        dialogo.show();
    }

    /**
     * Hosts a Signature drawing view and, on accept, turns what is drawn into <idcoleta>.jpg in
     * the private assinaturas directory.
     */
    public void mostrarassinatura(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_signature, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        dialogView.setDrawingCacheEnabled(true);
        final AlertDialog dialog = builder.create();
        final LinearLayout firma = (LinearLayout) dialogView.findViewById(R.id.firma);
        Signature mSignature = new Signature(this, null);
        firma.addView(mSignature, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

        Button aceptar = (Button) dialogView.findViewById( R.id.aceptar );
        Button cancelar = (Button) dialogView.findViewById( R.id.cancelar );

        aceptar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    String archivo = idcoleta + ".jpg";

                    ContextWrapper cw = new ContextWrapper(getApplicationContext());
                    File directorio = cw.getDir("assinaturas", Context.MODE_PRIVATE);
                    File mypath = new File(directorio, archivo);
                    // Crear el jpg
                    firma.buildDrawingCache();
                    // The drawing cache of the container, built on the line above, is the bitmap
                    // written out; it is saved at JPEG quality 95 before resizing.
                    Bitmap bitmap = firma.getDrawingCache();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, new FileOutputStream(mypath));
                    // Shrinks the saved file in place to at most 1200 pixels wide.
                    resizeFile(mypath,1200);
                    bitmap.recycle();
                    // Refetching makes procesarcoletas find the new file, so the row now carries
                    // the jpg name.
                    atualizarcoletas();
                } catch (Exception e) {
                    new Gen().debug("Error salvar firma", e.toString());
                }

                dialog.dismiss();
            }});

        cancelar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {;
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Rewrites the image at filepat so its width does not exceed dimen, keeping the aspect ratio,
     * and re-encodes it as JPEG quality 95. Any failure is logged and the file is left as it was.
     */
    public void resizeFile(File filepat, int dimen) {

        try {

            // Frees a bitmap left in the shared field by an earlier call; the first call has none,
            // so the exception is ignored.
            getBitmap.recycle();
        } catch (Exception e) {
        }

        try {
            getBitmap = null ;
            getBitmap = BitmapFactory.decodeFile(filepat.getAbsolutePath());
            int width = getBitmap.getWidth();
            int height = getBitmap.getHeight();
            int newHeight = 1 ;
            int newWidth = 1 ;
            double ancho= width ;
            double alto =height ;

            if ( ((ancho/alto) > 0.0)) {
                // Example: a 1600x800 image with dimen 1200 becomes 1200 wide and (1200/1600)*800
                // = 600 high. An image already 1200 or narrower keeps its size but is still
                // re-encoded.
                if (width > dimen) {
                    newWidth = dimen;
                    newHeight = (int) ((dimen / ancho) * alto);

                } else {
                    newHeight = height;
                    newWidth = width;
                }
            } else {

                if (height > dimen) {
                    newHeight = dimen;
                    newWidth = (int) ((dimen / alto) * alto);
                } else {
                    newHeight = height;
                    newWidth = width;
                }

            }

            // Scaling is done without filtering, which is faster but coarser.
            getBitmap = Bitmap.createScaledBitmap(getBitmap, newWidth, newHeight,false);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            getBitmap.compress(Bitmap.CompressFormat.JPEG, 95, bytes);

            byte[] byteArray = bytes.toByteArray();
            // The bytes are fully encoded in memory before the original file is opened for
            // overwriting.
            FileOutputStream fos = new FileOutputStream(filepat);
            fos.write(byteArray);
            fos.flush();
            fos.close();
            getBitmap.recycle();
            getBitmap = null;


        } catch (Exception e) {
            new Gen().debug("RESIZEERROR", ">" + e.toString()+"<");
        }
    }


    public int rotation;
    public String servidor;

    public String usuario, senha, us_id;

    public String  _foto,_meunumerodefrete,_pdf;

    // Boolean
    public  Boolean    codigoescaneado,  camaraprocesar;

    public ImageView   fotoiv;
    public Bitmap   getBitmap;

    public SharedPreferences  sp;
    public SharedPreferences.Editor  edit;

    // Boolean
    public boolean temlogin, procesarassinatura;


    // Base de datos de las assinaturas
    public SQLiteDatabase db_assinaturas;

    // Firebase
    private FirebaseAuth mAuth;

    public WebView   web;
    public ToastGiga mitoast;

    /**
     * Asks the server for collections with statuses 3, 10 and 11 of all types. The loading dialog
     * opens before the request, and the callback closes it and rebuilds the list.
     */
    public void atualizarcoletas() {
        HashMap<String, String> map2 = new HashMap<>();
        map2.put("status", "3,10,11");
        map2.put("action", "consultar_coletas");
        map2.put("tipo", "todos");

        VolleyCallback callback2;
        callback2 = new VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                closeloading();
                new Gen().debug("RespostaVolley", result);
                procesarcoletas(result);
            }
        };
        sholoading("Atualizando coletas","Espere por favor");
        new Requ().post(callback2, Coletas.this, "/acoes/acoes_coleta.php", map2);
    }

    /**
     * Parses a response of the form {success, consulta:[...]} into list rows. When success is
     * false the old rows stay on screen; a JSON error shows a retry toast. In both cases the
     * adapter is refreshed and the list made visible.
     */
    public void procesarcoletas(String result){
        new Gen().debug("Procesar", result);

        Boolean respuesta = false;
        try {
            JSONObject jsonObject = new JSONObject(result);
            respuesta = jsonObject.getBoolean("success");

            if (respuesta) {
                // Clearing happens only on success, so a failed fetch never empties the list.
                fotosConfigList.clear();
                mAdapter.notifyDataSetChanged();
                JSONArray consulta = jsonObject.getJSONArray("consulta");
                String cantidad="0";
                String empresa, data,datafrete, id, responsavel,endereco,tipocoleta,caixastxt, rgs="";
                String titulo="";
                for (int i = 0; i < consulta.length(); i++) {
                    JSONObject consultaobj = consulta.getJSONObject(i);
                    empresa = consultaobj.getString("emp_nome");
                    data = consultaobj.getString("data");
                    datafrete = consultaobj.getString("datafrete");
                    responsavel = consultaobj.getString("responsavel");
                    endereco= consultaobj.getString("endereco");
                    id= consultaobj.getString("id");
                    tipocoleta= consultaobj.getString("tipo");
                    // Defaults used when the row has no caixas array: getJSONArray then throws,
                    // and the count stays "0" with "SEM RG". An empty array gives "0" with an
                    // empty RG string.
                    rgs="SEM RG";
                    cantidad="0";

                    try {
                        JSONArray caixas = consultaobj.getJSONArray("caixas");
                        cantidad = String.valueOf(caixas.length());

                        rgs="";
                        for (int j = 0; j < caixas.length(); j++) {
                            JSONObject caixa = caixas.getJSONObject(j);
                            // RGs are joined as "rg, " for each box, e.g. two boxes give "A1, B2,
                            // ".
                            rgs=rgs+ caixa.getString("rg") +", ";
                        }
                    }catch (Exception e){new Gen().debug("SEMCAIXA", e.toString());}

                    try {
                        // A JSON null arrives from getString as the text "null", which is shown as
                        // no scheduled date.
                        if(datafrete.equals("null")){
                            datafrete="Sem previsão";
                        }else{
                            datafrete  = converterdatas(datafrete);
                        }

                        data  = converterdatas(data);
                    }catch (Exception e){new Gen().debug("Exe", e.toString());}


                    titulo="Materiais";
                    // Type "1" is titled Coleta and "2" Frete; any other value is titled
                    // Materiais.
                    if(tipocoleta.equals("1")){
                        titulo="Coleta";
                    }else if(tipocoleta.equals("2")){
                        titulo="Frete";
                    }

                    if (rgs.endsWith(",")) {
                        rgs = rgs.substring(0, rgs.length() - 1);
                    }
                    // Title lines: kind, company and box count, then requested date, scheduled
                    // date, responsible person and address. The click handler relies on the kind
                    // being the first word.
                    titulo = titulo+" - "+empresa+" (" + cantidad + ")" + "\n"+"Solicitado: "+ data+"\n"+"Programado: "+ datafrete+"\n"+"Responsável: "+ responsavel+"\n"+"Endereço: "+ endereco;

                    // Verif se tem firma; se tem, o item leva o nome do jpg
                    try {
                        File carpeta= new File( getDir("assinaturas", Context.MODE_PRIVATE).toString()) ;
                        String nomejpg=id+".jpg";
                        File f=new File(carpeta , nomejpg );
                        // A non-empty file is enough here, unlike the roughly 105-byte threshold
                        // in verificarfirma.
                        if (f.length() > 0) {
                            tipocoleta = nomejpg;
                            new Gen().debug("Temimagem", ">" + f + "<");
                        }else{
                            new Gen().debug("NÃOTEMIMAGEM", ">" + f + "<");
                        }

                    }catch (Exception e){new Gen().debug("ERRORASSINATURA", ">" + tipocoleta+ "<"+e.toString());}
                    new Gen().debug("Tipocoleta", ">" + tipocoleta + "<");
                    FotosConfig coleta = new FotosConfig(titulo, rgs, id, tipocoleta);
                    fotosConfigList.add(coleta);
                }
            } else {
                new Gen().debug("false","false");
            }

        } catch (JSONException e) {
            Toast.makeText(Coletas.this, "Erro, tente novamente.",Toast.LENGTH_LONG).show();
            new Gen().debug("TIPO ERROR", e.toString());
        }
        mAdapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }
    /**
     * Reformats a server timestamp from yyyy-MM-dd HH:mm:ss to dd/MM/yyyy HH:mm, dropping the
     * seconds. Input that fails to parse returns an empty string and is logged.
     */
    public String converterdatas(String datain){

        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormatSegundos = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String data="";
        try {data=String.valueOf(dateFormatSegundos.format(formato.parse(datain)));
        } catch (Exception e) {new Gen().debug("Dataerror", e.toString());}
        return data;
    }

    /**
     * Reuses the cached Firebase user if one exists; otherwise updateUI starts anonymous sign-in.
     */
    public void loginanonimo(){
         mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        updateUI(currentUser);
}

    /**
     * Called twice when no user exists: once with null to start sign-in, then again from the
     * completion callback with the new user, which sets storageRef and temlogin.
     */
    private void updateUI(FirebaseUser currentUser) {
        if(currentUser != null){
            // Signed in anonymously, storageRef can now be used
            storageRef = storage.getReference();
            temlogin=true;
        } else{
            temlogin=false;
            mAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        Log.d("", "signInAnonymously:success");
                        FirebaseUser user = mAuth.getCurrentUser();
                        updateUI(user);
                    } else {
                        // If sign in fails, display a message to the user.
                        Log.w("", "signInAnonymously:failure", task.getException());
                        // Sign-in failure leaves storageRef null, so later uploads fail into
                        // subirarquivo's catch block.
                        new  Gen().alertar(Coletas.this,task.getException().toString());
                    }
                }
            });
        }
    }


    /**
     * Streams <archivo> from the private assinaturas directory to web/cargasmoviles/coletas/ in
     * the storage bucket. Success closes the loading dialog and continues with postsubir; failure
     * or pause closes it and alerts the user.
     */
    public void subirarquivo(String archivo){

        String mi_jpg="web/cargasmoviles/coletas/"+archivo;
        new Gen().debug("StoraName",mi_jpg);

        sholoading("Subindo arquivo","Subindo Arquivo " + String.valueOf(1) +" de um total de "+ String.valueOf(1));
        try {
            StorageReference assinaturaRef = storageRef.child(mi_jpg);
            ContextWrapper mi_contenedor = new ContextWrapper(getApplicationContext());
            File carpeta = mi_contenedor.getDir("assinaturas", Context.MODE_PRIVATE);
            File arquivoassinatura = new File(carpeta, archivo);
            InputStream stream = new FileInputStream(arquivoassinatura);

            UploadTask uploadTask = assinaturaRef.putStream(stream);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                // Handle unsuccessful uploads
                    closeloading();
                    new Gen().alertar(Coletas.this,"Error ao tentar subir os arquivos, por favor tente novamente");
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    closeloading();
                    try {
                        new Gen().debug("Subido", taskSnapshot.getMetadata().toString());
                        new Gen().debug("Subido2", taskSnapshot.getUploadSessionUri().toString());
                        sholoading("Fechando a coleta", "Espere por favor");
                        // The metadata logging above can throw; it sits in the same try as this
                        // call, so an exception there skips the close request and shows an alert
                        // instead.
                        postsubir(archivo);
                    }catch (Exception e){
                        new Gen().alertar(Coletas.this, "Não foi possível carregar a assinatura no momento, tente mais tarde");
                    }
                }
        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    // Percentage of bytes sent, e.g. 50000 of 200000 bytes gives 25.0.
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    System.out.println("Upload is " + progress + "% done");

                    try {
                        nDialog.setProgress( (int) progress );
                    }catch (Exception e){}
                }
            }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                    closeloading();
                    new  Gen().alertar(Coletas.this,"A subida foi pausada por problemas de conexão");
                }
            });

        }catch (Exception e){
            closeloading();
            new  Gen().alertar(Coletas.this,"Não foi possível carregar a assinatura no momento, tente mais tarde");
            new Gen().debug("ErroAoSubir",e.toString());
        }


    }

    /**
     * Builds the server-side relative path to the uploaded file. It then closes the job using the
     * signer name and the type saved in preferences, defaulting to type "1" when no type was
     * saved.
     */
    public void postsubir(String archivo) {

        sholoading("Fechando o Frete ou a Coleta","Espere Por favor");
        archivo="../cargasmoviles/coletas/"+archivo;

        String nombreasinante=sp.getString("ultimoassinante", "");
        String tipocoleta=sp.getString("ultimotipocoleta", "1");
        fecharcoleta(tipocoleta,nombreasinante,archivo);
    }

    /**
     * Sends the close request for the current idcoleta. Type "2" uses fechar_frete and any other
     * type uses fechar_coleta.
     */
    public void fecharcoleta(String tipo,String nombreasinante,String archivo) {

        String action="fechar_frete";
        if(tipo.equals("2")){
            action="fechar_frete";
        }else{
        action="fechar_coleta";
        }

        new Gen().debug("Fecharque", ">" + action+"<>"+tipo+"<");
        HashMap<String, String> map3 = new HashMap<>();
        map3.put("idcoleta", idcoleta);
        map3.put("idusuario", us_id);
        map3.put("assinatura", archivo);
        map3.put("assinante", nombreasinante);
        map3.put("action", action);
        map3.put("tipo", "todos");

        VolleyCallback callback3;
        callback3 = new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                closeloading();
                new Gen().debug("RespostaColetas", result);
                // Any response containing "true" anywhere counts as success. Success deletes the
                // local signature and refreshes the list; any other response returns to Inicio.
                boolean comprobado = result.contains("true");
                if (comprobado) {
                    new Gen().debug("Indexo", "SIM");
                    mitoast.mostrar(  "Carregado com sucesso", Coletas.this , 2, 2).show();
                    borrarfotos(true);
                } else {
                    new Gen().debug("NO INDEXO", "error");
                    mitoast.mostrar(  "ERROR ARQUIVO NÃO CARREGADO ", Coletas.this , 2, 2).show();
                    volver();
                }}};
        sholoading("Fechanco flete / coleta "+ idcoleta, "Espere por favor");
        new Requ().post(callback3, Coletas.this, "/acoes/acoes_coleta.php",  map3);

    }

    /**
     * Removes the local <idcoleta>.jpg if it has any bytes, and deletes every type 1 row for that
     * id. When actualizar is true it then refetches the list. Exceptions are swallowed, so a
     * partial cleanup fails silently.
     */
    public void borrarfotos(boolean actualizar){
        try {
            String archivo=idcoleta+".jpg";
            double longitud=0;
            File carpeta=new File( getDir("assinaturas", Context.MODE_PRIVATE).toString()) ;
            carpeta.mkdirs();
            File f=new File(carpeta , archivo );
            longitud = (int) f.length();
            longitud=longitud / 1048576;

            if(longitud > 0.0) {
                File arquivo = new File(f.toString());
                arquivo.delete();
                new Gen().debug("JPG Apagado", String.valueOf(longitud));
            }

            String condicion = "idrelacao = ? AND tipo='1'";
            new Gen().debug("Borrar Base", "idrelacao ='" + idcoleta + "' AND tipo='1'");
            db_assinaturas.delete("assinaturas", condicion, new String[]{String.valueOf(idcoleta)});

            if(actualizar){
                atualizarcoletas();
            }
        } catch (Exception e) {}
    }

//    CAMARA PARA TIRA A FOTO------------------------------------------------------------------------------------------------------------

    public void sacarfoto(View view) {    // Boton FOTO
        // Stores the scanned qr value as rg and sets seguir to 4 with QR and continuous-photo
        // modes off, so the camera screen knows what it is capturing.
        sp = PreferenceManager.getDefaultSharedPreferences(Coletas.this);
        edit = sp.edit();
        String rgl = sp.getString("qr", "");
        edit.putString("rg", rgl);
        edit.putString("foto", _meunumerodefrete);
        edit.putString("info", "Tirar Foto do comprobante do Frete");
        edit.putInt("seguir", 4);
        edit.putBoolean("procesarqr",false);
        edit.putBoolean("fotocontinua",false);
        edit.commit();
        camara();
    }


    /**
     * Lollipop (API 21) and newer use the Camara2 screen, older devices Camara1; this activity
     * finishes before the camera starts.
     */
    public void camara() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent i = new Intent(Coletas.this, Camara2.class);
            finish();
            startActivity(i);
        } else {
            Intent i = new Intent(Coletas.this, Camara1.class);
            finish();
            startActivity(i);
        }
    }


//---------------Control de Botones

    //Control Volver botón--------------------------------------------------------------

    @Override
    public void onBackPressed() {volver();}

    /**
     * Like the other navigation helpers below, it finishes this activity before starting the next
     * one, so back does not return here.
     */
    public void barcodecontinuo() {
        Intent continuo = new Intent(Coletas.this, BarcodeSeguido.class);
        finish();
        startActivity(continuo);
    }

    /**
     * Also the back-button target and the fallback after a failed close request.
     */
    public void volver() {
        Intent i = new Intent(Coletas.this, Inicio.class);
        finish();
        startActivity(i);
    }

    /**
     * Restarting the activity re-runs onCreate, which refetches the list and repeats the sign-in
     * check.
     */
    public void reiniciar() {
        Intent i = new Intent(Coletas.this, Coletas.class);
        finish();
        startActivity(i);
    }

    public void assinar() {
        Intent i = new Intent(Coletas.this, Assinatura.class);
        finish();
        startActivity(i);
    }

    //-------Llamando a un click-----------------------------------------------------------------------------------

    public void aceitar(View v) {    // Boton Aceptar
    }

    /**
     * Empty click handler, presumably referenced from a layout's onClick attribute like aceitar
     * above.
     */
    public void cancelar(View v) {    // Boton Cancelar
    }
}
