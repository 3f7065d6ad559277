/*
 * Exercises the app's WebView control pages under Robolectric through ShadowWebView. A page's
 * script reaches Java through the "Android" JavaScript interface by calling
 * sendDataToBluetoothDevice with a JSON array of key/value objects. The tests check what is
 * written to the GATT characteristic, read replies from the last myVueExposedMethod(...) script
 * the page evaluated, and check which page is started when the link is down. The helpers advance
 * the main looper's clock, because the pages space commands out in time and deliver replies on the
 * main looper.
 */
package com.mimeren.speaker.assistant.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mimeren.speaker.assistant.R;
import com.mimeren.speaker.assistant.Speaker;
import com.mimeren.speaker.assistant.pages.bbs.control.ControlPanelActivity;
import com.mimeren.speaker.assistant.pages.bbs.web.alarm.AlarmClockWebControlPaneActivity;
import com.mimeren.speaker.assistant.util.ble.BLEManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends Speaker {
    /**
     * Assigned only by the bridge test; written() reads its bluetoothGatt, so it must be set
     * before written() is called.
     */
    private BLEManager manager;

    private static ShadowWebView web(Activity page) {
        // Each page tested here gives its WebView the rv_control_panel id; the cast fails if a
        // page uses that id for another kind of view.
        return shadowOf((WebView) page.findViewById(R.id.rv_control_panel));
    }

    private static void wait(int millis) {
        // idleFor moves the paused main looper's clock forward and runs everything due by then,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Object written() {
        // Decodes the most recent GATT write as UTF-8 JSON; fastjson returns a JSON object as a
        // Map, which is why the tests compare against Map.of.
        return JSON.parse(new String(shadowOf(manager.bluetoothGatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
    }

    /** The argument of the last myVueExposedMethod(...) call that the page received. */
    private static Object answered(Activity page) {
        String script = web(page).getLastEvaluatedJavascript();
        assertNotNull(script);
        // For a script such as myVueExposedMethod({"key":"k"}) the prefix is cut off and the last
        // character, the closing parenthesis, is dropped, leaving the JSON argument {"key":"k"}.
        return JSON.parse(script.substring("myVueExposedMethod(".length(), script.length() - 1));
    }

    @Test
    public void eachTileOpensItsPage() throws Exception {
        Activity panel = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        // The two arrays are paired by index: the i-th tile must open a page that loads the i-th
        // asset.
        int[] tiles = {R.id.basic_div, R.id.theme_div, R.id.font_div, R.id.clock_div, R.id.album_div, R.id.time_div, R.id.alarm_clock_div};
        String[] assets = {"basic/basic.html", "bg/bg.html", "font/font.html", "clock/clock.html", "album/album.html", "time/time.html", "alarm_clock/alarm_clock.html"};
        for (int i = 0; i < tiles.length; i++) {
            TextView tile = panel.findViewById(tiles[i]);
            tile.performClick();
            // The click only queues an intent; started(panel) yields its class name, and the test
            // builds that activity itself, because Robolectric does not launch it.
            Activity page = Robolectric.buildActivity(Class.forName(started(panel)).asSubclass(Activity.class)).setup().get();

            assertEquals("file:///android_asset/" + assets[i], web(page).getLastLoadedUrl());
            // The page title must equal the text of the tile that opened it.
            assertEquals(tile.getText().toString(), ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
            // The page registers itself, not a separate object, as the Android interface.
            assertSame(page, web(page).getJavascriptInterface("Android"));
            // open throws if the asset is not packaged; try-with-resources closes the stream.
            try (InputStream asset = page.getAssets().open(assets[i])) {
                assertNotNull(asset);
            }
        }
    }

    @Test
    public void bridgeCarriesCommandsAndAnswers() {
        // connect(pair(true)) yields a manager with a live GATT whose service holds the notify
        // characteristic used below.
        manager = connect(pair(true));
        BluetoothGattCharacteristic notify = manager.bluetoothGatt.getService(SERVICE).getCharacteristic(NOTIFY);
        Activity page = Robolectric.buildActivity(AlarmClockWebControlPaneActivity.class).setup().get();
        AlarmClockWebControlPaneActivity bridge = (AlarmClockWebControlPaneActivity) page;

        // Two commands in one array are written one at a time: the first is on the characteristic
        // after 100 ms, and the second only after another 100 ms.
        bridge.sendDataToBluetoothDevice("[{\"key\":\"alarm_clock_set\",\"value\":\"07:00\"},{\"key\":\"volume_set\",\"value\":\"50\"}]");
        wait(100);
        assertEquals(Map.of("key", "alarm_clock_set", "value", "07:00"), written());
        wait(100);
        assertEquals(Map.of("key", "volume_set", "value", "50"), written());

        // device_mac_get is answered locally: the page replies with device_mac_return and the
        // address, and nothing new is written, so the last write is still volume_set 50.
        bridge.sendDataToBluetoothDevice("[{\"key\":\"device_mac_get\"}]");
        wait(100);
        assertEquals(Map.of("key", "device_mac_return", "value", ADDRESS), answered(page));
        assertEquals(Map.of("key", "volume_set", "value", "50"), written());

        notify.setValue("{\"key\":\"alarm_clock_return\",\"value\":\"ok\"}");
        // A notification fed through the app's own GATT callback reaches the script as the
        // speaker's JSON, unchanged.
        shadowOf(manager.bluetoothGatt).getGattCallback().onCharacteristicChanged(manager.bluetoothGatt, notify);
        wait(100);
        assertEquals(Map.of("key", "alarm_clock_return", "value", "ok"), answered(page));

        // With history available, back navigates inside the WebView instead of closing the page.
        web(page).setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, web(page).getGoBackInvocations());

        // Once the link is down, a command starts the bbs pairing page and is not written, so the
        // last write stays at volume 50.
        pair(false);
        bridge.sendDataToBluetoothDevice("[{\"key\":\"volume_set\",\"value\":\"60\"}]");
        wait(100);
        assertEquals(PAGES + "bbs.pair.DevicePairActivity", started(page));
        assertEquals(Map.of("key", "volume_set", "value", "50"), written());
    }

    @Test
    public void webPagesOpenOnlyTheAppsOwnPages() {
        // Three base pages and the bbs alarm page are held to the same URL policy.
        String[] pages = {"pub.web.base.WebBaseControlActivity", "mw.web.base.WebBaseControlActivity",
                "myt.web.base.WebBaseControlActivity", "bbs.web.alarm.AlarmClockWebControlPaneActivity"};
        for (String name : pages) {
            Activity page = Robolectric.buildActivity(classOf(name)).setup().get();
            WebView view = page.findViewById(R.id.rv_control_panel);
            WebViewClient client = shadowOf(view).getWebViewClient();
            // true means the outside URL is blocked; false lets the bundled asset load in the
            // WebView.
            assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/page.html"));
            assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/time/time.html"));
        }
    }

    @Test
    public void baseWebPagesLeaveForTheirOwnPageWhenTheLinkIsDown() {
        // Each row pairs a base page with the page it must start when the link drops; the mw and
        // myt pages both fall back to the mw device type page.
        String[][] routes = {
                {"pub.web.base.WebBaseControlActivity", "pub.pair.DevicePairActivity"},
                {"mw.web.base.WebBaseControlActivity", "mw.device.DeviceTypeActivity"},
                {"myt.web.base.WebBaseControlActivity", "mw.device.DeviceTypeActivity"}};
        for (String[] route : routes) {
            connect(pair(true));
            Activity page = Robolectric.buildActivity(classOf(route[0])).setup().get();
            // Connected at setup, the page must not leave at once; it leaves only when a send
            // finds the link down.
            assertNull(shadowOf(page).getNextStartedActivity());
            pair(false);
            // The call goes through reflection because the page classes are handled only as
            // Activity here.
            invokeSend(page);
            wait(100);
            assertEquals(PAGES + route[1], started(page));
        }
    }

    @Test
    public void mytWebPageChecksTheLinkOnResumeAndOnDisconnect() {
        // The speaker starts disconnected, so the myt page leaves for the device type page as soon
        // as setup completes.
        BluetoothDevice speaker = pair(false);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf("myt.web.base.WebBaseControlActivity")).setup();
        assertEquals(PAGES + "mw.device.DeviceTypeActivity", started(controller.get()));
        controller.pause().stop().destroy();

        connect(pair(true));
        controller = Robolectric.buildActivity(classOf("myt.web.base.WebBaseControlActivity")).setup();
        controller.pause().stop().start().resume();
        Activity page = controller.get();
        // Linked and resumed again after a stop, the page must start nothing.
        assertNull(shadowOf(page).getNextStartedActivity());
        page.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGES + "mw.device.DeviceTypeActivity", started(page));
        // The disconnect started the device type page exactly once; a second started intent here
        // would mean it was handled twice.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    private static Class<? extends Activity> classOf(String name) {
        try {
            // Names are relative to PAGES; a wrong name fails the test as an AssertionError
            // instead of a checked exception.
            return Class.forName(PAGES + name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the page's sendDataToBluetoothDevice as the page's script does, through the bridge. */
    private static void invokeSend(Activity page) {
        try {
            page.getClass().getMethod("sendDataToBluetoothDevice", String.class)
                    .invoke(page, "[{\"key\":\"volume_set\",\"value\":\"60\"}]");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
