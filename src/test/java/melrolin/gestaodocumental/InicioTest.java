/*
 * Robolectric tests of Inicio, the menu screen after login. entrar logs a user in, and the tests
 * then check the session prefs it leaves and which menu entries each company's users see. They
 * also check which activity each entry starts, the prefs filled by background requests, the
 * document-type dialog online and offline, and logout and expired login. MENU fixes the order of
 * the ids, and visiveis keeps that order, so the list comparisons depend on it.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InicioTest extends ComBackend {

    /**
     * All fourteen menu ids, in the order visiveis returns them. assertEquals on lists is
     * order-sensitive.
     */
    static final Integer[] MENU = {R.id.logout, R.id.fotos, R.id.mensajes, R.id.cajas, R.id.fretescomp,
            R.id.documentospessoais, R.id.barcodeconinui, R.id.pallets, R.id.listacaixas, R.id.indexacaodireta,
            R.id.caixaspegar, R.id.auditarendereco, R.id.palletsindexar, R.id.novaindex};

    @Before
    public void permissoesDadas() {
        // the user has granted what Inicio asks for, so no permission screen is started between screens
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void knownUserLogsInAndInicioOpens() {
        Inicio inicio = entrar("marina", "arquivo8");
        assertEquals("14", prefs().getString("us_id", ""));
        assertEquals("8", prefs().getString("em_id", ""));
        assertTrue(prefs().getBoolean("temcandidatos", false));
        assertTrue(prefs().getString("documentosdousuario", "").contains("notafiscal"));
        assertEquals("Empresa: Melrolin Arquivos", ((TextView) inicio.findViewById(R.id.titulo)).getText().toString());
        assertEquals("Marina Costa", ((TextView) inicio.findViewById(R.id.subtitulo)).getText().toString());
        assertEquals(Arrays.asList(MENU), visiveis(inicio));
    }

    @Test
    public void otherCompaniesSeeFotosOnlyWithTemfotosIndexacaoAndLogout() {
        assertEquals(Arrays.asList(R.id.logout, R.id.fotos, R.id.indexacaodireta), visiveis(entrar("jorge", "rioclaro52")));
        // The prefs are cleared between the two logins so the first user's session does not leak
        // into the second.
        prefs().edit().clear().commit();
        assertEquals(Arrays.asList(R.id.logout, R.id.indexacaodireta), visiveis(entrar("paula", "luzia73")));
    }

    @Test
    public void eachMenuEntryOpensItsScreen() {
        Inicio inicio = entrar("marina", "arquivo8");
        // The array holds pairs: a view id or a visible text, then the activity that clicking it
        // must start. The loop steps by 2 over the pairs.
        Object[] entradas = {R.id.fotos, Fotos.class, R.id.mensajes, Chat.class, R.id.cajas, Cajas.class,
                R.id.fretescomp, Fretecomprobante.class, R.id.documentospessoais, DocumentosPessoais.class,
                R.id.barcodeconinui, BarcodeSeguido.class, R.id.pallets, Pallets.class, R.id.listacaixas, ListaCaixas.class,
                R.id.indexacaodireta, FotosUnGrupo.class, R.id.caixaspegar, CaixasPegar.class,
                R.id.auditarendereco, AuditoriaEnredecos.class, R.id.palletsindexar, PalletsIndexar.class,
                R.id.novaindex, NovaIndex.class, "Coletas", Coletas.class, "SAME", Same.class,
                "Fotos de candidatos", Barcode.class};
        for (int i = 0; i < entradas.length; i += 2) {
            // Each click's start is taken with getNextStartedActivity, which also removes it.
            // Inicio stays the current screen, so the next entry can be clicked on it.
            View v = entradas[i] instanceof Integer ? inicio.findViewById((Integer) entradas[i]) : comTexto(inicio.getWindow().getDecorView(), (String) entradas[i]);
            v.performClick();
            assertEquals(((Class<?>) entradas[i + 1]).getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
        // the scanner is told to come back to the candidates' photos (company 8 has semcaixa)
        assertEquals(7, prefs().getInt("seguir", 0));
        assertTrue(prefs().getBoolean("candidatos", false));
    }

    @Test
    public void backgroundPostsWriteTheirPrefs() throws Exception {
        entrar("marina", "arquivo8");
        // The prefs are written by requests that finish after Inicio opens, so the test waits for
        // them.
        esperar(() -> prefs().contains("setorescaixa"));
        assertTrue(prefs().getString("setorescaixa", "").contains("Recebimento"));
        // The company's indexar flag is turned off on the server and the saved types are removed,
        // so the new Inicio must fetch both again.
        backend.achar("empresas", "em_id", "8").put("indexar", false);
        prefs().edit().remove("documentosdousuario").commit();
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        esperar(() -> !prefs().getBoolean("indexar", true));
        comTexto(inicio.getWindow().getDecorView(), "Documentos da empresa").performClick();
        esperar(() -> prefs().contains("documentosdousuario"));
        assertTrue(prefs().getString("documentosdousuario", "").contains("notafiscal"));
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        comTexto(dialogo.getWindow().getDecorView(), "Nota fiscal").performClick();
        // Picking a type saves its slug in "slug_actual" and closes the dialog.
        assertEquals("notafiscal", prefs().getString("slug_actual", ""));
        assertFalse(dialogo.isShowing());
    }

    @Test
    public void documentsWithoutConnectionShowOnlyTheSavedList() {
        Inicio inicio = entrar("marina", "arquivo8");
        // With the backend stopped, the dialog can only show the types saved at login.
        backend.stop();
        comTexto(inicio.getWindow().getDecorView(), "Documentos da empresa").performClick();
        esperar(() -> "Erro, não tem conexão a internet. Trazendo ultimos documentos salvos".equals(ShadowToast.getTextOfLatestToast()));
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        comTexto(dialogo.getWindow().getDecorView(), "Nota fiscal").performClick();
        assertEquals("notafiscal", prefs().getString("slug_actual", ""));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void logoutAndExpiredLoginClearTheSessionAndOpenLogin() {
        entrar("marina", "arquivo8").findViewById(R.id.logout).performClick();
        // The concatenation is empty only if all three keys hold empty strings. A key that is
        // absent would add "x".
        assertEquals("", prefs().getString("us_id", "x") + prefs().getString("em_id", "x") + prefs().getString("empresaatual", "x"));
        assertFalse(abrirSeguinte(Login.class).isFinishing());

        entrar("marina", "arquivo8");
        // An old "ultimologin" makes the next Inicio treat the login as expired, clear us_id and
        // start Login.
        prefs().edit().putString("ultimologin", "20200101_000000").commit();
        Robolectric.buildActivity(Inicio.class).setup();
        assertEquals("O login expirou, por favor fazer login novamente", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("us_id", "x"));
        abrirSeguinte(Login.class);
    }

    private static List<Integer> visiveis(Inicio inicio) {
        List<Integer> r = new ArrayList<>();
        for (Integer id : MENU) {
            if (inicio.findViewById(id).getVisibility() == View.VISIBLE) {
                r.add(id);
            }
        }
        return r;
    }

    private static View comTexto(View raiz, String texto) {
        ArrayList<View> achados = new ArrayList<>();
        raiz.findViewsWithText(achados, texto, View.FIND_VIEWS_WITH_TEXT);
        // Returns the first view whose text matches. If nothing matches, get(0) throws.
        return achados.get(0);
    }
}
