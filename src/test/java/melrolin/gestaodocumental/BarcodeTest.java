/*
 * Tests Barcode and BarcodeSeguido by answering the scanner request they start with a result
 * Intent shaped like zxing's. Each test then checks which screen opens next and whether a
 * cancelled or empty read leaves the preferences unchanged.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest extends ComBackend {

    /** Answers the scan the activity asked zxing's scanner for, as its CaptureActivity returns it (null: cancelled). */
    static void lerCodigo(Activity leitor, String codigo) {
        // The scan request comes from the activity's started-for-result queue. The application's
        // started-activity queue is drained once, so the next getNextStartedActivity returns what
        // the scan result starts, not the scanner.
        Intent escaner = shadowOf(leitor).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A cancel is RESULT_CANCELED with no data; any code, even an empty one, comes as
        // RESULT_OK with the text in Intents.Scan.RESULT.
        Intent resposta = codigo == null ? null : new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, codigo);
        shadowOf(leitor).receiveResult(escaner, codigo == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, resposta);
    }

    @Test
    public void scanGoesBackToTheScreenOfSeguir() {
        // The QR button in Same's RG dialog leads to Barcode, and the scan result reopens Same
        // with the code in meurg.
        entrar("marina", "arquivo8").sameabrir(null);
        abrirSeguinte(Same.class).findViewById(R.id.meurg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.irqr).performClick();
        lerCodigo(abrirSeguinte(Barcode.class), "MLR-0001");
        assertEquals("MLR-0001", ((TextView) abrirSeguinte(Same.class).findViewById(R.id.meurg)).getText().toString());

        // Nothing in the app opens DocumentosAvulsos; its photo button asks for the box (seguir 30).
        Robolectric.buildActivity(DocumentosAvulsos.class).setup().get().findViewById(R.id.sacarfotos).performClick();
        // The scanned RG then titles the camera screen opened from the reopened DocumentosAvulsos.
        lerCodigo(abrirSeguinte(Barcode.class), "MLR-0002");
        abrirSeguinte(DocumentosAvulsos.class).findViewById(R.id.sacarfotos).performClick();
        Camara2 camara = abrirSeguinte(Camara2.class);
        assertEquals("Adicionar foto à caixa MLR-0002", ((TextView) camara.findViewById(R.id.titulo)).getText().toString());
    }

    @Test
    public void cancelledScanChangesNothingAndReturns() {
        // A cancel, then an empty read, while indexing without a box (seguir 7).
        for (String codigo : new String[]{null, ""}) {
            entrar("marina", "arquivo8").candidatos(null);
            Barcode barcode = abrirSeguinte(Barcode.class);
            // A copy of all preferences taken before the read proves the refused read stores
            // nothing.
            Map<String, ?> antes = new HashMap<>(prefs().getAll());
            lerCodigo(barcode, codigo);
            // A null code and an empty code get the same toast and both go on to Fotos.
            assertEquals("Sem resposta, ou erro no QR or Barcode", ShadowToast.getTextOfLatestToast());
            assertEquals(antes, prefs().getAll());
            assertEquals(Fotos.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
        // A cancel while reading a group's box (seguir 8).
        entrar("jorge", "rioclaro52").indexardiretoantigo(null);
        Barcode barcode = abrirSeguinte(Barcode.class);
        Map<String, ?> antes = new HashMap<>(prefs().getAll());
        lerCodigo(barcode, null);
        assertEquals(antes, prefs().getAll());
        // On this path the screen opened afterwards is FotosUnGrupo instead of Fotos.
        assertEquals(FotosUnGrupo.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void continuousScanShowsEachCodeAndScansAgain() {
        entrar("marina", "arquivo8").barcodecontinuo(null);
        // Each read shows the code as a toast and reopens BarcodeSeguido for the next code; the
        // final abrirSeguinte checks that the loop restarted after the last code.
        for (String codigo : new String[]{"MLR-0001", "TRC-0101"}) {
            lerCodigo(abrirSeguinte(BarcodeSeguido.class), codigo);
            assertEquals(codigo, ShadowToast.getTextOfLatestToast());
        }
        abrirSeguinte(BarcodeSeguido.class);
    }
}
