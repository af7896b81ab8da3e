/*
 * Checks what the game's native side reaches through the analytics, crash reporting and ad
 * bridges, judged by what each one logs under its tag. Analytics events, payments, currency spends
 * and level-ups are fed JSON strings, well-formed and not, and only the expected Firebase events
 * may appear. Crash reporting must log its start-up keys before the values set afterwards. The
 * Chartboost and Facebook bridges must log without calling native, and the rewarded video must
 * send its callbacks once settled.
 */
package com.valleto.slotbonanza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.util.StatisticsManager;
import com.util.ads.AdsNativeHelper;
import com.valleto.jniBridge.ChartboostManager;
import com.valleto.jniBridge.FacebookAudienceManager;
import com.valleto.slotbonanza.utils.CrashlyticsManager;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

// The analytics singleton keeps Firebase for the whole JVM once the game has started, so
// analyticsEvents, which first checks that nothing is logged before the start, must run first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest extends GameTest {

    /** What the stand-in for the tag got since the last call, then cleared. */
    private static List<String> logged(String tag) {
        // Clears every tag, not only the one read, so the next read in a test sees only later
        // logs.
        List<String> log = logs(tag);
        ShadowLog.clear();
        return log;
    }

    /**
     * Eight events; only the level-up has a payload, with an empty currency list.
     */
    private static void logAllSimpleEvents() {
        StatisticsManager.nativeLogTutorialEndedEvent();
        StatisticsManager.nativeLogSignUpInFacebookEvent();
        StatisticsManager.nativeLogSignUpInNativePlatformEvent();
        StatisticsManager.nativeLogInitialCheckoutEvent();
        StatisticsManager.nativeLogFacebookInviteFriendsEvent();
        StatisticsManager.nativeLogInactiveUserBackEvent();
        StatisticsManager.nativeLogAppOpenEvent();
        StatisticsManager.nativeLogLevelUp("{level:7,currencies:[]}");
    }

    // Analytics events, none before the game has finished launching
    @Test
    public void analyticsEvents() {
        // Before any start even a complete payment logs nothing.
        logAllSimpleEvents();
        StatisticsManager.nativeLogPaymentEvent("{token:'t',productName:'p',price:1,currency:'USD',category:'c'}");
        assertEquals(List.of(), logged("FirebaseAnalytics"));
        startGoogle();
        // Drops what the start itself logged, so the list below holds only these eight calls, in
        // call order.
        ShadowLog.clear();
        logAllSimpleEvents();
        assertEquals(Arrays.asList("tutorial_complete {}", "sign_up {method=Facebook Sign Up}",
                "sign_up {method=Google Play Sign up}", "begin_checkout {}", "InvitesUsers {}",
                "ReturnedUser {}", "app_open {}", "level_up {level=7}"), logged("FirebaseAnalytics"));
    }

    // Purchase only from complete JSON, currency-spend and level-up rules, bad JSON dropped
    @Test
    public void analyticsRules() {
        startGoogle();
        ShadowLog.clear();
        // Only t1 is logged; t2 has no category and gives no event.
        StatisticsManager.nativeLogPaymentEvent("{token:'t1',productName:'p',price:4.99,currency:'USD',category:'c'}");
        StatisticsManager.nativeLogPaymentEvent("{token:'t2',productName:'p',price:4.99,currency:'USD'}");
        // One spend event per currency entry: the first call gives one, the second gives its
        // res_hard entry, and an empty list gives none.
        StatisticsManager.nativeLogCurrencySpend("{type:'t',itemName:'spin',itemAmount:1,currencies:[{name:'res_soft',amount:50}]}");
        StatisticsManager.nativeLogCurrencySpend("{type:'t',itemName:'spin',itemAmount:1,currencies:"
                + "[{name:'res_soft',amount:50},{name:'res_hard',amount:3}]}");
        StatisticsManager.nativeLogCurrencySpend("{type:'t',itemName:'spin',itemAmount:1,currencies:[]}");
        // A currency entry with no amount leaves this level-up out of the expected list.
        StatisticsManager.nativeLogLevelUp("{level:8,currencies:[{name:'res_soft'}]}");
        // Bad JSON for each kind is dropped without an event or exception.
        StatisticsManager.nativeLogPaymentEvent("not json");
        StatisticsManager.nativeLogCurrencySpend("{");
        StatisticsManager.nativeLogLevelUp("");
        assertEquals(Arrays.asList("purchase {currency=USD, transaction_id=t1, value=4.99}",
                "spend_virtual_currency {item_name=spin, value=50, virtual_currency_name=res_soft}",
                "spend_virtual_currency {item_name=spin, value=3, virtual_currency_name=res_hard}"),
                logged("FirebaseAnalytics"));
    }

    // Crash reporting
    @Test
    public void crashReporting() {
        // Initialised with the started game's activity; its start-up keys come first in the log.
        CrashlyticsManager.initialize(startGoogle().get());
        CrashlyticsManager.setUserIdentifier("u1");
        CrashlyticsManager.log("spin");
        CrashlyticsManager.setInt("i", 1);
        CrashlyticsManager.setLong("l", 2L);
        CrashlyticsManager.setDouble("d", 0.5);
        CrashlyticsManager.setFloat("f", 1.5f);
        CrashlyticsManager.setBool("b", true);
        // Values appear in call order as plain text, e.g. 2L as "2" and 0.5 as "0.5".
        assertEquals(Arrays.asList("collection enabled", "key app_version=2.404", "key build_type=release",
                "key build_flavor=prodAndroid", "key device_model=" + Build.MODEL,
                "key os_version=" + Build.VERSION.SDK_INT, "user id u1", "log spin", "key i=1", "key l=2",
                "key d=0.5", "key f=1.5", "key b=true"), logged("FirebaseCrashlytics"));
    }

    // Other ad networks only log and report nothing available
    @Test
    public void otherAdNetworks() {
        // No start is needed; these calls only log.
        ChartboostManager.cacheInterstitial("home");
        ChartboostManager.showInterstitial("home");
        ChartboostManager.cacheRewardedVideo("home");
        ChartboostManager.showRewardedVideo("home");
        assertFalse(ChartboostManager.hasInterstitial("home"));
        assertFalse(ChartboostManager.hasRewardedVideo("home"));
        FacebookAudienceManager.cacheRewardedVideo("lobby");
        FacebookAudienceManager.showRewardedVideo("lobby");
        assertFalse(FacebookAudienceManager.hasRewardedVideo("lobby"));
        // Nothing reaches native; three Facebook calls give three log entries and six Chartboost
        // calls give six.
        assertEquals(List.of(), nativeCalls());
        assertEquals(3, ShadowLog.getLogsForTag("FacebookAudienceManager").size());
        assertEquals(6, logged("ChartboostManager").size());
    }

    // Rewarded video
    @Test
    public void rewardedVideo() {
        startGoogle();
        // After the start a rewarded video is ready.
        assertTrue(AdsNativeHelper.nativeCanPlayVideoAd());
        ShadowLog.clear();
        AdsNativeHelper.nativePlayVideoAd();
        // The second call finds nothing loaded, and its jniOnAdOpenFailed() comes first in the
        // expected list.
        AdsNativeHelper.nativePlayAd(); // the ad is used up: none loaded
        settle();
        // rewarded, then dismissed: closed once, not interrupted
        assertEquals(Arrays.asList("jniOnAdOpenFailed()", "jniOnAdOpened()", "jniOnAdClosed(false)"), nativeCalls());
        // Afterwards an ad can be played again.
        assertTrue(AdsNativeHelper.nativeCanPlayAd());
    }
}
