/*
 * Saves an address to the preferences before start(), then checks that the screen shows it along
 * with the disconnected and timer-off texts.
 */
package selnelix.miband2funcbutton;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppHarness {
    @Test
    public void startBindsTheScreenToTheService() {
        prefs().edit().putString("address", ADDRESS).commit();
        start();
        assertEquals(ADDRESS, text(R.id.address));
        assertEquals(string(R.string.disconnected2), text(R.id.connection_state));
        assertEquals(string(R.string.timer_state_off), text(R.id.timer_state));
    }
}
