/*
 * Records finger strokes into a single Path and repaints it on white each time it changes.
 * onTouchEvent extends the path for down, move and up events and then invalidates. onDraw renders
 * the whole accumulated path, so strokes stay until the view is discarded; nothing in this class
 * clears the path.
 */
package melrolin.gestaodocumental;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drawing pad for the signer's signature (Coletas.mostrarassinatura): black finger strokes on a
 * white background. Coletas saves the container holding this view as the JPEG.
 */
public class Signature extends View {

    private Paint paint = new Paint();
    private Path path = new Path();

    public Signature(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Filling white first gives a capture of the view an opaque white background under the
        // strokes.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // moveTo starts a new sub-path, so lifting the finger and pressing again draws no
                // line between the two strokes.
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // The batched intermediate points are added first, in order, so fast strokes keep
                // their shape instead of becoming straight chords between delivered events.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                break;
            default:
                // Other actions, such as cancel, are not consumed and cause no redraw. Returning
                // true for ACTION_DOWN is what makes the view receive the following move and up
                // events.
                return false;
        }
        invalidate();
        return true;
    }
}
