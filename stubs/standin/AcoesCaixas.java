/*
 * Stand-in for the maker's PHP backend (not part of the app): the actions of the box screens
 * Cajas, CaixasPegar and ListaCaixas. acoes_interno.php "trazerinfocaixa" (a box by RG or GDOC
 * code, with its audit, GDOC record and requests), "entrarsolicitacao" and "mudarstatuscaixa";
 * core/acoes_solicitacoes.php "caixa_solicitada", "entrar_caixa", "lista_de_caixas",
 * "informacao_caixa" and "deixar_caixa_espera"; acoes_reimpressao.php "solicitar_reimpressao";
 * acoes_listas.php "trazerlista", "inserirrg" and "tirarrg". Every answer is computed from the
 * data file's boxes, sectors, requests ("solicitacoes", the boxes each asks for in
 * "solicitacoescaixas") and lists; changes stay in memory.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static standin.AcoesLogin.campo;

public class AcoesCaixas {

    public static void registrar(final Backend b) {
        b.acao("acoes_interno.php", "trazerinfocaixa", (form, d) -> infoCaixa(b, form));
        b.acao("acoes_interno.php", "entrarsolicitacao", (form, d) -> {
            JSONObject caixa = caixaPorId(b, campo(form, "idcaja"));
            if (caixa == null) {
                return "Caixa nao encontrada";
            }
            List<String> entrou = new ArrayList<>();
            for (String sol : campo(form, "jsonsol").split(",")) {
                if (entrar(b, caixa.optString("rg"), sol.trim(), campo(form, "us_id"))) {
                    entrou.add(sol.trim());
                }
            }
            return entrou.isEmpty() ? "A caixa " + caixa.optString("rg") + " nao entrou em nenhuma solicitacao"
                    : "A caixa " + caixa.optString("rg") + " entrou nas solicitacoes " + String.join(", ", entrou);
        });
        b.acao("acoes_interno.php", "mudarstatuscaixa", (form, d) -> mudarSetor(b, form));
        b.acao("acoes_solicitacoes.php", "caixa_solicitada", (form, d) -> {
            JSONArray lista = new JSONArray();
            for (JSONObject pedido : pendentes(b, campo(form, "caixa"))) {
                JSONObject sol = b.achar("solicitacoes", "sol_id", pedido.optString("sol_id"));
                JSONObject status = b.achar("statussolicitacao", "status", sol.optString("status"));
                if (status != null && status.optBoolean("aberta")) {
                    lista.put(new JSONObject().put("sol_id", sol.optString("sol_id"))
                            .put("status", status.optString("nome")).put("comentario", sol.optString("comentario")));
                }
            }
            JSONObject caixa = new JSONObject().put("success", lista.length() > 0).put("solicitacoes", lista);
            return new JSONObject().put("caixa", caixa).toString();
        });
        b.acao("acoes_solicitacoes.php", "entrar_caixa", (form, d) -> {
            String rg = campo(form, "caixa");
            List<String> entrou = new ArrayList<>();
            for (JSONObject pedido : pendentes(b, rg)) {
                JSONObject sol = b.achar("solicitacoes", "sol_id", pedido.optString("sol_id"));
                JSONObject status = b.achar("statussolicitacao", "status", sol.optString("status"));
                if (status != null && status.optBoolean("aberta") && entrar(b, rg, sol.optString("sol_id"), campo(form, "usuario"))) {
                    entrou.add(sol.optString("sol_id"));
                }
            }
            return new JSONObject().put("success", !entrou.isEmpty()).put("mensagem", entrou.isEmpty()
                    ? "A caixa " + rg + " nao tem solicitacoes abertas"
                    : "A caixa " + rg + " entrou nas solicitacoes " + String.join(", ", entrou)).toString();
        });
        b.acao("acoes_solicitacoes.php", "lista_de_caixas", (form, d) -> {
            JSONArray consulta = new JSONArray();
            JSONArray pedidos = b.lista("solicitacoescaixas");
            for (int i = 0; i < pedidos.length(); i++) {
                JSONObject p = pedidos.getJSONObject(i);
                JSONObject sol = b.achar("solicitacoes", "sol_id", p.optString("sol_id"));
                JSONObject status = sol == null ? null : b.achar("statussolicitacao", "status", sol.optString("status"));
                JSONObject caixa = b.achar("caixas", "rg", p.optString("rg"));
                if (status != null && status.optBoolean("aberta") && p.isNull("data_entrada") && caixa != null) {
                    consulta.put(new JSONObject().put("ID_Caja", idCaixa(b, caixa))
                            .put("comentario", sol.optString("comentario"))
                            .put("responsavel_caixa", p.opt("responsavel_caixa"))
                            .put("data_espera", p.opt("data_espera"))
                            .put("sol_id", p.optString("sol_id")));
                }
            }
            return new JSONObject().put("success", consulta.length() > 0).put("consulta", consulta).toString();
        });
        b.acao("acoes_solicitacoes.php", "informacao_caixa", (form, d) -> {
            JSONObject caixa = caixaPorId(b, campo(form, "caixa"));
            if (caixa == null) {
                return new JSONObject().put("success", false).toString();
            }
            JSONObject info = new JSONObject().put("RG", caixa.optString("rg"))
                    .put("NOME_Status", nome(b, "statuscaixa", "status", caixa.optString("status")))
                    .put("sector", nome(b, "setores", "id", caixa.optString("setor")));
            // a box with no address comes back flat, without "info"
            if (caixa.optString("endereco").isEmpty()) {
                return info.put("success", false).toString();
            }
            return new JSONObject().put("success", true).put("info", info.put("endereco", caixa.optString("endereco"))).toString();
        });
        b.acao("acoes_solicitacoes.php", "deixar_caixa_espera", (form, d) -> {
            boolean feito = false;
            for (JSONObject p : b.filtrar("solicitacoescaixas", "sol_id", campo(form, "solicitacao"))) {
                if (p.optString("rg").equals(campo(form, "caixa")) && p.optString("responsavel_caixa").equals(campo(form, "usuario"))
                        && p.isNull("data_espera")) {
                    p.put("data_espera", agora());
                    feito = true;
                }
            }
            return new JSONObject().put("success", feito).toString();
        });
        b.acao("acoes_reimpressao.php", "solicitar_reimpressao", (form, d) -> {
            String tipo = campo(form, "tipo");
            boolean ok = b.achar("caixas", "rg", campo(form, "rg")) != null && tipo.matches("[1-4]");
            if (ok) {
                b.lista("reimpressoes").put(new JSONObject().put("rg", campo(form, "rg"))
                        .put("us_id", campo(form, "us_id")).put("tipo", tipo).put("data", agora()));
            }
            return new JSONObject().put("success", ok).toString();
        });
        b.acao("acoes_listas.php", "trazerlista", (form, d) -> {
            JSONObject lista = b.achar("listas", "lista", campo(form, "lista"));
            if (lista == null) {
                return new JSONObject().put("success", false).toString();
            }
            JSONObject r = new JSONObject().put("success", true).put("lista",
                    new JSONObject().put("status", lista.optInt("status")).put("em_id", lista.optInt("em_id")));
            JSONArray caixas = new JSONArray();
            for (JSONObject c : b.filtrar("listascaixas", "lista", campo(form, "lista"))) {
                caixas.put(new JSONObject().put("id", c.optString("id")).put("rg", c.optString("rg")).put("idlista", c.optString("lista")));
            }
            // a list with no boxes has no "caixas"
            return (caixas.length() > 0 ? r.put("caixas", caixas) : r).toString();
        });
        b.acao("acoes_listas.php", "inserirrg", (form, d) -> mudarLista(b, form, true));
        b.acao("acoes_listas.php", "tirarrg", (form, d) -> mudarLista(b, form, false));
    }

    static String agora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** A box's id: its place in "caixas", counted from 1. */
    static String idCaixa(Backend b, JSONObject caixa) throws JSONException {
        JSONArray caixas = b.lista("caixas");
        for (int i = 0; i < caixas.length(); i++) {
            if (caixas.get(i) == caixa) {
                return String.valueOf(i + 1);
            }
        }
        return "";
    }

    static JSONObject caixaPorId(Backend b, String id) {
        JSONArray caixas = b.lista("caixas");
        return id.matches("\\d+") && Integer.parseInt(id) >= 1 && Integer.parseInt(id) <= caixas.length()
                ? caixas.optJSONObject(Integer.parseInt(id) - 1) : null;
    }

    static String nome(Backend b, String lista, String campo, String valor) {
        JSONObject o = b.achar(lista, campo, valor);
        return o == null ? "" : o.optString("nome");
    }

    /** The box's rows in requests that it has not entered yet. */
    static List<JSONObject> pendentes(Backend b, String rg) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject p : b.filtrar("solicitacoescaixas", "rg", rg)) {
            if (p.isNull("data_entrada")) {
                r.add(p);
            }
        }
        return r;
    }

    /** Enters the box into the request (records when and who); false if it was not asked or already entered. */
    static boolean entrar(Backend b, String rg, String sol, String us_id) throws JSONException {
        for (JSONObject p : pendentes(b, rg)) {
            if (p.optString("sol_id").equals(sol)) {
                p.put("data_entrada", agora());
                p.put("entrada_us_id", us_id);
                return true;
            }
        }
        return false;
    }

    /** Reply read by Cajas.procesarinfocaixa: info, auditoria, gdoc, entrar and the requests. */
    static String infoCaixa(Backend b, Map<String, String> form) throws JSONException {
        String texto = campo(form, "rg");
        JSONObject gdoc = b.achar("gdoc", "codigo", texto);
        JSONObject caixa = b.achar("caixas", "rg", gdoc == null ? texto.toUpperCase() : gdoc.optString("rg"));
        if (caixa == null) {
            return new JSONObject().put("success", false).put("mensagem", "A caixa " + texto + " nao existe").toString();
        }
        String rg = caixa.optString("rg");
        if (gdoc == null) {
            gdoc = b.achar("gdoc", "rg", rg);
        }
        JSONObject empresa = b.achar("empresas", "em_id", caixa.optString("em_id"));
        JSONObject info = new JSONObject().put("idcaixa", idCaixa(b, caixa))
                .put("status", Integer.parseInt(caixa.optString("status")))
                .put("temindexacao", b.achar("indexacoes", "rg", rg) != null)
                .put("rg", rg).put("empresacaixa", caixa.optString("em_id"))
                .put("nomeempresa", empresa == null ? "" : empresa.optString("nome"))
                .put("statusnome", nome(b, "statuscaixa", "status", caixa.optString("status")))
                .put("setor", caixa.optString("setor")).put("setornome", nome(b, "setores", "id", caixa.optString("setor")));
        JSONObject auditoria = AcoesPallets.auditada(b, rg);
        JSONObject gd = gdoc == null || !campo(form, "gdoc").equals("true") ? new JSONObject().put("success", false)
                : new JSONObject().put("success", true).put("empresa", gdoc.optString("empresa"))
                .put("endereco", gdoc.optString("endereco")).put("info", gdoc.optString("info"));
        JSONArray solicitacoes = new JSONArray();
        for (JSONObject p : pendentes(b, rg)) {
            JSONObject sol = b.achar("solicitacoes", "sol_id", p.optString("sol_id"));
            solicitacoes.put(new JSONObject().put("numsol", p.optString("sol_id")).put("status", Integer.parseInt(sol.optString("status"))));
        }
        return new JSONObject().put("info", info).put("auditoria", auditoria).put("gdoc", gd)
                .put("entrar", new JSONObject().put("entrar", solicitacoes.length() > 0 ? "true" : "false"))
                .put("solicitacoes", solicitacoes).toString();
    }

    /** Moves the box to the sector and status sent; the mensagem is the RG on success, the reason otherwise. */
    static String mudarSetor(Backend b, Map<String, String> form) throws JSONException {
        String rg = campo(form, "rg");
        JSONObject caixa = b.achar("caixas", "rg", rg);
        JSONObject setor = b.achar("setores", "id", campo(form, "setor"));
        JSONObject r = new JSONObject().put("success", false);
        if (caixa == null) {
            return r.put("mensagem", "A caixa " + rg + " nao existe").toString();
        }
        if (setor == null) {
            return r.put("mensagem", "O setor " + campo(form, "setor") + " nao existe").toString();
        }
        if (caixa.optString("setor").equals(setor.optString("id"))) {
            return r.put("mensagem", "A caixa " + rg + " ja esta no setor, " + setor.optString("nome")).toString();
        }
        caixa.put("setor", setor.optString("id"));
        caixa.put("status", campo(form, "status"));
        return r.put("success", true).put("mensagem", rg).toString();
    }

    /** inserirrg (entra=true) and tirarrg: {"success", "info"}. */
    static String mudarLista(Backend b, Map<String, String> form, boolean entra) throws JSONException {
        String numero = campo(form, "lista");
        String rg = campo(form, "rg");
        JSONObject lista = b.achar("listas", "lista", numero);
        JSONObject caixa = b.achar("caixas", "rg", rg);
        JSONObject naLista = null;
        for (JSONObject c : b.filtrar("listascaixas", "lista", numero)) {
            if (c.optString("rg").equals(rg)) {
                naLista = c;
            }
        }
        JSONObject r = new JSONObject().put("success", false);
        if (lista == null) {
            return r.put("info", "A lista " + numero + " nao existe").toString();
        }
        if (lista.optInt("status") != 1) {
            return r.put("info", "A lista " + numero + " esta fechada").toString();
        }
        if (!entra) {
            if (naLista == null) {
                return r.put("info", "A caixa " + rg + " nao esta na lista " + numero).toString();
            }
            JSONArray todas = b.lista("listascaixas");
            for (int i = 0; i < todas.length(); i++) {
                if (todas.get(i) == naLista) {
                    todas.remove(i);
                }
            }
            return r.put("success", true).put("info", "Caixa " + rg + " retirada da lista " + numero).toString();
        }
        if (caixa == null) {
            return r.put("info", "A caixa " + rg + " nao existe").toString();
        }
        if (naLista != null) {
            return r.put("info", "A caixa " + rg + " ja esta na lista " + numero).toString();
        }
        if (lista.optInt("em_id") > 0 && lista.optInt("em_id") != caixa.optInt("em_id")) {
            return r.put("info", "A caixa " + rg + " e de outra empresa").toString();
        }
        int id = 0;
        JSONArray todas = b.lista("listascaixas");
        for (int i = 0; i < todas.length(); i++) {
            id = Math.max(id, todas.getJSONObject(i).optInt("id"));
        }
        todas.put(new JSONObject().put("id", String.valueOf(id + 1)).put("lista", numero).put("rg", rg));
        return r.put("success", true).put("info", "Caixa " + rg + " adicionada na lista " + numero).toString();
    }
}
