/*
 * Stand-in for the OnLive streaming engine library (libOnLive.so), used to run and test the Java
 * side of the client without the real engine. It streams nothing: it answers the JNI calls of
 * com.brimetia.client.OnLiveLib and com.brimetia.client.OnLiveXPeriaActivity with plain, fixed
 * behaviour, and reports input and network-shield calls as one line each on the JVM's
 * System.out (so tests that replace System.out can read them).
 *
 * Line format: the method name followed by its values separated by single spaces, floats with
 * one decimal, booleans as true/false, for example "keyboardEvent 27 true".
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *          stubs/native/onlive.c -o target/native/libOnLive.so -lpthread
 */

#include <jni.h>

#include <errno.h>
#include <locale.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

#define STUB_VERSION "stub-1.0"

/* Opaque colour every frame is filled with by drawBitmap (ARGB). */
#define STUB_FRAME_COLOR ((jint)0xFF204080u)

/* Audio format assumed by updateAudioData: 48000 Hz, 16-bit, stereo = 4 bytes per frame. */
#define AUDIO_RATE 48000L
#define AUDIO_BYTES_PER_FRAME 4L

/* Client run state: set by startUserIoFrontend, cleared by stopUserIoFrontend. */
static pthread_mutex_t run_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t run_cond = PTHREAD_COND_INITIALIZER;
static int running = 0;

/* The one audio buffer handed out by initializeAudioData. */
static pthread_mutex_t audio_lock = PTHREAD_MUTEX_INITIALIZER;
static void *audio_data = NULL;
static jint audio_size = 0;

/*
 * The JVM sets the process locale from the environment, which could make %.1f print a decimal
 * comma; lines are formatted under the "C" numeric locale instead (per thread, via uselocale).
 */
static pthread_once_t c_locale_once = PTHREAD_ONCE_INIT;
static locale_t c_locale = (locale_t)0;

static void make_c_locale(void)
{
    c_locale = newlocale(LC_NUMERIC_MASK, "C", (locale_t)0);
}

/* Prints one line through java.lang.System.out.println(String), looked up on every call. */
static void java_println(JNIEnv *env, const char *fmt, ...)
{
    char line[1024];
    va_list ap;
    jclass system_class;
    jfieldID out_field;
    jobject out;
    jclass stream_class;
    jmethodID println;
    jstring text;

    if ((*env)->ExceptionCheck(env))
        return;

    pthread_once(&c_locale_once, make_c_locale);
    {
        locale_t previous = c_locale != (locale_t)0 ? uselocale(c_locale) : (locale_t)0;
        va_start(ap, fmt);
        vsnprintf(line, sizeof line, fmt, ap);
        va_end(ap);
        if (previous != (locale_t)0)
            uselocale(previous);
    }

    system_class = (*env)->FindClass(env, "java/lang/System");
    if (system_class == NULL)
        return;
    out_field = (*env)->GetStaticFieldID(env, system_class, "out", "Ljava/io/PrintStream;");
    if (out_field == NULL) {
        (*env)->DeleteLocalRef(env, system_class);
        return;
    }
    out = (*env)->GetStaticObjectField(env, system_class, out_field);
    (*env)->DeleteLocalRef(env, system_class);
    if (out == NULL)
        return;

    stream_class = (*env)->GetObjectClass(env, out);
    println = (*env)->GetMethodID(env, stream_class, "println", "(Ljava/lang/String;)V");
    (*env)->DeleteLocalRef(env, stream_class);
    if (println == NULL) {
        (*env)->DeleteLocalRef(env, out);
        return;
    }

    text = (*env)->NewStringUTF(env, line);
    if (text != NULL) {
        (*env)->CallVoidMethod(env, out, println, text);
        (*env)->DeleteLocalRef(env, text);
    }
    (*env)->DeleteLocalRef(env, out);
}

static const char *bool_text(jboolean value)
{
    return value ? "true" : "false";
}

/* ---- com.brimetia.client.OnLiveLib ---- */

JNIEXPORT jboolean JNICALL
Java_com_brimetia_client_OnLiveLib_initializeUserIoFrontend(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_brimetia_client_OnLiveLib_stopUserIoFrontend(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    java_println(env, "stopUserIoFrontend");
    pthread_mutex_lock(&run_lock);
    running = 0;
    pthread_cond_broadcast(&run_cond);
    pthread_mutex_unlock(&run_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_brimetia_client_OnLiveLib_startUserIoFrontend(JNIEnv *env, jclass clazz,
                                                       jboolean clientUsesOpenGL,
                                                       jboolean allowTouchEvents,
                                                       jint startingBorderPercent,
                                                       jobjectArray clientArgs,
                                                       jstring startupURL,
                                                       jstring deviceId)
{
    const char *url = NULL;

    (void)clazz; (void)clientArgs; (void)deviceId;

    if (startupURL != NULL)
        url = (*env)->GetStringUTFChars(env, startupURL, NULL);
    java_println(env, "startUserIoFrontend %s %s %d %s", bool_text(clientUsesOpenGL),
                 bool_text(allowTouchEvents), (int)startingBorderPercent,
                 url != NULL ? url : "null");
    if (url != NULL)
        (*env)->ReleaseStringUTFChars(env, startupURL, url);

    pthread_mutex_lock(&run_lock);
    running = 1;
    pthread_mutex_unlock(&run_lock);
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL
Java_com_brimetia_client_OnLiveLib_initializeAudioData(JNIEnv *env, jclass clazz, jint size)
{
    void *data;
    jobject buffer;

    (void)clazz;
    if (size < 0)
        return NULL;
    /* calloc(0) may return NULL, so always ask for at least one byte. */
    data = calloc(size > 0 ? (size_t)size : 1, 1);
    if (data == NULL)
        return NULL;
    buffer = (*env)->NewDirectByteBuffer(env, data, (jlong)size);
    if (buffer == NULL) {
        free(data);
        return NULL;
    }

    pthread_mutex_lock(&audio_lock);
    free(audio_data); /* only one buffer at a time: a previous, undestroyed one is dropped */
    audio_data = data;
    audio_size = size;
    pthread_mutex_unlock(&audio_lock);
    return buffer;
}

JNIEXPORT void JNICALL
Java_com_brimetia_client_OnLiveLib_updateAudioData(JNIEnv *env, jclass clazz)
{
    long long nanos;
    struct timespec delay;

    (void)env; (void)clazz;
    pthread_mutex_lock(&audio_lock);
    nanos = audio_data != NULL
        ? (long long)audio_size * 1000000000LL / (AUDIO_BYTES_PER_FRAME * AUDIO_RATE)
        : 0;
    pthread_mutex_unlock(&audio_lock);

    /* Sleep for the time the buffer takes to play. */
    delay.tv_sec = (time_t)(nanos / 1000000000LL);
    delay.tv_nsec = (long)(nanos % 1000000000LL);
    while (nanosleep(&delay, &delay) != 0 && errno == EINTR)
        ;
}

JNIEXPORT void JNICALL
Java_com_brimetia_client_OnLiveLib_destroyAudioData(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    pthread_mutex_lock(&audio_lock);
    free(audio_data);
    audio_data = NULL;
    audio_size = 0;
    pthread_mutex_unlock(&audio_lock);
}

JNIEXPORT jboolean JNICALL
Java_com_brimetia_client_OnLiveLib_initializeUserEnv(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_brimetia_client_OnLiveLib_waitFinished(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    pthread_mutex_lock(&run_lock);
    while (running)
        pthread_cond_wait(&run_cond, &run_lock);
    pthread_mutex_unlock(&run_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_brimetia_client_OnLiveLib_getRqmBlockStatus(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_brimetia_client_OnLiveLib_initializeClient(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_brimetia_client_OnLiveLib_initializeSystemInfo(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL
Java_com_brimetia_client_OnLiveLib_getClientVersion(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    return (*env)->NewStringUTF(env, STUB_VERSION);
}

JNIEXPORT void JNICALL
Java_com_brimetia_client_OnLiveLib_doNetworkShieldUserRetry(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    java_println(env, "doNetworkShieldUserRetry");
}

JNIEXPORT void JNICALL
Java_com_brimetia_client_OnLiveLib_doNetworkShieldAutoExit(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    java_println(env, "doNetworkShieldAutoExit");
}

JNIEXPORT void JNICALL
Java_com_brimetia_client_OnLiveLib_doNetworkShieldUserExit(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    java_println(env, "doNetworkShieldUserExit");
}

/* Fills the whole bitmap with one colour through its own Java methods. */
JNIEXPORT jint JNICALL
Java_com_brimetia_client_OnLiveLib_drawBitmap(JNIEnv *env, jclass clazz, jobject bitmap)
{
    jclass bitmap_class;
    jmethodID get_width, get_height, erase_color;
    jint width, height;

    (void)clazz;
    if (bitmap == NULL)
        return 0;

    bitmap_class = (*env)->GetObjectClass(env, bitmap);
    get_width = (*env)->GetMethodID(env, bitmap_class, "getWidth", "()I");
    get_height = get_width ? (*env)->GetMethodID(env, bitmap_class, "getHeight", "()I") : NULL;
    erase_color = get_height ? (*env)->GetMethodID(env, bitmap_class, "eraseColor", "(I)V") : NULL;
    (*env)->DeleteLocalRef(env, bitmap_class);
    if (erase_color == NULL)
        return 0;

    width = (*env)->CallIntMethod(env, bitmap, get_width);
    if ((*env)->ExceptionCheck(env))
        return 0;
    height = (*env)->CallIntMethod(env, bitmap, get_height);
    if ((*env)->ExceptionCheck(env))
        return 0;
    (*env)->CallVoidMethod(env, bitmap, erase_color, STUB_FRAME_COLOR);
    if ((*env)->ExceptionCheck(env))
        return 0;

    return (jint)(((unsigned)width << 16) | (unsigned)height);
}

JNIEXPORT jint JNICALL
Java_com_brimetia_client_OnLiveLib_drawOpenGL(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_brimetia_client_OnLiveLib_drawHdmi(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    return 0;
}

JNIEXPORT void JNICALL
Java_com_brimetia_client_OnLiveLib_keyboardEvent(JNIEnv *env, jclass clazz, jint key,
                                                 jboolean isDown)
{
    (void)clazz;
    java_println(env, "keyboardEvent %d %s", (int)key, bool_text(isDown));
}

JNIEXPORT void JNICALL
Java_com_brimetia_client_OnLiveLib_touchEvent(JNIEnv *env, jclass clazz, jint eventTime,
                                              jint point, jint action, jfloat x, jfloat y)
{
    (void)clazz;
    java_println(env, "touchEvent %d %d %d %.1f %.1f", (int)eventTime, (int)point, (int)action,
                 (double)x, (double)y);
}

JNIEXPORT void JNICALL
Java_com_brimetia_client_OnLiveLib_updateGamepadStatus(JNIEnv *env, jclass clazz, jint buttons,
                                                       jint leftTrigger, jint rightTrigger,
                                                       jint thumbLx, jint thumbLy,
                                                       jint thumbRx, jint thumbRy)
{
    (void)clazz;
    java_println(env, "updateGamepadStatus %d %d %d %d %d %d %d", (int)buttons,
                 (int)leftTrigger, (int)rightTrigger, (int)thumbLx, (int)thumbLy,
                 (int)thumbRx, (int)thumbRy);
}

/* ---- com.brimetia.client.OnLiveXPeriaActivity ---- */

JNIEXPORT jint JNICALL
Java_com_brimetia_client_OnLiveXPeriaActivity_RegisterActivity(JNIEnv *env, jobject activity)
{
    (void)activity;
    java_println(env, "RegisterActivity");
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_com_brimetia_client_OnLiveXPeriaActivity_initialize(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    return JNI_TRUE;
}
