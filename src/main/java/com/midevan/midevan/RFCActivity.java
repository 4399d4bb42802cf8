package com.midevan.midevan;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows the six-row wireless control table read from the Midevan rc.html page and sends On/Off
 * commands to it, one HTTP request per action.
 */
public class RFCActivity extends AppCompatActivity implements W7SendCommand.MyCallbackInterface
{
    static final String TAG = "W7";
    private static String sUrlIPPage = "";

    /**
     * True until the first HTTP reply arrives, so that first reply is parsed as the table page and
     * every later reply is treated as a command result.
     */
    private boolean m_bRetreiveTable = true;

    /**
     * Unit number per table row, index 0 for row 1. Each entry stays "-1", which the row buttons
     * do not send, until parseRCRow accepts that row's unit.
     */
    private String m_RFCTableChUnitNum[] =
            {
                    "-1", "-1", "-1", "-1", "-1", "-1"
            };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rfc);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.mipmap.ic_launcher);

        Spinner spinnerRFUnit = findViewById(R.id.rfunit_spinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(this,
                        R.array.rfunit_array,
                        android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinnerRFUnit.setAdapter(adapter);

        Spinner spinnerRFState = findViewById(R.id.rfstate_spinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapterRFState =
                ArrayAdapter.createFromResource(this,
                        R.array.rfstate_array,
                        android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapterRFState.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinnerRFState.setAdapter(adapterRFState);

        // Port 80 is left out because it is the default HTTP port.
        if (MainActivity.m_sW7_Port.equals("80"))
        {
            sUrlIPPage = "http://" + MainActivity.m_sW7_IP + "/rc.html";
        } else
        {
            sUrlIPPage = "http://" + MainActivity.m_sW7_IP + ":" + MainActivity.m_sW7_Port + "/rc.html";
        }
        // URL to get RF config data
        refreshW7RFCpage();
    }

    public void buttonRFCSend(View view)
    {
        Spinner spinnerRFUnit = findViewById(R.id.rfunit_spinner);
        String sRFUnit = spinnerRFUnit.getSelectedItem().toString();

        Spinner spinnerRFCmd = findViewById(R.id.rfstate_spinner);
        String sRFCmd;
        // The selected state maps to the device's codes: On is rccmd=2, anything else is rccmd=1,
        // as in the table's Off/On links.
        if (spinnerRFCmd.getSelectedItem().toString().equals("On")) {
            sRFCmd = "2";
        } else {
            sRFCmd = "1";
        }

        String sUrl = sUrlIPPage + "?rcunit=" + sRFUnit + "&rccmd=" + sRFCmd;

        // Send command to Midevan
        Toast.makeText(this, "Send RFC", Toast.LENGTH_SHORT).show();

        W7SendCommand W7scmd = new W7SendCommand(this);
        W7scmd.execute(sUrl);
    }

    /**
     * Fetches rc.html with no query. The reply reaches parseW7RCwebpage only while
     * m_bRetreiveTable is still true.
     */
    private void refreshW7RFCpage()
    {
        // Request Midevan RF config table
        // Send command to Midevan
        Toast.makeText(this, "Send RFC", Toast.LENGTH_SHORT).show();

        W7SendCommand W7scmd = new W7SendCommand(this);
        W7scmd.execute(sUrlIPPage);
    }

    // Define how we want to handle the http response
    @Override
    public void onW7SendComplete(String sRet)
    {
        // The flag is cleared even if parsing found no rows, so the table is never parsed twice.
        if(m_bRetreiveTable)
        {
            parseW7RCwebpage(sRet);
            m_bRetreiveTable = false;
        }
        else
        {
            // Check for the string "<h2>Wireless Device Control</h2>" in the http response
            // to determine that a correct response was received
            if (!sRet.contains("<h2>Wireless Device Control</h2>"))
            {
                Toast.makeText(this, "Possible failure to connect", Toast.LENGTH_SHORT).show();
            } else
            {
                Toast.makeText(this, "RF Command Sent", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Cuts the page down to the table body, then fills rows 1 to 6. A missing marker yields an
     * empty string, so no row matches.
     */
    private void parseW7RCwebpage(String sHTML)
    {
        String s1 = findStrSegment(sHTML, "<h2>Wireless Device Control</h2>", "<a href=\"/rcset.html\">");

        // Returned segment: "<tbody>\n" +
        //                  "<tr id=\"rc1\"><td>1</td><td>QWERTY1</td><td><a href=\"rc.html?rcunit=0&rccmd=1\">Off</a></td><td><a href=\"rc.html?rcunit=0&rccmd=2\">On</a></td></tr>\n" +

        s1 = findStrSegment(s1, "<tbody>", "</tbody>");

        for (int i = 1; i<7; i++)
        {
            parseRCRow(s1, i);
        }
    }

    /**
     * Fills one row's name and unit views and stores the unit number. Returns true only when a
     * unit in 0..26 was stored. Any exception, such as a non-numeric unit, is logged at trace
     * level TRACE_ERR, and the row keeps its earlier values.
     */
    private boolean parseRCRow(String sHTML, int iRowNum)
    {
        boolean bOk = false;

        if((iRowNum >= 1) && (iRowNum <= 6))
        {
            String sRowNum = Integer.toString(iRowNum);
            // s2 starts at the row's first cell, e.g. "><td>1</td><td>QWERTY1</td><td><a
            // href=...".
            String s2 = findStrSegment(sHTML, "><td>" + sRowNum + "</td>", "</td></tr>");

            try
            {
                // Searching from 10 skips the row-number cell. In the example the second "<td>" is
                // at 11, the name starts at 15, and its "</td>" is at 22, giving "QWERTY1".
                int x = s2.indexOf("<td>", 10);
                int y = s2.indexOf("</td>", 15);

                if( (x > 0) && (y > x))
                {
                    String s3 = s2.substring(x+4, y).trim();

                    // Name entry is field n of the table
                    String sRes = "txtRFC" + sRowNum + "Name";
                    int resID = getResources().getIdentifier(sRes, "id", getPackageName());
                    TextView et = findViewById(resID);
                    et.setText(s3);

                    // Keeps the rest of the row after the name cell, where the first link carries
                    // the unit number.
                    s2 = s2.substring(y + 4);

                    // Get unit number
                    x = s2.indexOf("?rcunit=");
                    y = s2.indexOf("&rccmd");

                    if( (x > 0) && (y > x))
                    {
                        // The +8 skips "?rcunit=", so "?rcunit=0&rccmd" gives "0".
                        s3 = s2.substring(x+8, y).trim();

                        x = Integer.parseInt(s3);
                        if( (x < 0) || (x > 26))
                        {
                            bOk = false;
                        }
                        else {
                            m_RFCTableChUnitNum[iRowNum-1] = Integer.toString(x);
                            // Unit entry is field n of the table
                            sRes = "txtRFC" + sRowNum + "Unit";
                            resID = getResources().getIdentifier(sRes, "id", getPackageName());
                            TextView et1 = findViewById(resID);
                            et1.setText(s3);

                            bOk = true;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                myLog(MainActivity.TRACE_ERR, e.getMessage());
            }
        }

        return bOk;
    }

    /**
     * Returns the text from the start of sFindStart up to, but not including, sFindEnd, or "" if
     * either is absent. A start match at index 0 counts as absent.
     */
    private String findStrSegment(String str,String sFindStart, String sFindEnd)
    {
        String sRet = "";
        int x = str.indexOf(sFindStart);
        if (x > 0)
        {
            int y = str.indexOf(sFindEnd, x);
            if (y > 0)
            {
                sRet = str.substring(x, y);
            }
        }
        return sRet;
    }

    /**
     * Expects row 1's unit to have been stored by parseRCRow. It sends that stored unit number,
     * not the row index. rccmd=2 is On, and the Off buttons use rccmd=1.
     */
    public void btnRFC1On(View view)
    {
        int x = Integer.parseInt(m_RFCTableChUnitNum[0]);

        if( (x >= 0) && (x <= 26))
        {
            String sUrl = sUrlIPPage + "?rcunit=" + m_RFCTableChUnitNum[0] + "&rccmd=2";
            rfcSendCmd(sUrl);
        }
    }

    public void btnRFC1Off(View view)
    {
        int x = Integer.parseInt(m_RFCTableChUnitNum[0]);

        if( (x >= 0) && (x <= 26))
        {
            String sUrl = sUrlIPPage + "?rcunit=" + m_RFCTableChUnitNum[0] + "&rccmd=1";
            rfcSendCmd(sUrl);
        }
    }

    public void btnRFC2On(View view)
    {
        int x = Integer.parseInt(m_RFCTableChUnitNum[1]);

        if( (x >= 0) && (x <= 26))
        {
            String sUrl = sUrlIPPage + "?rcunit=" + m_RFCTableChUnitNum[1] + "&rccmd=2";
            rfcSendCmd(sUrl);
        }
    }

    public void btnRFC2Off(View view)
    {
        int x = Integer.parseInt(m_RFCTableChUnitNum[1]);

        if( (x >= 0) && (x <= 26))
        {
            String sUrl = sUrlIPPage + "?rcunit=" + m_RFCTableChUnitNum[1] + "&rccmd=1";
            rfcSendCmd(sUrl);
        }
    }

    public void btnRFC3On(View view)
    {
        int x = Integer.parseInt(m_RFCTableChUnitNum[2]);

        if( (x >= 0) && (x <= 26))
        {
            String sUrl = sUrlIPPage + "?rcunit=" + m_RFCTableChUnitNum[2] + "&rccmd=2";
            rfcSendCmd(sUrl);
        }
    }

    public void btnRFC3Off(View view)
    {
        int x = Integer.parseInt(m_RFCTableChUnitNum[2]);

        if( (x >= 0) && (x <= 26))
        {
            String sUrl = sUrlIPPage + "?rcunit=" + m_RFCTableChUnitNum[2] + "&rccmd=1";
            rfcSendCmd(sUrl);
        }
    }

    public void btnRFC4On(View view)
    {
        int x = Integer.parseInt(m_RFCTableChUnitNum[3]);

        if( (x >= 0) && (x <= 26))
        {
            String sUrl = sUrlIPPage + "?rcunit=" + m_RFCTableChUnitNum[3] + "&rccmd=2";
            rfcSendCmd(sUrl);
        }
    }

    public void btnRFC4Off(View view)
    {
        int x = Integer.parseInt(m_RFCTableChUnitNum[3]);

        if( (x >= 0) && (x <= 26))
        {
            String sUrl = sUrlIPPage + "?rcunit=" + m_RFCTableChUnitNum[3] + "&rccmd=1";
            rfcSendCmd(sUrl);
        }
    }

    public void btnRFC5On(View view)
    {
        int x = Integer.parseInt(m_RFCTableChUnitNum[4]);

        if( (x >= 0) && (x <= 26))
        {
            String sUrl = sUrlIPPage + "?rcunit=" + m_RFCTableChUnitNum[4] + "&rccmd=2";
            rfcSendCmd(sUrl);
        }
    }

    public void btnRFC5Off(View view)
    {
        int x = Integer.parseInt(m_RFCTableChUnitNum[4]);

        if( (x >= 0) && (x <= 26))
        {
            String sUrl = sUrlIPPage + "?rcunit=" + m_RFCTableChUnitNum[4] + "&rccmd=1";
            rfcSendCmd(sUrl);
        }
    }

    public void btnRFC6On(View view)
    {
        int x = Integer.parseInt(m_RFCTableChUnitNum[5]);

        if( (x >= 0) && (x <= 26))
        {
            String sUrl = sUrlIPPage + "?rcunit=" + m_RFCTableChUnitNum[5] + "&rccmd=2";
            rfcSendCmd(sUrl);
        }
    }

    public void btnRFC6Off(View view)
    {
        int x = Integer.parseInt(m_RFCTableChUnitNum[5]);

        if( (x >= 0) && (x <= 26))
        {
            String sUrl = sUrlIPPage + "?rcunit=" + m_RFCTableChUnitNum[5] + "&rccmd=1";
            rfcSendCmd(sUrl);
        }
    }

    private void rfcSendCmd(String sUrl)
    {
        // Send command to Midevan
        Toast.makeText(this, "Send RFC", Toast.LENGTH_SHORT).show();

        W7SendCommand W7scmd = new W7SendCommand(this);
        W7scmd.execute(sUrl);
    }

    /**
     * Logs only when the app-wide trace level is at least iTrace.
     */
    private void myLog(int iTrace, String msg)
    {
        if (MainActivity.m_iTraceLevel >= iTrace) {
            Log.d(TAG, msg);
        }
    }

}
