/*
 * Stand-in for the maker's PHP backend (not part of the app): the actions of the box photo
 * screens (Fotos, FotosUnRg, CriarUmPdf). acoes_interno.php "slugs_rg" gives the document types
 * of a box's company; mobile_upload_caixa.php (no action) registers uploaded PDFs of a box under
 * a document type of the box's company, found by the rg (kept in "arquivoscaixa");
 * acoes_interno.php "criarlivro" binds a box's
 * uploaded book pages (JPEGs whose names start with the book number) into one PDF, kept with the
 * uploads, and names it. The uploads themselves are kept by Backend.
 */
package standin;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AcoesFotos {

    public static void registrar(final Backend b) {
        b.acao("acoes_interno.php", "slugs_rg", (form, dados) -> slugsRg(b, form));
        b.acao("mobile_upload_caixa.php", "", (form, dados) -> registrarCaixa(b, form));
        b.acao("acoes_interno.php", "criarlivro", (form, dados) -> criarLivro(b, form));
    }

    /** The box of this rg when the user may see its company; null otherwise. */
    static JSONObject caixa(Backend b, String rg, String us_id) throws JSONException {
        JSONObject caixa = b.achar("caixas", "rg", rg);
        JSONObject usuario = b.achar("usuarios", "us_id", us_id);
        return caixa != null && usuario != null && AcoesLogin.podeVer(b, usuario, caixa.optString("em_id")) ? caixa : null;
    }

    /** {"success", "id": company of the box, "slugs":[{nombre, slug}]}, as Fotos.procesarRG reads it. */
    static String slugsRg(Backend b, Map<String, String> form) throws JSONException {
        JSONObject caixa = caixa(b, AcoesLogin.campo(form, "rg"), AcoesLogin.campo(form, "us_id"));
        JSONObject r = new JSONObject();
        r.put("success", caixa != null);
        r.put("id", caixa == null ? "null" : caixa.optString("em_id"));
        JSONArray slugs = new JSONArray();
        for (JSONObject d : caixa == null ? new ArrayList<JSONObject>() : b.filtrar("documentos", "em_id", caixa.optString("em_id"))) {
            slugs.put(new JSONObject().put("nombre", d.optString("nombre")).put("slug", d.optString("slug")));
        }
        r.put("slugs", slugs);
        return r.toString();
    }

    /** The file names of a list such as "[ a.pdf , b.pdf ]"; empty when one of them was not uploaded. */
    static List<String> arquivos(Backend b, String lista) {
        List<String> nomes = new ArrayList<>();
        for (String n : lista.replace("[", "").replace("]", "").split(",")) {
            if (n.trim().length() > 0) {
                if (b.acharArquivo(n) == null) {
                    return new ArrayList<>();
                }
                nomes.add(n.trim());
            }
        }
        return nomes;
    }

    /** "1" once every listed PDF is registered under the box and document type; "0" if refused. */
    static String registrarCaixa(Backend b, Map<String, String> form) throws JSONException {
        String rg = AcoesLogin.campo(form, "rg");
        String slug = AcoesLogin.campo(form, "slug");
        List<String> nomes = arquivos(b, AcoesLogin.campo(form, "nome_archivo"));
        JSONObject caixa = caixa(b, rg, AcoesLogin.campo(form, "id_usuario"));
        if (caixa == null || nomes.isEmpty()) {
            return "0";
        }
        String em_id = caixa.optString("em_id");
        boolean tipo = slug.isEmpty();
        for (JSONObject d : b.filtrar("documentos", "em_id", em_id)) {
            tipo = tipo || d.optString("slug").equals(slug);
        }
        if (!tipo) {
            return "0";
        }
        for (String n : nomes) {
            b.lista("arquivoscaixa").put(new JSONObject().put("rg", rg).put("em_id", em_id).put("slug", slug)
                    .put("arquivo", n).put("us_id", AcoesLogin.campo(form, "id_usuario")));
        }
        return "1";
    }

    /** "[ _livro_<livro>_<rg>.pdf ]": one page per uploaded page of the book; "0" if there is none. */
    static String criarLivro(Backend b, Map<String, String> form) throws Exception {
        String rg = AcoesLogin.campo(form, "rg");
        String livro = AcoesLogin.campo(form, "livro");
        File pasta = b.subido("upload_cargasmoviles_cloud.php", rg, "livro").getParentFile();
        String[] paginas = pasta.list((d, n) -> n.startsWith(livro) && n.endsWith(".jpg"));
        if (caixa(b, rg, AcoesLogin.campo(form, "id_usuario")) == null
                || livro.isEmpty() || paginas == null || paginas.length == 0) {
            return "0";
        }
        Arrays.sort(paginas);
        String nome = "_livro_" + livro + "_" + rg + ".pdf";
        Document doc = new Document();
        for (int i = 0; i < paginas.length; i++) {
            Image img = Image.getInstance(new File(pasta, paginas[i]).getAbsolutePath());
            doc.setPageSize(new Rectangle(img.getWidth(), img.getHeight()));
            doc.setMargins(0, 0, 0, 0);
            if (i == 0) {
                PdfWriter.getInstance(doc, new FileOutputStream(new File(pasta, nome)));
                doc.open();
            } else {
                doc.newPage();
            }
            img.setAbsolutePosition(0, 0);
            doc.add(img);
        }
        doc.close();
        return "[ " + nome + " ]";
    }
}
