/*
 * Tests the loose-documents screen: the boxes kept locally, scanning a box, picking its type, the
 * photo record, and the fallback when the type lookup fails. The scanner and camera are played by
 * writing the prefs the app reads (qr with procesarqr, the file at pref foto with camaraprocesar)
 * and then building a fresh DocumentosAvulsos. Rows are laid out and read through ComCaixas's
 * linhas and texto.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DocumentosAvulsosTest extends ComCaixas {

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void permissoesDadas() {
        // as in InicioTest: no permission screen is started between screens
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Picasso gets its context from this provider, which the screens need before loading any
        // photo.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void boxesAreListedAndATapOpensTheirPhotos() {
        // This user's Inicio hides the entry to the screen.
        assertEquals(View.GONE, entrar("jorge", "rioclaro52").findViewById(R.id.documentosavulsos).getVisibility());
        // Clears the prefs before the second login.
        prefs().edit().clear().commit();
        // a box kept here earlier, its types already known
        ContentValues caixa = new ContentValues();
        caixa.put("rg", "MLR-0001");
        caixa.put("slugs", "{\"id\":\"8\",\"slugs\":[]}");
        // One box row in the local fotos table, with id 8 and an empty slugs list, so the list has
        // something to show without a scan.
        new SqlFotos(app, "fotos", null, 1).getWritableDatabase().insert("fotos", null, caixa);

        entrar("marina", "arquivo8").findViewById(R.id.documentosavulsos).performClick();
        RecyclerView lista = abrirSeguinte(DocumentosAvulsos.class).findViewById(R.id.listasrw);
        // Each TextView in the row gives one line: the rg, "Caixa", then an empty third text,
        // hence the doubled newline.
        assertEquals("MLR-0001\nCaixa\n\n", linhas(lista));
        tocar(lista, 0);
        // No fotosdados rows exist for the box, so the count is 0.
        assertEquals("MLR-0001\nFotos: 0", ((TextView) abrirSeguinte(FotosUnRg.class).findViewById(R.id.titulo)).getText().toString());
    }

    @Test
    public void scannedBoxTypeAndPictureAreRecorded() throws Exception {
        entrar("marina", "arquivo8").findViewById(R.id.documentosavulsos).performClick();
        abrirSeguinte(DocumentosAvulsos.class).findViewById(R.id.sacarfotos).performClick();
        assertEquals(Barcode.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // seguir 30 is what the app stores before handing off to the scanner.
        assertEquals(30, prefs().getInt("seguir", 0));

        prefs().edit().putString("qr", "MLR-0001").putBoolean("procesarqr", true).commit();
        // The scan result is left in the prefs, then the screen is built again as if it had
        // resumed after the scanner.
        Robolectric.buildActivity(DocumentosAvulsos.class).setup();
        // slugsarray filling up marks the end of the type lookup, after which the type dialog is
        // shown.
        esperar(() -> !prefs().getString("slugsarray", "").isEmpty());
        clicar(dialogo().getWindow().getDecorView(), "Nota fiscal");
        assertEquals(Camara2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Writes the JPEG where the app expects it and returns its name for the query below.
        String nome = fotografar();
        RecyclerView lista = Robolectric.buildActivity(DocumentosAvulsos.class).setup().get().findViewById(R.id.listasrw);
        assertEquals("MLR-0001\nCaixa\n\n", linhas(lista));
        Cursor c = new SqlFotosDados(app, "fotosdados", null, 1).getReadableDatabase()
                .rawQuery("SELECT rg, slug, slugnome FROM fotosdados WHERE foto = ?", new String[]{nome});
        c.moveToFirst();
        // The fotosdados row ties the photo to the scanned box and to the picked type's slug and
        // name.
        assertEquals("MLR-0001 notafiscal Nota fiscal", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));

        tocar(lista, 0);
        FotosUnRg fotos = abrirSeguinte(FotosUnRg.class);
        // Tapping the row must open the box's photos without starting any other screen.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals("MLR-0001\nFotos: 1", ((TextView) fotos.findViewById(R.id.titulo)).getText().toString());
    }

    @Test
    public void failedTypeLookupFallsBackToVacioAndGoesToTheCamera() {
        entrar("marina", "arquivo8");
        prefs().edit().putString("qr", "MLR-9999").putBoolean("procesarqr", true).commit();
        Robolectric.buildActivity(DocumentosAvulsos.class).setup();
        esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        // MLR-9999 is a box whose type lookup fails; the test waits for the next screen, then
        // checks the error dialog.
        assertEquals("Erro não é possível trazer os tipos de documentos agora.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Even after the error, the type falls back to vacio and the rg is kept, so the camera can
        // still be used.
        assertEquals("vacio", prefs().getString("slug_actual", ""));
        assertEquals("MLR-9999", prefs().getString("rg", ""));
        assertEquals(Camara2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The camera's part: the JPEG at getDir("fotos")/<pref foto>, then camaraprocesar; gives the file name. */
    private String fotografar() throws Exception {
        // The name the app left in pref foto before starting Camara2.
        String nome = prefs().getString("foto", "");
        try (FileOutputStream out = new FileOutputStream(new File(app.getDir("fotos", 0), nome))) {
            // A blank 40x30 JPEG at quality 90 is enough for the record.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        prefs().edit().putBoolean("camaraprocesar", true).commit();
        return nome;
    }

    /** Taps the list's row as a finger would. */
    private void tocar(RecyclerView lista, int linha) {
        // Lays the list out first so the row's view holder exists and has real coordinates.
        linhas(lista);
        View v = lista.findViewHolderForAdapterPosition(linha).itemView;
        long t = SystemClock.uptimeMillis();
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getLeft() + 5, v.getTop() + 5, 0));
        // Down and up 50 ms apart, 5 px inside the row, well under the long-press timeout, so it
        // counts as a plain tap.
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getLeft() + 5, v.getTop() + 5, 0));
    }
}
