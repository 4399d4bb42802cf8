/*
 * Tests TemperatureActivity and temperatureGraphActivity. The sensor rows and the internal reading
 * come from the box. The graph buttons ask Web7 for a channel's history and draw it on the small
 * plot, and the menu opens the full-screen graph. series asserts that a plot holds exactly one
 * series before returning it, so each check also shows a redraw replaced the old series rather
 * than adding to it.
 */
package com.midevan.midevan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Jobs 9, 10 and 11: temperature readings, a sensor's history, the full-screen graph. */
public class TemperatureActivityTest extends JobTestBase {

    private static XYSeries series(XYPlot plot) {
        assertEquals(1, plot.getRegistry().size());
        return plot.getRegistry().getSeriesList().get(0);
    }

    @Test
    public void showsTheSensorsAndRefreshes() {
        TemperatureActivity screen = open(R.id.btnTherm, TemperatureActivity.class);
        assertEquals("Living", text(screen, "txtT1Name"));
        assertEquals("70.5", text(screen, "txtT1Temp"));
        assertEquals("40", text(screen, "txtT1Hum"));
        assertEquals("5A01", text(screen, "txtT1ID"));
        assertEquals("OK", text(screen, "txtT1Bat"));
        // The expected time is formatted from the box's epoch seconds, times 1000 for Date, in the
        // same default zone the screen uses.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(box.alSensorEpoch[0] * 1000)),
                text(screen, "txtT1Time"));
        assertEquals("Attic", text(screen, "txtT2Name"));
        assertEquals("22", text(screen, "txtT2Hum"));
        assertEquals("Garden", text(screen, "txtT3Name"));
        assertEquals("LOW", text(screen, "txtT3Bat"));
        assertEquals("72.1F", text(screen, R.id.txtTInternal));

        // Changing the box after opening shows that Refresh fetches again instead of reusing the
        // first reply.
        box.asSensorTemp[2] = "49.8";
        box.sInternalTemp = "73.0F";
        click(find(screen, "Refresh"));
        assertEquals("49.8", text(screen, "txtT3Temp"));
        assertEquals("73.0F", text(screen, R.id.txtTInternal));
    }

    @Test
    public void graphButtonDrawsTheSensorHistoryInFahrenheit() {
        TemperatureActivity screen = open(R.id.btnTherm, TemperatureActivity.class);
        click(screen.findViewById(R.id.btnGraph1));
        XYSeries series = series((XYPlot) screen.findViewById(R.id.plotSmall));
        assertEquals("Living", series.getTitle());
        assertEquals(3, series.size());
        assertEquals(1765879200L, series.getX(0).longValue());
        assertEquals(67.1, series.getY(0).doubleValue(), 1e-9);
        assertEquals(64.4, series.getY(2).doubleValue(), 1e-9);

        click(screen.findViewById(R.id.btnGraph3));   // Web7 has no readings for channel 3: the graph stays
        assertEquals("Living", series((XYPlot) screen.findViewById(R.id.plotSmall)).getTitle());
        web7.stop();                                   // no answer: an empty reply, the graph stays
        click(screen.findViewById(R.id.btnGraph2));
        assertEquals("Living", series((XYPlot) screen.findViewById(R.id.plotSmall)).getTitle());
    }

    @Test
    public void menuOpensTheFullScreenGraphOfTheInternalChannel() {
        TemperatureActivity screen = open(R.id.btnTherm, TemperatureActivity.class);
        // The menu item opens the full-screen graph for the internal channel, titled Internal;
        // next builds that activity from the started intent.
        shadowOf(screen).clickMenuItem(R.id.action_temperatureGraph);
        temperatureGraphActivity graph = next(screen, temperatureGraphActivity.class);
        XYSeries series = series((XYPlot) graph.findViewById(R.id.plotGraph));
        assertEquals("Internal", series.getTitle());
        assertEquals(4, series.size());
        assertEquals(68.9, series.getY(0).doubleValue(), 1e-9);
        assertEquals(1765872000L, series.getX(3).longValue());
    }
}
