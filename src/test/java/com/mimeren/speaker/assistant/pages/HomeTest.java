/*
 * Walks the navigation between the home page, the pairing pages, the mw and myt panels and the
 * notice page. Each target is checked through Speaker.started, which also asserts that the
 * manifest registers it. The speaker's link state comes from pair and connect. The main looper is
 * advanced by hand to reach timed checks.
 */
package com.mimeren.speaker.assistant.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mimeren.speaker.assistant.R;
import com.mimeren.speaker.assistant.Speaker;
import com.mimeren.speaker.assistant.pages.mw.device.DeviceTypeActivity;
import com.mimeren.speaker.assistant.pages.mw.notice.NoticeDescActivity;
import com.mimeren.speaker.assistant.util.ble.BLEManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Speaker {
    @Test
    public void launcherOpensEachTypesPairingPage() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher must be the mw package's DeviceTypeActivity.
        assertEquals(DeviceTypeActivity.class.getName(), launch.getComponent().getClassName());

        Activity home = Robolectric.buildActivity(DeviceTypeActivity.class, launch).setup().get();
        // Buttons and type names pair by index. For example, btn_type_myt must start PAGES + "myt"
        // + ".pair.DevicePairActivity".
        int[] buttons = {R.id.btn_type_pub, R.id.btn_type_bbs, R.id.btn_type_mw, R.id.btn_type_myt};
        String[] types = {"pub", "bbs", "mw", "myt"};
        for (int i = 0; i < types.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // started takes the next activity off Robolectric's queue, so each click is checked
            // and consumed before the next.
            assertEquals(PAGES + types[i] + ".pair.DevicePairActivity", started(home));
        }
    }

    @Test
    public void mwAndMytPairingPagesOpenTheirOwnPanel() {
        // Bonds the speaker with its classic link up before either pairing page is built.
        pair(true);
        for (Class<? extends Activity> pairPage : List.of(
                com.mimeren.speaker.assistant.pages.mw.pair.DevicePairActivity.class,
                com.mimeren.speaker.assistant.pages.myt.pair.DevicePairActivity.class)) {
            Activity page = Robolectric.buildActivity(pairPage).setup().get();
            page.findViewById(R.id.cl_device_item).performClick();
            // The expected panel is the page's class name with .pair.DevicePairActivity swapped
            // for .control.ControlPanelActivity. For example, pages.myt.pair.DevicePairActivity
            // gives pages.myt.control.ControlPanelActivity.
            assertEquals(pairPage.getName().replace(".pair.DevicePairActivity", ".control.ControlPanelActivity"), started(page));
        }
    }

    @Test
    public void mwNoticeRowOpensTheNotice() {
        Activity panel = Robolectric.buildActivity(com.mimeren.speaker.assistant.pages.mw.control.ControlPanelActivity.class).setup().get();
        String title = ((TextView) panel.findViewById(R.id.tv_notice_title)).getText().toString();
        // The row's title is notice_title filled with dev_name, the same text that
        // NoticeDescActivity sets as its title.
        assertEquals(panel.getString(R.string.notice_title, panel.getString(R.string.dev_name)), title);
        panel.findViewById(R.id.cl_device_notice).performClick();
        assertEquals(NoticeDescActivity.class.getName(), started(panel));

        // Built on its own rather than from the started intent, because NoticeDescActivity reads
        // no extras.
        Activity notice = Robolectric.buildActivity(NoticeDescActivity.class).setup().get();
        assertEquals(title, ((TextView) notice.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void mwAndMytPanelsGoHomeOnBackAndWhenTheLinkDrops() {
        connect(pair(true));
        for (Class<? extends Activity> panelClass : List.of(
                com.mimeren.speaker.assistant.pages.mw.control.ControlPanelActivity.class,
                com.mimeren.speaker.assistant.pages.myt.control.ControlPanelActivity.class)) {
            // Pairs again with the link up on each pass, since the previous pass ended with
            // pair(false).
            pair(true);
            Activity panel = Robolectric.buildActivity(panelClass).setup().get();
            // Back must start the home page, not just finish the panel.
            panel.onBackPressed();
            assertEquals(DeviceTypeActivity.class.getName(), started(panel));

            // For ten seconds with the link up, no activity may start: the panel stays while
            // connected.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertNull(shadowOf(panel).getNextStartedActivity());
            // Drops the classic link, which sets ConnectedAdapter.state to disconnected. Within
            // the next ten seconds the panel must go home.
            pair(false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(DeviceTypeActivity.class.getName(), started(panel));
        }
    }

    @Test
    public void mytShutdownButtonSendsShutdown() {
        BLEManager manager = connect(pair(true));
        Activity panel = Robolectric.buildActivity(com.mimeren.speaker.assistant.pages.myt.control.ControlPanelActivity.class).setup().get();
        // No looper time passes after the click, so the write must happen within the click itself.
        panel.findViewById(R.id.iv_shut_down).performClick();
        byte[] written = shadowOf(manager.bluetoothGatt).getLatestWrittenBytes();
        // Compared as parsed JSON objects, so key order and spacing do not matter.
        assertEquals(JSON.parseObject("{\"key\":\"device_power_manage\",\"value\":\"shutdown\"}"),
                JSON.parseObject(new String(written, StandardCharsets.UTF_8)));
    }
}
