/*
 * Robolectric tests of GruposIndexarNoUsado, a screen that lists the boxes kept by FotosUnGrupo.
 * It files camera photos either under a box or under a document type with a typed number. Each
 * step opens a fresh copy of the screen with abrir. The camera is simulated by writing the "foto",
 * "camaraprocesar" and "fotocontinua" prefs between two openings, and the results are read back as
 * box titles in FotosUnGrupo. Dialogs are driven by their visible text, always in the topmost
 * shown dialog. trocarEmpresa sets the backend's answer for document types before switching the
 * user's company.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class GruposIndexarNoUsadoTest extends ComBackend {
    /** Android creates the manifest's providers (Picasso's among them) when the app starts. */
    @Before
    public void iniciarPicasso() {
        Robolectric.setupContentProvider(PicassoProvider.class, "melrolin.gestaodocumental.com.squareup.picasso");
    }

    @Test
    public void abreEListaAsCaixas() {
        // a box scanned in FotosUnGrupo is kept in the grupos table
        entrar("marina", "arquivo8").findViewById(R.id.indexacaodireta).performClick();
        abrirSeguinte(FotosUnGrupo.class).findViewById(R.id.sacarfotos).performClick();
        // The positive button leads to the scanner. tipo uses the negative one instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Barcode barcode = abrirSeguinte(Barcode.class);
        // MLR-0001 is handed back as the result of the scan request that Barcode started.
        shadowOf(barcode).receiveResult(shadowOf(barcode).peekNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "MLR-0001"));
        abrirSeguinte(FotosUnGrupo.class);

        // nothing in the app starts it: opened as Android would open the declared activity
        GruposIndexarNoUsado tela = abrir();
        RecyclerView lista = tela.findViewById(R.id.recycler_view);
        assertEquals("MLR-0001", ((TextView) lista.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // the box tapped, then the camera answers this screen: the photo is filed under the box,
        // and the screen opens again after that
        FotosUnGrupoTest.tocarLinha(tela, 0);
        prefs().edit().putString("foto", "caixa.jpg").putBoolean("camaraprocesar", true).commit();
        abrir();
        prefs().edit().putBoolean("fotocontinua", false).commit();
        abrir();
        assertEquals("MLR-0001\nFotos: 1", fotosDaCaixa(0));
    }

    @Test
    public void caixaJaExistenteRecebeAsFotosSeguintes() {
        entrar("marina", "arquivo8");
        // an empty answer is not taken
        tipo(abrir(), "Nota fiscal");
        tocar("Aceitar");
        // No screen was started, so the camera never opened for the empty number.
        assertEquals("Campo Numero da nota vazio", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The third number repeats the first, so its box already exists. Because camaraprocesar is
        // set only after the loop, only the last round's photo is processed, and it lands in the
        // box of 123.
        for (String nota : new String[] {"123", "456", "123"}) {
            tipo(abrir(), "Nota fiscal");
            ((EditText) ((ViewGroup) aberto().findViewById(R.id.slugs_mostrar)).getChildAt(0)).setText(nota);
            tocar("Aceitar");
            tocar("Original");
            assertEquals(Camara2.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivity().getComponent().getClassName());
        }
        // the camera answers this screen: the photo of the third round goes to the box of 123
        prefs().edit().putBoolean("camaraprocesar", true).commit();
        abrir();
        prefs().edit().putBoolean("fotocontinua", false).commit();
        assertEquals("Nota fiscal. 123\nFotos: 1", fotosDaCaixa(0));
    }

    @Test
    public void tiposQueNaoSeLeemNaoPrendemATela() {
        // the company's types come back empty (a network error) ...
        trocarEmpresa((form, dados) -> "");
        tipo(abrir(), null);
        assertEquals("Erro, tente novamente.", ShadowToast.getTextOfLatestToast());
        // The types dialog is closed rather than left open and empty.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // ... or their fields lack the key "db"
        trocarEmpresa((form, dados) -> {
            JSONArray tipos = new JSONArray();
            for (JSONObject d : backend.filtrar("documentos", "em_id", form.get("em_id"))) {
                JSONObject t = new JSONObject(d.toString());
                JSONArray campos = t.getJSONArray("campos");
                // The "db" key is removed from every field of every one of the company's types.
                for (int i = 0; i < campos.length(); i++) {
                    campos.getJSONObject(i).remove("db");
                }
                tipos.put(t);
            }
            // The answer has the same shape the screen expects, an id and a "slugs" array, with
            // only the fields changed.
            return new JSONObject().put("id", form.get("em_id")).put("slugs", tipos).toString();
        });
        // The toast is reset so the second check cannot be met by the first case's toast.
        ShadowToast.reset();
        tipo(abrir(), "Conhecimento de transporte");
        assertEquals("Erro, tente novamente.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- helpers ----

    private GruposIndexarNoUsado abrir() {
        // Pending starts are cleared, so the later checks see only what this opening starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        GruposIndexarNoUsado tela = Robolectric.buildActivity(GruposIndexarNoUsado.class).setup().get();
        // Idling the main looper runs the screen's posted work, so the lists and dialogs are ready
        // when the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return tela;
    }

    /** Camera button, INDEXAR SEM CAIXA, and the type (if given) picked from the list. */
    private void tipo(GruposIndexarNoUsado tela, String tipo) {
        tela.findViewById(R.id.sacarfotos).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (tipo != null) {
            tocar(tipo);
        }
    }

    /** As marina in FotosUnGrupo, the company switched to Transportadora Rio Claro, the server answering so. */
    private void trocarEmpresa(Backend.Acao resposta) {
        // The answer is registered before login, so the company switch below already receives it.
        backend.acao("acoes_operacoes.php", "documentosdaempresa", resposta);
        entrar("marina", "arquivo8").findViewById(R.id.indexacaodireta).performClick();
        FotosUnGrupo tela = abrirSeguinte(FotosUnGrupo.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tela.findViewById(R.id.botonabajo).performClick();
        // Idling for one second lets delayed main-thread tasks run, so the company list is shown
        // before it is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tocar("Transportadora Rio Claro");
        esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        abrirSeguinte(FotosUnGrupo.class);
    }

    /** Inicio > indexacaodireta in FotosUnGrupo, a box of the list opened: its title. */
    private String fotosDaCaixa(int linha) {
        // Logs in again and opens the box at the given row in FotosUnGrupo. That screen's title
        // holds the box name and its photo count.
        entrar("marina", "arquivo8").findViewById(R.id.indexacaodireta).performClick();
        FotosUnGrupoTest.tocarLinha(abrirSeguinte(FotosUnGrupo.class), linha);
        return ((TextView) abrirSeguinte(FotosUnGrupo.class).findViewById(R.id.titulo)).getText().toString();
    }

    private Dialog aberto() {
        // Walks the shown dialogs from the newest back to the oldest and returns the first one
        // still showing. If none is showing, the index runs below zero and get throws.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; ; i--) {
            if (ShadowDialog.getShownDialogs().get(i).isShowing()) {
                return ShadowDialog.getShownDialogs().get(i);
            }
        }
    }

    private void tocar(String texto) {
        // Looks for the text only inside the topmost shown dialog, then idles so the click's work
        // has finished.
        FotosUnGrupoTest.achar(aberto().getWindow().getDecorView(), texto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
