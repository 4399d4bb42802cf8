/*
 * Home screen that loads the saved connection settings into shared static fields and opens the
 * feature screens. onCreate restores the settings from PREFS_W701 through getPreferences. The
 * other screens, such as ConnectionActivity, read and write these public statics directly. Menu
 * items and buttons lead to the same Open methods, and each of those starts one activity.
 */
package com.midevan.midevan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class MainActivity extends AppCompatActivity {
    static final String TAG = "W7";
    public static final int TRACELEVEL = 0;

    /**
     * Trace levels in rising detail. myLog prints a message when m_iTraceLevel is at least the
     * message's level; setting m_iTraceLevel to TRACE_ERR, for instance, keeps only error
     * messages.
     */
    public static final int TRACE_OFF = 0;
    public static final int TRACE_ERR = 1;
    public static final int TRACE_WARN = 2;
    public static final int TRACE_MIN = 3;
    public static final int TRACE_MIN2 = 4;
    public static final int TRACE_MOR = 5;
    public static final int TRACE_MOR2 = 6;
    public static final int TRACE_MOR3 = 7;
    public static final int TRACE_MAX = 8;
    //          preference keys
    public static final String PREFS_W701 = "W701Prefs";
    /**
     * Keys in the PREFS_W701 file. The connection values are stored as strings, including the Web7
     * flag.
     */
    public static final String PREF_W7IPDOMAIN = "W7IPDOMAIN";
    public static final String PREF_W7TCPPORT = "W7TCPPORT";
    public static final String PREF_W7IPUSEWEB7 = "W7IPUSEWEB7";

    public static final String PREF_W7USER = "W7USER";
    public static final String PREF_W7PASS = "W7PASS";
    public static final String PREF_W7ID = "W7ID";
    public static final String PREF_Web7UserMobileKey = "Web7UserMobileKey";
    public static final String PREF_RIOLABELS_SET = "RIOLABSET";
    public static final String PREF_X10LABELS_SET = "X10LABELSSET";

    //publicly accessible variables
    public static String m_sW7_IP = "192.168.1.10";
    /**
     * These initial values hold only until onCreate runs getPreferences. That method replaces each
     * restored string with an empty string when its key has never been saved.
     */
    public static boolean m_bUserWeb7HostForIP = false;
    public static String m_sW7_Port = "80";
    /**
     * Numeric port used to build URLs. getPreferences does not restore it, so it stays 80 until
     * ConnectionActivity parses a port.
     */
    public static int m_iW7_Port = 80;
    public static String m_sW7_User = "admin7";
    public static String m_sW7_Pass = "76543";
    public static String m_sW7ID = "";
    public static String m_sWeb7UserMobileKey = "";
    public static boolean m_bW7Connected = false;
    public static boolean m_bX10LabelsDefined = false;
    /**
     * Set to TRACE_MAX, so every myLog call with any of the levels up to 8 is printed.
     */
    public static int m_iTraceLevel = TRACE_MAX;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.mipmap.ic_launcher);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // Runs each time this screen is created, so settings saved by ConnectionActivity are
        // reloaded from storage.
        getPreferences();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Each recognised item opens its screen and reports the event as handled; any other id
        // goes to the superclass.
        if (id == R.id.action_connection) {
            OpenConnection();
        }

        else if(id == R.id.action_temperature){
            OpenTemperature();
        }

        else if(id == R.id.action_rio){
            OpenRIO();
        }

        else if(id == R.id.action_rfc){
            OpenRFC();
        }
        else if(id == R.id.action_x10){
            OpenX10();
        }

        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }


    private void OpenConnection() {
        Intent intent = new Intent(this, ConnectionActivity.class);
        startActivity(intent);
    }

    private void OpenTemperature() {
        Intent intent = new Intent(this, TemperatureActivity.class);
        startActivity(intent);
    }

    private void OpenRIO() {
        Intent intent = new Intent(this, rioActivity.class);
        startActivity(intent);
    }

    private void OpenRFC() {
        Intent intent = new Intent(this, RFCActivity.class);
        startActivity(intent);
    }

    private void OpenX10() {
        Intent intent = new Intent(this, x10Activity.class);
        startActivity(intent);
    }



    private void getPreferences() {
        // Restore preferences
        myLog(TRACE_MIN,"RestorePrefs");
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_W701, MODE_PRIVATE);
        m_sW7_IP = sharedPrefs.getString(PREF_W7IPDOMAIN, "");
        myLog(TRACE_MIN, " W7IP=" + m_sW7_IP);
        m_sW7_Port = sharedPrefs.getString(PREF_W7TCPPORT, "");
        myLog(TRACE_MIN, " W7_Port=" + m_sW7_Port);
        m_sW7_User = sharedPrefs.getString(PREF_W7USER, "");
        myLog(TRACE_MIN, " W7User=" + m_sW7_User);
        m_sW7_Pass = sharedPrefs.getString(PREF_W7PASS, "");
        myLog(TRACE_MIN, " W7Pwd restored");
        m_sW7ID = sharedPrefs.getString(PREF_W7ID, "");
        myLog(TRACE_MIN, " W7ID=" + m_sW7ID);

        m_sWeb7UserMobileKey = sharedPrefs.getString(PREF_Web7UserMobileKey, "");
        myLog(TRACE_MIN, " Web7UserMobileKey restored");

        // The flag is stored as a string, so only the exact text "true" enables it; a missing key
        // gives "" and therefore false.
        String s = sharedPrefs.getString(PREF_W7IPUSEWEB7, "");
        m_bUserWeb7HostForIP= false;
        if(s.equals("true"))
            m_bUserWeb7HostForIP=true;
        myLog(TRACE_MIN, " bUserWeb7HostForIP=" + m_bUserWeb7HostForIP);



        // This key is read with getBoolean, so its value must be stored as a boolean;
        // SharedPreferences throws ClassCastException when a non-boolean value sits under the key.
        m_bX10LabelsDefined = sharedPrefs.getBoolean(PREF_X10LABELS_SET, false);
        myLog(TRACE_MIN, " bX10LabelsDefined=" + m_bX10LabelsDefined);
    }
    /**
     * These button handlers take the View parameter that a layout onClick attribute requires, and
     * each opens the same screen as its menu item.
     */
    public void btnTherm(View view) {
        OpenTemperature();
    }

    public void btnRelay(View view) {
        OpenRIO();
    }

    public void btnRF(View view) {
        OpenRFC();
    }

    public void btnX10(View view) {
        OpenX10();
    }
    /**
     * Same trace filter as ConnectionActivity.myLog, with the same W7 tag.
     */
    private void myLog(int iTrace, String msg){
        if(m_iTraceLevel>=iTrace)
            Log.d(TAG, msg);
    }
}
