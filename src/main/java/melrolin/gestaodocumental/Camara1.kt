/*
 * Runs a full-screen camera capture screen on the android.hardware.Camera API: it shows a live
 * preview on a SurfaceView, takes one JPEG after an autofocus pass, writes it to an app-private
 * directory with an EXIF orientation tag, and then ends. onCreate reads the job from intent extras
 * or, when there is no "foto" extra, from shared preferences. The surface callbacks open,
 * configure and release the camera. A tap calls autoFocus, whose callback calls takePicture, whose
 * JPEG callback saves the file and calls volver. The camera, previewing, tirando and
 * camaraseleccionada fields are shared by all of these steps, and girarcamara and cambiarflash
 * reopen the camera in place.
 */
package melrolin.gestaodocumental

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.PixelFormat
import android.hardware.Camera
import android.media.ExifInterface
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

/**
 * As SurfaceHolder.Callback it ties the camera's lifetime to the preview surface: the camera opens
 * when the surface is created, the preview starts when the surface changes, and the camera is
 * released when the surface is destroyed.
 */
class Camara1 : AppCompatActivity(), SurfaceHolder.Callback {

    val RESULT_SAVEIMAGE: Int = 0
    private var mCamera: Camera? = null

    /**
     * Holds the degrees computed when the picture is saved; volver returns them as the
     * "orientation" extra.
     */
    var orientation: Int = 0

    lateinit var camera: Camera
    var surfaceView: SurfaceView? = null
    lateinit var surfaceHolder: SurfaceHolder
    /**
     * Set once startPreview has run in surfaceChanged; girarcamara and cambiarflash check it
     * before stopping and releasing the camera.
     */
    var previewing = false
    /**
     * Becomes true at the first autofocus result and goes back to false only in surfaceChanged, so
     * taps made while a picture is being taken start no new focus.
     */
    var tirando = false
    lateinit var controlInflater : LayoutInflater
    var foto: String? = null
    /**
     * 0 means back and 1 means front; rotation() uses it as the camera id, and the picture
     * callback uses it to choose the orientation formula.
     */
    var camaraseleccionada = 0
    var strdir = "fotosindex"
    var directory: File?=null
    /**
     * Read from preferences only; the value 6 selects the "same" directory.
     */
    var seguir = 0
    /**
     * When true, both exits go through Camara2.volverseguir instead of setResult.
     */
    var porprefs = false
    var info: String?= null
    var buttonTakePicture : Button? = null
    var flash = false
    var btnflash : ImageButton? = null
    var db_propostas : SQLiteDatabase? = null
    var db_dados : SQLiteDatabase? = null
    var titulo : TextView? = null
    var drawView: DrawView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.camara1)

        window.setFormat(PixelFormat.UNKNOWN)
        surfaceView = findViewById(R.id.camera_preview) as SurfaceView
        surfaceHolder = surfaceView!!.getHolder()
        surfaceHolder.addCallback(this)
        // Older platform versions need push buffers for the camera preview; newer ones set this
        // type themselves and ignore the call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        camaraseleccionada = 0

        controlInflater = LayoutInflater.from(baseContext)
        // The control layout is added over the camera layout at MATCH_PARENT, so its buttons sit
        // on top of the preview.
        val viewControl = controlInflater.inflate(R.layout.control, null)
        val layoutParamsControl = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        this.addContentView(viewControl, layoutParamsControl)


        titulo = (findViewById<View>(R.id.titulo) as TextView)



        val preferencias = PreferenceManager.getDefaultSharedPreferences(this)

        // getStringExtra returns null for a missing key rather than throwing, so in that case foto
        // is null, not a random name.
        try {
            foto = intent.getStringExtra("foto")
        } catch (e: Exception) {
            foto = Gen().randomstring(8) + ".jpg"
        }
        // A missing "dir" extra makes !! throw NullPointerException, which is caught, so strdir
        // becomes "fotosindexar".
        try {
            strdir = intent.getStringExtra("dir")!!
        } catch (e: Exception) {
            strdir = "fotosindexar"
        }

        try {
            info = intent.getStringExtra("info")
        } catch (e: Exception) {
            info = ""

        }

        try {
            flash = intent.getBooleanExtra("flash",false)
        } catch (e: Exception) {  }

        // Without extras the job comes from prefs, as in Camara2.
        porprefs = !intent.hasExtra("foto")
        // In preferences mode, foto, info and strdir from preferences replace anything read from
        // the extras.
        if (porprefs) {
            foto = preferencias.getString("foto", "")
            info = preferencias.getString("info", "")
            seguir = preferencias.getInt("seguir", 0)
            strdir = if (seguir == 6) "same" else "fotos"
        }

        (findViewById<View>(R.id.numfotos) as TextView).setText( preferencias.getInt("numerodefotos", 0).toString())
        btnflash = (findViewById<View>(R.id.flash_) as ImageButton)
        // The flash icon is white when flash is on and black when it is off; cambiarflash keeps it
        // in step.
        btnflash!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                cambiarflash(null)
            }
        })
        if (flash) {
            btnflash!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.flash_small_blanca))
        } else {
            btnflash!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.flash_samll_negro))
        }

        // Without a flash unit the toggle is hidden, and cambiarflash would do nothing anyway.
        if(!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
            btnflash!!.visibility = View.GONE
        }



        titulo!!.setText(info)
        // getDir creates the private directory if it does not exist yet; the photo file is written
        // inside it.
        directory = getApplicationContext().getDir(strdir, Context.MODE_PRIVATE)


        buttonTakePicture = findViewById(R.id.takepicture) as Button
        buttonTakePicture!!.setVisibility(View.VISIBLE)
        buttonTakePicture!!.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                // This only requests focus; the picture itself is taken inside
                // myAutoFocusCallback.
                if (!tirando) camera.autoFocus(myAutoFocusCallback);
            }
        })


        surfaceView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!tirando) camera.autoFocus(myAutoFocusCallback);
            }
        })

        val relativeLayout = findViewById<View>(R.id.background) as RelativeLayout
        relativeLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The shutter button stays disabled until the focus callback re-enables it.
                buttonTakePicture!!.setEnabled(false)
                if (!tirando) camera.autoFocus(myAutoFocusCallback);
                buttonTakePicture!!.setVisibility(View.VISIBLE)
            }
        })

    }

    /**
     * Runs after surfaceCreated and again on every size change, so a preview that is already
     * running is stopped before parameters and the display are set again.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int,width: Int, height: Int) {
        if (previewing) {
            camera.stopPreview()
            previewing = false
        }

        try {
            val params = camera.getParameters()
            // pixeis[b] and map (pixel count to list index) are filled from the same list, so the
            // count chosen by cercano maps back to a size; when two sizes have equal counts, the
            // later index wins in the map.
            val pixeis = IntArray(params.getSupportedPictureSizes().size)
            val map = HashMap<Int,Int>()
            val parameters = camera.getParameters()
            val mSupportedPictureSizes = parameters.supportedPictureSizes;
            for(b in 0..mSupportedPictureSizes.size-1){
                val res = mSupportedPictureSizes[b]
                Log.i("PictureSize", "Supported Size. Width: " + res.width + "height : " + res.height);
                val mp = res.width * res.height
                map.put(mp,b)
                pixeis[b] = mp
            }
            // pick the supported picture size whose pixel count is closest to 5 MP
            val near = cercano(pixeis, 5000000)

            // The lookup cannot be null, because cercano returns one of the pixeis values and
            // every one of them was put in the map. For example, 2592x1944 = 5,038,848 beats
            // 1920x1080 = 2,073,600.
            val bd = map.get (near)!!
            val res = mSupportedPictureSizes[bd]
            var fdg = res.width.toString() +" " +res.height.toString()

            params.setPictureSize(res.width,res.height );
            camera.setParameters(params);

            camera.setPreviewDisplay(surfaceHolder)
            camera.startPreview()
            camera.setDisplayOrientation(rotation())
            previewing = true
            tirando = false
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    // returns the element of numbers closest to myNumber
    fun cercano(numbers: IntArray, myNumber: Int): Int {
        // numbers must not be empty, because numbers[0] is read first. Because the test is a
        // strict <, a tie keeps the earlier element: for [3000000, 7000000] and 5000000, both
        // distances are 2,000,000, so 3000000 is returned.
        var disMin = Math.abs(numbers[0] - myNumber)
        var idx = 0
        for (c in 1 until numbers.size) {
            val cdisMin = Math.abs(numbers[c] - myNumber)
            if (cdisMin < disMin) {
                idx = c
                disMin = cdisMin
            }
        }
        return numbers[idx]
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            // An exception here is swallowed, so camera keeps whatever value it had before.
            camera = Camera.open()
            camera.setDisplayOrientation(rotation())
        } catch (e: Exception) {
        }

    }

    /**
     * Reads CameraInfo for the open camera (camaraseleccionada). Back-facing example: sensor
     * orientation 90 with ROTATION_90 gives (90 - 90 + 360) % 360 = 0. Front-facing example:
     * orientation 270 with ROTATION_0 gives 270, then (360 - 270) % 360 = 90 for the mirrored
     * preview; the saved photo turns by the unmirrored 270.
     */
    fun rotation(): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(camaraseleccionada, info)
        val display = windowManager.getDefaultDisplay()
        val rotation = display.getRotation()
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        var result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360  // compensate the mirror
        } else {  // back-facing
            // Adding 360 keeps the result non-negative; for example, orientation 0 with
            // ROTATION_270 gives (0 - 270 + 360) % 360 = 90.
            result = (info.orientation - degrees + 360) % 360
        }

        return  result
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Releasing the camera frees it for other apps; when the surface comes back,
        // surfaceCreated opens a new instance.
        camera.stopPreview()
        camera.release()
        previewing = false
    }

    fun mostrarinfo(view: View?) {
        // A positive button with a null listener just dismisses the dialog.
        AlertDialog.Builder(this)
            .setMessage(info)
            .setPositiveButton(android.R.string.ok, null).show()
    }


    override fun onBackPressed() {
        if (porprefs) {
            Camara2.volverseguir(this, false)
            return
        }
        // A cancel still returns the file name, with "orientation" and "dir" as empty strings.
        val data = Intent()
        data.putExtra("arquivo", foto)
        data.putExtra("orientation", "")
        data.putExtra("dir", "")
        setResult(RESULT_CANCELED, data)
        finish()
    }

    companion object {

        private fun getOutputMediaFile(foto: String?,directory: File?): File {
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            // The file is simply directory joined with the foto name.
            return File(directory,foto)
        }
    }
    var myPictureCallback_JPG: Camera.PictureCallback =
        Camera.PictureCallback {data, camera ->

            val pictureFile: File = getOutputMediaFile(foto,directory)


            try {
                // FileOutputStream truncates an existing file of the same name, so a repeated name
                // overwrites the earlier picture. If the write throws an IOException, volver is
                // never reached.
                val fos = FileOutputStream(pictureFile)
                fos.write(data)
                fos.close()
                // The EXIF tag below stores the standard code of this turn, and its degrees are
                // returned to the caller in volver().
                orientation = if (camaraseleccionada == 1) (360 - rotation()) % 360 else rotation()
                // A failure while writing EXIF is only printed, and the result is still returned.
                try {
                    val exif = ExifInterface(pictureFile.absolutePath)
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, ""+Camara2.codigoexif(orientation))
                    exif.saveAttributes()
                }
                catch (ex: Exception) {
                    ex.printStackTrace()
                }
                volver()
            } catch (e: IOException) {
            }
        }

    /**
     * In preferences mode it hands off to Camara2.volverseguir with true. Otherwise it returns
     * RESULT_OK with the file name, the orientation in degrees as an Int, and strdir, which is the
     * directory name passed to getDir.
     */
    fun volver() {
        if (porprefs) {
            Camara2.volverseguir(this, true)
            return
        }
        val returnIntent = Intent()
        returnIntent.putExtra("arquivo", foto)
        returnIntent.putExtra("orientation", orientation)
        returnIntent.putExtra("dir", strdir)
        setResult(RESULT_OK, returnIntent)
        finish()
    }


    /**
     * The focus result b is ignored, so a picture is taken whether or not focus succeeded.
     * Re-enables the button that the background click disabled. tirando keeps a second focus
     * result, and new focus taps, away until the preview starts again.
     */
    @Suppress("DEPRECATION")
    var myAutoFocusCallback : Camera.AutoFocusCallback= Camera.AutoFocusCallback{ b, _ ->

        buttonTakePicture!!.setEnabled(true)
        if (tirando) return@AutoFocusCallback
        tirando = true

        camera.takePicture(null,null,myPictureCallback_JPG)
    }

    @Suppress("DEPRECATION")
    var myShutterCallback: Camera.ShutterCallback = Camera.ShutterCallback {

    }
    public override fun onDestroy() {
        super.onDestroy()
        val runtime = Runtime.getRuntime()
        runtime.gc()
        System.gc()

    }

    /**
     * Switching happens only when the device reports more than one camera. camaraseleccionada is
     * updated before rotation() runs, so the orientation is read for the newly opened camera.
     */
    fun girarcamara(view: View?) {
        if (Camera.getNumberOfCameras() > 1) {


            if (previewing) {
                camera.stopPreview();
                camera.release();
            }
            if (camaraseleccionada == 0) {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT)
                camaraseleccionada = 1
                camera.setDisplayOrientation(rotation())
            } else {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                camaraseleccionada = 0
                camera.setDisplayOrientation(rotation())
            }

            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (e: IOException) {
                e.printStackTrace();
            }
            camera.startPreview();
        }
    }

    /**
     * Reopening the camera resets its parameters, so when flash is turned off the fresh instance
     * has no torch mode; when flash is on, FLASH_MODE_TORCH keeps the light lit during the
     * preview, not only at capture.
     */
    fun cambiarflash(view: View?){

        if(packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){

            flash = !flash
            if (flash) {
                btnflash!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.flash_small_blanca))
            }else{
                btnflash!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.flash_samll_negro))
            }

            if (previewing) {
                camera.stopPreview();
                camera.release();
            }
            // This reopens the camera in use (camaraseleccionada), now with the torch setting.
            if (camaraseleccionada == 1) {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT)

                if(flash) {
                    val params = camera.parameters
                    params.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                    camera.setParameters(params)
                }
                camera.setDisplayOrientation(rotation())
                camaraseleccionada = 1
            } else {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);

                if(flash) {
                    val params = camera.parameters
                    params.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                    camera.setParameters(params)
                }

                camera.setDisplayOrientation(rotation())
                camaraseleccionada = 0
            }

            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (e: IOException) {
                e.printStackTrace();
            }
            camera.startPreview();
        }
    }
}
