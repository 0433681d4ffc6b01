package melrolin.gestaodocumental;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** Helpers of the box screens' tests: the scanner dialog, texts on screen, buttons made in code, long-press. */
public abstract class ComCaixas extends ComBackend {

    protected AlertDialog dialogo() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Hands a read code to the scanner dialog's view as its decoder thread would (a decode_succeeded message). */
    protected void escanear(AlertDialog dialogo, String codigo) throws Exception {
        BarcodeView vista = ((DecoratedBarcodeView) dialogo.findViewById(R.id.barcode)).getBarcodeView();
        Field f = BarcodeView.class.getDeclaredField("resultHandler");
        f.setAccessible(true);
        BarcodeResult lido = new BarcodeResult(new Result(codigo, null, null, BarcodeFormat.QR_CODE), null);
        ((Handler) f.get(vista)).obtainMessage(R.id.zxing_decode_succeeded, lido).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All the texts shown under the view, one a line. */
    protected static String texto(View v) {
        StringBuilder r = new StringBuilder();
        if (v instanceof TextView) {
            r.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            r.append(texto(((ViewGroup) v).getChildAt(i)));
        }
        return r.toString();
    }

    /** The view under raiz showing exactly this text. */
    protected static View comTexto(View raiz, String t) {
        if (raiz instanceof TextView && ((TextView) raiz).getText().toString().equals(t)) {
            return raiz;
        }
        for (int i = 0; raiz instanceof ViewGroup && i < ((ViewGroup) raiz).getChildCount(); i++) {
            View v = comTexto(((ViewGroup) raiz).getChildAt(i), t);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    protected static void clicar(View raiz, String t) {
        View v = comTexto(raiz, t);
        if (v == null) {
            fail("no view shows " + t + " in:\n" + texto(raiz));
        }
        v.performClick();
    }

    /** The rows' texts, as the list lays them out on a phone screen. */
    protected static String linhas(RecyclerView lista) {
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 480, 800);
        return texto(lista);
    }

    /** Presses and holds the list's row as a finger would. */
    protected void segurar(RecyclerView lista, int linha) {
        linhas(lista);
        View v = lista.findViewHolderForAdapterPosition(linha).itemView;
        float x = v.getLeft() + 5, y = v.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        lista.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }
}
