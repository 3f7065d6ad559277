/*
 * Shows a fixed notice page. Its title is the notice_title format filled in with dev_name, the
 * same text that HomeTest expects on the mw panel's notice row, and its back button leaves the
 * page.
 */
package com.mimeren.speaker.assistant.pages.mw.notice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mimeren.speaker.assistant.R;

/**
 * The notice that the mw control panel's notice row opens.
 */
public class NoticeDescActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_desc_page);
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.notice_title, getString(R.string.dev_name)));
        // The layout's back button goes through onBackPressed, so it acts exactly like the system
        // back key.
        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
