/*
 * Hosts a WebView control panel and relays data between its page and a Bluetooth device through
 * the shared BLEManager. The page calls sendDataToBluetoothDevice through the "Android" bridge.
 * Each entry there is either answered locally with the device address or an app identifier, or
 * written to the device. Device notifications arrive as BLEDeviceBackEvent posts and are handed to
 * the page's myVueExposedMethod on the UI thread. A ten-second loop started in onCreate checks the
 * connection and, like any send attempted while disconnected, leaves for the pairing page;
 * onDestroy stops that loop and the event subscription.
 */
package com.mimeren.speaker.assistant.pages.pub.web.base;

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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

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

    /**
     * Process-wide instance from BLEManager.getInstance, so its current_device and bluetoothGatt
     * are the same objects every other caller of getInstance sees.
     */
    public BLEManager bleManager;
    public WebView mWebView;
    protected TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be matched by the unregister in onDestroy, or EventBus keeps a reference to this
        // finished activity.
        EventBus.getDefault().register(this);

        bleManager = BLEManager.getInstance(getApplicationContext());

        setContentView(R.layout.activity_pub_device_control_web_container);

        initLayout();

        // initWebView and webViewClientSetting both dereference mWebView, so this lookup has to
        // come before them.
        mWebView = findViewById(R.id.rv_control_panel);

        //初始化属性;
        initWebView();

        //设定webviewclient;
        webViewClientSetting();

        // mContext is read by sendData2DeviceByBLE and startMainActivity, both reached through
        // posted runnables or the timer, so assigning it at the end of onCreate is early enough.
        mContext = this;

        initTimerTask();

    }

    private Handler timeHandler;
    private ClockRunnable clockRunnable;

    // 每10秒检查一次蓝牙连接状态，断开时跳转到配对页面
    private void initTimerTask() {

        try{

            // The runnable only posts message 1; the handler does the work and reposts the
            // runnable, so the check repeats every 10000 ms until onDestroy removes all callbacks
            // and messages.
            clockRunnable = new ClockRunnable();
            // This constructor binds to the current thread's looper, the main thread in onCreate,
            // so the status check and startMainActivity run on the UI thread.
            timeHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        if (msg.what == 1) {

                            // Rescheduled before the check, so a detected disconnect does not end
                            // the loop; only onDestroy does.
                            timeHandler.postDelayed(clockRunnable, 10000);

                            if(bleManager.getClassicBlueToothConnectStatus()==false){
                                startMainActivity();
                            }
                        }
                    } catch (Exception e) {

                    }
                    return true;
                }
            });

            timeHandler.postDelayed(clockRunnable, 10000);

        }catch (Exception e){

        }


    }

    /**
     * Runs on the handler's thread after each 10000 ms delay and turns the tick into message 1 for
     * the callback above.
     */
    class ClockRunnable implements Runnable {
        @Override
        public void run() {
            Message msg = timeHandler.obtainMessage(1);
            msg.sendToTarget();
        }
    }

    private void initLayout() {
        ImageButton ib_back = findViewById(R.id.ib_back);
        tv_title = findViewById(R.id.tv_title);
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    /**
     * POSTING delivers on the thread that called post, which for device data is the Bluetooth
     * callback thread in BLEManager; the postDelayed hop moves the JavaScript call onto the UI
     * thread, where WebView methods must be called.
     */
    @Subscribe(threadMode= ThreadMode.POSTING)
    public void getBLEDeviceBackEvent(BLEDeviceBackEvent event) {
        try{
            String json = toJavaScriptArgument(event.param);
            mWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Example: param {"key":"k","value":1} gives the call
                    // myVueExposedMethod({"key":"k","value":1}), so the page must define that
                    // global function.
                    String javaScriptCode = "myVueExposedMethod("+json+")";
                    mWebView.evaluateJavascript(javaScriptCode, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // 处理 JavaScript 返回的值
                            Log.d("WebViewJS", "Result from JavaScript: " + value);
                        }
                    });
                }
            },100);
        }catch (Exception e){

        }
    }

    /**
     * Re-serializes parsed JSON so the text is a valid JavaScript literal and an object or array
     * arrives as itself. Example: [1, 2] parses and comes back as [1,2].
     */
    private static String toJavaScriptArgument(String json) {
        try {
            return JSON.toJSONString(JSON.parse(json));
        } catch (Exception e) {
            // Text that is not JSON reaches the page as a string.
            return JSON.toJSONString(json);
        }
    }

    /**
     * Called from sendData2DeviceByBLE, which runs inside a runnable posted to the WebView, so it
     * is already on the UI thread and needs no extra posting.
     */
    protected void returnDataToBluetoothDevice(String json) {
        String javaScriptCode = "myVueExposedMethod("+toJavaScriptArgument(json)+")";
        mWebView.evaluateJavascript(javaScriptCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // 处理 JavaScript 返回的值
                Log.d("WebViewJS", "Result from JavaScript: " + value);
            }
        });
    }

    /**
     * Exposed to the page as Android.sendDataToBluetoothDevice. Bridge calls arrive on a WebView
     * background thread, so each entry is handed to the UI thread. The argument must be a JSON
     * array whose elements are objects, because each is cast to JSONObject; null input does
     * nothing.
     */
    @JavascriptInterface
    public void sendDataToBluetoothDevice(String jsonStr) {
        if(jsonStr!=null){

            JSONArray array = JSON.parseArray(jsonStr);
            for (int i=0;i<array.size() ; i++){
                String json = array.get(i).toString();
                final JSONObject obj = (JSONObject) array.get(i);
                // Entries are spaced 100 ms apart by index: with three entries they run at 100,
                // 200 and 300 ms on the same thread, so they keep the array's order.
                mWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // haveValue is true when value exists and is not the empty string; a value
                        // of 0 or false still counts as present.
                        if(obj.get("value")!=null && !Objects.equals(obj.get("value"), "")){
                            sendData2DeviceByBLE(json,true);
                        }else{
                            sendData2DeviceByBLE(json,false);
                        }
                    }
                }, 100*(i+1));
            }

        }
    }

    public Context mContext;

    /**
     * Requests are recognised by substring, so any JSON whose text contains device_mac_get or
     * sender_unicode_get is answered from the phone and never reaches the device.
     */
    private void sendData2DeviceByBLE(String json, boolean haveValue) {
        if(bleManager.getClassicBlueToothConnectStatus()){
            if(json.contains("device_mac_get")){
                JSONObject obj = new JSONObject();
                obj.put("key","device_mac_return");
                // The address is that of current_device, the device last passed to
                // connectDeviceByBluetoothGatt.
                obj.put("value",bleManager.current_device.getAddress());
                returnDataToBluetoothDevice(obj.toJSONString());
            }else if(json.contains("sender_unicode_get")){

                // An empty stored value means none exists yet: a random UUID is created once and
                // saved, so later requests return the same identifier.
                String uuid_str = DataSaveUtil.getAppUUID(mContext);
                if(uuid_str.equals("")){
                    uuid_str = String.valueOf(UUID.randomUUID());
                    DataSaveUtil.setAppUUID(uuid_str,mContext);
                }

                JSONObject obj = new JSONObject();
                obj.put("key","sender_unicode_return");
                obj.put("value",uuid_str);
                returnDataToBluetoothDevice(obj.toJSONString());

            }else{
                // Any other entry is sent as its UTF-8 bytes; sendData may wait up to its busy
                // timeout on this thread before writing.
                bleManager.sendData(json.getBytes(StandardCharsets.UTF_8),haveValue);
            }
        }else{
            // A send attempted while disconnected is dropped and the user is sent to pairing.
            startMainActivity();
        }
    }

    private void startMainActivity() {

        try{
            // Wrapped because bluetoothGatt is null before any connect; a failed disconnect must
            // not stop the navigation below.
            bleManager.bluetoothGatt.disconnect();
        }catch (Exception e){

        }

        Toast.makeText(mContext,"检测到当前蓝牙已断开，请重新连接设备",Toast.LENGTH_LONG).show();

        Intent intent = new Intent();
        ComponentName comp=new ComponentName(getPackageName(),"com.mimeren.speaker.assistant.pages.pub.pair.DevicePairActivity");
        // CLEAR_TOP: if the pairing activity is already in the task, the activities above it, this
        // one included, are finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setComponent(comp);
        startActivity(intent);

    }

    private void initWebView() {
        mWebView.clearCache(true);//清除WebView缓存
        // 启用JavaScript
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // 设置WebSettings的编码方式
        webSettings.setDefaultTextEncodingName("UTF-8");
        //访问文件(file)
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        //支持定位
        webSettings.setGeolocationEnabled(true);
        //支持缩放
        webSettings.setSupportZoom(true);
        //将图片调整到适合webview的大小
        webSettings.setUseWideViewPort(true);
        //显示放大缩小按钮
        webSettings.setDisplayZoomControls(true);
        // 设置网页默认字体大小
        webSettings.setDefaultFontSize(12);
        webSettings.setDomStorageEnabled(true); // 让JavaScript可以对LocalStorage进行读操作
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存:
        // Exposes this activity's @JavascriptInterface methods, here only
        // sendDataToBluetoothDevice, to the page as the global object Android.
        mWebView.addJavascriptInterface(this, "Android");

    }

    //webview客户端设置;
    private void webViewClientSetting() {

        mWebView.setWebViewClient(new WebViewClient() {
            //表示当要加载的网页需要重定向的时候回调这个函数告知我们应用程序是否需要接管控制网页加载，
            // 如果应用程序接管，则返回true,如果应用程序不接管则返回false由webview处理
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Only the app's own pages get the Android bridge: any other address is not opened.
                if (!url.startsWith("file:///android_asset/")) {
                    // Returning true consumes the navigation, so the link is not loaded at all.
                    return true;
                }
                // Below O the URL is loaded by hand and the event consumed; from O on, returning
                // false lets the WebView load it itself.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    view.loadUrl(url);
                    // 消费事件
                    return true;
                } else {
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

            //加载完成;
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        // Forwards page console output to logcat under the WebView tag, where page-side logs and
        // errors can be read.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.d("WebView", "message: " + message + ", line: " + lineNumber + ", source: " + sourceID);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {

            EventBus.getDefault().unregister(this);

            if (timeHandler != null) {
                // A null token removes every pending ClockRunnable and message 1, ending the
                // ten-second loop; nulling the fields drops the references.
                timeHandler.removeCallbacksAndMessages(null);
                timeHandler = null;
                clockRunnable = null;
            }

        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page's own history first and leaves the activity only when there
        // is none.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
