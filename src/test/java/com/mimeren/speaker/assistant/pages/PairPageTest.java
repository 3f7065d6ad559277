package com.mimeren.speaker.assistant.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mimeren.speaker.assistant.R;
import com.mimeren.speaker.assistant.Speaker;
import com.mimeren.speaker.assistant.pages.pub.pair.DevicePairActivity;
import com.mimeren.speaker.assistant.util.ble.event.BLEDeviceScanEvent;

import org.greenrobot.eventbus.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PairPageTest extends Speaker {

    @Test
    public void connectedSpeakerIsShownAndTapOpensItsPanel() {
        pair(true);
        Activity page = Robolectric.buildActivity(DevicePairActivity.class).setup().get();
        assertEquals(NAME, ((TextView) page.findViewById(R.id.tv_item_title)).getText().toString());
        assertEquals(ADDRESS, ((TextView) page.findViewById(R.id.tv_sub_title)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.cl_device_scan).getVisibility());

        page.findViewById(R.id.cl_device_item).performClick();
        assertEquals("com.mimeren.speaker.assistant.pages.pub.control.ControlPanelActivity",
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutSpeakerTheScanPanelShows() {
        Activity page = Robolectric.buildActivity(DevicePairActivity.class).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.cl_device_scan).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.cl_device_item).getVisibility());
        assertEquals(page.getString(R.string.not_connected_prompt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkBroadcastsUpdateThePage() {
        BluetoothDevice speaker = pair(true);
        Activity page = Robolectric.buildActivity(DevicePairActivity.class).setup().get();
        pair(false);
        page.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.cl_device_scan).getVisibility());

        pair(true);
        page.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, page.findViewById(R.id.cl_device_item).getVisibility());
    }

    @Test
    public void scanEventUpdatesThePage() {
        Activity page = Robolectric.buildActivity(DevicePairActivity.class).setup().get();
        BLEDeviceScanEvent found = new BLEDeviceScanEvent();
        found.device = pair(true);
        EventBus.getDefault().post(found);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.cl_device_item).getVisibility());
        assertEquals(NAME, ((TextView) page.findViewById(R.id.tv_item_title)).getText().toString());
    }

    @Test
    public void permissionOutcomeIsToasted() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(DevicePairActivity.class).create();
        assertTrue(ShadowToast.showedToast("Permission android.permission.BLUETOOTH_CONNECT has been denied"));
        assertFalse(ShadowToast.showedToast("All permissions have been granted"));

        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(DevicePairActivity.class).create();
        assertEquals("All permissions have been granted", ShadowToast.getTextOfLatestToast());
    }
}
