/*
 * Helpers for the house module. checkVersionInfo either defers to DownloadService or, when forced,
 * calls the blocking requestNewVersion on a new thread and hands a newer version to
 * DownloadService for download. requestNewVersion takes its endpoint from HouseNetConfig's house
 * path and its client from HttpClientProvider. The remaining helpers format sizes, hash text to
 * MD5 hex, close quietly, start the APK installer and build notifications.
 */
package com.jalvira.housemodule.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.jalvira.anbdata.utils.LogUtils;
import com.jalvira.housemodule.R;
import com.youyu.housefindmodule.net.HttpClientProvider;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.security.MessageDigest;
import java.text.DecimalFormat;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class Utils {

    /**
     * Checks for a newer version: without force through DownloadService, which tells the user at
     * most once a day; with force off the main thread, and a newer version is downloaded at once.
     */
    public static void checkVersionInfo(final Context ctx, boolean force) {
        if (!force) {
            DownloadService.checkUpdate(ctx);
            return;
        }
        // A plain thread keeps the blocking request off the caller's thread; no newer version or a
        // failed request simply ends it silently.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject version = requestNewVersion(ctx);
                if (version != null) {
                    // url is known non-empty here because requestNewVersion checks it; a missing
                    // versionName or desc becomes an empty text.
                    DownloadService.downloadNewApk(ctx, version.optString("versionName"),
                            version.optString("desc"), version.optString("url"));
                }
            }
        }).start();
    }

    /**
     * Posts the installed versionName to the house API's version endpoint; returns the reply's
     * result (versionName, desc, url) when it names a newer version, else null. Blocks.
     */
    static JSONObject requestNewVersion(Context ctx) {
        try {
            // NameNotFoundException from this lookup falls into the catch below, so the method
            // returns null.
            String versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            Request request = new Request.Builder()
                    .url(HouseNetConfig.getInstance().getHousePath() + "checkVersion.go")
                    .post(new FormBody.Builder().add("versionName", versionName).build())
                    .build();
            // Synchronous call; try-with-resources closes the response on every path.
            try (Response response = HttpClientProvider.getInstance(ctx).getClient().newCall(request).execute()) {
                JSONObject json = new JSONObject(response.body().string());
                JSONObject result = json.optJSONObject("result");
                // Example: {"code":1,"result":{"url":"u"}} returns that result; code 0, no result
                // or an empty url returns null.
                if (json.optInt("code") == 1 && result != null && !TextUtils.isEmpty(result.optString("url"))) {
                    return result;
                }
            }
        } catch (Exception e) {
            LogUtils.e("checkVersionInfo", e.getMessage());
        }
        return null;
    }

    /**
     * Picks the largest unit below the size in steps of 1024 and formats the scaled value with the
     * pattern: 1536 with 0.00 is 1.5 K, giving 1.50K; exactly 1024 gives 1.00K; G is the top unit,
     * with no cap.
     */
    public static String formatFileSize(long size, String pattern) {
        DecimalFormat df = new DecimalFormat(pattern);
        if (size < 1024) {
            return df.format(size) + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024d) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / 1024d / 1024) + "M";
        }
        return df.format(size / 1024d / 1024 / 1024) + "G";
    }

    /**
     * Hashes the UTF-8 bytes and writes each as two zero-padded hex digits in the chosen case; a
     * negative byte formats as its low eight bits, so -1 gives ff.
     */
    public static String getMd5(String text, boolean upperCase) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format(upperCase ? "%02X" : "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are both required on every Java platform, so the checked exceptions
            // are only rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ignores null and swallows any exception from close, for cleanup paths.
     */
    public static void closeSilent(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void installApk(Context ctx, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as a service or the
        // application, start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public static Notification getNotification(Context ctx, PendingIntent contentIntent, String title, String desc) {
        // Posts to the channel id NOTIFICATION_CHANNEL_ID; setAutoCancel removes the notification
        // when it is tapped.
        return new NotificationCompat.Builder(ctx, "NOTIFICATION_CHANNEL_ID")
                .setSmallIcon(R.mipmap.ic_logo)
                .setContentTitle(title)
                .setContentText(desc)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
    }
}
