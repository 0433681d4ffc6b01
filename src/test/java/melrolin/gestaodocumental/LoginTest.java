package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void launcherOpensWithUserAndPasswordFields() {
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
}
