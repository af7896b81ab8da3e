/* Stand-in for the game's C++ library libcocos2dcpp (the engine and the game are not rebuilt).
 * It implements every native method the Java layer declares; each one reports the call it
 * received, with its name and arguments, through android.util.Log under the tag "cocos2dcpp". */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define BUF 4096

static void report(JNIEnv *env, const char *fmt, ...) {
    char msg[4 * BUF];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "cocos2dcpp"), (*env)->NewStringUTF(env, msg));
}

static const char *chars(JNIEnv *env, jstring s, char *buf) {
    if (s == NULL) return "null";
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, BUF, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

static const char *flag(jboolean b) { return b ? "true" : "false"; }

#define TOOLS(name) JNICALL Java_com_valleto_slotbonanza_utils_Tools_##name
#define ADS(name) JNICALL Java_com_util_ads_AdsNativeHelper_##name
#define FB(name) JNICALL Java_com_valleto_slotbonanza_utils_FacebookManager_##name

/* Tools */
JNIEXPORT jboolean TOOLS(didFetchCoinStore)(JNIEnv *env, jclass c) {
    report(env, "didFetchCoinStore()");
    return JNI_TRUE;
}
JNIEXPORT void TOOLS(nativeClose)(JNIEnv *env, jclass c) { report(env, "nativeClose()"); }
JNIEXPORT void TOOLS(emailCallback)(JNIEnv *env, jclass c, jstring email, jint mode) {
    char a[BUF];
    report(env, "emailCallback(%s, %d)", chars(env, email, a), mode);
}
JNIEXPORT void TOOLS(editTextSearchStageCallback)(JNIEnv *env, jclass c, jstring text) {
    char a[BUF];
    report(env, "editTextSearchStageCallback(%s)", chars(env, text, a));
}
JNIEXPORT void TOOLS(editTextSearchStageOnDismissCallback)(JNIEnv *env, jclass c) {
    report(env, "editTextSearchStageOnDismissCallback()");
}
JNIEXPORT void TOOLS(editTextSetPlayerDataCallback)(JNIEnv *env, jclass c, jstring tag, jlong value) {
    char a[BUF];
    report(env, "editTextSetPlayerDataCallback(%s, %lld)", chars(env, tag, a), (long long) value);
}
JNIEXPORT void TOOLS(onDataRestoreDialogConfirmed)(JNIEnv *env, jclass c) {
    report(env, "onDataRestoreDialogConfirmed()");
}
JNIEXPORT void TOOLS(startLoadingProgress)(JNIEnv *env, jclass c, jstring id, jint max) {
    char a[BUF];
    report(env, "startLoadingProgress(%s, %d)", chars(env, id, a), max);
}
JNIEXPORT void TOOLS(saveExitTournamentResult)(JNIEnv *env, jclass c, jboolean ok) {
    report(env, "saveExitTournamentResult(%s)", flag(ok));
}
JNIEXPORT void TOOLS(editTextServerIPCallback)(JNIEnv *env, jclass c, jstring ip) {
    char a[BUF];
    report(env, "editTextServerIPCallback(%s)", chars(env, ip, a));
}
JNIEXPORT void TOOLS(callPostNotification)(JNIEnv *env, jclass c, jstring event, jstring message) {
    char a[BUF], b[BUF];
    report(env, "callPostNotification(%s, %s)", chars(env, event, a), chars(env, message, b));
}
JNIEXPORT void TOOLS(callPlayEffect)(JNIEnv *env, jclass c, jstring sound) {
    char a[BUF];
    report(env, "callPlayEffect(%s)", chars(env, sound, a));
}

static void purchase(JNIEnv *env, const char *name, jstring receipt, jstring signature, jstring tag,
                     jint length, jstring saleType, jstring placement, jlong coins, jint gems, jlong diamonds) {
    char a[BUF], b[BUF], t[BUF], s[BUF], p[BUF];
    report(env, "%s(%s, %s, %s, %d, %s, %s, %lld, %d, %lld)", name, chars(env, receipt, a),
           chars(env, signature, b), chars(env, tag, t), length, chars(env, saleType, s),
           chars(env, placement, p), (long long) coins, gems, (long long) diamonds);
}
JNIEXPORT void TOOLS(callVerifyPurchase)(JNIEnv *env, jclass c, jstring receipt, jstring signature, jstring tag,
        jint length, jstring saleType, jstring placement, jlong coins, jint gems, jlong diamonds) {
    purchase(env, "callVerifyPurchase", receipt, signature, tag, length, saleType, placement, coins, gems, diamonds);
}
JNIEXPORT void TOOLS(verifyAmazonPurchase)(JNIEnv *env, jclass c, jstring receipt, jstring signature, jstring tag,
        jint length, jstring saleType, jstring placement, jlong coins, jint gems, jlong diamonds) {
    purchase(env, "verifyAmazonPurchase", receipt, signature, tag, length, saleType, placement, coins, gems, diamonds);
}
JNIEXPORT void TOOLS(callCancelledPurchase)(JNIEnv *env, jclass c) { report(env, "callCancelledPurchase()"); }
JNIEXPORT void TOOLS(callReportSBEvent)(JNIEnv *env, jclass c, jstring event, jstring payload) {
    char a[BUF], b[BUF];
    report(env, "callReportSBEvent(%s, %s)", chars(env, event, a), chars(env, payload, b));
}
JNIEXPORT void TOOLS(callStopLoadingProgress)(JNIEnv *env, jclass c) { report(env, "callStopLoadingProgress()"); }
JNIEXPORT void TOOLS(callUpgradeDownloadProgress)(JNIEnv *env, jclass c, jstring id, jint value) {
    char a[BUF];
    report(env, "callUpgradeDownloadProgress(%s, %d)", chars(env, id, a), value);
}

/* AdsNativeHelper */
JNIEXPORT void ADS(jniOnAdOpened)(JNIEnv *env, jclass c) { report(env, "jniOnAdOpened()"); }
JNIEXPORT void ADS(jniOnAdOpenFailed)(JNIEnv *env, jclass c) { report(env, "jniOnAdOpenFailed()"); }
JNIEXPORT void ADS(jniOnAdClosed)(JNIEnv *env, jclass c, jboolean interrupted) {
    report(env, "jniOnAdClosed(%s)", flag(interrupted));
}
JNIEXPORT void ADS(jniOnOfferWallRewardReceived)(JNIEnv *env, jclass c, jint num) {
    report(env, "jniOnOfferWallRewardReceived(%d)", num);
}
JNIEXPORT void ADS(jniOnOfferWallOpened)(JNIEnv *env, jclass c) { report(env, "jniOnOfferWallOpened()"); }
JNIEXPORT void ADS(jniOnOfferWallClosed)(JNIEnv *env, jclass c) { report(env, "jniOnOfferWallClosed()"); }

/* FacebookManager (instance methods) */
JNIEXPORT void FB(facebookIdChange)(JNIEnv *env, jobject o, jstring id) {
    char a[BUF];
    report(env, "facebookIdChange(%s)", chars(env, id, a));
}
JNIEXPORT void FB(connectionStatusUpdate)(JNIEnv *env, jobject o, jstring status) {
    char a[BUF];
    report(env, "connectionStatusUpdate(%s)", chars(env, status, a));
}
JNIEXPORT void FB(reportSBEvent)(JNIEnv *env, jobject o, jstring name, jstring params) {
    char a[BUF], b[BUF];
    report(env, "reportSBEvent(%s, %s)", chars(env, name, a), chars(env, params, b));
}

/* BackupManager: the game's file encoding is not written here; the call is only reported. */
JNIEXPORT void JNICALL Java_com_valleto_slotbonanza_utils_BackupManager_encryptDecryptAndCleanup(JNIEnv *env, jclass c, jstring path) {
    char a[BUF];
    report(env, "encryptDecryptAndCleanup(%s)", chars(env, path, a));
}
