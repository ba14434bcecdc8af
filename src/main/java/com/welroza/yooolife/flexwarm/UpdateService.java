/*
 * Checks a remote JSON manifest for a newer build when started, and on request downloads and
 * installs the APK it points to. onStartCommand loads preferences, the DownloadManager and the
 * installed version, then fetches the manifest asynchronously. It broadcasts build, version and
 * URL locally when the remote build is newer and not the stored skipped one. On download
 * completion, the archive's package name and signatures must match the installed app before the
 * installer opens. The binder uses fields set in onStartCommand, so the service must be started
 * before the binder is used.
 */
package com.welroza.yooolife.flexwarm;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welroza.b.HttpFetcher;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class UpdateService extends Service {
    protected static final String TAG = UpdateService.class.getSimpleName();
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    protected DownloadManager downloadManager;

    public class UpdateBinder extends Binder {
        public void setBypassBuild(int bypassBuild) {
            // commit writes synchronously, and the value is read back as bypassBuild on the next
            // start.
            prefsEditor.putInt("BypassBuild", bypassBuild);
            prefsEditor.commit();
        }

        public void downloadApk(String url) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setVisibleInDownloadsUi(true);
            // The file is saved with a fixed name in the app's external files Downloads directory.
            request.setDestinationInExternalFilesDir(UpdateService.this, Environment.DIRECTORY_DOWNLOADS, "flexwarm.apk");
            downloadManager.enqueue(request);
            // Registered only after enqueueing, and isOwnPackageArchive then inspects whichever
            // download ID the completion broadcast carries.
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new UpdateBinder();
    }

    @Override
    public void onDestroy() {
        if(downloadReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver was never
                // registered, so that case is ignored.
                unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                //接收器只在开始下载后才注册
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = this.getSharedPreferences(TAG, MODE_PRIVATE);
        prefsEditor = prefs.edit();

        downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //当前版本以及Build
        final int currentBuild = (packageInfo == null)? 0: packageInfo.versionCode;
        final String currentVersion = (packageInfo == null)? "0.0": packageInfo.versionName;
        // The default -1 marks no skipped build.
        final int bypassBuild = prefs.getInt("BypassBuild", -1);

        //异步升级检查线程
        HttpFetcher.fetchAsync("http://updates.example/app/update.txt", new HttpFetcher.FetchCallback() {
            @Override
            public void onResult(HttpFetcher.FetchResult result) {
                if(result.hasText()) {
                    try {
                        JSONObject json = new JSONObject(result.text);
                        int build = json.getInt("build");
                        String version = json.getString("version");
                        String url = json.getString("url");

                        Log.i(TAG, String.format("当前版本 %s(%d)", currentVersion, currentBuild));
                        Log.i(TAG, String.format("云端最新版本 %s(%d),%s", version, build, url));
                        // For example, with current build 12 and skipped build 14, a remote build
                        // of 14 sends nothing while 15 is broadcast.
                        if(build > currentBuild && build != bypassBuild) {
                            Intent intent = new Intent("com.welroza.yooolife.flexwarm.UpdateService.BROADCAST_NEW_VERSION");
                            intent.putExtra("com.welroza.yooolife.flexwarm.UpdateService.EXTRA_BUILD", build);
                            intent.putExtra("com.welroza.yooolife.flexwarm.UpdateService.EXTRA_VERSION", version);
                            intent.putExtra("com.welroza.yooolife.flexwarm.UpdateService.EXTRA_URL", url);
                            LocalBroadcastManager.getInstance(UpdateService.this).sendBroadcast(intent);
                        }
                    } catch (JSONException e) {
                        // Only an unparsable manifest or one missing a key stops the service; an
                        // empty result or a connection error leaves it running.
                        stopSelf();
                        Log.w(TAG, "检车更新失败：无法解析JSON");
                    }
                }
            }

            @Override
            public void onError(String text) {
                Log.w(TAG, "检车更新失败：无法连接到官网");
            }
        });

        return super.onStartCommand(intent, flags, startId);
    }

    //下载完成后启动安装
    protected BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // Falls back to -1 when the broadcast lacks the ID extra.
                long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if(isOwnPackageArchive(downloadID)) {
                    openInstaller(downloadManager.getUriForDownloadedFile(downloadID));
                } else {
                    Log.w(TAG, "升级失败：安装包与当前应用的包名或签名不一致");
                }
                // The service stops after every completion broadcast, whether or not the installer
                // was opened.
                stopSelf();
            }
        }
    };

    private boolean isOwnPackageArchive(long downloadID) {
        // Returns false at each missing step: no cursor, no row, no local URI, no path, an
        // unreadable archive or a different package name. The finally block closes the cursor on
        // every path after a cursor is obtained.
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadID));
        if(cursor == null) {
            return false;
        }
        try {
            if(!cursor.moveToFirst()) {
                return false;
            }
            String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if(localUri == null) {
                return false;
            }
            String path = Uri.parse(localUri).getPath();
            if(path == null) {
                return false;
            }
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if(archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element in order, so both arrays must hold the
            // same signatures in the same order.
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } finally {
            cursor.close();
        }
    }

    private void openInstaller(Uri apkPath) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("application/vnd.android.package-archive");
        intent.setData(apkPath);
        // setData and setType each clear the other, so setDataAndType is the call that leaves both
        // the APK URI and its MIME type set.
        intent.setDataAndType(apkPath, "application/vnd.android.package-archive");
        // Required to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // The app's own process is killed right after handing off to the installer.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
