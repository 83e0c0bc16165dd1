package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Map events: the village's west road end (1,5) runs its event script, which loads the field with the hero at (9,3);
 * the field's east road end (10,3) leads back to the village at (2,5), with the village's people put there again.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapEventTest {
    static Npc hero() {
        return Play.engine().getResources().getFocusPlayer();
    }

    /** Holds a direction key until the condition holds. */
    static void walkUntil(int key, String what, Play.Condition condition) {
        Play.engine().keyPressed(key);
        try {
            Play.waitFor(what, condition);
        } finally {
            Play.engine().keyReleased(key);
        }
    }

    /**
     * Walks with a key held onto the event tile (let go as the last step starts, so that the hero stands still on the
     * new map), then waits for the event's script to load the map, place the hero there and end.
     */
    static void walkToMap(int key, final int eventX, final String path, final int x, final int y) {
        walkUntil(key, "the event tile", new Play.Condition() {
            public boolean holds() {
                return hero().getTileX() == eventX;
            }
        });
        Play.waitFor("the hero at " + x + "," + y + " on " + path, new Play.Condition() {
            public boolean holds() {
                return path.equals(Play.engine().getResources().getMapName()) && Play.mode() == 2
                        && hero().getTileX() == x && hero().getTileY() == y
                        && Play.engine().getResources().state == 3;
            }
        });
        Play.frames(1); // the rest of the event's script runs in the same frame
    }

    /** From the village's start tile (3,3): down to the road, then left onto its west end, which leads to the field. */
    static void villageToField() {
        walkUntil(Play.KEY_DOWN, "the road", new Play.Condition() {
            public boolean holds() {
                return hero().getTileY() == 5;
            }
        });
        Play.waitFor("the step to end", new Play.Condition() {
            public boolean holds() {
                return hero().isArrived() && hero().getTileY() == 5;
            }
        });
        walkToMap(Play.KEY_LEFT, 1, "/maps/field/field.ini", 9, 3);
    }

    @Test
    public void a_theVillageExitLoadsTheField() {
        Play.newGame();
        villageToField();
        assertEquals("野外", Engine.getMapName());
        assertEquals(1, hero().getDirection());
        assertNull(Play.engine().getResources().findNpc(1));
    }

    @Test
    public void b_theFieldExitLeadsBackToTheVillage() {
        walkToMap(Play.KEY_RIGHT, 10, "/maps/village/village.ini", 2, 5);
        assertEquals("新手村", Engine.getMapName());
        assertEquals(3, hero().getDirection());
        Walker head = Play.engine().getResources().findNpc(1);
        assertNotNull(head);
        assertEquals(3, head.getTileX());
        assertEquals(2, head.getTileY());
    }
}
