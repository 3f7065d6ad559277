/*
 * Hosts a local HTML control page in a WebView and relays messages between it and a Bluetooth
 * device through BLEManager. The page calls sendDataToBluetoothDevice through the "Android"
 * bridge. Each JSON command is either answered locally (MAC address, app UUID) or sent to the
 * device as UTF-8 bytes. Device replies arrive as BLEDeviceBackEvent on the EventBus and, like
 * local answers, are pushed back into the page by calling myVueExposedMethod. A handler loop
 * checks the classic Bluetooth connection every 10 seconds; a failed check, like any send
 * attempted while disconnected, opens the pairing screen. onCreate must run first, since it
 * creates the WebView, bridge and timer that onDestroy tears down.
 */
package com.mimeren.speaker.assistant.pages.bbs.web.base;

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

    public BLEManager bleManager;
    public Context mContext;
    public WebView mWebView;
    /**
     * 定义定时任务用来判断蓝牙连接状态
     */
    private ClockRunnable clockRunnable;
    /**
     * Created in onCreate, so it runs on the main thread; its callback both reschedules
     * clockRunnable and performs the check, so each check queues the next one.
     */
    private Handler timeHandler;
    protected TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy; events posted in between reach
        // getBLEDeviceBackEvent.
        EventBus.getDefault().register(this);
        bleManager = BLEManager.getInstance(getApplicationContext());
        setContentView(R.layout.activity_pub_device_control_web_container);
        initLayout();
        mWebView = findViewById(R.id.rv_control_panel);
        initWebView();
        webViewClientSetting();
        // mContext is assigned after the WebView setup, so it is still null while initWebView and
        // webViewClientSetting run; neither of them reads it.
        mContext = this;
        initTimerTask();
    }
    private void initTimerTask() {
        try {
            clockRunnable = new ClockRunnable();
            timeHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        if (msg.what == 1) {
                            // Rescheduled before the check, so the 10-second loop keeps running
                            // even after a disconnect opens the pairing screen; it stops only when
                            // onDestroy clears the handler.
                            timeHandler.postDelayed(clockRunnable, 10 * 1000);
                            if (!bleManager.getClassicBlueToothConnectStatus()) {
                                startMainActivity();
                            }
                        }
                    }catch (Exception ignored) {

                    }
                    return true;
                }
            });
            // The first check fires 10 seconds after creation; from then on handleMessage reposts
            // it.
            timeHandler.postDelayed(clockRunnable, 10 * 1000);
        }catch (Exception ignored) {

        }
    }
    /**
     * 初始化控件
     * */
    private void initLayout() {
        ImageButton ib_back = findViewById(R.id.ib_back);
        tv_title = findViewById(R.id.tv_title);
        ib_back.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                onBackPressed();
            }

        });
    }
    /**
     * 定时任务
     * 判断蓝牙是否连接
     * */
    class ClockRunnable implements Runnable {
        @Override
        public void run() {
            // Sends message 1 to the handler rather than checking here, so the check and the
            // rescheduling both happen inside handleMessage.
            timeHandler.obtainMessage(1).sendToTarget();
        }
    }
    /**
     * With POSTING the subscriber runs on whatever thread posted the event, so the script call is
     * moved onto the WebView's thread with postDelayed after 100 ms.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void getBLEDeviceBackEvent(BLEDeviceBackEvent event){
        try {
            String json = event.param;
            mWebView.postDelayed(new Runnable() {
                public void run() {
                    // For JSON text such as {"key":"a"} this builds
                    // myVueExposedMethod({"key":"a"}); see toScriptArgument.
                    String s = "myVueExposedMethod(" + toScriptArgument(json) + ")";

                    mWebView.evaluateJavascript(s, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.d("WebViewJS", "Result from JavaScript: " + value);
                        }

                    });

                }
            }, 100);

        }catch (Exception ignored) {

        }
    }

    /**
     * 将设备数据回传给H5页面
     *
     * @param data 设备数据
     */
    protected void returnDataToBluetoothDevice(String data) {
        // evaluateJavascript must be called on the WebView's thread; sendData2DeviceByBLE reaches
        // this from a runnable posted to mWebView, which meets that requirement.
        String s = "myVueExposedMethod(" + toScriptArgument(data) + ")";
        mWebView.evaluateJavascript(s, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.d("WebViewJS", "Result from JavaScript: " + value);
            }
        });
    }

    /**
     * 将数据转换为JS调用参数（JSON字面量）
     */
    private static String toScriptArgument(String data) {
        // Parsing and then reserializing yields a JSON literal, so an object such as {"key":"a"}
        // is passed to the page as an object. If parsing throws, the text is instead serialized as
        // a quoted, escaped JSON string, and the page receives a string argument.
        try {
            return JSON.toJSONString(JSON.parse(data));
        } catch (Exception e) {
            return JSON.toJSONString(data);
        }
    }

    /**
     * 接收H5传递过来的数据
     *
     * @param data 指令
     */
    @JavascriptInterface
    public void sendDataToBluetoothDevice(String data) {
        // Null input is ignored. Otherwise data must be a JSON array whose elements are objects,
        // since each element is cast to JSONObject.
        if (data != null) {
            JSONArray strArray = JSON.parseArray(data);
            for (int i = 0; i < strArray.size(); i++) {
                final String json = strArray.get(i).toString();
                final JSONObject obj = (JSONObject) strArray.get(i);
                // Bridge calls arrive off the main thread, so each command is posted to the
                // WebView. Element i fires after (i + 1) * 100 ms; for example, three commands go
                // out at 100, 200 and 300 ms, which spaces the writes to the device.
                mWebView.postDelayed(new Runnable() {
                    public void run() {
                        // has_value is false when the value field is absent or an empty string,
                        // and true for any other value, including 0 or false.
                        if (obj.get("value") == null || Objects.equals(obj.get("value"), "")) {
                            sendData2DeviceByBLE(json, false);
                        } else {
                            sendData2DeviceByBLE(json, true);
                        }

                    }
                }, (i + 1) * 100L);

            }
        }
    }

    /**
     * 发送数据到蓝牙
     */
    private void sendData2DeviceByBLE(String data, boolean has_value) {
        // The connection is checked when the delayed send actually runs, not when the page called
        // the bridge.
        if (bleManager.getClassicBlueToothConnectStatus()) {
            // Matches on the whole serialized command text, so the key can appear in any field.
            if (data.contains("device_mac_get")) {
                JSONObject json_mac = new JSONObject();
                json_mac.put("key", "device_mac_return");
                json_mac.put("value", bleManager.current_device.getAddress());
                returnDataToBluetoothDevice(json_mac.toJSONString());
            } else if (data.contains("sender_unicode_get")) {
                String uuid = DataSaveUtil.getAppUUID(mContext);
                // An empty stored UUID means none exists yet. A random one is then generated and
                // saved, so later requests return the same value.
                if (uuid.equals("")) {
                    uuid = String.valueOf(UUID.randomUUID());
                    DataSaveUtil.setAppUUID(uuid, mContext);
                }
                JSONObject uidJSON = new JSONObject();
                uidJSON.put("key", "sender_unicode_return");
                uidJSON.put("value", uuid);
                returnDataToBluetoothDevice(uidJSON.toJSONString());
            } else {
                // Any other command is forwarded as UTF-8 bytes, with the has_value flag chosen in
                // sendDataToBluetoothDevice.
                bleManager.sendData(data.getBytes(StandardCharsets.UTF_8), has_value);
            }
        } else {
            startMainActivity();
        }

    }

    /**
     * 蓝牙断开时提示并跳转到设备配对页面
     */
    private void startMainActivity() {
        try {
            // Failures here, for example when no GATT connection exists, are ignored so the toast
            // and navigation still happen.
            bleManager.bluetoothGatt.disconnect();
        }catch (Exception ignored) {
            
        }
        Toast.makeText(mContext, "检测到当前蓝牙已断开，请重新连接设备", Toast.LENGTH_LONG).show();
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName(getPackageName(),
                "com.mimeren.speaker.assistant.pages.bbs.pair.DevicePairActivity");
        // With CLEAR_TOP, if the pairing activity is already in the task, the activities above it
        // are finished instead of stacking on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setComponent(componentName);
        startActivity(intent);
    }

    /**
     * 初始化WEBVIEW
     */
    private void initWebView() {
        // clearCache here and LOAD_NO_CACHE below make every load read the page fresh rather than
        // from cache.
        mWebView.clearCache(true);
        WebSettings webSettings = mWebView.getSettings();
        // 启用JS
        webSettings.setJavaScriptEnabled(true);
        // 设置编码
        webSettings.setDefaultTextEncodingName("UTF-8");
        // 允许访问文件
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        // 支持定位
        webSettings.setGeolocationEnabled(true);
        // 支持缩放
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setDefaultFontSize(12);
        // 设置缓存
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Exposes this activity to page scripts as window.Android, so the page calls
        // Android.sendDataToBluetoothDevice(...).
        mWebView.addJavascriptInterface(this, "Android");
    }


    /**
     * 设置webviewClient和ChromeClient
     * */
    private void webViewClientSetting() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the app's own pages get the Android bridge: any other address is not opened.
                if (!url.startsWith("file:///android_asset/")) {
                    return true;
                }
                // 在Web视图中加载URL
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    view.loadUrl(url);
                    return true;
                }
                return false;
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

        mWebView.setWebChromeClient(new WebChromeClient() {
            // 控制台输出结果
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                // Page console output goes to logcat under the WebView tag.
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
                // Clearing all callbacks and messages ends the 10-second check loop; without it,
                // the loop would keep opening the pairing screen after this activity is gone.
                timeHandler.removeCallbacksAndMessages(null);
                timeHandler = null;
                clockRunnable = null;
            }
        }catch (Exception ignored) {

        }
    }

    // 处理返回按钮操作，以便通过webView希望以在之前打开的网页中回退
    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's own history; the activity closes only when there
        // is no earlier page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
