/*
 * Parses the update server's answer. All four keys are required, and a missing key, a wrong type
 * or text that is not JSON makes the constructor throw JSONException.
 */
package com.bradero.update;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo {
  public final int versionCode;
  public final String versionName;
  public final String apkUrl;
  public final String changeLog;

  public UpdateInfo(String json) throws JSONException {
    JSONObject object = new JSONObject(json);
    versionCode = object.getInt("versionCode");
    versionName = object.getString("versionName");
    apkUrl = object.getString("apkUrl");
    changeLog = object.getString("changeLog");
  }
}
