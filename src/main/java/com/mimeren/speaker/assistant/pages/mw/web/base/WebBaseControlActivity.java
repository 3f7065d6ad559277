/*
 * Hosts a web page in a WebView and passes JSON messages between the page and the Bluetooth device
 * through BLEManager. The page calls sendDataToBluetoothDevice through the "Android" bridge with a
 * JSON array, and each element is handled 100 ms after the one before it; two request keys are
 * answered on the phone instead of being written to the device. Messages from the device arrive as
 * BLEDeviceBackEvent over EventBus and are handed to the page's myVueExposedMethod. A ten-second
 * timer checks the classic Bluetooth link and leaves for the device type screen when the link
 * drops.
 */
package com.mimeren.speaker.assistant.pages.mw.web.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mimeren.speaker.assistant.R;
import com.mimeren.speaker.assistant.util.ble.BLEManager;
import com.mimeren.speaker.assistant.util.ble.event.BLEDeviceBackEvent;
import com.mimeren.speaker.assistant.util.preference.DataSaveUtil;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebBaseControlActivity extends Activity {

    public Context mContext;
    public BLEManager bleManager;
    public WebView mWebView;
    private Handler timeHandler;
    private ClockRunnable clockRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Registered first and unregistered in onDestroy, so device replies reach this activity
        // while it exists.
        EventBus.getDefault().register(this);
        bleManager = BLEManager.getInstance(getApplicationContext());
        setContentView(R.layout.activity_device_control_web_container);
        initLayout();
        // initWebView and webViewClientSetting both use mWebView, so this lookup has to come
        // before them.
        mWebView = findViewById(R.id.rv_control_panel);
        initWebView();
        webViewClientSetting();
        // Assigned only after WebView setup; its readers, sendData2DeviceByBLE and
        // startMainActivity, run later from posted work.
        mContext = this;
        initTimerTask();
    }

    /**
     * ClockRunnable sends message 1, and the callback posts ClockRunnable again after 10 s and
     * then checks the classic Bluetooth link, calling startMainActivity when it is down; onDestroy
     * ends the loop.
     */
    private void initTimerTask(){
        try {
            clockRunnable = new ClockRunnable();
            timeHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    try {
                        if (msg.what == 1) {
                            // Posting again first keeps the loop alive, so while the link stays
                            // down startMainActivity runs again every ten seconds until this
                            // activity is destroyed.
                            timeHandler.postDelayed(clockRunnable, (10*1000));
                            if(!bleManager.getClassicBlueToothConnectStatus()){
                                startMainActivity();
                            }
                        }
                    }catch (Exception ignored){

                    }
                    return true;
                }
            });
            timeHandler.postDelayed(clockRunnable, (10*1000));
        }catch (Exception ignored){

        }
    }

    private void initLayout(){

        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * POSTING delivers on the thread that posted the event, which may not be the main thread;
     * postDelayed moves the call onto the WebView's UI thread, where evaluateJavascript has to
     * run.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void getBLEDeviceBackEvent(BLEDeviceBackEvent back){
        try {
            String json = back.param;
            mWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Example: a param of {"key":"x"} parses and is written back as an object
                    // literal, giving myVueExposedMethod({"key":"x"}); a param that is not JSON is
                    // passed as a quoted string instead.
                    String call = "myVueExposedMethod(" + toScriptArgument(json) + ")";
                    mWebView.evaluateJavascript(call, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.d("WebViewJS", "Result from JavaScript: " + value);
                        }
                    });
                }
            }, 100);
        }catch (Exception ignored){}
    }

    /**
     * Turns text into a JavaScript argument: valid JSON is serialized again from its parsed form,
     * and text that fails to parse or parses to null is encoded as one JSON string literal, with
     * its quotes and backslashes escaped.
     */
    private static String toScriptArgument(String json){
        try {
            Object value = JSON.parse(json);
            if(value!=null){
                return JSON.toJSONString(value);
            }
        }catch (Exception ignored){}
        return JSON.toJSONString(json);
    }

    /**
     * Hands a locally built reply to the page in the same way as device replies;
     * evaluateJavascript needs the UI thread, and its callers here run inside mWebView.postDelayed
     * runnables.
     */
    protected void returnDataToBluetoothDevice(String json){
        String call = "myVueExposedMethod(" + toScriptArgument(json) + ")";
        mWebView.evaluateJavascript(call, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.d("WebViewJS", "Result from JavaScript: " + value);
            }
        });
    }

    /**
     * Called from page JavaScript on a WebView background thread, so the work is handed to
     * mWebView.postDelayed. It expects a JSON array of objects, and element i is handled after 100
     * × (i + 1) ms, so three elements go out at 100, 200 and 300 ms.
     */
    @JavascriptInterface
    public void sendDataToBluetoothDevice(String json){
        if(json!=null){
            JSONArray array = JSON.parseArray(json);
            for(int i=0;i<array.size();i++){
                // s keeps the element's own JSON text, which is what later gets matched and
                // written.
                String s = array.get(i).toString();
                // The cast requires each element to be a JSON object; any other element type
                // throws out of the bridge call.
                JSONObject jsonObject = (JSONObject) array.get(i);
                int multiplier = i + 1;
                mWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A message counts as having a parameter only when its value is present
                        // and is not an empty string; this flag is passed on to
                        // BLEManager.sendData.
                        if(jsonObject.get("value")!=null && !Objects.equals(jsonObject.get("value"), "")){
                            sendData2DeviceByBLE(s, true);
                        }else{
                            sendData2DeviceByBLE(s, false);
                        }
                    }
                }, 100L * multiplier);
            }
        }
    }

    /**
     * Checks the link before each message, and when the link is down nothing is sent and the
     * screen falls back to the device type screen. Otherwise device_mac_get and sender_unicode_get
     * are answered from the phone into the page, and every other message is written to the device
     * as UTF-8 bytes.
     */
    private void sendData2DeviceByBLE(String json, boolean hasParam){
        if(bleManager.getClassicBlueToothConnectStatus()){
            // contains matches the key text anywhere in the message, not only in its key field.
            if(json.contains("device_mac_get")){
                JSONObject sendJSON = new JSONObject();
                sendJSON.put("key", "device_mac_return");
                sendJSON.put("value", bleManager.current_device.getAddress());
                returnDataToBluetoothDevice(sendJSON.toJSONString());
            }else if(json.contains("sender_unicode_get")){
                String appUUID = DataSaveUtil.getAppUUID(mContext);
                // Same create-once rule as the native control screen: an empty stored id is
                // replaced by a random UUID and saved, so the reply is the same on later requests.
                if(appUUID.equals("")){
                    appUUID = String.valueOf(UUID.randomUUID());
                    DataSaveUtil.setAppUUID(appUUID, mContext);
                }
                JSONObject sendJSON = new JSONObject();
                sendJSON.put("key", "sender_unicode_return");
                sendJSON.put("value", appUUID);
                returnDataToBluetoothDevice(sendJSON.toJSONString());
            }else{
                byte[] writeData = json.getBytes(StandardCharsets.UTF_8);
                bleManager.sendData(writeData, hasParam);
            }
        }else{
            startMainActivity();
        }
    }

    /**
     * Disconnects GATT first, ignoring any failure, then shows a long toast and opens the device
     * type screen with CLEAR_TOP so the activities above it are finished.
     */
    private void startMainActivity(){
        try {
            bleManager.bluetoothGatt.disconnect();
        }catch (Exception e){

        }
        try {
            Toast.makeText(mContext, "检测到当前蓝牙已断开，请重新连接设备", Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            ComponentName cm = new ComponentName(getPackageName(), "com.mimeren.speaker.assistant.pages.mw.device.DeviceTypeActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setComponent(cm);
            startActivity(intent);
        }catch (Exception ignored){}
    }

    private void initWebView(){
        // Clearing the cache here and using LOAD_NO_CACHE below make each load fetch page files
        // fresh. The bridge exposes this activity to the page as window.Android, where only
        // @JavascriptInterface methods can be called.
        mWebView.clearCache(true);
        WebSettings mSettings = mWebView.getSettings();
        mSettings.setJavaScriptEnabled(true);
        mSettings.setDefaultTextEncodingName("UTF-8");
        mSettings.setAllowContentAccess(true);
        mSettings.setAllowFileAccess(true);
        mSettings.setGeolocationEnabled(true);
        mSettings.setSupportZoom(true);
        mSettings.setUseWideViewPort(true);
        mSettings.setDisplayZoomControls(true);
        mSettings.setDefaultFontSize(12);
        mSettings.setDomStorageEnabled(true);
        mSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.addJavascriptInterface(this, "Android");
    }

    private void webViewClientSetting(){
        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the app's own pages get the Android bridge: any other address is not opened.
                if(!url.startsWith("file:///android_asset/")){
                    return true;
                }
                //API 版本低于 Android 8.0 时在当前 WebView 内加载跳转的网页
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
                    view.loadUrl(url);
                    return true;
                }else{
                    // On Android 8.0 and later, returning false lets this WebView load the asset
                    // page itself.
                    return false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });

        // Page console output goes to logcat under the WebView tag.
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.d("WebView", "message: " + message + ", line: " + lineNumber + ", source: " + sourceID);
            }
        });
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        try{
            // Unregistering stops EventBus from delivering device replies to a destroyed activity
            // and its WebView.
            EventBus.getDefault().unregister(this);
            if(timeHandler!=null){
                timeHandler.removeCallbacksAndMessages(null);
                timeHandler = null;
                clockRunnable = null;
            }
        }catch (Exception ignored){

        }
    }

    class ClockRunnable implements Runnable {
        @Override
        public void run() {
            timeHandler.obtainMessage(1).sendToTarget();
        }
    }

    @Override
    public void onBackPressed(){
        if(mWebView.canGoBack()){
            mWebView.goBack();
        }else{
            super.onBackPressed();
        }
    }
}
