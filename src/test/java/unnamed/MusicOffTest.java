package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class MusicOffTest {
    @Test
    public void rightSoftKeyTurnsTheMusicOff() {
        Play.waitForMode(16);
        Play.press(Play.KEY_SOFT_RIGHT);
        Play.waitForMode(14);
        assertFalse(Engine.musicOn);
        assertEquals(0, Engine.sceneManager.getVolume());
    }
}
