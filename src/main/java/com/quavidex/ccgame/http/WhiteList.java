/*
 * validate checks connectivity on the calling thread and builds a JSON body of mac and type. A new
 * thread then posts the body to the URL held in a string resource. The reply is parsed into a
 * WhiteValidateRequestResult and sent through the Handler given to the constructor, so the result
 * is handled on that handler's thread. No network is reported by a JSONException thrown at once
 * rather than by message 10002, so callers need both the catch and the 10002 case.
 */
package com.quavidex.ccgame.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quavidex.ccgame.CCGameApplication;
import com.quavidex.ccgame.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the whitelist server whether a device may be used. The answer goes to the handler as
 * 10001 with the WhiteValidateRequestResult under "tag.result", or as 10002 when the request fails.
 */
public class WhiteList {
    private static final String TAG = WhiteList.class.getSimpleName();
    private static final int MSG_REQ_WHITE_VALIDATE_SUCC = 10001;
    private static final int MSG_REQ_WHITE_VALIDATE_FAIL = 10002;
    /**
     * Gets both result messages; its Looper decides which thread handles them.
     */
    private Handler mHandler;

    public WhiteList(Handler handler) {
        mHandler = handler;
    }

    public void validate(String mac, int type) throws JSONException {
        Context context = CCGameApplication.getInstance();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        // getActiveNetworkInfo gives null when no network is active, and that counts as offline.
        if (info == null || !info.isConnected()) {
            throw new JSONException("Network Exception");
        }
        final JSONObject body = new JSONObject();
        body.put("mac", mac);
        body.put("type", type);
        final String url = context.getString(R.string.white_list_url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A reply that is not a JSON object throws JSONException and becomes 10002. A
                    // reply without "content" still counts as success, but its getContent is null.
                    WhiteValidateRequestResult result = new WhiteValidateRequestResult(new JSONObject(post(url, body.toString())));
                    Message msg = mHandler.obtainMessage(MSG_REQ_WHITE_VALIDATE_SUCC);
                    Bundle data = new Bundle();
                    // The result is Serializable, which lets it travel in the Bundle.
                    data.putSerializable("tag.result", result);
                    msg.setData(data);
                    mHandler.sendMessage(msg);
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "validate: " + e);
                    mHandler.sendEmptyMessage(MSG_REQ_WHITE_VALIDATE_FAIL);
                }
            }
        }).start();
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Both limits are 10000 ms, so a stalled server fails after about 10 s in each phase.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads 1024-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, releasing the connection.
            connection.disconnect();
        }
    }
}
