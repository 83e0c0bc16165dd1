package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The village merchant (NPC 2 at 4,2): his script opens the shop box (screen mode 4) for bread (physic 50, price 20):
 * buying takes the price from the party's money and adds the bread, or changes nothing and says so when the money is
 * short; selling takes the bread and gives half the price. Leaving the box goes on with his script.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static MessageBox shop() {
        return Play.engine().messageBox;
    }

    /** Facing the merchant: talk, pick the answer (0 buy, 1 sell; the answers stack upwards), wait for the shop box. */
    static void openShop(int answer) {
        Play.press(Play.KEY_OK);
        Play.waitFor("the talk", new Play.Condition() {
            public boolean holds() {
                return Engine.dialogBusy;
            }
        });
        TalkTest.waitForLine("商人：面包二十文一个，要买还是要卖？", 5);
        // The answers stack upwards, so the number of UP presses equals the answer index.
        for (int i = 0; i < answer; i++) {
            Play.press(Play.KEY_UP);
        }
        Play.press(Play.KEY_OK);
        Play.waitForMode(4);
        // The box's deal mode is the answer index: 0 buy, 1 sell.
        assertEquals(answer, shop().dealMode);
        assertEquals(50, shop().itemId);
    }

    /** OK on the box: one deal; its message is shown, a second OK clears it, back leaves the shop. */
    static void dealAndLeave(String message) {
        Play.press(Play.KEY_OK);
        assertEquals(message, shop().message);
        Play.press(Play.KEY_OK);
        Play.press(Play.KEY_SOFT_RIGHT);
        Play.waitForMode(2);
        assertFalse(shop().active);
        TalkTest.waitForControl();
    }

    @Test
    public void a_buyingWithEnoughMoneyTakesThePriceAndAddsTheItem() {
        Play.newGame();
        Play.walkTo(Play.KEY_RIGHT, 4);
        Play.turn(Play.KEY_UP, 2);
        BattleController.money = 100;
        openShop(0);
        assertTrue(shop().active);
        dealAndLeave("购买成功");
        // 100 - 20 = 80.
        assertEquals(80, BattleController.money);
        assertEquals(1, Engine.itemBag.getItemCount(50));
    }

    @Test
    public void b_buyingWithoutEnoughMoneyChangesNothing() {
        // 10 is below the price of 20.
        BattleController.money = 10;
        openShop(0);
        dealAndLeave("金钱不足");
        assertEquals(10, BattleController.money);
        // The bread bought in test a is still the only one.
        assertEquals(1, Engine.itemBag.getItemCount(50));
    }

    @Test
    public void c_sellingTakesTheItemAndAddsMoney() {
        openShop(1);
        dealAndLeave("出售成功");
        // Half the price, 10, added to the 10 left by test b.
        assertEquals(20, BattleController.money);
        assertEquals(0, Engine.itemBag.getItemCount(50));
    }
}
