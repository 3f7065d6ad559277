/*
 * Shows the bundled time web page in the web view inherited from WebBaseControlActivity, and
 * titles the screen with the time setting string.
 */
package com.mimeren.speaker.assistant.pages.bbs.web.time;

import android.os.Bundle;

import com.mimeren.speaker.assistant.R;
import com.mimeren.speaker.assistant.pages.bbs.web.base.WebBaseControlActivity;

public class TimeSettingWebControlPaneActivity extends WebBaseControlActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl();
        loadUI();
    }

    private void loadUI() {
        tv_title.setText(getString(R.string.time_setting));
    }

    private void loadUrl() {
        mWebView.loadUrl("file:///android_asset/time/time.html");
    }
}
