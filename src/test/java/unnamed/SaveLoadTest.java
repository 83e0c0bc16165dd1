package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Saving and loading: the scripts' checkpoint saves into slot 2 when the hero reaches another map, and the menu's
 * System entry loads it back (also from the title); the menu's save list has only the two paid slots, which open
 * the SMS page until the save feature is bought.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    static Npc walker() {
        // Null on the title screen, where no map is loaded.
        return Play.engine().getResources().getFocusPlayer();
    }

    static BattleController hero() {
        return Play.engine().getActiveRoles()[0];
    }

    /** In the System list: row 0 save, 1 load; then the slot. */
    static void pickSlot(int row, int slot) {
        for (int i = 0; i < row; i++) {
            Play.press(Play.KEY_DOWN);
        }
        Play.press(Play.KEY_OK);
        for (int i = 0; i < slot; i++) {
            Play.press(Play.KEY_DOWN);
        }
        Play.press(Play.KEY_OK);
    }

    static void backToMap() {
        // Each right soft key closes one menu level while mode 3 lasts. The helper must end on the
        // map.
        while (Play.mode() == 3) {
            Play.press(Play.KEY_SOFT_RIGHT);
        }
        assertEquals(2, Play.mode());
    }

    /** The state set before the checkpoint: on the field at its arrival tile, HP 80, three heal items, 25 gold. */
    static void assertSavedState() {
        assertEquals("/maps/field/field.ini", Play.engine().getResources().getMapName());
        assertEquals(9, walker().getTileX());
        assertEquals(3, walker().getTileY());
        assertEquals(80, hero().getHp());
        assertEquals(3, Engine.itemBag.getItemCount(30));
        assertEquals(25, BattleController.money);
    }

    /**
     * Moves every value assertSavedState checks, so a load that restored nothing would fail: 8
     * tiles left, HP 40, 3 gold, one heal item fewer.
     */
    static void changeState() {
        Play.walkTo(Play.KEY_LEFT, 8);
        hero().setHp(40);
        BattleController.money = 3;
        Engine.itemBag.removeOneItem(30);
    }

    static boolean recordExists(String name) {
        RecordStreamBase record = new RecordStreamBase();
        // open reports whether the record exists; the record is closed either way.
        boolean found = record.open(name, 1);
        record.close();
        return found;
    }

    static int slotRow() throws Exception {
        Field f = GameMenuCanvas.class.getDeclaredField("subIndex");
        f.setAccessible(true);
        // subIndex is read with getByte, which only works on a byte field.
        return f.getByte(Play.engine().menuCanvas);
    }

    @Test
    public void a_theCheckpointOnTheFieldSavesSlot2AndLoadingBringsItBack() {
        Play.newGame();
        hero().setHp(80);
        BattleController.money = 25;
        MapEventTest.villageToField();
        assertEquals("1级", GameMenuCanvas.saveNames[2]);
        // times holds play seconds; a fresh game must show under an hour.
        assertTrue("play time " + Engine.saveManager.times[2] + " s", Engine.saveManager.times[2] < 3600);

        changeState();
        Play.menuEntry(5);
        pickSlot(1, 2);
        Play.waitForMode(2);
        assertSavedState();
        Play.walkTo(Play.KEY_LEFT, 8);
    }

    @Test
    public void b_theSaveListHasTwoPaidRowsTheFirstOpensTheSmsPageAndSavesNothing() throws Exception {
        assertFalse(Engine.canArchive);
        Play.menuEntry(5);
        Play.press(Play.KEY_OK);
        // UP from row 0 wraps to row 1 and DOWN wraps back, so the list has exactly two rows.
        Play.press(Play.KEY_UP);
        assertEquals(1, slotRow());
        Play.press(Play.KEY_DOWN);
        assertEquals(0, slotRow());
        Play.press(Play.KEY_OK);
        assertTrue(Play.engine().menuCanvas.inBattleMenu);
        // The unpaid slot opens the SMS page and writes neither slot 0's records nor its name.
        assertTrue(Engine.noteScreen.sendTask != null);
        assertFalse(MessageBox.visible);
        assertEquals("", GameMenuCanvas.saveNames[0]);
        assertFalse(recordExists(Engine.rmsRecordName0 + 0));
        assertFalse(recordExists(Engine.tollGateKey + 0));
        Play.press(Play.KEY_SOFT_RIGHT);
        assertFalse(Play.engine().menuCanvas.inBattleMenu);
    }

    @Test
    public void c_loadingAnEmptySlotSaysThereIsNoSave() {
        Play.press(Play.KEY_SOFT_RIGHT); // from the slot list back to the System rows
        pickSlot(1, 1);
        assertTrue(MessageBox.visible);
        assertEquals("没有存档", MessageBox.noticeText);
        Play.press(Play.KEY_OK);
        assertEquals(3, Play.mode());
        backToMap();
    }

    @Test
    public void d_boughtASaveFeatureTheFirstPaidSlotSavesAndLoadsBack() {
        // Paid answers are switched off in finally, so a failure cannot leave later tests paid.
        SmsSender.answerPaid(true);
        try {
            Play.menuEntry(5);
            pickSlot(0, 0);
            Play.press(Play.KEY_SOFT_LEFT);
            Play.waitFor("the paid answer", new Play.Condition() {
                public boolean holds() {
                    // Waits for the note screen to reach the state the paid answer leads to.
                    return Engine.noteScreen.getState() == 12;
                }
            });
        } finally {
            SmsSender.answerPaid(false);
        }
        assertTrue(Engine.canArchive);
        Play.press(Play.KEY_OK);
        assertFalse(Play.engine().menuCanvas.inBattleMenu);
        hero().setHp(80);
        Play.press(Play.KEY_OK);
        assertEquals("存档成功", MessageBox.noticeText);
        Play.press(Play.KEY_OK);
        assertEquals("1级", GameMenuCanvas.saveNames[0]);
        backToMap();

        // HP and position change after the save; the load must bring back HP 80 and x 8.
        hero().setHp(40);
        Play.walkTo(Play.KEY_LEFT, 7);
        Play.menuEntry(5);
        pickSlot(1, 0);
        Play.waitForMode(2);
        assertEquals(80, hero().getHp());
        assertEquals(8, walker().getTileX());
    }

    @Test
    public void e_theTitlesLoadEntryContinuesOnTheSavedMap() {
        Play.menuEntry(5);
        pickSlot(4, 0); // back to the title, confirmed
        Play.waitForMode(14);
        assertTrue(walker() == null);
        Play.press(Play.KEY_DOWN);
        Play.press(Play.KEY_OK); // 读取进度: the menu's load list
        Play.waitForMode(3);
        Play.press(Play.KEY_SOFT_RIGHT); // back leaves to the title
        Play.waitForMode(14);
        Play.press(Play.KEY_OK);
        Play.waitForMode(3);
        // Two DOWN reach slot 2, the checkpoint's slot.
        Play.press(Play.KEY_DOWN);
        Play.press(Play.KEY_DOWN);
        Play.press(Play.KEY_OK);
        Play.waitForMode(2);
        assertSavedState();
        Play.walkTo(Play.KEY_LEFT, 8);
    }

    /** The hero leaves the party (no role left), and the checkpoint still saves: the slot's party is empty. */
    @Test
    public void f_theCheckpointSavesAPartyWithoutTheHero() throws Exception {
        GameWorld script = new GameWorld(null);
        // deleteRole reads the role id from the script.
        script.writeInt(66);
        Play.engine().handle(script, "deleteRole");
        // The handler saves the checkpoint; the record read below is slot 2's.
        script.writeInt(3);
        Play.engine().handle(script, "toDepositFilesMenu");
        RecordStreamBase record = new RecordStreamBase();
        assertTrue(record.open(Engine.rmsRecordName0 + 2, 1));
        assertEquals(-222222, record.readInt()); // the end of the role list
    }
}
