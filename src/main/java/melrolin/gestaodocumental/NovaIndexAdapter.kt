/*
 * Shows the photo names it is given as thumbnails read from the private "fotosindexar" directory
 * and reports each tap with position and name through listener. It keeps the list passed in rather
 * than a copy, so the owner can refill that list and call notifyDataSetChanged, while
 * updatearquivos replaces the contents itself.
 */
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
     * Clears first, so passing the very list that fotos holds leaves it empty.
     */
    fun updatearquivos(novosarquivos: List<String>) {
        fotos.clear()
        fotos.addAll(novosarquivos)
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

        /**
         * Builds the file path from the name, logs its EXIF turn, loads it cropped to fill the
         * view and binds the tap to this position and name.
         */
        fun bind(linhaarquivo: String,pos: Int,listener: (position: Int, linhaarquivo:String) -> Unit) {
            Log.e("Holder",linhaarquivo)
            val directory =
                imageView.context.getDir("fotosindexar", Context.MODE_PRIVATE);
            val imagem: File = File(directory, linhaarquivo)
            var num=0
            try{
                val exif = ExifInterface(imagem.absolutePath)
                // Picasso turns the file by its EXIF orientation code itself; the degrees of that
                // code (0 with no tag) are only logged.
                num= exif.rotationDegrees
                Log.e("Orientation", "-->"+num+"<--" )
            }
            catch (e: IOException)
            {
                e.printStackTrace();
            }

            Picasso.get().load(imagem).fit().centerCrop().into(imageView);


            // The position is the one bound here, passed back with the name.
            imageView.setOnClickListener { listener(pos,linhaarquivo) }
        }

    }

}
