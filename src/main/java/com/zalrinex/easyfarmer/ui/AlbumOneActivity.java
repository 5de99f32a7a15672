/*
 * Single-pick variant for an avatar. It reuses the parent's image loading and grid, hides the
 * counter and OK button, and overrides the tap to return the tapped path at once as a one-element
 * "dataList", so preselected paths and MAX_COUNT don't affect the result.
 */
package com.zalrinex.easyfarmer.ui;

import android.os.Bundle;
import android.view.View;

import com.zalrinex.easyfarmer.R;

import java.util.ArrayList;

/**
 * 相册：只选一张图片(头像)，点击图片即返回
 */
public class AlbumOneActivity extends AlbumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 单选不需要计数和完成按钮
        findViewById(R.id.tv_album_count).setVisibility(View.GONE);
        findViewById(R.id.btn_album_ok).setVisibility(View.GONE);
    }

    @Override
    protected void onPictureClick(String path) {
        ArrayList<String> dataList = new ArrayList<String>();
        dataList.add(path);
        returnDataList(dataList);
    }
}
