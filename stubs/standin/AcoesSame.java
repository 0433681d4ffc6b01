/*
 * Stand-in for the maker's PHP backend (not part of the app): the occurrence searches of Same.
 * Same posts to acoes_operacoes.php under the action that the chosen document type names (the
 * "acaoslug" of the login's "slugsame" list) with the searched text in "pesquisa"; the answer is
 * the occurrence found in the data file's "ocorrencias" for the document types of that action
 * (nomeslug, number and description on one line), or an empty text when there is none. Same's
 * upload goes to upload_cargasmoviles_cloud.php, which Backend keeps, and its registration to
 * idexar_direto (AcoesIndexar).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import static standin.AcoesLogin.campo;

public class AcoesSame {

    public static void registrar(final Backend b) {
        JSONArray tipos = b.lista("slugsame");
        for (int i = 0; i < tipos.length(); i++) {
            final String acao = tipos.optJSONObject(i).optString("acaoslug");
            b.acao("acoes_operacoes.php", acao, (form, d) -> procurar(b, acao, form));
        }
    }

    /** The occurrence whose number is the searched text, among the document types of this action. */
    static String procurar(Backend b, String acao, Map<String, String> form) {
        String pesquisa = campo(form, "pesquisa");
        for (JSONObject tipo : b.filtrar("slugsame", "acaoslug", acao)) {
            for (JSONObject o : b.filtrar("ocorrencias", "slug", tipo.optString("slug"))) {
                if (o.optString("em_id").equals(tipo.optString("em_id")) && o.optString("numero").equalsIgnoreCase(pesquisa)) {
                    return tipo.optString("nomeslug") + " " + o.optString("numero") + ": " + o.optString("descricao");
                }
            }
        }
        return "";
    }
}
