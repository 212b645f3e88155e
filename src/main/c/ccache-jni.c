/*
 * ccache-jni: the native side of com.briretia.common.utils.CCache.
 *
 * One cache per process: a set of 16-byte MD5 keys holding at most max_size entries, kept in an
 * open-addressing hash table and saved to, or restored from, a disk file. The file holds a
 * header of four 32-bit integers (magic, version, max_size, count) followed by count keys.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define KEY_LEN 16
#define MAGIC 0x43434143 /* "CCAC" */

static unsigned char *table = NULL;  /* capacity slots of KEY_LEN bytes */
static unsigned char *used = NULL;   /* 1 where a slot holds a key */
static uint32_t capacity = 0;
static uint32_t max_size = 0;
static uint32_t count = 0;
static int32_t cache_version = 0;
static char *disk_file = NULL;

static void free_cache(void)
{
    free(table);
    free(used);
    table = NULL;
    used = NULL;
    capacity = max_size = count = 0;
}

static int make_cache(uint32_t size, int32_t version)
{
    free_cache();
    capacity = 16;
    while (capacity < 2 * (uint64_t) size + 1) {
        capacity *= 2;
    }
    table = malloc((size_t) capacity * KEY_LEN);
    used = calloc(capacity, 1);
    if (table == NULL || used == NULL) {
        free_cache();
        return 0;
    }
    max_size = size;
    cache_version = version;
    return 1;
}

static int set_disk_file(JNIEnv *env, jstring name)
{
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    if (chars == NULL) {
        return 0;
    }
    free(disk_file);
    disk_file = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return disk_file != NULL;
}

/* The slot holding key, or the empty slot where it belongs. */
static uint32_t slot_for(const unsigned char *key)
{
    uint32_t h;
    memcpy(&h, key, sizeof h);
    uint32_t i = h & (capacity - 1);
    while (used[i] && memcmp(table + (size_t) i * KEY_LEN, key, KEY_LEN) != 0) {
        i = (i + 1) & (capacity - 1);
    }
    return i;
}

static int add_key(const unsigned char *key)
{
    uint32_t i = slot_for(key);
    if (used[i]) {
        return 1;
    }
    if (count >= max_size) {
        return 0;
    }
    memcpy(table + (size_t) i * KEY_LEN, key, KEY_LEN);
    used[i] = 1;
    count++;
    return 1;
}

/* Copies a Java byte[16] into key; 0 when the array is null or too short. */
static int get_key(JNIEnv *env, jbyteArray md5, unsigned char *key)
{
    if (md5 == NULL || (*env)->GetArrayLength(env, md5) < KEY_LEN) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, md5, 0, KEY_LEN, (jbyte *) key);
    return 1;
}

static int write_cache(void)
{
    if (table == NULL || disk_file == NULL) {
        return 0;
    }
    FILE *f = fopen(disk_file, "wb");
    if (f == NULL) {
        return 0;
    }
    uint32_t header[4] = { MAGIC, (uint32_t) cache_version, max_size, count };
    int ok = fwrite(header, sizeof header, 1, f) == 1;
    for (uint32_t i = 0; ok && i < capacity; i++) {
        if (used[i]) {
            ok = fwrite(table + (size_t) i * KEY_LEN, KEY_LEN, 1, f) == 1;
        }
    }
    return fclose(f) == 0 && ok;
}

JNIEXPORT jint JNICALL Java_com_briretia_common_utils_CCache_initialise_1cache
    (JNIEnv *env, jobject self, jstring name, jint size, jint version)
{
    if (size < 0 || !set_disk_file(env, name)) {
        return 0;
    }
    return make_cache((uint32_t) size, version);
}

JNIEXPORT jint JNICALL Java_com_briretia_common_utils_CCache_restore_1cache_1from_1checkpoint
    (JNIEnv *env, jobject self, jstring name, jint version)
{
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    if (chars == NULL) {
        return 0;
    }
    FILE *f = fopen(chars, "rb");
    (*env)->ReleaseStringUTFChars(env, name, chars);
    if (f == NULL) {
        return 0;
    }
    /* The live cache is set aside, and only replaced once the whole file has been read. */
    unsigned char *old_table = table, *old_used = used;
    uint32_t old_capacity = capacity, old_max_size = max_size, old_count = count;
    int32_t old_version = cache_version;
    table = used = NULL;
    uint32_t header[4];
    int ok = fread(header, sizeof header, 1, f) == 1 && header[0] == MAGIC
        && header[1] == (uint32_t) version && header[3] <= header[2]
        && make_cache(header[2], version);
    unsigned char key[KEY_LEN];
    for (uint32_t i = 0; ok && i < header[3]; i++) {
        ok = fread(key, KEY_LEN, 1, f) == 1 && add_key(key);
    }
    fclose(f);
    ok = ok && set_disk_file(env, name);
    if (ok) {
        free(old_table);
        free(old_used);
    } else {
        free_cache();
        table = old_table;
        used = old_used;
        capacity = old_capacity;
        max_size = old_max_size;
        count = old_count;
        cache_version = old_version;
    }
    return ok;
}

JNIEXPORT jint JNICALL Java_com_briretia_common_utils_CCache_checkpoint_1cache
    (JNIEnv *env, jobject self)
{
    return write_cache();
}

JNIEXPORT jint JNICALL Java_com_briretia_common_utils_CCache_close_1cache
    (JNIEnv *env, jobject self)
{
    int ok = write_cache();
    free_cache();
    return ok;
}

JNIEXPORT jint JNICALL Java_com_briretia_common_utils_CCache_contains_1key
    (JNIEnv *env, jobject self, jbyteArray md5)
{
    unsigned char key[KEY_LEN];
    if (table == NULL || !get_key(env, md5, key)) {
        return 0;
    }
    return used[slot_for(key)];
}

JNIEXPORT void JNICALL Java_com_briretia_common_utils_CCache_put_1md5
    (JNIEnv *env, jobject self, jbyteArray md5, jobject value)
{
    unsigned char key[KEY_LEN];
    if (table != NULL && get_key(env, md5, key)) {
        add_key(key);
    }
}

JNIEXPORT jint JNICALL Java_com_briretia_common_utils_CCache_empty_1cache
    (JNIEnv *env, jobject self)
{
    return count == 0;
}

JNIEXPORT jint JNICALL Java_com_briretia_common_utils_CCache_cache_1size
    (JNIEnv *env, jobject self)
{
    return (jint) count;
}

JNIEXPORT void JNICALL Java_com_briretia_common_utils_CCache_print_1md5
    (JNIEnv *env, jobject self, jbyteArray md5)
{
    unsigned char key[KEY_LEN];
    if (get_key(env, md5, key)) {
        for (int i = 0; i < KEY_LEN; i++) {
            printf("%02x", key[i]);
        }
        fflush(stdout);
    }
}
