/*
 * A click listener that only dismisses the AlertDialog it holds when clicked.
 */
package melrolin.gestaodocumental

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class NovaIndexConfirmartextoListener(private val dialog: AlertDialog) :  View.OnClickListener{
    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
