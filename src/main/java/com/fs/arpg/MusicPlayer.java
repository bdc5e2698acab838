package com.fs.arpg;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: one looping MIDI resource from the jar root at a time. The volume is a level
 * 0..5 (drawn as five bars); 0 is silent.
 */
public final class MusicPlayer {

    private static MusicPlayer instance;

    /** Volume level 0..5. */
    public int volume = 3;

    private Player player;

    private String current;

    public static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    private MusicPlayer() {
    }

    /**
     * Plays "/" + name in a loop. The same name while it plays keeps playing; another name
     * replaces it. A missing resource or a device without MIDI leaves the game silent.
     */
    public final void play(String name) {
        if (this.player != null && name.equals(this.current)
                && this.player.getState() == Player.STARTED) {
            return;
        }
        release();
        try {
            InputStream in = GraphicsUtil.openResource("/" + name);
            Player p = Manager.createPlayer(in, "audio/midi");
            p.realize();
            p.setLoopCount(-1);
            this.player = p;
            this.current = name;
            applyVolume();
            p.prefetch();
            p.start();
        } catch (Throwable e) {
            release();
        }
    }

    public final void stop() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Throwable e) {
            }
        }
    }

    /** Stops and frees the player; the next play loads its resource again. */
    public final void release() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Throwable e) {
            }
            try {
                this.player.close();
            } catch (Throwable e) {
            }
            this.player = null;
        }
        this.current = null;
    }

    public final void increaseVolume() {
        if (this.volume < 5) {
            this.volume++;
            applyVolume();
        }
    }

    public final void decreaseVolume() {
        if (this.volume > 0) {
            this.volume--;
            applyVolume();
        }
    }

    /** Level 0..5 becomes 0..100 on the player's VolumeControl, if it has one. */
    private void applyVolume() {
        if (this.player == null) {
            return;
        }
        try {
            VolumeControl vc = (VolumeControl) this.player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(this.volume * 20);
            }
        } catch (Throwable e) {
        }
    }
}
