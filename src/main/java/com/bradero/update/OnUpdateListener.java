/*
 * Callbacks for checking for an update and for downloading it with progress.
 */
package com.bradero.update;

/**
 * 更新监听器
 */
public interface OnUpdateListener {
  void onStartCheck();

  void onFinishCheck(UpdateInfo updateInfo);

  void onStartDownload();

  void onDownloading(int progress);

  void onFinshDownload();
}
