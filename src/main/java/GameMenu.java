/*
 * Drives every non-battle screen of the game and hands the battle screens to BattleView, all from
 * one paint call per frame. Key handlers and draw methods call requestState, which only stores the
 * target in pending. applyState later copies pending into state, clears the shared frame and fade
 * counters and prepares per-state fields, so a switch takes effect on the next applyState call and
 * not mid-frame. Each draw method reads GameCanvas.keyCode, acts on it and then paints, and the
 * screens share the static row, frame and fade and the cached dialog rectangle rx, ry, rw, rh.
 * load must run before loadBanks, because loadBanks stores its banks into the BattleView that load
 * creates.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Menu screens and the per-state paint dispatcher. */
public final class GameMenu {
/**
 * Screen size in pixels; every clip change here ends by restoring the full 0, 0, W, H clip.
 */
private static final int W = 240, H = 320;

/**
 * Current screen id, read by paint. It is -1 after construction, and paint draws nothing for -1
 * until a request is applied.
 */
public static int state;
/**
 * Requested screen id, or -1 when no switch is waiting. applyState consumes it, and a later
 * requestState in the same frame overwrites an earlier one.
 */
public static int pending = -1;
/**
 * Screen that was current before the last switch; the back keys and the settings and about dialogs
 * return to it.
 */
public static int prev = -1;
/**
 * Per-screen counter, cleared on every switch: the blink phase on the splash, the slide step of
 * banners, and the scroll offset of the fan list on the score screen.
 */
public static int frame;
/**
 * Second per-screen counter, also cleared on every switch: wipe progress, the dialog closing flag,
 * banner position, or the blink phase of the score marker.
 */
public static int fade;
/**
 * Highlighted entry of whichever list the current screen shows.
 */
public static int row;
/** loading screen: prompt blink countdown and progress steps */
public static int loadTimer, loadProgress;
/**
 * Battle renderer and game logic, created in load; most in-game states call straight into it.
 */
public BattleView game;
/** animation tick used to blink the soft-key icons */
private static int animTick = 0;
/**
 * Help text, shown 15 lines per page by drawHelp.
 */
private TextLines rules;
private int page;
private int pageCount;
private int lineCount;
/** horizontal slide offsets for the mascot leaving the sound prompt */
private static int[] slideOffsets = {11, 22, 33, 44, 44, 44, 44, 33, 11, -10, -50, -100, -160};
public TextLines itemNames;
private ResourceReader iconBank;
/**
 * Background bank; drawBackground draws its image 1 over the whole screen.
 */
private ResourceReader bankBg;
/**
 * Digit strip for the winner's amount and the point total on the score screen.
 */
public Image winDigits;
/**
 * Game mode picked from the main menu: 1 is the single game, 2 the three-stage run, and drawResult
 * also handles 3.
 */
public int menuMode;
/**
 * Stage number 1..3 of the menuMode 2 run.
 */
public int step;
/**
 * Title music, started on entering state 1 and stopped on entering state 2.
 */
public static MusicTrack bgm;
public static MusicTrack moveSound;
public static MusicTrack discardSound;
public static MusicTrack selectSound;
public static MusicTrack[] notes;
public static MusicTrack[] pnotes;
/**
 * Per-prop counters for drawBackground: 0..6 is the frame shown, negative values count up through
 * an idle pause. Starting at -1, every prop first appears on the second call.
 */
private byte[] idleCD = {-1, -1, -1, -1, -1, -1};
/**
 * Centre positions of the six background props, paired by index with idleCD.
 */
private short[] iconX = {49, 34, 167, 208, 43, 155};
private short[] iconY = {186, 263, 180, 132, 20, 33};

/** dialog metrics cached between frames */
public int rx, ry, rw, rh;
/**
 * Per-character offset tables, eight entries each, filled by readOffsets and indexed by character
 * id in drawCharacterSelect.
 */
public byte[] sideWidth;
public byte[] sideHeight;
public byte[] mirroredWidth;
public byte[] frontHalfWidth;
public byte[] frontHeight;
/**
 * Number of selectable characters, matching the eight entries of each offset table.
 */
private int characterCount = 8;
/** random order of the eight opponents, 4 bits each */
public int opponentOrder;
/**
 * Characters picked for the three other seats on the character screen, each 0..7.
 */
private byte seat0Char, seat2Char, seat3Char;
/**
 * First visible row of a three-row list window.
 */
private int scroll;
/**
 * Row remembered across screens: drawItemGrid writes it every frame, and applyState restores row
 * from it for states 2 and 13.
 */
private int sel;
/**
 * Phase 0..7 of the bounce animation; it selects a nibble of the packed offset constants.
 */
public int bounce;
private boolean active = false;
public int ax = 0;
public int ay = 0;

/**
 * The canvas argument is not stored; only state is reset.
 */
public GameMenu(GameCanvas canvas) {
    state = -1;
}

/** Reads the record store, then loads the images and tables. */
public final void load() throws Exception {
    GameCanvas.loadRecords();

    game = new BattleView(this);

    // Resources are read in a fixed order, nine images and then seven data streams. Each read
    // takes the next entry, so adding or reordering a read shifts every later one.
    ResourceReader r = new ResourceReader('r', 0, 0);
    // Record byte 1 holds the rotated-view flag and byte 17 the chat level, so the record store
    // must be loaded first.
    game.flipped = GameCanvas.readByte(1) != 0;
    game.chatLevel = GameCanvas.readByte(17);
    game.scoreDigits = r.readImage();
    winDigits = r.readImage();
    game.smallFaces = r.readImage();
    game.wideFaces = r.readImage();
    game.bodies = r.readImage();
    game.sideBodies = r.readImage();
    game.frontBodies = r.readImage();
    game.stackBack = r.readImage();
    game.faces = r.readImage();
    Board.load(r.nextStream());
    game.readLayout(r.nextStream());
    this.readOffsets(r.nextStream());
    this.rules = new TextLines(r.nextStream());
    this.lineCount = this.rules.lineCount;
    // 15 lines per help page.
    this.pageCount = this.rules.lineCount / 15;
    // Rounds up: 31 lines give 3 pages, the last holding one line.
    if ((this.lineCount % 15) != 0) this.pageCount++;
    this.itemNames = new TextLines(r.nextStream());
    game.chatLines = new TextLines(r.nextStream());
    r.close();

    game.tileBank = new ResourceReader('p', 53, 53);
    game.tileBank.close();
}

/** Loads the sprite and background banks and the sounds. */
public final void loadBanks() throws Exception {
    this.iconBank = new ResourceReader('s', 140, 35);
    this.iconBank.close();
    // game is assigned in load and is null before it, so this method must run after load.
    game.iconBank = this.iconBank;
    this.bankBg = new ResourceReader('b', 4, 2);
    this.bankBg.close();
    game.bankBg = this.bankBg;
    bgm = new MusicTrack(0);
    moveSound = new MusicTrack(1);
    new MusicTrack(3);
    discardSound = new MusicTrack(104);
    selectSound = new MusicTrack(5);
    notes = new MusicTrack[5];
    pnotes = new MusicTrack[5];

    // The note tracks use ids 110..114, and the second set uses 120..124.
    for (int i = 0; i < 5; i++) {
        notes[i] = new MusicTrack(110 + i);
        pnotes[i] = new MusicTrack(120 + i);
    }
}

/** Switches to the pending state and prepares it. */
public final void applyState() {
    // Returns at once when no request is waiting, so calling this every frame costs little.
    if (pending < 0) return;
    prev = state;
    state = pending;
    pending = -1;
    // Each screen starts with frame and fade at zero; screens that use fade as a position set it
    // below.
    frame = 0;
    fade = 0;
    switch (state) {
        case 0:
            break;
        case 1:
            GameCanvas.playMusic(bgm);
            break;
        case 2:
            GameCanvas.stopMusic();
            this.game.updateSeats();
            if (this.bankBg != null) this.bankBg.reset();
            this.iconBank.reset();
            menuMode = 0;
            // Restores the remembered row and scrolls so it sits in the three-row window. sel 4
            // gives scroll 3, showing rows 3..5; rows 0..2 leave scroll at 0.
            row = sel < 0 ? 0 : sel;
            scroll = 0;
            if (row < scroll) scroll = row - 1;
            if (row >= scroll + 3) scroll = row - 1;
            break;
        case 3:
            row = 0;
            break;
        case 4:
            page = 0;
            break;
        case 5:
            row = 0;
            scroll = 0;
            switch (menuMode) {
                case 1:
                    // Opens on the second row when a saved game exists for this mode. drawModeMenu
                    // reads the same record bytes, 433 and 849.
                    if (GameCanvas.readByte(433) > 0) row = 1;
                    break;
                case 2:
                    if (GameCanvas.readByte(849) > 0) row = 1;
                    break;
                default:
                    break;
            }
            break;
        case 13:
            row = sel < 0 ? 0 : sel;
            scroll = 0;
            break;
        case 14:
        case 15:
            if (this.bankBg != null) this.bankBg.reset();
            this.iconBank.reset();
            break;
        case 18:
            row = 0;
            break;
        case 22:
            // Default picks are characters 0, 1 and 2.
            seat0Char = 0;
            seat2Char = 1;
            seat3Char = 2;
            if (this.bankBg != null) this.bankBg.reset();
            this.iconBank.reset();
            row = 0;
            break;
        case 23:
        case 45:
            // Banner screens start fade at the screen size along which the banner slides: W when
            // rotated, H otherwise.
            if (this.game.flipped) {
                fade = W;
                break;
            }
            fade = H;
            break;
        case 32:
            break;
        case 33:
            this.iconBank.reset();
            row = -2;
            Board.wallFront = 0;
            break;
        case 34:
            row = 0;
            // Steps row down until its bit is set in flags. At least one of the low five bits
            // must be set, otherwise the loop does not end.
            do row = GameCanvas.decCycle(row, 5, true);
            while (((1 << row) & this.game.flags) == 0);
            break;
        case 36:
            // Same scan as state 34, over eight bits of game.mask; at least one of them must be
            // set.
            row = 0;
            do row = GameCanvas.decCycle(row, 8, true);
            while ((this.game.mask & (1 << row)) == 0);
            break;
        case 37:
            row = 0;
            // Scans 48 positions of the long itemMask, hence 1L; an int shift would wrap for
            // positions above 31.
            do row = GameCanvas.decCycle(row, 48, true);
            while ((this.game.itemMask & (1L << row)) == 0L);
            break;
        case 39:
            row = 0;
            break;
        case 43:
            break;
        case 44:
            break;
        case 64:
            break;
        default:
            break;
    }
}

/** Called from key handler — defers transition to next applyState() call. */
public static void requestState(int state) {
    // Only records the target, so the current screen finishes drawing its frame first.
    pending = state;
}

private static void drawLeftHand(ResourceReader ui, int blink) {
    // Picks sprite 96 + blink * 2, or the next sprite on the one tick in sixteen where animTick is
    // 0. Example: blink 1 draws 98, and 99 on that tick. Anchor 20 is TOP|LEFT, placing it in the
    // bottom-left 16-pixel corner.
    int id = 96 + (blink * 2 + (animTick == 0 ? 1 : 0));
    GameCanvas.graphics.drawImage(ui.getImage(id), 0, H - 16, 20);
}

private static void drawRightHand(ResourceReader ui, int blink) {
    int id = 96 + (blink * 2 + (animTick == 0 ? 1 : 0));
    // Same sprite choice, drawn mirrored in the bottom-right corner.
    GameCanvas.drawSpriteMirrored(ui.getImage(id), W - 16, H - 16, 20);
}

/**
 * Public form used by the battle states; it draws the same sprite as drawLeftHand.
 */
public static void drawLeftIcon(ResourceReader ui, int blink) {
    int id = 96 + (blink * 2 + (animTick == 0 ? 1 : 0));
    GameCanvas.graphics.drawImage(ui.getImage(id), 0, H - 16, 20);
}

private static void drawRightIcon(ResourceReader ui, int blink) {
    int id = 96 + (blink * 2 + (animTick == 0 ? 1 : 0));
    GameCanvas.drawSpriteMirrored(ui.getImage(id), W - 16, H - 16, 20);
}

private static void drawLeftLabel(String s, int color) {
    GameCanvas.graphics.setColor(color);
    // Anchor 20 is TOP|LEFT; the right label uses 24, TOP|RIGHT, so both labels sit 6 pixels in
    // from their edge.
    GameCanvas.graphics.drawString(s, 6, H - 19, 20);
}

private static void drawRightLabel(String s, int color) {
    GameCanvas.graphics.setColor(color);
    GameCanvas.graphics.drawString(s, W - 6, H - 19, 24);
}

public static void drawPauseScreen() {
    GameCanvas.fillScreen(0);
    GameCanvas.graphics.setColor(0xFFFFFF);
    // Anchor 33 is BOTTOM|HCENTER, centring the text on the screen.
    GameCanvas.graphics.drawString("游戏暂停中", W / 2, H / 2, 33);
    drawLeftLabel("继续", 0xFFFFFF);
}

public final void paint(Graphics g) {
    // Advances the soft-key blink tick, then runs only the current state's method, which both
    // reads keyCode and draws.
    animTick += 1;
    // Keeps animTick in 0..15.
    animTick &= 15;
    switch (state) {
        case 0:
            drawSplash();
            break;
        case 1:
            drawWipe();
            break;
        case 2:
            drawMainMenu(g);
            break;
        case 3:
            drawSettings(g);
            break;
        case 4:
            drawHelp(g);
            break;
        case 5:
            drawModeMenu(g);
            break;
        case 6:
            drawPauseMenu(g);
            break;
        case 7:
            drawSoundPrompt(g);
            break;
        case 8:
            drawAbout(g);
            break;
        case 9:
            break;
        case 10:
            drawUnlocked(g);
            break;
        case 13:
            drawGameMenu(g);
            break;
        case 14:
            drawQuitToMenu(g);
            break;
        case 15:
            drawExitConfirm(g);
            break;
        case 22:
            drawCharacterSelect(g);
            break;
        case 23:
            drawStageIntro(g);
            break;
        case 32:
            // Order matters to what is shown: onKey and updateTurn run before drawFrame in the
            // same call.
            this.game.animateSeats(false);
            this.game.onKey();
            this.game.updateTurn();
            this.game.drawFrame(g);
            if (this.game.flipped)
                this.game.drawDrawnTileSide(g);
            else
                this.game.drawDrawnTile(g);
            // The left soft-key icon is drawn only while seat 1 holds the turn.
            if (Board.currentSeat == 1) drawLeftIcon(this.iconBank, 0);
            break;
        case 33:
            this.game.drawDeal(g);
            break;
        case 34:
            this.game.updateMenu();
            this.game.drawMenu(g);
            break;
        case 35:
            this.game.passDiscard(g);
            break;
        case 36:
            this.game.animateSeats(false);
            this.game.drawSelect(g);
            break;
        case 37:
            this.game.animateSeats(false);
            this.game.drawSelectMask(g);
            break;
        case 38:
            drawChoice(g);
            break;
        case 39:
            this.game.drawAnimation(g);
            break;
        case 40:
            this.game.animateSeats(false);
            this.game.drawDiscardGrid(g);
            break;
        case 41:
            this.game.animateSeats(false);
            this.game.drawMeldGrid(g);
            break;
        case 43:
            this.game.drawRoundEnd(g);
            break;
        case 44:
            drawScore(g);
            break;
        case 45:
            drawResult(g);
            break;
        case 46:
            this.game.animateSeats(false);
            this.game.drawDiscard(g);
            break;
        default:
            break;
    }
}

private void drawSplash() {
    // 268435455 means no key pressed.
    if (GameCanvas.keyCode != 268435455)
        requestState(2);
    drawBackground(GameCanvas.graphics);
    GameCanvas.graphics.drawImage(this.iconBank.getImage(115), W / 2, 10, 17);
    // bounce cycles 0..7 and picks a nibble. bounce 3 reads bits 12..15 of each constant, and
    // subtracting 2 gives an offset in -2..13.
    this.bounce++;
    this.bounce &= 7;
    // bounce offsets packed as 4-bit nibbles
    int dx = (19088161 >> (this.bounce << 2) & 0xf) - 2;
    int dy = (553722691 >> (this.bounce << 2) & 0xf) - 2;
    GameCanvas.graphics.drawImage(this.iconBank.getImage(49), 120 + dx, 279 + dy, 33);
    // The prompt shows on frames 0..3 of each 8-frame cycle, so it blinks.
    if (frame < 4)
        drawOutlinedString(GameCanvas.graphics, "按任意键开始", 120, 284, 17, 0, 0xFFFFFF);
    frame++;
    frame &= 7;
}

/** Shrinking black iconBank that uncover the title screen. */
private void drawWipe() {
    drawBackground(GameCanvas.graphics);
    GameCanvas.graphics.drawImage(this.iconBank.getImage(115), W / 2, 10, 17);
    GameCanvas.graphics.setColor(0);
    boolean done = true;
    // Covers the screen with a 9 by 11 grid of 30 by 32 cells, each holding a centred black
    // rectangle. Every size drops by one per frame, and cells with a larger col + line start
    // shrinking later, so the picture opens diagonally from the top-left.
    for (int col = 0; col < 9; col++) {
        for (int line = 0; line < 11; line++) {
            // At fade 0 cell (0, 0) gets w 33 and h 35, clamped to a full 30 by 32. Cell (8, 10)
            // has the largest w, 51 - fade, so at fade 52 no cell is drawn and done stays true.
            int w = col + line + 30 - fade + 3;
            int h = col + line + 32 - fade + 3;
            if (w >= 0 && h >= 0) {
                if (w > 30) w = 30;
                if (h > 32) h = 32;
                // (30 - w) >> 1 and (32 - h) >> 1 centre the rectangle in its cell.
                GameCanvas.graphics.fillRect(col * 30 + (30 - w >> 1), line * 32 + (32 - h >> 1), w, h);
                done = false;
            }
        }
    }
    fade++;
    // Moves to the splash, state 0, once every cell is gone.
    if (done) requestState(0);
}

private void drawHelp(Graphics graphics) {
    // -7 returns to the screen that opened help; the two key pairs step pages forward and back
    // through incCycle and decCycle.
    switch (GameCanvas.keyCode) {
        case -7:
            requestState(prev);
            break;
        case -4:
        case 54:
            page = GameCanvas.incCycle(page, pageCount, false);
            break;
        case -3:
        case 52:
            page = GameCanvas.decCycle(page, pageCount, false);
            break;
        default:
            break;
    }
    drawBackground(GameCanvas.graphics);
    drawBox(2, 2, 236, 298);
    graphics.setColor(16776960);
    graphics.setColor(0xFFFFFF);
    // Arrow sprite 87 shows on a side only when there is a page in that direction.
    if (page > 0)
        GameCanvas.drawSprite(this.iconBank.getImage(87), 2, 145, 6);
    if (page < pageCount - 1)
        GameCanvas.drawSprite(this.iconBank.getImage(87), 228, 145, 5);
    int y = 9;
    int line = page * 15;
    // Draws at most 15 lines from page * 15, stopping early on the last page, 18 pixels apart from
    // y 9.
    for (int n = 0; n < 15 && line < lineCount; n++, line++) {
        graphics.drawString(this.rules.getLine(line), 9, y, 20);
        y += 18;
    }
    graphics.setColor(0xFFFFFF);
    // Page indicator, counted from 1.
    graphics.drawString("- " + (page + 1) + "/" + pageCount + " -", 120, 302, 17);
    drawRightHand(this.iconBank, 2);
}

private void drawMainMenu(Graphics graphics) {
    int choice = -1;
    switch (GameCanvas.keyCode) {
        case -6:
        case -5:
        case 53:
            // The row selects a 4-bit action code from the packed constant. The same constant is
            // the icon list given to drawItemGrid, so a row's sprite 72 + code and its action come
            // from one nibble.
            choice = 7754785 >> (row << 2) & 0xf;
            GameCanvas.playOnce(selectSound);
            break;
        default:
            break;
    }
    switch (choice) {
        case 1:
            menuMode = choice;
            requestState(5);
            break;
        case 2:
            // Choice 2 is ignored until record byte 97 is set, which unlockSecondMode does after
            // the first win in mode 1.
            if (GameCanvas.readByte(97) > 0) {
                menuMode = choice;
                requestState(5);
            }
            break;
        case 4:
            requestState(4);
            break;
        case 5:
            requestState(3);
            break;
        case 6:
            requestState(8);
            break;
        case 7:
            GameCanvas.quit();
            break;
        default:
            break;
    }
    drawBackground(GameCanvas.graphics);
    graphics.drawImage(this.iconBank.getImage(115), 120, 10, 17);
    int dx = (19088161 >> (this.bounce << 2) & 0xf) - 2;
    int dy = (553722691 >> (this.bounce << 2) & 0xf) - 2;
    graphics.drawImage(this.iconBank.getImage(49), 218 + dx, 264 + dy, 33);
    // Six rows in a three-row window from y 200. The icon list changes with byte 97 while the
    // action codes do not.
    drawItemGrid(graphics, 200, 6, GameCanvas.readByte(97) > 0 ? 7754785 : 7754961, 3, false, true);
}

private static void drawPauseMenu(Graphics graphics) {
    switch (GameCanvas.keyCode) {
        // -7 leaves for the main menu; confirm returns to the paused screen kept in prev.
        case -7:
            requestState(2);
            break;
        case -6:
        case -5:
        case 53:
            requestState(prev);
            break;
        default:
            break;
    }
    graphics.setColor(16777185);
    graphics.fillRect(0, 142, W, 20);
    graphics.fillRect(0, 299, W, 20);
    graphics.setColor(0xFFFFFF);
    graphics.drawString("暂        停", 120, 143, 17);
    drawLeftLabel("继续", 0);
    drawRightLabel("退出", 0);
}

private void drawSoundPrompt(Graphics graphics) {
    drawBackground(GameCanvas.graphics);
    // Keys are read only until a choice is made: -7 mutes and confirm sets volume 80, the top of
    // the 0..80 range used in settings. frame 1 then marks the choice, and fade starts counting.
    if (frame == 0) {
        switch (GameCanvas.keyCode) {
            case -7:
                GameCanvas.volume = 0;
                frame = 1;
                break;
            case -6:
            case -5:
            case 53:
                GameCanvas.volume = 80;
                frame = 1;
                break;
            default:
                break;
        }
        drawLeftHand(this.iconBank, 1);
        drawRightHand(this.iconBank, 3);
    } else {
        // After the choice, fade advances once per frame and indexes slideOffsets.
        fade++;
    }
    this.bounce++;
    this.bounce &= 7;
    int dx = (19088161 >> (this.bounce << 2) & 0xf) - 2;
    int dy = (553722691 >> (this.bounce << 2) & 0xf) - 2;
    // From the choice on, dx takes the slideOffsets entry for fade. slideOffsets's final entries
    // must push dx below -150 before fade runs past its 13 entries.
    if (frame > 0 && (dx += slideOffsets[fade]) < -150)
        requestState(1);
    graphics.drawImage(this.iconBank.getImage(49), 120 + dx, 160 + dy, 33);
    drawBox(10, 230, 220, 38);
    drawOutlinedString(graphics, "要打开音效吗?", 120, 240, 17, 0, 0xFFFFFF);
}

private void drawAbout(Graphics graphics) {
    drawBackground(GameCanvas.graphics);
    graphics.drawImage(this.iconBank.getImage(115), 120, 10, 17);
    // Closing phase, entered once a key set fade to 1. row 4 and scroll 3 are forced and keyCode
    // is cleared, so the menu under the dialog is drawn still and without a cursor while the
    // dialog shrinks by 12 by 16 per frame.
    if (fade > 0) {
        row = 4;
        scroll = row - 1;
        GameCanvas.keyCode = 268435455;
        drawItemGrid(graphics, 200, 6, 7754785, 3, false, false);
        rw -= 12;
        if (rw < 78) rw = 78;
        rh -= 16;
        if (rh < 28) rh = 28;
        // The top edge is (22940 - 103 * rh) / 92: rh 120 gives 115, the open dialog's top, and rh
        // 28 gives 218, the cursor top for list top 200 with row 4 and scroll 3 (200 + 24 - 6).
        drawBox((W - rw) / 2, (-22940 + rh * 103) / -92, rw, rh);
        // Returns to prev only once the size reaches the cursor's 78 by 28.
        if (rw <= 78 && rh <= 28) requestState(prev);
        return;
    }
    // Open phase showing the full 220 by 120 dialog. Any of the four keys starts closing and
    // resets the rectangle to the open size, centred on 120, 175.
    if (rw >= 220 && rh >= 120) {
        drawBox(10, 115, 220, 120);
        graphics.drawImage(this.iconBank.getImage(18), 120, 225, 33);
        drawRightHand(this.iconBank, 2);
        switch (GameCanvas.keyCode) {
            case -7:
            case -6:
            case -5:
            case 53:
                fade = 1;
                rw = 220;
                rh = 120;
                rx = 120;
                ry = 175;
                break;
            default:
                break;
        }
        return;
    }
    // Opening phase: grows from the cursor size cached by drawItemGrid, 12 wider and 16 taller per
    // frame. From 78 by 28 the width needs 12 frames and the height 6.
    rw += 12;
    if (rw > 220) rw = 220;
    rh += 16;
    if (rh > 120) rh = 120;
    // The top moves from ry, the cursor centre, toward 115 in proportion to rh / 120, and reaches
    // 115 when rh is 120.
    drawBox((W - rw) / 2, ry - (ry - 115) * rh / 120, rw, rh);
}

private static void drawOutlinedString(Graphics graphics, String s, int x, int y, int anchor, int outline, int color) {
    // Four copies one pixel off in each direction in the outline colour, then the text on top,
    // make a 1-pixel outline.
    graphics.setColor(outline);
    graphics.drawString(s, x - 1, y, anchor);
    graphics.drawString(s, x + 1, y, anchor);
    graphics.drawString(s, x, y - 1, anchor);
    graphics.drawString(s, x, y + 1, anchor);
    graphics.setColor(color);
    graphics.drawString(s, x, y, anchor);
}

/** Background with the six idle props animating at random intervals. */
private void drawBackground(Graphics graphics) {
    GameCanvas.graphics.drawImage(this.bankBg.getImage(1), 0, 0, 20);
    for (int n = 0; n < 6; n++) {
        // A prop shows only while its counter is 0..6. The counter picks a nibble of the packed
        // frame table, added to the prop's own block of four sprites starting at 116 + n * 4.
        if (idleCD[n] >= 0)
            graphics.drawImage(this.iconBank.getImage(116 + n * 4 + (1192464 >> (idleCD[n] << 2) & 0xf)),
                    iconX[n], iconY[n], 3);
        idleCD[n]++;
        // After frame 6 the counter becomes minus a value from randomRange(7, 21), so the prop
        // stays hidden for that many calls before playing again.
        if (idleCD[n] == 7)
            idleCD[n] = (byte) -GameCanvas.randomRange(7, 21);
    }
}

/**
 * Builds a frame from 16-pixel tiles: sprite 56 as edge tiles along each side and sprite 55 in the
 * four corners, turned by the flipped and rotated draws.
 */
private void drawBox(int x, int y, int w, int h) {
    // Edge tiles start at half the space left after fitting whole 16-pixel steps into w - 14, and
    // stop before the corner. Example w 220: ((206 >> 4) << 4) is 192, so p starts at 14 and
    // places 12 tiles at 14..190, ending at 206 beneath the right corner at 204.
    for (int p = w - (w - 14 >> 4 << 4) >> 1; p < w - 15 - 7; p += 16) {
        GameCanvas.graphics.drawImage(this.iconBank.getImage(56), p + x, y, 20);
        GameCanvas.drawFullRotated(this.iconBank.getImage(56), p + x, y + h - 16, 20);
    }
    // Same spacing down the left and right sides, using h.
    for (int p = h - (h - 14 >> 4 << 4) >> 1; p < h - 15 - 7; p += 16) {
        GameCanvas.drawSprite(this.iconBank.getImage(56), x, y + p, 6);
        GameCanvas.drawSprite(this.iconBank.getImage(56), x + w - 16, y + p, 5);
    }
    GameCanvas.graphics.drawImage(this.iconBank.getImage(55), x, y, 20);
    GameCanvas.drawSpriteMirrored(this.iconBank.getImage(55), x + w - 16, y, 20);
    GameCanvas.drawFullRotated(this.iconBank.getImage(55), x, y + h - 16, 20);
    GameCanvas.drawSprite(this.iconBank.getImage(55), x + w - 16, y + h - 16, 3);
}

/** Remaps the arrow keys for the rotated layout. */
public static int mapKeyCode(int c) {
    // Each direction code and its digit twin map to the digit code of the pair a quarter turn
    // away: -4 and 54 give 50, -1 and 50 give 52, and so on. Callers must therefore test digit
    // codes beside direction codes, as drawItemGrid does.
    switch (c) {
        case -4:
        case 54:
            return 50;
        case -3:
        case 52:
            return 56;
        case -2:
        case 56:
            return 54;
        case -1:
        case 50:
            return 52;
        default:
            return c;
    }
}

public static int drawNumberRight(Graphics g, Image bank, int x, int y, int v, int len, boolean cushion,
                                  int align, int gW, int gH) {
    // Left-pads to len characters with '0' or '@'. If len - n exceeds 16, substring throws
    // StringIndexOutOfBoundsException. Every caller here passes 0, so no padding is added.
    String s = Long.toString(v);
    int n = s.length();
    if (len > n) {
        s = ((cushion ? "0000000000000000" : "@@@@@@@@@@@@@@@@").substring(0, len - n)) + s;
        n = len;
    }
    // Masking with 0x0D keeps the HCENTER, LEFT and RIGHT bits. Anchor 17 (TOP|HCENTER) leaves 1
    // and centres the digits on x; anchor 24 (TOP|RIGHT) leaves 8 and ends them at x; anything
    // else keeps x as the left edge.
    switch (align & 0x0D) {
        case 1:
            x -= (gW * n) >> 1;
            break;
        case 8:
            x -= gW * n;
            break;
        default:
            break;
    }
    int ax = x;
    // The bank is a vertical strip of glyphs gH tall. The clip exposes one glyph cell, and the
    // strip is shifted up by (char - '0') * gH, so digit 3 with gH 10 is drawn with the strip at y
    // - 30.
    g.setClip(x, y, gW * n, gH);
    for (int i = 0; i < n; ++i) {
        g.drawImage(bank, x, y - (s.charAt(i) - 48) * gH, 20);
        x += gW;
    }
    g.setClip(0, 0, W, H);
    // Returns the aligned left edge, which drawScore uses to place an icon beside the number.
    return ax;
}

/** Same as drawNumberRight, for the rotated layout. */
public static int drawNumberLeft(Graphics g, Image bank, int x, int y, int v, int len, boolean cushion,
                                 int align, int gW, int gH) {
    String s = Long.toString(v);
    int n = s.length();
    if (len > n) {
        s = ((cushion ? "0000000000000000" : "@@@@@@@@@@@@@@@@").substring(0, len - n)) + s;
        n = len;
    }
    switch (align & 0x0D) {
        case 1:
            x -= (gW * n) >> 1;
            break;
        case 8:
            x -= gW * n;
            break;
        default:
            break;
    }
    int ax = x;
    // Same layout turned a quarter: the clip is gH wide and gW * n tall from left = W - y - gH,
    // and glyphs are indexed as 9 - digit within the turned strip.
    int left = W - y - gH;
    g.setClip(left, x, gH, gW * n);
    for (int i = 0; i < n; ++i) {
        GameCanvas.drawSprite(bank, left - (9 - (s.charAt(i) - 48)) * gH, x, 5);
        x += gW;
    }
    g.setClip(0, 0, W, H);
    return ax;
}

private void drawResult(Graphics g) {
    // In both layouts it draws the table and banner 59 when game.leader is 1, or 58 otherwise,
    // placed by fade.
    this.game.animateSeats(true);
    int targetRight;
    if (this.game.flipped) {
        this.game.drawTableRotated(g, true, false);
        this.game.drawSeatsSide(g, true);
        GameCanvas.drawSprite(this.iconBank.getImage(this.game.leader == 1 ? 59 : 58), 200 - fade, 86, 5);
        targetRight = 130;
    } else {
        this.game.drawTable(g, true, false);
        this.game.drawSeats(g, true);
        g.drawImage(this.iconBank.getImage(this.game.leader == 1 ? 59 : 58), 120, fade, 17);
        targetRight = 182;
    }
    // For the first 8 frames fade drops by 4 times a nibble of the packed step table, moving the
    // banner from its start at W or H. After that it moves 4 per frame until it rests at
    // targetRight. frame stops at 8 on this screen.
    if (frame < 8) {
        fade -= (19171428 >> frame * 4 & 0xf) * 4;
        frame++;
    } else {
        fade += 4;
        if (fade > targetRight) fade = targetRight;
    }

    drawLeftIcon(this.iconBank, 1);
    switch (GameCanvas.keyCode) {
        case -6:
        case -5:
        case 53:
            // menuMode 1 is the single game. Its first win goes to the unlock screen (state 10).
            switch (menuMode) {
                case 1:
                    // A first win in mode 1 leads to the unlock notice instead of the menu.
                    if (this.unlockSecondMode()) {
                        requestState(10);
                        return;
                    }
                    sel = 0;
                    requestState(2);
                    return;
                case 2:
                    // menuMode 2 runs three stages, with step starting at 1. Each win advances step.
                    // Step 2 deals opponents from nibbles 3, 4 and 5 of opponentOrder, step 3 from
                    // nibbles 6, 7 and 5. A win at step 3, or any loss, returns to the main menu.
                    if (this.game.leader == 1) {
                        step++;
                        if (step <= 3) {
                            // The score read before deal is written back as score >> 2, a quarter:
                            // 4000 carries over as 1000.
                            int score = this.game.activeSeat.score;
                            if (step == 2) {
                                this.game.deal(
                                        opponentOrder >> 12 & 0xf,
                                        opponentOrder >> 16 & 0xf,
                                        opponentOrder >> 20 & 0xf,
                                        34368 >> step * 4 & 0xf);
                            } else {
                                this.game.deal(
                                        opponentOrder >> 24 & 0xf,
                                        opponentOrder >> 28 & 0xf,
                                        opponentOrder >> 20 & 0xf,
                                        34368 >> step * 4 & 0xf);
                            }
                            this.game.activeSeat.score = score >> 2;
                            requestState(23);
                            return;
                        }
                        requestState(2);
                        return;
                    }
                    requestState(2);
                    return;
                case 3:
                    // Mode 3 returns to the main menu with sel 0.
                    sel = 0;
                    requestState(2);
                    return;
                default:
                    return;
            }
        default:
            break;
    }
}

private void drawChoice(Graphics g) {
    this.game.drawFrame(g);
    // Keys are ignored during the first 8 frames while the two sprites slide in.
    if (fade > 7) {
        switch (GameCanvas.keyCode) {
            case -7:
                requestState(14);
                return;
            case -6:
            case -5:
            case 53:
                this.game.endTurn();
                return;
            case 42:
                // 42 is KEY_STAR; it switches the view and the choice stays open.
                this.game.toggleView();
                break;
            default:
                break;
        }
        if (this.game.flipped) {
            GameCanvas.drawSprite(this.iconBank.getImage(70), 101, 48, 5);
            GameCanvas.drawSprite(this.iconBank.getImage(71), 101, 208, 5);
        } else {
            g.drawImage(this.iconBank.getImage(70), 60, 129, 17);
            g.drawImage(this.iconBank.getImage(71), 180, 129, 17);
        }
        drawLeftIcon(this.iconBank, 1);
        drawRightIcon(this.iconBank, 2);
    } else {
        // d = (3 - fade) & 3 runs 3, 2, 1, 0 over each four frames, so o = 4 * d * d goes 36, 16,
        // 4, 0. Sprite 70 eases in on fade 0..3, then sprite 71 on 4..7 while 70 stays put.
        int d = 3 - fade & 3;
        int o = d * d * 4;
        if (fade > 3) {
            if (this.game.flipped) {
                GameCanvas.drawSprite(this.iconBank.getImage(70), 101, 48, 5);
                GameCanvas.drawSprite(this.iconBank.getImage(71), 101 + o, 208 + o, 5);
            } else {
                g.drawImage(this.iconBank.getImage(70), 60, 129, 17);
                g.drawImage(this.iconBank.getImage(71), 180 + o, 129 - o, 17);
            }
        } else if (this.game.flipped) {
            GameCanvas.drawSprite(this.iconBank.getImage(70), 101 + o, 48 - o, 5);
        } else {
            g.drawImage(this.iconBank.getImage(70), 60 - o, 129 - o, 17);
        }
    }
    // fade keeps counting past 7; only the test above reads it.
    fade++;
}

private void drawUnlocked(Graphics g) {
    switch (GameCanvas.keyCode) {
        case -6:
        case -5:
        case 53:
            sel = 0;
            requestState(2);
            return;
        default:
            drawBackground(GameCanvas.graphics);
            g.drawImage(this.iconBank.getImage(115), 120, 10, 17);
            drawOutlinedString(g, "“雀王争霸”模式开启", 120, 230, 17, 0, 0xFFFFFF);
            drawOutlinedString(g, "可在主菜单中选择", 120, 248, 17, 0, 0xFFFFFF);
            drawLeftHand(this.iconBank, 1);
            return;
    }
}

/** Unlocks mode 2 after the first win in mode 1. */
private boolean unlockSecondMode() {
    // Returns true only on the call that first sets record byte 97: mode 1, the byte still 0 and
    // game.leader 1. The byte is saved at once, so later wins return false.
    if (menuMode != 1)
        return false;

    if (GameCanvas.readByte(97) > 0)
        return false;

    if (this.game.leader == 1) {
        GameCanvas.writeByte((byte) 1, 97);
        GameCanvas.saveRecord();
        return true;
    }
    return false;
}

private void drawScore(Graphics g) {
    if (this.game.flipped) {
        this.game.drawTableRotated(g, false, false);
        this.game.drawSeatsSide(g, false);
    } else {
        this.game.drawTable(g, false, false);
        this.game.drawSeats(g, false);
    }
    // allPay is true when bit 2 of Board.flags is set or any of fan counts 80, 44, 46 or 56 is
    // positive. In that case every loser pays loss. Otherwise only the seat at Board.currentSeat pays
    // loss and the other losers pay basePoints. Example with winner != currentSeat, points 8 and
    // basePoints 2: allPay gives winGain 30 and each loser pays 10; otherwise winGain 14 and the
    // payments are 10 + 2 + 2. Either way the winner's gain equals the losers' total.
    boolean allPay = !((Board.flags & 2) == 0 && Board.fanCounts[80] <= 0 && Board.fanCounts[44] <= 0
            && Board.fanCounts[46] <= 0 && Board.fanCounts[56] <= 0);
    int winGain = (allPay ? 3 : 1) * Board.points + 3 * this.game.basePoints;
    int loss = Board.points + this.game.basePoints;
    // Only -6 applies the payments; -5 and 53 do nothing on this screen. The amounts are
    // recomputed every frame for display, and the seat scores change by 100 times them.
    switch (GameCanvas.keyCode) {
        case -7:
            requestState(14);
            break;
        case -6:
            for (int p = 0; p < 4; p++) {
                if (p == Board.winner)
                    this.game.seats[p].score += winGain * 100;
                else
                    this.game.seats[p].score -= (allPay ? loss : p == Board.currentSeat ? loss : this.game.basePoints) * 100;
            }
            // endTurn runs only after all four seats have been paid.
            this.game.endTurn();
            return;
        case 42:
            this.game.toggleView();
            break;
        default:
            break;
    }

    // fade cycles 0..7. Sprite 68 shows on 4..7; sprite 69 shows on 0..3, and only when the winner
    // is not Board.currentSeat.
    fade++;
    fade &= 7;
    if (this.game.flipped) {
        GameCanvas.drawSprite(this.iconBank.getImage(64), 16, 70, 5);
        Board.setFaces(this.game.faces, 15, 20);
        Board.setBodies(this.game.bodies, 20, 31, 20, 2, 9);
        g.setColor(0xFFFFFF);
        int markX = -1;
        int markY = 0;
        // Mode 1 shows the melds, melds[0] first and then melds 4 down to 1. Other modes unpack
        // the 14 hand tiles. markX keeps the first tile that equals winTile, where the blinking
        // marker goes.
        if (Board.mode == 1) {
            Board.drawMeldRotated(Board.melds[0], 248, 16, true, true);
            if (Board.indexOf(Board.winTile, Board.melds[0], true) >= 0) {
                markX = 248;
                markY = 16;
            }
            for (int m = 3; m >= 0; m--) {
                Board.drawMeldRotated(Board.melds[m + 1], 62 * m, 16, true, true);
                int pos;
                if (markX < 0 && (pos = Board.indexOf(Board.winTile, Board.melds[m + 1], true)) >= 0) {
                    // pos is the tile index inside the meld; tiles are 20 pixels apart.
                    markX = 62 * m + 20 * pos;
                    markY = 16;
                }
            }
        } else {
            Board.unpack(Board.packedHand);
            for (int t = 0; t < 14; t++) {
                Board.drawTileRotated(Board.handTiles[t], t * 20, 16, false);
                if (markX < 0 && Board.handTiles[t] == Board.winTile) {
                    markX = t * 20;
                    markY = 16;
                }
            }
        }
        if (markX >= 0) {
            if (fade > 3)
                GameCanvas.drawSprite(this.iconBank.getImage(68), 209 - markY, markX, 5);
            else if (Board.winner != Board.currentSeat)
                GameCanvas.drawSprite(this.iconBank.getImage(69), 209 - markY, markX, 5);
        }

        for (int slot = 0; slot < 4; ++slot) {
            // Turned counterpart of the seat placement further down: x is 291 for slot 0, 29 for
            // slot 2 and 160 for slots 1 and 3, with slot 1 at y 224.
            int screenX = 160 + 131 * (1 - (2 & slot)) * (1 - (slot & 1));
            int screenY = slot == 1 ? 224 : 0;
            int by = drawNumberLeft(g,
                    slot == Board.winner ? this.winDigits : this.game.scoreDigits,
                    screenX + 7, screenY + 3,
                    slot == Board.winner ? winGain * 100
                            : (allPay ? loss : slot == Board.currentSeat ? loss : this.game.basePoints) * 100,
                    0, false, 17, 7, 10);
            GameCanvas.drawSprite(this.iconBank.getImage(slot == Board.winner ? 19 : 110), 229 - screenY, by - 7, 5);
        }

        drawNumberLeft(g, this.winDigits, 225, 209, Board.points, 0, false, 24, 7, 10);
        Graphics tg = this.game.scoreLayer.getGraphics();
        tg.setFont(GameCanvas.smallFont);
        tg.setColor(0);
        tg.drawImage(this.iconBank.getImage(64), -14, -15, 20);
        tg.setColor(11579293);
        int ty = Board.fanLines * 18;
        // The fan list scrolls up 3 pixels per frame and restarts at 90 once its last line has
        // passed the top. With fanLines 4, ty is 72, so the reset comes when frame reaches -72.
        frame -= 3;
        if (frame + ty <= 0)
            frame = 90;
        int listY = frame;
        for (int i = 1; i <= 80; ++i) {
            if (Board.fanCounts[i] > 0) {
                // itemNames holds four lines per fan, and the name is the first of them. fanValues
                // uses a stride of 81 per fan.
                tg.drawString(this.itemNames.getLine((i - 1) * 4), 0, listY, 20);
                if (Board.fanCounts[i] > 1)
                    tg.drawString("x" + Board.fanCounts[i], 98, listY, 24);
                tg.drawString("" + Board.fanValues[(i - 1) * 81], 125, listY, 24);
                listY += 18;
            }
        }
        // The list is drawn into scoreLayer and then shown turned through a 90 by 152 clip.
        Graphics gx = GameCanvas.graphics;
        gx.setClip(41, 84, 90, 152);
        GameCanvas.drawSprite(this.game.scoreLayer, 59, 84, 5);
        gx.setClip(0, 0, W, H);

        // The winner's figure is stepped and drawn unless Board.winner is seat 1.
        if (Board.winner != 1) {
            this.game.seats[Board.winner].step(true);
            this.game.seats[Board.winner].animator.drawFrameRotated(
                    this.game.seats[Board.winner].frameIndex
                            + (this.game.seats[Board.winner].animator.partCount >> 1),
                    0, 65);
        }
        drawLeftIcon(this.iconBank, 1);
    } else {
        g.drawImage(this.iconBank.getImage(64), 120, 174, 17);
        Board.setFaces(this.game.faces, 15, 20);
        Board.setBodies(this.game.bodies, 20, 31, 20, 2, 2);
        g.setColor(0xFFFFFF);
        int markX = -1;
        int markY = 0;

        if (Board.mode == 1) {
            Board.drawMeld(g, Board.melds[0], 0, 16, true, true);
            if (Board.indexOf(Board.winTile, Board.melds[0], true) >= 0) {
                markX = 0;
                markY = 16;
            }
            for (int m = 3; m >= 0; m--) {
                int col = (m & 1) == 0 ? 140 : 60;
                int line = 47 - 31 * (m >> 1);
                Board.drawMeld(g, Board.melds[m + 1], col, line, true, true);
                int pos;
                if (markX < 0 && (pos = Board.indexOf(Board.winTile, Board.melds[m + 1], true)) >= 0) {
                    markX = col + 20 * pos;
                    markY = line;
                }
            }
        } else {
            Board.unpack(Board.packedHand);
            // The 14 hand tiles go in two rows of seven at y 16 and 47. Within each column the
            // upper tile is tested before the lower one for the first winTile match.
            for (int t = 0; t < 7; t++) {
                Board.drawTile(Board.handTiles[t], t * 20, 16, false);
                Board.drawTile(Board.handTiles[t + 7], t * 20, 47, false);
                if (markX < 0) {
                    if (Board.handTiles[t] == Board.winTile) {
                        markX = t * 20;
                        markY = 16;
                    } else if (Board.handTiles[t + 7] == Board.winTile) {
                        markX = t * 20;
                        markY = 47;
                    }
                }
            }
        }
        if (markX >= 0) {
            if (fade > 3)
                g.drawImage(this.iconBank.getImage(68), markX, markY, 20);
            else if (Board.winner != Board.currentSeat)
                g.drawImage(this.iconBank.getImage(69), markX, markY, 20);
        }

        for (int seat = 0; seat < 4; ++seat) {
            // Seat 0 is placed at x 211, seat 2 at 29, seats 1 and 3 at 120; seat 1 sits at the
            // bottom, y 304, and the others at the top.
            int x = 120 + 91 * (1 - (2 & seat)) * (1 - (seat & 1));
            int y = seat == 1 ? 304 : 0;
            x = drawNumberRight(g,
                    seat == Board.winner ? this.winDigits : this.game.scoreDigits,
                    x + 7, y + 3,
                    seat == Board.winner ? winGain * 100
                            : (allPay ? loss : seat == Board.currentSeat ? loss : this.game.basePoints) * 100,
                    0, false, 17, 7, 10);
            // drawNumberRight returned the left edge of the centred number, so the winner's or
            // payer's icon sits 7 pixels to its left.
            g.drawImage(this.iconBank.getImage(seat == Board.winner ? 19 : 110), x - 7, y + 3 + 1, 20);
        }

        // Total points, right-aligned to x 185 by anchor 24.
        drawNumberRight(g, this.winDigits, 185, 289, Board.points, 0, false, 24, 7, 10);
        g.setColor(11579293);
        // The fan list scrolls inside a 90-pixel band from y 189, so a reset to frame 90 starts it
        // just below the band.
        g.setClip(0, 189, W, 90);
        int ty = Board.fanLines * 18;
        frame -= 3;
        if (frame + ty <= 0)
            frame = 90;
        int listY = 189 + frame;
        for (int i = 1; i <= 80; ++i) {
            if (Board.fanCounts[i] > 0) {
                g.drawString(this.itemNames.getLine((i - 1) * 4), 44, listY, 20);
                if (Board.fanCounts[i] > 1)
                    g.drawString("x" + Board.fanCounts[i], 169, listY, 24);
                g.drawString("" + Board.fanValues[(i - 1) * 81], 196, listY, 24);
                listY += 18;
            }
        }
        g.setClip(0, 0, W, H);
        if (Board.winner != 1) {
            this.game.seats[Board.winner].step(true);
            this.game.seats[Board.winner].animator.drawFrame(
                    this.game.seats[Board.winner].frameIndex
                            + (this.game.seats[Board.winner].animator.partCount >> 1),
                    45, H);
        }
        drawLeftIcon(this.iconBank, 1);
    }
    drawRightIcon(this.iconBank, 2);
}

private void readOffsets(DataInputStream in) throws Exception {
    // Fills the five tables used by drawCharacterSelect, eight bytes each, in this fixed order;
    // readFully throws EOFException if the stream ends early.
    this.sideWidth = new byte[8];
    this.sideHeight = new byte[8];
    this.mirroredWidth = new byte[8];
    this.frontHalfWidth = new byte[8];
    this.frontHeight = new byte[8];
    in.readFully(this.sideWidth);
    in.readFully(this.sideHeight);
    in.readFully(this.mirroredWidth);
    in.readFully(this.frontHalfWidth);
    in.readFully(this.frontHeight);
}

private void drawCharacterSelect(Graphics g) {
    this.game.drawTable(g, false, false);
    drawOutlinedString(g, "[5]切换方位", 120, 301, 17, 0, 0xFFFFFF);

    // Seat 0's side figure is at the right edge, seat 2's is mirrored at the left, and seat 3's
    // front figure is centred, each shifted by its character's width and height offsets.
    g.drawImage(this.iconBank.getImage(10 + this.seat0Char),
            W - this.sideWidth[this.seat0Char],
            209 - this.sideHeight[this.seat0Char], 20);
    GameCanvas.drawSpriteMirrored(this.iconBank.getImage(10 + this.seat2Char),
            -this.mirroredWidth[this.seat2Char] + this.sideWidth[this.seat2Char],
            209 - this.sideHeight[this.seat2Char], 20);
    g.drawImage(this.iconBank.getImage(2 + this.seat3Char),
            120 - this.frontHalfWidth[this.seat3Char],
            160 - this.frontHeight[this.seat3Char], 20);

    g.drawImage(this.iconBank.getImage(91), 120, 156, 17);
    g.drawImage(this.iconBank.getImage(92), 174, 208, 20);
    GameCanvas.drawSpriteMirrored(this.iconBank.getImage(92), 14, 208, 20);

    g.setColor(0);
    // Sprite 89 gives each character a 13-unit slot. For the side seats it is drawn in pieces at
    // offsets 0, 4 and 9, each piece one pixel further along x; seat 3 gets the slot whole.
    GameCanvas.drawClipped(this.iconBank.getImage(89), 182, 210, 0,
            13 * this.seat0Char, 37, 4);
    GameCanvas.drawClipped(this.iconBank.getImage(89), 181, 214, 0,
            13 * this.seat0Char + 4, 37, 5);
    GameCanvas.drawClipped(this.iconBank.getImage(89), 180, 219, 0,
            13 * this.seat0Char + 4 + 5, 37, 4);

    GameCanvas.drawClipped(this.iconBank.getImage(89), 22, 210, 0,
            13 * this.seat2Char, 37, 4);
    GameCanvas.drawClipped(this.iconBank.getImage(89), 23, 214, 0,
            13 * this.seat2Char + 4, 37, 5);
    GameCanvas.drawClipped(this.iconBank.getImage(89), 24, 219, 0,
            13 * this.seat2Char + 4 + 5, 37, 4);

    GameCanvas.drawClipped(this.iconBank.getImage(89), 102, 158, 0,
            13 * this.seat3Char, 37, 13);
    drawLeftHand(this.iconBank, 1);
    drawRightHand(this.iconBank, 2);
    int shadowX = 0;
    int shadowY = 0;
    int shadowI = 0;
    // shadowX and shadowY are the cursor centre for the selected seat, and shadowI is that seat's
    // current character; cursor sprite 90 is drawn 32 pixels to each side.
    switch (row) {
        case 0:
            shadowX = 199;
            shadowY = 210;
            shadowI = this.seat0Char;
            break;
        case 1:
            shadowX = 41;
            shadowY = 210;
            shadowI = this.seat2Char;
            break;
        case 2:
            shadowX = 120;
            shadowY = 158;
            shadowI = this.seat3Char;
            break;
        default:
            break;
    }

    g.drawImage(this.iconBank.getImage(90), shadowX + 32, shadowY + 6, 3);
    GameCanvas.drawSpriteMirrored(this.iconBank.getImage(90), shadowX - 32, shadowY + 6, 3);

    switch (GameCanvas.keyCode) {
        case -7:
            requestState(2);
            break;
        case -6:
            // Starts the single game with the three picks; the fourth argument is 4, as for the
            // first stage of mode 2.
            this.game.deal(this.seat0Char, this.seat2Char, this.seat3Char, 4);
            GameCanvas.playOnce(selectSound);
            requestState(33);
            break;
        case -5:
        case 53:
            // Moves to the next seat and returns before the write-back below, which would store an
            // unchanged shadowI anyway.
            row = GameCanvas.incCycle(row, 3, true);
            GameCanvas.playOnce(moveSound);
            return;
        case -4:
        case 54:
            // Steps the character through incCycle or decCycle over characterCount values. The
            // three picks are independent, so two seats may hold the same character.
            shadowI = GameCanvas.incCycle(shadowI, this.characterCount, true);
            GameCanvas.playOnce(moveSound);
            break;
        case -3:
        case 52:
            shadowI = GameCanvas.decCycle(shadowI, this.characterCount, true);
            GameCanvas.playOnce(moveSound);
            break;
        default:
            break;
    }
    // Stores the possibly changed character back into the selected seat.
    switch (row) {
        case 0:
            this.seat0Char = (byte) shadowI;
            break;
        case 1:
            this.seat2Char = (byte) shadowI;
            break;
        case 2:
            this.seat3Char = (byte) shadowI;
            break;
        default:
            break;
    }
}

/** Vertical menu list with the bouncing highlight; icons holds 4-bit frame ids, one per row. */
private void drawItemGrid(Graphics g, int top, int count, int icons, int rows, boolean rotated, boolean highlight) {
    // In the rotated layout keys are first passed through mapKeyCode, so the list follows the
    // turned screen.
    int req = GameCanvas.keyCode;
    if (rotated)
        req = mapKeyCode(GameCanvas.keyCode);
    switch (req) {
        case -2:
        case 56:
            // The window slides by one when the row leaves it: if incCycle takes row from 2 to 3
            // while scroll is 0 with rows 3, scroll becomes 1.
            row = GameCanvas.incCycle(row, count, false);
            if (row >= scroll + rows)
                scroll++;
            GameCanvas.playOnce(moveSound);
            break;
        case -1:
        case 50:
            row = GameCanvas.decCycle(row, count, false);
            if (row < scroll)
                scroll--;
            GameCanvas.playOnce(moveSound);
            break;
        default:
            break;
    }
    // sel is written every frame, so the next return to state 2 or 13 restores this row.
    sel = row;
    this.bounce++;
    this.bounce &= 7;
    int xOff = (19088161 >> (this.bounce << 2) & 0xf) - 2;
    int yOff = (553722691 >> (this.bounce << 2) & 0xf) - 2;
    // Without highlight the list is drawn still, with no cursor or arrows.
    if (!highlight) {
        xOff = 0;
        yOff = 0;
    }
    if (rotated) {
        for (int i = scroll; i < rows + scroll; ++i) {
            // Row i's sprite is 72 plus the i-th nibble of icons; only the highlighted row
            // bounces.
            int frame = icons >> (i << 2) & 0xF;
            if (i == row)
                GameCanvas.drawSprite(this.iconBank.getImage(72 + frame),
                        224 - (top + 24 * (i - scroll) + yOff), 131 + xOff, 5);
            else
                GameCanvas.drawSprite(this.iconBank.getImage(72 + frame),
                        224 - (top + 24 * (i - scroll)), 131, 5);
        }
        if (highlight) {
            GameCanvas.drawSprite(this.iconBank.getImage(88),
                    212 - (top + 24 * (row - scroll) - 6 + yOff), 121 + xOff, 5);
            if (row > 0)
                GameCanvas.drawSprite(this.iconBank.getImage(87),
                        230 - (top + 24 * (row - scroll) - 6 + yOff), 155 + xOff, 5);
            if (row < count - 1)
                GameCanvas.drawSprite(this.iconBank.getImage(87),
                        W - (top + 24 * (row - scroll) - 6 + 28 + yOff), 155 + xOff, 6);
        }
        return;
    }
    for (int i = scroll; i < rows + scroll; ++i) {
        int frame = icons >> (i << 2) & 0xF;
        if (i == row)
            g.drawImage(this.iconBank.getImage(72 + frame),
                    91 + xOff, top + 24 * (i - scroll) + yOff, 20);
        else
            g.drawImage(this.iconBank.getImage(72 + frame),
                    91, top + 24 * (i - scroll), 20);
    }
    if (highlight) {
        // Caches the cursor rectangle and then turns rx, ry into its centre: list top 200, row 4
        // and scroll 3 give top 218 and centre ry 232. drawAbout and drawSettings grow their
        // dialogs from these values, and only this unrotated path updates them.
        this.rx = 81 + xOff;
        this.ry = top + 24 * (row - scroll) - 6 + yOff;
        this.rw = 78;
        this.rh = 28;
        g.drawImage(this.iconBank.getImage(88),
                this.rx, this.ry, 20);
        this.rx += this.rw >> 1;
        this.ry += this.rh >> 1;
        // The up arrow appears above the cursor except on the first row, and the turned down arrow
        // below it except on the last.
        if (row > 0)
            g.drawImage(this.iconBank.getImage(87),
                    120 + xOff, top + 24 * (row - scroll) - 6 + yOff,
                    17);
        if (row < count - 1)
            GameCanvas.drawFullRotated(this.iconBank.getImage(87),
                    120 + xOff,
                    top + 24 * (row - scroll) - 6 + 28 - 10 + yOff, 17);
    }
}

private void drawGameMenu(Graphics g) {
    int choice = -1;
    switch (GameCanvas.keyCode) {
        case -6:
        case -5:
        case 53:
            GameCanvas.playOnce(selectSound);
            // As on the main menu, one nibble gives both the action code and the row's icon; four
            // rows are shown three at a time.
            choice = 31576 >> (row << 2) & 0xf;
            break;
        default:
            break;
    }
    switch (choice) {
        case 5:
            requestState(3);
            break;
        case 7:
            requestState(15);
            break;
        case 8:
            requestState(32);
            break;
        case 11:
            requestState(14);
            break;
        default:
            break;
    }
    if (this.game.flipped) {
        this.game.drawTableRotated(g, true, false);
        this.game.drawSeatsSide(g, true);
        // The rotated layout uses list top 118 with remapped keys; the other layout uses 170.
        drawItemGrid(g, 118, 4, 31576, 3, true, true);
        return;
    }
    this.game.drawTable(g, true, false);
    this.game.drawSeats(g, true);
    drawItemGrid(g, 170, 4, 31576, 3, false, true);
}

private void drawModeMenu(Graphics g) {
    int choice = -1;
    switch (GameCanvas.keyCode) {
        case -6:
        case -5:
        case 53:
            choice = 2972 >> (row << 2) & 0xf;
            GameCanvas.playOnce(selectSound);
            break;
        default:
            break;
    }
    // saved comes from the record bytes applyState also checks for state 5: 433 for mode 1 and 849
    // for mode 2.
    boolean saved = false;
    switch (menuMode) {
        case 1:
            saved = GameCanvas.readByte(433) > 0;
            break;
        case 2:
            saved = GameCanvas.readByte(849) > 0;
            break;
        default:
            break;
    }
    switch (choice) {
        case 9:
            if (saved) {
                // A saved game loads only when saved is true; the icon list switches between 2972
                // and 2988 to match.
                this.game.loadState();
                requestState(33);
            }
            break;
        case 11:
            // Returns to the main menu with sel 0 after mode 1 and 1 otherwise; applyState then
            // restores row from sel.
            sel = menuMode == 1 ? 0 : 1;
            requestState(2);
            return;
        case 12:
            sel = 0;
            switch (menuMode) {
                case 1:
                    requestState(22);
                    break;
                case 2: {
                    step = 1;
                    opponentOrder = 0;
                    int used = 0;
                    // shuffle the eight opponents without repeats
                    for (int n = 0; n < 8; n++) {
                        int pick;
                        do {
                            // Draws again until an unused value comes up. The loop ends only if
                            // randomRange(0, 7) can produce each of 0..7.
                            pick = GameCanvas.randomRange(0, 7);
                        } while ((used & 1 << pick) != 0);
                        // opponentOrder fills all 32 bits, so nibble 7 reaches the sign bit. Every
                        // reader masks with & 0xf after the shift, which discards the sign
                        // extension.
                        opponentOrder |= pick << n * 4;
                        used |= 1 << pick;
                    }
                    // Stage 1 takes opponents from nibbles 0, 1 and 2; drawResult takes the later
                    // stages from the remaining nibbles.
                    this.game.deal(opponentOrder >> 0 & 0xf, opponentOrder >> 4 & 0xf, opponentOrder >> 8 & 0xf, 4);
                    requestState(23);
                    break;
                }
                default:
                    break;
            }
            break;
        default:
            break;
    }
    drawBackground(GameCanvas.graphics);
    g.drawImage(this.iconBank.getImage(115), 120, 10, 17);
    int dx = (19088161 >> (this.bounce << 2) & 0xf) - 2;
    int dy = (553722691 >> (this.bounce << 2) & 0xf) - 2;
    g.drawImage(this.iconBank.getImage(49), 218 + dx, 264 + dy, 33);
    drawItemGrid(g, 200, 3, saved ? 2972 : 2988, 3, false, true);
}

private void drawSettings(Graphics g) {
    // prev selects the backdrop and layout: 2 means opened from the main menu; otherwise the game
    // table is drawn, rotated when game.flipped is set.
    if (prev == 2) {
        drawBackground(GameCanvas.graphics);
        g.drawImage(this.iconBank.getImage(115), 120, 10, 17);
    } else if (this.game.flipped) {
        this.game.drawTableRotated(g, true, false);
        this.game.drawSeatsSide(g, true);
    } else {
        this.game.drawTable(g, true, false);
        this.game.drawSeats(g, true);
    }
    // Closing phase, started by -6: row is forced to 3 on the main menu or 1 on the game menu, the
    // list underneath is drawn still, and the dialog shrinks by 16 by 8 per frame.
    if (fade > 0) {
        GameCanvas.keyCode = 268435455;
        if (prev == 2) {
            row = 3;
            scroll = row - 1;
            drawItemGrid(g, 200, 6, 7754785, 3, false, false);
        } else {
            row = 1;
            scroll = row - 1;
            if (this.game.flipped)
                drawItemGrid(g, 118, 4, 31576, 3, true, false);
            else
                drawItemGrid(g, 170, 4, 31576, 3, false, false);
        }
        rw -= 16;
        if (rw < 78) rw = 78;
        rh -= 8;
        if (rh < 28) rh = 28;
        // Each path ends on the cursor it came from. Main menu: (12018 - rh) / 55 runs from 217 at
        // rh 83 to 218 at rh 28, the cursor top for list 200, row 3, scroll 2. Game menu: (11124 -
        // 28 * rh) / 55 runs from 160 to 188, the cursor top for list 170, row 1. Rotated: x = W -
        // rh - (8264 - 28 * rh) / 55 runs from 49 to 76.
        if (prev == 2)
            drawBox((W - rw) / 2, (-12018 + rh) / -55, rw, rh);
        else if (this.game.flipped)
            drawBox(W - rh - (-8264 + rh * 28) / -55, (H - rw) / 2, rh, rw);
        else
            drawBox((W - rw) / 2, (-11124 + rh * 28) / -55, rw, rh);
        if (rw <= 78 && rh <= 28) requestState(prev);
        return;
    }
    // Open phase: the full 166 by 83 dialog, or 83 by 166 when turned.
    if (rw >= 166 && rh >= 83) {
        if (prev == 2)
            drawBox(37, 217, 166, 83);
        else if (this.game.flipped)
            drawBox(49, 77, 83, 166);
        else
            drawBox(37, 160, 166, 83);
        drawLeftIcon(this.iconBank, 1);
        int key = GameCanvas.keyCode;
        // Keys are remapped only for the in-game rotated layout; from the main menu they are used
        // as they come.
        if (prev == 13 && this.game.flipped)
            key = mapKeyCode(GameCanvas.keyCode);
        switch (key) {
            case -6:
                // -6 starts closing and resets the rectangle to the open size; the other keys
                // change the setting on the current row.
                fade = 1;
                rw = 166;
                rh = 83;
                rx = 120;
                ry = 258;
                break;
            case -4:
            case 54:
                switch (row) {
                    case 0:
                        // Volume moves in steps of 16 within 0..80, six levels, drawn as frame
                        // volume / 16: volume 48 selects frame 3, 45 pixels into sprite 107.
                        GameCanvas.volume += 16;
                        if (GameCanvas.volume > 80) GameCanvas.volume = 80;
                        break;
                    case 1:
                        // chatLevel is clamped to -1..1 and written to record byte 17 on every
                        // change, so it survives a restart.
                        this.game.chatLevel++;
                        if (this.game.chatLevel > 0) this.game.chatLevel = 1;
                        GameCanvas.writeByte((byte) this.game.chatLevel, 17);
                        GameCanvas.saveRecord();
                        break;
                    case 2:
                        // On row 2 either direction toggles the view.
                        this.game.toggleView();
                        break;
                    default:
                        break;
                }
                break;
            case -3:
            case 52:
                switch (row) {
                    case 0:
                        GameCanvas.volume -= 16;
                        if (GameCanvas.volume < 0) GameCanvas.volume = 0;
                        break;
                    case 1:
                        this.game.chatLevel--;
                        if (this.game.chatLevel < 0) this.game.chatLevel = -1;
                        GameCanvas.writeByte((byte) this.game.chatLevel, 17);
                        GameCanvas.saveRecord();
                        break;
                    case 2:
                        this.game.toggleView();
                        break;
                    default:
                        break;
                }
                break;
            case -2:
            case 56:
                // Rows are 0 volume, 1 chat level and 2 view.
                row = GameCanvas.incCycle(row, 3, false);
                break;
            case -1:
            case 50:
                row = GameCanvas.decCycle(row, 3, false);
                break;
            default:
                break;
        }
        if (prev == 2) {
            for (int n = 0; n < 3; n++)
                GameCanvas.drawClipped(this.iconBank.getImage(108), 56, 227 + n * 25, 0, n * 13, 57, 13);
            g.drawImage(this.iconBank.getImage(105), 177, 228 + row * 25, 17);
            GameCanvas.drawSpriteMirrored(this.iconBank.getImage(105), 115, 228 + row * 25, 17);
            GameCanvas.drawClipped(this.iconBank.getImage(107), 132, 225, 0, 15 * (GameCanvas.volume / 16), 29, 15);
            // Chat level -1..1 selects frames 0..2 of sprite 106.
            GameCanvas.drawClipped(this.iconBank.getImage(106), 135, 250, 0, 15 * (this.game.chatLevel + 1), 23, 15);
            if (this.game.flipped) {
                GameCanvas.drawSprite(this.iconBank.getImage(109), 137, 279, 6);
                return;
            }
            g.drawImage(this.iconBank.getImage(109), 146, 272, 17);
            return;
        }
        if (this.game.flipped) {
            for (int n = 0; n < 3; n++) {
                g.setClip(109 - n * 25, 96, 13, 57);
                GameCanvas.drawSprite(this.iconBank.getImage(108), 83 - n * 12, 96, 5);
            }
            g.setClip(0, 0, W, H);
            GameCanvas.drawSprite(this.iconBank.getImage(105), 110 - row * 25, 210, 5);
            GameCanvas.drawSprite(this.iconBank.getImage(105), 110 - row * 25, 148, 6);
            g.setClip(109, 0, 15, H);
            GameCanvas.drawSprite(this.iconBank.getImage(107), 109 - 15 * (5 - GameCanvas.volume / 16), 172, 5);
            g.setClip(84, 0, 15, H);
            GameCanvas.drawSprite(this.iconBank.getImage(106), 84 - 15 * (1 - this.game.chatLevel), 175, 5);
            g.setClip(0, 0, W, H);
            g.drawImage(this.iconBank.getImage(109), 70, 186, 10);
            return;
        }
        for (int n = 0; n < 3; n++)
            GameCanvas.drawClipped(this.iconBank.getImage(108), 56, 170 + n * 25, 0, n * 13, 57, 13);
        g.drawImage(this.iconBank.getImage(105), 177, 171 + row * 25, 17);
        GameCanvas.drawSpriteMirrored(this.iconBank.getImage(105), 115, 171 + row * 25, 17);
        GameCanvas.drawClipped(this.iconBank.getImage(107), 132, 168, 0, 15 * (GameCanvas.volume / 16), 29, 15);
        GameCanvas.drawClipped(this.iconBank.getImage(106), 135, 193, 0, 15 * (this.game.chatLevel + 1), 23, 15);
        g.drawImage(this.iconBank.getImage(109), 146, 215, 17);
        return;
    }
    // Opening phase: 16 wider and 8 taller per frame toward 166 by 83, the top moving from ry
    // toward 217 for the main menu or 160 over the game table as rh approaches 83.
    rw += 16;
    if (rw > 166) rw = 166;
    rh += 8;
    if (rh > 83) rh = 83;
    if (prev == 2) {
        drawBox((W - rw) / 2, ry - (ry - 217) * rh / 83, rw, rh);
        return;
    }
    if (this.game.flipped) {
        drawBox(W - rh - ry + (ry - 108) * rh / 83, (H - rw) / 2, rh, rw);
        return;
    }
    drawBox((W - rw) / 2, ry - (ry - 160) * rh / 83, rw, rh);
}

private void drawStageIntro(Graphics g) {
    int targetRight;
    if (this.game.flipped) {
        this.game.drawTableRotated(g, true, false);
        this.game.drawSeatsSide(g, true);
        // Banner sprite 64 + step marks the stage and slides like the result banner. frame keeps
        // counting here, so after 21 frames the screen moves on to the deal, state 33.
        GameCanvas.drawSprite(this.iconBank.getImage(64 + step), 154 - fade, 86, 5);
        targetRight = 108;
    } else {
        this.game.drawTable(g, true, false);
        this.game.drawSeats(g, true);
        g.drawImage(this.iconBank.getImage(64 + step), 120, fade, 17);
        targetRight = 160;
    }
    if (frame < 8) {
        fade -= (19171428 >> frame * 4 & 0xf) * 4;
        frame++;
    } else {
        frame++;
        fade += 4;
        if (fade > targetRight) fade = targetRight;
    }
    if (frame > 20) requestState(33);
}

private void drawQuitToMenu(Graphics g) {
    switch (GameCanvas.keyCode) {
        // -7 goes back to the previous screen; confirm goes to the main menu with sel and scroll
        // cleared.
        case -7:
            sel = 0;
            requestState(prev);
            return;
        case -6:
        case -5:
        case 53:
            scroll = 0;
            sel = 0;
            requestState(2);
            return;
        default:
            drawBackground(GameCanvas.graphics);
            g.drawImage(this.iconBank.getImage(115), 120, 10, 17);
            drawOutlinedString(g, "要退出游戏,", 120, 230, 17, 0, 0xFFFFFF);
            drawOutlinedString(g, "回主菜单么?", 120, 248, 17, 0, 0xFFFFFF);
            drawLeftHand(this.iconBank, 1);
            drawRightHand(this.iconBank, 2);
            return;
    }
}

private void drawExitConfirm(Graphics g) {
    switch (GameCanvas.keyCode) {
        case -7:
            sel = 0;
            requestState(prev);
            return;
        case -6:
        case -5:
        case 53:
            // Confirm ends the program through GameCanvas.quit.
            GameCanvas.quit();
            return;
        default:
            drawBackground(GameCanvas.graphics);
            g.drawImage(this.iconBank.getImage(115), 120, 10, 17);
            drawOutlinedString(g, "要退出游戏,", 120, 230, 17, 0, 0xFFFFFF);
            drawOutlinedString(g, "关闭程序么?", 120, 248, 17, 0, 0xFFFFFF);
            drawLeftHand(this.iconBank, 1);
            drawRightHand(this.iconBank, 2);
            return;
    }
}
}
