/*
 * Checks local notifications scheduled through Tools, push notifications through OneSignal, and
 * the app badge. For a local notification the test reads the alarm from the shadow AlarmManager,
 * sends its PendingIntent so the manifest's receiver posts the notification, then checks channel,
 * layout and the activity a tap opens. Push tests fetch images from a local HTTP server to reach
 * the custom layouts and read their text by inflating the RemoteViews into a FrameLayout. Pushes
 * are only shown once the game is paused. Badge checks compare the count kept by Tools with
 * ShortcutBadger's.
 */
package com.valleto.slotbonanza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.onesignal.OneSignal;
import com.onesignal.shortcutbadger.ShortcutBadger;
import com.sun.net.httpserver.HttpServer;
import com.valleto.slotbonanza.amazon.SlotBonanzaAmazon;
import com.valleto.slotbonanza.utils.Tools;
import com.valleto.slotbonanza.utils.UUIDManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import javax.imageio.ImageIO;

public class NotificationTest extends GameTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    /** Lets the alarm go off: its broadcast reaches the manifest's receiver. */
    private static Notification fireAlarm() throws Exception {
        // The next alarm must be a wall-clock wake-up alarm; it is null when none is scheduled.
        ScheduledAlarm alarm = shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Sends the alarm's PendingIntent as the system would; settle() lets the receiver post the
        // notification.
        alarm.operation.send();
        settle();
        // The local notification is expected under id 0.
        Notification n = notifications().getNotification(0);
        assertEquals("DEFAULT_CHANNEL", n.getChannelId());
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel("DEFAULT_CHANNEL"));
        assertEquals(R.layout.notification_collapsed_hourly_collect_layout, n.contentView.getLayoutId());
        return n;
    }

    /**
     * Class name of the component that the notification's content intent starts.
     */
    private static String opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    // Local notification (Google)
    @Test
    public void localNotification() throws Exception {
        startGoogle();
        long now = System.currentTimeMillis();
        // 3600 seconds ahead, so the trigger must land between now plus 3,600,000 ms and that plus
        // one more minute.
        Tools.programNotification(3600);
        long at = shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(at >= now + 3600_000 && at < now + 3660_000);
        assertEquals(SlotBonanzaActivity.class.getName(), opens(fireAlarm()));
    }

    // 0 only cancels; the Amazon game opens the Amazon activity
    @Test
    @Config(application = SlotBonanzaAmazon.class)
    public void localNotificationCancelAndAmazon() throws Exception {
        startAmazon();
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        Tools.programNotification(60);
        // Zero cancels the alarm set just before and schedules none, hence the null peek.
        Tools.programNotification(0);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        Tools.programNotification(60);
        assertEquals(SlotBonanzaAmazonActivity.class.getName(), opens(fireAlarm()));
    }

    // Push set-up; the badge through an opened push
    @Test
    public void pushSetUp() {
        ActivityController<SlotBonanzaActivity> game = startGoogle();
        // The same device identifier is expected as the external user id and as the device_id tag.
        String deviceId = UUIDManager.getDeviceIdentifier();
        List<String> log = logs("OneSignal");
        assertTrue(log.contains("App id: YOUR_ONESIGNAL_APP_ID"));
        assertTrue(log.contains("External user id: " + deviceId));
        assertTrue(log.contains("Tag device_id = " + deviceId));
        assertTrue(log.contains("Tag app_version = 2.404"));
        assertTrue(log.contains("Tag version_code = 3338"));
        assertTrue(ShadowLog.getLogsForTag("OneSignalManager.JAVA").stream()
                .anyMatch(item -> item.msg.startsWith("Subscription changed to: ")));
        // While the game is in front a push gives -1 and posts no notification; the pause below
        // changes that.
        assertEquals(-1, OneSignal.receivePush("Bonus", "now", null));
        game.pause();
        Tools.setBadgeNumber(3);
        // With the badge at 3, opening this push brings it to 2 in both Tools and ShortcutBadger.
        int id = OneSignal.receivePush("Bonus", "now", null);
        assertNotNull(notifications().getNotification(id));
        OneSignal.openNotification(id);
        assertEquals(2, Tools.getBadgeCount());
        assertEquals(2, ShortcutBadger.getCount());
    }

    /** An HTTP server on 127.0.0.1 serving a PNG at /img.png; other paths give 404. */
    private static HttpServer imageServer() throws Exception {
        // An 8 by 4 image encoded to PNG once and served from memory on each request.
        BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system choose a free port; the test reads it back with getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/img.png");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    png.writeTo(out);
                }
            }
        });
        server.start();
        return server;
    }

    private static String text(Notification n, int id) {
        // RemoteViews need a parent to apply into, and findViewById then finds the text views it
        // built.
        FrameLayout parent = new FrameLayout(app());
        parent.addView(n.contentView.apply(app(), parent));
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Notification push(String data) throws Exception {
        // Null data sends no JSON; the returned id finds the posted notification.
        int id = OneSignal.receivePush("Title", "Body", data == null ? null : new JSONObject(data));
        return notifications().getNotification(id);
    }

    // Push layouts
    @Test
    public void pushLayout() throws Exception {
        // Paused so pushes are posted, as pushSetUp shows.
        startGoogle().pause();
        HttpServer server = imageServer();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // Single-quoted keys are accepted by org.json; show_text:1 puts title and body into
            // the custom layout.
            Notification n = push("{small_image:'" + url + "/img.png', big_image:'" + url + "/img.png', show_text:1}");
            assertEquals(R.layout.notification_collapsed_layout, n.contentView.getLayoutId());
            assertEquals(R.layout.notification_expanded_layout, n.bigContentView.getLayoutId());
            // Customised pushes get a group whose name starts with "GROUP_".
            assertTrue(n.getGroup().startsWith("GROUP_"));
            assertEquals("Title", text(n, R.id.bgimage_notif_title));
            assertEquals("Body", text(n, R.id.bgimage_notif_body));
            // without show_text no text; without big_image no expanded view
            n = push("{small_image:'" + url + "/img.png'}");
            assertEquals(R.layout.notification_collapsed_layout, n.contentView.getLayoutId());
            assertEquals("", text(n, R.id.bgimage_notif_title));
            assertNull(n.bigContentView);
            // not customised: no data, no small_image, small_image that cannot be fetched
            for (String data : new String[] {null, "{big_image:'" + url + "/img.png'}", "{small_image:'" + url + "/none.png'}"}) {
                n = push(data);
                assertNull(data, n.contentView);
                assertNull(data, n.getGroup());
            }
            // a push left uncustomised does not stop the next one from being customised
            n = push("{small_image:'" + url + "/img.png'}");
            assertEquals(R.layout.notification_collapsed_layout, n.contentView.getLayoutId());
        } finally {
            server.stop(0);
        }
    }

    // Badge
    @Test
    public void badge() {
        startGoogle();
        // 5, plus one, minus two, leaves 4 in both counters.
        Tools.setBadgeNumber(5);
        Tools.incrementBadgeNumber();
        Tools.decrementBadgeNumber();
        Tools.decrementBadgeNumber();
        assertEquals(4, Tools.getBadgeCount());
        assertEquals(4, ShortcutBadger.getCount());
    }
}
