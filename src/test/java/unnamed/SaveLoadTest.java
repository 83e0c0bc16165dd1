package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The menu's System entry: save to a slot, load it back (from the map and from the title), the paid slots. */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    static Npc walker() {
        return Play.engine().getResources().getFocusPlayer();
    }

    static BattleController hero() {
        return Play.engine().getActiveRoles()[0];
    }

    static void walkRightTo(final int x) {
        Play.press(Play.KEY_RIGHT);
        Play.waitFor("the step to end", new Play.Condition() {
            public boolean holds() {
                return walker().getTileX() == x && walker().isArrived();
            }
        });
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
        while (Play.mode() == 3) {
            Play.press(Play.KEY_SOFT_RIGHT);
        }
        assertEquals(2, Play.mode());
    }

    static void assertSavedState() {
        assertEquals("/maps/village/village.ini", Play.engine().getResources().getMapName());
        assertEquals(4, walker().getTileX());
        assertEquals(3, walker().getTileY());
        assertEquals(80, hero().getHp());
        assertEquals(3, Engine.itemBag.getItemCount(30));
        assertEquals(25, BattleController.STATE_IDLE);
    }

    static boolean recordExists(String name) {
        RecordStreamBase record = new RecordStreamBase();
        boolean found = record.open(name, 1);
        record.close();
        return found;
    }

    @Test
    public void a_savingToSlot2ThenLoadingItBringsTheSavedStateBack() {
        Play.newGame();
        walkRightTo(4);
        hero().setHp(80);
        BattleController.STATE_IDLE = 25;
        Play.menuEntry(5);
        pickSlot(0, 2);
        assertEquals("存档成功", MessageBox.noticeText);
        Play.press(Play.KEY_OK);
        assertFalse(GameMenuCanvas.saveNames[2].equals(""));
        backToMap();

        walkRightTo(5);
        hero().setHp(40);
        BattleController.STATE_IDLE = 3;
        Engine.itemBag.removeOneItem(30);
        Play.menuEntry(5);
        pickSlot(1, 2);
        Play.waitForMode(2);
        assertSavedState();
        walkRightTo(5);
    }

    @Test
    public void b_slot0WithoutTheSaveFeatureOpensTheSmsPageAndSavesNothing() {
        assertFalse(Engine.canArchive);
        Play.menuEntry(5);
        pickSlot(0, 0);
        assertTrue(Play.engine().menuCanvas.inBattleMenu);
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
    public void d_theTitlesLoadEntryContinuesOnTheSavedMap() {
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
        Play.press(Play.KEY_DOWN);
        Play.press(Play.KEY_DOWN);
        Play.press(Play.KEY_OK);
        Play.waitForMode(2);
        assertSavedState();
        walkRightTo(5);
    }
}
