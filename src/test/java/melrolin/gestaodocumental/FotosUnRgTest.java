/*
 * Robolectric tests of the FotosUnRg screen, which shows one box's photos. Each test builds a box
 * of photos with the helpers of ComFotos and drives the screen by clicking views and dialog
 * buttons. It then checks the result in three places: the local tables fotosdados and fotos, read
 * through local; the app's private "fotos" folder, read through arquivosLocais; and the backend's
 * arquivoscaixa and indexados lists. An upload is started with subirFotoAFoto and awaited with
 * abrirQuandoTerminar. The screen class passed to abrirQuandoTerminar states which screen the app
 * must return to when the upload ends.
 */
package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotosUnRgTest extends ComFotos {

    /**
     * Presses the box's upload button, then answers the dialog it opens with cancelar2. Every
     * upload in these tests goes through this pair. In book mode a further dialog follows, and the
     * caller closes it with cancelar.
     */
    private void subirFotoAFoto(FotosUnRg caixa) {
        caixa.findViewById(R.id.subircaja).performClick();
        dialogo().findViewById(R.id.cancelar2).performClick();
    }

    @Test
    public void fotoAbertaViradaTrocadaEApagadaECaixaVaziaApagada() throws Exception {
        // The box MLR-0001 gets two photos of the type "Contrato de guarda". The title joins the
        // box code and the photo count on two lines.
        FotosUnRg caixa = caixaComFotos(abrirFotos("marina", "arquivo8"), "MLR-0001", "Contrato de guarda", 2);
        assertEquals("MLR-0001\nFotos: 2", caixa.titulo.getText().toString());
        tocarLinha(caixa, 0);
        // the 400x300 photos (EXIF code 6) stand upright, in the list and opened
        conferirFoto(dialogo().findViewById(R.id.foto), 4 / 3.0);
        conferirFoto(((RecyclerView) caixa.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.photo), 4 / 3.0);
        // This is the file name of the newest row. The check after the two dialogs shows that
        // tapping row 0 made it the camera's target, so row 0 of the list is the newest photo.
        String arquivo = local("fotosdados", "SELECT foto FROM fotosdados ORDER BY id DESC").get(0);
        // The first cancelar closes the opened photo, and the second closes the dialog that
        // follows it. After both, pref "foto" names the opened photo's file, so the next picture
        // is written over it.
        dialogo().findViewById(R.id.cancelar).performClick();
        dialogo().findViewById(R.id.cancelar).performClick();
        assertEquals(arquivo, prefs().getString("foto", ""));
        // The count stays at 2 because the new picture replaced the file in place. The pixel at
        // the centre of the 400x300 file now reads blue.
        caixa = fotografar(Color.BLUE);
        assertEquals("MLR-0001\nFotos: 2", caixa.titulo.getText().toString());
        int cor = BitmapFactory.decodeFile(new File(app().getDir("fotos", 0), arquivo).getPath()).getPixel(200, 150);
        assertTrue(Color.blue(cor) > 200 && Color.red(cor) < 50);
        // The top row is deleted twice, and i is the count expected after each deletion: 1, then
        // 0. Each deletion opens FotosUnRg again, so caixa must be taken again from abrirSeguinte.
        for (int i = 1; i >= 0; i--) {
            tocarLinha(caixa, 0);
            dialogo().findViewById(R.id.apagarfoto).performClick();
            dialogo().findViewById(R.id.cancelar).performClick();
            caixa = abrirSeguinte(FotosUnRg.class);
            assertEquals("MLR-0001\nFotos: " + i, caixa.titulo.getText().toString());
        }
        // Deleting the last photo also removed its file from the private folder.
        assertTrue(arquivosLocais().isEmpty());
        // Once the box is empty, deleting it returns to Fotos and removes the box's row from the
        // fotos table.
        caixa.findViewById(R.id.apagarcaja).performClick();
        abrirSeguinte(Fotos.class);
        assertTrue(local("fotos", "SELECT rg FROM fotos").isEmpty());
    }

    @Test
    public void cadaFotoVaiComoPdfRegistradoNoSeuTipoEDepoisSaiDoCelular() throws Exception {
        // The box starts with one contract photo. Then sacarfotos with "Nota fiscal" adds a photo
        // of a second type, so the upload must produce two entries, slugs contrato and notafiscal,
        // in that order.
        FotosUnRg caixa = caixaComFotos(abrirFotos("marina", "arquivo8"), "MLR-0001", "Contrato de guarda", 1);
        caixa.findViewById(R.id.sacarfotos).performClick();
        tocarBotao("Nota fiscal");
        fotografar(Color.DKGRAY);
        subirFotoAFoto(sairDaCamara());
        abrirQuandoTerminar(Fotos.class);
        // Each photo is sent on its own as a one-page PDF. conferirPdf gets true here, as for the
        // other EXIF-rotated photos, and false in the tests without orientation and in book mode.
        JSONArray r = backend.lista("arquivoscaixa");
        assertEquals(2, r.length());
        assertEquals("contrato notafiscal", r.getJSONObject(0).get("slug") + " " + r.getJSONObject(1).get("slug"));
        for (int i = 0; i < 2; i++) {
            conferirPdf(backend.acharArquivo(r.getJSONObject(i).getString("arquivo")), 1, true);
        }
        // A successful upload empties the phone: no photo files, no fotosdados rows and no box row
        // are left.
        assertTrue(arquivosLocais().isEmpty());
        assertTrue(local("fotosdados", "SELECT foto FROM fotosdados").isEmpty());
        assertTrue(local("fotos", "SELECT rg FROM fotos").isEmpty());
    }

    @Test
    public void fotoSemOrientacaoAbertaESobeSemGiro() throws Exception {
        FotosUnRg caixa = caixaComFotos(abrirFotos("marina", "arquivo8"), "MLR-0001", "Contrato de guarda", 1);
        // semOrientacao is applied after the box exists. The opened photo then has the ratio 3/4
        // instead of the 4/3 of the rotated photos, and the PDF is checked with false.
        semOrientacao();
        tocarLinha(caixa, 0);
        conferirFoto(dialogo().findViewById(R.id.foto), 3 / 4.0);
        dialogo().findViewById(R.id.cancelar).performClick();
        subirFotoAFoto(caixa);
        abrirQuandoTerminar(Fotos.class);
        conferirPdf(backend.acharArquivo(backend.lista("arquivoscaixa").getJSONObject(0).getString("arquivo")), 1, false);
    }

    @Test
    public void fotoSemTipoPorFaltaDeRedeERegistradaUmaVezSemTipo() throws Exception {
        Fotos fotos = abrirFotos("marina", "arquivo8");
        fotos.findViewById(R.id.sacarfotos).performClick();
        escanear("MLR-0001");
        // The server address is kept so it can be restored. Pointing it at port 1 on the loopback
        // address makes the request for document types fail while Fotos opens again.
        String servidor = System.getProperty("gestaodocumental.servidor");
        System.setProperty("gestaodocumental.servidor", "http://127.0.0.1:1");
        abrirSeguinte(Fotos.class);
        // The toast is read only once the next screen has been started, which comes after the
        // failed request.
        esperar(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("Erro não é possível trazer os tipos de documentos agora.", ShadowToast.getTextOfLatestToast());
        // The address is restored before the photo is taken, so only the type lookup fails. The
        // photo is then registered exactly once, with an empty slug.
        System.setProperty("gestaodocumental.servidor", servidor);
        fotografar(Color.GRAY);
        subirFotoAFoto(sairDaCamara());
        abrirQuandoTerminar(Fotos.class);
        assertEquals(1, backend.lista("arquivoscaixa").length());
        assertEquals("", backend.lista("arquivoscaixa").getJSONObject(0).get("slug"));
        assertTrue(arquivosLocais().isEmpty());
    }

    @Test
    public void registroRecusadoOuSemTextoDeIndexacaoGuardaAsFotos() throws Exception {
        // Two boxes without a type are tried. MLR-0999 makes the upload fail and return to Fotos.
        // "CX 12" lacks indexing information and returns to Inicio. Both photos must stay.
        subirFotoAFoto(caixaComFotos(abrirFotos("marina", "arquivo8"), "MLR-0999", null, 1));
        Fotos fotos = abrirQuandoTerminar(Fotos.class);
        assertEquals("Falha ao transferir alguns arquivos. Por favor tente novamente.", ShadowToast.getTextOfLatestToast());
        subirFotoAFoto(caixaComFotos(fotos, "CX 12", null, 1));
        abrirQuandoTerminar(Inicio.class);
        assertEquals("Erro, faltam informações para indexar", ShadowToast.getTextOfLatestToast());
        assertEquals(2, local("fotosdados", "SELECT foto FROM fotosdados").size());
        // The sum is zero only if neither list got an entry, so no file record and no index record
        // were made.
        assertEquals(0, backend.lista("arquivoscaixa").length() + backend.lista("indexados").length());
    }

    @Test
    public void modoLivroSobeAsPaginasEORegistroEDoLivro() throws Exception {
        FotosUnRg caixa = caixaComFotos(abrirFotos("jorge", "rioclaro52"), "TRC-0101", "Conhecimento de transporte", 2);
        Button livro = caixa.findViewById(R.id.botonabajo);
        assertEquals("Modo Livro: DESATIVADO", livro.getText().toString());
        livro.performClick();
        caixa = abrirSeguinte(FotosUnRg.class);
        assertEquals("Modo Livro: ATIVADO", ((Button) caixa.findViewById(R.id.botonabajo)).getText().toString());
        subirFotoAFoto(caixa);
        dialogo().findViewById(R.id.cancelar).performClick();
        abrirQuandoTerminar(Fotos.class);
        JSONArray r = backend.lista("arquivoscaixa");
        assertEquals(1, r.length());
        assertTrue(r.getJSONObject(0).getString("arquivo").startsWith("_livro_"));
        conferirPdf(backend.acharArquivo(r.getJSONObject(0).getString("arquivo")), 2, false);
        assertTrue(arquivosLocais().isEmpty());
    }

    @Test
    public void registroComRespostaVaziaAvisaEGuardaAsFotos() throws Exception {
        // Leaving with back before servidorMudo keeps the box and its photo. The box is then
        // reopened from row 0 of Fotos, so the upload meets the silenced server.
        caixaComFotos(abrirFotos("marina", "arquivo8"), "MLR-0001", "Contrato de guarda", 1).onBackPressed();
        servidorMudo();
        tocarLinha(abrirSeguinte(Fotos.class), 0);
        subirFotoAFoto(abrirSeguinte(FotosUnRg.class));
        abrirQuandoTerminar(Fotos.class);
        assertEquals("Falha ao transferir alguns arquivos. Por favor tente novamente.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, local("fotosdados", "SELECT foto FROM fotosdados").size());
    }

    @Test
    public void fotoPerdidaNaoParaASubidaDasOutras() throws Exception {
        FotosUnRg caixa = caixaComFotos(abrirFotos("marina", "arquivo8"), "MLR-0001", "Contrato de guarda", 1);
        caixa.findViewById(R.id.sacarfotos).performClick();
        tocarBotao("Nota fiscal");
        fotografar(Color.DKGRAY);
        caixa = sairDaCamara();
        // The notafiscal photo's file is deleted before upload. The contract photo must still be
        // uploaded, even though the toast reports a failure.
        String perdida = local("fotosdados", "SELECT foto FROM fotosdados WHERE slug = ?", "notafiscal").get(0);
        assertTrue(new File(app().getDir("fotos", 0), perdida).delete());
        subirFotoAFoto(caixa);
        abrirQuandoTerminar(Fotos.class);
        assertEquals("Falha ao transferir alguns arquivos. Por favor tente novamente.", ShadowToast.getTextOfLatestToast());
        JSONArray r = backend.lista("arquivoscaixa");
        assertEquals(1, r.length());
        assertEquals("contrato", r.getJSONObject(0).get("slug"));
    }

    @Test
    public void caixaSemArquivoParaSubirAvisaEGuardaAFotoNosDoisModos() throws Exception {
        FotosUnRg caixa = caixaComFotos(abrirFotos("marina", "arquivo8"), "MLR-0001", "Contrato de guarda", 1);
        // The only photo's file is deleted. The upload is then tried in normal mode and again
        // after botonabajo switches on book mode, and it must fail in both.
        assertTrue(new File(app().getDir("fotos", 0), local("fotosdados", "SELECT foto FROM fotosdados").get(0)).delete());
        subirFotoAFoto(caixa);
        tocarLinha(abrirQuandoTerminar(Fotos.class), 0);
        assertEquals("Falha ao transferir alguns arquivos. Por favor tente novamente.", ShadowToast.getTextOfLatestToast());
        abrirSeguinte(FotosUnRg.class).findViewById(R.id.botonabajo).performClick();
        caixa = abrirSeguinte(FotosUnRg.class);
        // The toast is reset so the second check cannot be met by the first failure's toast.
        ShadowToast.reset();
        subirFotoAFoto(caixa);
        dialogo().findViewById(R.id.cancelar).performClick();
        abrirQuandoTerminar(Fotos.class);
        assertEquals("Falha ao transferir alguns arquivos. Por favor tente novamente.", ShadowToast.getTextOfLatestToast());
        // The row survives both attempts, and nothing reaches arquivoscaixa.
        assertEquals(1, local("fotosdados", "SELECT foto FROM fotosdados").size());
        assertEquals(0, backend.lista("arquivoscaixa").length());
    }

    @Test
    public void telaViradaDuranteASubidaSobeDeNovo() throws Exception {
        caixaComFotos(abrirFotos("marina", "arquivo8"), "MLR-0001", "Contrato de guarda", 1).onBackPressed();
        tocarLinha(abrirSeguinte(Fotos.class), 0);
        // The controller is kept so the activity can be recreated in the middle of the upload, as
        // a screen rotation would do.
        ActivityController<FotosUnRg> caixa = controladorSeguinte(FotosUnRg.class);
        subirFotoAFoto(caixa.get());
        // After the recreate, the PDF named in the row does reach the backend. The row and the
        // count of 1 remain, so a second upload is needed, and it leaves exactly one entry and no
        // local rows.
        caixa.recreate();
        String pdf = local("fotosdados", "SELECT pdf FROM fotosdados").get(0);
        esperar(() -> backend.acharArquivo(pdf) != null);
        assertEquals("MLR-0001\nFotos: 1", caixa.get().titulo.getText().toString());
        subirFotoAFoto(caixa.get());
        abrirQuandoTerminar(Fotos.class);
        assertEquals(1, backend.lista("arquivoscaixa").length());
        assertTrue(local("fotosdados", "SELECT foto FROM fotosdados").isEmpty());
    }
}
