/*
 * Drives a fixed 240x320 full-screen game. run repaints about every 70 ms until quit is called,
 * and each paint either steps a loading sequence or hands the frame to GameMenu after latching the
 * key pressed since the last frame. Key callbacks only record codes in static fields, which paint
 * consumes and clears. Static helpers draw through the Graphics held during paint, play MusicTrack
 * sound with one track active at a time, and give random and index arithmetic. A 54-byte save
 * buffer is filled by loadRecords, edited by the packed read and write methods and stored by
 * saveRecord.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Key values use 268435455 to mean "no key".
    public static int keyCode;

    /**
     * Stays set while the key is held, because paint clears it only after a release has been seen.
     */
    public static int pressedKey;

    /**
     * Set by keyReleased; when paint sees it, it clears both this and pressedKey at the end of the
     * frame.
     */
    public static int releasedKey;

    /**
     * Reset to 0 on each press and counted up once per game frame, so it measures frames since the
     * last press.
     */
    public static int framesSinceKey;

    /**
     * Written by keyPressed and copied into keyCode once per game frame, so a press shows up in
     * keyCode for exactly one frame.
     */
    private static int pendingKey;

    private GameMenu menu;
    private static boolean stopped;
    private static boolean paused;
    /**
     * 0, 10, 1, 20 and 2 are loading steps handled by paintLoading; any negative value means
     * loading is done and paint runs the menu.
     */
    private int loadState = 0;

    /**
     * Holds the paint Graphics only during paint and is set to null afterwards, so the static draw
     * helpers may only be called from inside paint.
     */
    public static Graphics graphics;

    private static Sprite sprite;

    private static Image blankImage;

    private Image logoImage;

    private Image promptImage;

    private static MusicTrack currentTrack;

    private static boolean looping;

    public static int volume = 80;

    private static Random random;

    private static byte[] saveBuffer;

    public GameCanvas() {
        menu = new GameMenu(this);
        keyCode = 268435455;
        pressedKey = 268435455;
        releasedKey = 268435455;
        pendingKey = 268435455;
        framesSinceKey = 0;
        stopped = false;
        random = new Random(System.currentTimeMillis());
    }

    public static void quit() {
        stopped = true;
    }

    /**
     * The inner loop spins with yield until 70 ms have passed since the frame began, which paces
     * frames no matter how fast repaint returns; an exception also leaves the loop, and either way
     * the MIDlet is then destroyed.
     */
    public final synchronized void run() {
        try {
            while (!stopped) {
                long deadline = System.currentTimeMillis() + 70;
                repaint();
                while (deadline > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
        }
        Gamelet.instance.notifyDestroyed();
    }

    public final void showNotify() {
        paused = false;
    }

    public final void hideNotify() {
        paused = true;
    }

    public final void keyPressed(int keyCode) {
        pendingKey = keyCode;
        pressedKey = keyCode;
        framesSinceKey = 0;
    }

    public final void keyReleased(int keyCode) {
        releasedKey = keyCode;
    }

    public final void paint(Graphics g) {
        graphics = g;
        // The sprite is made on the first paint and is needed by drawSprite, drawSpriteMirrored and
        // drawFullRotated.
        if (sprite == null) {
            blankImage = Image.createImage(10, 10);
            sprite = new Sprite(blankImage);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(smallFont);
        if (paused) {
            GameMenu.drawPauseScreen();
            // Only key code -6 leaves the pause screen, and it also restarts looping music that
            // was playing.
            if (pendingKey == -6) {
                resumeMusic();
                paused = false;
            }
            // All key fields are cleared so keys pressed while paused never reach the game.
            pendingKey = 268435455;
            releasedKey = 268435455;
            pressedKey = 268435455;
            return;
        }
        if (this.loadState < 0) {
            // applyState runs before keyCode is refreshed, so it sees the key latched on the
            // previous frame, while paint sees this frame's key.
            this.menu.applyState();
            keyCode = pendingKey;
            pendingKey = 268435455;
            this.menu.paint(graphics);
            framesSinceKey++;
            if (releasedKey != 268435455) {
                releasedKey = 268435455;
                pressedKey = 268435455;
            }
        } else {
            try {
                paintLoading();
            } catch (Exception e) {
            }
            // Keys pressed during loading are dropped rather than carried into the first game
            // frame.
            pendingKey = 268435455;
        }
        graphics = null;
    }

    private void paintLoading() throws Exception {
        if (this.logoImage == null) {
            ResourceReader resourceReader = new ResourceReader('l', 0, 0);
            this.logoImage = resourceReader.readImage();
            this.promptImage = resourceReader.readImage();
            resourceReader.close();
        }
        // Each loading frame redraws the logo from two regions of one image over a filled screen.
        fillScreen(16777215);
        drawClipped(this.logoImage, 62, 59, 0, 0, 116, 77);
        drawClipped(this.logoImage, 27, 195, 116, 0, 61, 77);
        switch (this.loadState) {
            case 0:
                this.loadState = 10;
                return;
            case 1:
                // The prompt is drawn only on even timer values, so it blinks; with the timer set
                // to 6 it counts down through 6 to 0 and the state moves on when it reaches -1,
                // seven frames later.
                if ((GameMenu.loadTimer & 1) == 0) {
                    graphics.drawImage(this.promptImage, 117, 209, 20);
                }
                GameMenu.loadTimer--;
                if (GameMenu.loadTimer < 0) {
                    this.loadState = 20;
                    return;
                }
                return;
            case 2:
                graphics.drawImage(this.promptImage, 117, 209, 20);
                GameMenu.loadProgress++;
                // The prompt stays up while the counter rises to 10; then the loading images are
                // dropped for collection, state 7 is requested and loadState goes negative so
                // later frames run the menu.
                if (GameMenu.loadProgress == 10) {
                    this.logoImage = null;
                    this.promptImage = null;
                    System.gc();
                    GameMenu.requestState(7);
                    this.loadState = -100;
                    return;
                }
                return;
            case 10:
                GameMenu.loadTimer = 6;
                this.menu.load();
                this.loadState = 1;
                return;
            case 20:
                graphics.drawImage(this.promptImage, 117, 209, 20);
                this.menu.loadBanks();
                this.loadState = 2;
                return;
            default:
                return;
        }
    }

    public static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * The clip limits drawing to the width-by-height box at x,y, and shifting the image by
     * srcX,srcY places that source region in the box; the clip is then restored to the full
     * screen.
     */
    public static void drawClipped(Image image, int x, int y, int srcX, int srcY, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawSprite(Image image, int x, int y, int transform) {
        // After painting, the sprite gets back the 10x10 blank image and no transform, so it keeps
        // no reference to the caller's image and the next call starts from the identity transform.
        sprite.setImage(image, image.getWidth(), image.getHeight());
        sprite.setTransform(transform);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(0);
    }

    public static void drawSpriteMirrored(Image image, int x, int y, int anchor) {
        int width = image.getWidth();
        int height = image.getHeight();
        int left = x;
        int top = y;
        sprite.setImage(image, width, height);
        // Sprite positions by its top-left corner, so the Graphics anchor is turned into a
        // top-left point: the mask 13 keeps HCENTER, LEFT and RIGHT, and 50 keeps VCENTER, TOP and
        // BOTTOM. For a 40-wide image with anchor HCENTER|TOP (17), 17 & 13 is 1, so left is x -
        // 20, and 17 & 50 is 16, so top stays y.
        switch (anchor & 13) {
            case 1:
                left -= width >> 1;
                break;
            case 8:
                left -= width;
                break;
        }
        switch (anchor & 50) {
            case 2:
                top -= height >> 1;
                break;
            case 32:
                top -= height;
                break;
        }
        // Transform 2 is Sprite.TRANS_MIRROR, a left-to-right flip.
        sprite.setTransform(2);
        sprite.setPosition(left, top);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(0);
    }

    /**
     * Same as drawSpriteMirrored but with transform 1, which flips the image top to bottom.
     */
    public static void drawFullRotated(Image image, int x, int y, int anchor) {
        int width = image.getWidth();
        int height = image.getHeight();
        int left = x;
        int top = y;
        sprite.setImage(image, width, height);
        switch (anchor & 13) {
            case 1:
                left -= width >> 1;
                break;
            case 8:
                left -= width;
                break;
        }
        switch (anchor & 50) {
            case 2:
                top -= height >> 1;
                break;
            case 32:
                top -= height;
                break;
        }
        sprite.setTransform(1);
        sprite.setPosition(left, top);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(0);
    }

    public static void playMusic(MusicTrack track) {
        // With volume 0 nothing is stopped or started; otherwise the old track is released first
        // because MusicTrack shares one player. Only a successful loop start records the track as
        // current and looping.
        if (volume != 0) {
            stopMusic();
            try {
                if (track != null && track.prepare()) {
                    if (track.playLoop()) {
                        currentTrack = track;
                        looping = true;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replays the last track only when it was looping, so a one-shot sound cut off by the pause is
     * not played again.
     */
    private static void resumeMusic() {
        if (volume != 0) {
            if (currentTrack != null) {
                if (looping) {
                    playMusic(currentTrack);
                }
            }
        }
    }

    public static void playOnce(MusicTrack track) {
        if (volume != 0) {
            stopMusic();
            try {
                if (track != null && track.prepare()) {
                    // looping is left as stopMusic set it, false, so resumeMusic will not replay
                    // this sound.
                    if (track.playOnce()) {
                        currentTrack = track;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public static void stopMusic() {
        // Releases MusicTrack's shared player whichever track owns it, and always clears looping.
        if (currentTrack != null) {
            try {
                MusicTrack.release();
            } catch (Exception e) {
            }
            currentTrack = null;
        }
        looping = false;
    }

    public static int randomRange(int min, int max) {
        // The remainder lies in 0..max-min, so the result lies in min..max; for min 3 and max 5,
        // abs of the random int modulo 3 gives 0 to 2, then 3 to 5.
        return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
    }

    public static int randomNonNegative() {
        return Math.abs(random.nextInt());
    }

    public static int incCycle(int index, int count, boolean wrap) {
        int next = index + 1;
        // Steps forward, then either wraps to 0 or sticks at count - 1: with count 5, index 4
        // gives 0 when wrap is set and 4 otherwise.
        return next >= count ? wrap ? 0 : count - 1 : next;
    }

    public static int decCycle(int index, int count, boolean wrap) {
        int previous = index - 1;
        // Steps back, then either wraps to count - 1 or sticks at 0: with count 5, index 0 gives 4
        // when wrap is set and 0 otherwise.
        return previous < 0 ? wrap ? count - 1 : 0 : previous;
    }

    /**
     * Needs loadRecords to have run first so saveBuffer is set; the whole buffer overwrites record
     * 1 and any error is silently dropped.
     */
    public static void saveRecord() {
        RecordStore recordStore = null;
        try {
            if ((recordStore = RecordStore.openRecordStore("mj3d2_v6", true)) == null) return;
            recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static void loadRecords() {
        RecordStore recordStore = null;
        try {
            if ((recordStore = RecordStore.openRecordStore("mj3d2_v6", true)) == null) return;
            // The first run creates a zeroed 54-byte record so record 1 exists for saveRecord.
            if (recordStore.getNumRecords() == 0) {
                saveBuffer = null;
                saveBuffer = new byte[54];
                recordStore.addRecord(saveBuffer, 0, 54);
            } else {
                saveBuffer = null;
                saveBuffer = recordStore.getRecord(1);
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // A key holds the byte offset in its upper bits and the value width in bytes in its low 4 bits.
    public static byte readByte(int key) {
        int offset = key >> 4;
        // Only the offset part of the key is used; offsets past the buffer read as 0.
        return offset < 54 ? saveBuffer[offset] : 0;
    }

    public static int readPacked(int key, int index) {
        int value = 0;
        int width = key & 15;
        int offset = key >> 4;
        // Element index is stored width bytes after the field start. For key 162, which is offset
        // 10 and width 2, index 3 starts at byte 16, and bytes 16 and 17 are joined low byte
        // first.
        int start = offset + (index * width);
        if (start >= 54) {
            return 0;
        }
        int pos = start;
        int byteIndex = 0;
        while (pos < 54 && byteIndex < width) {
            // Masking with 255 stops a negative byte from sign-extending into the higher bytes
            // already gathered.
            value |= (saveBuffer[pos] & 255) << (byteIndex << 3);
            byteIndex++;
            pos++;
        }
        return value;
    }

    public static void writeByte(byte value, int key) {
        int offset = key >> 4;
        if (offset < 54) {
            saveBuffer[offset] = value;
        }
    }

    /**
     * The reverse of readPacked, low byte first and cut off at byte 54. It changes memory only;
     * saveRecord stores it.
     */
    public static void writePacked(int value, int key, int index) {
        int width = key & 15;
        int offset = key >> 4;
        int start = offset + (index * width);
        if (start >= 54) {
            return;
        }
        int pos = start;
        int byteIndex = 0;
        while (pos < 54) {
            if (byteIndex >= width) {
                return;
            }
            // Stores the low byte and shifts the next one down, so 0x1234 with width 2 writes 0x34
            // then 0x12.
            saveBuffer[pos] = (byte) (255 & value);
            value >>= 8;
            byteIndex++;
            pos++;
        }
    }
}
