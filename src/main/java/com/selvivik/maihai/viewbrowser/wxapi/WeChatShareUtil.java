/*
 * Shares mini-program cards to a WeChat chat through the open SDK's IWXAPI, which getInstance
 * creates once per process from the application context and registers under APP_ID. isSupportWX
 * tells callers whether the installed client can take such a share. The Bitmap form of
 * shareProgram encodes the thumbnail to PNG bytes and delegates to the byte-array form. That form
 * builds the mini-program object, wraps it in a message and returns whether sendReq accepted it.
 */
package com.selvivik.maihai.viewbrowser.wxapi;

import android.content.Context;
import android.graphics.Bitmap;

import com.selvivik.maihai.viewbrowser.R;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WeChatShareUtil {
    //微信开放平台的APP_ID，由业主填写
    public static final String APP_ID = "wx0000000000000000";
    private static WeChatShareUtil instance;
    private Context mContext;
    private IWXAPI api;

    private WeChatShareUtil(Context context) {
        mContext = context;
        api = WXAPIFactory.createWXAPI(context, APP_ID);
        api.registerApp(APP_ID);
    }

    /**
     * Only the first call's context is used; later callers get the same instance whatever context
     * they pass, which is why tests clear the field by reflection.
     */
    public static WeChatShareUtil getInstance(Context context) {
        if (instance == null) {
            instance = new WeChatShareUtil(context.getApplicationContext());
        }
        return instance;
    }

    //微信已安装且支持小程序
    public boolean isSupportWX() {
        // Both conditions must hold; a missing client fails the first check without the supported
        // API level being queried.
        return api.isWXAppInstalled() && api.getWXAppSupportAPI() >= Build.MINIPROGRAM_SUPPORTED_SDK_INT;
    }

    //分享小程序，缩略图为Bitmap
    public boolean shareProgram(String title, String description, String userName, String path, Bitmap thumb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
        return shareProgram(title, description, userName, path, out.toByteArray());
    }

    //分享小程序到微信会话
    public boolean shareProgram(String title, String description, String userName, String path, byte[] thumb) {
        WXMiniProgramObject program = new WXMiniProgramObject();
        program.webpageUrl = mContext.getString(R.string.home_url); //不支持小程序的微信打开此网页
        program.userName = userName;
        program.path = path;
        WXMediaMessage msg = new WXMediaMessage(program);
        msg.title = title;
        msg.description = description;
        msg.thumbData = thumb;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "miniProgram" + System.currentTimeMillis();
        req.message = msg;
        // WXSceneSession targets a single chat session.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        return api.sendReq(req);
    }
}
