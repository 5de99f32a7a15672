/*
 * Sends one bundled drawable to WeChat as an image message. The full bitmap becomes the media
 * object, and a 150 by 150 JPEG becomes the thumbnail. The request then goes out through the
 * IWXAPI the caller passes in.
 */
package com.zalrinex.easyfarmer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.zalrinex.easyfarmer.R;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享
 */
public class WechatShareUtil {

    //缩略图边长
    private static final int THUMB_SIZE = 150;

    /**
     * 把应用的图片分享给微信好友
     */
    public static void WXShareImage(IWXAPI api, Context context) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.flash);
        WXImageObject imageObject = new WXImageObject(bitmap);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;
        // The thumbnail is scaled to a square whatever the source's shape, and the true flag asks
        // for filtered scaling.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 80 keeps thumbData small, and these bytes are the only thumbnail the
        // message carries.
        thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
        msg.thumbData = out.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The tag is "img" followed by the current time in milliseconds, so requests made in
        // different milliseconds carry different tags.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        api.sendReq(req);
    }
}
