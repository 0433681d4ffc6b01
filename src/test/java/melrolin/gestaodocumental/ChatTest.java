/*
 * Robolectric tests of the Chat screen against the backend. abrir logs in, opens Chat from the
 * main screen and waits until the spinner lists the backend's 4 users. The conversation with the
 * selected user is then drawn as children of R.id.laymsg. Sending posts the text to the backend's
 * "mensagens" list, appends it to the conversation and clears the field. A blank field or an empty
 * user list only shows a toast.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ComCaixas {

    private Chat abrir() {
        entrar("marina", "arquivo8").findViewById(R.id.mensajes).performClick();
        Chat chat = abrirSeguinte(Chat.class);
        // A count of 4 shows that the user list has come back and been bound.
        esperar(() -> ((Spinner) chat.findViewById(R.id.spinner)).getCount() == 4);
        return chat;
    }

    @Test
    public void sendWithNoUserListedShowsItsMessage() {
        entrar("marina", "arquivo8").findViewById(R.id.mensajes).performClick();
        // first visit with no connection: no user comes to the list
        backend.stop();
        Chat chat = abrirSeguinte(Chat.class);
        // An adapter is bound even when the list came back empty, so it marks the end of loading.
        esperar(() -> ((Spinner) chat.findViewById(R.id.spinner)).getAdapter() != null);
        ((EditText) chat.findViewById(R.id.mensaje)).setText("Bom dia");
        chat.findViewById(R.id.botonenviar).performClick();
        assertEquals("Você não escolheu o receitor ou o campo do mensajem está em branco. ", ShadowToast.getTextOfLatestToast());
    }

    /**
     * One child per message is expected here: 2 for the first conversation, 0 when a user has
     * none.
     */
    private LinearLayout conversa(Chat chat) {
        return chat.findViewById(R.id.laymsg);
    }

    @Test
    public void firstVisitListsUsersAndShowsConversation() {
        Chat chat = abrir();
        Spinner spinner = chat.findViewById(R.id.spinner);
        assertEquals("Jorge Almeida", spinner.getItemAtPosition(0));
        assertEquals("Paula Mendes", spinner.getItemAtPosition(2));
        esperar(() -> conversa(chat).getChildCount() == 2);
        // A received message shows its timestamp and then the text; a message the user sent adds
        // an "Eu:" line after the timestamp.
        assertEquals("01-12-2026  08:15:00\n\nBom dia, a caixa TRC-0101 ja pode ser retirada?\n\n"
                + "01-12-2026  08:20:00\nEu: \n\nPode sim, esta no setor Consulta.\n\n", texto(conversa(chat)));

        // Position 2 is Paula Mendes, who has no conversation, so the view is cleared and a toast
        // says so.
        spinner.setSelection(2);
        esperar(() -> conversa(chat).getChildCount() == 0);
        assertEquals("Não tem conversas abertas com o usuário", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageIsSentAndEmptyTextIsNot() {
        Chat chat = abrir();
        ((Spinner) chat.findViewById(R.id.spinner)).setSelection(2);
        EditText campo = chat.findViewById(R.id.mensaje);
        campo.setText("A caixa CSL-2001 chegou");
        chat.findViewById(R.id.botonenviar).performClick();
        esperar(() -> conversa(chat).getChildCount() == 1);
        // The sent text is stored under msg_to "73", the recipient sent for the entry at position
        // 2.
        assertEquals("A caixa CSL-2001 chegou", backend.achar("mensagens", "msg_to", "73").optString("msg_msg"));
        assertEquals("", campo.getText().toString());
        assertTrue(texto(conversa(chat)).contains("\nEu: \n\nA caixa CSL-2001 chegou\n"));

        // The field was cleared by the send, so a second click is a blank message: only the toast,
        // and the backend's count stays at 3.
        chat.findViewById(R.id.botonenviar).performClick();
        assertEquals("Você não escolheu o receitor ou o campo do mensajem está em branco. ", ShadowToast.getTextOfLatestToast());
        assertEquals(3, backend.lista("mensagens").length());
    }
}
