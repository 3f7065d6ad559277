/*
 * Shows the bundled album web page in the web view inherited from WebBaseControlActivity, and
 * titles the screen with the photo album string.
 */
package com.mimeren.speaker.assistant.pages.bbs.web.album;

import android.os.Bundle;

import com.mimeren.speaker.assistant.R;
import com.mimeren.speaker.assistant.pages.bbs.web.base.WebBaseControlActivity;

public class AlbumWebControlPanelActivity extends WebBaseControlActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl();
        loadUI();
    }

    private void loadUI() {
        tv_title.setText(getString(R.string.photo_album));
    }

    private void loadUrl() {
        mWebView.loadUrl("file:///android_asset/album/album.html");
    }
}
