/*
 * Plays music and sound effects through the MIDP media API. Music uses one player at a time,
 * created from a file name on each playTrack. Effect players are built once by initEffects, which
 * must run before playEffect. The enabled flag, false until enableSound, blocks starting any
 * player but not stopping one, and refreshMusic brings the current music in line with it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager {
    private static Player[] effectPlayers;
    private static Player musicPlayer;

    private static String[] musicFiles;
    private static String[] effectFiles;

    private static boolean enabled;

    static
    {
        musicFiles = new String[]{"hun-3.mid", "yewai.mid", "xuemai-2.mid", "piantou.mid",
                "zhandou.mid", "win.mid", "fail.mid"};

        SoundManager.effectFiles = new String[]{"quantou.mp3", "jian.wav"};


    }

    public static void initEffects() {
        SoundManager.effectPlayers = new Player[SoundManager.effectFiles.length];
        for (int i = 0; i < SoundManager.effectFiles.length; i++) {
            SoundManager.effectPlayers[i] = createPlayer(SoundManager.effectFiles[i]);
        }
    }

    public static void playTrack(int sequence, boolean loop) {
        SoundManager.musicPlayer = createPlayer(SoundManager.musicFiles[sequence]);
        // A loop count of -1 makes the media API repeat the track without end.
        startPlayer(SoundManager.musicPlayer, -1);
    }

    public static void stopMusic() {
        stopPlayer(SoundManager.musicPlayer);
        if (SoundManager.musicPlayer != null) {
            // Closing releases the player's resources. The field is then cleared, so later calls
            // see null and do nothing.
            SoundManager.musicPlayer.close();
        }
        SoundManager.musicPlayer = null;
    }

    public static void pauseMusic() {
        // The player is kept so that resumeMusic can start it again from where it stopped.
        stopPlayer(SoundManager.musicPlayer);
    }

    public static void resumeMusic() {
        startPlayer(SoundManager.musicPlayer, -1);
    }

    public static void playEffect(int effect) {
        // A loop count of 1 plays the effect once.
        startPlayer(effectPlayers[effect], 1);
    }

    public static void enableSound() {
        enabled = true;
    }

    public static void disableSound() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void refreshMusic() {
        if (enabled)
            startPlayer(SoundManager.musicPlayer, -1);
        else
            stopPlayer(SoundManager.musicPlayer);
    }

    private static void startPlayer(Player mediaPlayer, int loopCount) {
        // Null players, which createPlayer returns on failure, are ignored.
        if (!enabled || mediaPlayer == null) return;
        try {
            mediaPlayer.setLoopCount(loopCount);
            mediaPlayer.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    private static void stopPlayer(Player mediaPlayer) {
        if (mediaPlayer == null) return;
        try {
            mediaPlayer.stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    private final static Player createPlayer(String fileName) {
        Player musicPlayer = null;
        // The file is read from the root of the application's resources.
        InputStream inputStream = "mig".getClass().getResourceAsStream("/" + fileName);
        try {
            // The content type follows the file extension; an unmatched extension leaves it empty.
            String contentType = "";
            if (fileName.endsWith("amr")) {
                contentType = "audio/amr";
            } else if (fileName.endsWith("mid")) {
                contentType = "audio/midi";
            } else if (fileName.endsWith("wav")) {
                contentType = "audio/x-wav";
            } else if (fileName.endsWith("aac")) {
                contentType = "audio/3gp";
            } else if (fileName.endsWith("mp3")) {
                contentType = "audio/mpeg";
            }
            musicPlayer = Manager.createPlayer(inputStream, contentType);
            // realize and prefetch acquire resources ahead of time, so a later start has less to
            // do; any failure is printed and null is returned.
            musicPlayer.realize();
            musicPlayer.prefetch();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return musicPlayer;
    }
}
