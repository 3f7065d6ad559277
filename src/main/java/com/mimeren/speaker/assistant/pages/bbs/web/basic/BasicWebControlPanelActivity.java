/*
 * Shows the bundled basic control web page in the web view inherited from WebBaseControlActivity,
 * and titles the screen with the basic control string.
 */
package com.mimeren.speaker.assistant.pages.bbs.web.basic;

import android.os.Bundle;

import com.mimeren.speaker.assistant.R;
import com.mimeren.speaker.assistant.pages.bbs.web.base.WebBaseControlActivity;

public class BasicWebControlPanelActivity extends WebBaseControlActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl();
        loadUI();
    }

    private void loadUI() {
        tv_title.setText(getString(R.string.basic_control));
    }

    private void loadUrl() {
        mWebView.loadUrl("file:///android_asset/basic/basic.html");
    }
}
