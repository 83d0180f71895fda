/*
 * Exposes methods that page JavaScript can call through @JavascriptInterface. WebView calls them
 * on its own background thread, not the UI thread. cleancache and close send message codes 1003
 * and 1001 through the static mHandler, which must be assigned before a page calls either one. The
 * two shareProgram overloads differ only in where the thumbnail comes from. Failures go to
 * MainActivityWeb.toast.
 */
package com.selvivik.maihai.viewbrowser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.selvivik.maihai.viewbrowser.wxapi.WeChatShareUtil;
import com.cloud.updata.HttpGet;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class JsInteration {

    public static String play_url;
    public static Handler mHandler;
    ///网页js调用方法
    @JavascriptInterface
    public void toastMessage(String message) {
        Log.e("JS",message);
    }
    //通知主线程清除缓存
    @JavascriptInterface
    public void cleancache(){
        Message msg=new Message();
        msg.what=1003;
        mHandler.sendMessage(msg);
    }
    //分享小程序，缩略图使用应用图标
    @JavascriptInterface
    public void shareProgram(String title,String description,String userName, String path){
        WeChatShareUtil WXShare = WeChatShareUtil.getInstance(MainActivityWeb.main);
        // If the share library reports no support, nothing happens and no message is shown.
        if (WXShare.isSupportWX()) {

            // The thumbnail is the launcher icon decoded as a Bitmap.
            Bitmap thumb = BitmapFactory.decodeResource(MainActivityWeb.main.getResources(), R.mipmap.ic_launcher);
            boolean isShareProgramSuccess = WXShare.shareProgram( title, description,userName, path, thumb);
            if (!isShareProgramSuccess) { //分享失败
                MainActivityWeb.toast("分享失败");
            }
        }
    }
    //分享小程序，缩略图从imgUrl下载
    @JavascriptInterface
    public void shareProgram(String title,String description,String userName, String path,String imgUrl){
        // The image is fetched asynchronously, so the share runs later on an OkHttp thread with
        // the raw bytes as the thumbnail. A network failure shows an error and skips sharing.
        HttpGet.getInstance().getAsyncMethod(imgUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MainActivityWeb.toast("分享错误");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] thumb = response.body().bytes();
                WeChatShareUtil WXShare = WeChatShareUtil.getInstance(MainActivityWeb.main);
                if (WXShare.isSupportWX()) {
                    boolean isShareProgramSuccess = WXShare.shareProgram(title, description, userName, path, thumb);
                    if (!isShareProgramSuccess) { //分享失败
                        MainActivityWeb.toast("分享失败");
                    }
                }
            }
        });

    }
    //关闭程序
    @JavascriptInterface
    public void close(){
        Message msg=new Message();
        msg.what=1001;
        mHandler.sendMessage(msg);
    }
}
