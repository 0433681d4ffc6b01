/*
 * Stand-in for the maker's PHP backend (not part of the app): the photo screens' action
 * acoes_interno.php "slugs_rg", the document types of the company that owns the box "rg", as Fotos
 * and DocumentosAvulsos read them: {"success", "id": the company, "slugs": [{nombre, slug, campos}]}.
 * An unknown box, or a box of a company the user "us_id" does not work for, gives success false,
 * id "null" and no types.
 */
package standin;

import org.json.JSONObject;

import static standin.AcoesLogin.campo;

public class AcoesFotos {

    public static void registrar(final Backend b) {
        b.acao("acoes_interno.php", "slugs_rg", (form, dados) -> {
            JSONObject caixa = b.achar("caixas", "rg", campo(form, "rg"));
            String em_id = caixa == null ? "null" : caixa.optString("em_id");
            return AcoesLogin.documentos(b, em_id, campo(form, "us_id")).toString();
        });
    }
}
