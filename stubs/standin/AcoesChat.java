/*
 * Stand-in for the maker's PHP backend (not part of the app): acoes_chat.php, the messages of
 * Chat. "trazer_usuarios" answers the bare array [{"value": us_id, "text": name}] of the data
 * file's users, by name; "trazer_conversa_celular" the messages between us_id and receitor as
 * {"success", "consulta":[{msg_msg, msg_from, msg_to, msg_data}]} (msg_data yyyy-MM-dd HH:mm:ss,
 * oldest first; success false and an empty list when there are none); "enviar_msg_cel" keeps the
 * message from us_id to receitor under "mensagens" ("1", or "0" for an unknown user or an empty
 * text).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static standin.AcoesLogin.campo;

public class AcoesChat {

    public static void registrar(final Backend b) {
        b.acao("acoes_chat.php", "trazer_usuarios", (form, d) -> {
            List<JSONObject> usuarios = new ArrayList<>();
            for (int i = 0; i < b.lista("usuarios").length(); i++) {
                JSONObject u = b.lista("usuarios").getJSONObject(i);
                usuarios.add(new JSONObject().put("value", u.optString("us_id")).put("text", u.optString("nome")));
            }
            usuarios.sort((x, y) -> x.optString("text").compareToIgnoreCase(y.optString("text")));
            return new JSONArray(usuarios).toString();
        });
        b.acao("acoes_chat.php", "trazer_conversa_celular", (form, d) -> conversa(b, form));
        b.acao("acoes_chat.php", "enviar_msg_cel", (form, d) -> {
            String msg = form.containsKey("msg") ? form.get("msg") : "";
            if (b.achar("usuarios", "us_id", campo(form, "us_id")) == null
                    || b.achar("usuarios", "us_id", campo(form, "receitor")) == null || msg.trim().isEmpty()) {
                return "0";
            }
            b.lista("mensagens").put(new JSONObject().put("msg_from", campo(form, "us_id")).put("msg_to", campo(form, "receitor"))
                    .put("msg_msg", msg).put("msg_data", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
            return "1";
        });
    }

    static String conversa(Backend b, Map<String, String> form) throws Exception {
        String eu = campo(form, "us_id");
        String outro = campo(form, "receitor");
        JSONArray consulta = new JSONArray();
        JSONArray mensagens = b.lista("mensagens");
        for (int i = 0; i < mensagens.length(); i++) {
            JSONObject m = mensagens.getJSONObject(i);
            String de = m.optString("msg_from");
            String para = m.optString("msg_to");
            if ((de.equals(eu) && para.equals(outro)) || (de.equals(outro) && para.equals(eu))) {
                consulta.put(m);
            }
        }
        return new JSONObject().put("success", consulta.length() > 0).put("consulta", consulta).toString();
    }
}
