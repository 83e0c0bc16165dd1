/*
 * Runs a turn-based battle between the engine's active heroes and a random or preset set of
 * enemies, from staged loading to rewards or defeat. update() is called repeatedly while the
 * engine stage counter climbs and builds resources at a few stage values; after that, tick()
 * drives each frame. In tick, every unit acts, one of three schedulers chosen by autoMode moves
 * ready units into turnQueue, and the phase number dispatches the current step. Attacks, skills
 * and items take their targets from the head group of unitQueues and pass them to AttackResolver;
 * phase 13 then waits until actor and targets settle before the next unit is taken. Winning builds
 * experience, gold and drop lines shown in pages, losing goes through noteScreen to revive, return
 * or restart, and resetBattle releases everything.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Serves as the Evaluator that paint hands to Utils.quickSort for draw order; its MessageHandler
 * method handle has an empty body.
 */
public class BattleScene implements Evaluator, MessageHandler {

    /**
     * Portrait of the hero whose action menu is open; paintTopBar and paintBottomBar refresh it on
     * each draw, and resetBattle clears it.
     */
    GameImage portraitImage;
    GameImage frameImage;
    /**
     * Static, so it outlives a single scene; paint sets it true whenever the menu mode is neither
     * 5 nor 6, and while it is true paint draws the bottom bar under the open menu.
     */
    public static boolean showOverlay = true;
    /**
     * Chooses the scheduler tick runs: 1 runs updateAutoFight, 2 runs runAutoTurn, 3 runs
     * runAutoMonsterTurn, and any other value queues no units at all.
     */
    public static int autoMode = 3;
    /**
     * Set through setBattleOutcome. With 3, a preset fight is not a boss fight and the value goes
     * back to 0. With 2, declining a defeat changes it to 1. With 1, a defeat shows the fixed
     * failure box and then returns to the map with heroes restored.
     */
    public int battleOutcome;
    /**
     * Set when a defeat is declined while battleOutcome is not 2; updatePlayerInput then restarts
     * the game instead of returning to the map.
     */
    boolean retreating;
    /**
     * Step of the battle state machine that tick and paint switch on; the values in use are 1, 2,
     * 5 to 8 and 10 to 13.
     */
    private int phase;
    /**
     * Becomes true only in finishWin; in phase 12 it selects the reward countdown, and it is
     * copied to the engine's fightWon when the battle closes.
     */
    private boolean won;
    private boolean bossFight;
    /**
     * World told through setFinished that the battle closed; every closing path nulls it right
     * after, so it has to be read through getOverlay first.
     */
    private GameWorld overlay;
    /**
     * While true, the mode 1 and 3 schedulers start no new hero turn, tick updates actionPanel and
     * paint draws the menu.
     */
    private boolean actionMenuOpen;
    private boolean autoPlayEnabled = true;
    /**
     * Blocks the mode 2 and 3 schedulers and makes handleItemUse reopen the menu for the same
     * hero; endHeroTurns clears it when the hero whose role id equals actionPanel.actionCost
     * falls.
     */
    private boolean turnLocked;
    BottomBar effectLayer;
    /**
     * Fetched from the engine once, in the constructor, and used as the second half of allUnits.
     */
    BattleController[] heroes;
    /**
     * Enemies still in play; removeDeadMonsters shrinks it after each action, and an empty array
     * triggers finishWin.
     */
    Enemy[] monsters;
    public static Sprite2 fightSprite;
    public static GameImage dashuImage;
    public static GameImage frenzyImage;
    public static int dashuWidth;
    public static int dashuHeight;
    /**
     * Monsters first, then heroes, rebuilt after each action; paint sorts it in place to set draw
     * order.
     */
    Fighter[] allUnits;
    /**
     * Hero indices waiting for the menu in mode 2, oldest first; enqueueHero and dequeueAction
     * rebuild it by array copy.
     */
    private int[] actionQueue;
    /**
     * Requested upper bound on the random enemy count; spawnRandomEnemies overwrites it with the
     * bound it actually uses.
     */
    int spawnLevel;
    /**
     * Together with spawnMaxLevel, the range Utils.randomBetween draws each random enemy's
     * loadEnemyData argument from.
     */
    int spawnMinLevel;
    int spawnMaxLevel;
    int presetCount;
    int[] presetLevels;
    int[] presetSlots;
    /**
     * 0 spawns random enemies and 1 spawns preset ones; whichever of setSpawnParams or
     * setPresetEnemies ran last decides.
     */
    int setupMode;
    /**
     * Every enemy the battle began with, kept after monsters shrinks so that computeRewards pays
     * for all of them.
     */
    Enemy[] originalMonsters;
    /**
     * Gold from the last computeRewards, multipliers included; a successful steal adds it to money
     * again.
     */
    int goldGained;
    int[] expGained;
    /**
     * One entry per original enemy: the id that dropped, or 0 where nothing dropped; the steal
     * result reads these arrays.
     */
    int[] droppedItemIds;
    int[] droppedEquipIds;
    int[] droppedMaterialIds;
    /**
     * Text for the win and steal popups, shown three lines per page.
     */
    String[] resultLines;
    /**
     * Pages still to show, equal to the line count divided by 3 and rounded up.
     */
    int countdownTicks;
    /**
     * Index of the first line on the current page; each page turn adds 3.
     */
    int lineOffset;
    /**
     * Widest result line in pixels, used to size the popup; it is only ever raised, never reset.
     */
    int maxLineWidth;
    BattleMenu actionPanel;
    /**
     * Timestamp from GameMenuCanvas.currentTime that the timed waits in phases 8 and 12 measure
     * from.
     */
    long stateStartTime;
    /**
     * Music that was playing when loading started; it is played again when the battle closes.
     */
    String battleMapPath;
    AttackResolver resolver;
    /**
     * Fighters ready to act, in order; the head is the acting unit and checkBattleEnd removes it
     * once the action settles.
     */
    Vector turnQueue;
    /**
     * First-in-first-out list of target groups; index 0 is what getUnitGroup and getUnitGroupHead
     * read, and checkBattleEnd drops it after each action.
     */
    Vector[] unitQueues;
    Fighter activeUnit;
    /**
     * Single target of the current action; checkBattleEnd waits until it is in state 0 or 7, then
     * nulls it.
     */
    Fighter targetUnit;
    /**
     * Targets of an area action; entries are null for fallen units that no one replaced.
     */
    Fighter[] targetUnits;
    /**
     * When true, paint draws the heroes' cast bars and heads; paint itself resets it from whether
     * the menu is open.
     */
    public boolean needRedraw;
    /**
     * Hero position from before it moves to strike, put back once the move ends.
     */
    private int savedX;
    private int savedY;
    /**
     * For a hero, the spot beside its target; for an enemy, its own starting spot, which
     * handleMoveTarget restores.
     */
    private int moveX;
    private int moveY;
    int fontHeight;
    /**
     * Status line drawn near the top of the screen; paint clears it 1500 ms after bubbleStartTime.
     */
    public String bubbleText = "";
    public long bubbleStartTime;
    /**
     * When nonzero, the first random enemy gets presetLuck / 100 as its loadEnemyData argument if
     * Utils.randomBelow(100) is at most presetLuck % 100; for 1230 that is 12, with threshold 30.
     */
    public int presetLuck;
    /**
     * One-shot flag read and cleared by computeRewards, which then doubles both multipliers.
     */
    private boolean doubleRewards = false;

    /**
     * Sets the engine stage counter to 0 so that update starts loading from the beginning; no
     * battle objects exist until update reaches the working stages.
     */
    public BattleScene() {
        heroes = Engine.getEngine().getActiveRoles();
        fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        Engine.getEngine().stage = 0;
    }

    // staged loading: each call advances the battle state by one step
    public void update() {
        // Runs on every call, including stages that do nothing else.
        Sprite2.flushCache();
        // Only stages 2, 4, 16 and 20 do work, and every call raises the engine stage by one, so
        // loading is spread over about 21 calls; any other value only advances the counter.
        if (Engine.getEngine().stage == 2) {
            battleMapPath = Engine.getEngine().getBgMusic();
            actionQueue = new int[0];
            resolver = new AttackResolver(this);
            // Each hero must be set up here, before enemies spawn at stage 16.
            for (int i = 0; i < heroes.length; i++) {
                heroes[i].initBattle();
            }
            Engine.getEngine().stage++;
        } else if (Engine.getEngine().stage == 4) {
            effectLayer = new BottomBar();
            effectLayer.load();
            needRedraw = true;
            Engine.getEngine().stage++;
        } else if (Engine.getEngine().stage == 16) {
            // Starts with no target groups; beginRound adds them as actions are chosen.
            unitQueues = new Vector[0];
            for (int i = 0; i < unitQueues.length; i++) {
                unitQueues[i] = new Vector();
            }
            turnQueue = new Vector();
            System.out.println("initf2");
            // The random path also clears bossFight; the preset path decides it from
            // battleOutcome.
            if (setupMode == 0) {
                spawnRandomEnemies();
                bossFight = false;
            } else {
                spawnPresetEnemies();
            }
            System.out.println("initf3");
            // Snapshot taken before any enemy can die, so rewards count every starting enemy.
            originalMonsters = monsters;
            rebuildAllUnits();
            Engine.getEngine().stage++;
        } else if (Engine.getEngine().stage == 20) {
            actionPanel = new BattleMenu(this);
            Engine.getEngine().stage++;
            if (bossFight) {
                Engine.playBgMusic("/LM2/music/boss.mid");
            } else {
                Engine.playBgMusic("/LM2/music/zhandou.mid");
            }
            // Phase 1 does nothing by itself; it waits until a scheduler queues the first unit.
            setPhase(1);
        } else {
            Engine.getEngine().stage++;
        }
    }

    /**
     * Loads shared static battle assets. fightSprite and dashuImage load only when null, which
     * resetStatics makes them again; frenzyImage reloads on every call. If ResourceArchive.loadAll
     * returns null, Sprite2 receives two null byte arrays.
     */
    public static void loadFightAssets() {
        if (fightSprite == null) {
            String[] strs = new String[2];
            strs[0] = "/LM2/fightUI/jineng.sprite";
            strs[1] = "/LM2/fightUI/jineng.png";
            byte[][] tpmArr = new byte[2][];
            byte[][] tpmArr2 = ResourceArchive.loadAll(strs);
            if (tpmArr2 != null) {
                tpmArr = tpmArr2;
            }
            fightSprite = new Sprite2(strs[0], strs[1], tpmArr[0], tpmArr[1]);
        }
        if (dashuImage == null) {
            dashuImage = Utils.loadImage("/LM2/fightUI/dashu.png");
            // Fixed cell size used for dashuImage.
            dashuWidth = 13;
            dashuHeight = 13;
        }
        frenzyImage = Utils.loadImage("/LM2/fightUI/frenzy.png");
        BattleMenu.loadResources();
    }

    /**
     * Sets setupMode to 0, so stage 16 spawns random enemies from these bounds.
     */
    public void setSpawnParams(int enemySlots, int minLevel, int maxLevel) {
        spawnLevel = enemySlots;
        spawnMinLevel = minLevel;
        spawnMaxLevel = maxLevel;
        setupMode = 0;
    }

    /**
     * Chooses count bounds from the requested slots and party size: a request of 3 or fewer gives
     * 1 to 2 enemies with one hero or 2 to 3 with more; above 3 gives exactly 3 with one hero or 4
     * to 5 with more, as Utils.randomBetween picks.
     */
    public void spawnRandomEnemies() {
        int minCount = 1;
        if (spawnLevel <= 3) {
            if (heroes.length == 1) {
                spawnLevel = 2;
            } else {
                minCount = 2;
                spawnLevel = 3;
            }
        } else if (heroes.length == 1) {
            minCount = 3;
            spawnLevel = 3;
        } else {
            minCount = 4;
            spawnLevel = 5;
        }
        monsters = new Enemy[Utils.randomBetween(minCount, spawnLevel)];
        for (int i = 0; i < monsters.length; i++) {
            monsters[i] = new Enemy(this);
            // Only index 0 is affected by presetLuck; the roll falls back to the level range when
            // it fails.
            if (presetLuck != 0 && i == 0) {
                if (Utils.randomBelow(100) <= presetLuck % 100) {
                    monsters[i].loadEnemyData(presetLuck / 100);
                } else {
                    monsters[i].loadEnemyData(Utils.randomBetween(spawnMinLevel, spawnMaxLevel));
                }
            } else {
                monsters[i].loadEnemyData(Utils.randomBetween(spawnMinLevel, spawnMaxLevel));
            }
            // Placement type is 3 plus the index, so enemies take consecutive slot types from 3.
            monsters[i].placeByType(3 + i);
        }
    }

    /**
     * levels and slotTypes must each hold at least count entries; the arrays are kept by reference
     * and read later at stage 16.
     */
    public void setPresetEnemies(int count, int[] levels, int[] slotTypes) {
        presetCount = count;
        presetLevels = levels;
        presetSlots = slotTypes;
        setupMode = 1;
    }

    /**
     * Each enemy goes to its preset slot type plus 3, or to index plus 3 when the slot is -1. The
     * fight counts as a boss fight unless battleOutcome is 3, which is consumed and reset to 0.
     */
    public void spawnPresetEnemies() {
        monsters = new Enemy[presetCount];
        bossFight = false;
        for (int i = 0; i < presetCount; i++) {
            monsters[i] = new Enemy(this);
            monsters[i].loadEnemyData(presetLevels[i]);
            if (presetSlots[i] != -1) {
                monsters[i].placeByType(presetSlots[i] + 3);
            } else {
                monsters[i].placeByType(i + 3);
            }
        }
        if (battleOutcome != 3) {
            bossFight = true;
        } else {
            battleOutcome = 0;
        }
    }

    /**
     * Per-frame step. Outside phase 12, every unit performs its action, the scheduler chosen by
     * autoMode may queue a unit, and the open menu updates; then the current phase's handler runs.
     */
    public void tick() {
        // Phase 12 freezes units, schedulers and the menu so that only the result screen runs.
        if (getPhase() != 12) {
            for (int i = 0; i < allUnits.length; i++) {
                allUnits[i].performAction();
            }
            switch (autoMode) {
                case 1:
                    updateAutoFight();
                    break;
                case 2:
                    if (autoPlayEnabled && !turnLocked) {
                        runAutoTurn();
                    }
                    break;
                case 3:
                    if (!turnLocked) {
                        runAutoMonsterTurn();
                    }
                    break;
                default:
                    break;
            }
            if (actionMenuOpen) {
                actionPanel.update();
            }
        }
        // Phases 3, 4 and 9 have no handler and fall to the default.
        switch (phase) {
            case 1:
                noopPhase();
                break;
            case 2:
                updateActiveUnit();
                break;
            case 5:
                handleSpecialMove();
                break;
            case 6:
                handleSkillResult();
                break;
            case 7:
                handleItemUse();
                break;
            case 8:
                handleWaitTimeout();
                break;
            case 10:
                handleMoveTarget();
                break;
            case 11:
                handleMoveEnd();
                break;
            case 12:
                updateResultPhase();
                break;
            case 13:
                checkBattleEnd();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps phase 8 popups (failed flee, steal result) up for 1000 ms, then moves to phase 13 so
     * checkBattleEnd can finish the action.
     */
    public void handleWaitTimeout() {
        if ((GameMenuCanvas.currentTime() - stateStartTime) > 1000) {
            setPhase(13);
            activeUnit.update();
        }
    }

    /**
     * Phase 12 handler: rewards paging after a win, the defeat flow otherwise.
     */
    public void updateResultPhase() {
        if (won) {
            updateWinCountdown();
        } else {
            updatePlayerInput();
        }
    }

    /**
     * Defeat flow, run each frame in phase 12 after a loss. With battleOutcome 1 or retreating
     * set, it waits for a timeout or key press and then closes the battle; otherwise it passes
     * input to noteScreen to revive the party or decline.
     */
    public void updatePlayerInput() {
        if (battleOutcome == 1) {
            // Closes after 3000 ms, or on key mask 131136 once 500 ms have passed; both paths
            // release the battle, refill every hero's HP and MP and replay the map music.
            if ((GameMenuCanvas.currentTime() - stateStartTime) > 3000) {
                resetBattle();
                Engine.getEngine().finishDialogue();
                getOverlay().setFinished(true);
                Engine.getEngine().fightWon = won;
                for (int i = 0; i < heroes.length; i++) {
                    heroes[i].setHp(heroes[i].getMaxHp());
                    heroes[i].setMp(heroes[i].getMaxMp());
                }
                overlay = null;
                Engine.playBgMusic(battleMapPath);
            } else if ((GameMenuCanvas.currentTime() - stateStartTime) > 500
                    && GameCanvas.isLastPressed(131136)) {
                resetBattle();
                Engine.getEngine().finishDialogue();
                getOverlay().setFinished(true);
                Engine.getEngine().fightWon = won;
                for (int i = 0; i < heroes.length; i++) {
                    heroes[i].setHp(heroes[i].getMaxHp());
                    heroes[i].setMp(heroes[i].getMaxMp());
                }
                overlay = null;
                Engine.playBgMusic(battleMapPath);
            }
        } else if (retreating) {
            if ((GameMenuCanvas.currentTime() - stateStartTime) > 3000) {
                resetBattle();
                Engine.resetWorlds();
                Engine.getEngine().restartGame();
                Engine.getEngine().fightWon = won;
            } else if (GameCanvas.isLastPressed(131136)) {
                resetBattle();
                Engine.resetWorlds();
                Engine.getEngine().restartGame();
                Engine.getEngine().fightWon = won;
            }
        } else {
            // In note screen state 9, key mask 524288 declines while no send has succeeded;
            // outcome 2 becomes 1 and returns to the map, any other outcome sets retreating.
            if (Engine.noteScreen.getState() == 9) {
                if (!Engine.noteScreen.sendSuccess
                        && GameCanvas.isLastPressed(524288)) {
                    if (battleOutcome == 2) {
                        battleOutcome = 1;
                        stateStartTime = GameMenuCanvas.currentTime();
                    } else {
                        retreating = true;
                        stateStartTime = GameMenuCanvas.currentTime();
                    }
                }
            } else {
                // In state 12, any key continues; a successful send revives the party instead of
                // ending the battle.
                if (Engine.noteScreen.getState() == 12 && GameCanvas.hasLastPressed()) {
                    if (Engine.noteScreen.sendSuccess) {
                        for (int i = 0; i < heroes.length; i++) {
                            // Growth stops at LEVEL_CAP when BREAK_LEVEL is 0, and at BREAK_LEVEL
                            // otherwise.
                            if (BattleController.BREAK_LEVEL == 0) {
                                if (heroes[i].getLevel() < BattleController.LEVEL_CAP) {
                                    heroes[i].growStats();
                                }
                            } else if (heroes[i].getLevel() < BattleController.BREAK_LEVEL) {
                                heroes[i].growStats();
                            }
                            heroes[i].setHp(heroes[i].getMaxHp());
                            heroes[i].setMp(heroes[i].getMaxMp());
                            heroes[i].setFacing(0);
                            heroes[i].clearQueues();
                            // Each hero restarts its turn progress at a random 10 to 30, so the
                            // revived heroes do not all act on the same frame.
                            heroes[i].setProgress(Utils.randomBetween(10, 30));
                        }
                        for (int i = 0; i < monsters.length; i++) {
                            monsters[i].resetState();
                        }
                        // Every turn structure is emptied and the menu's unit released, so that
                        // phase 1 restarts scheduling as if the battle had just loaded.
                        actionQueue = new int[0];
                        needRedraw = true;
                        unitQueues = new Vector[0];
                        for (int i = 0; i < unitQueues.length; i++) {
                            unitQueues[i] = new Vector();
                        }
                        turnQueue = new Vector();
                        actionPanel.releaseUnit();
                        phase = 1;
                        Engine.noteScreen.reset();
                    } else if (battleOutcome == 2) {
                        battleOutcome = 1;
                        stateStartTime = GameMenuCanvas.currentTime();
                    } else {
                        retreating = true;
                        stateStartTime = GameMenuCanvas.currentTime();
                    }
                }
            }
            // Runs every frame on this branch, whether or not a key was handled.
            Engine.noteScreen.update();
        }
    }

    /**
     * Win screen: the result page turns every 5000 ms or on key mask 131136. When the last page
     * runs out, the battle closes, and if BREAK_LEVEL is set and any hero has reached it, the
     * limit dialog opens and the overlay is kept unfinished.
     */
    public void updateWinCountdown() {
        if ((GameMenuCanvas.currentTime() - stateStartTime) > 5000) {
            // Page turn: three more lines, one fewer page left.
            lineOffset += 3;
            countdownTicks--;
            if (countdownTicks <= 0) {
                resetBattle();
                Engine.getEngine().finishDialogue();
                getOverlay().setFinished(true);
                Engine.getEngine().fightWon = won;
                // The limit check runs after setFinished(true) and reverses it for the first hero
                // found at or above BREAK_LEVEL; getOverlay is still valid because overlay is
                // nulled only afterwards.
                if (BattleController.BREAK_LEVEL != 0) {
                    for (int i = 0; i < heroes.length; i++) {
                        if (heroes[i].getLevel() >= BattleController.BREAK_LEVEL) {
                            getOverlay().setFinished(false);
                            Engine.noteScreen.showLimitDialog();
                            Engine.noteScreen.setListener(getOverlay());
                            GameCanvas.setScreenMode(11);
                            break;
                        }
                    }
                }
                overlay = null;
                Engine.playBgMusic(battleMapPath);
            } else {
                // Restarts the 5000 ms timer for the next page.
                stateStartTime = GameMenuCanvas.currentTime();
            }
        } else if (GameCanvas.isLastPressed(131136)) {
            // The counter drops before the guard. If it reaches zero within 500 ms of the last
            // page change, the method returns without closing, and the next press, with the
            // counter below zero, closes the battle.
            countdownTicks--;
            if (countdownTicks <= 0) {
                if ((GameMenuCanvas.currentTime() - stateStartTime) <= 500) {
                    return;
                }
            }
            lineOffset += 3;
            if (countdownTicks <= 0) {
                resetBattle();
                Engine.getEngine().finishDialogue();
                getOverlay().setFinished(true);
                Engine.getEngine().fightWon = won;
                if (BattleController.BREAK_LEVEL != 0) {
                    for (int i = 0; i < heroes.length; i++) {
                        if (heroes[i].getLevel() >= BattleController.BREAK_LEVEL) {
                            getOverlay().setFinished(false);
                            Engine.noteScreen.showLimitDialog();
                            Engine.noteScreen.setListener(getOverlay());
                            GameCanvas.setScreenMode(11);
                            break;
                        }
                    }
                }
                overlay = null;
                Engine.playBgMusic(battleMapPath);
            } else {
                stateStartTime = GameMenuCanvas.currentTime();
            }
        }
    }

    // waits until the actor and its targets are idle (0) or dead (7)
    public void checkBattleEnd() {
        // Targets are checked before the actor; a null entry is a fallen unit left out of an area
        // action and is skipped.
        if (targetUnits != null) {
            for (int i = 0; i < targetUnits.length; i++) {
                if (targetUnits[i] == null) {
                    continue;
                }
                if (!(targetUnits[i].getFacing() == 0)
                        && !(targetUnits[i].getFacing() == 7)) {
                    return;
                }
            }
            targetUnits = null;
        }
        if (targetUnit != null) {
            if (!(targetUnit.getFacing() == 0)
                    && !(targetUnit.getFacing() == 7)) {
                return;
            }
            targetUnit = null;
        }
        if (!(activeUnit.getFacing() == 0)
                && !(activeUnit.getFacing() == 7)) {
            return;
        }
        // Order matters: the turn head and its target group are removed together so both queues
        // stay in step, and dead monsters are purged and dead heroes marked before the win and
        // loss checks read them.
        removeCurrentUnit();
        popUnitQueue();
        activeUnit = null;
        removeDeadMonsters();
        endHeroTurns();
        rebuildAllUnits();
        setPhase(2);
        // With the menu closed, the heroes' bars are drawn again.
        if (!actionMenuOpen) {
            needRedraw = true;
        }
        // Victory takes priority over a wipe on the same action.
        if (monsters.length == 0) {
            finishWin();
            return;
        }
        // The loss path runs only if every hero is in state 7, which endHeroTurns sets for zero
        // HP.
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].getFacing() != 7) {
                return;
            }
        }
        won = false;
        setPhase(12);
        actionMenuOpen = false;
        stateStartTime = GameMenuCanvas.currentTime();
        // Unless battleOutcome is 1, the note screen opens so updatePlayerInput can offer a
        // revive; with 1, the plain failure box shows.
        if (battleOutcome != 1) {
            retreating = false;
            bubbleText = "";
            Engine.noteScreen.openNews();
        }
    }

    /**
     * Rewards are computed before won is set and the phase changes, so the result lines exist by
     * the first phase 12 frame.
     */
    public void finishWin() {
        computeRewards();
        won = true;
        setPhase(12);
        Engine.bgMusicName = "/LM2/music/win.mid";
        Engine.sceneManager.playMusic(Engine.bgMusicName, 1);
        actionMenuOpen = false;
        stateStartTime = GameMenuCanvas.currentTime();
    }

    /**
     * Ignored whenever GameMenuCanvas.checkKey1Match returns true, which also keeps computeRewards
     * from clearing the flag.
     */
    public void setDoubleRewards(boolean isFinished) {
        if (GameMenuCanvas.checkKey1Match()) {
            return;
        }
        doubleRewards = isFinished;
    }

    /**
     * Gives each living hero experience for each original enemy and adds gold and drops, then
     * builds resultLines and paging. Experience is the enemy's value times 10 times (10 minus gap)
     * / 100 when the hero is higher, with the gap capped at 9; times 10 times (10 plus gap) / 100
     * when the enemy is higher, with the gap capped at 5; the plain value when levels are equal;
     * then it is multiplied.
     */
    public void computeRewards() {
        Vector resultMsgs = new Vector();
        expGained = new int[heroes.length];
        int[] oldLevels = new int[heroes.length];
        int expMul = Engine.expMultiplier;
        int goldMul = Engine.moneyMultiplier;
        // Boss fights ignore the engine multipliers, but doubleRewards, checked next, overrides
        // this with twice the engine values.
        if (bossFight) {
            expMul = 1;
            goldMul = 1;
        }
        if (doubleRewards) {
            setDoubleRewards(false);
            expMul = Engine.expMultiplier * 2;
            goldMul = Engine.moneyMultiplier * 2;
        }
        for (int i = 0; i < heroes.length; i++) {
            oldLevels[i] = heroes[i].getLevel();
            // Heroes at zero HP earn nothing and get no experience line.
            if (heroes[i].getHp() > 0) {
                heroes[i].setFacing(4);
                heroes[i].setStatF(3);
                boolean gainFlag = true;
                // Heroes at or above a nonzero BREAK_LEVEL gain no experience but still get a line
                // showing 0.
                if (!(BattleController.BREAK_LEVEL == 0)
                        && heroes[i].getLevel() >= BattleController.BREAK_LEVEL) {
                    gainFlag = false;
                }
                if (gainFlag) {
                    for (int k = 0; k < originalMonsters.length; k++) {
                        // Example: exp 50, hero level 12 against enemy level 10 gives gap 2 and
                        // 50*10*8/100 = 40; a gap of 15 is capped to 9 and gives 5.
                        if (heroes[i].getLevel() > originalMonsters[k].getLevel()) {
                            int gap = heroes[i].getLevel() - originalMonsters[k].getLevel();
                            int exp = 0;
                            if (gap >= 10) {
                                gap = 9;
                            }
                            // Heroes at DEFAULT_LIMIT or above receive 0 from every enemy.
                            if (heroes[i].getLevel() >= BattleController.DEFAULT_LIMIT) {
                                exp = 0;
                            } else {
                                exp = originalMonsters[k].getExp()
                                        * 10
                                        * (10 - gap) / 100;
                            }
                            heroes[i].addExperience(exp * expMul);
                            heroes[i].levelUp();
                            expGained[i] += exp * expMul;
                        } else if (heroes[i].getLevel() < originalMonsters[k].getLevel()) {
                            int gap = originalMonsters[k].getLevel() - heroes[i].getLevel();
                            int exp = 0;
                            if (gap > 5) {
                                gap = 5;
                            }
                            if (heroes[i].getLevel() >= BattleController.DEFAULT_LIMIT) {
                                exp = 0;
                            } else {
                                exp = originalMonsters[k].getExp()
                                        * 10
                                        * (10 + gap) / 100;
                            }
                            heroes[i].addExperience(exp * expMul);
                            heroes[i].levelUp();
                            expGained[i] += exp * expMul;
                        } else {
                            int exp = 0;
                            if (heroes[i].getLevel() >= BattleController.DEFAULT_LIMIT) {
                                exp = 0;
                            } else {
                                exp = originalMonsters[k].getExp();
                            }
                            heroes[i].addExperience(exp * expMul);
                            heroes[i].levelUp();
                            expGained[i] += exp * expMul;
                        }
                    }
                }
                resultMsgs.addElement(heroes[i].getTitle() + "\u5f97\u7ecf\u9a8c"
                        + " : " + expGained[i]);
            }
        }
        // Compared with oldLevels, so a hero who gained several levels gets one line with the new
        // level.
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].getLevel() != oldLevels[i]) {
                resultMsgs.addElement(heroes[i].getTitle() + "\u5347\u5230\u4e86"
                        + heroes[i].getLevel() + "\u7ea7");
            }
        }
        // Gold scales with the highest pre-battle hero level; this reads oldLevels[0], so the
        // party must hold at least one hero.
        int maxLevel = oldLevels[0];
        for (int j = 1; j < oldLevels.length; j++) {
            if (oldLevels[j] > maxLevel) {
                maxLevel = oldLevels[j];
            }
        }
        droppedItemIds = new int[originalMonsters.length];
        droppedEquipIds = new int[originalMonsters.length];
        droppedMaterialIds = new int[originalMonsters.length];
        goldGained = 0;
        // Same gap rules as experience, using the enemy's gold value and goldMul.
        for (int j = 0; j < originalMonsters.length; j++) {
            if (maxLevel > originalMonsters[j].getLevel()) {
                int gap = maxLevel - originalMonsters[j].getLevel();
                int gold = 0;
                if (gap >= 10) {
                    gap = 9;
                }
                // The 99999 check runs per enemy before adding, so one payment can pass the cap;
                // the clamp after the loop brings money back down.
                if (BattleController.money < 99999) {
                    gold = originalMonsters[j].getGold()
                            * 10
                            * (10 - gap) / 100;
                    BattleController.money += gold * goldMul;
                    goldGained += gold
                            * goldMul;
                }
            } else if (maxLevel < originalMonsters[j].getLevel()) {
                int gap = originalMonsters[j].getLevel() - maxLevel;
                int gold = 0;
                if (gap > 5) {
                    gap = 5;
                }
                if (BattleController.money < 99999) {
                    gold = originalMonsters[j].getGold()
                            * 10
                            * (10 + gap) / 100;
                    BattleController.money += gold * goldMul;
                    goldGained += gold
                            * goldMul;
                }
            } else if (BattleController.money < 99999) {
                int gold = originalMonsters[j].getGold();
                BattleController.money += gold * goldMul;
                goldGained += gold * goldMul;
            }
            // The equipment roll happens only when the item roll misses, so an enemy drops at most
            // one of the two; the material roll is separate.
            if (Utils.randomBelow(100) < originalMonsters[j]
                    .getDropItemChance()) {
                Engine.itemBag.addItem(originalMonsters[j].getDropItemId(), 1);
                droppedItemIds[j] = originalMonsters[j].getDropItemId();
                resultMsgs.addElement("\u5f97"
                        + " : " + ConfigRecord.getPhysicName(droppedItemIds[j]));
            } else if (Utils.randomBelow(100) < originalMonsters[j]
                    .getDropEquipChance()) {
                Engine.itemCountList.add(originalMonsters[j].getDropEquipId(), 1);
                droppedEquipIds[j] = originalMonsters[j].getDropEquipId();
                resultMsgs.addElement("\u5f97"
                        + " : " + EquipData.getName(droppedEquipIds[j]));
            }
            if (Utils.randomBelow(100) < originalMonsters[j]
                    .getDropMaterialChance()) {
                Engine.itemBag.addToBag(originalMonsters[j].getDropMaterialId(), 1);
                droppedMaterialIds[j] = originalMonsters[j].getDropMaterialId();
                resultMsgs.addElement("\u5f97"
                        + " : " + ConfigRecord.getTaskTitle(droppedMaterialIds[j]));
            }
        }
        resultMsgs.addElement("\u5f97\u91d1\u94b1" + " : " + goldGained);
        // Clamps money to 99999 and adds the cap notice line.
        if (BattleController.money >= 99999) {
            resultMsgs.addElement(""
                    + "\u60a8\u7684\u91d1\u94b1\u5df2\u8fbe\u4e0a\u9650");
            BattleController.money = 99999;
        }
        resultLines = new String[resultMsgs.size()];
        resultMsgs.copyInto(resultLines);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = 0; i < resultLines.length; i++) {
            if (font.stringWidth(resultLines[i]) > maxLineWidth) {
                maxLineWidth = font.stringWidth(resultLines[i]);
            }
        }
        // Rounds up to whole pages of three: 7 lines give 3 pages.
        countdownTicks = (resultLines.length + 2) / 3;
        lineOffset = 0;
    }

    /**
     * Marks every hero at zero HP as fallen (state 7, stat F 6) and clears its queues; if that
     * hero's role id equals actionPanel.actionCost, turnLocked is released.
     */
    public void endHeroTurns() {
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].getHp() <= 0) {
                heroes[i].clearQueues();
                heroes[i].setFacing(7);
                heroes[i].setStatF(6);
                if (heroes[i].getRoleId() == actionPanel.actionCost) {
                    turnLocked = false;
                }
            }
        }
    }

    /**
     * Releases and drops monsters with HP at or below zero, unless their state is 8; those stay in
     * the array, as do all living ones.
     */
    public void removeDeadMonsters() {
        Vector survivors = new Vector();
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].getHp() <= 0
                    && !(monsters[i].getFacing() == 8)) {
                monsters[i].setFacing(7);
                monsters[i].release();
            } else {
                survivors.addElement(monsters[i]);
            }
        }
        monsters = new Enemy[survivors.size()];
        survivors.copyInto(monsters);
    }

    /**
     * Mode 3 scheduler. A hero whose progress fills opens the menu at once, and a monster whose
     * timer fills joins turnQueue; at most one unit starts per call.
     */
    public void runAutoMonsterTurn() {
        for (int i = 0; i < heroes.length; i++) {
            // The hero already in the menu is not ticked; its menu closes if it falls.
            if (actionPanel != null
                    && heroes[i] == actionPanel.getUnit()) {
                if (heroes[i].getFacing() == 7) {
                    setActionMenuOpen(false);
                }
            } else if (heroes[i].getFacing() == 7) {
                heroes[i].onReset();
            } else if (!actionMenuOpen
                    && heroes[i] != getCurrentUnit()) {
                // Only when no menu is open and the hero is not the acting unit. A ready hero that
                // isDead reports skips its turn: stun is ticked and it resets.
                if (heroes[i].tickProgress()) {
                    heroes[i].setGroup(-1);
                    if (!heroes[i].isDead()) {
                        actionPanel.startTurn(heroes[i]);
                        needRedraw = false;
                        setActionMenuOpen(true);
                        return;
                    }
                    resolver.tickStun(heroes[i]);
                    heroes[i].onReset();
                }
            }
        }
        // Monsters start only while no menu is open; a monster that isDead reports ticks its stun
        // and resets instead.
        for (int i = 0; i < monsters.length; i++) {
            if (!actionMenuOpen
                    && monsters[i] != getCurrentUnit()
                    && monsters[i].getHp() > 0) {
                if (monsters[i].tickReady()) {
                    if (!monsters[i].isDead()) {
                        addTurnUnit(monsters[i]);
                        monsters[i].startTurn();
                        // Phase 2 starts only when this monster is the sole entry; otherwise the
                        // running action ends in checkBattleEnd, which goes back to phase 2
                        // itself.
                        if (turnQueue.size() == 1) {
                            setPhase(2);
                        }
                        return;
                    }
                    monsters[i].onReset();
                    resolver.tickStun(monsters[i]);
                }
            }
        }
    }

    /**
     * Mode 2 scheduler. Ready heroes join actionQueue, and the oldest gets the menu once no menu
     * is open; monsters keep joining turnQueue even while the menu is open.
     */
    public void runAutoTurn() {
        for (int i = 0; i < heroes.length; i++) {
            if (actionPanel != null
                    && heroes[i] == actionPanel.getUnit()) {
                if (heroes[i].getFacing() == 7) {
                    setActionMenuOpen(false);
                }
            } else if (heroes[i].getFacing() == 7) {
                heroes[i].onReset();
            } else {
                if (heroes[i] != getCurrentUnit()) {
                    // The dirty flag keeps a ready hero from being queued again on each later
                    // frame; it is not cleared here.
                    if (heroes[i].tickProgress()
                            && !heroes[i].isDirty()) {
                        enqueueHero(i);
                        heroes[i].setDirty(true);
                    }
                }
            }
        }
        // Only the head of actionQueue is handled per call; a head that isDead reports is reset,
        // stun-ticked and dropped.
        if (actionQueue.length > 0) {
            if (heroes[peekQueuedIndex()].isDead()) {
                heroes[peekQueuedIndex()].onReset();
                resolver.tickStun(heroes[peekQueuedIndex()]);
                dequeueAction();
            } else {
                if (!actionMenuOpen) {
                    actionPanel.startTurn(heroes[peekQueuedIndex()]);
                    setActionMenuOpen(true);
                    dequeueAction();
                    return;
                }
            }
        }
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i] == getCurrentUnit()) {
                continue;
            }
            if (!monsters[i].tickReady()) {
                continue;
            }
            if (!monsters[i].isDead()) {
                addTurnUnit(monsters[i]);
                monsters[i].startTurn();
                if (turnQueue.size() == 1) {
                    setPhase(2);
                }
                return;
            }
            monsters[i].onReset();
            resolver.tickStun(monsters[i]);
        }
    }

    /**
     * Appends at the end, so heroes get the menu in the order they became ready.
     */
    public void enqueueHero(int idx) {
        int[] oldQueue = actionQueue;
        actionQueue = new int[oldQueue.length + 1];
        System.arraycopy(oldQueue, 0, actionQueue, 0, oldQueue.length);
        actionQueue[oldQueue.length] = idx;
    }

    /**
     * Requires a non-empty actionQueue; callers check its length first.
     */
    public int peekQueuedIndex() {
        return actionQueue[0];
    }

    /**
     * Requires a non-empty actionQueue; a length of 1 leaves an empty array.
     */
    public void dequeueAction() {
        int[] oldQueue = actionQueue;
        actionQueue = new int[oldQueue.length - 1];
        if (oldQueue.length > 1) {
            System.arraycopy(oldQueue, 1, actionQueue, 0, actionQueue.length);
        }
    }

    /**
     * Mode 1 scheduler. It does nothing while the menu is open; a ready hero is added to turnQueue
     * and gets the menu, a ready monster is queued and started, one unit per call.
     */
    public void updateAutoFight() {
        if (actionMenuOpen) {
            return;
        }
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].getFacing() == 7) {
                heroes[i].onReset();
            } else {
                if (heroes[i].tickProgress()) {
                    heroes[i].setGroup(-1);
                    if (!heroes[i].isDead()) {
                        // Unlike modes 2 and 3, the hero also enters turnQueue here.
                        addTurnUnit(heroes[i]);
                        actionPanel.startTurn(heroes[i]);
                        setActionMenuOpen(true);
                        return;
                    }
                    resolver.tickStun(heroes[i]);
                }
            }
        }
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].tickReady()) {
                if (!monsters[i].isDead()) {
                    addTurnUnit(monsters[i]);
                    monsters[i].startTurn();
                    if (turnQueue.size() == 1) {
                        setPhase(2);
                    }
                    return;
                }
                resolver.tickStun(monsters[i]);
            }
        }
    }

    /**
     * Phase 11, enemy skill: once the enemy is back in state 0, the action ends and its status
     * effects tick.
     */
    public void handleMoveEnd() {
        if (activeUnit.getFacing() == 0) {
            setPhase(13);
            activeUnit.update();
            resolver.tickStatus(activeUnit);
        }
    }

    /**
     * Phase 10, enemy attack: once the enemy is in state 0, it goes back to the start spot saved
     * in moveX and moveY.
     */
    public void handleMoveTarget() {
        if (activeUnit.getFacing() == 0) {
            activeUnit.setStatRange(moveX, moveY);
            setPhase(13);
            resolver.tickStatus(activeUnit);
        }
    }

    /**
     * Phase 7, item use: once the hero is in state 0, the used item is popped. If turnLocked is
     * set, the same hero gets the menu again and its status does not tick yet.
     */
    public void handleItemUse() {
        if (activeUnit.getFacing() == 0) {
            setPhase(13);
            ((BattleController) activeUnit).popItem();
            if (turnLocked) {
                actionPanel.startTurn((BattleController) activeUnit);
                setActionMenuOpen(true);
            } else {
                resolver.tickStatus(activeUnit);
            }
        }
    }

    /**
     * Phase 6, hero skill, once the hero is in state 0. A flee may end the battle, a steal builds
     * the popup lines, and other skills go straight to phase 13; status ticks at the end unless
     * the flee ended the battle.
     */
    public void handleSkillResult() {
        if (activeUnit.getFacing() == 0) {
            Skill skill = activeUnit.getSkill();
            // Types 8 and 9 moved the hero next to its target in startAreaSelect; this puts it
            // back.
            if ((skill.getType() == 8)
                    || (skill.getType() == 9)) {
                activeUnit.setStatA(savedX);
                activeUnit.setStatB(savedY);
            }
            // A flee of type 7 works only outside boss fights. On success, the battle closes right
            // away without rewards; on failure, phase 8 shows the fixed failure box for 1000 ms.
            if ((skill.getType() == 7)) {
                if (!bossFight
                        && ((BattleController) activeUnit)
                        .isFleeSucceeded()) {
                    ((BattleController) activeUnit)
                            .setFleeSucceeded(false);
                    resetBattle();
                    Engine.getEngine().finishDialogue();
                    getOverlay().setFinished(true);
                    Engine.getEngine().fightWon = won;
                    overlay = null;
                    Engine.playBgMusic(battleMapPath);
                    return;
                }
                setPhase(8);
                stateStartTime = GameMenuCanvas.currentTime();
            } else if ((skill.getEffect() == 8)) {
                if (((BattleController) activeUnit).isStealSucceeded()) {
                    Vector resultMsgs = new Vector();
                    BattleController.money += goldGained;
                    for (int i = 0; i < droppedItemIds.length; i++) {
                        if (droppedItemIds[i] != 0) {
                            Engine.itemBag.addItem(droppedItemIds[i], 1);
                            resultMsgs.addElement("\u5077\u53d6\u836f\u54c1"
                                    + " "
                                    + ConfigRecord.getPhysicName(droppedItemIds[i]));
                        }
                        if (droppedEquipIds[i] != 0) {
                            Engine.itemCountList.add(droppedEquipIds[i], 1);
                            resultMsgs.addElement("\u5077\u53d6\u88c5\u5907"
                                    + " "
                                    + EquipData
                                            .getName(droppedEquipIds[i]));
                        }
                    }
                    if (goldGained != 0) {
                        resultMsgs.addElement("\u5077\u53d6\u91d1\u94b1" + " "
                                + goldGained);
                    }
                    resultLines = new String[resultMsgs.size()];
                    resultMsgs.copyInto(resultLines);
                    countdownTicks = (resultLines.length + 2) / 3;
                    lineOffset = 0;
                } else {
                    resultLines = new String[1];
                    resultLines[0] = "\u5077\u53d6\u5931\u8d25";
                    countdownTicks = 1;
                    lineOffset = 0;
                }
                Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                for (int i = 0; i < resultLines.length; i++) {
                    if (font.stringWidth(resultLines[i]) > maxLineWidth) {
                        maxLineWidth = font.stringWidth(resultLines[i]);
                    }
                }
                // Keeps the steal popup at least 120 px wide.
                if (maxLineWidth < 120) {
                    maxLineWidth = 120;
                }
                stateStartTime = GameMenuCanvas.currentTime();
                setPhase(8);
            } else if ((skill.getType() == 2)) {
                setPhase(13);
                activeUnit.update();
            } else {
                setPhase(13);
                activeUnit.update();
            }
            resolver.tickStatus(activeUnit);
        }
    }

    /**
     * Phase 5, hero physical attack. While the hero's phase is 1 it stands at the target spot,
     * while it is 4 at its own saved spot; once it reaches state 0, it is left at the saved spot
     * and the action ends.
     */
    public void handleSpecialMove() {
        BattleController hero = (BattleController) activeUnit;
        if (hero.phase == 1) {
            activeUnit.setStatA(moveX);
            activeUnit.setStatB(moveY);
        } else if (hero.phase == 4) {
            activeUnit.setStatA(savedX);
            activeUnit.setStatB(savedY);
        }
        if (activeUnit.getFacing() == 0) {
            activeUnit.setStatA(savedX);
            activeUnit.setStatB(savedY);
            setPhase(13);
            resolver.tickStatus(activeUnit);
        }
    }

    /**
     * Phase 2: takes turnQueue's head as the acting unit. A unit found in state 7 is dropped along
     * with its target group, and the next frame tries the next one.
     */
    public void updateActiveUnit() {
        if (turnQueue.size() > 0) {
            activeUnit = getCurrentUnit();
            activeUnit.onReset();
            if (activeUnit.getFacing() == 7) {
                removeCurrentUnit();
                popUnitQueue();
                activeUnit = null;
                System.out.println("GameingLgic:___________");
                return;
            }
            // getSlot picks the action: 1 physical attack, 2 skill, 6 item; any other value leaves
            // phase 2 polling.
            if (activeUnit.getSlot() == 1) {
                startAttackSelect();
            } else if (activeUnit.getSlot() == 2) {
                startAreaSelect();
            } else if (activeUnit.getSlot() == 6) {
                applyActionSelection();
            }
        }
    }

    /**
     * Item use: a range 9 item applies to every hero in the head target group, any other range to
     * the group head alone; then phase 7 waits for the animation.
     */
    public void applyActionSelection() {
        if (!(activeUnit.getFacing() == 6)) {
            activeUnit.setFacing(6);
        }
        if (((BattleController) activeUnit).peekItem().getRange() == 9) {
            BattleController[] heroes = new BattleController[getUnitGroup().length];
            for (int i = 0; i < heroes.length; i++) {
                heroes[i] = (BattleController) getUnitGroup()[i];
            }
            targetUnits = heroes;
            resolver.applyBuffArea((BattleController) activeUnit, heroes);
        } else {
            targetUnit = (Fighter) getUnitGroupHead();
            resolver.applyBuff((BattleController) activeUnit,
                    (BattleController) targetUnit);
        }
        setPhase(7);
    }

    /**
     * Skill use. Heroes (kind 1) pay MP and go to phase 6; enemies go to phase 11. Target side 1
     * means the caster's own side and 2 the other side, and the target count picks single, pair or
     * all. Afterwards, the first target's status id, read through getWeight, sets bubbleText.
     */
    public void startAreaSelect() {
        if (!(activeUnit.getFacing() == 2)) {
            activeUnit.setFacing(2);
        }
        Skill skill = activeUnit.getSkill();
        int slot = skill.getTargetCount();
        int type = skill.getTargetSide();
        if (activeUnit.getKind() == 1) {
            switch (type) {
                case 1:
                    // Counts 0 and 1 both act on the group head alone.
                    if ((slot == 0)) {
                        BattleController hero = (BattleController) getUnitGroupHead();
                        targetUnit = hero;
                        resolver.useSkill(activeUnit, hero);
                    } else if ((slot == 1)) {
                        BattleController hero = (BattleController) getUnitGroupHead();
                        targetUnit = hero;
                        resolver.useSkill(activeUnit, hero);
                    } else {
                        // Party-wide: fallen heroes become null entries, which the resolver and
                        // painters skip.
                        BattleController[] heroes = new BattleController[getUnitGroup().length];
                        for (int i = 0; i < heroes.length; i++) {
                            heroes[i] = (BattleController) getUnitGroup()[i];
                        }
                        for (int i = 0; i < heroes.length; i++) {
                            if (heroes[i].getFacing() == 7) {
                                heroes[i] = null;
                            }
                        }
                        targetUnits = heroes;
                        resolver.attackArea(activeUnit, heroes);
                    }
                    break;
                case 2:
                    ((BattleController) activeUnit)
                            .setProgressY(5);
                    if (slot == 1) {
                        Enemy monster = (Enemy) getUnitGroupHead();
                        if (monster.getFacing() == 7) {
                            // When the chosen enemy has fallen, a random entry of monsters is used
                            // instead.
                            monster = monsters[Utils.randomBelow(monsters.length)];
                        }
                        targetUnit = monster;
                        resolver.useSkill(activeUnit, targetUnit);
                        monster.setDelay(13);
                        // Types 8 and 9 move the hero next to the target: for a target at 100 and
                        // 50, stat A becomes 160 and stat B 51. handleSkillResult restores the
                        // saved spot.
                        if ((skill.getType() == 8)
                                || (skill.getType() == 9)) {
                            savedX = activeUnit.getStatA();
                            savedY = activeUnit.getStatC();
                            activeUnit.setStatA(targetUnit.getStatA()
                                    + 60);
                            activeUnit.setStatB(targetUnit
                                    .getStatC() + 1);
                        }
                    } else if (slot == 2) {
                        // Pair skill: a fallen target is replaced, only when the group holds two,
                        // by the first living monster that is neither the other chosen unit nor
                        // the other group member; i ^ 1 maps index 0 to 1 and 1 to 0.
                        Enemy[] monsters = new Enemy[getUnitGroup().length];
                        for (int i = 0; i < monsters.length; i++) {
                            monsters[i] = (Enemy) getUnitGroup()[i];
                            if (monsters[i].getFacing() == 7) {
                                monsters[i] = null;
                                if (monsters.length == 2) {
                                    for (int k = 0; k < this.monsters.length; k++) {
                                        if (!(this.monsters[k]
                                                .getFacing() == 7) && this.monsters[k] != monsters[i ^ 1]
                                                && this.monsters[k] != getUnitGroup()[i ^ 1]) {
                                            monsters[i] = this.monsters[k];
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!(monsters[i] == null)) {
                                monsters[i].setDelay(16);
                            }
                        }
                        targetUnits = monsters;
                        resolver.attackArea(activeUnit, monsters);
                    } else {
                        // All enemies in the group; fallen ones become null entries, living ones
                        // get delay 24.
                        Enemy[] monsters = new Enemy[getUnitGroup().length];
                        for (int i = 0; i < monsters.length; i++) {
                            monsters[i] = (Enemy) getUnitGroup()[i];
                            if (monsters[i].getFacing() == 7) {
                                monsters[i] = null;
                            } else {
                                monsters[i].setDelay(24);
                            }
                        }
                        targetUnits = monsters;
                        resolver.attackArea(activeUnit, monsters);
                    }
                    // If any hero's tag equals the skill's tag, the caster grows stats once.
                    int sTag = skill.getTag();
                    for (int i = 0; i < heroes.length; i++) {
                        if (sTag == heroes[i].getTag()) {
                            ((BattleController) activeUnit)
                                    .growStats();
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Only heroes pay the skill's MP cost here.
            activeUnit.changeMp(-activeUnit
                    .getSkill().getCost());
            setPhase(6);
            activeUnit.setGroup(skill.getType());
        } else {
            // Enemy caster: side 1 targets monsters and side 2 heroes, with the same single, pair
            // and all logic.
            switch (type) {
                case 1:
                    if (slot == 1) {
                        Enemy monster = (Enemy) getUnitGroupHead();
                        if (monster.getFacing() == 7) {
                            monster = monsters[Utils.randomBelow(monsters.length)];
                        }
                        targetUnit = monster;
                        resolver.useSkill(activeUnit, monster);
                    } else {
                        Enemy[] monsters = new Enemy[getUnitGroup().length];
                        for (int i = 0; i < monsters.length; i++) {
                            monsters[i] = (Enemy) getUnitGroup()[i];
                            if (monsters[i].getFacing() == 7) {
                                monsters[i] = null;
                            }
                        }
                        targetUnits = monsters;
                        resolver.attackArea(activeUnit, monsters);
                    }
                    break;
                case 2:
                    // A fallen hero target is replaced by the first living hero in party order.
                    if ((slot == 1)) {
                        BattleController hero = (BattleController) getUnitGroupHead();
                        if (hero.getFacing() == 7) {
                            for (int i = 0; i < heroes.length; i++) {
                                if (!(heroes[i].getFacing() == 7)) {
                                    hero = heroes[i];
                                    break;
                                }
                            }
                        }
                        targetUnit = hero;
                        hero.setCastTimer(13);
                        hero.setProgressY(3);
                        resolver.useSkill(activeUnit, targetUnit);
                    } else {
                        BattleController[] heroes = new BattleController[getUnitGroup().length];
                        for (int i = 0; i < heroes.length; i++) {
                            heroes[i] = (BattleController) getUnitGroup()[i];
                        }
                        for (int i = 0; i < heroes.length; i++) {
                            if (heroes[i].getFacing() == 7) {
                                heroes[i] = null;
                                // Pair replacement for heroes needs a group of more than one, and
                                // skips only the other chosen entry.
                                if ((slot == 2) && heroes.length != 1) {
                                    for (int k = 0; k < this.heroes.length; k++) {
                                        if (!(this.heroes[k]
                                                .getFacing() == 7) && this.heroes[k] != heroes[i ^ 1]) {
                                            heroes[i] = this.heroes[k];
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!(heroes[i] == null)) {
                                heroes[i].setProgressY(3);
                                heroes[i].setCastTimer(13);
                            }
                        }
                        targetUnits = heroes;
                        resolver.attackArea(activeUnit, heroes);
                    }
                    break;
                default:
                    break;
            }
            setPhase(11);
        }
        // The bubble timestamp resets even when no text is set.
        bubbleText = "";
        bubbleStartTime = GameMenuCanvas.currentTime();
        // Single target: shows the target's name with the status name, but only when the status id
        // is nonzero and AttackResolver knows a name for it.
        if (slot == 1) {
            int statusId = targetUnit.getWeight();
            if (statusId != 0 && resolver.statusName(statusId) != null) {
                bubbleText = targetUnit.getTitle() + resolver.statusName(statusId);
            }
        } else if (slot == 2 || slot == 3) {
            String side = "";
            int statusId = 0;
            for (int i = 0; i < targetUnits.length; i++) {
                // Multi-target: the first non-null target decides the status id and picks one of
                // two fixed side labels from its kind; status 20 is never announced.
                if (targetUnits[i] != null && statusId == 0) {
                    statusId = targetUnits[i].getWeight();
                    if (targetUnits[i].getKind() == 2) {
                        side = "\u654c\u65b9";
                    } else if (targetUnits[i].getKind() == 1) {
                        side = "\u6211\u65b9";
                    }
                }
            }
            if (statusId != 0 && statusId != 20 && resolver.statusName(statusId) != null) {
                bubbleText = side + resolver.statusName(statusId);
            } else {
                bubbleText = "";
            }
        }
    }

    /**
     * Physical attack. A hero saves its spot, records the spot beside the target, strikes and
     * enters phase 5. An enemy picks a living hero, may step up to it, strikes and enters phase
     * 10.
     */
    public void startAttackSelect() {
        if (!(activeUnit.getFacing() == 1)) {
            activeUnit.setFacing(1);
        }
        if (activeUnit.getKind() == 1) {
            savedX = activeUnit.getStatA();
            savedY = activeUnit.getStatC();
            Enemy monster = (Enemy) getUnitGroupHead();
            // Purges fallen monsters first, so the random pick draws only from those still in
            // play.
            if (monster.getFacing() == 7) {
                removeDeadMonsters();
                monster = monsters[Utils.randomBelow(monsters.length)];
            }
            targetUnit = monster;
            // The strike spot is the target's stat A plus 60 and stat C plus 1; a target at 100
            // and 50 gives 160 and 51.
            moveX = targetUnit.getStatA()
                    + 60;
            moveY = targetUnit.getStatC()
                    + 1;
            resolver.attack(activeUnit, targetUnit);
            monster.setDelay(30);
            ((BattleController) activeUnit)
                    .setProgressY(5);
            setPhase(5);
        } else {
            BattleController hero = (BattleController) getUnitGroupHead();
            if (hero.getFacing() == 7) {
                for (int i = 0; i < heroes.length; i++) {
                    if (!(heroes[i].getFacing() == 7)) {
                        hero = heroes[i];
                        break;
                    }
                }
            }
            targetUnit = hero;
            int stat2 = 1;
            // A single-slot enemy just has its frame counter set to -3. Otherwise stat F is set to
            // 1 briefly to read the frame count, and exactly 4 frames means the enemy attacks from
            // where it stands.
            if (!activeUnit.hasMultipleSlots()) {
                ((Enemy) activeUnit)
                        .setFrameCounter(-3);
            } else {
                activeUnit.setStatF(1);
                if (activeUnit.stats.getFrameCount() == 4) {
                    stat2 = 0;
                }
                activeUnit.setStatF(0);
            }
            // The enemy's own spot, which handleMoveTarget puts back once the attack ends.
            moveX = activeUnit.getStatA();
            moveY = activeUnit.getStatC();
            if (stat2 != 0) {
                // Wider enemies (stat E of 80 or more) stand 8 below the target's stat C instead
                // of 1; in both cases they are centred by half their stat E.
                if (activeUnit.getStatE() < 80) {
                    activeUnit.setStatA(targetUnit.getStatB()
                            - activeUnit.getStatE() / 2);
                    activeUnit.setStatB(targetUnit.getStatC()
                            + 1);
                } else {
                    activeUnit.setStatA(targetUnit.getStatB()
                            - activeUnit.getStatE() / 2);
                    activeUnit.setStatB(targetUnit.getStatC()
                            + 8);
                }
            }
            hero.setCastTimer(0);
            resolver.attack(activeUnit, targetUnit);
            hero.setProgressY(3);
            setPhase(10);
        }
    }

    public void noopPhase() {
    }

    /**
     * Draws the effect layer, all units sorted for depth, hero bars while the menu is closed, the
     * overlay for the current phase, the status bubble and finally the menu. It also clears the
     * bubble once it has timed out and sets needRedraw and showOverlay.
     */
    public void paint(Canvas g) {
        effectLayer.paint(g);
        if (phase == 2) {
            needRedraw = false;
        }
        if (actionMenuOpen) {
            needRedraw = false;
            if (!(actionPanel.getMode() == 6) && !(actionPanel.getMode() == 5)) {
                showOverlay = true;
            }
        } else {
            needRedraw = true;
        }
        // Sort key 100 makes evaluate compare getDisplayStatC values, which sets the draw order.
        Utils.quickSort(allUnits, 0, allUnits.length - 1, false,
                100, this);
        for (int i = 0; i < allUnits.length; i++) {
            // Fallen enemies are hidden; fallen heroes are still drawn.
            if ((allUnits[i].getFacing() == 7)
                    && (allUnits[i].getKind() == 2)) {
                continue;
            }
            allUnits[i].render(g);
        }
        if (needRedraw) {
            for (int i = 0; i < heroes.length; i++) {
                heroes[i].drawCastBar(g);
                heroes[i].drawHeads(g);
            }
        }
        switch (phase) {
            case 1:
                paintPhaseEmpty();
                break;
            case 2:
                paintHud(g);
                break;
            case 5:
                paintEmpty(g);
                break;
            case 6:
            case 11:
                paintActionText(g);
                break;
            case 7:
                paintSkillEffect(g);
                break;
            case 8:
                paintResultPopup(g);
                break;
            case 10:
                paintNothing(g);
                break;
            case 12:
                paintEndPopup(g);
                break;
            default:
                break;
        }
        // The bubble is cleared here, at draw time, once 1500 ms have passed.
        if (!bubbleText.equals("")) {
            g.setColor(0xfff2e817);
            g.drawOutlinedString(bubbleText, (GameCanvas.getScreenWidth() / 2), fontHeight * 2 + 4,
                    Graphics.TOP | Graphics.HCENTER, DrawHelper.textColor, DrawHelper.shadowColor);
            if ((GameMenuCanvas.currentTime() - bubbleStartTime) > 1500) {
                bubbleText = "";
            }
        }
        // The menu is drawn last so it sits above units and effects; it is hidden on the result
        // screen.
        if (actionMenuOpen && !(phase == 12)) {
            actionPanel.draw(g);
            if (showOverlay) {
                paintBottomBar(g);
            }
        }
    }

    /**
     * Draws the menu hero's portrait in the bottom-left corner, 3 px in from the edges.
     */
    public void paintTopBar(Canvas g) {
        portraitImage = actionPanel.getUnit().getPortrait();
        g.drawImage(portraitImage, 3,
                GameCanvas.getScreenHeight() - 3,
                Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Draws the menu hero's portrait at the bottom left, its frame at the fixed spot 125, 252, and
     * then its status bar.
     */
    public void paintBottomBar(Canvas g) {
        BattleController hero = actionPanel.getUnit();
        portraitImage = hero.getPortrait();
        frameImage = hero.getPortraitFrame();
        g.drawImage(portraitImage, 3,
                GameCanvas.getScreenHeight() - 3,
                Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(frameImage, 125,
                252,
                Graphics.TOP | Graphics.LEFT);
        hero.drawStatusBar(g);
    }

    /**
     * Phase 8 popup. A flee skill shows the fixed failure box; a steal shows the current page of
     * resultLines in a box centred from maxLineWidth, so width 240 and maxLineWidth 120 put it at
     * x 40.
     */
    public void paintResultPopup(Canvas g) {
        g.setColor(0xffffff3a);
        Skill skill = activeUnit.getSkill();
        int x;
        int y;
        int stepY;
        int idx;
        int endIdx;
        if ((skill.getType() == 7)) {
            Engine.panelBorder.drawInState(g, 50, 60,
                    140, 40, 1);
            g.drawString("\u9003\u8dd1\u5931\u8d25", 120,
                    70, Graphics.HCENTER | Graphics.TOP);
        } else if ((skill.getEffect() == 8)) {
            x = (GameCanvas.getScreenWidth() - maxLineWidth - 40) / 2;
            y = (GameCanvas.getScreenHeight() - 72) / 2;
            Engine.panelBorder.drawInState(g, x, y, maxLineWidth + 10, 72, 1);
            x += 6;
            y += 6;
            stepY = 20;
            // Shows at most three lines from lineOffset, fewer on the last page.
            endIdx = lineOffset + 3;
            if (endIdx > resultLines.length) {
                endIdx = resultLines.length;
            }
            for (idx = lineOffset; idx < endIdx; idx++) {
                g.drawString(resultLines[idx], x,
                        y + stepY * (idx - lineOffset),
                        0);
            }
        }
    }

    /**
     * Comparator for Utils.quickSort: only key 100 compares getDisplayStatC, with the sign flipped
     * by ascending; any other key and equal values return 0.
     */
    public int evaluate(Object a, Object b, int cmp, boolean ascending) {
        if ((cmp == 100)) {
            Fighter uA = (Fighter) a;
            Fighter uB = (Fighter) b;
            if (uA.getDisplayStatC() < uB.getDisplayStatC()) {
                if (ascending) {
                    return 1;
                }
                return -1;
            }
            if (uA.getDisplayStatC() > uB.getDisplayStatC()) {
                if (ascending) {
                    return -1;
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * Monsters take the low indices and heroes follow; paint re-sorts the array anyway.
     */
    public void rebuildAllUnits() {
        allUnits = new Fighter[monsters.length + heroes.length];
        for (int i = 0; i < monsters.length; i++) {
            allUnits[i] = monsters[i];
        }
        for (int i = monsters.length; i < allUnits.length; i++) {
            allUnits[i] = heroes[i - monsters.length];
        }
    }

    public void paintNothing(Canvas g) {
    }

    /**
     * Phase 7: while the item's skill animation is in state 2, it is drawn 20 px above each target
     * for a range 9 item, or above the single target otherwise.
     */
    public void paintSkillEffect(Canvas g) {
        Skill skill = ((BattleController) activeUnit)
                .getCurrentSkill();
        int slot = ((BattleController) activeUnit).peekItem().getRange();
        if (!(skill == null) && skill.getState() == 2) {
            if (slot == 9) {
                for (int i = 0; i < targetUnits.length; i++) {
                    if (!(targetUnits[i] == null)) {
                        skill.draw(g,
                                targetUnits[i].getStatA(),
                                targetUnits[i].getStatC() - 20);
                    }
                }
            } else {
                skill.draw(g, targetUnit.getStatA(),
                        targetUnit.getStatC() - 20);
            }
        }
    }

    /**
     * Phases 6 and 11: while the acting unit is in state 2 and its skill is in state 2, the skill
     * is drawn at its target or targets; an enemy caster also gets its name line.
     */
    public void paintActionText(Canvas g) {
        Fighter attObj;
        if (turnQueue.size() > 0) {
            attObj = activeUnit;
            System.out.println("attObj  " + attObj);
            if (activeUnit.getFacing() == 2) {
                Skill skill = activeUnit.getSkill();
                if (!(skill == null) && skill.getState() == 2) {
                    int slot = skill.getTargetCount();
                    if (!(slot == 0)) {
                        if ((slot == 1)) {
                            skill.draw(g, targetUnit.getStatA(),
                                    targetUnit.getStatC());
                        } else if ((slot == 2)
                                || (slot == 3)) {
                            for (int i = 0; i < targetUnits.length; i++) {
                                if (!(targetUnits[i] == null)) {
                                    skill.draw(g,
                                            targetUnits[i].getStatA(),
                                            targetUnits[i].getStatC());
                                }
                            }
                            if ((skill.getType() == 2)
                                    && !(skill.getSkillId() == 1)
                                    && !(skill.getSkillId() == 2) && !(skill.getSkillId() == 3)
                                    && !(skill.getSkillId() == 4) && !(skill.getSkillId() == 5)
                                    && !(skill.getSkillId() == 22) && !(skill.getSkillId() == 23)) {
                                effectLayer.setForceAnimate(true);
                            }
                            effectLayer.setForceAnimate(true);
                            skill.drawEffect(g);
                        }
                    }
                }
                // The enemy's name and skill name are drawn in one line clipped to a 240 px strip
                // below the top text row; the full-screen clip is restored afterwards.
                if (activeUnit.getKind() == 2) {
                    g.setClip(0, ((fontHeight + 2)),
                            240, ((fontHeight + 1)));
                    g.setColor(0xffffffff);
                    g.drawOutlinedString(activeUnit.getTitle() + "\u4f7f\u7528"
                            + activeUnit.getSkill().getName(),
                            2, ((fontHeight + 2)),
                            0, DrawHelper.textColor,
                            DrawHelper.shadowColor);
                    g.setClip(0, 0, GameCanvas.getScreenWidth(),
                            GameCanvas.getScreenHeight());
                }
            }
        }
    }

    public void paintEmpty(Canvas g) {
    }

    /**
     * Phase 12 popup: the current page of rewards after a win, the fixed failure box when
     * battleOutcome is 1 or retreating is set, otherwise the note screen.
     */
    public void paintEndPopup(Canvas g) {
        int x = 20;
        int y = 50;
        g.setColor(0xffffff3a);
        if (won) {
            Engine.panelBorder.drawInState(g, x, y, maxLineWidth
                    + 20, 72, 1);
            x += 6;
            y += 6;
            int subY = 20;
            int idx = lineOffset;
            int endIdx = idx + 3;
            if (endIdx > resultLines.length) {
                endIdx = resultLines.length;
            }
            for (; idx < endIdx; idx++) {
                g.drawString(resultLines[idx], x, y
                        + subY * (idx - lineOffset),
                        0);
            }
        } else if (battleOutcome == 1) {
            Engine.panelBorder.drawInState(g, x, y, 100,
                    40, 1);
            g.drawString("\u6218\u6597\u5931\u8d25", x
                    + 50, y + 10,
                    Graphics.HCENTER | Graphics.TOP);
        } else if (retreating) {
            Engine.panelBorder.drawInState(g, x, y, 100,
                    40, 1);
            g.drawString("\u6218\u6597\u5931\u8d25", x
                    + 50, y + 10,
                    Graphics.HCENTER | Graphics.TOP);
        } else {
            Engine.noteScreen.paint(g);
        }
    }

    public void paintHud(Canvas g) {
        if (actionPanel != null) {
        }
    }

    public void paintPhaseEmpty() {
    }

    /**
     * Ignored whenever GameMenuCanvas.checkKey1Match returns true.
     */
    public void setActionMenuOpen(boolean flag) {
        if (GameMenuCanvas.checkKey1Match()) {
            return;
        }
        actionMenuOpen = flag;
    }

    public void setAutoPlay(boolean flag) {
        autoPlayEnabled = flag;
    }

    public void setRedraw(boolean update) {
        needRedraw = update;
    }

    public void setTurnLocked(boolean locked) {
        turnLocked = locked;
    }

    /**
     * Appends at the tail; schedulers switch to phase 2 when this makes the queue length 1.
     */
    public void addTurnUnit(Fighter unit) {
        turnQueue.addElement(unit);
    }

    public Fighter getCurrentUnit() {
        if (turnQueue.size() > 0) {
            return (Fighter) turnQueue.elementAt(0);
        }
        return null;
    }

    /**
     * Requires a non-empty turnQueue; the head's onTick runs before it is removed.
     */
    public void removeCurrentUnit() {
        ((Fighter) turnQueue.elementAt(0)).onTick();
        turnQueue.removeElementAt(0);
    }

    /**
     * Adds a new group holding one unit at the tail of unitQueues; only the group at index 0 is
     * read.
     */
    public void pushUnitQueue(Object unit) {
        Vector[] groups = unitQueues;
        unitQueues = new Vector[groups.length + 1];
        for (int i = 0; i < groups.length; i++) {
            unitQueues[i] = groups[i];
        }
        unitQueues[groups.length] = new Vector();
        unitQueues[groups.length].addElement(unit);
    }

    /**
     * Adds a new group at the tail holding every given unit in order.
     */
    public void pushUnitGroup(Object[] units) {
        Vector[] groups = unitQueues;
        unitQueues = null;
        unitQueues = new Vector[groups.length + 1];
        for (int i = 0; i < groups.length; i++) {
            unitQueues[i] = groups[i];
        }
        unitQueues[groups.length] = new Vector();
        for (int i = 0; i < units.length; i++) {
            unitQueues[groups.length].addElement(units[i]);
        }
    }

    /**
     * Returns a fresh array copy of the head group; callers cast entries to Enemy or
     * BattleController, so the group must hold the expected side.
     */
    public Object[] getUnitGroup() {
        Object[] arr = new Object[unitQueues[0].size()];
        unitQueues[0].copyInto(arr);
        return arr;
    }

    /**
     * Requires a head group holding at least one unit.
     */
    public Object getUnitGroupHead() {
        return unitQueues[0].elementAt(0);
    }

    /**
     * Drops the head group so the next action reads the following one; it does nothing when
     * checkKey1Match is true or the list is already empty.
     */
    public void popUnitQueue() {
        if (GameMenuCanvas.checkKey1Match()) {
            return;
        }
        Vector[] groups = unitQueues;
        if (groups.length > 0) {
            unitQueues = null;
            unitQueues = new Vector[groups.length - 1];
            for (int i = 1; i < groups.length; i++) {
                unitQueues[i - 1] = groups[i];
            }
        }
    }

    public void setPhase(int state) {
        phase = state;
    }

    public int getPhase() {
        return phase;
    }

    /**
     * Releases every battle object and the static assets and nulls the shared structures, so tick
     * and paint must not run on this scene afterwards.
     */
    public void resetBattle() {
        portraitImage = null;
        Sprite2.flushCache();
        actionMenuOpen = false;
        effectLayer.release();
        effectLayer = null;
        for (int i = 0; i < monsters.length; i++) {
            monsters[i].release();
        }
        monsters = null;
        originalMonsters = null;
        actionPanel.releaseUnit();
        actionPanel = null;
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].release();
        }
        resetStatics();
        unitQueues = null;
        resolver = null;
        turnQueue = null;
        allUnits = null;
    }

    /**
     * Nulls the static sprites, so the next loadFightAssets call loads them again.
     */
    public static void resetStatics() {
        fightSprite = null;
        dashuImage = null;
        frenzyImage = null;
        BattleController.releaseSprites();
        Enemy.releaseEffectSprite();
        BattleMenu.unloadResources();
    }

    public void setOverlay(GameWorld b) {
        overlay = b;
    }

    /**
     * Returns null whenever GameMenuCanvas.checkKey0Match is true; the closing paths call
     * setFinished on the result.
     */
    public GameWorld getOverlay() {
        if (GameMenuCanvas.checkKey0Match()) {
            return null;
        }
        return overlay;
    }

    public void handle(GameWorld menuHandler, String actionId) {
    }

    /**
     * Queues every current monster as one target group, then lets the menu confirm the chosen
     * slot.
     */
    public void beginRound(int slot) {
        pushUnitGroup(monsters);
        actionPanel.confirmSelection(slot);
    }

    public void setBattleOutcome(int result) {
        battleOutcome = result;
    }

}
