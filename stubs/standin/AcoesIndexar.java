/*
 * Stand-in for the maker's PHP backend (not part of the app): acoes_operacoes.php "idexar_direto",
 * the direct indexing of uploaded files that FotosUnRg, CriarUmPdf, FotosUnGrupo,
 * CriarUmPdfGrupos and Same send (id_usuario, id_empresa, nome_archivo as "[ a.pdf , b.pdf ]" or
 * "  a.pdf  ", rg, slug, livro = the indexing text, tabela = "tb_<company>_<slug>" or ""). Each
 * file is registered in "indexados" with its company, type, text and rg; "1" when all are,
 * "0" when the user may not see the company or a file was never uploaded.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AcoesIndexar {

    public static void registrar(final Backend b) {
        b.acao("acoes_operacoes.php", "idexar_direto", (form, dados) -> indexar(b, form));
    }

    static String indexar(Backend b, Map<String, String> form) throws JSONException {
        String em_id = AcoesLogin.campo(form, "id_empresa");
        String us_id = AcoesLogin.campo(form, "id_usuario");
        String slug = AcoesLogin.campo(form, "slug");
        String tabela = AcoesLogin.campo(form, "tabela");
        JSONObject usuario = b.achar("usuarios", "us_id", us_id);
        List<String> nomes = new ArrayList<>();
        for (String n : AcoesLogin.campo(form, "nome_archivo").replace("[", "").replace("]", "").split(",")) {
            if (n.trim().length() > 0) {
                if (b.acharArquivo(n) == null) {
                    return "0";
                }
                nomes.add(n.trim());
            }
        }
        if (usuario == null || b.achar("empresas", "em_id", em_id) == null
                || !AcoesLogin.podeVer(b, usuario, em_id) || nomes.isEmpty()) {
            return "0";
        }
        for (String n : nomes) {
            b.lista("indexados").put(new JSONObject().put("em_id", em_id).put("us_id", us_id).put("slug", slug)
                    .put("tabela", tabela.isEmpty() ? "tb_" + em_id + "_" + slug : tabela)
                    .put("texto", AcoesLogin.campo(form, "livro")).put("rg", AcoesLogin.campo(form, "rg"))
                    .put("arquivo", n));
        }
        return "1";
    }
}
