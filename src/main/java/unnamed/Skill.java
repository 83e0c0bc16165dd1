package unnamed;

/**
 * A skill: an instance is a skill being cast (its row of the skill table plus its animation);
 * the statics look single columns up for the menus.
 * <p>
 * Skill table <b>/gamedb/magic.db</b>, read through {@link Config} (UTF-8, one row per line,
 * fields separated by ',', column 0 = id; no field may be empty, write 0 instead):
 * <pre>
 *  0 id
 *  1 name
 *  2 description
 *  3 type         1 heal maxHp*power%, 2 damage, 3 revive + heal HP/MP power%, 4 status only,
 *                 5 clear statuses + full HP, 7 flee (chance%), 8 hit + status, 9 damage (caster jumps to the target)
 *  4 effect       status id given by AttackResolver (0 none, 1 pierce, 2 bleed, 3 poison, 4/5 attack up/down,
 *                 6/7 defence up/down, 8 steal, 9 stun, 10/11 speed up/down, 12 silence, 13 all down,
 *                 14 invulnerable, 15 HP/MP to 1%, 16 HP to (100-power)%, 17 absorb, 20 kill)
 *  5 power        percent used by the type/effect (also the field heal %)
 *  6 chance       percent that the effect lands (steal, flee, pierce: defence lowered by chance%)
 *  7 turns        how long the status lasts
 *  8 mp cost
 *  9 target side  1 = the caster's own side, 2 = the other side
 * 10 target count 0 the caster, 1 one, 2 two, 3 all
 * 11 tag          compared with role.db column 16 of each hero: when equal, the hero casting it
 *                 grows one level (BattleScene.startAreaSelect); use -1 for none
 * 12 usable flag  1 = can be used from the field menu
 * 13 anim id      action of /LM2/fightUI/jineng.sprite played on the targets
 * </pre>
 * Rows the code needs: 1 (the item animation, BattleController.enqueueItem) and 51 (monster rage heal, Enemy.tryRage).
 * Example: {@code 1,药效,物品效果,1,0,0,0,0,0,1,1,-1,0,1}
 * </p>
 * Animation state ({@link #getState()}): 2 = playing, 1 = finished. A loaded skill starts playing;
 * {@link #setState(int)} with 2 restarts it, {@link #update()} advances it one frame while it plays.
 */
public class Skill {
    public static final String PATH = "/gamedb/magic.db";

    public static final int COL_NAME = 1;
    public static final int COL_DESCRIPTION = 2;
    public static final int COL_TYPE = 3;
    public static final int COL_EFFECT = 4;
    public static final int COL_POWER = 5;
    public static final int COL_CHANCE = 6;
    public static final int COL_TURNS = 7;
    public static final int COL_COST = 8;
    public static final int COL_SIDE = 9;
    public static final int COL_COUNT = 10;
    public static final int COL_TAG = 11;
    public static final int COL_USABLE = 12;
    public static final int COL_ANIM = 13;

    private Fighter owner;
    private int skillId;
    private String name = "";
    private String description = "";
    private int type;
    private int effect;
    private int power;
    private int chance;
    private int turns;
    private int cost;
    private int targetSide;
    private int targetCount;
    private int tag;
    private int usableFlag;
    private int animId;
    private int state;
    private Sprite2 sprite;

    public Skill(Fighter owner) {
        this.owner = owner;
    }

    /** Reads row {@code id} of the skill table and starts its animation. */
    public void load(int id) {
        // Rows are found by column 0 matching the id as text.
        String key = String.valueOf(id);
        skillId = id;
        name = text(key, COL_NAME);
        description = text(key, COL_DESCRIPTION);
        type = number(key, COL_TYPE);
        effect = number(key, COL_EFFECT);
        power = number(key, COL_POWER);
        chance = number(key, COL_CHANCE);
        turns = number(key, COL_TURNS);
        cost = number(key, COL_COST);
        targetSide = number(key, COL_SIDE);
        targetCount = number(key, COL_COUNT);
        tag = number(key, COL_TAG);
        usableFlag = number(key, COL_USABLE);
        animId = number(key, COL_ANIM);
        // Without the fight sprite there is no animation, and update() ends the skill at once.
        if (BattleScene.fightSprite != null) {
            setSprite(BattleScene.fightSprite);
        }
        // This comes after setSprite so the new sprite's action is set again as it starts.
        setState(2);
    }

    /** Plays the animation on a copy of {@code source} (its frames are shared). */
    public void setSprite(Sprite2 source) {
        // Each cast gets its own Sprite2, so several skills using the same source keep their own
        // frame position.
        sprite = new Sprite2(source);
        sprite.setLoopMode(1);
        sprite.setAction(animId);
    }

    /** 2 (re)starts the animation; 1 marks it finished. */
    public void setState(int state) {
        // States other than 2 are only stored and do not touch the sprite.
        this.state = state;
        if (state == 2 && sprite != null) {
            sprite.setAction(animId);
        }
    }

    public int getState() {
        return state;
    }

    /** Advances the animation one frame while it plays; it is finished after its last frame. */
    public void update() {
        if (state != 2) {
            return;
        }
        if (sprite == null) {
            // A skill without an animation reports finished on its first update instead of staying
            // in state 2.
            state = 1;
            return;
        }
        sprite.update();
        if (sprite.isFinished()) {
            state = 1;
        }
    }

    /** Draws the current frame at a target. */
    public void draw(Canvas g, int x, int y) {
        if (sprite != null) {
            sprite.draw(g, x, y);
        }
    }

    /**
     * Screen-wide part of an area skill, drawn after the frames on the targets. The skill table
     * has no separate screen animation, so the target frames are all there is to draw.
     */
    public void drawEffect(Canvas g) {
    }

    public void release() {
        sprite = null;
        owner = null;
    }

    public int getSkillId() {
        return skillId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public int getEffect() {
        return effect;
    }

    public int getPower() {
        return power;
    }

    public int getChance() {
        return chance;
    }

    /** Turns the status lasts. */
    public int getTurns() {
        return turns;
    }

    public int getCost() {
        return cost;
    }

    public int getTargetSide() {
        return targetSide;
    }

    public int getTargetCount() {
        return targetCount;
    }

    public int getTag() {
        return tag;
    }

    // ---------------------------------------------------------------- table look-ups

    public static String getName(int id) {
        return text(String.valueOf(id), COL_NAME);
    }

    public static String getDescription(int id) {
        return text(String.valueOf(id), COL_DESCRIPTION);
    }

    /** Description of a skill being cast ("" when there is none). */
    public static String getDescription(Skill skill) {
        // This reads the value cached by load(); the static lookup by id reads the table again.
        return skill == null ? "" : skill.description;
    }

    public static int getCost(int id) {
        return number(String.valueOf(id), COL_COST);
    }

    public static int getUsableFlag(int id) {
        return number(String.valueOf(id), COL_USABLE);
    }

    public static int getTargetSide(int id) {
        return number(String.valueOf(id), COL_SIDE);
    }

    public static int getTargetCount(int id) {
        return number(String.valueOf(id), COL_COUNT);
    }

    /** Heal percent of a healing skill (the power column). */
    public static int getHealPercent(int id) {
        return number(String.valueOf(id), COL_POWER);
    }

    private static String text(String key, int column) {
        // A missing row or column gives "".
        String s = Config.lookup(PATH, key, column);
        return s == null ? "" : s;
    }

    private static int number(String key, int column) {
        String s = Config.lookup(PATH, key, column);
        // Values are trimmed before parsing. A missing value gives 0; a non-numeric or empty field
        // throws NumberFormatException.
        return s == null ? 0 : Integer.parseInt(s.trim());
    }
}
