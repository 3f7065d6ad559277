/*
 * Robolectric tests of the control panels. The first test uses a speaker that Speaker pairs and
 * serves over GATT: the pub panel's first write on start must carry the stored app id and be
 * repeated unchanged by a second panel. The second test checks the font menu's row titles.
 */
package com.mimeren.speaker.assistant.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mimeren.speaker.assistant.R;
import com.mimeren.speaker.assistant.Speaker;
import com.mimeren.speaker.assistant.pages.font.FontControlPanelActivity;
import com.mimeren.speaker.assistant.pages.pub.control.ControlPanelActivity;
import com.mimeren.speaker.assistant.util.ble.BLEManager;
import com.mimeren.speaker.assistant.util.preference.DataSaveUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest extends Speaker {

    /** Opens the pub panel on a connected speaker and returns what it wrote after 500 ms. */
    private JSONObject sentOnStart(BLEManager manager) {
        // setup runs the full start. The subtitle must show the paired device's NAME in the
        // connected_devices format.
        Activity panel = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        assertEquals(panel.getString(R.string.connected_devices, NAME),
                ((TextView) panel.findViewById(R.id.tv_sub_title)).getText().toString());
        // Advances the paused main looper by 500 ms so that any write the panel posted within that
        // time has run. getLatestWrittenBytes then holds only the last write.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        byte[] written = shadowOf(manager.bluetoothGatt).getLatestWrittenBytes();
        return JSON.parseObject(new String(written, StandardCharsets.UTF_8));
    }

    @Test
    public void panelSendsTheSameAppIdOnEveryStart() {
        BLEManager manager = connect(pair(true));

        JSONObject first = sentOnStart(manager);
        assertEquals("sender_unicode_set", first.getString("key"));
        assertFalse(first.getString("value").isEmpty());
        assertEquals(DataSaveUtil.getAppUUID(RuntimeEnvironment.getApplication()), first.getString("value"));
        // A second panel on the same manager must send an equal JSON object, so the app id is kept
        // rather than made anew on each start.
        assertEquals(first, sentOnStart(manager));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void menuShowsItsFiveRows() {
        Activity panel = Robolectric.buildActivity(FontControlPanelActivity.class).setup().get();
        RecyclerView rows = panel.findViewById(R.id.rv_control_panel);
        // Compared as literal text in row order, so a change to the strings or to the row order
        // fails this test.
        String[] titles = {"基本控制", "歌词背景", "歌词字体", "电子相册", "时钟选择"};
        // getChildCount counts only attached row views, not the adapter's items.
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.tv_item_title);
            assertEquals(titles[i], title.getText().toString());
        }
    }
}
