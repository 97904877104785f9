/*
 * Stand-in for the game engine's native library (cocos2d-x, libgame.so), which is not rebuilt here.
 * It implements only the natives that jp.obtarel.dot.Dot and DotWebViewClient call:
 * setContentPath keeps the content path; getCachedFilePath answers the cached file under the content
 * path when it exists; the download counters report what the engine's download is at, "all done" (-1) while
 * nothing downloads (the test host plays a download through DotHost.engineDownload); callFromJavaScript runs no
 * scene and answers "engine: COMMAND, after PREVIOUS" (the command it was given and the one before it, which the
 * game leaves as a breadcrumb).
 */
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static char content_path[PATH_MAX];
static jboolean cache_updated = JNI_FALSE;
static jint download_total = -1, download_done = 0;

static void keep(JNIEnv *env, jstring s, char *dst) {
    dst[0] = '\0';
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, PATH_MAX, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_jp_obtarel_dot_Dot_setContentPath(JNIEnv *env, jclass cls, jstring path, jstring server) {
    keep(env, path, content_path);
}

JNIEXPORT void JNICALL Java_jp_obtarel_dot_Dot_showGL(JNIEnv *env, jclass cls, jboolean show) {}

JNIEXPORT jint JNICALL Java_jp_obtarel_dot_DotWebViewClient_getCProxyDownloadTotal(JNIEnv *env, jclass cls) {
    return download_total;
}

JNIEXPORT jint JNICALL Java_jp_obtarel_dot_DotWebViewClient_getCProxyDownloadDone(JNIEnv *env, jclass cls) {
    return download_done;
}

JNIEXPORT jint JNICALL Java_jp_obtarel_dot_DotWebViewClient_updateCProxyDownload(JNIEnv *env, jclass cls, jint size, jint time) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_jp_obtarel_dot_DotWebViewClient_callFromJavaScript(JNIEnv *env, jclass cls, jstring command) {
    static char previous[PATH_MAX];
    char ran[PATH_MAX], answer[PATH_MAX * 2 + 16];
    keep(env, command, ran);
    snprintf(answer, sizeof answer, previous[0] ? "engine: %s, after %s" : "engine: %s", ran, previous);
    snprintf(previous, sizeof previous, "%s", ran);
    return (*env)->NewStringUTF(env, answer);
}

JNIEXPORT jstring JNICALL Java_jp_obtarel_dot_DotWebViewClient_getCachedFilePath(JNIEnv *env, jclass cls, jstring href) {
    char rel[PATH_MAX], full[PATH_MAX * 2];
    keep(env, href, rel);
    snprintf(full, sizeof full, "%s%s%s", content_path, rel[0] == '/' ? "" : "/", rel);
    if (content_path[0] == '\0' || access(full, R_OK) != 0) return (*env)->NewStringUTF(env, "");
    return (*env)->NewStringUTF(env, full);
}

JNIEXPORT jboolean JNICALL Java_jp_obtarel_dot_DotWebViewClient_getUpdatedCProxyCache(JNIEnv *env, jclass cls) {
    return cache_updated;
}

JNIEXPORT jboolean JNICALL Java_jp_obtarel_dot_DotWebViewClient_setUpdatedCProxyCache(JNIEnv *env, jclass cls, jboolean updated) {
    cache_updated = updated;
    return cache_updated;
}

/* The host's hook: total bytes (-1 all done, -2 download error, -3 extract error) and bytes downloaded. */
JNIEXPORT void JNICALL Java_jp_obtarel_dot_DotHost_engineDownload(JNIEnv *env, jclass cls, jint total, jint done) {
    download_total = total;
    download_done = done;
}
