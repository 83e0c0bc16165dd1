package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 背景音乐管理。playMusic 只记下请求，由游戏线程每帧的 update() 真正换曲。
 */
public class SceneManager {
    private static SceneManager instance;
    /** 等待播放的曲目，null 表示没有请求。 */
    public static String pendingMusic;
    /** 正在播放的曲目。 */
    public static String currentMusic;
    private static int loopCount;
    private static Player player;
    private int volume = 50;

    private SceneManager() {
    }

    public static SceneManager getInstance() {
        if (instance == null) {
            instance = new SceneManager();
        }
        return instance;
    }

    public void playMusic(String name, int loop) {
        // The track already playing is not restarted, and a null name is ignored.
        if (name == null || name.equals(currentMusic)) {
            return;
        }
        loopCount = loop;
        pendingMusic = name;
    }

    public static void update() {
        String name = pendingMusic;
        pendingMusic = null;
        // The old player is closed before a new one is created.
        stop();
        // This is set before loading, so after a failed load playMusic with the same name is still
        // ignored.
        currentMusic = name;
        try {
            InputStream in = GameMenuCanvas.openResource(null, name);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
            // Volume is applied before start(), so the track begins at the chosen level.
            instance.applyVolume();
            player.start();
        } catch (Exception e) {
            System.out.println("can't play " + name);
            player = null;
        }
    }

    private static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        // The level is kept even when nothing plays; update() applies it to the next track.
        this.volume = volume;
        applyVolume();
    }

    private void applyVolume() {
        if (player != null) {
            // A player without a volume control returns null and keeps its own level.
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }
}
