/*
 * Supplies the setup and helpers that the Robolectric tests share. prepare runs before each test:
 * it resets GlobalVar, clears Firebase's process-wide app and topic store, runs the Firebase init
 * provider again, and closes any earlier WorkManager database before setting up a test
 * WorkManager. launch builds MainActivity from the real launch intent with string extras and
 * drains the main looper. The welcome work's stored input can then be read back and run through
 * MyWorker on the calling thread, against a Listener that records what it was sent.
 */
package com.valteren.akra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the tests share: a fresh app with the manifest's Firebase provider, a WorkManager of this
 * test's own (the process-wide one would outlive the test), launches, and a listener on this
 * machine.
 */
final class TestApp {
    /**
     * Set by prepare; the helpers below read it, so they hold only after prepare has run.
     */
    static Application app;

    static void prepare() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        // Reset before every test, so each launch starts with these values null.
        GlobalVar.PACKAGE_NAME = null;
        GlobalVar.LASTSTATEWEBURL = null;
        // Firebase keeps its app and its topic store process-wide; each test has an app of its own.
        FirebaseApp.clearInstancesForTest();
        // The topic store sits in a private static weak reference; nulling it by reflection keeps
        // the next use from reusing an earlier test's store, and this depends on that private
        // field name.
        Field topicsStore = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference");
        topicsStore.setAccessible(true);
        topicsStore.set(null, null);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // getInstance() without a context is null when no WorkManager was set up, so a database is
        // closed only when an earlier test created one.
        if (WorkManagerImpl.getInstance() != null) {
            WorkManagerTestInitHelper.closeWorkDatabase();
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    /** A real WebView records each page it loads in its history, unless it is the page already shown. */
    @Implements(WebView.class)
    public static class WebViewWithHistory extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            // Checked before super.loadUrl changes the current URL; for example, loading START
            // twice in a row leaves one history entry.
            boolean samePage = url.equals(getUrl());
            super.loadUrl(url);
            if (!samePage) {
                pushEntryToHistory(url);
            }
        }
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Extras alternate key and value, so launch("WISH", "5") adds WISH with the value "5"; setup
     * runs create through resume, and idling runs what that left on the main looper.
     */
    static ActivityController<MainActivity> launch(String... extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    static Data welcomeWorkInput() throws Exception {
        // The unique work must already be enqueued, since get(0) throws on an empty list; its
        // input is read from the WorkManager database because WorkInfo does not carry it.
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("fcmworker_onstart").get();
        return WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(infos.get(0).getId().toString()).input;
    }

    static ListenableWorker.Result runWelcomeWork(Data input) {
        // doWork is called directly on the calling thread, so the network call has finished and
        // the result is known when this returns.
        return TestWorkerBuilder.from(RuntimeEnvironment.getApplication(), MyWorker.class, Executors.newSingleThreadExecutor()).setInputData(input).build().doWork();
    }

    /** A listener on this machine that answers every request with status and body, and keeps the last request's body. */
    static final class Listener implements AutoCloseable {
        final HttpServer server;
        /**
         * volatile because the handler writes these fields on the server's thread while the test
         * reads them on its own.
         */
        volatile String method;
        volatile String contentType;
        volatile String body;

        Listener(int status, byte[] answer) throws IOException {
            // Port 0 lets the system pick a free loopback port; url() reads the one chosen.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                method = exchange.getRequestMethod();
                contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // For HttpServer, -1 means no response body; otherwise the exact length of the
                // answer is sent.
                exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        @Override
        public void close() {
            // stop(0) shuts the server down at once, without waiting for exchanges in progress.
            server.stop(0);
        }
    }
}
