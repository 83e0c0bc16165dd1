/*
 * Runs one battle enemy: loadEnemyData fills its stats, skill lists, rage values and drop values
 * from packed role records, and placeByType puts its sprite at one of the formation spots and
 * captures the anchors used for floating numbers. After that, each frame calls performAction for
 * the state update and render for the drawing, and both switch on the integer state, which only
 * setFacing changes: 0 runs updateIdle, 1 updateMove, 2 updateAttack, 3 updateWait, 7 updateHidden
 * and 8 updateDeath. When tickReady fires, startTurn collects targets and takeTurn chooses an
 * action code, appending it to actionQueue (read by getSlot, removed by onTick) and usually
 * queueing a Skill in magics (head read by getSkill, removed by update). Damage, combo and bruise
 * numbers are moved one frame at a time inside the render methods, and updateDeath holds off the
 * shared death effect until every damage number has been removed.
 */
package unnamed;

import java.util.Vector;

public class Enemy extends Fighter {

    /**
     * Becomes true in updateDeath only once every damage slot is empty; while true, render skips
     * the body sprite and the numbers.
     */
    public boolean	 defeated;
    /**
     * Action codes waiting to be read, oldest first: takeTurn, attackOrMagic and the rage path
     * append 1 or 2, getSlot reads index 0 and onTick removes it.
     */
    int[ ]		 actionQueue;
    String               spriteName;
    String               imageName;
    /**
     * Current battle state read by performAction, render and getFacing; set through setFacing,
     * which also restarts frameCounter.
     */
    private int	         state;
    private int	         defense2;

    private int[ ]       skillsBasic;
    private int[ ]       skillsAdvanced;
    private int[ ]       skillsSpecial;

    /**
     * Both come from one packed record in loadEnemyData: rageRatio is the percent-of-max-HP
     * threshold and rageChance the percent roll used by tryRage.
     */
    private int	         rageRatio;
    private int	         rageChance;
    /**
     * Decremented on every tryRage call and set to 2 after a rage skill fires, so at least one
     * later call is blocked before the next rage.
     */
    private int	         rageCooldown;
    private int          magicRate;

    private int	         dropItemId;
    private int	         dropItemChance;
    private int	         dropEquipId;
    private int	         dropEquipChance;
    private int	         dropMaterialId;
    private int	         dropMaterialChance;
    private int          gold;

    /**
     * Advanced by tickReady; placeByType starts it at a random value from randomBetween(0, 20), so
     * enemies reach the trigger value at different times.
     */
    private int	         tickCount;
    private int          tickAccum;
    BattleController[ ]  allies;
    Enemy[ ]             opponents;
    BattleScene          game;
    private int	         position;
    /**
     * Frame count for the current state; setFacing zeroes it, and playAnimStep, updateAttack,
     * updateMove and the wait slide increment it.
     */
    private int	         frameCounter;
    /**
     * Wait countdown set from outside through setDelay; updateWait decrements it in sub-states 0
     * and 2, and a damage number stays hidden while it is above zero.
     */
    private int	         delay;
    private int	         subState;

    /**
     * Static, so every enemy shares the same bruise and death-effect sprites; updateWait nulls
     * bruiseSprite so that renderBruise rebuilds it.
     */
    private static Sprite2 bruiseSprite;
    private static Sprite2 effectSprite;

    /**
     * Captured in placeByType from getStatA() and getStatC(); damageX is centerX pulled left by a
     * share of getStatE() and anchors both the combo text and the damage numbers.
     */
    int 	     centerX;
    int 	     baseY;
    int 	     damageX;

    /**
     * Six floating damage-number slots; a slot with a zero amount is free. Each slot keeps its own
     * x, amount, floor y, number of revealed characters, and per-character y and tick arrays of
     * six entries.
     */
    int[ ]               damageXs = new int[6];
    int[ ]               damageAmounts = new int[6];
    int[ ][ ]            damageOffsetY = new int[6][ ];
    int[ ]               damageFloorY = new int[6];
    int[ ][ ]            damageTicks = new int[6][ ];
    int[ ]               damageDigits = new int[6];
    /**
     * Index of the slot filled by onStatusNegative, which renderDamageNumbers leaves undrawn; -1
     * means no slot is held back.
     */
    int 	         activeDamageSlot;

    /**
     * Per-character y and tick arrays for the combo "+N" text, rebuilt by onCooldownSet;
     * comboDigits counts how many characters are revealed so far.
     */
    int[ ]	         comboY;
    int[ ]	         comboTicks;
    int 	         comboDigits;

    /**
     * Two bouncing bruise entries, rebuilt by onStatusZero and advanced by renderBruise;
     * bruiseCount is how many are active.
     */
    int[ ]	         bruiseY;
    int[ ]	         bruiseTicks;
    int 	         bruiseCount;
    /**
     * Marks that the last frame of a loop was reached; isAnimFinished and updateDeath both use it
     * to detect the wrap back to frame 0, so the two share this flag.
     */
    private boolean      animDone;

    /**
     * lastX keeps the sprite x from the start of a move so the cast effect stays put while the
     * body lunges; repeatCount counts loops of that effect.
     */
    public int 	lastX;
    public int 	repeatCount;
    /**
     * Skills queued by castMagic, oldest first; getSkill and update use the head, while
     * applyMagicTargets and isWeakTo use the tail through peekLastMagic.
     */
    private Vector magics;

    public Enemy(BattleScene game) {
        this.game = game;
        this.actionQueue = new int[0];
        this.magics = new Vector();
        setKind(2);
    }

    /**
     * Builds the shared death-effect sprite only while none exists, so later calls keep the first
     * one until releaseEffectSprite clears it. It must run before any enemy reaches state 8 with
     * no damage left, because updateDeath calls effectSprite without a null check.
     */
    public static void loadEffectSprite() {
        String[ ] key = {
                "/LM2/fightUI/xiaoshi.sprite",
                "/LM2/fightUI/xiaoshi.png"
        };

        byte[ ][ ] data = new byte[2][ ];
        byte[ ][ ] res = ResourceArchive.loadAll(key);

        // When the archive returns null, the two empty entries of data are passed on instead, so
        // Sprite2 receives null bytes for both files.
        if (res != null) {
            data = res;
        }

        if (effectSprite == null) {
            effectSprite = new Sprite2(key[0], key[1], data[0], data[1]);
        }
    }

    /**
     * Reads each column of the role record for this id; the sprite is built first because the stat
     * reads do not need it. Integer.parseInt throws NumberFormatException when a numeric column
     * holds anything else, which leaves the enemy partly filled.
     */
    public void loadEnemyData(int id) {
        this.roleId = id;
        System.out.println("eneid       " + id);

        String value = String.valueOf(id);
        this.spriteName = loadRoleRecord(value, 13);
        this.imageName = loadRoleRecord(value, 14);
        System.out.println("enesprite       " + this.spriteName);
        System.out.println("enesprite       " + this.imageName);
        initSprite(this.spriteName, this.imageName);
        this.title = loadRoleRecord(value, 1);
        this.maxHp = Integer.parseInt(loadRoleRecord(value, 5));
        this.maxMp = Integer.parseInt(loadRoleRecord(value, 6));
        // HP and MP start full, and evasion is always 0 for enemies whatever the record holds.
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.level = Integer.parseInt(loadRoleRecord(value, 2));
        this.attack = Integer.parseInt(loadRoleRecord(value, 7));
        this.defense = Integer.parseInt(loadRoleRecord(value, 8));
        this.agility = Integer.parseInt(loadRoleRecord(value, 9));
        this.magicDefense = Integer.parseInt(loadRoleRecord(value, 10));
        this.evasion = 0;
        this.speed = Integer.parseInt(loadRoleRecord(value, 11));
        this.critRate = Integer.parseInt(loadRoleRecord(value, 12));
        this.defense2 = Integer.parseInt(loadRoleRecord(value, 20));

        // Packed as ratio*100 + chance, so a record of 3025 gives rageRatio 30 and rageChance 25.
        int rageRecord = Integer.parseInt(loadRoleRecord(value, 19));
        this.rageRatio = rageRecord / 100;
        this.rageChance = rageRecord % 100;
        this.magicRate = Integer.parseInt(loadRoleRecord(value, 15));
        this.gold = Integer.parseInt(loadRoleRecord(value, 4));
        this.exp = Integer.parseInt(loadRoleRecord(value, 3));

        // Each drop column is packed as id*100 + chance; for example 1240 gives item id 12 with
        // chance 40. The three drop records are split the same way.
        int itemDropRecord = Integer.parseInt(loadRoleRecord(value, 21));
        this.dropItemId = itemDropRecord / 100;
        this.dropItemChance = itemDropRecord % 100;

        int equipDropRecord = Integer.parseInt(loadRoleRecord(value, 22));
        this.dropEquipId = equipDropRecord / 100;
        this.dropEquipChance = equipDropRecord % 100;

        int materialDropRecord = Integer.parseInt(loadRoleRecord(value, 23));
        this.dropMaterialId = materialDropRecord / 100;
        this.dropMaterialChance = materialDropRecord % 100;

        loadStats(value);
    }

    /**
     * Each column packs three two-digit skill ids into one number; for example 102030 becomes {10,
     * 20, 30}. A zero part means the position is empty, and castRandomSkill skips such positions
     * when it can.
     */
    public void loadStats(String value) {
        int bstats = Integer.parseInt(loadRoleRecord(value, 16));
        int hstats = Integer.parseInt(loadRoleRecord(value, 17));
        int sstats = Integer.parseInt(loadRoleRecord(value, 18));

        this.skillsBasic = new int[] { bstats / 10000, bstats % 10000 / 100,
                bstats % 100 };
        this.skillsAdvanced = new int[] { hstats / 10000, hstats % 10000 / 100,
                hstats % 100 };
        this.skillsSpecial = new int[] { sstats / 10000, sstats % 10000 / 100,
                sstats % 100 };
    }

    /**
     * Builds this enemy's own sprite and stores it in the inherited stats field; it is made
     * visible and set to action 0, the pose updateIdle keeps.
     */
    public void initSprite(String spritePath, String imagePath) {
        String[ ] paths = {spritePath, imagePath};
        byte[ ][ ] data = new byte[2][ ];
        byte[ ][ ] res = ResourceArchive.loadAll(paths);

        if (res != null) {
            data = res;
        }

        this.stats = new Sprite2(spritePath, imagePath, data[0], data[1]);
        this.stats.setVisible(true);
        this.stats.setAction(0);
    }

    /**
     * Types 3 to 11 each choose a fixed screen spot from the base (35, 107); for example type 7
     * gives (85, 200). Any other type leaves the sprite where it was, but the anchors below are
     * still captured from it.
     */
    public void placeByType(int type) {
        this.position = type;
        int x = 35;
        int y = 107;

        if (type == 3) {
            this.stats.setPosition(x, y + 63);
        } else if (type == 4) {
            this.stats.setPosition(x, y + 126);
        } else if (type == 5) {
            this.stats.setPosition(x, y);
        } else if (type == 6) {
            this.stats.setPosition(x + 50, y + 30);
        } else if (type == 7) {
            this.stats.setPosition(x + 50, y + 30 + 63);
        } else if (type == 8) {
            this.stats.setPosition(x + 20, 190);
        } else if (type == 9) {
            this.stats.setPosition(x + 20, y + 30);
        } else if (type == 10) {
            this.stats.setPosition(x + 20, y + 30 + 63);
        } else if (type == 11) {
            this.stats.setPosition(x + 50, 170);
        }

        // These anchors must be taken after the sprite is placed, because centerX, baseY and
        // damageX are reused by every number and effect drawn later.
        this.centerX = this.getStatA();
        System.out.println("enemy         " + this.centerX);
        this.baseY = this.getStatC();

        // Narrow sprites are offset by half of getStatE() and wider ones by a third: 60 gives
        // centerX - 30, and 90 also gives centerX - 30.
        if (this.getStatE() < 80) {
            this.damageX = this.centerX - this.getStatE() / 2;
        } else {
            this.damageX = this.centerX - this.getStatE() / 3;
        }

        // Resets the combo text, fills a damage slot if a negative status is already pending, and
        // resets the bruise entries, all from the anchors just set.
        this.onCooldownSet();
        this.onStatusNegative();
        this.onStatusZero();
        this.tickCount = Utils.randomBetween(0, 20);
    }

    public int getDropItemId() {
        return this.dropItemId;
    }

    /**
     * Does nothing while GameMenuCanvas.checkKey1Match() is true.
     */
    public void setDropItemChance(int value) {
        Object guard = null;
        if (GameMenuCanvas.checkKey1Match()) {
            return;
        } else {
            this.dropItemChance = value;
        }
    }

    public void setDropEquipChance(int value) {
        this.dropEquipChance = value;
    }

    public int getDropItemChance() {
        return this.dropItemChance;
    }

    public int getDropEquipId() {
        return this.dropEquipId;
    }

    public int getDropEquipChance() {
        return this.dropEquipChance;
    }

    public int getDropMaterialId() {
        return this.dropMaterialId;
    }

    public int getDropMaterialChance() {
        return this.dropMaterialChance;
    }

    public int getGold() {
        return this.gold;
    }

    /**
     * Advances the per-state logic, then always steps the body sprite's own animation. State 2
     * also updates the head skill of magics, so a skill must be queued before the attack state is
     * entered.
     */
    public void performAction() {
        switch(this.state) {
        case 0:
            this.updateIdle();
            break;

        case 1:
            this.updateMove();
            break;

        case 2:
            this.updateAttack();
            this.getSkill().update();
            break;

        case 3:
            this.updateWait();
            break;

        case 7:
            this.updateHidden();
            break;

        case 8:
            this.updateDeath();
        }

        this.stats.update();
    }

    /**
     * Death in state 8 starts only when every damage slot is empty, so numbers still on screen
     * finish first. The shared effect then plays one full loop, and once it wraps back to frame 0
     * the enemy moves to state 7, where updateHidden does nothing.
     */
    public void updateDeath() {
        boolean allCleared = true;

        for(int i = 0; i < this.damageAmounts.length; ++i) {
            if (this.damageAmounts[i] != 0) {
                allCleared = false;
                break;
            }
        }

        if (allCleared) {
            this.defeated = true;
        } else {
            this.defeated = false;
        }

        if (this.defeated) {
            effectSprite.update();

            if (effectSprite.getFrame() + 1 >= effectSprite.getFrameCount()) {
                this.animDone = true;
            }

            if (this.animDone && effectSprite.getFrame() == 0) {
                this.animDone = false;
                this.setFacing(7);
                this.defeated = true;
            }
        }
    }

    /**
     * Each frame this puts the sprite back to action 0 and to centerX, undoing any leftover offset
     * from a move or a wait.
     */
    public void updateIdle() {
        if (this.stats.getAction() != 0) {
            this.stats.setAction(0);
        }

        if (this.getStatA() != this.centerX) {
            this.stats.setX(this.centerX);
        }
    }

    public void updateHidden() {}

    /**
     * Hit reaction. Sub-state 0 counts delay down and then shakes 8 px; sub-state 1 shakes only
     * once delay is already zero or below; sub-state 2 knocks the sprite back and slides it
     * forward. Each one ends in state 8 when HP is zero or below, and otherwise in state 0.
     */
    public void updateWait() {
        switch(this.subState) {
        case 0:
            this.delay--;

            // Because of the short-circuit, playAnimStep is only called after delay runs out, so
            // the ten-frame shake starts after the countdown.
            if (this.delay <= 0 && !this.playAnimStep(-8)) {
                if (this.getHp() <= 0) {
                    this.setFacing(8);
                    this.delay = 0;
                } else {
                    this.setFacing(0);
                    this.delay = 0;
                }

                // Clearing the shared bruise sprite makes renderBruise build a new one, restarting
                // its animation for the next hit.
                bruiseSprite = null;
            }
            break;

        case 1:
            if (this.delay <= 0 && !this.playAnimStep(-8)) {
                if (this.getHp() <= 0) {
                    this.setFacing(8);
                    this.delay = 0;
                } else {
                    this.setFacing(0);
                    this.setSubState(0);
                }

                bruiseSprite = null;
            }
            break;

        // A knock-back of 8 px when delay hits 0 and 4 px more at -6, then a slide forward of 2 px
        // on odd frames until x reaches damageX again. Only after that does the state change.
        case 2:
            this.delay--;

            if (this.delay <= 0) {
                if (this.delay == 0) {
                    this.stats.nudge(-8, 0);
                }

                if (this.delay == -6) {
                    this.stats.nudge(-4, 0);
                }

                this.frameCounter++;

                // slide back towards the damage anchor before finishing
                if (this.stats.getX() < this.damageX) {
                    if (this.frameCounter % 2 == 1) {
                        this.stats.nudge(2, 0);
                    }
                    break;
                }

                if (this.getHp() <= 0) {
                    this.setFacing(8);
                } else {
                    this.setFacing(0);
                    this.setSubState(0);
                }

                bruiseSprite = null;
            }
            break;
        }

        // Once the wait has run out, the held-back damage slot is released so renderDamageNumbers
        // draws it.
        if (this.delay <= 0) {
            this.activeDamageSlot = -1;
        }
    }

    /**
     * Frame 1 shifts the sprite by step and frame 10 shifts it back, giving a ten-frame jolt; it
     * returns false only on that tenth frame, which callers use as the end signal.
     */
    public boolean playAnimStep(int step) {
        this.frameCounter++;

        if (this.frameCounter == 1) {
            this.stats.nudge(step, 0);
        } else if (this.frameCounter == 10) {
            this.stats.nudge(-step, 0);
            return false;
        }

        return true;
    }

    public void setFrameCounter(int value) {
        this.frameCounter = value;
    }

    public void setDelay(int value) {
        this.delay = value;
    }

    public void setSubState(int value) {
        this.subState = value;
    }

    /**
     * A sprite with exactly three actions plays its own attack pose (action 2). Any other sprite
     * does a 5 px lunge instead, and its end moves the head skill to state 2. Either way the enemy
     * goes idle once ten frames have passed and the skill is in state 1.
     */
    public void updateAttack() {
        if (this.stats.getActionCount() == 3) {
            this.frameCounter++;

            if (this.stats.getAction() != 2) {
                this.stats.setAction(2);
            }
        } else if (!this.playAnimStep(5)) {
            this.getSkill().setState(2);
        }

        if (this.frameCounter >= 10 && this.getSkill().getState() == 1) {
            this.setFacing(0);
        }
    }

    /**
     * Does nothing while GameMenuCanvas.checkKey0Match() is true. On the first frame it records
     * lastX for renderMagicCast, restarts the effect loop count and sets the shared fight sprite
     * to loop mode 0.
     */
    public void updateMove() {
        Object guard = null;
        if (GameMenuCanvas.checkKey0Match()) {
            return;
        } else {
            if (this.frameCounter == 0) {
                this.lastX = this.getStatA();
                this.repeatCount = 0;
                BattleScene.fightSprite.setLoopMode(0);
            }

            // A sprite with several slots plays action 1 until one full animation loop ends.
            // Otherwise it does a 12 px lunge and returns to idle after frame 15.
            if (this.hasMultipleSlots()) {
                this.frameCounter++;

                if (this.stats.getAction() != 1) {
                    this.stats.setAction(1);
                }

                if (this.isAnimFinished()) {
                    this.setFacing(0);
                }
            } else {
                if (!this.playAnimStep(12)) {
                    ;
                }

                if (this.frameCounter > 15) {
                    this.setFacing(0);
                }
            }
        }
    }

    /**
     * Returns true once per loop: the last frame sets animDone, and the next call that sees frame
     * 0 clears it and reports the wrap.
     */
    public boolean isAnimFinished() {
        if (this.stats.getFrame() + 1 >= this.stats.getFrameCount()) {
            this.animDone = true;
        }

        if (this.animDone && this.stats.getFrame() == 0) {
            this.animDone = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds getSpeedTotal() + 50 each call and moves tickCount up by at most one per call. With a
     * speed total of 30, the accumulator goes 80, 60, 40, 20, 100, 80, so tickCount rises four
     * times in five calls. It returns true only on the call that reaches 40; setting 41 stops
     * further triggers until onReset or resetState sets the count back to 0.
     */
    public boolean tickReady() {
        this.tickAccum += this.getSpeedTotal() + 50;

        if (this.tickAccum > 100) {
            this.tickAccum -= 100;
            ++this.tickCount;
        }

        if (this.tickCount == 40) {
            this.tickCount = 41;
            return true;
        } else {
            return false;
        }
    }

    public void onReset() {
        this.tickCount = 0;
    }

    /**
     * The body and its numbers are skipped once defeated is set, while the state-specific overlay
     * (bruise, cast effect or death effect) is still drawn.
     */
    public void render(Canvas canvas) {
        if (!this.defeated) {
            this.stats.draw(canvas);
            this.renderNumbers(canvas);
        }

        switch(this.state) {
        case 0:
            this.renderIdle(canvas);
            break;

        case 1:
            this.renderMagicCast(canvas);
            break;

        case 3:
            this.renderBruise(canvas);
            break;

        case 7:
            this.renderDefeated(canvas);
            break;

        case 8:
            this.renderEffect(canvas);
        }

    }

    public void renderEffect(Canvas canvas) {
        if (this.defeated) {
            effectSprite.draw(canvas, this.centerX, this.getStatC());
        }

    }

    /**
     * Runs only after the wait delay. With status 0, each active bruise entry rises 1 px a frame
     * for its first five ticks and then falls back toward baseY. The second entry starts after the
     * first passes five ticks, and once the second passes fifteen ticks onStatusZero restarts the
     * cycle.
     */
    public void renderBruise(Canvas canvas) {
        if (this.delay <= 0) {
            if (bruiseSprite == null) {
                bruiseSprite = new Sprite2(
                        "/LM2/fightUI/bruise.sprite",
                        "/LM2/fightUI/bruise.png", null,
                        null);
            }

            bruiseSprite.update();
            bruiseSprite.draw(canvas, this.stats.getX() + 15,
                    this.stats.getY() - 30);

            if (this.getStatus() == 0) {
                for(int i = 0; i < this.bruiseCount; ++i) {
                    ++this.bruiseTicks[i];

                    if (this.bruiseTicks[i] > 5) {
                        ++this.bruiseY[i];

                        if (this.bruiseY[i] >= this.baseY) {
                            this.bruiseY[i] = this.baseY;
                        }
                    }
                }

                if (this.bruiseTicks[this.bruiseCount - 1] > 5) {
                    if (this.bruiseCount != 2) {
                        ++this.bruiseCount;
                    } else if (this.bruiseTicks[this.bruiseCount - 1] > 15) {
                        this.onStatusZero();
                    }
                } else {
                    --this.bruiseY[this.bruiseCount - 1];
                }
            }
        }

    }

    public void renderNumbers(Canvas canvas) {
        if (this.getCooldown() > 0) {
            this.renderComboNumbers(canvas);
        }

        this.renderDamageNumbers(canvas);
    }

    /**
     * The inherited score field counts down frames before the combo text appears. After that, "+"
     * and the cooldown value are revealed one character at a time.
     */
    public void renderComboNumbers(Canvas canvas) {
        --this.score;

        if (this.score > 0) {
            return;
        } else {
            String amount = String.valueOf(this.getCooldown());
            String text = "+" + amount;
            char[ ] chars = text.toCharArray();
            int length = chars.length;

        // Subtracting 48 turns a digit character into its value, for example '7' becomes 7.
        // Characters sit 11 px apart from damageX.
        int i;
            for(i = 0; i < this.comboDigits; ++i) {
                DrawHelper.drawDigit(BattleScene.dashuImage, canvas,
                        chars[i] - 48, this.damageX + 11 * i,
                        this.comboY[i], BattleScene.dashuWidth,
                        BattleScene.dashuHeight);
            }

            // Starts at 1, so the leading character never ticks or moves; each later character
            // falls 1 px per frame after three ticks, stopping at the floor baseY - getStatD() -
            // dashuHeight.
            for(i = 1; i < this.comboDigits; ++i) {
                ++this.comboTicks[i];

                if (this.comboTicks[i] > 3) {
                    ++this.comboY[i];

                    if (this.comboY[i] >= this.baseY - this.getStatD()
                            - BattleScene.dashuHeight) {
                        this.comboY[i] = this.baseY - this.getStatD()
                                - BattleScene.dashuHeight;
                    }
                }
            }

            // The newest character rises until it has three ticks, then the next one is revealed.
            // For "+25" the count goes 2, then 3, and eighteen ticks after the last character the
            // text is reset and the cooldown is cleared, which stops this method from being
            // called.
            if (this.comboTicks[this.comboDigits - 1] > 3) {
                if (this.comboDigits != length) {
                    ++this.comboDigits;
                } else if (this.comboTicks[this.comboDigits - 1] > 18) {
                    this.onCooldownSet();
                    this.setCooldown(0);
                }
            } else {
                --this.comboY[this.comboDigits - 1];
            }

        }
    }

    /**
     * When the wait is over, the held-back slot is released and, while a negative status is still
     * enabled, the frenzy image is drawn above the sprite.
     */
    public void renderDamageNumbers(Canvas canvas) {
        if (this.delay <= 0) {
            this.activeDamageSlot = -1;

            if (this.getStatus() < 0 && this.isEnabled()) {
                canvas.drawImage(BattleScene.frenzyImage, this.centerX, this
                        .baseY - this.getStatD() / 3, 1 | 32);
            }
        }

        // Each occupied slot runs the same reveal, rise and fall as the combo text, with its own
        // floor. A slot is freed eighteen ticks after its last character appears, but never while
        // the enemy is in state 3.
        for(int slot = 0; slot < this.damageAmounts.length; ++slot)
            if (this.damageAmounts[slot] != 0 && slot != this.activeDamageSlot) {
                String text = String.valueOf(this.damageAmounts[slot]);
                char[ ] chars = text.toCharArray();
                int length = chars.length;

            int i;
                for(i = 0; i < this.damageDigits[slot]; ++i) {
                    DrawHelper.drawDigit(BattleScene.dashuImage, canvas,
                            chars[i] - 48, this.damageXs[slot] + 11 * i,
                            this.damageOffsetY[slot][i],
                            BattleScene.dashuWidth, BattleScene.dashuHeight);
                }

                for(i = 1; i < this.damageDigits[slot]; ++i) {
                    ++this.damageTicks[slot][i];

                    if (this.damageTicks[slot][i] > 3) {
                        ++this.damageOffsetY[slot][i];

                        if (this.damageOffsetY[slot][i] >= this.damageFloorY[slot]) {
                            this.damageOffsetY[slot][i] = this.damageFloorY[slot];
                        }
                    }
                }

                if (this.damageTicks[slot][this.damageDigits[slot] - 1] > 3) {
                    if (this.damageDigits[slot] >= length) {
                        if (this.damageTicks[slot][this.damageDigits[slot] - 1] > 18
                                && this.getFacing() != 3) {
                            this.removeDamageNumber(slot);
                            this.setStatus(0);
                        }
                    } else {
                        ++this.damageDigits[slot];
                    }
                } else {
                    --this.damageOffsetY[slot][this.damageDigits[slot] - 1];
                }
            }

    }

    /**
     * The y arrays have five entries, enough for "+" and up to four digits. Two characters start
     * revealed, so the sign and the first digit appear together.
     */
    public void onCooldownSet() {
        this.comboY = new int[5];
        this.comboTicks = new int[5];

        for(int i = 0; i < this.comboY.length; ++i) {
            this.comboY[i] = this.baseY - this.getStatD()
                    - BattleScene.dashuHeight;
            this.comboTicks[i] = 0;
        }

        this.comboDigits = 2;
    }

    /**
     * Stores a negative status in the first free slot. If all six are in use, the index stays 0
     * and slot 0 is overwritten. For slot 2, x is damageX + 8 and the floor is baseY - getStatD()
     * - 20 - dashuHeight, so later slots are drawn further right and higher.
     */
    public void onStatusNegative() {
        if (this.getStatus() < 0) {
            this.activeDamageSlot = 0;

            for(int i = 0; i < this.damageAmounts.length; ++i) {
                if (this.damageAmounts[i] == 0) {
                    this.activeDamageSlot = i;
                    break;
                }
            }

            // The amount is stored as the negative status itself, so String.valueOf gives text
            // such as "-35", and the minus sign is the first revealed character.
            this.damageAmounts[this.activeDamageSlot] = this.getStatus();
            this.damageOffsetY[this.activeDamageSlot] = new int[6];
            this.damageTicks[this.activeDamageSlot] = new int[6];

            for(int i = 0; i < this.damageOffsetY[this.activeDamageSlot].length; ++i) {
                this.damageXs[this.activeDamageSlot] = this.damageX + 4
                        * this.activeDamageSlot;
                this.damageFloorY[this.activeDamageSlot] = this.baseY
                        - this.getStatD() - 10 * this.activeDamageSlot
                        - BattleScene.dashuHeight;
                this.damageOffsetY[this.activeDamageSlot][i] = this.damageFloorY[this.activeDamageSlot];
                this.damageTicks[this.activeDamageSlot][i] = 0;
            }

            this.damageDigits[this.activeDamageSlot] = 2;
        }
    }

    /**
     * Also disables the inherited enabled flag, which stops the frenzy image from being drawn.
     */
    public void removeDamageNumber(int slot) {
        this.damageAmounts[slot] = 0;
        this.setEnabled(false);
    }

    public void onStatusZero() {
        this.bruiseY = new int[2];
        this.bruiseTicks = new int[2];

        for(int i = 0; i < this.bruiseY.length; ++i) {
            this.bruiseY[i] = this.baseY;
            this.bruiseTicks[i] = 0;
        }

        this.bruiseCount = 1;
    }

    public void renderIdle(Canvas canvas) {}

    /**
     * Used in state 1 only for sprites without multiple slots, from the second frame on. It draws
     * the shared fight sprite, set to action 37, at lastX + 33 so the effect stays where the move
     * began.
     */
    public void renderMagicCast(Canvas canvas) {
        if (!this.hasMultipleSlots() && this.frameCounter > 1) {
            if (BattleScene.fightSprite.getAction() != 37) {
                BattleScene.fightSprite.setAction(37);
            }

            BattleScene.fightSprite.update();

            if (this.shouldRenderMagic()) {
                BattleScene.fightSprite.draw(canvas, this.lastX + 33,
                        this.getStatC() - 10);
            }
        }

    }

    /**
     * repeatCount rises on every call made while the effect is on its last frame. Drawing is
     * skipped on frame 0 while repeatCount is 1, and skipped completely once repeatCount is above
     * 1.
     */
    public boolean shouldRenderMagic() {
        if (BattleScene.fightSprite.getFrame() + 1 >= BattleScene.fightSprite
                .getFrameCount()) {
            ++this.repeatCount;
        }

        if (this.repeatCount == 1 && BattleScene.fightSprite.getFrame() == 0) {
            return false;
        } else {
            return this.repeatCount > 1 ? false : true;
        }
    }

    public void renderDefeated(Canvas canvas) {}

    /**
     * Appends a newly loaded Skill to the tail of magics; the targeting code reads it from there
     * through peekLastMagic.
     */
    public void castMagic(int id) {
        Skill skill = new Skill(this);
        System.out.println("magic----------------------" + id);
        skill.load(id);
        this.magics.addElement(skill);
    }

    /**
     * Returns null while GameMenuCanvas.checkKey1Match() is true. Otherwise it returns the oldest
     * queued skill and throws if magics is empty.
     */
    public Skill getSkill() {
        Object guard = null;
        return GameMenuCanvas.checkKey1Match()
                ? null
                : (Skill)this.magics.elementAt(0);
    }

    public Skill peekLastMagic() {
        return (Skill)this.magics.elementAt(this.magics.size() - 1);
    }

    /**
     * Releases and removes only the head skill, the same one getSkill returns, so calls must be
     * paired with the skills that were queued.
     */
    public void update() {
        if (this.magics.size() > 0) {
            ((Skill)this.magics.elementAt(0)).release();
            this.magics.removeElementAt(0);
        }

    }

    public void startTurn() {
        Object guard = null;
        if (GameMenuCanvas.checkKey0Match()) {
            return;
        } else {
            this.setTargets(this.game.heroes, this.game.monsters);
            this.takeTurn();
        }
    }

    /**
     * The parameter naming is crossed: allies holds the heroes not in state 7, and is null when
     * there are none, while opponents holds every non-null monster, this enemy included. The same
     * Vector is cleared and reused for the second list.
     */
    public void setTargets(BattleController[ ] heroes, Enemy[ ] monsters) {
        Vector list = new Vector();

        for(int i = 0; i < heroes.length; ++i)
            if (heroes[i].getFacing() != 7) {
                list.addElement(heroes[i]);
            }

        if (list.size() > 0) {
            this.allies = new BattleController[list.size()];
            list.copyInto(this.allies);
            list.removeAllElements();
        } else {
            this.allies = null;
        }

        for(int i = 0; i < monsters.length; ++i)
            if (monsters[i] != null) {
                list.addElement(monsters[i]);
            }

        this.opponents = new Enemy[list.size()];
        list.copyInto(this.opponents);
        Object guard = null;
    }

    /**
     * Targets the newest skill. Side 1 draws from the monster list and side 2 from the heroes; any
     * other side value queues nothing.
     */
    public void applyMagicTargets() {
        int count = this.peekLastMagic().getTargetCount();
        switch(this.peekLastMagic().getTargetSide()) {
        case 1:
            if (count == 1) {
                int index = Utils.randomBelow(this.opponents.length);
                // If the chosen monster already lists this skill id, the skill is dropped and a
                // new random skill is cast. That call returns here again, so the retry can repeat
                // until a pick passes.
                if (this.isWeakTo(index)) {
                    this.magics.removeElementAt(this.magics.size() - 1);
                    this.castRandomSkill();
                } else {
                    this.game.pushUnitQueue(this.opponents[index]);
                }
            } else {
                this.game.pushUnitGroup(this.opponents);
            }
            break;

        case 2:
            if (count == 1) {
                this.game.pushUnitQueue(this.allies[Utils
                        .randomBelow(this.allies.length)]);
            } else if (count == 2) {
                // With two heroes or fewer, all are taken. Otherwise the do-while rerolls an index
                // equal to the previous pick, so the two picks are different heroes.
                if (count >= this.allies.length) {
                    this.game.pushUnitGroup(this.allies);
                } else {
                    BattleController[ ] picked = new BattleController[2];
                    int last = -1;

                    for(int i = 0; i < picked.length; ++i) {
                        int index;
                        do {
                            index = Utils.randomBelow(this.allies.length);
                        } while(last == index);

                        last = index;
                        picked[i] = this.allies[last];
                    }

                    this.game.pushUnitGroup(picked);
                }
            } else {
                this.game.pushUnitGroup(this.allies);
            }
        }

    }

    /**
     * True when any slot of the monster at that index holds the id of the newest queued skill.
     */
    public boolean isWeakTo(int index) {
        int skillId = this.peekLastMagic().getSkillId();

        for(int i = 0; i < this.opponents[index].getSlotCount(); ++i) {
            if (this.opponents[index].getSlotId(i) == skillId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Requires allies to be non-null, that is, at least one hero outside state 7, because every
     * branch may index it. When isVisible() is false, the enemy always queues action 1 at a random
     * hero.
     */
    public void takeTurn() {
        if (!this.isVisible()) {
            this.game.pushUnitQueue(this.allies[Utils
                .randomBelow(this.allies.length)]);
            this.appendAction(1);
        } else if (this.tryRage()) {
            this.appendAction(2);
        } else {
            this.attackOrMagic();
        }

    }

    /**
     * magicRate is the percent chance of action 1 against a random hero; the rest of the time a
     * skill is cast with action 2. For example, 30 gives action 1 on rolls 0 to 29.
     */
    public void attackOrMagic() {
        if (Utils.randomBelow(100) < this.magicRate) {
            this.game.pushUnitQueue(this.allies[Utils.randomBelow(this.allies.length)]);
            this.appendAction(1);
        } else {
            this.castRandomSkill();
            this.appendAction(2);
        }

    }

    /**
     * Rolls below 50 pick from the special list, rolls above 70 from the advanced list, and 50 to
     * 70 from the basic list. An empty pick is swapped for the first non-zero id in that list, and
     * a list of all zeros casts id 0.
     */
    public void castRandomSkill() {
        int roll = Utils.randomBelow(100);
        int index;

        if (roll < 50) {
            index = Utils.randomBelow(this.skillsSpecial.length);
            if (this.skillsSpecial[index] == 0) {
                for(int i = 0; i < this.skillsSpecial.length; ++i)
                    if (this.skillsSpecial[i] != 0) {
                        index = i;
                        break;
                    }
            }

            this.castMagic(this.skillsSpecial[index]);
        } else if (roll > 70) {
            index = Utils.randomBelow(this.skillsAdvanced.length);
            if (this.skillsAdvanced[index] == 0) {
                for(int i = 0; i < this.skillsAdvanced.length; ++i)
                    if (this.skillsAdvanced[i] != 0) {
                        index = i;
                        break;
                    }
            }

            this.castMagic(this.skillsAdvanced[index]);
        } else {
            index = Utils.randomBelow(this.skillsBasic.length);
            if (this.skillsBasic[index] == 0) {
                for(int i = 0; i < this.skillsBasic.length; ++i)
                    if (this.skillsBasic[i] != 0) {
                        index = i;
                        break;
                    }
            }

            this.castMagic(this.skillsBasic[index]);
        }

        this.applyMagicTargets();
    }

    /**
     * Clears the turn counters, the states, the action queue and the skill queue, so the enemy
     * starts idle with no pending work.
     */
    public void resetState() {
        this.tickCount = 0;
        this.tickAccum = 0;
        this.frameCounter = 0;
        this.delay = 0;
        this.subState = 0;
        this.state = 0;
        this.actionQueue = new int[0];
        this.magics = new Vector();
    }

    /**
     * Returns false while GameMenuCanvas.checkKey1Match() is true. The cooldown drops on every
     * call, even when the roll fails. On success the first monster below rageRatio percent of its
     * max HP becomes the target; with a ratio of 30 and 500 max HP the limit is 150, and
     * multiplying before dividing keeps the percent exact.
     */
    public boolean tryRage() {
        Object guard = null;
        if (GameMenuCanvas.checkKey1Match()) {
            return false;
        } else {
            --this.rageCooldown;
            if (Utils.randomBelow(100) < this.rageChance
                    && this.rageCooldown <= 0) {

                for(int i = 0; i < this.opponents.length; ++i) {
                    if (this.opponents[i].getHp() < this.opponents[i].getMaxHp()
                            * this.rageRatio / 100) {
                        this.rageCooldown = 2;
                        this.castMagic(51);
                        this.game.pushUnitQueue(this.opponents[i]);
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Does nothing while GameMenuCanvas.checkKey0Match() is true. Every state except 1 resets the
     * sprite to action 0; state 1 keeps the action because updateMove sets its own.
     */
    public void setFacing(int value) {
        Object guard = null;
        if (GameMenuCanvas.checkKey0Match()) {
            return;
        } else {
            this.frameCounter = 0;
            this.state = value;
            if (this.state != 1) {
                this.stats.setAction(0);
            }

        }
    }

    public int getFacing() {
        return this.state;
    }

    /**
     * Grows the array by one and copies the old entries, keeping the order oldest first.
     */
    public void appendAction(int action) {
        int[ ] old = this.actionQueue;
        this.actionQueue = new int[old.length + 1];
        System.arraycopy(old, 0, this.actionQueue, 0, old.length);
        this.actionQueue[old.length] = action;
    }

    /**
     * Returns 0 while GameMenuCanvas.checkKey0Match() is true. Otherwise it returns the oldest
     * action code and throws on an empty queue.
     */
    public int getSlot() {
        Object guard = null;
        return GameMenuCanvas.checkKey0Match()
                ? 0
                : this.actionQueue[0];
    }

    /**
     * Drops the oldest action and does nothing on an empty queue. A queue of one becomes an empty
     * array without any copying.
     */
    public void onTick() {
        int[ ] old = this.actionQueue;
        if (old.length > 0) {
            this.actionQueue = new int[old.length - 1];
            if (old.length > 1) {
                System.arraycopy(old, 1, this.actionQueue, 0,
                        this.actionQueue.length);
            }
        }

    }

    /**
     * Drops the references to heroes, monsters, skills and the scene, and flushes the Sprite2
     * cache before and after dropping the sprite. Queued skills are not released individually
     * here.
     */
    public void release() {
        this.allies = null;
        this.opponents = null;
        this.magics = null;
        this.game = null;
        Sprite2.flushCache();
        this.stats = null;
        Sprite2.flushCache();
    }

    /**
     * Clears the shared effect so that the next loadEffectSprite builds it again.
     */
    public static void releaseEffectSprite() {
        effectSprite = null;
    }
}
