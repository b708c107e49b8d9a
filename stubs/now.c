/*
 * Stand-in for the native library "now" behind com.ralvolin.rtt.util.NowJNI: the product's own
 * library is not to be had. It holds no key of the product's and decodes nothing. getDbKey and
 * getCKey derive printable bytes [A-Za-z0-9] from their argument alone, with a public mixing
 * (FNV-1a over the argument, then per position a murmur3 finaliser), each with its own seed: the
 * same argument always gives the same bytes, at least as many as the argument has (32 at least).
 * getDKey is left out: no caller uses it.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

static const char ALPHABET[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

static uint32_t fmix32(uint32_t h)
{
    h ^= h >> 16;
    h *= 0x85ebca6bu;
    h ^= h >> 13;
    h *= 0xc2b2ae35u;
    h ^= h >> 16;
    return h;
}

/* Fills out[0..len) from the n bytes of s and the seed. */
static void derive(const char *s, jsize n, uint32_t seed, jbyte *out, jsize len)
{
    uint32_t base = 2166136261u ^ seed;
    for (jsize i = 0; i < n; i++) {
        base ^= (unsigned char) s[i];
        base *= 16777619u;
    }
    for (jsize i = 0; i < len; i++)
        out[i] = (jbyte) ALPHABET[fmix32(base ^ (uint32_t) i * 0x9e3779b9u) % 62];
}

static jbyteArray derive_array(JNIEnv *env, jstring input, uint32_t seed)
{
    const char *s = input ? (*env)->GetStringUTFChars(env, input, NULL) : "";
    jsize n = input ? (*env)->GetStringUTFLength(env, input) : 0;
    jsize len = n < 32 ? 32 : n;
    jbyte *out = malloc(len);
    derive(s, n, seed, out, len);
    if (input) (*env)->ReleaseStringUTFChars(env, input, s);
    jbyteArray result = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, result, 0, len, out);
    free(out);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_ralvolin_rtt_util_NowJNI_getDbKey(JNIEnv *env, jobject self, jstring mykey)
{
    return derive_array(env, mykey, 2u);
}

JNIEXPORT jbyteArray JNICALL Java_com_ralvolin_rtt_util_NowJNI_getCKey(JNIEnv *env, jobject self, jstring key)
{
    return derive_array(env, key, 3u);
}
