/*
 * Tests Board's win detection and fan scoring on hands written as text such as "123m45s7z". tiles
 * turns text into tile codes, and seat loads those codes and the meld strings into a SearchState.
 * Each ROWS case resets Board's static round fields, confirms with findMove that the tile wins,
 * and scores with startMove. It then checks that Board.points equals each counted fan times its
 * value, and that the listed fans are counted and the excluded ones are not. Board's state is
 * static and shared across tests, so every test sets the wall, queue and dealer fields its scoring
 * reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Winning hands, ready hands and the fans of the Chinese official rules, on hands made for them. */
public class FansTest {
    @BeforeClass
    public static void load() throws Exception {
        // The loading screen that Phone.start runs fills tables such as Board.fanValues, which
        // every score here reads.
        Phone.start();
    }

    /** Tile codes of "123m45s7z" (m, s, p numbered suits, z honours). */
    static int[] tiles(String text) {
        // The buffer is sized by character count, an upper bound because each tile takes at least
        // one character; Board.parse fills it and returns the real count.
        byte[] codes = new byte[text.length()];
        int[] tiles = new int[Board.parse(text, codes)];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = codes[i];
        }
        return tiles;
    }

    static SearchState seat(String hand, String melds) {
        SearchState seat = new SearchState(null, (byte) 1);
        for (int code : tiles(hand)) {
            // code >> 4 picks the hand word of the tile's suit, and addCard returns that word with
            // one more tile of the code.
            seat.hand[code >> 4] = Board.addCard(seat.hand[code >> 4], code);
        }
        for (String m : melds.trim().isEmpty() ? new String[0] : melds.trim().split(" ")) {
            // The first letter picks the meld kind from the table in "CPKA" order, and it is ORed
            // with the code of the meld's first tile. For example, "P5z" gives 512 | code of 5z.
            // The pre-increment leaves moves[0] unused, so melds start at index 1.
            seat.moves[++seat.moveCount] = new int[] {256, 512, 768, 2816}["CPKA".indexOf(m.charAt(0))] | tiles(m.substring(1))[0];
        }
        return seat;
    }

    /**
     * Each row: concealed hand; winning tile; 1 discard, 2 self-drawn (4 after a kong); melds (C chow,
     * P pung, K exposed kong, A concealed kong); fans counted; fans excluded. Seat 1 plays
     * fourth from dealer 0, in an east round: it sits north.
     */
    static final String[] ROWS = {
        "111z222z333z444z5z;5z;2;;1 11 12;38 49 60 61 73",
        "555z666z777z123m4m;4m;1;;2;54 59",
        "234s234s666s888s6z;6z;1;;3;50",
        "1112345678999m;5m;2;;4;22 56 62 73",
        "5z;5z;1;K1m K2s A3p K4z;5;17 49 57 67 74 79",
        "2233445566778p;8p;1;;6;19 22 79",
        "19m19s19p1234567z;1m;1;;7;18 52 62",
        "111m999m111s999s9p;9p;1;;8;18 49 55 73",
        "111z222z333z44z56m;7m;1;;9;38",
        "555z666z77z123m45m;6m;1;;10;54 59",
        "111z222z555z666z7z;7z;1;;11;49 73",
        "111m222s333p444s5z;5z;2;;12;33 49 56 66",
        "1122337788995m;5m;1;;13;19 22 63 69 72",
        "111122223333m5s;5s;1;;14;23 64 69",
        "111s222s333s444s5m;5m;1;;15;24 49",
        "123m234m345m456m9p;9p;1;;16;30 71",
        "456p7z;7z;1;K1m K2s K3p;17;57 74",
        "111m999s111z222z5z;5z;1;;18;49 55 73",
        "1133m2255s6699p7z;7z;1;;19;62 79",
        "1234567z147m258s;3p;1;;20;34",
        "222m444s666p888m2s;2s;1;;21;49 68",
        "123456789m111m9m;9m;1;;22 28;76",
        "123m456s5p;5p;1;C1m C1m;23;69",
        "222p333p444p789m1s;1s;1;;24;23",
        "789m789s789p777m8s;8s;1;;25;36 76",
        "456m456s456p444m5s;5s;1;;26;68",
        "123m123s123p111m2s;2s;1;;27;37",
        "123456789s111z5z;5z;1;;28;71 72",
        "123789m123789s5p;5p;1;;29;63 70 72",
        "123m234m345m777p5s;5s;1;;30",
        "345m456s555p567m5s;5s;1;;31;68",
        "222m222s222p789m5s;5s;1;;32;65",
        "111m555s999p234m7z;7z;1;;33;66",
        "147m258s369p1357z;2z;1;;34 35;52 62",
        "147m258s369p111z2z;2z;1;;35;34",
        "678m789s789p678s6p;6p;1;;36;76",
        "123m234s234p123s4m;4m;1;;37",
        "111z222z333z567m9p;9p;1;;38;9",
        "123m456s789p111z9s;9s;1;;39",
        "123p345p888p456s7z;7z;1;;40;75",
        "345m345s345p111z9m;9m;1;;41;70",
        "222m333s444p111z9m;9m;1;;42",
        "56789p22z;7p;1;C2m C3s;43",
        "123m456s789p11z55s;5s;2;;56;62 80",
        "123s456p11z55s;5s;2;C1m;80",
        "123m456s789p11z55s;5s;1;;62",
        "123m456m234s789p5s;5s;1;;63",
        "11112344m456s78p;9p;1;;64",
        "333m333s456p789p5z;5z;1;;65",
        "111m555s123p456p7z;7z;1;;66",
        "456s789p123m1z;1z;1;A9s;67",
        "234m456s678p345m5m;5m;1;;68",
        "123123m456s789p5z;5z;1;;69",
        "123m123s456p789p5z;5z;1;;70",
        "123456m789s11z55z;5z;1;;71",
        "123789m456s11z55z;5z;1;;72",
        "123s456p789p5z;5z;1;P1m;73",
        "456s789p123p1z;1z;1;K9m;74",
        "123m456m789s11z55z;5z;1;;75",
        "123m456s789p1155m;5m;1;;76",
        "12m456s789p555z11z;3m;1;;77",
        "13m456s789p555z11z;2m;1;;78",
        "123m456s789p111p1z;1z;1;;79",
        "123m1p;1p;1;P5z P1z P4z;55 59 60 61",
        "123m1p;1p;1;P5z P1z P2z;55 59 60 73;61",
        "11113m789p789s55z;2m;1;;78",
        "147m258s369p1z;1z;1;P5z;35 59 79",
        "147m258s369p111z9m;9m;1;;35 60 79",
        "147m258s369p456m7s;7s;1;;35 63 79",
        "123123456m789p5z;5z;1;;69 71",
        "2z;2z;1;P5z P6z C1m C4s;53 54;79",
        "123m456s1z;1z;1;A1p A2p;48;66 67",
        "123m456s1z;1z;1;K1p K2p;57;74",
    };

    @Test
    public void eachFanIsCountedAndItsExclusionsAreNot() {
        for (String row : ROWS) {
            // The -1 limit keeps trailing empty fields, so a row that ends in ';' still has an
            // empty exclusion field instead of none.
            String[] f = row.split(";", -1);
            SearchState seat = seat(f[0], f[3]);
            // Board keeps these from the previous row, so each row starts from the same state.
            // With wallFront below wallBack the wall still holds tiles, and with queueSize 0 no
            // discards lie face up.
            Board.dealer = 0;
            Board.roundBits = 0;
            Board.wallFront = 60;
            Board.wallBack = 135;
            Board.queueSize = 0;
            int tile = tiles(f[1])[0];
            // found stays 0 when the tile does not complete the hand, so a row that is not a
            // winning hand fails here before it is scored.
            Board.findMove(seat.hand, tile, 31);
            assertTrue(row, Board.found != 0);
            Board.startMove(seat, tile, Integer.parseInt(f[2]));
            int sum = 0;
            for (int i = 1; i <= 80; i++) {
                // Fan i's value is read at index (i - 1) * 81. Fan 1 is at 0 and fan 2 at 81, and
                // a fan counted twice adds its value twice.
                sum += Board.fanCounts[i] * Board.fanValues[(i - 1) * 81];
            }
            assertEquals(row, sum, Board.points);
            for (String n : f[4].split(" ")) {
                assertTrue(row + " counts " + n, Board.fanCounts[Integer.parseInt(n)] > 0);
            }
            // Rows with only five fields have no exclusions; empty entries from extra spaces or a
            // trailing ';' are skipped.
            for (String n : f.length > 5 ? f[5].trim().split(" ") : new String[0]) {
                if (!n.isEmpty()) assertEquals(row + " excludes " + n, 0, Board.fanCounts[Integer.parseInt(n)]);
            }
        }
    }

    /**
     * Unlike the ROWS test, no findMove check runs and Board's fields are not reset, so the caller
     * must set the wall and queue first.
     */
    static SearchState scored(String hand, String melds, String tile, int how) {
        SearchState seat = seat(hand, melds);
        Board.startMove(seat, tiles(tile)[0], how);
        return seat;
    }

    @Test
    public void theWayOfWinningAndTheVisibleTilesScore() {
        // Four empty seats are enough for setupRound to prepare a round, so the later scoring
        // reads a full round state.
        SearchState[] table = {seat("", ""), seat("", ""), seat("", ""), seat("", "")};
        Board.resetBoard();
        Board.setupRound(table, 0, "", -1);
        Board.wallFront = 136;
        scored("123m456s789p555z1z", "", "1z", 2);
        assertTrue(Board.fanCounts[44] > 0 && Board.fanCounts[80] == 0);
        scored("123m456s789p555z1z", "", "1z", 1);
        assertTrue(Board.fanCounts[45] > 0);
        // From here on the wall is not empty, so how the tile was won, not the last-tile case,
        // decides the fans.
        Board.wallFront = 60;
        scored("123m456s789p555z1z", "", "1z", 6);
        assertTrue(Board.fanCounts[46] > 0 && Board.fanCounts[80] == 0);
        // Last of its kind: three 3m already lie face up, not counting the discard won on.
        for (int i = 0; i < 3; i++) {
            // Seat 0 is recorded as the discarder of each 3m; the queue shows them only once
            // queueSize covers them.
            Board.playedCards[i] = 3;
            Board.playedSeats[i] = 0;
        }
        Board.queueSize = 3;
        scored("12m456s789p555z11z", "", "3m", 2);
        assertTrue(Board.fanCounts[58] > 0);
        scored("12m456s789p555z11z", "", "3m", 5);
        assertTrue(Board.fanCounts[47] > 0 && Board.fanCounts[58] == 0);
        // Only two 3m now lie face up, so the 3m won on is not the last of its kind.
        Board.queueSize = 2;
        scored("12m456s789p555z11z", "", "3m", 1);
        assertEquals(0, Board.fanCounts[58]);
        Board.queueSize = 0;
    }

    @Test
    public void twoDoublePungsCountTwice() {
        // 222 is a pung in m and in s, and 555 in m and in p: two same-rank pairs of pungs, so fan
        // 65 counts twice.
        scored("222555m222s555p1z", "", "1z", 1);
        assertEquals(2, Board.fanCounts[65]);
    }

    @Test
    public void waitFansNeedASingleWaitingTile() {
        // 23m waits on 1m and 4m: no edge wait on 4m.
        scored("23m456s789p555z11z", "", "4m", 1);
        assertEquals(0, Board.fanCounts[77]);
        // The chicken hand scores 8 when nothing else counts.
        scored("56789p22z", "C2m C3s", "7p", 1);
        assertEquals(1, Board.fanCounts[43]);
        assertEquals(8, Board.points);
    }

    @Test
    public void winningAndReadyHands() {
        assertTrue(Board.isReady(seat("1133m2255s6699p7z", "").hand, true));
        assertFalse(Board.isReady(seat("1133m2255s6699p7z", "").hand, false));
        // Each ready hand is followed by one with a single tile changed (19p to 18p, 369p to
        // 368p), which breaks the shape.
        assertTrue(Board.isReady(seat("19m19s19p1234566z", "").hand, true));
        assertFalse(Board.isReady(seat("19m19s18p1234566z", "").hand, true));
        assertTrue(Board.isReady(seat("147m258s369p1357z", "").hand, true));
        assertFalse(Board.isReady(seat("147m258s368p1357z", "").hand, true));
        // This hand needs 1z to complete 555z and a 1z pair; 2z completes nothing, so found stays
        // 0.
        Board.findMove(seat("123m456s789p555z1z", "").hand, tiles("2z")[0], 31);
        assertEquals(0, Board.found);
        // With a meld, the hand of ten tiles plus one wins as three sets and a pair.
        Board.findMove(seat("456s789p555z1z", "C1m").hand, tiles("1z")[0], 31);
        assertTrue(Board.found != 0);
        // The mask sets one bit per discard code that leaves a ready hand. Only 9m works, leaving
        // 123m456s789p11z55s waiting on 1z or 5s, so only bit 9 is set.
        long good = Board.readyDiscards(seat("123m456s789p11z55s9m", "").hand, true);
        assertTrue(good == 1L << 9);
        assertEquals(0L, Board.readyDiscards(seat("159m456s789p11z5s7z", "").hand, true));
    }
}
