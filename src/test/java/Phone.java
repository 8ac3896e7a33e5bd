import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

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
        GameMenu.pending = -1;
        canvas = new GameCanvas();
        frames(20);
    }

    static GameMenu menu() throws Exception {
        Field menu = GameCanvas.class.getDeclaredField("menu");
        menu.setAccessible(true);
        return (GameMenu) menu.get(canvas);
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
}
