/*
 * Stand-in for libtiger, the game's native side (C++, cocos2d-x), which is not here.
 * JniUtil.b only records what reaches the game: one android.util.Log.i line, tag "libtiger".
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_elrarix_tiger_JniUtil_b(JNIEnv *env, jclass cls, jstring productId,
        jstring developerPayload, jstring purchaseTime, jstring googleId) {
    jstring args[4] = {productId, developerPayload, purchaseTime, googleId};
    const char *text[4];
    char message[1024];
    for (int i = 0; i < 4; i++) {
        text[i] = args[i] ? (*env)->GetStringUTFChars(env, args[i], NULL) : "null";
    }
    snprintf(message, sizeof message, "b(%s, %s, %s, %s)", text[0], text[1], text[2], text[3]);
    for (int i = 0; i < 4; i++) {
        if (args[i]) (*env)->ReleaseStringUTFChars(env, args[i], text[i]);
    }
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "libtiger"), (*env)->NewStringUTF(env, message));
}
