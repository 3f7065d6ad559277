/*
 * Drives the public pairing page under Robolectric: each test sets the speaker's link state
 * through the inherited pair helper, builds the activity, then checks which of two panels (device
 * item or scan panel) is visible, which toasts appear and which activity a tap starts. Link
 * changes reach the page as ACL broadcasts or EventBus scan events, and the main looper must be
 * idled after sending them so queued handlers run before the assertions. The lifecycle test also
 * checks that a page which is stopped and resumed reacts to a broadcast only once, and that on
 * destroy it leaves EventBus and drops its receiver. The last test follows the runtime permission
 * request made in onCreate through to the toast shown for the answer.
 */
package com.mimeren.speaker.assistant.pages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PairPageTest extends Speaker {

    @Test
    public void connectedSpeakerIsShownAndTapOpensItsPanel() {
        // The link state must be set before setup, because the assertions below read what the page
        // shows right after create and resume.
        pair(true);
        Activity page = Robolectric.buildActivity(DevicePairActivity.class).setup().get();
        assertEquals(NAME, ((TextView) page.findViewById(R.id.tv_item_title)).getText().toString());
        assertEquals(ADDRESS, ((TextView) page.findViewById(R.id.tv_sub_title)).getText().toString());
        // With a speaker present the scan panel is hidden; the next test checks the opposite case.
        assertEquals(View.GONE, page.findViewById(R.id.cl_device_scan).getVisibility());

        page.findViewById(R.id.cl_device_item).performClick();
        // getNextStartedActivity pops the intent that the click queued; if the tap started nothing
        // it returns null and the chained call throws.
        assertEquals("com.mimeren.speaker.assistant.pages.pub.control.ControlPanelActivity",
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutSpeakerTheScanPanelShows() {
        Activity page = Robolectric.buildActivity(DevicePairActivity.class).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.cl_device_scan).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.cl_device_item).getVisibility());
        // Besides showing the scan panel, the page toasts the not-connected prompt; the expected
        // text is read from the page's own resources rather than written as a literal.
        assertEquals(page.getString(R.string.not_connected_prompt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkBroadcastsUpdateThePage() {
        BluetoothDevice speaker = pair(true);
        Activity page = Robolectric.buildActivity(DevicePairActivity.class).setup().get();
        // pair(false) comes first so the link state already agrees with the broadcast when the
        // page handles it.
        pair(false);
        page.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        // sendBroadcast only queues delivery on the main looper; idling runs the receiver before
        // the visibility check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.cl_device_scan).getVisibility());

        pair(true);
        page.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        // The connect case advances the clock by two seconds instead of plain idling, so delayed
        // work posted on the main looper within that window also runs before the item panel is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, page.findViewById(R.id.cl_device_item).getVisibility());
    }

    @Test
    public void restartedPagesHandleEachBroadcastOnceAndLetGoWhenClosed() {
        // One intent is reused for both page classes; only its device extra is replaced on each
        // round.
        Intent disconnected = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The bbs DevicePairActivity is written out in full because the import covers only the pub
        // one.
        for (Class<? extends Activity> type : List.of(DevicePairActivity.class,
                com.mimeren.speaker.assistant.pages.bbs.pair.DevicePairActivity.class)) {
            disconnected.putExtra(BluetoothDevice.EXTRA_DEVICE, pair(true));
            ActivityController<? extends Activity> page = Robolectric.buildActivity(type).setup();
            // A full pause, stop, start, resume cycle is where a page would pick up a second
            // registration if start or resume registered again without unregistering.
            page.pause().stop().start().resume();
            // The count is taken here because earlier rounds have already shown toasts; only the
            // increase is asserted.
            int shown = ShadowToast.shownToastCount();
            pair(false);
            page.get().sendBroadcast(disconnected);
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one new toast shows the disconnect was handled once; two registered
            // receivers would add two.
            assertEquals(shown + 1, ShadowToast.shownToastCount());

            page.pause().stop().destroy();
            // After destroy the page must be off the default EventBus, and the application must
            // hold no receiver for ACL_DISCONNECTED.
            assertFalse(EventBus.getDefault().isRegistered(page.get()));
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(disconnected));
        }
    }

    @Test
    public void scanEventUpdatesThePage() {
        Activity page = Robolectric.buildActivity(DevicePairActivity.class).setup().get();
        // device is a public field set directly; the page receives the event through the default
        // EventBus.
        BLEDeviceScanEvent found = new BLEDeviceScanEvent();
        found.device = pair(true);
        EventBus.getDefault().post(found);
        // Idling lets any main-thread delivery of the event finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.cl_device_item).getVisibility());
        assertEquals(NAME, ((TextView) page.findViewById(R.id.tv_item_title)).getText().toString());
    }

    @Test
    public void permissionOutcomeWaitsForTheAnswer() {
        // Order matters: assertArrayEquals compares position by position, and the result arrays
        // below are matched to these names by index.
        String[] manifest = {android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.ACCESS_FINE_LOCATION};
        int granted = PackageManager.PERMISSION_GRANTED;
        // Only create runs, so the request checked here is the one made in onCreate, before start
        // or resume.
        DevicePairActivity page = Robolectric.buildActivity(DevicePairActivity.class).create().get();
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertArrayEquals(manifest, request.requestedPermissions);
        // No toast yet: the outcome is reported only once the answer arrives.
        assertEquals(0, ShadowToast.shownToastCount());

        // The third entry, BLUETOOTH_CONNECT, is denied, so the toast must name that permission.
        page.onRequestPermissionsResult(request.requestCode, manifest,
                new int[]{granted, granted, PackageManager.PERMISSION_DENIED, granted, granted});
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Permission android.permission.BLUETOOTH_CONNECT has been denied", ShadowToast.getTextOfLatestToast());

        // A fresh page answered with all five granted, reusing the earlier request code, shows the
        // second toast.
        page = Robolectric.buildActivity(DevicePairActivity.class).create().get();
        page.onRequestPermissionsResult(request.requestCode, manifest, new int[]{granted, granted, granted, granted, granted});
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("All permissions have been granted", ShadowToast.getTextOfLatestToast());

        // With the permissions already granted to the application, creating a page shows the
        // all-granted toast straight away, with no onRequestPermissionsResult call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(manifest);
        Robolectric.buildActivity(DevicePairActivity.class).create();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("All permissions have been granted", ShadowToast.getTextOfLatestToast());
    }
}
