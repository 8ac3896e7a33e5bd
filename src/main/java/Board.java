import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The table: the wall, the turn, the discards, winning hands and their fans (Chinese official
 * rules, flowers aside), the hand evaluation the computer seats use, and the drawing of tiles.
 * A tile code is suit << 4 | rank; suits 0..2 are characters, bamboos and dots (ranks 1..9), suit
 * 3 the honours (east, south, west, north, red, green, white). A hand mask is one long per suit
 * where n tiles of rank r set the low n bits of bits 4r..4r+3; a tile mask sets bit code.
 */
public final class Board {
    public static int currentSeat;
    public static int dealer;
    /** prevailing wind in bits 2..3, round of that wind in bits 0..1 */
    public static int roundBits;
    /** the seat that won the round, -1 for a drawn round */
    public static int winner = -1;
    /** the tile the current seat drew: 0 not drawn yet, -1 none (after a chow or pung) */
    public static byte drawnCard;
    public static int suitIndex;
    public static int altCard;
    public static byte[] handCards = new byte[14];
    public static int handSize;
    public static byte[] playedCards = new byte[136];
    /** the discarding seat in the low nibble; a claim adds the claiming seat << 4 and 64 */
    public static byte[] playedSeats = new byte[136];
    public static int queueSize;
    public static long[] seenMasks = new long[4];
    /** the next wall tile from the front, and the last one from the back (kong replacements) */
    public static int wallFront;
    public static int wallBack;
    /** bit 4: the tile in play follows a kong */
    public static int moveFlags;
    public static int found;
    /** cleared at every kong */
    public static boolean concealed;

    // The win that startMove recorded.
    public static int winTile;
    public static int flags;
    /** 1: four sets and a pair in melds (melds[0] the pair); otherwise packedHand */
    public static int mode;
    public static int[] melds = new int[5];
    public static long[] packedHand = new long[4];
    public static byte[] handTiles = new byte[14];
    public static int[] fanCounts = new int[81];
    public static int fanLines;
    public static int points;
    /** 80 rows of 81 bytes: the value of fan i, then a non-zero byte j for each fan j it excludes */
    public static byte[] fanValues = new byte[80 * 81];

    private static byte[] wall = new byte[136];
    private static SearchState[] seats;

    public static void load(DataInputStream stream) throws Exception {
        stream.readFully(fanValues);
    }

    // ---- hand masks

    static int count(long mask, int rank) {
        return countSet(mask >> (rank << 2) & 15);
    }

    public static int countSet(long mask) {
        int n = 0;
        for (; mask != 0; mask &= mask - 1) {
            n++;
        }
        return n;
    }

    /** The lowest set bit, or -1 for an empty mask. */
    public static int singleCard(long mask) {
        for (int i = 0; i < 64; i++) {
            if ((mask >> i & 1) != 0) return i;
        }
        return -1;
    }

    public static long addCard(long mask, int code) {
        int rank = code & 15;
        return mask | 1L << ((rank << 2) + count(mask, rank));
    }

    public static long removeCard(long mask, int code) {
        int rank = code & 15;
        int n = count(mask, rank);
        return n == 0 ? mask : mask & ~(1L << ((rank << 2) + n - 1));
    }

    /** Takes out as many tiles of each rank as pattern has bits there. */
    public static long removeMask(long mask, long pattern) {
        for (int rank = 0; rank < 16; rank++) {
            for (int k = count(pattern, rank); k > 0; k--) {
                mask = removeCard(mask, rank);
            }
        }
        return mask;
    }

    public static byte tileCount(long mask) {
        return (byte) countSet(mask);
    }

    public static long toSuitMask(long mask, int suit) {
        long tiles = 0L;
        for (int rank = 1; rank <= 9; rank++) {
            if (count(mask, rank) > 0) tiles |= 1L << ((suit << 4) + rank);
        }
        return tiles;
    }

    /** The highest code of mask between lo and hi, or -1. */
    public static int pickTile(long mask, int lo, int hi) {
        for (int code = hi; code >= lo; code--) {
            if ((mask >> code & 1) != 0) return code;
        }
        return -1;
    }

    /** Bit j for each run j, j+1, j+2 that the other two tiles in mask complete with rank. */
    public static int chowOptions(long mask, int rank) {
        int runs = 0;
        for (int j = rank - 2; j <= rank; j++) {
            if (j < 1 || j > 7) continue;
            boolean ok = true;
            for (int k = j; k < j + 3; k++) {
                if (k != rank && count(mask, k) == 0) ok = false;
            }
            if (ok) runs |= 1 << j;
        }
        return runs;
    }

    /** Bit i for each pung moves[i] whose tile the hand holds. */
    public static int matchingMelds(SearchState seat, int tile) {
        int bits = 0;
        for (int i = 1; i <= seat.moveCount; i++) {
            int m = seat.moves[i];
            if ((m & 3840) == 512 && count(seat.hand[m >> 4 & 3], m & 15) > 0) bits |= 1 << i;
        }
        return bits;
    }

    /** Tile mask of the ranks the hand holds all four of. */
    public static long kongCandidates(SearchState seat) {
        long tiles = 0L;
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= 9; rank++) {
                if (count(seat.hand[suit], rank) == 4) tiles |= 1L << ((suit << 4) + rank);
            }
        }
        return tiles;
    }

    // ---- hand evaluation for SearchState

    private static boolean terminal(int suit, int rank) {
        return suit == 3 || rank == 1 || rank == 9;
    }

    /** Kinds of terminals and honours held. */
    public static int terminalCount(long[] hand) {
        int n = 0;
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= 9; rank++) {
                if (terminal(suit, rank) && count(hand[suit], rank) > 0) n++;
            }
        }
        return n;
    }

    public static int pairCount(long[] hand) {
        int n = 0;
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= 9; rank++) {
                n += count(hand[suit], rank) >> 1;
            }
        }
        return n;
    }

    /** 1 when no rank holds exactly two tiles, the pair to finish with, else 0. */
    public static int extraCost(long[] hand) {
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= 9; rank++) {
                if (count(hand[suit], rank) == 2) return 0;
            }
        }
        return 1;
    }

    /** Single tiles with no tile within two ranks (honours: any single). */
    public static long isolatedDiscards(long[] hand) {
        return singles(hand, 2);
    }

    /** Single tiles with no neighbour one rank away. */
    public static long fallbackDiscards(long[] hand) {
        return singles(hand, 1);
    }

    private static long singles(long[] hand, int reach) {
        long tiles = 0L;
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= 9; rank++) {
                if (count(hand[suit], rank) != 1) continue;
                boolean alone = true;
                for (int d = 1; suit < 3 && d <= reach; d++) {
                    if (count(hand[suit], rank - d) > 0 || count(hand[suit], rank + d) > 0) alone = false;
                }
                if (alone) tiles |= 1L << ((suit << 4) + rank);
            }
        }
        return tiles;
    }

    // ---- wall and turn

    /** A fresh shuffled wall of the 136 tiles. */
    public static void resetBoard() {
        int n = 0;
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= (suit == 3 ? 7 : 9); rank++) {
                for (int k = 0; k < 4; k++) {
                    wall[n++] = (byte) (suit << 4 | rank);
                }
            }
        }
        for (int i = 135; i > 0; i--) {
            int j = GameCanvas.randomRange(0, i);
            byte t = wall[i];
            wall[i] = wall[j];
            wall[j] = t;
        }
    }

    /** Tile codes of a hand written as digits before their suit letter m, s, p or z. */
    static int parse(String text, byte[] codes) {
        int n = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            int suit = "mspz".indexOf(text.charAt(i));
            if (suit < 0) continue;
            for (int k = start; k < i && n < codes.length; k++) {
                char c = text.charAt(k);
                if (c >= '1' && c <= '9') codes[n++] = (byte) (suit << 4 | c - '0');
            }
            start = i + 1;
        }
        return n;
    }

    /**
     * Deals 13 wall tiles to each seat, the preset hand first to presetSeat, and starts a round.
     */
    public static void setupRound(SearchState[] table, int first, String preset, int presetSeat) {
        seats = table;
        if (presetSeat >= 0) {
            byte[] codes = new byte[13];
            int n = parse(preset, codes);
            int slot = 13 * (presetSeat - first & 3);
            // Each preset tile is swapped into the seat's next slot from the part not yet fixed.
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < 136; j++) {
                    if (wall[j] == codes[i] && (j < slot || j >= slot + i)) {
                        wall[j] = wall[slot + i];
                        wall[slot + i] = codes[i];
                        break;
                    }
                }
            }
        }
        for (int k = 0; k < 52; k++) {
            SearchState seat = table[first + k / 13 & 3];
            seat.hand[wall[k] >> 4] = addCard(seat.hand[wall[k] >> 4], wall[k]);
        }
        wallFront = 52;
        wallBack = 135;
        queueSize = 0;
        for (int suit = 0; suit < 4; suit++) {
            seenMasks[suit] = 0L;
        }
        drawnCard = 0;
        moveFlags = 0;
        found = 0;
        winner = -1;
        concealed = true;
        sortHand(table[1].hand);
    }

    /** The current seat draws the next wall tile, from the back after a kong. */
    public static void clearSelection(byte b) {
        int tile = (moveFlags & 4) != 0 ? wall[wallBack--] : wall[wallFront++];
        drawnCard = (byte) tile;
        suitIndex = tile >> 4;
        altCard = tile;
    }

    /** Seat 1's hand in suit and rank order into handCards and handSize. */
    public static void sortHand(long[] hand) {
        handSize = tiles(hand, handCards);
    }

    private static int tiles(long[] hand, byte[] out) {
        int n = 0;
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= 9; rank++) {
                for (int k = count(hand[suit], rank); k > 0 && n < out.length; k--) {
                    out[n++] = (byte) (suit << 4 | rank);
                }
            }
        }
        return n;
    }

    public static void unpack(long[] hand) {
        tiles(hand, handTiles);
    }

    // ---- winning hands

    private static long[] plus(long[] hand, int tile) {
        long[] h = {hand[0], hand[1], hand[2], hand[3]};
        if (tile > 0) h[tile >> 4 & 3] = addCard(h[tile >> 4 & 3], tile);
        return h;
    }

    private static int total(long[] hand) {
        return countSet(hand[0]) + countSet(hand[1]) + countSet(hand[2]) + countSet(hand[3]);
    }

    /** Whether one suit's tiles split into sets, with one pair when pair is set. */
    private static boolean sets(long mask, int suit, boolean pair) {
        int rank = 1;
        while (rank <= 9 && count(mask, rank) == 0) rank++;
        if (rank > 9) return !pair;
        int n = count(mask, rank);
        long one = 1L << (rank << 2);
        if (pair && n >= 2 && sets(removeMask(mask, 3 * one), suit, false)) return true;
        if (n >= 3 && sets(removeMask(mask, 7 * one), suit, pair)) return true;
        return suit < 3 && rank <= 7 && count(mask, rank + 1) > 0 && count(mask, rank + 2) > 0
                && sets(removeMask(mask, 273 * one), suit, pair);
    }

    private static boolean regular(long[] hand) {
        int pairs = 0;
        for (int suit = 0; suit < 4; suit++) {
            int n = countSet(hand[suit]);
            if (n % 3 == 1 || !sets(hand[suit], suit, n % 3 == 2)) return false;
            if (n % 3 == 2) pairs++;
        }
        return pairs == 1;
    }

    private static boolean sevenPairs(long[] hand) {
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= 9; rank++) {
                if ((count(hand[suit], rank) & 1) != 0) return false;
            }
        }
        return total(hand) == 14;
    }

    private static boolean orphans(long[] hand) {
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= 9; rank++) {
                int n = count(hand[suit], rank);
                if (n > 0 && !terminal(suit, rank) || terminal(suit, rank) && rank <= (suit == 3 ? 7 : 9) && n == 0) return false;
            }
        }
        return total(hand) == 14;
    }

    /**
     * For a knitted hand, the rank offset (0, 1 or 2) where each numbered suit's pattern 147, 258 or
     * 369 starts, suit s in bits 4s..4s+3: every tile single and in the pattern or an honour, 14
     * tiles; or, when straight is set, all nine knitted tiles with sets and a pair beside them.
     * -1 when there is none.
     */
    private static int knitted(long[] hand, boolean straight) {
        for (int order = 0; order < 6; order++) {
            // The six ways to give patterns 147, 258 and 369 to the three suits.
            int[] start = new int[3];
            start[0] = "001122".charAt(order) - '0';
            start[1] = "120201".charAt(order) - '0';
            start[2] = 3 - start[0] - start[1];
            long[] rest = {hand[0], hand[1], hand[2], hand[3]};
            boolean ok = true;
            for (int suit = 0; suit < 3; suit++) {
                for (int rank = 1; rank <= 9; rank++) {
                    boolean knit = (rank - 1) % 3 == start[suit];
                    int n = count(hand[suit], rank);
                    if (straight) {
                        if (knit && n == 0) ok = false;
                        if (knit) rest[suit] = removeCard(rest[suit], rank);
                    } else if (n > 1 || n == 1 && !knit) {
                        ok = false;
                    }
                }
            }
            if (!straight) {
                for (int rank = 1; rank <= 7; rank++) {
                    if (count(hand[3], rank) > 1) ok = false;
                }
                ok &= total(hand) == 14;
            } else {
                ok &= regular(rest);
            }
            if (ok) return start[0] | start[1] << 4 | start[2] << 8;
        }
        return -1;
    }

    private static boolean wins(long[] hand, boolean special) {
        if (total(hand) % 3 != 2) return false;
        return regular(hand) || knitted(hand, true) >= 0 || special && total(hand) == 14
                && (sevenPairs(hand) || orphans(hand) || knitted(hand, false) >= 0);
    }

    /** found is non-zero when the hand plus tile is a winning hand. */
    public static void findMove(long[] hand, int tile, int kinds) {
        found = wins(plus(hand, tile), true) ? 1 : 0;
    }

    /** Whether some tile would complete the hand; special hands but the knitted straight only with noMelds. */
    public static boolean isReady(long[] hand, boolean noMelds) {
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= (suit == 3 ? 7 : 9); rank++) {
                if (count(hand[suit], rank) < 4 && wins(plus(hand, suit << 4 | rank), noMelds)) return true;
            }
        }
        return false;
    }

    /** Tile mask of the discards from the 14-tile hand that leave it waiting. */
    public static long readyDiscards(long[] hand, boolean noMelds) {
        long good = 0L;
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= 9; rank++) {
                if (count(hand[suit], rank) == 0) continue;
                long[] h = {hand[0], hand[1], hand[2], hand[3]};
                h[suit] = removeCard(h[suit], rank);
                if (isReady(h, noMelds)) good |= 1L << ((suit << 4) + rank);
            }
        }
        return good;
    }

    /** Position of tile in a meld entry (kind 0 is a pair, 1024 a suit's knitted tiles), or -1. */
    public static int indexOf(int tile, int meld, boolean b) {
        int code = meld & 255;
        if ((meld & 3840) == 256) return tile >= code && tile <= code + 2 ? tile - code : -1;
        if ((meld & 3840) == 1024) return tile >= code && tile <= code + 6 && (tile - code) % 3 == 0 ? (tile - code) / 3 : -1;
        return tile == code ? 0 : -1;
    }

    // ---- scoring

    private static int[] fc = new int[81];
    private static int best;
    private static int waits;
    private static int[] cnt = new int[64];
    private static SearchState scoring;

    /**
     * Records the win of seat on tile. how: 1 a discard, 2 self-drawn, 4 after a kong (with 1:
     * robbing the kong, with 2: out on the replacement). Keeps the arrangement that scores most.
     */
    public static void startMove(SearchState seat, int tile, int how) {
        scoring = seat;
        winner = seat.seat;
        winTile = tile;
        flags = how;
        best = -1;
        long[] hand = plus(seat.hand, tile);
        long[] before = seat.hand;
        waits = 0;
        for (int code = 1; code < 56; code++) {
            if ((code & 15) != 0 && (code & 15) <= (code >> 4 == 3 ? 7 : 9) && count(before[code >> 4], code & 15) < 4
                    && wins(plus(before, code), seat.moveCount == 0)) waits++;
        }
        for (int i = 0; i < 64; i++) {
            cnt[i] = count(hand[i >> 4], i & 15);
        }
        int[] sets = new int[4];
        boolean[] open = new boolean[4];
        for (int i = 1; i <= seat.moveCount; i++) {
            sets[i - 1] = seat.moves[i];
            open[i - 1] = (seat.moves[i] & 3840) != 2816;
            int code = seat.moves[i] & 63;
            for (int k = 0; k < 3; k++) {
                cnt[(seat.moves[i] & 3840) == 256 ? code + k : code]++;
            }
            if ((seat.moves[i] & 3840) >= 768) cnt[code]++;
        }
        arrange(seat, hand, sets, open, seat.moveCount, -1);
        int k = knitted(hand, true);
        if (k >= 0) {
            // A knitted straight: each suit's three knitted tiles stand as a set of kind 1024.
            long[] rest = {hand[0], hand[1], hand[2], hand[3]};
            for (int s = 0; s < 3; s++) {
                int low = 1 + (k >> (s << 2) & 15);
                for (int r = low; r <= 9; r += 3) rest[s] = removeCard(rest[s], r);
                sets[seat.moveCount + s] = 1024 | s << 4 | low;
                open[seat.moveCount + s] = false;
            }
            arrange(seat, rest, sets, open, seat.moveCount + 3, -1);
        }
        if (seat.moveCount == 0) {
            int shape = sevenPairs(hand) ? 19 : orphans(hand) ? 7 : knitted(hand, false) >= 0 ? 34 : 0;
            if (shape > 0) special(hand, shape);
        }
        fanLines = 0;
        for (int i = 1; i <= 80; i++) {
            if (fanCounts[i] > 0) fanLines++;
        }
    }

    /** Splits the concealed tiles into sets and a pair, scoring each complete split. */
    private static void arrange(SearchState seat, long[] h, int[] sets, boolean[] open, int n, int pair) {
        int code = 0;
        for (int i = 1; i < 64 && code == 0; i++) {
            if (count(h[i >> 4], i & 15) > 0) code = i;
        }
        if (code == 0) {
            if (pair < 0 || n < 4) return;
            // The set the winning tile completed; for a discard it counts as exposed.
            for (int host = -1; host < 4; host++) {
                if (host < 0 ? pair == winTile : !open[host] && indexOf(winTile, sets[host], true) >= 0) {
                    regularFans(seat, sets, open, pair, host);
                }
            }
            return;
        }
        int suit = code >> 4;
        long one = 1L << ((code & 15) << 2);
        long[] rest = {h[0], h[1], h[2], h[3]};
        int c = count(h[suit], code & 15);
        if (pair < 0 && c >= 2) {
            rest[suit] = removeMask(h[suit], 3 * one);
            arrange(seat, rest, sets, open, n, code);
        }
        if (n < 4 && c >= 3) {
            rest[suit] = removeMask(h[suit], 7 * one);
            sets[n] = 512 | code;
            open[n] = false;
            arrange(seat, rest, sets, open, n + 1, pair);
        }
        if (n < 4 && suit < 3 && (code & 15) <= 7 && count(h[suit], (code & 15) + 1) > 0 && count(h[suit], (code & 15) + 2) > 0) {
            rest[suit] = removeMask(h[suit], 273 * one);
            sets[n] = 256 | code;
            open[n] = false;
            arrange(seat, rest, sets, open, n + 1, pair);
        }
    }

    private static void regularFans(SearchState seat, int[] sets, boolean[] open, int pair, int host) {
        for (int i = 0; i < 81; i++) {
            fc[i] = 0;
        }
        int prevailing = 49 + (roundBits >> 2 & 3);
        int own = 49 + (dealer - seat.seat & 3);
        int winds = 0, dragons = 0, pungs = 0, hidden = 0, kongs = 0, hiddenKongs = 0, exposed = 0;
        int knit = 0, chowN = 0, fives = 0, outside = 0, even = 0;
        int[] chows = new int[4];
        int[] pungCodes = new int[4];
        for (int i = 0; i < 4; i++) {
            int kind = sets[i] & 3840, code = sets[i] & 63, rank = code & 15;
            if (kind == 1024) {
                knit++;
            } else if (kind == 256) {
                chows[chowN++] = code;
                if (rank == 1 || rank == 7) outside++;
                if (rank >= 3 && rank <= 5) fives++;
            } else {
                pungCodes[pungs++] = code;
                if (terminal(code >> 4, rank)) outside++;
                if (rank == 5 && code < 48) fives++;
                if (code < 48 && (rank & 1) == 0) even++;
                if (code >= 53) dragons++;
                else if (code >= 49) winds++;
                if (code == prevailing) fc[60]++;
                if (code == own) fc[61]++;
                if (code >= 53) fc[59]++;
                else if (terminal(code >> 4, rank) && code != prevailing && code != own) fc[73]++;
                if (kind >= 768) kongs++;
                if (kind == 2816) hiddenKongs++;
                if (kind == 2816 || kind == 512 && !open[i] && !(i == host && (flags & 1) != 0)) hidden++;
            }
            if (open[i]) exposed++;
        }
        int pr = pair & 15;
        boolean pairHonour = pair >= 48;
        if (terminal(pair >> 4, pr)) outside++;
        if (pr == 5 && !pairHonour) fives++;
        if (winds == 4) fc[1]++;
        if (dragons == 3) fc[2]++;
        if (winds == 3 && pair >= 49 && pair <= 52) fc[9]++;
        if (dragons == 2 && pair >= 53) fc[10]++;
        if (winds == 3) fc[38]++;
        if (dragons == 2) fc[54]++;
        fc[kongs == 4 ? 5 : kongs == 3 ? 17 : 0]++;
        if (kongs < 3) {
            fc[hiddenKongs == 2 ? 48 : kongs - hiddenKongs == 2 ? 57 : 0]++;
            if (hiddenKongs == 1) fc[67]++;
            if (kongs - hiddenKongs == 1) fc[74]++;
        }
        fc[hidden == 4 ? 12 : hidden == 3 ? 33 : hidden == 2 ? 66 : 0]++;
        if (pungs == 4) fc[49]++;
        if (chowN + knit == 4 && !pairHonour) fc[63]++;
        if (knit == 3) fc[35]++;
        if (exposed == 4 && (flags & 1) != 0) fc[53]++;
        if (outside == 5) fc[55]++;
        if (fives == 5) fc[31]++;
        if (pungs == 4 && even == 4 && !pairHonour && (pr & 1) == 0) fc[21]++;
        pungFans(pungCodes, pungs);
        chowFans(chows, chowN, pair);
        // Nine gates: the concealed hand of one suit, 1112345678999 plus any tile of it.
        if (exposed == 0 && kongs == 0) {
            int s = winTile >> 4;
            boolean gates = s < 3;
            for (int r = 1; r <= 9 && gates; r++) {
                int need = r == 1 || r == 9 ? 3 : 1;
                if (cnt[s << 4 | r] - (r == (winTile & 15) ? 1 : 0) != need) gates = false;
            }
            if (gates) fc[4]++;
        }
        if (waits == 1) {
            if (host < 0) fc[79]++;
            else if ((sets[host] & 3840) == 256) {
                int at = indexOf(winTile, sets[host], true);
                int low = sets[host] & 15;
                if (at == 1) fc[78]++;
                else if (at == 2 && low == 1 || at == 0 && low == 7) fc[77]++;
            }
        }
        commonFans(exposed == 0);
        keep(1, sets, pair, null);
    }

    private static void pungFans(int[] p, int n) {
        // Same rank in other suits, and pungs of one suit on consecutive ranks.
        int same = 0, doubles = 0;
        for (int i = 0; i < n; i++) {
            int m = 0;
            for (int j = 0; j < n; j++) {
                if (p[i] < 48 && p[j] < 48 && (p[i] & 15) == (p[j] & 15)) m++;
            }
            same = Math.max(same, m);
            if (m == 2) doubles++;
        }
        if (same == 3) fc[32]++;
        // Both pungs of each double pung were counted.
        fc[65] += doubles / 2;
        int run = 0;
        boolean mixed = false;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                for (int k = 0; k < n; k++) {
                    if (p[i] >= 48 || p[j] >= 48 || p[k] >= 48 || (p[j] & 15) != (p[i] & 15) + 1 || (p[k] & 15) != (p[i] & 15) + 2) continue;
                    if (p[i] >> 4 == p[j] >> 4 && p[j] >> 4 == p[k] >> 4) {
                        run = Math.max(run, 3);
                        for (int l = 0; l < n; l++) {
                            if (p[l] == p[k] + 1) run = 4;
                        }
                    } else if (p[i] >> 4 != p[j] >> 4 && p[j] >> 4 != p[k] >> 4 && p[i] >> 4 != p[k] >> 4) {
                        mixed = true;
                    }
                }
            }
        }
        if (run == 4) fc[15]++;
        if (run == 3) fc[24]++;
        if (mixed) fc[42]++;
    }

    /**
     * The fans of three or four chows, then the fans of two: a chow not yet combined may combine
     * once with one that has been, and only one chow of a counted group of three does.
     */
    private static void chowFans(int[] c, int n, int pair) {
        if (n == 4) {
            int s = c[0] >> 4;
            boolean one = c[1] >> 4 == s && c[2] >> 4 == s && c[3] >> 4 == s;
            int[] r = sortedRanks(c, n);
            int d = r[1] - r[0];
            int fan = 0;
            if (one && r[0] == r[3]) fan = 14;
            else if (one && d >= 1 && d <= 2 && r[2] - r[1] == d && r[3] - r[2] == d) fan = 16;
            else if (r[0] == 1 && r[1] == 1 && r[2] == 7 && r[3] == 7 && pair < 48 && (pair & 15) == 5) {
                // Both terminal chows in each of two suits, the pair of fives in the suit they share
                // (pure) or in the third suit (three-suited).
                int a = c[0] >> 4;
                int b = -1;
                for (int i = 0; i < 4; i++) {
                    if (c[i] >> 4 != a) b = c[i] >> 4;
                }
                boolean both = has(c, a << 4 | 1) && has(c, a << 4 | 7) && (b < 0 || has(c, b << 4 | 1) && has(c, b << 4 | 7));
                if (both && one && pair >> 4 == s) fan = 13;
                if (both && b >= 0 && pair >> 4 != a && pair >> 4 != b) fan = 29;
            }
            if (fan > 0) {
                fc[fan]++;
                return;
            }
        }
        int[] t = new int[3];
        for (int skip = n == 4 ? 3 : -1; n >= 3 && skip >= -1 && !(n == 4 && skip < 0); skip--) {
            int m = 0;
            for (int i = 0; i < n; i++) {
                if (i != skip) t[m++] = c[i];
            }
            int fan = tripleFan(t);
            if (fan == 0) continue;
            fc[fan]++;
            // The fourth chow may pair with one of the three.
            for (int i = 0; skip >= 0 && i < 4; i++) {
                if (i != skip && pairFan(c[skip], c[i]) > 0) {
                    fc[pairFan(c[skip], c[i])]++;
                    break;
                }
            }
            return;
        }
        boolean[] used = new boolean[4];
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (used[i] && used[j] || pairFan(c[i], c[j]) == 0) continue;
                fc[pairFan(c[i], c[j])]++;
                used[i] = true;
                used[j] = true;
            }
        }
    }

    private static boolean has(int[] c, int code) {
        for (int i = 0; i < c.length; i++) {
            if (c[i] == code) return true;
        }
        return false;
    }

    private static int[] sortedRanks(int[] c, int n) {
        int[] r = new int[n];
        for (int i = 0; i < n; i++) {
            r[i] = c[i] & 15;
            for (int j = i; j > 0 && r[j] < r[j - 1]; j--) {
                int t = r[j];
                r[j] = r[j - 1];
                r[j - 1] = t;
            }
        }
        return r;
    }

    private static int tripleFan(int[] t) {
        int[] r = sortedRanks(t, 3);
        boolean one = t[0] >> 4 == t[1] >> 4 && t[1] >> 4 == t[2] >> 4;
        boolean three = t[0] >> 4 != t[1] >> 4 && t[1] >> 4 != t[2] >> 4 && t[0] >> 4 != t[2] >> 4;
        if (one && r[0] == r[2]) return 23;
        if (one && r[0] == 1 && r[1] == 4 && r[2] == 7) return 28;
        if (one && r[1] > r[0] && r[1] - r[0] <= 2 && r[2] - r[1] == r[1] - r[0]) return 30;
        if (three && r[0] == 1 && r[1] == 4 && r[2] == 7) return 39;
        if (three && r[0] == r[2]) return 41;
        if (three && r[1] == r[0] + 1 && r[2] == r[1] + 1) return 51;
        return 0;
    }

    private static int pairFan(int a, int b) {
        if (a == b) return 69;
        if ((a & 15) == (b & 15)) return 70;
        if (a >> 4 != b >> 4) return 0;
        int d = Math.abs((a & 15) - (b & 15));
        return d == 3 ? 71 : d == 6 ? 72 : 0;
    }

    /** Fans of the tiles alone and of the way the hand was won; concealed: no exposed meld. */
    private static void commonFans(boolean concealedHand) {
        int suits = 0, honours = 0, winds = 0, dragons = 0, terminals = 0, simples = 0;
        int low = 10, high = 0, lowest = 10, highest = 0;
        boolean green = true, reversible = true;
        for (int code = 1; code < 64; code++) {
            if (cnt[code] == 0) continue;
            int suit = code >> 4, rank = code & 15;
            if (suit == 3) {
                honours += cnt[code];
                if (rank <= 4) winds++;
                else dragons++;
            } else {
                suits |= 1 << suit;
                if (rank == 1 || rank == 9) terminals += cnt[code];
                else simples += cnt[code];
                lowest = Math.min(lowest, rank);
                highest = Math.max(highest, rank);
            }
            if (!(suit == 1 && "23468".indexOf((char) ('0' + rank)) >= 0 || code == 54)) green = false;
            if (!(suit == 2 && rank != 6 && rank != 7 || suit == 1 && "245689".indexOf((char) ('0' + rank)) >= 0 || code == 55)) reversible = false;
            // Four of a tile not declared as a kong.
            if (cnt[code] == 4 && !kong(code)) fc[64]++;
        }
        if (green) fc[3]++;
        if (honours > 0 && suits == 0) fc[11]++;
        if (simples == 0 && honours == 0) fc[8]++;
        if (simples == 0) fc[18]++;
        if (countSet(suits) == 1) fc[honours == 0 ? 22 : 50]++;
        if (honours == 0) {
            if (lowest >= 7) fc[25]++;
            else if (lowest >= 4 && highest <= 6) fc[26]++;
            else if (highest <= 3) fc[27]++;
            if (lowest >= 6) fc[36]++;
            if (highest <= 4) fc[37]++;
            fc[76]++;
        }
        if (reversible) fc[40]++;
        if (suits == 7 && winds > 0 && dragons > 0) fc[52]++;
        if (terminals == 0 && honours == 0) fc[68]++;
        if (countSet(suits) == 2) fc[75]++;
        boolean self = (flags & 2) != 0;
        boolean last = wallFront > wallBack;
        if (self && last) fc[44]++;
        if (!self && last) fc[45]++;
        if (self && (flags & 4) != 0) fc[46]++;
        if (!self && (flags & 4) != 0) fc[47]++;
        if (concealedHand) fc[self ? 56 : 62]++;
        if (self) fc[80]++;
        if (seats != null && visible(winTile) - (self ? 0 : 1) >= 3) fc[58]++;
    }

    private static boolean kong(int code) {
        for (int i = 1; i <= scoring.moveCount; i++) {
            if ((scoring.moves[i] & 3840) >= 768 && (scoring.moves[i] & 63) == code) return true;
        }
        return false;
    }

    /** Copies of tile lying face up: unclaimed discards and exposed melds. */
    private static int visible(int tile) {
        int n = 0;
        for (int i = 0; i < queueSize; i++) {
            if (playedCards[i] == tile && (playedSeats[i] & 64) == 0) n++;
        }
        for (int s = 0; s < 4; s++) {
            for (int i = 1; i <= seats[s].moveCount; i++) {
                int m = seats[s].moves[i];
                if ((m & 3840) != 2816) n += indexOf(tile, m, true) >= 0 ? (m & 3840) == 768 ? 4 : (m & 3840) == 512 ? 3 : 1 : 0;
            }
        }
        return n;
    }

    private static void special(long[] hand, int shape) {
        for (int i = 0; i < 81; i++) {
            fc[i] = 0;
        }
        fc[shape]++;
        if (shape == 19) {
            // Seven shifted pairs: seven consecutive ranks of one suit.
            for (int s = 0; s < 3; s++) {
                for (int r = 1; r <= 3; r++) {
                    if ((hand[s] >> (r << 2) & 0xfffffffL) == 0x3333333L) fc[6]++;
                }
            }
        }
        if (shape == 34) {
            if (count(hand[3], 1) + count(hand[3], 2) + count(hand[3], 3) + count(hand[3], 4) + count(hand[3], 5) + count(hand[3], 6) + count(hand[3], 7) == 7) {
                fc[34] = 0;
                fc[20]++;
            }
            if (knitted(hand, true) >= 0 || nineKnitted(hand)) fc[35]++;
        }
        commonFans(true);
        keep(2, null, 0, hand);
    }

    private static boolean nineKnitted(long[] hand) {
        int k = knitted(hand, false);
        for (int s = 0; s < 3; s++) {
            for (int r = 1 + (k >> (s << 2) & 15); r <= 9; r += 3) {
                if (count(hand[s], r) == 0) return false;
            }
        }
        return true;
    }

    /** Applies the exclusions and keeps the result when it scores more than the best so far. */
    private static void keep(int shape, int[] sets, int pair, long[] hand) {
        for (int i = 1; i <= 80; i++) {
            for (int j = 1; fc[i] > 0 && j <= 80; j++) {
                if (fanValues[(i - 1) * 81 + j] != 0) fc[j] = 0;
            }
        }
        int sum = 0;
        for (int i = 1; i <= 80; i++) {
            sum += fc[i] * fanValues[(i - 1) * 81];
        }
        if (sum == 0) {
            fc[43] = 1;
            sum = fanValues[42 * 81];
        }
        if (sum <= best) return;
        best = sum;
        points = sum;
        mode = shape;
        System.arraycopy(fc, 0, fanCounts, 0, 81);
        if (shape == 1) {
            melds[0] = pair;
            System.arraycopy(sets, 0, melds, 1, 4);
        } else {
            System.arraycopy(hand, 0, packedHand, 0, 4);
        }
    }

    // ---- drawing, on GameCanvas.graphics; the turned view is the front view turned by 90 degrees

    private static Image faces;
    private static int faceW, faceH;
    private static Image body;
    private static int bodyW, bodyH, step, faceX, faceY;

    /** The face sheet and its cell size for the next tiles. */
    public static void setFaces(Image sheet, int w, int h) {
        faces = sheet;
        faceW = w;
        faceH = h;
    }

    /** The tile body (a lit one below it), the spacing of a row and where the face sits. */
    public static void setBodies(Image image, int w, int h, int spacing, int x, int y) {
        body = image;
        bodyW = w;
        bodyH = h;
        step = spacing;
        faceX = x;
        faceY = y;
    }

    private static void region(Image image, int sx, int sy, int w, int h, int x, int y, boolean turned) {
        if (turned) {
            GameCanvas.graphics.drawRegion(image, sx, sy, w, h, 5, 240 - y - h, x, 20);
        } else {
            GameCanvas.graphics.drawRegion(image, sx, sy, w, h, 0, x, y, 20);
        }
    }

    private static void tile(int code, int x, int y, boolean lit, boolean turned, boolean back) {
        region(body, 0, lit && body.getHeight() >= bodyH << 1 ? bodyH : 0, bodyW, bodyH, x, y, turned);
        if (!back && code > 0) {
            region(faces, ((code & 15) - 1) * faceW, (code >> 4 & 3) * faceH, faceW, faceH, x + faceX, y + faceY, turned);
        }
    }

    /** One face alone, turned view. */
    public static void blitCard(Image sheet, int w, int h, int code, int x, int y) {
        region(sheet, ((code & 15) - 1) * w, (code >> 4 & 3) * h, w, h, x, y, true);
    }

    public static void drawTile(int code, int x, int y, boolean lit) {
        tile(code, x, y, lit, false, false);
    }

    public static void drawTileRotated(int code, int x, int y, boolean lit) {
        tile(code, x, y, lit, true, false);
    }

    public static void drawMeld(Graphics g, int meld, int x, int y, boolean stack, boolean reveal) {
        meld(meld, x, y, stack, reveal, false);
    }

    public static void drawMeldRotated(int meld, int x, int y, boolean stack, boolean reveal) {
        meld(meld, x, y, stack, reveal, true);
    }

    /** A meld entry; a kong's fourth tile goes on the middle one when stack is set. */
    private static void meld(int meld, int x, int y, boolean stack, boolean reveal, boolean turned) {
        int kind = meld & 3840;
        int code = meld & 63;
        int n = kind == 0 ? 2 : kind < 768 || kind == 1024 ? 3 : 4;
        for (int k = 0; k < n && k < 3; k++) {
            tile(kind == 256 ? code + k : kind == 1024 ? code + 3 * k : code, x + k * step, y, false, turned, kind == 2816 && !reveal && k != 1);
        }
        if (n == 4) {
            tile(code, stack ? x + step : x + 3 * step, stack ? y - 4 : y, false, turned, false);
        }
    }

    /** A row of tiles, the highlighted one lit and raised; returns its x, or -1. */
    public static int drawCardRow(byte[] cards, int n, int highlight, int x, int y) {
        return row(cards, n, highlight, x, y, false);
    }

    public static int drawCardRowMirror(byte[] cards, int n, int highlight, int x, int y) {
        return row(cards, n, highlight, x, y, true);
    }

    private static int row(byte[] cards, int n, int highlight, int x, int y, boolean turned) {
        int at = -1;
        for (int i = 0; i < n; i++) {
            if (i == highlight) at = x + i * step;
            tile(cards[i], x + i * step, i == highlight ? y - 4 : y, i == highlight, turned, false);
        }
        return at;
    }
}
