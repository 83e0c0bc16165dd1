package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.MIDletResourceLoader;

/** A plain start, with nothing behind the licence check: without /_bb the splash ends the MIDlet. */
public class PlainStartTest {
    @Test
    public void endsAtTheSplash() throws Exception {
        Headless.main(new String[] {"--quiet", "--resizableDevice", "176", "220", "RenroNex.KApp"});
        Thread.sleep(3000);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        Class engine = MIDletResourceLoader.classLoader.loadClass("unnamed.Engine");
        assertNull(engine.getMethod("getEngine").invoke(null));
    }
}
