/*
 * Stand-in for the maker's PHP backend (not part of the app): the actions of Coletas,
 * Fretecomprobante and DocumentosPessoais. acoes_coleta.php "consultar_coletas" lists the
 * collections and freights ("coletas" records) whose status is among the asked ones;
 * "fechar_coleta" / "fechar_frete" close one with its signer, once the signature the app sent to
 * (the stand-in of) Firebase Storage is there. acoes_operacoes.php "entrar_frete" keeps the
 * uploaded receipt PDF on its freight, and "atualizar_arquivo" records an uploaded personal
 * document ("arquivos"). The uploads themselves are kept by Backend.subida.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AcoesColetas {

    /** Status a collection takes when it is closed (not among the statuses the app lists). */
    static final String FECHADA = "4";

    public static void registrar(final Backend b) {
        b.acao("acoes_coleta.php", "consultar_coletas", (form, dados) -> consultar(b, form));
        b.acao("acoes_coleta.php", "fechar_coleta", (form, dados) -> fechar(b, form, false));
        b.acao("acoes_coleta.php", "fechar_frete", (form, dados) -> fechar(b, form, true));
        b.acao("acoes_operacoes.php", "entrar_frete", (form, dados) -> entrarFrete(b, form));
        b.acao("acoes_operacoes.php", "atualizar_arquivo", (form, dados) -> atualizarArquivo(b, form));
    }

    /** {"success":true, "consulta":[{id, tipo, emp_nome, data, datafrete, responsavel, endereco, caixas:[{rg}]}]}. */
    static String consultar(Backend b, Map<String, String> form) throws JSONException {
        List<String> status = Arrays.asList(AcoesLogin.campo(form, "status").split("\\s*,\\s*"));
        String tipo = AcoesLogin.campo(form, "tipo");
        JSONArray lista = new JSONArray();
        JSONArray coletas = b.lista("coletas");
        for (int i = 0; i < coletas.length(); i++) {
            JSONObject c = coletas.getJSONObject(i);
            if (!status.contains(c.optString("status")) || !(tipo.equals("todos") || tipo.equals(c.optString("tipo")))) {
                continue;
            }
            JSONObject empresa = b.achar("empresas", "em_id", c.optString("em_id"));
            JSONArray caixas = new JSONArray();
            JSONArray rgs = c.optJSONArray("caixas");
            for (int j = 0; rgs != null && j < rgs.length(); j++) {
                caixas.put(new JSONObject().put("rg", rgs.getString(j)));
            }
            JSONObject o = new JSONObject();
            o.put("id", c.optString("id"));
            o.put("tipo", c.optString("tipo"));
            o.put("emp_nome", empresa == null ? "" : empresa.optString("nome"));
            o.put("data", c.optString("data"));
            o.put("datafrete", c.isNull("datafrete") ? JSONObject.NULL : c.optString("datafrete"));
            o.put("responsavel", c.optString("responsavel"));
            o.put("endereco", c.optString("endereco"));
            o.put("caixas", caixas);
            lista.put(o);
        }
        return new JSONObject().put("success", true).put("consulta", lista).toString();
    }

    /**
     * Closes an open collection (or freight, for fechar_frete) signed by "assinante"; "assinatura"
     * is the signature's path as the PHP scripts (web/melrolin/acoes) see the storage's web folder.
     */
    static String fechar(Backend b, Map<String, String> form, boolean frete) throws JSONException {
        JSONObject c = b.achar("coletas", "id", AcoesLogin.campo(form, "idcoleta"));
        String assinante = AcoesLogin.campo(form, "assinante");
        File assinatura = new File(b.armazenamento(), "web/melrolin/" + AcoesLogin.campo(form, "assinatura"))
                .toPath().normalize().toFile();
        String erro = null;
        if (c == null || c.optString("status").equals(FECHADA)) {
            erro = "Coleta nao encontrada ou ja fechada";
        } else if (frete != c.optString("tipo").equals("2")) {
            erro = frete ? "A coleta nao e um frete" : "O frete se fecha com fechar_frete";
        } else if (assinante.isEmpty()) {
            erro = "Falta o nome do assinante";
        } else if (!assinatura.isFile()) {
            erro = "Assinatura nao recebida";
        }
        if (erro != null) {
            return new JSONObject().put("success", false).put("mensagem", erro).toString();
        }
        c.put("status", FECHADA);
        c.put("assinante", assinante);
        c.put("assinatura", assinatura.getAbsolutePath());
        c.put("fechadapor", AcoesLogin.campo(form, "idusuario"));
        return new JSONObject().put("success", true).toString();
    }

    /** "1" when the receipt "frete" (<freight id>.pdf) was uploaded and its freight exists, else "0". */
    static String entrarFrete(Backend b, Map<String, String> form) throws JSONException {
        String arquivo = AcoesLogin.campo(form, "frete");
        JSONObject frete = b.achar("coletas", "id", arquivo.replaceAll("\\.pdf$", ""));
        File pdf = b.subido("upload_cargasmoviles_frete.php", "", arquivo);
        if (frete == null || !frete.optString("tipo").equals("2") || !pdf.isFile()) {
            return "0";
        }
        frete.put("comprovante", pdf.getAbsolutePath());
        frete.put("descricao", AcoesLogin.campo(form, "descricao"));
        frete.put("comentario", AcoesLogin.campo(form, "comentario"));
        return "1";
    }

    /** "1" when "filename" was uploaded by the user "fornecedor", and records it in "arquivos"; else "0". */
    static String atualizarArquivo(Backend b, Map<String, String> form) throws JSONException {
        String fornecedor = AcoesLogin.campo(form, "fornecedor");
        File pdf = b.subido("upload_cargasmoviles_int.php", "", AcoesLogin.campo(form, "filename"));
        if (b.achar("usuarios", "us_id", fornecedor) == null || !pdf.isFile()) {
            return "0";
        }
        JSONObject a = new JSONObject();
        a.put("fornecedor", fornecedor);
        a.put("subpasta", AcoesLogin.campo(form, "subpasta"));
        a.put("descripcao", AcoesLogin.campo(form, "descripcao"));
        a.put("tipo", AcoesLogin.campo(form, "tipo"));
        a.put("comentario", AcoesLogin.campo(form, "comentario"));
        a.put("arquivo", pdf.getAbsolutePath());
        b.lista("arquivos").put(a);
        return "1";
    }
}
