/*
 * Stand-in for libnativeloader-lib, the native loader behind quaveria.reader.sync.LoaderGSR (its
 * library is not here). xz77(n) gives the value of a setting of ours, the system property
 * "nativeloader.<n>" (the value's bytes in base64), or null when it is not set. It holds no value
 * of its own and decodes nothing of the product's. Built by Maven into <build dir>/native.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jbyteArray JNICALL Java_quaveria_reader_sync_LoaderGSR_xz77(JNIEnv *env, jclass cls, jint keyWhat)
{
    char name[32];
    snprintf(name, sizeof name, "nativeloader.%d", (int) keyWhat);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jobject value = (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, name));
    if (value == NULL)
        return NULL;

    jclass base64 = (*env)->FindClass(env, "java/util/Base64");
    jmethodID getDecoder = (*env)->GetStaticMethodID(env, base64, "getDecoder", "()Ljava/util/Base64$Decoder;");
    jobject decoder = (*env)->CallStaticObjectMethod(env, base64, getDecoder);
    jclass decoderClass = (*env)->GetObjectClass(env, decoder);
    jmethodID decode = (*env)->GetMethodID(env, decoderClass, "decode", "(Ljava/lang/String;)[B");
    return (jbyteArray) (*env)->CallObjectMethod(env, decoder, decode, value);
}
