/*
 * Drives the box-list screen under Robolectric against the test backend. One test loads list 12
 * and scans a known box and an unknown code in the scanner dialog. It then long-presses the first
 * row and checks the remaining rows and that the backend row for that box is gone. The other test
 * checks that the scanner's camera follows the screen's pause. Both reach the list screen by
 * logging in and clicking through the home screen.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListaCaixasTest extends ComCaixas {

    @Test
    public void listFollowsScannedAndRemovedBoxes() throws Exception {
        entrar("marina", "arquivo8").findViewById(R.id.listacaixas).performClick();
        ListaCaixas tela = abrirSeguinte(ListaCaixas.class);
        RecyclerView lista = tela.findViewById(R.id.recycler_view);
        ((EditText) tela.findViewById(R.id.numlista)).setText("12");
        tela.findViewById(R.id.carregarlista).performClick();
        // The adapter is filled after the load request returns, so the test waits for the row
        // count instead of asserting right after the click.
        esperar(() -> lista.getAdapter().getItemCount() == 2);
        assertEquals("Lista 12 - Status: Aberta\nMixto", ((TextView) tela.findViewById(R.id.infolista)).getText().toString());

        tela.findViewById(R.id.novacaixa).performClick();
        escanear(dialogo(), "TRC-0102");
        esperar(() -> "Caixa TRC-0102 adicionada na lista 12".equals(ShadowToast.getTextOfLatestToast()));
        // The unknown code is scanned in the same dialog and only produces a toast, so after
        // closing, the list grows from two rows to three, not four.
        escanear(dialogo(), "ZZZ-0001");
        esperar(() -> "A caixa ZZZ-0001 nao existe".equals(ShadowToast.getTextOfLatestToast()));
        dialogo().findViewById(R.id.fechar).performClick();
        esperar(() -> lista.getAdapter().getItemCount() == 3);
        // Each row renders as code, list line and position, each ending in a newline, which linhas
        // joins into one string.
        assertEquals("MLR-0001\nLista: 12\n1\nTRC-0101\nLista: 12\n2\nTRC-0102\nLista: 12\n3\n", linhas(lista));

        segurar(lista, 0);
        // After the removal the positions are renumbered from 1, as the later assertion on the two
        // remaining rows shows.
        esperar(() -> lista.getAdapter().getItemCount() == 2);
        assertEquals("Caixa MLR-0001 retirada da lista 12", ShadowToast.getTextOfLatestToast());
        // Checks that removal deletes the backend record, not just the adapter row.
        assertNull(backend.achar("listascaixas", "rg", "MLR-0001"));
        assertEquals("TRC-0101\nLista: 12\n1\nTRC-0102\nLista: 12\n2\n", linhas(lista));
    }

    @Test
    public void scannerCameraStopsWhileTheScreenIsPaused() {
        // Robolectric reports no camera unless one is registered, so camera 0 with a default
        // CameraInfo gives the scanner something to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        entrar("marina", "arquivo8").findViewById(R.id.listacaixas).performClick();
        // The controller is kept instead of the activity so the helper can drive the pause and
        // resume lifecycle.
        ActivityController<ListaCaixas> tela = controladorSeguinte(ListaCaixas.class);
        tela.get().findViewById(R.id.novacaixa).performClick();
        cameraPausaComATela(tela, dialogo());
    }
}
