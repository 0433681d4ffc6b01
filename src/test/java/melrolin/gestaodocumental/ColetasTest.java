/*
 * Robolectric tests of the Coletas screen, where a pending collection is signed and sent to the
 * backend. abrirColetas opens the list from Inicio and waits for nDialog to close. assinarEFechar
 * types the signer's name, draws a stroke on the pad and saves. It then taps the row again and
 * presses "subir" until the success toast shows. Afterwards the backend's collection 57 carries
 * status "4", the signer and the path of the signature image. tocar and riscar build raw
 * MotionEvents, and threadsDeRequisicao counts live Volley dispatcher threads to detect request
 * queues left over by earlier openings.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Native graphics make the strokes drawn on the pad real pixels, which the signature checks decode
 * and read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColetasTest extends ComBackend {

    @Before
    public void picasso() {
        // Android creates the manifest's providers as the app starts; Robolectric only on request
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void signedCollectionIsUploadedAndClosed() throws Exception {
        Coletas coletas = abrirColetas(entrar("marina", "arquivo8"));
        RecyclerView lista = coletas.findViewById(R.id.recycler_view);
        // Three pending collections are listed, and row 0 is collection 57 of Transportadora Rio
        // Claro.
        assertEquals(3, lista.getAdapter().getItemCount());
        String titulo = ((TextView) lista.getChildAt(0).findViewById(R.id.title)).getText().toString();
        assertTrue(titulo, titulo.startsWith("Coleta - Transportadora Rio Claro (2)\nSolicitado: 14/12/2026 09:30"));

        tocar(lista, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        // Accepting with a blank signer name shows this toast and leaves the dialog open for
        // assinarEFechar to fill.
        assertEquals("O campo Nome do Assinante está vazio. ", ShadowToast.getTextOfLatestToast());
        assinarEFechar(coletas, "Ana Pereira");

        JSONObject coleta = backend.achar("coletas", "id", "57");
        assertEquals("4", coleta.getString("status"));
        assertEquals("Ana Pereira", coleta.getString("assinante"));
        Bitmap assinatura = BitmapFactory.decodeFile(coleta.getString("assinatura"));
        // The stroke runs along y=150 from x=20 to 220, so (100,150) lies on it and comes out
        // dark, while (100,60) is off it and stays light.
        assertTrue(Color.red(assinatura.getPixel(100, 150)) < 80);
        assertTrue(Color.red(assinatura.getPixel(100, 60)) > 200);
        // Once the collection is closed it leaves the list, so 3 becomes 2.
        assertEquals(2, lista.getAdapter().getItemCount());
    }

    @Test
    public void collectionSignedAgainSendsTheNewSigner() throws Exception {
        Coletas coletas = abrirColetas(entrar("marina", "arquivo8"));
        tocar(coletas.findViewById(R.id.recycler_view), 0);
        assinarEFechar(coletas, "Ana Pereira");
        // the office reopens collection 57, and it is signed again by someone else
        backend.achar("coletas", "id", "57").put("status", "3");
        coletas.onBackPressed();
        // Going back leads the app to start Inicio, which must be opened before Coletas can be
        // reached again.
        coletas = abrirColetas(abrirSeguinte(Inicio.class));
        tocar(coletas.findViewById(R.id.recycler_view), 0);
        assinarEFechar(coletas, "Bruno Lima");
        assertEquals("Bruno Lima", backend.achar("coletas", "id", "57").getString("assinante"));
    }

    @Test
    public void signatureDeletedAndMadeAgainSendsTheNewSigner() throws Exception {
        Coletas coletas = abrirColetas(entrar("marina", "arquivo8"));
        RecyclerView lista = coletas.findViewById(R.id.recycler_view);
        tocar(lista, 0);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.usuario)).setText("Ana Pereira");
        dialogo.findViewById(R.id.aceptar).performClick();
        dialogo = ShadowDialog.getLatestDialog();
        riscar(((ViewGroup) dialogo.findViewById(R.id.firma)).getChildAt(0), 20, 150, 220, 150);
        dialogo.findViewById(R.id.aceptar).performClick();
        // Waits until the save has finished before the row is tapped again.
        esperar(() -> !coletas.nDialog.isShowing());
        tocar(lista, 0);
        // For a signed row this dialog's aceptar deletes the signature, so the next tap starts
        // over at the signer-name dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick(); // Apagar assinatura
        tocar(lista, 0);
        assinarEFechar(coletas, "Bruno Lima");
        assertEquals("Bruno Lima", backend.achar("coletas", "id", "57").getString("assinante"));
    }

    @Test
    public void reopeningTheListKeepsOneSetOfRequestThreads() {
        Coletas coletas = abrirColetas(entrar("marina", "arquivo8"));
        // Volley starts NetworkDispatcher threads for each request queue, so an equal count after
        // three reopenings means no opening left an extra queue running.
        long antes = threadsDeRequisicao();
        for (int i = 0; i < 3; i++) {
            coletas.onBackPressed();
            coletas = abrirColetas(abrirSeguinte(Inicio.class));
        }
        assertEquals(3, coletas.<RecyclerView>findViewById(R.id.recycler_view).getAdapter().getItemCount());
        assertEquals(antes, threadsDeRequisicao());
    }

    static long threadsDeRequisicao() {
        // Only live threads are counted; a queue whose threads were stopped no longer adds to the
        // total.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher && t.isAlive()).count();
    }

    Coletas abrirColetas(Inicio inicio) {
        inicio.dialogofretes(null);
        Coletas coletas = abrirSeguinte(Coletas.class);
        // The screen is handed back only once nDialog has closed.
        esperar(() -> !coletas.nDialog.isShowing());
        return coletas;
    }

    /** Names the signer in the open dialog, signs, saves, then taps the first row and sends its signature. */
    void assinarEFechar(Coletas coletas, String nome) {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.usuario)).setText(nome);
        dialogo.findViewById(R.id.aceptar).performClick();
        // The pad opens in a second dialog, so the wait ends when the latest dialog holds
        // R.id.firma.
        esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.firma) != null);
        dialogo = ShadowDialog.getLatestDialog();
        riscar(((ViewGroup) dialogo.findViewById(R.id.firma)).getChildAt(0), 20, 150, 220, 150);
        dialogo.findViewById(R.id.aceptar).performClick();
        esperar(() -> !coletas.nDialog.isShowing());
        tocar(coletas.findViewById(R.id.recycler_view), 0);
        // Clears the toasts so an earlier success toast cannot end the wait below.
        ShadowToast.reset();
        ShadowDialog.getLatestDialog().findViewById(R.id.subir).performClick();
        esperar(() -> "Carregado com sucesso".equals(ShadowToast.getTextOfLatestToast()));
        // Waits again for nDialog so the caller sees the list as it stands after the upload.
        esperar(() -> !coletas.nDialog.isShowing());
    }

    static void tocar(View lista, int linha) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // not a double tap
        View v = ((ViewGroup) lista).getChildAt(linha);
        // getX/getY of a child are in the list's coordinates, so the events go to the list and hit
        // the centre of the row.
        tocar(lista, MotionEvent.ACTION_DOWN, v.getX() + v.getWidth() / 2f, v.getY() + v.getHeight() / 2f);
        tocar(lista, MotionEvent.ACTION_UP, v.getX() + v.getWidth() / 2f, v.getY() + v.getHeight() / 2f);
    }

    /** Draws a straight stroke with the finger, as a signer would. */
    static void riscar(View pad, float x0, float y0, float x1, float y1) {
        tocar(pad, MotionEvent.ACTION_DOWN, x0, y0);
        // Ten moves along the line: from (20,150) to (220,150) x steps 40, 60, … 220 while y stays
        // 150.
        for (int i = 1; i <= 10; i++) {
            tocar(pad, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        tocar(pad, MotionEvent.ACTION_UP, x1, y1);
    }

    static void tocar(View v, int acao, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal, and the event goes back to the pool once dispatched.
        MotionEvent e = MotionEvent.obtain(t, t, acao, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
