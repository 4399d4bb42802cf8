/*
 * Checks MainActivity's start and its routes to each screen. startMain loads the saved address and
 * port into the statics, and the floating button shows its placeholder message. Each button or
 * menu item id in the table opens the expected activity through JobTestBase.open. The second test
 * stops the box first, then checks the toast each screen shows when it cannot connect and that the
 * home menu item finishes screens.
 */
package com.midevan.midevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 1: start and navigate. */
@SuppressWarnings("unchecked")
public class MainActivityTest extends JobTestBase {

    @Test
    public void startsWithSettingsAndOpensEveryScreen() {
        MainActivity main = startMain();
        assertNotNull(((Toolbar) main.findViewById(R.id.toolbar)).getLogo());
        assertEquals("127.0.0.1", MainActivity.m_sW7_IP);
        assertEquals(String.valueOf(box.port()), MainActivity.m_sW7_Port);

        click(main.findViewById(R.id.fab));
        assertNotNull(find(main, "Replace with your own action"));

        // Pairs of button or menu item id and the activity class it must start; open asserts the
        // started intent's class.
        Object[][] screens = {
                {R.id.btnTherm, TemperatureActivity.class}, {R.id.btnRelay, rioActivity.class},
                {R.id.btnRF, RFCActivity.class}, {R.id.btnX10, x10Activity.class},
                {R.id.action_connection, ConnectionActivity.class}, {R.id.action_temperature, TemperatureActivity.class},
                {R.id.action_rio, rioActivity.class}, {R.id.action_rfc, RFCActivity.class}, {R.id.action_x10, x10Activity.class}};
        for (Object[] screen : screens) {
            assertNotNull(open((Integer) screen[0], (Class<Activity>) screen[1]));
        }
    }

    @Test
    public void screensStartWithoutTheBoxAndHomeClosesThem() {
        box.stop();
        Object[][] fetching = {{R.id.btnTherm, TemperatureActivity.class}, {R.id.btnRelay, rioActivity.class}};
        for (Object[] screen : fetching) {
            ShadowToast.reset();
            open((Integer) screen[0], (Class<Activity>) screen[1]);
            assertEquals("Possible failure to connect", ShadowToast.getTextOfLatestToast());
        }
        // Without the box, the RF screen leaves its first row's name empty.
        RFCActivity rfc = open(R.id.btnRF, RFCActivity.class);
        assertEquals("", text(rfc, "txtRFC1Name"));
        x10Activity x10 = open(R.id.btnX10, x10Activity.class);
        assertTrue(ShadowToast.showedToast("Possible failure to connect to MideVan"));

        // The x10 screen opened above is reused here; the other two screens are opened fresh.
        Activity[] withHome = {x10, open(R.id.action_connection, ConnectionActivity.class),
                open(R.id.btnTherm, TemperatureActivity.class)};
        for (Activity screen : withHome) {
            shadowOf(screen).clickMenuItem(R.id.action_home);
            assertTrue(screen.isFinishing());
        }
    }
}
