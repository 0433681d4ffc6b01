/*
 * Stand-in for the maker's PHP backend (not part of the app): the actions of Pallets,
 * PalletsIndexar and AuditoriaEnredecos. acoes_pallets.php "consultar_pallet", "adicionar_caixa"
 * and "excluir_caixa" read and change the pallets ("pallets") and what they hold ("palletcaixas");
 * acoes_interno.php "trazerinfogdoc" looks a box up in the old GDOC records ("gdoc"),
 * "criarpalletgdoc" makes a pallet at an address from the boxes sent, "trazerenderecos" lists the
 * slots of a shelf letter and height ("enderecos") with the box kept at each ("caixas" by
 * endereco) and its last audit ("auditorias"), "auditar_caixa" / "auditar_palletentero" record audits (only for users who are auditors).
 * Everything is computed from the data file's records and kept in memory.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AcoesPallets {

    public static void registrar(final Backend b) {
        b.acao("acoes_pallets.php", "consultar_pallet", (form, dados) -> consultarPallet(b, form));
        b.acao("acoes_pallets.php", "adicionar_caixa", (form, dados) -> adicionarCaixa(b, form));
        b.acao("acoes_pallets.php", "excluir_caixa", (form, dados) -> excluirCaixa(b, form));
        b.acao("acoes_interno.php", "trazerinfogdoc", (form, dados) -> {
            JSONObject g = achar(b, "gdoc", "rg", campo(form, "rg"));
            JSONObject r = new JSONObject().put("success", g != null);
            return (g == null ? r : r.put("empresa", g.optString("empresa"))).toString();
        });
        b.acao("acoes_interno.php", "criarpalletgdoc", (form, dados) -> criarPalletGdoc(b, form));
        b.acao("acoes_interno.php", "trazerenderecos", (form, dados) -> enderecos(b, form));
        b.acao("acoes_interno.php", "auditar_caixa", (form, dados) -> {
            JSONObject caixa = achar(b, "caixas", "rg", campo(form, "rg"));
            boolean ok = auditor(b, form) && caixa != null;
            if (ok) {
                auditar(b, form, caixa, campo(form, "endereco"));
            }
            return new JSONObject().put("success", ok).toString();
        });
        b.acao("acoes_interno.php", "auditar_palletentero", (form, dados) -> {
            List<JSONObject> slots = slots(b, campo(form, "letra"), campo(form, "altura"));
            boolean ok = auditor(b, form) && !slots.isEmpty();
            for (JSONObject s : slots) {
                JSONObject caixa = b.achar("caixas", "endereco", s.optString("endereco"));
                if (ok && caixa != null) {
                    auditar(b, form, caixa, s.optString("endereco"));
                }
            }
            return new JSONObject().put("success", ok).toString();
        });
    }

    static String campo(Map<String, String> form, String nome) {
        return AcoesLogin.campo(form, nome);
    }

    /** Like Backend.achar, but ignoring case (the RGs are typed or scanned). */
    static JSONObject achar(Backend b, String lista, String campo, String valor) {
        JSONArray a = b.lista(lista);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && valor.length() > 0 && o.optString(campo).equalsIgnoreCase(valor)) {
                return o;
            }
        }
        return null;
    }

    static String agora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** One more than the largest number in this field of the list. */
    static String proximo(Backend b, String lista, String campo) {
        long max = 0;
        JSONArray a = b.lista(lista);
        for (int i = 0; i < a.length(); i++) {
            max = Math.max(max, a.optJSONObject(i).optLong(campo));
        }
        return String.valueOf(max + 1);
    }

    static String nomeEmpresa(Backend b, String em_id) {
        JSONObject e = b.achar("empresas", "em_id", em_id);
        return e == null ? "" : e.optString("nome");
    }

    /** {"pallet":{pall_id, endereco, emp_nome (null when its boxes are of several companies)}, "caixas":[{RG, pc_id}]}. */
    static String consultarPallet(Backend b, Map<String, String> form) throws JSONException {
        JSONObject pallet = b.achar("pallets", "pall_id", campo(form, "pall_id"));
        if (pallet == null) {
            return new JSONObject().put("success", false).put("error", "O pallet nao existe").toString();
        }
        JSONArray caixas = new JSONArray();
        String empresa = null;
        boolean varias = false;
        for (JSONObject pc : b.filtrar("palletcaixas", "pall_id", pallet.optString("pall_id"))) {
            caixas.put(new JSONObject().put("RG", pc.optString("rg")).put("pc_id", pc.optString("pc_id")));
            varias = varias || (empresa != null && !empresa.equals(pc.optString("empresa")));
            empresa = pc.optString("empresa");
        }
        JSONObject p = new JSONObject().put("pall_id", pallet.optString("pall_id"))
                .put("endereco", pallet.optString("endereco"))
                .put("emp_nome", empresa == null || varias ? JSONObject.NULL : empresa);
        return new JSONObject().put("success", true).put("pallet", p).put("caixas", caixas).toString();
    }

    static String adicionarCaixa(Backend b, Map<String, String> form) throws JSONException {
        JSONObject pallet = b.achar("pallets", "pall_id", campo(form, "pall_id"));
        JSONObject caixa = achar(b, "caixas", "rg", campo(form, "RG"));
        String erro = null;
        if (pallet == null) {
            erro = "O pallet nao existe";
        } else if (caixa == null) {
            erro = "A caixa " + campo(form, "RG") + " nao existe";
        } else if (achar(b, "palletcaixas", "rg", caixa.optString("rg")) != null) {
            erro = "A caixa " + caixa.optString("rg") + " ja esta em um pallet";
        } else if (b.filtrar("palletcaixas", "pall_id", pallet.optString("pall_id")).size() >= 24) {
            erro = "O pallet ja tem 24 caixas";
        }
        if (erro != null) {
            return new JSONObject().put("success", false).put("error", erro).toString();
        }
        JSONObject pc = new JSONObject().put("pc_id", proximo(b, "palletcaixas", "pc_id"))
                .put("pall_id", pallet.optString("pall_id")).put("rg", caixa.optString("rg"))
                .put("empresa", nomeEmpresa(b, caixa.optString("em_id"))).put("us_id", campo(form, "us_id"));
        b.lista("palletcaixas").put(pc);
        return new JSONObject().put("success", true).put("pc_id", pc.optString("pc_id")).toString();
    }

    static String excluirCaixa(Backend b, Map<String, String> form) throws JSONException {
        JSONArray a = b.lista("palletcaixas");
        for (int i = 0; i < a.length(); i++) {
            JSONObject pc = a.getJSONObject(i);
            if (pc.optString("pc_id").equals(campo(form, "pc_id")) && pc.optString("pall_id").equals(campo(form, "pall_id"))) {
                a.remove(i);
                return new JSONObject().put("success", true).toString();
            }
        }
        return new JSONObject().put("success", false).put("error", "A caixa nao esta neste pallet").toString();
    }

    /** json = {"caixas":[{rg, empresa}]}: a new pallet at the address, holding those boxes. */
    static String criarPalletGdoc(Backend b, Map<String, String> form) throws JSONException {
        JSONArray caixas;
        try {
            caixas = new JSONObject(campo(form, "json")).getJSONArray("caixas");
        } catch (JSONException e) {
            caixas = new JSONArray();
        }
        String endereco = campo(form, "endereco");
        if (caixas.length() == 0 || endereco.isEmpty() || b.achar("usuarios", "us_id", campo(form, "us_id")) == null) {
            return new JSONObject().put("success", false).toString();
        }
        String pall_id = proximo(b, "pallets", "pall_id");
        b.lista("pallets").put(new JSONObject().put("pall_id", pall_id).put("endereco", endereco)
                .put("us_id", campo(form, "us_id")).put("origem", "gdoc").put("data", agora()));
        for (int i = 0; i < caixas.length(); i++) {
            JSONObject c = caixas.getJSONObject(i);
            b.lista("palletcaixas").put(new JSONObject().put("pc_id", proximo(b, "palletcaixas", "pc_id"))
                    .put("pall_id", pall_id).put("rg", c.optString("rg")).put("empresa", c.optString("empresa")));
        }
        return new JSONObject().put("success", true).put("pall_id", pall_id).toString();
    }

    static List<JSONObject> slots(Backend b, String letra, String altura) {
        List<JSONObject> r = b.filtrar("enderecos", "altura", altura);
        r.removeIf(s -> !s.optString("letra").equalsIgnoreCase(letra));
        return r;
    }

    /** The box's last audit, or null. */
    static JSONObject ultimaAuditoria(Backend b, String rg) {
        List<JSONObject> a = b.filtrar("auditorias", "rg", rg);
        return a.isEmpty() ? null : a.get(a.size() - 1);
    }

    static JSONObject auditada(Backend b, String rg) throws JSONException {
        JSONObject a = ultimaAuditoria(b, rg);
        return a == null ? new JSONObject().put("success", false)
                : new JSONObject().put("success", true).put("status", a.optInt("status")).put("data", a.optString("data"));
    }

    /** {"success", "info":[{RG ("Vazio" for an empty slot), endereco, data, nome, success, auditada:{success, status}}]}. */
    static String enderecos(Backend b, Map<String, String> form) throws JSONException {
        JSONArray info = new JSONArray();
        for (JSONObject s : slots(b, campo(form, "letra"), campo(form, "altura"))) {
            JSONObject caixa = b.achar("caixas", "endereco", s.optString("endereco"));
            String rg = caixa == null ? "Vazio" : caixa.optString("rg");
            JSONObject auditada = auditada(b, rg);
            info.put(new JSONObject().put("RG", rg).put("endereco", s.optString("endereco"))
                    .put("data", auditada.optString("data")).put("success", caixa != null)
                    .put("nome", caixa == null ? "" : nomeEmpresa(b, caixa.optString("em_id")))
                    .put("auditada", auditada));
        }
        return new JSONObject().put("success", info.length() > 0).put("info", info).toString();
    }

    static boolean auditor(Backend b, Map<String, String> form) {
        JSONObject usuario = b.achar("usuarios", "us_id", campo(form, "us_id"));
        return usuario != null && usuario.optBoolean("auditor");
    }

    /** The app sends status "0" for a box in its place and "2" for one missing: kept as 1 (audited) and 2 (absent). */
    static void auditar(Backend b, Map<String, String> form, JSONObject caixa, String endereco) throws JSONException {
        String status = campo(form, "status");
        b.lista("auditorias").put(new JSONObject().put("rg", caixa.optString("rg")).put("us_id", campo(form, "us_id"))
                .put("status", status.equals("2") ? 2 : 1).put("endereco", endereco.trim())
                .put("data", agora()));
    }
}
