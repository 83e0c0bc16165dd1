package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The script engine on a shipped script: /sm/mainmenu.s from /sm.rc, run from "main" with recording handlers in
 * place of "menu", "main" and "note"; and the loading of scripts from their archive.
 */
@RunWith(InEmulator.class)
public class ScriptTest implements MessageHandler {
    /**
     * Filled by the script's handler calls and read by the test's waits; Vector's methods are
     * synchronized.
     */
    private final Vector calls = new Vector();
    private int select;

    /**
     * Each branch reads exactly the arguments its command pushed, in push order. addMenuButton
     * reads id, frame, then text, but the record lists text, frame, id: "开始游戏 -1 0" is text, frame
     * -1, id 0.
     */
    public void handle(GameWorld world, String cmd) {
        StringBuffer call = new StringBuffer(cmd);
        if (cmd.equals("addMenuButton")) {
            int id = world.readInt();
            int frame = world.readInt();
            call.append(' ').append(world.readString()).append(' ').append(frame).append(' ').append(id);
        } else if (cmd.equals("waitSelect")) {
            // Suspends the script at waitSelect until the test sets finished again.
            world.setFinished(false);
        } else if (cmd.equals("getSelect")) {
            world.writeInt(select);
        } else if (cmd.equals("toState") || cmd.equals("setMenuSkin")) {
            call.append(' ').append(world.readInt());
        } else if (cmd.equals("setIsAtMap")) {
            call.append(' ').append(world.readBoolean());
        }
        calls.addElement(call.toString());
    }

    private String waitForCalls(final int count) {
        Play.waitFor(count + " script calls", new Play.Condition() {
            public boolean holds() {
                return calls.size() >= count;
            }
        });
        // The pause after the count is reached lets any extra call reach the list, so the string
        // comparison catches it.
        Play.sleep(300);
        String done = calls.toString();
        calls.removeAllElements();
        return done;
    }

    @Test
    public void commandsArgumentsSuspensionAndBranches() {
        Play.waitForMode(16);
        ResourceLoader loader = ResourceLoader.getInstance();
        // The game's handlers are kept and put back in finally, so later tests do not run against
        // this recorder.
        Object[] real = {loader.getHandler("menu"), loader.getHandler("main"), loader.getHandler("note")};
        loader.register(this, "menu");
        loader.register(this, "main");
        loader.register(this, "note");
        try {
            GameWorld world = loader.loadWorld("/sm/mainmenu.s", this);
            world.goTo("main");
            assertEquals("[setMenuSkin 0, toBeginCartoon, addMenuButton 开始游戏 -1 0, addMenuButton 读取进度 -1 1, "
                    + "addMenuButton 游戏帮助 -1 2, addMenuButton 关于游戏 -1 3, addMenuButton 退出游戏 -1 4, "
                    + "toState 14, waitSelect]", waitForCalls(9));
            // Choice 2 is read three times before toHelpNote; choice 3 is read four times before
            // toKeyNote.
            select = 2;
            world.setFinished(true);
            assertEquals("[getSelect, getSelect, getSelect, toHelpNote, setIsAtMap false, waitSelect]",
                    waitForCalls(6));
            select = 3;
            world.setFinished(true);
            assertEquals("[getSelect, getSelect, getSelect, getSelect, toKeyNote, setIsAtMap false, waitSelect]",
                    waitForCalls(7));
        } finally {
            loader.register(real[0], "menu");
            loader.register(real[1], "main");
            loader.register(real[2], "note");
        }
    }

    /** A script that is not there (no entry in /sm.rc, no /none.rc, no loose file) is reported and left empty. */
    @Test
    public void aMissingScriptIsReportedAndLeftEmpty() {
        Play.waitForMode(16);
        ScriptLoader script = new ScriptLoader();
        script.loadFromFile("/sm/none.s");
        script.loadFromFile("/none/none.s");
        // The flag is restored in finally because other code reads it as set.
        Resources.debugFlag = false; // the loose-file branch, which the game's config turns off
        try {
            script.loadFromResource("/none.s");
        } finally {
            Resources.debugFlag = true;
        }
        // Null strings means nothing was loaded from any of the three sources.
        assertNull(script.strings);
    }

    /** An archive stream that hands an entry over in pieces (as a jar's stream may) still gives the whole entry. */
    @Test
    public void anArchiveEntryReadInPiecesComesWhole() throws IOException {
        ResourceArchive whole = ResourceArchive.open("/sm.rc");
        ResourceArchive pieces = ResourceArchive.open("/sm.rc");
        pieces.stream = new FilterInputStream(pieces.stream) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps every read at 64 bytes, so getBytes must keep reading until the entry is
                // complete.
                return super.read(b, off, Math.min(len, 64));
            }
        };
        assertArrayEquals(whole.getBytes("/sm/mainmenu.s"), pieces.getBytes("/sm/mainmenu.s"));
        whole.close();
        pieces.close();
    }
}
