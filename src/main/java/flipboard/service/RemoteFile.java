/*
 * Keeps a local copy of a named remote file in the shared directory under a hashed name, with a
 * bundled asset as fallback for a few names. refresh fetches with conditional validators kept in
 * SharedPreferences. applyResponse writes a successful body and updates those validators, then
 * deliverContents hands the bytes to the registered listeners and notifyReady publishes the file
 * on its stream. The ready flag marks that usable contents exist; setReady wakes threads blocked
 * in awaitReady. Failed fetches and unreadable copies lead to a timed retry through
 * scheduleRefresh.
 */
package flipboard.service;

import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Pair;

import androidx.collection.ArrayMap;

import dk.CollectionUtils;

import flipboard.util.FlipLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import app.messaging.MessageRelay;
import app.messaging.NoOpConsumer;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import okio.Okio;
import okio.Sink;

import retrofit2.Response;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.functions.Predicate;

public class RemoteFile {
    /**
     * Maps a remote name to an asset path. A listed name counts as ready before any download, and
     * readContents reads its asset while no downloaded copy exists.
     */
    private static final Map<String, String> BUNDLED_PATHS;
    static final FlipLogger log;
    private File file;
    final List<Listener> listeners;
    private MessageRelay<RemoteFile> observable;
    boolean ready;
    final String name;
    /**
     * At most one pending retry: scheduleRefresh sets it and the task clears it after running.
     */
    TimerTask refreshTask;

    public interface Listener {
        void onContents(String name, byte[] contents, boolean updated) throws IOException;

        void onError(String message);
    }

    static {
        FlipLogger flipLogger = FlipboardManager.getInstance2().getLogger();
        log = flipLogger;
        ArrayMap<String, String> arrayMap = new ArrayMap<>();
        BUNDLED_PATHS = arrayMap;
        arrayMap.put("config.json", "config/config.json");
        arrayMap.put("dynamicStrings.json", "config/dynamicStrings.json");
        arrayMap.put("services.json", "config/services.json");
        arrayMap.put("briefing-category-map-v2.json", "briefing-category-map.json");
    }

    RemoteFile(String name) {
        this.observable = new MessageRelay<>();
        this.listeners = new ArrayList<>();
        this.name = name;
        initFile();
    }

    private void removeLocalCopy(IOException iOException) {
        FlipLogger.main.error("Removing local copy of remote %s: exception=%E", this.name, iOException);
        // Clearing ready lets the retry two seconds later fetch regardless of staleness.
        setReady(false);
        this.file.delete();
        scheduleRefresh(2000L);
    }

    private void refresh(boolean deliverIfNotFetching) {
        FlipboardManager flipboardManager = FlipboardManager.getInstance2();
        boolean connected = flipboardManager.getNetworkManager().isConnected();
        boolean paused = flipboardManager.getNetworkManager().isPaused();
        long refetchBackgroundDuration = flipboardManager.getRefetchBackgroundDuration();
        // On metered networks refetch at most once a day, or the background duration
        // if that is longer.
        long refetchInterval = flipboardManager.getNetworkManager().isMetered() ? Math.max(refetchBackgroundDuration, DateUtils.DAY_IN_MILLIS) : refetchBackgroundDuration;
        // Example: with a one-hour background duration, an unmetered network refetches a copy
        // written over an hour ago, while a metered one waits a day.
        boolean stale = System.currentTimeMillis() - this.file.lastModified() >= refetchInterval;
        // A fetch needs a connected, unpaused network and either no usable copy or a stale one;
        // otherwise deliverIfNotFetching decides whether the current contents go out anyway.
        if (connected && !paused && (!this.ready || stale)) {
            Pair<String, String> cachedValidators = getCachedValidators();
            FlipboardManager.getInstance2().fetchRemoteFile(this.name, cachedValidators.first, cachedValidators.second).filter(new Predicate<Response<ResponseBody>>() {
                @Override
                public boolean test(Response<ResponseBody> response) {
                    // Only a 200 with a body passes the filter. A 304 is dropped, so nothing is
                    // delivered for an unchanged copy, and anything applyResponse throws reaches
                    // onError.
                    return RemoteFile.applyResponse(response.code(), response.body(), response.headers(), RemoteFile.this);
                }
            }).subscribe(new NoOpConsumer<Response<ResponseBody>>() {
                @Override
                public void onNext(Response<ResponseBody> response) {
                    RemoteFile.log.info("%s: ready", RemoteFile.this.name);
                    RemoteFile.this.deliverContents(true);
                    RemoteFile.this.notifyReady();
                }

                @Override
                public void onError(Throwable th) {
                    RemoteFile.log.debug("failed to load %s: %s", RemoteFile.this.name, th.getMessage());
                    RemoteFile remoteFile = RemoteFile.this;
                    // Retry slowly while a usable copy exists and quickly while none does.
                    remoteFile.scheduleRefresh(remoteFile.ready ? 60000L : 5000L);
                }
            });
        } else if (deliverIfNotFetching) {
            log.debug("not fetching %s: ready=%s", this.name, this.ready, Boolean.TRUE);
            deliverContents(false);
            notifyReady();
        }
    }

    // Stores a successful response as the local copy; returns true only when new contents were written.
    public static boolean applyResponse(int code, ResponseBody body, Headers headers, RemoteFile remoteFile) {
        File file = remoteFile.getFile();
        // The body goes to a sibling .new file and is renamed over the old copy only once
        // complete, so a failed download leaves the previous copy in place.
        File newFile = new File(file.toString() + ".new");
        boolean updated = false;
        try {
            if (code == 304) {
                // Touching the timestamp restarts the staleness clock used by refresh without
                // rewriting the file.
                file.setLastModified(System.currentTimeMillis());
            } else if (code == 418) {
                String reason = headers.get("X-Flipboard-Reason");
                if (reason == null) {
                    reason = "service down for maintenance";
                }
                // Carries the server's reason header, or a default text, so the fetch fails and
                // refresh schedules a retry.
                throw new Error(reason);
            } else if (code == 200 && body != null) {
                Sink sink = Okio.sink(newFile);
                try {
                    body.source().readAll(sink);
                } finally {
                    sink.close();
                }
                if (file.exists()) {
                    file.delete();
                }
                if (!newFile.renameTo(file)) {
                    throw new Error("couldn't rename " + newFile + " to " + file);
                }
                SharedPreferences.Editor edit = FlipboardManager.getInstance2().getPreferences().edit();
                String lastModified = headers.get("Last-Modified");
                if (lastModified != null) {
                    edit.putString(remoteFile.getLastModifiedKey(), lastModified);
                } else {
                    // Removing a validator that the new response lacks keeps the next request from
                    // sending one that belonged to the replaced contents.
                    edit.remove(remoteFile.getLastModifiedKey());
                }
                String eTag = headers.get("Etag");
                if (eTag != null) {
                    edit.putString(remoteFile.getETagKey(), eTag);
                } else {
                    edit.remove(remoteFile.getETagKey());
                }
                edit.apply();
                updated = true;
            } else {
                throw new Error(body != null ? "unexpected http response: " + body.toString() : "unexpected http response");
            }
        } catch (IOException e) {
            newFile.delete();
            // Deletes the partial .new file and rethrows the failure unchecked so it can leave the
            // filter callback.
            throw new RuntimeException(e);
        } finally {
            if (body != null) {
                body.close();
            }
        }
        return updated;
    }

    private void deliverTo(Listener listener, boolean updated) {
        try {
            byte[] readContents = readContents();
            if (readContents != null) {
                // ready is set only when bytes were read; a missing copy reaches the listener as
                // onError.
                setReady(true);
                listener.onContents(this.name, readContents, updated);
                return;
            }
            listener.onError("missing local file for: " + this.name);
        } catch (IOException e) {
            // Any IOException thrown by onContents discards the local copy and schedules a
            // refetch.
            removeLocalCopy(e);
        }
    }

    private synchronized void setReady(boolean ready) {
        if (this.ready != ready) {
            this.ready = ready;
            notifyAll();
        }
    }

    void addListener(Listener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
        // A listener added late gets the current contents at once, flagged as not updated.
        if (this.ready) {
            deliverTo(listener, false);
        }
    }

    public void checkForUpdate() {
        // Fetches only when due and otherwise delivers nothing, unlike forceRefresh and reload.
        refresh(false);
    }

    public void forceRefresh() {
        setReady(false);
        refresh(true);
    }

    public void reload() {
        // Recomputes the file path and the ready flag from the current remoteFileKey before
        // refreshing.
        initFile();
        refresh(true);
    }

    public String getLastModifiedKey() {
        return "LastModified-" + this.name;
    }

    public File getFile() {
        return this.file;
    }

    public Observable<RemoteFile> getObservable() {
        return this.observable.getStream();
    }

    public Pair<String, String> getCachedValidators() {
        String lastModified;
        String eTagKey = getETagKey();
        String lastModifiedKey = getLastModifiedKey();
        String eTag = null;
        // Validators are sent only for an existing local copy; without one, both are null and the
        // request carries none.
        if (getFile().exists()) {
            eTag = FlipboardManager.getInstance2().getPreferences().getString(eTagKey, null);
            lastModified = FlipboardManager.getInstance2().getPreferences().getString(lastModifiedKey, null);
        } else {
            lastModified = null;
        }
        // first is the ETag and second the Last-Modified value, the order in which refresh passes
        // them to fetchRemoteFile.
        return new Pair<>(eTag, lastModified);
    }

    public String getETagKey() {
        return "ETag-" + this.name;
    }

    boolean isBundled() {
        return BUNDLED_PATHS.containsKey(this.name);
    }

    public boolean isReady() {
        return this.ready;
    }

    public byte[] readContents() {
        try {
            InputStream inputStream = null;
            // A downloaded copy wins over the bundled asset; a name with neither is logged and
            // gives null.
            if (this.file.exists()) {
                log.debug("Reading from downloaded version for " + this.name);
                inputStream = new FileInputStream(this.file);
            } else {
                if (BUNDLED_PATHS.containsKey(this.name)) {
                    log.debug("Reading bundled version for " + this.name);
                    inputStream = FlipboardManager.getInstance2().getAssetManager().open(BUNDLED_PATHS.get(this.name));
                }
            }
            if (inputStream != null) {
                // The buffer is sized by available() and read in full, so the stream has to report
                // its whole length up front.
                byte[] contents = new byte[inputStream.available()];
                try {
                    new DataInputStream(inputStream).readFully(contents);
                    return contents;
                } finally {
                    inputStream.close();
                }
            }
            log.error("failed to load %s", this.name);
            return null;
        } catch (IOException unused) {
            log.error("failed to load %s", this.name);
            return null;
        }
    }

    void deliverContents(boolean updated) {
        byte[] readContents = readContents();
        // When the read fails, every listener gets this error instead of contents, and ready is
        // still set.
        String error = readContents == null ? "failed to load file: " + this.name : null;
        try {
            setReady(true);
            // Walking from the end lets a listener remove itself during its callback without
            // another being skipped. An IOException ends the loop, so listeners not yet reached
            // miss this delivery.
            for (int size = this.listeners.size() - 1; size >= 0; size--) {
                Listener listener = this.listeners.get(size);
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onContents(this.name, readContents, updated);
                }
            }
        } catch (IOException e) {
            removeLocalCopy(e);
        }
    }

    void notifyReady() {
        setReady(true);
        this.observable.send(this);
    }

    public void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    synchronized void scheduleRefresh(long delay) {
        // While the network is paused no retry is queued, and only a later refresh call restarts
        // fetching.
        if (FlipboardManager.getInstance2().getNetworkManager().isPaused()) {
            return;
        }
        // A request made while a task is pending is dropped along with its delay, so a 60-second
        // retry cannot be shortened to 5 seconds until it fires.
        if (this.refreshTask == null) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    RemoteFile.this.checkForUpdate();
                    synchronized (RemoteFile.this) {
                        RemoteFile.this.refreshTask = null;
                    }
                }
            };
            this.refreshTask = task;
            FlipboardManager.getInstance2().getTimer().schedule(this.refreshTask, delay);
        }
    }

    void initFile() {
        FlipboardManager flipboardManager = FlipboardManager.getInstance2();
        String cacheKey = flipboardManager.remoteFileKey(this.name);
        // The file name is the hash of the manager's key for this name plus a _1 suffix, so reload
        // points at a different file when that key changes.
        File file = new File(flipboardManager.getSharedDirectory(), CollectionUtils.hash(cacheKey) + "_1");
        this.file = file;
        // A bundled name starts ready even without a download, because readContents can fall back
        // to the asset.
        setReady(file.exists() || isBundled());
    }

    /**
     * deadline is an absolute System.currentTimeMillis time, not a duration. On timeout the method
     * returns without throwing, so callers check isReady.
     */
    public synchronized void awaitReady(long deadline) throws InterruptedException {
        long currentTimeMillis = System.currentTimeMillis();
        // The loop absorbs spurious wakeups and keeps the wait argument positive, since wait(0)
        // would block with no timeout. Example: a deadline 5000 ms ahead waits up to 5000 ms, then
        // only for whatever remains after each early wakeup.
        while (currentTimeMillis < deadline && !this.ready) {
            wait(deadline - currentTimeMillis);
            currentTimeMillis = System.currentTimeMillis();
        }
    }
}
