package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** New game from the title: the hero on the first map, walking tile by tile; a blocking tile stops it. */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    static Npc hero() {
        return Play.engine().getResources().getFocusPlayer();
    }

    @Test
    public void a_newGamePutsTheHeroOnTheMap() {
        Play.newGame();
        assertEquals(3, hero().getTileX());
        assertEquals(3, hero().getTileY());
        assertEquals(66, Play.engine().getActiveRoles()[0].getRoleId());
    }

    @Test
    public void b_rightWalksOneTileAndFacesRight() {
        Play.press(Play.KEY_RIGHT);
        Play.waitFor("the step to end", new Play.Condition() {
            public boolean holds() {
                return hero().getTileX() == 4 && hero().isArrived();
            }
        });
        assertEquals(3, hero().getTileY());
        assertEquals(3, hero().getDirection() % 4);
    }

    @Test
    public void c_aBlockingTileStopsTheHero() {
        Play.press(Play.KEY_RIGHT);
        Play.waitFor("the step to (5,3)", new Play.Condition() {
            public boolean holds() {
                return hero().getTileX() == 5 && hero().isArrived();
            }
        });
        Play.press(Play.KEY_RIGHT); // the wall at (6,3)
        assertEquals(5, hero().getTileX());
        assertTrue(hero().isArrived());
    }
}
