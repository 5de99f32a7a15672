package com.zalrinex.easyfarmer.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 上传文件的POST请求：multipart/form-data，params中每一项为一个文本部分，
 * 每个文件为其部分名下的一个文件部分；响应按UTF-8（或响应声明的编码）交给listener
 */
public class MultipartRequest extends Request<String> {

    private static final String LINE_END = "\r\n";

    private final Response.Listener<String> mListener;
    private final String mBoundary = "----EasyFarmerBoundary" + System.currentTimeMillis();
    //部分名 -> 该部分名下的文件
    private final Map<String, List<File>> mFileParts = new LinkedHashMap<>();
    private final Map<String, String> mParams;

    /**
     * 一个部分名下的多个文件
     */
    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener,
                            String partName, List<File> files, Map<String, String> params) {
        super(Method.POST, url, errorListener);
        //上传不使用缓存
        setShouldCache(false);
        mListener = listener;
        mParams = params;
        addFilePart(partName, files);
    }

    /**
     * 一个部分名下的一个文件
     */
    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener,
                            String partName, File file, Map<String, String> params) {
        this(url, errorListener, listener, partName,
                file == null ? null : Collections.singletonList(file), params);
    }

    /**
     * 两个部分名，各有多个文件
     */
    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener,
                            String partName1, List<File> files1, String partName2, List<File> files2,
                            Map<String, String> params) {
        this(url, errorListener, listener, partName1, files1, params);
        addFilePart(partName2, files2);
    }

    private void addFilePart(String partName, List<File> files) {
        if (files == null) {
            return;
        }
        List<File> list = mFileParts.get(partName);
        if (list == null) {
            list = new ArrayList<>();
            mFileParts.put(partName, list);
        }
        list.addAll(files);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (mParams != null) {
                for (Map.Entry<String, String> entry : mParams.entrySet()) {
                    String value = entry.getValue() == null ? "" : entry.getValue();
                    write(out, "--" + mBoundary + LINE_END);
                    write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                    write(out, "Content-Type: text/plain; charset=UTF-8" + LINE_END);
                    write(out, LINE_END);
                    write(out, value + LINE_END);
                }
            }
            for (Map.Entry<String, List<File>> entry : mFileParts.entrySet()) {
                for (File file : entry.getValue()) {
                    String contentType = URLConnection.guessContentTypeFromName(file.getName());
                    if (contentType == null) {
                        contentType = "application/octet-stream";
                    }
                    write(out, "--" + mBoundary + LINE_END);
                    write(out, "Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
                    write(out, "Content-Type: " + contentType + LINE_END);
                    write(out, LINE_END);
                    copyFile(file, out);
                    write(out, LINE_END);
                }
            }
            write(out, "--" + mBoundary + "--" + LINE_END);
        } catch (IOException e) {
            //文件读不出来时请求失败，由Volley交给errorListener
            throw new IllegalStateException("cannot build multipart body: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    private static void copyFile(File file, ByteArrayOutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data, StandardCharsets.UTF_8);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
