/*
 * Runs the signature flow end to end under Robolectric with native graphics, so drawn pixels can
 * be read back. The test taps the first row in Coletas, opens Assinatura, draws a horizontal
 * stroke and captures it. It then checks the stored JPEG, a preference flag, and that Coletas is
 * started again.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssinaturaTest extends ComBackend {

    @Test
    public void capturedSignatureIsSavedAndColetasReopens() {
        entrar("marina", "arquivo8").dialogofretes(null);
        Coletas coletas = abrirSeguinte(Coletas.class);
        // Rows are tapped only after Coletas's nDialog has closed.
        esperar(() -> !coletas.nDialog.isShowing());
        ColetasTest.tocar(coletas.findViewById(R.id.recycler_view), 0);
        coletas.assinar();
        Assinatura assinatura = abrirSeguinte(Assinatura.class);
        // The instruction text lists the tapped row's collected boxes, each followed by a comma
        // and a space, including the last.
        assertEquals("Caixas Coletadas: TRC-0101, TRC-0102, ",
                ((TextView) assinatura.findViewById(R.id.instrucciones)).getText().toString());

        // The stroke runs from (20,100) to (220,100) in dv's coordinates.
        ColetasTest.riscar(assinatura.dv, 20, 100, 220, 100);
        assinatura.capturarfirma(null);

        // 57.jpg in the assinaturas private directory is the file capturarfirma is expected to
        // write for this row.
        Bitmap salva = BitmapFactory.decodeFile(new File(assinatura.getDir("assinaturas", Context.MODE_PRIVATE), "57.jpg").getPath());
        // (120,100) lies on the stroke, so its red channel is dark. (120,30) is off the stroke and
        // stays near white, which also shows the background was painted.
        assertTrue(Color.red(salva.getPixel(120, 100)) < 80);
        assertTrue(Color.red(salva.getPixel(120, 30)) > 200);
        assertTrue(prefs().getBoolean("processarassinatura", false));
        assertEquals(Coletas.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }
}
