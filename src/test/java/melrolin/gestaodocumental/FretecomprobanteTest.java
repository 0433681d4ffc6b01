/*
 * Robolectric tests of the Fretecomprobante screen, which photographs the receipt of one numbered
 * collection and uploads it. The number comes either from the QR scanner or from the dialog where
 * it is typed. fotografar plays the camera's part, and aceitar(null) starts the upload. The
 * outcome is read from the toast and from the "coletas" record on the backend. proxima checks, one
 * by one, the activities the screens start.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FretecomprobanteTest extends ComBackend {

    @Test
    public void scannedFreightReceiptIsUploadedAndRegistered() throws Exception {
        entrar("marina", "arquivo8").findViewById(R.id.fretescomp).performClick();
        abrirSeguinte(Fretecomprobante.class);
        // irqr sends the user to the scanner, and the screen first sets pref "seguir" to 5.
        ShadowDialog.getLatestDialog().findViewById(R.id.irqr).performClick();
        assertEquals(5, prefs().getInt("seguir", 0));
        proxima(Barcode.class);
        // The scanner's answer is written to the prefs by hand: QR "58" plus procesarqr. A fresh
        // Fretecomprobante reads them and starts Camara2, which is the first thing fotografar
        // checks.
        prefs().edit().putString("qr", "58").putBoolean("procesarqr", true).commit();
        Robolectric.buildActivity(Fretecomprobante.class).setup();

        // On success the record's comprovante path must point to a PDF named after the collection
        // number.
        Fretecomprobante frete = fotografar(Fretecomprobante.class);
        frete.aceitar(null);
        esperar(() -> "Carregado com sucesso".equals(ShadowToast.getTextOfLatestToast()));
        String pdf = backend.achar("coletas", "id", "58").getString("comprovante");
        // ISO-8859-1 maps each byte to one character, so the "%PDF" header can be checked on
        // binary content.
        assertTrue(new String(Files.readAllBytes(new File(pdf).toPath()), "ISO-8859-1").startsWith("%PDF"));
        assertEquals("58.pdf", new File(pdf).getName());
        // After a success the screen starts Fretecomprobante again.
        proxima(Fretecomprobante.class);
    }

    @Test
    public void freightQrWithItsPrefixPhotographsThePlainNumber() {
        entrar("marina", "arquivo8").findViewById(R.id.fretescomp).performClick();
        abrirSeguinte(Fretecomprobante.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.irqr).performClick();
        // The QR text carries the "idfrete-" prefix, and only the number after it becomes the
        // photo's file name.
        BarcodeTest.lerCodigo(abrirSeguinte(Barcode.class), "idfrete-58");
        abrirSeguinte(Fretecomprobante.class);
        proxima(Camara2.class);
        assertEquals("58", prefs().getString("foto", ""));
    }

    @Test
    public void failedUploadAsksForThePhotoAgain() throws Exception {
        entrar("marina", "arquivo8").findViewById(R.id.fretescomp).performClick();
        abrirSeguinte(Fretecomprobante.class);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.numeros)).setText("58");
        dialogo.findViewById(R.id.aceptar).performClick();

        Fretecomprobante frete = fotografar(Fretecomprobante.class);
        // the server can't keep the file: a plain file takes its upload folder's place
        new File(pasta.getRoot(), "upload_cargasmoviles_frete").createNewFile();
        frete.aceitar(null);
        esperar(() -> "ERROR ARQUIVO NÃO CARREGADO TIRE A FOTO NOVAMENTE".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the record gets no comprovante, and the local photo "58" is deleted,
        // so it has to be taken again.
        assertFalse(backend.achar("coletas", "id", "58").has("comprovante"));
        assertFalse(new File(frete.getDir("fotos", Context.MODE_PRIVATE), "58").exists());
        proxima(Fretecomprobante.class);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls check successive
     * starts. If nothing was started, i is null and the test fails with a NullPointerException.
     */
    static void proxima(Class<? extends Activity> tela) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(tela.getName(), i.getComponent().getClassName());
    }

    /**
     * The camera's part, once the screen has opened it: the picture (landscape, the phone held
     * upright: EXIF code 6, 90°) saved at getDir("fotos")/<pref foto>, camaraprocesar=true, and
     * the screen that asked for it opened again.
     */
    static <T extends Activity> T fotografar(Class<T> tela) throws Exception {
        proxima(Camara2.class);
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // The file name is whatever the screen stored in pref "foto" before it started the camera.
        File foto = new File(app.getDir("fotos", Context.MODE_PRIVATE), sp.getString("foto", ""));
        // The image is 800x600 landscape, white with a black rectangle and text, so it is not a
        // single plain colour.
        Bitmap imagem = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas tela2 = new Canvas(imagem);
        tela2.drawColor(Color.WHITE);
        Paint tinta = new Paint();
        tinta.setColor(Color.BLACK);
        tela2.drawRect(40, 40, 240, 140, tinta);
        tinta.setTextSize(80);
        tela2.drawText("FRETE", 300, 400, tinta);
        try (FileOutputStream saida = new FileOutputStream(foto)) {
            imagem.compress(Bitmap.CompressFormat.JPEG, 90, saida);
        }
        ExifInterface exif = new ExifInterface(foto.getPath());
        // The orientation tag is added after the JPEG is written. saveAttributes rewrites the file
        // with the tag in place.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // commit writes the prefs before the activity is built, so the new screen reads
        // camaraprocesar as true.
        sp.edit().putBoolean("camaraprocesar", true).commit();
        return Robolectric.buildActivity(tela).setup().get();
    }
}
