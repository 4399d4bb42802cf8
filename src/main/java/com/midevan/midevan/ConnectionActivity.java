/*
 * Lets the user edit, save and test the connection to a MideVan unit, and look up its current
 * address through the Web7 service. init fills the form from MainActivity's statics, and
 * SaveW7ConnectionPrefs writes the form back. The direct test saves first, fetches /index.htm
 * through W7SendCommand and parses the page in onW7SendComplete. The Web7 lookup sends the key and
 * id through web7HttpPost and parses the reply in onWeb7HttpPostComplete. The address it finds
 * waits in m_sWeb7W7IP until the checkbox copies it into the address field.
 */
package com.midevan.midevan;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Settings screen for the MideVan address, port, login and Web7 key and id. It edits MainActivity's
 * static fields directly and also persists them in the PREFS_W701 file. The two callbacks receive
 * the responses of the test buttons.
 */
public class ConnectionActivity extends AppCompatActivity implements W7SendCommand.MyCallbackInterface
        ,web7HttpPost.MyWeb7HTTPCallbackInterface
{
    static final String TAG = "W7";
    /**
     * Last address parsed from a Web7 reply. It is static, so it outlives one instance of this
     * screen. It stays empty until a lookup succeeds.
     */
    private static String m_sWeb7W7IP = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.mipmap.ic_launcher);

        // Must run after setContentView, because it looks up the form's views.
        init();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_connection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        boolean bRet = false;
        // The home item only closes the screen; nothing is saved, so unsaved edits are dropped.
        if(item.getItemId()== R.id.action_home) {
            finish();
            bRet = true;
        }
        else{
            bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    private void init() {

        EditText et = findViewById(R.id.etxtW7IP);
        et.setText(MainActivity.m_sW7_IP);

        et = findViewById(R.id.etxtW7TCPPort);
        et.setText(MainActivity.m_sW7_Port);

        et = findViewById(R.id.etxtW7User);
        et.setText(MainActivity.m_sW7_User);

        et = findViewById(R.id.etxtW7Pass);
        et.setText(MainActivity.m_sW7_Pass);

        et = findViewById(R.id.etWeb7MobileKey);
        et.setText(MainActivity.m_sWeb7UserMobileKey);

        et = findViewById(R.id.etWeb7w7id);
        et.setText(MainActivity.m_sW7ID);

        // The checkbox is shown only when the saved settings already use the Web7 address;
        // otherwise it stays hidden until a Web7 lookup succeeds.
        CheckBox cb = findViewById(R.id.chkWeb7IPUse);
        if(MainActivity.m_bUserWeb7HostForIP) {
            cb.setChecked(MainActivity.m_bUserWeb7HostForIP);
            cb.setVisibility(View.VISIBLE);
        }
        else {
            cb.setChecked(MainActivity.m_bUserWeb7HostForIP);
            cb.setVisibility(View.INVISIBLE);
        }
    }


    public void buttonSaveConnection(View view) {
        SaveW7ConnectionPrefs();
        Toast.makeText(ConnectionActivity.this, "Saved", Toast.LENGTH_SHORT).show();
        this.finish();
    }

    /**
     * Each field is trimmed, copied into MainActivity's static and put into the editor in the same
     * step, so the running app and the stored file agree after commit.
     */
    private void SaveW7ConnectionPrefs() {

        // save the connection settings in SharedPreferences

        SharedPreferences settings = getSharedPreferences(MainActivity.PREFS_W701, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        EditText et = findViewById(R.id.etxtW7IP);
        String s = et.getText().toString().trim();
        MainActivity.m_sW7_IP = s;
        editor.putString(MainActivity.PREF_W7IPDOMAIN, s);
        myLog(MainActivity.TRACE_MOR,"Store W7IP:" + s);

        et = findViewById(R.id.etxtW7TCPPort);
        s = et.getText().toString().trim();
        // The port is kept only if it parses as an int. On failure m_iW7_Port, m_sW7_Port and the
        // stored port keep their old values, while the fields below are still saved; for example
        // "80a" shows the toast, and a following test still uses the old port.
        try {
            MainActivity.m_iW7_Port = Integer.parseInt(s);
            MainActivity.m_sW7_Port = s;
            editor.putString(MainActivity.PREF_W7TCPPORT, s);
            myLog(MainActivity.TRACE_MOR, "Store W7TCPPORT:" + s);
        }
        catch(Exception e){
            myLog(MainActivity.TRACE_ERR, "SaveW7ConnectionPrefs invalid TCP Port:" + s);
            Toast.makeText(ConnectionActivity.this, "Invalid TCP Port Number: " + s, Toast.LENGTH_SHORT).show();

        }

        CheckBox cb = findViewById(R.id.chkWeb7IPUse);
        s = "false";
        // The flag is reset before the check, so an unchecked box always stores "false". It is
        // stored as the string "true" or "false", which MainActivity.getPreferences compares
        // against.
        MainActivity.m_bUserWeb7HostForIP = false;
        if(cb.isChecked()){
            s = "true";
            MainActivity.m_bUserWeb7HostForIP = true;
        }
        editor.putString(MainActivity.PREF_W7IPUSEWEB7, s);
        myLog(MainActivity.TRACE_MOR, "Store W7IPUSEWEB7:" + s);


        et = findViewById(R.id.etxtW7User);
        s = et.getText().toString().trim();
        MainActivity.m_sW7_User = s;
        editor.putString(MainActivity.PREF_W7USER, s);
        myLog(MainActivity.TRACE_MOR,"Store W7USER:" + s);

        et = findViewById(R.id.etxtW7Pass);
        s = et.getText().toString().trim();
        MainActivity.m_sW7_Pass = s;
        editor.putString(MainActivity.PREF_W7PASS, s);
        myLog(MainActivity.TRACE_MOR,"Store W7PASS");


        et = findViewById(R.id.etWeb7MobileKey);
        s = et.getText().toString().trim();
        MainActivity.m_sWeb7UserMobileKey = s;
        editor.putString(MainActivity.PREF_Web7UserMobileKey, s);
        myLog(MainActivity.TRACE_MOR,"Store Web7UserMobileKey");

        et = findViewById(R.id.etWeb7w7id);
        s = et.getText().toString().trim();
        MainActivity.m_sW7ID = s;
        editor.putString(MainActivity.PREF_W7ID, s);
        myLog(MainActivity.TRACE_MOR,"Store PREF_W7ID:" + s);

        // Commit the edits!
        editor.commit();

    }
    public void btnW7TestConnect(View view) {
        SaveW7ConnectionPrefs();
        String sUrl ="";
        if(MainActivity.m_iW7_Port==80)
            sUrl = "http://" + MainActivity.m_sW7_IP + "/index.htm";
        else
            sUrl = "http://" + MainActivity.m_sW7_IP + ":" + MainActivity.m_sW7_Port + "/index.htm";

        myLog(MainActivity.TRACE_MAX,"url:" + sUrl);
        Toast.makeText(ConnectionActivity.this, "Connecting...", Toast.LENGTH_SHORT).show();
        W7SendCommand W7scmd = new W7SendCommand(this);
        W7scmd.execute(sUrl);
    }
    @Override
    public void onW7SendComplete(String sRet)
    {
        // Receives the page text fetched by the W7SendCommand started in btnW7TestConnect.
        parseW7HTML(sRet);
    }

    private void parseW7HTML(String sHTML) {
        String sW7ID = "";
        boolean bFound = false;

        // A reply is accepted only if it contains the WebIO title. The version and id are then
        // read from the head section, which must hold "W7V=", then "W7ID=", then "-->".
        if(!sHTML.contains("<title>WebIO")) {
            Toast.makeText(ConnectionActivity.this, "Failed to connect", Toast.LENGTH_SHORT).show();
            TextView tv = findViewById(R.id.txtW7TestState);
            tv.setText("Failed to Connect");
        }
        else{
            // need to get the MideVan version
            String s1 = findStrSegment(sHTML,"<", "</head>");
            myLog(MainActivity.TRACE_MAX,"w7seg:"+s1);

            // Example: a segment holding "<!-- W7V=2.1 W7ID=AB12 -->" gives version "2.1" (the
            // text after "W7V=" up to "W7ID=") and id "AB12". The check x>0 can pass because the
            // segment starts with "<".
            int x = s1.indexOf("W7V=");
            int y = s1.indexOf("W7ID=");
            if(x>0 && y>x){
                String sW7Version = s1.substring(x + 4, y ).trim();
                TextView et  = findViewById(R.id.txtW7Version);
                et.setText("Version: " + sW7Version);

                // This is the first "-->" in the segment, so it must come after "W7ID="; otherwise
                // the id is not read and verification fails.
                x = s1.indexOf("-->");
                if(x>y){
                    sW7ID = s1.substring(y + 5, x).trim();
                    et  = findViewById(R.id.txtW7ID);
                    et.setText("ID: " + sW7ID);
                    bFound = true;
                }

            }
            if(bFound) {
                Toast.makeText(ConnectionActivity.this, "MideVan Connection Successful", Toast.LENGTH_SHORT).show();
                TextView tv = findViewById(R.id.txtW7TestState);
                tv.setText("Connection Confirmed");

                EditText et = findViewById(R.id.etWeb7w7id);
                String sID = et.getText().toString().trim();
                // The found id only fills an empty field, so an id the user typed is never
                // overwritten. It is stored only by a later save or test.
                if(sID.equals("")){
                    et.setText(sW7ID);
                }


            }
            else {
                Toast.makeText(ConnectionActivity.this, "Failure to verify MideVan", Toast.LENGTH_SHORT).show();
                TextView et = findViewById(R.id.txtW7TestState);
                et.setText("Failed to verify connection");
            }

        }

    }

    /**
     * Returns the text from the first sFindStart (inclusive) to the first sFindEnd at or after it
     * (exclusive). It returns an empty string if either marker is missing.
     */
    private String findStrSegment(String str, String sFindStart, String sFindEnd){
        String sRet = "";
        int x = str.indexOf(sFindStart);
        if(x>=0) {
            int y = str.indexOf(sFindEnd, x);
            if(y>0)
                sRet = str.substring(x, y);

        }
        return sRet;
    }

    // web7 functions

    public void btnWeb7Connect(View view) {
        // confirm user key and id are long enough before querying web7

        EditText et = findViewById(R.id.etWeb7MobileKey);
        String sWeb7UserMobileKey = et.getText().toString().trim();
        EditText et1 = findViewById(R.id.etWeb7w7id);
        String sW7id = et1.getText().toString().trim();

        // The box is cleared before every lookup, so an old Web7 address can't be applied while
        // the new reply is pending.
        CheckBox cb = findViewById(R.id.chkWeb7IPUse);
        cb.setChecked(false);

        // Both values must have at least five characters after trimming; shorter input sends
        // nothing and shows no message.
        if(sWeb7UserMobileKey.length()>4 && sW7id.length()>4){
            web7HttpPost Web7HP = new web7HttpPost(this);
            Web7HP.execute(sWeb7UserMobileKey, sW7id);
        }

    }

    @Override
    public void onWeb7HttpPostComplete(String sRet)
    {
        parseWeb7CurrentW7IP(sRet);
    }

    private void parseWeb7CurrentW7IP(String sHTML) {

        myLog(MainActivity.TRACE_MAX, "ConnectionA parseWeb7CurrentW7IP sHTML=" + sHTML);

        int x = sHTML.indexOf("wanip=");
        int y = sHTML.indexOf(", dt=");
        if( x>=0 && y>x){
            String sIP = sHTML.substring(x+6, y).trim();
            m_sWeb7W7IP = sIP;
            x = sHTML.indexOf("<eol>");
            if (x < y) x = sHTML.length();    // a reply cut before "<eol>" gives the date up to its end
            String sDT = sHTML.substring(y + 5, x);

            String s = "Connected: MideVan Current IP: " + sIP + " at: " + sDT;
            TextView tv = findViewById(R.id.txtWeb7HostTestState);
            tv.setText(s);

            CheckBox cb = findViewById(R.id.chkWeb7IPUse);
            // Only a successful lookup reveals the checkbox that applies this address.
            cb.setVisibility(View.VISIBLE);

            Toast.makeText(ConnectionActivity.this, "Web7 Connection Successful", Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(ConnectionActivity.this, "Web7 Connection Failed", Toast.LENGTH_SHORT).show();

        }
    }

    public void cbUseWeb7IP(View view) {
        CheckBox cb = findViewById(R.id.chkWeb7IPUse);
        // Checking copies the Web7 address into the address field; unchecking leaves the field as
        // it is. The field is stored only by a later save or test.
        if(cb.isChecked()) {
            EditText et = findViewById(R.id.etxtW7IP);
            et.setText(m_sWeb7W7IP);
        }
    }

    /**
     * Logs only when the global trace level is at least iTrace, so higher values mean more
     * detailed messages.
     */
    private void myLog(int iTrace, String msg){
        if(MainActivity.m_iTraceLevel>=iTrace)
            Log.d(TAG, msg);
    }
}
