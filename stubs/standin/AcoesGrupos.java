/*
 * Stand-in for the maker's PHP backend (not part of the app): the acoes_operacoes.php actions of
 * FotosUnGrupo. "procurarcelular" searches the term "procurado" (case-insensitive, anywhere in the
 * text) among the values of the base named by "info" (records of "procuraveis" with that "db") and
 * answers {"exito":true,"resposta":"value"} for one match, {"exito":true,"resposta":[["a"],["b"]]}
 * for several, {"exito":false} for none. "documentosdaempresa" answers the document types of the
 * company "em_id" that user "us_id" works for, as AcoesLogin.documentos builds them ({"id",
 * "slugs":[{nombre, slug, campos}], ...}). Uploads (upload_cargasmoviles_cloud.php) are kept by
 * Backend; the registration (idexar_direto) is in AcoesIndexar.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public class AcoesGrupos {

    public static void registrar(final Backend b) {
        b.acao("acoes_operacoes.php", "procurarcelular", (form, dados) -> procurar(b, form));
        b.acao("acoes_operacoes.php", "documentosdaempresa", (form, dados) ->
                AcoesLogin.documentos(b, AcoesLogin.campo(form, "em_id"), AcoesLogin.campo(form, "us_id")).toString());
    }

    static String procurar(Backend b, Map<String, String> form) throws Exception {
        String procurado = AcoesLogin.campo(form, "procurado").toLowerCase();
        JSONArray achados = new JSONArray();
        for (JSONObject o : b.filtrar("procuraveis", "db", AcoesLogin.campo(form, "info"))) {
            if (procurado.length() > 0 && o.optString("valor").toLowerCase().contains(procurado)) {
                achados.put(new JSONArray().put(o.optString("valor")));
            }
        }
        JSONObject r = new JSONObject();
        r.put("exito", achados.length() > 0);
        if (achados.length() == 1) {
            r.put("resposta", achados.getJSONArray(0).getString(0));
        } else if (achados.length() > 1) {
            r.put("resposta", achados);
        }
        return r.toString();
    }
}
