package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * One game through the battle: the village dog meets the hero, takes his strike skill and is beaten (exp, gold, a
 * level; a piece of equipment on and off), then the practice fights of /maps/village/trial.s: a heal item, an area
 * steal and a flight against a dummy, a scripted loss; last the field's ogre, walked to, wins a fight whose revival
 * offer goes unpaid, which ends at the title: its load list paints with no map left behind it, and a new game has the
 * village dog again.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * JUnit makes a new instance for each test, so values carried from one test to a later one
     * must be static.
     */
    static int gold;
    static String music;

    static BattleController hero() {
        return Play.engine().getActiveRoles()[0];
    }

    /** The monsters of the map the hero is on. */
    static Vector mapMonsters() throws Exception {
        // enemies is private, so it is read by reflection.
        Field enemies = Resources.class.getDeclaredField("enemies");
        enemies.setAccessible(true);
        return (Vector) enemies.get(Play.engine().getResources());
    }

    static BattleScene scene() {
        return Play.engine().battleScene;
    }

    /** The hero's command menu is open on its first level (attack, skill, item, ...). */
    static boolean menuOpen() {
        BattleScene scene = scene();
        // The tests wait for mode 15 once a fight has started and for mode 2 back on the map.
        return Play.mode() == 15 && scene.actionPanel != null && scene.actionPanel.getUnit() != null
                && scene.actionPanel.getMode() == 1;
    }

    static void waitForMenu() {
        Play.waitFor("the hero's turn", new Play.Condition() {
            public boolean holds() {
                return menuOpen();
            }
        });
    }

    /** Attacks on each of the hero's turns until the fight is over (result phase 12). */
    static void fightUntilTheEnd() {
        // The time limit turns a stuck fight into a failed assertion instead of a hang.
        long end = System.currentTimeMillis() + 30000;
        while (scene().getPhase() != 12 && System.currentTimeMillis() < end) {
            if (menuOpen()) {
                // Two presses of OK choose the first command and confirm, which attacks.
                Play.press(Play.KEY_OK);
                Play.press(Play.KEY_OK);
            }
            Play.sleep(20);
        }
        assertEquals(12, scene().getPhase());
    }

    static void fight(String label) {
        Engine.openWorld("/maps/village/trial.s", Play.engine()).goTo(label);
        Play.waitForMode(15);
    }

    static void step(int key, final int x, final int y) {
        Play.press(key);
        Play.waitFor("the hero at " + x + "," + y, new Play.Condition() {
            public boolean holds() {
                Npc hero = Play.engine().getResources().getFocusPlayer();
                // The wait also ends when the map mode is left, since a step can start a fight
                // before the hero arrives.
                return Play.mode() != 2 || hero.getTileX() == x && hero.getTileY() == y && hero.isArrived();
            }
        });
    }

    /** Draws the scene once on an image between the host's own events, as its paint would; what it threw, or null. */
    static Throwable paintFails() {
        return Play.paintFails(new Play.Paint() {
            public void paint(Canvas canvas) {
                Play.engine().drawScene(canvas);
            }
        });
    }

    @Test
    public void a_theDogReachingTheHeroStartsABattle() {
        Play.newGame();
        gold = BattleController.money;
        music = Engine.bgMusicName;
        // This route ends where the dog reaches the hero.
        step(Play.KEY_RIGHT, 4, 3);
        step(Play.KEY_RIGHT, 5, 3);
        step(Play.KEY_DOWN, 5, 4);
        step(Play.KEY_DOWN, 5, 5);
        step(Play.KEY_RIGHT, 6, 5);
        step(Play.KEY_RIGHT, 7, 5);
        step(Play.KEY_DOWN, 7, 6);
        Play.waitForMode(15);
        assertEquals(1, scene().monsters.length);
        assertEquals(1001, scene().monsters[0].getRoleId());
    }

    @Test
    public void b_theStrikeSkillCostsItsMpAndHurtsTheDog() {
        // skill 21: type 2, 10 MP, damage agility 5 + attack 15 * 50% - the dog's defence and magic defence 0 = 12
        final int mp = hero().getMp();
        final Enemy dog = scene().monsters[0];
        assertEquals(20, dog.getHp());
        waitForMenu();
        Play.press(Play.KEY_LEFT);
        Play.press(Play.KEY_OK);
        Play.press(Play.KEY_DOWN);
        Play.press(Play.KEY_OK);
        Play.press(Play.KEY_OK);
        Play.waitFor("the strike (MP -10, the dog's HP 20 - 12)", new Play.Condition() {
            public boolean holds() {
                return hero().getMp() == mp - 10 && dog.getHp() == 8;
            }
        });
    }

    @Test
    public void c_beatingTheDogGivesTheFormulasExpAndGoldAndBackToTheMap() throws Exception {
        // hero level 1, dog level 2 (one above): exp 20*10*(10+1)/100, gold 10*10*(10+1)/100; its drop: item 20 at
        // 99%, else equipment 20 at 99%
        fightUntilTheEnd();
        Vector lines = new Vector();
        for (int i = 0; i < scene().resultLines.length; i++) {
            lines.addElement(scene().resultLines[i]);
        }
        // Integer arithmetic: 20*10*11/100 = 22 exp and 10*10*11/100 = 11 gold.
        assertTrue(lines.toString(), lines.contains("卫道得经验 : 22"));
        assertTrue(lines.toString(), lines.contains("得金钱 : 11"));
        assertTrue(lines.toString(), lines.contains("得 : 金疮药") || lines.contains("得 : 木棍"));
        assertEquals(gold + 11, BattleController.money);
        // OK is pressed until the result screens close, with a pause between presses.
        while (Play.mode() == 15) {
            Play.press(Play.KEY_OK);
            Play.sleep(500);
        }
        Play.waitFor("the dog's script after the fight", new Play.Condition() {
            public boolean holds() {
                return Play.engine().getResources().state == 3;
            }
        });
        assertEquals(2, Play.mode());
        assertTrue(Play.engine().fightWon);
        assertEquals(music, Engine.bgMusicName);
        assertEquals(22, ((MonsterAi) mapMonsters().elementAt(0)).state);
    }

    @Test
    public void d_theExpRaisedTheHeroOneLevelWithItsStats() {
        // 22 exp > 13 needed at level 1: level 2 with 9 left; hero 66 gains hp 6, mp 5, attack 4, defence 2
        assertEquals(2, hero().getLevel());
        // 22 - 13 = 9.
        assertEquals(9, hero().getExp());
        // Before the level-up the hero had 120 HP, 30 MP, 15 attack and 6 defence.
        assertEquals(126, hero().getMaxHp());
        assertEquals(35, hero().getMaxMp());
        assertEquals(19, hero().getAttack());
        assertEquals(8, hero().getDefense());
    }

    @Test
    public void d_theStickOnAndOffLeavesTheHerosEvasion() {
        // equipment 20 has 5 in column 4, the wearer kind, and no evasion column
        final int[] evasion = {hero().getEvasion(), -1};
        // The piece is added to the count list so equipItem has one to take.
        Engine.itemCountList.add(20, 1);
        // This runs on the game thread so the game loop cannot act between equip and unequip.
        Play.onGameThread(new Runnable() {
            public void run() {
                hero().equipItem(20);
                evasion[1] = hero().getEvasion();
                hero().unequipItem(20);
            }
        });
        assertEquals(evasion[0], evasion[1]);
    }

    @Test
    public void e_aHealItemRestoresHpAndLeavesTheBag() {
        hero().setHp(26);
        Engine.itemBag.addItem(20, 1);
        int count = Engine.itemBag.getItemCount(20);
        int[] ids = Engine.itemBag.getItemIds();
        fight("dummy");
        waitForMenu();
        Play.press(Play.KEY_RIGHT);
        Play.press(Play.KEY_OK);
        // One DOWN is pressed for each bag entry before item 20, relying on the menu listing items
        // in getItemIds order.
        for (int i = 0; ids[i] != 20; i++) {
            Play.press(Play.KEY_DOWN);
        }
        Play.press(Play.KEY_OK);
        Play.press(Play.KEY_OK);
        Play.waitFor("the heal (+50)", new Play.Condition() {
            public boolean holds() {
                // 26 + 50 = 76, below the 126 maximum, so no clamp applies.
                return hero().getHp() == 76;
            }
        });
        assertEquals(count - 1, Engine.itemBag.getItemCount(20));
    }

    @Test
    public void e_aSureAreaStealTakesTheLootAtEachCastPastAnEmptySlot() {
        // a steal skill given to the hero (type 2, effect 8, chance 100, all enemies) cast on the dummy, whose loot is
        // its gold 1; the second cast has the empty slot of a dead monster before it
        waitForMenu();
        final Object[] seen = new Object[3];
        Play.onGameThread(new Runnable() {
            public void run() {
                try {
                    // With cachedPath set to Skill.PATH and rows replaced, addSkill(90) reads this
                    // one row instead of the file. release() drops it again afterwards.
                    Field path = Config.class.getDeclaredField("cachedPath"), rows = Config.class.getDeclaredField("rows");
                    path.setAccessible(true);
                    rows.setAccessible(true);
                    path.set(null, Skill.PATH);
                    rows.set(null, new Vector());
                    ((Vector) rows.get(null)).addElement(Utils.split("90,偷窃,偷取,2,8,0,100,0,0,2,3,-1,0,5", ','));
                    hero().addSkill(90);
                    Config.release();
                    // The second cast puts a null slot first, so the steal must pass over it.
                    Fighter[][] casts = {{scene().monsters[0]}, {null, scene().monsters[0]}};
                    for (int i = 0; i < casts.length; i++) {
                        scene().goldGained = 0;
                        scene().resolver.attackArea(hero(), casts[i]);
                        seen[i] = hero().isStealSucceeded() + " " + scene().goldGained;
                    }
                    hero().update();
                } catch (Throwable t) {
                    // Anything thrown on the game thread is kept here and asserted on the test
                    // thread.
                    seen[2] = t;
                }
            }
        });
        assertEquals(null, seen[2]);
        assertEquals("true 1", seen[0]);
        assertEquals("true 1", seen[1]);
    }

    @Test
    public void f_fleeingEndsTheFightWithoutRewards() {
        int exp = hero().getExp();
        int gold = BattleController.money;
        waitForMenu();
        // This is still the dummy fight.
        Play.press(Play.KEY_LEFT);
        Play.press(Play.KEY_OK);
        Play.press(Play.KEY_OK);
        Play.waitForMode(2);
        assertFalse(Play.engine().fightWon);
        assertEquals(exp, hero().getExp());
        assertEquals(gold, BattleController.money);
    }

    @Test
    public void g_aScriptedLossGoesBackToTheMapHealed() {
        fight("spar");
        fightUntilTheEnd();
        // The hero is at 0 HP when the fight ends, and full HP is checked once back on the map.
        assertEquals(0, hero().getHp());
        Play.waitForMode(2);
        assertEquals(hero().getMaxHp(), hero().getHp());
        assertFalse(Play.engine().fightWon);
    }

    @Test
    public void h_theFieldsOgreWinsAndWithoutPurchaseTheGameEndsAtTheTitle() {
        // back from the fights where the dog met the hero (below the road or on it): up to the road, west to the field
        if (MapEventTest.hero().getTileY() != 5) {
            MapEventTest.walkUntil(Play.KEY_UP, "the road", new Play.Condition() {
                public boolean holds() {
                    return MapEventTest.hero().getTileY() == 5;
                }
            });
        }
        Play.waitFor("the step to end", new Play.Condition() {
            public boolean holds() {
                return MapEventTest.hero().isArrived() && MapEventTest.hero().getTileY() == 5;
            }
        });
        MapEventTest.walkToMap(Play.KEY_LEFT, 1, "/maps/field/field.ini", 9, 3);
        MapEventTest.walkUntil(Play.KEY_LEFT, "the ogre's fight", new Play.Condition() {
            public boolean holds() {
                return Play.mode() != 2;
            }
        });
        Play.waitForMode(15);
        assertEquals(1003, scene().monsters[0].getRoleId());
        fightUntilTheEnd();
        Play.waitFor("the revival offer", new Play.Condition() {
            public boolean holds() {
                return Engine.noteScreen.getState() == 9;
            }
        });
        Play.press(Play.KEY_SOFT_LEFT);
        Play.waitFor("the unpaid answer", new Play.Condition() {
            public boolean holds() {
                return Engine.noteScreen.getState() == 12;
            }
        });
        assertFalse(Engine.noteScreen.sendSuccess);
        Play.press(Play.KEY_OK);
        // The lost fight then ends at the title (mode 14).
        assertTrue(scene().retreating);
        Play.waitForMode(14);
    }

    @Test
    public void i_theTitlesLoadListPaintsWithNoMapLeftBehindIt() {
        // DOWN then OK picks the second title entry.
        Play.press(Play.KEY_DOWN);
        Play.press(Play.KEY_OK); // 读取进度
        Play.waitForMode(3);
        assertEquals(null, paintFails());
        // The load list is left without loading, so no map is set up behind the title.
        Play.press(Play.KEY_SOFT_RIGHT); // back to the title, whose new game comes next
        Play.waitForMode(14);
        // UP moves the cursor back to the first entry so the next test's OK starts a new game.
        Play.press(Play.KEY_UP);
    }

    @Test
    public void j_aNewGameAfterTheLostFightHasTheVillageDogAgain() throws Exception {
        Play.press(Play.KEY_OK);
        Play.waitForMode(2);
        // The new game brings back one monster on the village map.
        assertEquals(1, mapMonsters().size());
    }
}
