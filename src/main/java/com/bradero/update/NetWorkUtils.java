/*
 * Reports whether the device has a network connection and whether it is Wi-Fi, using a single
 * snapshot of the active network taken when the object is built.
 */
package com.bradero.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtils {
  private Context mContext;
  private ConnectivityManager connectivityManager;
  private NetworkInfo networkInfo;

  public NetWorkUtils(Context context) {
    mContext = context;
    connectivityManager =
        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The state is read once here, so later calls report the state at construction time, not the
    // current one; a null result means no active network.
    networkInfo = connectivityManager.getActiveNetworkInfo();
  }

  /**
   * 判断当前手机有无网络连接
   *
   * @return true是有网络连接，false无网络连接
   */
  public boolean isConnected() {
    if (networkInfo != null && networkInfo.isConnected()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * 获取当前网络连接类型
   *
   * @return 0：无网络 1: wifi连接 2：非wifi连接
   */
  public int getNetType() {
    if (!isConnected()) {
      return 0;
    } else {
      if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        return 1;
      }
    }
    // Any connected type other than Wi-Fi, such as mobile data, ends here and returns 2.
    return 2;
  }
}
