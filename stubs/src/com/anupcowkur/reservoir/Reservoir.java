// Stand-in for the Reservoir disk cache (not served here): a small working cache of JSON files under the app cache folder.
package com.anupcowkur.reservoir;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps each entry as a JSON file (Gson) in a folder under the app cache folder. Work runs on one
 * background thread; callbacks come on the main thread. When the folder grows past the size
 * given to {@link #init}, the oldest entries are deleted.
 */
public final class Reservoir {
    private static final String FOLDER = "reservoir";
    private static final Gson GSON = new Gson();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Executor WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "reservoir");
        thread.setDaemon(true);
        return thread;
    });

    private static volatile File dir;
    private static volatile long maxBytes;

    private Reservoir() {
    }

    public static synchronized void init(Context context, long maxSize) throws Exception {
        File folder = new File(context.getCacheDir(), FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        maxBytes = maxSize;
        dir = folder;
    }

    /** A missing key ends in onFailure. */
    public static <T> void getAsync(final String key, final Class<T> classOfT,
            final ReservoirGetCallback<T> callback) {
        WORKER.execute(() -> {
            try (Reader reader = new InputStreamReader(new FileInputStream(file(key)), "UTF-8")) {
                final T object = GSON.fromJson(reader, classOfT);
                MAIN.post(() -> callback.onSuccess(object));
            } catch (FileNotFoundException e) {
                MAIN.post(() -> callback.onFailure(new IOException("no entry for key " + key)));
            } catch (Exception e) {
                MAIN.post(() -> callback.onFailure(e));
            }
        });
    }

    public static void putAsync(final String key, final Object object,
            final ReservoirPutCallback callback) {
        WORKER.execute(() -> {
            try {
                File file = file(key);
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                    GSON.toJson(object, writer);
                }
                trim(file);
                MAIN.post(callback::onSuccess);
            } catch (Exception e) {
                MAIN.post(() -> callback.onFailure(e));
            }
        });
    }

    /** Deleting a key that is not there also succeeds. */
    public static void deleteAsync(final String key, final ReservoirDeleteCallback callback) {
        WORKER.execute(() -> {
            try {
                File file = file(key);
                if (file.exists() && !file.delete()) {
                    throw new IOException("cannot delete " + file);
                }
                MAIN.post(callback::onSuccess);
            } catch (Exception e) {
                MAIN.post(() -> callback.onFailure(e));
            }
        });
    }

    public static void clearAsync(final ReservoirClearCallback callback) {
        WORKER.execute(() -> {
            try {
                for (File file : files()) {
                    if (!file.delete()) {
                        throw new IOException("cannot delete " + file);
                    }
                }
                MAIN.post(callback::onSuccess);
            } catch (Exception e) {
                MAIN.post(() -> callback.onFailure(e));
            }
        });
    }

    private static File file(String key) throws IOException {
        return new File(folder(), "k_" + URLEncoder.encode(key, "UTF-8"));
    }

    private static File folder() {
        File folder = dir;
        if (folder == null) {
            throw new IllegalStateException("Reservoir.init was not called");
        }
        return folder;
    }

    private static File[] files() throws IOException {
        File[] files = folder().listFiles();
        if (files == null) {
            throw new IOException("cannot list " + folder());
        }
        return files;
    }

    /** Deletes the oldest entries until the folder fits; an entry too big on its own fails. */
    private static void trim(File written) throws IOException {
        if (written.length() > maxBytes) {
            written.delete();
            throw new IOException("entry is larger than the cache");
        }
        File[] files = files();
        // Entries here are evicted by file modification time, so only a put makes an entry newer
        // and reading it with getAsync does not; Reservoir itself stores entries in a
        // DiskLruCache, which evicts the least recently used entries, reads included.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        for (File file : files) {
            if (total <= maxBytes) {
                break;
            }
            if (!file.equals(written)) {
                total -= file.length();
                file.delete();
            }
        }
    }
}
