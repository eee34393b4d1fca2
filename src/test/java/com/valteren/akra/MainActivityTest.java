/*
 * Launches MainActivity under Robolectric through TestApp and checks what a user meets: the
 * version label and WebView settings, the start URL, how WISH and UPDATEAPP extras route, the
 * offline toast and Error dialog whose positive button retries, swipe-to-refresh, the back key and
 * restore after recreation. Two tests follow side effects of the launch instead, the FCM topic
 * subscription and the input of the welcome work, which is then run against a local listener.
 * Every test starts from TestApp.prepare, and the WebViewWithHistory shadow records page history,
 * so back navigation and restore can be checked.
 */
package com.valteren.akra;

import static com.valteren.akra.TestApp.app;
import static com.valteren.akra.TestApp.connectivity;
import static com.valteren.akra.TestApp.launch;
import static com.valteren.akra.TestApp.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Data;
import androidx.work.ListenableWorker;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.WebViewWithHistory.class)
public class MainActivityTest {
    /**
     * The URL the app is expected to load first; the wish and page URLs in these tests are built
     * on it.
     */
    private static final String START = "https://akra.example";

    @Before
    public void setUp() throws Exception {
        TestApp.prepare();
    }

    @Test
    public void launchOpensTheWebApp() {
        MainActivity activity = launch().get();
        assertTrue(activity.getSupportActionBar() != null);
        assertEquals("Version 1.0.0", ((TextView) activity.findViewById(R.id.textVersion)).getText().toString());
        WebView webView = webView(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(START, webView.getUrl());
    }

    @Test
    public void notificationExtrasOpenTheWishOrTheStore() {
        // A WISH extra opens the start URL with a wish query, so WISH=5 gives START/?wish=5, and
        // no other activity is started.
        assertEquals(START + "/?wish=5", webView(launch("WISH", "5").get()).getUrl());
        assertNull(shadowOf(app).getNextStartedActivity());

        // UPDATEAPP leaves the start page in place and starts an ACTION_VIEW of the Play Store
        // details page for the given package, aimed at the store app's package.
        assertEquals(START, webView(launch("UPDATEAPP", "com.valteren.akra").get()).getUrl());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.valteren.akra", store.getDataString());
    }

    @Test
    public void offlineLaunchOffersToTryAgain() {
        // With no active network, CheckNetwork reports offline at launch, so the WebView never
        // loads a URL.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        WebView webView = webView(launch().get());
        assertNull(webView.getUrl());
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        // The shadow still reports no network here, yet the retry is expected to load the start
        // URL.
        tryAgain();
        assertEquals(START, webView.getUrl());
    }

    @Test
    public void pageErrorBlanksThePageAndTryAgainGoesBack() {
        WebView webView = webView(launch().get());
        webView.loadUrl(START + "/news");
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the client's error callback is called directly,
        // as if loading /news had failed.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", START + "/news");
        assertEquals("about:blank", webView.getUrl());
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        tryAgain();
        // about:blank was pushed onto the history after /news, so going back on retry lands on the
        // failed page.
        assertEquals(START + "/news", webView.getUrl());
    }

    @Test
    public void swipeToRefresh() throws Exception {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        // Online with a page shown, a refresh reloads that page instead of loading a new URL.
        refresh(activity);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(START, webView.getUrl());

        // After a page error the refresh goes back to the failed page, and the next one reloads.
        webView.loadUrl(START + "/news");
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", START + "/news");
        refresh(activity);
        assertEquals(START + "/news", webView.getUrl());
        refresh(activity);
        // The count is cumulative: one reload from the first refresh and one from this refresh,
        // while the refresh that returned to /news added none.
        assertEquals(2, shadowOf(webView).getReloadInvocations());

        NetworkInfo online = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        ShadowToast.reset();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // The spinner is turned on beforehand, so the next check shows that an offline refresh
        // turns it off.
        swipe.setRefreshing(true);
        refresh(activity);
        assertFalse(swipe.isRefreshing());
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());

        // Started offline, nothing loaded: once online, the refresh loads the start URL.
        MainActivity offlineStart = launch().get();
        // Putting back the saved NetworkInfo brings the shadow online again.
        shadowOf(connectivity()).setActiveNetworkInfo(online);
        refresh(offlineStart);
        assertEquals(START, webView(offlineStart).getUrl());
    }

    @Test
    public void backKeyWalksTheHistory() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        webView.loadUrl(START + "/news");
        // The first press steps back from /news to START inside the WebView instead of leaving the
        // activity.
        pressBack(activity);
        assertEquals(START, webView.getUrl());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        // Only one goBack happened: at START no history is left, so the second press finishes the
        // activity.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsThePage() {
        ActivityController<MainActivity> controller = launch();
        WebView webView = webView(controller.get());
        webView.loadUrl(START + "/news");
        webView.loadUrl(START + "/news/1");
        Bundle state = new Bundle();
        // The bundle is filled before the teardown, as the system does before it recreates an
        // activity.
        controller.saveInstanceState(state).pause().stop().destroy();

        ActivityController<MainActivity> recreated = Robolectric.buildActivity(MainActivity.class, controller.getIntent()).create(state);
        // Right after create no page is shown; the URL comes back only with restoreInstanceState.
        assertNull(webView(recreated.get()).getUrl());
        recreated.start().restoreInstanceState(state).resume();
        webView = webView(recreated.get());
        assertEquals(START + "/news/1", webView.getUrl());
        webView.goBack();
        // Going back after the restore shows that the whole WebView history returned, not just the
        // last URL.
        assertEquals(START + "/news", webView.getUrl());
    }

    @Test
    public void launchSubscribesToThePackageTopic() throws Exception {
        launch();
        String queue = null;
        // The client queues the operation from the main thread once its background set-up is done.
        for (int i = 0; i < 50 && queue == null; i++) {
            // Polls up to 50 times at 100 ms, about five seconds, idling the main looper each
            // round so the queued operation can run.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            // Firebase stores its pending topic operations in this preferences file, so the
            // subscription can be seen without a server.
            queue = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", null);
        }
        // The queue must hold the single entry for the topic named after the package.
        assertEquals("S!package_com.valteren.akra,", queue);
    }

    @Test
    public void launchEnqueuesTheWelcomeWorkThatPostsItsParams() throws Exception {
        launch();
        Data input = TestApp.welcomeWorkInput();
        assertEquals("start", input.getString("status"));
        // Compared as sets of key=value parts, so the order of the parameters in postparams does
        // not matter.
        assertEquals(new HashSet<>(Arrays.asList("package=com.valteren.akra", "nid=1")),
                new HashSet<>(Arrays.asList(input.getString("postparams").split("&"))));
        assertEquals("https://notify.example/listener/welcome_com.valteren.akra.php", input.getString("posturl"));

        try (TestApp.Listener listener = new TestApp.Listener(200, new byte[0])) {
            // Only posturl is swapped for the local listener, while status and postparams stay as
            // enqueued, so the endpoint in the input is never contacted.
            Data local = new Data.Builder().putAll(input).putString("posturl", listener.url()).build();
            assertEquals(ListenableWorker.Result.success(), TestApp.runWelcomeWork(local));
            assertEquals("POST", listener.method);
            assertEquals("application/x-www-form-urlencoded", listener.contentType);
            assertEquals(input.getString("postparams"), listener.body);
        }
    }

    /**
     * Asserts the Error dialog is up, presses its positive button, then drains the main looper so
     * the retry and the dismissal have both run before the dialog is checked as closed.
     */
    private static void tryAgain() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error", shadowOf(dialog).getTitle());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh directly,
     * which reaches the activity's handler without a swipe gesture; it depends on that field name
     * inside the library.
     */
    private static void refresh(MainActivity activity) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeContainer))).onRefresh();
    }

    /**
     * Sends a down and up pair through dispatchKeyEvent, as a real key press would, then idles so
     * any navigation or finish has run.
     */
    private static void pressBack(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
