/*
 * Intercepts WebView file downloads and `intent:` navigations for the Capacitor app. load installs
 * a download listener that hands http(s) URLs to the system DownloadManager. Each enqueued id is
 * recorded with its file name and mime type in a shared map. A DOWNLOAD_COMPLETE receiver later
 * looks that id up, checks the status, reports it to JS as a "download" event and tries to open
 * the file in a viewer. handleOnDestroy unregisters the receiver that load registered.
 */
package in.norvozo.vahan;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * JS <-> native bridge for the wrapper's native (non-web) features.
 *
 * Intercepts file downloads so files save to Downloads and open in the
 * device's viewer, and handles `intent:` links.
 */
@CapacitorPlugin(name = "RivayatNative")
public class RivayatPlugin extends Plugin {

    /**
     * Set in load and cleared in handleOnDestroy; null means no receiver is currently registered.
     */
    private BroadcastReceiver receiver;
    // downloadId -> String[]{ fileName, mimeType }
    private final Map<Long, String[]> pending = new HashMap<>();

    @Override
    public void load() {
        // Every WebView download goes through startDownload instead of the WebView's default
        // handling; contentLength is not used.
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                startDownload(url, userAgent, contentDisposition, mimeType));
        // DOWNLOAD_COMPLETE comes from the download manager, so the receiver
        // is registered as exported.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This is -1 when the extra is absent, and no pending entry has that id, so
                // onDownloadFinished simply returns.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                // Completions for downloads this plugin did not enqueue are ignored the same way,
                // because their ids are not in pending.
                onDownloadFinished(id);
            }
        };
        ContextCompat.registerReceiver(getContext(), receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected void handleOnDestroy() {
        // The null check together with the reset below makes a second destroy call do nothing.
        if (receiver != null) {
            try {
                getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // already unregistered
            }
            receiver = null;
        }
    }

    /**
     * Launches `intent:` URIs as browsable intents, falling back to their
     * browser_fallback_url. Other URIs keep the default handling.
     */
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        String scheme = url.getScheme();
        // Returning null leaves any non-intent URI, such as http or https, to Capacitor's default
        // loading.
        if (scheme == null || !scheme.equalsIgnoreCase("intent")) return null;

        Intent intent;
        try {
            // URI_INTENT_SCHEME parses the intent:...#Intent;...;end form, including extras such
            // as browser_fallback_url.
            intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return true; // unparseable intent: swallow it
        }
        // Adding BROWSABLE and clearing the component and selector means only activities that
        // accept browsable intents can be resolved, never an explicit target named in the link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        // Grant flags are cleared so the launched activity gets no access to this app's content URIs.
        intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            // The fallback comes from the parsed intent's extras, and only http(s) values are
            // opened; for example, a javascript: fallback just shows the toast.
            String fallback = intent.getStringExtra("browser_fallback_url");
            if (fallback != null && (fallback.startsWith("https://") || fallback.startsWith("http://"))) {
                try {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)));
                } catch (ActivityNotFoundException ignored) {
                    toast("No app found to open this link.");
                }
            } else {
                toast("No app found to open this link.");
            }
        }
        // True in every intent case, so the WebView never tries to load the intent: URI itself.
        return true;
    }

    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        // Only http(s) URLs can be handed to the download manager.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
            toast("This file can't be saved from the app. Open the website in your browser to download it.");
            return;
        }
        try {
        // guessFileName tries Content-Disposition first, then the URL path, then the mime type;
        // for example, .../report.pdf yields report.pdf.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Forward the WebView's cookies so authenticated downloads work.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) request.addRequestHeader("Cookie", cookies);
        if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
        request.setTitle(fileName);
        request.setDescription("Cargo Companion");
        if (mimeType != null && !mimeType.isEmpty()) request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // From Q onward files go to the public Downloads folder; older versions use the
        // app-specific external Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        } else {
            request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, fileName);
        }

        DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        long id = manager.enqueue(request);
        // Recorded after enqueue so the completion receiver can map the id back to its name and
        // web-supplied mime type.
        pending.put(id, new String[] { fileName, mimeType });
        toast("Downloading " + fileName);
        emit(fileName, "started");
        } catch (Exception e) {
            // never crash over a failed download
            toast("Couldn't start the download. Please try again.");
        }
    }

    private void onDownloadFinished(long id) {
        // remove rather than get, so a repeated broadcast for the same id is ignored.
        String[] info = pending.remove(id);
        if (info == null) return;
        DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        boolean ok = false;
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // getColumnIndex returns -1 for a missing column; that case counts as failure, as
                // do an empty cursor and any query exception.
                ok = status >= 0 && cursor.getInt(status) == DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (Exception e) {
            // treat as failure
        }
        emit(info[0], ok ? "done" : "failed");
        if (!ok) {
            toast("Download failed. Please try again.");
            return;
        }

        // Prefer the manager-reported mime type, falling back to the
        // web-provided one.
        Uri uri = manager.getUriForDownloadedFile(id);
        // Without a content URI there is nothing to open, so only the saved message is shown.
        if (uri == null) {
            toast(info[0] + " saved to Downloads");
            return;
        }
        String mime = manager.getMimeTypeForDownloadedFile(id);
        if (mime == null) mime = info[1];
        Intent open = new Intent(Intent.ACTION_VIEW);
        open.setDataAndType(uri, mime);
        // NEW_TASK allows launching from the plugin context, and the read grant lets the viewer
        // open the content URI.
        open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(open);
        } catch (ActivityNotFoundException e) {
            toast(info[0] + " saved to Downloads");
        }
    }

    /** Pushed to JS: download lifecycle (started | done | failed). */
    private void emit(String fileName, String state) {
        JSObject data = new JSObject();
        data.put("fileName", fileName);
        data.put("state", state);
        // JS listeners registered for "download" receive an object with fileName and state.
        notifyListeners("download", data);
    }

    /**
     * Callable from the broadcast receiver or any other thread, since the work is posted to the
     * activity's UI thread.
     */
    private void toast(String message) {
        // Toast must be shown on the UI thread.
        getActivity().runOnUiThread(() ->
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show()
        );
    }
}
