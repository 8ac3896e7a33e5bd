import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** The game played through GameCanvas with the phone's keys, one test a feature. */
public class GameTest {
    /** The loading screen runs GameMenu.load and loadBanks, then asks for the sound prompt. */
    @Test
    public void start() throws Exception {
        Phone.start();
        assertEquals(7, GameMenu.state);
        assertEquals(88, Board.fanValues[0]);
        assertEquals(36, ((TextLines) Phone.get(Phone.menu(), "rules")).lineCount);
        assertNotNull(GameMenu.pnotes[4]);
    }

    /** F1 turns sound on, F2 off; the mascot and the title wipe lead to the splash and the menu. */
    @Test
    public void soundPrompt() throws Exception {
        Phone.start();
        Phone.key(-6);
        assertEquals(80, GameCanvas.volume);
        Phone.start();
        Phone.key(-7);
        assertEquals(0, GameCanvas.volume);
        Phone.frames(20);
        assertEquals(1, GameMenu.state);
        Phone.frames(60);
        assertEquals(0, GameMenu.state);
        Phone.key(50);
        assertEquals(2, GameMenu.state);
    }

    /** The championship entry is refused until record byte 97 is set; Exit quits. */
    @Test
    public void mainMenu() throws Exception {
        Phone.toMainMenu();
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(2, GameMenu.state);
        GameCanvas.writeByte((byte) 1, 97);
        Phone.key(-5);
        assertEquals(5, GameMenu.state);
        assertEquals(2, Phone.menu().menuMode);
        for (int i = 0; i < 6; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        assertEquals(1, GameMenu.row);
        assertFalse((Boolean) Phone.get(GameCanvas.class, "stopped"));
        for (int i = 0; i < 4; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        assertTrue((Boolean) Phone.get(GameCanvas.class, "stopped"));
    }

    /** Help shows the rules 15 lines a page; left and right turn the pages, F2 goes back. */
    @Test
    public void help() throws Exception {
        Phone.toMainMenu();
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(4, GameMenu.state);
        assertEquals(3, Phone.get(Phone.menu(), "pageCount"));
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-4);
        assertEquals(2, Phone.get(Phone.menu(), "page"));
        Phone.key(-3);
        assertEquals(1, Phone.get(Phone.menu(), "page"));
        Phone.key(-7);
        assertEquals(2, GameMenu.state);
    }

    /** Settings: volume, chat level (record byte 17) and table orientation (record byte 1). */
    @Test
    public void settings() throws Exception {
        Phone.toMainMenu();
        for (int i = 0; i < 3; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        assertEquals(3, GameMenu.state);
        Phone.frames(8);
        Phone.key(-3);
        assertEquals(64, GameCanvas.volume);
        Phone.key(-2);
        Phone.key(-3);
        Phone.key(-2);
        Phone.key(-4);
        GameCanvas.loadRecords();
        assertEquals(-1, GameCanvas.readByte(17));
        assertEquals(1, GameCanvas.readByte(1));
        assertEquals(-1, Phone.menu().game.chatLevel);
        assertTrue(Phone.menu().game.flipped);
        Phone.key(-6);
        Phone.frames(8);
        assertEquals(2, GameMenu.state);
    }

    /** About: the box opens from the highlighted row and closes back to the menu. */
    @Test
    public void about() throws Exception {
        Phone.toMainMenu();
        for (int i = 0; i < 4; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        assertEquals(8, GameMenu.state);
        Phone.frames(13);
        assertEquals(220, Phone.menu().rw);
        Phone.key(-5);
        Phone.frames(14);
        assertEquals(2, GameMenu.state);
    }

    /** The mode menu refuses to continue with no saved game; back returns to the menu. */
    @Test
    public void modeMenu() throws Exception {
        Phone.toMainMenu();
        Phone.key(-5);
        assertEquals(5, GameMenu.state);
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(5, GameMenu.state);
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(2, GameMenu.state);
    }

    /** Character select: each computer seat gets the chosen character's sheet; F1 deals. */
    @Test
    public void characterSelect() throws Exception {
        Phone.toMainMenu();
        Phone.key(-5);
        Phone.key(-5);
        assertEquals(22, GameMenu.state);
        Phone.key(-4);
        Phone.key(-5);
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-6);
        assertEquals(33, GameMenu.state);
        BattleView game = Phone.menu().game;
        assertEquals(1, game.seats[0].seatId);
        assertEquals(3, game.seats[2].seatId);
        assertEquals(2, game.seats[3].seatId);
        assertEquals(12, game.seats[0].animator.partCount);
        assertEquals(4, game.basePoints);
    }

    /** Every tile of the 136 in hands, melds, unclaimed discards and the wall, by code. */
    static int[] tiles(BattleView game) throws Exception {
        int[] n = new int[64];
        for (SearchState seat : game.seats) {
            for (int code = 1; code < 64; code++) {
                n[code] += Board.count(seat.hand[code >> 4], code & 15);
            }
            for (int i = 1; i <= seat.moveCount; i++) {
                int kind = seat.moves[i] & 3840;
                int code = seat.moves[i] & 63;
                for (int k = 0; k < (kind >= 768 ? 4 : 3); k++) {
                    n[kind == 256 ? code + k : code]++;
                }
            }
        }
        for (int i = 0; i < Board.queueSize; i++) {
            if ((Board.playedSeats[i] & 64) == 0) n[Board.playedCards[i]]++;
        }
        byte[] wall = (byte[]) Phone.get(Board.class, "wall");
        for (int i = Board.wallFront; i <= Board.wallBack; i++) {
            n[wall[i]]++;
        }
        return n;
    }

    /** Rounds: the deal (F1 skips it), turns and discards keep the 136 tiles; an empty wall draws. */
    @Test
    public void roundsKeepTheWallAndEndDrawn() throws Exception {
        BattleView game = Phone.singleGame();
        assertEquals(13, Board.handSize);
        for (int turn = 0; turn < 300; turn++) {
            // Checked just after a discard is recorded, before anyone claims it.
            Phone.play(400, () -> GameMenu.state == 46 && GameMenu.pending == 35 || GameMenu.state == 45);
            if (GameMenu.state == 45) {
                game = Phone.singleGame();
                continue;
            }
            int[] n = tiles(game);
            for (int code = 1; code < 56; code++) {
                assertEquals("tile " + code, (code & 15) > 0 && (code & 15) <= (code >> 4 == 3 ? 7 : 9) ? 4 : 0, n[code]);
            }
            Phone.frames(1);
        }
        boolean drawn = false;
        for (int tries = 0; tries < 20 && !drawn; tries++) {
            Phone.play(3000, Phone::seatOneToPlay);
            // Seat 1 drew the last tile.
            Board.wallBack = Board.wallFront - 1;
            Phone.play(400, () -> GameMenu.state == 38 || GameMenu.state == 43);
            drawn = GameMenu.state == 38 && Board.winner == -1;
        }
        assertTrue(drawn);
        Phone.frames(8);
        Phone.key(-6);
        assertEquals(33, GameMenu.state);
    }

    /** Plays until seat 2 is about to discard a tile of a numbered suit, rank 2 to 7. */
    static int seatTwoDiscards() {
        Phone.play(2000, () -> GameMenu.state == 46 && Board.currentSeat == 2 && Phone.menu().game.pendingCard < 48
                && (Phone.menu().game.pendingCard & 15) >= 2 && (Phone.menu().game.pendingCard & 15) <= 7 && !Phone.menu().game.activeSeat.ready);
        return Phone.menu().game.pendingCard;
    }

    /** Up to n more tiles of code into the seat's hand, never more than four. */
    static void give(SearchState seat, int code, int n) {
        for (int i = 0; i < n && Board.count(seat.hand[code >> 4], code & 15) < 4; i++) {
            seat.hand[code >> 4] = Board.addCard(seat.hand[code >> 4], code);
        }
    }

    static int kongs(SearchState seat) {
        int n = 0;
        for (int i = 1; i <= seat.moveCount; i++) {
            n += (seat.moves[i] & 3840) >= 768 ? 1 : 0;
        }
        return n;
    }

    /** Seat 1's offer menu: chow (choosing the run), pung, and the own-turn kong (key 8). */
    @Test
    public void claims() throws Exception {
        BattleView game = Phone.singleGame();
        SearchState me = game.activeSeat;
        int moves = 0;
        for (int tries = 0; tries < 20 && moves < 1; tries++) {
            int tile = seatTwoDiscards();
            give(me, tile - 1, 1);
            give(me, tile + 1, 1);
            give(me, tile + 2, 1);
            Phone.play(50, () -> GameMenu.state == 34 || GameMenu.state == 32);
            if (GameMenu.state != 34 || (game.flags & 1) == 0) continue;
            // Two runs or more take the tile: the choice starts on the highest and moves on.
            Phone.key(-3);
            assertEquals(36, GameMenu.state);
            assertEquals(tile & 15, GameMenu.row);
            Phone.key(-2);
            int run = GameMenu.row;
            assertTrue(run < (tile & 15));
            Phone.key(-5);
            assertEquals(256 | (tile & 240) + run, me.moves[me.moveCount]);
            moves = me.moveCount;
        }
        assertEquals(1, moves);
        for (int tries = 0; tries < 20 && moves < 2; tries++) {
            int tile = seatTwoDiscards();
            give(me, tile, 2);
            Phone.play(50, () -> GameMenu.state == 34 || GameMenu.state == 32);
            if (GameMenu.state != 34 || (game.flags & 2) == 0) continue;
            Phone.key(-4);
            assertEquals(512 | tile, me.moves[me.moveCount]);
            moves = me.moveCount;
        }
        assertEquals(2, moves);
        Phone.play(3000, Phone::seatOneToPlay);
        int kongs = kongs(me);
        give(me, Board.drawnCard, 3);
        Phone.key(56);
        if (GameMenu.state == 37) Phone.key(-5);
        assertEquals(kongs + 1, kongs(me));
    }

    /** Key 0 arms the ready declaration; the hint shows first; a ready seat plays on by itself. */
    @Test
    public void readyHand() throws Exception {
        BattleView game = Phone.singleGame();
        SearchState me = game.activeSeat;
        Phone.play(3000, () -> Phone.seatOneToPlay() && Board.drawnCard != FansTest.tiles("5z")[0]);
        me.hand = FansTest.seat("123m456s789p111z5z", "").hand;
        int discards = Board.queueSize;
        Phone.key(55);
        assertTrue((Long) Phone.get(game, "readyDiscards") > 0);
        Phone.key(48);
        Phone.key(-7);
        assertTrue(me.ready);
        // No 5z is left in the wall or the other hands, so the next draw does not win.
        byte[] wall = (byte[]) Phone.get(Board.class, "wall");
        for (int i = Board.wallFront; i <= Board.wallBack; i++) {
            if (wall[i] == 53) wall[i] = 1;
        }
        for (SearchState seat : game.seats) {
            if (seat != me) seat.hand[3] &= ~(15L << 20);
        }
        long[] ready = me.hand.clone();
        int mine = 0;
        for (int i = 0; i < 600 && mine < 2; i++) {
            // Another seat's claim waits for a confirm key; seat 1's own turn takes none.
            if (GameMenu.state == 39 && GameMenu.fade == 1) Phone.key(-6);
            else Phone.frames(1);
            mine = 0;
            for (int j = discards; j < Board.queueSize; j++) {
                mine += (Board.playedSeats[j] & 15) == 1 ? 1 : 0;
            }
        }
        // After the discard that declared it, seat 1 discarded the tile it drew without a key and
        // is still ready.
        assertEquals(2, mine);
        assertArrayEquals(ready, me.hand);
        assertTrue(me.ready);
    }

    /** Seat 1 is dealt a hand that the next wall tile completes, draws it and declares the win. */
    static BattleView selfDrawnWin() throws Exception {
        BattleView game = Phone.singleGame();
        Phone.play(3000, () -> Board.currentSeat == 1 && Board.drawnCard == 0 && GameMenu.pending == 32);
        byte[] wall = (byte[]) Phone.get(Board.class, "wall");
        int next = (Board.moveFlags & 4) != 0 ? wall[Board.wallBack] : wall[Board.wallFront];
        StringBuilder hand = new StringBuilder();
        for (String pung : new String[] {"111m", "555s", "999p", "777z", "333m"}) {
            if (hand.length() < 16 && FansTest.tiles(pung)[0] != next) hand.append(pung);
        }
        game.activeSeat.hand = FansTest.seat(hand.toString(), "").hand;
        game.activeSeat.moveCount = 0;
        give(game.activeSeat, next, 1);
        Phone.frames(2);
        assertEquals(34, GameMenu.state);
        Phone.key(-1);
        Phone.play(100, () -> GameMenu.state == 44);
        assertEquals(1, Board.winner);
        return game;
    }

    /** The seats' scores before a payment: earlier rounds of the game may have paid already. */
    static int[] scores(BattleView game) {
        int[] scores = new int[4];
        for (int i = 0; i < 4; i++) {
            scores[i] = game.seats[i].score;
        }
        return scores;
    }

    /** The winning hand is laid out with its fans; F1 pays (self-draw: all pay) and deals on. */
    @Test
    public void scoring() throws Exception {
        BattleView game = selfDrawnWin();
        assertEquals(1, Board.mode);
        assertTrue(Board.fanCounts[12] > 0 && Board.fanCounts[80] > 0);
        assertEquals("自摸", Phone.menu().itemNames.getLine(79 * 4));
        int points = Board.points;
        int[] before = scores(game);
        Phone.key(-6);
        assertEquals(before[1] + (3 * points + 3 * 4) * 100, game.seats[1].score);
        assertEquals(before[2] - (points + 4) * 100, game.seats[2].score);
        assertEquals(33, GameMenu.state);
        assertEquals(1, GameCanvas.readByte(433));
    }

    /** A discard win: the discarder pays the points, the others the base points. */
    @Test
    public void discarderPaysMore() throws Exception {
        BattleView game = Phone.singleGame();
        int tile = seatTwoDiscards();
        game.activeSeat.hand = FansTest.seat("111z999p777z333z", "").hand;
        give(game.activeSeat, tile, 1);
        Phone.play(50, () -> GameMenu.state == 34);
        Phone.key(-1);
        Phone.play(100, () -> GameMenu.state == 44);
        int points = Board.points;
        int[] before = scores(game);
        Phone.key(-6);
        assertEquals(before[1] + (points + 3 * 4) * 100, game.seats[1].score);
        assertEquals(before[2] - (points + 4) * 100, game.seats[2].score);
        assertEquals(before[0] - 4 * 100, game.seats[0].score);
    }

    /** After the sixteenth round the result shows; a first single-game win unlocks byte 97. */
    @Test
    public void resultUnlocksTheChampionship() throws Exception {
        selfDrawnWin();
        Board.roundBits = 15;
        Phone.key(-6);
        assertEquals(45, GameMenu.state);
        Phone.frames(10);
        Phone.key(-6);
        assertEquals(10, GameMenu.state);
        assertEquals(1, GameCanvas.readByte(97));
        Phone.key(-6);
        assertEquals(2, GameMenu.state);
    }

    /** Championship: the eight opponents in random order, stages at base points 4, 6, 8. */
    @Test
    public void championship() throws Exception {
        Phone.toMainMenu();
        GameCanvas.writeByte((byte) 1, 97);
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-5);
        assertEquals(23, GameMenu.state);
        BattleView game = Phone.menu().game;
        int order = Phone.menu().opponentOrder;
        int seen = 0;
        for (int i = 0; i < 8; i++) {
            seen |= 1 << (order >> 4 * i & 15);
        }
        assertEquals(255, seen);
        assertEquals(order & 15, game.seats[0].seatId);
        assertEquals(4, game.basePoints);
        Phone.frames(22);
        assertEquals(33, GameMenu.state);
        game.seats[1].score = 20001;
        game.leader = 1;
        GameMenu.requestState(45);
        Phone.frames(10);
        Phone.key(-6);
        assertEquals(23, GameMenu.state);
        assertEquals(2, Phone.menu().step);
        assertEquals(6, game.basePoints);
        assertEquals(5000, game.seats[1].score);
    }

    /** A saved game continues from the mode menu at the round it reached. */
    @Test
    public void continueSavedGame() throws Exception {
        BattleView game = Phone.singleGame();
        game.seats[2].score = 7700;
        game.endTurn();
        GameMenu.requestState(2);
        Phone.frames(2);
        Phone.key(-5);
        assertEquals(1, GameMenu.row);
        Phone.key(-5);
        assertEquals(33, GameMenu.state);
        assertEquals(1, Board.roundBits);
        assertEquals(3, Board.dealer);
        assertEquals(7700, game.seats[2].score);
    }

    /** The in-game menu: resume, settings, back to the main menu with confirm, exit with confirm. */
    @Test
    public void inGameMenu() throws Exception {
        Phone.singleGame();
        Phone.play(3000, Phone::seatOneToPlay);
        Phone.key(-6);
        assertEquals(13, GameMenu.state);
        Phone.key(-5);
        assertEquals(32, GameMenu.state);
        Phone.key(-6);
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(3, GameMenu.state);
        Phone.frames(8);
        Phone.key(-6);
        Phone.frames(8);
        assertEquals(13, GameMenu.state);
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(14, GameMenu.state);
        Phone.key(-7);
        assertEquals(13, GameMenu.state);
        for (int i = 0; i < 3; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        assertEquals(15, GameMenu.state);
        Phone.key(-6);
        assertTrue((Boolean) Phone.get(GameCanvas.class, "stopped"));
    }

    /** '*' turns the table; holding 3 shows all discards and holding 1 all melds. */
    @Test
    public void tableViews() throws Exception {
        BattleView game = Phone.singleGame();
        Phone.play(3000, Phone::seatOneToPlay);
        Phone.key(42);
        assertTrue(game.flipped);
        assertEquals(1, GameCanvas.readByte(1));
        Phone.canvas.keyPressed(51);
        Phone.frames(3);
        assertEquals(40, GameMenu.state);
        Phone.canvas.keyReleased(51);
        Phone.frames(3);
        assertEquals(32, GameMenu.state);
        Phone.canvas.keyPressed(49);
        Phone.frames(3);
        assertEquals(41, GameMenu.state);
        Phone.canvas.keyReleased(49);
        Phone.frames(3);
        assertEquals(32, GameMenu.state);
    }

    /** Hidden, the game shows the pause screen; F1 resumes it and restarts the music. */
    @Test
    public void pause() throws Exception {
        Phone.start();
        Phone.key(-6);
        Phone.frames(15);
        Object player = Phone.get(MusicTrack.class, "player");
        Phone.canvas.hideNotify();
        Phone.key(-5);
        assertTrue((Boolean) Phone.get(GameCanvas.class, "paused"));
        assertEquals(1, GameMenu.state);
        Phone.key(-6);
        assertFalse((Boolean) Phone.get(GameCanvas.class, "paused"));
        assertTrue(player != Phone.get(MusicTrack.class, "player"));
        assertEquals(GameMenu.bgm, Phone.get(GameCanvas.class, "currentTrack"));
    }

    /** The title music loops, the menus sound once, and volume 0 plays nothing. */
    @Test
    public void music() throws Exception {
        Phone.start();
        Phone.key(-6);
        Phone.frames(15);
        assertEquals(GameMenu.bgm, Phone.get(GameCanvas.class, "currentTrack"));
        assertTrue((Boolean) Phone.get(GameCanvas.class, "looping"));
        Phone.frames(60);
        Phone.key(-5);
        Phone.key(-5);
        assertEquals(GameMenu.selectSound, Phone.get(GameCanvas.class, "currentTrack"));
        assertFalse((Boolean) Phone.get(GameCanvas.class, "looping"));
        // The end of a sound that the music cut short may come once the music has its player.
        GameCanvas.playOnce(GameMenu.discardSound);
        Player sound = (Player) Phone.get(MusicTrack.class, "player");
        GameCanvas.playMusic(GameMenu.bgm);
        GameMenu.discardSound.playerUpdate(sound, PlayerListener.END_OF_MEDIA, null);
        assertNotNull(Phone.get(MusicTrack.class, "player"));
        Phone.start();
        GameCanvas.stopMusic();
        Phone.key(-7);
        Phone.frames(15);
        assertNull(Phone.get(GameCanvas.class, "currentTrack"));
    }

    /** The computer seats chatter as often as the chat setting allows: never at -1. */
    @Test
    public void chatter() throws Exception {
        BattleView game = Phone.singleGame();
        Board.winner = 1;
        game.chatLevel = -1;
        GameMenu.requestState(43);
        Phone.frames(13);
        assertFalse((Boolean) Phone.get(game, "messageVisible"));
        game.chatLevel = 1;
        GameMenu.requestState(43);
        for (int i = 0; i < 15 && !(Boolean) Phone.get(game, "messageVisible"); i++) {
            Phone.frames(1);
        }
        assertTrue((Boolean) Phone.get(game, "messageVisible"));
        String said = (String) Phone.get(game, "message");
        boolean known = false;
        for (int i = 0; i < 12; i++) {
            known |= said.equals(game.chatLines.getLine(i)) || said.equals(game.seats[(Integer) Phone.get(game, "messageSeat")].animator.textLines.getLine(i));
        }
        assertTrue(said, known);
    }
}
