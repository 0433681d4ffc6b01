/*
 * When an upload pauses, hides the NovaIndex progress dialog and tells the user the upload paused
 * over connection problems.
 */
package melrolin.gestaodocumental

import com.google.firebase.storage.OnPausedListener
import com.google.firebase.storage.UploadTask

internal class NovaIndexSubirpdfListener(private val index: NovaIndex) : OnPausedListener<UploadTask.TaskSnapshot> {

     override fun onPaused(snapshot: UploadTask.TaskSnapshot) {
         index.closeloading()
         Gen().alertar(index,"A subida foi pausada por problemas de conexão")
     }

 }
