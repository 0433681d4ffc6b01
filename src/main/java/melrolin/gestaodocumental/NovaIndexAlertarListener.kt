/*
 * A click listener whose only action is dismissing the Snackbar it was given.
 */
package melrolin.gestaodocumental

import android.view.View
import com.google.android.material.snackbar.Snackbar

internal class NovaIndexAlertarListener(private val snackbar: Snackbar) :  View.OnClickListener{
    override fun onClick(v: View?) {
        snackbar.dismiss()
    }

}
