/*
 * Stand-in for the maker's PHP backend (not part of the app): acoes_operacoes.php "idexar_direto",
 * the registration of uploaded files that Same, FotosUnRg, FotosUnGrupo, CriarUmPdf and
 * CriarUmPdfGrupos send after the upload: id_usuario, id_empresa, nome_archivo (one name padded
 * with spaces, or the list text "[ a.pdf , b.pdf ]"), rg, slug (document type), livro (the
 * indexing text) and tabela. Each file is recorded under "indexados" as {em_id, us_id, slug,
 * tabela, livro, rg, arquivo, data} and the reply is "1"; "3" (more than it may) when a file is
 * registered already; "0" when the user does not work for the company, no file is named or a
 * file was never uploaded (kept by Backend).
 */
package standin;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static standin.AcoesLogin.campo;

public class AcoesIndexar {

    public static void registrar(final Backend b) {
        b.acao("acoes_operacoes.php", "idexar_direto", (form, d) -> indexar(b, form));
    }

    static String indexar(Backend b, Map<String, String> form) throws Exception {
        String em_id = campo(form, "id_empresa");
        JSONObject usuario = b.achar("usuarios", "us_id", campo(form, "id_usuario"));
        List<String> arquivos = new ArrayList<>();
        for (String nome : campo(form, "nome_archivo").replace("[", "").replace("]", "").split(",")) {
            if (nome.trim().length() > 0) {
                arquivos.add(nome.trim());
            }
        }
        if (usuario == null || !AcoesLogin.podeVer(b, usuario, em_id) || arquivos.isEmpty()) {
            return "0";
        }
        for (String nome : arquivos) {
            if (b.acharArquivo(nome) == null) {
                return "0";
            }
            if (b.achar("indexados", "arquivo", nome) != null) {
                return "3";
            }
        }
        String data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        for (String nome : arquivos) {
            b.lista("indexados").put(new JSONObject().put("em_id", em_id).put("us_id", usuario.optString("us_id"))
                    .put("slug", campo(form, "slug")).put("tabela", campo(form, "tabela")).put("livro", campo(form, "livro"))
                    .put("rg", campo(form, "rg")).put("arquivo", nome).put("data", data));
        }
        return "1";
    }
}
