package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The village chest (box 1 at 2,3, left of the hero's start): OK on it gives a herb (item 10) into the bag and opens it
 * (box label 1); a second OK only shows a notice, which closes by itself after its time.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChestTest {
    static void waitForNoticeToCloseByItself() {
        Play.waitFor("the notice", new Play.Condition() {
            public boolean holds() {
                return Engine.messageBox2.active;
            }
        });
        long shown = System.currentTimeMillis();
        Play.waitFor("the notice to close and the hero to walk again", new Play.Condition() {
            public boolean holds() {
                return !Engine.messageBox2.active && !Engine.dialogBusy
                        && Play.engine().getResources().state == 3;
            }
        });
        assertTrue(System.currentTimeMillis() - shown > 1500);
    }

    @Test
    public void a_okOnTheChestGivesTheItemAndOpensIt() {
        Play.newGame();
        assertEquals(0, Engine.itemBag.getItemCount(10));
        Play.turn(Play.KEY_LEFT, 1);
        assertEquals(3, Play.engine().getResources().getFocusPlayer().getTileX());
        Play.press(Play.KEY_OK);
        waitForNoticeToCloseByItself();
        assertEquals(1, Engine.itemBag.getItemCount(10));
        assertEquals(10, Engine.itemBag.getItemIds()[0]);
        assertEquals("草药", ConfigRecord.getPhysicName(10));
        assertEquals(1, Config2.boxLabel(1));
    }

    @Test
    public void b_aSecondOkGivesNothing() {
        Play.press(Play.KEY_OK);
        waitForNoticeToCloseByItself();
        assertEquals(1, Engine.itemBag.getItemCount(10));
    }

    /** Script commands on box and NPC ids that are not on the map: the opened chest and the village head stay. */
    @Test
    public void c_commandsOnIdsNotOnTheMapChangeNothing() {
        Resources map = Play.engine().getResources();
        Actor chest = (Actor) ((Vector) QuestTest.field(Resources.class, map, "boxes")).elementAt(0);
        Walker head = map.findNpc(1);
        String[] commands = {"setBoxAction", "setBoxAlive", "setNpcAlive", "closeNpcLook", "setNpcSite", "deleteNpc"};
        int[] otherArguments = {1, 1, 1, 0, 2, 0};
        for (int i = 0; i < commands.length; i++) {
            GameWorld script = new GameWorld(null);
            script.writeInt(9); // the id, pushed first
            for (int j = 0; j < otherArguments[i]; j++) {
                script.writeInt(0);
            }
            map.handle(script, commands[i]);
        }
        assertEquals(1, chest.getId());
        assertEquals(1, chest.getDirection());
        assertTrue(chest.isVisible());
        assertTrue(head == map.findNpc(1));
        assertTrue(head.isVisible());
        assertEquals(3, head.getTileX());
        assertEquals(2, head.getTileY());
    }

    /** A notice whose text ends with its line break ('$'), as a script's toCueRim may give it. */
    @Test
    public void d_aNoticeEndingWithALineBreakPaints() {
        final MessageBox2 notice = new MessageBox2();
        notice.show("箱子是空的。$", 3, 0);
        assertNull(Play.paintFails(new Play.Paint() {
            public void paint(Canvas canvas) {
                notice.paint(canvas);
            }
        }));
    }
}
