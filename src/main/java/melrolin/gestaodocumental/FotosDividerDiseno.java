/*
 * Draws a divider after each visible row of a RecyclerView and reserves room for it.
 * getItemOffsets adds the divider's intrinsic height below each item (vertical) or its intrinsic
 * width to the right (horizontal), and onDraw paints the drawable into that gap. Both methods read
 * the drawable and orientation fixed in the constructor. A theme with no list divider leaves the
 * drawable null, and then both methods do nothing.
 */
package melrolin.gestaodocumental;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider (android.R.attr.listDivider) between the rows of a list laid out
 * in the given orientation (LinearLayoutManager.VERTICAL or HORIZONTAL).
 */
public class FotosDividerDiseno extends RecyclerView.ItemDecoration {

    private Drawable divisor;
    private int orientacion;

    public FotosDividerDiseno(Context context, int orientation) {
        // The styled-attribute array must be recycled after reading, so the drawable is taken out
        // first; getDrawable returns null when the theme sets no list divider.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divisor = a.getDrawable(0);
        a.recycle();
        // Both methods treat any value other than LinearLayoutManager.VERTICAL as horizontal.
        orientacion = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divisor == null) {
            return;
        }
        int hijos = parent.getChildCount();
        for (int i = 0; i < hijos; i++) {
            View hijo = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) hijo.getLayoutParams();
            if (orientacion == LinearLayoutManager.VERTICAL) {
                // The divider starts below the child's bottom margin and spans the padded width.
                // For example, a child ending at 200 with an 8px bottom margin and a 2px divider
                // gets bounds from y 208 to 210.
                int top = hijo.getBottom() + params.bottomMargin;
                divisor.setBounds(parent.getPaddingLeft(), top,
                        parent.getWidth() - parent.getPaddingRight(), top + divisor.getIntrinsicHeight());
            } else {
                int left = hijo.getRight() + params.rightMargin;
                divisor.setBounds(left, parent.getPaddingTop(),
                        left + divisor.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            divisor.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserving no space when there is nothing to draw keeps the offsets and the drawing in
        // step.
        if (divisor == null) {
            return;
        }
        if (orientacion == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divisor.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divisor.getIntrinsicWidth(), 0);
        }
    }
}
