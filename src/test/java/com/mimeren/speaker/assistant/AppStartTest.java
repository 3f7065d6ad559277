/*
 * Robolectric tests of app start-up. The Speaker base class resets the BLE singletons and reruns
 * the Application's onCreate before each test. The first test checks what start-up sets up, and
 * the second checks the saved data's defaults and a write-then-read round trip.
 */
package com.mimeren.speaker.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.mimeren.speaker.assistant.app.DPAFeatureApplication;
import com.mimeren.speaker.assistant.util.ble.BLEManager;
import com.mimeren.speaker.assistant.util.ble.BLEScanner;
import com.mimeren.speaker.assistant.util.preference.DataSaveUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends Speaker {

    @Test
    public void startStoresTheMwChannelAndLooksForItsService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DPAFeatureApplication);
        // Right after start-up the channel reads as mw, but the second test gets pub once the
        // preferences file has been cleared.
        assertEquals("mw", DataSaveUtil.getAppChannel(app));
        assertNotNull(BLEScanner.uniqueInstance);
        BLEManager manager = BLEManager.uniqueInstance;
        // The manager's uuid field must equal the SERVICE uuid that Speaker.serve offers.
        assertEquals(SERVICE, manager.readField(manager, "uuid"));
    }

    @Test
    public void savedDataHasItsDefaults() {
        Application app = RuntimeEnvironment.getApplication();
        // commit clears synchronously, so the reads below see an empty file. The file name is the
        // package, the same one SharedPreferencesUtil opens.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals("pub", DataSaveUtil.getAppChannel(app));
        // An app UUID that was never set reads as an empty string.
        assertEquals("", DataSaveUtil.getAppUUID(app));
        DataSaveUtil.setAppUUID("id-1", app);
        assertEquals("id-1", DataSaveUtil.getAppUUID(app));
    }
}
