/*
 * Stand-in for the maker's PHP backend (not part of the app): acoes_operacoes.php "idexar_direto",
 * the registration of uploaded PDFs that FotosUnGrupo, CriarUmPdfGrupos, CriarUmPdf, FotosUnRg and
 * Same send after an upload. Fields: id_usuario, id_empresa, nome_archivo (one name, or the list
 * text "[ a.pdf ,  b.pdf ]", with spaces around), rg, slug (document type), livro (index text) and
 * tabela. The user must exist and work for the company, and every named file must have been
 * uploaded (kept by Backend); then each file is recorded under "indexados" as
 * {em_id, us_id, arquivo, rg, slug, livro, tabela} and the reply is "1". Reply "3" when a file
 * was not received, "0" when the user or company is refused.
 */
package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AcoesIndexar {

    public static void registrar(final Backend b) {
        b.acao("acoes_operacoes.php", "idexar_direto", (form, dados) -> indexar(b, form));
    }

    static String indexar(Backend b, Map<String, String> form) throws Exception {
        String em_id = AcoesLogin.campo(form, "id_empresa");
        JSONObject usuario = b.achar("usuarios", "us_id", AcoesLogin.campo(form, "id_usuario"));
        if (usuario == null || !AcoesLogin.podeVer(b, usuario, em_id)) {
            return "0";
        }
        List<String> arquivos = new ArrayList<>();
        for (String nome : AcoesLogin.campo(form, "nome_archivo").replace("[", "").replace("]", "").split(",")) {
            if (nome.trim().length() > 0) {
                arquivos.add(nome.trim());
            }
        }
        if (arquivos.isEmpty()) {
            return "3";
        }
        for (String nome : arquivos) {
            if (b.acharArquivo(nome) == null) {
                return "3";
            }
        }
        for (String nome : arquivos) {
            JSONObject r = new JSONObject();
            r.put("em_id", em_id);
            r.put("us_id", usuario.optString("us_id"));
            r.put("arquivo", nome);
            r.put("rg", AcoesLogin.campo(form, "rg"));
            r.put("slug", AcoesLogin.campo(form, "slug"));
            r.put("livro", AcoesLogin.campo(form, "livro"));
            r.put("tabela", AcoesLogin.campo(form, "tabela"));
            b.lista("indexados").put(r);
        }
        return "1";
    }
}
