package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class StartTest {
    @Test
    public void logoThenMusicPrompt() {
        Play.waitForMode(9);
        Play.waitForMode(16);
        assertEquals(16, Play.mode());
    }
}
