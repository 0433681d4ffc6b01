package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NovaIndexTest extends ComBackend {

    private NovaIndex abrir(Inicio inicio) {
        inicio.findViewById(R.id.novaindex).performClick();
        NovaIndex tela = abrirSeguinte(NovaIndex.class);
        esperar(() -> carregado(tela, R.id.spinnerDoc) && carregado(tela, R.id.spinnerMod));
        return tela;
    }

    private boolean carregado(NovaIndex tela, int id) {
        Spinner s = tela.findViewById(id);
        return s.getAdapter() != null && s.getAdapter().getCount() > 0;
    }

    private void escolher(NovaIndex tela, int id, String item) {
        Spinner s = tela.findViewById(id);
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).equals(item)) {
                s.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String escolhido(NovaIndex tela, int id) {
        return String.valueOf(((Spinner) tela.findViewById(id)).getSelectedItem());
    }

    @Test
    public void escolhasVoltamNaProximaAbertura() {
        NovaIndex tela = abrir(entrar("marina", "arquivo8"));
        escolher(tela, R.id.spinnerPart, "Transportadora Rio Claro");
        esperar(() -> tela.getListDocId().contains("cte"));
        escolher(tela, R.id.spinnerDoc, "Comprovante de entrega");
        escolher(tela, R.id.spinnerMod, "Contrato");
        tela.onBackPressed();
        NovaIndex outra = abrir(abrirSeguinte(Inicio.class));
        esperar(() -> outra.getListDocId().contains("cte"));
        assertEquals("Transportadora Rio Claro", escolhido(outra, R.id.spinnerPart));
        assertEquals("Comprovante de entrega", escolhido(outra, R.id.spinnerDoc));
        assertEquals("Contrato", escolhido(outra, R.id.spinnerMod));
    }
}
