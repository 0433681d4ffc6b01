/*
 * Checks CaixasPegar. The list holds two boxes, each rendered as RG, state, address, sector and
 * request id. A long press on one sets its request's data_espera in the backend, so a reopened
 * screen lists only the other box.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaixasPegarTest extends ComCaixas {

    @Test
    public void myBoxesAreListedAndALongPressLeavesThatOneWaiting() {
        entrar("marina", "arquivo8").findViewById(R.id.caixaspegar).performClick();
        RecyclerView lista = abrirSeguinte(CaixasPegar.class).findViewById(R.id.recycler_view);
        esperar(() -> lista.getAdapter().getItemCount() == 2);
        assertEquals("TRC-0101\nEstado: Arquivada\nEndereço: A-02-3\nSetor: Arquivo\n301\n"
                + "TRC-0102\nEstado: Em consulta\nEndereço: Sem endereço\nSetor: Consulta\n302\n", linhas(lista));

        // segurar long-presses row 0; the toast ends with the request id 301 appended without a
        // space.
        segurar(lista, 0);
        esperar(() -> "Caixa pronta para entrar a solicitação301".equals(ShadowToast.getTextOfLatestToast()));
        // The request row's data_espera must no longer be null.
        assertFalse(backend.achar("solicitacoescaixas", "sol_id", "301").isNull("data_espera"));
        RecyclerView depois = abrirSeguinte(CaixasPegar.class).findViewById(R.id.recycler_view);
        // The box whose request is now waiting drops out of the reopened list.
        esperar(() -> depois.getAdapter().getItemCount() == 1);
        assertTrue(linhas(depois).startsWith("TRC-0102\n"));
    }
}
