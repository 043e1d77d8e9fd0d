/*
 * check and update_dialog both run fetch, which reads the server's version on a background
 * MyThread and, if a dialog is due, posts show_dialog to the UI thread. Its Download button runs
 * download, which fetches the APK on another thread while a ProgressDialog shows the size so far,
 * then calls install back on the UI thread. The set_ methods fill fields that the worker threads
 * and the dialog read later, so they belong before the first check. Subclasses learn of failures
 * by overriding error_handler.
 */
package com.cyratia.share.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.network.HttpsClient;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.util.Locale;

//------------------------------------------------------------------------------------------------
// Update from http://<host>/<name>/version.txt (one line, e.g. "1.05") and
// http://<host>/<name>/<appName>.apk. The network work runs on its own thread, the dialogs on the
// UI thread; the APK is stored in folder and handed to the installer through the FileProvider
// whose authority is the package name.
public class SoftwareUpdate {

    Activity activity;
    File     folder;
    String   name, app_name;
    float    version;
    /**
     * Empty defaults show as blanks in the version dialog; a null user_name leaves the version
     * request without a query.
     */
    String   host = "", svn_revision = "", build_time = "", prefs_name = "", user_name = null;

    public SoftwareUpdate(Activity activity, File folder, String name, String app_name, float version) {
        this.activity = activity;
        this.folder = folder;
        this.name = name;
        this.app_name = app_name;
        this.version = version;
    }

    public void set_host(String host)           { this.host = host; }
    public void set_svn_revision(String rev)    { svn_revision = rev; }
    public void set_build_time(String time)     { build_time = time; }
    public void set_prefs_name(String prefs)    { prefs_name = prefs; }
    public void set_user_name(String user)      { user_name = user; }

    // Called on the UI thread with the reason an update failed.
    public void error_handler(String msg) {
    }

    /**
     * Used from worker threads, which may not touch the UI themselves.
     */
    void error(final String msg) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                error_handler(msg);
            }
        });
    }

    HttpsClient client() {
        // A fresh client per request, with a timeout of 10000.
        HttpsClient client = new HttpsClient(host, "80", false);
        client.setTimeout(10000);
        return client;
    }

    // Start-up check: the dialog only when the server has a newer version; otherwise silent.
    public void check() {
        fetch(false, true);
    }

    // Shows the server's version against the installed one; a download is offered when the
    // server's is newer, or always with force.
    public void update_dialog(boolean force, int mode) {
        fetch(force, false);
    }

    /**
     * With silent, failures and an up-to-date version end without any dialog; force only decides
     * whether the dialog offers a download.
     */
    void fetch(final boolean force, final boolean silent) {
        new MyThread() {
            public void run() {
                String path = "/" + name + "/version.txt";
                if (user_name != null) path += "?user=" + user_name;
                HttpsClient.HttpsResult result = client().loadString(path);
                float server;
                try {
                    if (result.hasError()) throw new Exception(result.getErrorText());
                    // Any error text or unparsable reply, such as an empty body, lands in the
                    // catch below.
                    server = Float.parseFloat(result.getString().trim());
                } catch (Exception e) {
                    if (!silent) error("Update server " + host + ": " + e.getMessage());
                    return;
                }
                final float server_version = server;
                // Versions are compared in hundredths so float error cannot decide: 1.05f times
                // 100 is just under 105 but rounds to 105, and a server 1.10 gives 110, which is
                // newer.
                final boolean newer = Math.round(server * 100) > Math.round(version * 100);
                if (silent && !newer) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        show_dialog(server_version, newer || force);
                    }
                });
            }
        }.start();
    }

    void show_dialog(float server_version, boolean offer) {
        MyDialog dialog = new MyDialog(activity, "Software Update");
        // Locale.US keeps a decimal point in the versions whatever the device language.
        String msg = String.format(Locale.US, "%s\n\nInstalled:  %.2f   SVN %s   %s\nServer:  %.2f",
                app_name, version, svn_revision, build_time, server_version);
        if (offer) {
            dialog.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog_if, int which) {
                    download();
                }
            });
            dialog.setNegativeButton("Cancel", null);
        } else {
            msg += "\n\nThe installed version is up to date.";
            dialog.setPositiveButton("OK", null);
        }
        dialog.setMessage(msg);
        dialog.show();
    }

    void download() {
        final File apk = new File(folder, app_name + ".apk");
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("Download " + apk.getName());
        // Not cancelable, so the user waits until the download thread posts its result.
        progress.setCancelable(false);
        progress.show();

        final HttpsClient client = client();
        client.setOnProgressListener(new HttpsClient.OnProgressListener() {
            // The listener may be called from the download thread, so the message change is posted
            // to the UI thread.
            public void onProgress(final int kb) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progress.setMessage("Download " + apk.getName() + "   " + kb + " KB");
                    }
                });
            }
        });

        new MyThread() {
            public void run() {
                // Saved as folder/<app_name>.apk and fetched from /<name>/<app_name>.apk on the
                // server.
                final HttpsClient.HttpsResult result = client.loadFile("/" + name + "/" + apk.getName(), apk);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progress.dismiss();
                        // Already on the UI thread, so error_handler is called directly rather
                        // than through error.
                        if (result.hasError()) error_handler("Download " + apk.getName() + ": " + result.getErrorText());
                        else install(apk);
                    }
                });
            }
        }.start();
    }

    void install(File apk) {
        try {
            // getUriForFile throws when the file lies outside the provider's configured paths;
            // that and a missing installer both end in error_handler.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Lets the installer read the content URI for this one intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            error_handler(e.toString());
        }
    }
}
