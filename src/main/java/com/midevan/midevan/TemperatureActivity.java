/*
 * Shows WebIO/WebRelay temperature readings by fetching the device's therm.html page in the
 * background, scraping up to three sensor rows and an internal reading into text views, and, on a
 * graph button, posting to a web service for one channel's history and plotting it. onCreate
 * builds the page URL from MainActivity's static address and port, then W7SendCommand calls back
 * onW7SendComplete, which does the parsing. Graph buttons store the requested name in fields
 * before web7HttpPostRetJson calls back onWeb7HttpPostRetJsonComplete, which refills the two
 * shared lists and draws them. Sensor names come only from a successful page parse, so graphing
 * earlier uses empty names.
 */
package com.midevan.midevan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.xy.CatmullRomInterpolator;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Display WebIO/WebRelay Temperature Sensor Data - using web7HttpPostRetJson for data. Graphics on mobile using Android Plot graphs
//Also, see MainActivity and Link to disp temperature. This activity will get W7 temperature data from mobile infrastructure.
public class TemperatureActivity extends AppCompatActivity implements
        W7SendCommand.MyCallbackInterface,
        web7HttpPostRetJson.MyWeb7HTTPCallbackInterface
{

    /**
     * Assigned only when history data arrives, from the plotSmall view.
     */
    private XYPlot plot;

    static final String TAG = "W7";

    /**
     * Static, so every instance shares the page URL last built in onCreate.
     */
    private static String sUrlIPPage = "";
    /**
     * Service that returns a sensor's history as JSON, posted to by getWeb7TemperatureData.
     */
    static String m_sUrl_web7TemperatureData = "http://sensors.example/w7mobile/w7gettmp.php";
    /**
     * Names for rows 1 to 3, set by parseTemperatureRow and used as graph titles; they stay empty
     * until a page parse succeeds.
     */
    private String m_sSensor1Name = "";
    private String m_sSensor2Name = "";
    private String m_sSensor3Name = "";

    /**
     * Parallel lists: index i of m_alnUtc (epoch seconds) and m_alnSensor0 (Fahrenheit) is one
     * reading; both are cleared and refilled for each parsed response.
     */
    ArrayList<Number> m_alnUtc = new ArrayList<Number>();
    ArrayList<Number> m_alnSensor0 = new ArrayList<Number>();

    private int m_iGetChannel = 0;
    /**
     * Read when the response arrives, so if a second graph request starts before the first
     * returns, the newer name is used for whichever data comes back.
     */
    private String m_sGraphSensorName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temperature);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.mipmap.ic_launcher);


        if (MainActivity.m_sW7_Port.equals("80")) {
            sUrlIPPage = "http://" + MainActivity.m_sW7_IP + "/therm.html";
        } else {
            sUrlIPPage = "http://" + MainActivity.m_sW7_IP + ":" + MainActivity.m_sW7_Port + "/therm.html";
        }

        myLog(MainActivity.TRACE_MOR, "TempAct onC");

        // Fetches once on every create, so each new instance refreshes the readings.
        getW7Temperature();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_temperature, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_home) {
            finish();
            return true;
        }else if (id == R.id.action_temperatureGraph) {
            // Opens the full-screen graph for channel 0, the internal sensor.
            OpenTemperatureGraph("0", "Internal");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Refresh handler; repeats the background fetch done in onCreate.
     */
    public void btnTRefreshW7(View view)
    {
        getW7Temperature();  //get the temperature data from the WebIO/WebRelay
    }


    //-----------------------------------------
    //Get any temperature data from the browser, web page /therm.html.
    //     Use callback, etc similar to main page refresh...
    //-----------------------------------------
    private void getW7Temperature()
    {
        myLog(MainActivity.TRACE_MOR, "getW7Temperature");

        // A new task is built per fetch because an AsyncTask instance can only be executed once.
        W7SendCommand W7scmd = new W7SendCommand(this); //set up the callback and pass send Command
        W7scmd.execute(sUrlIPPage); //send the command - run in a thread rather than on the main thread
    }


    ////////////////////////////////////////////////////////////////////////////
    //Interface for W7SendCommand Returned here when completed, string return
    //  Only parsing on temperature pages here...
    //////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onW7SendComplete(String sRet) {
        // W7SendCommand returns an empty string on any connection or HTTP failure, so that case
        // also lands here as a failure.
        if (!sRet.contains("<h2>WebIO Temperature</h2>")) {
            Toast.makeText(this,"Possible failure to connect", Toast.LENGTH_SHORT).show();
        }else {
            parseW7TemperaturePage(sRet); //see if this is a temperature page
            Toast.makeText(this, "Temperature Refresh", Toast.LENGTH_SHORT).show();
        }
    }

    private void parseW7TemperaturePage(String sWebPage)
    {
        // Narrows the page to the temperature table, then to its body; if a marker is missing the
        // result is empty and every row parse below fails.
        String s1 = findStrSegment(sWebPage, "<h2>WebIO Temperature</h2>", "</table>"); //the web page segment
        s1 = findStrSegment(s1, "<tbody>", "</tbody>");

        // Rows are parsed in order and parsing stops at the first failure, so later rows keep
        // whatever they showed before.
        boolean bOk=parseTemperatureRow("1", s1);
        if (bOk) bOk=parseTemperatureRow("2", s1);
        if (bOk) parseTemperatureRow("3", s1);

        //Internals
        s1 = findStrSegment(sWebPage, "</br>Internal Temperature:", "</br><");
        // The segment begins with the label, so the first colon ends it; e.g. "</br>Internal
        // Temperature: 72.5F" yields "72.5F".
        int x = s1.indexOf(":");
        if (x>0) {
            String s3 = s1.substring(x+1).trim();
            TextView et = findViewById(R.id.txtTInternal);
            et.setText(s3); //internal temperature
        }
    }


    /**
     * Fills the Name, Temp, Hum, ID, Bat and Time views for one row by walking its cells in order;
     * returns true only if all six were found.
     */
    private boolean parseTemperatureRow(String sRowNum, String sHTML)
    {
        boolean bOk=false;
        int iRowNum = Integer.parseInt(sRowNum);
        if (iRowNum <0 || iRowNum >3) return bOk;

        //find the data table segment
        String s2;
        // Row 2 is located by its "alt" marker instead of a plain "<tr>", so the two prefixes
        // differ in length.
        if (iRowNum == 2)
            s2 = findStrSegment(sHTML, "\"alt\"><td>" + sRowNum + "</td>", "</tr>");
        else
            s2 = findStrSegment(sHTML, "<tr><td>" + sRowNum + "</td>", "</tr>");

        try {
            // The offsets skip the row-number cell: in "<tr><td>1</td>" the first <td> is at 4 and
            // </td> at 9, so searching from 10 and 14 finds the name cell. For row 2 the "alt"
            // prefix puts </td> at 11, which 14 also skips. This holds only for one-digit row
            // numbers.
            int x = s2.indexOf("<td>", 10);
            int y = s2.indexOf("</td>", 14);
            if (x > 0 && y > x) {
                String s3 = s2.substring(x + 4, y).trim(); //Name
                String sRes = "txtT" + sRowNum + "Name";
                // View ids are built from text, e.g. row 2 gives txtT2Name; an unknown name yields
                // id 0, a null view, and the exception is caught below.
                int resID = getResources().getIdentifier(sRes, "id", getPackageName());
                TextView et = findViewById(resID);
                et.setText(s3);

                if (iRowNum == 1)
                    m_sSensor1Name = s3;
                else if (iRowNum == 2)
                    m_sSensor2Name = s3;
                else if (iRowNum == 3)
                    m_sSensor3Name = s3;

                // y + 4 leaves the '>' of "</td>" at index 0, so the next "<td>" is found at an
                // index above 0 and the x > 0 tests pass.
                s2 = s2.substring(y + 4);
                x = s2.indexOf("<td>");
                y = s2.indexOf("</td>");
                if (x > 0 && y > x) {
                    s3 = s2.substring(x + 4, y).trim(); //Temp
                    sRes = "txtT" + sRowNum + "Temp";
                    resID = getResources().getIdentifier(sRes, "id", getPackageName());
                    TextView et1 = findViewById(resID);
                    et1.setText(s3);

                    s2 = s2.substring(y + 4);
                    x = s2.indexOf("<td>");
                    y = s2.indexOf("</td>");
                    if (x > 0 && y > x) {
                        s3 = s2.substring(x + 4, y).trim();//Hum
                        sRes = "txtT" + sRowNum + "Hum";
                        resID = getResources().getIdentifier(sRes, "id", getPackageName());
                        TextView et2 = findViewById(resID);
                        et2.setText(s3);

                        s2 = s2.substring(y + 4);
                        x = s2.indexOf("<td>");
                        y = s2.indexOf("</td>");
                        if (x > 0 && y > x) {
                            s3 = s2.substring(x + 4, y).trim();//ID
                            sRes = "txtT" + sRowNum + "ID";
                            resID = getResources().getIdentifier(sRes, "id", getPackageName());
                            TextView et3 = findViewById(resID);
                            et3.setText(s3);

                            s2 = s2.substring(y + 4);
                            x = s2.indexOf("<td>");
                            y = s2.indexOf("</td>");
                            if (x > 0 && y > x) {
                                s3 = s2.substring(x + 4, y).trim();//Bat
                                sRes = "txtT" + sRowNum + "Bat";
                                resID = getResources().getIdentifier(sRes, "id", getPackageName());
                                TextView et4 = findViewById(resID);
                                et4.setText(s3);

                                s2 = s2.substring(y + 4);
                                x = 0;
                                // The time cell is tagged t0, t1 or t2 for rows 1, 2 and 3; x
                                // starts at 0 so a missing tag fails the test. The tag text <td
                                // id="t0"> is 12 characters, hence x + 12.
                                if (sRowNum.equals("1")) x = s2.indexOf("<td id=\"t0\">");
                                if (sRowNum.equals("2")) x = s2.indexOf("<td id=\"t1\">");
                                if (sRowNum.equals("3")) x = s2.indexOf("<td id=\"t2\">");
                                // The first "</td>" after the tag must close the time cell, so the
                                // tagged cell has to be the next one.
                                y = s2.indexOf("</td>");
                                if (x > 0 && y > x) {
                                    s3 = s2.substring(x + 12, y).trim();//UTC
                                    // A non-numeric value throws NumberFormatException here,
                                    // caught below, and the row counts as failed.
                                    s3 = epochStr2DtStr(s3);

                                    sRes = "txtT" + sRowNum + "Time";
                                    resID = getResources().getIdentifier(sRes, "id", getPackageName());
                                    TextView et5 = findViewById(resID);
                                    et5.setText(s3);

                                    bOk=true;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            // Catches bad numbers and missing views alike; bOk stays false and earlier cells of
            // the row keep their new text.
            myLog(MainActivity.TRACE_ERR, e.getMessage());
        }

        return bOk;
    }


    private String epochStr2DtStr(String sEpoch)
    {
        long lEpoch = Long.parseLong(sEpoch);

        // Input is seconds since the epoch; multiplying by 1000 gives the milliseconds Date
        // expects, and the default time zone is used.
        Date date = new Date(lEpoch*1000);
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(date);
    }


    //------------------------------------------------------------
    //Find and return part of a string if it is present. Else return empty
    //------------------------------------------------------------
    private String findStrSegment(String str, String sFindStart, String sFindEnd)
    {
        // Returns text from the start marker (included) up to the end marker (excluded), e.g.
        // ("ab[cd]e", "[", "]") gives "[cd". A start marker at index 0 counts as absent, and the
        // end is searched only from the start marker onward.
        String sRet="";
        int x = str.indexOf(sFindStart);
        if (x>0)
        {
            int y = str.indexOf(sFindEnd,x);
            if (y>0)
            {
                sRet = str.substring(x, y);
            }
        }
        return sRet;
    }


    public void btnGraph0(View view)
    {
        // Button 0 is always the internal sensor; buttons 1 to 3 use the names scraped from the
        // page.
        getWeb7TemperatureData("0", "Internal");
    }
    public void btnGraph1(View view)
    {
        getWeb7TemperatureData("1", m_sSensor1Name);
    }
    public void btnGraph2(View view)
    {
        getWeb7TemperatureData("2", m_sSensor2Name);
    }
    public void btnGraph3(View view)
    {
        getWeb7TemperatureData("3", m_sSensor3Name);
    }


    //Time to put up the temperature graphs - full screen
    private void OpenTemperatureGraph(String sSensorNum, String sSensorName)
    {
        Intent intent = new Intent(this, temperatureGraphActivity.class);

        // Channel and name are passed as strings for the graph activity to read back.
        intent.putExtra("SensorChannel", sSensorNum);
        intent.putExtra("SensorName", sSensorName);
        startActivity(intent);
    }


    //------------------------------------------------------------
    //Get the temperature data from the web server
    //------------------------------------------------------------
    private void getWeb7TemperatureData(String sSensorNum, String sSensorName)
    {
        // The channel string must be numeric or parseInt throws; the same string is also sent as
        // the fourth request parameter.
        m_iGetChannel = Integer.parseInt(sSensorNum); //for form processing
        String sUrl = m_sUrl_web7TemperatureData;
        String sWeb7UserMobileKey = MainActivity.m_sWeb7UserMobileKey;
        String sW7id = MainActivity.m_sW7ID;

        m_sGraphSensorName = sSensorName;

        web7HttpPostRetJson Web7HPJ = new web7HttpPostRetJson(this);
        // Parameters go in the order URL, user mobile key, device id, channel.
        Web7HPJ.execute(sUrl, sWeb7UserMobileKey, sW7id, sSensorNum); //send the form, channel 0 - 3
    }



    //////////////////////////////////////////////////////////////////////////
    //Interface for web7HttpPostRetJson Returned here when completed
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onWeb7HttpPostRetJsonComplete(JSONObject jObj) {
        myLog(MainActivity.TRACE_MOR, "onWeb7HttpPostRetJsonComplete");
        // The graph is redrawn only when new data parsed; on failure the earlier plot stays.
        if (processTemperatureDataJson(jObj, m_alnUtc, m_alnSensor0)) {
            plot = findViewById(R.id.plotSmall);
            graph1Sensor(getApplicationContext(), plot, m_alnUtc, m_alnSensor0, m_sGraphSensorName);
        }
    }


    //Decode the JSON - put the temperature into the right spot
    static boolean processTemperatureDataJson(JSONObject jObj, ArrayList<Number> alnUtc, ArrayList<Number> alnSensor0)
    {
        // Returns true only for formid 40 with a non-null "data" array of {"u": epoch seconds,
        // "c": Celsius} objects; a missing key or wrong type throws JSONException and returns
        // false.
        boolean bData = false;
        long lUtc; // 1442716364,
        double dCelsius;

        try {
            int iFormID = jObj.getInt("formid");
            myLog(MainActivity.TRACE_MOR, "processTemperatureDataJson formid="+ Integer.toString(iFormID) );
            if (iFormID == 40) //temperature data form
            {
                if (jObj.has("data")) {
                    myLog(MainActivity.TRACE_MOR, "processTemperatureDataJson data");
                    if (jObj.isNull("data"))
                    {
                        myLog(MainActivity.TRACE_MIN2, "No data.");
                    }else {
                        // Lists are cleared before filling; if an entry fails midway they hold a
                        // partial set but the method returns false.
                        alnSensor0.clear();
                        alnUtc.clear();

                        JSONArray jSteps = jObj.getJSONArray("data");
                        myLog(MainActivity.TRACE_MIN2, "data len="+ Integer.toString(jSteps.length()) );
                        //[{"u":1442202539,"c":22.20100},{"u":1442269342,"c":21.80400}]

                        for (int i = jSteps.length() - 1; i >= 0; i--) { //run backwards over data, to put it into very recent to far back order for graphing
                            JSONObject jsonobject = jSteps.getJSONObject(i);
                            lUtc = jsonobject.getLong("u");
                            dCelsius = jsonobject.getDouble("c");

                            // Celsius to Fahrenheit, e.g. 22.2 C * 1.8 + 32 = 71.96 F.
                            double dFehrenheit = (dCelsius*1.8)+32;
                            alnSensor0.add (dFehrenheit);
                            alnUtc.add( lUtc);
                        }
                        String s2="";
                         // Builds a space-separated list of all values just for the trace log.
                         for (Number i : alnSensor0) {
                            s2 = s2 + i + " ";
                        }
                        myLog(MainActivity.TRACE_MIN2, "data array="+s2);

                        // Also true for an empty array, which then plots no points.
                        bData = true;
                    }
                }
            }
        } catch (JSONException e) {
            myLog(MainActivity.TRACE_ERR, "ProcessTmpData JSON: Error: " + e.getMessage());
        }
        return bData;
    }


    //--------------------------------------------
    //Use android Plot graphing here
    //--------------------------------------------
    static void graph1Sensor(Context context, XYPlot plot, ArrayList<Number> alnUtc, ArrayList<Number> alnSensor0, String sSensorName) {
        myLog(MainActivity.TRACE_MOR, "graph1Sensor=" + sSensorName );
        // Clears earlier series so repeated calls replace the graph instead of stacking lines.
        plot.clear();

        // Temperatures (y) and UTC times (x) for the series:
        Number[] series1nums = alnSensor0.toArray(new Number[0]);
        Number[] series2nums = alnUtc.toArray(new Number[0]);

        // X values are the UTC seconds and Y the temperatures; both arrays come from the parallel
        // lists, so they line up by index.
        XYSeries series1 = new SimpleXYSeries(Arrays.asList(series2nums), Arrays.asList(series1nums), sSensorName);

        //render the series...

        myLog(MainActivity.TRACE_MOR, "graphNums");
        LineAndPointFormatter series1Format = new LineAndPointFormatter();
        series1Format.setPointLabelFormatter(null); //no labels on points
        // Line and point style comes from the XML resource, applied after the label formatter is
        // cleared.
        series1Format.configure(context, R.xml.line_point_formatter_with_labels);

        // Smooths the drawn line with centripetal Catmull-Rom interpolation.
        series1Format.setInterpolationParams(
                new CatmullRomInterpolator.Params(10,
                        CatmullRomInterpolator.Type.Centripetal));

        // Splits the time axis into 5 equal steps.
        plot.setDomainStep(StepMode.SUBDIVIDE, 5); //5 tick marks

        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
           // One date formatter per graph call, kept with this anonymous Format instance.
           private SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");

            @Override
            public StringBuffer format(Object obj, StringBuffer toAppendTo,
                                       FieldPosition pos) {
                // Domain values are epoch seconds, so ×1000 gives milliseconds; labels read as
                // 12-hour times such as "03:15 PM".
                long timestamp = ((Number) obj).longValue() * 1000;
                Date date = new Date(timestamp);
                return dateFormat.format(date, toAppendTo, pos);
        }
        @Override
        public Object parseObject(String source, ParsePosition pos) {
            // Labels are only displayed, never parsed back, so this returns null.
            return null;
        }
        });

        // add a new series' to the xyplot:
        plot.addSeries(series1, series1Format);

        // reduce the number of range labels
        plot.setLinesPerRangeLabel(3);

        // Tilts the time labels so neighbouring ones overlap less.
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setRotation(-45);

        // Redraw so the new series and formats appear.
        plot.redraw();
    }



    ///////////////////////////////////////////
    //For debug
    //////////////////////////////////////////
    private static void myLog(int iTrace, String msg)
    {
        // A message is logged only when MainActivity.m_iTraceLevel is at least iTrace.
        if (MainActivity.m_iTraceLevel>=iTrace) Log.d(TAG, msg);
    }

}
