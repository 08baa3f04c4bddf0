/*
 * Stands in for librithmic.so, the vendor's JNI library on Rithmic's R|API+ that velox.rithmic.RithmicProvider
 * loads through NativeLibLoader. It implements the provider's native methods by handing each call to the
 * same-named static method of the Java stand-in stubs.rithmic.RithmicStandIn, with the provider's session
 * (kept in its nativeDataPtr field, as the vendor library keeps its engine there) as first argument.
 * Built by the Maven build (pom.xml, exec-maven-plugin) into target/linux/librithmic.so.
 */
#include <jni.h>
#include <stdio.h>

static jfieldID sessionField;

static jclass standIn(JNIEnv *env) {
    return (*env)->FindClass(env, "stubs/rithmic/RithmicStandIn");
}

/* calls RithmicStandIn.name(session, args...) where sig is the Java signature without the leading session */
static void forward(JNIEnv *env, jobject self, const char *name, const char *sig, jvalue *args, int n) {
    char fullSig[256];
    jvalue all[16];
    jclass cls = standIn(env);
    jmethodID method;
    int i;
    if (cls == NULL) {
        return;
    }
    snprintf(fullSig, sizeof fullSig, "(J%s", sig + 1);
    method = (*env)->GetStaticMethodID(env, cls, name, fullSig);
    if (method == NULL) {
        return;
    }
    all[0].j = (*env)->GetLongField(env, self, sessionField);
    for (i = 0; i < n; i++) {
        all[i + 1] = args[i];
    }
    (*env)->CallStaticVoidMethodA(env, cls, method, all);
    (*env)->DeleteLocalRef(env, cls);
}

#define STR "Ljava/lang/String;"

JNIEXPORT void JNICALL Java_velox_rithmic_RithmicProvider_initId(JNIEnv *env, jclass cls) {
    sessionField = (*env)->GetFieldID(env, cls, "nativeDataPtr", "J");
}

JNIEXPORT void JNICALL Java_velox_rithmic_RithmicProvider_construct(JNIEnv *env, jobject self, jobject listener,
        jstring login, jstring password, jstring sectionOne, jstring sectionTwo, jstring exchange, jboolean level2) {
    jvalue a[7];
    jclass cls = standIn(env);
    jmethodID method;
    if (cls == NULL) {
        return;
    }
    method = (*env)->GetStaticMethodID(env, cls, "construct",
            "(Lvelox/rithmic/IRithmicListener;" STR STR STR STR STR "Z)J");
    if (method == NULL) {
        return;
    }
    a[0].l = listener; a[1].l = login; a[2].l = password; a[3].l = sectionOne; a[4].l = sectionTwo;
    a[5].l = exchange; a[6].z = level2;
    (*env)->SetLongField(env, self, sessionField, (*env)->CallStaticLongMethodA(env, cls, method, a));
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL Java_velox_rithmic_RithmicProvider_shutDown(JNIEnv *env, jobject self) {
    forward(env, self, "shutDown", "()V", NULL, 0);
    (*env)->SetLongField(env, self, sessionField, 0);
}

JNIEXPORT void JNICALL Java_velox_rithmic_RithmicProvider_subscribe(JNIEnv *env, jobject self, jstring symbol,
        jstring exchange) {
    jvalue a[2];
    a[0].l = symbol; a[1].l = exchange;
    forward(env, self, "subscribe", "(" STR STR ")V", a, 2);
}

JNIEXPORT void JNICALL Java_velox_rithmic_RithmicProvider_unsubscribe(JNIEnv *env, jobject self, jstring symbol,
        jstring exchange) {
    jvalue a[2];
    a[0].l = symbol; a[1].l = exchange;
    forward(env, self, "unsubscribe", "(" STR STR ")V", a, 2);
}

JNIEXPORT void JNICALL Java_velox_rithmic_RithmicProvider_sendOrder(JNIEnv *env, jobject self, jstring s1, jstring s2,
        jstring s3, jboolean b1, jdouble d1, jdouble d2, jboolean b2, jint i1, jstring s4, jint i2, jint i3) {
    jvalue a[11];
    a[0].l = s1; a[1].l = s2; a[2].l = s3; a[3].z = b1; a[4].d = d1; a[5].d = d2; a[6].z = b2; a[7].i = i1;
    a[8].l = s4; a[9].i = i2; a[10].i = i3;
    forward(env, self, "sendOrder", "(" STR STR STR "ZDDZI" STR "II)V", a, 11);
}

JNIEXPORT void JNICALL Java_velox_rithmic_RithmicProvider_sendChain(JNIEnv *env, jobject self, jstring s1,
        jobjectArray s2, jobjectArray s3, jobjectArray s4, jbooleanArray b1, jdoubleArray d1, jdoubleArray d2,
        jintArray i1, jintArray i2, jobjectArray s5, jintArray i3, jintArray i4) {
    jvalue a[12];
    a[0].l = s1; a[1].l = s2; a[2].l = s3; a[3].l = s4; a[4].l = b1; a[5].l = d1; a[6].l = d2; a[7].l = i1;
    a[8].l = i2; a[9].l = s5; a[10].l = i3; a[11].l = i4;
    forward(env, self, "sendChain", "(" STR "[" STR "[" STR "[" STR "[Z[D[D[I[I[" STR "[I[I)V", a, 12);
}

JNIEXPORT void JNICALL Java_velox_rithmic_RithmicProvider_cancelOrder(JNIEnv *env, jobject self, jstring s1,
        jstring s2, jstring s3, jlong j1, jboolean b1) {
    jvalue a[5];
    a[0].l = s1; a[1].l = s2; a[2].l = s3; a[3].j = j1; a[4].z = b1;
    forward(env, self, "cancelOrder", "(" STR STR STR "JZ)V", a, 5);
}

JNIEXPORT void JNICALL Java_velox_rithmic_RithmicProvider_modifyOrderToMarketPrice(JNIEnv *env, jobject self,
        jstring s1, jstring s2, jstring s3, jint i1) {
    jvalue a[4];
    a[0].l = s1; a[1].l = s2; a[2].l = s3; a[3].i = i1;
    forward(env, self, "modifyOrderToMarketPrice", "(" STR STR STR "I)V", a, 4);
}

JNIEXPORT void JNICALL Java_velox_rithmic_RithmicProvider_modifyOrderSize(JNIEnv *env, jobject self, jstring s1,
        jstring s2, jstring s3, jint i1) {
    jvalue a[4];
    a[0].l = s1; a[1].l = s2; a[2].l = s3; a[3].i = i1;
    forward(env, self, "modifyOrderSize", "(" STR STR STR "I)V", a, 4);
}

JNIEXPORT void JNICALL Java_velox_rithmic_RithmicProvider_moveOrder(JNIEnv *env, jobject self, jstring s1,
        jstring s2, jstring s3, jdouble d1, jdouble d2) {
    jvalue a[5];
    a[0].l = s1; a[1].l = s2; a[2].l = s3; a[3].d = d1; a[4].d = d2;
    forward(env, self, "moveOrder", "(" STR STR STR "DD)V", a, 5);
}
