/*
 * Simple screen built on CommonBottomAndTopActivity: initalWidgets sets its layout, registers it
 * with ExitApplication and looks up the back image, which gets no click listener here.
 */
package com.zalrinex.easyfarmer.ui;

import android.widget.ImageView;

import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.R;

public class SuggestActivity extends CommonBottomAndTopActivity {
    private ImageView ivCollectionBack;

    @Override
    protected void initalWidgets() {
        setContentView(R.layout.activity_suggest);
        ExitApplication.getInstance().addActivity(this);
        initWidget();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initWidget() {
        ivCollectionBack = (ImageView) findViewById(R.id.collection_back);

    }
}
