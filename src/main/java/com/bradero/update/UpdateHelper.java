/*
 * Runs an update in three stages. check() fetches the version answer on a worker thread and parses
 * it into UpdateInfo. Every result is posted to the main-looper handler, and the listener compares
 * versions and offers the update. A tap on the offer's positive button calls download(), which
 * streams the APK into update.apk and posts progress. The finished download either installs the
 * APK at once or asks the user first. progressDialog and apkFile are shared across these stages,
 * and install() depends on download() having set apkFile.
 */
package com.bradero.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;

// 检查更新：取 checkUrl 的版本信息，有新版本时提示、下载并安装
public class UpdateHelper {
  private static final String TAG = UpdateHelper.class.getSimpleName();
  private final Builder builder;
  /**
   * Worker threads never touch dialogs. They post every listener call through this handler, so the
   * UI steps run on the main thread in fetch order.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Created by onStartDownload and later read by onDownloading, onFinshDownload and the failure
   * path of download().
   */
  private ProgressDialog progressDialog;
  private File apkFile;

  private UpdateHelper(Builder builder) {
    this.builder = builder;
  }

  public static class Builder {
    private final Context context;
    private String checkUrl;
    /**
     * true by default, so a finished download opens the installer without a confirmation dialog.
     */
    private boolean isAutoInstall = true;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder checkUrl(String checkUrl) {
      this.checkUrl = checkUrl;
      return this;
    }

    public Builder isAutoInstall(boolean isAutoInstall) {
      this.isAutoInstall = isAutoInstall;
      return this;
    }

    public UpdateHelper build() {
      return new UpdateHelper(this);
    }
  }

  public void check() {
    // With no network, nothing is reported: no listener call, no thread and no request.
    if (!new NetWorkUtils(builder.context).isConnected()) {
      return;
    }
    listener.onStartCheck();
    new Thread(() -> {
      try {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // false: the version answer posts no progress.
        fetch(builder.checkUrl, body, false);
        UpdateInfo updateInfo = new UpdateInfo(body.toString("UTF-8"));
        handler.post(() -> listener.onFinishCheck(updateInfo));
      } catch (IOException | JSONException e) {
        Log.e(TAG, "check failed: " + builder.checkUrl, e);
      }
    }).start();
  }

  private void download(String apkUrl) {
    // A fixed name in the app's external files directory, so each download overwrites the previous
    // file.
    apkFile = new File(builder.context.getExternalFilesDir(null), "update.apk");
    // This runs synchronously before the thread starts, so progressDialog exists before any
    // progress or dismiss is posted.
    listener.onStartDownload();
    new Thread(() -> {
      try {
        fetch(apkUrl, new FileOutputStream(apkFile), true);
        handler.post(listener::onFinshDownload);
      } catch (IOException e) {
        Log.e(TAG, "download failed: " + apkUrl, e);
        handler.post(progressDialog::dismiss);
      }
    }).start();
  }

  /**
   * Copies the whole response into out in 8192-byte chunks. Try-with-resources closes both out and
   * the input stream, even when a read or write throws.
   */
  private void fetch(String url, OutputStream out, boolean showProgress) throws IOException {
    URLConnection connection = new URL(url).openConnection();
    try (OutputStream target = out; InputStream in = connection.getInputStream()) {
      // getContentLength is -1 when the length is unknown, and the total > 0 check then suppresses
      // progress.
      long total = connection.getContentLength();
      long done = 0;
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1; ) {
        target.write(buffer, 0, n);
        done += n;
        if (showProgress && total > 0) {
          // done and total are long, so done * 100 cannot overflow for large files. Example: total
          // 20000, after the first chunk 8192 * 100 / 20000 = 40. The last chunk always gives 100.
          int progress = (int) (done * 100 / total);
          // One post per chunk, and each post captures that chunk's own percentage.
          handler.post(() -> listener.onDownloading(progress));
        }
      }
    }
  }

  private void install() {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // The APK MIME type routes the intent to the package installer. NEW_TASK is needed because
    // builder.context need not be an Activity.
    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    builder.context.startActivity(intent);
  }

  // 检查与下载的每一步都在主线程走到这里，由它弹出对话框、显示进度
  private final OnUpdateListener listener = new OnUpdateListener() {
    @Override
    public void onStartCheck() {
      Log.i(TAG, "checking " + builder.checkUrl);
    }

    @Override
    public void onFinishCheck(UpdateInfo updateInfo) {
      Context context = builder.context;
      try {
        // Only a strictly higher server versionCode gets past here. Example: installed 1, server 2
        // shows the dialog, and server 1 returns silently.
        if (updateInfo.versionCode
            <= context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode) {
          return;
        }
      } catch (PackageManager.NameNotFoundException e) {
        throw new IllegalStateException(e);
      }
      new AlertDialog.Builder(context)
          .setTitle("发现新版本 " + updateInfo.versionName)
          .setMessage(updateInfo.changeLog)
          .setPositiveButton("更新", (dialog, which) -> download(updateInfo.apkUrl))
          .setNegativeButton("以后再说", null)
          .show();
    }

    @Override
    public void onStartDownload() {
      progressDialog = new ProgressDialog(builder.context);
      progressDialog.setTitle("正在下载");
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.show();
    }

    @Override
    public void onDownloading(int progress) {
      // Percentages 0–100 match ProgressDialog's default maximum of 100.
      progressDialog.setProgress(progress);
    }

    @Override
    public void onFinshDownload() {
      progressDialog.dismiss();
      if (builder.isAutoInstall) {
        install();
        return;
      }
      new AlertDialog.Builder(builder.context)
          .setTitle("下载完成")
          .setMessage("是否安装新版本？")
          .setPositiveButton("安装", (dialog, which) -> install())
          .setNegativeButton("取消", null)
          .show();
    }
  };
}
