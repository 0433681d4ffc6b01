package melrolin.gestaodocumental

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.exifinterface.media.ExifInterface
import java.io.File

/**
 * Hosts the camera fragment and returns the chosen file name, EXIF orientation and directory to
 * the caller through setResult. The Java screens start it with no extras: then it answers them
 * through prefs and a restart (volverseguir).
 */
class Camara2 : AppCompatActivity() {


    var flash: Boolean = false

    var info: String? = null
    var seguir: Int = 0
    var tipo: Int = 0
    var titulo: TextView? = null
    var foto: String? = null
    var path_imagenes: String? = null
    var db_dados: SQLiteDatabase? = null
    var strdir = "fotosindexar"
    var porprefs = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.camara2)

        try {
            this.supportActionBar!!.hide()
        } catch (e: Exception) {
        }


        titulo = findViewById(R.id.titulo)
        // info is still null here because extras are read below, so the title shows the text
        // "null".
        titulo!!.text = info + ""

        val titulo: TextView = findViewById(R.id.numfotos)

        try {
            this.foto = intent.getStringExtra("foto")
        } catch (e: Exception) {
            this.foto =
                Gen().randomstring(8)+".jpg"

        }

        try {
            // A missing "dir" extra throws on !!, and the catch falls back to "fotosindexar".
            this.strdir = intent.getStringExtra("dir")!!
        } catch (e: Exception) {
            this.strdir = "fotosindexar"

        }

        try {
            this.info = intent.getStringExtra("info")
        } catch (e: Exception) {
            this.info = ""

        }

        try {
            this.flash = intent.getBooleanExtra("flash", false)
        } catch (e: Exception) {
        }

        // Without extras the job comes from the prefs the screen wrote: foto, info and seguir; the
        // photo goes to getDir("fotos"), or getDir("same") for Same (seguir 6).
        porprefs = !intent.hasExtra("foto")
        if (porprefs) {
            val sp = PreferenceManager.getDefaultSharedPreferences(this)
            this.foto = sp.getString("foto", "")
            this.info = sp.getString("info", "")
            this.seguir = sp.getInt("seguir", 0)
            this.strdir = if (seguir == 6) "same" else "fotos"
            this.titulo!!.text = info
        }

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so adding again would stack a second copy.
        if (savedInstanceState == null) {

            val bundle = Bundle()
            bundle.putString("message", info)
            bundle.putString("foto", foto)
            bundle.putBoolean("flash", flash)
            bundle.putString("strdir", strdir)

            val fragment = Camara2FragmentKotlin()
            fragment.arguments = bundle

            val transaction = this.fragmentManager.beginTransaction()
            transaction.replace(R.id.container, fragment)
            transaction.commit()
        }
    }


    /**
     * Writes the EXIF code of the orientation (degrees) into the image's tag, then returns
     * RESULT_OK, with the degrees, even if the EXIF write failed.
     */
    public fun procesarfoto(orientation: Int,imagem: File) {

        try{
            val exif = ExifInterface(imagem.absolutePath)
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, codigoexif(orientation).toString())
            exif.saveAttributes();
            Log.e("SALVOSALVO", "Orientation_"+ orientation.toString())

        }
        catch (e: java.lang.Exception)
        {
            e.printStackTrace();
        }

        if (porprefs) {
            volverseguir(this, true)
            return
        }

        val backIntent = Intent()
        backIntent.putExtra("arquivo", this.foto)
        backIntent.putExtra("orientation", orientation)
        backIntent.putExtra("dir", this.strdir)
        setResult(Activity.RESULT_OK, backIntent)
        finish()


    }

    /**
     * Back returns RESULT_CANCELED with empty file and dir and orientation 0, so the caller
     * receives every key on both paths.
     */
    override fun onBackPressed()
    {
        if (porprefs) {
            volverseguir(this, false)
            return
        }
        val backIntent = Intent()
        backIntent.putExtra("arquivo", "")
        backIntent.putExtra("orientation", 0)
        backIntent.putExtra("dir", "")
        setResult(Activity.RESULT_CANCELED, backIntent)
        finish()
    }



    public override fun onDestroy() {
        super.onDestroy()
        Runtime.getRuntime().gc()
        System.gc()
    }

    companion object {

        /** The standard EXIF orientation code of a clockwise turn of 0, 90, 180 or 270 degrees. */
        fun codigoexif(graus: Int): Int = when (graus) {
            90 -> ExifInterface.ORIENTATION_ROTATE_90
            180 -> ExifInterface.ORIENTATION_ROTATE_180
            270 -> ExifInterface.ORIENTATION_ROTATE_270
            else -> ExifInterface.ORIENTATION_NORMAL
        }

        /**
         * The answer to a Java screen (Camara1 too): camaraprocesar true after a photo, except for
         * a retake (cambiarfoto), whose file is already listed; Back also ends fotocontinua. Then
         * the screen of seguir, as its callers set it, starts again.
         */
        fun volverseguir(camara: Activity, tirada: Boolean) {
            val sp = PreferenceManager.getDefaultSharedPreferences(camara)
            val edit = sp.edit()
            edit.putBoolean("camaraprocesar", tirada && !sp.getBoolean("cambiarfoto", false))
            edit.putBoolean("cambiarfoto", false)
            if (!tirada) {
                edit.putBoolean("fotocontinua", false)
            }
            edit.commit()
            val tela = when (sp.getInt("seguir", 0)) {
                3 -> FotosUnRg::class.java
                4 -> Fretecomprobante::class.java
                5 -> DocumentosPessoais::class.java
                6 -> Same::class.java
                8 -> FotosUnGrupo::class.java
                30 -> DocumentosAvulsos::class.java
                else -> Inicio::class.java
            }
            camara.finish()
            camara.startActivity(Intent(camara, tela))
        }
    }

}
