/*
 * Hosts a WebView that shows the app's configured site, with swipe-to-refresh, back-key history
 * navigation and a retry dialog when the connection fails. onCreate sets up the WebView client,
 * picks the first page from the launching intent's extras (UPDATEAPP also opens the store listing,
 * WISH adds a query parameter), subscribes to a messaging topic named after the package and
 * enqueues a one-time MyWorker run. GlobalVar.LASTSTATEWEBURL is shared by the error callback, the
 * refresh listener and the retry dialog to choose between going back and reloading. The stored
 * "defernotification" object, which the messaging service writes, decides whether the worker also
 * gets welcome post parameters.
 */
package com.valteren.akra;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Stored deferred-notification object loaded in onCreate; whether its "defernotification_1"
     * entry is absent decides if welcome parameters go to the worker.
     */
    JSONObject checkIfExist;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    private WebView webview;
    /**
     * Pairs that are form-encoded into the worker's "postparams" value when the welcome path runs.
     */
    HashMap<String, String> iamnewInstalled = new HashMap<>();
    /**
     * Both worker requests carry these constraints, so WorkManager holds them until a connected
     * network exists.
     */
    Constraints constraintsNotifWorker = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
    /**
     * One builder shared by onCreate and onDestroy, so the status, postparams and posturl values
     * put here in onCreate are also in the data built again in onDestroy.
     */
    Data.Builder inputWorker = new Data.Builder();
    JSONSharedPreferences containerSP = new JSONSharedPreferences();
    JSONObject singleNotificationObj = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //region Defining

        setTheme(R.style.AppTheme);
        // setTheme above runs before super.onCreate and setContentView so the layout is inflated
        // with AppTheme.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set first because the topic name, preference name, store link and worker URL below all
        // read it.
        GlobalVar.PACKAGE_NAME = getApplicationContext().getPackageName();
        webview = this.findViewById(R.id.webView);
        mySwipeRefreshLayout = this.findViewById(R.id.swipeContainer);
        TextView txtVersion = this.findViewById(R.id.textVersion);
        // The shown version is the prefix string plus a fixed "1.0.0", not a value read from the
        // package.
        txtVersion.setText(getString(R.string.app_versionprefix) + "1.0.0");
        //endregion

        //region Webviews
        this.webview.setWebViewClient(new WebViewClient() {
            //region onReceivedError
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Marking "pageerror" makes the next swipe refresh go back instead of reloading;
                // about:blank replaces the browser's error page, and the dialog's "back" retry
                // resets the state and goes back.
                super.onReceivedError(view, errorCode, description, failingUrl);
                GlobalVar.LASTSTATEWEBURL = "pageerror";
                // make browser display blank
                webview.loadUrl("about:blank");
                Toast.makeText(MainActivity.this, "No Internet Connection", 3000).show();
                alertConnection("back");
            }
            //endregion
            //region onPageFinished
            @Override
            public void onPageFinished(WebView view, String url) {
                // Stops the refresh spinner for every finished load, including loads started
                // outside a swipe.
                mySwipeRefreshLayout.setRefreshing(false);
            }
            //endregion
        });
        // Scripts and DOM storage are enabled for the site's own pages.
        this.webview.getSettings().setJavaScriptEnabled(true);
        this.webview.getSettings().setDomStorageEnabled(true);
        webview.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // clears the background color and makes it transparent
        webview.setBackgroundColor(Color.TRANSPARENT);

        // Only a fresh start loads a page here; on recreation onRestoreInstanceState restores the
        // WebView history, which a load here would replace.
        if (savedInstanceState == null) {
            //region Open webview / webpush
            if (CheckNetwork.isInternetAvailable(this)) {
                Intent intent = getIntent();
                PendingIntent.getActivity(MainActivity.this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Loads the home page behind, then opens this package's listing through the
                    // Play Store app; the extra is removed from the intent so it is not handled
                    // again when the intent is read later.
                    if (extras.containsKey("UPDATEAPP") == true) {
                        this.webview.loadUrl(getString(R.string.app_webviewurl));
                        extras.getString("UPDATEAPP");
                        Intent intentps = new Intent(Intent.ACTION_VIEW);
                        intentps.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        intentps.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + GlobalVar.PACKAGE_NAME));
                        intentps.setPackage("com.android.vending");
                        startActivity(intentps);
                        intent.removeExtra("UPDATEAPP");
                    }
                    // For WISH="abc" the page loaded is app_webviewurl + "/?wish=abc"; the value
                    // is appended as it arrives.
                    if (extras.containsKey("WISH") == true) {
                        String wish = extras.getString("WISH");
                        this.webview.loadUrl(getString(R.string.app_webviewurl) + "/?wish=" + wish);
                        intent.removeExtra("WISH");
                    }
                    // Falls back to the home page when the extras hold neither key.
                    if (extras.containsKey("UPDATEAPP") == Boolean.FALSE && extras.containsKey("WISH") == Boolean.FALSE) {
                        this.webview.loadUrl(getString(R.string.app_webviewurl));
                    }
                } else {
                    // A launch without extras, such as from the launcher, loads the home page.
                    this.webview.loadUrl(getString(R.string.app_webviewurl));
                }
            } else {
                // Offline at launch: nothing is loaded, and the dialog's "home" retry loads the
                // home page.
                Toast.makeText(this, "No Internet Connection", 3000).show();
                alertConnection("home");
            }
            //endregion
        }

        //region Refreshing
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // After an error, goBack leaves the about:blank page; otherwise the
                        // current page is reloaded, or the home page loaded when nothing has
                        // loaded yet (getUrl is null). Either way the state becomes "pagefinished"
                        // so the next refresh reloads normally.
                        if (CheckNetwork.isInternetAvailable(MainActivity.this)) {
                            if (GlobalVar.LASTSTATEWEBURL == "pageerror") {
                                webview.goBack();
                            } else {
                                if (webview.getUrl() != null) {
                                    webview.reload();
                                    webview.loadUrl(webview.getUrl());
                                } else {
                                    webview.loadUrl(getString(R.string.app_webviewurl));
                                }
                            }
                            GlobalVar.LASTSTATEWEBURL = "pagefinished";
                        } else {
                            // Offline: the spinner is stopped here because no load will reach
                            // onPageFinished.
                            mySwipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(MainActivity.this, "No Internet Connection", 3000).show();
                        }
                    }
                }
        );
        //endregion
        //endregion

        //region Topic
        FirebaseMessaging.getInstance().subscribeToTopic("package_" + GlobalVar.PACKAGE_NAME)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    // Every install of this package joins topic "package_<package name>", so one
                    // topic message reaches all of them; the result is only logged.
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = "success subscribe";
                        if (!task.isSuccessful()) {
                            msg = "fail subscribe";
                        }
                        Log.d(TAG, msg + " topic " + "package_" + GlobalVar.PACKAGE_NAME);

                    }
                });
        //endregion

        //region Worker
        try {
            // Reads the object the messaging service saves when a notification with nid "1" is
            // shown.
            checkIfExist = containerSP.loadJSONObject(getApplicationContext(), "pref_" + GlobalVar.PACKAGE_NAME, "defernotification");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        inputWorker.putString("status", "start");
        // No record of nid 1 yet: welcome parameters are added to the worker data.
        if (checkIfExist.isNull("defernotification_1")) {
            iamnewInstalled.put("package", GlobalVar.PACKAGE_NAME);
            iamnewInstalled.put("nid", "1");
            StringBuilder result = new StringBuilder();
            boolean first = true;
            // Builds a form body; for package "com.valteren.akra" and nid "1" the result is
            // "package=com.valteren.akra&nid=1", with pair order following HashMap iteration.
            for (Map.Entry<String, String> entry : iamnewInstalled.entrySet()) {
                // The flag puts "&" only between pairs, never before the first.
                if (first)
                    first = false;
                else
                    result.append("&");
                try {
                    result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                result.append("=");
                try {
                    result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // The worker receives the encoded body and a URL built from the package name.
            inputWorker.putString("postparams", result.toString()).putString("posturl", "https://notify.example/listener/welcome_" + GlobalVar.PACKAGE_NAME + ".php");
        }
        // One run, started at least 3 seconds after enqueueing and only with a network.
        OneTimeWorkRequest workRequestNotification = new OneTimeWorkRequest.Builder(MyWorker.class)
                .setInputData(inputWorker.build())
                .setInitialDelay(3, TimeUnit.SECONDS)
                .setConstraints(constraintsNotifWorker)
                .build();
        // With KEEP, a still pending or running request of this unique name is kept and this one
        // dropped, so repeated launches do not stack runs.
        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("fcmworker_onstart", ExistingWorkPolicy.KEEP, workRequestNotification);
        PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(MyWorker.class, 15, TimeUnit.MINUTES)
                .setInputData(inputWorker.build())
                .setConstraints(constraintsNotifWorker)
                .build();

        //endregion

    }

    /**
     * Repeats onCreate's network check and extras handling: UPDATEAPP opens the store listing,
     * WISH loads the page with the wish parameter, neither loads the home page.
     */
    public void onResume(Bundle savedInstanceState) {
        super.onResume();

        if (CheckNetwork.isInternetAvailable(this)) {
            Intent intent = getIntent();
            PendingIntent.getActivity(MainActivity.this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("UPDATEAPP") == true) {
                    this.webview.loadUrl(getString(R.string.app_webviewurl));
                    extras.getString("UPDATEAPP");
                    Intent intentps = new Intent(Intent.ACTION_VIEW);
                    intentps.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intentps.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + GlobalVar.PACKAGE_NAME));
                    intentps.setPackage("com.android.vending");
                    startActivity(intentps);
                    intent.removeExtra("UPDATEAPP");
                }
                if (extras.containsKey("WISH") == true) {
                    String wish = extras.getString("WISH");
                    this.webview.loadUrl(getString(R.string.app_webviewurl) + "/?wish=" + wish);
                    intent.removeExtra("WISH");
                }
                if (extras.containsKey("UPDATEAPP") == Boolean.FALSE && extras.containsKey("WISH") == Boolean.FALSE) {
                    this.webview.loadUrl(getString(R.string.app_webviewurl));
                }
            } else {
                this.webview.loadUrl(getString(R.string.app_webviewurl));

            }
        } else {
            Toast.makeText(this, "No Internet Connection", 3000).show();
            alertConnection("home");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Enqueues the same unique work with the data built in onCreate; KEEP leaves a pending run
        // from onCreate in place.
        OneTimeWorkRequest workRequestNotification = new OneTimeWorkRequest.Builder(MyWorker.class)
                .setInputData(inputWorker.build())
                .setInitialDelay(3, TimeUnit.SECONDS)
                .setConstraints(constraintsNotifWorker)
                .build();
        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("fcmworker_onstart", ExistingWorkPolicy.KEEP, workRequestNotification);
        PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(MyWorker.class, 15, TimeUnit.MINUTES)
                .setInputData(inputWorker.build())
                .setConstraints(constraintsNotifWorker)
                .build();
    }

    //region Save webview's state
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward list into the bundle that onRestoreInstanceState reads
        // back.
        webview.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the history saved above; paired with onCreate skipping its first load when a
        // saved state exists.
        webview.restoreState(savedInstanceState);
    }
    //endregion

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            // The back key steps through page history first and only reaches the default handling
            // on the first page.
            webview.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * constate chooses the retry action: "reload" reloads, "back" clears the error state and goes
     * back past about:blank, "home" loads the home page, and any other value only dismisses.
     * Touching outside does not close the dialog.
     */
    public void alertConnection(final String constate) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setTitle("Error");
        alertDialog.setMessage("Check your internet connection and try again.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Try Again",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (constate == "reload") {
                            webview.reload();
                        } else if (constate == "back") {
                            GlobalVar.LASTSTATEWEBURL = "pagefinished";
                            webview.goBack();
                        } else if (constate == "home") {
                            webview.loadUrl(getString(R.string.app_webviewurl));
                        }
                    }
                });
        alertDialog.show();
    }

}
