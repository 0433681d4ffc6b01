/*
 * Tests the Same screen under Robolectric: log in, pick a document type, set an RG by typing or
 * scanning, search an occurrence, and index it with a photo. Camera and QR scanner starts are only
 * recorded. Their return is played back by writing the values into prefs(), setting the processing
 * flag, and building a fresh Same, and both playbacks keep that order. Native graphics mode makes
 * the saved photo a real JPEG that Same can read and measure.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SameTest extends ComCaixas {

    /** Android creates the manifest's providers (Picasso's gives Picasso its context) when the app starts. */
    @Before
    public void iniciarPicasso() {
        Robolectric.setupContentProvider(PicassoProvider.class, "melrolin.gestaodocumental.com.squareup.picasso");
    }

    /** Logs in, opens Same from Inicio's menu and picks the document type. */
    private Same abrir(String usuario, String senha, String tipo) {
        Inicio inicio = entrar(usuario, senha);
        clicar(inicio.getWindow().getDecorView(), "SAME");
        Same same = abrirSeguinte(Same.class);
        // The type is picked in the dialog Same opens at start, by its visible text. The first
        // test checks that it appears in tipodocumento.
        clicar(dialogo().findViewById(R.id.slugs_mostrar), tipo);
        return same;
    }

    private void digitarRg(Same same, String letras, String numeros) {
        // Letters and digits go into two separate fields: "MLR" and "0001" become the RG MLR-0001
        // that the other tests look up.
        same.findViewById(R.id.meurg).performClick();
        ((EditText) dialogo().findViewById(R.id.texto)).setText(letras);
        ((EditText) dialogo().findViewById(R.id.numeros)).setText(numeros);
        dialogo().findViewById(R.id.aceptar).performClick();
    }

    private String procurar(Same same, String ocorrencia) {
        ((EditText) same.findViewById(R.id.ocorrenciacampo)).setText(ocorrencia);
        same.findViewById(R.id.procurar).performClick();
        // The answer is read only after the loading layout is hidden again. An occurrence that
        // isn't found gives an empty answer, as the search for 48213 shows.
        esperar(() -> same.findViewById(R.id.loadinglayout).getVisibility() == View.GONE);
        return ((TextView) same.findViewById(R.id.respuestaoco)).getText().toString();
    }

    /** Presses a button of the latest AlertDialog (its click arrives through the main looper). */
    private void botao(AlertDialog d, int qual) {
        d.getButton(qual).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses Indexar and confirms: Same finishes and opens the camera. */
    private void indexar(Same same) {
        same.findViewById(R.id.indexar).performClick();
        botao(dialogo(), AlertDialog.BUTTON_POSITIVE);
        // getNextStartedActivity takes the intent off Robolectric's queue, so each indexar sees
        // the camera start from its own press.
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Camara2.class.getName(), camera.getComponent().getClassName());
    }

    /** The camera's return: the JPEG (with its orientation tag) saved as getDir("same")/foto, then Same. */
    private Same fotografar(boolean salva) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The file name is the one stored under "foto" in prefs, so the picture lands where Same
        // looks for it.
        File foto = new File(app.getDir("same", Context.MODE_PRIVATE), prefs().getString("foto", ""));
        // When salva is false no file is written, as if the camera returned without a picture.
        if (salva) {
            // A 300 by 400 bitmap with normal orientation stays upright, so the review should show
            // it at 400 / 300 = 4/3, the ratio the photo test gives conferirFoto.
            Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
            new Canvas(b).drawColor(Color.rgb(200, 180, 120));
            try (FileOutputStream out = new FileOutputStream(foto)) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ExifInterface exif = new ExifInterface(foto.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            exif.saveAttributes();
        }
        // commit writes at once, so the Same built next already sees the flag when it starts.
        prefs().edit().putBoolean("camaraprocesar", true).commit();
        return Robolectric.buildActivity(Same.class).setup().get();
    }

    /** In the photo review, adds the comment and presses Indexar; gives the dialog that follows. */
    private AlertDialog revisar(Same same, String comentario) {
        AlertDialog revisao = dialogo();
        ((EditText) revisao.findViewById(R.id.comentario)).setText(comentario);
        revisao.findViewById(R.id.aceptar).performClick();
        // A failed index shows a toast and no new dialog, so the wait also ends once loading is
        // hidden. In that case the review dialog itself is returned.
        esperar(() -> dialogo() != revisao || same.findViewById(R.id.loadinglayout).getVisibility() == View.GONE);
        return dialogo();
    }

    @Test
    public void scannedRgAndOccurrenceSearch() {
        Same same = abrir("paula", "luzia73", "Exame");
        assertEquals("Exame", ((TextView) same.findViewById(R.id.tipodocumento)).getText().toString());
        same.findViewById(R.id.meurg).performClick();
        dialogo().findViewById(R.id.irqr).performClick();
        assertEquals(Barcode.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // This plays back the scanner's return: the code and the processing flag go into prefs
        // before a new Same is built, and that Same shows CSL-2001 as its RG.
        prefs().edit().putString("qr", "CSL-2001").putBoolean("procesarqr", true).commit();
        same = Robolectric.buildActivity(Same.class).setup().get();
        assertEquals("CSL-2001", ((TextView) same.findViewById(R.id.meurg)).getText().toString());

        same.findViewById(R.id.procurar).performClick();
        // The search field is still empty, so the press gives only this toast.
        assertEquals("Preencher o campo de pesquisa e tentar de novo", ShadowToast.getTextOfLatestToast());
        assertEquals("Exame 77051: Hemograma de Ana Ribeiro, 2026-09-30", procurar(same, "77051"));
        // Once an occurrence is found, Indexar becomes visible.
        assertEquals(View.VISIBLE, same.findViewById(R.id.indexar).getVisibility());
        assertEquals("", procurar(same, "48213"));
    }

    @Test
    public void photoIsIndexedOnceThenRefused() throws Exception {
        Same same = abrir("marina", "arquivo8", "Contrato de guarda");
        // Masking keeps only the input class and drops the flags. For this type the field takes
        // text, such as 2024-118.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) same.findViewById(R.id.ocorrenciacampo)).getInputType() & InputType.TYPE_MASK_CLASS);
        digitarRg(same, "MLR", "0001");
        procurar(same, "2024-118");
        indexar(same);
        same = fotografar(true);
        conferirFoto(dialogo().findViewById(R.id.foto), 4 / 3.0);
        AlertDialog d = revisar(same, "Via original");
        assertEquals("Ocorrência  indexada com sucêsso no sistema", shadowOf(d).getMessage().toString());
        JSONObject r = backend.achar("indexados", "rg", "MLR-0001");
        // The livro column holds the search answer, followed by " <br> Comentário: " and the
        // review comment.
        assertEquals("8 contrato tb_8_contrato Contrato de guarda 2024-118: Padaria Sol Nascente, guarda desde 2024-03-01 <br> Comentário: Via original",
                r.getString("em_id") + " " + r.getString("slug") + " " + r.getString("tabela") + " " + r.getString("livro"));
        // The upload is looked up by its script, the RG, and the stored arquivo name.
        assertTrue(backend.subido("upload_cargasmoviles_cloud.php", "MLR-0001", r.getString("arquivo")).isFile());

        // A second photo of the same occurrence is refused: the review message says NÃO INDEXADA
        // and the table still holds one row.
        botao(d, AlertDialog.BUTTON_POSITIVE);
        same = fotografar(true);
        d = revisar(same, "");
        assertTrue(shadowOf(d).getMessage().toString().contains("NÃO INDEXADA TIRAR FOTO DE NOVO"));
        assertEquals(1, backend.lista("indexados").length());
    }

    @Test
    public void wrongRgManyPhotosAndMissingPicture() throws Exception {
        Same same = abrir("marina", "arquivo8", "Contrato de guarda");
        procurar(same, "2025-007");
        // With no RG set, Indexar only shows a warning toast.
        same.findViewById(R.id.indexar).performClick();
        assertEquals("Não tem um rg certo, por favor escrever o rg", ShadowToast.getTextOfLatestToast());
        digitarRg(same, "MLR", "0001");
        // The loop's 29 presses plus the next one make 30, the count the question names.
        for (int i = 1; i < 30; i++) {
            same.findViewById(R.id.indexar).performClick();
        }
        same.findViewById(R.id.indexar).performClick();
        assertEquals("Você ja indexou 30 fotos neste RG MLR-0001 CONTINUAR INDEXANDO na mesma caixa?.", shadowOf(dialogo()).getMessage().toString());
        // Answering no clears the RG, so it has to be typed again before indexing.
        botao(dialogo(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", ((TextView) same.findViewById(R.id.meurg)).getText().toString());

        digitarRg(same, "MLR", "0001");
        indexar(same);
        // No picture was saved, so building the pdf fails: a toast appears, loading is hidden, and
        // nothing is indexed.
        same = fotografar(false);
        revisar(same, "");
        assertEquals("Error ao criar o pdf", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, same.findViewById(R.id.loadinglayout).getVisibility());
        assertEquals(0, backend.lista("indexados").length());
    }
}
