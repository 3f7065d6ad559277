package com.clj.fastble;

import android.app.Application;

/**
 * Stand-in for the FastBle library, which no registry serves: only the members that the app calls
 * at start, keeping the settings it is given. It opens no connection itself; the app's own
 * BLEManager does the GATT work.
 */
public class BleManager {
    private static final BleManager instance = new BleManager();

    private Application context;
    private boolean enableLog;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime;
    private int operateTimeout;

    public static BleManager getInstance() {
        return instance;
    }

    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enableLog) {
        this.enableLog = enableLog;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int count) {
        operateTimeout = count;
        return this;
    }
}
