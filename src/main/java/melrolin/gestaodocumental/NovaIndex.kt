/*
 * Lets the user photograph document pages into the private "fotosindexar" directory, read an index
 * text from one of them with cloud OCR, put the photos into a PDF, upload it to Firebase Storage
 * and then post its path, with company, document type, RG and text, to the server for indexing.
 * Choices and settings live in default SharedPreferences through the shared editor edit, so each
 * start restores them. trazerarquivos is the hub: every camera result, deletion or finished
 * indexing comes back to it, and it either starts OCR or calls verificarsubir. verificarsubir may
 * confirm and then run subirarquivos, pdfmulti, subirpdf, indexar and procesarindex in turn.
 * procesarindex deletes the sent batch and calls trazerarquivos again, so with fotosporpdf set the
 * batches go up one after another.
 */
package melrolin.gestaodocumental

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.chrisbanes.photoview.PhotoView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.document.FirebaseVisionCloudDocumentRecognizerOptions
import com.google.firebase.ml.vision.document.FirebaseVisionDocumentText
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.OnPausedListener
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.google.zxing.ResultPoint
import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.Image
import com.itextpdf.text.PageSize
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.PdfWriter
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer

import kotlin.concurrent.schedule
import kotlin.math.roundToInt

import org.json.JSONException
import org.json.JSONObject

class NovaIndex : AppCompatActivity() {

    /**
     * Document-type spinner backed by listDocumentos; the matching slug sits in listDocId at the
     * same index.
     */
    private var DocSpinner: Spinner? = null
    /**
     * Model spinner backed by listmodelos; the chosen id is read from listmodid at the same index.
     */
    private var ModSpinner: Spinner? = null
    /**
     * Company spinner backed by listEmpresas; a selection becomes an id through listEmpId.
     */
    private var PartSpinner: Spinner? = null
    var camerabtn: ImageButton? = null
    var subirbtn: ImageButton? = null
    lateinit var qrbtn: ImageButton
    var rget: TextInputEditText? = null
    var textoindexar: TextInputEditText? = null
    var nDialog: ProgressDialog? = null
    lateinit var configbnt: ImageButton
    lateinit var actualizarbtn: ImageButton
    /**
     * Assigned only when abrirqr builds the QR dialog; resumeScanner and the torch calls must not
     * run before that, as the lateinit field would throw.
     */
    lateinit var dbvScanner: DecoratedBarcodeView
    var storage: FirebaseStorage? = null
    /**
     * Taken from storage only once updateUI sees a Firebase user; subirpdf needs it and reports an
     * error while it is null.
     */
    var storageRef: StorageReference? = null
    /**
     * Parallel lists: listEmpresas[i] is the shown company name and listEmpId[i] its id. Both are
     * cleared and refilled together in procesarempresas, and lookups go name, indexOf, id, so a
     * duplicate name always resolves to its first id.
     */
    var listEmpresas: ArrayList<String> = arrayListOf()
    var listEmpId: ArrayList<String> = arrayListOf()
    /**
     * Parallel lists of document-type names and slugs from procesardocumentos, looked up the same
     * way.
     */
    var listDocumentos: ArrayList<String> = arrayListOf()
    var listDocId: ArrayList<String> = arrayListOf()
    /**
     * Model names and their integer ids, kept parallel; modelo and pos_modelo hold a listmodid
     * value, not a spinner position.
     */
    var listmodelos: ArrayList<String> = arrayListOf()
    var listmodid: ArrayList<Int> = arrayListOf()
    /**
     * Names of the .jpg files now in fotosindexar. The adapter holds this same list instance, so
     * it is cleared and refilled in place and then notifyDataSetChanged is called; pdfmulti and
     * ocr pick files from it by index.
     */
    var listaarquivos: ArrayList<String> = arrayListOf()
    var recyclerView: RecyclerView? = null
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: NovaIndexAdapter
    /**
     * Sent with every server request; when prefs have none, the fallback from
     * Gen().randomstring(10) is not saved here, so it differs on each start.
     */
    var token: String = ""
    /**
     * True only after updateUI has seen a signed-in Firebase user.
     */
    var temlogin: Boolean = false
    /**
     * Each of these stays true until its spinner's first onItemSelected callback, which is ignored
     * so the restored choice is not written back to prefs. The flags never return to true, so
     * later refills of the same spinner are handled as user choices.
     */
    var firstselemp: Boolean = true
    var firstseldoc: Boolean = true
    var firstselmod: Boolean = true
    /**
     * Selected company id, set from the restored em_id_s, the company spinner or empresaspinner;
     * it is part of the storage path, so subirarquivos refuses to upload while it is blank.
     */
    var empresa: String = ""
    /**
     * Slug of the selected document type; subirarquivos also needs it non-blank.
     */
    var slug: String = ""
    /**
     * Request code matched in onActivityResult to tell camera results apart.
     */
    val REQUEST_IMAGE_CAPTURE = 567
    private var mAuth: FirebaseAuth? = null
    private var sp: SharedPreferences? = null
    private var edit: SharedPreferences.Editor? = null
    /**
     * Number of .jpg files counted by the last trazerarquivos; verificarsubir compares it with
     * num_subir, and the upload dialog and progress title show it.
     */
    var totalarquivos: Int = 0
    /**
     * When true, each successful photo opens the camera again at once; toggled by a long press on
     * the camera button and not saved.
     */
    var fotocontinua: Boolean = false
    /**
     * Read by ocr to choose both the crop before recognition and how the recognized text is cut
     * down.
     */
    var modelo: Int = 0 //1 generico, 2 contrato, 3 documento padrao hospitais
    /**
     * Length of the RG text before the latest change, set in beforeTextChanged.
     */
    var antes: Int = 0
    /**
     * Set by the refresh and upload buttons to force a read on the next trazerarquivos;
     * AbrirCamara clears it.
     */
    var iniciarocr = false
    /**
     * Saved as "ocr"; true means an index text is still to be read. It turns true after a refresh
     * or a deleted batch and false once a text is saved.
     */
    var ocr = false
    /**
     * With a pending read, OCR starts once at least this many photos exist and reads the photo at
     * index num_ocr - 1; num_ocr 2 reads listaarquivos[1] after the second photo. Zero turns the
     * automatic read off.
     */
    var num_ocr = 0
    /**
     * When above zero, the upload flow starts as soon as the photo count equals it exactly: with 4
     * it fires at the fourth photo, not at the fifth.
     */
    var num_subir = 0
    /**
     * Saved model id (prefs key pos_modelo), a listmodid value despite the name; procesarmodelos
     * looks up its index to restore the spinner.
     */
    var pos_modelo = 0
    /**
     * The index text indexar sends; kept in prefs as textosalvo and cleared whenever a new read
     * starts.
     */
    var textosalvo: String = ""
    /**
     * Sent as us_id with every indexing request.
     */
    var us_id: String = ""
    /**
     * Used only to ask the server for the models.
     */
    var em_id: String = ""
    /**
     * The saved company choice, restored into the company spinner.
     */
    var em_id_s: String = ""
    /**
     * When true, the RG watcher inserts the hyphen and switches keyboards; toggled by a long press
     * on the RG field.
     */
    var autoeditar = true
    var slug_s: String = ""
    /**
     * Set by the upload button so verificarsubir uploads once even when no count rule is met.
     */
    var primerosubir: Boolean = false
    /**
     * When true, uploads wait for a yes in confrimarsubida.
     */
    var confirmarsubir: Boolean = true
    /**
     * When true, every OCR result is shown for editing before it is saved; blank results are shown
     * either way.
     */
    var confirmartexto: Boolean = true
    /**
     * When above zero, each PDF takes only this many photos and apagararquivos deletes only that
     * many; 0 means all photos at once.
     */
    var fotosporpdf = 0
    /**
     * Set by pdfmulti when photos are split; keeps verificarsubir uploading batch after batch
     * until trazerarquivos finds no photos.
     */
    var subindotudo: Boolean = false
    /**
     * Cleared by onBackPressed and onDestroy so an OCR answer arriving later opens no dialogs.
     */
    var naatividade: Boolean = true

    /**
     * Restores the saved settings and choices, wires the buttons and field listeners, then starts
     * Firebase sign-in and the three server loads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.novaindex)
        try {
            supportActionBar!!.hide()
        } catch (e: Exception) {
        }

        // One ProgressDialog serves every loading step: each sholoading call retitles and shows
        // it, and each closeloading hides it, whichever request finishes.
        nDialog = ProgressDialog(this)
        sp = PreferenceManager.getDefaultSharedPreferences(this)
        edit = sp!!.edit()
        token = sp!!.getString("token", Gen().randomstring(10))
        us_id = sp!!.getString("us_id", "")
        em_id = sp!!.getString("em_id", "")
        em_id_s = sp!!.getString("em_id_s", "8")
        slug_s = sp!!.getString("slug_s", "")
        Log.e("Slugsalvo", slug_s)
        textosalvo = sp!!.getString("textosalvo", "")
        num_ocr = sp!!.getInt("num_ocr", 0)
        num_subir = sp!!.getInt("num_subir", 0)
        pos_modelo = sp!!.getInt("pos_modelo", 0)
        fotosporpdf = sp!!.getInt("fotosporpdf", 0)
        ocr = sp!!.getBoolean("ocr",false)
        confirmarsubir = sp!!.getBoolean("confirmarsubir",true)
        confirmartexto = sp!!.getBoolean("confirmartexto",true)

        // modelo starts from the saved model id, so ocr crops and parses correctly before the
        // model list arrives.
        modelo = pos_modelo

        PartSpinner = findViewById<Spinner>(R.id.spinnerPart)
        DocSpinner = findViewById<Spinner>(R.id.spinnerDoc)
        ModSpinner = findViewById<Spinner>(R.id.spinnerMod)
        camerabtn = findViewById<ImageButton>(R.id.camera)
        subirbtn = findViewById<ImageButton>(R.id.subir)
        rget = findViewById<TextInputEditText>(R.id.rg)
        qrbtn = findViewById<ImageButton>(R.id.qr)
        configbnt = findViewById<ImageButton>(R.id.config)
        actualizarbtn = findViewById<ImageButton>(R.id.actualizar)

        // The RG is restored only when one was saved, and salvarrg saves only values longer than 7
        // characters.
        val rg_s = sp!!.getString("rg_s", "")
        if (rg_s.isNotEmpty() && rg_s != "") {
            rget!!.setText(rg_s)
        }

        // A long press switches the automatic RG formatting in onTextChanged on or off; the choice
        // is not saved.
        rget!!.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                autoeditar = !autoeditar
                if (autoeditar) {
                    alertar("Texto tipo RG novo ativado", 2)
                } else {
                    alertar("Texto tipo RG Antigo ativado", 2)
                }
                return true
            }

        })

        actualizarbtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                atualizarocr()
            }

        })


        // Shapes the RG as it is typed and saves it; afterTextChanged and onTextChanged both call
        // salvarrg, and each setText inside makes the watcher run again.
        rget!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                salvarrg()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Lets onTextChanged tell that exactly the third character was just typed.
                antes = s.toString().length
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val rg = rget?.text.toString().toUpperCase()
                val tamhoy = rg.length

                if (autoeditar) {
                    // Going from 2 to 3 characters appends a hyphen to the upper-cased text unless
                    // it has one, so "ab1" becomes "AB1-"; that setText re-enters the watcher,
                    // where length 4 switches the keyboard to digits.
                    if (tamhoy == 3 && antes == 2) {
                        if (!rg.contains("-")) {
                            rget?.setText(rg + "-")
                        }
                    } else if (tamhoy > 3) {
                        // Past three characters only digits are expected.
                        rget?.inputType = InputType.TYPE_CLASS_NUMBER
                    } else {
                        // Three or fewer characters use a text keyboard with capital letters.
                        rget?.inputType =
                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    }
                }

                val tamtexto = rget?.text?.length
                if (tamtexto != null) {

                    // Puts the cursor back at the end, since setText and inputType changes can
                    // move it.
                    rget?.setSelection(tamtexto)
                }

                salvarrg()

            }

        })

        // The index text field shows the saved text, so an OCR result survives a restart of the
        // screen.
        textoindexar = findViewById<TextInputEditText>(R.id.textoindexar)
        textoindexar!!.setText(textosalvo)

        // A long press opens the confirm dialog on the current text, the way to type or fix the
        // index text by hand; accepting saves it and may start the upload.
        textoindexar!!.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                var texto = textoindexar!!.text.toString()
                confirmartexto(texto)
                return true
            }

        })

        linearLayoutManager = LinearLayoutManager(this)
        recyclerView = findViewById<RecyclerView>(R.id.recycler)
        recyclerView?.setLayoutManager(linearLayoutManager)
        // The adapter shares listaarquivos itself, so trazerarquivos only needs to refill it and
        // notify.
        adapter = NovaIndexAdapter(listaarquivos, itemOnClick)
        recyclerView?.adapter = adapter

        // A tap opens the camera for one new photo.
        camerabtn!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                AbrirCamara()
            }

        })
        // A long press toggles continuous photos, and the button background shows the state.
        camerabtn!!.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                fotocontinua = !fotocontinua
                if (fotocontinua) {
                    try {
                        camerabtn!!.background = ContextCompat.getDrawable(this@NovaIndex, R.drawable.circulo_acent)
                    } catch (e: java.lang.Exception) {

                    }
                    alertar("Foto continua ativada", 2)
                } else {
                    try {
                        camerabtn!!.background = ContextCompat.getDrawable(this@NovaIndex, R.drawable.circulo_azul)
                    } catch (e: java.lang.Exception) {

                    }
                    alertar("Foto continua desativada", 2)
                }
                return true
            }

        })
        // Upload runs through a fresh read: primerosubir and iniciarocr are set, atualizarocr
        // reads the photo, and once the text is saved verificarsubir uploads because of
        // primerosubir. With no photos nothing happens.
        subirbtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                primerosubir = true
                iniciarocr = true
                atualizarocr()
            }

        })

        // Opens the settings dialog.
        configbnt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                configuraciones()
            }
        })


        try {
            // If this throws, storage stays null, storageRef is never set and every upload reports
            // an error.
            storage = FirebaseStorage.getInstance("gs://cloud.arquivos.example")
        } catch (e: Exception) {
            Gen().debug("ErrorStorage", e.toString())
        }
        // Sign-in starts first; the three loads then run at the same time, each answering into its
        // own procesar method.
        loginanonimo()
        trazerempresas()
        // Models are asked for with em_id from prefs, not with the company chosen in the spinner.
        trazermodelos(em_id)
        // Lists the photos already in the directory, which may at once start a read or an upload
        // if the saved counts are met.
        trazerarquivos()

        // Opens the QR dialog that fills the RG field.
        qrbtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                abrirqr()
            }
        })
    }

    /**
     * Shows msj in a Snackbar on the recycler view: tiempo 1 is short, 2 is long, and any other
     * value stays until Fechar is tapped.
     */
    fun alertar(msj: String, tiempo: Int) {
        val nv: View = findViewById(R.id.recycler)
        var tiempo_alerta = Snackbar.LENGTH_INDEFINITE
        if (tiempo == 1) {
            tiempo_alerta = Snackbar.LENGTH_SHORT
        }
        if (tiempo == 2) {
            tiempo_alerta = Snackbar.LENGTH_LONG
        }
        val snackbar = Snackbar.make(nv, msj, tiempo_alerta)
        snackbar.setAction("Fechar", object : View.OnClickListener {
            override fun onClick(v: View?) {
                snackbar.dismiss()
            }
        })
        snackbar.show()
    }


    /**
     * Relists the photos and picks the next step: a read when iniciarocr is set or a pending read
     * (ocr) has num_ocr photos, otherwise verificarsubir. Camera results, deletions and finished
     * indexing all come back here.
     */
    fun trazerarquivos() {

        listaarquivos.clear()

        val directory = applicationContext.getDir("fotosindexar", Context.MODE_PRIVATE)

        var cont = 0
        // walkTopDown also visits the directory itself and any subfolder; only names ending in
        // lower-case ".jpg" are listed, so PDFs built there are left out.
        directory.walkTopDown().forEach {

            if (it.name.endsWith(".jpg")) {
                listaarquivos.add(it.name)
                cont += 1
            }
        }
        adapter.notifyDataSetChanged()
        totalarquivos = cont

        // With no photos left, batch uploading stops.
        if (totalarquivos < 1) {
            subindotudo = false
        }
        Log.e("TotalArquivos", ">" + totalarquivos.toString() + "<")

        // While a read is due the upload check is skipped; it runs later from salvartextoocr once
        // a text is saved.
        if (iniciarocr || (num_ocr > 0 && ocr)) {
            // Waits until num_ocr photos exist; num_ocr 0 or 1 reads the first listed photo, 3
            // reads index 2.
            if (cont >= num_ocr && totalarquivos > 0) {
                var pos = num_ocr - 1
                if (pos < 0) {
                    pos = 0
                }

                // The old text is cleared before reading so it cannot be sent with the new batch.
                textosalvo = ""
                edit!!.putString("textosalvo", textosalvo)
                edit!!.commit()
                textoindexar?.setText("")

                var rut = listaarquivos[pos]
                ocr(rut)
            }
        } else {
            verificarsubir()
        }
    }

    /**
     * Uploads, through confrimarsubida when confirmarsubir is on or straight through subirarquivos
     * otherwise, when the count equals a positive num_subir or batch mode is on; failing both, a
     * pending primerosubir is used once.
     */
    fun verificarsubir() {
        if ((num_subir > 0 && totalarquivos == num_subir) || subindotudo) {
            if (confirmarsubir) {
                Log.e("Indexar", "Confirmar para subir")
                confrimarsubida()
            } else {
                Log.e("Indexar", "Subir Sin confirmar")
                subirarquivos()
            }
        } else if (primerosubir) {
            // Cleared before uploading so one button press gives one upload.
            primerosubir = false
            if (confirmarsubir) {
                Log.e("Indexar", "Confirmar para subir")
                confrimarsubida()
            } else {
                Log.e("Indexar", "Subir Sin confirmar")
                subirarquivos()
            }
        } else {
                Log.e("Indexar", "NÃO Subirautomaticamente")
        }
    }

    /**
     * Saves the slug of the spinner's current item as slug_s, read from the spinner rather than
     * from the slug field.
     */
    fun salvarslug() {
        var doc = slugdespinner()
        Log.e("Salvarslug", ">" + doc + "<")
        edit!!.putString("slug_s", doc)
        edit!!.commit()
    }

    /**
     * Values of 7 characters or fewer are not saved and leave the last saved RG in place.
     */
    fun salvarrg() {
        val rg = rget?.text.toString()
        if (rg.isNotBlank() && rg.length > 7) {
            edit!!.putString("rg_s", rg)
            edit!!.commit()
            Log.e("Salvo RG", rg)
        }
    }

    /**
     * Marks a read as pending, wipes the current text in the field, the field value and prefs, and
     * forces trazerarquivos to read again.
     */
    fun atualizarocr() {
        salvarocr(true)
        textoindexar?.setText("")
        textosalvo = ""
        edit!!.putString("textosalvo", "")
        edit!!.commit()
        iniciarocr = true
        trazerarquivos()
    }

    /**
     * Maps the selected name to its slug through the parallel lists; with no selection or an
     * unknown name indexOf gives -1, the lookup throws and "" is returned.
     */
    fun slugdespinner(): String {
        var doc = DocSpinner!!.selectedItem
        var doc_id = ""
        try {
            doc_id = listDocId[listDocumentos.indexOf(doc)]

            Log.e("Slug", ">" + doc_id + "<")
        } catch (e: Exception) {
        }
        return doc_id
    }

    /**
     * Same lookup for the company id, also "" when nothing matches.
     */
    fun empresaspinner(): String {
        var emp_id = ""
        try {
            var em = PartSpinner!!.selectedItem
            emp_id = listEmpId[listEmpresas.indexOf(em)]
            Log.e("Em_idsel", ">" + emp_id + "<")
        } catch (e: Exception) {

        }
        return emp_id
    }

    /**
     * Keeps the ocr flag and its saved copy in step.
     */
    fun salvarocr(ocrsalvar: Boolean) {
        ocr = ocrsalvar
        edit!!.putBoolean("ocr", ocrsalvar)
        edit!!.commit()
    }

    /**
     * Clears the sent batch and the text, marks a read as pending and relists, so the next batch
     * is read automatically when num_ocr is set and batch mode continues through verificarsubir.
     */
    fun apagararquivos() {
        listaarquivos.clear()

        val directory = applicationContext.getDir("fotosindexar", Context.MODE_PRIVATE)

        var posdelet = 0
        // fotosporpdf 0 or less means every photo is deleted; a positive value deletes only that
        // many.
        if (fotosporpdf <= 0) {
            posdelet = 0
        } else {
            posdelet = fotosporpdf
        }

        Log.e("Limite", posdelet.toString())
        var cont = 0
        directory.walkTopDown().forEach {

            // Here any path holding ".jpg" in any case counts as a photo; with fotosporpdf 5 and
            // 12 photos the first 5 met in walk order go and 7 stay.
            if (it.path.toLowerCase().contains(".jpg")) {
                cont += 1;
                Log.e("Pos", cont.toString())
                if (posdelet > 0) {
                    if (cont <= posdelet) {
                        Log.e("PosDelete", cont.toString())
                        it.delete()
                    } else {
                        Log.e("PosNODELETE", cont.toString())
                    }
                } else {
                    it.delete()
                }
            } else {
                // Everything else, such as the uploaded PDF, is always deleted.
                it.delete()
            }
        }

        textoindexar?.setText("")
        textosalvo = ""
        edit!!.putString("textosalvo", "")
        edit!!.commit()

        // The next relist then reads the remaining batch when num_ocr is set.
        salvarocr(true)

        adapter.notifyDataSetChanged()
        trazerarquivos()
    }

    /**
     * Posts action trazerempresas with the token through Requ().post; the callback closes the
     * loading dialog and hands the body to procesarempresas.
     */
    fun trazerempresas() {
        val params: MutableMap<String, String> = HashMap()
        params["token"] = token
        params["action"] = "trazerempresas"
        val callback: VolleyCallback = object : VolleyCallback {
            override fun onSuccess(result: String?) {
                closeloading()
                procesarempresas(result);
            }
        }
        sholoading("Atualizando empresas", "Espere por favor")
        Requ().post(callback, this, "/acoes/acoes_erp.php", params)
    }

    /**
     * Parses success and data[{emp_nome, emp_id}]; any other success value, or a JSON error,
     * leaves the lists and spinner as they were.
     */
    fun procesarempresas(response: String?) {
        try {
            var jsonObject = JSONObject(response)
            if (jsonObject.getString("success") == "true") {
                val data_arr = jsonObject.getJSONArray("data")
                var salvarrut = true;
                listEmpresas.clear()
                listEmpId.clear()
                for (i in 0 until data_arr!!.length()) {
                    val jsonak = data_arr!!.getJSONObject(i)
                    val name = jsonak.getString("emp_nome")
                    // Names that contain "null", are empty or are a single space are dropped
                    // together with their id, so the two lists stay aligned.
                    if (name.contains("null") || name=="" || name==" ") {
                        salvarrut = false
                    } else {
                        salvarrut = true
                    }
                    if (salvarrut) {
                        listEmpresas.add(name)
                        listEmpId.add(jsonak.getString("emp_id"))
                    }
                }
                PartSpinner!!.setAdapter(ArrayAdapter(this, android.R.layout.simple_spinner_item, listEmpresas))
                PartSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }

                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Only choices after the first callback save the company and reload its
                        // document types.
                        if (!firstselemp) {
                            empresa = listEmpId[position]
                            edit!!.putString("em_id_s", empresa)
                            edit!!.commit()
                            trazerdocumentos(empresa)
                        } else {
                            firstselemp = false
                        }
                    }
                }
                // Restores the saved company and loads its document types; any exception here is
                // ignored.
                try {
                    val index_emp = listEmpId.indexOf(em_id_s)
                    empresa = em_id_s
                    PartSpinner!!.setSelection(index_emp)
                    trazerdocumentos(em_id_s)
                } catch (e: Exception) {
                }
            }
        } catch (e: JSONException) {
            Gen().debug("Error Empresas", e.toString())
        }
    }

    /**
     * Same request pattern with action trazerdocumentos for one company id, answered into
     * procesardocumentos.
     */
    fun trazerdocumentos(em_id: String) {
        val params: MutableMap<String, String> = HashMap()
        params["token"] = token
        params["action"] = "trazerdocumentos"
        params["em_id"] = em_id
        val callback: VolleyCallback = object : VolleyCallback {
            override fun onSuccess(result: String?) {
                closeloading()
                procesardocumentos(result);
            }
        }
        sholoading("Trazendo documentos", "Espere por favor")
        Requ().post(callback, this, "/acoes/acoes_correcoes.php", params)
    }

    /**
     * Reads the types from data.cfg_cfg.TiposDoc, each with nome and slug; a JSON error leaves the
     * old lists.
     */
    fun procesardocumentos(response: String?) {
        try {

            var jsonObject = JSONObject(response)
            if (jsonObject.getString("success") == "true") {
                val data = jsonObject.getJSONObject("data")

                listDocumentos.clear()
                listDocId.clear()

                val cfg_cfg = data.getJSONObject("cfg_cfg")

                val data_arr = cfg_cfg.getJSONArray("TiposDoc")
                for (i in 0 until data_arr!!.length()) {
                    val jsonak = data_arr!!.getJSONObject(i)
                    listDocumentos.add(jsonak.getString("nome"))
                    listDocId.add(jsonak.getString("slug"))
                }
                DocSpinner!!.setAdapter(
                    ArrayAdapter(
                        this,
                        android.R.layout.simple_spinner_item,
                        listDocumentos
                    )
                )
                DocSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                        slug = ""
                    }

                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // After the first callback a choice sets slug and saves it as slug_s.
                        if (!firstseldoc) {
                            slug = listDocId[position]
                            salvarslug()
                            Gen().debug("emp-Slug", empresa + "_" + slug)
                        } else {
                            firstseldoc = false
                        }
                    }
                }
                try {
                    Log.e("CargarSlug", ">" + slug_s + "<")
                    // Selects the saved slug, or the first type when it is missing; slug is set
                    // here directly because the first callback is ignored, and an empty list
                    // leaves it "".
                    val index_doc = maxOf(listDocId.indexOf(slug_s), 0)
                    slug = listDocId.getOrElse(index_doc) { "" }
                    DocSpinner!!.setSelection(index_doc)
                } catch (e: Exception) {
                    Log.e("ERROR DOCUMENTO SALVO", e.toString())
                }
            }
        } catch (e: JSONException) {
            Gen().debug("Error Documentos", e.toString())
        }
    }

    /**
     * Same request pattern with action trazermodelos, answered into procesarmodelos.
     */
    fun trazermodelos(em_id: String) {
        Log.e("TrazaerModelos", ">" + em_id + "<")
        val params: MutableMap<String, String> = HashMap()
        params["token"] = token
        params["action"] = "trazermodelos"
        params["em_id"] = em_id
        val callback: VolleyCallback = object : VolleyCallback {
            override fun onSuccess(result: String?) {
                closeloading()
                procesarmodelos(result);
            }
        }

        sholoading("Trazendo Modelos", "Espere por favor")
        Requ().post(callback, this, "/acoes/acoes_correcoes.php", params)
    }

    /**
     * Parses data[{nome, id}], dropping the same blank-looking names as for companies.
     */
    fun procesarmodelos(response: String?) {
        try {
            var jsonObject = JSONObject(response)
            if (jsonObject.getString("success") == "true") {

                val data_arr = jsonObject.getJSONArray("data")
                var salvarrut = true
                listmodelos.clear()
                listmodid.clear()
                for (i in 0 until data_arr.length()) {
                    val jsonak = data_arr.getJSONObject(i)
                    val name = jsonak.getString("nome")
                    if (name.contains("null") || name=="" || name==" ") {
                        salvarrut = false
                    } else {
                        salvarrut = true
                    }
                    if (salvarrut) {
                        listmodelos.add(name)
                        listmodid.add(jsonak.getInt("id"))
                    }
                }
                ModSpinner!!.setAdapter(
                    ArrayAdapter(
                        this,
                        android.R.layout.simple_spinner_item,
                        listmodelos
                    )
                )
                ModSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }

                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // After the first callback the chosen id becomes modelo and is saved as
                        // pos_modelo, changing how the next read crops and parses.
                        if (!firstselmod) {
                            modelo = listmodid[position]
                            pos_modelo = modelo
                            edit!!.putInt("pos_modelo", modelo)
                            edit!!.commit()
                        } else {
                            firstselmod = false
                        }
                    }
                }
                try {
                    // Puts the spinner back on the saved model id; modelo itself is not changed
                    // here.
                    val index_modelo = listmodid.indexOf(pos_modelo)
                    ModSpinner!!.setSelection(index_modelo)
                } catch (e: Exception) {
                }
            }
        } catch (e: JSONException) {
            Gen().debug("Error Modelos", e.toString())
        }
    }

    /**
     * Opens a camera screen for a new random name (20 characters plus ".jpg") in fotosindexar:
     * Camara2 on Lollipop and later, otherwise Camara1, started after 500 ms from a Timer.
     */
    private fun AbrirCamara() {
        // Cleared so the relist after the photo reads text only by the num_ocr rule.
        iniciarocr = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val nombrenuevofoto = Gen().randomstring(20)
                val intent = Intent(this, Camara2::class.java)
                intent.putExtra("foto", nombrenuevofoto + ".jpg")
                intent.putExtra("dir", "fotosindexar")
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
            } else {
                val nombrenuevofoto = Gen().randomstring(20)
                val intent = Intent(this, Camara1::class.java)
                intent.putExtra("foto", nombrenuevofoto + ".jpg")
                intent.putExtra("dir", "fotosindexar")
                Timer("SettingUp", false).schedule(500) {
                    startActivityForResult(
                        intent,
                        REQUEST_IMAGE_CAPTURE
                    )
                }
            }
        } catch (ex: Exception) {
            Log.e("ERROR OPENCAMERA", ex.toString());
            alertar(
                "não foi possivel abrir a sua câmera, verifique as permissoes e tente novamente",
                3
            )
        }
    }

    /**
     * An OK camera result in continuous mode reopens the camera without relisting; the relist
     * comes when the chain ends, as a cancel or any other result relists after a notice.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            if (fotocontinua) {
                AbrirCamara()
            } else
                trazerarquivos()
        } else {
            alertar("A foto ultima foto foi cancelada", 3)
            trazerarquivos()
        }
    }

    /**
     * Rewrites the photo by a code: 1 keeps it, 2 turns it 270 degrees, 3 turns it 180, other
     * positive codes keep the turn. Each positive code first scales it to at most 2300 on the long
     * side and saves it as JPEG at quality 90; null or non-positive codes skip all that, and every
     * path ends in trazerarquivos.
     */
    fun rotarimage(photoPath: File, orientation: Int?) {
        if (orientation != null) {
            if (orientation > 0) {
                try {
                    var bitmap = BitmapFactory.decodeFile(photoPath.absolutePath)
                    Gen().debug("Orientation", ">" + orientation.toString() + "<")
                    bitmap = resizeBitmap(bitmap, 2300, 0, 0)
                    when (orientation) {
                        1 -> {
                            try {
                                bitmap = rotate(bitmap, 0.toFloat())
                            } catch (e: Exception) {
                            }

                        }
                        2 -> {
                            try {
                                bitmap = rotate(bitmap, 270.toFloat())
                            } catch (e: Exception) {
                            }

                        }
                        3 -> {
                            try {
                                bitmap = rotate(bitmap, 180.toFloat())

                            } catch (e: Exception) {
                            }

                        }
                    }



                    try {
                        FileOutputStream(photoPath).use { out ->
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                            out.flush()
                            Gen().debug("SaveRotate", "ok??")
                            bitmap.recycle()
                        }
                    } catch (e: java.lang.Exception) {
                        Gen().debug("ErrorSaveRotate", e.toString())
                    }
                } catch (e: java.lang.Exception) {
                    Gen().debug("RotateError", e.toString())
                }
            }
        }
        trazerarquivos()
    }

    /**
     * Reads text from one photo with the cloud document recognizer, cuts it down by modelo, then
     * shows it for confirmation or saves it at once.
     */
    fun ocr(foto: String) {
        // Set on each read so its answer may open dialogs until the screen is left.
        naatividade = true
        // Saves the current document choice before the read.
        salvarslug()
        Log.e("OCR", ">" + modelo.toString() + "<")
        var directory = applicationContext.getDir("fotosindexar", Context.MODE_PRIVATE)
        var file = File(directory, foto)
        var bitmap =
            BitmapFactory.decodeFile(file.path)

        val width = bitmap.width
        val height = bitmap.height
        try {
            // Large photos are scaled to 1024 on the long side and cut: model 2 loses 30% at top
            // and bottom, model 3 keeps the top half. 3000×4000 with model 3 scales to 768×1024,
            // drops 512 rows and sends 768×512. Small photos and other models go as decoded, and a
            // resize error keeps the decoded bitmap.
            when (modelo) {
                1 -> {
                    if (width > 1024 ||height > 1024) {
                        bitmap = resizeBitmap(bitmap, 1024, 0, 0)
                    }
                }
                2 -> {
                    if (width > 1024 ||height > 1024) {
                        bitmap = resizeBitmap(bitmap, 1024, 30, 30)
                    }

                }
                3 -> {
                    if (width > 1024 ||height > 1024)  {
                        bitmap = resizeBitmap(bitmap, 1024, 0, 50)
                    }
                }
            }
        } catch (e: Exception) {
        }

        val image = FirebaseVisionImage.fromBitmap(bitmap)

        // Language hints for Portuguese, Spanish and English.
        val options = FirebaseVisionCloudDocumentRecognizerOptions.Builder()
            .setLanguageHints(listOf("pt", "es", "en"))
            .build()

        val detector = FirebaseVision.getInstance()
            .getCloudDocumentTextRecognizer(options)

        sholoading("Verificando a imagem", "espere por favor")
        var resultadoEsperado = ""

        detector.processImage(image)
            .addOnSuccessListener(object : OnSuccessListener<FirebaseVisionDocumentText> {
                override fun onSuccess(result: FirebaseVisionDocumentText?) {
                    // Task completed successfully
                    Log.e("RESULTADoTOtAl", result!!.text.toString())
                    // Starts from the full text, which model 2 keeps when no paragraph has the
                    // contract marker.
                    resultadoEsperado = result.text.toString()

                    when (modelo) {
                        1 -> {
                            resultadoEsperado = result.text.toString()

                        }
                        2 -> {
                            for (block in result.blocks) {
                                val blockText = block.text
                                val blockConfidence = block.confidence
                                val blockLanguages = block.recognizedLanguages
                                val blockFrame = block.boundingBox

                                for (paragraph in block.paragraphs) {
                                    val paragraphText = paragraph.text
                                    val paragraphConfidence = paragraph.confidence
                                    val paragraphLanguages = paragraph.recognizedLanguages
                                    val paragraphFrame = paragraph.boundingBox

                                    // Takes the text from "CONTRATO N" on, cut to 38 characters,
                                    // without whitespace, then digits only: "CONTRATO Nº 123 456"
                                    // gives "123456". A later matching paragraph replaces an
                                    // earlier one.
                                    if (paragraphText.contains("CONTRATO N")) {
                                        val pos =
                                            paragraphText.indexOf("CONTRATO N")
                                        Log.e(
                                            "Position",
                                            ">" + paragraphText.length.toString() + "<>" + pos.toString() + "<"
                                        )
                                        resultadoEsperado = paragraphText
                                        resultadoEsperado =
                                            resultadoEsperado.takeLast(paragraphText.length - pos)
                                        resultadoEsperado = resultadoEsperado.take(38)
                                        resultadoEsperado = tirarespacios(resultadoEsperado)
                                        resultadoEsperado = tirarletras(resultadoEsperado)
                                        Log.e("texto", paragraphText)
                                        Log.e("CONTRATO", resultadoEsperado)

                                    }

                                    for (word in paragraph.words) {
                                        val wordText = word.text
                                        val wordConfidence = word.confidence
                                        val wordLanguages = word.recognizedLanguages
                                        val wordFrame = word.boundingBox

                                        for (symbol in word.symbols) {
                                            val symbolText = symbol.text
                                            val symbolConfidence = symbol.confidence
                                            val symbolLanguages = symbol.recognizedLanguages
                                            val symbolFrame = symbol.boundingBox
                                        }
                                    }
                                }
                            }
                        }
                        3 -> {
                            // Model 3 builds the text only from fields found, so it stays empty
                            // when none match.
                            resultadoEsperado = ""
                            for (block in result.blocks) {
                                val blockText = block.text
                                val blockConfidence = block.confidence
                                val blockLanguages = block.recognizedLanguages
                                val blockFrame = block.boundingBox

                                for (paragraph in block.paragraphs) {
                                    val paragraphText = paragraph.text
                                    val paragraphConfidence = paragraph.confidence
                                    val paragraphLanguages = paragraph.recognizedLanguages
                                    val paragraphFrame = paragraph.boundingBox

                                    if (paragraphText.contains("DATA:") || paragraphText.contains("DATA :")) {
                                        var pos = paragraphText.indexOf("DATA")
                                        Log.e(
                                            "ParrafoData",
                                            ">" + paragraphText.length.toString() + "<>" + pos.toString() + "<"
                                        )
                                        Log.e("textoData", paragraphText)
                                        // From "DATA" on: "DATA: 05/03/2021 10:30" keeps 22
                                        // characters, digits "050320211030", first eight
                                        // "05032021", giving "Data: 05/03/2021".
                                        var data = paragraphText.takeLast(paragraphText.length - pos)
                                        // Takes up to 8 digits after "DATA" and formats them as
                                        // DD/MM/YYYY.
                                        data = tirarletras(data.take(22)).take(8)
                                        data = data.take(2)+"/"+data.drop(2).take(2)+"/"+data.takeLast(4)
                                        resultadoEsperado += "Data: " + data + "\n"
                                        Log.e("Data", resultadoEsperado)
                                    }

                                    if (paragraphText.contains("Paciente")) {
                                        var pos = paragraphText.indexOf("Paciente")

                                        Log.e(
                                            "ParrafoPac",
                                            ">" + paragraphText.length.toString() + "<>" + pos.toString() + "<"
                                        )
                                        Log.e("texto", paragraphText)
                                        // Appends 51 characters from "Paciente" on, as read, with
                                        // no label or line break of their own.
                                        val paci = paragraphText.takeLast(paragraphText.length - pos).take(51)

                                        resultadoEsperado += paci

                                        Log.e("Paciente", resultadoEsperado)
                                    }

                                    // Each spelling is tested on its own, so a paragraph holding
                                    // two of them adds two record lines.
                                    if (paragraphText.contains("Prontuário")) {
                                        resultadoEsperado +=
                                            " " + tratarprontuarioirmandade(
                                                paragraphText,
                                                "Prontuário"
                                            )
                                        Log.e("Prontuario", resultadoEsperado)
                                    }

                                    if (paragraphText.contains("Prontuario")) {
                                        resultadoEsperado +=
                                            " " + tratarprontuarioirmandade(
                                                paragraphText,
                                                "Prontuario"
                                            )
                                        Log.e("Prontuario", resultadoEsperado)
                                    }

                                    if (paragraphText.contains("Prontuaria")) {
                                        resultadoEsperado +=
                                            " " + tratarprontuarioirmandade(
                                                paragraphText,
                                                "Prontuaria"
                                            )
                                        Log.e("Prontuario", resultadoEsperado)
                                    }

                                    if (paragraphText.contains("Prontuária")) {
                                        resultadoEsperado +=
                                            " " + tratarprontuarioirmandade(
                                                paragraphText,
                                                "Prontuária"
                                            )
                                        Log.e("Prontuario", resultadoEsperado)
                                    }

                                    for (word in paragraph.words) {
                                        val wordText = word.text
                                        val wordConfidence = word.confidence
                                        val wordLanguages = word.recognizedLanguages
                                        val wordFrame = word.boundingBox

                                        for (symbol in word.symbols) {
                                            val symbolText = symbol.text
                                            val symbolConfidence = symbol.confidence
                                            val symbolLanguages = symbol.recognizedLanguages
                                            val symbolFrame = symbol.boundingBox
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // After the user has left the screen the result is dropped without dialogs.
                    if (naatividade) {
                        bitmap.recycle()
                        closeloading()
                        // A blank result always opens the dialog for manual entry; otherwise
                        // confirmartexto chooses between the dialog and saving at once, which goes
                        // on to verificarsubir.
                        if (confirmartexto || resultadoEsperado.length == 0 || resultadoEsperado.isBlank()) {
                            confirmartexto(resultadoEsperado)
                        } else {
                            salvartextoocr(resultadoEsperado)
                        }
                    } else {
                        Log.e("Fora da atividade", "true")

                    }
                }
            })
            .addOnFailureListener(
                object : OnFailureListener {
                    // On failure the dialog opens empty so the text can be typed by hand.
                    override fun onFailure(e: java.lang.Exception) {
                        // Task failed with an exception
                        bitmap.recycle()
                        closeloading()
                        confirmartexto("")
                        Gen().alertar(this@NovaIndex, "Error ao tentar leer o numero de contrato")
                    }

                })
    }

    /**
     * From the keyword on, whitespace is removed, 30 characters kept and non-digits dropped, then
     * labelled on a new line: "Prontuário: 12 345" gives "\nProntuário: 12345".
     */
    fun tratarprontuarioirmandade(paragraphText: String, palavra: String): String {
        var pos = paragraphText.indexOf(palavra)

        Log.e("ParrafoPront", ">" + paragraphText.length.toString() + "<>" + pos.toString() + "<")
        Log.e("texto", paragraphText)
        var pront = paragraphText.takeLast(paragraphText.length - pos)
        pront = tirarespacios(pront)
        pront = pront.take(30)
        return "\nProntuário: " + tirarletras(pront)
    }


    /**
     * Resumes the scanner view only when it is not already active.
     */
    protected fun resumeScanner() {
        if (!dbvScanner.isActivated) dbvScanner.resume()
    }

    /**
     * Shows a dialog that scans continuously; the first code read pauses the scanner, closes the
     * dialog and, when not blank, becomes the RG text, which runs the RG watcher's formatting and
     * saving.
     */
    fun abrirqr() {
        var scanresult = ""
        val alertDialogBuilder =
            AlertDialog.Builder(this)

        var dialogView = layoutInflater.inflate(R.layout.dialogo_qr, null)
        alertDialogBuilder.setView(dialogView)
        alertDialogBuilder.setCancelable(true)
        dialogView.setDrawingCacheEnabled(true)
        var alertDialog = alertDialogBuilder.create()

        dbvScanner = dialogView.findViewById<DecoratedBarcodeView>(R.id.barcode)
        dbvScanner.setStatusText("")
        try {
            resumeScanner()
        } catch (e: Exception) {

        }

        // Torch state for this dialog only; when switching fails the torch button is hidden.
        var flashligado = false

        var linearflash = dialogView.findViewById<ImageButton>(R.id.flash)
        linearflash.visibility = View.VISIBLE
        linearflash.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (flashligado) {
                    try {
                        dbvScanner.setTorchOff()
                        flashligado = false
                    } catch (e: Exception) {
                        linearflash.visibility = View.GONE
                    }
                } else {
                    try {
                        dbvScanner.setTorchOn()
                        flashligado = true
                    } catch (e: Exception) {
                        linearflash.visibility = View.GONE
                    }
                }
            }

        })



        dbvScanner.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                scanresult = result.toString()
                dbvScanner.pause()
                dbvScanner.visibility = View.GONE
                alertDialog.dismiss()
                if(scanresult.isNotBlank()){
                rget?.setText(scanresult)
                    alertar("Texto lido " + scanresult,2)
                }else{
                    alertar("O texto ficou vazio",2)
                }
            }

            override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
            }

        })
        val info = dialogView.findViewById<TextView>(R.id.info)
        info.setText("Leia o QR do RG")
        var fechar = dialogView.findViewById<Button>(R.id.fechar)
        fechar.visibility = View.VISIBLE
        fechar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dbvScanner.pause()
                dbvScanner.visibility = View.GONE
                alertDialog.dismiss()
            }
        })
        alertDialog.show()
    }

    /**
     * Edits num_ocr, num_subir, fotosporpdf and the two confirm switches; values change only on
     * Aceitar, and Cancelar keeps the old ones.
     */
    fun configuraciones() {

        var alertDialogBuilder: AlertDialog.Builder =
            AlertDialog.Builder(this)

        var dialogView: View = layoutInflater.inflate(R.layout.dialog_configkt, null)
        alertDialogBuilder.setView(dialogView)
        alertDialogBuilder.setCancelable(false)
        dialogView.setDrawingCacheEnabled(true)
        var alertDialog: AlertDialog = alertDialogBuilder.create()

        val calocr = dialogView.findViewById<TextInputEditText>(R.id.ocr)
        calocr.setText(num_ocr.toString())
        val calsubir = dialogView.findViewById<TextInputEditText>(R.id.subir)
        calsubir.setText(num_subir.toString())
        val calsepararpdf = dialogView.findViewById<TextInputEditText>(R.id.fotosporpdfet)
        calsepararpdf.setText(fotosporpdf.toString())

        var aceitar = dialogView.findViewById<Button>(R.id.aceitar)
        var cancelar = dialogView.findViewById<Button>(R.id.cancelar)

        var sw_confirmarf = dialogView.findViewById<SwitchMaterial>(R.id.confirmarsubida)
        // The listener is cleared before the state is set, so setting it fires no callback.
        sw_confirmarf.setOnCheckedChangeListener(null)

        if (confirmarsubir){
            sw_confirmarf.isChecked = true
        }else{
            sw_confirmarf.isChecked = false
        }


        var sw_confirmart = dialogView.findViewById<SwitchMaterial>(R.id.confirmartexto)
        sw_confirmart.setOnCheckedChangeListener(null)

        if (confirmartexto){
            sw_confirmart.isChecked = true
        }else{
            sw_confirmart.isChecked = false
        }

        aceitar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                try {
                    if (calocr.text!!.isNotBlank() && calocr.text!!.length > 0) {
                        if (calsubir.text!!.isNotBlank() && calsubir.text!!.length > 0) {
                            if (calsepararpdf.text!!.isNotBlank() && calsepararpdf.text!!.length > 0) {

                                // toInt throws on non-digits or on numbers beyond Int, and the
                                // catch reports it without writing to prefs.
                                fotosporpdf = calsepararpdf.text.toString().toInt()
                                num_ocr = calocr.text.toString().toInt()
                                num_subir = calsubir.text.toString().toInt()
                                edit!!.putInt("num_ocr", num_ocr)
                                edit!!.putInt("num_subir", num_subir)
                                edit!!.putInt("fotosporpdf", fotosporpdf)
                                edit!!.putBoolean("confirmarsubir", sw_confirmarf.isChecked)
                                edit!!.putBoolean("confirmartexto", sw_confirmart.isChecked)
                                confirmarsubir = sw_confirmarf.isChecked
                                confirmartexto = sw_confirmart.isChecked
                                edit!!.commit()
                                alertar("As configurações foram salvas", 2)
                            } else {
                                alertar("Campo de fotos no pdf vazio, escolha 0 se não quer separar os pdf", 2)
                            }
                        } else {
                            alertar("Campo de subir vazio, escolha 0 se não quer usar", 2)
                        }
                        alertDialog.dismiss()
                    } else {
                        alertar("Campo de ocr vazio, escolha 0 se não quer usar", 2)
                    }
                } catch (e: Exception) {
                    alertar("O campo não é numérico, escolha só numeros", 2)
                }
            }

        })
        cancelar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                alertDialog.dismiss()
            }
        })
        alertDialog.show()
    }

    /**
     * Shows texto for editing; Aceitar needs a non-blank text and passes it to salvartextoocr,
     * while Cancelar closes with nothing saved and the read still pending.
     */
    fun confirmartexto(texto: String) {
        var alertDialogBuilder: AlertDialog.Builder =
            AlertDialog.Builder(this)

        var dialogView: View = layoutInflater.inflate(R.layout.dialog_validarkot, null)
        alertDialogBuilder.setView(dialogView)
        alertDialogBuilder.setCancelable(false)
        dialogView.setDrawingCacheEnabled(true)
        var alertDialog: AlertDialog = alertDialogBuilder.create()

        var linearTop = dialogView.findViewById<LinearLayout>(R.id.toply)
        linearTop.visibility = View.VISIBLE

        var editText = dialogView.findViewById<EditText>(R.id.texto)
        editText.setText(texto)

        var aceitar = dialogView.findViewById<Button>(R.id.aceitar)
        var cancelar = dialogView.findViewById<Button>(R.id.cancelar)

        aceitar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                if (editText.text!!.isNotBlank() && editText.text!!.length > 0) {
                    textosalvo = editText.text.toString()
                    alertDialog.dismiss()
                    salvartextoocr(textosalvo)
                } else {
                    Gen().alertar(this@NovaIndex, "Campo de indexação vazio")
                }
            }

        })
        cancelar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                alertDialog.dismiss()
            }
        })
        alertDialog.show()
    }

    /**
     * Saves the text, clears the pending-read flag so the next relist skips the read, shows it and
     * checks whether to upload.
     */
    fun salvartextoocr(string: String) {
        textosalvo = string
        edit!!.putString("textosalvo", textosalvo)
        salvarocr(false)
        edit!!.commit()
        textoindexar?.setText(textosalvo)
        verificarsubir()
    }

    /**
     * Reuses the validation layout with its middle hidden as a yes-or-no question naming
     * totalarquivos; yes runs subirarquivos.
     */
    fun confrimarsubida() {
        var alertDialogBuilder: AlertDialog.Builder =
            AlertDialog.Builder(this)

        var dialogView: View = layoutInflater.inflate(R.layout.dialog_validarkot, null)
        alertDialogBuilder.setView(dialogView)
        alertDialogBuilder.setCancelable(false)
        dialogView.setDrawingCacheEnabled(true)
        var alertDialog: AlertDialog = alertDialogBuilder.create()

        var linearTop = dialogView.findViewById<LinearLayout>(R.id.toply)
        linearTop.visibility = View.VISIBLE
        var linearMid = dialogView.findViewById<LinearLayout>(R.id.middlely)
        linearMid.visibility = View.GONE

        var titulo = dialogView.findViewById<TextView>(R.id.title)
        titulo.text = "Confirme que deseja subir e indexar as "+totalarquivos.toString()+" fotos"

        var aceitar = dialogView.findViewById<Button>(R.id.aceitar)
        var cancelar = dialogView.findViewById<Button>(R.id.cancelar)

        aceitar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                alertDialog.dismiss()
                subirarquivos()
            }

        })
        cancelar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                alertDialog.dismiss()
            }
        })
        alertDialog.show()
    }

    /**
     * Previews one photo; Aceitar deletes that file and relists, which may start a read or an
     * upload as trazerarquivos decides.
     */
    fun mostrarfoto(foto: String?) {
        var alertDialogBuilder: AlertDialog.Builder =
            AlertDialog.Builder(this)

        var dialogView: View = layoutInflater.inflate(R.layout.dialog_fotokot, null)
        alertDialogBuilder.setView(dialogView)
        alertDialogBuilder.setCancelable(false)
        dialogView.setDrawingCacheEnabled(true)
        var alertDialog: AlertDialog = alertDialogBuilder.create()

        var linearTop = dialogView.findViewById<LinearLayout>(R.id.toply)
        linearTop.visibility = View.INVISIBLE

        var linearfoto = dialogView.findViewById<RelativeLayout>(R.id.cutly)

        var directory = applicationContext.getDir("fotosindexar", Context.MODE_PRIVATE)

        val destFile = File(directory, foto!!)

        val donwlanfoto = dialogView.findViewById<PhotoView>(R.id.foto)
        // Files under 1024 bytes give 0 in this integer division and are not drawn.
        if (destFile.length() / 1024 > 0) {
            var exif: ExifInterface? = null
            var head = 0
            try {
                exif = ExifInterface(destFile.absolutePath)

                // Picasso turns the file by its EXIF code itself; these degrees (0 without the
                // tag) are only logged.
                head = exif.rotationDegrees
                Log.e("Orientation", "-->" + head.toString() + "<--")
            } catch (e: IOException) {
                e.printStackTrace()
            }

            Picasso.get()
                .load(destFile)
                .into(donwlanfoto)
        }

        var aceptar = dialogView.findViewById<Button>(R.id.aceptar)
        var cancelar = dialogView.findViewById<Button>(R.id.cancelar)

        aceptar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                destFile.delete()
                alertDialog.dismiss()

                trazerarquivos()
            }

        })

        cancelar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                alertDialog.dismiss()
            }
        })

        alertDialog.show()
    }

    /**
     * Removes every whitespace character.
     */
    private fun tirarespacios(string: String): String {
        val regex = Regex("\\s")
        return regex.replace(string, "")
    }

    /**
     * Keeps only the ASCII digits 0 to 9.
     */
    private fun tirarletras(string: String): String {
        val regex = Regex("[^0-9]")
        return regex.replace(string, "")
    }

    /**
     * Scales so the longer side is at most maxLength, keeping the ratio and never enlarging, then
     * cuts recortarde percent of the rows from the top and dehasta percent from the bottom in
     * integer maths. 4000×3000 with 1024, 30, 30 becomes 1024×768, then loses 230 rows at each
     * end, leaving 1024×308. The two percentages together must stay under 100, or the crop height
     * is not positive and createBitmap throws.
     */
    private fun resizeBitmap(source: Bitmap, maxLength: Int, recortarde: Int, dehasta: Int): Bitmap {
        var width = source.width
        var height = source.height
        Gen().debug("ZISEOriginal","w:"+width.toString()+"__h:"+height.toString())

        if (width > height) {
            if (width > maxLength) {
                val c = width.toDouble() / maxLength
                Gen().debug("W>", c.toString())
                height = (height / c).roundToInt()
                width = maxLength
            }
        } else if (height > maxLength) {
            val c = height.toDouble() / maxLength
            Gen().debug("H>", c.toString())
            width = (width / c).roundToInt()
            height = maxLength
        }

        Gen().debug("ZISE","w:"+width.toString()+"__h:"+height.toString())


        // Filtering off, so scaling is nearest-neighbour.
        var s = Bitmap.createScaledBitmap(source, width, height, false)

        val cutcent = recortarde * height / 100
        s = Bitmap.createBitmap(s, 0, cutcent, width, height - cutcent - dehasta * height / 100)

        return s
    }

    /**
     * Returns a new bitmap turned by degrees; the input bitmap is left to the caller.
     */
    fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        Gen().debug("Rotando",degrees.toString())
        val rotated = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true
        )
        return rotated
    }

    /**
     * Measures the view with no size limits, lays it out at that size and draws it onto a
     * transparent ARGB_8888 bitmap of the same size.
     */
    fun convertToBitmap(view: View): Bitmap {
        val widthSpec =
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val heightSpec =
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(widthSpec, heightSpec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        // create the bitmap
        val bitmap = Bitmap.createBitmap(
            view.measuredWidth,
            view.measuredHeight,
            Bitmap.Config.ARGB_8888
        )

        // Draw view into
        bitmap.eraseColor(Color.TRANSPARENT)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // Return the bitmap
        return bitmap
    }

    /**
     * Retitles and shows the shared dialog; any exception is ignored.
     */
    fun sholoading(info: String, title: String) {
        try {
            nDialog!!.setMessage(info);
            nDialog!!.setTitle(title);
            nDialog!!.setIndeterminate(false);
            nDialog!!.setCancelable(false);
            nDialog!!.show();
        } catch (E: Exception) {
        }
    }

    fun closeloading() {
        try {
            nDialog!!.dismiss()
        } catch (e: Exception) {

        }
    }

    /**
     * Checks in order that photos exist, a company and a document type are chosen and an RG is
     * typed, then builds the PDF and uploads it; pdfmulti returns "2" when it built nothing.
     */
    fun subirarquivos() {

        if (listaarquivos.size > 0) {

            if (empresa.isNotBlank()) {
                if (slug.isNotBlank()) {
                    if (rget?.text.toString().isNotBlank()) {

                        val pdf = pdfmulti(this); if (pdf != "2") {
                            var pdfsubido = File("")
                            val rutdir = applicationContext.getDir("fotosindexar", Context.MODE_PRIVATE)
                            val mypdfd = File(rutdir.toString())
                            mypdfd.mkdirs()
                            pdfsubido = File(mypdfd, pdf)
                            val existe = pdfsubido.length()
                            subirpdf(pdfsubido)
                        }else{
                            Gen().alertar(this,"Não foi possível criar o pdf no momento, tente novamente por favor")
                        }

                    } else {
                        Gen().alertar(this, "Por favor preencher o campo RG para subir os arquivos")
                    }
                } else {
                    Gen().alertar(this, "Por favor escolher um documento da empresa")
                }
            } else {
                Gen().alertar(this, "Por favor escolher uma empresa")
            }
        } else {
            Gen().alertar(this, "Não existem fotos para carregar")
        }
    }

    /**
     * Writes the first photos of listaarquivos into a new random-named PDF in fotosindexar, one A4
     * page each, and returns its name, or "2" when the list is empty.
     */
    fun pdfmulti(contexto: Context): String {

        var nombrepdf = "2"
        var totaldarchs = listaarquivos.size

        // True whenever the list has at least one name.
        if (totaldarchs + 1 > 1) {
            val rutdir = contexto.getDir("fotosindexar", Context.MODE_PRIVATE)
            val mypdfd = File(rutdir.toString())
            mypdfd.mkdirs()
            val fileName = Gen().randomstring(15) + ".pdf"
            nombrepdf = fileName
            val pdfile = File(mypdfd, fileName)
            val doc = Document()

            try {
                PdfWriter.getInstance(doc, FileOutputStream(pdfile))
                doc.open()
            } catch (e: DocumentException) {
                e.printStackTrace()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

            // With fotosporpdf set only that many photos go in and batch mode starts: 12 photos
            // with fotosporpdf 5 give a 5-page PDF, and the rest follow in later rounds.
            if (fotosporpdf > 0) {
                subindotudo = true
                totaldarchs = minOf(fotosporpdf, totaldarchs)
            }

            for (i in 0..(totaldarchs - 1)) {
                val img = File(mypdfd, listaarquivos[i])
                // Names whose files are gone are skipped without a page.
                if (img.exists()) {
                    var fistr: FileInputStream? = null
                    try {
                        fistr = FileInputStream(img)
                    } catch (e: FileNotFoundException) {
                    }

                    // Decoded subsampled only to compare width and height; the page gets the full
                    // file.
                    val bmOptions = BitmapFactory.Options()
                    bmOptions.inSampleSize = 5
                    val bitmap = BitmapFactory.decodeStream(fistr, null, bmOptions)

                    // landscape when wider than tall
                    val imageWidth = bitmap!!.width
                    val imageHeight = bitmap!!.height

                    var head: Int? = try {
                        ExifInterface(img.absolutePath).rotationDegrees
                    } catch (e: IOException) {
                        e.printStackTrace()
                        0
                    }


                    // The page follows the picture as shown: a wider-than-tall image with a 90 or
                    // 270 EXIF turn stands upright and gets portrait A4, while without such a turn
                    // it gets landscape; taller images get the reverse.
                    val size: Rectangle?
                    if (imageWidth > imageHeight) {
                        size = if (head == 90 || head == 270) {
                            PageSize.A4
                        } else {
                            PageSize.A4.rotate()
                        }
                    } else {
                        size = if (head == 90 || head == 270) {
                            PageSize.A4.rotate()
                        } else {
                            PageSize.A4
                        }
                    }

                    val pgwid = size!!.width
                    val pghet = size!!.height
                    Log.e("ROTATEFINAL", "-->" + head.toString() + "<--")
                    try {
                        doc.setPageSize(size!!)
                        // No margins; scaleToFit then fills the page as far as the aspect ratio
                        // allows.
                        doc.setMargins(0f, 0f, 0f, 0f)
                        doc.newPage()
                        val image = Image.getInstance(img.absolutePath)
                        // Rotation applied to the image on the page, counterclockwise in iText: 0
                        // for 0, 270 for 90, 180 for 180 and 90 for 270.
                        var grados = head!!
                        when (head) {
                            90 -> grados = 270
                            180 -> {
                            }
                            270 -> grados = 90
                        }
                        image.setRotationDegrees(grados.toFloat())
                        image.scaleToFit(pgwid, pghet)
                        doc.add(image)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // close writes out the PDF; errors on single pages were only printed, so it can hold
            // fewer pages than photos.
            doc.close()
            val largePDF = pdfile.length()
        }
        return nombrepdf
    }

    /**
     * Uses the current Firebase user or signs in anonymously, through updateUI.
     */
    fun loginanonimo() {
        mAuth = FirebaseAuth.getInstance()
        val currentUser = mAuth!!.currentUser
        updateUI(currentUser)
    }

    /**
     * With a user, takes storageRef from the bucket; without one, signs in anonymously and on
     * success calls itself again with the new user, while a failure only shows the exception.
     */
    private fun updateUI(currentUser: FirebaseUser?) {
        if (currentUser != null) {

            storageRef = storage?.reference
            temlogin = true

        } else {
            temlogin = false
            mAuth!!.signInAnonymously()
                .addOnCompleteListener(this, object : OnCompleteListener<AuthResult?> {
                    override fun onComplete(task: Task<AuthResult?>) {
                        if (task.isSuccessful) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("", "signInAnonymously:success")
                            val user = mAuth!!.currentUser
                            updateUI(user)
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w("", "signInAnonymously:failure", task.exception)
                            Gen().alertar(this@NovaIndex, task.exception.toString())
                        }
                    }
                })
        }
    }

    fun subirpdf(pdf: File) {

        val nameStor = "cargasmoviles/" + empresa + "/" + rget?.text.toString() +"/" + pdf.name.toString();
        val nameStor2 = "web/" + nameStor;
        val nameStor3 = "../" + nameStor;
        Gen().debug("StoraName", nameStor2)
        // Batch count for the title: totalarquivos / fotosporpdf in integer division, so 12 / 5
        // gives 2; with fotosporpdf 0 the division throws and 1 is kept.
        var cs = 1
        try {
            cs = totalarquivos / fotosporpdf
        }catch (e: Exception){
        }
        sholoading("Subindo arquivo", "Subindo Arquivo 1 de um total de "+cs.toString())
        try {
            // storageRef is null until a Firebase user exists; the !! then throws and the catch
            // below reports it.
            val ref = storageRef!!.child(nameStor2)
            val stream = FileInputStream(pdf)
            val uploadTask = ref.putStream(stream)
            uploadTask.addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: java.lang.Exception) {
                    // Handle unsuccessful uploads
                    closeloading()
                    Gen().alertar(
                        this@NovaIndex,
                        "Error ao tentar subir os arquivos, por favor tente novamente"
                    )
                }
            }).addOnSuccessListener(object :
                    OnSuccessListener<UploadTask.TaskSnapshot?> {
                override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot?) {
                    closeloading()
                    try {
                        Gen().debug("Subido", taskSnapshot!!.metadata.toString())
                        Gen().debug("Subido2", taskSnapshot.uploadSessionUri.toString())
                        sholoading("Indexado o arquivo", "Espere por favor")
                        indexar(nameStor3)
                    } catch (e: Exception) {
                        Gen().alertar(
                            this@NovaIndex,
                            "Não foi possível carregar a o pdf, tente novamente"
                        )
                    }


                }
            }).addOnProgressListener(object : OnProgressListener<UploadTask.TaskSnapshot?> {
                override fun onProgress(taskSnapshot: UploadTask.TaskSnapshot?) {
                    // Percent sent so far, fed into the shared dialog.
                    val progress = (100.0 * taskSnapshot!!.bytesTransferred) / taskSnapshot!!.totalByteCount
                    println("Upload is $progress% done")
                    try{
                        nDialog!!.setProgress(progress.toInt())
                    }catch (e:Exception){}
                }
            }).addOnPausedListener(object : OnPausedListener<UploadTask.TaskSnapshot?> {
                // A pause only hides the dialog.
                override fun onPaused(taskSnapshot: UploadTask.TaskSnapshot?) {
                    closeloading()
                }
            })
        } catch (e: Exception) {
            closeloading()
            Gen().alertar(
                this,
                "Não foi possível carregar a assinatura no momento, tente mais tarde"
            )
            Gen().debug("ErroAoSubir", e.toString())
        }
    }

    /**
     * Reads company and slug again from the spinners, saves the slug and posts action indexarlinha
     * with the storage path, text, RG and user id; procesarindex gets the answer.
     */
    fun indexar(nomearquivo: String) {

        slug = slugdespinner()
        empresa = empresaspinner()
        salvarslug()
        val params: MutableMap<String, String> = HashMap()
        params["token"] = token
        params["action"] = "indexarlinha"
        params["slug"] = slug
        params["info"] = textosalvo
        params["url"] = nomearquivo
        params["em_id"] = empresa
        params["us_id"] = us_id
        params["url"] = nomearquivo
        params["rg"] = rget?.text.toString()

        Log.e(
            "Indexar",
            "em_id:>" + empresa + "<\nslug:>" + slug + "<\nrg:>" + findViewById<TextInputEditText>(
                R.id.rg
            ) + "<<\ninfo:>" + textosalvo + "<"
        )

        val callback: VolleyCallback = object : VolleyCallback {
            override fun onSuccess(result: String?) {
                closeloading()
                procesarindex(result);
            }
        }
        sholoading("Atualizando empresas", "Espere por favor")
        Requ().post(callback, this, "/acoes/acoes_autoindex.php", params)
    }

    /**
     * A success of "true" deletes the sent batch through apagararquivos, whose relist can start
     * the next round; otherwise the server's info field, or the parse error, is shown.
     */
    fun procesarindex(response: String?) {
        try {
            var jsonObject = JSONObject(response)
            if (jsonObject.getString("success") == "true") {
                alertar("Indexado com sucesso", 2)
                apagararquivos()
            } else {
                alertar("Error: " + jsonObject.getString("info"), 3)
            }
        } catch (e: JSONException) {
            Gen().debug("Error Empresas", e.toString())
            alertar("Error ao tentar indexar: " + e.toString(), 3)
        }
    }

    /**
     * The tapped position is not used; only the file name goes to mostrarfoto.
     */
    val itemOnClick: (Int, String) -> Unit = { p, arquivo ->
        mostrarfoto(arquivo)
    }

    /**
     * Goes back to Inicio and clears naatividade so a read still in flight opens no dialog.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        val i = Intent(this, Inicio::class.java)
        finish()
        startActivity(i)
        naatividade=false
    }

    /**
     * Same guard for OCR answers that arrive after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        naatividade=false
    }
}

private fun AdapterView.OnItemSelectedListener.onItemSelected() {
    TODO("not implemented")
}
