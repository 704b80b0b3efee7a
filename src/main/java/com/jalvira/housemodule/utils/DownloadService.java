/*
 * Runs an IntentService that downloads files over HTTP with OkHttp, resumes partial downloads, and
 * re-fetches files only when they have changed; it also checks for APK updates and prompts the
 * user to install them. Static entry points build intents, or add a Request to a shared static
 * Vector, and call startService. onHandleIntent then dispatches on the action to downLoadFile or
 * downloadAndShowApk on the worker thread. downLoadFile writes into a .tmp file beside the target,
 * stores the response's ETag and Last-Modified in a sidecar file named target plus '_', and
 * renames the temp file when complete. One progress notification, held in the notification and
 * remoteViews fields, is redrawn no more often than every 400 ms, and pausing works through a
 * volatile flag on the queued Request.
 */
package com.jalvira.housemodule.utils;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.jalvira.anbdata.data.local.SpDataManager;
import com.jalvira.anbdata.utils.LogUtils;
import com.jalvira.housemodule.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 文件下载服务，只能使用startService来使用下载功能
 */
public class DownloadService extends IntentService {

    /**
     * Intent action strings that onHandleIntent routes on; the PARAM_ keys carry extras only for
     * the forced APK download.
     */
    private static final String ACTION_CHECK_UPDATE = "ACTION_CHECK_UPDATE";
    private static final String ACTION_DOWNLOAD_UPDATE_FORCE = "ACTION_DOWNLOAD_UPDATE_FORCE";
    private static final String ACTION_DOWNLOAD_FILE = "ACTION_DOWNLOAD_FILE";
    private static final String PARAM_APK_URL = "PARAM_APK_URL";
    private static final String PARAM_VERSION_NAME = "PARAM_VERSION_NAME";
    private static final String PARAM_UPDATE_DESC = "PARAM_UPDATE_DESC";
    private static String TAG = "downloadService";
    private static final String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";
    private static final String NOTIFICATION_CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME";
    /**
     * Minimum milliseconds between two progress notification updates in the read loop.
     */
    private static final int DOWNLOAD_MSG_INTERVAL = 400;

    /**
     * Queue shared by callers and the service thread; created lazily in downloadFile, with its
     * head consumed once per ACTION_DOWNLOAD_FILE intent.
     */
    private static Vector<Request> mDownloadReqs;

    //检查是否有新版本的APK
    public static void checkUpdate(Context ctx) {
        Intent intent = new Intent(ctx, DownloadService.class);
        intent.setAction(ACTION_CHECK_UPDATE);
        ctx.startService(intent);
    }

    //下载新版本的APK
    public static void downloadNewApk(Context ctx, String versionName, String desc, String url) {
        Intent intent = new Intent(ctx, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD_UPDATE_FORCE);
        intent.putExtra(PARAM_APK_URL, url);
        intent.putExtra(PARAM_UPDATE_DESC, desc);
        intent.putExtra(PARAM_VERSION_NAME, versionName);
        ctx.startService(intent);
    }

    /**
     * download files with the notify mechanism
     *
     * @param ctx the scenario to download the file
     */
    public static void downloadFile(Context ctx, Request req) {
        // Lazy creation is synchronized so that concurrent first callers share one Vector.
        synchronized (DownloadService.class) {
            if (mDownloadReqs == null) {
                mDownloadReqs = new Vector<Request>(2);
            }
        }
        // Request.equals compares only url, so removing first replaces an entry for the same URL
        // with this instance and moves it to the tail; each intent sent here makes the service
        // take the head of the queue, which is not necessarily this request.
        mDownloadReqs.remove(req);
        mDownloadReqs.add(req);
        Intent intent = new Intent(ctx, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD_FILE);
        ctx.startService(intent);
    }

    /**
     * Returns null before anything has been queued; otherwise a read-only view backed by the live
     * queue, so it changes as the service removes entries.
     */
    public static List<Request> getPendingRequests() {
        if (mDownloadReqs == null) {
            return null;
        }
        return Collections.unmodifiableList(mDownloadReqs);
    }

    /**
     * Sets the pause flag on the queued request with this URL; the read loop sees it after its
     * next buffer write and stops, leaving the .tmp file whose length a later download sends as
     * its Range start. Returns false if nothing is queued, no URL matches, or the request was
     * already paused.
     */
    public static boolean pauseDownload(String url) {
        synchronized (DownloadService.class) {
            if (mDownloadReqs == null) {
                return false;
            }
            for (Request req : mDownloadReqs) {
                if (req.url.equals(url)) {
                    if (req.pause) {
                        return false;
                    }
                    req.pause = true;
                    return true;
                }
            }
            return false;
        }
    }

    public static void deleteDownload(Context ctx, Request req) {
        synchronized (DownloadService.class) {
            if (mDownloadReqs != null) {
                for (Request tmp : mDownloadReqs) {
                    if (tmp.url.equals(req.url)) {
                        tmp.pause = true;
                        break;
                    }
                }
            }

            // The directory is the request's dir, else the external cache, else the internal
            // cache; the name comes from getDownloadFileNameByUrl, so it matches the path
            // downLoadFile wrote.
            File downloadDir = req.getDir() == null ? ctx.getExternalCacheDir() : req.getDir();
            if (downloadDir == null) {
                downloadDir = ctx.getCacheDir();
            }

            File downloadPath = new File(downloadDir, getDownloadFileNameByUrl(req.url));
            File tmpPath = new File(downloadPath.getAbsolutePath() + ".tmp");
            downloadPath.delete();
            tmpPath.delete();
        }
    }

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one at a time on its worker thread, so downloads started
        // through this service run one after another.
        final String action = intent.getAction();
        if (ACTION_DOWNLOAD_UPDATE_FORCE.equals(action)) {
            final String apkUrl = intent.getStringExtra(PARAM_APK_URL);
            final String updateDesc = intent.getStringExtra(PARAM_UPDATE_DESC);
            final String versionName = intent.getStringExtra(PARAM_VERSION_NAME);
            if (TextUtils.isEmpty(apkUrl)) {
                return;
            }
            downloadAndShowApk(apkUrl, versionName, updateDesc, true);
        } else if (ACTION_DOWNLOAD_FILE.equals(action) && mDownloadReqs != null && mDownloadReqs.size() > 0) {
            Request req = mDownloadReqs.get(0);
            if (!req.pause) {
                downLoadFile(req);
            }
            mDownloadReqs.remove(req);
        } else if (ACTION_CHECK_UPDATE.equals(action)) {
            // A non-null result is read for url, versionName and desc, and optString gives empty
            // strings for absent keys; this non-forced path keeps the once-per-day notification
            // limit.
            JSONObject version = Utils.requestNewVersion(this);
            if (version != null) {
                downloadAndShowApk(version.optString("url"), version.optString("versionName"),
                        version.optString("desc"), false);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes any progress notification still showing when the service stops.
        cancelNotification();
        super.onDestroy();
    }


    //----------------------------------------------------------------------------------------下载进度通知相关逻辑

    private android.app.Notification notification;
    /**
     * Both views are set together in initDownloadProgress and cleared together in
     * cancelNotification, so updateDownloadProgress can redraw the same notification.
     */
    private RemoteViews remoteViews;

    /**
     * Bails out and clears any notification when the request has no progress display, or when
     * notifications are disabled on Android 7.0+. On 8.0+ the channel is created first. An
     * existing notification is reset to zero rather than rebuilt; passing downloadTime 1 keeps the
     * speed division finite, and with zero bytes the remaining-time value is 0/0, which casts to 0
     * seconds.
     */
    private void initDownloadProgress(Request req, long totalSize) {
        if (!req.showProgress) {
            cancelNotification();
            return;
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//判断SDK版本是否大于等于8.0
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        //判断Android SDK版本是否大于等于7.0并且系统是否开启通知权限
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                (manager != null && !manager.areNotificationsEnabled())) {
            cancelNotification();
            return;
        }

        if (notification != null && remoteViews != null) {
            updateDownloadProgress(0, 0, 0, 1);
            return;
        }

        //通知布局
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.view_download_notification);
        String fileName = req.fileShowName;
        if (TextUtils.isEmpty(fileName)) {
            fileName = req.url;
            int idx = fileName.lastIndexOf("/");
            if (idx != -1 && idx < fileName.length() - 1) {
                fileName = fileName.substring(idx + 1);
            }
        }
        rv.setTextViewText(R.id.file_name, fileName);
        rv.setTextViewText(R.id.file_size, Utils.formatFileSize(totalSize, "0.00"));

        //通知
        notification = new android.support.v4.app.NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_logo)
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setContentIntent(req.progressPI)
                .build();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.bigContentView = rv;
        }
        notification.contentView = rv;
        remoteViews = rv;
        // The id is the hash of the app name, the same id that cancel and update use, so one
        // progress notification is shared across downloads.
        manager.notify(getString(R.string.app_name).hashCode(), notification);
    }

    private void cancelNotification() {
        if (notification != null) {
            NotificationManagerCompat.from(DownloadService.this)
                    .cancel(getString(R.string.app_name).hashCode());
            notification = null;
            remoteViews = null;
        }
    }

    /**
     * progress is a 0..1 fraction; totalSize and downloadSize count only this session's bytes,
     * excluding any resumed offset, and downloadTime is elapsed milliseconds. Example: 2,097,152
     * bytes in 4000 ms gives 524,288 B/s, shown as 512.00K/s; with 10,485,760 bytes total, the
     * 8,388,608 bytes left take 16 s, and adding .5 before truncating still gives 16.
     */
    private void updateDownloadProgress(float progress, long totalSize, long downloadSize, long downloadTime) {
        if (notification == null || remoteViews == null) {

            return;
        }
        remoteViews.setProgressBar(R.id.progress, 100, (int) (progress * 100), false);
        remoteViews.setTextViewText(R.id.progress_text, String.format(Locale.CHINA, "%.1f", progress * 100) + "%");
        double speedPerS = downloadSize * 1000D / downloadTime;//每秒下载速度(字节)
        int leftSeconds = (int) ((totalSize - downloadSize) / speedPerS + .5);//预计下载剩余时间(秒)
        StringBuilder tips = new StringBuilder("剩余");
        // Above a minute only whole minutes are shown, truncated: 125 seconds shows 2分钟.
        if (leftSeconds > 60) {
            tips.append(leftSeconds / 60).append("分钟");
        } else {
            tips.append(leftSeconds).append("秒");
        }
        tips.append(" ");
        tips.append("下载速度：");//限定符如M,K.表示除数
        // Each branch picks the unit that keeps the value below 1024; bytes/s is shown as a whole
        // number, and the other units get two decimals.
        if (speedPerS < 1024) {
            tips.append((int) speedPerS).append("bytes/s");
        } else if (speedPerS < 1024 * 1024) {
            tips.append(String.format(Locale.getDefault(), "%.2f", speedPerS / 1024)).append("K/s");
        } else if (speedPerS < 1024 * 1024 * 1024) {
            tips.append(String.format(Locale.getDefault(), "%.2f", speedPerS / 1024 / 1024)).append("M/s");
        } else {
            tips.append(String.format(Locale.getDefault(), "%.2f", speedPerS / 1024 / 1024 / 1024)).append("G/s");
        }

        remoteViews.setTextViewText(R.id.status, tips);
        NotificationManagerCompat.from(DownloadService.this).notify(getString(R.string.app_name).hashCode(), notification);
    }

    //=============================================================================================


    private void downloadAndShowApk(String apkUrl, String versionName, String updateDesc, boolean jumpInstall) {
        // Downloads into the external cache's apk folder with a progress notification named after
        // the URL's last segment. A finished file is installed directly when the app is in the
        // foreground; otherwise a tap-to-install notification is posted, and jumpInstall decides
        // whether the daily limit is bypassed. Any exception is logged and swallowed.
        File apk = null;
        try {
            String fileName = apkUrl;
            int idx = fileName.lastIndexOf("/");
            if (idx != -1 && idx < fileName.length() - 1) {
                fileName = fileName.substring(idx + 1);
            }
            //文件下载
            Request req = new Request(apkUrl)
                    .dir(new File(getExternalCacheDir(), "apk"))
                    .showProgress(true)
                    .fileShowName(fileName)
                    ;
            apk = downLoadFile(req);
            if (apk != null && apk.isFile()) {
                //弹窗通知显示安装提示或者直接跳转
                if (AppForegroundChecker.isAppForeground()) {
                    Utils.installApk(getApplicationContext(), apk);
                } else {
                    sendNotificationUpdate(apk, updateDesc, jumpInstall);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("downloadAndShowApk failed!", e.getMessage());
        }
    }

    /**
     * Synchronously downloads req.url to dir/getDownloadFileNameByUrl(url) and returns the file,
     * or null on error, pause, size mismatch or failed check. Data goes to a .tmp file first, and
     * the stored ETag/Last-Modified pair drives conditional and ranged requests. The status code
     * picks the path: 2xx streams data, 416 refetches after deleting the temp file, 304 with an
     * existing file reuses it, and anything else throws and yields null.
     */
    private File downLoadFile(Request req) {
        String url = req.url;
        File downloadDir = req.dir == null ? getDefaultDownloadDir(DownloadService.this) : req.dir;
        File downloadPath = new File(downloadDir, getDownloadFileNameByUrl(url));
        // An existing finished file enables the conditional headers below; the temp file's length
        // is the resume offset, and File.length gives 0 when the file is absent.
        boolean alreadyDownload = downloadPath.exists() && downloadPath.isFile();

        File tmpPath = new File(downloadPath.getAbsolutePath() + ".tmp");//临时存储文件
        final long tmpFileSize = tmpPath.length();

        //请求响应对象
        Response resp = null;
        //请求接口拿到的输入流
        InputStream reader = null;
        //文件输出流
        FileOutputStream writer = null;


        // Null when no sidecar tag file exists, so a first download sends neither validators nor
        // Range.
        String[] lastTags = getLastTag(downloadPath);

        okhttp3.Request.Builder reqBuilder = new okhttp3.Request.Builder();
        if (lastTags != null) {
            try {
                // For an existing file, the server can answer 304 when its ETag or date still
                // matches.
                if (alreadyDownload) {//文件已经下载过
                    if (!TextUtils.isEmpty(lastTags[0])) {
                        reqBuilder.header("If-None-Match", lastTags[0]);
                    }
                    if (!TextUtils.isEmpty(lastTags[1])) {
                        reqBuilder.header("If-Modified-Since", lastTags[1]);
                    }
                }
                // Range is sent whenever tags exist, even from offset 0; e.g. a 3000-byte .tmp
                // asks for bytes=3000-.
                reqBuilder.header("Range", "bytes=" + tmpFileSize + "-");
                // For a partial file, If-Range makes the server send only the rest if the resource
                // is unchanged, preferring the ETag; otherwise it sends the whole body with 200.
                if (!alreadyDownload && (!TextUtils.isEmpty(lastTags[0]) || !TextUtils.isEmpty(lastTags[1]))) {
                    reqBuilder.header("If-Range", TextUtils.isEmpty(lastTags[0]) ? lastTags[1] : lastTags[0]);
                }
            } catch (Exception e) {
            }
        }

        try {
            okhttp3.Request req_download = reqBuilder.get()
                    .url(url)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();
            resp = new OkHttpClient().newCall(req_download).execute();


            if (resp.isSuccessful()) {
                reader = resp.body().byteStream();
            } else if (resp.code() == 416) {//已经下载完成
                if (tmpPath.delete()) {
                    return downLoadFile(req);
                }
                return null;
            } else if (resp.code() == 304 && alreadyDownload) {//文件未发生变化
                LogUtils.v(TAG, String.format("文件未改变，不下载->(%s)", url));
                if (req.doAfterDownload != null) {
                    req.doAfterDownload.afterDownload(downloadPath);
                }
                return downloadPath;
            } else {
                throw new RuntimeException("unknown response code->" + resp.code());
            }

            // 206 means the range was honoured; a 200 restarts at offset 0 and overwrites the temp
            // file.
            final boolean supportRange = resp.code() == 206;
            //不支持断点续传时从头写入，偏移为0
            final long offset = supportRange ? tmpFileSize : 0;
            long totalSize;
            long originSize = 0;
            boolean hasSize = false;
            // Content-Length covers only the body sent, so the resumed offset is added back: 3000
            // bytes on disk plus a 7000-byte 206 body gives totalSize 10000. Without a length,
            // totalSize is a large placeholder, progress stays 0 and no notification is shown.
            if (!TextUtils.isEmpty(resp.header("Content-Length"))) {
                hasSize = true;
                totalSize = Long.valueOf(resp.header("Content-Length"));
                originSize = totalSize;
                if (supportRange) {
                    totalSize += tmpFileSize;
                }
            } else {
                totalSize = Long.MAX_VALUE / 2;
            }

            if (!hasSize) {
                LogUtils.v(TAG, String.format("下载文件->%s,大小:未知", url));
            } else {
                LogUtils.v(TAG, String.format("下载文件->%s,大小:%s(%s),支持断点续传%b",
                        url, Utils.formatFileSize(originSize, "0.00"), Utils.formatFileSize(totalSize, "0.00"), supportRange)
                );
            }
            if (!tmpPath.exists() && !tmpPath.getParentFile().exists()) {//创建下载文件夹
                if (!tmpPath.getParentFile().mkdirs()) {
                    LogUtils.e(TAG, "下载文件无法创建相关文件夹！");
                    return null;
                }
            }
            //响应表头信息获取(文件夹已建好)
            saveLastTag(downloadPath, resp.header("ETag"), resp.header("Last-Modified"));

            // Append mode is used only on a 206, so the new bytes follow the resumed ones.
            writer = new FileOutputStream(tmpPath, supportRange);//是否支持断点续传，支持则已有的文件不覆盖
            //下载
            if (hasSize) {
                initDownloadProgress(req, totalSize);
            }

            int len;
            byte[] buf = new byte[4096];
            long lastMsgSendTime = System.currentTimeMillis();//最后一次handler发送时间
            long initTime = lastMsgSendTime;//第一次下载时间记录
            // Counting starts at the resume offset, so progress covers the whole file, while the
            // speed passed below uses only this session's bytes.
            long downloadSize = offset;
            while ((len = reader.read(buf, 0, buf.length)) != -1) {
                writer.write(buf, 0, len);
                downloadSize += len;
                float progress = hasSize ? downloadSize * 1.f / totalSize : 0;
                // Pause is checked after the write, so the last buffer read stays in the .tmp
                // file.
                if (req.pause) {//已暂停
                    break;
                }

                long tempCurrentTime = System.currentTimeMillis();
                // Skips the notification update until DOWNLOAD_MSG_INTERVAL ms have passed since
                // the previous one.
                if ((tempCurrentTime - lastMsgSendTime) < DOWNLOAD_MSG_INTERVAL) {
                    continue;
                }
                lastMsgSendTime = tempCurrentTime;
                if (hasSize && notification != null) {
                    updateDownloadProgress(progress, totalSize - offset,
                            downloadSize - offset, tempCurrentTime - initTime);
                }

            }

            writer.flush();

            // With a known size, the temp file must equal totalSize exactly; without one,
            // completion means the stream ended without a pause. A short or paused file stays as
            // .tmp, and its length becomes the next call's resume offset.
            if (!tmpPath.exists() || (hasSize ? tmpPath.length() != totalSize : req.pause)) {//下载未完成（无长度时暂停即未完成）
                return null;
            }
            // A failing check returns null and leaves the temp file in place.
            if (req.checkFile != null && !req.checkFile.checkFile(tmpPath)) {//未校验通过
                LogUtils.e(TAG, String.format("下载文件校验失败！%s", url));
                return null;
            }
            //删除旧文件
            if (alreadyDownload && !downloadPath.delete()) {
                // If the old file cannot be deleted now, it is scheduled for removal when the VM
                // exits.
                downloadPath.deleteOnExit();
            }
            //重命名
            if (tmpPath.renameTo(downloadPath)) {
                tmpPath = downloadPath;
            }

            if (req.doAfterDownload != null) {
                req.doAfterDownload.afterDownload(tmpPath);
            }
            LogUtils.d(TAG, String.format("文件下载完成，大小%s, url=%s",
                    Utils.formatFileSize(tmpPath.length(), "0.00"), url));
            return tmpPath;
        } catch (Exception e) {
            LogUtils.e("download file failed, url->" + url, e.getMessage());
            return null;
        } finally {
            // Runs on every exit, including pause, 304 and 416, so the progress notification is
            // cleared after each download; the streams and the response are closed quietly.
            if (notification != null) {
                cancelNotification();
            }
            Utils.closeSilent(reader);
            Utils.closeSilent(writer);
            Utils.closeSilent(resp);

        }
    }

    /**
     * Posts a notification that opens the APK with the package installer. Unless showImmediately
     * is set, it posts at most once per calendar day by comparing today's yyyy-MM-dd with the date
     * stored in SpDataManager; when it posts, it first stores today's date.
     */
    private void sendNotificationUpdate(File apk, String updateDesc, boolean showImmediately) {
        //通知栏显示逻辑
        String currentTime = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        if (!showImmediately && currentTime.equals(SpDataManager.getInstance().get("SP_KEY_UPDATE_HINT_TIME", ""))) {
            return;
        }
        SpDataManager.getInstance().put("SP_KEY_UPDATE_HINT_TIME", currentTime);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        String title = "已准备好安装包,点击安装";
        android.app.Notification n = Utils.getNotification(DownloadService.this,
                contentIntent, title, updateDesc);
        // Use the file path as the tag so we can update the same notification
        NotificationManagerCompat.from(this).notify(apk.getPath(), 1, n);

    }
    //=============================================================


    /**
     * 获取默认的下载文件夹路径
     */
    public static File getDefaultDownloadDir(Context ctx) {
        File downloadDir = ctx.getExternalCacheDir();
        if (downloadDir == null || !downloadDir.exists()) {
            downloadDir = ctx.getCacheDir();
        }
        return downloadDir;
    }

    /**
     * 获取下载文件的名称
     */
    public static String getDownloadFileNameByUrl(String url) {
        int idx;
        String fileName;
        if ((idx = url.lastIndexOf("/")) != -1 && idx < url.length() - 1) {
            String md5 = Utils.getMd5(url, false);
            fileName = md5 + "_" + url.substring(idx + 1);
        } else {
            fileName = Utils.getMd5(url, false);
        }
        return fileName;
    }

    /**
     * 读取上一次URL的Etag和Last-Modified头部字段信息
     */
    private String[] getLastTag(File downloadFile) {
        BufferedReader reader = null;
        FileReader fileReader = null;
        try {
            File tmpTagPath = new File(downloadFile.getAbsolutePath() + "_");
            if (!tmpTagPath.exists()) {
                return null;
            }

            fileReader = new FileReader(tmpTagPath);
            reader = new BufferedReader(fileReader);
            return new String[]{reader.readLine(), reader.readLine()};
        } catch (Exception e) {
            LogUtils.e(TAG, "read tmp file tag failed!");
        } finally {
            Utils.closeSilent(fileReader);
        }
        return null;
    }

    /**
     * 存储信息
     */
    private boolean saveLastTag(File downloadFile, String etag, String lastModify) {
        BufferedWriter writer = null;
        FileWriter fileWriter = null;
        try {
            File tmpTagPath = new File(downloadFile.getAbsolutePath() + "_");//记录下载文件的tag信息
            if (TextUtils.isEmpty(etag) && TextUtils.isEmpty(lastModify)) {//无有效数据，则删除已存在的记录文件
                return tmpTagPath.delete();
            }
            fileWriter = new FileWriter(tmpTagPath, false);
            writer = new BufferedWriter(fileWriter);
            writer.write(etag == null ? "" : etag);
            writer.write('\n');
            writer.write(lastModify == null ? "" : lastModify);
            writer.flush();
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "read tmp file tag failed!");
        } finally {
            Utils.closeSilent(fileWriter);
        }
        return false;
    }


    /**
     * Describes one download and is built with chained setters; dir, fileShowName, showProgress,
     * progressPI, doAfterDownload and checkFile are read by the service during the transfer.
     */
    public static class Request implements Serializable {

        //请求地址
        private final String url;
        //文件存储文件夹,默认存储在外部缓存目录下
        private File dir;
        //文件名称，如果不设置，则通过URL解析
        private String fileShowName;
        //是否显示进度通知
        private boolean showProgress;
        //进度通知的点击事件
        private PendingIntent progressPI;
        //下载完成后是否发送Ebus通知
        private boolean callEbus;

        /**
         * 下载完成后的执行操作
         */
        private IAfterDownload doAfterDownload;

        /**
         * 检验下载文件
         */
        private ICheckFile checkFile;

        /* !!!!!!!!!!!!!inner use!!!!!!!!!!!!!!!!!!*/

        /**
         * 暂停下载,内部使用
         */
        volatile boolean pause;

        /**
         * Defaults callEbus to true; the two-argument form sets it explicitly.
         */
        public Request(String url) {
            this.url = url;
            this.callEbus = true;
        }

        public Request(String url, boolean callEbus) {
            this.url = url;
            this.callEbus = callEbus;
        }

        //-----------------------------------------------------------------------------------


        public Request dir(File dir) {
            this.dir = dir;
            return this;
        }

        public Request showProgress(boolean showProgress) {
            this.showProgress = showProgress;
            return this;
        }


        public Request doAfterDownload(IAfterDownload afterDownload) {
            this.doAfterDownload = afterDownload;
            return this;
        }

        public Request checkFile(ICheckFile checkFile) {
            this.checkFile = checkFile;
            return this;
        }

        public Request onClickProgress(PendingIntent onClickListener) {
            this.progressPI = onClickListener;
            return this;
        }

        public Request fileShowName(String fileShowName) {
            this.fileShowName = fileShowName;
            return this;
        }
        //===============================================get方法,内部使用==========================


        public String getUrl() {
            return url;
        }

        public File getDir() {
            return dir;
        }

        public boolean isShowProgress() {
            return showProgress;
        }

        public boolean isCallEbus() {
            return callEbus;
        }

        /**
         * Only url is compared, which lets the queue's remove match a new Request to an existing
         * one with the same URL.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Request)) {
                return false;
            }
            return this.url.equals(((Request) obj).url);
        }
    }

    /**
     * Receives the final file, or the temp file if the rename failed; it is also called when a 304
     * reuses the existing file.
     */
    public interface IAfterDownload {
        /**
         * 下载完成后的回调
         */
        void afterDownload(File tmpPath);
    }

    /**
     * Receives the completed .tmp before it is renamed; returning false makes downLoadFile return
     * null.
     */
    public interface ICheckFile {
        /**
         * 下载完成校验文件
         */
        boolean checkFile(File tmpPath);
    }

    //====================================================================================
    public static class DownloadStatus {
        /**
         * All fields are final and set only in the constructor, so a DownloadStatus cannot change
         * after creation.
         */
        public final Request request;
        public final int status;
        /**
         * 下载进度
         */
        public final float percent;

        public DownloadStatus(Request request, int status, float percent) {
            this.request = request;
            this.status = status;
            this.percent = percent;
        }
    }

}
