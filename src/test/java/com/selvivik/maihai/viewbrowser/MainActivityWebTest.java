/*
 * Drives MainActivityWeb under Robolectric by calling the JsInteration bridge directly from the
 * test thread, as page scripts would. Share tests install a fake WeChat client package the open
 * SDK accepts, then read the extras of the activity intent the SDK starts. Bridge work that lands
 * on the main looper or a background thread is flushed with idle or waitFor.
 */
package com.selvivik.maihai.viewbrowser;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.selvivik.maihai.viewbrowser.wxapi.WeChatShareUtil;
import com.tencent.mm.opensdk.constants.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static com.cloud.updata.MainThread.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityWebTest {
    private final MockWebServer server = new MockWebServer();
    private MainActivityWeb activity;
    private WebView webView;
    private JsInteration js;

    @Before
    public void setUp() throws Exception {
        // WeChatShareUtil keeps its instance across tests; clearing it makes the next share create
        // an IWXAPI for this test's application and packages.
        Field share = WeChatShareUtil.class.getDeclaredField("instance");
        share.setAccessible(true);
        share.set(null, null);
        activity = Robolectric.buildActivity(MainActivityWeb.class).setup().get();
        webView = (WebView) shadowOf(activity).getContentView();
        // The object registered under "android" is the one page scripts call.
        js = (JsInteration) shadowOf(webView).getJavascriptInterface("android");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void opensHomePageWithBridge() {
        assertEquals(activity.getString(R.string.home_url), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(js);
    }

    @Test
    public void toastMessageLogsUnderJs() {
        js.toastMessage("网页消息");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("JS");
        // The bridge logs the page's text under the tag JS; the newest entry must match.
        assertEquals("网页消息", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void cleancacheAndClose() {
        js.cleancache();
        // Effects show up only after the main looper runs, so it is idled before each check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        js.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    //微信的替身：签名是SDK所认的、支持小程序的com.tencent.mm
    private void installWeChat() throws Exception {
        // The SDK checks the client's signature, so the SDK's own expected value is read by
        // reflection and placed on the fake package.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature((String) signature.get(null))};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = "com.tencent.mm";
        wx.applicationInfo.metaData = new Bundle();
        // Advertises the SDK's minimum mini-program level as the client's open SDK version.
        wx.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.MINIPROGRAM_SUPPORTED_SDK_INT);
        shadowOf(activity.getPackageManager()).installPackage(wx);
    }

    private Intent sent() {
        // The SDK hands a request to the client by starting an activity; null means nothing was
        // sent.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void sharesWithAppIcon() throws Exception {
        installWeChat();
        // Without a thumbnail URL the launcher icon is used; decoded pixels are compared with
        // sameAs because the encoded bytes need not match the resource file.
        js.shareProgram("标题", "描述", "gh_abc", "pages/index");
        Intent wx = sent();
        assertEquals("标题", wx.getStringExtra("_wxobject_title"));
        assertEquals("描述", wx.getStringExtra("_wxobject_description"));
        assertEquals("gh_abc@app", wx.getStringExtra("_wxminiprogram_username"));
        assertEquals("pages/index.html", wx.getStringExtra("_wxminiprogram_path")); //SDK给页面路径加上.html
        // The fallback page is the same home_url the WebView loads.
        assertEquals(activity.getString(R.string.home_url), wx.getStringExtra("_wxminiprogram_webpageurl"));
        byte[] thumb = wx.getByteArrayExtra("_wxobject_thumbdata");
        assertTrue(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher)
                .sameAs(BitmapFactory.decodeByteArray(thumb, 0, thumb.length)));
    }

    @Test
    public void sharesWithDownloadedThumbnail() throws Exception {
        installWeChat();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        server.enqueue(new MockResponse().setBody(new Buffer().write(png)));
        // With a URL, the thumbnail is downloaded off the main thread and passed on byte for byte
        // rather than re-encoded, hence waitFor and the exact array compare.
        js.shareProgram("标题", "描述", "gh_abc", "pages/index", server.url("/thumb.png").toString());
        assertArrayEquals(png, waitFor(this::sent).getByteArrayExtra("_wxobject_thumbdata"));
    }

    @Test
    public void shareErrorsToast() throws Exception {
        installWeChat();
        // An unreachable thumbnail address produces the error toast.
        js.shareProgram("标题", "描述", "gh_abc", "pages/index", "http://127.0.0.1:1/thumb.png");
        assertEquals("分享错误", waitFor(ShadowToast::getTextOfLatestToast));
        //缩略图超过SDK的大小限制，微信不接受
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[200 * 1024])));
        // 204800 zero bytes download fine but the send is refused, giving the failure toast; the
        // second-toast condition skips the earlier error toast.
        js.shareProgram("标题", "描述", "gh_abc", "pages/index", server.url("/big.png").toString());
        assertEquals("分享失败", waitFor(() -> ShadowToast.shownToastCount() > 1 ? ShadowToast.getTextOfLatestToast() : null));
        // Neither failed share started an activity.
        assertNull(sent());
    }

    @Test
    public void nothingSentWithoutWeChat() {
        // No client package is installed here, so the share stops before anything is sent.
        js.shareProgram("标题", "描述", "gh_abc", "pages/index");
        assertNull(sent());
    }
}
