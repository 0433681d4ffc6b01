/*
 * Robolectric tests that take a picture through the Camara2 screen and check where it ends up: as
 * an activity result for NovaIndex, or as a file named in preferences for Same. Before each test,
 * instalarCamera registers back camera "0" (sensor orientation 90) and encodes a 64x48 bitmap into
 * the static jpeg. The ImagemDoSensor shadow hands that jpeg out as the captured frame. fotografar
 * then walks the capture: preview surface, session, shutter, frame, screen finishing. Both tests
 * check the saved file's EXIF orientation "6", the standard value for a 90° clockwise turn.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;

/**
 * The shadow listed here replaces the native plane setup of every ImageReader image in these
 * tests, so each captured image reads its bytes from jpeg.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Camara2Test.ImagemDoSensor.class)
public class Camara2Test extends ComBackend {

    /** The JPEG the sensor hands over for the next frame queued into an ImageReader's surface. */
    static byte[] jpeg;

    /**
     * The native side of an ImageReader's image: maps the queued frame into the image's one plane,
     * as the device's JNI does for a JPEG (BLOB) buffer.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ImagemDoSensor extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * The image being shadowed, passed as the enclosing instance when its plane is built.
         */
        @RealObject Object imagem;

        /**
         * Ignores the requested plane count, format and usage and always builds one plane, the
         * layout of a JPEG (BLOB) image.
         */
        @Implementation
        protected Object nativeCreatePlanes(int planos, int formato, long uso) throws Exception {
            // SurfacePlane is an inner class of SurfaceImage, so its constructor takes the image
            // as its first argument.
            Class<?> plano = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object lista = Array.newInstance(plano, 1);
            // The two zero ints fill the plane's stride parameters; ByteBuffer.wrap shares the
            // jpeg array rather than copying it, and jpeg is read when the planes are created.
            Array.set(lista, 0, ReflectionHelpers.callConstructor(plano, ClassParameter.from(imagem.getClass(), imagem),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                    ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(jpeg))));
            return lista;
        }
    }

    /**
     * Runs before each test, after ComBackend's own setup, so every screen the test opens finds
     * the camera and Picasso ready.
     */
    @Before
    public void instalarCamera() {
        // Android creates the manifest's providers at start (Picasso's gives Picasso.get() its context); Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
        CameraCharacteristics traseira = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sombra = Shadow.extract(traseira);
        sombra.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // With a back lens, 90 is the rotation the tests expect back as the "orientation" extra
        // and as EXIF orientation 6.
        sombra.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // The map holds the camera HAL's formats: JPEG streams are BLOB (0x21).
        sombra.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(2592, 1944)).addOutputSize(new Size(1920, 1080)).build());
        // The camera must be registered before Camara2 is created, or the screen's camera lookup
        // finds no camera "0".
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", traseira);
        // The frame is 64 px wide, and the Same test reads that width back from the saved file to
        // show the bytes were stored unscaled.
        Bitmap foto = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        foto.compress(Bitmap.CompressFormat.JPEG, 90, saida);
        jpeg = saida.toByteArray();
    }

    /**
     * Plays the device: the preview surface comes up, the user presses the shutter, and the
     * camera queues the JPEG into the surface the still capture targets.
     */
    private void fotografar(Camara2 camara) {
        // The fragment placed in R.id.container must be a Camara2FragmentKotlin, or this cast
        // fails.
        Camara2FragmentKotlin tela = (Camara2FragmentKotlin) camara.getFragmentManager().findFragmentById(R.id.container);
        SurfaceTexture previa = new SurfaceTexture(0);
        tela.getTextureView().setSurfaceTexture(previa);
        // Calls the screen's own listener with a 1920x1080 preview so it opens the camera; the
        // capture session comes up later, so the wait polls for it.
        tela.getTextureView().getSurfaceTextureListener().onSurfaceTextureAvailable(previa, 1920, 1080);
        esperar(() -> tela.getSesion() != null);
        ((ViewGroup) tela.getView()).getChildAt(1).performClick();
        // The flag must already be set right after the click, before any frame arrives.
        assertTrue(tela.getTirando());
        Surface leitor = tela.getImageReader().getSurface();
        // Posting an empty canvas queues one frame into the reader's surface; the shadow turns it
        // into an image holding jpeg.
        leitor.unlockCanvasAndPost(leitor.lockCanvas(null));
        // The screen finishes once it has saved the picture, so this wait covers saving and
        // setting the result.
        esperar(camara::isFinishing);
    }

    @Test
    public void pictureForNovaIndexComesBackAsResult() throws Exception {
        // The null argument stands in for the clicked View the handler would normally get.
        entrar("marina", "arquivo8").novaindex(null);
        NovaIndex nova = abrirSeguinte(NovaIndex.class);
        nova.findViewById(R.id.camera).performClick();
        // The same intent is kept so that the result delivered at the end answers this exact
        // request.
        Intent pedido = shadowOf(nova).getNextStartedActivityForResult().intent;
        Camara2 camara = Robolectric.buildActivity(Camara2.class, pedido).setup().get();
        fotografar(camara);

        Intent resposta = shadowOf(camara).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(camara).getResultCode());
        assertEquals(90, resposta.getIntExtra("orientation", -1));
        // The result names the file only; it lives in NovaIndex's private "fotosindexar"
        // directory.
        File arquivo = new File(nova.getDir("fotosindexar", Context.MODE_PRIVATE), resposta.getStringExtra("arquivo"));
        assertEquals("6", new ExifInterface(arquivo.getAbsolutePath()).getAttribute(ExifInterface.TAG_ORIENTATION));
        // Hands the camera's result code and intent to NovaIndex, whose list then holds exactly
        // one picture.
        shadowOf(nova).receiveResult(pedido, shadowOf(camara).getResultCode(), resposta);
        assertEquals(1, ((RecyclerView) nova.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void pictureForSameComesBackThroughPrefs() throws Exception {
        entrar("marina", "arquivo8").sameabrir(null);
        Same same = abrirSeguinte(Same.class);
        // Fills the document code in its dialog ("MLR" and "0001") before indexing can start.
        same.findViewById(R.id.meurg).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.texto)).setText("MLR");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.numeros)).setText("0001");
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        same.findViewById(R.id.indexar).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work so Camara2 is started and can be opened next.
        shadowOf(Looper.getMainLooper()).idle();
        fotografar(abrirSeguinte(Camara2.class));

        // After the capture the app starts Same again, and the check dialog shows the new picture.
        Same depois = abrirSeguinte(Same.class);
        assertEquals("Verificar Foto e indexar",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titulo)).getText().toString());
        // This path carries the picture's file name in preference "foto", relative to Same's
        // private "same" directory.
        File arquivo = new File(depois.getDir("same", Context.MODE_PRIVATE), prefs().getString("foto", ""));
        assertEquals("6", new ExifInterface(arquivo.getAbsolutePath()).getAttribute(ExifInterface.TAG_ORIENTATION));
        assertEquals(64, BitmapFactory.decodeFile(arquivo.getAbsolutePath()).getWidth());
    }
}
