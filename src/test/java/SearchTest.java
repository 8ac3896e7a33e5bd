/*
 * Exercises Board's hand masks and SearchState.findMeld, using hands built by FansTest.seat. Each
 * tile kind takes a four-bit field at bit 4*kind, and the count is held as low set bits: 1, 3, 7,
 * 15. findMeld returns the tile to discard, or -1. The claims and kongs it makes show up in moves,
 * moveCount and lastMove. declaresReadyWhenTheHandWaits uses the live BattleView, so Phone.start
 * runs first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The computer seats' search on made hands, and the hand-mask arithmetic it rests on. */
public class SearchTest {
    @BeforeClass
    public static void load() throws Exception {
        Phone.start();
    }

    static int code(String tile) {
        return FansTest.tiles(tile)[0];
    }

    @Test
    public void handMasksKeepTheLowBitForm() {
        long m = 0L;
        for (int i = 0; i < 4; i++) {
            // Four adds of kind 9 fill the field at bit 36 to 15.
            m = Board.addCard(m, 9);
        }
        assertEquals(15L << 36, m);
        assertEquals(7L << 36, Board.removeCard(m, 9));
        // Subtracting three (7) from four (15) leaves one (1). In the next line, kind 2 goes from
        // three to two and kind 3 from two to one.
        assertEquals(1L << 36, Board.removeMask(m, 7L << 36));
        assertEquals(3L << 8 | 1L << 12, Board.removeMask(7L << 8 | 3L << 12, 1L << 8 | 1L << 12));
        assertEquals(0L, Board.removeCard(0L, 1));
        // A result bit marks the first kind of a possible run: kinds 2 and 3 with tile 1 give
        // 1-2-3, which is bit 1. Kinds 7 and 8 with tile 9 give bit 7.
        assertEquals(1 << 1, Board.chowOptions(1L << 8 | 1L << 12, 1));
        assertEquals(1 << 7, Board.chowOptions(1L << 28 | 1L << 32, 9));
        // Kinds 1, 2, 4 and 5 with tile 3 allow three runs: 1-2-3, 2-3-4 and 3-4-5.
        assertEquals(1 << 1 | 1 << 2 | 1 << 3, Board.chowOptions(1L << 4 | 1L << 8 | 1L << 16 | 1L << 20, 3));
        assertEquals(0, Board.chowOptions(1L << 4 | 1L << 16, 3));
        // 0x13 has three set bits. In the next line, 41 is the lower of the two set bits.
        assertEquals(3, Board.countSet(0x13L << 40));
        assertEquals(41, Board.singleCard(1L << 41 | 1L << 50));
        SearchState seat = FansTest.seat("9999p123m", "P5z");
        assertEquals(1L << code("9p"), Board.kongCandidates(seat));
        seat.hand[3] = Board.addCard(0L, code("5z"));
        assertEquals(1 << 1, Board.matchingMelds(seat, code("5z")));
    }

    @Test
    public void discardsAnIsolatedTileAndKeepsItsSets() {
        SearchState seat = FansTest.seat("123m456s789p11z7z", "");
        int out = SearchState.findMeld(seat, (byte) code("5z"), 2);
        assertTrue(out == code("5z") || out == code("7z"));
        // Bits 4, 8 and 12 are one each of kinds 1, 2 and 3, so the run 123m is kept whole.
        assertEquals(0x111L << 4, seat.hand[0]);
        assertEquals(0, seat.moveCount);
    }

    @Test
    public void claimsAPungOrARunThatLowersTheCost() {
        SearchState seat = FansTest.seat("55m123s456p789p1z2z", "");
        int out = SearchState.findMeld(seat, (byte) code("5m"), 33);
        // The pung claim on 5m is recorded as 512|5m. The chow below is recorded as 256 plus its
        // lowest tile, 4m.
        assertEquals(512 | code("5m"), seat.moves[1]);
        assertTrue(out == code("1z") || out == code("2z"));
        seat = FansTest.seat("46m123s456p789p1z2z", "");
        SearchState.findMeld(seat, (byte) code("5m"), 49);
        assertEquals(256 | code("4m"), seat.moves[1]);
        // The claim still needs its discard: no kong may take its place.
        seat = FansTest.seat("55m9999s123p45p1z", "");
        out = SearchState.findMeld(seat, (byte) code("5m"), 33);
        assertEquals(512 | code("5m"), seat.moves[1]);
        assertEquals(1, seat.moveCount);
        assertTrue(out > 0);
        // A tile that mends nothing is declined.
        seat = FansTest.seat("46m123s456p789p1z2z", "");
        assertEquals(-1, SearchState.findMeld(seat, (byte) code("9s"), 49));
        assertEquals(0, seat.moveCount);
    }

    @Test
    public void declaresAKongWithFourOfAKind() {
        SearchState seat = FansTest.seat("999s123m456p789p1z", "");
        assertEquals(-1, SearchState.findMeld(seat, (byte) code("9s"), 2));
        assertEquals(2816 | code("9s"), SearchState.lastMove);
        assertEquals(0L, seat.hand[1]);
    }

    @Test
    public void declaresReadyWhenTheHandWaits() throws Exception {
        BattleView view = Phone.menu().game;
        view.chatLevel = -1;
        SearchState seat = new SearchState(view, (byte) 0);
        seat.hand = FansTest.seat("123m456s789p111z5z", "").hand;
        assertEquals(code("7z"), SearchState.findMeld(seat, (byte) code("7z"), 2));
        assertTrue(seat.ready);
        assertEquals("\u542c!!!!", Phone.get(view, "message"));
        assertEquals(code("6z"), SearchState.findMeld(seat, (byte) code("6z"), 2));
    }

    @Test
    public void aimsAtThirteenOrphansOrSevenPairs() {
        // Ten kinds of terminals and honours: the run 567m goes.
        assertEquals(code("7m"), SearchState.findMeld(FansTest.seat("19m19s19p1234z56m", ""), (byte) code("7m"), 2));
        // Five pairs: the single tiles go, even out of a run.
        assertEquals(code("9p"), SearchState.findMeld(FansTest.seat("1133m2255s66p789p", ""), (byte) code("3m"), 2));
        SearchState seat = FansTest.seat("1133m2255s66p789p", "");
        // With five pairs, an 8p offered under 33 is declined, and no move is recorded.
        assertEquals(-1, SearchState.findMeld(seat, (byte) code("8p"), 33));
        assertFalse(SearchState.lastMove > 0);
    }
}
