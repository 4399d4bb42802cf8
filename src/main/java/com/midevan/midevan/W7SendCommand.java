package com.midevan.midevan;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

//Send commands; Get Web page from W7 and return. Run as background task...
//###############################################
public class W7SendCommand extends AsyncTask<String, String, String> {
    //Return value here on async task complete
    MyCallbackInterface mCallback;

    static final String TAG = "WM";


    //Constructor to initialize Parent callback reference
    W7SendCommand(MyCallbackInterface callback) {
        mCallback = callback;
    }

    public String getStringFromUrl(String sUrl) {
        String sRet="";

        HttpURLConnection urlConnection = null; //HttpURLConnection extends URLConnection to provide HTTP-specific functionality.
        String username = MainActivity.m_sW7_User;
        String password = MainActivity.m_sW7_Pass;


        try {

            URL url = new URL(sUrl); // in this case, "sUrl" is the first value passed to execute()

            urlConnection = (HttpURLConnection) url.openConnection();

            //Add Authorization here...
            urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));

            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                sRet = readStream(urlConnection.getInputStream());
            } else {
                myLog(MainActivity.TRACE_WARN,">W7scmd getStringFromUrl HTTP not OK: " + responseCode);
            }

        } catch (Exception e) {
            e.printStackTrace();
            myLog(MainActivity.TRACE_ERR, ">W7scmd getStringFromUrl err:" + e.getMessage());

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }
        return sRet;
    }



    //----------------------------------------------
    //Run web text html in the background
    //----------------------------------------------
    @Override
    protected String doInBackground(String... params) {
        return getStringFromUrl(params[0]);
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        mCallback.onW7SendComplete(result); //return the HTTP send command
    }


    static String readStream(InputStream in)
    {
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            response.setLength(0);      // a reply cut off partway is no reply
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response.toString();
    }



    interface MyCallbackInterface {
        void onW7SendComplete(String sRet);
    }


    private void myLog(int iTrace, String msg)
    {
        if (MainActivity.m_iTraceLevel>=iTrace) Log.d(TAG, msg);
    }

}
