import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Audio wrapper using legacy MIDP Player/Manager/Control API.
public final class SoundPlayer {

    /**
     * One slot per entry of soundIds; null until a sound is first loaded, and WAV slots go back to
     * null after a failure or a stop.
     */
    private static Player[] players;

    // Index of the last sound started
    private static int currentIndex = -1;

    // Sound resource ids
    private static int soundIds[] = {
        0x00020000, 0x00020001, 0x00020002, 0x00020003,
        0x00020004, 0x00020005, 0x00020006, 0x00020007,
        0x00020008, 0x00020009, 0x0002000A, 0x0002000B,
        0x0002000C, 0x0002000D, 0x0002000E, 0x0002000F,
        0x00020010
    };

    // MIME type per sound: 0 = MIDI, 1 = WAV
    private static int mimeTypes[] = {
        0, 0, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };

    // Active MIDI player (background music)
    private static Player midiPlayer;
    // Active WAV player (sound effects)
    private static Player sfxPlayer;

    public static void allocatePlayers() {
        try {
            players = new Player[soundIds.length];
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The mask keeps only the low 16 bits, so a packed id such as 0x00020005 plays slot 5.
     */
    public static void play(int index) {
        playSound(index & 0xFFFF, 150);
    }

    public static void playSound(int index, int volume) {
        index &= 0xFFFF;
        // Recorded before the enabled and paused checks, so resumeLastSound can restart music that
        // was requested while sound was off.
        boolean isMidi = mimeTypes[index] == 0;

        if (isMidi) {
            Engine.lastMusic = index;
        }

        if (!Engine.soundOn || Engine.paused) {
            return;
        }

        try {
            // The phone closes a player at its end of media, and a closed player never starts again.
            if (players[index] != null && players[index].getState() == Player.CLOSED) {
                players[index].close();
                players[index] = null;
            }
            // Load if not already loaded
            if (players[index] == null) {
                int resId = soundIds[index];
                // Loading, realizing and prefetching happen only on first use; later calls reuse
                // the prefetched player.
                InputStream stream = new ByteArrayInputStream(ResourceLoader.load(resId));
                String mime = (mimeTypes[index] == 0) ? "audio/midi" : "audio/x-wav";
                players[index] = Manager.createPlayer(stream, mime);
                players[index].realize();
                players[index].prefetch();
            }

            if (isMidi) {
                // Music: restart from the beginning; only index 3 loops
                stopPlayer(true);
                midiPlayer = players[index];
                if (index == 3) {
                    midiPlayer.setLoopCount(-1);
                }
                // Rewinds even a reused player, so music always starts from the beginning.
                midiPlayer.setMediaTime(0L);
                midiPlayer.start();
            } else if (!isPlaying(false) && volume > 0) {
                // SFX: only play if no other effect is playing
                sfxPlayer = players[index];
                // Loop count is set on every start because the player object is shared and a value
                // from an earlier play would otherwise remain.
                if (index == 14) {
                    sfxPlayer.setLoopCount(-1); // loop effect
                } else {
                    sfxPlayer.setLoopCount(1);
                }
                VolumeControl vc = (VolumeControl) ((Controllable) sfxPlayer).getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }
                sfxPlayer.start();
            }

            // Only reached when no exception is thrown; an effect skipped because another is
            // playing still updates this index.
            currentIndex = index;
        } catch (Exception e) {
            // Drop a failed WAV player so it is reloaded next time
            if (index >= 7) {
                // Indexes 7 and above are the WAV entries in mimeTypes; a failed MIDI player is
                // kept.
                players[index] = null;
            }
        }
    }

    public static void stopPlayer(boolean melodyMode) {
        try {
            if (melodyMode && midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer = null;
                // Returns early, so one call never stops both music and effect.
                return;
            }
            if (!melodyMode && sfxPlayer != null) {
                sfxPlayer.stop();
                // Closes the effect's own player; its slot is made again on its next play.
                sfxPlayer.close();
                sfxPlayer = null;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static boolean resumeLastSound() {
        int last = Engine.lastMusic;
        if (Engine.soundOn && last != -1 && !isPlaying(true)) {
            play(last);
            return isPlaying(true);
        }
        // Returns true when nothing needs restarting, either because sound is off, no music was
        // requested, or music is already playing.
        return true;
    }

    public static boolean isPlaying(boolean melodyMode) {
        if (melodyMode) {
            return midiPlayer != null && midiPlayer.getState() == Player.STARTED;
        } else {
            return sfxPlayer != null && sfxPlayer.getState() == Player.STARTED;
        }
    }
}
