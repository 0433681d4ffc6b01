/*
 * Tests the step that turns a box's photos into PDFs on the backend, clearing the local copies on
 * success and keeping them when the upload or the registration fails. Each test drives the app
 * through ComFotos: login, Fotos, scanner, type dialog and camera. It then waits for CriarUmPdf to
 * finish, either through abrirQuandoTerminar or through the screen's habilitadovolver field. The
 * button pressed in the send dialog picks the mode: aceptar2 gives one PDF for the box, multiumo2
 * one per document type. Results are read from the backend's arquivoscaixa list, the local
 * fotosdados table and the files under getDir("fotos").
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CriarUmPdfTest extends ComFotos {

    /** A box with one photo of Contrato de guarda and two of Nota fiscal, sent to CriarUmPdf by the button asked. */
    private void subir(int botao) throws Exception {
        // The box starts with one photo of Contrato de guarda; sacarfotos then opens the type
        // dialog again for Nota fiscal and two more photos, so 1 + 2 = 3 photos in all.
        FotosUnRg caixa = caixaComFotos(abrirFotos("marina", "arquivo8"), "MLR-0001", "Contrato de guarda", 1);
        caixa.findViewById(R.id.sacarfotos).performClick();
        tocarBotao("Nota fiscal");
        fotografar(Color.DKGRAY);
        fotografar(Color.BLACK);
        sairDaCamara().findViewById(R.id.subircaja).performClick();
        // subircaja opens the send dialog; the button id passed in decides whether one PDF or one
        // per type is made.
        dialogo().findViewById(botao).performClick();
    }

    @Test
    public void umPdfComTodasAsFotosRegistradoELimpo() throws Exception {
        subir(R.id.aceptar2);
        abrirSeguinte(CriarUmPdf.class);
        // Fotos being started is the sign that CriarUmPdf's background work has ended.
        abrirQuandoTerminar(Fotos.class);
        assertEquals("PDF carregado com succeso no sistema da nimbora", ShadowToast.getTextOfLatestToast());
        JSONArray r = backend.lista("arquivoscaixa");
        assertEquals(1, r.length());
        assertEquals("contrato", r.getJSONObject(0).get("slug"));
        // Three pages for the three photos; virada is true because fotografar tags each JPEG as
        // turned 90, so every page must be 3:4 with the green corner at the top right.
        conferirPdf(backend.acharArquivo(r.getJSONObject(0).getString("arquivo")), 3, true);
        assertTrue(arquivosLocais().isEmpty());
        // A successful send removes both the photo files and their fotosdados rows.
        assertTrue(local("fotosdados", "SELECT foto FROM fotosdados").isEmpty());
    }

    @Test
    public void umPdfPorTipoCadaUmComSeuNomeEPaginas() throws Exception {
        subir(R.id.multiumo2);
        abrirSeguinte(CriarUmPdf.class);
        abrirQuandoTerminar(Fotos.class);
        JSONArray r = backend.lista("arquivoscaixa");
        assertEquals(2, r.length());
        // Records come in type order, and the page counts below follow the photos per type: 1 for
        // contrato, 2 for notafiscal.
        assertEquals("contrato notafiscal", r.getJSONObject(0).get("slug") + " " + r.getJSONObject(1).get("slug"));
        assertNotEquals(r.getJSONObject(0).get("arquivo"), r.getJSONObject(1).get("arquivo"));
        conferirPdf(backend.acharArquivo(r.getJSONObject(0).getString("arquivo")), 1, true);
        conferirPdf(backend.acharArquivo(r.getJSONObject(1).getString("arquivo")), 2, true);
        assertTrue(arquivosLocais().isEmpty());
    }

    @Test
    public void fotoSemOrientacaoVaiSemGiro() throws Exception {
        FotosUnRg caixa = caixaComFotos(abrirFotos("marina", "arquivo8"), "MLR-0001", "Contrato de guarda", 1);
        // With the EXIF tag stripped, the page must keep the camera's 4:3 shape with the green
        // corner at the top left.
        semOrientacao();
        caixa.findViewById(R.id.subircaja).performClick();
        dialogo().findViewById(R.id.aceptar2).performClick();
        abrirSeguinte(CriarUmPdf.class);
        abrirQuandoTerminar(Fotos.class);
        conferirPdf(backend.acharArquivo(backend.lista("arquivoscaixa").getJSONObject(0).getString("arquivo")), 1, false);
    }

    @Test
    public void falhaAoSubirGuardaAsFotosEDeixaVoltar() throws Exception {
        subir(R.id.multiumo2);
        // Set before CriarUmPdf opens, so its upload goes to an address where it is expected to
        // fail.
        System.setProperty("gestaodocumental.servidor", "http://127.0.0.1:1");
        CriarUmPdf tela = abrirSeguinte(CriarUmPdf.class);
        esperar(() -> tela.habilitadovolver);
        assertNotEquals("PDF carregado com succeso no sistema da nimbora", ShadowToast.getTextOfLatestToast());
        // All three rows and files are kept so the user can try again.
        assertEquals(3, local("fotosdados", "SELECT foto FROM fotosdados").size());
        assertEquals(3, arquivosLocais().size());
        tela.onBackPressed();
        abrirSeguinte(Fotos.class);
    }

    @Test
    public void segundoTipoRecusadoGuardaAsFotosDosDois() throws Exception {
        subir(R.id.multiumo2);
        // the company dropped the type Nota fiscal meanwhile, so the server refuses it
        JSONArray tipos = backend.lista("documentos");
        // Walks backwards so that removing entry i doesn't shift the next, still unvisited entry
        // into i and skip it.
        for (int i = tipos.length() - 1; i >= 0; i--) {
            if ("notafiscal".equals(tipos.getJSONObject(i).getString("slug"))) {
                tipos.remove(i);
            }
        }
        CriarUmPdf tela = abrirSeguinte(CriarUmPdf.class);
        esperar(() -> tela.habilitadovolver);
        assertEquals("Falha ao transferir alguns arquivos. Por favor tente novamente.", ShadowToast.getTextOfLatestToast());
        // Only the contrato PDF is recorded, yet the local rows of both types remain.
        assertEquals(1, backend.lista("arquivoscaixa").length());
        assertEquals(3, local("fotosdados", "SELECT foto FROM fotosdados").size());
    }

    @Test
    public void registroComRespostaVaziaGuardaAsFotosEDeixaVoltar() throws Exception {
        subir(R.id.aceptar2);
        // Called after the photos are taken and before CriarUmPdf starts, so only the registration
        // step is affected.
        servidorMudo();
        CriarUmPdf tela = abrirSeguinte(CriarUmPdf.class);
        esperar(() -> tela.habilitadovolver);
        assertEquals("Falha ao transferir alguns arquivos. Por favor tente novamente.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, local("fotosdados", "SELECT foto FROM fotosdados").size());
        tela.onBackPressed();
        abrirSeguinte(Fotos.class);
    }

    @Test
    public void caixaSemFotosAvisaEDeixaVoltarNosDoisModos() throws Exception {
        FotosUnRg caixa = caixaComFotos(abrirFotos("marina", "arquivo8"), "MLR-0001", "Contrato de guarda", 1);
        tocarLinha(caixa, 0);
        // Deletes the box's only photo, leaving it empty for both modes below.
        dialogo().findViewById(R.id.apagarfoto).performClick();
        dialogo().findViewById(R.id.cancelar).performClick();
        caixa = abrirSeguinte(FotosUnRg.class);
        for (int botao : new int[]{R.id.aceptar2, R.id.multiumo2}) {
            caixa.findViewById(R.id.subircaja).performClick();
            dialogo().findViewById(botao).performClick();
            CriarUmPdf tela = abrirSeguinte(CriarUmPdf.class);
            assertEquals("Sem arquivos no rg MLR-0001", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, tela.loadingly.getVisibility());
            tela.onBackPressed();
            // Back lands on Fotos; tapping its first row reopens the box for the next mode.
            tocarLinha(abrirSeguinte(Fotos.class), 0);
            caixa = abrirSeguinte(FotosUnRg.class);
        }
        // Neither mode may register anything for an empty box.
        assertEquals(0, backend.lista("arquivoscaixa").length());
    }
}
