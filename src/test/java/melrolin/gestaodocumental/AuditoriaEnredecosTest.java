/*
 * Exercises AuditoriaEnredecos against the backend fixture. An address is opened either by
 * scanning its code or by typing letter and height in the long-press dialog, and the listed rows
 * are compared with expected texts. Taps and long presses on rows and on the sector button are
 * checked for audits recorded in the backend's auditorias list. They are also checked for refusals
 * to a user without audit rights and for an error toast when the backend stops. The helpers chain,
 * so each returns the activity once its list is loaded.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuditoriaEnredecosTest extends ComArmazem {

    /**
     * These are the expected texts of the four rows at the fixture address. Each row holds the RG
     * or Vazio, the address, an audit note for boxes already audited or reported missing, and then
     * the owner's name.
     */
    private static final String[] LINHAS = {
            "MLR-0002.\nA5-2-01,\n - (Caixa Auditada) \n\nMelrolin Arquivos",
            "MLR-0003.\nA5-2-02,\n - (N\u00e3o encontrada)\nMelrolin Arquivos",
            "Vazio.\nA5-2-03,\n\n",
            "TRC-0103.\nA5-2-04,\n\nTransportadora Rio Claro"};

    private AuditoriaEnredecos abrir(String usuario, String senha) {
        Inicio inicio = entrar(usuario, senha);
        inicio.findViewById(R.id.auditarendereco).performClick();
        return abrirSeguinte(AuditoriaEnredecos.class);
    }

    private AuditoriaEnredecos listada(AuditoriaEnredecos ae) {
        // Four is the fixture address's row count; an address with any other count would keep
        // listada waiting.
        esperar(() -> lista(ae).getAdapter().getItemCount() == 4);
        return ae;
    }

    /** Long press on the QR button: types letter and height and opens the address. */
    private AuditoriaEnredecos digitar(AuditoriaEnredecos ae, String letra, String altura) {
        // A long press, unlike the click in escanearEndereco, opens the typing dialog, whose first
        // two fields take letter and height.
        ae.findViewById(R.id.subircaja).performLongClick();
        LinearLayout campos = dialogo().findViewById(R.id.slugs_mostrar);
        ((EditText) campos.getChildAt(0)).setText(letra);
        ((EditText) campos.getChildAt(1)).setText(altura);
        dialogo().findViewById(R.id.aceptar).performClick();
        return listada(ae);
    }

    private AuditoriaEnredecos escanearEndereco(AuditoriaEnredecos ae) {
        ae.findViewById(R.id.subircaja).performClick();
        // escanear returns the AuditoriaEnredecos instance shown after the scan, and listada then
        // waits for its rows.
        return listada(escanear("0A05-030", AuditoriaEnredecos.class));
    }

    private List<JSONObject> auditorias(String rg) {
        // Audits are filtered by RG in the backend; the tests read status and endereco from them.
        return backend.filtrar("auditorias", "rg", rg);
    }

    @Test
    public void addressOpenedByQrOrTypedListsItsBoxes() {
        AuditoriaEnredecos ae = escanearEndereco(abrir("marina", "arquivo8"));
        assertEquals("Caixas no endere\u00e7o", texto(ae.getWindow().getDecorView(), R.id.titulo));
        for (int i = 0; i < 4; i++) {
            assertEquals(LINHAS[i], linha(ae, i));
        }
        // Typing the same address afterwards must list the same boxes, checked on the last row.
        digitar(ae, "A5", "2");
        assertEquals(LINHAS[3], linha(ae, 3));
    }

    @Test
    public void auditorMarksBoxInPlaceOthersMayNot() {
        AuditoriaEnredecos ae = digitar(abrir("marina", "arquivo8"), "A5", "2");
        // A plain tap (false, not a long press) on the fourth row asks to confirm that the box is
        // in place.
        tocarLinha(ae, 3, false);
        assertEquals("Confirme se a caixa est\u00e1 no lugar o n\u00e3o", texto(dialogo().getWindow().getDecorView(), R.id.mensaje));
        dialogo().findViewById(R.id.aceptar).performClick();
        // Confirming finishes the screen and opens a fresh one. Its reloaded list shows the box as
        // audited, and the audit has status 1 at the row's address.
        esperar(() -> ae.isFinishing());
        AuditoriaEnredecos depois = listada(abrirSeguinte(AuditoriaEnredecos.class));
        assertEquals("TRC-0103.\nA5-2-04,\n - (Caixa Auditada) \n\nTransportadora Rio Claro", linha(depois, 3));
        assertEquals(1, auditorias("TRC-0103").get(0).optInt("status"));
        assertEquals("A5-2-04", auditorias("TRC-0103").get(0).optString("endereco"));

        // The third row is an empty slot, so a tap is refused with a toast and the loading layout
        // stays hidden.
        tocarLinha(depois, 2, false);
        assertEquals("Vazio, sem RG", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, depois.findViewById(R.id.loadinglayout).getVisibility());

        // The second user sees the same list but is refused both the row audit and the sector
        // audit. Neither refusal adds an audit, so TRC-0103 still has exactly one.
        AuditoriaEnredecos outro = digitar(abrir("rafael", "galpao15"), "A5", "2");
        tocarLinha(outro, 3, false);
        assertEquals("Voc\u00ea n\u00e3o tem priviliegios de auditoria", ShadowToast.getTextOfLatestToast());
        // Counting toasts before the long press proves the refusal is a new toast and not the
        // earlier identical text.
        int avisos = ShadowToast.shownToastCount();
        outro.findViewById(R.id.sacarfotos).performLongClick();
        assertEquals(avisos + 1, ShadowToast.shownToastCount());
        assertEquals("Voc\u00ea n\u00e3o tem priviliegios de auditoria", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, outro.findViewById(R.id.loadinglayout).getVisibility());
        assertEquals(1, auditorias("TRC-0103").size());
    }

    @Test
    public void longPressShowsBoxDetails() {
        AuditoriaEnredecos ae = digitar(abrir("marina", "arquivo8"), "A5", "2");
        tocarLinha(ae, 0, true);
        // The details dialog appears asynchronously, so the test waits for its title before
        // reading the message.
        esperar(() -> dialogo().isShowing() && "Informa\u00e7\u00e3o da Caixa".equals(texto(dialogo().getWindow().getDecorView(), R.id.titulo)));
        assertEquals("RG: MLR-0002\nId caixa: 5\nEmpresa: 8, Melrolin Arquivos\nStatus Caixa: 2, Arquivada\nSetor: 2, Arquivo\n"
                + " Caixa Auditada em: 2026-11-20 10:15:00\n\n\n-----------------GDOC---------------------\nMelrolin Arquivos\n\n"
                + "Endere\u00e7o:Galpao 1, rua 1\nInfo: Contratos de 2012\n", texto(dialogo().getWindow().getDecorView(), R.id.mensaje));
    }

    @Test
    public void scannedCodeThatIsNoAddressIsRefused() {
        AuditoriaEnredecos ae = abrir("marina", "arquivo8");
        // Both malformed codes are refused with a toast, and the screen stays on its
        // address-choice title.
        for (String codigo : new String[]{"0A05", "0A05-0X0"}) {
            ae.findViewById(R.id.subircaja).performClick();
            ae = escanear(codigo, AuditoriaEnredecos.class);
            assertEquals("Erro, o endere\u00e7o n\u00e3o existe, tente novamente", ShadowToast.getTextOfLatestToast());
            assertEquals("Escolher o endereco", texto(ae.getWindow().getDecorView(), R.id.titulo));
        }
    }

    @Test
    public void auditReloadsTheTypedAddressNotAnEarlierScan() throws Exception {
        // A second address with one box makes the typed address differ from the scanned one, so
        // the reload after auditing must show the typed address's box.
        backend.lista("enderecos").put(new JSONObject().put("endereco", "B3-1-01").put("letra", "B3").put("altura", "1"));
        backend.achar("caixas", "rg", "MLR-0004").put("endereco", "B3-1-01");
        AuditoriaEnredecos ae = escanearEndereco(abrir("marina", "arquivo8"));
        ae.findViewById(R.id.subircaja).performLongClick();
        LinearLayout campos = dialogo().findViewById(R.id.slugs_mostrar);
        ((EditText) campos.getChildAt(0)).setText("B3");
        ((EditText) campos.getChildAt(1)).setText("1");
        dialogo().findViewById(R.id.aceptar).performClick();
        // The typed address holds only MLR-0004, hence one row.
        esperar(() -> lista(ae).getAdapter().getItemCount() == 1);
        tocarLinha(ae, 0, false);
        dialogo().findViewById(R.id.aceptar).performClick();
        esperar(() -> ae.isFinishing());
        AuditoriaEnredecos depois = abrirSeguinte(AuditoriaEnredecos.class);
        esperar(() -> lista(depois).getAdapter().getItemCount() > 0);
        assertEquals("MLR-0004.\nB3-1-01,\n - (Caixa Auditada) \n\nMelrolin Arquivos", linha(depois, 0));
    }

    @Test
    public void sectorAuditAuditsTheScannedAddress() {
        AuditoriaEnredecos ae = escanearEndereco(abrir("marina", "arquivo8"));
        // A long press on sacarfotos audits the boxes at the scanned address together, after which
        // the screen finishes and reopens.
        ae.findViewById(R.id.sacarfotos).performLongClick();
        esperar(() -> ae.isFinishing());
        AuditoriaEnredecos depois = listada(abrirSeguinte(AuditoriaEnredecos.class));
        assertEquals("MLR-0003.\nA5-2-02,\n - (Caixa Auditada) \n\nMelrolin Arquivos", linha(depois, 1));
        assertEquals("TRC-0103.\nA5-2-04,\n - (Caixa Auditada) \n\nTransportadora Rio Claro", linha(depois, 3));
        // MLR-0003 already had an audit record, so the new one is at index 1.
        assertEquals(1, auditorias("MLR-0003").get(1).optInt("status"));

        // A sector audit that gets no answer is told.
        backend.stop();
        depois.findViewById(R.id.sacarfotos).performLongClick();
        // The failed request reports asynchronously, so the test waits for the toast.
        esperar(() -> "Erro ao auditar caixa, tente novamente".equals(ShadowToast.getTextOfLatestToast()));
    }
}
