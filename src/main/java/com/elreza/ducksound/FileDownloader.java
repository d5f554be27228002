package com.elreza.ducksound;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * IntentService that downloads one URI to one file per intent, on its worker thread, and reports
 * each step as a local broadcast carrying the request's extras, so the receiver can tell which
 * cache and which autoplay request a result belongs to. Cancel requests are handled in
 * onStartCommand instead, because a queued intent reaches onHandleIntent only after the running
 * download ends.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.elreza.ducksound.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.elreza.ducksound.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.elreza.ducksound.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * The least time between two PROGRESS broadcasts; each one updates a notification.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * URI -> number of CANCEL intents received in onStartCommand (main thread) that the worker
     * has not reached yet. While it is above zero, every download of the URI queued before the
     * cancel, or running, is cancelled; the worker counts it down when it reaches the CANCEL
     * intent, so downloads requested after the cancel run.
     */
    private final Map<String, Integer> cancelled = new HashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                synchronized (cancelled) {
                    Integer count = cancelled.get(fromUri);
                    cancelled.put(fromUri, count != null ? count + 1 : 1);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled now.
            synchronized (cancelled) {
                Integer count = cancelled.remove(fromUri);
                if (count != null && count > 1) {
                    cancelled.put(fromUri, count - 1);
                }
            }
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast("ERROR", intent, null);
            return;
        }
        if (isCancelled(fromUri)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        File file = new File(toPath);
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            // The file is kept, and it is what the request asked for.
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        try {
            if (download(fromUri, file, intent)) {
                broadcast("DOWNLOADED", intent, null);
            } else {
                file.delete();
                broadcast("CANCELLED", intent, null);
            }
        } catch (IOException e) {
            file.delete();
            Bundle extras = new Bundle();
            extras.putString(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast("ERROR", intent, extras);
        }
    }

    /**
     * Copies the answer for the URI into the file, checking for a cancel between chunks.
     *
     * @return false when the download was cancelled, leaving a partial file.
     * @throws IOException when the request fails, the answer is refused or cut short.
     */
    private boolean download(String fromUri, File file, Intent intent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null) {
                // "text/html; charset=utf-8" is text/html.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(fromUri)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Bundle progress = new Bundle();
                        progress.putLong(EXTRA_PROGRESS_BYTES, done);
                        progress.putLong(EXTRA_TOTAL_BYTES, total);
                        broadcast("PROGRESS", intent, progress);
                    }
                }
            }
            if (isCancelled(fromUri)) {
                return false;
            }
            if (total >= 0 && done < total) {
                throw new IOException("Download cut short at " + done + " of " + total + " bytes: " + fromUri);
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(String fromUri) {
        synchronized (cancelled) {
            return cancelled.containsKey(fromUri);
        }
    }

    /**
     * Sends the named broadcast with the request's extras and any more.
     */
    private void broadcast(String name, Intent request, Bundle more) {
        Intent intent = new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        if (more != null) {
            intent.putExtras(more);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
