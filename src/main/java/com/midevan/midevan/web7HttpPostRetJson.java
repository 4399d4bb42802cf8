package com.midevan.midevan;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.net.URLEncoder;

//Post a Web7 form (key, W7 id, channel) and return Web7's JSON reply. Run as background task...
//###############################################
public class web7HttpPostRetJson extends AsyncTask<String, String, JSONObject> {
    //Return value here on async task complete
    MyWeb7HTTPCallbackInterface mCallback;

    static final String TAG = "WM";


    //Constructor to initialize Parent callback reference
    web7HttpPostRetJson(MyWeb7HTTPCallbackInterface callback) {
        mCallback = callback;
    }

    //params: url, Web7 user mobile key, W7 id, sensor channel. An empty JSONObject on failure.
    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jObj = new JSONObject();
        try {
            String sRet = web7HttpPost.postForm(params[0], params[1], params[2],
                    "&channel=" + URLEncoder.encode(params[3], "UTF-8"));
            jObj = new JSONObject(sRet);
        } catch (Exception e) {
            myLog(MainActivity.TRACE_ERR, ">web7HttpPostRetJson err:" + e.getMessage());
        }
        return jObj;
    }


    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        mCallback.onWeb7HttpPostRetJsonComplete(result);
    }


    interface MyWeb7HTTPCallbackInterface {
        void onWeb7HttpPostRetJsonComplete(JSONObject jObj);
    }


    private void myLog(int iTrace, String msg)
    {
        if (MainActivity.m_iTraceLevel>=iTrace) Log.d(TAG, msg);
    }

}
