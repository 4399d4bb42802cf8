/*
 * Tests x10Activity and x10CmdActivity. On first open the X10 list is fetched from the box and
 * saved to preferences as xlistsize, the xlabelN keys and PREF_X10LABELS_SET. Later opens read the
 * saved list, and Add and Remove edit both the table and the saved list. Each table row after the
 * header holds a label, an address and On and Off buttons. The box records each click in sLastX10
 * as house, unit and code fields.
 */
package com.midevan.midevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 and 8: X10 devices and the X10 command screen. */
public class X10ActivityTest extends JobTestBase {

    private x10Activity screen;

    /** The table's rows as "label address" after its header row. */
    private String rows() {
        TableLayout table = screen.findViewById(R.id.tableLayoutX10);
        StringBuilder sb = new StringBuilder();
        // Starts at 1 to skip the header row. Each entry is the first two cells joined by a space
        // and ended by a semicolon.
        for (int i = 1; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            sb.append(((TextView) row.getChildAt(0)).getText()).append(' ')
              .append(((TextView) row.getChildAt(1)).getText()).append(';');
        }
        return sb.toString();
    }

    private View row(int i) {
        return ((TableLayout) screen.findViewById(R.id.tableLayoutX10)).getChildAt(i);
    }

    @Test
    public void fetchesTheBoxListOnceAndSendsItsCommands() {
        screen = open(R.id.btnX10, x10Activity.class);
        assertEquals("Lamp A3;Coffee B1;Porch Light C12;", rows());
        assertEquals(3, prefs().getInt("xlistsize", 0));
        assertTrue(prefs().getBoolean(MainActivity.PREF_X10LABELS_SET, false));

        click(find(row(1), "On"));
        // On sends code 2 and Off sends code 1, as the two clicks here show.
        assertEquals("h=A&u=3&c=2", box.sLastX10);
        assertEquals("X10 Command Sent", ShadowToast.getTextOfLatestToast());
        click(find(row(3), "Off"));
        assertEquals("h=C&u=12&c=1", box.sLastX10);

        // Emptying the box's list before reopening shows that the second open reads the saved list
        // instead of fetching.
        box.alsX10.clear();
        screen = open(R.id.btnX10, x10Activity.class);
        assertEquals("Lamp A3;Coffee B1;Porch Light C12;", rows());
    }

    @Test
    public void addAndRemoveChangeTheSavedListAndRemovingTheLastFetchesAgain() {
        screen = open(R.id.btnX10, x10Activity.class);
        View add = screen.findViewById(R.id.ll_x10add_hideable);
        assertEquals(View.GONE, add.getVisibility());
        click(find(screen, "Add"));
        assertEquals(View.VISIBLE, add.getVisibility());
        ((EditText) screen.findViewById(R.id.etxtX10Label)).setText("Fan");
        ((Spinner) screen.findViewById(R.id.x10add_house_spinner)).setSelection(3);
        ((Spinner) screen.findViewById(R.id.x10add_unit_spinner)).setSelection(6);
        ((Spinner) screen.findViewById(R.id.x10list_spinner)).setSelection(0);
        // Spinner selections are zero-based: house index 3 and unit index 6 give D7, and list
        // position 0 inserts after the first row, as the expected rows and xlabel1 show.
        click(find(add, "Add"));
        assertEquals("Lamp A3;Fan D7;Coffee B1;Porch Light C12;", rows());
        assertEquals("Fan", prefs().getString("xlabel1", ""));
        assertEquals(4, prefs().getInt("xlistsize", 0));

        View remove = screen.findViewById(R.id.ll_x10del_hideable);
        click(find(screen, "Remove"));
        // Opening the remove panel hides the add panel.
        assertEquals(View.GONE, add.getVisibility());
        ((Spinner) screen.findViewById(R.id.x10dellist_spinner)).setSelection(2);
        click(find(remove, "Remove"));
        assertEquals("Lamp A3;Fan D7;Porch Light C12;", rows());
        assertEquals("Porch Light", prefs().getString("xlabel2", ""));
        assertEquals(3, prefs().getInt("xlistsize", 0));

        // The box now lists only Heater, so the fetch after the last saved entry is removed must
        // yield just that row.
        box.alsX10.clear();
        box.alsX10.add(new String[]{"Heater", "E", "2"});
        for (int i = 0; i < 3; i++) {
            ((Spinner) screen.findViewById(R.id.x10dellist_spinner)).setSelection(0);
            click(find(remove, "Remove"));
        }
        assertEquals("Heater E2;", rows());
        assertEquals("Heater", prefs().getString("xlabel0", ""));
        assertEquals(1, prefs().getInt("xlistsize", 0));
    }

    @Test
    public void removingAllWhenTheBoxListsNoneFetchesAgainOnTheNextStart() {
        screen = open(R.id.btnX10, x10Activity.class);
        box.alsX10.clear();
        click(find(screen, "Remove"));
        View remove = screen.findViewById(R.id.ll_x10del_hideable);
        for (int i = 0; i < 3; i++) {
            ((Spinner) screen.findViewById(R.id.x10dellist_spinner)).setSelection(0);
            click(find(remove, "Remove"));
        }
        // With the box listing none, the refetch leaves the labels flag false, so the next open
        // fetches again.
        assertFalse(prefs().getBoolean(MainActivity.PREF_X10LABELS_SET, true));

        box.alsX10.add(new String[]{"Heater", "E", "2"});
        screen = open(R.id.btnX10, x10Activity.class);
        assertEquals("Heater E2;", rows());
    }

    @Test
    public void commandScreenSendsHouseUnitAndCode() {
        screen = open(R.id.btnX10, x10Activity.class);
        shadowOf(screen).clickMenuItem(R.id.action_x10cmd);
        x10CmdActivity cmd = next(screen, x10CmdActivity.class);
        ((Spinner) cmd.findViewById(R.id.x10house_spinner)).setSelection(1);
        ((Spinner) cmd.findViewById(R.id.x10unit_spinner)).setSelection(4);
        ((Spinner) cmd.findViewById(R.id.x10cmd_spinner)).setSelection(6);
        // Selections 1, 4 and 6 become house B, unit 5 and code 15 in the sent fields.
        click(find(cmd, "Send"));
        assertEquals("h=B&u=5&c=15", box.sLastX10);
        assertEquals("X10 Command Sent", ShadowToast.getTextOfLatestToast());
    }
}
