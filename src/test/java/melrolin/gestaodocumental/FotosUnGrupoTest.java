/*
 * Robolectric tests of the direct indexing flow (FotosUnGrupo) against the backend double from
 * ComBackend. The helpers at the end play the user, who taps texts in dialogs and rows in the
 * RecyclerView. They also play the scanner, whose read goes to Barcode as an activity result, and
 * the camera, which writes a JPEG under the name in pref "foto", sets "camaraprocesar" and builds
 * a new FotosUnGrupo. The tests share state only through the SharedPreferences, the app's private
 * "fotos" directory and the backend's lists. A typical run is abrir, sacarfotos, box or no box,
 * scan, type, fields, fotografar, voltarDaCamara. It ends with checks on list texts, titles,
 * indexed records and whether the photo files were deleted or kept.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.Intents;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotosUnGrupoTest extends ComBackend {
    /** Android creates the manifest's providers (Picasso's among them) when the app starts. */
    @Before
    public void iniciarPicasso() {
        // setupContentProvider creates the provider and attaches it under this authority, as the
        // device would when the app starts.
        Robolectric.setupContentProvider(PicassoProvider.class, "melrolin.gestaodocumental.com.squareup.picasso");
    }

    @Test
    public void fotoDaCaixaFicaListadaComOIndiceECameraSegueSozinha() throws Exception {
        tirarFoto(abrir(), "Nota fiscal", "123");
        // continuous mode: back from the camera only the camera opens again, not the scanner too
        assertEquals(Camara2.class.getName(), seguinte().getComponent().getClassName());
        assertNull(seguinte());
        FotosUnGrupo tela = voltarDaCamara();
        // textos puts a space after every text, so the result is trimmed before comparing.
        assertEquals("MLR-0001", textos(tela.findViewById(R.id.recycler_view)).trim());
        tocarLinha(tela, 0);
        tela = abrirSeguinte(FotosUnGrupo.class);
        // The box's own screen lists each photo as "Foto n" followed by its answers, each written
        // as "label:value. ".
        assertTrue(textos(tela.findViewById(R.id.recycler_view)).contains("Foto 1 \nNumero da nota:123. Via:Original. "));
        assertEquals("MLR-0001\nFotos: 1", ((TextView) tela.findViewById(R.id.titulo)).getText().toString());
    }

    @Test
    public void campoVazioNaoAvanca() {
        abrir().findViewById(R.id.sacarfotos).performClick();
        // The negative button skips the scanner (no escanear follows), so the photo is indexed
        // without a box.
        escolher(AlertDialog.BUTTON_NEGATIVE);
        tocar("Nota fiscal");
        tocar("Aceitar");
        // An empty text field shows a toast and a prompt in the same dialog, and starts no
        // activity.
        assertEquals("Campo Numero da nota vazio", ShadowToast.getTextOfLatestToast());
        assertEquals("Escreva : Numero da nota", ((TextView) aberto().findViewById(R.id.mensaje)).getText().toString());
        assertNull(seguinte());
    }

    @Test
    public void camposComProcuraNumeroLidoDataEEscolha() throws Exception {
        abrir().findViewById(R.id.sacarfotos).performClick();
        escolher(AlertDialog.BUTTON_POSITIVE);
        escanear("MLR-0001");
        tocar("Processo de cliente");
        ((EditText) aberto().findViewById(R.id.database)).setText("farmacia");
        tocar("DataBase");
        // A search with no match only shows a toast; a second search with "sao" must list several
        // places, since one name is awaited and a different one is tapped.
        esperar(() -> "Sem resposta na procura".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) aberto().findViewById(R.id.database)).setText("sao");
        tocar("DataBase");
        esperar(() -> achar(dialogo(), "Posto Sao Cristovao") != null);
        tocar("Padaria Sao Jorge");
        tocar("Aceitar");
        // A long click on the number field starts the scanner, and the read fills that field,
        // whose input type is phone.
        campo().performLongClick();
        escanear("4471");
        assertEquals("4471", campo().getText().toString());
        assertEquals(InputType.TYPE_CLASS_PHONE, campo().getInputType());
        tocar("Aceitar");
        // the read filled its own field only
        assertEquals("", campo().getText().toString());
        campo().performClick();
        DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 is March and the field must read 05/03/2024.
        data.updateDate(2024, 2, 5);
        data.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The date listener's text update is posted, so the looper is run before the field is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05/03/2024", campo().getText().toString());
        tocar("Aceitar");
        tocar("Ativo");
        fotografar();
        FotosUnGrupo tela = voltarDaCamara();
        // the read for the field did not become a box
        assertEquals("MLR-0001", textos(tela.findViewById(R.id.recycler_view)).trim());
        tocarLinha(tela, 0);
        tela = abrirSeguinte(FotosUnGrupo.class);
        // The record's text has one "label:value. " per field, in the order they were asked; the
        // chosen client is followed by a newline.
        assertTrue(textos(tela.findViewById(R.id.recycler_view)).contains("Cliente:Padaria Sao Jorge\n. "
                + "Numero do processo:4471. Data de abertura:05/03/2024. Situacao:Ativo. "));
    }

    @Test
    public void fotoVistaTrocadaApagadaECaixaVaziaApagada() throws Exception {
        tirarFoto(abrir(), "Nota fiscal", "123");
        FotosUnGrupo tela = abrirCaixa();
        tocarLinha(tela, 0);
        assertEquals("da caixa MLR-0001", ((TextView) aberto().findViewById(R.id.titulo)).getText().toString());
        conferirFoto(aberto().findViewById(R.id.foto), 60 / 80.0); // the 60x80 photo of code 6 turned
        // The directory holds only this photo, so its first entry is the photo's file name.
        String nome = tela.getDir("fotos", Context.MODE_PRIVATE).list()[0];
        tocar("Trocar Foto!");
        tocar("Aceitar, quero trocar");
        // Choosing to replace stores the old name in pref "foto", so fotografar writes the new
        // image over the same file.
        assertEquals(nome, prefs().getString("foto", ""));
        tela = fotografar();
        // The count stays at 1 because the photo was replaced, not added.
        assertEquals("MLR-0001\nFotos: 1", ((TextView) tela.findViewById(R.id.titulo)).getText().toString());
        tocarLinha(tela, 0);
        tocar("Apagar foto");
        tocar("Aceitar, Eu quero apagar");
        tela = abrirSeguinte(FotosUnGrupo.class);
        // Deleting from the photo dialog removes the file and sets the box count to 0.
        assertFalse(new File(tela.getDir("fotos", Context.MODE_PRIVATE), nome).exists());
        assertEquals("MLR-0001\nFotos: 0", ((TextView) tela.findViewById(R.id.titulo)).getText().toString());
        // a PDF of the empty box: nothing to send, back to the box
        tela.findViewById(R.id.subircaja).performClick();
        tocar("Um PDF com todas as fotos");
        abrirSeguinte(CriarUmPdfGrupos.class);
        // A PDF of a box with no files only shows this toast and returns to the box.
        assertEquals("Sem arquivos no rg 1", ShadowToast.getTextOfLatestToast());
        tela = abrirSeguinte(FotosUnGrupo.class);
        // apagarcaja removes the now empty box, leaving the list with no rows.
        tela.findViewById(R.id.apagarcaja).performClick();
        tela = abrirSeguinte(FotosUnGrupo.class);
        assertEquals("", textos(tela.findViewById(R.id.recycler_view)).trim());
    }

    @Test
    public void subirFotoAFoto() throws Exception {
        tirarFoto(abrir(), "Nota fiscal", "123");
        // A second shot in continuous mode keeps the same box and answers, so two records must
        // come back.
        fotografar();
        FotosUnGrupo tela = abrirCaixa();
        tela.findViewById(R.id.subircaja).performClick();
        tocar("Subir foto a foto");
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        JSONArray indexados = backend.lista("indexados");
        assertEquals(2, indexados.length());
        for (int i = 0; i < 2; i++) {
            JSONObject r = indexados.getJSONObject(i);
            assertEquals("MLR-0001", r.getString("rg"));
            assertEquals("notafiscal", r.getString("slug"));
            assertEquals("8", r.getString("em_id"));
            // Records made photo by photo write their answers without the colon, unlike the PDF
            // records checked later.
            assertTrue(r.getString("livro").startsWith("Numero da nota123. ViaOriginal."));
            assertTrue(backend.acharArquivo(r.getString("arquivo")).length() > 0);
        }
        // Every photo file is deleted once all of them are uploaded.
        assertEquals(0, tela.getDir("fotos", Context.MODE_PRIVATE).list().length);
        // The positive button closes the success dialog, which shows the toast and returns to an
        // empty list.
        escolher(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Arquivos carregados com sucesso", ShadowToast.getTextOfLatestToast());
        tela = abrirSeguinte(FotosUnGrupo.class);
        assertEquals("", textos(tela.findViewById(R.id.recycler_view)).trim());
    }

    @Test
    public void subidaQueFalhaGuardaAsFotos() throws Exception {
        tirarFoto(abrir(), "Nota fiscal", "123");
        // the server cannot keep the upload
        assertTrue(new File(pasta.getRoot(), "upload_cargasmoviles_cloud").createNewFile());
        abrirCaixa().findViewById(R.id.subircaja).performClick();
        tocar("Subir foto a foto");
        // After the failure a screen is started; the box and its photo are still there and nothing
        // was indexed.
        esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        FotosUnGrupo tela = abrirSeguinte(FotosUnGrupo.class);
        assertEquals("MLR-0001", textos(tela.findViewById(R.id.recycler_view)).trim());
        assertEquals(0, backend.lista("indexados").length());
        // the upload is kept, but the registration answers with an empty page
        assertTrue(new File(pasta.getRoot(), "upload_cargasmoviles_cloud").delete());
        backend.acao("acoes_operacoes.php", "idexar_direto", (form, dados) -> "");
        tela = abrirCaixa();
        tela.findViewById(R.id.subircaja).performClick();
        tocar("Subir foto a foto");
        esperar(() -> "Falha ao transferir alguns arquivos. Por favor tente novamente.".equals(ShadowToast.getTextOfLatestToast()));
        tela = abrirSeguinte(FotosUnGrupo.class);
        assertEquals("MLR-0001", textos(tela.findViewById(R.id.recycler_view)).trim());
        // A failed registration keeps the JPEG on disk.
        assertTrue(Arrays.stream(tela.getDir("fotos", Context.MODE_PRIVATE).list()).anyMatch(n -> n.endsWith(".jpg")));
        // a photo whose file is gone can't be sent: the same failure, and its box stays
        for (File f : tela.getDir("fotos", Context.MODE_PRIVATE).listFiles()) assertTrue(f.delete());
        // The earlier failure toast has the same text, so the toasts are cleared so the wait waits
        // for a new one.
        ShadowToast.reset();
        abrirCaixa().findViewById(R.id.subircaja).performClick();
        tocar("Subir foto a foto");
        esperar(() -> "Falha ao transferir alguns arquivos. Por favor tente novamente.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("MLR-0001", textos(abrirSeguinte(FotosUnGrupo.class).findViewById(R.id.recycler_view)).trim());
    }

    @Test
    public void subslugMarcadoSobeComOTipo() throws Exception {
        tirarFoto(abrir(), "Nota fiscal", "123");
        // GruposIndexarNoUsado marks the typed answer in the slug ("notafiscal(.)456"); the camera answers here
        voltarDaCamara();
        // GruposIndexarNoUsado is built directly; its sacarfotos begins the second, typed photo of
        // the same box.
        Robolectric.buildActivity(GruposIndexarNoUsado.class).setup().get().findViewById(R.id.sacarfotos).performClick();
        escolher(AlertDialog.BUTTON_NEGATIVE);
        tocar("Nota fiscal");
        campo().setText("456");
        tocar("Aceitar");
        tocar("Original");
        fotografar();
        abrirCaixa().findViewById(R.id.subircaja).performClick();
        tocar("Subir foto a foto");
        esperar(() -> backend.lista("indexados").length() == 2);
        JSONArray indexados = backend.lista("indexados");
        // Both uploaded records carry the plain slug, so the mark in the second photo's slug
        // doesn't reach the server.
        assertEquals("notafiscal notafiscal", indexados.getJSONObject(0).getString("slug") + " " + indexados.getJSONObject(1).getString("slug"));
    }

    @Test
    public void outraCaixaDepoisDeIndexarNaMesmaCaixa() throws Exception {
        tirarFoto(abrir(), "Nota fiscal", "123");
        FotosUnGrupo tela = abrirCaixa();
        tela.findViewById(R.id.sacarfotos).performClick();
        escolher(AlertDialog.BUTTON_NEGATIVE);
        tocar("Contrato de guarda");
        campo().setText("C-77");
        tocar("Aceitar");
        fotografar();
        // Back from the box screen leads to the list of boxes.
        voltarDaCamara().onBackPressed();
        // a box read next is a box of its own
        FotosUnGrupo lista = abrirSeguinte(FotosUnGrupo.class);
        lista.findViewById(R.id.sacarfotos).performClick();
        escolher(AlertDialog.BUTTON_POSITIVE);
        escanear("MLR-0002");
        tocar("Nota fiscal");
        campo().setText("456");
        tocar("Aceitar");
        tocar("Original");
        fotografar();
        lista = voltarDaCamara();
        // The spaces and newlines that textos adds are collapsed into single spaces to compare the
        // two box codes.
        assertEquals("MLR-0001 MLR-0002", textos(lista.findViewById(R.id.recycler_view)).trim().replaceAll("\\s+", " "));
        // the same box once more, then another box of the list opened
        tocarLinha(lista, 0);
        abrirSeguinte(FotosUnGrupo.class).findViewById(R.id.sacarfotos).performClick();
        escolher(AlertDialog.BUTTON_NEGATIVE);
        tocar("Contrato de guarda");
        campo().setText("C-78");
        tocar("Aceitar");
        fotografar();
        voltarDaCamara().onBackPressed();
        // Row 1 is MLR-0002, which still counts 1 photo, so the "C-78" photo went into MLR-0001
        // and not into the box read last.
        tocarLinha(abrirSeguinte(FotosUnGrupo.class), 1);
        assertEquals("MLR-0002\nFotos: 1", ((TextView) abrirSeguinte(FotosUnGrupo.class).findViewById(R.id.titulo)).getText().toString());
    }

    @Test
    public void umPdfParaACaixa() throws Exception {
        tirarFoto(abrir(), "Nota fiscal", "123");
        fotografar();
        abrirCaixa().findViewById(R.id.subircaja).performClick();
        tocar("Um PDF com todas as fotos");
        abrirSeguinte(CriarUmPdfGrupos.class);
        // Building the PDF ends by starting another screen, so that start is awaited before
        // reading the results.
        esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Inicio inicio = abrirSeguinte(Inicio.class);
        assertEquals("PDF carregado com succeso no sistema da melrolin", ShadowToast.getTextOfLatestToast());
        JSONArray indexados = backend.lista("indexados");
        // Both photos of the box go into a single record, and its answers are written
        // "label:value. ".
        assertEquals(1, indexados.length());
        JSONObject r = indexados.getJSONObject(0);
        assertEquals("MLR-0001", r.getString("rg"));
        assertEquals("notafiscal", r.getString("slug"));
        assertTrue(r.getString("livro").startsWith("Numero da nota:123. Via:Original."));
        assertTrue(backend.acharArquivo(r.getString("arquivo")).length() > 0);
        // The photo files are deleted after a successful PDF upload.
        assertEquals(0, inicio.getDir("fotos", Context.MODE_PRIVATE).list().length);
    }

    @Test
    public void umPdfQueFalhaVoltaEGuardaAsFotos() throws Exception {
        tirarFoto(abrir(), "Nota fiscal", "123");
        // the upload is kept, but the registration answers with an empty page
        backend.acao("acoes_operacoes.php", "idexar_direto", (form, dados) -> "");
        abrirCaixa().findViewById(R.id.subircaja).performClick();
        tocar("Um PDF com todas as fotos");
        abrirSeguinte(CriarUmPdfGrupos.class);
        esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // When registration fails, the PDF path shows the failure toast, starts Inicio and keeps
        // the single JPEG.
        assertEquals("Falha ao transferir alguns arquivos. Por favor tente novamente.", ShadowToast.getTextOfLatestToast());
        Inicio inicio = abrirSeguinte(Inicio.class);
        String[] arquivos = inicio.getDir("fotos", Context.MODE_PRIVATE).list();
        assertEquals(1, arquivos.length);
        assertTrue(arquivos[0].endsWith(".jpg"));
        inicio.findViewById(R.id.indexacaodireta).performClick();
        // The kept photo's box is back in the list opened from Inicio.
        assertEquals("MLR-0001", textos(abrirSeguinte(FotosUnGrupo.class).findViewById(R.id.recycler_view)).trim());
    }

    @Test
    public void umPdfPorTipo() throws Exception {
        tirarFoto(abrir(), "Nota fiscal", "123");
        abrirCaixa().findViewById(R.id.sacarfotos).performClick();
        escolher(AlertDialog.BUTTON_NEGATIVE);
        tocar("Contrato de guarda");
        campo().setText("C-77");
        tocar("Aceitar");
        fotografar();
        voltarDaCamara().findViewById(R.id.sacarfotos).performClick();
        escolher(AlertDialog.BUTTON_NEGATIVE);
        tocar("Processo de cliente");
        // The three answers of "Processo de cliente" are typed in order (client, number, date),
        // each confirmed before the next field appears.
        for (String resposta : new String[] {"Padaria Sao Jorge", "4471", "05/03/2024"}) {
            campo().setText(resposta);
            tocar("Aceitar");
        }
        tocar("Ativo");
        fotografar();
        voltarDaCamara().findViewById(R.id.subircaja).performClick();
        tocar("Um PDF por documento");
        abrirSeguinte(CriarUmPdfGrupos.class);
        esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Inicio inicio = abrirSeguinte(Inicio.class);
        assertEquals("PDF carregado com succeso no sistema da melrolin", ShadowToast.getTextOfLatestToast());
        JSONArray indexados = backend.lista("indexados");
        // One PDF per document type gives three records, in the order the types were photographed.
        assertEquals(3, indexados.length());
        assertEquals("notafiscal contrato processo", indexados.getJSONObject(0).getString("slug") + " "
                + indexados.getJSONObject(1).getString("slug") + " " + indexados.getJSONObject(2).getString("slug"));
        // The second record's text starts with the contract answer typed for it.
        assertTrue(indexados.getJSONObject(1).getString("livro").startsWith("Numero do contrato:C-77."));
        assertEquals(0, inicio.getDir("fotos", Context.MODE_PRIVATE).list().length);
    }

    @Test
    public void trocarEmpresaTrazOsTiposDela() {
        FotosUnGrupo tela = abrir();
        tela.findViewById(R.id.botonabajo).performClick();
        // The looper clock is moved on by a second, so the work posted by the click runs before
        // the company is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tocar("Transportadora Rio Claro");
        esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Picking a company fetches its types, shows this toast and opens the list again.
        assertEquals("Documentos da empresa importados, agora pode tirar as fotos", ShadowToast.getTextOfLatestToast());
        tela = abrirSeguinte(FotosUnGrupo.class);
        assertEquals("Empresa escolhida Transportadora Rio Claro - Clique para trocar",
                ((TextView) tela.findViewById(R.id.botonabajo)).getText().toString());
        tela.findViewById(R.id.sacarfotos).performClick();
        escolher(AlertDialog.BUTTON_NEGATIVE);
        String tipos = textos(dialogo());
        // The type dialog now shows only the new company's types, and not the first company's
        // "Nota fiscal".
        assertTrue(tipos.contains("Conhecimento de transporte") && tipos.contains("Comprovante de entrega"));
        assertFalse(tipos.contains("Nota fiscal"));
    }

    @Test
    public void tiposDaEmpresaVaziosOuEntreAspas() {
        // the company's types come back empty (a network error): no dialog without a way out
        backend.acao("acoes_operacoes.php", "documentosdaempresa", (form, dados) -> "");
        FotosUnGrupo tela = trocarEmpresa(abrir());
        tela.findViewById(R.id.sacarfotos).performClick();
        escolher(AlertDialog.BUTTON_NEGATIVE);
        // With no types the dialog is closed after the toast, not left open with nothing to
        // choose.
        assertEquals("Erro, tente novamente.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the types as a JSON text: quoted, their own quotes escaped
        backend.acao("acoes_operacoes.php", "documentosdaempresa", (form, dados) -> {
            JSONArray tipos = new JSONArray();
            // The answer is built from the backend's documents filtered by the company id that was
            // sent.
            backend.filtrar("documentos", "em_id", form.get("em_id")).forEach(tipos::put);
            // JSONObject.quote turns the whole object text into one JSON string literal, with its
            // inner quotes escaped.
            return JSONObject.quote(new JSONObject().put("id", form.get("em_id")).put("slugs", tipos).toString());
        });
        tela = trocarEmpresa(tela);
        tela.findViewById(R.id.sacarfotos).performClick();
        escolher(AlertDialog.BUTTON_NEGATIVE);
        String tipos = textos(dialogo());
        // The quoted form must still give the company's types in the dialog.
        assertTrue(tipos.contains("Conhecimento de transporte") && tipos.contains("Comprovante de entrega"));
    }

    // ---- helpers: the app as a user goes through it, the scanner and the camera as devices ----

    /** Logs in as marina (company 8) and opens Inicio > indexacaodireta: the list of boxes. */
    private FotosUnGrupo abrir() {
        entrar("marina", "arquivo8").findViewById(R.id.indexacaodireta).performClick();
        FotosUnGrupo lista = abrirSeguinte(FotosUnGrupo.class);
        // The queue of started activities is cleared, so later seguinte() calls see only what
        // starts after the list opened.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return lista;
    }

    /** From the list: a box scanned as MLR-0001, the type picked, its text field and select filled, the camera. */
    private FotosUnGrupo tirarFoto(FotosUnGrupo lista, String tipo, String texto) throws Exception {
        lista.findViewById(R.id.sacarfotos).performClick();
        escolher(AlertDialog.BUTTON_POSITIVE);
        escanear("MLR-0001");
        tocar(tipo);
        campo().setText(texto);
        tocar("Aceitar");
        tocar("Original");
        // The JPEG is written only after "Original" is chosen, because that is the point where the
        // camera starts.
        return fotografar();
    }

    /** From the list: Trocar empresa, Transportadora Rio Claro; the list opened again with its types. */
    private FotosUnGrupo trocarEmpresa(FotosUnGrupo lista) {
        lista.findViewById(R.id.botonabajo).performClick();
        // The same looper advance as in trocarEmpresaTrazOsTiposDela, so the company choice can be
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tocar("Transportadora Rio Claro");
        esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return abrirSeguinte(FotosUnGrupo.class);
    }

    /** Back from the camera to the list, and its first box opened. */
    private FotosUnGrupo abrirCaixa() {
        // Row 0 is the first box in the list, which in these tests is MLR-0001.
        FotosUnGrupo lista = voltarDaCamara();
        tocarLinha(lista, 0);
        return abrirSeguinte(FotosUnGrupo.class);
    }

    /** zxing hands the read to Barcode (started for a result), which opens the screen of seguir. */
    private FotosUnGrupo escanear(String valor) {
        Barcode barcode = abrirSeguinte(Barcode.class);
        // The intent Barcode started for a result is answered with RESULT_OK and the read under
        // zxing's Scan.RESULT extra.
        Intent pedido = shadowOf(barcode).peekNextStartedActivityForResult().intent;
        shadowOf(barcode).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, valor));
        return abrirSeguinte(FotosUnGrupo.class);
    }

    /** The camera saves a JPEG (turned 90: EXIF code 6) as pref foto, sets camaraprocesar and opens seguir 8. */
    private FotosUnGrupo fotografar() throws Exception {
        // It fails unless the last activity started is the camera, so it has to be called just
        // after the step that opens the camera.
        assertEquals(Camara2.class.getName(), seguinte().getComponent().getClassName());
        // The file name comes from pref "foto", which the app sets before opening the camera; a
        // photo being replaced reuses the old name.
        File jpg = new File(RuntimeEnvironment.getApplication().getDir("fotos", Context.MODE_PRIVATE), prefs().getString("foto", ""));
        Bitmap imagem = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        imagem.eraseColor(Color.BLUE);
        try (FileOutputStream saida = new FileOutputStream(jpg)) {
            imagem.compress(Bitmap.CompressFormat.JPEG, 90, saida);
        }
        ExifInterface exif = new ExifInterface(jpg.getAbsolutePath());
        // The orientation tag is written after compressing, because saveAttributes rewrites the
        // file that is already on disk.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        prefs().edit().putBoolean("camaraprocesar", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Thread.sleep(1000); // Gen.foto names the next photo by the second
        // A new FotosUnGrupo reads "camaraprocesar" and the other prefs as it would after the
        // camera returns.
        return Robolectric.buildActivity(FotosUnGrupo.class).setup().get();
    }

    /** Back pressed in the camera: fotocontinua cleared, the screen of seguir opened. */
    private FotosUnGrupo voltarDaCamara() {
        // Clearing "fotocontinua" stops continuous mode, so the rebuilt screen doesn't start the
        // camera again.
        prefs().edit().putBoolean("fotocontinua", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Robolectric.buildActivity(FotosUnGrupo.class).setup().get();
    }

    /** Clicks a button of the latest AlertDialog (Tem Caixa / INDEXAR SEM CAIXA, Finalizar). */
    private void escolher(int botao) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(botao).performClick();
        // The looper is run so the handlers posted by the button run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns and gives null when none is left.
     */
    private Intent seguinte() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The dialog opened last that is still showing. */
    private Dialog aberto() {
        // It searches from the newest shown dialog back to the oldest, skipping the ones already
        // dismissed.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; ; i--) {
            if (ShadowDialog.getShownDialogs().get(i).isShowing()) {
                return ShadowDialog.getShownDialogs().get(i);
            }
        }
    }

    private View dialogo() {
        // The decor view is the root of the whole dialog window, so achar and textos see all of
        // its views.
        return aberto().getWindow().getDecorView();
    }

    /** The answer field that the open field dialog added to its list. */
    private EditText campo() {
        // The field dialog adds its answer box as the first child of slugs_mostrar.
        ViewGroup lista = aberto().findViewById(R.id.slugs_mostrar);
        return (EditText) lista.getChildAt(0);
    }

    /** Clicks the view showing this text in the latest dialog. */
    private void tocar(String texto) {
        achar(dialogo(), texto).performClick();
        // The looper is run so dialogs or activities opened by the click exist before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tocarLinha(Activity tela, int linha) {
        // The looper is run first so the RecyclerView has laid out its rows; getChildAt counts
        // only rows that are on screen.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView lista = tela.findViewById(R.id.recycler_view);
        View filho = lista.getChildAt(linha);
        float x = filho.getLeft() + filho.getWidth() / 2f;
        float y = filho.getTop() + filho.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the row's centre count as a tap, which the item touch
        // listeners act on.
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View achar(View raiz, String texto) {
        // A hidden or gone view is skipped together with all of its children.
        if (raiz.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is on the exact full text; the first match found going depth-first in child
        // order is returned.
        if (raiz instanceof TextView && ((TextView) raiz).getText().toString().equals(texto)) {
            return raiz;
        }
        for (int i = 0; raiz instanceof ViewGroup && i < ((ViewGroup) raiz).getChildCount(); i++) {
            View v = achar(((ViewGroup) raiz).getChildAt(i), texto);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static String textos(View raiz) {
        StringBuilder s = new StringBuilder();
        // Every TextView, hidden ones included, adds its text and a space, and its children follow
        // depth-first.
        if (raiz instanceof TextView) {
            s.append(((TextView) raiz).getText()).append(' ');
        }
        for (int i = 0; raiz instanceof ViewGroup && i < ((ViewGroup) raiz).getChildCount(); i++) {
            s.append(textos(((ViewGroup) raiz).getChildAt(i)));
        }
        return s.toString();
    }
}
