/*
 * Shows the bundled clock web page in the web view inherited from WebBaseControlActivity, and
 * titles the screen with the clock selection string.
 */
package com.mimeren.speaker.assistant.pages.bbs.web.clock;

import android.os.Bundle;

import com.mimeren.speaker.assistant.R;
import com.mimeren.speaker.assistant.pages.bbs.web.base.WebBaseControlActivity;

public class ClockWebControlPanelActivity extends WebBaseControlActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl();
        loadUI();
    }

    private void loadUI() {
        tv_title.setText(getString(R.string.clock_selection));
    }

    private void loadUrl() {
        mWebView.loadUrl("file:///android_asset/clock/clock.html");
    }
}
