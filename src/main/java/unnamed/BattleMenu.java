/*
 * Runs the player's command menu for one unit's battle turn. startTurn builds the command panel,
 * update reads key presses each frame, and draw paints whatever the current mode needs. The
 * integer menuMode picks the screen: 1 is the command panel, 2 picks a monster for a plain attack,
 * 3 is the skill list, 4 is the item list, 5 is an overlay message box and 6 is the note screen.
 * In modes 3 and 4 the awaitingConfirm flag switches between browsing the list and picking
 * targets. handle, the TripleListener method, routes panel choices to selectMenuItem, useSkill or
 * useItem. Once an action is confirmed, endAction hands it to the BattleScene and drops the
 * per-turn state, so startTurn must run again before the next turn takes input.
 */
package unnamed;

import java.util.Vector;

public class BattleMenu implements TripleListener {

    /**
     * Draws the skill or item list inside the fight frame, a 108 by 71 box at BASE_X+89, panelY+2.
     * Lists of three or fewer entries are drawn whole. Longer lists show visibleCount rows
     * starting at scrollTop. The description of entry scrollTop+selectedRow then scrolls as a
     * marquee in the top text strip.
     */
    public void renderMenu(Canvas var1) {
        Canvas var2 = var1;
        int var3 = BattleController.BASE_X + 89;
        int var5 = BattleController.panelY + 2;
        Engine.fightKuang.drawInState(var2, var3, var5, 108, 71, 1);
        // Row pitch: each row sits this many pixels below the previous one, a little less than a
        // full font line.
        int var7 = fontHeight - 3;
        // Only the item list shows the held count, read from countText, which update refreshes
        // whenever the cursor moves.
        if (this.menuMode == 4) {
            if (this.itemIds.length > 0) {
                var2.drawOutlinedString("数量：" + this.countText, GameCanvas.getScreenWidth() / 2 + 10, var5 - 7, 32 | 1, -859644, DrawHelper.shadowColor);
            }
        }
        // Short lists never scroll, because scrollTop only grows when there are more than three
        // entries, so var8 is also the screen row here.
        if (this.itemIds.length <= 3 && this.itemIds.length != 0) {
            for (int var8 = 0; var8 < this.itemIds.length; ++var8) {
                // The selected row gets a solid highlight bar four wide characters plus 25 pixels
                // wide, and its text is drawn in highlightColor.
                if (var8 == this.selectedRow) {
                    var2.setColor(this.highlightColor);
                    SkinBorder.drawSolid(var2, -10622308, var3 + 8,
                            var5 + 7 + this.selectedRow * var7, charWidth * 4 + 20 + 5, fontHeight);
                } else {
                    var2.setColor(this.normalColor);
                }

                // Item rows use slot icon 6 and skill rows use slot icon 7.
                if (this.menuMode == 4) {
                    var2.drawImage(GameMenuCanvas.getSlotIcon(6), var3 + 8,
                            var5 + 8 + (var8 - this.scrollTop) * var7, 16 | 4);
                } else {
                    var2.drawImage(GameMenuCanvas.getSlotIcon(7), var3 + 8,
                            var5 + 8 + (var8 - this.scrollTop) * var7, 16 | 4);
                }

                var2.drawString(this.itemNames[var8], var3 + 28, var5 + 6 + var8 * var7, 16 | 4);
            }
        } else if (this.itemIds.length != 0) {
            // Long lists draw only the window of rows. For example, with 5 entries and scrollTop
            // 2, entries 2, 3 and 4 land on screen rows 0, 1 and 2.
            for (int var8 = this.scrollTop; var8 < this.visibleCount + this.scrollTop; ++var8) {
                // selectedRow is relative to the window, so the absolute entry under the cursor is
                // scrollTop+selectedRow.
                if (var8 == this.scrollTop + this.selectedRow) {
                    SkinBorder.drawSolid(var2, -10622308, var3 + 8,
                            var5 + 6 + this.selectedRow * var7, charWidth * 4 + 20 + 5, fontHeight);
                    var2.setColor(this.highlightColor);
                } else {
                    var2.setColor(this.normalColor);
                }

                if (this.menuMode == 4) {
                    var2.drawImage(GameMenuCanvas.getSlotIcon(6), var3 + 8,
                            var5 + 8 + (var8 - this.scrollTop) * var7, 16 | 4);
                } else {
                    var2.drawImage(GameMenuCanvas.getSlotIcon(7), var3 + 8,
                            var5 + 8 + (var8 - this.scrollTop) * var7, 16 | 4);
                }

                var2.drawString(this.itemNames[var8], var3 + 28, var5 + 6 + (var8 - this.scrollTop) * var7,
                        16 | 4);
            }
        }

        // The guard keeps an empty list from indexing itemDescs.
        if (this.itemIds.length > 0) {
            DrawHelper.drawMarquee(var2, this.itemDescs[this.scrollTop + this.selectedRow], this.margin, this.topY,
                    GameCanvas.getScreenWidth() - this.margin, 2);
        }
    }

    /**
     * Gives the same output as renderMenu; draw calls it for the item list.
     */
    public void paint(Canvas var1) {
        this.renderMenu(var1);
    }


    /**
     * Message box for mode 5. openOverlay creates it, and update closes and drops it when mode 5
     * is left.
     */
    MessageBox battleOverlay;
    int[] optionIds = new int[]{6, 7, 8, 9, 10};
    /**
     * Command panel of the current turn. It is set to null while a sub-list or attack is active,
     * and the panel is parked in savedAnimator so that cancelling can put it back.
     */
    MenuScreen animator;
    MenuScreen savedAnimator;
    /**
     * Pop-up message panel. While it is non-null it takes input in modes 1 and 3 before anything
     * else.
     */
    MenuScreen tipAnimator;
    /**
     * Description label. It is set to null on mode changes so that it is rebuilt for the new
     * selection, and in mode 1 draw builds it lazily.
     */
    StatusPanel statusText;
    StatusPanel valueText;
    GameImage arrowImage;
    private static Sprite2 panziSprite;
    private static Sprite2 panziImage;
    /**
     * In modes 3 and 4 this is true while targets are being picked for the chosen skill or item,
     * and false while the list itself is browsed.
     */
    boolean awaitingConfirm;
    /**
     * When set, cancelling skill target picking goes back to the command panel instead of the
     * skill list.
     */
    boolean pendingSwitch;
    /**
     * Item whose note panels are currently built; useItem skips the rebuild when the same id comes
     * again.
     */
    int lastItemId;
    boolean showItemInfo;
    /**
     * Arrow positions, one per target, filled by layoutSingleTarget or layoutTargets; draw shifts
     * itemY every frame to bob the arrows.
     */
    int[] itemX;
    int[] itemY;
    /**
     * Frame counter that drives the arrow bob in draw.
     */
    int animTick;
    /**
     * Side inset and top of the one-line text strip at the top of the screen.
     */
    int margin = 2;
    int topY = 2;
    /**
     * Shared cursor: the command picked in mode 1, and the index of the current target while
     * targets are picked.
     */
    int selectedIndex;
    BattleController activeUnit;
    /**
     * Skill chosen from the list, read by the target-picking and drawing code.
     */
    int skillId;
    /**
     * Item id chosen from the list, read by updateItemMenu and drawTargetList.
     */
    int itemSlot;
    private int menuMode;
    BattleScene battleScreen;
    /**
     * Fighters the pending action will hit. selectTarget and selectTargets replace its contents,
     * and endAction sets it to null.
     */
    Vector targetList;
    GameImage cursorImage;
    GameImage portraitImage;
    GameImage frameImage;
    GameImage iconImage;
    GameImage highlightImage;
    GameImage shadowImage;
    /**
     * Holds the acting unit's role id, set in startTurn.
     */
    public int actionCost;
    public static SkinBorder frameStyle;
    /**
     * Measured from the small font in the constructor. List highlight bars are four charWidth wide
     * plus 25 pixels.
     */
    public static int fontHeight;
    public static int charWidth;
    /**
     * Cursor row inside the visible window of the list, from 0 to visibleCount-1.
     */
    private int selectedRow = 0;
    private int pendingCount = 0;
    private int highlightColor = 6380364;
    private int normalColor = 6380364;
    /**
     * Index of the first list entry on screen. For lists longer than three it stays between 0 and
     * length-3.
     */
    private int scrollTop = 0;
    private int lastCursor = 0;
    /**
     * Rows shown at once: the list length, capped at 3.
     */
    private int visibleCount = 0;
    private int unusedSlot = 0;
    /**
     * itemNames, itemDescs and itemIds are parallel arrays for the open list, so itemIds[i] is
     * named by itemNames[i] and described by itemDescs[i].
     */
    private String[] itemNames;
    private String[] itemDescs;
    /**
     * Held count of the selected item, shown above the item list.
     */
    private String countText = "";
    private int[] itemIds;
    /**
     * Scratch flag for updateItemMenu's status check. It is cleared after a passing check and is
     * false after a failing one, so every check starts from false.
     */
    private boolean warnedAbnormal = false;

    /**
     * Measures the small font and loads the target arrow image. The command panel sprite comes
     * separately from the static loadResources.
     */
    public BattleMenu(BattleScene var1) {
        fontHeight = Engine.smallFont.getHeight();
        charWidth = Engine.smallFont.charWidth('困');
        this.arrowImage = Utils.loadImage("/LM2/fightUI/zhandoujiantou.png");
        this.battleScreen = var1;
    }

    /**
     * Loads the shared command panel sprite and points frameStyle at the second fight frame;
     * unloadResources and reset drop them again.
     */
    public static void loadResources() {
        panziSprite = DrawHelper.createLocalizedText("/LM2/fightUI/panzi.sprite", "/LM2/fightUI/panzi.png");
        frameStyle = Engine.fightKuang2;
    }

    /**
     * Prepares one unit's turn. It resets the cursor, puts the arrow over the acting unit, builds
     * a fresh command panel that reports back through handle, starts an empty target list and
     * enters mode 1.
     */
    public void startTurn(BattleController var1) {
        this.selectedIndex = 0;
        this.awaitingConfirm = true;
        this.activeUnit = var1;
        this.layoutSingleTarget(this.activeUnit);
        this.actionCost = var1.getRoleId();
        this.animator = new MenuScreen();
        this.animator.showPanel(panziSprite, panziImage, var1.hasLives());
        this.animator.setListener(this);
        this.targetList = new Vector();
        this.setMode(1);
        this.battleScreen.setRedraw(true);
    }

    public void releaseUnit() {
        this.activeUnit = null;
    }

    public void setMode(int var1) {
        this.menuMode = var1;
    }

    /**
     * Replaces all targets with one fighter and moves the single arrow above it.
     */
    public void selectTarget(Fighter var1) {
        this.targetList.removeAllElements();
        this.targetList.addElement(var1);
        this.layoutSingleTarget(var1);
    }

    /**
     * Replaces all targets with the given fighters, in array order, with one arrow per fighter.
     */
    public void selectTargets(Fighter[] var1) {
        this.targetList.removeAllElements();
        for (int var2 = 0; var2 < var1.length; ++var2) {
            this.targetList.addElement(var1[var2]);
        }

        this.layoutTargets(var1);
    }

    /**
     * Copies the targets into a new array sized to the list, so callers can iterate without
     * touching the Vector.
     */
    public Fighter[] getTargets() {
        Fighter[] var1 = new Fighter[this.targetList.size()];
        this.targetList.copyInto(var1);
        return var1;
    }

    /**
     * Returns the first target. Vector.elementAt throws on an empty list, so a selectTarget or
     * selectTargets call must come first.
     */
    public Fighter getTarget() {
        return (Fighter) this.targetList.elementAt(0);
    }

    public BattleController getUnit() {
        return this.activeUnit;
    }

    public int getMode() {
        return this.menuMode;
    }

    /**
     * Per-frame input step, dispatched on menuMode. It does nothing once the scene's monster array
     * is empty.
     */
    public void update() {
        if (this.battleScreen == null || this.battleScreen.monsters.length != 0) {
            int var3;
            switch (this.menuMode) {
                // Any key dismisses a pop-up tip. Otherwise the command panel reads the keys and
                // reports choices through handle.
                case 1:
                    if (this.tipAnimator != null) {
                        if (GameCanvas.hasLastPressed()) {
                            this.tipAnimator = null;
                        }
                    } else if (this.animator != null) {
                        this.animator.handleInput();
                    }
                    break;
                case 2:
                    // If the chosen monster has no HP left, control falls back to the command
                    // panel saved when the attack was chosen.
                    if (this.getTarget().getHp() <= 0) {
                        this.animator = this.savedAnimator;
                        this.statusText = null;
                        this.layoutSingleTarget(this.activeUnit);
                        this.setMode(1);
                        this.battleScreen.setRedraw(true);
                        return;
                    }

                    this.updateEnemyTargets();
                    // Key mask 524288 cancels the attack and restores the saved command panel.
                    if (GameCanvas.isLastPressed(524288)) {
                        this.animator = this.savedAnimator;
                        this.statusText = null;
                        this.layoutSingleTarget(this.activeUnit);
                        this.setMode(1);
                        this.battleScreen.setRedraw(true);
                    }
                    break;
                case 3:
                    // While a message box is up, key mask 131136, 262144 or 524288 closes it, and
                    // nothing else runs in that frame.
                    if (MessageBox.visible) {
                        if (!GameCanvas.isLastPressed(131136)) {
                            if (!GameCanvas.isLastPressed(262144)) {
                                if (GameCanvas.isLastPressed(524288)) {
                                    MessageBox.visible = false;
                                }
                                break;
                            }
                        }

                        MessageBox.visible = false;
                    } else if (this.awaitingConfirm) {
                        this.updateSkillMenu();
                        if (GameCanvas.isLastPressed(524288)) {
                            if (this.pendingSwitch) {
                                this.awaitingConfirm = false;
                                this.setMode(1);
                                this.layoutSingleTarget(this.activeUnit);
                                this.pendingSwitch = false;
                            } else {
                                this.awaitingConfirm = false;
                                this.battleScreen.setRedraw(false);
                            }
                        }
                    } else {
                        if (this.tipAnimator != null) {
                            this.tipAnimator.handleInput();
                            break;
                        }

                        // Window height of the list, the same cap used for visibleCount.
                        var3 = 3;
                        // Moving past the last visible row scrolls the window instead, clamped to
                        // the end. With 5 skills, scrollTop stops at 2.
                        if (GameCanvas.isLastPressed('\u4200')) {
                            ++this.selectedRow;
                            if (this.selectedRow > this.visibleCount - 1) {
                                this.selectedRow = this.visibleCount - 1;
                                if (this.itemIds.length > var3) {
                                    ++this.scrollTop;
                                    if (this.scrollTop > this.itemIds.length - var3) {
                                        this.scrollTop = this.itemIds.length - var3;
                                    }
                                }
                            }
                        } else if (GameCanvas.isLastPressed(8200)) {
                            // Moving above row 0 scrolls the window back, but never below 0.
                            --this.selectedRow;
                            if (this.selectedRow < 0) {
                                this.selectedRow = 0;
                                --this.scrollTop;
                                if (this.scrollTop < 0) {
                                    this.scrollTop = 0;
                                }
                            }
                        } else if (GameCanvas.isLastPressed(131136)) {
                            // The entry is scrollTop+selectedRow. useSkill is called with action 1
                            // and index 101, the pair it treats as a confirm from the list.
                            if (this.itemIds.length > 0) {
                                this.useSkill(1, 101, this.itemIds[this.selectedRow + this.scrollTop]);
                            } else {
                                MessageBox.show("没有技能", MessageBox.defaultColor);
                            }
                        } else if (GameCanvas.isLastPressed(524288)) {
                            // Cancel returns to the command panel that was saved when the list
                            // opened.
                            this.animator = this.savedAnimator;
                            this.statusText = null;
                            this.setMode(1);
                            this.layoutSingleTarget(this.activeUnit);
                            BattleScene.showOverlay = true;
                        }
                    }
                    break;
                case 4:
                    // Same message box handling as the skill list.
                    if (MessageBox.visible) {
                        if (!GameCanvas.isLastPressed(131136)) {
                            if (!GameCanvas.isLastPressed(262144)) {
                                if (GameCanvas.isLastPressed(524288)) {
                                    MessageBox.visible = false;
                                }
                                break;
                            }
                        }

                        MessageBox.visible = false;
                    } else if (this.awaitingConfirm) {
                        // Item target picking; cancelling returns to the item list.
                        this.updateItemMenu();
                        if (GameCanvas.isLastPressed(524288)) {
                            this.awaitingConfirm = false;
                            this.battleScreen.setRedraw(false);
                        }
                    } else {
                        var3 = 3;
                        if (GameCanvas.isLastPressed('\u4200')) {
                            ++this.selectedRow;
                            if (this.selectedRow > this.visibleCount - 1) {
                                this.selectedRow = this.visibleCount - 1;
                                if (this.itemIds.length > var3) {
                                    ++this.scrollTop;
                                    if (this.scrollTop > this.itemIds.length - var3) {
                                        this.scrollTop = this.itemIds.length - var3;
                                    }
                                }
                            }

                            // Refreshes the held count for the item now under the cursor.
                            if (this.itemIds.length > 0 && this.menuMode == 4) {
                                this.countText = "" + Engine.itemBag.getItemCount(
                                        this.itemIds[this.selectedRow + this.scrollTop]);
                            }
                        } else if (GameCanvas.isLastPressed(8200)) {
                            --this.selectedRow;
                            if (this.selectedRow < 0) {
                                this.selectedRow = 0;
                                --this.scrollTop;
                                if (this.scrollTop < 0) {
                                    this.scrollTop = 0;
                                }
                            }

                            if (this.itemIds.length > 0 && this.menuMode == 4) {
                                this.countText = "" + Engine.itemBag.getItemCount(
                                        this.itemIds[this.selectedRow + this.scrollTop]);
                            }
                        } else if (!GameCanvas.isLastPressed(131136)) {
                            if (!GameCanvas.isLastPressed(262144)) {
                                if (GameCanvas.isLastPressed(524288)) {
                                    this.animator = this.savedAnimator;
                                    this.statusText = null;
                                    this.setMode(1);
                                    this.layoutSingleTarget(this.activeUnit);
                                    BattleScene.showOverlay = true;
                                }
                                break;
                            }

                            if (this.itemIds.length > 0) {
                                this.useItem(1, 101, this.itemIds[this.selectedRow + this.scrollTop]);
                            } else {
                                MessageBox.show("没有物品", MessageBox.defaultColor);
                            }
                        } else if (this.itemIds.length > 0) {
                            this.useItem(1, 101, this.itemIds[this.selectedRow + this.scrollTop]);
                        } else {
                            MessageBox.show("没有物品", MessageBox.defaultColor);
                        }
                    }
                    break;
                case 5:
                    // The overlay box runs until key mask 524288 closes it. The scene's auto play
                    // is then turned on and the command panel returns.
                    this.battleOverlay.update();
                    if (GameCanvas.isLastPressed(524288)) {
                        this.battleOverlay.close();
                        this.battleOverlay.release();
                        this.battleOverlay = null;
                        this.battleScreen.setAutoPlay(true);
                        BattleScene.showOverlay = true;
                        this.setMode(1);
                    }
                    break;
                case 6:
                    // On the note screen, any key leaves in state 12; otherwise key mask 524288
                    // leaves once input is enabled. Leaving returns to mode 1 and skips the
                    // screen's update for that frame.
                    if (Engine.noteScreen.getState() == 12) {
                        if (GameCanvas.hasLastPressed()) {
                            this.setMode(1);
                            Engine.noteScreen.exit();
                            this.statusText = null;
                            BattleScene.showOverlay = true;
                            return;
                        }
                    } else if (Engine.noteScreen.inputEnabled && GameCanvas.isLastPressed(524288)) {
                        this.setMode(1);
                        Engine.noteScreen.exit();
                        BattleScene.showOverlay = true;
                        this.statusText = null;
                        return;
                    }

                    Engine.noteScreen.update();
            }

        }
    }

    /**
     * Item target picking. Items of physic type 9 hit the group that useItem preset, and only wait
     * for a confirm. Other items cycle over single heroes, then check whether the item fits the
     * target before it is spent.
     */
    public void updateItemMenu() {
        int var1 = ConfigRecord.getPhysicType(this.itemSlot);
        if (var1 == 9) {
            // Queues the group, records action 6 on the unit, queues the item and takes one from
            // the bag.
            if (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) {
                this.battleScreen.pushUnitGroup(this.getTargets());
                this.activeUnit.pushId(6);
                this.activeUnit.enqueueItem(this.itemSlot);
                Engine.itemBag.removeItem(this.itemSlot, 1);
                // A physic duration of 2 locks the turn, and any other duration unlocks it.
                if (ConfigRecord.getPhysicDuration(this.itemSlot) == 2) {
                    this.battleScreen.setTurnLocked(true);
                } else {
                    this.battleScreen.setTurnLocked(false);
                }

                this.endAction();
            }
        } else if (GameCanvas.isLastPressed(8200)) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.battleScreen.heroes.length - 1;
            }

            this.selectTarget(this.battleScreen.heroes[this.selectedIndex]);
        } else if (GameCanvas.isLastPressed('\u4200')) {
            ++this.selectedIndex;
            if (this.selectedIndex >= this.battleScreen.heroes.length) {
                this.selectedIndex = 0;
            }

            this.selectTarget(this.battleScreen.heroes[this.selectedIndex]);
        } else if (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) {
            Fighter var8 = this.getTarget();
            // Use limits are checked only for targets with role id 66, 67, 167 or 68; any other
            // hero accepts every item.
            if (var8.roleId == 66 || var8.roleId == 67 || var8.roleId == 167 || var8.roleId == 68) {
                // Type 3 items need the target's facing to be 7; otherwise a message box refuses
                // and nothing is spent.
                if (var1 == 3) {
                    if (var8.getFacing() != 7) {
                        MessageBox.show("仅死亡状态使用", MessageBox.defaultColor);
                        return;
                    }
                } else if (var1 == 8) {
                    if (var8.getSlotIds() == null) {
                        MessageBox.show("仅异常状态使用", MessageBox.defaultColor);
                        return;
                    }

                    for (int var10 = 0; var10 < var8.getSlotIds().length; ++var10) {
                        int var3 = var8.getSlotId(var10);
                        if (var3 != 4 && var3 != 6 && var3 != 10) {
                            this.warnedAbnormal = true;
                        }
                    }

                    if (!this.warnedAbnormal) {
                        MessageBox.show("仅异常状态使用", MessageBox.defaultColor);
                        return;
                    }
                    this.warnedAbnormal = false;
                }
            }

            // Queues the single target, records action 6 on the unit and spends one item before
            // queueing its id.
            this.battleScreen.pushUnitQueue(this.getTarget());
            this.activeUnit.pushId(6);
            Engine.itemBag.removeItem(this.itemSlot, 1);
            this.activeUnit.enqueueItem(this.itemSlot);
            if (ConfigRecord.getPhysicDuration(this.itemSlot) == 2) {
                this.battleScreen.setTurnLocked(true);
            } else {
                this.battleScreen.setTurnLocked(false);
            }

            this.endAction();
        }

    }

    /**
     * Skill target picking, chosen by the skill's side (1 for heroes, 2 for monsters) and its
     * target count. A count of 1 cycles one target and 2 cycles a pair. Any other count keeps the
     * group that useSkill preset and waits for a confirm.
     */
    public void updateSkillMenu() {
        int var3 = Skill.getTargetCount(this.skillId);
        switch (Skill.getTargetSide(this.skillId)) {
            case 1:
                if (var3 == 1) {
                    this.updateTargetSelect(this.battleScreen.heroes);
                } else if (var3 == 2) {
                    this.updatePairTargets(this.battleScreen.heroes);
                } else if (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) {
                    this.battleScreen.pushUnitGroup(this.getTargets());
                    this.activeUnit.pushId(2);
                    this.activeUnit.addSkill(this.skillId);
                    this.endAction();
                }
                break;
            case 2:
                if (var3 == 1) {
                    this.updateTargetSelect(this.battleScreen.monsters);
                } else if (var3 == 2) {
                    this.updatePairTargets(this.battleScreen.monsters);
                } else if (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) {
                    this.battleScreen.pushUnitGroup(this.getTargets());
                    this.activeUnit.pushId(2);
                    this.activeUnit.addSkill(this.skillId);
                    this.endAction();
                }
                break;
            default:
        }
    }

    /**
     * Cycles a single target over the given fighters with wraparound. A confirm queues it, records
     * action 2 and the skill, and ends the action.
     */
    public void updateTargetSelect(Fighter[] var1) {
        if (GameCanvas.isLastPressed(8200)) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = var1.length - 1;
            }

            this.selectTarget(var1[this.selectedIndex]);
        } else if (GameCanvas.isLastPressed('\u4200')) {
            ++this.selectedIndex;
            if (this.selectedIndex >= var1.length) {
                this.selectedIndex = 0;
            }

            this.selectTarget(var1[this.selectedIndex]);
        } else if (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) {
            this.battleScreen.pushUnitQueue(this.getTarget());
            this.activeUnit.pushId(2);
            this.activeUnit.addSkill(this.skillId);
            this.endAction();
        }

    }

    /**
     * Cycles a pair of neighbouring fighters, the second one wrapping to index 0. With 4 monsters
     * and the cursor on 3, the pair is monsters 3 and 0. With two or fewer fighters the pair
     * cannot move, and only the confirm is read.
     */
    public void updatePairTargets(Fighter[] var1) {
        if (var1.length > 2) {
            if (GameCanvas.isLastPressed(8200)) {
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = var1.length - 1;
                }

                int var2 = this.selectedIndex + 1;
                if (var2 >= var1.length) {
                    var2 = 0;
                }

                Fighter[] var3 = new Fighter[]{var1[this.selectedIndex],
                        var1[var2]};
                this.selectTargets(var3);
            } else if (GameCanvas.isLastPressed('\u4200')) {
                ++this.selectedIndex;
                if (this.selectedIndex >= var1.length) {
                    this.selectedIndex = 0;
                }

                int var2 = this.selectedIndex + 1;
                if (var2 >= var1.length) {
                    var2 = 0;
                }

                Fighter[] var3 = new Fighter[]{var1[this.selectedIndex],
                        var1[var2]};
                this.selectTargets(var3);
            }
        }

        // The confirm is read for any list length and queues the current pair as a group.
        if (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) {
            this.battleScreen.pushUnitGroup(this.getTargets());
            this.activeUnit.pushId(2);
            this.activeUnit.addSkill(this.skillId);
            this.endAction();
        }

    }

    /**
     * Plain attack target picking over the monster array, wrapping at both ends. A confirm records
     * action 1 before queueing the target.
     */
    public void updateEnemyTargets() {
        if (GameCanvas.isLastPressed(8200)) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.battleScreen.monsters.length - 1;
            }

            this.selectTarget(this.battleScreen.monsters[this.selectedIndex]);
        } else if (GameCanvas.isLastPressed('\u4200')) {
            ++this.selectedIndex;
            if (this.selectedIndex >= this.battleScreen.monsters.length) {
                this.selectedIndex = 0;
            }

            this.selectTarget(this.battleScreen.monsters[this.selectedIndex]);
        } else if (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) {
            this.activeUnit.pushId(1);
            this.battleScreen.pushUnitQueue(this.getTarget());
            this.endAction();
        }

    }

    /**
     * Closes the menu after an action has been queued. Unless autoMode is 1, the unit joins the
     * scene's turn list and its group is set to -1. When turnQueue then holds exactly one entry
     * and the battle began with monsters, the scene moves to phase 2. The per-turn references are
     * cleared afterwards, so getTarget and getUnit fail until the next startTurn.
     */
    public void endAction() {
        this.battleScreen.setActionMenuOpen(false);
        this.battleScreen.setRedraw(true);
        if (BattleScene.autoMode != 1) {
            this.battleScreen.addTurnUnit(this.activeUnit);
            this.activeUnit.setGroup(-1);
        }

        if (this.battleScreen.turnQueue.size() == 1) {
            if (this.battleScreen.originalMonsters.length != 0) {
                this.battleScreen.setPhase(2);
            }
        }

        this.animator = null;
        this.savedAnimator = null;
        this.statusText = null;
        this.valueText = null;
        this.activeUnit = null;
        this.targetList = null;
        Config.release();
    }

    /**
     * Per-frame painting, skipped while GameMenuCanvas.checkKey1Match holds. It moves the bobbing
     * arrows, paints the layer for the current mode, then paints any visible message box centred
     * on screen.
     */
    public void draw(Canvas var1) {
        Canvas var2 = var1;
        if (!GameMenuCanvas.checkKey1Match()) {
            ++this.animTick;

            // Bob the target arrows up and down
            for (int var5 = 0; var5 < this.itemY.length; ++var5) {
                // The arrows move one pixel every 10 ticks: down at ticks 19, 39 and so on, up at
                // 9, 29 and so on, so they swing between two heights.
                if (this.animTick % 20 == 19) {
                    ++this.itemY[var5];
                } else if (this.animTick % 10 == 9) {
                    --this.itemY[var5];
                }
            }

            if (this.awaitingConfirm) {
                if (this.selectedIndex != 4) {
                    var1.setClip(0, this.topY, GameCanvas.getScreenWidth(), this.battleScreen.fontHeight + 1);
                } else {
                    var1.setClip(0, this.topY, GameCanvas.getScreenWidth(), this.battleScreen.fontHeight * 2 + 2);
                }
            } else {
                var1.setClip(0, this.topY, GameCanvas.getScreenWidth(), this.battleScreen.fontHeight * 2 + 2);
            }

            var1.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            switch (this.menuMode) {
                case 1:
                    if (this.animator != null) {
                        this.animator.paintChildren(var2);
                    }

                    // Command 4 shows the description of the unit's current skill as a marquee.
                    // Commands 0 to 3 print their label and mark the acting unit.
                    if (this.selectedIndex == 4) {
                        String var7 = "";
                        // Built once per selection; the label is added only when the unit
                        // hasLives.
                        if (this.statusText == null) {
                            boolean var6 = this.activeUnit.hasLives();
                            this.statusText = new StatusPanel();
                            if (var6) {
                                String var8 = Skill.getDescription(this.activeUnit.getCurrentSkill());
                                this.statusText.addLabel(var8 + "" + "", this.margin, this.topY, 236);
                            }
                        }

                        DrawHelper.drawMarquee(var2, Skill.getDescription(this.activeUnit.getCurrentSkill()), this.margin, this.topY,
                                GameCanvas.getScreenWidth() - this.margin, 2);
                    } else {
                        var2.setColor(-1);
                        String var9 = "";
                        if (this.selectedIndex == 0) {
                            var9 = "普通攻击";
                        } else if (this.selectedIndex == 1) {
                            var9 = "技能";
                        } else if (this.selectedIndex == 2) {
                            var9 = "物品";
                        } else if (this.selectedIndex == 3) {
                            var9 = "商店";
                        }

                        var2.drawOutlinedString(var9, this.margin, this.topY, 4 | 16, DrawHelper.textColor, DrawHelper.shadowColor);
                        this.drawUnitInfo(var2);
                    }

                    if (this.tipAnimator != null) {
                        this.tipAnimator.paintChildren(var2);
                    }
                    break;
                case 2:
                    this.drawStatus(var2);
                    break;
                case 3:
                    // While targets are picked, the arrows and names are drawn. Otherwise the list
                    // is painted over the top bar, with the scene's overlay turned off.
                    if (this.awaitingConfirm) {
                        this.drawSkillList(var2);
                    } else {
                        this.battleScreen.paintTopBar(var1);
                        BattleScene.showOverlay = false;
                        this.renderMenu(var1);
                        if (this.animator != null) {
                            this.animator.paintChildren(var2);
                        }
                    }
                    break;
                case 4:
                    if (this.awaitingConfirm) {
                        this.drawTargetList(var2);
                    } else {
                        this.battleScreen.paintTopBar(var1);
                        BattleScene.showOverlay = false;
                        this.paint(var1);
                        if (this.animator != null) {
                            this.animator.paintChildren(var2);
                        }
                    }
                    break;
                case 5:
                    this.drawEffects(var2);
                    if (this.showItemInfo) {
                        Engine.noteScreen.paint(var2);
                    }
                    break;
                case 6:
                    Engine.noteScreen.paint(var2);
            }

            // The message box is drawn last so it sits above every mode's layer.
            if (MessageBox.visible) {
                MessageBox.paint(var2, Engine.panelBorder, (GameCanvas.getScreenWidth() - MessageBox.width) / 2,
                        (GameCanvas.getScreenHeight() - MessageBox.height) / 2, 1);
            }
        }

    }

    /**
     * Paints the mode 5 overlay box in paint mode 1.
     */
    public void drawEffects(Canvas var1) {
        this.battleOverlay.paintMode = 1;
        this.battleOverlay.paint(var1);
    }

    /**
     * Mode 2 view: the arrow over the chosen monster, placed from getStatA rather than itemX, plus
     * its title and level.
     */
    public void drawStatus(Canvas var1) {
        var1.drawImage(this.arrowImage, this.getTarget().getStatA() - 6, this.itemY[0], 0);
        var1.drawOutlinedString(this.getTarget().getTitle() + " 等级" + this.getTarget().getLevel(), this.margin, this.topY, 0, DrawHelper.textColor, DrawHelper.shadowColor);
    }

    /**
     * Type 9 items get an arrow at each itemX/itemY position. Other items mark one target and
     * print its title.
     */
    public void drawTargetList(Canvas var1) {
        int var2 = ConfigRecord.getPhysicType(this.itemSlot);
        var1.setColor(-1);
        if (var2 == 9) {
            for (int var3 = 0; var3 < this.getTargets().length; ++var3) {
                var1.drawImage(this.arrowImage, this.itemX[var3], this.itemY[var3], 0);
            }
        } else {
            var1.drawImage(this.arrowImage, this.itemX[0], this.itemY[0], 0);
            var1.drawString(this.getTarget().getTitle(), this.margin, this.topY, 0);
        }

    }

    /**
     * Arrow x comes from each target's getStatA, while y comes from itemY. With several targets
     * the names are joined with spaces, and three or more are shown as one fixed label.
     */
    public void drawSkillList(Canvas var1) {
        int var2 = Skill.getTargetSide(this.skillId);
        int var3 = Skill.getTargetCount(this.skillId);
        var1.setColor(-1);
        switch (var2) {
            case 1:
                String var4;
                if (var3 == 1) {
                    var1.drawImage(this.arrowImage, this.getTarget().getStatA() - 6, this.itemY[0], 0);
                    var1.drawString(this.getTarget().getTitle(), this.margin, this.topY, 0);
                } else {
                    var4 = "";
                    int var5 = this.getTargets().length;

                    int var6;
                    for (var6 = 0; var6 < var5; ++var6) {
                        var1.drawImage(this.arrowImage, this.getTargets()[var6].getStatA() - 6, this.itemY[var6], 0);
                        var4 = var4 + this.getTargets()[var6].getTitle() + " ";
                    }

                    if (var5 < 3) {
                        var1.drawString(var4, this.margin, this.topY, 0);
                    } else {
                        var1.drawString("全体", this.margin, this.topY, 0);
                    }
                }
                break;
            case 2:
                if (var3 == 1) {
                    var1.drawImage(this.arrowImage, this.getTarget().getStatA() - 6, this.itemY[0], 0);
                    var1.drawOutlinedString(this.getTarget().getTitle() + " 等级" + this.getTarget().getLevel(),
                            this.margin, this.topY, 0, DrawHelper.textColor, DrawHelper.shadowColor);
                } else {
                    var4 = "";
                    int var5 = this.getTargets().length;

                    int var6;
                    for (var6 = 0; var6 < var5; ++var6) {
                        // On the monster side, targets whose facing is 7 get neither an arrow nor
                        // a name.
                        if (this.getTargets()[var6].getFacing() != 7) {
                            var1.drawImage(this.arrowImage, this.getTargets()[var6].getStatA() - 6, this.itemY[var6], 0);
                            var4 = var4 + this.getTargets()[var6].getTitle() + " ";
                        }
                    }

                    if (var5 < 3) {
                        var1.drawString(var4, this.margin, this.topY, 0);
                    } else {
                        var1.drawString("全体", this.margin, this.topY, 0);
                    }
                }
        }

    }

    /**
     * Arrow above the acting unit, with its title anchored to the right edge of the top strip.
     */
    public void drawUnitInfo(Canvas var1) {
        var1.drawImage(this.arrowImage, this.activeUnit.getStatA() - 6, this.itemY[0], 0);
        var1.drawOutlinedString(this.activeUnit.getTitle(), GameCanvas.getScreenWidth() - this.margin, this.topY, 24, DrawHelper.textColor, DrawHelper.shadowColor);
    }

    /**
     * Panel callback. It passes its three values unchanged to selectMenuItem in mode 1, useSkill
     * in mode 3 and useItem in mode 4; other modes ignore it.
     */
    public void handle(int var1, int var2, int var3) {
        switch (this.menuMode) {
            case 1:
                this.selectMenuItem(var1, var2, var3);
                break;
            case 3:
                this.useSkill(var1, var2, var3);
                break;
            case 4:
                this.useItem(var1, var2, var3);
        }

    }

    /**
     * Opens the mode 5 message box with a single entry and hides the scene overlay, unless
     * checkKey1Match holds.
     */
    public void openOverlay() {
        if (!GameMenuCanvas.checkKey1Match()) {
            this.battleOverlay = new MessageBox();
            this.battleOverlay.reset();
            this.battleOverlay.setEntry(0, 2, 2);
            this.battleOverlay.open();
            BattleScene.showOverlay = false;
            this.setMode(5);
        }
    }

    /**
     * Action 1 with an index of 100 or more picks item var3. Type 9 items preset all heroes, other
     * items start on hero 0, and target picking begins. Actions 2 to 5 with an index of 100 or
     * more move the grid to slot index-100 and rebuild the note and count panels, unless var3 is
     * already the item shown.
     */
    public void useItem(int var1, int var2, int var3) {
        if (var1 != 3 && var1 != 2 && var1 != 4 && var1 != 5) {
            if (var1 == 1 && var2 >= 100) {
                this.itemSlot = var3;
                if (ConfigRecord.getPhysicType(var3) == 9) {
                    this.selectTargets(this.battleScreen.heroes);
                    this.selectedIndex = 0;
                } else {
                    this.selectTarget(this.battleScreen.heroes[0]);
                    this.selectedIndex = 0;
                }

                this.awaitingConfirm = true;
                BattleScene.showOverlay = true;
            }
        } else if (var2 >= 100 && var3 != this.lastItemId) {
            this.moveGridCursor(var1, var2 - 100);
            String var6 = ConfigRecord.getPhysicNote(var3);
            this.statusText = new StatusPanel();
            this.statusText.addLabel(var6, this.margin, this.topY, 236);
            int var5 = Engine.itemBag.getItemCount(var3);
            String var7 = String.valueOf(var5);
            this.valueText = new StatusPanel();
            this.valueText.buildTitle(var7);
            this.lastItemId = var3;
        }

    }

    // Items come in pairs: shows the selected pair, hides the pair six slots away,
    // then shifts every item by the panel width
    public void moveGridCursor(int var1, int var2) {
        // Acts only when slot var2 is hidden. Actions 3 and 5 reveal the pair holding var2, hide
        // the pair six slots before it and move every child up by rowHeight. For example, action 3
        // onto slot 8 shows slots 8 and 9 and hides 2 and 3. Actions 2 and 4 hide the pair six
        // slots after and move every child down.
        int var3 = this.animator.count();
        int var4 = 6;
        if (!this.animator.childAt(var2).isVisible()) {
            if (var1 == 3 || var1 == 5) {
                if (var2 % 2 == 0) {
                    this.animator.childAt(var2).show();
                    if (var2 < var3 - 1) {
                        this.animator.childAt(var2 + 1).show();
                    }

                    if (var2 - var4 >= 0) {
                        this.animator.childAt(var2 - var4 + 1).hide();
                        this.animator.childAt(var2 - var4).hide();
                    }
                } else {
                    this.animator.childAt(var2).show();
                    this.animator.childAt(var2 - 1).show();
                    if (var2 - var4 - 1 >= 0) {
                        this.animator.childAt(var2 - var4).hide();
                        this.animator.childAt(var2 - var4 - 1).hide();
                    }
                }

                // Every child moves, hidden ones included, so all slot positions stay in step.
                for (int var5 = 0; var5 < var3; ++var5) {
                    SpriteObject var6 = this.animator.childAt(var5);
                    var6.setPosition(var6.getX(), var6.getY() - this.animator.rowHeight);
                }
            } else if (var1 == 2 || var1 == 4) {
                if (var2 % 2 == 0) {
                    this.animator.childAt(var2).show();
                    this.animator.childAt(var2 + 1).show();
                    if (var2 + var4 < var3) {
                        this.animator.childAt(var2 + var4).hide();
                    }

                    if (var2 + var4 + 1 < var3) {
                        this.animator.childAt(var2 + var4 + 1).hide();
                    }
                } else {
                    this.animator.childAt(var2).show();
                    this.animator.childAt(var2 - 1).show();
                    if (var2 + var4 - 1 < var3) {
                        this.animator.childAt(var2 + var4 - 1).hide();
                    }

                    if (var2 + var4 < var3) {
                        this.animator.childAt(var2 + var4).hide();
                    }
                }

                for (int var7 = 0; var7 < var3; ++var7) {
                    SpriteObject var8 = this.animator.childAt(var7);
                    var8.setPosition(var8.getX(), var8.getY() + this.animator.rowHeight);
                }
            }

        }
    }

    /**
     * Action 1 with an index of 100 or more picks skill var3 if the unit's MP covers its cost,
     * presets targets by side and count, and starts target picking. Action 1 with index 30 closes
     * the tip panel. Actions 2 to 5 do nothing.
     */
    public void useSkill(int var1, int var2, int var3) {
        if (var1 != 3 && var1 != 2 && var1 != 4 && var1 != 5) {
            if (var1 == 1) {
                if (var2 >= 100) {
                    int var4 = Skill.getTargetSide(var3);
                    this.skillId = var3;
                    if (this.activeUnit.getMp() >= Skill.getCost(var3)) {
                        int var5 = Skill.getTargetCount(var3);
                        // Side 1 targets the heroes, side 2 the monsters
                        switch (var4) {
                            case 1:
                                // A heroes-side skill with target count 0 is cast on the caster at
                                // once, with no target picking.
                                if (var5 == 0) {
                                    this.battleScreen.pushUnitQueue(this.activeUnit);
                                    this.activeUnit.pushId(2);
                                    this.activeUnit.addSkill(this.skillId);
                                    this.endAction();
                                    this.selectedIndex = 0;
                                } else if (var5 == 1) {
                                    this.selectTarget(this.battleScreen.heroes[0]);
                                    this.selectedIndex = 0;
                                } else if (var5 == 2) {
                                    // Count 2 is capped by the team size, so a lone hero yields a
                                    // one-element group.
                                    if (var5 > this.battleScreen.heroes.length) {
                                        var5 = this.battleScreen.heroes.length;
                                    }

                                    BattleController[] var6 = new BattleController[var5];

                                    for (int var7 = 0; var7 < var5; ++var7) {
                                        var6[var7] = this.battleScreen.heroes[var7];
                                    }

                                    this.selectTargets(var6);
                                    this.selectedIndex = 0;
                                } else {
                                    this.selectTargets(this.battleScreen.heroes);
                                    this.selectedIndex = 0;
                                }
                                break;
                            case 2:
                                if (var5 == 1) {
                                    this.selectTarget(this.battleScreen.monsters[0]);
                                    this.selectedIndex = 0;
                                } else if (var5 == 2) {
                                    if (var5 > this.battleScreen.monsters.length) {
                                        var5 = this.battleScreen.monsters.length;
                                    }

                                    Enemy[] var8 = new Enemy[var5];

                                    for (int var9 = 0; var9 < var5; ++var9) {
                                        var8[var9] = this.battleScreen.monsters[var9];
                                    }

                                    this.selectTargets(var8);
                                    this.selectedIndex = 0;
                                } else {
                                    this.selectTargets(this.battleScreen.monsters);
                                    this.selectedIndex = 0;
                                }
                        }

                        this.awaitingConfirm = true;
                        BattleScene.showOverlay = true;
                    } else {
                        // Shown when MP is below the skill's cost; the skill stays recorded in
                        // skillId, but no targets are set.
                        MessageBox.show("内力不足", MessageBox.defaultColor);
                    }
                } else if (var2 == 30) {
                    this.tipAnimator = null;
                }
            }

        }
    }

    /**
     * Puts the arrow 6 pixels left of getStatA and 14 pixels above getStatC minus getStatD. For
     * example, statA 100, statC 80 and statD 30 give (94, 36). It also sets awaitingConfirm again.
     */
    public void layoutSingleTarget(Fighter var1) {
        this.itemX = new int[1];
        this.itemY = new int[1];
        this.itemX[0] = var1.getStatA() - 6;
        this.itemY[0] = var1.getStatC() - var1.getStatD() - 14;
        this.awaitingConfirm = true;
    }

    /**
     * Same placement per fighter as layoutSingleTarget, but awaitingConfirm is left as it is.
     */
    public void layoutTargets(Fighter[] var1) {
        this.itemX = new int[var1.length];
        this.itemY = new int[var1.length];

        for (int var2 = 0; var2 < var1.length; ++var2) {
            this.itemX[var2] = var1[var2].getStatA() - 6;
            this.itemY[var2] = var1[var2].getStatC() - var1[var2].getStatD() - 14;
        }

    }

    /**
     * Runs the command picked on the panel with action 1: 0 attack, 1 skills, 2 items, 3 overlay,
     * 4 note screen. selectedIndex takes var2 for every action, and draw uses it to choose the top
     * label.
     */
    public void selectMenuItem(int var1, int var2, int var3) {
        this.selectedIndex = var2;
        if (var1 == 1) {
            this.awaitingConfirm = false;
            this.battleScreen.setTurnLocked(false);
            if (var2 == 0) {
                this.savedAnimator = this.animator;
                this.animator = null;
                boolean var18 = false;

                // The first non-null monster with HP left becomes the default target, and its
                // index becomes the cursor.
                for (int var19 = 0; var19 < this.battleScreen.monsters.length; ++var19) {
                    if (this.battleScreen.monsters[var19] != null) {
                        if (this.battleScreen.monsters[var19].getHp() > 0) {
                            this.selectTarget(this.battleScreen.monsters[var19]);
                            this.selectedIndex = var19;
                            var18 = true;
                            break;
                        }
                    }
                }

                if (var18) {
                    this.setMode(2);
                    this.awaitingConfirm = true;
                }

            } else if (var2 == 1) {
                this.selectedRow = 0;
                this.scrollTop = 0;
                this.itemIds = new int[0];
                this.itemNames = new String[0];
                // Skills open only when the unit passes isVisible; otherwise a tip panel shows a
                // message and the mode stays 1.
                if (this.activeUnit.isVisible()) {
                    this.lastItemId = 0;
                    int[] var6 = this.activeUnit.getInventoryIds();
                    String[] var7 = new String[var6.length];
                    this.itemDescs = new String[var6.length];

                    for (int var8 = 0; var8 < var7.length; ++var8) {
                        var7[var8] = Skill.getName(var6[var8]);
                        this.itemDescs[var8] = Skill.getDescription(var6[var8]);
                    }

                    this.itemIds = var6;
                    this.itemNames = var7;
                    this.savedAnimator = this.animator;
                    this.pendingSwitch = false;
                    this.animator = null;
                    this.statusText = null;
                    this.valueText = null;
                    // An empty skill list still opens mode 3, with a fixed label in statusText.
                    if (var7.length <= 0) {
                        this.statusText = new StatusPanel();
                        this.statusText.addLabel("没有魔法", this.margin, this.topY, 236);
                    }

                    this.setMode(3);
                    this.battleScreen.setRedraw(false);
                } else {
                    this.tipAnimator = new MenuScreen();
                    this.tipAnimator.showMessage("禁魔状态无法使用魔法");
                    this.tipAnimator.setListener(this);
                }

                // Runs on both paths. On the tip path the list was reset to empty, which gives 0.
                this.visibleCount = this.itemIds.length > 3 ? 3 : this.itemIds.length;
            } else if (var2 == 2) {
                this.selectedRow = 0;
                this.scrollTop = 0;
                this.lastItemId = 0;
                int[] var10 = Engine.itemBag.getItemIds();
                String[] var11 = new String[var10.length];
                this.itemDescs = new String[var10.length];

                for (int var12 = 0; var12 < var11.length; ++var12) {
                    var11[var12] = ConfigRecord.getPhysicName(var10[var12]);
                    this.itemDescs[var12] = ConfigRecord.getPhysicNote(var10[var12]);
                }

                this.itemIds = var10;
                this.itemNames = var11;
                this.savedAnimator = this.animator;
                this.animator = null;
                this.statusText = null;
                this.valueText = null;
                this.visibleCount = this.itemIds.length > 3 ? 3 : this.itemIds.length;
                // Seeds the count shown for the first item, since the cursor starts there.
                if (this.visibleCount > 0) {
                    this.countText = "" + Engine.itemBag.getItemCount(this.itemIds[0]);
                }

                this.battleScreen.setRedraw(false);
                this.setMode(4);
            } else if (var2 == 3) {
                this.savedAnimator = this.animator;
                this.openOverlay();
            } else if (var2 == 4) {
                Engine.noteScreen.openRank();
                this.setMode(6);
                BattleScene.showOverlay = false;
            }

        }
    }

    /**
     * Queues skill var1 as action 2, closes the turn, then leaves the note screen.
     */
    public void confirmSelection(int var1) {
        this.activeUnit.addSkill(var1);
        this.activeUnit.pushId(2);
        this.endAction();
        Engine.noteScreen.exit();
    }

    /**
     * Drops the references held for the battle, including the static frameStyle, which every
     * instance shares until loadResources sets it again.
     */
    public void reset() {
        this.animator = null;
        this.savedAnimator = null;
        this.tipAnimator = null;
        this.statusText = null;
        this.valueText = null;
        this.arrowImage = null;
        frameStyle = null;
        this.activeUnit = null;
        this.battleScreen = null;
        this.targetList = null;
        this.cursorImage = null;
        this.portraitImage = null;
        this.frameImage = null;
        this.iconImage = null;
        this.highlightImage = null;
        this.shadowImage = null;
    }

    /**
     * Clears the static panel sprites that loadResources set.
     */
    public static void unloadResources() {
        panziSprite = null;
        panziImage = null;
    }
}
