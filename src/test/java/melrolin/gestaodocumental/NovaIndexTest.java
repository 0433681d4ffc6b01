/*
 * Exercises the indexing screen end to end with real graphics. It covers spinner choices surviving
 * a reopen, RG formatting and QR reading, continuous photos, settings validation, text read from
 * drawn pages, and uploads that land as rows and files in the test backend. Pages are drawn by
 * pagina and written as JPEG with an optional EXIF orientation by devolverFoto, which answers the
 * screen's camera request. subir walks the read-text dialog and then the confirmation dialog,
 * while dialogo, alerta and snackbar fetch what the screen showed. Two upload tests render the
 * produced PDFs with the external pdftoppm tool and check page shape and pixel colours.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NovaIndexTest extends ComBackend {

    @Before
    public void iniciarPicasso() {
        // Android creates the manifest's content providers when the app starts; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Opens the screen from Inicio and waits for its lists (and the loading dialog) to settle. */
    private NovaIndex abrir(Inicio inicio) {
        inicio.findViewById(R.id.novaindex).performClick();
        NovaIndex tela = abrirSeguinte(NovaIndex.class);
        // Only the document and model spinners are awaited; the partner spinner is not checked
        // here.
        esperar(() -> carregado(tela, R.id.spinnerDoc) && carregado(tela, R.id.spinnerMod));
        // Advancing the main looper by a second lets delayed posts run before the loading dialog
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The loading dialog must be gone so later dialog lookups and clicks do not land on it.
        esperar(() -> !tela.getNDialog().isShowing());
        return tela;
    }

    /**
     * Returns false both when no adapter is set and when the adapter is empty; the last test
     * relies on the empty case to see the document spinner cleared.
     */
    private boolean carregado(NovaIndex tela, int id) {
        Spinner s = tela.findViewById(id);
        return s.getAdapter() != null && s.getAdapter().getCount() > 0;
    }

    private void escolher(NovaIndex tela, int id, String item) {
        Spinner s = tela.findViewById(id);
        // Every matching position is selected in turn, so the last match wins; if nothing matches,
        // the selection stays as it was without failing.
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).equals(item)) {
                s.setSelection(i);
            }
        }
        // Spinner delivers its selection callback through a post, so idling the looper makes the
        // screen react before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String escolhido(NovaIndex tela, int id) {
        // String.valueOf turns a null selection into the text "null" instead of throwing, so
        // comparisons simply fail.
        return String.valueOf(((Spinner) tela.findViewById(id)).getSelectedItem());
    }

    /** A printed page: black text lines at the given heights (y, text, y, text...) on a plain background. */
    private Bitmap pagina(int largura, int altura, int fundo, Object... linhas) {
        Bitmap b = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(fundo);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF000000);
        // Text size and left margin scale with width: an 800-pixel page gets text about 36.4
        // pixels high drawn from x about 66.7.
        p.setTextSize(largura / 22f);
        // linhas must alternate an Integer baseline and a String; a wrong type throws
        // ClassCastException and an odd count runs past the array end.
        for (int i = 0; i < linhas.length; i += 2) {
            c.drawText((String) linhas[i + 1], largura / 12f, (Integer) linhas[i], p);
        }
        return b;
    }

    /** The camera as Camara2 returns: the JPEG at getDir(dir)/foto with the EXIF code of the turn (0 or 90), and RESULT_OK. */
    private void devolverFoto(NovaIndex tela, Bitmap imagem, int orientacao) throws Exception {
        // The screen's camera request names the file and private directory through its foto and
        // dir extras, and the fake photo is written exactly there.
        ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
        String nome = pedido.intent.getStringExtra("foto");
        String dir = pedido.intent.getStringExtra("dir");
        File foto = new File(tela.getDir(dir, 0), nome);
        try (FileOutputStream out = new FileOutputStream(foto)) {
            imagem.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientacao >= 0) { // else a camera that writes no tag
            ExifInterface exif = new ExifInterface(foto.getAbsolutePath());
            // Any orientation other than 90, including 0, is written as the normal orientation
            // tag.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + (orientacao == 90 ? ExifInterface.ORIENTATION_ROTATE_90 : ExifInterface.ORIENTATION_NORMAL));
            exif.saveAttributes();
        }
        // The reply echoes the file name, directory and orientation, so a negative value (no tag)
        // still reaches the screen as -1.
        Intent volta = new Intent().putExtra("arquivo", nome).putExtra("orientation", orientacao).putExtra("dir", dir);
        shadowOf(tela).receiveResult(pedido.intent, Activity.RESULT_OK, volta);
        // Idling runs the work that the result handler posts to the main thread before the test
        // inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the camera button once and answers that single request; continuous mode is not
     * involved here.
     */
    private void fotografar(NovaIndex tela, Bitmap imagem, int orientacao) throws Exception {
        tela.findViewById(R.id.camera).performClick();
        devolverFoto(tela, imagem, orientacao);
    }

    /** The latest shown dialog that holds the view with this id, once it shows (after the reading, ...). */
    private Dialog dialogo(int id) {
        esperar(() -> ultimo(id) != null);
        return ultimo(id);
    }

    /**
     * Walks from the newest shown dialog backwards and skips dismissed ones, so an earlier dialog
     * with the same layout is never returned.
     */
    private Dialog ultimo(int id) {
        List<Dialog> d = ShadowDialog.getShownDialogs();
        for (int i = d.size() - 1; i >= 0; i--) {
            if (d.get(i).isShowing() && d.get(i).findViewById(id) != null) {
                return d.get(i);
            }
        }
        return null;
    }

    /** Presses upload, waits for the read text, replaces it when texto is given, accepts it and confirms. */
    private String subir(NovaIndex tela, String texto) {
        tela.findViewById(R.id.subir).performClick();
        // The text dialog appears only once reading the photos has finished, so dialogo waits for
        // it.
        Dialog d = dialogo(R.id.texto);
        String lido = ((EditText) d.findViewById(R.id.texto)).getText().toString();
        if (texto != null) {
            ((EditText) d.findViewById(R.id.texto)).setText(texto);
        }
        d.findViewById(R.id.aceitar).performClick();
        // The second dialog, found by its title view, is the upload confirmation, and its accept
        // button starts the upload.
        dialogo(R.id.title).findViewById(R.id.aceitar).performClick();
        // Returns the text as read, before any replacement, so callers can check the reading even
        // when they typed over it.
        return lido;
    }

    /** The message of Gen.alertar's latest dialog. */
    private String alerta() {
        // Idling first makes an alert posted by the last click exist before the dialogs are
        // scanned.
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> d = ShadowDialog.getShownDialogs();
        // Progress dialogs and dialogs without a message are skipped; the loop has no lower bound,
        // so if none matches the index goes below zero and get throws.
        for (int i = d.size() - 1; ; i--) {
            TextView mensagem = d.get(i).findViewById(android.R.id.message);
            if (!(d.get(i) instanceof ProgressDialog) && mensagem != null && mensagem.length() > 0) {
                return mensagem.getText().toString();
            }
        }
    }

    private String snackbar(NovaIndex tela) {
        ViewGroup conteudo = tela.findViewById(android.R.id.content);
        TextView[] texto = new TextView[1];
        // A Snackbar is added as the last child of the content view; each poll advances the looper
        // 500 ms so its show step runs, and a one-slot array carries the view out of the lambda.
        esperar(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            View barra = conteudo.getChildAt(conteudo.getChildCount() - 1);
            texto[0] = barra.findViewById(com.google.android.material.R.id.snackbar_text);
            return texto[0] != null;
        });
        return texto[0].getText().toString();
    }

    /**
     * Both confirmation switches get the same value; the accept press may be refused, leaving the
     * dialog open, as one test checks.
     */
    private void configurar(NovaIndex tela, String ocr, String subir, String porpdf, boolean confirmar) {
        tela.findViewById(R.id.config).performClick();
        Dialog d = dialogo(R.id.fotosporpdfet);
        ((EditText) d.findViewById(R.id.ocr)).setText(ocr);
        ((EditText) d.findViewById(R.id.subir)).setText(subir);
        ((EditText) d.findViewById(R.id.fotosporpdfet)).setText(porpdf);
        ((android.widget.CompoundButton) d.findViewById(R.id.confirmarsubida)).setChecked(confirmar);
        ((android.widget.CompoundButton) d.findViewById(R.id.confirmartexto)).setChecked(confirmar);
        d.findViewById(R.id.aceitar).performClick();
    }

    private int fotos(NovaIndex tela) {
        // Counts the image files still waiting in the screen's photo directory; the upload tests
        // wait for zero as the sign the batch was sent and its files removed.
        return tela.getDir("fotosindexar", 0).list().length;
    }

    @Test
    public void escolhasVoltamNaProximaAbertura() {
        NovaIndex tela = abrir(entrar("marina", "arquivo8"));
        escolher(tela, R.id.spinnerPart, "Transportadora Rio Claro");
        // Choosing a partner resets the document spinner to a default, so the test waits for that
        // before choosing, or its own choice would be overwritten.
        esperar(() -> escolhido(tela, R.id.spinnerDoc).equals("Conhecimento de transporte"));
        escolher(tela, R.id.spinnerDoc, "Comprovante de entrega");
        escolher(tela, R.id.spinnerMod, "Contrato");
        tela.onBackPressed();
        NovaIndex outra = abrir(abrirSeguinte(Inicio.class));
        // The document spinner is refilled after the stored partner is restored, so it is awaited
        // again before reading.
        esperar(() -> escolhido(outra, R.id.spinnerDoc).equals("Comprovante de entrega"));
        assertEquals("Transportadora Rio Claro", escolhido(outra, R.id.spinnerPart));
        assertEquals("Contrato", escolhido(outra, R.id.spinnerMod));
    }

    @Test
    public void rgSeFormataOuVemDoQr() {
        NovaIndex tela = abrir(entrar("marina", "arquivo8"));
        EditText rg = tela.findViewById(R.id.rg);
        // Each long press toggles the RG mode: the first switches to the old type, which keeps
        // free text as typed.
        rg.performLongClick();
        assertEquals("Texto tipo RG Antigo ativado", snackbar(tela));
        // Typing one character at a time lets the formatter see each keystroke as a user would
        // type it.
        for (char c : "ab1".toCharArray()) {
            rg.append("" + c);
        }
        assertEquals("ab1", rg.getText().toString());
        rg.performLongClick();
        assertEquals("Texto tipo RG novo ativado", snackbar(tela));
        rg.setText("");
        for (char c : "mlr0001".toCharArray()) {
            rg.append("" + c);
        }
        // In the new mode "mlr0001" becomes upper case with a dash after the letters, giving
        // "MLR-0001", and the value is also stored under rg_s.
        assertEquals("MLR-0001", rg.getText().toString());
        assertEquals("MLR-0001", prefs().getString("rg_s", ""));

        tela.findViewById(R.id.qr).performClick();
        Dialog d = dialogo(R.id.barcode);
        DecoratedBarcodeView leitor = d.findViewById(R.id.barcode);
        List<String> lanterna = new ArrayList<>();
        leitor.setTorchListener(new DecoratedBarcodeView.TorchListener() {
            public void onTorchOn() {
                lanterna.add("ligada");
            }

            public void onTorchOff() {
                lanterna.add("desligada");
            }
        });
        d.findViewById(R.id.flash).performClick();
        d.findViewById(R.id.flash).performClick();
        // Two presses on the flash button switch the torch on and then off, in that order.
        assertEquals(Arrays.asList("ligada", "desligada"), lanterna);
        // The decode handler is private, so reflection fetches it and a decode-succeeded message
        // is posted to it, simulating a QR read without camera frames.
        Handler leitura = ReflectionHelpers.getField(leitor.getBarcodeView(), "resultHandler");
        leitura.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result("MLR-0002", null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        assertEquals("Texto lido MLR-0002", snackbar(tela));
        // A successful read closes the scanner dialog and fills the RG field with the read text.
        assertFalse(d.isShowing());
        assertEquals("MLR-0002", rg.getText().toString());
        assertEquals("MLR-0002", prefs().getString("rg_s", ""));
    }

    @Test
    public void fotosContinuasSaoListadasAbertasEApagadas() throws Exception {
        NovaIndex tela = abrir(entrar("marina", "arquivo8"));
        // Long press turns on continuous mode, in which each returned photo makes the screen
        // request the next one without another button press.
        tela.findViewById(R.id.camera).performLongClick();
        assertEquals("Foto continua ativada", snackbar(tela));
        tela.findViewById(R.id.camera).performClick();
        devolverFoto(tela, pagina(800, 600, 0xFFFFFFFF, 300, "PAGINA 1"), 90);
        devolverFoto(tela, pagina(800, 600, 0xFFFFFFFF, 300, "PAGINA 2"), 90);
        // The third request is cancelled, which ends the series with a message and keeps the two
        // photos already taken.
        ShadowActivity.IntentForResult terceira = shadowOf(tela).getNextStartedActivityForResult();
        shadowOf(tela).receiveResult(terceira.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("A foto ultima foto foi cancelada", snackbar(tela));
        RecyclerView lista = tela.findViewById(R.id.recycler);
        assertEquals(2, lista.getAdapter().getItemCount());
        conferirFoto(lista.getChildAt(0).findViewById(R.id.image), 0);

        lista.getChildAt(0).findViewById(R.id.image).performClick();
        conferirFoto(dialogo(R.id.aceptar).findViewById(R.id.foto), 800 / 600.0);
        // Accepting in the photo dialog deletes that photo from both the list and the photo
        // directory.
        dialogo(R.id.aceptar).findViewById(R.id.aceptar).performClick();
        assertEquals(1, lista.getAdapter().getItemCount());
        assertEquals(1, fotos(tela));
    }

    @Test
    public void configuracoesSaoSalvasOuONaoNumeroRecusado() {
        NovaIndex tela = abrir(entrar("marina", "arquivo8"));
        // The OCR value has 11 digits, beyond the int range the setting is stored in, and it is
        // refused with the non-numeric message while nothing is saved.
        configurar(tela, "99999999999", "3", "1", false);
        assertEquals("O campo não é numérico, escolha só numeros", snackbar(tela));
        assertFalse(prefs().contains("num_ocr"));
        // After the refusal the same settings dialog is still showing with the other fields as
        // typed, so only the OCR field needs correcting.
        Dialog d = dialogo(R.id.fotosporpdfet);
        ((EditText) d.findViewById(R.id.ocr)).setText("2");
        d.findViewById(R.id.aceitar).performClick();
        assertEquals("As configurações foram salvas", snackbar(tela));
        assertFalse(d.isShowing());
        // The values from the first attempt that stayed in the dialog are all saved by the second
        // accept.
        assertEquals(2, prefs().getInt("num_ocr", 0));
        assertEquals(3, prefs().getInt("num_subir", 0));
        assertEquals(1, prefs().getInt("fotosporpdf", 0));
        assertFalse(prefs().getBoolean("confirmarsubir", true));
        assertFalse(prefs().getBoolean("confirmartexto", true));
    }

    @Test
    public void textoLidoDaFotoChegaAoIndexarlinha() throws Exception {
        NovaIndex tela = abrir(entrar("marina", "arquivo8"));
        ((EditText) tela.findViewById(R.id.rg)).setText("MLR-0001");
        // A white landscape page with two text lines and the normal orientation tag.
        fotografar(tela, pagina(1000, 700, 0xFFFFFFFF, 200, "NOTA FISCAL 4471", 320, "ARQUIVO MELROLIN"), 0);
        String lido = subir(tela, null);
        assertTrue(lido, lido.contains("NOTA FISCAL 4471") && lido.contains("ARQUIVO MELROLIN"));
        // An empty photo directory shows the upload finished and its images were removed.
        esperar(() -> fotos(tela) == 0);
        assertEquals("Indexado com sucesso", snackbar(tela));
        JSONArray linhas = backend.lista("indexacoes");
        // The newest backend row is the one this upload created.
        JSONObject linha = linhas.getJSONObject(linhas.length() - 1);
        assertEquals(lido, linha.getString("info"));
        assertEquals("contrato", linha.getString("slug"));
        assertEquals("8", linha.getString("em_id"));
        assertEquals("MLR-0001", linha.getString("rg"));
        // The uploaded file is kept under the temporary folder and named by the row's arquivo
        // field.
        assertTrue(new File(pasta.getRoot(), linha.getString("arquivo")).isFile());
    }

    @Test
    public void contratoLeONumeroDaFaixaDoMeio() throws Exception {
        NovaIndex tela = abrir(entrar("marina", "arquivo8"));
        escolher(tela, R.id.spinnerMod, "Contrato");
        // Three contract lines sit near the top, middle and bottom of a 1200-pixel page; only the
        // number on the middle line (baseline 620) is expected.
        fotografar(tela, pagina(1600, 1200, 0xFFFFFFFF, 150, "CONTRATO N 11111", 620, "CONTRATO N 48213",
                1100, "CONTRATO N 99999"), 0);
        assertEquals("48213", subir(tela, null));
    }

    @Test
    public void prontuarioLeDataPacienteENumeroSemQuebrarComDataCurta() throws Exception {
        NovaIndex tela = abrir(entrar("marina", "arquivo8"));
        escolher(tela, R.id.spinnerMod, "Prontuario hospitalar");
        // The second, short date is padded with spaces, and a second record number sits low on the
        // page, outside the area that is read.
        fotografar(tela, pagina(1200, 1600, 0xFFFFFFFF, 120, "DATA: 05/03/2024", 220, "Paciente: MARIA SILVA",
                320, "Prontuario: 48213", 650, "                DATA: 7/5", 1400, "Prontuario: 99999"), 0);
        String lido = subir(tela, null);
        // The short date must not break the reading; the test pins the exact text it produces for
        // it.
        assertTrue(lido, lido.contains("Data: 05/03/2024\n") && lido.contains("Data: 75//75\n"));
        assertTrue(lido, lido.contains("Paciente: MARIA SILVA") && lido.contains("Prontuário: 48213"));
        assertFalse(lido, lido.contains("99999"));
    }

    @Test
    public void fotosSobemEmLotesDeUmPdfCheio() throws Exception {
        NovaIndex tela = abrir(entrar("marina", "arquivo8"));
        ((EditText) tela.findViewById(R.id.rg)).setText("MLR-0001");
        // One photo per PDF and both confirmations off, so pressing upload sends at once, with no
        // dialogs to answer.
        configurar(tela, "0", "0", "1", false);
        // Grey landscape pages, 1414 by 1000, tagged as turned 90 degrees.
        fotografar(tela, pagina(1414, 1000, 0xFFC0C0C0, 500, "LOTE UM"), 90);
        fotografar(tela, pagina(1414, 1000, 0xFFC0C0C0, 500, "LOTE DOIS"), 90);
        tela.findViewById(R.id.subir).performClick();
        JSONArray linhas = backend.lista("indexacoes");
        int antes = linhas.length();
        // One photo per PDF yields two backend rows for the two photos.
        esperar(() -> linhas.length() == antes + 2 && fotos(tela) == 0);
        String textos = linhas.getJSONObject(antes).getString("info") + linhas.getJSONObject(antes + 1).getString("info");
        assertTrue(textos, textos.contains("LOTE UM") && textos.contains("LOTE DOIS"));
        for (int i = 0; i < 2; i++) {
            File pdf = new File(pasta.getRoot(), linhas.getJSONObject(antes + i).getString("arquivo"));
            File png = new File(pasta.getRoot(), "pagina" + i);
            // pdftoppm must be on the path; it renders the single page at 36 dpi to one PNG named
            // by the prefix plus .png.
            assertEquals(0, new ProcessBuilder("pdftoppm", "-r", "36", "-png", "-singlefile", pdf.getPath(),
                    png.getPath()).inheritIO().start().waitFor());
            BufferedImage pagina = ImageIO.read(new File(png.getPath() + ".png"));
            // A portrait page shows the 90-degree turn was applied to the landscape photo.
            assertTrue(pagina.getHeight() > pagina.getWidth());
            int[][] cantos = {{3, 3}, {pagina.getWidth() - 4, 3}, {3, pagina.getHeight() - 4},
                    {pagina.getWidth() - 4, pagina.getHeight() - 4}};
            for (int[] p : cantos) {
                // The blue channel at points 3 to 4 pixels in from each corner must be grey 0xC0
                // within 12, so the photo fills the page edge to edge.
                assertEquals(0xC0, pagina.getRGB(p[0], p[1]) & 0xFF, 12);
            }
        }
    }

    @Test
    public void fotosNormalESemOrientacaoSobemSemGiro() throws Exception {
        NovaIndex tela = abrir(entrar("marina", "arquivo8"));
        ((EditText) tela.findViewById(R.id.rg)).setText("MLR-0001");
        // Two photos per PDF, so both photos go into one file and one row.
        configurar(tela, "0", "0", "2", false);
        Bitmap folha = pagina(1414, 1000, 0xFFC0C0C0, 500, "FOLHA");
        // A default Paint draws the black square in the top-left corner, which marks the page's
        // orientation.
        new Canvas(folha).drawRect(0, 0, 200, 200, new Paint());
        // Orientation -1 writes no EXIF tag and 0 writes the normal tag; both must upload
        // unturned.
        fotografar(tela, folha, -1);
        fotografar(tela, folha, 0);
        tela.findViewById(R.id.subir).performClick();
        JSONArray linhas = backend.lista("indexacoes");
        int antes = linhas.length();
        esperar(() -> linhas.length() == antes + 1 && fotos(tela) == 0);
        File pdf = new File(pasta.getRoot(), linhas.getJSONObject(antes).getString("arquivo"));
        // Without -singlefile, pdftoppm writes one PNG per page named prefix-1.png, prefix-2.png,
        // with the PDF path as prefix.
        assertEquals(0, new ProcessBuilder("pdftoppm", "-r", "36", "-png", pdf.getPath(), pdf.getPath()).inheritIO().start().waitFor());
        for (int i = 1; i <= 2; i++) {
            BufferedImage pagina = ImageIO.read(new File(pdf.getPath() + "-" + i + ".png"));
            assertTrue(pagina.getWidth() > pagina.getHeight());
            // A point 1/20 in from the top left lies inside the square, which covers 200/1414,
            // about 14%, of the width, so it must stay black unless the page was turned.
            assertEquals(0, pagina.getRGB(pagina.getWidth() / 20, pagina.getHeight() / 20) & 0xFF, 12);
            assertEquals(0xC0, pagina.getRGB(pagina.getWidth() - 4, pagina.getHeight() - 4) & 0xFF, 12);
        }
    }

    @Test
    public void subidaSemFotoRgOuTipoMostraAMensagem() throws Exception {
        NovaIndex tela = abrir(entrar("marina", "arquivo8"));
        tela.findViewById(R.id.subir).performClick();
        tela.findViewById(R.id.textoindexar).performLongClick();
        Dialog texto = dialogo(R.id.texto);
        texto.findViewById(R.id.aceitar).performClick();
        // Accepting an empty text is refused with an alert, and the text dialog stays open for the
        // retry below.
        assertEquals("Campo de indexação vazio", alerta());
        ((EditText) texto.findViewById(R.id.texto)).setText("Caixa 12");
        texto.findViewById(R.id.aceitar).performClick();
        assertEquals("Caixa 12", ((EditText) tela.findViewById(R.id.textoindexar)).getText().toString());
        dialogo(R.id.title).findViewById(R.id.aceitar).performClick();
        // Text and confirmation pass, but with no photo taken the upload stops with this message.
        assertEquals("Não existem fotos para carregar", alerta());

        fotografar(tela, pagina(800, 600, 0xFFFFFFFF), 0);
        subir(tela, "Caixa 12");
        // With a photo but an empty RG, the upload stops at the RG check.
        assertEquals("Por favor preencher o campo RG para subir os arquivos", alerta());

        ((EditText) tela.findViewById(R.id.rg)).setText("MLR-0001");
        escolher(tela, R.id.spinnerPart, "Cartorio Vale Verde");
        // This partner leaves the document spinner empty, which is awaited so the next upload
        // meets the missing-document check.
        esperar(() -> !carregado(tela, R.id.spinnerDoc));
        subir(tela, "Caixa 12");
        assertEquals("Por favor escolher um documento da empresa", alerta());
        assertEquals(1, backend.lista("indexacoes").length()); // only the data file's line
    }
}
