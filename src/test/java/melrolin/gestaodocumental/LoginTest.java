/*
 * Checks the login screen against the test backend. It covers the launcher entry, a rejected
 * password, local validation of empty fields, skipping the form after a recent login, and login
 * when the user record lacks the photo flags. digitar builds a fresh Login activity, fills both
 * fields and presses accept. Each test then judges the outcome by the latest toast, the next
 * started activity or the stored us_id preference.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ComBackend {

    @Test
    public void launcherOpensWithUserAndPasswordFields() {
        // The launch intent is resolved from the manifest, so this asserts that Login is the
        // launcher activity.
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("melrolin.gestaodocumental");
        assertEquals(Login.class.getName(), start.getComponent().getClassName());
        Login login = Robolectric.buildActivity(Login.class, start).setup().get();
        EditText usuario = login.findViewById(R.id.usuario);
        EditText senha = login.findViewById(R.id.senha);
        assertNotNull(usuario);
        assertNotNull(senha);
        assertEquals(View.VISIBLE, usuario.getVisibility());
        assertEquals(View.VISIBLE, senha.getVisibility());
    }

    @Test
    public void wrongPasswordShowsIncorrectAndStays() {
        Login login = digitar("marina", "errada");
        // The reply to a wrong password arrives asynchronously, so the test waits for any toast
        // before reading its text.
        esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals("usuário ou senha incorretos", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // An empty default here means no user id was stored by the failed attempt.
        assertEquals("", prefs().getString("us_id", ""));
    }

    @Test
    public void emptyFieldShowsItsMessageAndSendsNothing() {
        // Empty-field checks happen before any request, so their toasts can be read at once
        // without waiting.
        digitar("", "arquivo8");
        assertEquals("Preencher o usuário", ShadowToast.getTextOfLatestToast());
        digitar("marina", "");
        assertEquals("Preencher a senha", ShadowToast.getTextOfLatestToast());
        // the "Fazendo login" dialog opens only together with the post
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void recentLoginSkipsStraightToInicio() {
        // The login done here leaves the state that makes the next Login start forward straight to
        // Inicio without showing the form.
        entrar("jorge", "rioclaro52");
        Robolectric.buildActivity(Login.class).setup();
        assertEquals(Inicio.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void replyWithoutPhotoFlagsStillLogsIn() {
        // a server that sends no temfotos / temcandidatos for the user
        backend.achar("usuarios", "usuario", "jorge").remove("temfotos");
        backend.achar("usuarios", "usuario", "jorge").remove("temcandidatos");
        Login login = digitar("jorge", "rioclaro52");
        // Waits for either outcome so a refused login fails on the assertion below rather than by
        // timing out.
        esperar(() -> ShadowToast.getLatestToast() != null || shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(Inicio.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The stored user id is the string form of the id this user has in the test data.
        assertEquals("52", prefs().getString("us_id", ""));
    }

    /**
     * Each call builds and sets up a new activity, so repeated calls in one test share no field
     * state.
     */
    private Login digitar(String usuario, String senha) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.usuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.senha)).setText(senha);
        login.findViewById(R.id.aceptar).performClick();
        return login;
    }
}
