/*
 * Turns a permission request's results into a dialog naming the first refused permission, built on
 * MyDialog with the app name as title.
 */
package com.cyratia.share.app;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.cyratia.share.dialog.MyDialog;

//------------------------------------------------------------------------------------------------
// Explains to the user why a refused permission is needed.
public class PermissionHandler {

    Activity activity;
    String   app_name;

    public PermissionHandler(Activity activity, String app_name) {
        this.activity = activity;
        this.app_name = app_name;
    }

    /**
     * permissions and grants are parallel arrays; only the first refusal is shown, and when all
     * are granted or grants is empty nothing happens.
     */
    public void handle_results(String message, String[] permissions, int[] grants) {
        for (int i = 0; i < grants.length; i++) {
            if (grants[i] != PackageManager.PERMISSION_GRANTED) {
                MyDialog dialog = new MyDialog(activity, app_name);
                dialog.setMessage(message + "\n\n" + permissions[i]);
                dialog.setPositiveButton("OK", null);
                dialog.show();
                return;
            }
        }
    }
}
