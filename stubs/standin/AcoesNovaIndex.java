/*
 * Stand-in for the maker's PHP backend (not part of the app): the actions of NovaIndex.
 * acoes_erp.php "trazerempresas" lists the companies; acoes_correcoes.php "trazerdocumentos" gives
 * a company's document types as its configuration (data.cfg_cfg.TiposDoc, from "documentos") and
 * "trazermodelos" its reading models (from "modelosleitura"); acoes_autoindex.php "indexarlinha"
 * indexes an uploaded PDF: the url "../cargasmoviles/..." is resolved as the PHP folder web/acoes
 * would resolve it, below the storage folder where the Firebase Storage stand-in keeps
 * "web/cargasmoviles/..."; it succeeds only when that PDF is there and the document type belongs
 * to the company, and then keeps the line in "indexacoes".
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

public class AcoesNovaIndex {

    public static void registrar(final Backend b) {
        b.acao("acoes_erp.php", "trazerempresas", (form, dados) -> {
            JSONArray lista = new JSONArray();
            JSONArray empresas = b.lista("empresas");
            for (int i = 0; i < empresas.length(); i++) {
                JSONObject e = empresas.getJSONObject(i);
                lista.put(new JSONObject().put("emp_nome", e.optString("nome")).put("emp_id", e.optString("em_id")));
            }
            return new JSONObject().put("success", true).put("data", lista).toString();
        });
        b.acao("acoes_correcoes.php", "trazerdocumentos", (form, dados) -> {
            String em_id = AcoesLogin.campo(form, "em_id");
            JSONArray tipos = new JSONArray();
            for (JSONObject d : b.filtrar("documentos", "em_id", em_id)) {
                tipos.put(new JSONObject().put("nome", d.optString("nombre")).put("slug", d.optString("slug")));
            }
            JSONObject data = new JSONObject().put("cfg_cfg", new JSONObject().put("TiposDoc", tipos));
            return new JSONObject().put("success", b.achar("empresas", "em_id", em_id) != null)
                    .put("data", data).toString();
        });
        b.acao("acoes_correcoes.php", "trazermodelos", (form, dados) -> {
            JSONArray lista = new JSONArray();
            for (JSONObject m : b.filtrar("modelosleitura", "em_id", AcoesLogin.campo(form, "em_id"))) {
                lista.put(new JSONObject().put("nome", m.optString("nome")).put("id", m.optInt("id")));
            }
            return new JSONObject().put("success", lista.length() > 0).put("data", lista).toString();
        });
        b.acao("acoes_autoindex.php", "indexarlinha", (form, dados) -> {
            String url = AcoesLogin.campo(form, "url");
            String em_id = AcoesLogin.campo(form, "em_id");
            String slug = AcoesLogin.campo(form, "slug");
            File raiz = b.armazenamento().getAbsoluteFile().toPath().normalize().toFile();
            File pdf = new File(new File(raiz, "web/acoes"), url).toPath().normalize().toFile();
            JSONObject r = new JSONObject();
            boolean tipo = false;
            for (JSONObject d : b.filtrar("documentos", "em_id", em_id)) {
                tipo = tipo || d.optString("slug").equals(slug);
            }
            if (!pdf.toPath().startsWith(raiz.toPath()) || !url.endsWith(".pdf") || !pdf.isFile()) {
                return r.put("success", false).put("info", "Arquivo nao encontrado: " + url).toString();
            }
            if (!tipo) {
                return r.put("success", false).put("info", "Documento desconhecido: " + slug).toString();
            }
            JSONObject linha = new JSONObject();
            for (String campo : new String[]{"slug", "info", "url", "em_id", "us_id", "rg"}) {
                linha.put(campo, form.containsKey(campo) ? form.get(campo) : "");
            }
            linha.put("arquivo", raiz.toPath().relativize(pdf.toPath()).toString());
            b.lista("indexacoes").put(linha);
            return r.put("success", true).put("info", "Indexado").toString();
        });
    }
}
