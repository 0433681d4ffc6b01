/*
 * Tests the pallet screen, which queues boxes in a local SQLite table and then creates a pallet in
 * the test backend. It covers scanning or typing an RG and confirming the proposed company,
 * refusing a duplicate and a 25th box, removing a queued box by long press, and creating a full
 * pallet at a typed or scanned address. encher writes 23 rows straight into the local queue before
 * opening the screen, then scans one more to reach 24. A scan or a pallet creation starts the
 * screen anew, so tests continue with the instance that escanear or abrirSeguinte returns.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PalletsIndexarTest extends ComArmazem {

    private PalletsIndexar abrir() {
        Inicio inicio = entrar("marina", "arquivo8");
        inicio.findViewById(R.id.palletsindexar).performClick();
        return abrirSeguinte(PalletsIndexar.class);
    }

    /** Waits for the company dialog that trazerinfogdoc fills, checks its proposal and confirms it. */
    private void confirmarEmpresa(String proposta) {
        // The RG dialog and the company dialog share the usuario and aceptar views, so the company
        // dialog is told apart by its title.
        esperar(() -> dialogo() != null && dialogo().isShowing() && "Escrever a empresa da caixa".equals(texto(dialogo().getWindow().getDecorView(), R.id.titulo)));
        // The proposed company is the one the lookup returned for this RG and is accepted
        // unchanged.
        assertEquals(proposta, ((EditText) dialogo().findViewById(R.id.usuario)).getText().toString());
        dialogo().findViewById(R.id.aceptar).performClick();
    }

    /** Long press on the scan button: types the RG in the dialog and confirms the company. */
    private void digitarRg(PalletsIndexar pi, String rg, String proposta) {
        // A long press opens a typed entry instead of the camera.
        pi.findViewById(R.id.sacarfotos).performLongClick();
        ((EditText) dialogo().findViewById(R.id.usuario)).setText(rg);
        dialogo().findViewById(R.id.aceptar).performClick();
        confirmarEmpresa(proposta);
    }

    /** 23 boxes left in the local queue by earlier work, then a 24th scanned (the screen restarts through Barcode). */
    private PalletsIndexar encher() {
        // Uses the same database name and version as the screen, so the rows written here are the
        // queue the screen shows.
        SQLiteDatabase db = new SqlPalletIndexar(RuntimeEnvironment.getApplication(), "palletimportar", null, 1).getWritableDatabase();
        // i runs from 10 to 32, giving 23 boxes coded GD-60010 to GD-60032, all with the same
        // company.
        for (int i = 10; i < 33; i++) {
            ContentValues v = new ContentValues();
            v.put("gdoc", "GD-600" + i);
            v.put("empresa", "Clinica Santa Luzia");
            db.insert("palletimportar", null, v);
        }
        PalletsIndexar pi = abrir();
        pi.findViewById(R.id.sacarfotos).performClick();
        PalletsIndexar depois = escanear("GD-50002", PalletsIndexar.class);
        confirmarEmpresa("Transportadora Rio Claro");
        // 23 rows already queued plus the scanned one gives 24.
        assertEquals("Caixas no pallet: 24", texto(depois.getWindow().getDecorView(), R.id.titulo));
        return depois;
    }

    @Test
    public void scannedOrTypedBoxIsQueuedOnce() {
        PalletsIndexar pi = abrir();
        assertEquals("Caixas no pallet: 0", texto(pi.getWindow().getDecorView(), R.id.titulo));
        pi.findViewById(R.id.sacarfotos).performClick();
        PalletsIndexar depois = escanear("GD-50001", PalletsIndexar.class);
        confirmarEmpresa("Clinica Santa Luzia");
        assertEquals("Caixas no pallet: 1", texto(depois.getWindow().getDecorView(), R.id.titulo));
        assertEquals("GD-50001", linha(depois, 0));

        digitarRg(depois, "GD-50001", "Clinica Santa Luzia");
        // The duplicate is refused only after the company is confirmed, and the queue stays at one
        // row.
        assertEquals("A caixa GD-50001 ja foi carregada neste pallet", ShadowToast.getTextOfLatestToast());
        assertEquals(1, lista(depois).getAdapter().getItemCount());
    }

    @Test
    public void longPressRemovesQueuedBox() {
        PalletsIndexar pi = abrir();
        digitarRg(pi, "GD-50001", "Clinica Santa Luzia");
        digitarRg(pi, "GD-50002", "Transportadora Rio Claro");
        // The long press on the first row removes it, and the second box moves up to position 0.
        tocarLinha(pi, 0, true);
        assertEquals(1, lista(pi).getAdapter().getItemCount());
        assertEquals("GD-50002", linha(pi, 0));
    }

    @Test
    public void fullPalletIsCreatedAtTypedAddressAndQueueEmptied() throws Exception {
        PalletsIndexar pi = encher();
        digitarRg(pi, "GD-50001", "Clinica Santa Luzia");
        // At 24 boxes another one is refused, even a different code.
        assertEquals("O pallet ja tem 24 caixas", ShadowToast.getTextOfLatestToast());

        pi.findViewById(R.id.subircaja).performClick();
        // Pressing upload on a full queue asks for the pallet's address.
        assertEquals("Escrever o endere\u00e7o do Pallet", texto(dialogo().getWindow().getDecorView(), R.id.titulo));
        ((EditText) dialogo().findViewById(R.id.usuario)).setText("B3-1-07");
        dialogo().findViewById(R.id.aceptar).performClick();
        esperar(() -> "Pallet Criado com successo".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject pallet = backend.achar("pallets", "endereco", "B3-1-07");
        List<JSONObject> caixas = backend.filtrar("palletcaixas", "pall_id", pallet.getString("pall_id"));
        assertEquals(24, caixas.size());
        // The box scanned last sits at index 23 with its own company, so the backend keeps the
        // queue order and each box's company.
        assertEquals("GD-50002", caixas.get(23).getString("rg"));
        assertEquals("Transportadora Rio Claro", caixas.get(23).getString("empresa"));

        // the restart that follows shows the empty queue and asks for no box again
        PalletsIndexar depois = abrirSeguinte(PalletsIndexar.class);
        assertEquals("Caixas no pallet: 0", texto(depois.getWindow().getDecorView(), R.id.titulo));
    }

    @Test
    public void fullPalletIsCreatedAtScannedAddress() {
        PalletsIndexar pi = encher();
        pi.findViewById(R.id.subircaja).performClick();
        // The QR button inside the address dialog scans, and the read text lands in that dialog's
        // address field.
        dialogo().findViewById(R.id.qrbtn).performClick();
        escanear("C7-3-12", PalletsIndexar.class);
        EditText endereco = dialogo().findViewById(R.id.usuario);
        assertEquals("C7-3-12", endereco.getText().toString());
        dialogo().findViewById(R.id.aceptar).performClick();
        esperar(() -> "Pallet Criado com successo".equals(ShadowToast.getTextOfLatestToast()));
        // All 24 queued boxes are linked to the pallet found by the scanned address.
        assertEquals(24, backend.filtrar("palletcaixas", "pall_id", backend.achar("pallets", "endereco", "C7-3-12").optString("pall_id")).size());
        assertEquals("Caixas no pallet: 0", texto(abrirSeguinte(PalletsIndexar.class).getWindow().getDecorView(), R.id.titulo));
    }
}
