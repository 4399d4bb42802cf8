/*
 * Shows one sensor channel's temperature history as a full-screen graph. onCreate reads the
 * channel and display name from the launching intent and starts a background web7HttpPostRetJson
 * post. Its JSON reply comes back to onWeb7HttpPostRetJsonComplete on the main thread. That
 * callback fills the two member lists through TemperatureActivity.processTemperatureDataJson and,
 * only when that reports success, hands them to TemperatureActivity.graph1Sensor to draw on the
 * plotGraph view.
 */
package com.midevan.midevan;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.androidplot.xy.XYPlot;

import org.json.JSONObject;

import java.util.ArrayList;

//Full screen graph of one sensor channel's Web7 temperature history. Opened from TemperatureActivity
//  with the extras SensorChannel ("0" - "3") and SensorName.
public class temperatureGraphActivity extends AppCompatActivity implements
        web7HttpPostRetJson.MyWeb7HTTPCallbackInterface
{
    static final String TAG = "W7";

    /**
     * Passed to the plotter as the x values, beside m_alnSensor0 as the y values; only
     * processTemperatureDataJson fills them here.
     */
    ArrayList<Number> m_alnUtc = new ArrayList<Number>();
    ArrayList<Number> m_alnSensor0 = new ArrayList<Number>();

    /**
     * Kept in a field so the callback, which runs after onCreate returns, can title the graph with
     * the intent's name.
     */
    private String m_sGraphSensorName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temperature_graph);

        String sSensorChannel = getIntent().getStringExtra("SensorChannel");
        m_sGraphSensorName = getIntent().getStringExtra("SensorName");
        myLog(MainActivity.TRACE_MOR, "TempGraphAct onC channel=" + sSensorChannel);

        // The task keeps this activity as its callback. Its four parameters are url, mobile key,
        // W7 id and channel, in that order.
        web7HttpPostRetJson Web7HPJ = new web7HttpPostRetJson(this);
        Web7HPJ.execute(TemperatureActivity.m_sUrl_web7TemperatureData, MainActivity.m_sWeb7UserMobileKey,
                MainActivity.m_sW7ID, sSensorChannel); //send the form
    }


    //////////////////////////////////////////////////////////////////////////
    //Interface for web7HttpPostRetJson Returned here when completed
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onWeb7HttpPostRetJsonComplete(JSONObject jObj) {
        // When processing reports failure, graph1Sensor is not called and the plot stays as laid
        // out.
        if (TemperatureActivity.processTemperatureDataJson(jObj, m_alnUtc, m_alnSensor0))
            TemperatureActivity.graph1Sensor(getApplicationContext(), findViewById(R.id.plotGraph),
                    m_alnUtc, m_alnSensor0, m_sGraphSensorName);
    }


    private void myLog(int iTrace, String msg)
    {
        if (MainActivity.m_iTraceLevel>=iTrace) Log.d(TAG, msg);
    }

}
