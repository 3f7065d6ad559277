/*
 * Shows the bundled font web page in the web view inherited from WebBaseControlActivity, and
 * titles the screen with the lyric font string.
 */
package com.mimeren.speaker.assistant.pages.bbs.web.font;

import android.os.Bundle;

import com.mimeren.speaker.assistant.R;
import com.mimeren.speaker.assistant.pages.bbs.web.base.WebBaseControlActivity;

public class FontWebControlPanelActivity extends WebBaseControlActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl();
        loadUI();
    }

    private void loadUI() {
        tv_title.setText(getString(R.string.lyric_font));
    }

    private void loadUrl() {
        mWebView.loadUrl("file:///android_asset/font/font.html");
    }
}
