package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GruposIndexarNoUsadoTest extends ComBackend {

    @Test
    public void abreEListaAsCaixas() {
        // a box scanned in FotosUnGrupo is kept in the grupos table
        entrar("marina", "arquivo8").findViewById(R.id.indexacaodireta).performClick();
        abrirSeguinte(FotosUnGrupo.class).findViewById(R.id.sacarfotos).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Barcode barcode = abrirSeguinte(Barcode.class);
        shadowOf(barcode).receiveResult(shadowOf(barcode).peekNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "MLR-0001"));
        abrirSeguinte(FotosUnGrupo.class);

        // nothing in the app starts it: opened as Android would open the declared activity
        GruposIndexarNoUsado tela = Robolectric.buildActivity(GruposIndexarNoUsado.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView lista = tela.findViewById(R.id.recycler_view);
        assertEquals("MLR-0001", ((TextView) lista.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }
}
