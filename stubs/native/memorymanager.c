/*
 * Stand-in for the server engine's native decoding library: every native method of
 * com.torrofen.monitor.MemoryManager forwards to the static method of the same name in the Java
 * class stub.Engine and returns its result. A Java exception thrown there propagates.
 */
#include <jni.h>

#define MM(name) Java_com_torrofen_monitor_MemoryManager_##name
#define ADDR "Lcom/torrofen/monitor/Address;"

static jmethodID method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, "stub/Engine");
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define CALL(kind, fail, name, sig, ...) \
    jclass cls; jmethodID m = method(env, &cls, name, sig); \
    if (m == NULL) return fail; \
    return (*env)->CallStatic##kind##Method(env, cls, m, __VA_ARGS__);

JNIEXPORT void JNICALL MM(initializeConstants)(JNIEnv *env, jobject self)
{
    jclass cls; jmethodID m = method(env, &cls, "initializeConstants", "()V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m);
}

JNIEXPORT jlong JNICALL MM(attach)(JNIEnv *env, jobject self, jstring name)
{ CALL(Long, 0, "attach", "(Ljava/lang/String;)J", name) }

JNIEXPORT void JNICALL MM(detach)(JNIEnv *env, jobject self, jlong h)
{
    jclass cls; jmethodID m = method(env, &cls, "detach", "(J)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, h);
}

JNIEXPORT jobjectArray JNICALL MM(decodeObject)(JNIEnv *env, jobject self, jlong h, jlong offset, jlong domain,
        jlong type, jlong slotDesc, jlong numberSlots, jboolean serialized, jboolean useSlotInfo, jlong slotInfo)
{ CALL(Object, NULL, "decodeObject", "(JJJJJJZZJ)[Lcom/torrofen/monitor/types/TkSlot;",
       h, offset, domain, type, slotDesc, numberSlots, serialized, useSlotInfo, slotInfo) }

JNIEXPORT jbyteArray JNICALL MM(readMemory)(JNIEnv *env, jobject self, jlong h, jlong offset, jint length)
{ CALL(Object, NULL, "readMemory", "(JJI)[B", h, offset, length) }

JNIEXPORT jboolean JNICALL MM(validOffset)(JNIEnv *env, jobject self, jlong h, jlong offset)
{ CALL(Boolean, JNI_FALSE, "validOffset", "(JJ)Z", h, offset) }

JNIEXPORT jobject JNICALL MM(getAllocatedType)(JNIEnv *env, jobject self, jlong h, jlong offset)
{ CALL(Object, NULL, "getAllocatedType", "(JJ)Lcom/torrofen/monitor/Type;", h, offset) }

JNIEXPORT jobjectArray JNICALL MM(decodeList)(JNIEnv *env, jobject self, jlong h, jlong offset)
{ CALL(Object, NULL, "decodeList", "(JJ)[" ADDR, h, offset) }

JNIEXPORT jobjectArray JNICALL MM(decodeHash)(JNIEnv *env, jobject self, jlong h, jlong offset, jlong start, jlong count)
{ CALL(Object, NULL, "decodeHash", "(JJJJ)[" ADDR, h, offset, start, count) }

JNIEXPORT jobjectArray JNICALL MM(decodeHashBuckets)(JNIEnv *env, jobject self, jlong h, jlong offset)
{ CALL(Object, NULL, "decodeHashBuckets", "(JJ)[[" ADDR, h, offset) }

JNIEXPORT jobject JNICALL MM(getObjectAddress)(JNIEnv *env, jobject self, jlong h, jlong offset, jlong domain,
        jlong type, jlong timestamp, jlong oid)
{ CALL(Object, NULL, "getObjectAddress", "(JJJJJJ)" ADDR, h, offset, domain, type, timestamp, oid) }

JNIEXPORT void JNICALL MM(getAllocationList)(JNIEnv *env, jobject self, jlong h, jobject cb)
{
    jclass cls; jmethodID m = method(env, &cls, "getAllocationList",
            "(JLcom/torrofen/monitor/MemoryManager$AddressCallback;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, h, cb);
}

JNIEXPORT jlong JNICALL MM(getObjectDataFromOffset)(JNIEnv *env, jobject self, jlong offset, jlong keys, jlong lmt)
{ CALL(Long, 0, "getObjectDataFromOffset", "(JJJ)J", offset, keys, lmt) }

JNIEXPORT jlong JNICALL MM(getSetsFromOffset)(JNIEnv *env, jobject self, jlong offset, jlong keys, jlong lmt)
{ CALL(Long, 0, "getSetsFromOffset", "(JJJ)J", offset, keys, lmt) }

JNIEXPORT void JNICALL MM(getSystemTypes)(JNIEnv *env, jobject self, jlong h, jobject cb)
{
    jclass cls; jmethodID m = method(env, &cls, "getSystemTypes",
            "(JLcom/torrofen/monitor/MemoryManager$TypeDescriptorCallback;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, h, cb);
}
