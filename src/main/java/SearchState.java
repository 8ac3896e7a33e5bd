/*
 * Chooses a tile action for one seat from a hand kept as four longs, one per suit, where each
 * 4-bit column holds a tile count in unary (two 0x3, three 0x7, four 0xF). findMeld loads the
 * shared static scratch fields, explore takes either the searchPairs path or the searchPlay path,
 * and both score candidate hands with evaluate, which returns how many tiles are left once sets
 * are removed. Discard candidates come back as a 64-bit mask indexed by suit*16+column. The search
 * state is static, so one search runs at a time. setPhase and step separately drive this seat's
 * sprite animation.
 */
import javax.bluetooth.ServiceRecord;

public final class SearchState {
    public ServiceRecord record = null;
    public long[] hand;      // one packed tile mask per suit
    /**
     * Claimed sets as packed move codes; findMeld appends from index 1 upward, and searchPlay only
     * upgrades entries at index 1 or above.
     */
    public int[] moves;
    public byte moveCount = 0;
    public boolean ready;
    /**
     * Set to 10 when the hand turns ready; findMeld clears it at the start of each search.
     */
    public byte timer;
    public byte seat;
    public byte seatId;
    private BattleView view;
    public int score;
    public int baseX;
    public int baseY;
    public int col;
    public int gridRow;
    private static int card;
    private static int row;
    private static int column;
    private static int flags;
    private static long[] board;
    /**
     * Discard candidates, one bit per tile id suit*16+column; evaluate overwrites it, so each path
     * sets it after its last evaluate call.
     */
    private static long result;     // search output mask
    /**
     * Code of the move chosen this search: high bits 0x100, 0x200, 0x300 or 0xB00 as set below,
     * low byte the suit nibble over a column; 0 means none.
     */
    public static int lastMove;
    private static boolean recorded;    // a move was recorded into moves[]
    /**
     * Index s holds suit s's best leftover mask with no pair removed, s+4 the one with a pair
     * removed; scores holds the matching leftover counts, 99 meaning not reached.
     */
    private static long[] bestBoards = new long[8];
    private static byte[] scores = new byte[8];
    public byte pickedCard;
    public byte selected;
    public byte frameIndex;
    private int tick;
    private int frameStep;
    private int loop;
    public SpriteSheet animator;
    public int drawCount;

    public SearchState(BattleView view, byte seatId) {
        this.view = view;
        this.seat = seatId;
        this.hand = new long[4];
        this.moves = new int[5];
        this.ready = false;
        this.timer = 0;
        this.moveCount = 0;
        this.selected = -1;
        this.pickedCard = 0;
        this.animator = new SpriteSheet();
    }

    /**
     * Mode bit 0 scores tile n without adding it to the hand (searchPairs); otherwise n is added
     * as a drawn tile. n packs the suit in its high nibble and the column in its low one. Returns
     * the discarded tile id, or -1 when the search leaves result empty.
     */
    public static byte findMeld(SearchState state, byte n, int mode) {
        int v;
        int seat;
        state.timer = 0;
        // board aliases hand, so every change the search makes, including the discard below, lands
        // in the hand.
        SearchState.board = state.hand;
        SearchState.lastMove = 0;
        SearchState.recorded = false;
        SearchState.card = n;
        SearchState.flags = mode;
        SearchState.row = SearchState.card >> 4;
        SearchState.column = SearchState.card & 0xF;
        SearchState.explore(state);
        // A move chosen in searchPairs is appended here; searchPlay's upgrade sets recorded
        // because it rewrote an existing entry instead.
        if (SearchState.lastMove > 0 && !SearchState.recorded) {
            ++state.moveCount;
            state.moves[state.moveCount] = SearchState.lastMove;
        }
        if (SearchState.result == 0L) {
            return -1;
        }
        v = Board.pickTile(SearchState.result, 1, 55);
        seat = v >> 4;
        SearchState.board[seat] = Board.removeCard(SearchState.board[seat], v);
        // Bit 2 of mode requests the readiness check, which runs only while ready is still
        // false.
        if (!state.ready && (SearchState.flags & 2) == 2) {
            state.ready = Board.isReady(state.hand, state.moveCount == 0);
            if (state.ready) {
                state.timer = 10;
                state.view.showMessage("\u542c!!!!", state.seat, true);
            }
        }
        return (byte) v;
    }

    private static void explore(SearchState state) {
        SearchState.result = 0L;
        if ((SearchState.flags & 1) == 1) {
            if (state.ready) {
                return;
            }
            // With no sets taken yet, the tile is refused once Board.terminalCount reaches 9 or
            // Board.pairCount reaches 5.
            if (state.moveCount == 0) {
                if (Board.terminalCount(SearchState.board) >= 9) {
                    return;
                }
                if (Board.pairCount(SearchState.board) >= 5) {
                    return;
                }
            }
            SearchState.searchPairs(state);
        } else {
            // The drawn tile joins the hand before any scoring.
            SearchState.board[SearchState.row] = Board.addCard(SearchState.board[SearchState.row], SearchState.card);
            if (state.moveCount == 0) {
                if (Board.terminalCount(SearchState.board) >= 9) {
                    // Once ready, only the tile just added may be discarded.
                    if (state.ready) {
                        SearchState.result = 1L << SearchState.card;
                    } else {
                        SearchState.markAll();
                    }
                    return;
                }
                if (Board.pairCount(SearchState.board) >= 5) {
                    if (state.ready) {
                        SearchState.result = 1L << SearchState.card;
                    } else {
                        SearchState.markRuns();
                    }
                    return;
                }
            }
            SearchState.searchPlay(state);
        }
    }

    /**
     * Weighs keeping the hand against using tile n with three matching tiles, two, or a run
     * through its column (suits 0..2 only, and only when mode has both bits of 0x30). Keeping
     * costs evaluate()+1, plus one if Board.extraCost is positive; three costs evaluate()+1, two
     * or a run cost evaluate(). Each later option must be strictly cheaper, so ties keep the
     * earlier choice and the last option to improve wins.
     */
    private static void searchPairs(SearchState state) {
        int bestCost;
        int cost;
        long pair = 3L << (SearchState.column << 2);
        int hasPair = (SearchState.board[SearchState.row] & pair) == pair ? 1 : 0;
        long trip = 7L << (SearchState.column << 2);
        int hasTrip = (SearchState.board[SearchState.row] & trip) == trip ? 1 : 0;
        int runStarts = 0;
        if (SearchState.row < 3 && (SearchState.flags & 0x30) == 48) {
            runStarts = Board.chowOptions(SearchState.board[SearchState.row], SearchState.column);
        }
        bestCost = SearchState.evaluate() + 1;
        if (Board.extraCost(SearchState.board) > 0) {
            ++bestCost;
        }
        long saved = SearchState.board[SearchState.row];
        if (hasTrip != 0) {
            SearchState.board[SearchState.row] = Board.removeMask(SearchState.board[SearchState.row], trip);
            cost = SearchState.evaluate() + 1;
            if (bestCost > cost) {
                bestCost = cost;
            } else {
                hasTrip = 0;
            }
        }
        SearchState.board[SearchState.row] = saved;
        if (hasPair != 0) {
            SearchState.board[SearchState.row] = Board.removeMask(SearchState.board[SearchState.row], pair);
            cost = SearchState.evaluate();
            if (bestCost > cost) {
                bestCost = cost;
                hasTrip = 0;
            } else {
                hasPair = 0;
            }
        }
        SearchState.board[SearchState.row] = saved;
        // runStarts bits are run start columns, from column-2 up to column. A bit stays set only if
        // that run beat the best cost so far. savedPick keeps the board of the last such run.
        long savedPick = 0L;
        for (int j = SearchState.column; runStarts > 0 && j >= SearchState.column - 2; --j) {
            if ((runStarts & (1 << j)) == 0) continue;
            // Tile n is added before the run's three tiles (0x111 at column j: one tile each in j,
            // j+1 and j+2) are taken out.
            SearchState.board[SearchState.row] = Board.addCard(saved, SearchState.column);
            SearchState.board[SearchState.row] = Board.removeMask(SearchState.board[SearchState.row], 273L << (j << 2));
            cost = SearchState.evaluate();
            if (bestCost > cost) {
                SearchState.lastMove = 256 | j | SearchState.row << 4;
                savedPick = SearchState.board[SearchState.row];
                hasTrip = 0;
                hasPair = 0;
                bestCost = cost;
                continue;
            }
            runStarts -= 1 << j;
        }
        SearchState.board[SearchState.row] = saved;
        // Three matching tiles leave no discard owed, so result is cleared.
        if (hasTrip != 0) {
            Board.concealed = false;
            SearchState.lastMove = 768 | SearchState.card;
            SearchState.board[SearchState.row] = Board.removeMask(SearchState.board[SearchState.row], trip);
            SearchState.result = 0L;
            return;
        }
        // The two matching tiles are set aside, and searchPlay then chooses the discard.
        if (hasPair != 0) {
            SearchState.lastMove = 512 | SearchState.card;
            SearchState.board[SearchState.row] = Board.removeMask(SearchState.board[SearchState.row], pair);
            SearchState.searchPlay(state);
            return;
        }
        if (runStarts > 0) {
            SearchState.board[SearchState.row] = savedPick;
            SearchState.searchPlay(state);
            return;
        }
        // Nothing beat keeping the hand.
        SearchState.lastMove = 0;
        SearchState.result = 0L;
    }

    /**
     * Chooses between upgrading a stored set with a tile from the hand, setting aside four of a
     * kind from Board.kongCandidates, or discarding. Each of the first two costs evaluate()+1
     * after its tiles are taken out and must beat the baseline strictly; four of a kind replaces
     * an upgrade only when it costs strictly less than the best upgrade.
     */
    private static void searchPlay(SearchState state) {
        long pick;
        int idx;
        long saved;
        int cost;
        // After a claim (lastMove already set) the hand still owes its discard: no kong is weighed.
        int play = SearchState.lastMove > 0 ? 0 : Board.matchingMelds(state, SearchState.card);
        int bestIdx = -1;
        int bestCost = SearchState.evaluate();
        if (Board.extraCost(SearchState.board) > 0) {
            ++bestCost;
        }
        if (play > 0) {
            int moveIndex = 0;
            while (play > 0) {
                if ((play & 1) == 1) {
                    // Bit i of play stands for moves[i]; that code's low byte gives the suit and
                    // column of the tile taken from the hand.
                    int moveSuit = (state.moves[moveIndex] & 240) >> 4;
                    int moveColumn = state.moves[moveIndex] & 15;
                    long savedSuit = SearchState.board[moveSuit];
                    SearchState.board[moveSuit] = Board.removeCard(savedSuit, moveColumn);
                    int moveCost = SearchState.evaluate() + 1;
                    SearchState.board[moveSuit] = savedSuit;
                    if (bestCost > moveCost) {
                        bestIdx = moveIndex;
                        bestCost = moveCost;
                    }
                }
                ++moveIndex;
                play >>= 1;
            }
        }
        if (SearchState.lastMove == 0 && (pick = Board.kongCandidates(state)) > 0L) {
            idx = 0;
            int bestPick = 0;
            while (pick > 0L) {
                if ((pick & 1L) == 1L) {
                    saved = SearchState.board[idx >> 4];
                    SearchState.board[idx >> 4] = Board.removeMask(saved, 15L << ((idx & 0xF) << 2));
                    cost = SearchState.evaluate() + 1;
                    SearchState.board[idx >> 4] = saved;
                    if (bestCost > cost) {
                        bestPick = idx;
                        bestCost = cost;
                        bestIdx = -1;
                    }
                }
                ++idx;
                pick >>= 1;
            }
            // bestPick 0 doubles as no choice, so tile id 0 is never set aside here.
            if (bestPick > 0) {
                Board.concealed = false;
                SearchState.lastMove = 2816 | bestPick;
                SearchState.board[bestPick >> 4] = Board.removeMask(SearchState.board[bestPick >> 4], 15L << ((bestPick & 0xF) << 2));
                SearchState.result = 0L;
                return;
            }
        }
        // bestIdx 0 is skipped, matching the appends in findMeld that start at index 1.
        if (bestIdx > 0) {
            Board.concealed = false;
            idx = (state.moves[bestIdx] & 240) >> 4;
            cost = state.moves[bestIdx] & 15;
            // The stored move gets high bits 0x300 and keeps its low byte.
            state.moves[bestIdx] = 768 | (state.moves[bestIdx] & 255);
            SearchState.board[idx] = Board.removeCard(SearchState.board[idx], cost);
            SearchState.lastMove = state.moves[bestIdx];
            SearchState.recorded = true;
            SearchState.result = 0L;
            return;
        }
        // A ready hand only ever discards the tile just taken.
        if (state.ready) {
            SearchState.result = 1L << ((SearchState.row << 4) + SearchState.column);
            return;
        }
        SearchState.result = Board.isolatedDiscards(SearchState.board);
        if (SearchState.result > 0L) {
            return;
        }
        SearchState.result = Board.fallbackDiscards(SearchState.board);
        if (SearchState.result > 0L) {
            return;
        }
        // Nothing matched, so evaluate's own leftover mask becomes the discard candidates.
        SearchState.evaluate();
    }

    /**
     * Returns the fewest tiles left over when sets are removed and at most one suit also gives up
     * a pair, and leaves those tiles in result. Example: no-pair scores [2,1,0,0] and pair scores
     * [0,99,99,99] give total 3, then suit 0 with its pair sums to 0+1+0+0 = 1, so 1 is returned
     * and suit 0's pair board is used. Ties go to the later suit's pair variant, since only a
     * larger sum is skipped.
     */
    private static int evaluate() {
        int total = 0;
        int pairSuit = -1;
        for (byte s = 0; s < 4; s = (byte) (s + 1)) {
            SearchState.bestBoards[s] = 0L;
            SearchState.bestBoards[s + 4] = 0L;
            SearchState.scores[s] = 99;
            SearchState.scores[s + 4] = 99;
            byte code = Board.tileCount(SearchState.board[s]);
            // An empty suit leaves 0 tiles and cannot supply the pair.
            if (code == 0) {
                SearchState.scores[s] = 0;
                SearchState.scores[s + 4] = 99;
                continue;
            }
            SearchState.scan(SearchState.board[s], true, 0, s, code);
        }
        for (int fi = 0; fi < 4; ++fi) {
            total += SearchState.scores[fi];
        }
        for (int fi = 0; fi < 4; ++fi) {
            int sum = 0;
            for (int ti = 0; ti < 4; ++ti) {
                sum += ti == fi ? SearchState.scores[ti + 4] : SearchState.scores[ti];
            }
            if (total < sum) continue;
            total = sum;
            pairSuit = fi;
        }
        SearchState.result = 0L;
        for (int ti = 0; ti < 4; ++ti) {
            SearchState.result |= Board.toSuitMask(ti == pairSuit ? SearchState.bestBoards[ti + 4] : SearchState.bestBoards[ti], ti);
        }
        return total;
    }

    /**
     * Tries every way to take sets out of mask. It keeps the lowest tile count left, and that
     * mask, in scores[suit+pair]. A pair (0x30, columns 1..9) may only be the first removal. Runs
     * (0x1110, start columns 1..7) are tried only for suits below 3, and triplets (0x70) in
     * columns 1..9.
     */
    private static void scan(long mask, boolean pairAllowed, int pair, byte suit, int left) {
        // Every call also weighs its own mask as an end point, so stopping early is compared too;
        // pair is 0 or 4, the offset into scores and bestBoards.
        if (pairAllowed) {
            long set = 48L;
            int p = 1;
            while (p <= 9) {
                if ((mask & set) == set) {
                    SearchState.scan(Board.removeMask(mask, set), false, 4, suit, left - 2);
                }
                set <<= 4;
                ++p;
            }
        }
        if (suit < 3) {
            long set = 4368L;
            int p = 3;
            while (p <= 9) {
                if ((mask & set) == set) {
                    SearchState.scan(Board.removeMask(mask, set), false, pair, suit, left - 3);
                }
                set <<= 4;
                ++p;
            }
        }
        long set = 112L;
        int p = 1;
        while (p <= 9) {
            if ((mask & set) == set) {
                SearchState.scan(Board.removeMask(mask, set), false, pair, suit, left - 3);
            }
            set <<= 4;
            ++p;
        }
        if (left < SearchState.scores[suit + pair]) {
            SearchState.scores[suit + pair] = (byte) left;
            SearchState.bestBoards[suit + pair] = mask;
        }
    }

    /**
     * Marks every column in any suit holding one or three tiles.
     */
    private static void markRuns() {
        for (int j = 0; j < 4; ++j) {
            int k = 0;
            long v = SearchState.board[j];
            while (v > 0L) {
                if ((v & 15L) == 1L || (v & 15L) == 7L) {
                    SearchState.result |= 1L << ((j << 4) + k);
                }
                ++k;
                v >>= 4;
            }
        }
    }

    /**
     * Marks each column 2..8 of suits 0..2 holding a tile (0xF00 is column 2's nibble); only if
     * none exist, marks columns 1 and 9 of those suits and columns 1..7 of suit 3 where the nibble
     * bits 0xE show two or more tiles.
     */
    private static void markAll() {
        for (int suit = 0; suit < 3; ++suit) {
            long bit = 3840L;
            int column = 2;
            while (column <= 8) {
                if ((SearchState.board[suit] & bit) != 0L) {
                    SearchState.result |= 1L << ((suit << 4) + column);
                }
                ++column;
                bit <<= 4;
            }
        }
        if (SearchState.result == 0L) {
            for (int suit = 0; suit < 3; ++suit) {
                if ((SearchState.board[suit] & 224L) != 0L) {
                    SearchState.result |= 1L << ((suit << 4) + 1);
                }
                if ((SearchState.board[suit] & 0xE000000000L) == 0L) continue;
                SearchState.result |= 1L << ((suit << 4) + 9);
            }
            long bit = 224L;
            int column = 1;
            while (column <= 7) {
                if ((SearchState.board[3] & bit) != 0L) {
                    SearchState.result |= 1L << (48 + column);
                }
                ++column;
                bit <<= 4;
            }
        }
    }

    /**
     * Starts sequence at its first step; does nothing for a sheet loaded without part data, where
     * partCount stays 0.
     */
    public final void setPhase(byte sequence) {
        if (this.animator.partCount <= 0) {
            return;
        }
        this.selected = sequence;
        this.tick = 0;
        this.frameStep = 0;
        this.loop = 0;
        this.frameIndex = this.animator.frameIds[this.animator.sequenceStarts[this.selected]];
    }

    /**
     * Advances one tick; when the tick reaches the current step's duration the next step is shown.
     * After stepCounts steps a loop ends, and after loopCounts loops the sequence restarts when
     * restart is true; otherwise sequence 0 moves to 1 with a one-in-four chance and every other
     * case returns to 0.
     */
    public final void step(boolean restart) {
        if (this.animator.partCount <= 0) {
            return;
        }
        ++this.tick;
        int step = this.animator.sequenceStarts[this.selected] + this.frameStep;
        if (this.tick >= this.animator.frameDurations[step]) {
            ++this.frameStep;
            if (this.frameStep >= this.animator.stepCounts[this.selected]) {
                ++this.loop;
                if (this.loop >= this.animator.loopCounts[this.selected]) {
                    if (restart) {
                        this.setPhase(this.selected);
                    } else if (this.selected == 0 && (GameCanvas.randomNonNegative() & 3) == 0) {
                        this.setPhase((byte) 1);
                    } else {
                        this.setPhase((byte) 0);
                    }
                    return;
                }
                this.frameStep = 0;
            }
            step = this.animator.sequenceStarts[this.selected] + this.frameStep;
            this.frameIndex = this.animator.frameIds[step];
            this.tick = 0;
        }
    }
}
