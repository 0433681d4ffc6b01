/*
 * A toast decides what gets captured. If login is refused, the Login screen is printed and drawn.
 * Otherwise Inicio is opened and captured once its loading layout is hidden. The user name and
 * password fall back to defaults when the properties are not set.
 */
package melrolin.gestaodocumental;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Start command (see README): opens Login against the stand-in backend, types -Dusuario and
 * -Dsenha, presses the login button, then prints what the screen it lands on shows and saves it
 * as target/iniciar.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class Iniciar extends ComBackend {

    @Test
    public void iniciar() throws Exception {
        Activity tela = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) tela.findViewById(R.id.usuario)).setText(System.getProperty("usuario", "marina"));
        ((EditText) tela.findViewById(R.id.senha)).setText(System.getProperty("senha", "arquivo8"));
        tela.findViewById(R.id.aceptar).performClick();
        // The wait ends on either outcome: a toast for a refused login, or a started screen for an
        // accepted one.
        esperar(() -> ShadowToast.getLatestToast() != null
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        if (ShadowToast.getLatestToast() == null) {
            tela = abrirSeguinte(Inicio.class);
            View carregando = tela.findViewById(R.id.loadinglayout);
            // Waiting for the loading layout to hide means the capture shows Inicio's loaded
            // content.
            esperar(() -> !carregando.isShown());
        }
        System.out.println("Tela: " + tela.getClass().getSimpleName());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
        }
        View decor = tela.getWindow().getDecorView();
        mostrar(decor);
        // The bitmap takes the decor view's size, which follows the screen size fixed by the
        // @Config qualifiers.
        Bitmap imagem = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(imagem));
        // The path is resolved against the working directory.
        File png = new File("target/iniciar.png").getAbsoluteFile();
        try (FileOutputStream saida = new FileOutputStream(png)) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("Imagem: " + png);
    }

    /** Prints every shown text, field and button of the tree, named by its id when it has one. */
    private void mostrar(View v) {
        // A hidden view is skipped together with all of its children.
        if (!v.isShown()) {
            return;
        }
        // Only views with a positive id get a name. A view without an id gets an empty name.
        String nome = v.getId() > 0 ? " " + v.getResources().getResourceEntryName(v.getId()) : "";
        // EditText and Button are subclasses of TextView, so they are tested before the TextView
        // case. Leaf views end the walk, and only ViewGroups are searched further. Password fields
        // print "***".
        if (v instanceof ImageButton) {
            System.out.println("  botão" + nome + ": " + v.getContentDescription());
        } else if (v instanceof EditText) {
            EditText campo = (EditText) v;
            System.out.println("  campo" + nome + ": " + (campo.getTransformationMethod() instanceof PasswordTransformationMethod ? "***" : campo.getText()));
        } else if (v instanceof Button) {
            System.out.println("  botão" + nome + ": " + ((Button) v).getText());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  texto" + nome + ": " + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                mostrar(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
