/*
 * Stand-in for the maker's PHP backend (not part of the app): the actions of Login and Inicio.
 * acoes_login.php "login" checks the user name and password against "usuarios" and answers the
 * session that Login.procesarlogin stores (user, company, flags, same slugs, companies, document
 * types; temfotos and temcandidatos only when the user's record has them); acoes_operacoes.php "verificar_indexarcelular" tells whether the company may index from
 * the phone; acoes_interno.php "trazer_setores" lists the sectors of the user's company and
 * "trazerdocumentosempresa" the company's document types; acoes_gigaboxup.php "token" keeps the
 * user's push token. Everything is computed from the data file's records.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class AcoesLogin {

    public static void registrar(final Backend b) {
        b.acao("acoes_login.php", "login", (form, dados) -> login(b, form));
        b.acao("acoes_operacoes.php", "verificar_indexarcelular", (form, dados) -> {
            JSONObject empresa = b.achar("empresas", "em_id", campo(form, "id_empresa"));
            return empresa != null && empresa.optBoolean("indexar") ? "1" : "0";
        });
        b.acao("acoes_interno.php", "trazer_setores", (form, dados) -> setores(b, form));
        b.acao("acoes_interno.php", "trazerdocumentosempresa", (form, dados) ->
                documentos(b, campo(form, "em_id"), campo(form, "us_id")).toString());
        b.acao("acoes_gigaboxup.php", "token", (form, dados) -> {
            JSONObject usuario = b.achar("usuarios", "us_id", campo(form, "us_id"));
            if (usuario == null) {
                return "0";
            }
            usuario.put("token", campo(form, "token"));
            return "1";
        });
    }

    static String campo(Map<String, String> form, String nome) {
        String v = form.get(nome);
        return v == null ? "" : v.trim();
    }

    /** Reply read by Login.procesarlogin (and the unused copy in Inicio). */
    static String login(Backend b, Map<String, String> form) throws JSONException {
        String nomeusuario = campo(form, "username");
        String senha = form.containsKey("password") ? form.get("password") : "";
        JSONObject usuario = null;
        JSONArray usuarios = b.lista("usuarios");
        for (int i = 0; i < usuarios.length(); i++) {
            JSONObject u = usuarios.getJSONObject(i);
            if (u.optString("usuario").equalsIgnoreCase(nomeusuario) && u.optString("senha").equals(senha)) {
                usuario = u;
            }
        }
        JSONObject empresa = usuario == null ? null : b.achar("empresas", "em_id", usuario.optString("em_id"));
        JSONObject r = new JSONObject();
        JSONObject data = new JSONObject();
        if (empresa == null) {
            r.put("success", 0);
            data.put("txt", "Usuário ou senha incorretos");
            r.put("data", data);
            return r.toString();
        }
        String em_id = empresa.optString("em_id");
        data.put("us_nome", usuario.optString("nome"));
        data.put("us_id", usuario.optString("us_id"));
        data.put("emp_id", em_id);
        data.put("emp_nome", empresa.optString("nome"));
        data.put("us_aux", usuario.has("aux") ? usuario.optString("aux") : "none");

        JSONArray slugs = new JSONArray();
        for (JSONObject s : b.filtrar("slugsame", "em_id", em_id)) {
            JSONObject o = new JSONObject();
            o.put("nomeslug", s.optString("nomeslug"));
            o.put("acaoslug", s.optString("acaoslug"));
            o.put("slug", s.optString("slug"));
            slugs.put(o);
        }

        r.put("success", 1);
        r.put("data", data);
        r.put("same", slugs.length() > 0);
        r.put("slugsame", slugs.toString());
        r.put("empresas", empresasDoUsuario(b, usuario).toString());
        r.put("indexar", empresa.optBoolean("indexar"));
        r.put("semcaixa", empresa.optBoolean("semcaixa"));
        r.put("avulsos", empresa.optBoolean("avulsos"));
        r.put("documentos", documentos(b, em_id, usuario.optString("us_id")).toString());
        r.put("auditoria", usuario.optBoolean("auditor"));
        r.putOpt("temfotos", usuario.opt("temfotos"));
        r.putOpt("temcandidatos", usuario.opt("temcandidatos"));
        return r.toString();
    }

    /** [{"text": company name, "value": em_id}] of the companies the user works for (own one if none listed). */
    static JSONArray empresasDoUsuario(Backend b, JSONObject usuario) throws JSONException {
        JSONArray ids = usuario.optJSONArray("empresas");
        if (ids == null) {
            ids = new JSONArray().put(usuario.optString("em_id"));
        }
        JSONArray r = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject e = b.achar("empresas", "em_id", ids.optString(i));
            if (e != null) {
                r.put(new JSONObject().put("text", e.optString("nome")).put("value", e.optString("em_id")));
            }
        }
        return r;
    }

    static boolean podeVer(Backend b, JSONObject usuario, String em_id) throws JSONException {
        JSONArray empresas = empresasDoUsuario(b, usuario);
        for (int i = 0; i < empresas.length(); i++) {
            if (empresas.getJSONObject(i).optString("value").equals(em_id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The company's document types: {"success", "documentos":[{nombre, slug, campos}]} as Inicio
     * reads it, plus "id" and "slugs" (the same list), as FotosUnGrupo reads the same cached text.
     */
    static JSONObject documentos(Backend b, String em_id, String us_id) throws JSONException {
        JSONObject usuario = b.achar("usuarios", "us_id", us_id);
        JSONArray lista = new JSONArray();
        if (usuario != null && podeVer(b, usuario, em_id)) {
            for (JSONObject d : b.filtrar("documentos", "em_id", em_id)) {
                JSONObject o = new JSONObject();
                o.put("nombre", d.optString("nombre"));
                o.put("slug", d.optString("slug"));
                o.put("campos", d.has("campos") ? d.get("campos") : JSONObject.NULL);
                lista.put(o);
            }
        }
        JSONObject r = new JSONObject();
        r.put("success", lista.length() > 0);
        r.put("id", em_id);
        r.put("documentos", lista);
        r.put("slugs", lista);
        return r;
    }

    /** {"success", "data":[{id, nome, statuscaixa}]}, the sectors of the user's company (read by Cajas). */
    static String setores(Backend b, Map<String, String> form) throws JSONException {
        JSONObject usuario = b.achar("usuarios", "us_id", campo(form, "us_id"));
        JSONArray lista = new JSONArray();
        if (usuario != null) {
            for (JSONObject s : b.filtrar("setores", "em_id", usuario.optString("em_id"))) {
                JSONObject o = new JSONObject();
                o.put("id", s.optString("id"));
                o.put("nome", s.optString("nome"));
                o.put("statuscaixa", s.optString("statuscaixa"));
                lista.put(o);
            }
        }
        JSONObject r = new JSONObject();
        r.put("success", lista.length() > 0);
        r.put("data", lista);
        return r.toString();
    }
}
