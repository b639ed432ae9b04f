/*
 * Tests MelneNorStat's static API end to end against a local AnalyticsServer on port 8090, and a
 * few of its helper classes on their own. The library keeps its state in static fields, so restart
 * resets them before and after each test and between phases within one test, while
 * SharedPreferences persist, as across a new process. Requests are awaited by metric name, checked
 * for a signature, and compared by their params and JSON bodies.
 */
package com.elravo.gistat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;

import com.elravo.gistat2.customevent.CustomEventParams;
import com.elravo.gistat2.customevent.CustomEventRecord;
import com.elravo.gistat2.log.CustomLog;
import com.elravo.helpers.UDIDHelper;
import com.elravo.helpers.udid.UserUDID;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AnalyticsServer;
import standin.AnalyticsServer.Request;

/**
 * The analytics from the game's side: MelneNorStat's public calls against the analytics
 * stand-in, whose main server is reached under the name the code gives it (the run's hosts file
 * maps it to 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class MelneNorStatTest {
    /**
     * The same key and secret go to init and to the server, so the server's signed() check can
     * match the library's signatures.
     */
    private static final String KEY = "app-17";
    private static final String SECRET = "s3cret";

    private Application app;
    private AnalyticsServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the game's own manifest names its version
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5";
        server = new AnalyticsServer(KEY, SECRET, 8090);
        restart();
    }

    @After
    public void tearDown() throws Exception {
        restart();
        server.stop();
    }

    /** What a new process of the game starts with: the library's static state as first loaded. */
    private static void restart() throws Exception {
        // Interrupts the scheduler thread, then clears each static field set during init. The
        // nested shutdown-state enum is reached by name through reflection and reset to its first
        // constant. UserUDID's cached value is dropped so the next read goes to storage, and the
        // log listener is removed so no test's listener stays.
        if (MelneNorStat.mScheduler != null) {
            MelneNorStat.mScheduler.interrupt();
        }
        MelneNorStat.mScheduler = null;
        MelneNorStat.isInited = false;
        MelneNorStat.WORKER_SERVER_URL = "";
        MelneNorStat.timeDelegate = null;
        MelneNorStat.mValuesForDelayedMetrics = new HashMap<>();
        Class<?> state = Class.forName(MelneNorStat.class.getName() + "$SDKShutdownState");
        setStatic(MelneNorStat.class, "SDK_SHUTDOWN_STATE", state.getEnumConstants()[0]);
        setStatic(UserUDID.class, "UserUDID", null);
        CustomLog.setLogListener(null);
    }

    /**
     * Sets a static field regardless of its access modifier.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private void start() {
        MelneNorStat.init(app, KEY, SECRET);
    }

    private Request await(String metric) throws InterruptedException {
        // Waits up to 15 s for the first request with that metric, and fails unless one arrived
        // and is signed.
        Request request = server.await(metric, 15000);
        assertNotNull("no request with metric " + metric, request);
        assertTrue(metric + " signature", request.signed());
        return request;
    }

    @Test
    public void initTakesWorkerFromMainServerThenSendsUserDataIdsAndDevice() throws Exception {
        start();

        // The first request goes to the main server asking for the worker URL, with the app key as
        // id.
        Request main = server.await(r -> "get_worker_server_url".equals(r.params().get("f")), 15000);
        assertNotNull(main);
        assertEquals("main", main.server());
        assertTrue(main.signed());
        assertEquals(KEY, main.params().get("id"));

        // uu then goes to the worker: uid is the custom UDID, p1 the device model, p6 the fixed
        // text 1.3.3, and p7 the versionName set in setUp.
        Request uu = await("uu");
        assertEquals("worker", uu.server());
        String udid = UDIDHelper.getCustomUDID(app);
        assertEquals(udid, uu.params().get("uid"));
        assertEquals("1", uu.params().get("l"));
        assertEquals(Build.MODEL, uu.params().get("p1"));
        assertEquals("1.3.3", uu.params().get("p6"));
        assertEquals("2.5", uu.params().get("p7"));

        // ud carries the same UDID in its JSON body, and nu the OS name and release plus an
        // isjailbreak field.
        assertEquals(udid, new JSONObject(await("ud").body()).getString("d2d_udid"));
        JSONObject nu = new JSONObject(await("nu").body());
        assertEquals("Android " + Build.VERSION.RELEASE, nu.getString("os"));
        assertTrue(nu.has("isjailbreak"));
    }

    @Test
    public void sessionQueuedAtSuspendIsSentOnceAfterTheNextResume() throws Exception {
        start();
        await("uu");
        MelneNorStat.onResume(MelneNorStat.GS_START_NEW);
        await("on");
        // onSuspend queues the session but sends no gs request.
        MelneNorStat.onSuspend(MelneNorStat.GS_END_SUSPENDED);
        assertTrue(server.metric("gs").isEmpty());

        restart();
        start();
        // After restart, resume sends the queued gs with p1 1 and p2 3, and p0 parsing as a
        // non-negative number.
        MelneNorStat.onResume();
        Request gs = await("gs");
        assertEquals("1", gs.params().get("p1"));
        assertEquals("3", gs.params().get("p2"));
        assertTrue(Long.parseLong(gs.params().get("p0")) >= 0);

        // Waits up to 15 s for the queue to empty, then checks gs arrived only once.
        long end = System.currentTimeMillis() + 15000;
        while (MelneNorStat.getUnsendedRequestCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(0, MelneNorStat.getUnsendedRequestCount());
        assertEquals(1, server.metric("gs").size());
    }

    @Test
    public void eachMetricCallSendsItsMetricAndParams() throws Exception {
        start();
        await("uu");

        MelneNorStat.onLevelUp(7);
        MelneNorStat.onRealPayment("order-1", 4.99f, "USD", "gems");
        MelneNorStat.onTutorialCompleted(MelneNorStat.TUTORIAL_PASSED);
        MelneNorStat.onSocialNetworkConnect(MelneNorStat.SN_VK);
        MelneNorStat.onSocialNetworkPost(MelneNorStat.SN_FACEBOOK, MelneNorStat.SN_REASON_LEVELUP);
        MelneNorStat.setAge(30);
        MelneNorStat.setGender(1);
        MelneNorStat.setCheater(true);
        MelneNorStat.setLatitudeAndLongitude(55.75, 37.62);

        // Each row is a metric followed by its expected p0, p1 and so on. The inner loop also
        // checks the slot after the last is absent; for lu that means p0 is 7 and p1 is null. l is
        // 7 in every request, lu's included.
        String[][] expected = {{"lu", "7"}, {"rp", "order-1", "4.99", "USD", "gems"}, {"tu", "2"},
                {"sc", "vk"}, {"sp", "fb", "levelup"}, {"ag", "30"}, {"gr", "1"}, {"ch", "1"},
                {"cr", "55.75", "37.62"}};
        for (String[] metric : expected) {
            Request request = await(metric[0]);
            assertEquals(metric[0], "7", request.params().get("l"));
            for (int i = 1; i <= metric.length; i++) {
                assertEquals(metric[0] + " p" + (i - 1), i < metric.length ? metric[i] : null,
                        request.params().get("p" + (i - 1)));
            }
        }
    }

    @Test
    public void purchasesAndAccrualsSurviveARestartAndGoInBatches() throws Exception {
        start();
        // Neither purchases nor accruals are sent before the suspend.
        MelneNorStat.onIngamePurchase("sword", "weapon", 2, 10f, "gold");
        MelneNorStat.onIngamePurchase("shield", "armor", 1, 25f, "gold");
        MelneNorStat.onCurrencyAccrual(100f, "quest", "gold");
        MelneNorStat.onCurrencyAccrual(50f, "quest", "gold");
        MelneNorStat.onSuspend(MelneNorStat.GS_END_CLOSED);

        restart();
        // the two minutes between purchase batches have passed
        setStatic(MelneNorStatIngamePurchase.class, "mTimestamp", 0L);
        start();
        MelneNorStat.onResume();

        JSONArray purchases = new JSONObject(await("ip").body()).getJSONArray("1");
        assertEquals(2, purchases.length());
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < purchases.length(); i++) {
            ids.add(purchases.getJSONObject(i).getString("PurchaseId"));
        }
        Collections.sort(ids);
        assertEquals(List.of("shield", "sword"), ids);

        JSONArray gold = new JSONObject(await("ca").body()).getJSONObject("quest").getJSONArray("gold");
        assertEquals(2, gold.length());
        // The two gold accruals must add up to 100 + 50 = 150.
        assertEquals(150.0, gold.getJSONObject(0).getDouble("Amount") + gold.getJSONObject(1).getDouble("Amount"), 0.001);
    }

    @Test
    public void customEventsAndTimedOnesEndedWithParamsAreSent() throws Exception {
        start();
        // the game's clock, an hour ahead of the device's
        long[] now = {System.currentTimeMillis() / 1000 + 3600};
        // The delegate's clock moves only when now[0] changes: +2 before the end and +5 before the
        // suspend.
        MelneNorStat.setTimeDelegate(() -> now[0]);
        MelneNorStat.onCustomEvent("opened");
        CustomEventParams begin = new CustomEventParams();
        begin.putString("map", "forest");
        begin.putInteger("gold", 5);
        int id = MelneNorStat.onCustomEvent("quest", begin, true);
        CustomEventParams finish = new CustomEventParams();
        finish.putInteger("gold", 40);
        finish.putString("extra", "x");
        now[0] += 2;
        MelneNorStat.endCustomEvent("quest", id, finish);
        now[0] += 5;
        MelneNorStat.onSuspend(MelneNorStat.GS_END_CLOSED);

        restart();
        start();
        MelneNorStat.onResume();

        JSONObject events = new JSONObject(await("ce").body());
        assertEquals(1, events.getJSONArray("opened").length());
        JSONObject quest = events.getJSONArray("quest").getJSONObject(0);
        // t2 is t1 + 2 and d is 2, both on the delegate's clock; the +5 before the suspend does
        // not count towards d.
        assertEquals(quest.getLong("t1") + 2, quest.getLong("t2"));
        assertEquals(2, quest.getInt("d"));
        JSONObject params = quest.getJSONObject("p");
        assertEquals("forest", params.getJSONObject("t1").getJSONObject("string").getString("map"));
        JSONObject ended = params.getJSONObject("t2");
        // The gold passed with putInteger shows up under double.
        assertEquals(40, ended.getJSONObject("double").getInt("gold"));
        // the end params carry the start keys only
        assertEquals("", ended.getJSONObject("string").getString("map"));
        assertFalse(ended.getJSONObject("string").has("extra"));
    }

    @Test
    public void workerAddressFromAnEarlierStartIsUsedWhenTheMainServerIsDown() throws Exception {
        start();
        await("uu");
        restart();
        // MAIN_SERVER_URLS is static and shared, so finally puts the first entry back.
        String main = MelneNorStat.MAIN_SERVER_URLS[0];
        // Nothing listens on port 1, so after restart the worker URL can only come from what the
        // first start stored.
        MelneNorStat.MAIN_SERVER_URLS[0] = "http://127.0.0.1:1/";
        try {
            start();
            long end = System.currentTimeMillis() + 5000;
            // Waits up to 5 s for WORKER_SERVER_URL to be filled before a metric is sent.
            while (MelneNorStat.WORKER_SERVER_URL.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            MelneNorStat.setAge(33);
            assertEquals("worker", await("ag").server());
        } finally {
            MelneNorStat.MAIN_SERVER_URLS[0] = main;
        }
    }

    @Test
    public void userUdidLogListenerAndTimeDelegate() throws Exception {
        start();
        await("uu");
        List<String> logs = Collections.synchronizedList(new ArrayList<>());
        MelneNorStat.setLogListener((level, tag, msg, throwable) -> logs.add(level + " " + msg));
        MelneNorStat.setTimeDelegate(() -> 1500000000L);

        MelneNorStat.setAge(21);
        // The fixed delegate time becomes the request's t parameter.
        assertEquals("1500000000", await("ag").params().get("t"));
        long end = System.currentTimeMillis() + 5000;
        // The listener receives the level as a number; level 3 with this text is logged once the
        // answer to a request arrives.
        while (!logs.contains("3 Request response code is 200") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(logs.contains("3 Request response code is 200"));

        MelneNorStat.setUserUDID("player-7");
        assertEquals("player-7", MelneNorStat.getUserUDID());

        restart();
        start();
        // The id set before the restart is read back from storage and sent as custom_udid in a ud
        // body.
        assertEquals("player-7", MelneNorStat.getUserUDID());
        assertNotNull(server.await(r -> "ud".equals(r.metric()) && r.body().contains("\"custom_udid\":\"player-7\""), 15000));

        // an id with quotes, a backslash and a non-ASCII letter, and no id, come back as they were set
        MelneNorStat.setUserUDID("say \"h\u00e9\" \\o/");
        // Clearing the cached field forces each get to read what setUserUDID stored.
        setStatic(UserUDID.class, "UserUDID", null);
        assertEquals("say \"h\u00e9\" \\o/", MelneNorStat.getUserUDID());
        MelneNorStat.setUserUDID(null);
        setStatic(UserUDID.class, "UserUDID", null);
        assertEquals("", MelneNorStat.getUserUDID());
    }

    @Test
    public void callsBeforeInitAreIgnored() throws Exception {
        // Null sender and storage put the library back to its state before init.
        setStatic(MelneNorStat.class, "mRequestSender", null);
        setStatic(MelneNorStat.class, "mRequestStorage", null);
        MelneNorStat.onSocialNetworkConnect(MelneNorStat.SN_VK);
        MelneNorStat.onSocialNetworkPost(MelneNorStat.SN_FACEBOOK, MelneNorStat.SN_REASON_LEVELUP);
        MelneNorStat.getLastResumeTime();
        // The calls return without throwing, and nothing is queued.
        assertEquals(0, MelneNorStat.getUnsendedRequestCount());
    }

    @Test
    public void requestThatLeftTheQueueCanBeQueuedAgainButNotTwice() {
        // A storage holding one request: adding ag evicts first and still returns true, so first
        // can be added again.
        MelneNorStatRequestStorage storage = new MelneNorStatRequestStorage(1);
        MelneNorStatRequest first = new MelneNorStatRequest("m=lu", true, true);
        storage.add(first);
        assertTrue(storage.add(new MelneNorStatRequest("m=ag", true, true)));
        // evicted, then sent, then cleared at suspend
        assertTrue(storage.add(first));
        assertTrue(storage.remove(first));
        // After first is removed it can be added again, but a second add of the same request
        // returns false; after clear it goes in again, leaving size 1.
        assertTrue(storage.add(first));
        assertFalse(storage.add(first));
        storage.clear();
        assertTrue(storage.add(first));
        assertEquals(1, storage.size());
    }

    @Test
    public void oneOffJobWithADelayRunsWhenItIsDue() throws Exception {
        MelneNorStatScheduler scheduler = MelneNorStatScheduler.create();
        CountDownLatch ran = new CountDownLatch(1);
        MelneNorStatSchedulerJob job = new MelneNorStatSchedulerJob(new MelneNorStatSchedulerRunnable() {
            public void run() {
                ran.countDown();
            }
        }, 60000L, 0L, false);
        job.setScheduler(scheduler);
        try {
            // Due only at 180000, which is 60000 after the first execute at 120000; the calls at
            // 120000 and 150000 return false and run nothing.
            assertFalse(job.execute(120000L, 0));
            assertFalse(job.execute(150000L, 0));
            assertFalse(ran.await(300, TimeUnit.MILLISECONDS));
            assertTrue(job.execute(180000L, 0));
            assertTrue(ran.await(5, TimeUnit.SECONDS));
        } finally {
            scheduler.interrupt();
        }
    }

    @Test
    public void numberJsonCannotHoldLeavesTheEventsOtherNumbers() throws Exception {
        CustomEventParams params = new CustomEventParams();
        params.putInteger("a", 1);
        // NaN has no JSON form; b is left out while a and c are kept.
        params.putDouble("b", Double.NaN);
        params.putInteger("c", 3);
        JSONObject numbers = new CustomEventRecord(params, false).toJSONString()
                .getJSONObject("p").getJSONObject("t1").getJSONObject("double");
        assertEquals(1, numbers.getInt("a"));
        assertFalse(numbers.has("b"));
        assertEquals(3, numbers.getInt("c"));
    }
}
