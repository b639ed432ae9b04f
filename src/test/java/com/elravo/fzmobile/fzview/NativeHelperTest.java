/*
 * Exercises the Java side of the native bridge end to end: each test calls a static NativeHelper
 * entry point, lets it reach the overlay server over HTTP or the asset cache, then reads what the
 * NativeEngine shadow recorded. setUp wipes the static state shared across tests (NativeEngine's
 * log, NativeHelper.scriptVars, the renderer version) before starting the service, binding it and
 * putting FzView on screen, and tearDown undoes these in reverse. Background work is awaited
 * through NativeEngine.awaitCalls with a timeout, while main-looper work is run by idle(). The
 * cache helper maps a key to the file NativeHelper stores it in.
 */
package com.elravo.fzmobile.fzview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.service.FzService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import standin.NativeEngine;
import standin.OverlayServer;

/**
 * The engine's calls into NativeHelper, with FzView in an Activity bound to FzService whose host is
 * the overlay server stand-in; the engine stand-in (NativeEngineShadow) records what comes back.
 * The service gets no network for its own login, so it stays quiet; the bridge's requests go out.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeHelperTest {

    /**
     * Serves the /static and /api paths the tests put on it and logs each request; its host() is
     * the base every key starting with a slash resolves against.
     */
    private OverlayServer server;
    private ServiceController<FzService> service;
    private FzView view;

    @Before
    public void setUp() throws Exception {
        // NativeEngine and NativeHelper.scriptVars are static, so without these resets calls and
        // variables left by an earlier test would count toward this test's awaitCalls and
        // environment checks.
        NativeEngine.reset();
        NativeHelper.scriptVars.clear();
        // Version 1 lets scripts run; the end of the runScriptResource test and of the closeEvent
        // test show that at 0 no script runs and closeEvent returns false.
        NativeHelper.setRendererVersion(1);
        server = new OverlayServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent start = new Intent(app, FzService.class)
                .putExtra("KEY_SETTINGS", new Settings("key", "secret", server.host().toString(), "1.0", "1", false));
        service = Robolectric.buildService(FzService.class, start).create();
        // Registers the service's binder for its component name, so FzView's bind to FzService
        // receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FzService.class),
                service.get().onBind(start));
        service.startCommand(0, 1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new FzView(activity);
        activity.setContentView(view);
        view.setShareable(true);
        // Runs the main-looper work the bind and setContentView posted, so it has happened before
        // any test calls NativeHelper.
        idle();
    }

    @After
    public void tearDown() {
        // Reverse order of setUp: the view lets go first, then the service, then the server both
        // talk to.
        view.setShareable(false);
        service.destroy();
        server.close();
    }

    @Test
    public void loadResourceCopiesAnAssetIntoTheCache() throws Exception {
        NativeHelper.loadResource("file:///engine/intro.txt");
        NativeHelper.loadResource("file:///engine/missing.txt");
        // Each loadResource answers exactly once through nativeResourceLoadedCallback, found or
        // not, hence two calls.
        assertTrue(NativeEngine.awaitCalls(2, 10000));
        // Answers can arrive in either order, so they are indexed by key rather than by position.
        Map<String, NativeEngine.Resource> heard = byKey(NativeEngine.resources());
        String path = cache("file:///engine/intro.txt").getPath();
        assertEquals(new NativeEngine.Resource("file:///engine/intro.txt", path, 1), heard.get("file:///engine/intro.txt"));
        assertEquals("intro: the castle gates open\n", read(path));
        assertEquals(new NativeEngine.Resource("file:///engine/missing.txt", "", 0), heard.get("file:///engine/missing.txt"));
    }

    @Test
    public void loadResourceDownloadsIntoTheCacheThenServesFromIt() throws Exception {
        server.putResource("/static/castle.bin", "castle".getBytes(StandardCharsets.UTF_8));
        // two missing files first: their connections go back to the pool (two a host)
        NativeHelper.loadResource("/static/none.bin");
        NativeHelper.loadResource("/static/none2.bin");
        assertTrue(NativeEngine.awaitCalls(2, 10000));
        NativeHelper.loadResource("/static/castle.bin");
        assertTrue(NativeEngine.awaitCalls(3, 10000));
        NativeHelper.loadResource("/static/castle.bin");
        // The second load of the same key must be answered from the cache: the server log at the
        // end holds a single castle request.
        assertTrue(NativeEngine.awaitCalls(4, 10000));
        // A one-second wait that must fail shows no extra callback follows the four expected ones.
        assertFalse(NativeEngine.awaitCalls(5, 1000));
        String path = cache("/static/castle.bin").getPath();
        assertEquals("castle", read(path));
        List<NativeEngine.Resource> heard = NativeEngine.resources();
        // Both castle answers carry status 1 and the same cache path, so that exact Resource
        // appears twice.
        assertEquals(2, Collections.frequency(heard, new NativeEngine.Resource("/static/castle.bin", path, 1)));
        assertTrue(heard.contains(new NativeEngine.Resource("/static/none.bin", "", 0)));
        // A failed download leaves no file in the cache, so the miss is not stored as content.
        assertFalse(cache("/static/none.bin").exists());
        assertEquals(1, server.requests("/static/castle.bin").size());
    }

    @Test
    public void loadBitmapHandsTheEngineDownloadedCachedAndInlineTextures() throws Exception {
        server.putResource("/static/tex.png", png(3, 2));
        NativeHelper.loadBitmap("/static/tex.png");
        // The first load is awaited alone so the second load of the same key finds it cached; the
        // final request count of one depends on that order.
        assertTrue(NativeEngine.awaitCalls(1, 10000));
        NativeHelper.loadBitmap("/static/tex.png");
        // This inline key starts with a slash like a relative path, yet the test expects it
        // decoded from its base64 data (4x5) rather than fetched from the server.
        String inline = "/data:image/png;base64," + Base64.encodeToString(png(4, 5), Base64.NO_WRAP);
        NativeHelper.loadBitmap(inline);
        NativeHelper.loadBitmap("/static/none.png");
        String plain = "data:image/png;base64," + Base64.encodeToString(png(2, 6), Base64.NO_WRAP);
        NativeHelper.loadBitmap(plain);
        assertTrue(NativeEngine.awaitCalls(5, 10000));
        Map<String, String> sizes = new HashMap<String, String>();
        // A key's first bitmap fixes its expected size and any repeat must match it, which checks
        // that the cached second tex load gives the same 3x2 image.
        for (NativeEngine.Bitmap b : NativeEngine.bitmaps()) {
            Bitmap bitmap = (Bitmap) b.bitmap();
            // A missing image is reported with a null bitmap, kept here as a null size.
            String size = bitmap == null ? null : bitmap.getWidth() + "x" + bitmap.getHeight();
            assertEquals(b.key(), sizes.containsKey(b.key()) ? sizes.get(b.key()) : size, size);
            sizes.put(b.key(), size);
        }
        assertEquals("3x2", sizes.get("/static/tex.png"));
        assertEquals("4x5", sizes.get(inline));
        assertEquals("2x6", sizes.get(plain));
        // containsKey together with a null value shows the miss was reported, not skipped.
        assertTrue(sizes.containsKey("/static/none.png"));
        assertNull(sizes.get("/static/none.png"));
        assertEquals(1, server.requests("/static/tex.png").size());
    }

    @Test
    public void runScriptResourceLoadsWhatIsMissingOrOldThenRunsTheScript() throws Exception {
        server.putResource("/static/event.lua", "event()".getBytes(StandardCharsets.UTF_8));
        server.putResource("/static/lib.lua", "lib()".getBytes(StandardCharsets.UTF_8));
        // A modified stamp of 1000 is older than any file this run writes, so once cached the
        // script counts as new enough.
        String script = "{\"url\":\"/static/event.lua\",\"modified\":1000}";
        // The second argument carries both script variables and an optional require array listing
        // further files the script needs.
        NativeHelper.runScriptResource(script, "{\"lang\":\"en\"}");
        // The one call is the script run, awaited because the download finishes later; the third
        // run below is checked with no wait since nothing needs loading.
        assertTrue(NativeEngine.awaitCalls(1, 10000));
        assertEquals("event()", read(cache("/static/event.lua").getPath()));
        // the script is newer than 1000 now; the library is missing
        NativeHelper.runScriptResource(script, "{\"require\":[{\"url\":\"/static/lib.lua\"}]}");
        assertTrue(NativeEngine.awaitCalls(2, 10000));
        assertEquals("lib()", read(cache("/static/lib.lua").getPath()));
        // both new enough: the script runs at once
        NativeHelper.runScriptResource(script, "{\"require\":[{\"url\":\"/static/lib.lua\",\"modified\":1000}]}");
        // Three runs of the script but one request per file: the third call ran straight from the
        // cache.
        assertEquals(Arrays.asList("/static/event.lua", "/static/event.lua", "/static/event.lua"), NativeEngine.scriptRuns());
        assertEquals(1, server.requests("/static/event.lua").size());
        assertEquals(1, server.requests("/static/lib.lua").size());
        // Each load above needed a single file and none used the batch endpoint; the batch tests
        // below load two or more files at once.
        assertTrue(server.requests("/static/batch").isEmpty());
        // a script the server hasn't: its 404 answer is not cached as the script
        NativeHelper.runScriptResource("{\"url\":\"/static/gone.lua\"}", "");
        // The fourth call is the run of gone.lua itself, as the count of four runs below shows,
        // though nothing was cached for it.
        assertTrue(NativeEngine.awaitCalls(4, 10000));
        assertFalse(cache("/static/gone.lua").exists());
        // before the engine sets its renderer version, scripts are not run
        NativeHelper.setRendererVersion(0);
        // This script is cached and new enough, so at version 1 it would run at once like the
        // third call; the unchanged count shows version 0 held it back.
        NativeHelper.runScriptResource(script, "");
        assertEquals(4, NativeEngine.scriptRuns().size());
    }

    @Test
    public void batchDownloadIsSplitIntoItsFilesByTheSampleToken() throws Exception {
        // With the server's 20-byte token and 1024-byte reads: the first token ends right at the
        // buffer's edge (its separator comes in the next read), the second token and the fourth
        // name cross an edge; the contents hold pieces of a token (dashes, never a hex digit after them).
        String[] names = {"/static/ev.lua", "/static/l1.lua", "/static/l2.lua", "/static/l3.lua"};
        // Each content repeats the eight-character unit xy-z--w plus the digit i and is cut to
        // size: 968 is exactly 121 units, while for 1983 the loop stops at 248 units (1984
        // characters) and substring drops the last one.
        int[] sizes = {968, 1000, 1983, 304};
        String[] contents = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            StringBuilder sb = new StringBuilder();
            while (sb.length() < sizes[i]) {
                sb.append("xy-z--w").append(i);
            }
            contents[i] = sb.substring(0, sizes[i]);
            server.putResource(names[i], contents[i].getBytes(StandardCharsets.UTF_8));
        }
        // One script with three requirements, all missing: the four files go out together in a
        // single batch request.
        NativeHelper.runScriptResource("{\"url\":\"" + names[0] + "\"}",
                "{\"require\":[{\"url\":\"" + names[1] + "\"},{\"url\":\"" + names[2] + "\"},{\"url\":\"" + names[3] + "\"}]}");
        assertTrue(NativeEngine.awaitCalls(1, 10000));
        // Only the main script runs; requirements are loaded into the cache but not run.
        assertEquals(Arrays.asList(names[0]), NativeEngine.scriptRuns());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], contents[i], read(cache(names[i]).getPath()));
            // No single-file request for any name: every file came from the batch answer.
            assertTrue(server.requests(names[i]).isEmpty());
        }
        List<OverlayServer.Request> batch = server.requests("/static/batch");
        assertEquals(1, batch.size());
        // The batch query lists the script first, then the requirements in their given order.
        assertEquals(Arrays.asList(names), Arrays.asList(batch.get(0).query().values().toArray()));
    }

    @Test
    public void batchFileEndingWithTheTokensFirstBytesKeepsTheNextFile() throws Exception {
        // the server's token starts with "--": a script whose last line is a row of dashes
        server.putResource("/static/menu.lua", "menu()\n-----".getBytes(StandardCharsets.UTF_8));
        server.putResource("/static/lib.lua", "lib()".getBytes(StandardCharsets.UTF_8));
        NativeHelper.runScriptResource("{\"url\":\"/static/menu.lua\"}", "{\"require\":[{\"url\":\"/static/lib.lua\"}]}");
        assertTrue(NativeEngine.awaitCalls(1, 10000));
        // The trailing dashes stay in menu.lua and lib.lua is still found, so a partial token
        // match at a file's end is not taken as the separator.
        assertEquals("menu()\n-----", read(cache("/static/menu.lua").getPath()));
        assertEquals("lib()", read(cache("/static/lib.lua").getPath()));
    }

    @Test
    public void batchAnswerInSmallPiecesIsSplitAlike() throws Exception {
        // 7-byte pieces: the token, the names and the token after each file all cross reads
        server.setBatchPiece(7);
        server.putResource("/static/menu.lua", "menu()".getBytes(StandardCharsets.UTF_8));
        server.putResource("/static/lib.lua", "lib()".getBytes(StandardCharsets.UTF_8));
        NativeHelper.runScriptResource("{\"url\":\"/static/menu.lua\"}", "{\"require\":[{\"url\":\"/static/lib.lua\"}]}");
        // The same files as with whole reads are expected: the result must not depend on how the
        // answer is cut.
        assertTrue(NativeEngine.awaitCalls(1, 10000));
        assertEquals("menu()", read(cache("/static/menu.lua").getPath()));
        assertEquals("lib()", read(cache("/static/lib.lua").getPath()));
    }

    @Test
    public void setScriptEnvironmentPassesVarsByTypeAndDropsClearedOnes() throws Exception {
        // upper-cased alike in a Turkish locale ("music", not "MUSİC"); Robolectric resets it
        Locale.setDefault(new Locale("tr", "TR"));
        // modified 0 and nothing cached: nothing to load, the script runs at once
        String script = "{\"url\":\"/static/env.lua\",\"modified\":0}";
        // Types follow the JSON: 3 stays an int, 1.5 becomes a float and true a boolean, each sent
        // through its own typed setter.
        NativeHelper.runScriptResource(script, "{\"lang\":\"en\",\"level\":3,\"scale\":1.5,\"music\":true}");
        // setScriptEnvironment pushes the stored variables, upper-cased and prefixed with VAR_;
        // runScriptResource itself pushes none, as the total of nine shows.
        NativeHelper.setScriptEnvironment();
        // This run replaces the variables with lang alone; the three names it lacks are remembered
        // as cleared.
        NativeHelper.runScriptResource(script, "{\"lang\":\"de\"}");
        NativeHelper.setScriptEnvironment();
        // Nine entries in all: four from the first push, four from the second (de plus a null for
        // each cleared name), one from the third, since a cleared name is sent as null only once.
        NativeHelper.setScriptEnvironment();
        List<NativeEngine.Env> env = NativeEngine.environment();
        assertEquals(9, env.size());
        Map<String, Object> first = new HashMap<String, Object>();
        first.put("VAR_LANG", "en");
        first.put("VAR_LEVEL", 3);
        first.put("VAR_SCALE", 1.5f);
        first.put("VAR_MUSIC", true);
        // Compared as maps, so the order within each push does not matter.
        assertEquals(first, asMap(env.subList(0, 4)));
        Map<String, Object> second = new HashMap<String, Object>();
        second.put("VAR_LANG", "de");
        second.put("VAR_LEVEL", null);
        second.put("VAR_SCALE", null);
        second.put("VAR_MUSIC", null);
        assertEquals(second, asMap(env.subList(4, 8)));
        assertEquals(new NativeEngine.Env("VAR_LANG", "de"), env.get(8));
        // Both runs happened at once, as modified 0 with nothing cached needs no load.
        assertEquals(2, NativeEngine.scriptRuns().size());
    }

    @Test
    public void sendHttpRequestAnswersTheEngineUnderItsRequestId() throws Exception {
        // Binds an ephemeral port and closes it again, leaving a local port with nothing
        // listening.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        // Arguments are URL, method code, headers as a JSON object, body and the engine's request
        // id; method code 1 goes out as GET and 2 as POST, as the request log below checks.
        NativeHelper.sendHttpRequest("/api/ping?x=1", 1, "{\"X-Game\":\"castle\"}", "", 7);
        NativeHelper.sendHttpRequest("/api/save", 2, "", "score=10", 8);
        NativeHelper.sendHttpRequest("/static/none", 1, "", "", 9);
        NativeHelper.sendHttpRequest("http://127.0.0.1:" + closedPort + "/api", 1, "", "", 10);
        // Each request answers once through nativeHttpRequestCallback, in any order, so answers
        // are keyed by request id.
        assertTrue(NativeEngine.awaitCalls(4, 10000));
        Map<Integer, NativeEngine.HttpAnswer> answers = new HashMap<Integer, NativeEngine.HttpAnswer>();
        for (NativeEngine.HttpAnswer a : NativeEngine.httpAnswers()) {
            answers.put(a.requestId(), a);
        }
        OverlayServer.Request get = server.requests("/api/ping").get(0);
        assertEquals("GET", get.method);
        assertEquals("castle", get.header("X-Game"));
        assertEquals(Collections.singletonMap("x", "1"), get.query());
        assertEquals(200, answers.get(7).statusCode());
        // The response text must include the requested path and query, showing the body reaches
        // the engine.
        assertTrue(answers.get(7).response().contains("/api/ping?x=1"));
        OverlayServer.Request post = server.requests("/api/save").get(0);
        assertEquals("POST", post.method);
        assertEquals("score=10", post.bodyText());
        assertEquals(200, answers.get(8).statusCode());
        // An HTTP error keeps its status code and passes an empty body.
        assertEquals(new NativeEngine.HttpAnswer(9, 404, ""), answers.get(9));
        // A connection that cannot be made is reported with status 1001 and an empty body.
        assertEquals(new NativeEngine.HttpAnswer(10, 1001, ""), answers.get(10));
    }

    @Test
    public void trimCacheKeepsTheFifteenNewestFiles() throws Exception {
        // The parent of any cache file is the cache directory itself; "any" is only a key to find
        // it.
        File dir = cache("any").getParentFile();
        long now = System.currentTimeMillis();
        Set<String> newest = new HashSet<String>();
        for (int i = 0; i < 20; i++) {
            File f = new File(dir, "f" + i);
            new FileOutputStream(f).close();
            // Since 7 and 20 share no factor, i * 7 % 20 visits each of 0 to 19 once, giving
            // twenty distinct ages in minutes: i = 3 is 1 minute old and kept, i = 5 is 35 % 20 =
            // 15 minutes old and removed.
            assertTrue(f.setLastModified(now - (i * 7 % 20) * 60000L));
            if (i * 7 % 20 < 15) {
                newest.add(f.getName());
            }
        }
        NativeHelper.trimCache();
        // Exactly the files under fifteen minutes old must remain, which holds only if the cache
        // directory had no other files.
        assertEquals(newest, new HashSet<String>(Arrays.asList(dir.list())));
    }

    @Test
    public void closeEventAndTheEventStatusFollowTheEngine() throws Exception {
        NativeEngine.setCloseAllResult(1);
        // closeEvent follows nativeCloseAll: a result of 1 gives true, 0 gives false.
        assertTrue(NativeHelper.closeEvent());
        NativeEngine.setCloseAllResult(0);
        assertFalse(NativeHelper.closeEvent());

        server.putResource("/static/quest.lua", "quest()".getBytes(StandardCharsets.UTF_8));
        String runNativeScript = "{\"method\":\"runNativeScript\",\"params\":[\"/static/quest.lua\",\"\",\"onNative\"]}";
        // With pushes allowed and the director active, the command answers onNative(121) on the
        // hidden page and runs nothing, as the single run recorded later shows.
        view.getController().setPushesAllowed(true);
        NativeEngine.setDirectorActive(true);
        view.getControllerEvent().command(runNativeScript);
        // The answer is evaluated through the main looper, so the looper is run before reading the
        // last script.
        idle();
        assertEquals(";onNative(121);", shadowOf(view.getWebViewHidden()).getLastEvaluatedJavascript());
        NativeEngine.setDirectorActive(false);
        view.getControllerEvent().command(runNativeScript);
        // With the director inactive the command runs quest.lua, awaited as one call.
        assertTrue(NativeEngine.awaitCalls(1, 10000));
        assertEquals(Arrays.asList("/static/quest.lua"), NativeEngine.scriptRuns());
        // An error code from the native side reaches the page through the callback name the
        // command supplied, onNative.
        NativeHelper.sendErrorCodeToInvisibleWebView(200);
        idle();
        assertEquals(";onNative(200);", shadowOf(view.getWebViewHidden()).getLastEvaluatedJavascript());

        NativeEngine.setCloseAllResult(1);
        NativeHelper.setRendererVersion(0);
        // Renderer version 0 wins over a closeAll result of 1: closeEvent returns false.
        assertFalse(NativeHelper.closeEvent());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File cache(String key) {
        return NativeHelper.getCacheFile(key.startsWith("/") ? server.host().resolve(key).toString() : key);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB image of the given size encoded by the desktop ImageIO, giving real PNG
        // bytes for Android's decoder to measure.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /**
     * A later entry for the same key overwrites an earlier one.
     */
    private static Map<String, NativeEngine.Resource> byKey(List<NativeEngine.Resource> resources) {
        Map<String, NativeEngine.Resource> result = new HashMap<String, NativeEngine.Resource>();
        for (NativeEngine.Resource r : resources) {
            result.put(r.key(), r);
        }
        return result;
    }

    private static Map<String, Object> asMap(List<NativeEngine.Env> env) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (NativeEngine.Env e : env) {
            result.put(e.name(), e.value());
        }
        return result;
    }
}
