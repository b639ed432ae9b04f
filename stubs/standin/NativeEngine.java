// Stand-in for the game's native engine: the side that NativeHelper's `native` methods reach.
// It records what it is handed (bitmaps, resource paths and statuses, HTTP answers, script runs,
// environment values) and answers what the run sets (the script run's result, closing all
// events, the director being active). A run gives NativeHelper's native methods these bodies
// (under Robolectric, a shadow of NativeHelper hands each call on here).
package standin;

import java.util.ArrayList;
import java.util.List;

public final class NativeEngine {

    /** A texture handed over: its key and the bitmap (null when the load failed; Object keeps this free of android.*). */
    public record Bitmap(String key, Object bitmap) {
    }

    /** A resource the engine was told about: its key, the local path and the status (1 loaded, 0 failed). */
    public record Resource(String key, String path, int status) {
    }

    /** An HTTP answer: the request id, its status code and body. */
    public record HttpAnswer(int requestId, int statusCode, String response) {
    }

    /** An environment value set by name (null when the name was cleared). */
    public record Env(String name, Object value) {
    }

    private static final Object lock = new Object();

    private static final List<Bitmap> bitmaps = new ArrayList<>();
    private static final List<Resource> resources = new ArrayList<>();
    private static final List<HttpAnswer> httpAnswers = new ArrayList<>();
    private static final List<String> scriptRuns = new ArrayList<>();
    private static final List<Env> environment = new ArrayList<>();

    private static int scriptResult = 1;
    private static int closeAllResult = 0;
    private static boolean directorActive = false;

    private NativeEngine() {
    }

    /** Forgets what was recorded and sets the answers back: script runs succeed, nothing to close, director idle. */
    public static void reset() {
        synchronized (lock) {
            bitmaps.clear();
            resources.clear();
            httpAnswers.clear();
            scriptRuns.clear();
            environment.clear();
            scriptResult = 1;
            closeAllResult = 0;
            directorActive = false;
        }
    }

    // ---- what the run sets ----

    public static void setScriptResult(int result) {
        synchronized (lock) {
            scriptResult = result;
        }
    }

    public static void setCloseAllResult(int result) {
        synchronized (lock) {
            closeAllResult = result;
        }
    }

    public static void setDirectorActive(boolean active) {
        synchronized (lock) {
            directorActive = active;
        }
    }

    // ---- the engine's side of NativeHelper's native methods ----

    public static int closeAll() {
        synchronized (lock) {
            return closeAllResult;
        }
    }

    public static int directorIsActive() {
        synchronized (lock) {
            return directorActive ? 1 : 0;
        }
    }

    public static void httpRequestCallback(int requestId, int statusCode, String response) {
        record(() -> httpAnswers.add(new HttpAnswer(requestId, statusCode, response)));
    }

    public static void initBitmapData(Object bitmap, String key) {
        record(() -> bitmaps.add(new Bitmap(key, bitmap)));
    }

    public static void resourceLoaded(String key, String path, int status) {
        record(() -> resources.add(new Resource(key, path, status)));
    }

    public static int setEnv(String name, Object value) {
        record(() -> environment.add(new Env(name, value)));
        return 1;
    }

    public static int runScriptResource(String url) {
        synchronized (lock) {
            scriptRuns.add(url);
            lock.notifyAll();
            return scriptResult;
        }
    }

    // ---- what was recorded (copies) ----

    public static List<Bitmap> bitmaps() {
        synchronized (lock) {
            return new ArrayList<>(bitmaps);
        }
    }

    public static List<Resource> resources() {
        synchronized (lock) {
            return new ArrayList<>(resources);
        }
    }

    public static List<HttpAnswer> httpAnswers() {
        synchronized (lock) {
            return new ArrayList<>(httpAnswers);
        }
    }

    public static List<String> scriptRuns() {
        synchronized (lock) {
            return new ArrayList<>(scriptRuns);
        }
    }

    public static List<Env> environment() {
        synchronized (lock) {
            return new ArrayList<>(environment);
        }
    }

    /** Number of calls recorded so far, of every kind. */
    public static int callCount() {
        synchronized (lock) {
            return bitmaps.size() + resources.size() + httpAnswers.size() + scriptRuns.size() + environment.size();
        }
    }

    /**
     * Waits until at least {@code count} calls are recorded (the engine's calls come from worker
     * threads) or the time is up; returns whether they came.
     */
    public static boolean awaitCalls(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            while (callCount() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                lock.wait(left);
            }
            return true;
        }
    }

    private static void record(Runnable r) {
        synchronized (lock) {
            r.run();
            lock.notifyAll();
        }
    }
}
