/*
 * Starts a Facebook authorization from the controller's context, cast to Activity, with args of
 * the form [callback name, array of permission strings]. The result is reported by a
 * FacebookAuthCallback that holds this task and the callback name. A missing or wrongly shaped
 * argument is logged, and no authorization starts.
 */
package com.elravo.fzmobile.fzview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;

class FacebookAuthorizeTask implements Runnable {

  final MainViewController host;
  private final JSONArray args;

  FacebookAuthorizeTask(MainViewController host, JSONArray args) {
    this.host = host;
    this.args = args;
  }

  @Override
  public void run() {
    try {
      String callbackName = args.getString(0);
      JSONArray permissionsArray = args.getJSONArray(1);
      ArrayList<String> permissions = new ArrayList<String>();

      for (int i = 0; i < permissionsArray.length(); i++) {
        permissions.add(permissionsArray.getString(i));
      }

      host.facebookProvider.authorize((Activity) host.getActivityContext(), permissions,
          new FacebookAuthCallback(this, callbackName));

    } catch (JSONException e) {
      host.logger.log(Level.SEVERE, "Unexpected json error", e);
    }
  }
}
