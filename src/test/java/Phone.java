import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** MicroEmulator's device set up headless, and a GameCanvas run frame by frame as the phone runs it. */
final class Phone {
    static GameCanvas canvas;
    static Image screen;

    /** A new GameCanvas on an empty record store, loaded up to the sound prompt. */
    static void start() throws Exception {
        if (screen == null) {
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common) emulator.get(new Headless())).initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            screen = Image.createImage(240, 320);
        }
        try {
            RecordStore.deleteRecordStore("mj3d2_v6");
        } catch (Exception e) {
        }
        // The game's statics hold one run of the phone: a new canvas starts them over.
        GameMenu.pending = -1;
        GameMenu.loadProgress = 0;
        canvas = new GameCanvas();
        canvas.showNotify();
        frames(30);
    }

    static GameMenu menu() {
        return (GameMenu) get(canvas, "menu");
    }

    /** A private field of owner, or a static one when owner is a class. */
    static Object get(Object owner, String name) {
        try {
            Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(screen.getGraphics());
        }
    }

    /** A press seen for one frame, then released; the state it asks for is applied the frame after. */
    static void key(int code) {
        canvas.keyPressed(code);
        frames(1);
        canvas.keyReleased(code);
        frames(1);
    }

    /** Sound on, past the title, into the main menu. */
    static void toMainMenu() throws Exception {
        start();
        key(-6);
        frames(80);
        key(-5);
    }

    /** A single game from the main menu, silent: new game, the first three characters, the deal skipped. */
    static BattleView singleGame() throws Exception {
        toMainMenu();
        // Played silently: each player the phone opens costs time.
        GameCanvas.volume = 0;
        key(-5);
        key(-5);
        key(-6);
        play(200, () -> GameMenu.state == 32);
        return menu().game;
    }

    /**
     * Plays on until stop holds: seat 1 discards what it draws (or the first tile of its hand) and
     * lets every offer pass; melds, wins, score screens and deals are confirmed.
     */
    static boolean play(int limit, BooleanSupplier stop) {
        for (int i = 0; i < limit; i++) {
            if (stop.getAsBoolean()) return true;
            int s = GameMenu.state;
            if (s == 32 && Board.currentSeat == 1 && Board.drawnCard != 0 && GameMenu.pending < 0) {
                key(Board.drawnCard > 0 ? -7 : -5);
            } else if (s == 34 || s == 38 || s == 44 || s == 39 && GameMenu.fade == 1 || s == 33 && GameMenu.row == 0) {
                key(-6);
            } else {
                frames(1);
            }
        }
        return stop.getAsBoolean();
    }

    /** Seat 1 has drawn and waits for its keys. */
    static boolean seatOneToPlay() {
        return GameMenu.state == 32 && Board.currentSeat == 1 && Board.drawnCard > 0 && GameMenu.pending < 0;
    }
}
