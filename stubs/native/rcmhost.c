/*
 * Stand-in for the VM that hosts javax.rcm, which is not available here: the natives of
 * javax.rcm, which the real VM has built in. Built by gcc into a JVMTI agent library and given to
 * the JVM with -agentpath, so that the JVM links the natives from it. Resources get a handle and a
 * maximum bandwidth, the token bucket grants every request, and a virtual resource container
 * keeps its consumers and reports their CPU time as its usage and usage rate.
 */
#include <jni.h>
#include <jvmti.h>
#include <pthread.h>
#include <stdlib.h>
#include <unistd.h>

#define MAX_BANDWIDTH 100
#define TOKEN_BUCKET_INTERVAL_MS 100

typedef struct {
    jobject *consumers; /* global references */
    int count;
} container_t;

static jvmtiEnv *jvmti;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jlong resourceCount;
static container_t *containers;
static jlong containerCount;

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    jvmtiCapabilities capabilities = {0};
    (*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2);
    capabilities.can_get_thread_cpu_time = 1;
    (*jvmti)->AddCapabilities(jvmti, &capabilities);
    return 0;
}

JNIEXPORT jint JNICALL Java_javax_rcm_PlatformResourceAttributesHandler_registerManagedResource(
        JNIEnv *env, jobject handler, jobject attributes) {
    jclass platform = (*env)->FindClass(env, "com/ibm/rcm/resource/PlatformResourceAttributes");
    jclass cpu = (*env)->FindClass(env, "com/ibm/rcm/resource/CpuTimeResourceAttributes");
    jlong handle;

    pthread_mutex_lock(&lock);
    handle = ++resourceCount;
    pthread_mutex_unlock(&lock);
    (*env)->SetLongField(env, attributes, (*env)->GetFieldID(env, platform, "handle", "J"), handle);
    (*env)->SetLongField(env, attributes, (*env)->GetFieldID(env, platform, "maxBandwidth", "J"),
                         MAX_BANDWIDTH);
    if ((*env)->IsInstanceOf(env, attributes, cpu)) {
        (*env)->SetIntField(env, attributes, (*env)->GetFieldID(env, cpu, "numOfLogicalProcessors", "I"),
                            (jint) sysconf(_SC_NPROCESSORS_ONLN));
    }
    return 0;
}

JNIEXPORT jlong JNICALL Java_javax_rcm_CPUThrottlingRunnable_requestToken(
        JNIEnv *env, jobject runnable, jlong tokenNumber) {
    return tokenNumber;
}

JNIEXPORT jlong JNICALL Java_javax_rcm_CPUThrottlingRunnable_getTokenBucketLimit(
        JNIEnv *env, jclass cls, jlong handle) {
    return MAX_BANDWIDTH;
}

JNIEXPORT jlong JNICALL Java_javax_rcm_CPUThrottlingRunnable_getTokenBucketInterval(
        JNIEnv *env, jclass cls, jlong handle) {
    return TOKEN_BUCKET_INTERVAL_MS;
}

/* The caller holds lock; NULL for an unknown id. */
static container_t *findContainer(jlong rcID) {
    return (rcID < 1 || rcID > containerCount) ? NULL : &containers[rcID - 1];
}

JNIEXPORT jlong JNICALL Java_javax_rcm_PlatformResourceDomainHandler_createVirtualResourceContainer(
        JNIEnv *env, jobject handler, jlong parentResContainerHandle, jstring containerName) {
    jlong rcID;

    pthread_mutex_lock(&lock);
    containers = realloc(containers, (containerCount + 1) * sizeof(container_t));
    containers[containerCount].consumers = NULL;
    containers[containerCount].count = 0;
    rcID = ++containerCount;
    pthread_mutex_unlock(&lock);
    return rcID;
}

JNIEXPORT jint JNICALL Java_javax_rcm_PlatformResourceDomainHandler_destroyVirtualResourceContainer(
        JNIEnv *env, jobject handler, jlong rcID) {
    container_t *container;

    pthread_mutex_lock(&lock);
    container = findContainer(rcID);
    if (NULL != container) {
        while (container->count > 0) {
            (*env)->DeleteGlobalRef(env, container->consumers[--container->count]);
        }
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_javax_rcm_PlatformResourceDomainHandler_addConsumer(
        JNIEnv *env, jobject handler, jlong rcID, jobject consumer) {
    container_t *container;

    pthread_mutex_lock(&lock);
    container = findContainer(rcID);
    if (NULL != container && NULL != consumer) {
        container->consumers = realloc(container->consumers, (container->count + 1) * sizeof(jobject));
        container->consumers[container->count++] = (*env)->NewGlobalRef(env, consumer);
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_javax_rcm_PlatformResourceDomainHandler_removeConsumer(
        JNIEnv *env, jobject handler, jlong rcID, jobject consumer) {
    container_t *container;
    int i;

    pthread_mutex_lock(&lock);
    container = findContainer(rcID);
    for (i = 0; NULL != container && i < container->count; i++) {
        if ((*env)->IsSameObject(env, container->consumers[i], consumer)) {
            (*env)->DeleteGlobalRef(env, container->consumers[i]);
            container->consumers[i] = container->consumers[--container->count];
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

/* The CPU time of the container's consumers: a tenant's while its threads were attached, a live
 * thread's own. */
static jlong consumersCpuTime(JNIEnv *env, jlong rcID) {
    jclass tenant = (*env)->FindClass(env, "com/ibm/tenant/TenantContext");
    jfieldID cpuTime = (*env)->GetFieldID(env, tenant, "cpuTime", "J");
    container_t *container;
    jlong total = 0;
    jlong threadTime;
    int i;

    pthread_mutex_lock(&lock);
    container = findContainer(rcID);
    for (i = 0; NULL != container && i < container->count; i++) {
        if ((*env)->IsInstanceOf(env, container->consumers[i], tenant)) {
            total += (*env)->GetLongField(env, container->consumers[i], cpuTime);
        } else if (JVMTI_ERROR_NONE == (*jvmti)->GetThreadCpuTime(jvmti, container->consumers[i], &threadTime)) {
            total += threadTime;
        }
    }
    pthread_mutex_unlock(&lock);
    return total;
}

JNIEXPORT jlong JNICALL Java_javax_rcm_PlatformResourceDomainHandler_getUsage(
        JNIEnv *env, jobject handler, jlong rcID, jlong resourceID) {
    return consumersCpuTime(env, rcID);
}

JNIEXPORT jlong JNICALL Java_javax_rcm_PlatformResourceDomainHandler_getUsageRate(
        JNIEnv *env, jobject handler, jlong rcID, jlong resourceID) {
    return consumersCpuTime(env, rcID);
}

JNIEXPORT jint JNICALL Java_javax_rcm_PlatformResourceDomainHandler_enableUsageRateControl(
        JNIEnv *env, jobject handler, jlong rcID, jobject constraint) {
    return 0;
}

JNIEXPORT jint JNICALL Java_javax_rcm_PlatformResourceDomainHandler_updateUsageRateControl(
        JNIEnv *env, jobject handler, jlong rcID, jobject constraint) {
    return 0;
}

JNIEXPORT jint JNICALL Java_javax_rcm_PlatformResourceDomainHandler_disableUsageRateControl(
        JNIEnv *env, jobject handler, jlong rcID) {
    return 0;
}

JNIEXPORT jint JNICALL Java_javax_rcm_PlatformResourceDomainHandler_enableUserConstraints(
        JNIEnv *env, jobject handler, jlong rcID, jobject domain) {
    return 0;
}

JNIEXPORT jint JNICALL Java_javax_rcm_PlatformResourceDomainHandler_disableUserConstraints(
        JNIEnv *env, jobject handler, jlong rcID) {
    return 0;
}

JNIEXPORT jint JNICALL Java_javax_rcm_PlatformResourceDomainHandler_enableUserNotifications(
        JNIEnv *env, jobject handler, jlong rcID, jobject domain) {
    return 0;
}

JNIEXPORT jint JNICALL Java_javax_rcm_PlatformResourceDomainHandler_disableUserNotifications(
        JNIEnv *env, jobject handler, jlong rcID) {
    return 0;
}
