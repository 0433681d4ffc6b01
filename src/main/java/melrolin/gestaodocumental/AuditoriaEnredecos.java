/*
 * Opens a storage address (a shelf letter and a height), lists the boxes the server reports there,
 * and lets a user whose "auditor" preference is true record whether each box is in place. The
 * address comes from a scanned code, handled in onCreate when the "procesarqr" preference is set,
 * or from typed fields. Both paths save it as "letrasalva" and "alturasalva", clear the list and
 * run trazerenderecos, whose reply procesarinfoendereco turns into rows. Tapping a row leads to
 * tipoauditoria and auditar_caixa, long-pressing a row shows box details, and a successful audit
 * restarts the activity so the saved address reloads.
 */
package melrolin.gestaodocumental;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditoriaEnredecos extends AppCompatActivity {


    public Boolean procesarqr;
    /**
     * Default shared preferences; they carry the user ids, the auditor flag, the saved letter and
     * height, and the flags that pass a scanned code between activity instances.
     */
    public SharedPreferences sp;
    /**
     * Editor created once in onCreate; procesarqr writes the saved letter and height through it
     * and commits.
     */
    public SharedPreferences.Editor edit;
    /**
     * us_id and em_id are read from preferences in onCreate and are "" when absent; servidor is
     * the base address that every background task prefixes to the server script path.
     */
    public String us_id, pallet, servidor, em_id;
    public ToastGiga mitoast;
    /**
     * Overlay shown while a request runs; each task's onPostExecute hides it before handling the
     * reply.
     */
    public RelativeLayout loadingly;
    public TextView titulo, loadingtext;


    public ImageButton fotos ,subircaja_btn;
    private FotosAdaptador mAdapter;
    /**
     * Backs mAdapter, so every change must be followed by notifyDataSetChanged; each row's text is
     * built in procesarinfoendereco and parsed again by the touch handlers.
     */
    private List<FotosConfig> fotosConfigList = new ArrayList<>();
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fotos);


        // Every preference read and write in this activity goes through this default store, so
        // Barcode and later instances see the same values.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        mitoast=new ToastGiga();
        edit = sp.edit();
        us_id=sp.getString("us_id","");
        em_id=sp.getString("em_id","");

        fotos = (ImageButton) findViewById(R.id.sacarfotos);
        // Hidden until an address has been loaded; procesarinfoendereco shows it on a successful
        // reply.
        fotos.setVisibility(View.GONE);

        // Context.getDrawable(int) only exists from API 21, so older devices take the Resources
        // call instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fotos.setImageDrawable(getDrawable(R.drawable.up_small_blanco));
        } else {
            fotos.setImageDrawable(getResources().getDrawable(R.drawable.up_small_blanco));
        }
        fotos.setContentDescription("Auditar setor");

        // A short tap only explains that a long press is needed, so the whole sector cannot be
        // audited by accident.
        fotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mitoast.mostrar("Segure o botão para auditar todas as caixas do setor",AuditoriaEnredecos.this,2,1).show();
            }
        });
        // A long press by an auditor audits every box at the last saved letter and height with
        // status "0". Those values come from the shared preferences written when an address is
        // opened, not from the list.
        fotos.setOnLongClickListener(new View.OnLongClickListener(){

            @Override
            public boolean onLongClick(View view) {
                if(sp.getBoolean("auditor",false)){
                    // "0" is sent as the status parameter of the sector-wide request, the same
                    // value the single-box "Está certo" choice sends.
                    new auditar_pallet().execute("0");
                }else{
                    mitoast.mostrar("Você não tem priviliegios de auditoria",AuditoriaEnredecos.this,2,2).show();
                }

                return true;
            }
        });


        subircaja_btn = (ImageButton) findViewById(R.id.subircaja);
        subircaja_btn.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            subircaja_btn.setImageDrawable(getDrawable(R.drawable.qr_small_blanco));
        } else {
            subircaja_btn.setImageDrawable(getResources().getDrawable(R.drawable.qr_small_blanco));
        }
        subircaja_btn.setVisibility(View.VISIBLE);
        subircaja_btn.setContentDescription("Ler endereço");

        // Scanning finishes this activity; the code comes back through preferences when a new
        // instance is created.
        subircaja_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                escanerqr(false);
            }
        });
        // A long press offers manual entry of the letter and height instead of scanning.
        subircaja_btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                escribirendereco();
                return true;
            }
        });
        
        servidor = new Gen().servidornube();
        titulo = (TextView) findViewById(R.id.titulo);
        titulo.setText("Escolher o endereco");


        loadingly = (RelativeLayout)findViewById(R.id.loadinglayout);

        // Making the overlay clickable stops touches from reaching the list and buttons underneath
        // while a request runs.
        loadingly.setClickable(true);
        loadingly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nada(null);
            }
        });

        loadingtext=(TextView)findViewById(R.id.textloading);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mAdapter = new FotosAdaptador(this, fotosConfigList);

        recyclerView.setHasFixedSize(true);

        // vertical RecyclerView
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());

        recyclerView.setLayoutManager(mLayoutManager);

        // adding inbuilt divider line
        recyclerView.addItemDecoration(new FotosDividerDiseno(this, LinearLayoutManager.VERTICAL));

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(mAdapter);

        // Both handlers read the row at the touched position from fotosConfigList, so the list and
        // the adapter must stay in step.
        recyclerView.addOnItemTouchListener(new FotosRecylcerTouch(getApplicationContext(), recyclerView, new FotosRecylcerTouch.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                FotosConfig fotosConfig = fotosConfigList.get(position);
                String year = fotosConfig.getYear();
                String title = fotosConfig.getTitle();
                String foto = fotosConfig.getPhoto();





                // Only used for the log line below.
                String infoborrar = "IdBorrar " +year + " _RG: "+ title  + " _" + foto;

                // The overlay is shown before the checks; every branch that does not start a
                // request hides it again.
                loadingtext.setText("Tentando auditar a caixa");
                loadingly.setVisibility(View.VISIBLE);
                Log.e("InfoBorrar", infoborrar);
                // The title is expected to start with the RG followed by "."; with no "." indexOf
                // gives -1 and substring(0, -1) throws. For a row built as
                // "12345.\nA5-3,\n\nNome", rg is "12345".
                int finaldelrg=title.indexOf(".");
                String rg,enredeco;
                rg=title.substring(0,finaldelrg);
                Log.e("RESPOSTA RG ",rg);
                // The address runs from just after the "." up to the first ","; for
                // "12345.\nA5-3,\n\nNome" that is "\nA5-3", including the newline. With no "," the
                // substring throws and the address stays "".
                int finaldelredcoreso=title.indexOf(",");
                 enredeco="";
                try{
                    enredeco=title.substring(finaldelrg+1,finaldelredcoreso);

                }catch(Exception e){
                    
                }
                
                Log.e("ENDERECO",enredeco);

                // Auditing needs the "auditor" preference to be true; it defaults to false when
                // never stored.
                if(sp.getBoolean("auditor",false)){
                    // "Vazio" is the RG of an empty slot, which has no box to audit, so the
                    // overlay is hidden here; otherwise tipoauditoria's dialog takes over and
                    // hides it on close or when the request ends.
                    if(rg.equals("Vazio")){
                        mitoast.mostrar("Vazio, sem RG",AuditoriaEnredecos.this,2,2).show();
                        loadingly.setVisibility(View.GONE);
                    }else{
                        tipoauditoria(rg,enredeco);
                    }
                }else{
                    mitoast.mostrar("Você não tem priviliegios de auditoria",AuditoriaEnredecos.this,2,2).show();
                    loadingly.setVisibility(View.GONE);
                }



            }

            @Override
            public void onLongClick(View view, int position) {
                // Unlike a tap, a long press needs no auditor privilege; it only fetches read-only
                // details of the box.
                FotosConfig fotosConfig = fotosConfigList.get(position);
                String year = fotosConfig.getYear();
                String title = fotosConfig.getTitle();

                // Same RG parsing as the tap handler, with the same need for a "." in the title.
                int finaldelrg=title.indexOf(".");
                String rg;
                rg=title.substring(0,finaldelrg);
                if(rg.equals("Vazio")){
                    mitoast.mostrar("Vazio, sem RG",AuditoriaEnredecos.this,2,2).show();

                }else{
                    new AuditoriaEnredecos.enviarinfo_caixa().execute(rg);
                }

            }
        }));


        // The flag is cleared and committed before the code is handled, so a later creation of
        // this activity does not process the same code again unless the flag is set anew.
        if(sp.getBoolean("procesarqr",false)){
            String qr = sp.getString("qr","");
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("procesarqr", false);
            editor.commit();
            // The stored "qr" is "" when absent, which makes procesarqr reload the saved letter
            // and height.
            procesarqr(qr);

        }
    }

    /**
     * Builds the text for the box details dialog from the trazerinfocaixa reply. The outer catch
     * handles a reply that is not JSON at all; the inner one handles a JSON reply that lacks a
     * required key.
     */
    public void procesarinfocaixa(String s) {

        try{
            JSONObject resultadoobj = new JSONObject(s);
            try {
                // getJSONObject throws when a key is missing, so a reply without any one of
                // "info", "auditoria", "gdoc" or "entrar" goes to the inner catch and no dialog
                // opens.
                JSONObject info = resultadoobj.getJSONObject("info");

                JSONObject auditora = resultadoobj.getJSONObject("auditoria");
                JSONObject gdoc = resultadoobj.getJSONObject("gdoc");
                JSONObject entrarsalaauditoria = resultadoobj.getJSONObject("entrar");

                String idcaixa=info.getString("idcaixa");
                Boolean temcaixa=false,temindexacao=false;
                // getBoolean throws if "temindexacao" is missing, so this key is also required for
                // the dialog.
                temindexacao = info.getBoolean("temindexacao");

                // Every info field read here is required; a missing one sends the reply to the
                // inner catch.
                String datoscaixa="RG: "+ info.getString("rg")+"\n"+
                        "Id caixa: "+info.getString("idcaixa")+"\n"+
                        "Empresa: "+info.getString("empresacaixa")+", "+info.getString("nomeempresa")+"\n"+
                        "Status Caixa: "+info.getString("status")+", "+info.getString("statusnome")+"\n"+
                        "Setor: "+info.getString("setor")+", "+info.getString("setornome")+"\n"
                        ;


                // The audit date is added only when the audit lookup succeeded with status 1; a
                // missing key is logged and the dialog still opens without the date.
                try{    if(auditora.getBoolean("success") && auditora.getInt("status") == 1){
                    datoscaixa+= " Caixa Auditada em: "+auditora.getString("data") + "\n";}

                }catch(Exception e){
                    Log.e("Auditoria", e.toString());

                }

                try{
                    // The GDOC section is optional in the same way: it is added only on success,
                    // and missing keys are only logged.
                    if(gdoc.getBoolean("success")){
                        datoscaixa+="\n\n-----------------GDOC---------------------\n"+
                                gdoc.getString("empresa")+"\n\nEndereço:"+ gdoc.getString("endereco")+"\n"+
                                "Info: "+ gdoc.getString("info")+"\n"
                        ;
                    }





                }catch(Exception e){
                    Log.e("GDOC", e.toString());


                }



                mostrarinfocaixa(datoscaixa);

            } catch (JSONException e) {
                Toast mitoast1 = mitoast.mostrar("Erro não é possível entrar a caixa na sala de pesquisa agora, tente novamente mais tarde", AuditoriaEnredecos.this, 2, 2);
                Log.e("ErrorJSON",e.toString());
                mitoast1.show();

            }

        }
        catch(JSONException e){

                Toast mitoast1 = mitoast.mostrar("Erro não é possível se conectar ao servidor, verifique sua conexão a internet, JSON", AuditoriaEnredecos.this, 2, 2);
                Log.e("ErrorJSON",e.toString());
                mitoast1.show();



        }


    }

    /**
     * Reuses the dialogo_aceptar layout as a read-only message box by hiding its cancel button and
     * its user and password fields.
     */
    public void mostrarinfocaixa(String datos){

        final AlertDialog builder;
        builder = new AlertDialog.Builder(AuditoriaEnredecos.this).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialogo_aceptar, null);
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setView(dialogLayout);
        // Not cancelable, so only the "Fechar" button closes the dialog.
        builder.setCancelable(false);
        TextView tparamtitulo = (TextView) dialogLayout.findViewById(R.id.titulo);
        tparamtitulo.setText("Informação da Caixa");
        TextView textview_mensaje=(TextView) dialogLayout.findViewById(R.id.mensaje);

        textview_mensaje.setText(datos);

        final Button aceptar = (Button) dialogLayout.findViewById(R.id.aceptar);
        Button cancelar = (Button) dialogLayout.findViewById(R.id.cancelar);
        cancelar.setVisibility(View.GONE);
        aceptar.setText("Fechar");
        aceptar.setBackgroundColor(Color.parseColor("#80009900"));

        EditText usuariotext = (EditText) dialogLayout.findViewById(R.id.usuario);
        EditText passtext = (EditText) dialogLayout.findViewById(R.id.senha);
        usuariotext.setVisibility(View.GONE);
        passtext.setVisibility(View.GONE);

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismiss();
            }
        });
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismiss();
            }
        });

        builder.show();

    }

    /**
     * Asks the auditor whether the box is in its place. "Está certo" sends status "0" and "NÃO
     * está no lugar" sends status "2", each with the RG and the address parsed from the row; the
     * overlay stays visible while the dialog is open.
     */
    public void tipoauditoria(final String novorg, final String endereco){

        final AlertDialog builder;
        builder = new AlertDialog.Builder(AuditoriaEnredecos.this).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialgo_slugs, null);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setView(dialogLayout);
        builder.setCancelable(false);

        TextView textview_mensaje=(TextView) dialogLayout.findViewById(R.id.mensaje);
        textview_mensaje.setText("Confirme se a caixa está no lugar o não");


        // Closing without choosing must hide the overlay that the row tap showed, since no request
        // will hide it.
        ImageButton cerrar = (ImageButton) dialogLayout.findViewById(R.id.fechardialog);
        cerrar.setVisibility(View.VISIBLE);
        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingly.setVisibility(View.GONE);
                builder.dismiss();
            }
        });




        final Button aceptar = (Button) dialogLayout.findViewById(R.id.aceptar);
        Button atualizar = (Button) dialogLayout.findViewById(R.id.atualizar);
        atualizar.setVisibility(View.VISIBLE);
        atualizar.setBackgroundColor(Color.parseColor("#ff9f9f"));
        atualizar.setText("NÃO está no lugar");
        aceptar.setText("Está certo");
        aceptar.setBackgroundColor(Color.parseColor("#80009900"));



        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the request starts; the overlay stays up until
                // auditar_caixa's onPostExecute hides it.
                builder.dismiss();
                // Argument order is RG, status, address, matching parametros[0..2] in
                // auditar_caixa.
                new AuditoriaEnredecos.auditar_caixa().execute(novorg,"0",endereco);
            }
        });

        atualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismiss();
                new AuditoriaEnredecos.auditar_caixa().execute(novorg,"2",endereco);
            }
        });

        builder.show();

    }


    /**
     * Manual address entry: two EditTexts built in code are added to the dialog's slugs_mostrar
     * container. "Abrir Endereço" saves the values and loads the address; "Escanear QR" switches
     * to scanning.
     */
    public void escribirendereco(){
        final AlertDialog builder;
        builder = new AlertDialog.Builder(AuditoriaEnredecos.this).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialgo_slugs, null);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setView(dialogLayout);
        builder.setCancelable(false);

        TextView textview_mensaje=(TextView) dialogLayout.findViewById(R.id.mensaje);
        textview_mensaje.setText("Auditar Enredeço");




        final Button aceptar = (Button) dialogLayout.findViewById(R.id.aceptar);
        Button atualizar = (Button) dialogLayout.findViewById(R.id.atualizar);
        atualizar.setVisibility(View.VISIBLE);
        atualizar.setText("Escanear QR");
        aceptar.setText("Abrir Endereço");

        final EditText letra = new EditText(this);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Soft input mode set on the window asks for the keyboard to be visible when the dialog
        // opens.
        imm.showSoftInput(letra, InputMethodManager.SHOW_IMPLICIT);
        letra.setFocusable(true);
        letra.requestFocus();
        letra.setAllCaps(true);
        builder.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // The letter is capped at 4 characters.
        letra.setMaxLines(1);
        // Limita o tamanho da letra da prateleira
        letra.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(4)
        });
        letra.setPadding(5, 5, 5, 5);

        LinearLayout.LayoutParams params_letra = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        letra.setLayoutParams(params_letra);
        letra.setAllCaps(true);

        // getLayoutParams returns the object just set, so the margins and gravity below change the
        // params the field already uses.
        params_letra =
                (LinearLayout.LayoutParams) letra.getLayoutParams();
        params_letra.setMargins(5, 5, 5, 5);
        params_letra.gravity = Gravity.LEFT;
        letra.setBackgroundColor(Color.parseColor("#95FFFFFF"));
        letra.setHint("Letra da prateleira Exe: A5 ou B12");
        final EditText altura = new EditText(this);
        altura.setMaxLines(1);
        // Limita o tamanho da altura
        altura.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(2)
        });
        altura.setPadding(5, 5, 5, 5);

        LinearLayout.LayoutParams params_altura = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        altura.setLayoutParams(params_altura);

        params_altura =
                (LinearLayout.LayoutParams) altura.getLayoutParams();
        params_altura.setMargins(5, 5, 5, 5);
        params_altura.gravity = Gravity.LEFT;
        altura.setBackgroundColor(Color.parseColor("#95FFFFFF"));
        altura.setHint("Altura de 1 até 15");
        altura.setInputType(InputType.TYPE_CLASS_NUMBER| InputType.TYPE_NUMBER_VARIATION_NORMAL);
        LinearLayout slugsnop =  (LinearLayout) dialogLayout.findViewById(R.id.slugs_mostrar);
        slugsnop.addView(letra);
        slugsnop.addView(altura);
        atualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismiss();
                escanerqr(false);
            }
        });

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are sent as typed; setAllCaps only changes how the letter is displayed,
                // not the text read here.
                String l=letra.getText().toString(),a=altura.getText().toString();

                // (a+"a").length()>1 means the height is not empty, and (l+"a").length()>2 means
                // the letter has at least 2 characters. "A5" with "3" passes (3>2, 2>1), while "A"
                // with "3" is refused.
                if((a+"a").length()>1 && (l+"a").length()>2){
                builder.dismiss();
                loadingtext.setText("Procurando informações do endereço");
                loadingly.setVisibility(View.VISIBLE);
                    builder.dismiss();



                    // Saving first means the sector long press and a later reload with an empty
                    // code use the same letter and height; this local editor shadows the field.
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putString("alturasalva", a);
                    edit.putString("letrasalva", l);
                    edit.commit();
                    // Rows are appended by procesarinfoendereco, so the old address's rows are
                    // cleared first.
                    limparlista();
                    // Letter then height, matching parametros[0] and parametros[1] in
                    // trazerenderecos.
                    new AuditoriaEnredecos.trazerenderecos().execute(l,a);
                }else{
                    mitoast.mostrar("Por favor, preencher os campos para procurar",AuditoriaEnredecos.this,2,2).show();
                }



            }
        });

        builder.show();

    }




    /**
     * Writes the settings that the Barcode activity reads, with "seguir" 10, "procesarrg" false
     * and the given "continuo", then replaces this activity with it. commit is synchronous, so the
     * values are stored before the switch.
     */
    public void escanerqr(Boolean continuo) {
        SharedPreferences.Editor edit;
        edit = PreferenceManager.getDefaultSharedPreferences(AuditoriaEnredecos.this).edit();
        edit.putInt("seguir",10);
        edit.putBoolean("procesarrg",false);
        edit.putBoolean("continuo",continuo);
        edit.commit();
        Intent vaciarlista = new Intent(this, Barcode.class);
        // This instance is finished, so the scan result reaches a new instance's onCreate, not
        // this one.
        finish();
        startActivity(vaciarlista);

    }

    /**
     * Turns a scanned address code into a shelf letter and a height, then loads that address. The
     * code must be at least 8 characters long, because characters 5 to 7 are read as the number;
     * a shorter code or one without digits there is refused with a message. A
     * code shorter than 2 characters falls back to the letter and height saved by
     * escribirendereco (or by this method), so an empty "qr" after a restart reloads the last address.
     */
    public void procesarqr(String qr){
        Log.e("STRING", ">"+ qr +"<");
        String letrayaltura;
        String parte_do_corredor;
        // Codes of at least 2 characters are parsed; "" and 1-character codes take the
        // saved-values branch below.
        if((qr+"a").length()>2){
            try{
            String primero,tercero;
            primero=qr.substring(0,1);
            tercero=qr.substring(2,3);


            // Validar Qr de 3 letras Exe: O2V
            if(primero.equals("0")){

                parte_do_corredor = qr.substring(1, 4);

            }else{
                // When the first character is not "0", the whole code is the corridor part and
                // only the zero handling below applies.
                parte_do_corredor = qr;

            }
            // Validar Letra corredor de 2 letras Exe: OV
            if(parte_do_corredor.contains("00")){
                // A doubled "00" collapses to a single "0", for example "B00" becomes "B0".
                parte_do_corredor=parte_do_corredor.replace("00","0");

            }else{
                Log.e("LetraParcial", parte_do_corredor);
                String primerletra=parte_do_corredor.substring(1,2);
                Log.e("PrimerNumero",primerletra);
                // If the second character is "0", every "0" in the part is removed, so "A05"
                // becomes "A5".
                if(primerletra.equals("0")){
                    parte_do_corredor=parte_do_corredor.replace("0","");
                    Log.e("PrimEsCero",parte_do_corredor+"\n"+primerletra);
                }else{

                    Log.e("PrimNOEsCero", primerletra);
                }

            }

            Log.e("Letra", ">"+ parte_do_corredor +"<"+tercero);
            // Integer.valueOf throws NumberFormatException if these three characters are not
            // digits; the catch below refuses such a code, and one too short for substring.
            String numero = qr.substring(5,8);
            Log.e("Numero", ">"+ numero +"<");
            // Worked height: "072" gives 72/24 = 3.0, ceil 3; "050" gives 2.083, ceil 3; "024"
            // gives 1; "000" gives 0.
            int x = Integer.valueOf(numero);
            int y = 24;

            // (double) is necessary - otherwise the fraction will be rounded
            // in integer world
            double res = (double) x / (double) y;
            res = Math.ceil(res);

            int parte_alturaint = (int) res;
            String parte_altura = String.valueOf(parte_alturaint);
            Log.e("PISO ", String.valueOf((int) res));
            letrayaltura=parte_altura;
            }catch(RuntimeException e){
                mitoast.mostrar("Erro, o endereço não existe, tente novamente",AuditoriaEnredecos.this,2,2).show();
                return;
            }

        }else{
            // Values are "" if nothing was ever saved; the request is still sent with them.
            letrayaltura = sp.getString("alturasalva","");
            parte_do_corredor = sp.getString("letrasalva","");
        }
        // Saves the derived values so the sector audit and later reloads use this address; the
        // fallback branch rewrites the same values.
        edit.putString("alturasalva", letrayaltura);
        edit.putString("letrasalva", parte_do_corredor);
        edit.commit();

        limparlista();
        new AuditoriaEnredecos.trazerenderecos().execute(parte_do_corredor, letrayaltura);


    }

    /**
     * Clears the rows and notifies the adapter at once, so the RecyclerView never holds positions
     * of removed items.
     */
    public void limparlista(){

            fotosConfigList.clear();
            mAdapter.notifyDataSetChanged();



    }


    /**
     * Appends one row per entry of "info" in a successful reply. An entry missing RG, endereco,
     * data, nome or success throws and reaches the catch; rows added before it stay in the list
     * because the notify at the end still runs.
     */
    public void procesarinfoendereco(String respuesta) {
        Log.e("RespostaPall",respuesta);

        fotos.setVisibility(View.VISIBLE);
        try {
            JSONObject resultadopall = new JSONObject(respuesta);
            if (resultadopall.getBoolean("success")) {
                JSONArray info = resultadopall.getJSONArray("info");
                titulo.setText("Caixas no endereço");
                for (int a = 0; a < info.length(); a++) {
                    JSONObject infocaixas = info.getJSONObject(a);
                    String RG = infocaixas.getString("RG");
                    String endereco = infocaixas.getString("endereco");
                    String data = infocaixas.getString("data");
                    String nome = infocaixas.getString("nome");
                    Boolean success = infocaixas.getBoolean("success");
                    Boolean auditada = false ,ausente = false;

                    // The "auditada" object is optional; if it is missing or malformed, the row is
                    // shown as neither audited nor absent.
                    try{
                        JSONObject auditorobj =infocaixas.getJSONObject("auditada");
                        if(auditorobj.getBoolean("success")){
                            Integer status = auditorobj.getInt("status");
                            if(status == 1){

                                auditada=true;
                            }else if(status ==2){
                                ausente=true;
                            }
                        }
                    }catch(Exception e){

                    }

                    String msgsuc = String.valueOf(success);
                    String mensaje= "";
                    // Row text always starts with RG, ".", a newline, the address and a ","; the
                    // touch handlers parse the RG and the address from that layout.
                    if(auditada){
                        mensaje=RG+".\n"+endereco+",\n - (Caixa Auditada) \n\n"+nome;

                    }else{
                        if(ausente){
                            mensaje=RG+".\n"+endereco+",\n - (Não encontrada)\n"+nome;
                        }else{
                            mensaje=RG+".\n"+endereco+",\n\n"+nome;
                        }

                    }
                    Log.e("INFO",mensaje);
                    //MAPA USADO PARA COLORES SI SE AUDITO OSI ESTA PERDIDO Vazio = 1, Auditada = 2, Ausente = 3

                    String mapido="";
                    // "Vazio" takes "1" even when an audit status exists; a box with no audit
                    // status keeps "".
                    if(RG.equals("Vazio")){
                    mapido="1";
                    }else{
                        if(auditada){
                            mapido="2";
                        }else{
                            if(ausente){
                                mapido="3";
                            }
                        }
                    }



                    // Row numbers are 1-based: the first entry becomes "1".
                    Integer numrow = a + 1;

                    FotosConfig foto = new FotosConfig(mensaje, String.valueOf(numrow), msgsuc, mapido);

                    fotosConfigList.add(foto);
                    Log.e("RG " + String.valueOf(a), RG);
               }


                fotos.setVisibility(View.VISIBLE);
            } else {

                // An unsuccessful reply hides the sector button again, so the sector cannot be
                // audited without a listed address.
                fotos.setVisibility(View.GONE);
                Toast mitoast1 = mitoast.mostrar("Endereço não achado", AuditoriaEnredecos.this, 2, 2);
                mitoast1.show();

            }

        } catch (JSONException e) {

            Log.e("JSONERROR", ">"+e.toString()+"<");
            Toast mitoast1 = mitoast.mostrar("Erro, o endereço não existe, tente novamente", AuditoriaEnredecos.this, 2, 2);
            mitoast1.show();

        }
        // Runs after success, failure and parse errors alike, so the adapter always reflects what
        // the list now holds.
        mAdapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Any success restarts the activity with "procesarqr" set and "qr" cleared, which reloads the
     * saved letter and height (the address on screen) with updated statuses. A failure keeps the
     * current list and only shows a message.
     */
    public void procesarauditoria(String s) {
        try{
            JSONObject respuesta = new JSONObject(s);
            if(respuesta.getBoolean("success")){
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("procesarqr", true);
                edit.putString("qr", "");
                edit.commit();
                Intent vaciarlista = new Intent(this, AuditoriaEnredecos.class);
                finish();
                startActivity(vaciarlista);
            }else{
                mitoast.mostrar("Erro ao auditar caixa, tente novamente",AuditoriaEnredecos.this,2,2).show();
            }
        }catch(Exception e) {
            mitoast.mostrar("Erro ao auditar caixa, tente novamente",AuditoriaEnredecos.this,2,2).show();
        }
    }

    @Override
    public void onBackPressed() {
        volver();
    }
    /**
     * Back always leaves for Inicio and finishes this activity, even when a dialog flow is in
     * progress.
     */
    public void volver() {
        Intent volver = new Intent(this, Inicio.class);
        finish();
        startActivity(volver);

    }

    /**
     * Relaunches without setting "procesarqr", so the new instance opens with an empty list and no
     * address loaded.
     */
    public void reiniciar() {
        Intent volver = new Intent(this, AuditoriaEnredecos.class);
        finish();
        startActivity(volver);
    }

    // Absorbs clicks on the loading overlay
    public void nada(View view) {
    }


    //TAREA ACERCA DE PROCESAR RGS
    private class enviarinfo_caixa extends AsyncTask<String, Integer, String[]> {


        /**
         * publishProgress from doInBackground runs this on the UI thread, where the overlay can be
         * shown.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            loadingtext.setText("Espere por favor, trazendo informação da caixa");

            loadingly.setVisibility(View.VISIBLE);



        }

        @Override
        protected String[] doInBackground(String... parametros) {

            publishProgress(1);

            String webresult,pag,decide;
            pag=servidor+"/acoes/acoes_interno.php";
            Log.e("pag",pag);
            // Arguments after the address alternate names and values, ending with a number; every
            // single quote in the reply becomes a double quote before JSON parsing.
            webresult = new httpHandler().post(pag, "action", "trazerinfocaixa", "rg", parametros[0], "us_id", us_id,"gdoc","true", "d", "a", "e", "a", "f", "a","g","a", 1000000).replaceAll("'", "\"");
            Log.e("Res.Logear",webresult);
            // decide is only logged in onPostExecute.
            decide = "nada";
            return new String[]{webresult, decide};

        }

        /**
         * Runs on the UI thread after the request; the overlay is hidden before the dialog opens.
         */
        protected void onPostExecute(String[] s) {

            Log.e("Post Trazer info caixa", s[0]+" Decidir: "+s[1]);
            loadingly.setVisibility(View.GONE);
            procesarinfocaixa(s[0]);





        }
    }
    /**
     * Sends one box's audit status. parametros holds RG, status ("0" or "2") and the address, in
     * that order, and the reply goes to procesarauditoria.
     */
    private class auditar_caixa extends AsyncTask<String, Integer, String[]> {


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            loadingtext.setText("Espere por favor, Auditando a caixa");

            loadingly.setVisibility(View.VISIBLE);



        }

        @Override
        protected String[] doInBackground(String... parametros) {

            publishProgress(1);

            String webresult,pag,decide;
            pag=servidor+"/acoes/acoes_interno.php";
            Log.e("pag",pag+"\nSTATUS"+parametros[1]);
            // Quotes are swapped as in enviarinfo_caixa so procesarauditoria can parse the reply.
            webresult = new httpHandler().post(pag, "action", "auditar_caixa", "rg", parametros[0], "us_id", us_id, "tipo","1", "status",parametros[1],"endereco",parametros[2]  ,"f", "a","g","a", 1000000).replaceAll("'", "\"");
            Log.e("Res.Auditar Caixa",webresult);
            decide = "nada";
            return new String[]{webresult, decide};

        }

        protected void onPostExecute(String[] s) {

            Log.e("Post Auditrar Caixa", s[0]+" Decidir: "+s[1]);
            loadingly.setVisibility(View.GONE);
            procesarauditoria(s[0]);
        }
    }
    /**
     * Audits every box at the saved address; parametros[0] is the status, and the letter and
     * height come from preferences, not from the list.
     */
    private class auditar_pallet extends AsyncTask<String, Integer, String[]> {


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            loadingtext.setText("Espere por favor, Auditando a caixa");

            loadingly.setVisibility(View.VISIBLE);



        }

        @Override
        protected String[] doInBackground(String... parametros) {

            publishProgress(1);

            String webresult,pag,decide;
            pag=servidor+"/acoes/acoes_interno.php";
            // Reading the saved values at send time uses the address most recently saved by
            // procesarqr or escribirendereco; both are "" if none was saved.
            String altura = sp.getString("alturasalva","");
            String letra = sp.getString("letrasalva","");
            // rg is sent empty because this request covers the whole letter and height, not one
            // box.
            webresult = new httpHandler().post(pag, "action", "auditar_palletentero", "rg", "", "us_id", us_id, "tipo","1","status",parametros[0],"letra",letra,"altura",altura,"g","a", 1000000).replaceAll("'", "\"");
            Log.e("Res.Auditar Pallet",webresult);
            decide = "nada";
            return new String[]{webresult, decide};

        }

        protected void onPostExecute(String[] s) {

            Log.e("Post Auditrar Caixa", s[0]+" Decidir: "+s[1]);
            loadingly.setVisibility(View.GONE);
            procesarauditoria(s[0]);
        }
    }
    /**
     * Fetches the boxes at a letter and height; parametros[0] is the letter and parametros[1] the
     * height.
     */
    private class trazerenderecos extends AsyncTask<String, Integer, String[]> {


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            loadingtext.setText("Porcurando a informação do endereço");

            loadingly.setVisibility(View.VISIBLE);



        }

        @Override
        protected String[] doInBackground(String... parametros) {

            publishProgress(0  );

            String webresult,pag,decide;
            pag=servidor+"/acoes/acoes_interno.php";
            Log.e("SERV",pag);
            // Unlike the other tasks, this reply goes to parsing without the quote replacement.
            webresult = new httpHandler().post(pag, "action", "trazerenderecos", "letra", parametros[0], "us_id", us_id, "altura", parametros[1], "e","","f","","g","","a","", 300000);

            // decide carries the letter only for the log line in onPostExecute.
            decide = parametros[0];
            return new String[]{webresult, decide};

        }

        protected void onPostExecute(String[] s) {
            Log.e("Post INDEXAR", s[0]+"__>>>"+s[1]+"<<<");
            loadingly.setVisibility(View.GONE);
            procesarinfoendereco(s[0]);
        }
    }

}
