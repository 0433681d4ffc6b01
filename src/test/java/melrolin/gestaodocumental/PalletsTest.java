/*
 * Tests the Pallets screen under Robolectric, logged in as marina: loading a pallet by code,
 * adding scanned boxes until it holds 24, taking a box off with a long press, and stopping the
 * scanner's camera. The same subircaja button asks for a pallet code until a pallet is loaded and
 * for a box RG after that, so each test scans a pallet first. The expected rows come from the
 * backend's pallet 31, which starts with TRC-0101 and TRC-0102.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Looper;

import com.journeyapps.barcodescanner.BarcodeView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PalletsTest extends ComArmazem {

    private Pallets abrir() {
        Inicio inicio = entrar("marina", "arquivo8");
        inicio.findViewById(R.id.pallets).performClick();
        return abrirSeguinte(Pallets.class);
    }

    private void escanearPallet(Pallets p, String codigo) throws Exception {
        p.findViewById(R.id.subircaja).performClick();
        // The prompt shows the dialog expects a pallet, not a box, so the code is read as a pallet
        // number.
        assertEquals("Leia o codigo do pallet", texto(dialogo().getWindow().getDecorView(), R.id.info));
        lerNoDialogo(codigo);
    }

    @Test
    public void scannedPalletShowsCompanyCountAndBoxes() throws Exception {
        Pallets p = abrir();
        escanearPallet(p, "99");
        // An unknown code such as 99 only gives the error toast, and the screen is left ready for
        // the next pallet scan.
        esperar(() -> "Erro, o Pallet n\u00e3o existe, tente novamente".equals(ShadowToast.getTextOfLatestToast()));

        escanearPallet(p, "31");
        esperar(() -> p.tengopallet);
        // The title joins the pallet number, the company its boxes share, and their count, which
        // is 2 here.
        assertEquals("Pallet N\u00b0 31 \nEmpresa: Transportadora Rio Claro.\nQuantidade de caixas: 2", texto(p.getWindow().getDecorView(), R.id.titulo));
        assertEquals("TRC-0101", linha(p, 0));
        assertEquals("TRC-0102", linha(p, 1));
    }

    @Test
    public void scannedBoxesAreAddedAndCountedUpTo24() throws Exception {
        // Twenty boxes of another company raise pallet 31 to 22. Their pc_id runs from "90" to
        // "919", and their rg from MLR-1100 to MLR-1119, built as "MLR-1" + (100 + i).
        for (int i = 0; i < 20; i++) {
            backend.lista("palletcaixas").put(new JSONObject().put("pc_id", "9" + i).put("pall_id", "31")
                    .put("rg", "MLR-1" + (100 + i)).put("empresa", "Melrolin Arquivos"));
        }
        Pallets p = abrir();
        escanearPallet(p, "31");
        esperar(() -> p.tengopallet);
        p.findViewById(R.id.subircaja).performClick();
        assertEquals("Leia o RG para adicionar no pallet 31", texto(dialogo().getWindow().getDecorView(), R.id.info));
        lerNoDialogo("MLR-0004");
        // Scanning MLR-0004 gives 22 + 1 = 23 boxes. The new box is last, at row 22, and because
        // two companies are mixed the title says Varias.
        esperar(() -> lista(p).getAdapter().getItemCount() == 23);
        assertEquals("Caixas no pallet 31: 23\nLeia o RG para adicionar nesste pallet", texto(dialogo().getWindow().getDecorView(), R.id.info));
        assertEquals("MLR-0004", linha(p, 22));
        assertEquals("Pallet N\u00b0 31 \nEmpresa: Varias.\nQuantidade de caixas: 23", texto(p.getWindow().getDecorView(), R.id.titulo));

        // The 24th box fills the pallet: a toast reports it, the scanner dialog closes, and all 24
        // rows are in the backend.
        lerNoDialogo("TRC-0104");
        esperar(() -> lista(p).getAdapter().getItemCount() == 24);
        assertEquals("J\u00e1 tem 24 caixas no pallet", ShadowToast.getTextOfLatestToast());
        assertFalse(dialogo().isShowing());
        assertEquals(24, backend.filtrar("palletcaixas", "pall_id", "31").size());

        // A full pallet opens no scanner for a 25th box.
        int avisos = ShadowToast.shownToastCount();
        p.findViewById(R.id.subircaja).performClick();
        // Counting toasts from the total before the press shows that exactly one more toast
        // appeared.
        assertEquals(avisos + 1, ShadowToast.shownToastCount());
        assertFalse(dialogo().isShowing());
    }

    @Test
    public void longPressTakesBoxOffThePallet() throws Exception {
        Pallets p = abrir();
        escanearPallet(p, "31");
        esperar(() -> p.tengopallet);
        tocarLinha(p, 0, true);
        esperar(() -> "Caixa Tirada do Pallet 31".equals(ShadowToast.getTextOfLatestToast()));
        // After the long press on row 0, no backend row is left for TRC-0101.
        assertEquals(null, backend.achar("palletcaixas", "rg", "TRC-0101"));

        // A second Pallets, taken without another click, must list only TRC-0102 when pallet 31 is
        // scanned again. This checks the removal on reloaded data, not just on the first list.
        Pallets depois = abrirSeguinte(Pallets.class);
        escanearPallet(depois, "31");
        esperar(() -> depois.tengopallet);
        assertEquals(1, lista(depois).getAdapter().getItemCount());
        assertEquals("TRC-0102", linha(depois, 0));
    }

    @Test
    public void scannerCameraStopsWithItsDialogAndWhileTheScreenIsPaused() {
        // Robolectric reports no camera unless one is registered. Camera 0 lets the scanner's
        // BarcodeView open it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        entrar("marina", "arquivo8").findViewById(R.id.pallets).performClick();
        ActivityController<Pallets> tela = controladorSeguinte(Pallets.class);
        tela.get().findViewById(R.id.subircaja).performClick();
        AlertDialog escaner = dialogo();
        BarcodeView camera = cameraPausaComATela(tela, escaner);
        escaner.onBackPressed();
        // Draining the main looper runs the dismissal's posted work before the camera is checked
        // as closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(escaner.isShowing());
        assertTrue(camera.isCameraClosed());
    }
}
