/*
 * Tests rioActivity against the box. Opening the screen reads relay states, labels and inputs from
 * the box. Clicking a relay's A or B button switches only that relay in box.acRelaySide, and the
 * screen redraws from the reply. The second test feeds a page straight into onW7SendComplete to
 * check parsing when the inputs heading is absent.
 */
package com.midevan.midevan;

import static org.junit.Assert.assertEquals;

import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.LayerDrawable;
import android.widget.Button;

import org.junit.Test;

/** Job 5: relays and inputs. */
public class RioActivityTest extends JobTestBase {

    /** The colour that the screen's filter gives the button's background (filters sit on its layers). */
    private static int colour(rioActivity screen, int id) {
        // Walks down from the button background until it reaches the drawable that carries a
        // colour filter. At each step it takes the first layer of a LayerDrawable or the inner
        // drawable of a wrapper. Any other drawable type throws on the cast.
        Drawable d = ((Button) screen.findViewById(id)).getBackground();
        while (d.getColorFilter() == null) {
            d = d instanceof LayerDrawable ? ((LayerDrawable) d).getDrawable(0) : ((DrawableWrapper) d).getDrawable();
        }
        return ((PorterDuffColorFilter) d.getColorFilter()).getColor();
    }

    @Test
    public void showsTheBoxAndSwitchesARelay() {
        rioActivity screen = open(R.id.btnRelay, rioActivity.class);
        assertEquals("State = A On", text(screen, R.id.txtRelay2State));
        // The on side and the off side carry different colours, and the two colours swap when the
        // relay switches.
        assertEquals(0xFF00FF00, colour(screen, R.id.btnR2A));
        assertEquals(0xFFFF0000, colour(screen, R.id.btnR2B));
        assertEquals("Heater", text(screen, R.id.txtRelay2Label));
        assertEquals("Fan", text(screen, R.id.txtRelay4Label));
        assertEquals("1 = On", text(screen, R.id.txtInput1));
        assertEquals("2 = Off", text(screen, R.id.txtInput2));
        assertEquals("3 = On", text(screen, R.id.txtInput3));
        assertEquals("Motion", text(screen, R.id.txtIn3Label));

        click(screen.findViewById(R.id.btnR2B));
        assertEquals('B', box.acRelaySide[1]);
        assertEquals('A', box.acRelaySide[0]);
        assertEquals("State = B On", text(screen, R.id.txtRelay2State));
        assertEquals(0xFFFF0000, colour(screen, R.id.btnR2A));
        assertEquals(0xFF00FF00, colour(screen, R.id.btnR2B));

        click(screen.findViewById(R.id.btnR2A));
        assertEquals('A', box.acRelaySide[1]);
        assertEquals("State = A On", text(screen, R.id.txtRelay2State));
    }

    @Test
    public void aPageWithoutTheInputsHeadingLeavesTheInputsUnknown() {
        rioActivity screen = open(R.id.btnRelay, rioActivity.class);
        screen.onW7SendComplete("<html><h2>WebIO Relay Control</h2><a href=\"rio.html?r=1&s=B\">B on</a></html>");
        assertEquals("State = B On", text(screen, R.id.txtRelay1State));
        assertEquals("1 = Unknown", text(screen, R.id.txtInput1));
    }
}
