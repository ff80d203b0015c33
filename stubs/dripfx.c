/*
 * Stand-in for the native particle library "dripFXjni" that com.pelmera.tools.ParticleManager
 * loads; the real library is not part of this project. It keeps a fixed array of point particles.
 * An effect file is plain text, one "name value" pair per line:
 *   key <name>  count <particles per start>  life <seconds>  spread <speed>
 *   gravity <units/s^2>  color <r> <g> <b> <a>
 * The game hands its running clock (seconds) to UpdateEffects, so particles age by the time
 * since the previous call.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_EFFECTS 16
#define MAX_EMITTERS 32
#define MAX_PARTICLES 1500

typedef struct { char key[64]; int count; float life, spread, gravity, color[4]; } Effect;
typedef struct { int effect, left; float pos[3], zone[6]; } Emitter;
typedef struct { float pos[3], vel[3], color[4], age, life, gravity; } Particle;

static Effect effects[MAX_EFFECTS];
static int effectCount = 0;
static Emitter emitters[MAX_EMITTERS];
static Particle particles[MAX_PARTICLES];
static int live = 0;
static float clock = -1;

static float randomIn(float min, float max) { return min + (max - min) * (float) rand() / RAND_MAX; }

static int findEffect(JNIEnv *env, jstring name) {
	const char *key = (*env)->GetStringUTFChars(env, name, NULL);
	int found = -1;
	for (int i = 0; i < effectCount && found < 0; i++)
		if (strcmp(effects[i].key, key) == 0) found = i;
	(*env)->ReleaseStringUTFChars(env, name, key);
	return found;
}

static void spawn(int effect, const float *pos, const float *zone) {
	if (live >= MAX_PARTICLES) return;
	Effect *e = &effects[effect];
	Particle *p = &particles[live++];
	for (int i = 0; i < 3; i++) {
		p->pos[i] = pos[i] + (zone ? randomIn(zone[2 * i], zone[2 * i + 1]) : 0);
		p->vel[i] = randomIn(-e->spread, e->spread);
	}
	memcpy(p->color, e->color, sizeof p->color);
	p->age = 0;
	p->life = e->life;
	p->gravity = e->gravity;
}

/* An emitter slot is free again once it has released all its particles. */
static int startEmitter(int effect, float x, float y, float z) {
	int id = 0;
	while (id < MAX_EMITTERS && emitters[id].left > 0) id++;
	if (effect < 0 || id == MAX_EMITTERS) return -1;
	Emitter *m = &emitters[id];
	memset(m, 0, sizeof *m);
	m->effect = effect;
	m->left = effects[effect].count;
	m->pos[0] = x; m->pos[1] = y; m->pos[2] = z;
	return id;
}

JNIEXPORT jint JNICALL Java_com_pelmera_tools_ParticleManager_GetLibraryVersion(JNIEnv *env, jclass c) {
	return 201405031;
}

JNIEXPORT jint JNICALL Java_com_pelmera_tools_ParticleManager_LoadEffectFile(JNIEnv *env, jobject o, jstring text, jstring fileName) {
	if (effectCount >= MAX_EFFECTS) return -1;
	Effect e = { "", 0, 1, 1, 0, { 1, 1, 1, 1 } };
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	char *copy = strdup(chars), *save = NULL;
	(*env)->ReleaseStringUTFChars(env, text, chars);
	for (char *line = strtok_r(copy, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
		sscanf(line, "key %63s", e.key);
		sscanf(line, "count %d", &e.count);
		sscanf(line, "life %f", &e.life);
		sscanf(line, "spread %f", &e.spread);
		sscanf(line, "gravity %f", &e.gravity);
		sscanf(line, "color %f %f %f %f", &e.color[0], &e.color[1], &e.color[2], &e.color[3]);
	}
	free(copy);
	if (e.key[0] == 0 || e.count <= 0 || e.life <= 0) return -1;
	effects[effectCount] = e;
	return effectCount++;
}

JNIEXPORT jint JNICALL Java_com_pelmera_tools_ParticleManager_CreateParticleFromPosition(JNIEnv *env, jobject o, jstring type,
		jfloat x, jfloat y, jfloat z, jfloat a, jfloat b, jfloat c, jfloat r, jfloat g, jfloat bl, jfloat al) {
	int effect = findEffect(env, type);
	if (effect < 0) return -1;
	float pos[3] = { x, y, z };
	spawn(effect, pos, NULL);
	return live;
}

JNIEXPORT jint JNICALL Java_com_pelmera_tools_ParticleManager_StartLoadedEffect(JNIEnv *env, jobject o, jstring key,
		jfloat x, jfloat y, jfloat z, jfloat a, jfloat b, jfloat c, jfloat d, jfloat e, jfloat f, jfloat g, jfloat h, jfloat i) {
	return startEmitter(findEffect(env, key), x, y, z);
}

JNIEXPORT jint JNICALL Java_com_pelmera_tools_ParticleManager_StartLoadedEffectMoving(JNIEnv *env, jobject o, jstring key,
		jfloat x, jfloat y, jfloat z, jfloat a, jfloat b, jfloat c, jfloat d, jfloat e, jfloat f, jfloat g, jfloat h, jfloat i,
		jfloat j, jfloat k, jfloat l) {
	return startEmitter(findEffect(env, key), x, y, z);
}

JNIEXPORT jint JNICALL Java_com_pelmera_tools_ParticleManager_SetEffectEmitZone(JNIEnv *env, jobject o, jint id,
		jfloat minX, jfloat maxX, jfloat minY, jfloat maxY, jfloat minZ, jfloat maxZ) {
	if (id < 0 || id >= MAX_EMITTERS) return -1;
	float zone[6] = { minX, maxX, minY, maxY, minZ, maxZ };
	memcpy(emitters[id].zone, zone, sizeof zone);
	return id;
}

/* Emitters release their particles in the updates after their start; particles move, fall and die. */
JNIEXPORT jint JNICALL Java_com_pelmera_tools_ParticleManager_UpdateEffects(JNIEnv *env, jobject o, jfloat now) {
	float dt = clock < 0 || now < clock ? 0 : now - clock;
	clock = now;
	for (int m = 0; m < MAX_EMITTERS; m++)
		for (int n = 0; emitters[m].left > 0 && n < 1 + effects[emitters[m].effect].count / 8; n++, emitters[m].left--)
			spawn(emitters[m].effect, emitters[m].pos, emitters[m].zone);
	int kept = 0;
	for (int p = 0; p < live; p++) {
		Particle *q = &particles[p];
		q->age += dt;
		if (q->age >= q->life) continue;
		for (int i = 0; i < 3; i++) q->pos[i] += q->vel[i] * dt;
		q->vel[1] += q->gravity * dt;
		particles[kept++] = *q;
	}
	live = kept;
	return live;
}

JNIEXPORT jint JNICALL Java_com_pelmera_tools_ParticleManager_GetRenderableParticlesAsNonSizedPointSprites(JNIEnv *env, jobject o, jobject vbo) {
	float *out = (*env)->GetDirectBufferAddress(env, vbo);
	jlong capacity = (*env)->GetDirectBufferCapacity(env, vbo) / 7;
	int n = 0;
	for (; n < live && n < capacity; n++) {
		memcpy(out + n * 7, particles[n].pos, 3 * sizeof(float));
		memcpy(out + n * 7 + 3, particles[n].color, 4 * sizeof(float));
		out[n * 7 + 6] *= 1 - particles[n].age / particles[n].life;
	}
	return n;
}
