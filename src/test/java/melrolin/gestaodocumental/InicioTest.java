package melrolin.gestaodocumental;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InicioTest extends ComBackend {

    @Test
    public void knownUserLogsInAndInicioOpens() {
        Inicio inicio = entrar("marina", "arquivo8");
        assertEquals("14", prefs().getString("us_id", ""));
    }
}
