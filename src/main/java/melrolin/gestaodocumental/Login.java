/*
 * Signs the user in and stores the server's user profile in the default shared preferences for
 * later screens. On start, if Gen().datalog accepts the stored ultimologin value and a us_id is
 * stored, it goes straight to Inicio. Otherwise the form is prefilled with the last username and,
 * if it was saved, the password. Submitting saves those choices, posts the credentials, and
 * procesarlogin writes the profile fields and a new ultimologin timestamp before moving on.
 */
package melrolin.gestaodocumental;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {

    String ultimologin;
    String ultimo_usuario;
    String ultima_senha;
    private SharedPreferences sp;
    private SharedPreferences.Editor edit;
    String us_id;
    public ProgressDialog nDialog;

    /**
     * Mirrors the salvarsenha preference; it decides whether the stored password is put back into
     * the field.
     */
    Boolean senhasalva;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        nDialog= new ProgressDialog(this);


        sp = PreferenceManager.getDefaultSharedPreferences(this);
        edit = sp.edit();
        ultimologin = sp.getString("ultimologin", "");
        ultimo_usuario = sp.getString("ultimousuario","");
        ultima_senha = sp.getString("ultimasenha","");
        senhasalva = sp.getBoolean("salvarsenha",false);
        // Skipping the form also needs a non-empty us_id, which only a successful procesarlogin
        // writes.
        Boolean sohojelogin = new Gen().datalog(ultimologin);
        us_id = sp.getString("us_id","");
        if(sohojelogin){

            if(us_id.length() > 0) {
                // seguir finishes this activity, but onCreate still goes on to set up the form
                // below.
                seguir();
            }

        }


        final CheckBox salvarsenhacamp =  findViewById(R.id.salvarsenha);
        salvarsenhacamp.setText("Salvar senha no aparelho");
        salvarsenhacamp.setVisibility(View.VISIBLE);
        // The checkbox starts checked on every launch, whatever the stored salvarsenha value is.
        salvarsenhacamp.setChecked(true);

        final EditText us =  findViewById(R.id.usuario);
        us.requestFocus();
        us.setInputType(InputType.TYPE_CLASS_TEXT);
        us.setMaxLines(1);
        us.setHint("Insira seu usuário ");
        // ultimo_usuario defaults to an empty string, so the field is filled only when a previous
        // username exists.
        String teste = ultimo_usuario+"a";
        if(teste.length() > 1){
            us.setText(ultimo_usuario);
        }


        final EditText ps = findViewById(R.id.senha);
        ps.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
        ps.setHint("Insira sua senha");
        if(senhasalva){
            ps.setText(ultima_senha);
        }

        // Forces the soft keyboard open for the focused username field.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);

        Button aceptar = findViewById(R.id.aceptar);
        aceptar.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                String usuario = us.getText().toString();
                String senha = ps.getText().toString();

                // com o sufixo, o comprimento só passa de 1 quando o campo não está vazio
                String teste = usuario+"a";
                String teste2 = senha+"a";


                if(teste.length() > 1) {

                    if(teste2.length() > 1) {
                        Boolean salvar = false;
                        if (salvarsenhacamp.isChecked()) {
                            salvar = true;
                        }


                        // The username is saved before the request, so it is kept even when the
                        // login fails. Unchecking the box deletes any password saved earlier.
                        edit.putString("ultimousuario", usuario);
                        if (salvar) {
                            edit.putString("ultimasenha", senha);
                        } else {
                            edit.remove("ultimasenha");
                        }
                        edit.putBoolean("salvarsenha", salvar);
                        // commit writes synchronously, so the stored values are in place before
                        // the request goes out.
                        edit.commit();

                        final HashMap<String, String> datos = new HashMap<>();
                        datos.put("username", usuario);
                        datos.put("password", senha);
                        datos.put("acao", "login");
                        datos.put("data", "data");
                        VolleyCallback callback = new VolleyCallback() {
                            @Override
                            public void onSuccess(String result) {
                                closeloading();
                                new Gen().debug("RespostaVolley",result);
                                procesarlogin(result);

                            }

                        };
                        sholoading("Fazendo login", "Espere por favor");
                        // The loading dialog opened just before is closed in onSuccess before the
                        // reply is parsed.
                        new Requ().post(callback,Login.this,"/acoes/pages/acoes_login.php", datos);



                }else{
                        new Gen().alert("Preencher a senha",Login.this).show();

                    }

                }else{
                    new Gen().alert("Preencher o usuário",Login.this).show();

                }




            }
        });

    }



    /**
     * Two catch levels pick the message. A reply that is not JSON gives the connection error;
     * valid JSON missing any required key gives the wrong-credentials alert. data is read before
     * success is checked, so a failure reply without data also gets that alert. Only an integer
     * success of 1 logs the user in, so {"success":0,"data":{}} shows the wrong-credentials
     * message.
     */
    public void procesarlogin(String response){
        Log.e("RespuestaLogin",response);
        int tam = response.length();
        Integer success = 2;
        try {
            JSONObject jsonRootObject = new JSONObject(response);
            try{
                success = jsonRootObject.getInt("success");
                JSONObject datos = jsonRootObject.getJSONObject("data");

                if(success == 1) {

                    String nombre = datos.getString("us_nome");
                    String us_id = datos.getString("us_id");
                    String emp_id = datos.getString("emp_id");
                    String Empnome = datos.getString("emp_nome");

                    Boolean same = jsonRootObject.getBoolean("same");
                    String slugsame = jsonRootObject.getString("slugsame");
                    String slugsamesal = jsonRootObject.getString("slugsame");
                    String us_filtro = datos.getString("us_aux");
                    // The comparison ignores case, so "NULL", "null" and "None" are all stored as
                    // an empty filter.
                    String us_auxcompara = us_filtro.toLowerCase();
                    if(us_auxcompara.equals("null") || us_auxcompara.equals("none") ){
                        us_filtro = "";
                    }

                    String empresas = jsonRootObject.getString("empresas");
                    Boolean arraySame = false;
                    String comaslug = ",";
                    String slug = slugsame.toLowerCase();
                    String coma = comaslug.toLowerCase();

                    // A slug with a comma is treated as several entries: "a,b" sets arraySame to
                    // true and "a" leaves it false.
                    Boolean scomaslug = slug.contains(coma);

                    if (scomaslug) {
                        arraySame = true;
                    }

                    Boolean indexar = jsonRootObject.getBoolean("indexar");
                    Boolean semcaixa = jsonRootObject.getBoolean("semcaixa");
                    Boolean avulso = jsonRootObject.getBoolean("avulsos");
                    String documentos = jsonRootObject.getString("documentos");
                    Boolean auditor = jsonRootObject.getBoolean("auditoria");


                    edit.putString("nome", nombre);
                    edit.putString("us_id", us_id);
                    edit.putString("us_filtro", us_filtro);
                    edit.putString("em_id", emp_id);
                    edit.putBoolean("indexar", indexar);
                    edit.putBoolean("avulsos", avulso);
                    edit.putBoolean("semcaixa", semcaixa);
                    edit.putBoolean("same", same);
                    edit.putString("slugsame", slugsamesal);
                    edit.putString("slugsamesalvo", slugsamesal);
                    edit.putString("empresas", empresas);
                    edit.putString("empresaatual", Empnome);
                    edit.putBoolean("auditor", auditor);
                    edit.putString("token", "testetoken");
                    // Both flags are read before either is stored, so if temcandidatos is missing,
                    // neither flag is updated and the earlier values remain.
                    try {
                        Boolean fotos = jsonRootObject.getBoolean("temfotos");
                        Boolean candidatos = jsonRootObject.getBoolean("temcandidatos");
                        edit.putBoolean("temfotos", fotos);
                        edit.putBoolean("temcandidatos", candidatos);
                    }catch(JSONException f){


                    }
                    edit.putBoolean("arraysame", arraySame);
                    edit.putString("documentosdousuario", documentos);
                    edit.putBoolean("outraempresa", false);

                    // This timestamp is what Gen().datalog checks on the next launch to decide
                    // whether to skip the form.
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String fecha = df.format(new Date());
                    edit.putString("ultimologin", fecha);
                    // Committed before seguir so Inicio reads the new profile values.
                    edit.commit();
                    seguir();

                }else{
                    new Gen().alert("usuário ou senha incorretos",Login.this).show();
                }
            }catch(JSONException e){
                new Gen().alert("usuário ou senha incorretos",Login.this).show();
            }

        } catch (JSONException e) {
           new Gen().alert("não foi possivel se conetar ao servidor, verifique a conexão a internet",Login.this).show();
        }


    }

    /**
     * Same non-cancelable shared dialog as in ListaCaixas; failures to show it are only logged.
     */
    public void sholoading(String mensajeditlo, String titulo){
        try
        {

            nDialog.setMessage(mensajeditlo);
            nDialog.setTitle(titulo);
            nDialog.setIndeterminate(false);
            nDialog.setCancelable(false);
            nDialog.show();

        }catch(
                Exception e)


        {

            new Gen().debug("ErrorLoading",e.toString());

        }
    }

    /**
     * Dismiss errors are ignored.
     */
    public void closeloading(){
        try
        {
            nDialog.dismiss();

        }catch(
                Exception e)


        {


        }
    }
        /**
         * Finishes the login screen before opening Inicio.
         */
        public void seguir(){
            Intent showActivity = new Intent(Login.this,Inicio.class);
            finish();
            startActivity(showActivity);

        }
    }
