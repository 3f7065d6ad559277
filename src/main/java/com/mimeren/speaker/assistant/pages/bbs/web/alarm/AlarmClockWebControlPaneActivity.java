/*
 * Shows the alarm clock page: the inherited WebView loads a bundled HTML asset and the title bar
 * shows the alarm page string.
 */
package com.mimeren.speaker.assistant.pages.bbs.web.alarm;

import android.os.Bundle;

import com.mimeren.speaker.assistant.R;
import com.mimeren.speaker.assistant.pages.bbs.web.base.WebBaseControlActivity;

public class AlarmClockWebControlPaneActivity extends WebBaseControlActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which has already created mWebView and tv_title.
        loadUrl();
        loadUI();
    }
    private void loadUI() {
        tv_title.setText(getString(R.string.time_page_title));
    }
    private void loadUrl() {
        mWebView.loadUrl("file:///android_asset/alarm_clock/alarm_clock.html");
    }
    protected void onDestroy() {
        super.onDestroy();
    }


}
