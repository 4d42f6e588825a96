/*
 * Robolectric tests that drive MainActivity, its WebView with the "Android" bridge, and
 * NotificationService against a local HTTPS DeliveryServer, which is created before each test and
 * stopped after it. Each test builds fresh components through start() or Robolectric's service
 * builders. Asynchronous work is waited out by helpers before asserting: page() lets earlier
 * serial AsyncTasks finish and then runs the main looper, and messages() polls the notification
 * manager. logIn() obtains real codes from the server's login page, and saveCode() writes them
 * where the activity reads them on its next start.
 */
package com.example.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.DeliveryServer;

@RunWith(RobolectricTestRunner.class)
public class DeliveryAppTest {
    private static final String DOMAIN = "https://app.delivery-service.example/";
    private DeliveryServer server;

    @Before
    public void startServer() throws Exception {
        // Port 443 is the HTTPS default, so URLs built from DOMAIN without a port reach this
        // server.
        server = new DeliveryServer(443);
    }

    @After
    public void stopServer() {
        // Stopping frees port 443, which lets the next test bind it again.
        server.stop();
    }

    @Test
    public void startsOnLoginPageWithTheBridgeWhenNoCodeIsSaved() {
        // Robolectric begins each test with empty preferences, so no login code is saved here.
        WebView web = webView(start());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("appBrowser", web.getSettings().getUserAgentString());
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof WebAppInterface);
        assertEquals(DOMAIN + "login.php", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void startsOnMainPageOnlyForACodeTheServerIssued() throws Exception {
        String code = logIn("ann");
        saveCode(code);
        assertEquals(DOMAIN, page(start()));
        // This code was never issued by the server, so its check answers "false" and the activity
        // falls back to the login page.
        saveCode("0123abcd");
        assertEquals(DOMAIN + "login.php", page(start()));

        // A server that doesn't answer holds up neither the start nor the login page
        saveCode(code);
        server.stop();
        AtomicBoolean startWaited = new AtomicBoolean();
        CountDownLatch started = new CountDownLatch(1);
        try (ServerSocket silent = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread holder = new Thread(() -> {
                try (Socket check = silent.accept()) {
                    // The latch is only counted down after start() returns. If start() blocked on
                    // the check, await times out after 10 s and startWaited becomes true; closing
                    // the socket afterwards lets start() finish.
                    startWaited.set(!started.await(10, TimeUnit.SECONDS));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            holder.start();
            MainActivity activity = start();
            started.countDown();
            holder.join();
            assertFalse("the start waited for the server", startWaited.get());
            // The check got no answer, so the activity shows the login page even though the saved
            // code is valid.
            assertEquals(DOMAIN + "login.php", page(activity));
        }
    }

    @Test
    public void telGeoAndOtherSitesLinksStartTheirIntentsAndTheSitesOwnLinksStayInTheWebView() {
        MainActivity activity = start();
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The third link's host name begins with the app's host name but is a different host. It
        // must still leave the WebView, so a plain text-prefix test would not pass.
        for (String[] link : new String[][] {{"tel:+15550100", Intent.ACTION_DIAL}, {"geo:52.52,13.40", Intent.ACTION_VIEW},
                {"https://app.delivery-service.example.org/", Intent.ACTION_VIEW}}) {
            // Returning true keeps the WebView from loading the link. getNextStartedActivity then
            // takes the intent that was started for it.
            assertTrue(client.shouldOverrideUrlLoading(web, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        // A page on the app's own domain returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, DOMAIN + "orders.php"));
    }

    @Test
    public void bridgeKeepsTheCodeForTheNextStartAndTurnsNotificationsOnAndOff() throws Exception {
        MainActivity activity = start();
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
        String code = logIn("ann");
        bridge.setLoginCode(code);
        bridge.setReceiveNotifications("1");
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        assertEquals(code, started.getStringExtra("loginCode"));
        bridge.setReceiveNotifications("0");
        assertEquals(NotificationService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // A new activity opens on the main page only if the bridge saved the code in preferences.
        assertEquals(DOMAIN, page(start()));
    }

    @Test
    public void serviceNotifiesEachQueuedMessageOnce() throws Exception {
        String code = logIn("ann");
        server.queue(code, "Order 7", "On its way");
        // The embedded quotes exercise the server's JSON escaping and the service's parsing, which
        // must give back the exact text.
        server.queue(code, "Order 8", "Delivered \"at the door\"");
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class,
                new Intent().putExtra("loginCode", code)).create().startCommand(0, 1);
        List<Notification> posted = messages(2);
        assertEquals(2, posted.size());
        assertEquals("Order 7", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("On its way", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Order 8", posted.get(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Delivered \"at the door\"", posted.get(1).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.get(1).contentIntent).getSavedIntent().getComponent().getClassName());

        // The server removes a code's messages once it has delivered them. A second fetch
        // therefore gets "[]", and the count has to stay at 2.
        NotificationService service = controller.get();
        service.new GetDataTask(service).execute(service.notificationUrl + "?code=" + code).get();
        assertEquals(2, messages(2).size());
        controller.destroy();
    }

    @Test
    public void postsNothingForAnAnswerThatIsNoJsonArrayOrWhenTheServerIsDown() throws Exception {
        NotificationService service = Robolectric.setupService(NotificationService.class);
        // Calls onPostExecute directly with an HTML body, standing in for an answer that is not a
        // JSON array.
        service.new GetDataTask(service).onPostExecute("<html><body>Not found</body></html>");
        String code = logIn("ann");
        server.queue(code, "Order 7", "On its way");
        // With the server stopped, the fetch below fails to connect. It must post nothing rather
        // than throw.
        server.stop();
        service.new GetDataTask(service).execute(service.notificationUrl + "?code=" + code).get();
        // With 0 expected, messages() returns after a single 50 ms wait and looper run.
        assertEquals(0, messages(0).size());
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    /** The page that a started activity shows once its login check has answered. */
    private static String page(MainActivity activity) throws Exception {
        // This no-op task is queued behind any AsyncTask already on the serial executor, so get()
        // returns only after their background work is done. The following idle() then runs the
        // onPostExecute calls they posted to the main looper.
        FutureTask<Void> afterTheCheck = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(afterTheCheck);
        afterTheCheck.get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static void saveCode(String code) {
        // commit() writes synchronously, so the next start() sees the code.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("loginCode", code).commit();
    }

    /** Logs in on the server's login page as its form does; returns the code that the page hands to the bridge. */
    private static String logIn(String user) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(DOMAIN + "login.php").openConnection();
        // Sending a body makes this a POST, so the server issues a code instead of returning the
        // bare form.
        connection.setDoOutput(true);
        connection.getOutputStream().write(("user=" + user).getBytes(StandardCharsets.UTF_8));
        String page = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Issued codes are hexadecimal, so \w+ captures the whole code between the quotes.
        Matcher call = Pattern.compile("Android\\.setLoginCode\\('(\\w+)'\\)").matcher(page);
        // The page is the failure message, so a mismatch shows what the server sent.
        assertTrue(page, call.find());
        return call.group(1);
    }

    /** The message notifications, by title, posted once the main looper has run what the tasks posted, waiting up to 10 s for expected. */
    private static List<Notification> messages(int expected) throws InterruptedException {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        long end = System.currentTimeMillis() + 10_000;
        List<Notification> posted;
        do {
            // Each round gives the background fetch 50 ms before the main looper runs what it has
            // posted.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            posted = shadowOf(manager).getAllNotifications().stream()
                    .filter(notification -> notification.contentIntent != null)
                    .sorted(Comparator.comparing(notification -> notification.extras.getString(Notification.EXTRA_TITLE)))
                    .collect(Collectors.toList());
        } while (posted.size() < expected && System.currentTimeMillis() < end);
        // On the 10 s deadline, whatever has been posted so far is returned, and the caller's size
        // assertion reports the shortfall.
        return posted;
    }
}
