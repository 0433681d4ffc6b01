/*
 * Tests the Cajas screen. A box opened by typed RG, GDOC code or scanned QR fills the informacoes
 * panel, and from there its requests can be entered and a label reprint can be asked. A
 * sector-move loop scans boxes one after another. Each test starts from abrir, which waits for the
 * sector list in preferences, then drives the RG dialog through digitar and checks the panel text,
 * toasts, sounds and backend rows.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.journeyapps.barcodescanner.BarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CajasTest extends ComCaixas {

    private Cajas abrir() {
        Inicio inicio = entrar("marina", "arquivo8");
        // This waits until setorescaixa holds the sector list including Consulta, the sector the
        // move test picks.
        esperar(() -> prefs().getString("setorescaixa", "").contains("Consulta"));
        inicio.findViewById(R.id.cajas).performClick();
        return abrirSeguinte(Cajas.class);
    }

    /** Opens the RG dialog, types the RG's letters and digits (or a GDOC code) and presses the button. */
    private void digitar(Cajas cajas, String letras, String numeros, String gdoc, int botao) {
        cajas.findViewById(R.id.escanearcaja).performClick();
        AlertDialog d = dialogo();
        ((EditText) d.findViewById(R.id.texto)).setText(letras);
        ((EditText) d.findViewById(R.id.numeros)).setText(numeros);
        ((EditText) d.findViewById(R.id.gdoc)).setText(gdoc);
        // botao chooses the action: R.id.aceptar opens the box and R.id.etiqueta asks for a label
        // reprint.
        d.findViewById(botao).performClick();
    }

    private View painel(Cajas cajas) {
        return cajas.findViewById(R.id.informacoes);
    }

    @Test
    public void typedRgShowsTheBoxThenItsOpenRequests() {
        Cajas cajas = abrir();
        digitar(cajas, "TRC", "0101", "", R.id.aceptar);
        // The open-requests line comes last in the panel, so waiting on it means the whole box
        // text is present.
        esperar(() -> texto(painel(cajas)).contains("solicitações abertas"));
        String t = texto(painel(cajas));
        assertTrue(t, t.startsWith("RG: TRC-0101\nId caixa: 2\nEmpresa: 186, Transportadora Rio Claro\n"
                + "Status Caixa: 2, Arquivada\nSetor: 2, Arquivo\nTem indexação: NÃO\n Caixa Auditada em: 2026-11-03 14:10\n"
                + "\n\n-----------------GDOC---------------------\nRio Claro Transportes Ltda\n"));
        // Each open request is listed with its id, status and comment.
        assertTrue(t, t.contains("Solicitação: 301. Status: Aberta Comentario: Consulta das notas fiscais de 2025"));
        assertEquals("A caixa tem solicitações abertas", ShadowToast.getTextOfLatestToast());

        // A GDOC code alone opens the same box; the toast count reaching two marks the end of this
        // second lookup.
        digitar(cajas, "", "", "GD-40213", R.id.aceptar);
        esperar(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(texto(painel(cajas)).startsWith("RG: TRC-0101\n"));
    }

    @Test
    public void wrongRgLengthAndUnknownBoxAreTold() {
        Cajas cajas = abrir();
        // Two letters fail the length check with an immediate toast. An unknown RG then gets the
        // server error toast and leaves the panel empty.
        digitar(cajas, "TR", "0101", "", R.id.aceptar);
        assertEquals("Preencher o RG NOVO completo (ej. AAA 0001)", ShadowToast.getTextOfLatestToast());
        digitar(cajas, "ZZZ", "9999", "", R.id.aceptar);
        esperar(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Erro não é possível entrar a caixa na sala de pesquisa agora, tente novamente mais tarde",
                ShadowToast.getTextOfLatestToast());
        assertEquals("", texto(painel(cajas)));
    }

    @Test
    public void scannedQrShowsTheBox() throws Exception {
        Cajas cajas = abrir();
        cajas.findViewById(R.id.escanearcaja).performClick();
        dialogo().findViewById(R.id.irqr).performClick();
        escanear(dialogo(), "MLR-0001");
        esperar(() -> texto(painel(cajas)).contains("solicitações abertas"));
        String t = texto(painel(cajas));
        assertTrue(t, t.startsWith("RG: MLR-0001\nId caixa: 1\nEmpresa: 8, Melrolin Arquivos\n"));
        assertTrue(t, t.contains("Tem indexação: SIM\n"));
        assertTrue(t, t.contains("A Caixa NÃO TEM solicitações abertas"));
    }

    @Test
    public void boxEntersItsRequestsOldAndNewWay() {
        Cajas cajas = abrir();
        digitar(cajas, "TRC", "0101", "", R.id.aceptar);
        esperar(() -> texto(painel(cajas)).contains("solicitações abertas"));
        // The old way enters the box into all its open requests at once, here 301 and 302, and
        // sets data_entrada.
        clicar(painel(cajas), "Entrar Solicitação");
        esperar(() -> texto(painel(cajas)).equals("A caixa TRC-0101 entrou nas solicitacoes 301, 302\n"));
        assertFalse(backend.achar("solicitacoescaixas", "sol_id", "301").isNull("data_entrada"));

        digitar(cajas, "TRC", "0102", "", R.id.aceptar);
        esperar(() -> texto(painel(cajas)).contains("solicitações abertas"));
        // The new way shows the server's JSON reply in the panel and records entrada_us_id on the
        // request row.
        clicar(painel(cajas), " Entrar a caixa à solicitação ");
        esperar(() -> texto(painel(cajas)).contains("entrou nas solicitacoes 302"));
        assertTrue(texto(painel(cajas)).contains("\"success\":true"));
        assertEquals("14", backend.filtrar("solicitacoescaixas", "rg", "TRC-0102").get(0).optString("entrada_us_id"));
    }

    @Test
    public void labelReprintIsAskedOrRefused() {
        Cajas cajas = abrir();
        digitar(cajas, "MLR", "0001", "", R.id.etiqueta);
        // The chosen reason is stored as tipo on the reprint row created for the box.
        clicar(dialogo().findViewById(R.id.slugs_mostrar), "Etiqueta danificada");
        esperar(() -> "A etiqueta foi solicitada com successo!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", backend.achar("reimpressoes", "rg", "MLR-0001").optString("tipo"));

        // An unknown RG is refused, and the reprint list keeps its single row.
        digitar(cajas, "ZZZ", "0001", "", R.id.etiqueta);
        clicar(dialogo().findViewById(R.id.slugs_mostrar), "Outros");
        esperar(() -> "Não foi solicitada a etiqueta!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, backend.lista("reimpressoes").length());
    }

    @Test
    public void scanLoopMovesBoxesToTheSector() throws Exception {
        // Every MediaPlayer created is captured so each scan's sound resource can be checked; the
        // info provider lets the shadow accept any source.
        List<ShadowMediaPlayer> sons = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((MediaPlayer p, ShadowMediaPlayer s) -> sons.add(s));
        Cajas cajas = abrir();
        clicar(cajas.getWindow().getDecorView(), "Movimentar caixas de setor");
        ((Spinner) dialogo().findViewById(R.id.meuspinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        dialogo().findViewById(R.id.aceptar).performClick();
        // The scanner stays open in the dialog after each box, so the next box is scanned into the
        // same dialog.
        escanear(dialogo(), "MLR-0001");
        esperar(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Caixa MLR-0001 entrada no setor Consulta corretamente", ShadowToast.getTextOfLatestToast());
        assertEquals(R.raw.correct, sons.get(0).getSourceResId());
        assertEquals("3", backend.achar("caixas", "rg", "MLR-0001").optString("setor"));

        // Scanning the same box again is refused as already in the sector, with the wrong sound,
        // while the dialog still shows the target sector.
        escanear(dialogo(), "MLR-0001");
        esperar(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("A caixa MLR-0001 ja esta no setor, Consulta", ShadowToast.getTextOfLatestToast());
        assertEquals(R.raw.wrong, sons.get(1).getSourceResId());
        assertEquals("Movimentar caixa ao setor Consulta", texto(dialogo().findViewById(R.id.info)).trim());
    }

    @Test
    public void scannerCameraStopsWithItsDialogAndWhileTheScreenIsPaused() {
        // A camera must be registered so that the scanner view has one to open under Robolectric.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        entrar("marina", "arquivo8").findViewById(R.id.cajas).performClick();
        ActivityController<Cajas> tela = controladorSeguinte(Cajas.class);
        tela.get().findViewById(R.id.escanearcaja).performClick();
        dialogo().findViewById(R.id.irqr).performClick();
        AlertDialog escaner = dialogo();
        // The returned BarcodeView is kept so that, after back dismisses the dialog, the test can
        // check its camera was closed.
        BarcodeView camera = cameraPausaComATela(tela, escaner);
        escaner.onBackPressed();
        // Idling the main looper lets the dismissal and the camera release run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(escaner.isShowing());
        assertTrue(camera.isCameraClosed());
    }
}
