/*
 * Stand-in for the project's native audio engine `tessera_audio` (the JNI side of
 * com.brariria.app.audio.NativeEngine): no sound device output. Every output is a silent sink driven
 * by CLOCK_MONOTONIC in microseconds (the clock of link's systemMicros(), System.nanoTime() / 1000).
 * Tracks keep a peak envelope of the frames appended or decoded from WAV files, not the audio, so
 * decks report positions and the meters show the level of the frames at each deck's play position.
 * Outputs report the devices they are configured with as running, keep a 48 kHz block timeline and
 * stream silent blocks to guests, with calibration chirps (link's Chirp.samples) added to the blocks
 * of the buses their device pair plays. The auto-mix is a plain crossfader mix; tapes record and
 * replay the control moves of a transition. One mutex guards everything; every write into a Java
 * array is bounded by its length; unknown handles are ignored.
 *
 * deckStatus (32 doubles): [0] position ms, [1] rate, [2] playing, [3] duration ms (frames so far),
 * [4] track end reached, [5] cue ms, [6] track id, [7] bpm, [8] first beat ms, [9] systemMicros of
 * the reading, [10] pending loop-in ms (-1 none), [11] sync on, [12] tempo change, [13] key shift,
 * [14] deck level 0..1, [15] loop beats (0 = none), [16] loop start ms, [17..24] hot cues ms
 * (-1 none), [25] stems on mask.
 * levels: a, b, c, d (after the gain trim, before the fader), main L, main R; 0..255 linear, 255 =
 * full scale.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) JNICALL Java_com_brariria_app_audio_NativeEngine_##name
#define DECKS 4
#define RATE 48000
#define BLOCK 240
#define BLOCK_US 5000
#define HISTORY 400
#define MIXES 25
#define CHANNELS 32
#define HEARD 25
#define STATUS 32
/* link's Control.id(section, code): section.wire * 256 + code */
#define CONTROL(wire, code) ((wire) * 256 + (code))
#define MIXER_WIRE 4

enum { CROSSFADER = 0, VOLUME = 1, TEMPO = 6, SYNC = 7, GAIN = 9, MAIN_LEVEL = 11, KEY = 12, STEMS = 13, STEM_LEVEL = 15,
       DECK_STEM_LEVEL = 16, ECHO_BEATS = 18, ECHO_LEVEL = 19, XF_ASSIGN = 20, FX_BEATS = 22, FX_LANE = 23, ECHO_KIND = 24 };
enum { PLAY = 1, CUE = 2, JOG = 3, JOG_TOUCH = 4, HOT_CUE = 5, SET_HOT_CUE = 6, SEEK = 7, LOOP = 9,
       BORROW = 10, GIVE_BACK = 11, BEAT_FX = 14, LOOP_IN = 15, LOOP_OUT = 16, RELOOP = 17, PAUSE = 18 };
enum { A_OFF, A_STARTING, A_PLAYING, A_READY, A_MIXING, A_PAUSED };
enum { TAPE_NONE, TAPE_WAITING, TAPE_PLAYING, TAPE_DONE };
enum { T_ENGINE = 1, T_OUTPUTS, T_TRACK, T_FILE, T_AUTOMIX, T_RECORDER, T_TAPE };

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)

static jlong now_us(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

static double clampd(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }

/* ---- handles: every object is listed; an unknown or stale handle finds nothing ---- */

typedef struct obj { int type; jlong id; struct obj *next; } obj;
static obj *objs;
static jlong next_id = 1;

static jlong add(void *p, int type) {
    obj *o = p;
    o->type = type; o->id = next_id++; o->next = objs; objs = o;
    return o->id;
}

static void *find(jlong id, int type) {
    for (obj *o = objs; o; o = o->next) if (o->id == id && o->type == type) return o;
    return NULL;
}

static void drop(void *p) {
    for (obj **o = &objs; *o; o = &(*o)->next) if (*o == p) { *o = ((obj *)p)->next; break; }
    free(p);
}

/* Growable array of doubles. */
typedef struct { double *v; int n, cap; } vec;
static void push(vec *a, double x) {
    if (a->n == a->cap) {
        int cap = a->cap ? a->cap * 2 : 64;
        double *v = realloc(a->v, cap * sizeof(double));
        if (!v) return;
        a->v = v; a->cap = cap;
    }
    a->v[a->n++] = x;
}

static jdoubleArray doubles(JNIEnv *env, const double *v, int n) {
    jdoubleArray a = (*env)->NewDoubleArray(env, n);
    if (a && n > 0) (*env)->SetDoubleArrayRegion(env, a, 0, n, v);
    return a;
}

/* Copies a Java array into a vec (null gives an empty one). */
static vec read_doubles(JNIEnv *env, jdoubleArray a) {
    vec r = {0};
    if (!a) return r;
    int n = (*env)->GetArrayLength(env, a);
    if (n <= 0 || !(r.v = malloc(n * sizeof(double)))) return r;
    (*env)->GetDoubleArrayRegion(env, a, 0, n, r.v);
    r.n = r.cap = n;
    return r;
}

static void put_doubles(JNIEnv *env, jdoubleArray a, const double *v, int n) {
    if (!a) return;
    int len = (*env)->GetArrayLength(env, a);
    if (n > len) n = len;
    if (n > 0) (*env)->SetDoubleArrayRegion(env, a, 0, n, v);
}

/* ---- tracks: frame count, grid and a peak envelope (5 ms bins, L and R, 0..255) ---- */

typedef struct track {
    obj h;
    int refs, rate, bin, complete, stems;
    double bpm, first_beat;
    jlong capacity, written, bins;
    unsigned char *env;
    struct track *stem[8];
} track;

static void retain_track(track *t) { if (t) t->refs++; }

static void release_track(track *t) {
    if (!t || --t->refs > 0) return;
    for (int i = 0; i < 8; i++) release_track(t->stem[i]);
    free(t->env);
    drop(t);
}

static double duration_ms(const track *t) { return t ? t->written * 1000.0 / t->rate : 0; }

/* Appends n frames of 16-bit stereo; returns the frames taken (the track never outgrows its capacity). */
static jlong track_append(track *t, const int16_t *pcm, jlong n) {
    if (n > t->capacity - t->written) n = t->capacity - t->written;
    if (n <= 0) return 0;
    jlong need = (t->written + n) / t->bin + 1;
    if (need > t->bins) {
        jlong bins = t->bins ? t->bins : 4096;
        while (bins < need) bins *= 2;
        unsigned char *env = realloc(t->env, bins * 2);
        if (!env) return 0;
        memset(env + t->bins * 2, 0, (bins - t->bins) * 2);
        t->env = env; t->bins = bins;
    }
    for (jlong i = 0; i < n; i++) {
        unsigned char *e = t->env + (t->written + i) / t->bin * 2;
        for (int c = 0; c < 2; c++) {
            int v = abs(pcm[i * 2 + c]) >> 7;
            if (v > 255) v = 255;
            if (v > e[c]) e[c] = v;
        }
    }
    t->written += n;
    return n;
}

/* Peak of channel c over the 20 ms up to position ms. */
static int track_peak(const track *t, double ms, int c) {
    if (!t || !t->env) return 0;
    jlong to = (jlong)(ms * t->rate / 1000) / t->bin, from = to - 3, peak = 0;
    for (jlong b = from < 0 ? 0 : from; b <= to && b < t->bins && b * t->bin < t->written; b++)
        if (t->env[b * 2 + c] > peak) peak = t->env[b * 2 + c];
    return (int)peak;
}

/* ---- engine: decks, mixer, tape playback ---- */

typedef struct deck {
    track *t;
    int playing, touched, ended, previewing, borrowed;
    double pos, cue, hot[8], loop_start, loop_len, loop_beats, loop_in, kept_start, kept_len, kept_beats;
} deck;

typedef struct tape {
    obj h;
    double info[37], levels[32];
    int has_levels;
    vec start, ops, loads;
} tape;

struct outputs;
struct recorder;

typedef struct engine {
    obj h;
    deck d[DECKS];
    float mix[MIXES][CHANNELS];
    int paused, fx;
    jlong at;
    struct outputs *out;
    struct recorder *rec;
    /* the tape playing: its ops, its decks (from, to) and the decks they play on (out, in), the
     * heard values and which of them the user took over */
    vec tape_ops;
    int tape_state, tape_serial, serials, tape_from, tape_to, tape_out, tape_in, tape_flip, tape_next;
    int taken[HEARD];
    double tape_frames, heard[HEARD];
    jlong tape_t0;
} engine;

/* The controls a tape records and replays: the crossfader, then per channel fader, EQ, filter, tempo. */
static void heard_control(int i, int *id, int *ch) {
    static const int ids[] = { VOLUME, 2, 3, 4, 5, TEMPO };
    if (i == 0) { *id = CROSSFADER; *ch = 0; return; }
    *id = ids[(i - 1) / DECKS]; *ch = (i - 1) % DECKS;
}

static double track_bpm(const deck *k) { return k->t && k->t->bpm > 0 ? k->t->bpm : 0; }

static double deck_rate(engine *e, int i) {
    double r = 1 + e->mix[TEMPO][i];
    if (e->mix[SYNC][i] >= 0.5f && track_bpm(&e->d[i]) > 0) {
        /* follow the partner if it plays, else any other playing deck with a grid */
        int order[DECKS] = { i ^ 1, (i + 2) % DECKS, (i + 3) % DECKS, (i + 1) % DECKS };
        for (int j = 0; j < DECKS; j++) {
            deck *m = &e->d[order[j]];
            if (order[j] != i && m->playing && track_bpm(m) > 0) {
                r = track_bpm(m) * (1 + e->mix[TEMPO][order[j]]) / track_bpm(&e->d[i]);
                break;
            }
        }
    }
    return clampd(r, 0.0, 4.0);
}

static int moving(engine *e, deck *k) { return k->t && k->playing && !k->touched && !e->paused; }

static void apply_tape(engine *e, jlong now);

/* Brings every deck position up to now. */
static void advance(engine *e) {
    jlong now = now_us();
    double dt = (now - e->at) / 1000.0;
    e->at = now;
    if (dt > 0) for (int i = 0; i < DECKS; i++) {
        deck *k = &e->d[i];
        if (!moving(e, k)) continue;
        double was = k->pos, end = k->loop_start + k->loop_len;
        k->pos += dt * deck_rate(e, i);
        if (k->loop_len > 0 && was <= end && k->pos >= end)
            k->pos = k->loop_start + fmod(k->pos - k->loop_start, k->loop_len);
        double dur = duration_ms(k->t);
        if (k->pos >= dur) {
            k->pos = dur;
            /* a track still decoding waits at its last frame; a finished one stops */
            if (k->t->complete) { k->playing = 0; k->ended = 1; k->previewing = 0; }
        }
    }
    apply_tape(e, now);
}

/* ---- outputs: configured devices, a block clock, gain and carry ---- */

typedef struct chirp { int device, offset, seed; jlong at; } chirp;

typedef struct outputs {
    obj h;
    engine *e;
    jlong t_start, start_at;
    int devices, ids[16], pairs[16], offsets[16][8], wires[16][8];
    double delay;
    int streaming, held, want_carry, gen;
    jlong rewound;
    double g0, g1;
    jlong g_at, g_us;
    chirp chirps[32];
    int nchirps;
} outputs;

static outputs *new_outputs(engine *e) {
    outputs *o = calloc(1, sizeof(outputs));
    if (!o) return NULL;
    o->e = e; o->t_start = now_us(); o->streaming = 1; o->rewound = -1; o->g0 = o->g1 = 1;
    add(o, T_OUTPUTS);
    return o;
}

static jlong live_block(outputs *o) { return (now_us() - o->t_start) / BLOCK_US; }

/* One past the newest block made: the output works ahead by its driver's latency and its delay. */
static jlong ready_block(outputs *o) {
    return live_block(o) + 1 + (jlong)((o->devices ? 10000 : 0) + fmax(0, o->delay)) / BLOCK_US;
}

static double gain_now(outputs *o) {
    jlong t = now_us() - o->g_at;
    if (o->g_us <= 0 || t >= o->g_us) return o->g1;
    return o->g0 + (o->g1 - o->g0) * t / o->g_us;
}

/* What played from the next block on changed: listeners get it again under a new generation. */
static void rewind_blocks(engine *e) {
    if (!e->out) return;
    e->out->rewound = live_block(e->out) + 1;
    e->out->gen++;
}

/* ---- the chirp: rendered into the blocks of the buses its device pair plays ---- */

#define CHIRP_FRAMES 4800
/* link's Chirp.samples(seed): seeded xorshift noise at half scale with 5 ms fades */
static void chirp_samples(int seed, float *out) {
    uint32_t s = seed ? (uint32_t)seed : 1;
    for (int i = 0; i < CHIRP_FRAMES; i++) {
        s ^= s << 13; s ^= s >> 17; s ^= s << 5;
        float env = fminf(1.0f, fminf(i / 240.0f, (CHIRP_FRAMES - 1 - i) / 240.0f));
        out[i] = 0.5f * env * ((float)(s >> 8) / 8388608.0f - 1.0f);
    }
}

/* Adds each chirp to the block of every bus its device pair plays. */
static void render_chirps(outputs *o, int bus, jlong block, int16_t *pcm, int frames) {
    static float wave[CHIRP_FRAMES];
    jlong first = block * BLOCK;
    for (int c = 0; c < o->nchirps; c++) {
        chirp *ch = &o->chirps[c];
        if (ch->at >= first + frames || ch->at + CHIRP_FRAMES <= first) continue;
        for (int d = 0; d < o->devices; d++) for (int p = 0; p < o->pairs[d]; p++) {
            if (o->ids[d] != ch->device || o->offsets[d][p] != ch->offset || o->wires[d][p] != bus) continue;
            chirp_samples(ch->seed, wave);
            for (int i = 0; i < frames; i++) {
                jlong at = first + i - ch->at;
                if (at < 0 || at >= CHIRP_FRAMES) continue;
                for (int k = 0; k < 2; k++) pcm[i * 2 + k] = (int16_t)clampd(pcm[i * 2 + k] + wave[at] * 32767.0, -32768, 32767);
            }
        }
    }
}

/* ---- tape recorder: records one transition at a time from what the decks and mixer do ---- */

typedef struct recorder {
    obj h;
    engine *e;
    int recording, on, kept, from, to, used, before[DECKS], was_playing[DECKS];
    jlong t0, at, ids[DECKS];
    double last[HEARD], last_pos[DECKS];
    double info[37];
    vec start, ops, loads, levels;
    tape *done[8];
    int ndone;
} recorder;

static void free_tape(tape *t) {
    free(t->start.v); free(t->ops.v); free(t->loads.v);
    drop(t);
}


/* ---- JNI: engine and outputs ---- */

JNIEXPORT jlong FN(create)(JNIEnv *env, jclass c) {
    LOCK;
    engine *e = calloc(1, sizeof(engine));
    jlong id = 0;
    if (e) {
        e->at = now_us();
        /* Each control starts where the program reads one no one has set: faders and the main level
         * at 0, A and C on the crossfader's left side and B and D on its right, every Beat FX lane
         * on over one beat, each echo one beat long at half level with effect 7, stem levels full. */
        e->mix[FX_BEATS][0] = 1;
        for (int i = 0; i < DECKS; i++) {
            e->d[i].loop_in = -1;
            for (int h = 0; h < 8; h++) e->d[i].hot[h] = -1;
            e->mix[XF_ASSIGN][i] = i % 2 ? 1 : -1;
            e->mix[FX_LANE][i] = e->mix[ECHO_BEATS][i] = 1;
            e->mix[ECHO_LEVEL][i] = 0.5f;
            e->mix[ECHO_KIND][i] = 7;
        }
        for (int ch = 0; ch < CHANNELS; ch++) e->mix[STEM_LEVEL][ch] = e->mix[DECK_STEM_LEVEL][ch] = 1;
        id = add(e, T_ENGINE);
        e->out = new_outputs(e);
    }
    UNLOCK;
    return id;
}

JNIEXPORT void FN(destroy)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    engine *e = find(h, T_ENGINE);
    if (e) {
        for (int i = 0; i < DECKS; i++) release_track(e->d[i].t);
        if (e->out) drop(e->out);
        if (e->rec) e->rec->e = NULL;
        free(e->tape_ops.v);
        drop(e);
    }
    UNLOCK;
}

JNIEXPORT jlong FN(outputs)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    engine *e = find(h, T_ENGINE);
    jlong id = e && e->out ? e->out->h.id : 0;
    UNLOCK;
    return id;
}

JNIEXPORT jlong FN(createReceiver)(JNIEnv *env, jclass c) {
    LOCK;
    outputs *o = new_outputs(NULL);
    jlong id = o ? o->h.id : 0;
    UNLOCK;
    return id;
}

JNIEXPORT void FN(destroyReceiver)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    if (o && !o->e) drop(o);
    UNLOCK;
}

/* spec: device count, then per device its id, width, pair count and (offset, bus, trim) per pair */
JNIEXPORT void FN(configure)(JNIEnv *env, jclass c, jlong h, jintArray spec) {
    int n = spec ? (*env)->GetArrayLength(env, spec) : 0;
    jint *s = n > 0 ? malloc(n * sizeof(jint)) : NULL;
    if (s) (*env)->GetIntArrayRegion(env, spec, 0, n, s);
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    if (o) {
        o->devices = 0;
        int at = 1, count = s ? s[0] : 0;
        for (int d = 0; d < count && d < 16 && at + 3 <= n; d++) {
            int pairs = s[at + 2];
            o->ids[d] = s[at];
            o->pairs[d] = 0;
            at += 3;
            for (int p = 0; p < pairs && at + 3 <= n; p++, at += 3) {
                if (p >= 8) continue;
                o->offsets[d][p] = s[at];
                o->wires[d][p] = s[at + 1];
                o->pairs[d]++;
            }
            o->devices++;
        }
    }
    UNLOCK;
    free(s);
}

JNIEXPORT void FN(maintain)(JNIEnv *env, jclass c, jlong h) {}

/* Seven numbers per configured device: requested id, actual id, driver, running, latency ms, late ms, slack ms. */
JNIEXPORT jint FN(status)(JNIEnv *env, jclass c, jlong h, jdoubleArray out) {
    double v[16 * 7];
    int n = 0;
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    if (o) for (; n < o->devices; n++) {
        double r[7] = { o->ids[n], o->ids[n], n == 0, 1, n == 0 ? 10 : 20, 0, 0 };
        memcpy(v + n * 7, r, sizeof(r));
    }
    UNLOCK;
    put_doubles(env, out, v, n * 7);
    return n;
}

JNIEXPORT void FN(setDelay)(JNIEnv *env, jclass c, jlong h, jdouble micros) {
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    if (o) o->delay = micros;
    UNLOCK;
}

JNIEXPORT jdouble FN(delay)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    double d = o ? o->delay : 0;
    UNLOCK;
    return d;
}

JNIEXPORT jboolean FN(chirp)(JNIEnv *env, jclass c, jlong h, jint device, jint offset, jlong at, jint seed) {
    jboolean ok = JNI_FALSE;
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    if (o) {
        jlong gone = live_block(o) * BLOCK - HISTORY * BLOCK;
        int k = 0;
        for (int i = 0; i < o->nchirps; i++)
            if (o->chirps[i].at + CHIRP_FRAMES > gone) o->chirps[k++] = o->chirps[i];
        o->nchirps = k;
        for (int d = 0; d < o->devices && !ok; d++) if (o->ids[d] == device && k < 32) {
            o->chirps[o->nchirps++] = (chirp){ device, offset, seed, at };
            ok = JNI_TRUE;
        }
    }
    UNLOCK;
    return ok;
}

/* [frame now, systemMicros now, frames per second] */
JNIEXPORT jboolean FN(timeline)(JNIEnv *env, jclass c, jlong h, jdoubleArray out) {
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    jlong now = now_us();
    double v[3] = { o ? (double)((now - o->t_start) * RATE / 1000000) : 0, (double)now, RATE };
    if (o) v[1] = o->t_start + v[0] * 1000000.0 / RATE;
    UNLOCK;
    if (!o) return JNI_FALSE;
    put_doubles(env, out, v, 3);
    return JNI_TRUE;
}

JNIEXPORT jlong FN(blocksReady)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    jlong r = o ? ready_block(o) : 0;
    UNLOCK;
    return r;
}

JNIEXPORT jlong FN(liveBlock)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    jlong r = o ? live_block(o) : 0;
    UNLOCK;
    return r;
}

JNIEXPORT jlong FN(takeRewound)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    jlong r = -1;
    if (o) { r = o->rewound; o->rewound = -1; }
    UNLOCK;
    return r;
}

/* The frames at the play position through the channel's gain trim (dB). */
static int deck_peak(engine *e, int i, int c) {
    deck *k = &e->d[i];
    return moving(e, k) ? (int)clampd(track_peak(k->t, k->pos, c) * pow(10, clampd(e->mix[GAIN][i], -60, 24) / 20), 0, 255) : 0;
}

/* How much of channel i the crossfader (-1 A .. 1 B) lets through: assign -1 = A side, 0 = thru, 1 = B side. */
static double xf_gain(engine *e, int i) {
    double a = e->mix[XF_ASSIGN][i], x = e->mix[CROSSFADER][0];
    if (a < -0.5) return clampd(1 - x, 0, 1);
    if (a > 0.5) return clampd(1 + x, 0, 1);
    return 1;
}

/* a, b, c, d (pre-fader) and main L, R through faders, crossfader and the main level times gain */
static void meters(engine *e, double gain, int v[6]) {
    double main[2] = {0, 0}, g = gain * e->mix[MAIN_LEVEL][0];
    for (int i = 0; i < DECKS; i++) {
        int l = deck_peak(e, i, 0), r = deck_peak(e, i, 1);
        double through = clampd(e->mix[VOLUME][i], 0, 1) * xf_gain(e, i) * g;
        v[i] = l > r ? l : r;
        main[0] += l * through;
        main[1] += r * through;
    }
    v[4] = (int)clampd(main[0], 0, 255);
    v[5] = (int)clampd(main[1], 0, 255);
}

JNIEXPORT jboolean FN(levels)(JNIEnv *env, jclass c, jlong h, jbyteArray out) {
    int m[6] = {0};
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    if (o && o->e) {
        advance(o->e);
        meters(o->e, gain_now(o), m);
    }
    UNLOCK;
    if (!o) return JNI_FALSE;
    jbyte v[6];
    for (int i = 0; i < 6; i++) v[i] = (jbyte)m[i];
    int n = out ? (*env)->GetArrayLength(env, out) : 0;
    if (n > 6) n = 6;
    if (n > 0) (*env)->SetByteArrayRegion(env, out, 0, n, v);
    return JNI_TRUE;
}

/* A block: 240 frames of 16-bit stereo (silence, plus any chirp); meta = [play time µs, generation]. */
JNIEXPORT jint FN(readBlock)(JNIEnv *env, jclass c, jlong h, jint bus, jlong block, jbyteArray data, jlongArray meta) {
    int16_t pcm[BLOCK * 2] = {0};
    jlong m[2];
    int size = 0;
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    if (o && o->streaming && !o->held && (bus == 0 || bus == 1)) {
        if (block < ready_block(o) && block >= live_block(o) - HISTORY) {
            render_chirps(o, bus, block, pcm, BLOCK);
            m[0] = o->t_start + block * BLOCK_US;
            m[1] = o->gen;
            size = sizeof(pcm);
        }
    }
    UNLOCK;
    if (size == 0 || !data) return 0;
    int len = (*env)->GetArrayLength(env, data);
    if (size > len) size = len;
    (*env)->SetByteArrayRegion(env, data, 0, size, (jbyte *)pcm);
    if (meta) {
        int n = (*env)->GetArrayLength(env, meta);
        if (n > 0) (*env)->SetLongArrayRegion(env, meta, 0, n < 2 ? n : 2, m);
    }
    return size;
}

JNIEXPORT jboolean FN(pushBlock)(JNIEnv *env, jclass c, jlong h, jint bus, jlong block, jint gen, jdouble playAt,
                                 jbyteArray data, jint size) {
    int len = data ? (*env)->GetArrayLength(env, data) : 0;
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    jboolean ok = o && size >= 0 && size <= len && (bus == 0 || bus == 1);
    UNLOCK;
    return ok;
}

JNIEXPORT void FN(setStreaming)(JNIEnv *env, jclass c, jlong h, jboolean on) {
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    if (o) o->streaming = on;
    UNLOCK;
}

JNIEXPORT void FN(setGain)(JNIEnv *env, jclass c, jlong h, jfloat gain, jdouble seconds) {
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    if (o) {
        o->g0 = gain_now(o); o->g1 = clampd(gain, 0, 4);
        o->g_at = now_us(); o->g_us = (jlong)(seconds * 1e6);
    }
    UNLOCK;
}

JNIEXPORT jboolean FN(started)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    jboolean r = o && now_us() >= o->start_at;
    UNLOCK;
    return r;
}

JNIEXPORT void FN(wantCarry)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    if (o) o->want_carry = 1;
    UNLOCK;
}

/* The carry: a marker, the time of the reading, and the engine's deck and mixer state as they are. */
typedef struct carry { double mark, at; int paused, fx; deck d[DECKS]; float mix[MIXES][CHANNELS]; } carry;
#define CARRY_MARK 7361.0

JNIEXPORT jbyteArray FN(takeCarry)(JNIEnv *env, jclass c, jlong h) {
    carry v;
    int ok = 0;
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    if (o && o->e && o->want_carry) {
        engine *e = o->e;
        advance(e);
        o->want_carry = 0;
        ok = 1;
        memset(&v, 0, sizeof(v));
        v.mark = CARRY_MARK; v.at = e->at; v.paused = e->paused; v.fx = e->fx;
        memcpy(v.d, e->d, sizeof(v.d));
        for (int i = 0; i < DECKS; i++) v.d[i].t = NULL;
        memcpy(v.mix, e->mix, sizeof(v.mix));
    }
    UNLOCK;
    if (!ok) return NULL;
    jbyteArray a = (*env)->NewByteArray(env, sizeof(v));
    if (a) (*env)->SetByteArrayRegion(env, a, 0, sizeof(v), (jbyte *)&v);
    return a;
}

/* Stops making blocks until the next startFrom. */
JNIEXPORT void FN(hold)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    if (o) o->held = 1;
    UNLOCK;
}

/* Goes on from a carry: the decks (already loaded with their tracks) take the carried state, moved on
 * to now, and the block clock continues the old timeline; output starts after the lead. */
JNIEXPORT jlong FN(startFrom)(JNIEnv *env, jclass c, jlong h, jbyteArray bytes, jdouble shift, jlong f0, jdouble t0,
                             jdouble rate, jdouble lead) {
    carry v;
    int n = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
    if (n != sizeof(v) || rate <= 0) return -1;
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)&v);
    if (v.mark != CARRY_MARK) return -1;
    LOCK;
    outputs *o = find(h, T_OUTPUTS);
    jlong r = -1;
    if (o && o->e) {
        engine *e = o->e;
        advance(e);
        jlong now = now_us();
        o->t_start = (jlong)(t0 + shift - f0 * 1e6 / rate);
        o->start_at = now + (jlong)lead;
        o->held = 0;
        e->paused = v.paused; e->fx = v.fx;
        memcpy(e->mix, v.mix, sizeof(e->mix));
        for (int i = 0; i < DECKS; i++) if (e->d[i].t) {
            v.d[i].t = e->d[i].t;
            e->d[i] = v.d[i];
        }
        /* the carried positions were read at v.at on the old clock; run them on to now */
        e->at = (jlong)(v.at + shift);
        if (e->at > now) e->at = now;
        advance(e);
        r = 0;
    }
    UNLOCK;
    return r;
}

/* ---- JNI: tracks ---- */

JNIEXPORT jlong FN(newTrack)(JNIEnv *env, jclass c, jlong frames, jint rate, jdouble bpm, jdouble firstBeatMs) {
    if (frames <= 0 || rate <= 0) return 0;
    LOCK;
    track *t = calloc(1, sizeof(track));
    jlong id = 0;
    if (t) {
        t->refs = 1; t->rate = rate; t->capacity = frames; t->bpm = bpm; t->first_beat = firstBeatMs;
        t->bin = rate / 200 > 0 ? rate / 200 : 1;
        id = add(t, T_TRACK);
    }
    UNLOCK;
    return id;
}

JNIEXPORT void FN(setGrid)(JNIEnv *env, jclass c, jlong h, jdouble bpm, jdouble firstBeatMs) {
    LOCK;
    track *t = find(h, T_TRACK);
    if (t) { t->bpm = bpm; t->first_beat = firstBeatMs; }
    UNLOCK;
}

JNIEXPORT jlong FN(append)(JNIEnv *env, jclass c, jlong h, jobject pcm, jint frames) {
    const int16_t *p = pcm ? (*env)->GetDirectBufferAddress(env, pcm) : NULL;
    jlong cap = pcm ? (*env)->GetDirectBufferCapacity(env, pcm) / 4 : 0;
    if (!p || frames <= 0) return 0;
    LOCK;
    track *t = find(h, T_TRACK);
    jlong n = t ? track_append(t, p, frames < cap ? frames : cap) : 0;
    UNLOCK;
    return n;
}

JNIEXPORT void FN(finish)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    track *t = find(h, T_TRACK);
    if (t) t->complete = 1;
    UNLOCK;
}

JNIEXPORT void FN(retain)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    retain_track(find(h, T_TRACK));
    UNLOCK;
}

JNIEXPORT void FN(release)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    release_track(find(h, T_TRACK));
    UNLOCK;
}

JNIEXPORT jboolean FN(expectStems)(JNIEnv *env, jclass c, jlong h, jint slots) {
    LOCK;
    track *t = find(h, T_TRACK);
    jboolean ok = t && !t->stems;
    if (ok) t->stems = slots;
    UNLOCK;
    return ok;
}

JNIEXPORT jboolean FN(attachStem)(JNIEnv *env, jclass c, jlong h, jint slot, jlong stem) {
    LOCK;
    track *t = find(h, T_TRACK), *s = find(stem, T_TRACK);
    jboolean ok = t && s && s != t && slot >= 0 && slot < 8;
    if (ok) {
        retain_track(s);
        release_track(t->stem[slot]);
        t->stem[slot] = s;
    }
    UNLOCK;
    return ok;
}

JNIEXPORT jlong FN(stemOf)(JNIEnv *env, jclass c, jlong h, jint slot) {
    LOCK;
    track *t = find(h, T_TRACK);
    jlong id = t && slot >= 0 && slot < 8 && t->stem[slot] ? t->stem[slot]->h.id : 0;
    UNLOCK;
    return id;
}

JNIEXPORT jlong FN(trackId)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    jlong id = find(h, T_TRACK) ? h : 0;
    UNLOCK;
    return id;
}

/* ---- JNI: WAV files (PCM 8/16/24/32-bit, float 32/64, any channel count; the first two are kept) ---- */

typedef struct wav {
    obj h;
    FILE *f;
    int channels, bits, is_float;
    jlong frames, left;
} wav;

static uint32_t le(const unsigned char *b, int n) {
    uint32_t v = 0;
    for (int i = n - 1; i >= 0; i--) v = v << 8 | b[i];
    return v;
}

JNIEXPORT jlong FN(fileOpen)(JNIEnv *env, jclass c, jstring path, jlongArray info) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    if (!p) return 0;
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return 0;
    unsigned char b[40];
    int format = 0, channels = 0, bits = 0;
    uint32_t rate = 0;
    jlong id = 0;
    if (fread(b, 1, 12, f) == 12 && !memcmp(b, "RIFF", 4) && !memcmp(b + 8, "WAVE", 4)) {
        while (fread(b, 1, 8, f) == 8) {
            uint32_t size = le(b + 4, 4);
            if (!memcmp(b, "fmt ", 4) && size >= 16 && size <= 40) {
                if (fread(b, 1, size, f) != size) break;
                format = le(b, 2); channels = le(b + 2, 2); rate = le(b + 4, 4); bits = le(b + 14, 2);
                if (format == 0xFFFE && size >= 26) format = le(b + 24, 2);
                if (size & 1) fgetc(f);
            } else if (!memcmp(b, "data", 4)) {
                int ok = channels > 0 && channels * bits <= 512 && rate > 0 && ((format == 1 && bits >= 8 && bits <= 32 && bits % 8 == 0) ||
                                                      (format == 3 && (bits == 32 || bits == 64)));
                if (!ok) break;
                /* a data chunk that claims more than the file holds (as from a cut recording) ends with the file */
                long here = ftell(f);
                fseek(f, 0, SEEK_END);
                long left = ftell(f) - here;
                fseek(f, here, SEEK_SET);
                jlong frames = (left < (long)size ? left : (long)size) / (channels * bits / 8);
                LOCK;
                wav *w = calloc(1, sizeof(wav));
                if (w) {
                    *w = (wav){ .f = f, .channels = channels, .bits = bits, .is_float = format == 3,
                                .frames = frames, .left = frames };
                    id = add(w, T_FILE);
                }
                UNLOCK;
                if (id) {
                    jlong v[3] = { rate, frames, 1 };
                    int n = info ? (*env)->GetArrayLength(env, info) : 0;
                    if (n > 0) (*env)->SetLongArrayRegion(env, info, 0, n < 3 ? n : 3, v);
                }
                break;
            } else if (fseek(f, size + (size & 1), SEEK_CUR)) break;
        }
    }
    if (!id) fclose(f);
    return id;
}

static int16_t sample(const unsigned char *s, int bits, int is_float) {
    double v;
    if (is_float) {
        if (bits == 32) { float x; memcpy(&x, s, 4); v = x; } else memcpy(&v, s, 8);
        return (int16_t)clampd(v * 32767, -32768, 32767);
    }
    if (bits == 8) return (int16_t)((s[0] - 128) << 8);
    return (int16_t)le(s + bits / 8 - 2, 2);
}

JNIEXPORT jlong FN(fileDecode)(JNIEnv *env, jclass c, jlong h, jlong th, jlong max) {
    enum { CHUNK = 4096 };
    static unsigned char raw[CHUNK * 8 * 8];
    static int16_t pcm[CHUNK * 2];
    jlong total = 0;
    LOCK;
    wav *w = find(h, T_FILE);
    track *t = find(th, T_TRACK);
    if (!w || !t) total = -1;
    while (w && t && total < max && w->left > 0) {
        int width = w->channels * w->bits / 8;
        jlong n = max - total < CHUNK ? max - total : CHUNK;
        if (n > w->left) n = w->left;
        jlong got = (jlong)fread(raw, width, n, w->f);
        if (got < n && ferror(w->f)) { total = -1; break; }
        if (got < n) w->left = n = got;
        for (jlong i = 0; i < n; i++) {
            const unsigned char *s = raw + i * width;
            pcm[i * 2] = sample(s, w->bits, w->is_float);
            pcm[i * 2 + 1] = w->channels > 1 ? sample(s + w->bits / 8, w->bits, w->is_float) : pcm[i * 2];
        }
        w->left -= n;
        jlong took = track_append(t, pcm, n);
        total += took;
        if (took < n) break;
    }
    UNLOCK;
    return total;
}

JNIEXPORT void FN(fileClose)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    wav *w = find(h, T_FILE);
    if (w) { fclose(w->f); drop(w); }
    UNLOCK;
}

/* ---- JNI: decks and mixer ---- */

static deck *deck_of(jlong h, int i, engine **e) {
    *e = find(h, T_ENGINE);
    if (!*e || i < 0 || i >= DECKS) return NULL;
    advance(*e);
    return &(*e)->d[i];
}

JNIEXPORT void FN(load)(JNIEnv *env, jclass c, jlong h, jint i, jlong th) {
    LOCK;
    engine *e;
    deck *k = deck_of(h, i, &e);
    if (k) {
        track *t = find(th, T_TRACK);
        retain_track(t);
        release_track(k->t);
        memset(k, 0, sizeof(deck));
        k->t = t; k->loop_in = -1;
        for (int hc = 0; hc < 8; hc++) k->hot[hc] = -1;
        rewind_blocks(e);
    }
    UNLOCK;
}

static double beat_ms(deck *k) { return 60000.0 / (track_bpm(k) > 0 ? track_bpm(k) : 120); }

static void jump(engine *e, deck *k, double ms) {
    k->pos = clampd(ms, 0, duration_ms(k->t));
    k->ended = 0;
    rewind_blocks(e);
}

static void keep_loop(deck *k) {
    if (k->loop_len <= 0) return;
    k->kept_start = k->loop_start; k->kept_len = k->loop_len; k->kept_beats = k->loop_beats;
    k->loop_len = k->loop_beats = 0;
}

static void command(engine *e, int i, int cmd, int arg, float value, jlong at) {
    deck *k = &e->d[i];
    /* a press stamped in the recent past acts where the deck was at that moment */
    jlong now = now_us(), back = at > 0 && at < now && now - at < 1000000 ? now - at : 0;
    double moved = moving(e, k) ? back / 1000.0 * deck_rate(e, i) : 0, here = fmax(0, k->pos - moved);
    switch (cmd) {
    case PLAY:
        if (!k->t) break;
        if (value != 0 && !k->playing) {
            k->playing = 1;
            k->pos = fmin(k->pos + back / 1000.0 * deck_rate(e, i), duration_ms(k->t));
        } else if (value == 0 && k->playing) {
            k->playing = 0;
            k->pos = here;
        }
        k->previewing = 0;
        rewind_blocks(e);
        break;
    case CUE:
        if (!k->t) break;
        if (value != 0) {
            if (k->playing && !k->previewing) { k->playing = 0; jump(e, k, k->cue); }
            else if (fabs(k->pos - k->cue) > 1) k->cue = k->pos;
            else { k->playing = k->previewing = 1; rewind_blocks(e); }
        } else if (k->previewing) {
            k->playing = k->previewing = 0;
            jump(e, k, k->cue);
        }
        break;
    case JOG:
        /* a turn of the wheel is 1.8 s of music; the rim bends by a tenth of that */
        if (k->t) jump(e, k, k->pos + value * (arg ? 180 : 1800));
        break;
    case JOG_TOUCH: k->touched = value != 0; break;
    case HOT_CUE:
        if (!k->t || arg < 0 || arg >= 8 || value == 0) break;
        if (k->hot[arg] >= 0) jump(e, k, k->hot[arg]);
        else k->hot[arg] = here;
        break;
    case SET_HOT_CUE:
        if (arg >= 0 && arg < 8) k->hot[arg] = value < 0 ? -1 : value;
        break;
    case SEEK: if (k->t) jump(e, k, value); break;
    case LOOP: {
        if (!k->t || value == 0 || arg <= 0) break;
        double beats = arg / 64.0;
        if (k->loop_len > 0 && fabs(k->loop_beats - beats) < 1e-9) { keep_loop(k); break; }
        if (k->loop_len <= 0) k->loop_start = here;
        k->loop_beats = beats;
        k->loop_len = beats * beat_ms(k);
        if (k->pos >= k->loop_start + k->loop_len) jump(e, k, k->loop_start + fmod(k->pos - k->loop_start, k->loop_len));
        break;
    }
    case BORROW: if (arg >= 0 && arg < 8) k->borrowed |= 1 << arg; break;
    case GIVE_BACK: if (arg >= 0 && arg < 8) k->borrowed &= ~(1 << arg); break;
    case BEAT_FX:
        if (arg >= 0 && arg < 31) e->fx = value != 0 ? e->fx | 1 << arg : e->fx & ~(1 << arg);
        break;
    case LOOP_IN: if (k->t && value != 0) k->loop_in = here; break;
    case LOOP_OUT:
        if (k->t && value != 0 && k->loop_in >= 0 && here > k->loop_in) {
            k->loop_start = k->loop_in;
            k->loop_len = here - k->loop_in;
            k->loop_beats = k->loop_len / beat_ms(k);
            k->loop_in = -1;
            jump(e, k, k->loop_start);
        }
        break;
    case RELOOP:
        if (!k->t || value == 0) break;
        if (k->loop_len > 0) keep_loop(k);
        else if (k->kept_len > 0) {
            k->loop_start = k->kept_start; k->loop_len = k->kept_len; k->loop_beats = k->kept_beats;
            jump(e, k, k->loop_start);
        }
        break;
    case PAUSE: e->paused = value != 0; break;
    }
}

JNIEXPORT void FN(command)(JNIEnv *env, jclass c, jlong h, jint i, jint cmd, jint arg, jfloat value) {
    LOCK;
    engine *e;
    if (deck_of(h, i, &e)) command(e, i, cmd, arg, value, 0);
    UNLOCK;
}

JNIEXPORT void FN(commandAt)(JNIEnv *env, jclass c, jlong h, jint i, jint cmd, jint arg, jfloat value, jlong at) {
    LOCK;
    engine *e;
    if (deck_of(h, i, &e)) command(e, i, cmd, arg, value, at);
    UNLOCK;
}

JNIEXPORT void FN(mix)(JNIEnv *env, jclass c, jlong h, jint id, jint ch, jfloat value) {
    LOCK;
    engine *e = find(h, T_ENGINE);
    if (e && id >= 0 && id < MIXES && ch >= 0 && ch < CHANNELS) {
        advance(e);
        e->mix[id][ch] = value;
        /* a control the user moves away from the playing tape's value is taken from the tape */
        if (e->tape_state == TAPE_PLAYING) for (int i = 0; i < HEARD; i++) {
            int hid, hch;
            heard_control(i, &hid, &hch);
            if (hid == id && hch == ch && fabs(e->heard[i] - value) > 1e-3) e->taken[i] = 1;
        }
    }
    UNLOCK;
}

JNIEXPORT void FN(deckStatus)(JNIEnv *env, jclass c, jlong h, jint i, jdoubleArray out) {
    double v[STATUS] = {0};
    LOCK;
    engine *e;
    deck *k = deck_of(h, i, &e);
    if (k) {
        v[0] = k->pos; v[1] = deck_rate(e, i); v[2] = k->t && k->playing && !e->paused; v[3] = duration_ms(k->t);
        v[4] = k->ended; v[5] = k->cue; v[6] = k->t ? k->t->h.id : 0; v[7] = track_bpm(k);
        v[8] = k->t ? k->t->first_beat : 0; v[9] = e->at; v[10] = k->loop_in; v[11] = e->mix[SYNC][i] >= 0.5f;
        v[12] = e->mix[TEMPO][i]; v[13] = e->mix[KEY][i];
        v[14] = fmax(deck_peak(e, i, 0), deck_peak(e, i, 1)) / 255.0;
        v[15] = k->loop_len > 0 ? k->loop_beats : 0; v[16] = k->loop_len > 0 ? k->loop_start : 0;
        for (int hc = 0; hc < 8; hc++) v[17 + hc] = k->hot[hc];
        v[25] = e->mix[STEMS][i];
    }
    UNLOCK;
    put_doubles(env, out, v, STATUS);
}


/* ---- tapes: info[37], the start state, ops [frame, what, value] and loads (8 numbers each) ---- */

/* start: the heard values, then per deck playing and position ms. what in ops: a heard control,
 * 100 + deck for play, 200 + deck for a jump to a position ms. Decks and channels are the recorded ones. */

static int tape_deck(engine *e, int d) { return d == e->tape_from ? e->tape_out : d == e->tape_to ? e->tape_in : -1; }

/* The engine's heard index for a recorded one, or -1 for a channel the tape doesn't play on. */
static int tape_heard(engine *e, int i) {
    if (i <= 0 || i >= HEARD) return i == 0 ? 0 : -1;
    int d = tape_deck(e, (i - 1) % DECKS);
    return d < 0 ? -1 : 1 + (i - 1) / DECKS * DECKS + d;
}

static void tape_set(engine *e, int i, double v) {
    int to = tape_heard(e, i), id, ch;
    if (to < 0) return;
    if (to == 0 && e->tape_flip) v = -v;
    e->heard[to] = v;
    heard_control(to, &id, &ch);
    if (!e->taken[to]) e->mix[id][ch] = (float)v;
}

static void tape_deck_op(engine *e, int what, double v) {
    int d = tape_deck(e, what % 100);
    if (d < 0 || !e->d[d].t) return;
    if (what < 200) { e->d[d].playing = v != 0; e->d[d].previewing = 0; rewind_blocks(e); }
    else jump(e, &e->d[d], v);
}

static void apply_tape(engine *e, jlong now) {
    if (e->tape_state != TAPE_PLAYING) return;
    double frame = (now - e->tape_t0) * (double)RATE / 1e6;
    vec *o = &e->tape_ops;
    for (; e->tape_next + 3 <= o->n && o->v[e->tape_next] <= frame; e->tape_next += 3) {
        int what = (int)o->v[e->tape_next + 1];
        double v = o->v[e->tape_next + 2];
        if (what >= 0 && what < HEARD) tape_set(e, what, v);
        else if (what >= 100 && what < 100 + DECKS) tape_deck_op(e, what, v);
        else if (what >= 200 && what < 200 + DECKS) tape_deck_op(e, what, v);
    }
    if (e->tape_next + 3 > o->n && frame >= e->tape_frames) e->tape_state = TAPE_DONE;
}

JNIEXPORT jlong FN(tapeCreate)(JNIEnv *env, jclass c, jdoubleArray info, jdoubleArray start, jdoubleArray ops,
                              jdoubleArray loads) {
    vec i = read_doubles(env, info);
    LOCK;
    tape *t = calloc(1, sizeof(tape));
    jlong id = 0;
    if (t) {
        if (i.v) memcpy(t->info, i.v, (i.n < 37 ? i.n : 37) * sizeof(double));
        id = add(t, T_TAPE);
    }
    UNLOCK;
    free(i.v);
    if (t) { t->start = read_doubles(env, start); t->ops = read_doubles(env, ops); t->loads = read_doubles(env, loads); }
    return id;
}

JNIEXPORT void FN(tapeDestroy)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    tape *t = find(h, T_TAPE);
    if (t) free_tape(t);
    UNLOCK;
}

JNIEXPORT void FN(tapeInfo)(JNIEnv *env, jclass c, jlong h, jdoubleArray out) {
    double v[37] = {0};
    LOCK;
    tape *t = find(h, T_TAPE);
    if (t) memcpy(v, t->info, sizeof(v));
    UNLOCK;
    put_doubles(env, out, v, 37);
}

static jdoubleArray tape_part(JNIEnv *env, jlong h, int part) {
    LOCK;
    tape *t = find(h, T_TAPE);
    vec *v = !t ? NULL : part == 0 ? &t->start : part == 1 ? &t->ops : &t->loads;
    jdoubleArray a = doubles(env, v ? v->v : NULL, v ? v->n : 0);
    UNLOCK;
    return a;
}

JNIEXPORT jdoubleArray FN(tapeStart)(JNIEnv *env, jclass c, jlong h) { return tape_part(env, h, 0); }
JNIEXPORT jdoubleArray FN(tapeOps)(JNIEnv *env, jclass c, jlong h) { return tape_part(env, h, 1); }
JNIEXPORT jdoubleArray FN(tapeLoads)(JNIEnv *env, jclass c, jlong h) { return tape_part(env, h, 2); }

JNIEXPORT jboolean FN(tapeLevels)(JNIEnv *env, jclass c, jlong h, jfloatArray out) {
    float v[32] = {0};
    LOCK;
    tape *t = find(h, T_TAPE);
    int ok = t && t->has_levels;
    if (ok) for (int i = 0; i < 32; i++) v[i] = (float)t->levels[i];
    UNLOCK;
    int n = out ? (*env)->GetArrayLength(env, out) : 0;
    if (ok && n > 0) (*env)->SetFloatArrayRegion(env, out, 0, n < 32 ? n : 32, v);
    return ok;
}

/* Plays a tape with its out deck on outDeck and its in deck on inDeck; returns its serial, 0 if not played. */
JNIEXPORT jint FN(playTape)(JNIEnv *env, jclass c, jlong h, jlong th, jint outDeck, jint inDeck) {
    jint serial = 0;
    LOCK;
    engine *e = find(h, T_ENGINE);
    tape *t = find(th, T_TAPE);
    int from = t ? (int)t->info[2] : -1, to = t ? (int)t->info[3] : -1;
    if (e && t && outDeck != inDeck && outDeck >= 0 && outDeck < DECKS && inDeck >= 0 && inDeck < DECKS &&
        from != to && from >= 0 && from < DECKS && to >= 0 && to < DECKS) {
        advance(e);
        free(e->tape_ops.v);
        e->tape_ops = (vec){0};
        for (int i = 0; i < t->ops.n; i++) push(&e->tape_ops, t->ops.v[i]);
        e->tape_from = from; e->tape_to = to; e->tape_out = outDeck; e->tape_in = inDeck;
        e->tape_flip = (from % 2) != (outDeck % 2);
        e->tape_frames = t->info[1]; e->tape_next = 0; e->tape_t0 = now_us();
        memset(e->taken, 0, sizeof(e->taken));
        for (int i = 0; i < HEARD; i++) {
            int id, ch;
            heard_control(i, &id, &ch);
            e->heard[i] = e->mix[id][ch];
        }
        e->tape_state = TAPE_PLAYING;
        serial = e->tape_serial = ++e->serials;
        for (int i = 0; i < HEARD && i < t->start.n; i++) tape_set(e, i, t->start.v[i]);
        /* the incoming deck starts where the recording had it */
        if (HEARD + to * 2 + 1 < t->start.n) {
            tape_deck_op(e, 200 + to, t->start.v[HEARD + to * 2 + 1]);
            tape_deck_op(e, 100 + to, t->start.v[HEARD + to * 2]);
        }
    }
    UNLOCK;
    return serial;
}

JNIEXPORT void FN(stopTape)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    engine *e = find(h, T_ENGINE);
    if (e) { advance(e); e->tape_state = TAPE_NONE; }
    UNLOCK;
}

JNIEXPORT jint FN(tapeStatus)(JNIEnv *env, jclass c, jlong h, jint serial, jlongArray frame) {
    jint state = TAPE_NONE;
    jlong f = 0;
    LOCK;
    engine *e = find(h, T_ENGINE);
    if (e && serial != 0 && serial == e->tape_serial) {
        advance(e);
        state = e->tape_state;
        f = (jlong)fmin((now_us() - e->tape_t0) * (double)RATE / 1e6, e->tape_frames);
    }
    UNLOCK;
    if (frame && (*env)->GetArrayLength(env, frame) > 0) (*env)->SetLongArrayRegion(env, frame, 0, 1, &f);
    return state;
}

JNIEXPORT jint FN(controls)(JNIEnv *env, jclass c) { return HEARD; }

JNIEXPORT void FN(controlOf)(JNIEnv *env, jclass c, jint i, jintArray out) {
    jint v[2] = { -1, -1 };
    if (i >= 0 && i < HEARD) heard_control(i, &v[0], &v[1]);
    int n = out ? (*env)->GetArrayLength(env, out) : 0;
    if (n > 0) (*env)->SetIntArrayRegion(env, out, 0, n < 2 ? n : 2, v);
}

JNIEXPORT jboolean FN(heardControls)(JNIEnv *env, jclass c, jlong h, jfloatArray out) {
    float v[HEARD];
    LOCK;
    engine *e = find(h, T_ENGINE);
    int ok = e && e->tape_state != TAPE_NONE;
    if (ok) {
        advance(e);
        for (int i = 0; i < HEARD; i++) v[i] = (float)e->heard[i];
    }
    UNLOCK;
    int n = out ? (*env)->GetArrayLength(env, out) : 0;
    if (ok && n > 0) (*env)->SetFloatArrayRegion(env, out, 0, n < HEARD ? n : HEARD, v);
    return ok;
}

JNIEXPORT jboolean FN(tapeTaken)(JNIEnv *env, jclass c, jlong h, jint i) {
    LOCK;
    engine *e = find(h, T_ENGINE);
    jboolean r = e && i >= 0 && i < HEARD && e->taken[i];
    UNLOCK;
    return r;
}

/* ---- tape recorder: a tape starts when a deck starts playing while exactly one other plays, and
 * ends when that one stops or can no longer be heard; it logs the heard controls, play states,
 * jumps, loads and the main level in between. ---- */

static double heard_value(engine *e, int i) {
    int id, ch;
    heard_control(i, &id, &ch);
    return e->mix[id][ch];
}

static void rec_clear(recorder *r) {
    free(r->start.v); free(r->ops.v); free(r->loads.v); free(r->levels.v);
    r->start = r->ops = r->loads = r->levels = (vec){0};
    r->on = 0;
}

static void rec_begin(recorder *r, engine *e, int from, int to, jlong now) {
    rec_clear(r);
    memset(r->info, 0, sizeof(r->info));
    r->on = 1; r->from = from; r->to = to; r->t0 = r->at = now;
    for (int i = 0; i < HEARD; i++) push(&r->start, r->last[i] = heard_value(e, i));
    for (int d = 0; d < DECKS; d++) {
        deck *k = &e->d[d];
        double *s = r->info + 8 + d * 7;
        push(&r->start, k->playing);
        push(&r->start, k->pos);
        r->ids[d] = k->t ? k->t->h.id : 0;
        r->last_pos[d] = k->pos;
        r->was_playing[d] = k->playing;
        s[0] = r->ids[d]; s[1] = k->t ? k->t->rate : 0; s[2] = track_bpm(k); s[3] = k->t ? k->t->first_beat : 0;
        s[4] = s[5] = s[6] = k->pos;
    }
    r->used = 1 << from | 1 << to;
}

static void rec_log(recorder *r, engine *e, jlong now) {
    double frame = (double)((now - r->t0) * RATE / 1000000);
    for (int i = 0; i < HEARD; i++) {
        double v = heard_value(e, i);
        if (fabs(v - r->last[i]) > 1e-4) { push(&r->ops, frame); push(&r->ops, i); push(&r->ops, v); r->last[i] = v; }
    }
    for (int d = 0; d < DECKS; d++) {
        deck *k = &e->d[d];
        jlong id = k->t ? k->t->h.id : 0;
        if (id != r->ids[d]) {
            double l[8] = { d, frame, id, k->t ? k->t->rate : 0, track_bpm(k), k->t ? k->t->first_beat : 0, k->pos, k->pos };
            for (int j = 0; j < 8; j++) push(&r->loads, l[j]);
            r->ids[d] = id;
        } else {
            double expect = r->last_pos[d] + (moving(e, k) ? (now - r->at) / 1000.0 * deck_rate(e, d) : 0);
            if (fabs(k->pos - expect) > 100) { push(&r->ops, frame); push(&r->ops, 200 + d); push(&r->ops, k->pos); }
        }
        if (k->playing != r->was_playing[d]) {
            push(&r->ops, frame); push(&r->ops, 100 + d); push(&r->ops, k->playing);
            r->was_playing[d] = k->playing;
            if (k->playing) r->used |= 1 << d;
        }
        double *s = r->info + 8 + d * 7;
        if (id == (jlong)s[0]) { s[5] = fmin(s[5], k->pos); s[6] = fmax(s[6], k->pos); }
        r->last_pos[d] = k->pos;
    }
    int m[6];
    meters(e, 1, m);
    push(&r->levels, fmax(m[4], m[5]) / 255.0);
    r->at = now;
}

static void rec_finish(recorder *r, jlong now) {
    double frames = (double)((now - r->t0) * RATE / 1000000);
    tape *t = frames >= RATE && r->ndone < 8 ? calloc(1, sizeof(tape)) : NULL;
    if (!t) { rec_clear(r); return; }
    double head[8] = { RATE, frames, r->from, r->to, 0, frames, r->used, r->t0 };
    memcpy(r->info, head, sizeof(head));
    memcpy(t->info, r->info, sizeof(t->info));
    for (int b = 0; b < 32; b++)
        for (int i = b * r->levels.n / 32; i < (b + 1) * r->levels.n / 32; i++) t->levels[b] = fmax(t->levels[b], r->levels.v[i]);
    t->has_levels = 1;
    t->start = r->start; t->ops = r->ops; t->loads = r->loads;
    r->start = r->ops = r->loads = (vec){0};
    add(t, T_TAPE);
    r->done[r->ndone++] = t;
    rec_clear(r);
}

JNIEXPORT jlong FN(tapeRecorderCreate)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    engine *e = find(h, T_ENGINE);
    recorder *r = e ? calloc(1, sizeof(recorder)) : NULL;
    jlong id = 0;
    if (r) {
        r->e = e;
        if (e->rec) e->rec->e = NULL;
        e->rec = r;
        id = add(r, T_RECORDER);
    }
    UNLOCK;
    return id;
}

JNIEXPORT void FN(tapeRecorderDestroy)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    recorder *r = find(h, T_RECORDER);
    if (r) {
        if (r->e) r->e->rec = NULL;
        for (int i = 0; i < r->ndone; i++) free_tape(r->done[i]);
        rec_clear(r);
        drop(r);
    }
    UNLOCK;
}

JNIEXPORT void FN(tapeRecorderStep)(JNIEnv *env, jclass c, jlong h, jboolean automix) {
    LOCK;
    recorder *r = find(h, T_RECORDER);
    engine *e = r ? r->e : NULL;
    if (e) {
        advance(e);
        jlong now = now_us();
        int on = r->recording || automix, playing[DECKS], alone = -1, count = 0;
        for (int d = 0; d < DECKS; d++) {
            playing[d] = moving(e, &e->d[d]);
            if (playing[d] && r->before[d]) { alone = d; count++; }
        }
        if (r->on) {
            if (!playing[r->to] || now - r->t0 > 600000000) rec_clear(r);
            else {
                rec_log(r, e, now);
                /* The flag is the caller's last step: it may come a step after the incoming deck
                 * starts and go in the step that ends the mix. A transition with the flag on during
                 * it is kept; one the flag went off in before its end is dropped. */
                int ends = !playing[r->from] || e->mix[VOLUME][r->from] * xf_gain(e, r->from) <= 0;
                r->kept |= on;
                if (ends && r->kept) rec_finish(r, now);
                else if (ends || (r->kept && !on)) rec_clear(r);
            }
        } else if (count == 1 && e->mix[VOLUME][alone] * xf_gain(e, alone) > 0) {
            for (int d = 0; d < DECKS; d++) if (playing[d] && !r->before[d]) { rec_begin(r, e, alone, d, now); r->kept = on; break; }
        }
        memcpy(r->before, playing, sizeof(playing));
    }
    UNLOCK;
}

JNIEXPORT jlong FN(tapeRecorderTake)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    recorder *r = find(h, T_RECORDER);
    jlong id = 0;
    if (r && r->ndone > 0) {
        id = r->done[0]->h.id;
        memmove(r->done, r->done + 1, --r->ndone * sizeof(tape *));
    }
    UNLOCK;
    return id;
}

JNIEXPORT void FN(tapeRecorderRecord)(JNIEnv *env, jclass c, jlong h, jboolean on) {
    LOCK;
    recorder *r = find(h, T_RECORDER);
    if (r) r->recording = on;
    UNLOCK;
}

JNIEXPORT jboolean FN(tapeRecorderRecording)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    recorder *r = find(h, T_RECORDER);
    jboolean on = r && r->recording;
    UNLOCK;
    return on;
}

/* ---- auto-mix: plays a loaded deck, asks for the next track on the other, and crossfades into it
 * 16 beats before the playing track ends (or plays the offered recording instead). Reads two decks
 * of 31 numbers: [0] load serial, [1] bpm, [3] duration ms, [4] position ms, [5] playing; [62]
 * crossfader, [63] more tracks, [80] tape state. Actions: kind, deck, control, value, reliable. ---- */

#define MIX_BEATS 16
#define READY_MS 30000

typedef struct automix {
    obj h;
    int on, state, out, in, started, pick, tape, tape_pick, options, serial, mixing_tape;
    double asked[2], bars, xf_from, xf_last, mix_ms, progress, tape_serials[2];
    int want_load[2], mix_now;
    jlong mix_t0;
} automix;

typedef struct { double *v; int n, cap; } acts;

static void act(acts *a, int kind, int deck, int control, double value, int reliable) {
    if (a->n + 5 > a->cap) return;
    double *v = a->v + a->n;
    v[0] = kind; v[1] = deck; v[2] = control; v[3] = value; v[4] = reliable;
    a->n += 5;
}

static double side(int deck) { return deck == 0 ? -1 : 1; }

static void am_reset(automix *m) {
    m->state = m->on ? A_STARTING : A_OFF;
    m->started = m->mix_now = m->mixing_tape = 0;
    m->out = 0; m->in = 1; m->asked[0] = m->asked[1] = -1; m->want_load[0] = m->want_load[1] = 0;
}

static void am_play(acts *a, int deck, int on) { act(a, 1, deck, CONTROL(deck, 64), on, 1); }

/* The mix is over: the incoming deck is the one playing now, and the old one gets the next track. */
static void am_swap(automix *m, double *in) {
    int old = m->out;
    m->out = m->in; m->in = old; m->state = A_PLAYING; m->mixing_tape = 0;
    m->want_load[old] = 1; m->asked[old] = -1;
}

static void am_step(automix *m, double *in, acts *a) {
    if (!m->on) { m->state = A_OFF; return; }
    jlong now = now_us();
    int loaded[2], playing[2];
    for (int k = 0; k < 2; k++) {
        loaded[k] = in[k * 31] != 0;
        playing[k] = in[k * 31 + 5] != 0;
        if (m->want_load[k] && m->asked[k] != -1 && in[k * 31] != m->asked[k]) m->want_load[k] = 0;
        /* an empty deck, or one whose track was mixed out, asks for the next track once */
        if (!playing[k] && (!loaded[k] || m->want_load[k]) && in[63] != 0 && m->asked[k] != in[k * 31] &&
            !(m->state == A_MIXING && k == m->in)) {
            act(a, 2, k, 0, 0, 1);
            m->asked[k] = in[k * 31];
        }
    }
    if (m->state == A_MIXING) {
        if (m->mixing_tape) {
            m->progress = fmin(1, (now - m->mix_t0) / 1000.0 / m->mix_ms);
            if (in[80] == TAPE_DONE || (in[80] == TAPE_NONE && now - m->mix_t0 > 1000000)) {
                act(a, 5, 0, 0, 0, 1);
                am_swap(m, in);
            }
            return;
        }
        if (!playing[m->in] && now - m->mix_t0 > 1000000) { m->state = A_PLAYING; return; }
        m->progress = fmin(1, (now - m->mix_t0) / 1000.0 / m->mix_ms);
        double x = m->xf_from + (side(m->in) - m->xf_from) * m->progress;
        if (fabs(x - m->xf_last) >= 0.02 || m->progress >= 1) {
            act(a, 1, 0, CONTROL(MIXER_WIRE, 1), x, m->progress >= 1);
            m->xf_last = x;
        }
        if (m->progress >= 1) {
            am_play(a, m->out, 0);
            am_swap(m, in);
        }
        return;
    }
    if (!playing[0] && !playing[1]) {
        int ran_out = m->started && in[m->out * 31 + 3] - in[m->out * 31 + 4] < 1000;
        /* stopped by hand: wait for a deck to play again */
        if (m->started && !ran_out) { m->state = A_PAUSED; return; }
        int k = !m->started ? (loaded[0] ? 0 : loaded[1] ? 1 : -1) : loaded[m->in] && !m->want_load[m->in] ? m->in : -1;
        if (k >= 0) {
            /* start, or go on from a track that ran out before it could be mixed */
            act(a, 1, 0, CONTROL(MIXER_WIRE, 1), side(k), 1);
            am_play(a, k, 1);
            if (m->started) { m->want_load[m->out] = 1; m->asked[m->out] = -1; }
            m->started = 1; m->out = k; m->in = 1 - k; m->state = A_PLAYING;
        } else if (in[63] == 0) {
            act(a, 3, 0, 0, 0, 1);
            m->on = 0; m->state = A_OFF;
        } else m->state = A_STARTING;
        return;
    }
    if (playing[0] != playing[1]) { m->out = playing[0] ? 0 : 1; m->in = 1 - m->out; }
    m->started = 1;
    m->state = A_PLAYING;
    double *o = in + m->out * 31, bpm = o[1] > 0 ? o[1] : 120;
    m->mix_ms = MIX_BEATS * 60000.0 / bpm;
    if (!loaded[m->in] || m->want_load[m->in] || playing[m->in]) return;
    double until = o[3] - o[4] - m->mix_ms;
    m->bars = until / (4 * 60000.0 / bpm);
    if (until > 0 && !m->mix_now) {
        if (until <= READY_MS) m->state = A_READY;
        return;
    }
    m->mix_now = 0;
    m->state = A_MIXING; m->mix_t0 = now; m->progress = 0;
    m->xf_from = m->xf_last = in[62];
    m->mixing_tape = m->tape && (m->tape_pick || m->pick == 100) &&
                     m->tape_serials[0] == o[0] && m->tape_serials[1] == in[m->in * 31];
    if (m->mixing_tape) act(a, 4, m->out, m->in, 0, 1);
    else am_play(a, m->in, 1);
}

JNIEXPORT jlong FN(automixCreate)(JNIEnv *env, jclass c) {
    LOCK;
    automix *m = calloc(1, sizeof(automix));
    jlong id = 0;
    if (m) { m->pick = -1; am_reset(m); id = add(m, T_AUTOMIX); }
    UNLOCK;
    return id;
}

JNIEXPORT void FN(automixDestroy)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    automix *m = find(h, T_AUTOMIX);
    if (m) drop(m);
    UNLOCK;
}

JNIEXPORT void FN(automixEnable)(JNIEnv *env, jclass c, jlong h, jboolean on) {
    LOCK;
    automix *m = find(h, T_AUTOMIX);
    if (m) { m->on = on; m->pick = -1; am_reset(m); }
    UNLOCK;
}

JNIEXPORT void FN(automixMixNow)(JNIEnv *env, jclass c, jlong h) {
    LOCK;
    automix *m = find(h, T_AUTOMIX);
    if (m && m->on) m->mix_now = 1;
    UNLOCK;
}

static jint actions_out(JNIEnv *env, jdoubleArray out, acts *a) {
    put_doubles(env, out, a->v, a->n);
    return a->n / 5;
}

/* Stops the run; a mix under way is finished at once so nothing is left half faded. */
JNIEXPORT jint FN(automixOff)(JNIEnv *env, jclass c, jlong h, jdoubleArray out) {
    double v[32 * 5];
    int len = out ? (*env)->GetArrayLength(env, out) : 0;
    acts a = { v, 0, len < 32 * 5 ? len : 32 * 5 };
    LOCK;
    automix *m = find(h, T_AUTOMIX);
    if (m) {
        if (m->state == A_MIXING && m->mixing_tape) act(&a, 5, 0, 0, 0, 1);
        else if (m->state == A_MIXING) {
            act(&a, 1, 0, CONTROL(MIXER_WIRE, 1), side(m->in), 1);
            am_play(&a, m->out, 0);
        }
        m->on = 0;
        am_reset(m);
    }
    UNLOCK;
    return actions_out(env, out, &a);
}

JNIEXPORT jint FN(automixStep)(JNIEnv *env, jclass c, jlong h, jdoubleArray input, jdoubleArray out) {
    double in[82] = {0}, v[32 * 5];
    int n = input ? (*env)->GetArrayLength(env, input) : 0, len = out ? (*env)->GetArrayLength(env, out) : 0;
    if (n > 0) (*env)->GetDoubleArrayRegion(env, input, 0, n < 82 ? n : 82, in);
    acts a = { v, 0, len < 32 * 5 ? len : 32 * 5 };
    LOCK;
    automix *m = find(h, T_AUTOMIX);
    if (m) am_step(m, in, &a);
    UNLOCK;
    return actions_out(env, out, &a);
}

static int how_text(automix *m, char *s, int n) {
    if (m->state != A_READY && m->state != A_MIXING) return 0;
    int tape = m->state == A_MIXING ? m->mixing_tape : m->tape && (m->tape_pick || m->pick == 100);
    return snprintf(s, n, tape ? "Recorded mix" : "Crossfade over %d beats", MIX_BEATS);
}

/* [state, out deck, in deck, bars to the mix, mix progress, options serial]; how: the technique */
JNIEXPORT void FN(automixStatus)(JNIEnv *env, jclass c, jlong h, jdoubleArray out, jbyteArray how) {
    double v[6] = {0};
    char text[48] = {0};
    LOCK;
    automix *m = find(h, T_AUTOMIX);
    if (m) {
        double s[6] = { m->state, m->out, m->in, m->bars, m->state == A_MIXING ? m->progress : 0, m->serial };
        memcpy(v, s, sizeof(s));
        how_text(m, text, sizeof(text));
    }
    UNLOCK;
    put_doubles(env, out, v, 6);
    int n = how ? (*env)->GetArrayLength(env, how) : 0;
    if (n > 0) (*env)->SetByteArrayRegion(env, how, 0, n < 48 ? n : 48, (jbyte *)text);
}

/* Per option: technique, score, start in bars, primary; 32 bytes of name; 128 bytes of lanes. */
JNIEXPORT jint FN(automixOptions)(JNIEnv *env, jclass c, jlong h, jdoubleArray out, jbyteArray how, jbyteArray lanes) {
    double v[8] = {0};
    char names[64] = {0};
    int n = 0;
    LOCK;
    automix *m = find(h, T_AUTOMIX);
    if (m && (m->state == A_READY || m->state == A_PLAYING)) {
        int tape_first = m->tape && (m->tape_pick || m->pick == 100);
        double bars = fmax(0, m->bars);
        v[0] = 0; v[1] = 1; v[2] = bars; v[3] = !tape_first;
        snprintf(names, 32, "Crossfade");
        n = 1;
        if (m->tape) {
            v[4] = 100; v[5] = 1; v[6] = bars; v[7] = tape_first;
            snprintf(names + 32, 32, "Recorded mix");
            n = 2;
        }
        if (n != m->options) { m->options = n; m->serial++; }
    }
    UNLOCK;
    put_doubles(env, out, v, n * 4);
    int len = how ? (*env)->GetArrayLength(env, how) : 0;
    if (len > 0) (*env)->SetByteArrayRegion(env, how, 0, len < n * 32 ? len : n * 32, (jbyte *)names);
    (void)lanes;
    return n;
}

JNIEXPORT void FN(automixPick)(JNIEnv *env, jclass c, jlong h, jint technique) {
    LOCK;
    automix *m = find(h, T_AUTOMIX);
    if (m) { m->pick = technique; m->serial++; }
    UNLOCK;
}

/* The solver mixes by time and bpm alone, so track maps are not used. */
JNIEXPORT void FN(automixSetMap)(JNIEnv *env, jclass c, jlong h, jint deck, jint serial, jdouble bpm, jdouble firstBeatMs,
                                 jint beatsPerBar, jint bars, jfloatArray drums, jfloatArray bass, jfloatArray other,
                                 jfloatArray vocals, jfloatArray energy, jbyteArray section, jbyteArray phrase,
                                 jbyteArray bleed) {}

JNIEXPORT void FN(automixClearMap)(JNIEnv *env, jclass c, jlong h, jint deck) {}

/* A recording offered for the pair with these load serials; null header takes it away. */
JNIEXPORT void FN(automixSetTape)(JNIEnv *env, jclass c, jlong h, jint outSerial, jint inSerial, jdoubleArray header,
                                  jboolean pick) {
    LOCK;
    automix *m = find(h, T_AUTOMIX);
    if (m) {
        m->tape = header != NULL;
        m->tape_serials[0] = outSerial; m->tape_serials[1] = inSerial;
        m->tape_pick = pick;
        m->serial++;
    }
    UNLOCK;
}
