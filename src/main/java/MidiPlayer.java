import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// A MIDI track from the JAR played through MMAPI. It never throws: without a sound device, a
// track or a path it plays nothing.
public class MidiPlayer {

    private Player player;

    // loops: times to play, -1 for ever.
    public MidiPlayer(String path, int loops) {
        try {
            player = Manager.createPlayer(GameCanvas.openResource(MidiPlayer.class, path), "audio/midi");
            // In MMAPI a loop count of -1 repeats without end; 0 is not accepted.
            player.setLoopCount(loops);
        } catch (Exception e) {
            // The player is null after this, so play, stop and close fail inside their own try and
            // do nothing.
            close();
        }
    }

    // Starts the track only while music is switched on (GameCanvas.setupRecord[0] != 0).
    public void play() {
        // The setting is read at each play; turning music off does not stop a track already
        // playing.
        if (GameCanvas.setupRecord[0] == 0) {
            return;
        }
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    // Stops the track and frees the player.
    public void close() {
        try {
            player.close();
        } catch (Exception e) {
        }
        player = null;
    }
}
