package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import RenroNex.KApp;

/**
 * The note pages (/sm/smsmenu.s): help and credits from the title, then on the map the paid features: with the
 * SMS stand-in unpaid the pages say the send failed and the features stay locked; answered paid (this test's own
 * SmsSender.answerPaid) flight unlocks and is still unlocked when the game is started again. In that game the
 * shop's level-limit page and the gate page of the field's far corner fail unpaid too.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsNoteTest {
    static Object field(Object owner, String name) {
        // Uses owner's runtime class, so the field must be declared on that exact class.
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String noteText() {
        return (String) field(Engine.noteScreen, "noteText");
    }

    static Npc hero() {
        return Play.engine().getResources().getFocusPlayer();
    }

    static void waitForPage(final int page, final String text) {
        Play.waitFor("note page " + page + " saying " + text, new Play.Condition() {
            public boolean holds() {
                // noteText is null until a page sets it, so it is checked before indexOf.
                return Play.mode() == 11 && Engine.noteScreen.getState() == page && noteText() != null
                        && noteText().indexOf(text) >= 0;
            }
        });
    }

    /** Key 3 on the map: the SMS shop's buttons. */
    static void openShop() {
        Play.press('3');
        Play.waitFor("the shop's buttons", new Play.Condition() {
            public boolean holds() {
                return Play.mode() == 11 && Engine.noteScreen.getState() == 0;
            }
        });
    }

    /** Left soft on a page: the send, which the stand-in answers unpaid; the page says it failed. */
    static void sendFails(int page) {
        Play.press(Play.KEY_SOFT_LEFT);
        waitForPage(page, "发送失败");
    }

    static void waitForStepEnd() {
        Play.waitFor("the step to end", new Play.Condition() {
            public boolean holds() {
                return hero().isArrived();
            }
        });
    }

    static void waitForMap() {
        Play.waitForMode(2);
        Play.waitFor("the note closed", new Play.Condition() {
            public boolean holds() {
                // Note state 30 with no send pending is the closed state, as after the title
                // pages.
                return Engine.noteScreen.getState() == 30 && Engine.noteScreen.sendTask == null;
            }
        });
    }

    @Test
    public void a_helpAndCreditsShowTheirTextAndReturnToTheTitle() {
        Play.waitForMode(16);
        Play.press(Play.KEY_SOFT_RIGHT);
        Play.waitForMode(14);
        Play.press(Play.KEY_DOWN);
        Play.press(Play.KEY_DOWN);
        Play.press(Play.KEY_OK);
        waitForPage(1, "操作说明");
        Play.press(Play.KEY_SOFT_RIGHT);
        Play.waitForMode(14);
        Play.press(Play.KEY_DOWN);
        Play.press(Play.KEY_OK);
        waitForPage(7, "关于游戏");
        Play.press(Play.KEY_SOFT_RIGHT);
        Play.waitForMode(14);
        assertEquals(30, Engine.noteScreen.getState());
    }

    @Test
    public void b_key9WithoutFlightOpensTheFlyPageAndTheUnpaidSendLeavesItLocked() {
        // Three UP from the credits row, where test a left the cursor, reach the first title row.
        Play.press(Play.KEY_UP);
        Play.press(Play.KEY_UP);
        Play.press(Play.KEY_UP);
        Play.press(Play.KEY_OK);
        Play.waitForMode(2);
        Play.waitFor("the hero", new Play.Condition() {
            public boolean holds() {
                return hero() != null;
            }
        });
        Play.press('9');
        waitForPage(6, "开通飞行");
        sendFails(6);
        assertEquals("sms://10660000", SmsSender.address);
        assertFalse(Flags.getEnabled());
        Play.press(Play.KEY_SOFT_RIGHT);
        waitForMap();
        Play.press('9');
        waitForPage(6, "开通飞行");
        assertFalse(Flags.getActive());
        Play.press(Play.KEY_SOFT_RIGHT);
        waitForMap();
        // The unpaid page did not move the hero from 3,3.
        assertEquals(3, hero().getTileX());
        assertEquals(3, hero().getTileY());
    }

    @Test
    public void c_theShopsDoubleExpPageFailsUnpaidToo() {
        openShop();
        Play.press(Play.KEY_DOWN);
        Play.press(Play.KEY_OK);
        waitForPage(2, "经验翻倍");
        sendFails(2);
        assertEquals(1, Engine.expMultiplier);
        Play.press(Play.KEY_SOFT_RIGHT);
        waitForMap();
        openShop();
        // Key 3 on the open shop closes it again.
        Play.press('3');
        waitForMap();
    }

    @Test
    public void d_savingToSlot1WithoutArchiveOpensItsPageTheMenuClosesIt() {
        Play.press(Play.KEY_SOFT_LEFT);
        Play.waitForMode(3);
        Play.press(Play.KEY_LEFT);
        Play.press(Play.KEY_OK);
        Play.press(Play.KEY_OK);
        Play.press(Play.KEY_OK);
        Play.waitFor("the save page", new Play.Condition() {
            public boolean holds() {
                return Engine.noteScreen.getState() == 21 && noteText() != null && noteText().indexOf("开通存档") >= 0;
            }
        });
        Play.press(Play.KEY_SOFT_LEFT);
        Play.waitFor("the save page saying the send failed", new Play.Condition() {
            public boolean holds() {
                return Engine.noteScreen.getState() == 21 && noteText().indexOf("发送失败") >= 0;
            }
        });
        assertFalse(Engine.canArchive);
        Play.press(Play.KEY_SOFT_RIGHT);
        // The right soft key closes the page straight back to the menu; three more reach the map.
        assertEquals(30, Engine.noteScreen.getState());
        assertEquals(3, Play.mode());
        Play.press(Play.KEY_SOFT_RIGHT);
        Play.press(Play.KEY_SOFT_RIGHT);
        Play.press(Play.KEY_SOFT_RIGHT);
        waitForMap();
    }

    @Test
    public void e_answeredPaidFlightUnlocksAndKey9Flies() {
        SmsSender.answerPaid(true);
        try {
            Play.press('9');
            waitForPage(6, "开通飞行");
            Play.press(Play.KEY_SOFT_LEFT);
            waitForMap();
        } finally {
            SmsSender.answerPaid(false);
        }
        assertTrue(Flags.getEnabled());
        assertTrue(Engine.messageBox2.active);
        assertEquals("开通成功！", field(Engine.messageBox2, "text"));
        Play.waitFor("the notice to take keys", new Play.Condition() {
            public boolean holds() {
                // Keys are ignored until minTime has passed since the notice opened; waiting lets
                // the OK close it.
                return GameMenuCanvas.currentTime() - Engine.messageBox2.startTime > Engine.messageBox2.minTime;
            }
        });
        Play.press(Play.KEY_OK);
        assertFalse(Engine.messageBox2.active);
        Play.press('9');
        Play.waitFor("the hero flying", new Play.Condition() {
            public boolean holds() {
                return Flags.getActive();
            }
        });
        assertEquals(2, Play.mode());
        Play.press('9');
        Play.waitFor("the hero landed", new Play.Condition() {
            public boolean holds() {
                return !Flags.getActive();
            }
        });
    }

    /**
     * The game is started again the way the splash starts it (KApp.reset, KApp.restart: a new Engine, the loading
     * stage reads the note13 record). Within one JVM, the old game loop is ended first and the statics a new
     * process would start with are set back: not paused, no screen, flight not bought.
     */
    @Test
    public void f_flightIsStillUnlockedWhenTheGameStartsAgain() {
        final Engine old = Play.engine();
        // The frame count holding still over 300 ms shows the old loop has stopped before a new
        // Engine starts.
        old.dispose();
        Play.sleep(300);
        int frames = old.getFrameCount();
        Play.sleep(300);
        assertEquals(frames, old.getFrameCount());
        // Statics outlive the old Engine in one JVM and are reset by hand.
        Engine.paused = false;
        GameCanvas.setScreenMode(0);
        // With the flag cleared, getEnabled being true below can only come from the saved record.
        Flags.enabled = false;
        KApp.getInstance().reset();
        KApp.getInstance().restart();
        Play.waitFor("the new Engine", new Play.Condition() {
            public boolean holds() {
                return Play.engine() != old;
            }
        });
        Play.resumeAfterStart();
        Play.newGame();
        assertTrue(Flags.getEnabled());
        Play.press('9');
        Play.waitFor("the hero flying", new Play.Condition() {
            public boolean holds() {
                return Flags.getActive();
            }
        });
        assertEquals(2, Play.mode());
        // 30: no note page opened on the way in.
        assertEquals(30, Engine.noteScreen.getState());
    }

    @Test
    public void g_theShopsLevelLimitPageFailsUnpaidAndTheLimitStays() {
        // Test f left the hero flying; landing comes before the shop.
        Play.press('9');
        Play.waitFor("the hero landed", new Play.Condition() {
            public boolean holds() {
                return !Flags.getActive();
            }
        });
        openShop();
        // Four DOWN reach the level-limit button.
        for (int i = 0; i < 4; i++) {
            Play.press(Play.KEY_DOWN);
        }
        Play.press(Play.KEY_OK);
        waitForPage(10, "突破等级");
        sendFails(10);
        // Both limits keep their values after the failed send.
        assertEquals(50, BattleController.BREAK_LEVEL);
        assertEquals(15, BattleController.LEVEL_CAP);
        Play.press(Play.KEY_SOFT_RIGHT);
        waitForMap();
    }

    @Test
    public void h_theFieldsFarCornerOpensTheGatePageUnpaidTheGateStaysShut() {
        MapEventTest.villageToField();
        MapEventTest.walkUntil(Play.KEY_UP, "the north row", new Play.Condition() {
            public boolean holds() {
                return hero().getTileY() == 1;
            }
        });
        // The left walk starts only after the step onto row 1 has ended.
        waitForStepEnd();
        MapEventTest.walkUntil(Play.KEY_LEFT, "the corner", new Play.Condition() {
            public boolean holds() {
                return hero().getTileX() == 1;
            }
        });
        waitForPage(16, "开启关卡");
        sendFails(16);
        assertFalse(Engine.gateOpen);
        Play.press(Play.KEY_SOFT_RIGHT);
        waitForMap();
        assertEquals(1, hero().getTileX());
        assertEquals(1, hero().getTileY());
    }

    /** A note and a wrapped text whose line break is followed by one character only, as the pages' scripts set them. */
    @Test
    public void i_aBreakBeforeTheLastCharacterPaints() {
        final NoteScreen note = new NoteScreen(Play.engine(), "note");
        GameWorld script = new GameWorld(null);
        // "/n" breaks the line, and only one character follows it. The two ints are the handler's
        // other arguments.
        script.writeString("【关于游戏】/n完");
        script.writeInt(0);
        script.writeInt(0);
        note.handle(script, "setNoteString");
        // Null means neither paint call failed.
        assertNull(Play.paintFails(new Play.Paint() {
            public void paint(Canvas canvas) {
                DrawHelper.drawWrappedText(canvas, "LM2/n完", 10, 10, 100, 0);
                note.paintNote(canvas);
            }
        }));
    }
}
