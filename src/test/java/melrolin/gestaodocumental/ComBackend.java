package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import standin.Backend;

/**
 * Base of the tests that run the app against the stand-in backend: starts it on a free port,
 * points Gen's addresses at it and keeps uploads in a temporary folder.
 */
public abstract class ComBackend {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    protected Backend backend;

    @Before
    public void iniciarBackend() throws Exception {
        System.setProperty("gestaodocumental.storage", pasta.getRoot().getAbsolutePath());
        backend = Backend.start(0);
        System.setProperty("gestaodocumental.servidor", backend.url());
    }

    private HttpServer mudo;

    /**
     * Points Gen's addresses at a server that takes each request and answers an empty page, as a
     * backend script that prints nothing; screens opened from now on talk to it.
     */
    protected void servidorMudo() throws Exception {
        mudo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mudo.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        mudo.start();
        System.setProperty("gestaodocumental.servidor", "http://127.0.0.1:" + mudo.getAddress().getPort());
    }

    @After
    public void pararBackend() {
        if (mudo != null) {
            mudo.stop(0);
        }
        backend.stop();
        System.clearProperty("gestaodocumental.servidor");
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds (background work and replies included). */
    protected void esperar(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 30000;
        while (!condicao.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > fim) {
                fail("condition not reached in 30 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the Login screen as a user would and opens the Inicio it starts. */
    protected Inicio entrar(String usuario, String senha) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.usuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.senha)).setText(senha);
        login.findViewById(R.id.aceptar).performClick();
        esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return abrirSeguinte(Inicio.class);
    }

    /** Opens the screen that the app started last, as Android would. */
    protected <T extends Activity> T abrirSeguinte(Class<T> esperada) {
        return controladorSeguinte(esperada).get();
    }

    /** Like abrirSeguinte, keeping the controller for tests that pause and resume the screen. */
    protected static <T extends Activity> ActivityController<T> controladorSeguinte(Class<T> esperada) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !esperada.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + esperada.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(esperada, intent).setup();
    }

    /**
     * Waits for the picture Picasso puts in the view (it hands them over in batches, 200 ms apart)
     * and checks it is shown whole and straight: height/width as given (0: any), corners opaque.
     */
    protected void conferirFoto(ImageView vista, double proporcao) {
        esperar(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return vista.getDrawable() != null && vista.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
        Bitmap b = ((BitmapDrawable) vista.getDrawable()).getBitmap();
        if (proporcao > 0) {
            assertEquals(proporcao, b.getHeight() / (double) b.getWidth(), 0.02);
        }
        assertEquals(255, Color.alpha(b.getPixel(0, 0)));
        assertEquals(255, Color.alpha(b.getPixel(b.getWidth() - 1, b.getHeight() - 1)));
    }

    /** The camera of the scanner dialog is open, closes while the screen is paused and opens again when it resumes. */
    protected static BarcodeView cameraPausaComATela(ActivityController<?> tela, Dialog escaner) {
        BarcodeView camera = ((DecoratedBarcodeView) escaner.findViewById(R.id.barcode)).getBarcodeView();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(camera.isCameraClosed());
        tela.pause();
        assertTrue(camera.isCameraClosed());
        tela.resume();
        assertFalse(camera.isCameraClosed());
        return camera;
    }
}
