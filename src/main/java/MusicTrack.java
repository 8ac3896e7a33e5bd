/*
 * Reads a sound resource into memory and plays it through one Player shared by every instance, so
 * prepare replaces whichever player was current. Callers release the old player before prepare,
 * then start it with playLoop or playOnce. A one-shot player is freed by the listener when its
 * media ends, while a looping player stays until release is called.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicTrack implements PlayerListener {

    /**
     * Static, so only one track can hold a player at a time.
     */
    private static Player player;

    private byte[] data;

    private int id;

    private boolean looping;

    public MusicTrack(int id) throws Exception {
        this.id = id;
        // The resource path is "/a" followed by the id, and the whole stream is read into data
        // once.
        InputStream resourceAsStream = "".getClass().getResourceAsStream(new StringBuffer().append("/a").append(this.id).toString());
        this.data = new byte[resourceAsStream.available()];
        new DataInputStream(resourceAsStream).readFully(this.data);
        resourceAsStream.close();
    }

    // Ids below 100 are MIDI music, the rest WAV sounds.
    public final boolean prepare() throws Exception {
        player = Manager.createPlayer(new ByteArrayInputStream(this.data), this.id < 100 ? "audio/midi" : "audio/x-wav");
        player.addPlayerListener(this);
        player.realize();
        player.prefetch();
        VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
        if (volumeControl != null) {
            volumeControl.setLevel(GameCanvas.volume);
        }
        return true;
    }

    public static void release() throws Exception {
        if (player == null) {
            return;
        }
        player.stop();
        player.deallocate();
        player.close();
        player = null;
    }

    public final boolean playLoop() throws Exception {
        looping = true;
        // A loop count of 10000 makes looping music play practically without end.
        player.setLoopCount(10000);
        player.start();
        return true;
    }

    public final boolean playOnce() throws Exception {
        looping = false;
        player.setLoopCount(1);
        player.start();
        return true;
    }

    /**
     * Releases the player when a one-shot track reaches the end; looping tracks keep theirs, and
     * the end of a player that a later track has replaced releases nothing.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event != END_OF_MEDIA || player != MusicTrack.player) return;
        if (looping) return;
        try {
            release();
        } catch (Exception e) {
        }
    }
}
