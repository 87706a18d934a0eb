/*
 * Plays one looping MIDI track at a time through a static Player that the whole game shares, on a
 * canvas that receives key events and can switch to full screen. queueTrack records the track that
 * is wanted next. update is called with elapsed milliseconds: it fades the current track out in
 * steps of 10 every 250 ms, swaps in the queued track, then fades it in toward the level in
 * BaristaCanvas.musicBars[0]. playTrack loads a track silent and stopped, so resume or the fade-in
 * has to start it. Player errors are swallowed, and a failed load leaves player and currentTrack
 * null.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicCanvas extends GameCanvas {
    /**
     * Shared by every caller; null when nothing is loaded or the last load failed.
     */
    public static Player player = null;
    public static String currentTrack = null;
    public static int volume = 0;
    /**
     * Set by queueTrack and cleared by update once the fade-out reaches 0 and the track has been
     * swapped in.
     */
    private static String pendingTrack = null;
    /**
     * Target level last read from BaristaCanvas.musicBars[0]; it is forced to 0 during a fade-out
     * so the fade-in step further down does nothing.
     */
    public static int lastLevel = 0;
    /**
     * Milliseconds carried over between frames; each 250 ms of it pays for one volume step of 10.
     */
    public static long fadeElapsed = 0L;

    public final void enterFullScreen() {
        setFullScreenMode(true);
    }

    public static void queueTrack(String track) {
        // Compared by reference, so only the same String object counts as already current; a newer
        // request replaces an older queued one.
        if (track != currentTrack) {
            pendingTrack = track;
        }
    }

    public static void playTrack(String track) {
        if (currentTrack != track) {
            currentTrack = track;
            try {
                if (player != null) {
                    if (player.getState() == Player.STARTED) {
                        player.stop();
                    }
                    player.close();
                }
                // Loaded from the application's resources, prefetched and set to loop forever
                // (-1), but left stopped at level 0; resume() or the fade-in starts it.
                player = Manager.createPlayer(Main.canvas.getClass().getResourceAsStream(track), "audio/midi");
                player.prefetch();
                player.setLoopCount(-1);
                applyVolume(player, 0);
            } catch (Throwable e) {
                // Clearing currentTrack lets a later call retry the same track.
                player = null;
                currentTrack = null;
                return;
            }
        }
    }

    // Fades the volume in steps of 10 every 250 ms towards the configured level,
    // switching to a pending track once the current one has faded out.
    public static void update(long elapsed) {
        try {
            if (pendingTrack != null) {
                if (BaristaCanvas.musicBars[0] > 0) {
                    lastLevel = 0;
                    fadeElapsed += elapsed;
                    // Example: frames of 100 ms raise fadeElapsed to 100, 200 and 300; the third
                    // frame steps the volume and keeps 50 ms.
                    if (fadeElapsed > 250L) {
                        fadeElapsed -= 250L;
                        volume -= 10;
                        if (volume < 0) {
                            volume = 0;
                        }
                        setVolume(volume);
                        if (volume == 0) {
                            // From volume 50 this takes five steps, about 1.25 s, before the new
                            // track starts at level 0 and fades in.
                            playTrack(pendingTrack);
                            resume();
                            pendingTrack = null;
                            // Restoring the target lets the fade-in below raise the new track from
                            // 0.
                            lastLevel = BaristaCanvas.musicBars[0];
                        }
                    }
                }
            } else {
                lastLevel = BaristaCanvas.musicBars[0];
                // Target lowered: volume steps down by 10, and landing on exactly 0 releases the
                // player through stopMusic.
                if (lastLevel < volume) {
                    fadeElapsed += elapsed;
                    if (fadeElapsed > 250L) {
                        fadeElapsed -= 250L;
                        volume -= 10;
                        if (volume == 0) {
                            stopMusic();
                        } else {
                            setVolume(volume);
                        }
                    }
                }
            }
            if (lastLevel <= volume) {
                return;
            }
            fadeElapsed += elapsed;
            if (fadeElapsed <= 250L) {
                return;
            }
            fadeElapsed -= 250L;
            // At volume 0 the player is stopped, so the first step starts it at level 10 through
            // resume(); later steps only set the level.
            if (volume != 0) {
                volume += 10;
                setVolume(volume);
            } else {
                volume += 10;
                resume();
            }
        } catch (Throwable e) {
        }
    }

    public static void resume() {
        if (player != null) {
            try {
                applyVolume(player, volume);
                player.start();
                applyVolume(player, volume);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * stop and close are caught separately so close still runs when stop fails; volume is left
     * unchanged.
     */
    public static void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
            }
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
            currentTrack = null;
        }
    }

    /**
     * The level is stored even when there is no player, so a later resume uses it.
     */
    public static void setVolume(int level) {
        volume = level;
        if (player == null) {
            return;
        }
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
        } catch (Throwable e) {
        }
    }

    public MusicCanvas() {
        // false keeps key events flowing to the canvas's key handlers.
        super(false);
    }

    /**
     * A player without a VolumeControl makes the setLevel call throw, and that error is ignored.
     */
    public static void applyVolume(Player player, int level) {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
        } catch (Throwable e) {
        }
    }

}
