/*
 * Shows and drives a four-relay, four-input board over HTTP from an Android screen. onCreate
 * restores a labels flag from shared preferences, builds the base rio.html URL from the IP and
 * port held in MainActivity, and requests that page once. Each relay button appends a relay number
 * and a side (A or B) as a query to the same URL and sends it through W7SendCommand, passing this
 * activity as the callback. Replies arrive in onW7SendComplete, which checks for the page heading
 * and hands the HTML to parseRioPage. parseRioPage recolours the relay buttons, fills in the input
 * indicators and, on its first pass, copies the relay and input labels from the page. All parsing
 * rests on findStrSegment, a plain substring search between two text markers.
 */
package com.midevan.midevan;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class rioActivity extends AppCompatActivity
        implements W7SendCommand.MyCallbackInterface  {

    static final String TAG = "W7";


    /**
     * Static, so its value is shared by every instance of this screen; while it is true,
     * parseRioPage skips the label extraction. getPreferences overwrites it from shared
     * preferences on every onCreate, and parseRioPage sets it to true after its first full label
     * pass.
     */
    public static boolean bRioLabelsSet = false;

    /**
     * Base URL shared by every request; it starts empty and is only filled in onCreate, so the
     * button handlers and refreshRelays depend on onCreate having run first.
     */
    private static String sUrlIPPage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rio);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.mipmap.ic_launcher);       // Show Icon instead of Hamburger

        // Must run before refreshRelays so the first parsed reply already sees the restored labels
        // flag.
        getPreferences();       // Restore Preferences

        // Create the URL String from the globals, this cooresponds directly to "rio.html?r=3&s=A"
        if( MainActivity.m_sW7_Port.equals("80")) {
            sUrlIPPage = "http://" + MainActivity.m_sW7_IP + "/rio.html";
        }
        else {
            sUrlIPPage = "http://" + MainActivity.m_sW7_IP + ":" + MainActivity.m_sW7_Port + "/rio.html";
        }

        // Sends the bare page URL with no query; the reply is handled by the same onW7SendComplete
        // path as the relay commands.
        refreshRelays();
    }

    private void getPreferences() {

        // Logged only when the global trace level is at least TRACE_MIN; see myLog.
        myLog(MainActivity.TRACE_MIN,"RestoreRIOPrefs");
        // This file name and key must match wherever the flag is written.
        SharedPreferences settings = getSharedPreferences(MainActivity.PREFS_W701, MODE_PRIVATE);

        bRioLabelsSet       = settings.getBoolean(MainActivity.PREF_RIOLABELS_SET, false);

        myLog(MainActivity.TRACE_MOR2," bRioLabelsSet=" + bRioLabelsSet);

    }

    /**
     * The eight btnSet handlers share one pattern: they take a View, matching the layout onClick
     * handler form, and add r (relay 1 to 4) and s (side A or B) to the base URL, e.g. r=1 and s=A
     * give "rio.html?r=1&s=A". The toast appears as soon as the request is handed off, not when
     * the board answers; the screen itself changes only once the reply page is parsed.
     */
    public void btnSetR1A(View v) {

        String sUrl = sUrlIPPage + "?r=1&s=A";
        relaySetState( sUrl );
        Toast.makeText(this, "Set Relay 1A", Toast.LENGTH_SHORT).show();

    }

    public void btnSetR1B(View v) {

        String sUrl = sUrlIPPage + "?r=1&s=B";
        relaySetState( sUrl );
        Toast.makeText(this, "Set Relay 1B", Toast.LENGTH_SHORT).show();

    }

    public void btnSetR2A(View v) {

        String sUrl = sUrlIPPage + "?r=2&s=A";
        relaySetState( sUrl );
        Toast.makeText(this, "Set Relay 2A", Toast.LENGTH_SHORT).show();

    }

    public void btnSetR2B(View v) {

        String sUrl = sUrlIPPage + "?r=2&s=B";
        relaySetState( sUrl );
        Toast.makeText(this, "Set Relay 2B", Toast.LENGTH_SHORT).show();

    }

    public void btnSetR3A(View v) {

        String sUrl = sUrlIPPage + "?r=3&s=A";
        relaySetState( sUrl );
        Toast.makeText(this, "Set Relay 3A", Toast.LENGTH_SHORT).show();

    }

    public void btnSetR3B(View v) {

        String sUrl = sUrlIPPage + "?r=3&s=B";
        relaySetState( sUrl );
        Toast.makeText(this, "Set Relay 3B", Toast.LENGTH_SHORT).show();

    }

    public void btnSetR4A(View v) {

        String sUrl = sUrlIPPage + "?r=4&s=A";
        relaySetState( sUrl );
        Toast.makeText(this, "Set Relay 4A", Toast.LENGTH_SHORT).show();

    }

    public void btnSetR4B(View v) {

        String sUrl = sUrlIPPage + "?r=4&s=B";
        relaySetState( sUrl );
        Toast.makeText(this, "Set Relay 4B", Toast.LENGTH_SHORT).show();

    }


    /**
     * A new W7SendCommand is built for every request, and the activity passes itself so the result
     * comes back through onW7SendComplete instead of being returned here.
     */
    private void relaySetState( String sUrl ) {

        W7SendCommand W7scmd = new W7SendCommand( this ); // this is the callback interface
        W7scmd.execute(sUrl);       // Fetches the URL from the W7

    }

    /**
     * Redraws relay and input state by fetching the page with no relay query; this is called once
     * from onCreate.
     */
    private void refreshRelays() {

        Toast.makeText(this, "Refresh", Toast.LENGTH_SHORT).show();

        relaySetState( sUrlIPPage );

    }

    /**
     * Only a reply containing the relay-control heading is parsed; any other text leaves the
     * screen as it was and shows a warning toast.
     */
    @Override
    public void onW7SendComplete( String sRet ) {
        if( sRet.contains( "<h2>WebIO Relay Control</h2>")) {   // checking for the title of the page
            parseRioPage( sRet );
        }
        else {
            Toast.makeText(this, "Possible failure to connect", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads each relay's side, each input's LED class and, on the first pass, the labels, all by
     * substring search on the raw HTML. R1 to R4 hold 0 for unknown, 1 for A on and 2 for B on.
     */
    private void parseRioPage( String sWebPage) {

        //<div class="ledOn" onclick="w7setRioR1('A');"> &nbsp; </div>
        //Only 1 relay of Each but "On" relay is on:</b></p>
        //<td valign="middle"><b>Only 1 relay of Each but "On" relay is on:</b></p>
        //<div style="text-align:center;"><a id='RELD1' href="rio.html?r=1&s=A">A on</a>


        // 0 - Unknown, 1 Relay A on, 2 Relay B on

        int R1 = 0;
        int R2 = 0;
        int R3 = 0;
        int R4 = 0;

        // find 'rio.html?r=1&s=A' within "<a id='RELD1' href="rio.html?r=1&s=A">A on</a>"
        // Parse the Text between <a </a> and change the button state based on that

        TextView et = findViewById(R.id.txtRelay1State);
        // Worked example: for a page containing the anchor with href "rio.html?r=1&s=A" and text
        // "A on", the segment runs from that href text up to just before "</a>", ending in the
        // link text "A on", so the contains test matches.
        String s = findStrSegment(sWebPage, "rio.html?r=1&s=A", "</a>" );
        if( s.contains("A on")) {
            R1 = 1;
            et.setText("State = A On");
            // Set the button background colors
            Button bt;
            bt = findViewById(R.id.btnR1A);
            // The active side's button gets one filter value and the other button a second value;
            // MULTIPLY tints the existing background drawable instead of replacing it.
            bt.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
            bt = findViewById(R.id.btnR1B);
            bt.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
        }
        // No else joins this to the A test, so if both anchors match, the B text and colours
        // overwrite the A ones and R1 ends as 2.
        if( findStrSegment(sWebPage, "rio.html?r=1&s=B", "</a>" ).contains("B on")) {
            R1 = 2; et.setText("State = B On");
            Button bt;
            bt = findViewById(R.id.btnR1A);
            bt.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
            bt = findViewById(R.id.btnR1B);
            bt.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
        }
        // R1 stays 0 only when neither anchor text matched, for instance when the page lacks the
        // anchor; both buttons then get the inactive filter value.
        if( R1 == 0 ) {
            et.setText("State = Unknown");
            Button bt;
            bt = findViewById(R.id.btnR1A);
            bt.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
            bt = findViewById(R.id.btnR1B);
            bt.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
        }

        // Relays 2 to 4 repeat the relay 1 logic with their own href, text view and button ids.
        et = findViewById(R.id.txtRelay2State);
        if( findStrSegment(sWebPage, "rio.html?r=2&s=A", "</a>" ).contains("A on")) {
            R2 = 1;
            et.setText("State = A On");
            // Set the button background colors
            Button bt;
            bt = findViewById(R.id.btnR2A);
            bt.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
            bt = findViewById(R.id.btnR2B);
            bt.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
        }
        if( findStrSegment(sWebPage, "rio.html?r=2&s=B", "</a>" ).contains("B on")) {
            R2 = 2; et.setText("State = B On");
            Button bt;
            bt = findViewById(R.id.btnR2A);
            bt.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
            bt = findViewById(R.id.btnR2B);
            bt.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
        }
        if( R2 == 0 ) {
            et.setText("State = Unknown");
            Button bt;
            bt = findViewById(R.id.btnR2A);
            bt.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
            bt = findViewById(R.id.btnR2B);
            bt.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
        }

        et = findViewById(R.id.txtRelay3State);
        if( findStrSegment(sWebPage, "rio.html?r=3&s=A", "</a>" ).contains("A on")) {
            R3 = 1;
            et.setText("State = A On");
            // Set the button background colors
            Button bt;
            bt = findViewById(R.id.btnR3A);
            bt.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
            bt = findViewById(R.id.btnR3B);
            bt.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
        }
        if( findStrSegment(sWebPage, "rio.html?r=3&s=B", "</a>" ).contains("B on")) {
            R3 = 2; et.setText("State = B On");
            Button bt;
            bt = findViewById(R.id.btnR3A);
            bt.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
            bt = findViewById(R.id.btnR3B);
            bt.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
        }
        if( R3 == 0 ) {
            et.setText("State = Unknown");
            Button bt;
            bt = findViewById(R.id.btnR3A);
            bt.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
            bt = findViewById(R.id.btnR3B);
            bt.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
        }

        et = findViewById(R.id.txtRelay4State);
        if( findStrSegment(sWebPage, "rio.html?r=4&s=A", "</a>" ).contains("A on")) {
            R4 = 1;
            et.setText("State = A On");
            // Set the button background colors
            Button bt;
            bt = findViewById(R.id.btnR4A);
            bt.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
            bt = findViewById(R.id.btnR4B);
            bt.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
        }
        if( findStrSegment(sWebPage, "rio.html?r=4&s=B", "</a>" ).contains("B on")) {
            R4 = 2; et.setText("State = B On");
            Button bt;
            bt = findViewById(R.id.btnR4A);
            bt.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
            bt = findViewById(R.id.btnR4B);
            bt.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
        }
        if( R4 == 0 ) {
            et.setText("State = Unknown");
            Button bt;
            bt = findViewById(R.id.btnR4A);
            bt.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
            bt = findViewById(R.id.btnR4B);
            bt.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
        }

        // Set the bottom segment, find the "<h2>WebIO Inputs States</h2>" here then parse the segments until we reach "</div>"

        int iP1;
        int iP2;

        // Input states are searched only from the inputs heading onward. If the heading is
        // missing, sIO is empty, every findStrSegment below returns an empty string, and all four
        // inputs fall to Unknown.
        iP1 = sWebPage.indexOf("<h2>WebIO Inputs States</h2>");
        String sIO = iP1 >= 0 ? sWebPage.substring( iP1 ) : "";     // no heading: all inputs Unknown

        //Handle the turning the LED's on the screen On or Off
        //Input 1:  <td class="ledOff"> &nbsp; </td>  or <td class="ledOn"> &nbsp; </td>
        // Assuming that the ledOn will occur within the segment between "<td class="ledOff"> </div>", as before

        et = findViewById(R.id.txtInput1);
        // The segment runs from ">1</td>" to the next "</div>", so it may span more than the
        // input's own cell, as the comment above assumes.
        String sLed = findStrSegment(sIO, ">1</td>", "</div>" );
        // "ledOff" is tested before "ledOn", so a segment containing both class names reads as
        // Off.
        if( sLed.contains("ledOff")) {
            et.setText("1 = Off");
            et.setBackgroundColor(0xFF8EA08E);
        }
        else if( sLed.contains( "ledOn")) {
            et.setText( "1 = On");
            et.setBackgroundColor(0xFF56DE50);
        }
        else {
            et.setText( "1 = Unknown");
            et.setBackgroundColor(0xFFCCCCCC);
        }

        et = findViewById(R.id.txtInput2);
        // Inputs 2 to 4 follow the input 1 pattern with their own marker, text view and colours.
        sLed = findStrSegment(sIO, ">2</td>", "</div>" );
        if( sLed.contains("ledOff")) {
            et.setText("2 = Off");
            et.setBackgroundColor(0xFF8EA08E);
        }
        else if( sLed.contains( "ledOn")) {
            et.setText( "2 = On");
            et.setBackgroundColor(0xFF56DE50);
        }
        else {
            et.setText( "2 = Unknown");
            et.setBackgroundColor(0xFFCCCCCC);
        }

        et = findViewById(R.id.txtInput3);
        sLed = findStrSegment(sIO, ">3</td>", "</div>" );
        if( sLed.contains("ledOff")) {
            et.setText("3 = Off");
            et.setBackgroundColor(0xFF8EA08E);
        }
        else if( sLed.contains( "ledOn")) {
            et.setText( "3 = On");
            et.setBackgroundColor(0xFF56DE50);
        }
        else {
            et.setText( "3 = Unknown");
            et.setBackgroundColor(0xFFCCCCCC);
        }

        et = findViewById(R.id.txtInput4);
        sLed = findStrSegment(sIO, ">4</td>", "</div>" );
        if( sLed.contains("ledOff")) {
            et.setText("4 = Off");
            et.setBackgroundColor(0xFF8EA08E);
        }
        else if( sLed.contains( "ledOn")) {
            et.setText( "4 = On");
            et.setBackgroundColor(0xFF56DE50);
        }
        else {
            et.setText( "4 = Unknown");
            et.setBackgroundColor(0xFFCCCCCC);
        }

        // Labels are read only while the flag is false, so later replies update states but leave
        // any label text already set.
        if( !bRioLabelsSet ) {
            // Relay label lookups search the whole page, so each takes the first ">n</td>" row
            // found up to its "</tr>".
            sIO     = findStrSegment( sWebPage, ">1</td>", "</tr>" );
            // Worked example: a row cell `<td width="120"> Pump </td>` yields the segment `<td
            // width="120"> Pump ` (the opening tag plus text), where the first ">" is at index 15.
            // substring(16).trim() then gives "Pump". An empty segment gives -1 and the label is
            // left unchanged.
            sLed    = findStrSegment( sIO, "<td width=\"120\">", "</td>" );
            iP2 = sLed.indexOf(">");
            if( iP2 > 0 ) {
                sLed = sLed.substring(iP2+1).trim();
                TextView et2 = findViewById(R.id.txtRelay1Label);
                et2.setText(sLed);
            }
            sIO     = findStrSegment( sWebPage, ">2</td>", "</tr>" );
            sLed    = findStrSegment( sIO, "<td width=\"120\">", "</td>" );
            iP2 = sLed.indexOf(">");
            if( iP2 > 0 ) {
                sLed = sLed.substring(iP2+1).trim();
                TextView et2 = findViewById(R.id.txtRelay2Label);
                et2.setText(sLed);
            }
            sIO     = findStrSegment( sWebPage, ">3</td>", "</tr>" );
            sLed    = findStrSegment( sIO, "<td width=\"120\">", "</td>" );
            iP2 = sLed.indexOf(">");
            if( iP2 > 0 ) {
                sLed = sLed.substring(iP2+1).trim();
                TextView et2 = findViewById(R.id.txtRelay3Label);
                et2.setText(sLed);
            }
            sIO     = findStrSegment( sWebPage, ">4</td>", "</tr>" );
            sLed    = findStrSegment( sIO, "<td width=\"120\">", "</td>" );
            iP2 = sLed.indexOf(">");
            if( iP2 > 0 ) {
                sLed = sLed.substring(iP2+1).trim();
                TextView et2 = findViewById(R.id.txtRelay4Label);
                et2.setText(sLed);
            }
            // set the inputs labels on the screen

            sIO     = findStrSegment( sWebPage, "<h2>WebIO Inputs States</h2>", "</table>" );
            sIO     = findStrSegment( sIO, ">1</td>", "</tr>" );
            sLed    = findStrSegment( sIO, "<td width=\"100%\">", "</td>" );
            iP2 = sLed.indexOf(">");
            if( iP2 > 0 ) {
                sLed = sLed.substring(iP2+1).trim();
                TextView et2 = findViewById(R.id.txtIn1Label);
                et2.setText(sLed);
            }

            sIO     = findStrSegment( sWebPage, "<h2>WebIO Inputs States</h2>", "</table>" );
            sIO     = findStrSegment( sIO, ">2</td>", "</tr>" );
            sLed    = findStrSegment( sIO, "<td width=\"100%\">", "</td>" );
            iP2 = sLed.indexOf(">");
            if( iP2 > 0 ) {
                sLed = sLed.substring(iP2+1).trim();
                TextView et2 = findViewById(R.id.txtIn2Label);
                et2.setText(sLed);
            }

            sIO     = findStrSegment( sWebPage, "<h2>WebIO Inputs States</h2>", "</table>" );
            sIO     = findStrSegment( sIO, ">3</td>", "</tr>" );
            sLed    = findStrSegment( sIO, "<td width=\"100%\">", "</td>" );
            iP2 = sLed.indexOf(">");
            if( iP2 > 0 ) {
                sLed = sLed.substring(iP2+1).trim();
                TextView et2 = findViewById(R.id.txtIn3Label);
                et2.setText(sLed);
            }

            sIO     = findStrSegment( sWebPage, "<h2>WebIO Inputs States</h2>", "</table>" );
            sIO     = findStrSegment( sIO, ">4</td>", "</tr>" );
            sLed    = findStrSegment( sIO, "<td width=\"100%\">", "</td>" );
            iP2 = sLed.indexOf(">");
            if( iP2 > 0 ) {
                sLed = sLed.substring(iP2+1).trim();
                TextView et2 = findViewById(R.id.txtIn4Label);
                et2.setText(sLed);
            }

            // Set even when some labels were not found, so a missing label is not retried on later
            // replies.
            bRioLabelsSet = true;
        }


    }


    /**
     * Returns a segment that starts with sFindStart itself and ends just before the first sFindEnd
     * at or after that point. A non-empty result comes back only when both markers are found, so
     * callers can test the result with contains or indexOf without a null check. Because the end
     * search starts at the start match, a marker that occurs earlier in the text is ignored.
     */
    private String findStrSegment( String sText, String sFindStart, String sFindEnd ) {

        String sRet = "";
        int iPos1;
        int iPos2;

        // An empty sText gives -1 here, so the empty sIO used for a missing inputs section always
        // yields an empty segment.
        iPos1 = sText.indexOf( sFindStart );
        if( iPos1 > 0 ) {
            iPos2 = sText.indexOf( sFindEnd, iPos1 );
            if( iPos2 > 0 ) {
                sRet = sText.substring( iPos1, iPos2 );
            }
        }
        return sRet;
    }


    /**
     * Messages reach Log.d under the "W7" tag only when MainActivity's current trace level is at
     * least iTrace, so a higher iTrace such as TRACE_MOR2 needs a higher global level to appear.
     */
    private void myLog( int iTrace, String msg) {
        if( MainActivity.m_iTraceLevel >= iTrace ) {
            Log.d(TAG, msg);
        }
    }

}
