/*
 * Holds one combatant's state: hit and magic points capped by their maxima, base stats kept at
 * zero or above, buff fields that stay at zero or above, penalty fields that stay at zero or
 * below, and a resizable list of timed slot entries. The totals (speed, attack, defense, magic)
 * add a base stat to its matching buff and penalty. Position-style values are read and written
 * through the Sprite2 held in stats. Subclasses supply facing, action, rendering, skill and
 * per-frame update, and can react through the empty hooks that setStatus and setCooldown call.
 * Several getters and setters return 0/false or skip the write when
 * GameMenuCanvas.checkKey0Match() or checkKey1Match() reports a match.
 */
package unnamed;

public abstract class Fighter {
    int slot;
    int kind;
    int group;
    protected String title;
    protected int roleId;
    protected int hp;
    protected int mp;
    protected int maxHp;
    protected int maxMp;
    protected int level;
    protected int attack;
    protected int defense;
    protected int agility;
    protected int magicDefense;
    protected int evasion;
    protected int critRate;
    protected int speed;
    protected int exp;
    protected int bonusRate;
    /**
     * Every stat A–F accessor and hasMultipleSlots dereferences this, so it must be assigned
     * before any of them is called.
     */
    protected Sprite2 stats;
    protected int status;
    protected int turnCount;
    protected int cooldown;
    public int score;
    protected int weight;
    /**
     * slotIds, slotValues and slotTimes are parallel arrays whose length always equals slotCount,
     * and they are null whenever the count is zero.
     */
    protected int[] slotIds;
    protected int[] slotValues;
    protected int[] slotTimes;
    protected int slotCount;
    protected boolean dead;
    /**
     * Summed into getDefenseTotal and getMagicTotal; its setter keeps it at zero or above, while
     * defenseDown's setter keeps that one at zero or below.
     */
    protected int defenseUp;
    protected int defenseDown;
    protected int bonusA;
    protected int bonusB;
    protected int bonusC;
    protected int bonusD;
    protected int bonusE;
    protected int bonusF;
    /**
     * Starts true, and reset sets it back to true.
     */
    protected boolean visible = true;
    protected boolean active;
    protected boolean finished;
    protected boolean enabled;

    public void setKind(int value) {
        kind = value;
    }

    public int getKind() {
        return kind;
    }

    public int getRoleId() {
        return roleId;
    }

    public int getSlot() {
        return slot;
    }

    public void onTick() {
    }

    public Sprite2 getStats() {
        return stats;
    }

    /**
     * getStatA and getStatC read the sprite's x and y, and getStatB reads its right edge; setStatA
     * writes x, but setStatB writes y.
     */
    public int getStatA() {
        return stats.getX();
    }

    public int getStatB() {
        return stats.getRight();
    }

    public int getStatC() {
        return stats.getY();
    }

    public void setStatA(int v) {
        stats.setX(v);
    }

    public void setStatB(int v) {
        stats.setY(v);
    }

    /**
     * Forwards to setPosition exactly as setStatPair does, so the two are interchangeable.
     */
    public void setStatRange(int a, int b) {
        stats.setPosition(a, b);
    }

    public int getStatD() {
        return stats.getHeight();
    }

    public int getStatE() {
        return stats.getWidth();
    }

    public void setStatPair(int first, int second) {
        stats.setPosition(first, second);
    }

    public void setStatF(int v) {
        stats.setAction(v);
    }

    /**
     * Index must be below getSlotCount(); with no slots the arrays are null and any call throws.
     */
    public int getSlotId(int index) {
        return slotIds[index];
    }

    public int getSlotValue(int index) {
        Object unused = null;
        if (GameMenuCanvas.checkKey0Match()) {
            return 0;
        } else {
            return slotValues[index];
        }
    }

    /**
     * Adds in place with no clamping, so repeated calls can push the value negative or past any
     * limit.
     */
    public void addSlotValue(int index, int v) {
        slotValues[index] += v;
    }

    public int getSlotCount() {
        return slotCount;
    }

    /**
     * Appends a slot entry; because a matching id is removed first, it moves to the end. Example:
     * ids [4,7] plus id 4 gives [7] after removeSlot(0), then [7,4].
     */
    public void addSlot(int id, int val, int time) {
        // an existing entry with the same id is replaced
        for (int i = 0; i < getSlotCount(); ++i) {
            if (id == slotIds[i]) {
                removeSlot(i);
                break;
            }
        }

        // The old arrays are kept so their contents can be copied after reallocation; on the first
        // add they are null, but the copy loop then runs zero times.
        int[] oldIds = slotIds;
        int[] oldValues = slotValues;
        int[] oldTimes = slotTimes;
        ++slotCount;
        slotIds = null;
        slotValues = null;
        slotTimes = null;
        slotIds = new int[slotCount];
        slotValues = new int[slotCount];
        slotTimes = new int[slotCount];

        for (int i = 0; i < slotCount - 1; ++i) {
            slotIds[i] = oldIds[i];
            slotValues[i] = oldValues[i];
            slotTimes[i] = oldTimes[i];
        }

        // The new entry always takes the last position.
        slotIds[slotCount - 1] = id;
        slotValues[slotCount - 1] = val;
        slotTimes[slotCount - 1] = time;
        oldIds = null;
        oldValues = null;
        oldTimes = null;
    }

    /**
     * Returns the live array, not a copy, and it goes stale after the next add or remove because
     * those methods allocate new arrays.
     */
    public int[] getSlotIds() {
        return slotIds;
    }

    /**
     * Drops the entry at index and closes the gap. Example: ids [3,5,9], removeSlot(1) gives
     * [3,9]. Index must be below the count held before the call.
     */
    public void removeSlot(int index) {
        int[] oldIds = slotIds;
        int[] oldValues = slotValues;
        int[] oldTimes = slotTimes;
        --slotCount;
        slotIds = null;
        slotValues = null;
        slotTimes = null;
        // Removing the last entry leaves all three arrays null; the else branch also puts the
        // count back to 0 if this was called with no entries (0 becomes -1, then 0).
        if (slotCount > 0) {
            slotIds = new int[slotCount];
            slotValues = new int[slotCount];
            slotTimes = new int[slotCount];

            for (int i = 0; i < index; ++i) {
                slotIds[i] = oldIds[i];
                slotValues[i] = oldValues[i];
                slotTimes[i] = oldTimes[i];
            }

            // Entries after the removed one shift down by one place, reading from index + 1 in the
            // old arrays.
            for (int i = index; i < slotCount; ++i) {
                slotIds[i] = oldIds[i + 1];
                slotValues[i] = oldValues[i + 1];
                slotTimes[i] = oldTimes[i + 1];
            }
        } else {
            slotCount = 0;
        }
    }

    /**
     * Clears slots, revives, zeroes defense buff and penalty and bonuses A–D, and restores the
     * visibility, active and finished flags; bonusE, bonusF, enabled and the base stats keep their
     * values.
     */
    public void reset() {
        slotCount = 0;
        slotIds = null;
        slotValues = null;
        slotTimes = null;
        revive();
        setDefenseUp(0);
        setDefenseDown(0);
        setBonusA(0);
        setBonusB(0);
        setBonusC(0);
        setBonusD(0);
        visible = true;
        active = false;
        finished = false;
    }

    /**
     * Removes only the first entry with this id and does nothing if none matches.
     */
    public void removeSlotById(int targetId) {
        for (int i = 0; i < getSlotCount(); ++i) {
            if (targetId == slotIds[i]) {
                removeSlot(i);
                break;
            }
        }
    }

    public void kill() {
        dead = true;
    }

    public void revive() {
        dead = false;
    }

    public boolean isDead() {
        return dead;
    }

    public void setEnabled(boolean e) {
        enabled = e;
    }

    /**
     * Negative input is clamped to 0. setBonusA and setBonusC use the same rule.
     */
    public void setDefenseUp(int val) {
        defenseUp = val;
        if (defenseUp < 0) {
            defenseUp = 0;
        }
    }

    // stored negated: a penalty is never positive
    public void setDefenseDown(int val) {
        defenseDown = -val;
        if (defenseDown > 0) {
            defenseDown = 0;
        }
    }

    public void setBonusC(int val) {
        bonusC = val;
        if (bonusC < 0) {
            bonusC = 0;
        }
    }

    /**
     * Negated like defenseDown: 4 is stored as -4, and -2 becomes +2, which is then clamped to 0.
     */
    public void setBonusD(int val) {
        bonusD = -val;
        if (bonusD > 0) {
            bonusD = 0;
        }
    }

    public void setBonusA(int val) {
        bonusA = val;
        if (bonusA < 0) {
            bonusA = 0;
        }
    }

    /**
     * The same negation and clamp as setBonusD, except the write is skipped when checkKey1Match()
     * is true.
     */
    public void setBonusB(int val) {
        Object unused = null;
        if (GameMenuCanvas.checkKey1Match()) {
            return;
        } else {
            bonusB = -val;
            if (bonusB > 0) {
                bonusB = 0;
            }
        }
    }

    /**
     * Keeps hp within 0..maxHp. Example: hp 30, maxHp 50, delta +40 gives 50, and delta -80 gives
     * 0.
     */
    public void changeHp(int delta) {
        Object unused = null;
        if (GameMenuCanvas.checkKey0Match()) {
            return;
        } else {
            hp += delta;
            if (hp > maxHp) {
                hp = maxHp;
            }
            if (hp < 0) {
                hp = 0;
            }
        }
    }

    /**
     * The same 0..maxMp clamp as changeHp, but with no key-match guard.
     */
    public void changeMp(int delta) {
        mp += delta;
        if (mp > maxMp) {
            mp = maxMp;
        }
        if (mp < 0) {
            mp = 0;
        }
    }

    /**
     * This and the stat changers below floor at 0 and have no upper bound.
     */
    public void changeEvasion(int delta) {
        evasion += delta;
        if (evasion < 0) {
            evasion = 0;
        }
    }

    public void changeSpeed(int delta) {
        speed += delta;
        if (speed < 0) {
            speed = 0;
        }
    }

    public void changeAttack(int delta) {
        Object unused = null;
        if (GameMenuCanvas.checkKey0Match()) {
            return;
        } else {
            attack += delta;
            if (attack < 0) {
                attack = 0;
            }
        }
    }

    public void changeDefense(int delta) {
        defense += delta;
        if (defense < 0) {
            defense = 0;
        }
    }

    public void changeAgility(int delta) {
        agility += delta;
        if (agility < 0) {
            agility = 0;
        }
    }

    public void changeMagicDefense(int delta) {
        magicDefense += delta;
        if (magicDefense < 0) {
            magicDefense = 0;
        }
    }

    public void changeCritRate(int delta) {
        critRate += delta;
        if (critRate < 0) {
            critRate = 0;
        }
    }

    public String getTitle() {
        return title;
    }

    public int getHp() {
        return hp;
    }

    public int getMp() {
        return mp;
    }

    public int getMaxHp() {
        Object unused = null;
        if (GameMenuCanvas.checkKey0Match()) {
            return 0;
        } else {
            return maxHp;
        }
    }

    public int getMaxMp() {
        return maxMp;
    }

    public int getLevel() {
        return level;
    }

    public void setExp(int v) {
        exp = v;
    }

    public int getExp() {
        return exp;
    }

    /**
     * Clamps only from above, so a negative value is stored unchanged; setMaxHp does not re-clamp
     * a current hp that is already higher.
     */
    public void setHp(int v) {
        hp = v;
        if (hp > maxHp) {
            hp = maxHp;
        }
    }

    public void setMp(int v) {
        mp = v;
        if (mp > maxMp) {
            mp = maxMp;
        }
    }

    public void setMaxHp(int v) {
        maxHp = v;
    }

    public void setMaxMp(int v) {
        maxMp = v;
    }

    public int getAttack() {
        return attack;
    }

    public int getDefense() {
        return defense;
    }

    public int getAgility() {
        return agility;
    }

    public int getMagicDefense() {
        return magicDefense;
    }

    public int getCritRate() {
        return critRate;
    }

    public int getEvasion() {
        return evasion;
    }

    public int getSpeed() {
        return speed;
    }

    public void setAttack(int v) {
        attack = v;
    }

    public void setDefense(int v) {
        defense = v;
    }

    public void setAgility(int v) {
        agility = v;
    }

    public void setMagicDefense(int v) {
        magicDefense = v;
    }

    public void setCritRate(int v) {
        critRate = v;
    }

    public void setEvasion(int v) {
        evasion = v;
    }

    public void setSpeed(int v) {
        speed = v;
    }

    /**
     * bonusA is never negative and bonusB never positive. Example: speed 10, bonusA 3, bonusB -5
     * gives 8. The sum itself is not clamped, so speed 2 with bonusB -5 gives -3.
     */
    public int getSpeedTotal() {
        return speed + bonusA + bonusB;
    }

    public int getAttackTotal() {
        return attack + bonusC + bonusD;
    }

    public int getDefenseTotal() {
        return defense + defenseUp + defenseDown;
    }

    /**
     * Computes the same sum as getAttackTotal.
     */
    public int getAttackBonusTotal() {
        return attack + bonusC + bonusD;
    }

    /**
     * The full defense total (base plus buff plus penalty) with magicDefense added on top.
     */
    public int getMagicTotal() {
        Object unused = null;
        if (GameMenuCanvas.checkKey1Match()) {
            return 0;
        } else {
            return defense + defenseUp + defenseDown + magicDefense;
        }
    }

    public int getStatus() {
        Object unused = null;
        if (GameMenuCanvas.checkKey1Match()) {
            return 0;
        } else {
            return status;
        }
    }

    public void setTurnCount(int v) {
        turnCount = v;
    }

    /**
     * Stores the value first, then calls onStatusZero for 0 or onStatusNegative for a negative
     * value; a positive value triggers no hook.
     */
    public void setStatus(int s) {
        Object unused = null;
        if (GameMenuCanvas.checkKey0Match()) {
            return;
        } else {
            status = s;
            if (status == 0) {
                onStatusZero();
            } else if (status < 0) {
                onStatusNegative();
            }
        }
    }

    public void setBonusE(int val) {
        bonusE = val;
    }

    public int getBonusE() {
        return bonusE;
    }

    public void setBonusF(int val) {
        bonusF = val;
    }

    public int getBonusF() {
        Object unused = null;
        if (GameMenuCanvas.checkKey0Match()) {
            return 0;
        } else {
            return bonusF;
        }
    }

    /**
     * onCooldownSet runs after the field is updated, so an override sees the new value.
     */
    public void setCooldown(int v) {
        cooldown = v;
        onCooldownSet();
    }

    public int getCooldown() {
        Object unused = null;
        if (GameMenuCanvas.checkKey0Match()) {
            return 0;
        } else {
            return cooldown;
        }
    }

    public void setGroup(int v) {
        group = v;
    }

    /**
     * Subclasses implement facing, action, drawing, skill lookup and the per-frame update.
     */
    public abstract void setFacing(int facing);

    public abstract int getFacing();

    public abstract void performAction();

    public abstract void render(Canvas c);

    public abstract Skill getSkill();

    public abstract void update();

    /**
     * Empty hooks that do nothing unless a subclass overrides them.
     */
    public void onCooldownSet() {
    }

    public void onStatusNegative() {
    }

    public void onStatusZero() {
    }

    public void onReset() {
    }

    public int getDisplayStatC() {
        return getStatC();
    }

    /**
     * True when the sprite reports more than one action.
     */
    public boolean hasMultipleSlots() {
        return stats.getActionCount() > 1;
    }

    public void setActive(boolean flag) {
        Object unused = null;
        if (GameMenuCanvas.checkKey1Match()) {
            return;
        } else {
            active = flag;
        }
    }

    public boolean isEnabled() {
        Object unused = null;
        if (GameMenuCanvas.checkKey0Match()) {
            return false;
        } else {
            return enabled;
        }
    }

    public void setVisible(boolean flag) {
        visible = flag;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setFinished(boolean flag) {
        finished = flag;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isActive() {
        return active;
    }

    public void setWeight(int v) {
        Object unused = null;
        if (GameMenuCanvas.checkKey1Match()) {
            return;
        } else {
            weight = v;
        }
    }

    public int getWeight() {
        return weight;
    }

    /**
     * Reads one field of a role record from the role database through Config.lookup, using the key
     * and the field index.
     */
    public static String loadRoleRecord(String key, int index) {
        return Config.lookup("/gamedb/role.db", key, index);
    }
}
