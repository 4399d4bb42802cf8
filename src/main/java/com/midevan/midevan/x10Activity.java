package com.midevan.midevan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

// On/Off commands for devices labeled on WebIO pages.
public class x10Activity extends AppCompatActivity implements W7SendCommand.MyCallbackInterface {

    static final String TAG = "W7";
    LinearLayout LLayoutX10Add;
    LinearLayout LLayoutX10Del;
    /**
     * Static, and rebuilt in every onCreate from MainActivity's address and port. Every device
     * command is this page plus a query string.
     */
    private static String sUrlIPPage = "";
    /**
     * Decides how onW7SendComplete treats the next reply: true parses it as the device table,
     * false only checks it as a command reply. It is cleared only after a page carrying the X10
     * header has been parsed.
     */
    private boolean m_bRetreiveTable = false;    // true:get X10 know devices table from MideVan
    /**
     * Set once any table row parses, and cleared before the table is fetched again. It gates
     * storing a fetched table to prefs.
     */
    private boolean m_bRetreivedTableOk = false;

    private String m_asX10TableHouse[] = {"", "", "", "", "", "", "", ""};  // up to 8 X10 house codes
    private String m_asX10TableUnit[] = {"", "", "", "", "", "", "", ""};   // up to 8 X10 unit codes
    private String m_sLabel = "";   // current label string parsed from MideVan
    private String m_sHouse = "";   // current house string parsed from MideVan
    private String m_sUnit = "";    // current unit string parsed from MideVan
    /**
     * The label, house and unit lists are parallel: entry i of each describes the same device.
     * Every add, remove and store must touch all three at the same index.
     */
    private ArrayList<String> m_alsX10Label = new ArrayList<>();    // List of X10 labels in MideVan table
    private ArrayList<String> m_alsX10House = new ArrayList<>();    // List of X10 devices
    private ArrayList<String> m_alsX10Unit = new ArrayList<>();     // List of X10 devices

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_x10);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        myLog(MainActivity.TRACE_MIN, "x10 onCreate");
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.mipmap.ic_launcher);

        LLayoutX10Add = findViewById(R.id.ll_x10add_hideable);
        LLayoutX10Add.setVisibility(View.GONE);
        initX10Add();
        LLayoutX10Del = findViewById(R.id.ll_x10del_hideable);
        LLayoutX10Del.setVisibility(View.GONE);

        // Port 80 is left out of the URL; any other port is written as host:port.
        if (MainActivity.m_sW7_Port.equals("80")) {
            sUrlIPPage = "http://" + MainActivity.m_sW7_IP + "/x10.html";         // Web page to use
        } else {
            sUrlIPPage = "http://" + MainActivity.m_sW7_IP + ":" + MainActivity.m_sW7_Port + "/x10.html";         // Web page to use
        }

        // Saved prefs take precedence. The device page is fetched only when no table is marked as
        // set.
        if (MainActivity.m_bX10LabelsDefined == true) {  // Do not query web page if prefs are defined
            myLog(MainActivity.TRACE_MIN2, "x10 onCreate xlabels prefs set");
            getXPrefs();        // get X10Table Prefs
            displayX10Table();
        } else {        // Need to query web page from W7
            myLog(MainActivity.TRACE_MIN2, "x10 onCreate xlabels prefs not set");
            // Must be set before the request goes out, so the asynchronous reply is parsed as a
            // table.
            m_bRetreiveTable = true;    // Get X10 table 1st from MideVan
            refreshW7X10page();
        }
    }

    // Create the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_x10, menu);
        return true;
    }

    // Handle action bar item clicks here.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        if (id == R.id.action_home) {
            this.finish();      //close current X10 activity. return to the main page
        } else if (id == R.id.action_x10cmd) {
            OpenX10Cmd();       // Go to the X10 command activity
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    // Go to the X10 command activity
    private void OpenX10Cmd(){
        Intent intent = new Intent(this, x10CmdActivity.class);
        startActivity(intent);
    }

    // Request the X10 page from MideVan. The reply is handled in onW7SendComplete.
    private void refreshW7X10page() {
        Toast.makeText(this, "Send X10", Toast.LENGTH_SHORT).show();

        W7SendCommand W7scmd = new W7SendCommand(this); // send command to W7
        W7scmd.execute(sUrlIPPage);
    }


    // This interface is called when AsynchTask completes
    //    can then be used to update adapter and other UI
    //    Update the X10 page state if no error in W7 send.
    public void onW7SendComplete(String sRet) {
        // One callback serves both the table fetch and the On/Off commands, and the flag tells
        // them apart.
        if (m_bRetreiveTable == true) {  // Get X10 Table
            parseW7X10webpage(sRet);      // retrieve X10 names and addresses
            // The table is shown and saved only when at least one labeled row was found. A failed
            // fetch leaves prefs unset, so the next start fetches again.
            if (m_bRetreivedTableOk) {
                displayX10Table();
                storeXPrefs();  // save the X10Table to prefs
            }
        } else if (!sRet.contains("<h2>WebIO X10 Interface</h2>")) {
            Toast.makeText(this, "Possible failure to connect", Toast.LENGTH_SHORT).show();
        } else {
            // X10 command send sucessfully
            Toast.makeText(this, "X10 Command Sent", Toast.LENGTH_SHORT).show();
        }
    }

    //Default clear table - remove all but top label row, ie TableRows 1 to n are removed for n X10 devices
    private void clearTable(TableLayout table) {
        int c = table.getChildCount();
        // Child 0 is the header row; rows 1..n are the devices.
        if (c > 1) {
            table.removeViews(1, c - 1);
        } //keep row 1 ...which is header
    }

    // Based on the X10 device lists, display the table on the screen
    private void displayX10Table(){
        TableLayout tlXTable = findViewById(R.id.tableLayoutX10);
        clearTable(tlXTable);   //leave first row (ie Labels row)
        TextView tvLabel, tvHU;

        for (int iDevice = 0; iDevice < m_alsX10Label.size(); iDevice++) {
            myLog(MainActivity.TRACE_MOR, "displayX10Table: Add X10 layout " + Integer.toString(iDevice) + " " + m_alsX10Label.get(iDevice));

            TableRow tbrow = new TableRow(this);    // Create each row and column in table
            if(iDevice%2 == 0){
                tbrow.setBackgroundColor(Color.parseColor("#eae1db"));  // Alternate soft colors even row
            }else{
                tbrow.setBackgroundColor(Color.parseColor("#dbcec4"));  // Alternate soft colors odd row
            }

            tvLabel = new TextView(this);
            tvLabel.setPadding(20,10,20,10);
            tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);    // font in scalable units
            tvLabel.setSingleLine(false);
            tvLabel.setText(m_alsX10Label.get(iDevice));
            tbrow.addView(tvLabel);
            tvHU = new TextView(this);
            tvHU.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);    // font in scalable units
            tvHU.setPadding(20,10,20,10);
            tvHU.setText(m_alsX10House.get(iDevice) + m_alsX10Unit.get(iDevice));
            tbrow.addView(tvHU);

            //Button id must be an integer
            Button btnOn = new Button(this);
            // Button ids encode the row: On is row+1 so no id is 0, and Off is row+200. Row 3
            // gives On id 4 and Off id 203, which btnClick maps back to row 3. On ids must stay
            // below 200.
            btnOn.setId(iDevice + 1);   //increase offset so btn id is not 0
            String s = "x" + Integer.toString(iDevice);
            btnOn.setTag(s + "_on");
            btnOn.setText("On");
            btnOn.setOnClickListener(btnClick);
            tbrow.addView(btnOn);

            Button btnOff = new Button(this);
            btnOff.setId(iDevice + 200);    //increase offset to insure btn ids not confused
            btnOff.setTag(s + "_off");
            btnOff.setText("Off");
            btnOff.setOnClickListener(btnClick);
            tbrow.addView(btnOff);

            tlXTable.addView(tbrow);

            // The check runs after the row is added, so rows stop after index 101.
            if (iDevice > 100) {
                myLog(MainActivity.TRACE_MIN, "displayX10Table: 100 unit limit");
                break;
            }
        }
    }

    // Handle the On/Off buttons of an X10 device row
    View.OnClickListener btnClick = new View.OnClickListener() {
        public void onClick(View v) {
            myLog(MainActivity.TRACE_MOR, "btn ID:" + Integer.toString(v.getId()));
            int iID = v.getId();
            // Ids below 200 are On buttons and the rest are Off. Each offset is subtracted to
            // recover the list index.
            if (iID < 200) {
                SendX10On(iID-1);     // subtract offet used
            }else if(iID >= 200) {
                SendX10Off(iID-200);
            }
        }
    };


    // Do ON command of X10 device
    private void SendX10On(int iRow) {

        // c=2 is On and c=1 is Off, the same codes x10CmdActivity sends for those commands. House
        // A, unit 3 gives ?h=A&u=3&c=2.
        String sUrl = sUrlIPPage + "?h=" + m_alsX10House.get(iRow) + "&u=" + m_alsX10Unit.get(iRow) + "&c=2";
        x10SendCmd(sUrl);
    }

    // Do OFF command of X10 device
    private void SendX10Off(int iRow) {

        String sUrl = sUrlIPPage + "?h=" + m_alsX10House.get(iRow) + "&u=" + m_alsX10Unit.get(iRow) + "&c=1";
        x10SendCmd(sUrl);
    }

    // Parse the X10 table of the MideVan page into the label, house and unit lists
    private void parseW7X10webpage(String sHTML) {

        // Without the X10 header the reply is treated as a connection failure, and the retrieve
        // flag stays set.
        if (!sHTML.contains("<h2>WebIO X10 Interface</h2>")) {
            Toast.makeText(this, "Possible failure to connect to MideVan", Toast.LENGTH_SHORT).show();
            myLog(MainActivity.TRACE_ERR, "parseW7X10webpage: X10 html not found: " + sHTML);
        }else {
            // Holds "<tbody>" up to, but not including, "</tbody>". It is empty when either marker
            // is missing, and then no rows are found.
            String sSegment = findStrSegment(sHTML, "<tbody>", "</tbody>");
            if (m_bRetreiveTable == true) {  // Get X10 Table
                Toast.makeText(this, "Retreive X10 Table from MideVan", Toast.LENGTH_SHORT).show();
                // parse each row of the table to get Labels and X10 house,unit addresses
                for (int i = 1; i < 9; i++) {  // up to 8 labeled devices allowed
                    int iRowStart = sSegment.indexOf("<tr");
                    int iRowEnd = sSegment.indexOf("</tr>");
                    if ((iRowStart >= 0) && (iRowEnd > iRowStart)) {
                        String sSegmentSub = sSegment.substring(iRowStart, iRowEnd);
                        if (parseX10Row(sSegmentSub, i)) {
                            // Rows are appended; the table is only requested while the lists are
                            // empty.
                            m_alsX10Label.add(m_sLabel);        // add to label list of labels
                            m_alsX10House.add(m_sHouse);
                            m_alsX10Unit.add(m_sUnit);
                            myLog(MainActivity.TRACE_MOR, "Add: " + m_sLabel + " " + m_sHouse + m_sUnit);
                            m_bRetreivedTableOk = true;
                        }
                        // Cuts past the '<' of "</tr>", so the next indexOf("<tr") finds the
                        // following row.
                        sSegment = sSegment.substring(iRowEnd + 1);         // remove web segment for the row just read
                    }
                }
                m_bRetreiveTable = false;
            }
        }
    }

    // parse each X10 row
    private boolean parseX10Row(String sRow, int iRowNum) {
        boolean bRetVal = false;
        // Row numbers outside 1..8 are rejected without parsing.
        if ((iRowNum < 1) || (iRowNum > 8)) {
            bRetVal = false;
        }else {
            // Reset so that a row which fails to parse leaves no values from the previous row.
            m_sLabel = "";
            m_sHouse = "";
            m_sUnit = "";
            try {
                // Parse the label and X10 information from the HTML segment containing a label table row
                //   Assume each row has a <td>[label]</td> cell followed by a link containing ?h=[house]&u=[unit]&c=
                int iStart = sRow.indexOf("<td>");
                int iEnd = sRow.indexOf("</td>");
                // The row begins with "<tr", so a found "<td>" is always past index 0. For
                // example, <tr><td>Lamp</td><td><a href="x10.html?h=A&u=3&c=2"> yields label Lamp,
                // house A and unit 3.
                if ((iStart > 0) && (iEnd > iStart)) {
                    String sLabel = sRow.substring(iStart + 4, iEnd).trim();        // save the label
                    if (sLabel.length() > 0) {
                        m_sLabel = sLabel;
                    }
                    // The house and unit are searched only after the label cell, so text in the
                    // label cannot match.
                    String sSubRow = sRow.substring(iEnd);     // rest of the row after the label cell
                    iStart = sSubRow.indexOf("?h=");     // start of the house code
                    iEnd = sSubRow.indexOf("&u");     // end of the house code
                    if ((iStart > 0) && (iEnd > iStart)) {
                        String sH = sSubRow.substring(iStart + 3, iEnd).trim();        // save the house code
                        iStart = sSubRow.indexOf("&u=");     // start of the unit code
                        iEnd = sSubRow.indexOf("&c=");      // end of the unit code
                        if ((iStart > 0) && (iEnd > iStart)) {
                            String sU = sSubRow.substring(iStart + 3, iEnd).trim();   // save the unit code
                            m_sHouse = sH;
                            m_sUnit  = sU;
                            // A row with addresses but an empty label still fills house and unit,
                            // but returns false and is not added.
                            if(m_sLabel.length() > 0) {
                                bRetVal = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any substring failure is logged, and the row counts as not parsed.
                myLog(MainActivity.TRACE_ERR, e.getMessage());
            }
        }
        return bRetVal;
    }

    // Find a segment from the start marker up to the end marker
    private String findStrSegment(String str, String sFindStart, String sFindEnd) {
        // Returns "" when either marker is missing or the start marker is at index 0. The result
        // includes the start marker and excludes the end marker.
        String sRet = "";
        int iStart = str.indexOf(sFindStart);    // look for the start marker
        if (iStart > 0) {
            int iEnd = str.indexOf(sFindEnd, iStart);  // look for the end marker
            if (iEnd > 0) {
                sRet = str.substring(iStart, iEnd);
            }
        }

        return sRet;
    }

    // Send the X10 command URL as an HTML GET command to MideVan
    private void x10SendCmd(String sUrl) {
        Toast.makeText(this, "Send X10", Toast.LENGTH_SHORT).show();
        myLog(MainActivity.TRACE_MAX, "Send W7Url:" + sUrl);

        W7SendCommand W7scmd = new W7SendCommand(this);
        W7scmd.execute(sUrl);
    }

    // Populate the x10 device Add Spinners. these don't change
    private void initX10Add() {
        Spinner spinnerX10House = findViewById(R.id.x10add_house_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.x10house_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerX10House.setAdapter(adapter);
        Spinner spinnerX10Unit = findViewById(R.id.x10add_unit_spinner);
        ArrayAdapter<CharSequence> adapterXU = ArrayAdapter.createFromResource(
                this, R.array.x10unit_array, android.R.layout.simple_spinner_item);
        adapterXU.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerX10Unit.setAdapter(adapterXU);
    }

    // Populate the Insert Spinner. This is updated each time the Add layout is shown
    private void populateInsertSpinner() {
        Spinner spinnerX10Insert = findViewById(R.id.x10list_spinner);
        // Rebuilt from the current labels each time the Add layout opens, so it reflects earlier
        // adds and deletes.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, m_alsX10Label);
        spinnerX10Insert.setAdapter(adapter);

    }

    // Display or hide the Add layout when the Add button was pressed
    public void btnX10AddView(View view) {
        if (LLayoutX10Add.getVisibility() == View.VISIBLE) {
            LLayoutX10Add.setVisibility(View.GONE);
        } else {
            LLayoutX10Add.setVisibility(View.VISIBLE);
            LLayoutX10Del.setVisibility(View.GONE);
            populateInsertSpinner();
        }
    }

    // Add an X10 device to the lists and the table
    public void btnX10Add(View view) {
        myLog(MainActivity.TRACE_MIN, "btnX10Add");
        // Adding is allowed while the list holds up to 100 entries, so the list can reach 101.
        if (m_alsX10Label.size() > 100) {
            myLog(MainActivity.TRACE_MIN, "btnX10Add: >size limit");
            Toast.makeText(this, "Beyound X10 Device Limit of 100", Toast.LENGTH_SHORT).show();
        } else {
            EditText edt = findViewById(R.id.etxtX10Label);
            String sLabel = edt.getText().toString();

            Spinner spinnerXH = findViewById(R.id.x10add_house_spinner);
            String sH = spinnerXH.getSelectedItem().toString();
            Spinner spinnerXU = findViewById(R.id.x10add_unit_spinner);
            String sU = spinnerXU.getSelectedItem().toString();

            Spinner spinnerXC = findViewById(R.id.x10list_spinner);
            // With nothing selected, for example an empty list, this is -1 and the new device goes
            // to index 0. Selecting entry 2 inserts the device at index 3.
            int iInsertIndex = spinnerXC.getSelectedItemPosition();

            m_alsX10Label.add(iInsertIndex + 1, sLabel);                  // add after the selected entry
            m_alsX10House.add(iInsertIndex + 1, sH);
            m_alsX10Unit.add(iInsertIndex + 1, sU);

            storeXPrefs();                                  // save to shared preferences
            displayX10Table();
        }
    }

    // Write the label and address strings to prefs each time a list changes
    private void storeXPrefs() {
        myLog(MainActivity.TRACE_MIN, "storePrefs x10");

        SharedPreferences settings = getSharedPreferences(MainActivity.PREFS_W701, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Device i is stored under xlabel<i>, xh<i> and xu<i>. Only xlistsize entries are read
        // back, so keys left over from a longer list are ignored.
        for (int i = 0; i < m_alsX10Label.size(); i++) {
            editor.putString("xlabel" + i, m_alsX10Label.get(i));
            editor.putString("xh" + i, m_alsX10House.get(i));
            editor.putString("xu" + i, m_alsX10Unit.get(i));
        }
        editor.putInt("xlistsize", m_alsX10Label.size());
        editor.putBoolean(MainActivity.PREF_X10LABELS_SET, true);
        // commit writes synchronously before MainActivity's flag is set.
        editor.commit();
        // Later onCreate calls load from prefs instead of querying the device.
        MainActivity.m_bX10LabelsDefined = true;
    }

    // Reset the saved list by clearing the list size and the set flag
    private void resetXPrefs() {
        myLog(MainActivity.TRACE_MIN, "resetXPrefs x10");
        SharedPreferences settings = getSharedPreferences(MainActivity.PREFS_W701, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Only the size and the set flag are cleared. Stored entries remain but are no longer
        // read.
        editor.putInt("xlistsize", 0);
        editor.putBoolean(MainActivity.PREF_X10LABELS_SET, false);
        editor.commit();
        MainActivity.m_bX10LabelsDefined = false;
    }

    // Get the stored shared preferences list of labels
    private void getXPrefs() {
        myLog(MainActivity.TRACE_MIN, "getPrefs x10");
        SharedPreferences sharedPrefs = getSharedPreferences(MainActivity.PREFS_W701, MODE_PRIVATE);
        int iSize = sharedPrefs.getInt("xlistsize", 0);
        // Appends to the lists; it is called only from onCreate while they are empty. Missing keys
        // come back as "".
        for (int i = 0; i < iSize; i++) {
            m_alsX10Label.add(sharedPrefs.getString("xlabel" + i, ""));
            m_alsX10House.add(sharedPrefs.getString("xh" + i, ""));
            m_alsX10Unit.add(sharedPrefs.getString("xu" + i, ""));
        }
    }

    // Display or hide the Remove layout when the Remove button was pressed
    public void btnX10DeleteView(View view) {
        if (LLayoutX10Del.getVisibility() == View.VISIBLE) {
            LLayoutX10Del.setVisibility(View.GONE);
        } else {
            LLayoutX10Del.setVisibility(View.VISIBLE);
            LLayoutX10Add.setVisibility(View.GONE);
            populateX10DelSpinner();
        }
    }

    // Populate the Delete Spinner. This is updated each time the Remove layout is shown
    private void populateX10DelSpinner() {
        Spinner spinnerX10Delete = findViewById(R.id.x10dellist_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, m_alsX10Label);
        spinnerX10Delete.setAdapter(adapter);
    }

    // Remove the label and associated addresses from the lists and refresh the table display
    public void btnX10Delete(View view) {
        Spinner spinnerXList = findViewById(R.id.x10dellist_spinner);
        int iDelDeviceIndex = spinnerXList.getSelectedItemPosition();
        // The position is -1 when nothing is selected. The size check also guards an index past
        // the end.
        if (iDelDeviceIndex >= 0 && m_alsX10Label.size() > iDelDeviceIndex) {
            m_alsX10Label.remove(iDelDeviceIndex);
            m_alsX10House.remove(iDelDeviceIndex);
            m_alsX10Unit.remove(iDelDeviceIndex);
            storeXPrefs();                                  // save to shared preferences
            displayX10Table();
            populateX10DelSpinner();
        }
        // Runs even when nothing was removed, so an empty list always clears the prefs and fetches
        // the table from MideVan again.
        if (m_alsX10Label.size() == 0) {
            resetXPrefs();                          // delete set flag
            myLog(MainActivity.TRACE_MIN2, "btnX10Delete get XTable from w7 again");
            m_bRetreiveTable = true;                // get X10 table from w7 again
            m_bRetreivedTableOk = false;            // only rows of this fetch may store the table
            refreshW7X10page();
        }
    }

    // Local debug function. Display only if trace level is high enough
    private void myLog(int iTrace, String msg) {
        // A higher iTrace means more detail. A message shows only when MainActivity's trace level
        // is at least iTrace.
        if (MainActivity.m_iTraceLevel >= iTrace) {
            Log.d(TAG, msg);
        }
    }
}
