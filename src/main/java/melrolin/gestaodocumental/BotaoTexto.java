package melrolin.gestaodocumental;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * ImageButton that writes its contentDescription on itself, one word per line, so a round menu
 * button shows its word and hides it with itself.
 */
public class BotaoTexto extends AppCompatImageButton {

    private final Paint tinta = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BotaoTexto(Context context, AttributeSet attrs) {
        super(context, attrs);
        tinta.setColor(Color.WHITE);
        tinta.setTypeface(Typeface.DEFAULT_BOLD);
        tinta.setTextAlign(Paint.Align.CENTER);
        tinta.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        tinta.setShadowLayer(3, 0, 0, Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String[] linhas = String.valueOf(getContentDescription()).split(" ");
        float alto = tinta.getFontSpacing();
        float y = (getHeight() - alto * linhas.length) / 2 - tinta.ascent();
        for (String linha : linhas) {
            canvas.drawText(linha, getWidth() / 2f, y, tinta);
            y += alto;
        }
    }
}
