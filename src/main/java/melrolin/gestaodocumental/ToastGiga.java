package melrolin.gestaodocumental;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds the app's toasts; the caller shows them. largo 1 (Toast.LENGTH_LONG) is a long toast,
 * any other value a short one. tipo (1, 2, 4) is passed by the callers for both good and bad
 * news alike, so it does not change how the toast looks.
 */
public class ToastGiga {

    public Toast mostrar(String mensaje, Context contexto, int largo, int tipo) {
        return Toast.makeText(contexto, mensaje, largo == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }
}
