/*
 * Lets the user pick several images from the device. onCreate seeds selectedList from the caller's
 * "dataList" extra and fills imageList from the media store, newest first, or else by walking
 * external storage. The grid adapter draws each path with a checkbox that reflects selectedList. A
 * tap goes through onPictureClick, which toggles a path within MAX_COUNT. The OK button returns
 * selectedList through returnDataList as "dataList" with RESULT_OK, while back finishes without
 * setting a result. Both methods are protected so a subclass can change what a tap does.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 相册：从手机存储中多选图片，结果以"dataList"返回(包含进入时传入的图片)
 */
public class AlbumActivity extends Activity {
    /** 各发布页面(Constant.WHAT_ATY)最多5张图片 */
    private static final int MAX_COUNT = 5;

    private TextView tvCount;
    /** 手机中的图片路径 */
    private ArrayList<String> imageList;
    /** 已选的图片路径 */
    private ArrayList<String> selectedList;
    private AlbumAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        ExitApplication.getInstance().addActivity(this);

        selectedList = new ArrayList<String>();
        Bundle bundle = getIntent().getExtras();
        // Paths passed in are kept even if they are not in imageList, and they count toward
        // MAX_COUNT. If three are passed in, only two more can be picked.
        if (bundle != null && bundle.getStringArrayList("dataList") != null) {
            selectedList.addAll(bundle.getStringArrayList("dataList"));
        }
        imageList = getImagePaths();
        initWidget();
    }

    private void initWidget() {
        tvCount = (TextView) findViewById(R.id.tv_album_count);
        GridView gvAlbum = (GridView) findViewById(R.id.gv_album);
        adapter = new AlbumAdapter();
        gvAlbum.setAdapter(adapter);
        gvAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid has no header, so the position indexes imageList directly.
                onPictureClick(imageList.get(position));
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_album_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnDataList(selectedList);
            }
        });
        showCount();
    }

    /** 点击图片：选中或取消 */
    protected void onPictureClick(String path) {
        // Deselecting is checked first, so an image can be removed even at the limit. A blocked
        // sixth pick shows a toast and returns before the counter or grid is redrawn.
        if (selectedList.contains(path)) {
            selectedList.remove(path);
        } else if (selectedList.size() >= MAX_COUNT) {
            ToastUtil.showToast(this, "最多只能选择" + MAX_COUNT + "张图片");
            return;
        } else {
            selectedList.add(path);
        }
        showCount();
        adapter.notifyDataSetChanged();
    }

    /** 返回所选图片 */
    protected void returnDataList(ArrayList<String> dataList) {
        Intent intent = new Intent();
        intent.putExtra("dataList", dataList);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showCount() {
        tvCount.setText(selectedList.size() + "/" + MAX_COUNT);
    }

    /** 查询手机中的图片，媒体库查不到时遍历外部存储 */
    private ArrayList<String> getImagePaths() {
        ArrayList<String> paths = new ArrayList<String>();
        // Reads only the file path column, newest modified first. Rows with a null path or a file
        // that no longer exists are skipped.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).exists()) {
                    paths.add(path);
                }
            }
            cursor.close();
        }
        // The storage walk runs only when the media store gave no usable path, either because the
        // cursor was null or because every file was missing.
        if (paths.size() == 0) {
            findImageFiles(Environment.getExternalStorageDirectory(), paths);
        }
        return paths;
    }

    private void findImageFiles(File dir, ArrayList<String> paths) {
        // listFiles returns null for a directory that cannot be read, so that branch is skipped.
        // Names starting with "." are skipped, including hidden directories, which are not
        // searched. Lower-casing the name makes the extension test case-insensitive, so "IMG.JPG"
        // matches.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                findImageFiles(file, paths);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    private class AlbumAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public Object getItem(int position) {
            return imageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(AlbumActivity.this).inflate(R.layout.item_album_image, parent, false);
            }
            String path = imageList.get(position);
            ImageLoader.getInstance().displayImage("file://" + path, (ImageView) convertView.findViewById(R.id.iv_album_image));
            ((CheckBox) convertView.findViewById(R.id.cb_album_select)).setChecked(selectedList.contains(path));
            return convertView;
        }
    }
}
