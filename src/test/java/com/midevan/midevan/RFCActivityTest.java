/*
 * Tests RFCActivity against the box. The rows show names and unit numbers read from the box. Each
 * row's On and Off buttons set that unit's state in box.mapRfUnitOn, and the spinner pair sends
 * any unit and state through Send. Setting box.aiRfUnit before opening changes the unit the box
 * reports for a row.
 */
package com.midevan.midevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 6: RF units. */
public class RFCActivityTest extends JobTestBase {

    @Test
    public void fillsTheRowsAndSwitchesUnits() {
        box.aiRfUnit[1] = 14;
        RFCActivity screen = open(R.id.btnRF, RFCActivity.class);
        assertEquals("Porch", text(screen, "txtRFC1Name"));
        assertEquals("0", text(screen, "txtRFC1Unit"));
        assertEquals("Garage", text(screen, "txtRFC2Name"));
        assertEquals("14", text(screen, "txtRFC2Unit"));
        assertEquals("Shed", text(screen, "txtRFC6Name"));
        assertEquals("5", text(screen, "txtRFC6Unit"));

        // The row is the parent of its name view, so find searches only that row's buttons instead
        // of returning the first On on the screen.
        View row2 = (View) screen.findViewById(screen.getResources()
                .getIdentifier("txtRFC2Name", "id", screen.getPackageName())).getParent();
        click(find(row2, "On"));
        assertEquals(Boolean.TRUE, box.mapRfUnitOn.get(14));
        assertEquals("RF Command Sent", ShadowToast.getTextOfLatestToast());
        click(find(row2, "Off"));
        assertEquals(Boolean.FALSE, box.mapRfUnitOn.get(14));

        ((Spinner) screen.findViewById(R.id.rfunit_spinner)).setSelection(26);
        ((Spinner) screen.findViewById(R.id.rfstate_spinner)).setSelection(1);
        ShadowToast.reset();
        click(find(screen, "Send"));
        assertEquals(Boolean.TRUE, box.mapRfUnitOn.get(26));
        assertTrue(ShadowToast.showedToast("RF Command Sent"));
    }

    @Test
    public void aRowWhoseUnitWasRejectedSendsNothing() {
        // The screen rejects unit 30 for this row, so the row's On button must leave the box's map
        // empty.
        box.aiRfUnit[2] = 30;
        RFCActivity screen = open(R.id.btnRF, RFCActivity.class);
        assertEquals("Hall", text(screen, "txtRFC3Name"));
        View row3 = (View) screen.findViewById(screen.getResources()
                .getIdentifier("txtRFC3Name", "id", screen.getPackageName())).getParent();
        click(find(row3, "On"));
        assertTrue(box.mapRfUnitOn.isEmpty());
    }
}
