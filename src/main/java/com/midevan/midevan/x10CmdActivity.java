package com.midevan.midevan;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

// Send an X10 command chosen by house, unit and command to MideVan.
public class x10CmdActivity extends AppCompatActivity implements W7SendCommand.MyCallbackInterface {

    static final String TAG = "W7";
    /**
     * Rebuilt in every onCreate; each command appends its query string to this page.
     */
    private static String sUrlIPPage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_x10_cmd);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.mipmap.ic_launcher);

        Spinner spinnerX10House = findViewById(R.id.x10house_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.x10house_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerX10House.setAdapter(adapter);

        Spinner spinnerX10Unit = findViewById(R.id.x10unit_spinner);
        ArrayAdapter<CharSequence> adapterXU = ArrayAdapter.createFromResource(
                this, R.array.x10unit_array, android.R.layout.simple_spinner_item);
        adapterXU.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerX10Unit.setAdapter(adapterXU);
        Spinner spinnerX10Cmd = findViewById(R.id.x10cmd_spinner);
        ArrayAdapter<CharSequence> adapterXC = ArrayAdapter.createFromResource(
                this, R.array.x10cmd_array, android.R.layout.simple_spinner_item);
        adapterXC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerX10Cmd.setAdapter(adapterXC);

        // Port 80 is left out of the URL; any other port is written as host:port.
        if (MainActivity.m_sW7_Port.equals("80")) {
            sUrlIPPage = "http://" + MainActivity.m_sW7_IP + "/x10.html";         // Web page to use
        } else {
            sUrlIPPage = "http://" + MainActivity.m_sW7_IP + ":" + MainActivity.m_sW7_Port + "/x10.html";         // Web page to use
        }
    }

    // Handle when the send command button is pressed
    public void btnX10Send(View view){
        String sCmd = "";
        Spinner spinnerXH = findViewById(R.id.x10house_spinner);
        String sXH = spinnerXH.getSelectedItem().toString();
        Spinner spinnerXU = findViewById(R.id.x10unit_spinner);
        String sXU = spinnerXU.getSelectedItem().toString();
        Spinner spinnerXC = findViewById(R.id.x10cmd_spinner);
        String sXC = spinnerXC.getSelectedItem().toString();
        // Maps the spinner text to the MideVan command code, so the text must match the
        // x10cmd_array entries exactly. "None", or any text that does not match, sends an empty c=
        // value.
        if(sXC.equals("None")){
            sCmd = "";
        }else if(sXC.equals("Off")){
            sCmd = "1";
        }else if(sXC.equals("On")){
            sCmd = "2";
        }else if(sXC.equals("On-Wait-Off")){
            sCmd = "3";
        }else if(sXC.equals("Off-Wait-On")){
            sCmd = "4";
        }else if(sXC.equals("Bright Up")){
            sCmd = "14";
        }else if(sXC.equals("Dim Down")){
            sCmd = "15";
        }else if(sXC.equals("All Units Off")){
            sCmd = "11";
        }else if(sXC.equals("All Lights On")){
            sCmd = "16";
        }else if(sXC.equals("All Lights Off")){
            sCmd = "17";
        }

        // House A, unit 3 and On give x10.html?h=A&u=3&c=2.
        String sUrl = sUrlIPPage + "?h=" + sXH + "&u=" + sXU + "&c=" + sCmd;
        x10SendCmd(sUrl);

    }

    // Send the HTML GET command
    private void x10SendCmd(String sUrl) {
        Toast.makeText(this, "Send X10", Toast.LENGTH_SHORT).show();
        myLog(MainActivity.TRACE_MAX, "Send W7Url:" + sUrl);

        W7SendCommand W7scmd = new W7SendCommand(this);
        W7scmd.execute(sUrl);
    }


    // This interface is called when AsynchTask completes
    //    can then be used to update adapter and other UI
    //    Update the X10 page state if no error in W7 send.
    public void onW7SendComplete(String sRet) {
        // The reply is only checked for the X10 page header; nothing is parsed.
        verifyW7X10(sRet);
    }

    //Just check to see if the command reply HTML looks ok
    private void verifyW7X10(String sHTML) {
        if (!sHTML.contains("<h2>WebIO X10 Interface</h2>")) {
            Toast.makeText(this, "Possible failure to connect", Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(this, "X10 Command Sent", Toast.LENGTH_SHORT).show();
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
