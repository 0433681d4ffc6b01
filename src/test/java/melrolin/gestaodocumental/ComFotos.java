package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.Intents;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Helpers of the photo screens' tests: the scanner and camera as devices, taps, the local tables, PDF pages. */
public abstract class ComFotos extends ComBackend {

    /**
     * Android creates the providers the manifest declares (Picasso's gives Picasso its context);
     * the user has granted the permissions Inicio asks for.
     */
    @Before
    public void prepararAparelho() {
        Robolectric.setupContentProvider(PicassoProvider.class, "melrolin.gestaodocumental.com.squareup.picasso");
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Barcode is open: the scanner's reading comes back to it as zxing hands it over. */
    protected void escanear(String codigo) {
        Barcode barcode = abrirSeguinte(Barcode.class);
        shadowOf(app()).getNextStartedActivity();
        ShadowActivity.IntentForResult leitor = shadowOf(barcode).getNextStartedActivityForResult();
        shadowOf(barcode).receiveResult(leitor.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, codigo));
    }

    /**
     * Camara2 is open: it saves the JPEG (turned 90: EXIF code 6) as pref foto, flags it and starts
     * FotosUnRg (seguir 3), in a later second than the last photo, as a person would.
     */
    protected FotosUnRg fotografar(int cor) throws Exception {
        assertEquals(Camara2.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        Bitmap foto = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas tela = new Canvas(foto);
        tela.drawColor(cor);
        Paint verde = new Paint();
        verde.setColor(Color.GREEN);
        tela.drawRect(0, 0, 60, 60, verde);
        File arquivo = new File(app().getDir("fotos", 0), prefs().getString("foto", ""));
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            foto.compress(Bitmap.CompressFormat.JPEG, 90, saida);
        }
        ExifInterface exif = new ExifInterface(arquivo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        prefs().edit().putBoolean("camaraprocesar", true).commit();
        String segundo = new Gen().fecha();
        esperar(() -> !segundo.equals(new Gen().fecha()));
        return Robolectric.buildActivity(FotosUnRg.class).setup().get();
    }

    /** The photos as a camera leaves them when it writes no orientation tag. */
    protected void semOrientacao() throws Exception {
        for (File foto : app().getDir("fotos", 0).listFiles()) {
            ExifInterface exif = new ExifInterface(foto.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, null);
            exif.saveAttributes();
        }
    }

    /** Back on Camara2: it clears fotocontinua and returns to FotosUnRg. */
    protected FotosUnRg sairDaCamara() {
        shadowOf(app()).getNextStartedActivity();
        prefs().edit().putBoolean("fotocontinua", false).commit();
        return Robolectric.buildActivity(FotosUnRg.class).setup().get();
    }

    /** Logs in and opens Fotos from Inicio. */
    protected Fotos abrirFotos(String usuario, String senha) {
        entrar(usuario, senha).findViewById(R.id.fotos).performClick();
        return abrirSeguinte(Fotos.class);
    }

    /** From Fotos: scans the box, picks the type (null: none offered) and takes the photos. */
    protected FotosUnRg caixaComFotos(Fotos fotos, String rg, String tipo, int quantas) throws Exception {
        fotos.findViewById(R.id.sacarfotos).performClick();
        escanear(rg);
        abrirSeguinte(Fotos.class);
        esperar(() -> shadowOf(app()).peekNextStartedActivity() != null || dialogo() != null);
        if (tipo != null) {
            tocarBotao(tipo);
        }
        for (int i = 0; i < quantas; i++) {
            fotografar(Color.rgb(128, 32, 32 + 60 * i));
        }
        return sairDaCamara();
    }

    /** Waits for the background work to end in the app starting a screen, and opens it. */
    protected <T extends Activity> T abrirQuandoTerminar(Class<T> tela) {
        esperar(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return abrirSeguinte(tela);
    }

    /** The dialog on screen, or null. */
    protected AlertDialog dialogo() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    protected void tocarBotao(String texto) {
        ArrayList<View> achados = new ArrayList<>();
        dialogo().getWindow().getDecorView().findViewsWithText(achados, texto, View.FIND_VIEWS_WITH_TEXT);
        achados.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void tocarLinha(Activity tela, int posicao) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView lista = tela.findViewById(R.id.recycler_view);
        View linha = lista.getChildAt(posicao);
        float x = linha.getX() + linha.getWidth() / 2f, y = linha.getY() + linha.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** First column of the query on the app's local database (fotos or fotosdados). */
    protected List<String> local(String banco, String sql, String... args) {
        Cursor c = SQLiteDatabase.openDatabase(app().getDatabasePath(banco).getPath(), null, SQLiteDatabase.OPEN_READONLY)
                .rawQuery(sql, args);
        List<String> r = new ArrayList<>();
        while (c.moveToNext()) {
            r.add(c.getString(0));
        }
        c.close();
        return r;
    }

    /** The names of the files the app keeps in getDir("fotos"). */
    protected List<String> arquivosLocais() {
        return Arrays.asList(app().getDir("fotos", 0).list());
    }

    /**
     * Renders the PDF with pdftoppm and checks it has one page per photo, each holding the whole
     * photo: 3:4 with the green corner at the top right when turned as its EXIF says, else 4:3
     * with it at the top left.
     */
    protected void conferirPdf(File pdf, int paginas, boolean virada) throws Exception {
        File pasta = this.pasta.newFolder();
        Process p = new ProcessBuilder("pdftoppm", "-r", "30", "-png", pdf.getAbsolutePath(),
                new File(pasta, "p").getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        File[] pngs = pasta.listFiles();
        assertEquals(paginas, pngs.length);
        for (File png : pngs) {
            BufferedImage pg = ImageIO.read(png);
            int x0 = pg.getWidth(), y0 = pg.getHeight(), x1 = -1, y1 = -1;
            for (int y = 0; y < pg.getHeight(); y++) {
                for (int x = 0; x < pg.getWidth(); x++) {
                    java.awt.Color c = new java.awt.Color(pg.getRGB(x, y));
                    if (c.getRed() + c.getGreen() + c.getBlue() < 600) {
                        x0 = Math.min(x0, x); y0 = Math.min(y0, y); x1 = Math.max(x1, x); y1 = Math.max(y1, y);
                    }
                }
            }
            double proporcao = (y1 - y0 + 1) / (double) (x1 - x0 + 1);
            assertEquals(png.getName(), virada ? 4 / 3.0 : 3 / 4.0, proporcao, 0.05);
            java.awt.Color canto = new java.awt.Color(pg.getRGB(virada ? x1 - 3 : x0 + 3, y0 + 3));
            assertTrue(png.getName() + " " + canto, canto.getGreen() > 150 && canto.getRed() < 100);
        }
    }
}
