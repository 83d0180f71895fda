/*
 * Exercises AutoUpData's update check end to end under Robolectric. Each test resets the
 * singleton, points HttpGet.client at a MockWebServer through an interceptor and queues a
 * pipe-separated reply. It then waits on the main looper for the resulting toast or dialog. The
 * last test follows an accepted update through DownloadManager and the download-complete broadcast
 * to the install intent.
 */
package com.cloud.updata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.cloud.updata.MainThread.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoUpDataTest {
    /**
     * MIME type expected on both the download request and the install intent.
     */
    private static final String APK = "application/vnd.android.package-archive";
    private final MockWebServer server = new MockWebServer();
    /**
     * Kept so tearDown and upDataAppErrors can restore the unmodified client; HttpGet.client is
     * static and would otherwise carry the redirect into later tests.
     */
    private final OkHttpClient plain = HttpGet.client;
    private Activity activity;
    private AutoUpData up;

    @Before
    public void setUp() throws Exception {
        // Cleared so getInstance binds a new AutoUpData to this test's activity instead of one
        // left from an earlier test.
        Field instance = AutoUpData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        up = AutoUpData.getInstance(activity);
        //92ff的固定地址转到本机的MockWebServer
        HttpGet.client = plain.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host(server.getHostName()).port(server.getPort()).build())
                .build())).build();
    }

    @After
    public void tearDown() throws Exception {
        HttpGet.client = plain;
        server.shutdown();
    }

    private AlertDialog dialog() throws Exception {
        return waitFor(ShadowAlertDialog::getLatestAlertDialog);
    }

    @Test
    public void up92ffShowsNewerVersionAfterDelay() throws Exception {
        // Reply fields are version code, download base URL, version name, and a change log whose $
        // marks line breaks, as the title and message asserts show.
        server.enqueue(new MockResponse().setBody("2|http://127.0.0.1/dl/|2.0|修复错误$更快"));
        long start = System.currentTimeMillis();
        up.up92ff(7);
        assertEquals("/source/index/ajax_profile.php?ac=getpath&id=7", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        // Since takeRequest returns as soon as a request arrives, this proves the one-argument
        // up92ff contacted the server no earlier than five seconds after the call.
        assertTrue(System.currentTimeMillis() - start >= 5000);
        ShadowAlertDialog shown = shadowOf(dialog());
        assertEquals("最新版本:2.0", shown.getTitle());
        assertEquals("更新日志:\n修复错误\n更快", shown.getMessage());
    }

    @Test
    public void up92ffTellsLatestOrFailure() throws Exception {
        // A reply with version code 1 yields the up-to-date toast; a reply without the | fields
        // yields the failure toast.
        server.enqueue(new MockResponse().setBody("1|http://127.0.0.1/dl/|1.0"));
        up.up92ff(7, true, 0);
        assertEquals("已是最新版本!", waitFor(ShadowToast::getTextOfLatestToast));
        server.enqueue(new MockResponse().setBody("没有版本"));
        up.up92ff(7, true, 0);
        // Waiting for a second toast keeps the first toast from satisfying this check.
        assertEquals("自动更新失败!", waitFor(() -> ShadowToast.shownToastCount() > 1 ? ShadowToast.getTextOfLatestToast() : null));
    }

    @Test
    public void up92ffShowsTwoFieldReply() throws Exception {
        // With only code and URL, the title falls back to the version code, giving 最新版本:3.
        server.enqueue(new MockResponse().setBody("3|http://127.0.0.1/dl/"));
        up.up92ff(7, false, 0);
        assertEquals("最新版本:3", shadowOf(dialog()).getTitle());
    }

    @Test
    public void upDataAppErrors() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        up.upDataApp(server.url("/version").toString(), "app.apk");
        assertEquals("错误404", waitFor(ShadowToast::getTextOfLatestToast));
        // Restored so the port-1 address is really dialled; the interceptor would otherwise send
        // it to the mock server.
        HttpGet.client = plain;
        up.upDataApp("http://127.0.0.1:1/version", "app.apk");
        assertEquals("更新!错误!", waitFor(() -> ShadowToast.shownToastCount() > 1 ? ShadowToast.getTextOfLatestToast() : null));
    }

    @Test
    public void upDataAppDownloadsAndInstalls() throws Exception {
        server.enqueue(new MockResponse().setBody("2|" + server.url("/dl/") + "|2.0|新功能"));
        up.upDataApp(server.url("/version").toString(), "app.apk");
        // Accepting the dialog queues the download; idling the main looper runs any work the click
        // posted.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queued = dm.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
        // The download URL is the reply's base plus the file name passed to upDataApp, while the
        // destination file is named ViewBrowser.apk in the Download directory.
        assertEquals(server.url("/dl/app.apk").toString(), request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/ViewBrowser.apk"));
        assertEquals(APK, request.getMimeType());

        //下载完成，系统里有能打开apk的安装程序
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A fake installer activity that handles ACTION_VIEW for the APK type, so the install
        // intent has a target.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(installer);
        IntentFilter viewApk = new IntentFilter(Intent.ACTION_VIEW);
        viewApk.addCategory(Intent.CATEGORY_DEFAULT);
        viewApk.addDataType(APK);
        pm.addIntentFilterForActivity(installer, viewApk);

        //设备把注册广播的Activity交给onReceive（Robolectric交的是底层context），这里照样交Activity
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Takes the first receiver registered for the completion broadcast, assumed to be
        // AutoUpData's.
        BroadcastReceiver receiver = shadowOf(activity.getApplication()).getReceiversForIntent(complete).get(0);
        // A completion for a different download id must be ignored, so no activity starts.
        receiver.onReceive(activity, complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        // putExtra overwrites the extra on the reused intent, now carrying the queued id, which
        // must start the installer on the downloaded file's URI.
        receiver.onReceive(activity, complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        assertEquals(dm.getUriForDownloadedFile(id), install.getData());
    }
}
