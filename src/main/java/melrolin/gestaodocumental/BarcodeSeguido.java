/*
 * Continuous scanner: each successful read is shown in a toast and this screen relaunches itself
 * to scan again, without storing the read. A null result from a cancelled scan, or the back key,
 * ends the loop and returns to Inicio.
 */
package melrolin.gestaodocumental;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class BarcodeSeguido extends AppCompatActivity {
    private String resultado;
    private String mensaje;
    public Integer seguir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        seguir=sp.getInt("seguir",0);
        mensaje=sp.getString("info","Por favor escanear codigo QR ou Barcode");

        iniciar();
    }

    public void iniciar(){
        IntentIntegrator integrator=new IntentIntegrator(this);
        integrator.setPrompt(mensaje);
        integrator.setCameraId(0);



        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(true);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result=IntentIntegrator.parseActivityResult(requestCode,resultCode,data);

        if (result != null) {
            // Only null contents end the loop; an empty string is toasted and triggers another
            // scan like any read.
            if (result.getContents() == null) {
                Toast.makeText(this, "Sem resposta, ou erro no QR or Barcode", Toast.LENGTH_SHORT).show();
                volver();
            } else {

                resultado = result.getContents();

                Toast.makeText(this, resultado, Toast.LENGTH_SHORT).show();

                // Scan again right away for continuous reading
                reiniciar(null);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stores the read as qr with procesarqr true, committed before returning to Inicio.
     */
    public void seguir(String res){
        Log.e("RESUTLADO QR", res);
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        e.putString("qr",res);
        e.putBoolean("procesarqr",true);
        e.commit();

        volver();

    }


    @Override
    public void onBackPressed() {

        volver();

    }

    public void volverfoto(){
            Intent nuevaactivity= new Intent(this,Fotos.class);
            finish();
            startActivity(nuevaactivity);

    }

    public void volvercaja(){
        Intent nuevaactivity= new Intent(this,Cajas.class);
        finish();
        startActivity(nuevaactivity);

    }

    /**
     * Returns to Inicio whatever seguir holds; both the back key and a null result come through
     * here.
     */
    public void volver() {
        Intent nuevaactivity = new Intent(this, Inicio.class);
        finish();
        startActivity(nuevaactivity);

    }

    /**
     * Finishing and restarting this activity makes onCreate call iniciar, so each relaunch opens a
     * fresh scan.
     */
    public void reiniciar(View v){
        Intent nuevaactivity= new Intent(this,BarcodeSeguido.class);
        finish();
        startActivity(nuevaactivity);

    }
}
