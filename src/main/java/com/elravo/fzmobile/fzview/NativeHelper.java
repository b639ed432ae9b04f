/*
 * Bridges the view layer and a native renderer through static state: the current FzView supplies
 * the context, host URI and controllers, and the native side calls the public static methods to
 * load textures, resources and scripts, send HTTP requests and reach the hidden web view.
 * Downloads land in an "fzcache" directory keyed by a hash of the absolute URL, and trimCache
 * bounds each cache directory. runScriptResource fills scriptVars from its JSON arguments, and
 * loadResource substitutes those values into URL placeholders. setScriptEnvironment pushes
 * scriptVars to native code. setView must run before anything that needs a context or a view;
 * until then those calls return early or return defaults.
 */
package com.elravo.fzmobile.fzview;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elravo.fzmobile.http.Header;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.RequestHeaders;

public final class NativeHelper {
    static final Logger LOGGER = Logger.getLogger("NativeHelper");
    private static final String SCHEME_FILE = "file";
    private static final String DATA_PATH_PREFIX = "/data";
    private static final String CACHE_DIR_NAME = "fzcache";
    /**
     * Applies to each cache directory separately, so up to this many files stay in the external
     * cache and the same number in the internal one.
     */
    private static final int MAX_CACHED_FILES = 15;
    static final String BATCH_PATH = "/static/batch";
    static final int BUFFER_SIZE = 1024;

    /**
     * The only source of context, host and controllers; when it is null most methods do nothing or
     * return a default.
     */
    private static FzView currentView;
    private static final String REQUIRE_KEY = "require";
    private static final String ENV_PREFIX = "VAR_";
    /**
     * Shared by loadResource (placeholder values) and setScriptEnvironment (values for native
     * code); a key mapped to null is kept until setScriptEnvironment clears it natively and
     * removes it.
     */
    static HashMap<String, Object> scriptVars = new HashMap<>();

    /**
     * Static, so the update task starts at most once per process, not once per attached view.
     */
    private static boolean firstAttach = true;

    private static ResourceCallback defaultCallback = new NativeResourceCallback();

    /**
     * Zero means no renderer is ready: closeEvent, isDirectorActive and runScriptResource then
     * skip their native calls.
     */
    private static int rendererVersion = 0;


    /**
     * Returns null when no view is attached; otherwise returns a file path that may not exist yet,
     * and callers check exists() themselves.
     */
    static File getCacheFile(String key) {
        String storageState = Environment.getExternalStorageState();
        Context context = NativeHelper.getContext();

        if (context == null) {
            return null;
        }

        // Скрипты и шейдеры храним во внутреннем кеше
        File dir = storageState.equals(Environment.MEDIA_MOUNTED) && !key.endsWith(".lua") && !key.endsWith(".vsh") && !key.endsWith(".fsh") ?
                context.getExternalCacheDir() : context.getCacheDir();
        // The subdirectory is created on demand so later writes to the returned file have a
        // parent.
        File subdir = new File(dir, CACHE_DIR_NAME);

        if (!subdir.exists()) {
            subdir.mkdirs();
        }

        // The name is the hex form of the key's String hash, e.g. a key hashing to 255 gives "ff";
        // the same URL therefore always maps to the same file.
        String fileName = Integer.toHexString(key.hashCode());
        return new File(subdir, fileName);
    }

    /**
     * Both storage locations are scanned because getCacheFile splits files between them by
     * extension.
     */
    static void trimCache() {
        Context context = getContext();

        if (context == null) {
            return;
        }

        File[] storageDirs;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            storageDirs = new File[]{
                    context.getExternalCacheDir(),
                    context.getCacheDir()
            };
        } else {
            storageDirs = new File[]{
                    context.getCacheDir()
            };
        }
        for (File sd : storageDirs) {
            File dir = new File(sd, CACHE_DIR_NAME);
            if (!dir.exists() || !dir.isDirectory()) {
                continue;
            }
            File[] files = dir.listFiles();
            // Sorting is only needed when there is something to delete; the comparator's order
            // decides which files survive.
            if (files.length > MAX_CACHED_FILES) {
                Arrays.sort(files, new FileModifiedComparator());
            }
            // Everything from position MAX_CACHED_FILES on is removed, e.g. 20 files leave 15 and
            // delete 5.
            for (int i = MAX_CACHED_FILES; i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    /**
     * Returns true only when a renderer is set and the native call reports a positive count; any
     * exception is treated as false.
     */
    public static boolean closeEvent() {
        try {
            if (NativeHelper.rendererVersion > 0 && nativeCloseAll() > 0) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    public static AssetManager getAssets() {
        Context context = getContext();
        return context == null ? null : context.getAssets();
    }

    /**
     * @return Context, может быть null
     */
    public static Context getContext() {
        return currentView == null ? null : currentView.getContext();
    }


    /**
     * Falls back to 1.0 (no scaling) when there is no context.
     */
    public static float getDisplayDensity() {
        Context context = getContext();
        return context == null ? 1.0f : context.getResources().getDisplayMetrics().density;
    }

    /**
     * @return разрешен ли показ нотификейшенов
     */
    public static int getIsNotificationsAllowed() {
        FzView view = getFzView();
        // Reported as an int: 1 only when a view exists and its controller allows notifications,
        // else 0.
        return view == null || (!view.getController().getNotificationsAllowed()) ? 0 : 1;
    }

    /**
     * @return разрешен ли показ пушек
     */
    public static int getIsPushesAllowed() {
        FzView view = getFzView();
        // Same scheme as notifications: 1 only with a view whose controller allows pushes.
        return view == null || (!view.getController().getPushesAllowed()) ? 0 : 1;
    }

    public static int getRendererVersion() {
        return NativeHelper.rendererVersion;
    }

    public static void loadBitmap(String textureId) {
        String scheme = Uri.parse(textureId).getScheme();
        // An inline texture is a data uri, given as it is ("data:...") or as a path ("/data:...").
        if (NativeHelper.DATA_PATH_PREFIX.equals(scheme) || NativeHelper.DATA_PATH_PREFIX.equals("/" + scheme)) {
            new Thread(new Base64TextureLoader(textureId)).start();
        } else {
            NativeHelper.loadResource(textureId, new TextureLoadCallback());
        }
    }

    public static void loadResource(String url) {
        loadResource(url, NativeHelper.defaultCallback);
    }

    /**
     * Загружает ресурс из файла или по сети.
     *
     * @param url      адрес - http или file
     * @param callback обработчик результата загрузки (коллбек)
     */
    public static void loadResource(String url, ResourceCallback callback) {
        // Callers get no result at all if the URL is not a file URL and no view is attached.
        Uri uri = Uri.parse(url);

        if (NativeHelper.SCHEME_FILE.equals(uri.getScheme())) {
            String path = uri.getPath();
            path = path.replaceFirst("^/", "");

            new Thread(new AssetCopyTask(url, path, callback)).start();
        } else {
            String expandedUrl = url;
            // Only non-null variables replace their "{name}" placeholder, so a variable cleared to
            // null leaves its placeholder in the URL, e.g. "/res/{lang}/a.png" with lang="en"
            // becomes "/res/en/a.png".
            for (String scriptVar : scriptVars.keySet()) {
                if (scriptVars.get(scriptVar) != null) {
                    expandedUrl = expandedUrl.replace("{" + scriptVar + "}", scriptVars.get(scriptVar).toString());
                }
            }

            // URI.resolve would read a leading "//" as a host name; cutting it to one slash keeps
            // the value a path on the view's host.
            if (expandedUrl.startsWith("//")) {
                expandedUrl = expandedUrl.substring(1);
            }

            FzView view = getFzView();

            if (view != null) {
                URI host = view.getHost();
                // Uri.encode leaves "/", "&", "?", "#" and "=" intact so the path and query
                // structure survive, and the resolved absolute URL is also the cache key.
                String targetUrl = host.resolve(Uri.encode(expandedUrl, "/&?#=")).toString();
                File target = getCacheFile(targetUrl);

                // A readable cached copy short-circuits the network and is still reported on a
                // separate thread, so the callback never runs on the caller's thread.
                if (target != null && target.exists() && target.canRead()) {
                    new Thread(new FileReadyNotifier(callback, url, target)).start();
                } else {
                    // Only the status is requested here; HttpDownloadCallback receives the target
                    // file and the original url as the key for the callback.
                    HttpManager.getInstance().getStatusOnlyAsync(targetUrl, new HttpDownloadCallback(targetUrl, callback, url, target));
                }
            }
        }
    }

    public static void notifyOfferDidShow() {
        FzView view = getFzView();
        if (view != null) {
            view.getObservable().notifyOfferShow();
        }
    }

    public static void notifyOfferDidHide() {
        FzView view = getFzView();
        if (view != null) {
            view.getObservable().notifyOfferHide();
        }
    }

    public static void runJsInInvisibleWebView(String message) {
        FzView view = getFzView();
        if (view != null) {
            HiddenFzViewController hiddenController = view.getControllerHidden();
            hiddenController.executeScript(message);
        }
    }

    /**
     * Collects every file the script needs into urls, resets and refills scriptVars, then either
     * runs the script natively at once or hands the list to ResourceLoadTask.
     */
    public static void runScriptResource(String url, String vars) {
        if (NativeHelper.rendererVersion == 0) {
            return;
        }
        ArrayList<String> urls = new ArrayList<>();

        FzView view = NativeHelper.getFzView();
        if (view == null) {
            return;
        }

        URI host = view.getHost();
        File target;
        // Long.MAX_VALUE makes the freshness test below always true, so without a "modified" value
        // the script is always fetched again.
        long modified = Long.MAX_VALUE;

        // Any url containing both braces is taken as JSON like {"url":"main.lua","modified":1000};
        // invalid JSON is logged and nothing runs, and scriptVars stay untouched.
        if (url.contains("{") && url.contains("}")) {
            try {
                JSONObject object = new JSONObject(url);
                url = object.getString("url");
                if (object.has("modified")) {
                    modified = object.getLong("modified");
                }

            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, MessageFormat.format("Json decode error {0} on runScriptResource",
                        e.getMessage()), e);

                return;
            }
        }

        target = NativeHelper.getCacheFile(host.resolve(url).toString());
        // lastModified() is 0 for a missing file, so a missing script is always queued; e.g.
        // modified 1000 against a cached file at 2000 keeps the cached copy.
        if ((target == null) || (modified > target.lastModified())) {
            //в джсоне не пришло время модификации, это значит что нам в данном случае "все равно", нужен файл или нет - всегда его переключаем.
            //если же есть, то проверяем его "свежесть"
            // если он есть на устройстве, то проверить его время модификации, если он уже старее, чем спрашиваем с сервера, то перекачать
            urls.add(url);
            if ((target != null) && (target.exists()))
                target.delete();
        }

        // Values are set to null rather than removed so setScriptEnvironment can tell native code
        // to drop variables from the previous run.
        Iterator<String> it = NativeHelper.scriptVars.keySet().iterator();
        while (it.hasNext()) {
            String next = it.next();
            NativeHelper.scriptVars.put(next, null);
        }

        if ((vars != null) && (!vars.equals(""))) {
            JSONObject params = null;
            try {
                params = new JSONObject(vars);
                Iterator<String> keys = params.keys();

                while (keys.hasNext()) {
                    Object next = keys.next();
                    if (next instanceof String) {
                        // Each "require" entry needs a "url"; entries without one are ignored. A
                        // cached entry without "modified" is deleted and fetched again, while one
                        // at least as new as "modified" is kept.
                        if (REQUIRE_KEY.equals(next)) {
                            JSONArray require = params.getJSONArray(REQUIRE_KEY);

                            if (require.length() > 0) {
                                for (int i = 0; i < require.length(); i++) {
                                    JSONObject object = require.getJSONObject(i);

                                    if (object.has("url")) {
                                        String text = object.getString("url");
                                        File reqTarget = NativeHelper.getCacheFile(host.resolve(text).toString());
                                        if ((reqTarget != null) && reqTarget.exists()) {
                                            if (object.has("modified")) {
                                                long requiredModified = object.getLong("modified");
                                                if (reqTarget.lastModified() >= requiredModified) {
                                                    continue;
                                                }
                                            }
                                            reqTarget.delete();
                                        }

                                        urls.add(text);
                                    }
                                }
                            }
                        } else {
                            // Every other key becomes a script variable, available to URL
                            // placeholders and later to setScriptEnvironment.
                            NativeHelper.scriptVars.put((String) next, params.get((String) next));
                        }
                    }
                }

            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, MessageFormat.format("Json decode error {0} on runScriptResource",
                        e.getMessage()), e);

                // A failure here returns after scriptVars were already nulled, so variables from
                // the previous run are lost even though nothing runs.
                return;
            }
        }

        // Если не нужно грузить файлы или файлы есть и нет ошибок
        if (urls.size() <= 0 && nativeRunScriptResource(url) != 0) {
            return;
        }
        new Thread(new ResourceLoadTask(urls, host, url, view)).start();
    }


    /**
     * Пропускаем вызовы с параметром setResource(.
     */
    public static void sendCommandToInvisibleWebView(String message) {
        // Any message containing "setResource(" is dropped, wherever it appears in the text.
        if (message.contains("setResource(")) {
            return;
        }

        FzView view = getFzView();
        if (view != null) {
            HiddenFzViewController hiddenController = view.getControllerHidden();
            hiddenController.command(message);
        }
    }

    public static void sendErrorCodeToInvisibleWebView(int code) {
        FzView view = getFzView();
        if (view != null) {
            EventViewController controllerEvent = view.getControllerEvent();
            controllerEvent.sendCallback(code);
        }
    }

    public static void sendHttpRequest(String url, int method, String headersJson, String data, int id) {
        FzView view = NativeHelper.getFzView();
        if (view != null) {
            URI host = view.getHost();
            String resolvedUrl = host.resolve(url).toString();

            HttpManager mgr = HttpManager.getInstance();

            RequestHeaders headers = null;
            // An empty string means no headers; a JSON error is logged and the request still goes
            // out, with headers left null.
            if (!headersJson.equals("")) {
                try {
                    JSONObject obj = new JSONObject(headersJson);

                    Iterator<?> headersKeys = obj.keys();
                    String key;
                    headers = new RequestHeaders();
                    while (headersKeys.hasNext()) {
                        key = headersKeys.next().toString();

                        headers.addHeader(new Header(key, obj.optString(key)));
                    }
                } catch (JSONException e) {
                    LOGGER.log(Level.SEVERE, MessageFormat.format("SendHttpRequest JSONException {0} occured while parsing headers: {1}",
                            e.getMessage(), headersJson));
                }
            }

            // The id travels with the callback so the response can be matched to its native
            // request.
            HttpResponseCallback responseObserver = new HttpResponseCallback(id);
            // Method 1 sends a GET without a body; every other value sends a POST whose body is
            // data's bytes in the platform default charset.
            if (method == 1) {
                mgr.getAsyncWithHeaders(resolvedUrl, responseObserver, null, headers);
            } else {
                mgr.postAsync(resolvedUrl, responseObserver, data.getBytes(), headers);
            }
        }
    }

    public static void setRendererVersion(int rendererVersion) {
        NativeHelper.rendererVersion = rendererVersion;
    }

    /**
     * Передаёт переменные скрипта в натив; переменные со значением null удаляются.
     */
    public static void setScriptEnvironment() {
        Object value;
        String name;
        ArrayList<String> cleared = new ArrayList<>();
        // Values of any type not tested below, such as Long, lead to no native call and stay in
        // scriptVars.
        for (String varName : scriptVars.keySet()) {
            value = scriptVars.get(varName);
            // The native name is the prefix plus the upper-cased key, whatever the device's locale.
            // For example, "lang" becomes "VAR_LANG".
            name = ENV_PREFIX + varName.toUpperCase(Locale.ROOT);
            if (value == null) {
                nativeSetNullEnv(name);
                // Keys are removed only after the loop, because removing from the map while
                // iterating its key set would throw ConcurrentModificationException.
                cleared.add(varName);
            } else if (value instanceof String) {
                nativeSetStringEnv(name, value.toString());
            } else if (value instanceof Double) {
                nativeSetFloatEnv(name, ((Double) value).floatValue());
            } else if (value instanceof Float) {
                nativeSetFloatEnv(name, (Float) value);
            } else if (value instanceof Boolean) {
                nativeSetBoolEnv(name, (Boolean) value);
            } else if (value instanceof Integer) {
                nativeSetIntEnv(name, (Integer) value);
            }
        }

        for (String str : cleared) {
            scriptVars.remove(str);
        }
    }

    static boolean isDirectorActive() {
        try {
            if (NativeHelper.rendererVersion > 0 && nativeDirectorIsActive() > 0) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Passing null detaches the view, after which getContext and getFzView return null.
     */
    static void setView(FzView view) {
        currentView = view;

        // The update task is started by the first non-null view only.
        if (currentView != null && firstAttach) {
            firstAttach = false;
            new Thread(new NativeUpdateTask()).start();
        }
    }

    public static FzView getFzView() {
        return currentView;
    }

    /**
     * Returns the bitmap's packed ARGB ints row by row, with a stride of one row width; a 512x512
     * bitmap needs 262,144 ints, and running out of memory is logged and yields null.
     */
    private static int[] getBitmapPixels(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

                return pixels;
            } catch (OutOfMemoryError ex) {
                LOGGER.log(Level.SEVERE, "Out of Memory error on loading texture image", ex);
            }
        }

        return null;
    }

    private static native int nativeCloseAll();

    static native void nativeHttpRequestCallback(int requestId, int statusCode, String response);

    static native void nativeInitBitmapData(Bitmap bitmap, String key);

    static native void nativeResourceLoadedCallback(String key, String path, int status);

    private static native int nativeSetBoolEnv(String name, boolean value);

    private static native int nativeSetFloatEnv(String name, float value);

    private static native int nativeSetIntEnv(String name, int value);

    private static native int nativeSetNullEnv(String name);

    private static native int nativeSetStringEnv(String name, String value);

    /**
     * Its result decides in runScriptResource whether the script ran directly (non-zero) or
     * ResourceLoadTask must take over.
     */
    static native int nativeRunScriptResource(String url);

    private static native int nativeDirectorIsActive();

    /**
     * Default implementation is NativeResourceCallback; the one-argument form carries only the
     * key, the two-argument form also a local file path.
     */
    interface ResourceCallback {
        void onLoaded(String key);

        void onLoaded(String key, String path);
    }
}
