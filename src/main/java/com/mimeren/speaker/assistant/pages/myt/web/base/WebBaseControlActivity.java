/*
 * Hosts a web page that drives the connected speaker and relays messages both ways. Page script
 * calls Android.sendDataToBluetoothDevice with a JSON array of actions, each handled 100 ms after
 * the previous one. Two request keys are answered locally by calling the page's
 * myVueExposedMethod, and the rest go to BLEManager.sendData. Device replies arrive as
 * BLEDeviceBackEvent through EventBus and are passed to the same page method. The connection is
 * checked on every onResume, every 10 seconds by the ClockRunnable/timeHandler loop, and on ACL
 * disconnect broadcasts; any loss goes through StartMain, which disconnects GATT and opens the
 * device type screen.
 */
package com.mimeren.speaker.assistant.pages.myt.web.base;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.mimeren.speaker.assistant.util.ble.BLEClassicReceiverCallBack;
import com.mimeren.speaker.assistant.util.ble.BLEManager;
import com.mimeren.speaker.assistant.util.ble.BluetoothReceiver;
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

    private Handler timeHandler;
    private ClockRunnable clockRunnable;

    /**
     * Looked up in initLayout; nothing in this class sets its text.
     */
    protected TextView tv_title;

    //蓝牙经典监控接收器
    protected BluetoothReceiver bluetoothReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any view exists and unregistered in onDestroy; while registered, each
        // BLEDeviceBackEvent reaches getBLEDeviceBackEvent.
        EventBus.getDefault().register(this);
        this.bleManager = BLEManager.getInstance(getApplicationContext());

        setContentView(R.layout.activity_myt_device_control_web_container);
        initLayout();
        // mWebView must be assigned before initWebView and webViewClientSetting, which both
        // configure it.
        mWebView = findViewById(R.id.rv_control_panel);
        initWebView();
        webViewClientSetting();

        this.mContext =this;

        initTimerTask();
    }

    private void initTimerTask() {
        try{
            clockRunnable = new ClockRunnable();
            timeHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try{
                        if (msg.what == 1) {
                            // Rescheduling first keeps the 10-second loop running even when the
                            // status check below throws.
                            timeHandler.postDelayed(clockRunnable, 10000);
                            //每10秒检测一次蓝牙连接状态
                            boolean status = bleManager.getClassicBlueToothConnectStatus();
                            if (!status) {
                                StartMain();
                            }
                        }
                    }catch(Exception e){}
                    return true;
                }
            });
            timeHandler.postDelayed(clockRunnable, 10000);
        }catch(Exception e){}
    }


    private void initLayout() {
        ImageButton ib_back = findViewById(R.id.ib_back);
        tv_title = findViewById(R.id.tv_title);

        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * 接收设备返回的数据并转发给网页
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void getBLEDeviceBackEvent(BLEDeviceBackEvent event) {
        // POSTING delivers the event on the thread that posted it, which need not be the UI
        // thread. Posting to mWebView moves evaluateJavascript onto the WebView's thread, 100 ms
        // later.
        try {
            final String json = event.param;
            mWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String javascriptCode = "myVueExposedMethod(" + toJsonArgument(json) + ")";

                    // 调用evaluateJavascript()方法执行JavaScript代码
                    mWebView.evaluateJavascript(javascriptCode, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // 处理返回值
                            Log.d("WebViewJS", "Result from JavaScript: " + value);
                        }
                    });
                }
            }, 100);

        } catch (Exception e) {

        }
    }

    /**
     * JSON.toJSONString on a String yields a quoted, escaped JavaScript string, and JSON.parse in
     * the page turns it back into an object. For example, {"key":"a"} becomes
     * JSON.parse("{\"key\":\"a\"}"). Text that is not valid JSON makes JSON.parse throw inside the
     * page.
     */
    private static String toJsonArgument(String json) {
        return "JSON.parse(" + JSON.toJSONString(json) + ")";
    }

    /**
     * Despite its name, this delivers data to the page, not to the device. It calls
     * evaluateJavascript directly, so callers must already be on the WebView's thread, as the
     * runnables queued by sendDataToBluetoothDevice are.
     */
    protected void returnDataToBluetoothDevice(String json) {
        String javascriptCode = "myVueExposedMethod(" + toJsonArgument(json) + ")";
        // 调用evaluateJavascript()方法执行JavaScript代码
        mWebView.evaluateJavascript(javascriptCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // 处理返回值
                Log.d("WebViewJS", "Result from JavaScript: " + value);
            }
        });

    }

    /**
     * Called from page script on a WebView background thread, so each action is posted back to
     * mWebView. Action i runs after (i+1)*100 ms, so three actions run at 100, 200 and 300 ms in
     * array order. Each element must be a JSON object, because it is cast to JSONObject.
     */
    @JavascriptInterface
    public void sendDataToBluetoothDevice(String data) {
        if (data != null) {
            JSONArray actions = JSON.parseArray(data);
            for (int i = 0; i < actions.size(); i++) {
                final String json = actions.get(i).toString();
                JSONObject obj = (JSONObject)actions.get(i);

                mWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A value that is neither null nor "" asks sendData to wait for a notify:
                        // {"key":"k","value":"1"} passes true, while {"key":"k","value":""} passes
                        // false.
                        if (obj.get("value") != null && !Objects.equals(obj.get("value"), "")) {
                            sendData2DeviceByBLE(json, true);
                        } else {
                            sendData2DeviceByBLE(json, false);
                        }
                    }
                }, (i + 1) * 100);
            }
        }
    }

    private void sendData2DeviceByBLE(String json, boolean isWaitNotify) {
        // When the connection is gone, the action is dropped and StartMain runs instead.
        boolean isBleConnected = this.bleManager.getClassicBlueToothConnectStatus();
        if (isBleConnected) {
            // The match is a substring test on the whole JSON text, so the word may appear
            // anywhere, even inside a value. device_mac_get is tested first and wins if both words
            // appear.
            if (json.contains("device_mac_get")) {
                //return device mac address
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("key","device_mac_return");
                // Reads the address from bleManager.current_device; the page receives
                // {"key":"device_mac_return","value":<address>}.
                jsonObj.put("value", bleManager.current_device.getAddress());
                returnDataToBluetoothDevice(jsonObj.toJSONString());
            } else if (json.contains("sender_unicode_get")) {
                //get local uuid
                String appUUID = DataSaveUtil.getAppUUID(mContext);
                if (appUUID.equals("")) {
                    //生成随机UUID并保存
                    appUUID = String.valueOf(UUID.randomUUID());
                    DataSaveUtil.setAppUUID(appUUID, mContext);
                }
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("key","sender_unicode_return");
                jsonObj.put("value", appUUID);
                returnDataToBluetoothDevice(jsonObj.toJSONString());
            } else {
                //send message
                this.bleManager.sendData(json.getBytes(StandardCharsets.UTF_8), isWaitNotify);
            }
        } else {
            StartMain();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //判断是否已连接了蓝牙，如果没有连接，则直接跳转到【连接管理】页面
        testBLEStatus();
    }


    private void testBLEStatus() {
        //需要跳转到【连接设备管理】
        try {
            boolean isBleConnected = this.bleManager.getClassicBlueToothConnectStatus();
            // Runs on every return to the foreground, so a connection lost while another screen
            // was on top is caught before the page is used again.
            if (!isBleConnected) {
                StartMain();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void StartMain() {
        try{
            // Kept in its own try, so a missing or failing GATT disconnect does not stop the
            // navigation below.
            this.bleManager.bluetoothGatt.disconnect();
        }catch (Exception e){}
        //跳转到【连接管理】页面
        try {
            Toast.makeText(mContext, "检测到当前蓝牙已断开，请重新连接设备", Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            // The target is named by a string, so moving that class fails only at run time.
            ComponentName componentName = new ComponentName(getPackageName(), "com.mimeren.speaker.assistant.pages.mw.device.DeviceTypeActivity");
            // CLEAR_TOP finishes the activities above the device type screen if it is already in
            // the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setComponent(componentName);
            startActivity(intent);
        } catch (Exception e) {

        }
    }


    private void initWebView() {
        // The cache is cleared here and LOAD_NO_CACHE is set below, so every load fetches the page
        // anew.
        mWebView.clearCache(true);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true
        webSettings.setAllowFileAccess(true);    // 是否可访问本地文件，默认值 true
        webSettings.setGeolocationEnabled(true);     //是否使用定位
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);

        //加上添加缩放的功能
        webSettings.setDisplayZoomControls(true);
        webSettings.setDefaultFontSize(12);  //以像素为单位设置默认字体大小。默认值为16像素
/**
 * 使用DOM storage API。默认值为false。
 */
        webSettings.setDomStorageEnabled(true);

        //告诉WebView 一定要从网络加载
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Exposes this activity to page script as window.Android; only methods marked
        // @JavascriptInterface, such as sendDataToBluetoothDevice, can be called through it.
        mWebView.addJavascriptInterface(this, "Android");

        //设置背景色透明
        mWebView.setBackgroundColor(Color.TRANSPARENT);
    }

    private void webViewClientSetting() {
        WebViewClient mWebViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the app's own pages get the Android bridge: any other address is not opened.
                if (!url.startsWith("file:///android_asset/")) {
                    return true;
                }
                // Below Android O, the URL is loaded explicitly and true is returned; from O on,
                // returning false lets the WebView load it itself. Both paths only reach asset
                // URLs because of the check above.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    view.loadUrl(url);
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

            //页面加载结束
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        };
        mWebView.setWebViewClient(mWebViewClient);

        //window或Javascript alert等等信息等等
        WebChromeClient mWebChromeClient = new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.d("WebView", "message: " + message + ", line: " + lineNumber + ", source: " + sourceID);
            }
        };
        mWebView.setWebChromeClient(mWebChromeClient);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            //移除蓝牙配对监听
            unregisterReceiver(bluetoothReceiver);
            EventBus.getDefault().unregister(this);

            if (this.timeHandler != null) {
                this.timeHandler.removeCallbacksAndMessages(null);
                this.timeHandler = null;
                this.clockRunnable = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page's own history; only when no history is left does the default
        // behaviour finish this activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on the first start only; onDestroy unregisters it.
        if (bluetoothReceiver == null) {
            onBLEClassicReg();
        }
    }

    //注册蓝牙经典监听
    private void onBLEClassicReg() {
        bluetoothReceiver = new BluetoothReceiver();
        bluetoothReceiver.setCallBack(new BLEClassicReceiverCallBack() {
            @Override
            public void onCallBack(String action, BluetoothDevice device) {
                // ACL_CONNECTED also passes the filter but is ignored here. A disconnect triggers
                // StartMain when no current device is known or its address matches, so disconnects
                // of other devices are ignored.
                if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    if (bleManager.current_device == null || bleManager.current_device.getAddress().equals(device.getAddress())) {
                        StartMain();
                    }
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothReceiver, filter);
    }

    //蓝牙连接状态检测定时器类
    class ClockRunnable implements Runnable {
        @Override
        public void run() {
            // timeHandler was created on the main thread without an explicit Looper, so this
            // message and the status check it triggers run there.
            timeHandler.obtainMessage(1).sendToTarget();
        }
    }
}
