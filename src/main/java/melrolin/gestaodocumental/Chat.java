/*
 * An Android chat screen that lists users from the server, keeps them in a local SQLite table and
 * shows and sends messages between the stored user id and the user picked in a spinner. On start,
 * trazerusuarios fetches the users, and its onPostExecute runs procesarusuarios, generararrays and
 * mostrarusuarios in that order: rebuild the table, fill nomes and ids, then bind the spinner.
 * Picking a name runs trazerchats, and procesarchats draws the conversation it returns. Sending
 * looks up the receiver id by name, runs enviarmensaje, and postenvio then clears the input and
 * reloads that conversation.
 */
package melrolin.gestaodocumental;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends AppCompatActivity {

    /**
     * Opened in onCreate only after trazerusuarios has started. That works because the task's
     * onPostExecute runs on the main thread, which cannot happen until onCreate has returned.
     */
    public SQLiteDatabase db_usuarios;
    Button enviarmensaje;
    EditText mensaje;
    RelativeLayout cargando;

    String servidor;

    Spinner spinner;
    String us_id;
    String rg;
    String slug;
    String empresa;
    String usuario;

    /**
     * nomes and ids are parallel lists: index i of nomes is the display name for index i of ids.
     * CustomOnItemSelectedListener turns a spinner position into an id through this alignment.
     */
    ArrayList<String> nomes;
    ArrayList<String> ids;
    LinearLayout lay_conversas;
    ProgressDialog pb;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.chat);

        lay_conversas = findViewById(R.id.laymsg);



        enviarmensaje = findViewById(R.id.botonenviar);
        mensaje = findViewById(R.id.mensaje);




        this.cargando = findViewById(R.id.loadingPanel);


        Gen gen = new Gen();

        this.servidor = gen.servidor();

        this.nomes = new ArrayList<>();
        this.ids = new ArrayList<>();

        // Starts the user download. The spinner is filled only when this task completes.
        new trazerusuarios().execute();


        mensaje.setHint("Escreva seu mensagem");


        spinner = findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());

        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The current user's id, or an empty string if none is stored. procesarchats compares it
        // with msg_from to decide which side a message is drawn on.
        us_id = shared_preferences.getString("us_id","");

        db_usuarios = new SqlUsuarios(this, "usuarios", null, 1).getWritableDatabase();





        enviarmensaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String nome = String.valueOf(spinner.getSelectedItem());
                // Resolves the chosen display name back to an id. If several rows share the name,
                // the loop keeps the last row's us_id. If none match, receitor_id stays empty and
                // the send is refused below.
                Cursor c_usuario = db_usuarios.rawQuery("SELECT * FROM usuarios WHERE nome=?",new String[]{nome});
                String receitor_id = "";

                if (c_usuario != null && c_usuario.moveToFirst()) {
                    do {

                        receitor_id = c_usuario.getString(c_usuario.getColumnIndex("us_id"));
                    } while (c_usuario.moveToNext());
                }//cierra if


                String msg = (mensaje.getText().toString());



                // (msg+"a").length()>1 is true only for a non-empty msg: "" gives "a" (length 1,
                // refused), "oi" gives "oia" (length 3, sent). A message of only spaces still
                // passes.
                if ((msg+"a").length()>1 && receitor_id.length()>0){
                    new enviarmensaje().execute(us_id,receitor_id,msg);

                }else{

                    Toast.makeText(Chat.this, "Você não escolheu o receitor ou o campo do mensajem está em branco. ", Toast.LENGTH_LONG).show();
                }



            }
        });







    }


    /**
     * Only starts the background fetch. The result reaches procesarchats from
     * trazerchats.onPostExecute.
     */
    public void trazerumchat(String us, String destino){
        new trazerchats().execute(us,destino);
    };

    /**
     * Expects {"success":"true","consulta":[...]}. The layout is emptied first, so each reload
     * replaces the conversation instead of appending to it. "consulta" is read before success is
     * checked, so a reply without it goes to the inner catch.
     */
    public void procesarchats(String json){
        this.lay_conversas.removeAllViews();



        try {

            JSONObject jsonObject_ = new JSONObject(json);
            try {

                String sucesso = jsonObject_.getString("success");
                final JSONArray jsonArray_ = jsonObject_.getJSONArray("consulta");
                if (sucesso.equals("true")){

                    //PROCESSO DE AGREGAR CONVERSAS NA TELA DO CHAT
                    for(int i=0; i<jsonArray_.length();i++){
                        JSONObject object = jsonArray_.getJSONObject(i);
                        String mensaje = object.getString("msg_msg");
                        String de_msg = object.getString("msg_from");
                        String para_msg_msg = object.getString("msg_to");
                        String data_msg = object.getString("msg_data");

                        // msg_data must be at least 10 characters; substring throws otherwise, and
                        // that exception is not caught here.
                        String momento = data_msg.substring(0,10);
                        SimpleDateFormat formato_entrada = new SimpleDateFormat("dd-MM-yyyy");


                        try {


                            SimpleDateFormat formato_saida = new SimpleDateFormat("dd-MM-yyyy");



                            Date date = formato_entrada.parse(momento);
                            String date_formatada = formato_saida.format(date);


                        } catch (ParseException e) {
                            e.printStackTrace();
                        }





                        // Assumes msg_data starts with a YYYY-MM-DD date. For a value such as
                        // YYYY-MM-DD followed by a time, ano takes characters 0 to 4, mes 5 to 7
                        // and dia 8 to 10. The label becomes DD-MM-YYYY plus a space and
                        // everything after character 10.
                        String data_joao = data_msg.substring(0,10);

                        String ano = data_joao.substring(0,4);
                        String mes = data_joao.substring(5,7);
                        String dia = data_joao.substring(8,10);

                        String data_msg_msg_display = dia+"-"+mes+"-"+ano;
                        String hora = data_msg.substring(10);


                        data_msg_msg_display +=" "+hora;


                        String final_ = data_msg_msg_display+"\n\n"+mensaje+"\n";



                        TextView tv = new TextView(this);
                        LinearLayout.LayoutParams params_tv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

                        LinearLayout.LayoutParams params_tv_margin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);



                        // Messages sent by the current user get the primary_light colour, a 30
                        // right margin, left gravity and an "Eu:" line. Others get accent_light, a
                        // 30 left margin and right gravity.
                        if (de_msg.equals(us_id)){
                            tv.setBackgroundColor(ContextCompat.getColor(Chat.this, R.color.primary_light));

                            params_tv_margin.setMargins(2,3,30,2);
                            final_ = data_msg_msg_display+"\nEu: "+"\n\n"+mensaje+"\n";
                            tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);



                        }else{
                            tv.setBackgroundColor(ContextCompat.getColor(Chat.this, R.color.accent_light));

                            params_tv_margin.setMargins(30,3,2,2);
                            // addView below is given params_tv_margin, which replaces these
                            // params. The margins set above are what take effect.
                            tv.setLayoutParams(params_tv);
                            tv.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                            final_ = data_msg_msg_display+"\n\n"+mensaje+"\n";

                        }


                        tv.setText(final_);



                        lay_conversas.addView(tv,params_tv_margin);


                    }




                }else{
                    // Shown when success is anything other than "true". The conversation area has
                    // already been cleared.
                    Toast.makeText(this, "Não tem conversas abertas com o usuário", Toast.LENGTH_SHORT).show();

                }








            } catch (JSONException e) {



                Toast.makeText(this, "Não tem conversas abertas com o usuário", Toast.LENGTH_SHORT).show();

                Log.e("ErrorJSON",e.toString());
            }
        } catch (JSONException e) {
            Toast.makeText(this, "Não tem conversas abertas com o usuário", Toast.LENGTH_SHORT).show();
            Log.e("ErrorJSON",e.toString());
        }


    };

    /**
     * The server returns a bare array of {value, text} objects. Wrapping it as {"resposta": ...}
     * lets JSONObject parse it.
     */
    public void procesarusuarios(String json){


        String novo_json = "{\"resposta\":"+json+"}";



        try {

            JSONObject jsonObject_ = new JSONObject(novo_json);
            JSONArray jsonArray_ = jsonObject_.getJSONArray("resposta");
            // The table is emptied only after the reply has parsed and the array was found, so a
            // malformed reply leaves the previous cache in place. An error part-way through the
            // loop keeps the rows inserted so far.
            db_usuarios.delete("usuarios",null,null);

            for(int i=0; i<jsonArray_.length();i++){
                JSONObject object = jsonArray_.getJSONObject(i);
                String us_id = object.getString("value");
                String nome = object.getString("text");
                ContentValues usuario = new ContentValues();
                usuario.put("us_id",us_id);
                usuario.put("nome",nome);
                db_usuarios.insert("usuarios",null,usuario);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    };

    /**
     * Reads every cached row and skips names containing "teste" or "ant_fl" (a case-sensitive
     * substring test). Skipped names and ids are both left out, so the two lists stay aligned.
     */
    public void generararrays(){
        Cursor c_usuarios = db_usuarios.rawQuery("SELECT * FROM usuarios",null);

        if (c_usuarios != null && c_usuarios.moveToFirst()) {
            do {



                String nome = c_usuarios.getString(c_usuarios.getColumnIndex("nome"));

                if (!(nome.contains("teste")  || nome.contains("ant_fl"))){

                    nomes.add(c_usuarios.getString(c_usuarios.getColumnIndex("nome")));
                    ids.add(c_usuarios.getString(c_usuarios.getColumnIndex("us_id")));
                }




            } while (c_usuarios.moveToNext());
        }//cierra if


    };

    public void mostrarusuarios(){

        // The adapter is backed directly by nomes, so spinner positions match indexes in ids.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, nomes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);


    };




    /**
     * decidir is the receiver id carried through enviarmensaje's result, so the conversation just
     * written to is the one reloaded.
     */
    public void postenvio(String decidir){

        mensaje.setText("");
        trazerumchat(us_id,decidir);

    }





    @Override
    public void onBackPressed() {

        volver();

    }

    /**
     * finish() comes before startActivity, so this screen is removed from the back stack and Back
     * from Chat always goes to Inicio.
     */
    public void volver(){

        Intent intent = new Intent(Chat.this, Inicio.class);

        finish();
        startActivity(intent);

    }



    /**
     * Fetches the user list with acao=trazer_usuarios. The other name/value pairs and the last
     * argument are passed unchanged to httpHandler.post.
     */
    private class trazerusuarios extends AsyncTask<String,Integer,String []> {



        @Override
        protected String[] doInBackground(String... args) {

            publishProgress(1);

            String msg = "nada";
            httpHandler obj = new httpHandler();

            String url = servidor+"/externo/geral/acoes/acoes_chat.php";

            String res = obj.post(url,"acao","trazer_usuarios","a","","v","","e","a","d","a","e","a","f","a","g","a",10000);
            // Single quotes in the reply become double quotes so it can be parsed as JSON. Any
            // apostrophe inside a name is changed too.
            res=res.replaceAll("'","\"");
            Log.e("Res.MEUS USUARIOS",res);

            // result[1] is the constant "nada" and is used only in the log line.
            String [] resultados = {res,msg};

            return resultados;
        }

        @Override
        protected void onPostExecute(String [] result){

            Log.e("Post MEUS USUARIOS",result[0]+" Decidir: "+ result[1]);
            String json = result[0];
            procesarusuarios(json);
            generararrays();
            mostrarusuarios();

        }



        /**
         * Unlike the other two tasks, this one does not show the cargando panel while it runs.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);



        }

    }

    /**
     * args[0] is the sender id and args[1] the other user's id. publishProgress shows cargando
     * before the request, and onPostExecute hides it after drawing.
     */
    private class trazerchats extends AsyncTask<String,Integer,String []> {



        @Override
        protected String[] doInBackground(String... args) {

            publishProgress(1);

            String msg = "nada";
            httpHandler obj = new httpHandler();

            String us = args[0];
            String receitor = args[1];

            String url = servidor+"/externo/geral/acoes/acoes_chat.php";

            String res = obj.post(url,"acao","trazer_conversa_celular","us_id",us,"receitor",receitor,"e","a","d","a","e","a","f","a","g","a",10000);
            res=res.replaceAll("'","\"");
            Log.e("Res.TOKEN",res);

            String [] resultados = {res,msg};

            return resultados;
        }

        @Override
        protected void onPostExecute(String [] result){

            Log.e("Post TOKEN",result[0]+" Decidir: "+ result[1]);
            String json = result[0];
            procesarchats(json);
            cargando.setVisibility(View.GONE);
        }



        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            cargando.setVisibility(View.VISIBLE);

        }

    }


    /**
     * args are sender id, receiver id and message text, in that order. The receiver id is returned
     * as result[1] so postenvio can reload the right conversation.
     */
    private class enviarmensaje extends AsyncTask<String,Integer,String []> {



        @Override
        protected String[] doInBackground(String... args) {

            publishProgress(1);

            String msg = "nada";
            httpHandler obj = new httpHandler();

            String de = args[0];
            String para = args[1];
            String msjje = args[2];

            String url = servidor+"/externo/geral/acoes/acoes_chat.php";

            // Posts acao=enviar_msg_cel with us_id, receitor and msg. The response content is only
            // logged; the conversation is reloaded whatever it says.
            String res = obj.post(url,"acao","enviar_msg_cel","us_id",de,"receitor",para,"msg",msjje,"d","a","e","a","f","a","g","a",10000);
            res=res.replaceAll("'","\"");
            Log.e("Res. ENVIAR MSJE",res);

            String [] resultados = {res,para};

            return resultados;
        }

        @Override
        protected void onPostExecute(String [] result){

            Log.e("Post TOKEN",result[0]+" Decidir: "+ result[1]);

            postenvio(result[1]);
            cargando.setVisibility(View.GONE);
        }



        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            cargando.setVisibility(View.VISIBLE);

        }

    }
    /**
     * The spinner normally reports its initial selection once an adapter is set, so the first
     * listed user's conversation loads as soon as mostrarusuarios runs.
     */
    public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        String Id;

        public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
            // pos indexes ids directly; this relies on nomes and ids being filled together in
            // generararrays.
            this.Id = ids.get(pos);
            trazerumchat(us_id,this.Id);

        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }

    }

}
