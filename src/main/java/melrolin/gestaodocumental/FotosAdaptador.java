/*
 * Binds a list of FotosConfig entries to fotos_row views in a RecyclerView. Each row shows the
 * title, genre and year, and the photo value decides the rest. A value longer than one character
 * is a file name, looked up first in the private "fotos" directory and then in "assinaturas", and
 * shown through Picasso with a direct decode as fallback. The single-character codes "1", "2" and
 * "3" only tint the row background and hide the image, and any other value gives a white row
 * without an image.
 */
package melrolin.gestaodocumental;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FotosAdaptador extends RecyclerView.Adapter<FotosAdaptador.MyViewHolder> {

    /**
     * Context used to resolve the row background colors.
     */
    public Context contexto;
    /**
     * Held by reference; each bind and getItemCount read it directly.
     */
    private List<FotosConfig> moviesList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, year, genre;
        public ImageView photo;
        public RelativeLayout fundo;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            genre = (TextView) view.findViewById(R.id.genre);
            year = (TextView) view.findViewById(R.id.year);
            photo = (ImageView) view.findViewById(R.id.photo);
            fundo = (RelativeLayout) view.findViewById(R.id.back);
        }
    }


    public FotosAdaptador(Context cont, List<FotosConfig> moviesList) {
        this.moviesList = moviesList;
        this.contexto = cont;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fotos_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        FotosConfig movie = moviesList.get(position);
        holder.title.setText(movie.getTitle());
        holder.genre.setText(movie.getGenre());
        holder.year.setText(movie.getYear());
        ImageView photo = holder.photo;
        Boolean libre = false;
        // Appending "a" turns the check into length > 1: "x.jpg" gives 6 and takes the file
        // branch, while "1" gives 2 and "" gives 1, so both fall to the codes below.
        if ((movie.getPhoto() + "a").length() > 2) {
            new Gen().debug("CONFIGFOTOSOK", movie.getPhoto());
            File filelocationfoto = new File(photo.getContext().getDir("fotos", Context.MODE_PRIVATE).toString());
            String archivo = movie.getPhoto();
            File file = new File(filelocationfoto, archivo);
            // A missing file has length 0, so a name not found in "fotos" is retried under
            // "assinaturas"; that second file is used even if it is missing too.
            if ( file.length() == 0 ) {
                filelocationfoto = new File(photo.getContext().getDir("assinaturas", Context.MODE_PRIVATE).toString());
                file = new File(filelocationfoto, archivo);
                new Gen().debug("Assinaturas",archivo);
            }
            Integer minhaorientation = 0;
            try {
                ExifInterface reader = new ExifInterface(file.getAbsolutePath());
                String orientacion = reader.getAttribute(ExifInterface.TAG_ORIENTATION);
                // sin dato EXIF de orientación se queda en 0
                if (orientacion != null) {
                    // Picasso turns the file by its EXIF orientation code (1 to 8) itself, so the
                    // code is only logged.
                    minhaorientation = Integer.valueOf(orientacion);
                }
                new Gen().debug("MINHAORIENTACAO","--<"+String.valueOf(minhaorientation)+"<--");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // fit waits until the ImageView has a size, then scales the picture down to sit wholly
            // inside it without cropping.
            Picasso.get()
                    .load(file)
                    .fit()
                    .centerInside()
                    .into(photo);
            photo.setVisibility(View.VISIBLE);
            // Picasso may set the image after this call returns, so the view can still be empty
            // here; in that case the file is decoded directly at full size and set at once.
            Boolean temBtmp = photo.getDrawable() != null;
            if (temBtmp) {
                new Gen().debug("Tiene","SIMTIENEBTMP");
            }else{
                new Gen().debug("Tiene","NAOTEMBITMAP");
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 10;
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    photo.setImageBitmap(bitmap);
                } catch (Exception e) {
                    // Decode failures are only logged, and the view keeps what it had.
                    new Gen().debug("Error", e.toString());
                }
            }
        }else if (movie.getPhoto().equals("1")){
            // The codes "1", "2" and "3" map to the colors ok70, primary40 and accent_light; in
            // each case the image is hidden.
            holder.fundo.setBackgroundColor(ContextCompat.getColor(contexto, R.color.ok70));
            photo.setVisibility(View.GONE);
        }else if (movie.getPhoto().equals("2")){
            holder.fundo.setBackgroundColor(ContextCompat.getColor(contexto, R.color.primary40));
            photo.setVisibility(View.GONE);
        }else if (movie.getPhoto().equals("3")){
            holder.fundo.setBackgroundColor(ContextCompat.getColor(contexto, R.color.accent_light));
            photo.setVisibility(View.GONE);
        }else{
            holder.fundo.setBackgroundColor(ContextCompat.getColor(contexto, R.color.blanco));
            photo.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the list's current size.
        return moviesList.size();
    }
}
