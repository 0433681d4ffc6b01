/*
 * Builds a list of boxes held by the current user and lets a long press hand one back to the
 * server as waiting for its request. onCreate reads us_id from the default SharedPreferences, sets
 * up the RecyclerView and starts procurar_servidor, whose reply goes to procesarinfocaixas. That
 * method starts one buscarinfo_caixa per matching row, and each reply flows through
 * procesarinfocaixa and preparedata into one new list row. A long press runs baixar_caixa, whose
 * reply goes to procesardescida; on success that restarts the screen. The three tasks and the long
 * press share the solicitacao field, which each of them reads or overwrites.
 */
package melrolin.gestaodocumental;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaixasPegar extends AppCompatActivity {

    public SharedPreferences sp;
    public SharedPreferences.Editor edit;
    /**
     * solicitacao holds the sol_id of whichever row was handled last. The parse loop,
     * buscarinfo_caixa's onPostExecute and onLongClick all overwrite it, and baixar_caixa reads it
     * on its background thread.
     */
    public String us_id, em_id, pallet, servidor, solicitacao;
    public Boolean procesarqr;
    public ImageButton fotos, subircaja_btn;
    public RelativeLayout loadingly;
    public TextView loadingtext, titulo;
    public ToastGiga mitoast;
    /**
     * caixas and info are parallel lists matched by index, so preparedata's info.get(i) needs both
     * to be the same length.
     */
    ArrayList<String> caixas, info;

    private RecyclerView recyclerView;
    private FotosAdaptador mAdapter;
    /**
     * The adapter holds this same list, so rows appended in preparedata show after
     * notifyDataSetChanged. Both click handlers index into it by adapter position.
     */
    private List<FotosConfig> fotosConfigList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fotos);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        us_id = sp.getString("us_id", "");
        em_id = sp.getString("em_id", "");
        caixas = new ArrayList<>();
        info = new ArrayList<>();
        mitoast = new ToastGiga();
        edit = sp.edit();
        fotos = findViewById(R.id.sacarfotos);
        fotos.setVisibility(View.GONE);
        solicitacao = "";
        subircaja_btn = findViewById(R.id.subircaja);
        subircaja_btn.setVisibility(View.GONE);
        servidor = new Gen().servidornube();
        titulo = findViewById(R.id.titulo);
        titulo.setText("Lista de Caixas Barração");
        loadingly = findViewById(R.id.loadinglayout);
        // The overlay is clickable with a no-op listener so that taps stop at it while a request
        // is running.
        loadingly.setClickable(true);
        loadingly.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nada(null);
            }
        });
        loadingtext = findViewById(R.id.textloading);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        mAdapter = new FotosAdaptador(CaixasPegar.this, fotosConfigList);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new FotosDividerDiseno(CaixasPegar.this, LinearLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);


        recyclerView.addOnItemTouchListener(new FotosRecylcerTouch(getApplicationContext(), recyclerView, new FotosRecylcerTouch.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A short tap only shows a hint, and only a long press changes server state.
                FotosConfig celllist = fotosConfigList.get(position);
                String rg = celllist.getTitle();
                mitoast.mostrar("Segure o botão por un tempo para deixar a caixa " + rg + " no BARRACAO espaço SOLICITACOES ", CaixasPegar.this, 2, 2).show();

            }

            @Override
            public void onLongClick(View view, int position) {

                FotosConfig celllist = fotosConfigList.get(position);
                String year = celllist.getYear();
                String rg = celllist.getTitle();
                String photo = celllist.getPhoto();
                String serie = "Bajar " + year + " _RG: " + rg + " _" + photo;

                loadingtext.setText("Procesando RG " + rg);
                loadingly.setVisibility(View.VISIBLE);
                // The request carries the sol_id kept in this row (its year field).
                solicitacao = year;
                new baixar_caixa().execute(rg);
            }
        }));

        // The overlay shown here is hidden again in procurar_servidor.onPostExecute once the list
        // reply arrives.
        loadingly.setVisibility(View.VISIBLE);
        loadingtext.setText("Atualizando informação do pallet");
        new procurar_servidor().execute();
    }

    public void procesarinfocaixas(String json) {
        try {

            JSONObject resultado = new JSONObject(json);
            Boolean sucesso = resultado.getBoolean("success");
            if (sucesso) {
                JSONArray consulta = resultado.getJSONArray("consulta");
                for (int i = 0; i < consulta.length(); i++) {
                    JSONObject jb = consulta.getJSONObject(i);
                    String caixa = jb.getString("ID_Caja");
                    String comentario = jb.getString("comentario");
                    String users = jb.getString("responsavel_caixa");
                    String fecha = jb.getString("data_espera");
                    // Assigned on every row and handed to the row's own info request.
                    solicitacao = jb.getString("sol_id");
                    // getString returns the text "null" for a JSON null, hence the string
                    // compares. A row whose responsavel_caixa equals us_id and whose data_espera
                    // is null is fetched. A row whose data_espera is set, or that belongs to
                    // another user, is skipped.
                    if (!users.equals("null") && fecha.equals("null") && users.equals(us_id)) {
                        loadingly.setVisibility(View.VISIBLE);
                        loadingtext.setText("Trazendo informação da caixa");
                        // The row's sol_id travels as the task's second argument and comes back in
                        // result[1]. This way each info reply restores its own row's value instead
                        // of the last one the loop wrote.
                        new buscarinfo_caixa().execute(caixa, solicitacao);
                    }
                }
            }
        } catch (JSONException e) {
            // A missing key in any row throws here and ends the loop, but requests already started
            // for earlier rows still complete.
            mitoast.mostrar("Erro, o as caixas não poder ser peges, json", CaixasPegar.this, 2, 2).show();
        }
    }

    public void procesarinfocaixa(String json) {
        String RG = "";
        String infocaixa = "";
        try {

            JSONObject resultado = new JSONObject(json);
            Boolean sucesso = resultado.getBoolean("success");
            if (sucesso) {
                // This local is scoped to the if-block, so the info.clear() further down reaches
                // the field list.
                JSONObject info = resultado.getJSONObject("info");
                RG = info.getString("RG");
                String locaixa = info.getString("endereco");
                // For example, NOME_Status "Ativa", endereco "A1" and sector "B" give three lines:
                // Estado: Ativa, Endereço: A1, Setor: B.
                infocaixa = "Estado: " + info.getString("NOME_Status") + "\nEndereço: " + locaixa + "\nSetor: " + info.getString("sector");
            } else {
                // Status details are only read when the response carries an RG
                try {
                    RG = resultado.getString("RG");
                    try {
                        infocaixa = "Estado: " + resultado.getString("NOME_Status") + "\nEndereço: Sem endereço" + "\nSetor: " + resultado.getString("sector");
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
            }
            // fotosConfigList is never cleared. Emptying the buffers first makes preparedata
            // append only this reply's box rather than re-adding earlier ones.
            caixas.clear();
            info.clear();
            caixas.add(RG);
            info.add(infocaixa);
            // Only a parsed reply adds a row; otherwise the buffers still hold the previous box.
            preparedata();

        } catch (JSONException e) {
        }
    }

    /**
     * Each buffered entry becomes a row stamped with the current solicitacao. buscarinfo_caixa
     * sets that value just before calling procesarinfocaixa, so each row carries the sol_id of the
     * reply that produced it.
     */
    public void preparedata() {
        for (int i = 0; i < caixas.size(); i++) {
            String rg = caixas.get(i);
            String informacao = info.get(i);
            // The year field keeps the row's sol_id; the photo is left empty. onLongClick reads
            // them back as year and photo.
            FotosConfig celllist = new FotosConfig(rg, informacao, solicitacao, "");
            fotosConfigList.add(celllist);
        }
        mAdapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }

    private class procurar_servidor extends AsyncTask<String, Integer, String[]> {

        @Override
        protected String[] doInBackground(String... urls) {

            String cual = "lista_de_caixas";

            String url = servidor + "/acoes/core/acoes_solicitacoes.php";

            // httpHandler.post takes a fixed sequence of name/value pairs followed by a timeout
            // argument. Slots this action doesn't use are sent with empty values.
            String resultado = new httpHandler().post(
                    url,
                    "acao", cual,
                    "sas", "",
                    "us_id", us_id,
                    "d", "",
                    "e", "",
                    "f", "",
                    "g", "",
                    "a", "",
                    30000
            );

            return new String[]{
                    resultado,
                    ""
            };
        }

        @Override
        protected void onPostExecute(String[] result) {
            // The overlay is hidden before parsing; procesarinfocaixas shows it again if any row
            // triggers an info request.
            loadingly.setVisibility(View.GONE);
            String json = result[0];
            procesarinfocaixas(json);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            loadingtext.setText("Porcurando a informação do pallet");
            loadingly.setVisibility(View.VISIBLE);
        }
    } //Fin envio json

    private class buscarinfo_caixa extends AsyncTask<String, Integer, String[]> {

        @Override
        protected String[] doInBackground(String... urls) {

            String url = servidor + "/acoes/core/acoes_solicitacoes.php";

            String resultado = new httpHandler().post(
                    url,
                    "acao", "informacao_caixa",
                    "caixa", urls[0],
                    "us_id", us_id,
                    "d", "",
                    "e", "",
                    "f", "",
                    "g", "",
                    "a", "",
                    30000
            );

            return new String[]{
                    resultado,
                    urls[1]
            };
        }

        @Override
        protected void onPostExecute(String[] result) {
            loadingly.setVisibility(View.GONE);
            String json = result[0];
            // The task's own sol_id is restored before procesarinfocaixa runs, because preparedata
            // stamps rows with the field.
            solicitacao = result[1];
            procesarinfocaixa(json);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            loadingtext.setText("Porcurando a informação do pallet");
            loadingly.setVisibility(View.VISIBLE);
        }
    } //Fin envio json

    public void procesardescida(String json) {
        Boolean sucesso = false;
        try {
            JSONObject resultado = new JSONObject(json);
            sucesso = resultado.getBoolean("success");

            if (sucesso) {
                mitoast.mostrar("Caixa pronta para entrar a solicitação" + solicitacao, this, 2, 1).show();
                // A successful hand-off relaunches the activity so the list is fetched fresh from
                // the server; the row is not removed locally.
                reiniciar();
            } else {
                mitoast.mostrar("A caixa não foi descida, tentar novamente", this, 2, 2).show();
            }
        } catch (JSONException e) {
        }
    }

    private class baixar_caixa extends AsyncTask<String, Integer, String[]> {

        @Override
        protected String[] doInBackground(String... urls) {

            // The box comes from the RG passed by onLongClick, while the request id is read from
            // the field at the moment the task runs.
            String caixa = urls[0];
            String url = servidor + "/acoes/core/acoes_solicitacoes.php";

            String resultado = new httpHandler().post(
                    url,
                    "acao", "deixar_caixa_espera",
                    "solicitacao", solicitacao,
                    "usuario", us_id,
                    "caixa", caixa,
                    "asd", "",
                    "f", "",
                    "g", "",
                    "a", "",
                    30000
            );

            return new String[]{
                    resultado,
                    caixa
            };
        }

        @Override
        protected void onPostExecute(String[] result) {
            loadingly.setVisibility(View.GONE);
            String json = result[0];
            procesardescida(json);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            loadingtext.setText("Porcurando a informação do pallet");
            loadingly.setVisibility(View.VISIBLE);
        }
    } //Fin envio json

    public void Barcode() {
        edit.putInt("seguir", 9);
        edit.putBoolean("procesarrg", false);
        edit.putBoolean("candidatos", false);
        edit.putBoolean("entrarrg", true);
        edit.putString("info", "Escanear o RG da caixa para adicionar ao PALLET " + pallet);
        edit.putString("qr", "");
        // commit writes synchronously, so the flags are stored before the Barcode activity starts
        // and reads them.
        edit.commit();
        Intent i = new Intent(CaixasPegar.this, Barcode.class);
        // Calling finish before startActivity removes this screen from the back stack, so
        // returning from Barcode doesn't land here.
        finish();
        CaixasPegar.this.startActivity(i);
    }

    /**
     * Back always goes to Inicio through volver, instead of popping to whatever screen opened this
     * one.
     */
    public void onBackPressed() {
        volver();
    }

    public void volver() {
        Intent i = new Intent(CaixasPegar.this, Inicio.class);
        finish();
        CaixasPegar.this.startActivity(i);
    }

    /**
     * The restart is a fresh activity, so onCreate runs again and all lists and fields start
     * empty.
     */
    public void reiniciar() {
        Intent i = new Intent(CaixasPegar.this, CaixasPegar.class);
        finish();
        CaixasPegar.this.startActivity(i);
    }

    /**
     * The overlay listener calls this no-op to absorb taps.
     */
    public void nada(View v) {
    }
}
