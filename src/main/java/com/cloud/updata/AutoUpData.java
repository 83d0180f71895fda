/*
 * Checks a remote endpoint for a newer build of the running app and, if one exists, offers it in a
 * dialog, downloads it with DownloadManager and opens the installer. Both check paths (up92ff and
 * upDataApp) wait on a worker thread, fetch a reply of pipe-separated fields, compare field 0 with
 * the installed versionCode and post showUpDataDialog to the main thread. The dialog joins field 1
 * with the static downName to form the APK link. downloadAPP passes that link to download1, whose
 * receiver waits for the matching download id before starting installation.
 */
package com.cloud.updata;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.cloud.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AutoUpData {
    private Context  mContext;
    /**
     * getInstance(Context) builds this only once and ignores the context on later calls.
     * getInstance() returns null until then.
     */
    private static AutoUpData instance;
    /**
     * Main-looper handler shared by all instances and created at most once. upDataApp and
     * downloadAPP use it to run UI work off the worker threads.
     */
    private static Handler sHandler;
    /**
     * downName is appended to field 1 in showUpDataDialog. up92ff clears it, and upDataApp sets it
     * to its fileName.
     */
    private static String downName,updateUrl;
    public AutoUpData(Context c) {
        mContext = c;
        if(sHandler==null){
            sHandler=new Handler(Looper.getMainLooper());
        }
    }

   public static AutoUpData getInstance(Context context){
        if (instance==null)
        {
            instance=new AutoUpData(context);
        }
        return instance;
   }
    public static AutoUpData getInstance(){
        return instance;
   }
    //显示提示信息
    public void toast(final String msg){
        // Toasts are posted to the main looper because toast is called from worker and OkHttp
        // callback threads.
        Handler mainHandler = new Handler(mContext.getMainLooper());
        mainHandler.post(new Runnable(){
            @Override
            public void run() {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();

            }
        });
    }

    public void up92ff(int app_id){
        // Defaults to no "latest" message and a 5-second delay.
        up92ff(app_id,false,5);
    }
    /**
     *      * app_id是92ff上面的项目id
     *      * showLatest 为是否提示是不是最新版本，推荐使用false
     * @param app_id
     * @param showLatest
     * @param dTime 请求前的延时（秒）
     */
    public void up92ff(final int app_id,final boolean showLatest,final int dTime){
        new Thread(){
            public void run() {
                super.run();
                try {
                    // dTime is in seconds, so 5 gives a 5000 ms sleep.
                    Thread.sleep(dTime*1000);
                }
                catch (Exception e){}
                String url="https://92ff.cn/source/index/ajax_profile.php?ac=getpath&id="+app_id;
                HttpGet.getInstance().getAsyncMethod(url, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("失败","");
                        e.printStackTrace();
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The reply is split on "|": versionCode, download base, then optional
                        // version name and changelog.
                        String reply = response.body().string();
                        final String[] parts=reply.split("\\|");
                        // With fewer than two fields there is no download base, so the check stops
                        // here instead of reading parts[1].
                        if(parts.length<2){
                            toast("自动更新失败!");
                        }else if(getVersionCode()<Integer.parseInt(parts[0]))
                        {
                            // Clearing downName makes parts[1] the whole APK link, with no name
                            // left over from an earlier upDataApp call.
                            downName="";
                            // onResponse runs on an OkHttp thread, so the dialog is posted to the
                            // main looper.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable(){
                                @Override
                                public void run() {
                                    showUpDataDialog(parts);

                                }
                            });

                        }else if(showLatest)
                        {
                            // Reached only when the remote code is not greater than the installed
                            // one and showLatest is true.
                            toast("已是最新版本!");

                        }
                    }
                });
            }
        }.start();
    }
    /**
     *      更新app
     *      * @param url app最新版本获取地址
     *      * @param fileName 下载app文件名称
     */
    public void upDataApp(String url,String fileName) {
        // Stored in statics so the worker thread reads the URL and showUpDataDialog can append the
        // file name.
        downName=fileName;
        updateUrl=url;
        if(sHandler==null){
            sHandler=new Handler(Looper.getMainLooper());
        }
        new Thread() {
            public void run() {
                super.run();
                // Fixed 2-second delay before the synchronous request.
                try { Thread.sleep(2000);
                }
                catch (Exception e){}
                try {
                    // A null response is reported as an error and skips the rest.
                    Response res = HttpGet.get(updateUrl);
                    if (res==null)
                    {
                            toast("更新!错误!");
                    }  else if(res.code()!=200)
                    {
                        toast("错误"+res.code());
                        // The body is never read on this path, so the response is closed
                        // explicitly.
                        res.close();
                    }  else {
                            String reply=res.body().string();
                        Log.e("自动更新",reply);
                            final String[] parts=reply.split("\\|");
                    if(parts.length<2){
                            toast("自动更新失败!");
                    }else  if(getVersionCode()<Integer.parseInt(parts[0])) {
                            // Unlike up92ff, nothing is shown when the app is already current.
                            sHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showUpDataDialog(parts);
                                }
                            });
                            }
                        }
                        }catch(IOException e){
                            e.printStackTrace();
                   }
                }

        }.start();
    }
    /**
     * 获取版本号
     * @return 当前应用的版本号
     */
    public int getVersionCode() {
        PackageManager manager = null;
        PackageInfo packinfo = null;
        // 获取packagemanager的实例
        manager = mContext.getPackageManager();
        // Stays 0 if the package lookup fails, so any positive remote code then counts as newer.
        int versionCode=0;
        try {
            packinfo = manager.getPackageInfo(mContext.getPackageName(), 0);
            versionCode= packinfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;

    }


    /**显示更新信息*/
    private void showUpDataDialog(final String[] parts) {
        final AlertDialog.Builder normalDialog = new AlertDialog.Builder(mContext);
        // The title shows the version name from field 2 when present, otherwise the numeric code.
        normalDialog.setTitle("最新版本:"+(parts.length>2?parts[2]:parts[0]));
        String changeLog="版本更新";
        if(parts.length>3) {
            // "$" marks line breaks in the changelog. For example, the reply
            // "12|base|1.2|fix$speed" gives the title 1.2 and a log of "fix" and "speed" on
            // separate lines.
            changeLog = parts[3].replace("$", "\n");

        }
      normalDialog.setMessage("更新日志:\n"+changeLog);
        // With base "dir/" and downName "app.apk", the link is "dir/app.apk". After up92ff it is
        // just "dir/".
        final String apkUrl=parts[1]+downName;
        normalDialog.setPositiveButton("立即下载",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadAPP(apkUrl);
                    }
                });

        normalDialog.show();
    }
    public void downloadAPP(final String urltext)
    {
        // Links of ten characters or fewer are silently ignored, so an empty or too-short base
        // never reaches DownloadManager.
        if(urltext.length()>10) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread via sHandler. The file is named after the app_name
                    // string resource.
                    download1(urltext, mContext.getString(R.string.app_name));                          //系统自带下载器
                }
            });
        }
    }
    public  void download1(String downloadPath, String name) {
        System.out.println(downloadPath);
        final DownloadManager dManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(downloadPath);
        final DownloadManager.Request request = new DownloadManager.Request(uri);
        // Saved in the public Downloads directory as the given name plus ".apk".
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name+".apk");
        request.setDescription("软件新版本下载");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType("application/vnd.android.package-archive");
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);
        // The id returned by enqueue is what the receiver matches completion broadcasts against.
        final long downloadId = dManager.enqueue(request);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The completion broadcast covers every DownloadManager download, so other ids (or
                // a missing extra, read as -1) are ignored.
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId == completedId) {
                    // Unregistering on the matching id means the receiver handles only this one
                    // completion.
                    mContext.unregisterReceiver(this);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    Uri downloadFileUri = dManager.getUriForDownloadedFile(downloadId);
                    if (downloadFileUri != null) {
                        Log.d("DownloadManager", downloadFileUri.toString());
                        install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
                        // From Android N the installer needs a temporary read grant on the content
                        // URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//注意：给目标应用读取Uri的临时授权
                        }
                        // The installer is started only if some activity can handle the intent,
                        // which avoids ActivityNotFoundException.
                        if (install.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(install);
                        }
                    }
                }
            }
        };
        // Registered on mContext, the same context used to unregister it.
        mContext.registerReceiver(receiver, filter);
    }
}
