/* libreversifree-engine: Reversi rules, game history and CPU search behind ReversiGridView's eng_* methods. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>

#define BLACK		0
#define WHITE		1
#define EMPTY		2
#define EDGE		3		/* the border ring of the 10x10 mailbox */
#define MAX_HISTORY	128		/* a game has at most 60 moves */
#define MAX_DEPTH	5
#define INF			1000000
#define WIN			10000	/* a won or lost game outranks any positional score */

#define EGameContinues	0
#define EGameHomeWin	2
#define EGameOppWin		3
#define EGameDraw		6

typedef struct {
	unsigned char b[100];	/* square = row * 10 + col, rows and columns 1..8 */
	int side;				/* player to move */
} Pos;

static const int kDirs[8] = {1, 11, 10, 9, -1, -11, -10, -9};

/* positional weights, row by row */
static const int kWeights[64] = {
	100, -20,  10,   5,   5,  10, -20, 100,
	-20, -50,  -2,  -2,  -2,  -2, -50, -20,
	 10,  -2,   1,   1,   1,   1,  -2,  10,
	  5,  -2,   1,   0,   0,   1,  -2,   5,
	  5,  -2,   1,   0,   0,   1,  -2,   5,
	 10,  -2,   1,   1,   1,   1,  -2,  10,
	-20, -50,  -2,  -2,  -2,  -2, -50, -20,
	100, -20,  10,   5,   5,  10, -20, 100
};

/* The live game, read by the UI thread: guarded by gLock. */
static pthread_mutex_t	gLock = PTHREAD_MUTEX_INITIALIZER;
static Pos				gPos;
static int				gHist[MAX_HISTORY][2];
static int				gHistCount;
static int				gMoves[64];
static int				gMoveCount;
static int				gMovePlayer;
static int				gBest[2] = {-1, BLACK};
static uint32_t			gRng;

/* The search works on its own copy of the position: guarded by sLock. */
static pthread_mutex_t	sLock = PTHREAD_MUTEX_INITIALIZER;
static struct {
	Pos			root;
	int			moves[64];
	int			count, next, depth;
	int			best, bestScore, ties;
	uint32_t	rng;
} gSearch;

static uint32_t rng_next(uint32_t *s)
{
	*s = *s * 1664525u + 1013904223u;
	return *s >> 8;
}

static int on_board(int sq)
{
	return sq >= 11 && sq <= 88 && sq % 10 >= 1 && sq % 10 <= 8;
}

/* Counts the discs a disc on sq captures for the side to move; with apply, places it and flips them. */
static int capture(Pos *p, int sq, int apply)
{
	int me = p->side, opp = 1 - me, total = 0, d, s, n;

	if (p->b[sq] != EMPTY)
		return 0;
	for (d = 0; d < 8; d++) {
		for (n = 0, s = sq + kDirs[d]; p->b[s] == opp; s += kDirs[d])
			n++;
		if (n == 0 || p->b[s] != me)
			continue;
		total += n;
		if (apply)
			for (s = sq + kDirs[d]; p->b[s] == opp; s += kDirs[d])
				p->b[s] = (unsigned char) me;
	}
	if (apply && total)
		p->b[sq] = (unsigned char) me;
	return total;
}

/* Lists the legal squares of the side to move, in board order. */
static int gen_moves(Pos *p, int *list)
{
	int r, c, n = 0;

	for (r = 10; r <= 80; r += 10)
		for (c = 1; c <= 8; c++)
			if (capture(p, r + c, 0))
				list[n++] = r + c;
	return n;
}

static int opp_moves(Pos *p)
{
	int list[64], n;

	p->side ^= 1;
	n = gen_moves(p, list);
	p->side ^= 1;
	return n;
}

static void new_game(Pos *p)
{
	int r, c;

	memset(p->b, EDGE, sizeof p->b);
	for (r = 10; r <= 80; r += 10)
		for (c = 1; c <= 8; c++)
			p->b[r + c] = EMPTY;
	p->b[44] = p->b[55] = WHITE;
	p->b[45] = p->b[54] = BLACK;
	p->side = BLACK;
}

/* Plays a legal move; the turn passes unless only the mover can go on. */
static void play(Pos *p, int sq)
{
	int list[64];

	capture(p, sq, 1);
	p->side ^= 1;
	if (gen_moves(p, list) == 0 && opp_moves(p) > 0)
		p->side ^= 1;
}

/* Disc count of the side to move less the other's. */
static int disc_diff(const Pos *p)
{
	int sq, d = 0;

	for (sq = 11; sq <= 88; sq++)
		if (p->b[sq] == p->side)
			d++;
		else if (p->b[sq] == 1 - p->side)
			d--;
	return d;
}

/* Weights plus mobility, for the side to move. */
static int evaluate(Pos *p)
{
	int list[64], r, c, score = 0;

	for (r = 1; r <= 8; r++)
		for (c = 1; c <= 8; c++) {
			int piece = p->b[r * 10 + c];
			if (piece == p->side)
				score += kWeights[(r - 1) * 8 + c - 1];
			else if (piece == 1 - p->side)
				score -= kWeights[(r - 1) * 8 + c - 1];
		}
	return score + 8 * (gen_moves(p, list) - opp_moves(p));
}

/* Negamax with alpha-beta; a pass costs no depth, two passes in a row end the game. */
static int negamax(Pos *p, int depth, int alpha, int beta, int passed)
{
	int list[64], n, i, score, best = -INF;
	Pos child;

	if (depth == 0)
		return evaluate(p);
	n = gen_moves(p, list);
	if (n == 0) {
		int d;
		if (!passed) {
			child = *p;
			child.side ^= 1;
			return -negamax(&child, depth, -beta, -alpha, 1);
		}
		d = disc_diff(p);
		return d > 0 ? WIN + d : d < 0 ? d - WIN : 0;
	}
	for (i = 0; i < n && alpha < beta; i++) {
		child = *p;
		capture(&child, list[i], 1);
		child.side ^= 1;
		score = -negamax(&child, depth - 1, -beta, -alpha, 0);
		if (score > best)
			best = score;
		if (best > alpha)
			alpha = best;
	}
	return best;
}

static void publish_best(void)
{
	pthread_mutex_lock(&gLock);
	gBest[0] = gSearch.best;
	gBest[1] = gSearch.root.side;
	pthread_mutex_unlock(&gLock);
}

static jintArray new_pair(JNIEnv *env, int a, int b)
{
	jint data[2];
	jintArray arr = (*env)->NewIntArray(env, 2);

	data[0] = a;
	data[1] = b;
	if (arr != NULL)
		(*env)->SetIntArrayRegion(env, arr, 0, 2, data);
	return arr;
}

JNIEXPORT jboolean JNICALL Java_uk_co_zalnovik_rrfree_ReversiGridView_eng_1initNewGame(JNIEnv *env, jobject self, jint seed)
{
	pthread_mutex_lock(&gLock);
	new_game(&gPos);
	gHistCount = 0;
	gMoveCount = 0;
	gBest[0] = -1;
	gBest[1] = BLACK;
	gRng = (uint32_t) seed;
	pthread_mutex_unlock(&gLock);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_uk_co_zalnovik_rrfree_ReversiGridView_eng_1testGameState(JNIEnv *env, jobject self)
{
	int list[64], state = EGameContinues, d;

	pthread_mutex_lock(&gLock);
	if (gen_moves(&gPos, list) == 0 && opp_moves(&gPos) == 0) {
		d = disc_diff(&gPos);
		if (gPos.side == WHITE)
			d = -d;
		state = d > 0 ? EGameHomeWin : d < 0 ? EGameOppWin : EGameDraw;
	}
	pthread_mutex_unlock(&gLock);
	return state;
}

JNIEXPORT jint JNICALL Java_uk_co_zalnovik_rrfree_ReversiGridView_eng_1generateLegalMoves(JNIEnv *env, jobject self)
{
	int n;

	pthread_mutex_lock(&gLock);
	n = gMoveCount = gen_moves(&gPos, gMoves);
	gMovePlayer = gPos.side;
	pthread_mutex_unlock(&gLock);
	return n;
}

/* The i-th legal move from eng_generateLegalMoves, or with -1 the last search's choice. */
JNIEXPORT jintArray JNICALL Java_uk_co_zalnovik_rrfree_ReversiGridView_eng_1getMoveData(JNIEnv *env, jobject self, jint i)
{
	int sq = -1, player = -1;

	pthread_mutex_lock(&gLock);
	if (i == -1) {
		sq = gBest[0];
		player = gBest[1];
	} else if (i >= 0 && i < gMoveCount) {
		sq = gMoves[i];
		player = gMovePlayer;
	}
	pthread_mutex_unlock(&gLock);
	return new_pair(env, sq, player);
}

JNIEXPORT jint JNICALL Java_uk_co_zalnovik_rrfree_ReversiGridView_eng_1getPieceOnBoard(JNIEnv *env, jobject self, jint sq)
{
	int piece = EMPTY;

	pthread_mutex_lock(&gLock);
	if (on_board(sq))
		piece = gPos.b[sq];
	pthread_mutex_unlock(&gLock);
	return piece;
}

/* Plays {square, player} if it is a legal move of the player to move; anything else is refused. */
JNIEXPORT jboolean JNICALL Java_uk_co_zalnovik_rrfree_ReversiGridView_eng_1playUserMove(JNIEnv *env, jobject self, jintArray move)
{
	jint data[2];
	jboolean played = JNI_FALSE;

	if (move == NULL || (*env)->GetArrayLength(env, move) < 2)
		return JNI_FALSE;
	(*env)->GetIntArrayRegion(env, move, 0, 2, data);

	pthread_mutex_lock(&gLock);
	if (data[1] == gPos.side && on_board(data[0]) && capture(&gPos, data[0], 0) > 0) {
		gHist[gHistCount][0] = data[0];
		gHist[gHistCount][1] = data[1];
		gHistCount++;
		play(&gPos, data[0]);
		played = JNI_TRUE;
	}
	pthread_mutex_unlock(&gLock);
	return played;
}

JNIEXPORT jintArray JNICALL Java_uk_co_zalnovik_rrfree_ReversiGridView_eng_1getScore(JNIEnv *env, jobject self)
{
	int sq, n[3] = {0, 0, 0};

	pthread_mutex_lock(&gLock);
	for (sq = 11; sq <= 88; sq++)
		if (gPos.b[sq] < EDGE)
			n[gPos.b[sq]]++;
	pthread_mutex_unlock(&gLock);
	return new_pair(env, n[BLACK], n[WHITE]);
}

/* Steps back one move by replaying the history before it. */
JNIEXPORT void JNICALL Java_uk_co_zalnovik_rrfree_ReversiGridView_eng_1rewindSingleMove(JNIEnv *env, jobject self)
{
	int i;

	pthread_mutex_lock(&gLock);
	if (gHistCount > 0) {
		gHistCount--;
		new_game(&gPos);
		for (i = 0; i < gHistCount; i++)
			play(&gPos, gHist[i][0]);
		gPos.side = gHist[gHistCount][1];
	}
	pthread_mutex_unlock(&gLock);
}

/* Copies the live position and lists its root moves; each Continue then searches one of them. */
JNIEXPORT jboolean JNICALL Java_uk_co_zalnovik_rrfree_ReversiGridView_eng_1generateAIMove_1Start(JNIEnv *env, jobject self, jint strength, jint style)
{
	int depth = 1 + strength / 10;

	pthread_mutex_lock(&sLock);
	pthread_mutex_lock(&gLock);
	gSearch.root = gPos;
	gSearch.rng = rng_next(&gRng) + (uint32_t) style * 2654435761u;
	pthread_mutex_unlock(&gLock);

	gSearch.count = gen_moves(&gSearch.root, gSearch.moves);
	gSearch.next = 0;
	gSearch.depth = depth < 1 ? 1 : depth > MAX_DEPTH ? MAX_DEPTH : depth;
	gSearch.best = -1;
	gSearch.bestScore = -INF;
	gSearch.ties = 0;
	if (gSearch.count == 0)
		publish_best();
	pthread_mutex_unlock(&sLock);
	return JNI_TRUE;
}

/* Searches the next root move; true once all are done and the move is chosen. Seed and style
 * only pick among equally good moves. */
JNIEXPORT jboolean JNICALL Java_uk_co_zalnovik_rrfree_ReversiGridView_eng_1generateAIMove_1Continue(JNIEnv *env, jobject self)
{
	jboolean done;

	pthread_mutex_lock(&sLock);
	if (gSearch.next < gSearch.count) {
		int sq = gSearch.moves[gSearch.next], score;
		/* just below the best so far: worse moves fail low, equal ones score exactly */
		int alpha = gSearch.next == 0 ? -INF : gSearch.bestScore - 1;
		Pos child = gSearch.root;

		capture(&child, sq, 1);
		child.side ^= 1;
		score = -negamax(&child, gSearch.depth - 1, -INF, -alpha, 0);
		if (score > gSearch.bestScore) {
			gSearch.best = sq;
			gSearch.bestScore = score;
			gSearch.ties = 1;
		} else if (score == gSearch.bestScore && rng_next(&gSearch.rng) % (uint32_t) ++gSearch.ties == 0) {
			gSearch.best = sq;
		}
		if (++gSearch.next == gSearch.count)
			publish_best();
	}
	done = gSearch.next >= gSearch.count ? JNI_TRUE : JNI_FALSE;
	pthread_mutex_unlock(&sLock);
	return done;
}

JNIEXPORT jint JNICALL Java_uk_co_zalnovik_rrfree_ReversiGridView_eng_1getCurrentMoveInHistory(JNIEnv *env, jobject self)
{
	int n;

	pthread_mutex_lock(&gLock);
	n = gHistCount;
	pthread_mutex_unlock(&gLock);
	return n;
}

JNIEXPORT jintArray JNICALL Java_uk_co_zalnovik_rrfree_ReversiGridView_eng_1getMoveFromHistory(JNIEnv *env, jobject self, jint i)
{
	int sq = -1, player = -1;

	pthread_mutex_lock(&gLock);
	if (i >= 0 && i < gHistCount) {
		sq = gHist[i][0];
		player = gHist[i][1];
	}
	pthread_mutex_unlock(&gLock);
	return new_pair(env, sq, player);
}

JNIEXPORT jint JNICALL Java_uk_co_zalnovik_rrfree_ReversiGridView_eng_1getCurrentPlayer(JNIEnv *env, jobject self)
{
	int side;

	pthread_mutex_lock(&gLock);
	side = gPos.side;
	pthread_mutex_unlock(&gLock);
	return side;
}
