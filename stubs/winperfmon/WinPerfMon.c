/*
 * Stand-in for the native library WinPerfMon, which com.fentanix.pch.WinPerfMon loads on
 * Windows to read the Windows performance counters. That library is not among these sources
 * and Windows does not run here, so this JNI library (libWinPerfMon.so) gives WinPerfMon the
 * same natives and fills its counters from this machine's /proc instead.
 * pch's Maven build compiles it into pch/target/.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

/* The n-th number (from 1) after the first word of the line of file path whose first word is key; 0 if none. */
static long long field(const char *path, const char *key, int n)
{
    char line[8192], word[256];
    long long value = 0;
    int used;
    FILE *f = fopen(path, "r");

    if (f == NULL)
        return 0;
    while (fgets(line, sizeof line, f) != NULL) {
        if (sscanf(line, "%255s%n", word, &used) == 1 && strcmp(word, key) == 0) {
            char *p = line + used;
            for (int i = 0; i < n; i++) {
                if (sscanf(p, "%lld%n", &value, &used) != 1) {
                    value = 0;
                    break;
                }
                p += used;
            }
            break;
        }
    }
    fclose(f);
    return value;
}

static void set(JNIEnv *env, jobject self, const char *name, const char *sig, long long value)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, sig);

    if (id == NULL)
        return;
    if (sig[0] == 'J')
        (*env)->SetLongField(env, self, id, (jlong) value);
    else
        (*env)->SetIntField(env, self, id, (jint) value);
}

JNIEXPORT void JNICALL Java_com_fentanix_pch_WinPerfMon_requestData(JNIEnv *env, jobject self)
{
    char line[1024], name[256];
    long long reads = 0, writes = 0, r, w;
    long long packetsIn = 0, errorsIn = 0, packetsOut = 0, errorsOut = 0, pi, ei, po, eo;
    FILE *f;

    /* user, interrupt, privileged and idle time, from the cpu line: user nice system idle iowait irq softirq */
    set(env, self, "cptime0", "J", field("/proc/stat", "cpu", 1) + field("/proc/stat", "cpu", 2));
    set(env, self, "cptime1", "J", field("/proc/stat", "cpu", 6) + field("/proc/stat", "cpu", 7));
    set(env, self, "cptime2", "J", field("/proc/stat", "cpu", 3));
    set(env, self, "cptime3", "J", field("/proc/stat", "cpu", 4));
    set(env, self, "m_interrupts", "J", field("/proc/stat", "intr", 1));
    set(env, self, "m_contextSwitches", "J", field("/proc/stat", "ctxt", 1));
    set(env, self, "m_pgin", "J", field("/proc/vmstat", "pgpgin", 1));
    set(env, self, "m_pgout", "J", field("/proc/vmstat", "pgpgout", 1));
    set(env, self, "m_memAvailable", "J", field("/proc/meminfo", "MemAvailable:", 1) * 1024);

    /* reads and writes completed, summed over the block devices */
    if ((f = fopen("/proc/diskstats", "r")) != NULL) {
        while (fgets(line, sizeof line, f) != NULL)
            if (sscanf(line, "%*d %*d %255s %lld %*d %*d %*d %lld", name, &r, &w) == 3) {
                reads += r;
                writes += w;
            }
        fclose(f);
    }
    set(env, self, "m_dkxfer0", "J", reads);
    set(env, self, "m_dkxfer1", "J", writes);

    /* packets and errors, summed over the network interfaces but the loopback */
    if ((f = fopen("/proc/net/dev", "r")) != NULL) {
        while (fgets(line, sizeof line, f) != NULL) {
            char *colon = strchr(line, ':');
            if (colon == NULL || sscanf(line, " %255[^:]", name) != 1 || strcmp(name, "lo") == 0)
                continue;
            if (sscanf(colon + 1, "%*d %lld %lld %*d %*d %*d %*d %*d %*d %lld %lld",
                       &pi, &ei, &po, &eo) == 4) {
                packetsIn += pi;
                errorsIn += ei;
                packetsOut += po;
                errorsOut += eo;
            }
        }
        fclose(f);
    }
    set(env, self, "m_packetsIn", "I", packetsIn);
    set(env, self, "m_errorsIn", "I", errorsIn);
    set(env, self, "m_packetsOut", "I", packetsOut);
    set(env, self, "m_errorsOut", "I", errorsOut);
}

/* A named counter: the first number of the /proc/stat line of that name, else 0. */
JNIEXPORT jlong JNICALL Java_com_fentanix_pch_WinPerfMon_lookupCounter(JNIEnv *env, jobject self, jstring counter)
{
    const char *name = (*env)->GetStringUTFChars(env, counter, NULL);
    long long value;

    if (name == NULL)
        return 0;
    value = field("/proc/stat", name, 1);
    (*env)->ReleaseStringUTFChars(env, counter, name);
    return (jlong) value;
}

JNIEXPORT jlong JNICALL Java_com_fentanix_pch_WinPerfMon_begin(JNIEnv *env, jobject self)
{
    struct timespec now;

    clock_gettime(CLOCK_MONOTONIC, &now);
    return (jlong) now.tv_sec * 1000000000LL + now.tv_nsec;
}

JNIEXPORT jlong JNICALL Java_com_fentanix_pch_WinPerfMon_end(JNIEnv *env, jobject self, jlong context)
{
    return Java_com_fentanix_pch_WinPerfMon_begin(env, self) - context;
}
