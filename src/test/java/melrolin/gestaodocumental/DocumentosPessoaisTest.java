/*
 * Tests the personal-documents screen: describing the document in its dialog, photographing it,
 * then uploading and registering the PDF. It also covers where the app goes when registration or
 * upload fails, and when a leftover scan opens the screen. Photos and started screens are handled
 * through FretecomprobanteTest's fotografar and proxima, and the test calls aceitar directly with
 * a null view.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentosPessoaisTest extends ComBackend {

    @Test
    public void describedDocumentIsPhotographedUploadedAndRegistered() throws Exception {
        entrar("marina", "arquivo8").findViewById(R.id.documentospessoais).performClick();
        abrirSeguinte(DocumentosPessoais.class);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((Spinner) dialogo.findViewById(R.id.spinner1)).setSelection(4);
        ((EditText) dialogo.findViewById(R.id.numeros)).setText("Ponto de novembro");
        // Spinner position 4 must map to the description Ponto Manual; the typed text becomes the
        // record's comment.
        dialogo.findViewById(R.id.aceptar).performClick();

        DocumentosPessoais documento = FretecomprobanteTest.fotografar(DocumentosPessoais.class);
        documento.aceitar(null);
        esperar(() -> "Carregado com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject arquivo = backend.lista("arquivos").getJSONObject(0);
        assertEquals("14", arquivo.getString("fornecedor"));
        assertEquals("Ponto Manual", arquivo.getString("descripcao"));
        assertEquals("Ponto de novembro", arquivo.getString("comentario"));
        File pdf = new File(arquivo.getString("arquivo"));
        // The uploaded file name carries the fornecedor 14 between fixed parts.
        assertTrue(pdf.getName().startsWith("funcionarios_-_a_-_14_-_b_-_"));
        // ISO-8859-1 maps each byte to one char, so the file's first four bytes can be compared
        // with the PDF header as text.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    /** Logs in, opens the screen, describes the document and takes its picture. */
    private DocumentosPessoais fotografado(boolean servidorMudo) throws Exception {
        entrar("marina", "arquivo8").findViewById(R.id.documentospessoais).performClick();
        abrirSeguinte(DocumentosPessoais.class);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.numeros)).setText("Atestado de outubro");
        dialogo.findViewById(R.id.aceptar).performClick();
        // Applied after the dialog and before the photo, so only the later send is affected.
        if (servidorMudo) {
            servidorMudo();
        }
        return FretecomprobanteTest.fotografar(DocumentosPessoais.class);
    }

    @Test
    public void registroComRespostaVaziaAvisaEReabreUmaVez() throws Exception {
        DocumentosPessoais documento = fotografado(true);
        // Drops the screens started so far, so only those started by aceitar are counted.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        documento.aceitar(null);
        esperar(() -> "Error ao indexar arquivo!".equals(ShadowToast.getTextOfLatestToast()));
        FretecomprobanteTest.proxima(DocumentosPessoais.class);
        // After proxima finds DocumentosPessoais reopened, nothing else may have been started, so
        // it reopens exactly once.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void falhaAoSubirVoltaSoAoInicio() throws Exception {
        DocumentosPessoais documento = fotografado(false);
        // Set after the photo and before aceitar, so only the upload runs against an address where
        // it is expected to fail.
        System.setProperty("gestaodocumental.servidor", "http://127.0.0.1:1");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        documento.aceitar(null);
        // A failed upload is seen through the next started screen, not a toast.
        esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        FretecomprobanteTest.proxima(Inicio.class);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void telaAbertaPorLeituraSemFotoVoltaAoInicio() {
        Inicio inicio = entrar("marina", "arquivo8");
        // a scan read for another screen is still flagged
        prefs().edit().putString("qr", "MLR-0001").putBoolean("procesarqr", true).commit();
        inicio.findViewById(R.id.documentospessoais).performClick();
        abrirSeguinte(DocumentosPessoais.class).onBackPressed();
        // Going back from this screen returns to Inicio.
        FretecomprobanteTest.proxima(Inicio.class);
    }
}
