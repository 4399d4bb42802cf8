/*
 * Drives ConnectionActivity through JobTestBase. Each test opens the screen from MainActivity's
 * connection menu item, types into fields and clicks buttons by their labels. It then reads views,
 * toasts, saved preferences or MainActivity's static settings. Saving is checked end to end by
 * clearing the statics and restarting MainActivity, which must load them back from preferences.
 * The Test button talks to the box on box.port(), and Web7 replies arrive through
 * onWeb7HttpPostComplete.
 */
package com.midevan.midevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3 and 4: connection settings, testing the box, the Web7 lookup. */
public class ConnectionActivityTest extends JobTestBase {

    private ConnectionActivity screen;

    private void type(int id, String s) {
        ((EditText) screen.findViewById(id)).setText(s);
    }

    /**
     * Stores the opened activity in the screen field that type relies on, so this must run before
     * any call to type.
     */
    private ConnectionActivity openConnection() {
        screen = open(R.id.action_connection, ConnectionActivity.class);
        return screen;
    }

    @Test
    public void saveStoresAllAndMainReadsThemBack() {
        openConnection();
        // The port field starts from the preference JobTestBase saved, showing that the screen
        // loads its settings when it opens.
        assertEquals(String.valueOf(box.port()), text(screen, R.id.etxtW7TCPPort));
        type(R.id.etxtW7IP, "localhost");
        type(R.id.etxtW7TCPPort, "8081");
        type(R.id.etxtW7User, "admin2");
        type(R.id.etxtW7Pass, "pw2");
        type(R.id.etWeb7MobileKey, "mk-new-00000");
        type(R.id.etWeb7w7id, "W7NEW001");
        click(find(screen, "Save"));
        assertTrue(screen.isFinishing());
        assertEquals("8081", prefs().getString(MainActivity.PREF_W7TCPPORT, ""));

        // Blanking the statics first means the values checked below can only come from
        // MainActivity reading preferences on start.
        MainActivity.m_sW7_IP = MainActivity.m_sW7_Port = MainActivity.m_sW7_User = "";
        MainActivity.m_sW7_Pass = MainActivity.m_sWeb7UserMobileKey = MainActivity.m_sW7ID = "";
        startMain();
        assertEquals("localhost", MainActivity.m_sW7_IP);
        assertEquals("8081", MainActivity.m_sW7_Port);
        assertEquals("admin2", MainActivity.m_sW7_User);
        assertEquals("pw2", MainActivity.m_sW7_Pass);
        assertEquals("mk-new-00000", MainActivity.m_sWeb7UserMobileKey);
        assertEquals("W7NEW001", MainActivity.m_sW7ID);
    }

    @Test
    public void nonNumericPortKeepsTheOldPort() {
        openConnection();
        // A port that is not a number is rejected with a toast, while the other fields in the same
        // save are still stored.
        type(R.id.etxtW7TCPPort, "80a");
        type(R.id.etxtW7User, "admin3");
        click(find(screen, "Save"));
        assertTrue(ShadowToast.showedToast("Invalid TCP Port Number: 80a"));
        assertEquals(String.valueOf(box.port()), prefs().getString(MainActivity.PREF_W7TCPPORT, ""));
        assertEquals("admin3", prefs().getString(MainActivity.PREF_W7USER, ""));
    }

    @Test
    public void testConfirmsTheBoxAndFillsAnEmptyId() {
        openConnection();
        // With the id field empty, a successful test copies the id that the box reports into it.
        type(R.id.etWeb7w7id, "");
        click(find(screen, "Test"));
        assertEquals("Connection Confirmed", text(screen, R.id.txtW7TestState));
        assertEquals("Version: 2.1", text(screen, R.id.txtW7Version));
        assertEquals("ID: W7A1B2C3", text(screen, R.id.txtW7ID));
        assertEquals("W7A1B2C3", text(screen, R.id.etWeb7w7id));
    }

    @Test
    public void testFailsOnAWrongLoginOrAMissingVersion() {
        openConnection();
        type(R.id.etxtW7Pass, "wrong");
        click(find(screen, "Test"));
        assertEquals("Failed to Connect", text(screen, R.id.txtW7TestState));

        // An empty version lets the same login succeed but fail verification, which shows a
        // message separate from a failed login.
        box.sVersion = "";
        type(R.id.etxtW7Pass, PASS);
        click(find(screen, "Test"));
        assertEquals("Failed to verify connection", text(screen, R.id.txtW7TestState));
    }

    @Test
    public void web7GivesTheBoxAddressForTheAddressField() {
        openConnection();
        CheckBox use = screen.findViewById(R.id.chkWeb7IPUse);
        // The use checkbox stays hidden until a Web7 lookup succeeds.
        assertEquals(View.INVISIBLE, use.getVisibility());
        click(find(screen, "Web7"));
        assertEquals("Connected: MideVan Current IP: 203.0.113.5 at: 2026-12-16 10:00",
                text(screen, R.id.txtWeb7HostTestState));
        assertEquals(View.VISIBLE, use.getVisibility());
        click(use);
        assertEquals("203.0.113.5", text(screen, R.id.etxtW7IP));
    }

    @Test
    public void web7ReplyCutBeforeItsEndMarkerStillGivesTheAddress() {
        openConnection();
        // Calls the callback directly, without the network, with a reply that lacks its end of
        // line.
        screen.onWeb7HttpPostComplete("wanip=198.51.100.7, dt=2026-12-15 22:41");
        assertEquals("Connected: MideVan Current IP: 198.51.100.7 at: 2026-12-15 22:41",
                text(screen, R.id.txtWeb7HostTestState));
    }

    @Test
    public void web7NeedsALongEnoughAndKnownKey() {
        openConnection();
        ShadowToast.reset();
        // A key this short produces no toast at all. The unknown key below does reach Web7, fails,
        // and leaves the state text empty and the box unchecked.
        type(R.id.etWeb7MobileKey, "mk12");
        click(find(screen, "Web7"));
        assertEquals(0, ShadowToast.shownToastCount());

        type(R.id.etWeb7MobileKey, "mk-unknown-1");
        click(find(screen, "Web7"));
        assertEquals("Web7 Connection Failed", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen, R.id.txtWeb7HostTestState));
        assertFalse(((CheckBox) screen.findViewById(R.id.chkWeb7IPUse)).isChecked());
    }
}
