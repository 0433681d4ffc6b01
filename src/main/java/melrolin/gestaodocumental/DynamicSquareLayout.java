/*
 * Forces a square shape by measuring children against the width spec in both directions and then
 * setting both measured sides to that width.
 */
package melrolin.gestaodocumental;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class DynamicSquareLayout extends LinearLayout {
    public DynamicSquareLayout(Context context) {
        super(context);
    }

    public DynamicSquareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DynamicSquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // use widthMeasureSpec for new height so you have a square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        // With an exact width of 300 the layout measures 300x300, whatever height the parent
        // offered.
        int height = View.MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(height, height);
    }


}
