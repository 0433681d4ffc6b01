package melrolin.gestaodocumental

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import java.io.File
import java.io.IOException

class NovaIndexAdapter(
    var fotos: ArrayList<String>,
    val listener: (position: Int, imagem: String) -> Unit
) : RecyclerView.Adapter<NovaIndexAdapter.ArquivosViewHolder>() {

    /**
     * Replaces the list contents in place and redraws every row, since no item-level changes are
     * reported.
     */
    fun updatearquivos(newUsers: List<String>) {
        fotos.clear()
        fotos.addAll(newUsers)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArquivosViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(
            R.layout.ni_linha, parent, false)
        return ArquivosViewHolder(v)
    }

    override fun getItemCount(): Int {
        return fotos.size
    }


    override fun onBindViewHolder(holder: ArquivosViewHolder, position: Int) {
        val linhaarquivo = fotos[position]
        holder.bind(linhaarquivo,position,listener)
    }

    class ArquivosViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageView: ImageView = view.findViewById(R.id.image)

        fun bind(linhaarquivo: String,pos: Int,listener: (position: Int, linhaarquivo:String) -> Unit) {
            Log.e("Holder",linhaarquivo)
            // Always reads from the private "fotosindexar" directory, whatever directory the
            // camera was given.
            val directory =
                imageView.context.getDir("fotosindexar", Context.MODE_PRIVATE);
            val imagem: File = File(directory, linhaarquivo)
            var num=0
            try{
                val exif = ExifInterface(imagem.absolutePath)
                // The EXIF orientation tag is passed to rotate() as degrees, so a value of 6
                // rotates only 6 degrees. A missing tag yields null, and valueOf throws a
                // NumberFormatException that this IOException catch does not handle.
                num= Integer.valueOf(exif.getAttribute(ExifInterface.TAG_ORIENTATION))
                Log.e("Orientation", "-->"+num+"<--" )
            }
            catch (e: IOException)
            {
                e.printStackTrace();
            }

            Picasso.get().load(imagem).fit().centerCrop().rotate(num.toFloat()).into(imageView);


            // The position is captured at bind time, so it is stale if items move without a
            // rebind.
            imageView.setOnClickListener { listener(pos,linhaarquivo) }
        }

    }

}
