/*
 * Sets up the app's Bluetooth helpers once, when the process starts, and closes the GATT link when
 * the app terminates. The setup registers a fixed app channel, creates the app's own scanner and
 * manager singletons from the application context, and configures the FastBle library.
 */
package com.mimeren.speaker.assistant.app;

import android.app.Application;
import android.content.Context;

import com.clj.fastble.BleManager;
import com.mimeren.speaker.assistant.util.ble.BLEManager;
import com.mimeren.speaker.assistant.util.ble.BLEScanner;
import com.mimeren.speaker.assistant.util.preference.DataSaveUtil;

public class DPAFeatureApplication extends Application {
    protected BLEManager bleManager;
    protected Context context;


    @Override
    public void onCreate() {
        super.onCreate();
        this.context = getApplicationContext();
        initBLEAssistant();
    }

    /**
     * Both singletons are created here from the application context, so later getInstance calls in
     * the activities reuse these instances.
     */
    private void initBLEAssistant() {
        DataSaveUtil.setAppChannel("mw", context);
        BLEScanner.getInstance(context);
        BLEManager.getInstance(context);
        BleManager.getInstance().init(this);
        // FastBle is configured to log, retry a failed connection once after 5000 ms, give up
        // connecting after 10000 ms, and time out each operation after 5000 ms.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000L)
                .setConnectOverTime(10000L)
                .setOperateTimeout(5000);
    }

    @Override
    public void onTerminate() {
        // Disconnect runs before close; any exception from either call is swallowed so shutdown
        // still reaches super.onTerminate.
        try {
            BLEManager.getInstance(context).bluetoothGatt.disconnect();
            BLEManager.getInstance(context).bluetoothGatt.close();
        }catch (Exception ee){}
        super.onTerminate();
    }


}
