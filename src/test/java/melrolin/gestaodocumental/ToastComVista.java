package melrolin.gestaodocumental;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host (Robolectric) setting, not app code: on a phone, a text toast of an app that targets SDK 29
 * carries its view, a TextView android.R.id.message, which Gen.alert colours. Robolectric's own
 * makeText gives none; this one adds it. Named in src/test/resources/robolectric.properties.
 */
@Implements(Toast.class)
public class ToastComVista extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView mensagem = new TextView(context);
        mensagem.setId(android.R.id.message);
        mensagem.setText(text);
        toast.setView(mensagem);
        return toast;
    }
}
