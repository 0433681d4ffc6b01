/*
 * Signature capture screen. onCreate loads display and routing values from the default
 * SharedPreferences and places a finger-drawing view inside the dibujo layout. capturarfirma
 * snapshots that layout and writes it as a JPEG into the app's private assinaturas directory,
 * under the name stored as nomejpg. It then commits flags so a later screen can pick the file up,
 * and seguir leaves for Coletas or Inicio by the stored seguir code. A write failure returns to
 * Inicio instead.
 */
package melrolin.gestaodocumental;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Assinatura extends AppCompatActivity {

    /**
     * seguir selects the screen opened after a successful save (1 or 2); nombres and infojson fill
     * the two text views; foto holds the output file name copied from nomejpg.
     */
    public int seguir, melrolin_2;
    public String nombres, infojson, nomejpg, em_id, foto;
    public Button borrartodo;
    public ToastGiga mitoast;
    public RelativeLayout mifirma;
    public TextView nombre_campo,infotv;
    public ProgressDialog pb;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assinatura);

        mitoast=new ToastGiga();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        seguir=sp.getInt("seguir",0);
        nombres=sp.getString("nombre","");
        infojson=sp.getString("info","");
        nomejpg=sp.getString("nomejpg","");

        melrolin_2=sp.getInt("melrolin",0);
        em_id=sp.getString("em_id","");
        foto=nomejpg;

        infotv=findViewById(R.id.instrucciones);
        infotv.setText(infojson);

        nombre_campo=findViewById(R.id.minombre);
        nombre_campo.setText(nombres);

        borrartodo=new Button(this);
        borrartodo.setText("Borrar");
        borrartodo.setLayoutParams(new LinearLayout.LayoutParams(200,100));
        ((LinearLayout.LayoutParams) borrartodo.getLayoutParams()).gravity= Gravity.CENTER;

        mifirma=(RelativeLayout) findViewById(R.id.dibujo);
        // dv reads the outer mPaint only in onDraw and touch_up, so configuring mPaint just after
        // creating dv is enough, as no draw or touch reaches dv before onCreate ends.
        dv = new DrawingView(this);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(6);
        mifirma.addView(dv);


        //PROGRESS DIALOG
        pb=new ProgressDialog(this);
        pb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pb.setCancelable(false);

    }

    /**
     * Click handler taking the clicked View; it snapshots the enclosing dibujo layout rather than
     * dv itself.
     */
    public void capturarfirma(View v){
        getScreenShot(mifirma);
    }

    DrawingView dv ;
    private Paint mPaint;

    /**
     * Finger-drawing surface: the stroke in progress lives in mPath and is drawn live, then on
     * lift it is painted into the off-screen mBitmap holding all finished strokes; circlePath
     * shows a 30 px blue ring at the last tracked point while moving.
     */
    public class DrawingView extends View {

        public int width, height;
        private Bitmap mBitmap;
        private Canvas mCanvas;
        private Path mPath;
        private Paint mBitmapPaint;
        Context context;
        private Paint circlePaint;
        private Path circlePath;

        public DrawingView(Context c) {
            super(c);
            context=c;
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            circlePaint = new Paint();
            circlePath = new Path();
            circlePaint.setAntiAlias(true);
            circlePaint.setColor(Color.BLUE);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeJoin(Paint.Join.MITER);
            circlePaint.setStrokeWidth(1f);

            setDrawingCacheEnabled(true);

        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            width = w;
            height = h;

            // The backing bitmap is recreated at the new size on every size change, discarding
            // strokes committed before; mCanvas must follow it because touch_up draws through
            // mCanvas.
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint);

            canvas.drawPath( mPath, mPaint);

            canvas.drawPath( circlePath,  circlePaint);
        }

        /**
         * Moves shorter than 4 px on both axes are ignored, which filters jitter and keeps the
         * path from gaining tiny segments.
         */
        private static final float TOUCH_TOLERANCE = 4;
        private float mX, mY;

        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }

        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);

            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // Curves to the midpoint with the previous point as control: from (10,10) to
                // (20,12), dx=10 passes the tolerance, the segment ends at (15,11), and (20,12)
                // becomes the next control.
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;


                circlePath.reset();
                circlePath.addCircle(mX,mY, 30,Path.Direction.CW);
            }
        }

        private void touch_up() {
            mPath.lineTo(mX, mY);

            circlePath.reset();

            mCanvas.drawPath(mPath,  mPaint);

            mPath.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            // Returning true claims the gesture so MOVE and UP events keep arriving after DOWN.
            return true;
        }

        /**
         * Resets only the drawing cache by toggling it around an invalidate; mBitmap and its
         * committed strokes are left as they are.
         */
        public void clearDrawing(){
            setDrawingCacheEnabled(false);
            invalidate();
            setDrawingCacheEnabled(true);
        }

        public void saveDrawing() {
            // Scales the cached view image to a 256x256 thumbnail and encodes it as PNG, for which
            // the quality argument 0 has no effect.
            Bitmap bitmap = ThumbnailUtils.extractThumbnail(getDrawingCache(), 256,256);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            byte[] b = stream.toByteArray();
        }
    }

    public void getScreenShot(View view) {

        // The cache is enabled only long enough to copy it; the copy is taken first because
        // disabling the cache releases the cached bitmap.
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);


        ContextWrapper cw = new ContextWrapper(getApplicationContext());


        // getDir creates the private directory if it does not exist yet; a file with the same name
        // is overwritten by the FileOutputStream.
        File directory = cw.getDir("assinaturas", Context.MODE_PRIVATE);

        File myPath = new File(directory, foto);

        Log.e("Mi archivo",myPath.toString());


        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(myPath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();

            // commit writes synchronously, so the file name and processing flag are stored before
            // seguir starts the next screen.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor e = sp.edit();
            e.putString("assinaturajpg",foto);
            e.putBoolean("processarassinatura",true);

            e.commit();

            seguir();

        } catch (FileNotFoundException e) {
            // Either failure shows a long toast and returns to Inicio, dropping the drawing.
            mitoast.mostrar("Error ao salvar a assinatura, tenten novamente por favor.",this,Toast.LENGTH_LONG,2).show();

            volvererror(null);

        } catch (IOException e) {
            mitoast.mostrar("Error ao salvar a assinatura, tenten novamente por favor",this,Toast.LENGTH_LONG,2).show();

            volvererror(null);

        }
    }

    public void reiniciar(View v){
        Intent nuevaactivity= new Intent(this,Assinatura.class);
        finish();
        startActivity(nuevaactivity);
    }
    public void volvererror(View v){
        Intent nuevaactivity= new Intent(this,Inicio.class);
        finish();
        startActivity(nuevaactivity);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * Only codes 1 and 2 leave the screen; with any other stored seguir value the file and flags
     * are saved but the signature screen stays open.
     */
    public void seguir(){

        switch (seguir){
            case 1:
                Intent volverbb= new Intent(this,Coletas.class);
                finish();
                startActivity(volverbb);
                break;
            case 2:
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor e = sp.edit();
                // Extra flag set only on this route, committed alongside processarassinatura
                // before returning to Inicio.
                e.putBoolean("processarnovaassinatura",true);

                e.commit();

                Intent volver= new Intent(this,Inicio.class);
                finish();
                startActivity(volver);
                break;
        }

    }

}
