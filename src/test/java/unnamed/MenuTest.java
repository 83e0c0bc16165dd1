package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The in-game menu from the map: its ring, equipment on and off, items used on the hero, the task list. */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static BattleController hero() {
        return Play.engine().getActiveRoles()[0];
    }

    static GameMenuCanvas menu() {
        return Play.engine().menuCanvas;
    }

    static int menuMode() {
        try {
            java.lang.reflect.Field f = GameMenuCanvas.class.getDeclaredField("mode");
            f.setAccessible(true);
            return f.getInt(menu());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void notice(String text) {
        assertTrue("notice " + text, MessageBox.visible);
        assertEquals(text, MessageBox.noticeText);
        Play.press(Play.KEY_OK);
        assertTrue(!MessageBox.visible);
    }

    @Test
    public void a_leftSoftOpensTheRingWithStatusAndSkills() {
        Play.newGame();
        Play.menuEntry(0);
        assertEquals(3, Play.mode());
        assertEquals(1, menuMode());
        Play.press(Play.KEY_SOFT_RIGHT);
        assertEquals(0, menuMode());
        for (int i = 0; i < 3; i++) {
            Play.press(Play.KEY_RIGHT);
        }
        Play.press(Play.KEY_OK);
        assertEquals(3, menuMode()); // skills: the hero's skill list
        assertEquals(hero().getInventory().size(), menu().skillCount);
        Play.press(Play.KEY_SOFT_RIGHT);
        Play.press(Play.KEY_SOFT_RIGHT);
        Play.waitForMode(2);
    }

    @Test
    public void b_equippingTheSwordAddsItsStrengthAndUnequippingTakesItBack() {
        int attack = hero().getAttack();
        Play.menuEntry(1);
        assertEquals(2, menuMode());
        Play.press(Play.KEY_OK); // slot 0 (weapon): change or unequip
        Play.press(Play.KEY_OK); // change: the store's pieces for this slot
        Play.press(Play.KEY_OK); // the sword
        Play.press(Play.KEY_OK); // confirm
        assertEquals(attack + 5, hero().getAttack());
        assertEquals(30, hero().getEquipSlots()[0]);
        assertEquals(0, Engine.itemCountList.getCount(30));
        Play.press(Play.KEY_OK);
        Play.press(Play.KEY_RIGHT); // unequip
        Play.press(Play.KEY_OK);
        assertEquals(attack, hero().getAttack());
        assertEquals(-1, hero().getEquipSlots()[0]);
        assertEquals(1, Engine.itemCountList.getCount(30));
    }

    @Test
    public void c_aPieceAboveTheHerosLevelIsRefused() {
        int maxHp = hero().getMaxHp();
        Play.press(Play.KEY_DOWN); // slot 1: the level-10 armour
        Play.press(Play.KEY_OK);
        Play.press(Play.KEY_OK);
        Play.press(Play.KEY_OK);
        Play.press(Play.KEY_OK);
        notice("你的等级不够");
        assertEquals(-1, hero().getEquipSlots()[1]);
        assertEquals(maxHp, hero().getMaxHp());
        assertEquals(1, Engine.itemCountList.getCount(31));
        Play.press(Play.KEY_SOFT_RIGHT);
        Play.press(Play.KEY_SOFT_RIGHT);
        Play.press(Play.KEY_SOFT_RIGHT);
        Play.waitForMode(2);
    }

    @Test
    public void d_aHealItemRaisesHpAndIsUsedUp() {
        hero().setHp(50);
        int[] ids = Engine.itemBag.getItemIds();
        int row = 0;
        while (ids[row] != 30) {
            row++;
        }
        Play.menuEntry(2);
        assertEquals(4, menuMode());
        Play.press(Play.KEY_RIGHT); // consumables
        for (int i = 0; i < row; i++) {
            Play.press(Play.KEY_DOWN);
        }
        Play.press(Play.KEY_OK);
        Play.press(Play.KEY_OK); // confirm: pick the hero
        Play.press(Play.KEY_OK); // use it on the hero
        assertEquals(50 + hero().getMaxHp() * 30 / 100 + 10, hero().getHp());
        assertEquals(2, Engine.itemBag.getItemCount(30));
    }

    @Test
    public void e_aFullHeroIsNotHealed() {
        hero().setHp(hero().getMaxHp());
        Play.press(Play.KEY_OK);
        notice("人物此状态已满");
        assertEquals(2, Engine.itemBag.getItemCount(30));
        Play.press(Play.KEY_SOFT_RIGHT); // back to the list
    }

    @Test
    public void f_aBattleOnlyItemIsRefusedOnTheMap() {
        int[] ids = Engine.itemBag.getItemIds();
        int row = 0;
        while (ids[row] != 31) {
            row++;
        }
        for (int i = 0; i < 4; i++) {
            Play.press(Play.KEY_UP);
        }
        for (int i = 0; i < row; i++) {
            Play.press(Play.KEY_DOWN);
        }
        Play.press(Play.KEY_OK);
        notice("仅战斗中使用");
        assertEquals(1, Engine.itemBag.getItemCount(31));
        Play.press(Play.KEY_SOFT_RIGHT);
        Play.press(Play.KEY_SOFT_RIGHT);
        Play.waitForMode(2);
    }

    @Test
    public void g_key7ShowsAnEmptyTaskListAndClosesAgain() {
        assertEquals(0, Engine.taskManager.getTaskCount());
        Play.press('7');
        Play.waitForMode(3);
        assertEquals(5, menuMode());
        Play.press(Play.KEY_UP);
        Play.press(Play.KEY_DOWN);
        Play.frames(5); // the empty list is drawn and the loop goes on
        Play.press('7');
        Play.waitForMode(2);
    }

    /** Script equipment commands for a role not in the party: the answer is written and the arguments all taken. */
    @Test
    public void h_equipmentCommandsForARoleNotInThePartyKeepTheScriptsValuesInLine() {
        GameWorld script = new GameWorld(null);
        script.writeInt(7); // a value the script pushed before
        script.writeInt(30); // roleDoffEquip: the pieces, their count, the role
        script.writeInt(1);
        script.writeInt(99);
        Play.engine().handle(script, "roleDoffEquip");
        script.writeInt(99); // isWearEquip: the role, the piece
        script.writeInt(30);
        Play.engine().handle(script, "isWearEquip");
        assertEquals(0, script.readInt());
        assertEquals(7, script.readInt());
        assertEquals(1, Engine.itemCountList.getCount(30));
    }

    /** A skin without side borders, as from an ini that leaves their sizes out, still draws its box. */
    @Test
    public void i_aSkinWithoutSideBordersDraws() {
        final SkinBorder skin = new SkinBorder(Engine.menuBorder);
        skin.leftBorderWidth = skin.leftBorderHeight = skin.rightBorderWidth = skin.rightBorderHeight = 0;
        assertNull(Play.paintFails(new Play.Paint() {
            public void paint(Canvas canvas) {
                skin.draw(canvas, 10, 10, 60, 40);
            }
        }));
    }

    /** The memory readout's ratio: two decimals of any denominator. */
    @Test
    public void j_ratiosHaveTwoDecimals() {
        assertEquals("0.25", Utils.formatRatio(1, 4));
        assertEquals("2.50", Utils.formatRatio(2560, 1024));
    }
}
