/*
 * IOException whose message is always the fixed connectivity text.
 */
package melrolin.gestaodocumental;

import java.io.IOException;

public class NoConnectivityException extends IOException {

    @Override
    public String getMessage() {
        return "No connectivity exception";
    }
}
