package melrolin.gestaodocumental

import android.widget.AdapterView

private fun AdapterView.OnItemSelectedListener.onItemSelected() {
    TODO("not implemented")
}
