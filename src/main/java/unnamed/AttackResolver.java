/*
 * Resolves battle actions between Fighter objects: plain attacks, single-target and area skills,
 * item buffs, and the per-turn ticking of timed status slots. attack, useSkill and attackArea
 * compute an amount and route it in one of two ways: as a positive value to setCooldown and
 * changeHp when the target isActive, otherwise as a negated value to changeHp, setStatus and
 * setTurnCount. A skill effect that passes the roll in tryApplyEffect is stored as a slot through
 * addSlot and applied by applyEffect. tickStatus, tickStun and removeStatus later count those
 * slots down and zero the same fields. Steal results go into the shared BattleScene fields
 * droppedItemIds, droppedEquipIds and goldGained.
 */
package unnamed;

public class AttackResolver
{
    /**
     * Shared battle state; this class reads its monsters array and writes its drop and gold
     * fields.
     */
    BattleScene battle;

    AttackResolver(BattleScene battle)
    {
        this.battle = battle;
    }

    /**
     * Resolves a normal hit: damage is attack total minus defense total, doubled on a critical
     * roll, then forced to 1 when the target isFinished or the result is zero or negative. For
     * example, attack 50 against defense 35 gives 15, or 30 on a critical; attack 20 against
     * defense 40 gives -20, which is clamped to 1.
     */
    public void attack(Fighter attacker, Fighter target)
    {
        // Cleared up front; only a critical roll turns it back on.
        target.setEnabled(false);
        int dmg = attacker.getAttackTotal() - target.getDefenseTotal();
        // 暴击
        if(Utils.randomBelow(100) < attacker.getCritRate())
        {
            dmg *= 2;
            target.setEnabled(true);
        }
        // Runs after the critical doubling, so a finished target takes exactly 1 even on a
        // critical.
        if(target.isFinished())
            dmg = 1;
        if(dmg <= 0)
            dmg = 1;
        // Active targets receive the amount as a positive value and get score 30; the evasion roll
        // is skipped entirely for them.
        if(target.isActive())
        {
            target.setCooldown(dmg);
            target.changeHp(dmg);
            target.score = 30;
        } else
        {
            // The hit lands when the roll is at or above getEvasion(), so evasion 25 dodges only
            // rolls below 25.
            if(Utils.randomBelow(100) >= target.getEvasion())
            {
                target.changeHp(-dmg);
                target.setStatus(-dmg);
                target.setTurnCount(-dmg);
            } else
            {
                Debug.log(target.getTitle() + " 闪避");
                // On a dodge, status and turn count are zeroed instead of receiving the negated
                // amount.
                target.setStatus(0);
                target.setTurnCount(0);
            }
            // Set on both hit and dodge for non-active targets.
            target.setFacing(3);
        }
    }

    /**
     * Applies the attacker's current skill to one target, dispatching on skill type; each case
     * returns or breaks on its own, so one branch runs. It returns before touching the target when
     * GameMenuCanvas.checkKey0Match() is true. Type 7, and types 2 and 9 with effect 8, cast the
     * attacker to BattleController; stealing also casts the target to Enemy.
     */
    public void useSkill(Fighter attacker, Fighter target)
    {
        Skill skill = null;
        if(GameMenuCanvas.checkKey0Match())
            return;
        target.setEnabled(false);
        skill = attacker.getSkill();
        switch(skill.getType())
        {
        // Restores a percentage of max HP and MP: with maxHp 400, maxMp 120 and power 25 the
        // target gains 100 HP and 30 MP. A facing of 7 is reset to 0 first.
        case 3:
            if(target.getFacing() == 7)
                target.setFacing(0);
            int hpGain = target.getMaxHp() * skill.getPower() / 100;
            int mpGain = target.getMaxMp() * skill.getPower() / 100;
            target.changeHp(hpGain);
            target.changeMp(mpGain);
            return;

        // reset() always runs; HP is refilled to max only when facing is not 7 afterward.
        case 5:
            target.reset();
            if(target.getFacing() == 7)
            {
                return;
            } else
            {
                target.setHp(target.getMaxHp());
                return;
            }

        // The amount is a percentage of max HP, passed positive to setCooldown and changeHp; a
        // target facing 7 is skipped.
        case 1:
            if(target.getFacing() == 7)
                return;
            int dmg1 = target.getMaxHp() * skill.getPower() / 100;
            target.setCooldown(dmg1);
            target.changeHp(dmg1);
            return;

        // Only sets facing and tries the status effect, with no HP change.
        case 8:
            target.setFacing(3);
            tryApplyEffect(target, skill);
            return;

        case 2:
        case 9:
            // Effect 1 lowers defense by the chance percentage only while the damage formula below
            // is computed; the effect-1 check after it clears the value again.
            if(skill.getEffect() == 1)
                target.setDefenseDown(target.getDefense() * skill.getChance() / 100);
            else
            if(skill.getEffect() == 8)
            {
                // 偷取
                int rate1 = Utils.randomBelow(100);
                System.out.println("偷取            " + skill.getChance());
                // A steal succeeds on a roll below chance. Success replaces the BattleScene drop
                // arrays with one-slot arrays and zeroes gold, so earlier drop data is discarded.
                if(rate1 < skill.getChance())
                {
                    Enemy enemy = (Enemy)target;
                    ((BattleController)attacker).setStealSucceeded(true);
                    battle.droppedItemIds = new int[1];
                    battle.droppedEquipIds = new int[1];
                    battle.goldGained = 0;
                    // At most one reward per steal: the item roll comes first, then equipment,
                    // otherwise gold. The chance of the drop that was won is zeroed on the enemy.
                    if(Utils.randomBelow(100) < enemy.getDropItemChance())
                    {
                        battle.droppedItemIds[0] = enemy.getDropItemId();
                        enemy.setDropItemChance(0);
                    } else
                    if(Utils.randomBelow(100) < enemy.getDropEquipChance())
                    {
                        battle.droppedEquipIds[0] = enemy.getDropEquipId();
                        enemy.setDropEquipChance(0);
                    } else
                    {
                        battle.goldGained += enemy.getGold();
                    }
                } else
                {
                    ((BattleController)attacker).setStealSucceeded(false);
                }
            }
            // Skill damage is agility plus power percent of the attack bonus total, minus the
            // target's magic total. Agility 30, attack bonus 40, power 150 and magic 20 give 30 +
            // 60 - 20 = 70.
            int i = (attacker.getAgility() + ((attacker.getAttackBonusTotal() * skill.getPower()) / 100)) - target.getMagicTotal();
            if(skill.getEffect() == 1)
                target.setDefenseDown(0);
            // A finished target takes 1, but effect 16 below still overrides that.
            if(target.isFinished())
                i = 1;
            // Effect 16 sizes the amount so HP would drop to (100 - power) percent of max: HP 500,
            // max 1000 and power 70 give 500 - 300 = 200. If HP is already at or below that level,
            // the result is clamped to 1.
            if(skill.getEffect() == 16)
                i = target.getHp() - (target.getMaxHp() * (100 - skill.getPower())) / 100;
            if(i <= 0)
                i = 1;
            // Same active/inactive split as attack, but with no evasion roll and no score change.
            if(target.isActive())
            {
                target.setCooldown(i);
                target.changeHp(i);
            } else
            {
                target.setStatus(-i);
                target.setTurnCount(-i);
                target.changeHp(-i);
                target.setFacing(3);
            }
            // Runs after the damage, so a stat change from the effect does not alter this hit.
            tryApplyEffect(target, skill);
            return;
            
        case 4:
            tryApplyEffect(target, skill);
            return;

        default:
            return;

        // Flee succeeds on a roll below the skill's chance; the result is only recorded on the
        // attacker.
        case 7:
            if(Utils.randomBelow(100) < skill.getChance())
                ((BattleController)attacker).setFleeSucceeded(true);
            else
                ((BattleController)attacker).setFleeSucceeded(false);
            break;
        }
    }

    /**
     * Applies the attacker's current skill to every non-null entry of targets, using the useSkill
     * formulas for types 1 to 5; any other type hits the default and does nothing. Stealing
     * requires the attacker to be a BattleController and each non-null target to be an Enemy.
     */
    public void attackArea(Fighter attacker, Fighter targets[])
    {
        Skill skill = attacker.getSkill();
        int type = skill.getType();
        // Limits stealing to one roll per call, made at the first target processed, rather than
        // one roll per target.
        boolean stealRolled = false;
        for(int idx = 0; idx < targets.length; idx++)
            if(targets[idx] != null)
            {
                // Disabled for every non-null target, even one that falls into the default case.
                targets[idx].setEnabled(false);
                switch(type)
                {
                default:
                    break;

                case 3:
                    if(targets[idx].getFacing() == 7)
                        targets[idx].setFacing(0);
                    int hpGain = targets[idx].getMaxHp() * skill.getPower() / 100;
                    int mpGain = targets[idx].getMaxMp() * skill.getPower() / 100;
                    targets[idx].changeHp(hpGain);
                    targets[idx].changeMp(mpGain);
                    continue;

                case 5:
                    targets[idx].reset();
                    if(targets[idx].getFacing() == 7)
                    {
                        continue;
                    } else
                    {
                        targets[idx].setHp(targets[idx].getMaxHp());
                        continue;
                    }

                case 1:
                    if(targets[idx].getFacing() == 7)
                        continue;
                    int i1 = targets[idx].getMaxHp() * skill.getPower() / 100;
                    targets[idx].setCooldown(i1);
                    targets[idx].changeHp(i1);
                    continue;

                case 4:
                    tryApplyEffect(targets[idx], skill);
                    continue;

                case 2:
                    if(skill.getEffect() == 1)
                    {
                        targets[idx].setDefenseDown(targets[idx].getDefense() * skill.getChance() / 100);
                    } else
                    if(skill.getEffect() == 8)
                    {
                        // 偷取
                        int l = Utils.randomBelow(100);
                        if(!stealRolled)
                        {
                            // Set before the roll, so a failed steal also blocks further attempts
                            // for the rest of this area attack.
                            stealRolled = true;
                            if(l < skill.getChance())
                            {
                                ((BattleController)attacker).setStealSucceeded(true);
                                // The arrays match the length of targets, so drop i belongs to
                                // targets[i], and null entries leave their slot at 0.
                                battle.droppedItemIds = new int[targets.length];
                                battle.droppedEquipIds = new int[targets.length];
                                battle.goldGained = 0;
                                // Each non-null target gets its own rolls: item first, then
                                // equipment, otherwise its gold is added to the total.
                                for(int i3 = 0; i3 < targets.length; i3++)
                                    if(targets[i3] == null)
                                        continue;
                                    else
                                    if(Utils.randomBelow(100) < ((Enemy)targets[i3]).getDropItemChance())
                                    {
                                        battle.droppedItemIds[i3] = ((Enemy)targets[i3]).getDropItemId();
                                        ((Enemy)targets[i3]).setDropItemChance(0);
                                    } else
                                    if(Utils.randomBelow(100) < ((Enemy)targets[i3]).getDropEquipChance())
                                    {
                                        battle.droppedEquipIds[i3] = ((Enemy)targets[i3]).getDropEquipId();
                                        ((Enemy)targets[i3]).setDropEquipChance(0);
                                    } else
                                    {
                                        battle.goldGained += ((Enemy)targets[i3]).getGold();
                                    }
                            } else
                            {
                                ((BattleController)attacker).setStealSucceeded(false);
                            }
                        }
                    }
                    int j = (attacker.getAgility() + ((attacker.getAttackBonusTotal() * skill.getPower()) / 100)) - targets[idx].getMagicTotal();
                    // Effect 20 uses the full max HP as the amount and clears active, which forces
                    // the negated branch below.
                    if(skill.getEffect() == 20)
                    {
                        j = targets[idx].getMaxHp();
                        targets[idx].setActive(false);
                    }
                    if(skill.getEffect() == 1)
                        targets[idx].setDefenseDown(0);
                    // Checked after effect 20, so a finished target takes only 1 unless effect 15
                    // overrides it.
                    if(targets[idx].isFinished())
                        j = 1;
                    if(skill.getEffect() == 15)
                    {
                        // Effect 15 targets 1 percent of max: HP 800 with max 1000 gives 800 - 10
                        // = 790, which the negated branch would leave at 10 HP. MP is likewise cut
                        // to 1 percent of max MP through a negated changeMp.
                        j = targets[idx].getHp() - (targets[idx].getMaxHp() * 1) / 100;
                        int limitedMp1 = targets[idx].getMp() - (targets[idx].getMaxMp() * 1) / 100;
                        targets[idx].changeMp(-limitedMp1);
                    }
                    if(j <= 0)
                        j = 1;
                    if(targets[idx].isActive())
                    {
                        targets[idx].setCooldown(j);
                        targets[idx].changeHp(j);
                    } else
                    {
                        targets[idx].setStatus(-j);
                        targets[idx].setTurnCount(-j);
                        targets[idx].changeHp(-j);
                        targets[idx].setFacing(3);
                    }
                    // Tried for each target, each with its own chance roll.
                    tryApplyEffect(targets[idx], skill);
                    break;
                }
            }

    }

    /**
     * Applies a stored effect's stat change when its slot is added and records the effect id
     * through setWeight; removeStatus undoes each change by zeroing the same field. Percentage
     * effects use the skill's power, so power 30 on attack 80 gives a bonus of 24.
     */
    private void applyEffect(Fighter target, Skill skill)
    {
        int effectId = skill.getEffect();
        int power = skill.getPower();
        target.setWeight(effectId);
        switch(effectId)
        {
        case 4:
            target.setBonusC(target.getAttack() * power / 100);
            break;

        case 10:
            target.setBonusA(target.getSpeed() * power / 100);
            break;

        case 11:
            target.setBonusB(target.getSpeed() * power / 100);
            break;

        case 12:
            target.setVisible(false);
            break;

        case 6:
            target.setDefenseUp(target.getDefense() * power / 100);
            break;

        case 5:
            target.setBonusD(target.getAttack() * power / 100);
            break;

        case 7:
            target.setDefenseDown(target.getDefense() * power / 100);
            break;

        case 2:
            // Effects 2 and 3 copy the current status value, which tickStatus later divides into
            // per-turn HP changes.
            target.setBonusE(target.getStatus());
            break;

        case 3:
            target.setBonusF(target.getStatus());
            break;

        case 14:
            target.setFinished(true);
            break;

        case 13:
            // Effect 13 uses a fixed 20 percent on three stats, whatever the power: speed 50,
            // defense 40 and attack 90 give 10, 8 and 18.
            target.setBonusB(target.getSpeed() * 20 / 100);
            target.setDefenseDown(target.getDefense() * 20 / 100);
            target.setBonusD(target.getAttack() * 20 / 100);
            break;

        case 9:
            // kill() here pairs with revive(), which removeStatus calls when a slot with id 9 is
            // removed.
            target.kill();
            break;

        case 17:
            target.setActive(true);
            break;

        default:
            break;
        }
    }

    /**
     * Gate for adding a status effect: returns untouched when GameMenuCanvas.checkKey1Match() is
     * true; otherwise it clears weight and rolls against the skill's chance. Effects 0 and 1 never
     * create slots, since the damage code handles effect 1 directly. On success the slot stores
     * effect, turns and power, and applyEffect sets weight to the effect id.
     */
    private void tryApplyEffect(Fighter target, Skill skill)
    {
        if(GameMenuCanvas.checkKey1Match())
        {
            return;
        } else
        {
            target.setWeight(0);
            if(skill.getEffect() != 1 && skill.getEffect() != 0 && Utils.randomBelow(100) < skill.getChance())
            {
                target.addSlot(skill.getEffect(), skill.getTurns(), skill.getPower());
                applyEffect(target, skill);
            }
            return;
        }
    }

    /**
     * Ticks every timed slot once. Ids 2 and 3 change HP by a share of the bonus stored by
     * applyEffect, each slot with a value of at least 1 is decremented, and slots at 0 or below
     * are removed through removeStatus.
     */
    public void tickStatus(Fighter fighter)
    {
        // True when any monster in the battle is non-null with HP above 0.
        boolean hitable = false;
        for(int i = 0; i < battle.monsters.length; i++)
            if(battle.monsters[i] != null && battle.monsters[i].getHp() > 0)
                hitable = true;

        // 没有存活的怪物时清除失血和中毒的数值
        if(!hitable)
        {
            fighter.setBonusE(0);
            fighter.setBonusF(0);
        }
        int idx = 0;
        do
        {
            // The slot count is re-read on each pass because removeStatus shrinks the list.
            if(idx >= fighter.getSlotCount())
                break;
            if(fighter.getSlotValue(idx) >= 1)
            {
                switch(fighter.getSlotId(idx))
                {
                default:
                    break;

                case 2:
                    // The share grows as the counter falls: bonusE 60 with 4 turns left gives 60 /
                    // 6 = 10, and with 1 left it gives 20.
                    int hp = fighter.getBonusE() / (2 + fighter.getSlotValue(idx));
                    fighter.setStatus(hp);
                    fighter.changeHp(hp);
                    break;

                case 3:
                    // Uses 1 + value, so bonusF 60 gives 12 with 4 turns left and 30 with 1 left.
                    int couldPlus = fighter.getBonusF() / (1 + fighter.getSlotValue(idx));
                    fighter.setStatus(couldPlus);
                    fighter.changeHp(couldPlus);
                    break;
                }
                // Kind 2 is cast to Enemy, so any fighter of that kind must be an Enemy.
                if(fighter.getKind() == 2 && fighter.getHp() <= 0)
                    ((Enemy)fighter).setFacing(8);
                // The decrement comes after the effect, so a slot added with 3 turns fires on
                // three ticks, reaches 0, and is removed on the fourth.
                fighter.addSlotValue(idx, -1);
            } else
            {
                removeStatus(fighter, idx);
                // Steps back so that the idx++ below examines the same index again after the
                // removal.
                idx--;
            }
            idx++;
        } while(true);
    }

    /**
     * Counts down only slots with id 9; a slot at 1 or less is removed, and removeStatus then
     * calls revive().
     */
    public void tickStun(Fighter fighter)
    {
        for(int idx = 0; idx < fighter.getSlotCount(); idx++)
            if(fighter.getSlotId(idx) == 9)
                if(fighter.getSlotValue(idx) > 1)
                    fighter.addSlotValue(idx, -1);
                else
                    removeStatus(fighter, idx);

    }

    /**
     * Undoes the stat change that applyEffect made for the slot's id, then drops the slot itself;
     * ids without a case are simply removed.
     */
    private void removeStatus(Fighter fighter, int slotIndex)
    {
        switch(fighter.getSlotId(slotIndex))
        {
        case 12:
            fighter.setVisible(true);
            break;

        case 6:
            fighter.setDefenseUp(0);
            break;

        case 7:
            fighter.setDefenseDown(0);
            break;

        case 5:
            fighter.setBonusD(0);
            break;

        case 14:
            fighter.setFinished(false);
            break;

        default:
            break;

        case 17:
            fighter.setActive(false);
            break;

        case 4:
            fighter.setBonusC(0);
            break;

        case 13:
            fighter.setBonusB(0);
            fighter.setDefenseDown(0);
            fighter.setBonusD(0);
            break;

        case 2:
            fighter.setBonusE(0);
            break;

        case 3:
            fighter.setBonusF(0);
            break;

        case 10:
            fighter.setBonusA(0);
            break;

        case 11:
            fighter.setBonusB(0);
            break;

        case 9:
            fighter.revive();
            break;
        }
        fighter.removeSlot(slotIndex);
    }

    /**
     * Uses the attacker's peeked item on one target, dispatching on the item's range field. Power
     * is a percentage of max and cost a flat addition, so max HP 300, power 20 and cost 50 heal
     * 110. A facing of 7 blocks cases 0, 2 and 4, while case 3 resets it to 0 and proceeds.
     */
    public void applyBuff(BattleController attacker, BattleController target)
    {
        ConfigRecord item = attacker.peekItem();
        switch(item.getRange())
        {
        case 0:
            if(target.getFacing() != 7)
            {
                int i = target.getMaxHp() * item.getPower() / 100 + item.getCost();
                target.setCooldown(i);
                target.changeHp(i);
            }
            break;

        case 2:
            if(target.getFacing() != 7)
            {
                int l1 = target.getMaxMp() * item.getPower() / 100 + item.getCost();
                target.setCooldown(l1);
                target.changeMp(l1);
            }
            break;

        case 3:
            if(target.getFacing() == 7)
                target.setFacing(0);
            int j = target.getMaxHp() * item.getPower() / 100;
            // Here cost is a second percentage, applied to max MP, rather than a flat amount.
            int k = target.getMaxMp() * item.getCost() / 100;
            target.changeHp(j);
            target.changeMp(k);
            break;

        case 4:
            if(target.getFacing() != 7)
            {
                int l = target.getMaxHp() * item.getPower() / 100 + item.getCost();
                int i1 = target.getMaxMp() * item.getPower() / 100 + item.getCost();
                target.setCooldown(l);
                target.changeHp(l);
                target.changeMp(i1);
            }
            break;

        case 8:
            target.reset();
            break;

        case 5:
            // Cases 5 to 7 remove slots 2, 3 and 9 by id; case 7 also revives the target.
            target.removeSlotById(2);
            break;

        case 6:
            target.removeSlotById(3);
            break;

        case 7:
            target.removeSlotById(9);
            target.revive();
        }
    }

    /**
     * Area item use: only range 9 does anything, healing each non-null target not facing 7 by
     * power percent of max HP plus cost.
     */
    public void applyBuffArea(BattleController attacker, BattleController targets[])
    {
        ConfigRecord item = attacker.peekItem();
        int rangeType = item.getRange();
        for(int idx = 0; idx < targets.length; idx++)
        {
            if(targets[idx] == null)
                continue;
            if(rangeType == 9)
            {
                if(targets[idx].getFacing() != 7)
                {
                    int k = targets[idx].getMaxHp() * item.getPower() / 100 + item.getCost();
                    targets[idx].setCooldown(k);
                    targets[idx].changeHp(k);
                }
            }
        }

    }

    /**
     * Maps a status slot id to its display name; ids with no case return null, so callers must
     * handle null.
     */
    public String statusName(int id)
    {
        String name = null;
        switch(id)
        {
        default:
            break;

        case 13:
            name = "\u5168\u72B6\u6001\u4E0B\u964D"; // 全状态下降
            break;

        case 4:
            name = "\u653B\u51FB\u4E0A\u5347"; // 攻击上升
            break;

        case 5:
            name = "\u653B\u51FB\u4E0B\u964D"; // 攻击下降
            break;

        case 6:
            name = "\u9632\u5FA1\u4E0A\u5347"; // 防御上升
            break;

        case 7:
            name = "\u9632\u5FA1\u4E0B\u964D"; // 防御下降
            break;

        case 10:
            name = "\u901F\u5EA6\u4e0A\u5347"; // 速度上升
            break;

        case 11:
            name = "\u901f\u5ea6\u4e0b\u964d"; // 速度下降
            break;

        case 2:
            name = "\u5931\u8840"; // 失血
            break;

        case 3:
            name = "\u4e2d\u6bd2"; // 中毒
            break;

        case 9:
            name = "\u4e2d\u4e86\u5b9a\u8eab"; // 中了定身
            break;

        case 12:
            name = "\u7981\u9b54"; // 禁魔
            break;
        }
        return name;
    }

}
