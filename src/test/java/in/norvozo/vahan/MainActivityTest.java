/*
 * Robolectric tests that launch MainActivity the way the launcher does and check how it handles
 * files the page offers for download, download-complete broadcasts and intent: links. Before each
 * test, launch() builds the activity and keeps its Capacitor bridge and WebView in fields that the
 * helper methods share. The download tests feed downloads straight into the WebView's download
 * listener and read the recorded requests back from the download-manager shadow. Completion is
 * simulated by broadcasting ACTION_DOWNLOAD_COMPLETE. Page events can only be checked after
 * listenOnPage() has registered the "download" listener, and after page() has drained every
 * looper.
 */
package in.norvozo.vahan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does and runs each job of RivayatPlugin through it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DownloadShadow.class)
public class MainActivityTest {

    /** Host set-up: Robolectric's download cursor has no media_type column, so the request answers. */
    @Implements(DownloadManager.class)
    public static class DownloadShadow extends ShadowDownloadManager {
        /**
         * Replaces the framework lookup with the MIME type stored on the queued request. If none
         * was set, String.valueOf turns the null into the text "null".
         */
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            // getRequest(id) returns the request recorded at enqueue time, and its shadow holds
            // the value given to setMimeType.
            return String.valueOf(shadowOf(getRequest(id)).getMimeType());
        }
    }

    /**
     * The last path segment matches the filename in the Content-Disposition header that download()
     * sends, so both name sources agree on report.pdf.
     */
    private static final String FILE_URL = "https://example.com/files/report.pdf";

    /**
     * Rebuilt for every test by launch(), so no state carries over between tests.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Bridge bridge;
    private WebView webView;

    @Before
    public void launch() {
        // Gives the shadow a current WebView package, so code that asks for it during setup gets a
        // non-null PackageInfo.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives the activity through create, start and resume, which is when the bridge
        // and its plugins get registered.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
    }

    @Test
    public void start() {
        // The plugin is looked up by the name RivayatNative, the same pluginId that listenOnPage()
        // posts to.
        assertTrue(bridge.getPlugin("RivayatNative").getInstance() instanceof RivayatPlugin);
        // Shows the activity installed its own download listener on the WebView during setup.
        assertNotNull(shadowOf(webView).getDownloadListener());
    }

    // --- saving a file the page offers

    @Test
    public void downloadIsQueuedWithCookiesAndAnnounced() {
        // The listener goes first, otherwise the started event would have no page listener to
        // reach.
        listenOnPage();
        // The cookie is stored for the exact URL, so it is expected back as the request's Cookie
        // header.
        CookieManager.getInstance().setCookie(FILE_URL, "session=abc");
        long id = download(FILE_URL);
        ShadowDownloadManager.ShadowRequest request = request(id);
        assertEquals(Uri.parse(FILE_URL), request.getUri());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        // TestAgent is the userAgent argument that download() passes to the listener.
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent")));
        assertEquals("report.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        assertTrue(request.getDestination().getPath().endsWith("Download/report.pdf"));
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());
        // The event is matched as the exact JSON the page receives, with the fileName and state
        // keys in this order.
        assertTrue(page().contains("{\"fileName\":\"report.pdf\",\"state\":\"started\"}"));
    }

    @Test
    public void nonHttpDownloadIsRefused() {
        // A blob: URL is not http(s), so no request is queued and the request count stays 0.
        download("blob:https://example.com/1234");
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This file can't be saved"));
    }

    // --- a download finishes

    @Test
    public void finishedDownloadOpensOnce() {
        listenOnPage();
        long id = download(FILE_URL);
        // The status is set on the shadow before the broadcast, so the receiver reads a successful
        // download.
        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        finish(id);
        assertTrue(page().contains("{\"fileName\":\"report.pdf\",\"state\":\"done\"}"));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The viewer gets the download manager's URI for the file, not a file path.
        assertEquals(downloads().getUriForDownloadedFile(id), open.getData());
        assertEquals("application/pdf", open.getType());
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Only the two required flags are compared, so any extra flags on the intent still pass.
        assertEquals(flags, open.getFlags() & flags);

        // A second completion for the same id must start nothing, so the file opens only once.
        finish(id);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedOrUnknownDownloadOpensNothing() {
        listenOnPage();
        long id = download(FILE_URL);
        request(id).setStatus(DownloadManager.STATUS_FAILED);
        // No request exists with id id + 1, so the last page event is still the earlier started
        // one.
        finish(id + 1);
        assertTrue(page().contains("\"state\":\"started\""));
        finish(id);
        assertTrue(page().contains("{\"fileName\":\"report.pdf\",\"state\":\"failed\"}"));
        assertEquals("Download failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void receiverIsGoneAfterDestroy() {
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver is registered on the application, so it is looked up there and not on the
        // activity.
        assertFalse(shadowOf(activity.getApplication()).getReceiversForIntent(complete).isEmpty());
        // Destroying the activity must unregister the receiver, or broadcasts would reach a dead
        // activity.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(complete).isEmpty());
    }

    // --- intent: links

    private static final String INTENT_LINK = "intent://scan/#Intent;scheme=zxing;component=com.other/.Hidden;"
            + "S.browser_fallback_url=";

    @Test
    public void intentLinkStartsBrowsable() {
        // The link carries a component, a fallback URL and a SEL; selector part. The started
        // intent keeps only its data and the browsable category, and drops the component and the
        // selector.
        assertTrue(bridge.launchIntent(Uri.parse(INTENT_LINK + "https%3A%2F%2Fexample.com%2Fapp;SEL;action=x;end")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("zxing://scan/", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());
        assertNull(started.getSelector());
    }

    @Test
    public void intentLinkFallsBackToWebOnly() {
        // With checkActivities on, starting an intent that nothing resolves throws, so the zxing
        // scheme fails and the fallback URL is tried.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/app"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.browser";
        info.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, info);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details"));
        // The market URI resolves too, yet it is not opened, because only web fallbacks are
        // followed.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, info);

        assertTrue(bridge.launchIntent(Uri.parse(INTENT_LINK + "https%3A%2F%2Fexample.com%2Fapp;end")));
        assertEquals(browser.getData(), shadowOf(activity).getNextStartedActivity().getData());

        assertTrue(bridge.launchIntent(Uri.parse(INTENT_LINK + "market%3A%2F%2Fdetails;end")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherLinksAreLeftToCapacitorAndBrokenOnesSwallowed() {
        // A plain https link returns true and is started with its URI unchanged.
        assertTrue(bridge.launchIntent(Uri.parse("https://example.org/page")));
        assertEquals("https://example.org/page", shadowOf(activity).getNextStartedActivity().getDataString());
        // A malformed intent link still returns true, but nothing is started.
        assertTrue(bridge.launchIntent(Uri.parse("intent:#Intent;bogus;end")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Adds a download listener the way the page does, through Capacitor's androidBridge. */
    private void listenOnPage() {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"1\","
                + "\"pluginId\":\"RivayatNative\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"download\"}}");
        // Runs the queued message, so the listener exists before the test continues.
        idle();
    }

    /**
     * The id is the request count minus one, since the shadow numbers requests from 0 in queue
     * order. The first download gives count 1 and id 0. With nothing queued the result is -1.
     */
    private long download(String url) {
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "TestAgent",
                "attachment; filename=\"report.pdf\"", "application/pdf", 100);
        return shadowOf(downloads()).getRequestCount() - 1;
    }

    private void finish(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The receiver runs on a looper, so the broadcast only takes effect after idling.
        idle();
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(shadowOf(downloads()).getRequest(id));
    }

    private DownloadManager downloads() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** What last reached the page. */
    private String page() {
        // Drains the loopers first, so events still queued for evaluateJavascript have been
        // delivered.
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * Idles every looper, main and background alike, because the plugin and the receiver may post
     * work to either.
     */
    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }
}
