/*
 * Draws a fixed square from (30,30) to (80,80) with a black rim, a yellow upper part and a cyan
 * lower part.
 */
package melrolin.gestaodocumental;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class DrawView extends View {

    Paint paint = new Paint();

    public DrawView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);
        // Paint fills by default, so this black square shows only as the 3-pixel rim left around
        // the two inner rectangles.
        canvas.drawRect(30, 30, 80, 80, paint);
        //esquina inferior
        paint.setStrokeWidth(0);
        paint.setColor(Color.CYAN);
        canvas.drawRect(33, 60, 77, 77, paint);
        //esquina superior
        paint.setColor(Color.YELLOW);
        canvas.drawRect(33, 33, 77, 60, paint);

    }
}
