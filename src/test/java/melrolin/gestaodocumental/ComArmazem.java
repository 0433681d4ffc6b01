/*
 * Shared helpers for tests of the warehouse screens, built on ComBackend's backend, preferences
 * and waiting. Rows are read and touched through the screen's R.id.recycler_view after scrolling
 * to them, with a long press made by letting the long-press timeout pass between the down and up
 * events. A scan inside a dialog is faked by calling the callback the screen gave the dialog's
 * BarcodeView. escanear plays the Barcode screen instead: it checks that Barcode was started,
 * writes the preferences Barcode would leave, and builds the target screen, which reads them.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** Helpers of the warehouse screens' tests (Pallets, PalletsIndexar, AuditoriaEnredecos). */
public abstract class ComArmazem extends ComBackend {

    protected AlertDialog dialogo() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected RecyclerView lista(Activity a) {
        return a.findViewById(R.id.recycler_view);
    }

    /** The title text of row i of the screen's list, as shown (scrolled to). */
    protected String linha(Activity a, int i) {
        RecyclerView rv = lista(a);
        // Scrolling is applied on a later layout pass, so the holder is waited for rather than
        // read at once.
        rv.scrollToPosition(i);
        esperar(() -> rv.findViewHolderForAdapterPosition(i) != null);
        return texto(rv.findViewHolderForAdapterPosition(i).itemView, R.id.title);
    }

    /** Taps, or long-presses, row i of the list (scrolled to) as a finger would. */
    protected void tocarLinha(Activity a, int i, boolean longo) {
        RecyclerView rv = lista(a);
        rv.scrollToPosition(i);
        esperar(() -> rv.findViewHolderForAdapterPosition(i) != null);
        View v = rv.findViewHolderForAdapterPosition(i).itemView;
        // getLeft/getTop are relative to the RecyclerView, which receives the events, so x and y
        // are the row's centre.
        float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longo) {
            // Letting the long-press timeout plus 100 ms pass before the up event makes the
            // pending long-press fire; without it the gesture is a plain tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click or long-click work that the up event posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A code read by the scanner inside the latest dialog: the callback the screen registered gets it. */
    protected void lerNoDialogo(String codigo) throws Exception {
        BarcodeView bv = ((DecoratedBarcodeView) dialogo().findViewById(R.id.barcode)).getBarcodeView();
        // The private "callback" field is only set once the screen has started decoding; if it has
        // not, the value read is null and the call fails.
        Field f = BarcodeView.class.getDeclaredField("callback");
        f.setAccessible(true);
        ((BarcodeCallback) f.get(bv)).barcodeResult(new BarcodeResult(new Result(codigo, null, null, BarcodeFormat.QR_CODE), null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen has opened Barcode; hands the read in as Barcode does and opens the screen of "seguir". */
    protected <T extends Activity> T escanear(String codigo, Class<T> tela) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Barcode.class.getName(), i.getComponent().getClassName());
        // Values 11 and 12 of "seguir" also need "endereco", set true only for 12.
        int seguir = prefs().getInt("seguir", 0);
        SharedPreferences.Editor e = prefs().edit().putBoolean("back", false).putString("qr", codigo)
                .putBoolean("procesarqr", true).putString("qrcandidato", "");
        if (seguir == 11 || seguir == 12) {
            e.putBoolean("endereco", seguir == 12);
        }
        // commit writes synchronously, so the screen created next reads the new values.
        e.commit();
        return Robolectric.buildActivity(tela, new Intent(RuntimeEnvironment.getApplication(), tela)).setup().get();
    }
}
