/*
 * Barcode and QR scanner screen that hands its result to other screens through the default
 * SharedPreferences. onCreate reads the routing code seguir, the prompt and two mode flags, clears
 * back, and starts a ZXing scan at once. A read is stored under respostaloop or qr, and under
 * qrcandidato, before volver opens the screen mapped to seguir. A cancelled or empty scan reaches
 * volver without storing anything, and several targets set extra keys of their own before opening.
 */
package melrolin.gestaodocumental;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class Barcode extends AppCompatActivity {
    /**
     * Stays null until a scan returns content; the volver targets test it to tell a read from a
     * cancel.
     */
    private String resultado;
    private String mensaje;

    public Integer seguir;
    public Boolean loopdireto;
    public Boolean candidato;
    /**
     * edit is created once in onCreate and reused by volverfotosqrindexar and volverpalletindexar.
     */
    public SharedPreferences sp;
    public SharedPreferences.Editor edit;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        seguir=sp.getInt("seguir",0);
        mensaje=sp.getString("info","Por favor escanear codigo QR ou Barcode");
        candidato=sp.getBoolean("candidatos",false);
        loopdireto=sp.getBoolean("loopdireto",false);

        // back is cleared here and set to true only in onBackPressed, so it tells whether this
        // screen was left with the back key.
        edit = sp.edit();
        edit.putBoolean("back",false);
        edit.commit();


        iniciar();
    }

    public void iniciar(){
        IntentIntegrator integrator=new IntentIntegrator(this);
        integrator.setPrompt(mensaje);
        integrator.setCameraId(0); // camara 0 principal 1 es selfie and tablet
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(true);

        try {

            integrator.initiateScan();

        } catch (Exception e) {

            // If the scan cannot start, the error is logged and this screen is relaunched to try
            // again.
            Log.e("BarcodeError",e.toString());
            reiniciar(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those are passed to super.
        IntentResult result=IntentIntegrator.parseActivityResult(requestCode,resultCode,data);

        if (result != null) {
            // A cancelled scan or an empty read routes through volver with nothing stored.
            if (result.getContents() == null || result.getContents().isEmpty()) {
                Toast.makeText(this, "Sem resposta, ou erro no QR or Barcode", Toast.LENGTH_SHORT).show();
                volver();
            } else {

                resultado = result.getContents();
                seguir(resultado);

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void seguir(String res){
        Log.e("RESUTLADO QR", res);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            SharedPreferences.Editor e = sp.edit();


            // In loop mode the read goes to respostaloop and procesarqr is not set; otherwise it
            // goes to qr with procesarqr true.
            if (loopdireto){
                e.putString("respostaloop",res);
            } else {
                e.putString("qr",res);
                e.putBoolean("procesarqr",true);
            }


            // qrcandidato is rewritten on every read, with the read or with an empty string, so a
            // value from an earlier scan does not linger.
            Boolean candidatos=sp.getBoolean("candidatos",false);

            if (candidatos){
                Log.e("BARCODE","Candidatos TRUE");
                e.putString("qrcandidato",res);
            } else {
                e.putString("qrcandidato","");
                Log.e("BARCODE","Candidatos FALSE");
            }


            e.commit();

        volver();

    }


    @Override
    public void onBackPressed() {

        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        e.putBoolean("continuo",false);
        e.putBoolean("back",true);
        e.commit();

        // Codes 3 and 7 wipe the pending indexing state and go to Inicio; the editor's second
        // commit writes these keys after continuo and back are already stored.
        if (seguir == 3 || seguir == 7) {

            e.putString("ultimainfoindexar","");
            e.putBoolean("indexarsemcaixa", false);
            e.putBoolean("procesarqr", false);
            e.putBoolean("candidatos", false);
            e.putString("qr","");
            e.commit();

            Intent fotos = new Intent(this, Inicio.class);
            finish();
            startActivity(fotos);

        } else {

            volver();
        }
    }


    public void volver(){


        // A seguir code with no case here leaves the scanner screen open with no navigation.
        switch (seguir){
            case 3:
                volverfoto();
                break;
            case 4:
                volvercaja();
                break;
            case 5:
                volverfretecomp();
                break;
            case 6:
                volversame();
                break;
            case 7:
                volverfotosqrindexar();
                break;
            case 8:
                volvergrupos();
                break;
            case 9:
                volverpallet();
                break;
            case 10:
                volverauditoria();
                break;
            case 11:
                volverpalletindexar(false);
                break;
            case 12:
                volverpalletindexar(true);
                break;
            case 30:
                volveravulsos();
                break;

        }

    }

    public void volverfoto(){


        // procesarqr is set here only when candidate mode is on and a read exists; seguir already
        // set it for non-loop reads.
        if(candidato && resultado != null) {

            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
            e.putBoolean("procesarqr", true);
            e.commit();
        }
            Intent fotos = new Intent(this, Fotos.class);
            finish();
            startActivity(fotos);

    }

    /**
     * Uses the shared editor from onCreate; a scan that returned nothing (resultado null) stores
     * nothing.
     */
    public void volverfotosqrindexar(){

        if (resultado != null) {
            edit.putString("ultimainfoindexar",resultado);
            edit.putBoolean("indexarsemcaixa", true);
            edit.putBoolean("procesarqr", true);
            edit.putBoolean("candidatos", true);
            edit.commit();
        }

        Intent fotos = new Intent(this, Fotos.class);
        finish();
        startActivity(fotos);

    }

    public void volverpallet(){


        // The Handler binds to the current thread's looper, so finish and the start of Pallets run
        // there 100 ms later.
        Handler postDelayedThread = new Handler();
        postDelayedThread.postDelayed(new Runnable() {
            public void run() {

                Intent pallet = new Intent(Barcode.this, Pallets.class);
                finish();
                startActivity(pallet);

            }
        }, 100);
    }

    public void volverpalletindexar(Boolean qr){



        Intent pallet = new Intent(Barcode.this, PalletsIndexar.class);

        // endereco records which code led here: true for 12, false for 11.
        edit.putBoolean("endereco",qr);
        edit.commit();

        finish();
        startActivity(pallet);

    }

    public void volverauditoria(){


                Intent pallet = new Intent(Barcode.this, AuditoriaEnredecos.class);
                finish();
                startActivity(pallet);
    }




    public void volverfretecomp(){


        Intent nuevaactivity= new Intent(this,Fretecomprobante.class);

        finish();
        startActivity(nuevaactivity);


    }

    public void volversame(){


        Intent same= new Intent(this,Same.class);

        finish();
        startActivity(same);


    }

    public void volvergrupos(){

        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (resultado != null) {
            e.putBoolean("procesarqr",true);
            // The read is stored under both rgindexar and grupo.
            e.putString("rgindexar",resultado);
            e.putString("grupo",resultado);
            e.commit();
        }


        Intent fotos = new Intent(this, FotosUnGrupo.class);
        finish();
        startActivity(fotos);

    }

    public void volveravulsos(){

        Intent avulsos = new Intent(this, DocumentosAvulsos.class);
        finish();
        startActivity(avulsos);
    }

    public void volvercaja(){

            Intent caja = new Intent(this, Cajas.class);
            finish();
            startActivity(caja);


            }

    /**
     * Relaunches this screen, whose onCreate starts a new scan.
     */
    public void reiniciar(View v){
        Intent nuevaactivity= new Intent(this,Barcode.class);
        finish();
        startActivity(nuevaactivity);
    }
}
