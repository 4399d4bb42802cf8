package com.midevan.midevan;

import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

//Post the Web7 user mobile key and W7 id to Web7; Web7 answers with the MideVan's current WAN IP.
//  Run as background task...
//###############################################
public class web7HttpPost extends AsyncTask<String, String, String> {
    //Return value here on async task complete
    MyWeb7HTTPCallbackInterface mCallback;

    static final String TAG = "WM";
    private static final String m_sUrl_web7CurrentW7IP = "http://sensors.example/w7mobile/w7getip.php";


    //Constructor to initialize Parent callback reference
    web7HttpPost(MyWeb7HTTPCallbackInterface callback) {
        mCallback = callback;
    }

    //----------------------------------------------
    //POST the key and id form fields (and any further field) to sUrl; return the reply, "" on failure
    //----------------------------------------------
    static String postForm(String sUrl, String sWeb7UserMobileKey, String sW7id, String sExtraFields) {
        String sRet = "";
        HttpURLConnection urlConnection = null;
        try {
            String sForm = "mobilekey=" + URLEncoder.encode(sWeb7UserMobileKey, "UTF-8")
                    + "&w7id=" + URLEncoder.encode(sW7id, "UTF-8") + sExtraFields;

            urlConnection = (HttpURLConnection) new URL(sUrl).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = urlConnection.getOutputStream();
            os.write(sForm.getBytes("UTF-8"));
            os.close();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                sRet = W7SendCommand.readStream(urlConnection.getInputStream());
            } else {
                myLog(MainActivity.TRACE_WARN, ">web7HttpPost HTTP not OK: " + responseCode);
            }
        } catch (Exception e) {
            myLog(MainActivity.TRACE_ERR, ">web7HttpPost err:" + e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return sRet;
    }

    //params: Web7 user mobile key, W7 id
    @Override
    protected String doInBackground(String... params) {
        return postForm(m_sUrl_web7CurrentW7IP, params[0], params[1], "");
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        mCallback.onWeb7HttpPostComplete(result); //return the Web7 reply, like "wanip=..., dt=...<eol>"
    }


    interface MyWeb7HTTPCallbackInterface {
        void onWeb7HttpPostComplete(String sRet);
    }


    private static void myLog(int iTrace, String msg)
    {
        if (MainActivity.m_iTraceLevel>=iTrace) Log.d(TAG, msg);
    }

}
