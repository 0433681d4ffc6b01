/*
 * Robolectric tests that drive the Fotos and FotosUnRg screens the way a user would: log in, scan
 * a code, pick a document type, photograph, then go back. Each test then checks the local tables
 * through local(), the files on disk, the texts shown and the backend's "indexados" list. They
 * cover a scanned box stored with its company id and type slug, the types saved in fotos.slugs
 * when the list opens, the candidate form checked before indexing, a server that can't be reached
 * leaving the list open, and a back from the scanner going straight to Inicio.
 */
package melrolin.gestaodocumental;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotosTest extends ComFotos {

    @Test
    public void caixaEscaneadaComTipoDaEmpresaGuardaAFotoEFicaNaLista() throws Exception {
        // One photo of type "Nota fiscal" in box MLR-0001; the rows must carry company id 8 and
        // the slug "notafiscal".
        FotosUnRg caixa = caixaComFotos(abrirFotos("marina", "arquivo8"), "MLR-0001", "Nota fiscal", 1);
        assertEquals(asList("8"), local("fotos", "SELECT em_id FROM fotos WHERE rg = ?", "MLR-0001"));
        assertEquals(asList("notafiscal"), local("fotosdados", "SELECT slug FROM fotosdados WHERE rg = ?", "MLR-0001"));
        // The photo name kept in fotosdados must name a file that really exists.
        assertTrue(arquivosLocais().contains(local("fotosdados", "SELECT foto FROM fotosdados").get(0)));
        // Back returns to the list, whose first row must be the box; opening it gives a title with
        // the photo count.
        caixa.onBackPressed();
        Fotos fotos = abrirSeguinte(Fotos.class);
        tocarLinha(fotos, 0);
        RecyclerView lista = fotos.findViewById(R.id.recycler_view);
        assertEquals("MLR-0001", ((TextView) lista.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("MLR-0001\nFotos: 1", abrirSeguinte(FotosUnRg.class).titulo.getText().toString());
    }

    @Test
    public void tiposDaCaixaFicamGuardadosQuandoAListaAbre() {
        Fotos fotos = abrirFotos("marina", "arquivo8");
        fotos.findViewById(R.id.sacarfotos).performClick();
        escanear("MLR-0001");
        fotos = abrirSeguinte(Fotos.class);
        // The scanned screen has to show its dialog before it is left, so the list is reopened
        // only after that point.
        esperar(() -> dialogo() != null);
        fotos.onBackPressed();
        abrirSeguinte(Inicio.class).findViewById(R.id.fotos).performClick();
        abrirSeguinte(Fotos.class);
        // Reopening the list must write the types into the slugs column of fotos.
        esperar(() -> local("fotos", "SELECT slugs FROM fotos").get(0).contains("notafiscal"));
    }

    @Test
    public void candidatoPreencheOsCamposEscolheOTipoEEIndexado() throws Exception {
        entrar("jorge", "rioclaro52").candidatos(null);
        escanear("PASTA-77");
        abrirSeguinte(Fotos.class);
        AlertDialog d = dialogo();
        EditText nome = d.findViewById(R.id.nome), cpf = d.findViewById(R.id.cpf), filial = d.findViewById(R.id.filial);
        cpf.setText("12345678900");
        filial.setText("Campinas");
        d.findViewById(R.id.aceptar).performClick();
        // The checks run in order: an empty nome gets its own message; once nome is filled, an
        // empty cpf gets the general one.
        assertEquals("O campo nome está vazio. ", ShadowToast.getTextOfLatestToast());
        nome.setText("Ana Souza");
        cpf.setText("");
        d.findViewById(R.id.aceptar).performClick();
        assertEquals("Tem um campo vazio. ", ShadowToast.getTextOfLatestToast());
        cpf.setText("12345678900");
        d.findViewById(R.id.aceptar).performClick();
        tocarBotao("Comprovante de entrega");
        fotografar(Color.GRAY);
        FotosUnRg caixa = sairDaCamara();
        caixa.findViewById(R.id.subircaja).performClick();
        dialogo().findViewById(R.id.cancelar2).performClick();
        abrirQuandoTerminar(Inicio.class);
        JSONObject r = backend.lista("indexados").getJSONObject(0);
        assertEquals(1, backend.lista("indexados").length());
        // The record carries company 186, slug "candidatos" and the scanned folder code.
        assertEquals("186 candidatos PASTA-77", r.get("em_id") + " " + r.get("slug") + " " + r.get("rg"));
        // livro joins the three answers with " , " and ends with "canhoto", the value recorded for
        // the chosen "Comprovante de entrega".
        assertEquals("Nome: Ana Souza , CPF: 12345678900 , Filial: Campinas , canhoto", r.get("livro"));
        // After the upload no photo row is left in fotosdados.
        assertTrue(local("fotosdados", "SELECT foto FROM fotosdados").isEmpty());
    }

    @Test
    public void tiposQueNaoVemDeixamALista() {
        Fotos fotos = abrirFotos("marina", "arquivo8");
        fotos.findViewById(R.id.sacarfotos).performClick();
        escanear("MLR-0001");
        ActivityController<Fotos> escaneada = controladorSeguinte(Fotos.class);
        esperar(() -> dialogo() != null);
        escaneada.get().onBackPressed();
        escaneada.destroy();
        Inicio inicio = abrirSeguinte(Inicio.class);
        // The server address is set to a local port that nothing answers on, so loading the types
        // fails.
        System.setProperty("gestaodocumental.servidor", "http://127.0.0.1:1");
        inicio.findViewById(R.id.fotos).performClick();
        fotos = abrirSeguinte(Fotos.class);
        esperar(() -> "Erro não é possível trazer os tipos de documentos agora.".equals(ShadowToast.getTextOfLatestToast()));
        // The failure only shows a toast: the list stays open and no other screen is started.
        assertFalse(fotos.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void candidatoQueVoltouDoLeitorSoVaiAoInicio() {
        entrar("jorge", "rioclaro52").candidatos(null);
        // Back pressed on the scanner, with a code read before
        prefs().edit().putString("qr", "PASTA-77").putBoolean("procesarqr", true).putBoolean("back", true).commit();
        shadowOf(app()).clearNextStartedActivities();
        // With these prefs, building Fotos must start only Inicio and show no dialog.
        Robolectric.buildActivity(Fotos.class).setup();
        assertEquals(Inicio.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertNull(dialogo());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
