/*
 * Stand-in for the native translation engine (libPromtTranslator and the libraries beside it) that
 * com.talsafen.translator.Translator loads. It translates word by word from the word lists of the
 * direction folders that the app installs; a word it does not know is kept as it is.
 *
 * On-disk layout, under the root folder passed to Init (OfflineDirectionsController's install path):
 *
 *   dirs                  written by the app (UTF-8): "[Directions]", then "Dir<N>=<code>" per
 *                         installed direction, e.g. "Dir0=er". A cross direction is
 *                         "Dir<N>=<code>=<a>,<b>" and translates through direction a, then b.
 *   langs/<lang>.abc      from the app's assets (Translator.InstallData): the alphabet of a language,
 *                         UTF-8, pairs of capital and small letter ("AaBb..."); blanks are skipped.
 *                         Letters outside ASCII are known to the engine only through these files.
 *   <code>/               one folder per direction; <code> is the direction id the app builds from
 *                         the languages' prefixes (Slid): "er" English->Russian, "re" Russian->English,
 *                         "eg" English->German. A downloadable direction is a zip holding this folder.
 *     version.ini         "BinVersion=<n>" and "LingVersion=<n>" lines (the app shows "Bin.Ling").
 *     dicts/<name>.sdc    word lists, UTF-8, one "source=target" per line: source is one word (letters
 *                         and digits), matched ignoring case; target is any text, or nothing to drop
 *                         the word. Lines without '=' are skipped. An earlier line wins over a later.
 *     topics/<id>.tpi     one topic (its id is the file name without ".tpi"; "General" is expected),
 *                         UTF-8: line 1 is the topic's name, the other lines are "source=target"
 *                         words that win over dicts/ while that topic is chosen.
 *     dicts/dicts.inf     written by the app on install ("[Dicts]", "Dict<N>=<file>.sdc").
 *     topics/topics.ini   written by the app on install ("[Topics]", "Topic<N>=<file>.tpi").
 *     .sec                written by the app on install; not read here.
 *
 * A word is a run of ASCII letters and digits and of the letters in langs/. A word whose source
 * starts with a capital letter gets a capital first letter (a dropped word passes its capital to
 * the next word, and takes one space after it along). All else, unknown words included, is copied.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

typedef struct { jchar *s; int n, cap; } Str;
typedef struct { Str src, tgt; } Entry;
typedef struct { Entry *e; int n; } Words;
typedef struct { char id[64]; Str name; Words words; } Topic;
typedef struct {
    char id[32], via[2][32];
    int nvia, listed, loaded;
    jlong bin, ling;
    Words words;
    Topic *topics;
    int ntopics;
} Dir;

static char g_root[1024];
static Dir *g_dirs;
static int g_ndirs;
static Str g_case; /* capital, small, capital, small, ... */

static void put(Str *b, const jchar *s, int n) {
    if (b->n + n > b->cap) {
        b->cap = (b->n + n) * 2 + 16;
        b->s = realloc(b->s, b->cap * sizeof(jchar));
    }
    memcpy(b->s + b->n, s, n * sizeof(jchar));
    b->n += n;
}

static Str from_utf8(const char *s) {
    Str r = {0};
    const unsigned char *p = (const unsigned char *) s;
    while (*p) {
        unsigned c = *p++;
        int k = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        if (k) c &= 0x7F >> (k + 1);
        for (; k && (*p & 0xC0) == 0x80; k--) c = c << 6 | (*p++ & 0x3F);
        if (c >= 0x10000) {
            jchar pair[2] = {(jchar) (0xD800 + ((c - 0x10000) >> 10)), (jchar) (0xDC00 + (c & 0x3FF))};
            put(&r, pair, 2);
        } else {
            jchar one = (jchar) c;
            put(&r, &one, 1);
        }
    }
    return r;
}

static int case_find(int small, jchar c) {
    for (int i = small; i < g_case.n; i += 2)
        if (g_case.s[i] == c) return i;
    return -1;
}

static jchar lower(jchar c) {
    int i;
    if (c >= 'A' && c <= 'Z') return c + 32;
    return (i = case_find(0, c)) < 0 ? c : g_case.s[i + 1];
}

static jchar upper(jchar c) {
    int i;
    if (c >= 'a' && c <= 'z') return c - 32;
    return (i = case_find(1, c)) < 0 ? c : g_case.s[i - 1];
}

static int is_letter(jchar c) {
    return c < 128 ? isalnum(c) : case_find(0, c) >= 0 || case_find(1, c) >= 0;
}

/* Next line of f without its line end, or NULL at the end. */
static char *next_line(FILE *f, char *buf, int size) {
    if (!fgets(buf, size, f)) return NULL;
    buf[strcspn(buf, "\r\n")] = 0;
    return buf;
}

/* Value of an ini line "Key=Value", or NULL for a section header or a line without '='. */
static char *ini_value(char *line) {
    char *eq = strchr(line, '=');
    return line[0] == '[' || !eq ? NULL : eq + 1;
}

static void add_word(Words *w, char *line) {
    char *eq = strchr(line, '=');
    if (!eq || eq == line) return;
    *eq = 0;
    w->e = realloc(w->e, (w->n + 1) * sizeof(Entry));
    w->e[w->n].src = from_utf8(line);
    w->e[w->n].tgt = from_utf8(eq + 1);
    w->n++;
}

/* Opens a file under the root folder; the path is given as for printf. */
static FILE *open_rel(const char *fmt, ...) {
    char rel[1024], path[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(rel, sizeof rel, fmt, ap);
    va_end(ap);
    snprintf(path, sizeof path, "%s/%s", g_root, rel);
    return fopen(path, "r");
}

static void load_dir(Dir *d) {
    char line[4096], *v;
    FILE *f, *g;
    d->loaded = 1;
    if ((f = open_rel("%s/version.ini", d->id))) {
        while (next_line(f, line, sizeof line))
            if ((v = ini_value(line)))
                *(strncmp(line, "Bin", 3) == 0 ? &d->bin : &d->ling) = atol(v);
        fclose(f);
    }
    if ((f = open_rel("%s/dicts/dicts.inf", d->id))) {
        while (next_line(f, line, sizeof line))
            if ((v = ini_value(line)) && (g = open_rel("%s/dicts/%s", d->id, v))) {
                char word[4096];
                while (next_line(g, word, sizeof word)) add_word(&d->words, word);
                fclose(g);
            }
        fclose(f);
    }
    if ((f = open_rel("%s/topics/topics.ini", d->id))) {
        while (next_line(f, line, sizeof line))
            if ((v = ini_value(line)) && (g = open_rel("%s/topics/%s", d->id, v))) {
                Topic *t;
                char word[4096];
                d->topics = realloc(d->topics, (d->ntopics + 1) * sizeof(Topic));
                t = memset(&d->topics[d->ntopics++], 0, sizeof(Topic));
                snprintf(t->id, sizeof t->id, "%.*s", (int) strcspn(v, "."), v);
                if (next_line(g, word, sizeof word)) t->name = from_utf8(word);
                while (next_line(g, word, sizeof word)) add_word(&t->words, word);
                fclose(g);
            }
        fclose(f);
    }
}

static Dir *add_dir(const char *id) {
    g_dirs = realloc(g_dirs, (g_ndirs + 1) * sizeof(Dir));
    Dir *d = memset(&g_dirs[g_ndirs++], 0, sizeof(Dir));
    snprintf(d->id, sizeof d->id, "%s", id);
    return d;
}

/* The direction with this id, loaded; one that the dirs file does not list is taken from its folder. */
static Dir *find_dir(const char *id) {
    Dir *d = NULL;
    struct stat st;
    char path[2048];
    for (int i = 0; i < g_ndirs && !d; i++)
        if (strcasecmp(g_dirs[i].id, id) == 0) d = &g_dirs[i];
    if (!d) {
        snprintf(path, sizeof path, "%s/%s", g_root, id);
        if (stat(path, &st) != 0 || !S_ISDIR(st.st_mode)) return NULL;
        d = add_dir(id);
    }
    if (!d->loaded) load_dir(d);
    return d;
}

static Topic *find_topic(Dir *d, const char *id) {
    for (int i = 0; id && i < d->ntopics; i++)
        if (strcasecmp(d->topics[i].id, id) == 0) return &d->topics[i];
    return NULL;
}

static Entry *lookup(Words *w, const jchar *s, int n) {
    for (int i = 0; i < w->n; i++) {
        Str *src = &w->e[i].src;
        int k = 0;
        if (src->n != n) continue;
        while (k < n && lower(src->s[k]) == lower(s[k])) k++;
        if (k == n) return &w->e[i];
    }
    return NULL;
}

static void translate(Dir *d, const char *tpc, const jchar *in, int n, Str *out) {
    Topic *t = d ? find_topic(d, tpc) : NULL;
    int cap = 0;
    for (int i = 0, j; i < n; i = j) {
        Entry *e = NULL;
        int start = out->n;
        for (j = i; j < n && is_letter(in[j]); j++);
        if (j == i) {
            put(out, in + j++, 1);
            continue;
        }
        if (d && !(t && (e = lookup(&t->words, in + i, j - i)))) e = lookup(&d->words, in + i, j - i);
        cap |= upper(in[i]) == in[i] && lower(in[i]) != in[i];
        if (e && !e->tgt.n) {
            /* a word translated to nothing goes with the space after it; its capital goes on */
            if (j < n && in[j] == ' ') j++;
            continue;
        }
        if (e) put(out, e->tgt.s, e->tgt.n);
        else put(out, in + i, j - i);
        if (cap) out->s[start] = upper(out->s[start]);
        cap = 0;
    }
}

static void load_langs(void) {
    char path[2048], line[4096];
    struct dirent *de;
    DIR *dir;
    snprintf(path, sizeof path, "%s/langs", g_root);
    if (!(dir = opendir(path))) return;
    while ((de = readdir(dir))) {
        FILE *f;
        size_t len = strlen(de->d_name);
        if (len < 4 || strcmp(de->d_name + len - 4, ".abc") != 0) continue;
        if (!(f = open_rel("langs/%s", de->d_name))) continue;
        while (next_line(f, line, sizeof line)) {
            Str s = from_utf8(line);
            for (int i = 0; i < s.n; i++)
                if (s.s[i] != ' ' && s.s[i] != '\t') put(&g_case, s.s + i, 1);
            free(s.s);
        }
        fclose(f);
    }
    closedir(dir);
    g_case.n &= ~1;
}

static jbyteArray to_bytes(JNIEnv *env, const Str *s) {
    jbyteArray r = (*env)->NewByteArray(env, s->n * 2);
    jbyte *b = malloc(s->n * 2 + 1);
    for (int i = 0; i < s->n; i++) {
        b[2 * i] = (jbyte) (s->s[i] & 0xFF);
        b[2 * i + 1] = (jbyte) (s->s[i] >> 8);
    }
    (*env)->SetByteArrayRegion(env, r, 0, s->n * 2, b);
    free(b);
    return r;
}

static void free_words(Words *w) {
    for (int i = 0; i < w->n; i++) {
        free(w->e[i].src.s);
        free(w->e[i].tgt.s);
    }
    free(w->e);
}

JNIEXPORT void JNICALL Java_com_talsafen_translator_Translator_ClearEngines(JNIEnv *env, jobject self) {
    for (int i = 0; i < g_ndirs; i++) {
        for (int k = 0; k < g_dirs[i].ntopics; k++) {
            free_words(&g_dirs[i].topics[k].words);
            free(g_dirs[i].topics[k].name.s);
        }
        free(g_dirs[i].topics);
        free_words(&g_dirs[i].words);
    }
    free(g_dirs);
    free(g_case.s);
    g_dirs = NULL;
    g_ndirs = 0;
    memset(&g_case, 0, sizeof g_case);
}

JNIEXPORT void JNICALL Java_com_talsafen_translator_Translator_Init(JNIEnv *env, jobject self, jstring dst,
                                                                   jstring src, jstring lib) {
    const char *root = (*env)->GetStringUTFChars(env, dst, NULL);
    char line[4096], *v;
    FILE *f;
    Java_com_talsafen_translator_Translator_ClearEngines(env, self);
    snprintf(g_root, sizeof g_root, "%s", root);
    (*env)->ReleaseStringUTFChars(env, dst, root);
    load_langs();
    if (!(f = open_rel("dirs")))
        return;
    while (next_line(f, line, sizeof line)) {
        Dir *d;
        char *via;
        if (!(v = ini_value(line))) continue;
        via = strchr(v, '=');
        if (via) *via++ = 0;
        d = add_dir(v);
        d->listed = 1;
        for (char *p = via ? strtok(via, ",") : NULL; p && d->nvia < 2; p = strtok(NULL, ","))
            snprintf(d->via[d->nvia++], sizeof d->via[0], "%s", p);
    }
    fclose(f);
}

JNIEXPORT jobjectArray JNICALL Java_com_talsafen_translator_Translator_GetDirections(JNIEnv *env, jobject self) {
    int n = 0;
    for (int i = 0; i < g_ndirs; i++) n += g_dirs[i].listed;
    jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0, k = 0; i < g_ndirs; i++)
        if (g_dirs[i].listed)
            (*env)->SetObjectArrayElement(env, r, k++, (*env)->NewStringUTF(env, g_dirs[i].id));
    return r;
}

static Dir *dir_of(JNIEnv *env, jstring jdir) {
    const char *id = (*env)->GetStringUTFChars(env, jdir, NULL);
    Dir *d = find_dir(id);
    (*env)->ReleaseStringUTFChars(env, jdir, id);
    return d;
}

JNIEXPORT jlong JNICALL Java_com_talsafen_translator_Translator_GetDirBinVersion(JNIEnv *env, jobject self, jstring dir) {
    Dir *d = dir_of(env, dir);
    return d ? d->bin : 0;
}

JNIEXPORT jlong JNICALL Java_com_talsafen_translator_Translator_GetDirLingVersion(JNIEnv *env, jobject self, jstring dir) {
    Dir *d = dir_of(env, dir);
    return d ? d->ling : 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_talsafen_translator_Translator_GetTopics(JNIEnv *env, jobject self, jstring dir) {
    Dir *d = dir_of(env, dir);
    int n = d ? d->ntopics : 0;
    jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, r, i, (*env)->NewStringUTF(env, d->topics[i].id));
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_talsafen_translator_Translator_GetTopicName(JNIEnv *env, jobject self,
                                                                                 jstring dir, jstring tpc) {
    Dir *d = dir_of(env, dir);
    const char *id = (*env)->GetStringUTFChars(env, tpc, NULL);
    Topic *t = d ? find_topic(d, id) : NULL;
    Str name = t ? t->name : from_utf8(id);
    jbyteArray r = to_bytes(env, &name);
    if (!t) free(name.s);
    (*env)->ReleaseStringUTFChars(env, tpc, id);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_talsafen_translator_Translator_Translate(JNIEnv *env, jobject self, jstring dir,
                                                                              jbyteArray str, jstring tpc) {
    Dir *d = dir_of(env, dir);
    const char *topic = tpc ? (*env)->GetStringUTFChars(env, tpc, NULL) : NULL;
    jsize len = (*env)->GetArrayLength(env, str);
    jbyte *b = (*env)->GetByteArrayElements(env, str, NULL);
    Str cur = {0}, next = {0};
    jbyteArray r;
    for (int i = 0; i + 1 < len; i += 2) {
        jchar c = (jchar) ((unsigned char) b[i] | (unsigned char) b[i + 1] << 8);
        put(&cur, &c, 1);
    }
    (*env)->ReleaseByteArrayElements(env, str, b, JNI_ABORT);
    while (cur.n && cur.s[cur.n - 1] == 0) cur.n--;
    /* a cross direction runs through its directions in turn (by id: find_dir may move the list) */
    char via[2][32];
    int legs = d && d->nvia ? d->nvia : 0;
    if (legs) memcpy(via, d->via, sizeof via);
    for (int leg = 0; leg < (legs ? legs : 1); leg++) {
        next.n = 0;
        translate(legs ? find_dir(via[leg]) : d, topic, cur.s, cur.n, &next);
        Str t = cur;
        cur = next;
        next = t;
    }
    r = to_bytes(env, &cur);
    free(cur.s);
    free(next.s);
    if (tpc) (*env)->ReleaseStringUTFChars(env, tpc, topic);
    return r;
}
