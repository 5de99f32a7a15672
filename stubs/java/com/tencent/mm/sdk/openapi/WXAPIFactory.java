// Stand-in for the old WeChat SDK's WXAPIFactory: WeChat is never installed, so no request is taken:
// a PayReq never pays (no result comes back) and a share sends nothing.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Log.d("WXAPI", "WeChat is not installed, " + req.getClass().getSimpleName() + " not sent");
                return false;
            }
        };
    }
}
