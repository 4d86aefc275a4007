/*
 * Stand-in for the native game engine "cproj" (libcproj.so) that jp.galletro.ps.android.control.JniFunction loads.
 * The real engine (renderer, sound, reel logic) can't be had; this one keeps the machine's state and plays a plain slot.
 * Rule:
 * - Setters keep their value; GetGPCustomData(51+i) reads back kept value i (order of enum K below: games, BIG, REG,
 *   ART, medals bet, medals paid, bonus, bonus games left, then setting, sound, cut type, reel, autoplay, ...).
 * - GetNowLoading is 1 until InitApp, 0 after (1 again after TermApp). EnterSleep/ExitSleep set/clear GetIsSleep;
 *   InitApp (a new surface) starts the engine awake.
 *   GetToJavaReturnCode pops the event queue (0 when empty). GetAndroidErrorIdx is always 0.
 * - A tap (TouchEvent 0 then 1; 3 or 5 cancel it) while loaded, awake, not paused (SetGameMainPause) and idle starts a
 *   game: queue 67, bet 3 (GetUserUchidashi), isGPPlaying 1. Once Java has popped the 67 (and pushed the
 *   probabilities), the next NativeProcess queues 69 (isGPReelMove 1) and the one after stops: queue 71 with the payout
 *   (GetUserPayBall), isGPReelMove/isGPPlaying 0, GetUserNewerSaveEntryFlg 1 (cleared when read).
 *   Nothing moves while asleep or paused.
 * - Draw: x = x*1103515245+12345 on the seed of generator 0 (SetGPRandSeed(0, seed)), u = x/2^32.
 *   Outside a bonus: a raised morning flag 1/2/3 (SetGPMorning(1..3)) starts BIG/REG/ART; else u < p1 starts BIG,
 *   u < p1+p2 REG, u < p1+p2+p3 ART (pk = SetGPProbability(k, pk), chance per game); else pays 8 when x>>29 == 0.
 *   A bonus start queues 72+(x>>30)%3 (BIG) / 75 (REG) / 76 (ART) after the 71, then 97 if it came from a morning flag
 *   (flags 1-3 cleared), 98 if a flag 4-14 was up (SetGPMorning2(n) raises 3+n), 99 if a flag 15-31 was up
 *   (SetGPMorning3(n) raises 14+n); those flags are cleared. isGPBonusState 1/2/3 and isGPBonusWinning 1 during it.
 *   Each of the next 3 games pays 15; after the 3rd the end event (77/78/79) follows its 71 and the bonus is over.
 * - storeSaveData/restoreSaveData copy the game state (first 8 kept values and the item flags) as raw bytes
 *   (SAVE_SIZE bytes; a shorter restore leaves the rest 0, so an empty one is a fresh machine).
 * - SaveSdLogD/E/I/W append "<level> msg dir" lines to the file named by SdLogInitialize, else to stderr.
 * One mutex guards everything (GL, UI and controller threads call in).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define J(r, n) JNIEXPORT r JNICALL Java_jp_galletro_ps_android_control_JniFunction_##n
#define L pthread_mutex_lock(&mu)
#define U pthread_mutex_unlock(&mu)
#define SETI(n, k) J(void, n)(JNIEnv *e, jclass c, jint x) { L; v[k] = x; U; }
#define GETI(n, expr) J(jint, n)(JNIEnv *e, jclass c) { L; int r = (expr); U; return r; }
#define NOP(n) J(void, n)(JNIEnv *e, jclass c) {}

enum K { GAMES, BB, RB, AT, IN, OUT, BONUS, LEFT, SETTING, SOUND, CUTTYPE, REEL, AUTO, BCUT, REACH, AWAKE, TRIPLE,
	EMPEROR, PACK, PAUSE, BALL, NOWROT, NEWSEAT, SPDEV, SETCODE, ZOOM, CANHIT, WIDTH, HEIGHT, KMAX };
#define NFLAG 32
#define SAVE_SIZE ((int)(sizeof(int) * 8 + NFLAG))

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static int v[KMAX];
static unsigned char flag[NFLAG];
static unsigned seed[16];
static double prob[16];
static int q[64], qh, qn;
static int loaded, sleeping, down, phase, bet, pay, newer;
static FILE *lf;

static void push(int ev) { if (qn < 64) q[(qh + qn++) % 64] = ev; }

static int take(int from, int to) {
	int hit = 0;
	for (int i = from; i <= to; i++) { hit |= flag[i]; flag[i] = 0; }
	return hit;
}

/* the reel stop of the current game (called with the lock held) */
static void stop(void) {
	unsigned x = seed[0] = seed[0] * 1103515245u + 12345u;
	double u = x / 4294967296.0;
	int kind = 0, morning = 0;
	v[GAMES]++; v[IN] += bet; pay = 0;
	if (v[BONUS]) {
		pay = 15;
	} else {
		for (int k = 1; k <= 3 && !kind; k++) if (flag[k]) kind = k, morning = 1;
		if (!kind) kind = u < prob[1] ? 1 : u < prob[1] + prob[2] ? 2 : u < prob[1] + prob[2] + prob[3] ? 3 : 0;
		if (!kind && x >> 29 == 0) pay = 8;
	}
	v[OUT] += pay;
	push(71);
	if (kind) {
		v[BONUS] = kind; v[LEFT] = 3; v[BB + kind - 1]++;
		push(kind == 1 ? 72 + (x >> 30) % 3 : 73 + kind);
		if (morning) { take(1, 3); push(97); }
		if (take(4, 14)) push(98);
		if (take(15, NFLAG - 1)) push(99);
	} else if (v[BONUS] && --v[LEFT] == 0) {
		push(76 + v[BONUS]);
		v[BONUS] = 0;
	}
	phase = 0; newer = 1;
}

J(jint, InitApp)(JNIEnv *e, jclass c, jint mode) { L; loaded = 1; sleeping = 0; U; return 0; }
J(void, TermApp)(JNIEnv *e, jclass c) { L; loaded = 0; U; }
J(void, EnterSleep)(JNIEnv *e, jclass c) { L; sleeping = 1; U; }
J(void, ExitSleep)(JNIEnv *e, jclass c) { L; sleeping = 0; U; }

J(void, TouchEvent)(JNIEnv *e, jclass c, jint type, jint x, jint y) {
	L;
	if (type == 0) down = 1;
	else if (type == 1 && down) {
		down = 0;
		if (loaded && !sleeping && !v[PAUSE] && !phase) { phase = 1; bet = 3; push(67); }
	} else if (type == 3 || type == 5) down = 0;
	U;
}

J(jint, NativeProcess)(JNIEnv *e, jclass c) {
	L;
	if (loaded && !sleeping && !v[PAUSE]) {
		if (phase == 3) stop();
		else if (phase == 2) { phase = 3; push(69); }
	}
	int r = phase;
	U;
	return r;
}

J(jint, GetToJavaReturnCode)(JNIEnv *e, jclass c) {
	L;
	int r = 0;
	if (qn) { r = q[qh]; qh = (qh + 1) % 64; qn--; }
	if (r == 67 && phase == 1) phase = 2;
	U;
	return r;
}

J(jint, GetUserNewerSaveEntryFlg)(JNIEnv *e, jclass c) { L; int r = newer; newer = 0; U; return r; }
GETI(GetNowLoading, !loaded)
GETI(GetIsSleep, sleeping)
GETI(GetUserUchidashi, bet)
GETI(GetUserPayBall, pay)
GETI(isGPBonusState, v[BONUS])
GETI(isGPBonusWinning, v[BONUS] != 0)
GETI(isGPPlaying, phase != 0)
GETI(isGPReelMove, phase == 3)
GETI(GetAndroidErrorIdx, 0)
J(jint, GetGPCustomData)(JNIEnv *e, jclass c, jint i) { L; int r = i >= 51 && i < 51 + KMAX ? v[i - 51] : 0; U; return r; }
J(jint, isGPBonusItemFlag)(JNIEnv *e, jclass c, jint i) { L; int r = i >= 0 && i < NFLAG ? flag[i] : 0; U; return r; }

static void up(int i) { if (i >= 0 && i < NFLAG) flag[i] = 1; }
J(void, SetGPMorning)(JNIEnv *e, jclass c, jint t) { L; if (t >= 1 && t <= 3) up(t); U; }
J(void, SetGPMorning2)(JNIEnv *e, jclass c, jint n) { L; if (n >= 1 && n <= 11) up(3 + n); U; }
J(void, SetGPMorning3)(JNIEnv *e, jclass c, jint n) { L; if (n >= 1) up(14 + n); U; }
J(void, SetGPRandSeed)(JNIEnv *e, jclass c, jint i, jint s) { L; seed[i & 15] = (unsigned)s; U; }
J(void, SetGPProbability)(JNIEnv *e, jclass c, jint i, jdouble p) { L; prob[i & 15] = p; U; }
J(void, SetResize)(JNIEnv *e, jclass c, jint w, jint h) { L; v[WIDTH] = w; v[HEIGHT] = h; U; }
J(void, SetHandlePowerGRP)(JNIEnv *e, jclass c, jfloat p) {}
J(void, SetCanHitBallGRP)(JNIEnv *e, jclass c, jboolean b) { L; v[CANHIT] = b; U; }
J(void, SetGPIsZoomOn)(JNIEnv *e, jclass c, jboolean b) { L; v[ZOOM] = b; U; }
SETI(SetGPChangeSetting, SETTING)
SETI(SetGPChangeSound, SOUND)
SETI(SetGPChangeBonusCutType, CUTTYPE)
SETI(SetGPChangeReel, REEL)
SETI(SetGPAutoPlay, AUTO)
SETI(SetGPBonusCut, BCUT)
SETI(SetGPReachCut, REACH)
SETI(SetGPAwakening, AWAKE)
SETI(SetGPTripleThree, TRIPLE)
SETI(SetGPEmperor, EMPEROR)
SETI(SetGPSoundPackFlg, PACK)
SETI(SetGameMainPause, PAUSE)
SETI(SetUserTotalBall, BALL)
SETI(SetControllerUserTotalNowRot, NOWROT)
SETI(SetIsNewSeat, NEWSEAT)
SETI(SetSpDevice, SPDEV)
SETI(SetFromJavaSettingCode, SETCODE)
NOP(onGPEndApplication)
NOP(PushMenuButton)
NOP(PushBackButton)
NOP(InitAtom)
J(void, SetSdcardPath)(JNIEnv *e, jclass c, jstring s) {}
J(void, SetCurrentPath)(JNIEnv *e, jclass c, jstring s) {}
J(void, SetCpkFilePath)(JNIEnv *e, jclass c, jstring a, jstring b) {}
J(void, SetMediaData)(JNIEnv *e, jclass c, jint t, jbyteArray d, jint pos) {}

J(void, storeSaveData)(JNIEnv *e, jclass c, jbyteArray a, jint type) {
	unsigned char b[SAVE_SIZE];
	L; memcpy(b, v, sizeof(int) * 8); memcpy(b + sizeof(int) * 8, flag, NFLAG); U;
	jsize n = (*e)->GetArrayLength(e, a);
	(*e)->SetByteArrayRegion(e, a, 0, n < SAVE_SIZE ? n : SAVE_SIZE, (jbyte *)b);
}

J(void, restoreSaveData)(JNIEnv *e, jclass c, jbyteArray a, jint type) {
	unsigned char b[SAVE_SIZE] = {0};
	jsize n = a ? (*e)->GetArrayLength(e, a) : 0;
	if (n) (*e)->GetByteArrayRegion(e, a, 0, n < SAVE_SIZE ? n : SAVE_SIZE, (jbyte *)b);
	L; memcpy(v, b, sizeof(int) * 8); memcpy(flag, b + sizeof(int) * 8, NFLAG); U;
}

static void logline(JNIEnv *e, char lv, jstring m, jstring d) {
	const char *ms = m ? (*e)->GetStringUTFChars(e, m, 0) : 0, *ds = d ? (*e)->GetStringUTFChars(e, d, 0) : 0;
	L;
	fprintf(lf ? lf : stderr, "%c %s %s\n", lv, ms ? ms : "", ds ? ds : "");
	fflush(lf ? lf : stderr);
	U;
	if (ms) (*e)->ReleaseStringUTFChars(e, m, ms);
	if (ds) (*e)->ReleaseStringUTFChars(e, d, ds);
}

J(void, SdLogInitialize)(JNIEnv *e, jclass c, jstring name) {
	const char *s = (*e)->GetStringUTFChars(e, name, 0);
	L; if (lf) fclose(lf); lf = fopen(s, "a"); U;
	(*e)->ReleaseStringUTFChars(e, name, s);
}
J(void, SdLogTerminate)(JNIEnv *e, jclass c) { L; if (lf) fclose(lf); lf = 0; U; }
J(void, SaveSdLogD)(JNIEnv *e, jclass c, jstring m, jstring d) { logline(e, 'D', m, d); }
J(void, SaveSdLogE)(JNIEnv *e, jclass c, jstring m, jstring d) { logline(e, 'E', m, d); }
J(void, SaveSdLogI)(JNIEnv *e, jclass c, jstring m, jstring d) { logline(e, 'I', m, d); }
J(void, SaveSdLogW)(JNIEnv *e, jclass c, jstring m, jstring d) { logline(e, 'W', m, d); }
