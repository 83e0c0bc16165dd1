/*
 * Holds one party member's battle state on top of Fighter. It loads a role's stats and resource
 * paths from role records and builds the role's Sprite2 animation. Each frame, performAction runs
 * a small state machine keyed by getFacing(), switching sprite actions through setStatF, and
 * render draws the sprite plus rising digit numbers for a "+" value (getCooldown) and negative
 * values (getStatus). Call order matters: loadStats or loadProfile supplies the resource paths,
 * then initBattle loads the sprite and calls setRound, whose layout values the number animations
 * depend on. tickProgress fills the action gauge; addExperience, levelUp and growStats handle
 * levels; equipItem and unequipItem add and remove equipment bonuses.
 */
package unnamed;

import java.util.Vector;

/**
 * 
 * Role sprite
 */
public class BattleController extends Fighter {
    public static int DEFAULT_LIMIT = 50;
    public int tick=0;
    /**
     * Three head frames, indexed by bonusRate in drawHeads. They are filled by loadStaticSprites
     * and nulled by releaseSprites.
     */
    public static GameImage[] headKuangs;
    public static GameImage menuFrame;

    private GameImage portrait;
    private GameImage portraitFrame;

    /**
     * Step counter of comboState. It runs 1..4 and wraps to 0 at 5; initBattle and clearQueues
     * reset it. It is a different value from getPhase(), which returns the sprite's current
     * action.
     */
    public int phase;

    /**
     * Value returned by getFacing and written by setFacing; it selects the branch in performAction
     * and in render.
     */
    private int state;
    /**
     * FIFO of ids: pushId appends at the end, getSlot reads the front and onTick drops the front.
     * It starts empty in initBattle, clearQueues and reset2.
     */
    private int[] pendingIds;

    private boolean fleeSucceeded;

    private boolean stealSucceeded;

    public int roleClass; 

    public int tag;


    /**
     * Counted down by loseLife; hasLives stays true while this is above zero.
     */
    private int lives = 10;
    /**
     * Action gauge. It counts up to 40 in tickProgress, is then set to 41 so the full gauge
     * reports only once, and drawCastBar draws progress/40 of the bar.
     */
    private int progress;
    private boolean dirty;
    /**
     * Carry-over for the gauge: each tick adds getSpeedTotal()+50, and each time it passes 100,
     * 100 is removed and progress gains one step.
     */
    private int progressAccum;


    /**
     * Skill objects queued by addSkill; getSkill reads element 0 and update releases and removes
     * it. It is null after reset2 until initBattle or clearQueues runs.
     */
    Vector skillQueue;
    /**
     * ConfigRecord entries queued by enqueueItem, read by peekItem and removed by popItem.
     */
    Vector itemQueue;
    /**
     * Skill built by enqueueItem and driven while the state is 6 (chargeState and performAction).
     */
    Skill currentSkill;
    /**
     * Frames left before castState plays action 4. While it is above zero, drawEnemyFloat neither
     * clears damageSlot nor draws the frenzy image.
     */
    private int castTimer;
    private int progressY;

    /**
     * Layout copied in setRound from getStatA, getStatC, getStatE and getStatD; the floating
     * numbers are placed relative to these values.
     */
    int centerX;

    int baseY;
    int barWidth;
    int barHeight;
    int startX;
    /**
     * Five damage-number slots. A slot holds its value (0 means free), its x position, a y value
     * and an animation counter per character, its rest line, and how many characters are shown.
     */
    int[] damageX;
    int[] damageValues;
    int[][] damageY;
    int[] damageMaxY;
    int[][] damageAnim;
    int[] damageLen;
    /**
     * State of the single "+" number: a y value and a timer per character, and how many characters
     * are shown. onCooldownSet resets it.
     */
    int[] floatY;
    int[] floatTimer;
    int floatCount;
    int[] comboY;
    int[] comboTimer;
    int comboCount;

    public static int money=0;

    /**
     * levelUp only runs below BREAK_LEVEL and below LEVEL_CAP (a LEVEL_CAP of 0 removes that cap);
     * addExperience caps exp once level reaches BREAK_LEVEL.
     */
    public static int LEVEL_CAP=15;
    public static int BREAK_LEVEL=50;
    /**
     * ROLE_ID_A..C are compared with roleId%100 in growStats; ROLE_ID_SPECIAL is compared with
     * roleId%1000 in initBattle to pick the portrait.
     */
    public static int ROLE_ID_A =66;
    public static int ROLE_ID_B =67;
    public static int ROLE_ID_C =68;
    public static int ROLE_ID_SPECIAL =167;
    /**
     * Set when the sprite reaches its last frame and cleared when it is seen back at frame 0;
     * checkTurn uses it to count one full loop.
     */
    private boolean turnPending;
    /**
     * Number of animation loops left before checkTurn reports a turn. setStatF resets it to 1, and
     * skillState restarts the skill only while it is above zero.
     */
    private int actionCount;
    /**
     * Ids added by equipItem (equipment gestures) and addInventoryItem; addUnique skips ids
     * already present.
     */
    public IntList inventory;
    /**
     * Five equipment slots indexed by EquipData.getSlot; -1 marks an empty slot.
     */
    public int[] equipSlots;
    GameImage portraitOverlay;
    private static int COUNT_COLOR_A;
    private static int COUNT_COLOR_B;
    private static GameImage cachedSprite;
    private static GameImage barFillSprite;
    private static GameImage hpBarSprite;
    private static GameImage mpBarSprite;
    private static GameImage frameSprite;
    private static Sprite2 spellSprite;


    /**
     * Heads are drawn at BASE_X + headSpacing*bonusRate; for example, bonusRate 2 gives 18 + 140 =
     * 158.
     */
    public static  int BASE_X=18;
    private int headSpacing=70;
    /**
     * Evaluated once at class load: screen height minus 80, so a 320-pixel screen gives 240. A
     * later change in screen height does not move it.
     */
    public static int panelY=GameCanvas.getScreenHeight()-85+5;
    /**
     * Slot filled by the latest onStatusNegative. drawEnemyFloat skips this slot, so the newest
     * number stays hidden until castTimer reaches 0 and the slot index is reset to -1.
     */
    private int damageSlot;
    public String resourcePathA;
    public String resourcePathB;
    /**
     * One-shot flag for skillState. It is cleared after the skill is started for actions 9-11 and
     * set again when the skill finishes, so the skill is not restarted every frame.
     */
    public boolean autoAttack=true;


    /**
     * Allocates the five damage slots with empty per-character arrays (onStatusNegative fills
     * them) and sets all equipment slots to empty.
     */
    public BattleController() {
        damageX=new int[5];
        damageValues=new int[5];
        damageY=new int[5][];
        damageAnim=new int[5][];
        damageLen=new int[5];
        damageMaxY=new int[5];

        inventory=new IntList();

        equipSlots=new int[]{-1,-1,-1,-1,-1};
        setKind(1);
    }

    /**
     * Loads both archive entries in one call. If loadAll returns null, Sprite2 receives two null
     * byte arrays. The sprite starts at frame 0 with one loop counted.
     */
    public void loadBattleData(String pathA, String pathB){
        String[] strings=new String[2];
        strings[0]=pathA;
        strings[1]=pathB;
        byte[][] data=new byte[2][];
        byte[][] loaded= ResourceArchive.loadAll(strings);
        if(loaded!=null){
            data=loaded;
        }
        stats=new Sprite2(pathA, pathB,data[0],data[1]);
        stats.setFrame(0);
        setActionCount(1);
    }

    /**
     * Stores the role's position index (0..2, used by drawHeads and drawCastBar) and picks the
     * sprite size for it; any other value keeps the previous size. It only recomputes layout when
     * stats exists, so it must follow loadBattleData. Its last three calls rebuild the number
     * animations from the new layout.
     */
    public void setRound(int round) {
        bonusRate=round;
        if(stats!=null){
            if(bonusRate==0){
                stats.setSize(185,170);
            }else if(bonusRate==1){
                stats.setSize(210,220);
            }else if(bonusRate==2){
                stats.setSize(210,120);
            }
            centerX=getStatA();
            baseY=getStatC();
            barWidth=getStatE();
            barHeight=getStatD();
            onCooldownSet();
            onStatusNegative();
            onStatusZero();
        }
    }


    /**
     * Reads one role record by column index; parseInt throws NumberFormatException on non-numeric
     * columns. Column 2 packs class and level, so 1205 gives level 5 and roleClass 12. HP and MP
     * start full and exp at 0.
     */
    public void loadStats(int roleId) {
        this.roleId=roleId;
        String levelText=String.valueOf(roleId);
        title = loadRoleRecord(levelText,1);
        maxHp = Integer.parseInt(loadRoleRecord(levelText,5));
        maxMp = Integer.parseInt(loadRoleRecord(levelText,6));
        hp =maxHp;
        mp =maxMp;
        level = Integer.parseInt(loadRoleRecord(levelText,2)) %100;
        roleClass = Integer.parseInt(loadRoleRecord(levelText,2)) /100;
        exp = 0;
        attack = Integer.parseInt(loadRoleRecord(levelText,7));
        defense = Integer.parseInt(loadRoleRecord(levelText,8));
        agility = Integer.parseInt(loadRoleRecord(levelText,9));
        magicDefense = Integer.parseInt(loadRoleRecord(levelText,10));
        speed = Integer.parseInt(loadRoleRecord(levelText,11));
        critRate = Integer.parseInt(loadRoleRecord(levelText,12));
        tag= Integer.parseInt(loadRoleRecord(levelText,16));
        resourcePathA = loadRoleRecord(levelText,13);
        resourcePathB = loadRoleRecord(levelText,14);
        Config.release();
    }

    /**
     * Must run before any draw method, since they read these static images and colors.
     */
    public static void loadStaticSprites(){
        COUNT_COLOR_A=5;
        COUNT_COLOR_B=9;
        barFillSprite= Utils.loadImage("/LM2/fightUI/jindu.png");
        hpBarSprite= Utils.loadImage("/LM2/fightUI/xue.png");
        mpBarSprite= Utils.loadImage("/LM2/fightUI/lan.png");
        frameSprite= Utils.loadImage("/LM2/fightUI/biankuang.png");
        headKuangs=new GameImage[3];
        for(int i=0;i<headKuangs.length;i++){
            headKuangs[i]= Utils.loadImage("/LM2/fightUI/headKuang"+i+".png");
        }
        menuFrame = Utils.loadImage("/LM2/menu/mp.png");
        spellSprite=DrawHelper.createLocalizedText("/LM2/fightUI/mofa.sprite", "/LM2/fightUI/mofa.png");
    }

    /**
     * Expects resourcePathA/B from loadStats or loadProfile. It rebuilds the sprite, then runs
     * setRound so layout comes from the new sprite. Portraits load only when none are held; roleId
     * 1066 gives "/LM2/fightUI/660.png" and "/LM2/menu/661.png". The gauge starts at a random
     * value, and a role with no HP enters with 1 HP.
     */
    public void initBattle() {
        loadBattleData(resourcePathA,resourcePathB);
        setRound(bonusRate);
        if(portraitOverlay==null&&portrait==null){
            if(roleId%1000 ==ROLE_ID_SPECIAL){
                portrait= Utils.loadImage("/LM2/fightUI/670.png");
            }else {
                portrait= Utils.loadImage("/LM2/fightUI/"+(roleId% 1000)+"0.png");
            }
        }
        if(portraitFrame==null){
            portraitFrame= Utils.loadImage("/LM2/menu/"+(roleId% 1000)+"1.png");
        }
        skillQueue = new Vector();
        itemQueue = new Vector();
        pendingIds =new int[0];
        reset();
        onReset();
        setProgress(Utils.randomBetween(0, 39));
        setFacing(0);
        stats.setFrame(0);
        phase=0;
        if(getHp()<=0){
            setHp(1);
        }
    }

    public GameImage getPortrait() {
        return portrait;
    }

    public GameImage getPortraitFrame() {
        return portraitFrame;
    }

    /**
     * Bars are revealed by clipping: with a 60-pixel HP bar, hp 45 and maxHp 90, the clip is
     * 60*45/90 = 30 pixels wide. getMaxHp() and getMaxMp() must be nonzero. The clip is restored
     * to the full screen before the text is drawn.
     */
    public void drawStatusBar(Canvas g){
        int halfH= menuFrame.getHeight()/ 2;
        int boxX = BASE_X + 79 ;
        int barX = BASE_X + 79 ;
        g.setClip(0,0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        DrawHelper.drawNumberLine(menuFrame,g,1, 2,0x10 | 4,barX,panelY + 43,-1,-1);
        DrawHelper.drawNumberLine(menuFrame,g,0, 2,0x10 | 4,barX,panelY + halfH + 50,-1,-1);
        g.drawImage(frameSprite,barX + menuFrame.getWidth() + 4,panelY + 43,0x10 | 4);
        g.drawImage(frameSprite,barX + menuFrame.getWidth() + 4,panelY + halfH + 50,0x10 | 4);
        g.setClip(barX + menuFrame.getWidth()+6,panelY + 45, hpBarSprite.getWidth() * getHp() / getMaxHp(), hpBarSprite.getHeight());
        g.drawImage(hpBarSprite,barX + menuFrame.getWidth()+6,panelY + 45,0);
        g.setClip(barX + menuFrame.getWidth()+6,panelY + halfH + 52, mpBarSprite.getWidth() * getMp() / getMaxMp(), mpBarSprite.getHeight());
        g.drawImage(mpBarSprite,barX + menuFrame.getWidth()+6,panelY + halfH + 52,0);
        g.setClip(0,0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        int textX = BASE_X + 79 + menuFrame.getWidth() + 55 + 2;
        int textY = panelY + 43;
        DrawHelper.drawNumberString(Engine.numImage,g, String.valueOf(getHp()) +"/"+ getMaxHp(),textX,textY, COUNT_COLOR_A, COUNT_COLOR_B);
        DrawHelper.drawNumberString(Engine.numImage,g, String.valueOf(getMp()) +"/"+ getMaxMp(),textX,textY + halfH + 7, COUNT_COLOR_A, COUNT_COLOR_B);
    }

    /**
     * Same reset as initBattle without reloading the sprite or portraits; the gauge restarts at 0
     * instead of a random value.
     */
    public void clearQueues() {
        skillQueue = new Vector();
        itemQueue = new Vector();
        pendingIds =new int[0];
        reset();
        onReset();
        setProgress(0);
        setFacing(0);
        phase=0;
    }

    /**
     * Loads only the fields initBattle and the menus need (paths, class, tag and title), leaving
     * stats and level untouched.
     */
    public void loadProfile(int roleId) {
        this.roleId=roleId;
        String levelText=String.valueOf(roleId);
        resourcePathA = loadRoleRecord(levelText,13);
        resourcePathB = loadRoleRecord(levelText,14);
        roleClass = Integer.parseInt(loadRoleRecord(levelText,2)) /100;
        tag= Integer.parseInt(loadRoleRecord(levelText,16));
        title = loadRoleRecord(levelText,1);
        Config.release();
    }

    public void setLives(int lives) {
        this.lives = lives;
    }

    public int getLives() {
        return lives;
    }

    /**
     * Called once per frame. It advances the sprite and then runs the handler for the current
     * state; states 5 and above 7 only animate. State 2 needs a skill in skillQueue, and state 6
     * needs currentSkill set.
     */
    public void performAction() {
        stats.update();
        switch(getFacing()){
            case 0:
                idleState();
                break;
            case 1:
                comboState();
                break;
            case 2:
                skillState();
                getSkill().update();
                break;
            case 3:
                castState();
                break;
            case 4:
                guardState();
                break;
            case 6:
                chargeState();
                getCurrentSkill().update();
                break;
            case 7:
                stunState();
                break;
        }
    }

    /**
     * setStatF also resets the loop count, so the action is set only when it differs from the one
     * running.
     */
    public void guardState() {
        if(getPhase() !=3){
            setStatF(3);
        }
    }

    /**
     * On entry it switches to action 2 and starts currentSkill. When the skill reports state 1 the
     * role returns to state 0.
     */
    private void chargeState() {
        if(getPhase() !=2){
            setStatF(2);
            getCurrentSkill().setState(2);
        }
        if(getCurrentSkill().getState()==1){
            setFacing(0);
        }
    }

    /**
     * Holds action 6 for as long as the state stays 7.
     */
    public void stunState() {
        if(getPhase() !=6){
            setStatF(6);
        }
    }

    /**
     * Waits castTimer frames, then plays action 4 once and returns to state 0 and action 0 when
     * the sprite reports it has finished. With castTimer 3, action 4 starts on the third call.
     */
    public void castState() {
        castTimer--;
        if(castTimer<=0){
            damageSlot =-1;
            if(getPhase() !=4){
                setStatF(4);
            }
            if(stats.isFinished()){
                setFacing(0);
                castTimer=0;
                setStatF(0);
            }
        }
        System.out.println("----"+stats.getAction());
    }

    public void setCastTimer(int castTimer) {
        this.castTimer = castTimer;
    }

    // set on the attacker (5) and on hit heroes (3) by BattleScene; stored only, nothing reads it
    public void setProgressY(int progressY) {
        this.progressY = progressY;
    }

    /**
     * Starts the queued skill together with action 2, or with the current action if it is 9-11.
     * When getSkill() reports state 1, the role goes back to action 0 and state 0.
     */
    public void skillState() {
        spellSprite.update();
        if(actionCount>0){
            // actions 9-11 keep their own animation; only the skill sprite is restarted once
            if((getPhase() ==9||getPhase() ==10||getPhase() ==11)&&autoAttack){
                autoAttack=false;
                getSkill().setState(2);
            }else if(getPhase() !=2&&autoAttack){
                setStatF(2);
                getSkill().setState(2);
            }
        }
        if(getSkill().getState()==1){
            setStatF(0);
            autoAttack=true;
            setFacing(0);
        }
    }

    /**
     * Plays action 7 and then steps one phase per completed loop from checkTurn: 1 plays action 8,
     * 2 plays 1, 3 plays 7 and 4 plays 8. At phase 5 it wraps to 0 and returns the role to state 0
     * with action 0.
     */
    public void comboState() {
        if(phase ==0&& getPhase() !=7){
            setStatF(7);
        }
        if(checkTurn()){
            phase++;
            if(phase ==5){
                phase =0;
                setFacing(0);
                if(getPhase() !=0){
                    setStatF(0);
                }
            }
            if(phase ==1){
                if(getPhase() !=8){
                    setStatF(8);
                }
            }else if(phase ==2){
                if(getPhase() !=1){
                    setStatF(1);
                }
            }else if(phase ==3){
                if(getPhase() !=7){
                    setStatF(7);
                }
            }else if(phase ==4){
                if(getPhase() !=8){
                    setStatF(8);
                }
            }
        }
    }

    /**
     * Below 30% of max HP, integer math, the idle action is 5: with maxHp 100, hp 29 qualifies and
     * hp 30 does not.
     */
    public void idleState(){
        if(getHp()<getMaxHp()*3/10){
            if(getPhase() !=5){
                setStatF(5);
            }
        }else{
            if(getPhase() !=0){
                setStatF(0);
            }
        }
    }

    /**
     * Draws the sprite first so the spell overlay (state 2) and the numbers appear on top of it.
     */
    public void render(Canvas g){
        stats.draw(g);
        switch(getFacing()){
            case 2:
                spellSprite.draw(g, stats.getX(), stats.getY());
                break;
            case 3:
                drawCast(g);
                break;
        }
        drawDamage(g);
    }

    public void drawCast(Canvas g) {
        if(castTimer<=0){

        }
    }

    /**
     * damageValues always has five entries, so the damage pass runs every frame; the "+" pass runs
     * only while getCooldown() is positive.
     */
    public void drawDamage(Canvas g) {
        if(getCooldown()>0){
            drawPlayerFloat(g);
        }
        if(damageValues.length>0){
            drawEnemyFloat(g);
        }

    }

    /**
     * Reveals "+value" one character at a time, 11 pixels apart, starting with two characters.
     * Each new character rises 1 pixel per frame for three frames, then sinks back to the rest
     * line. Once every character is shown and the last has aged past 18 frames, the animation
     * resets and the cooldown is set to 0. floatY has five entries, so the value must have at most
     * four digits.
     */
    public void drawPlayerFloat(Canvas g) {
        char[] chars=("+"+String.valueOf(getCooldown())).toCharArray();
        int length=chars.length;
        for(int i = 0; i< floatCount; i++){
            DrawHelper.drawDigit(BattleScene.dashuImage,g,chars[i]-'0',startX + 11 * i,floatY[i], BattleScene.dashuWidth, BattleScene.dashuHeight);
        }

        for(int i=1;i< floatCount;i++){
            floatTimer[i]++;
            if(floatTimer[i]>3){
                floatY[i]++;
                if(floatY[i]>=baseY- barHeight - BattleScene.dashuHeight){
                    floatY[i] =baseY- barHeight - BattleScene.dashuHeight;
                }
            }
        }
        if(floatTimer[floatCount -1]>3){
            if(floatCount==length){
                if(floatTimer[floatCount -1]>18){
                    onCooldownSet();
                    setCooldown(0);
                }
            }else {
                floatCount++;
            }
        }else {
            floatY[floatCount -1]--;
        }
    }

    /**
     * Runs the same reveal as drawPlayerFloat for each filled slot except damageSlot; the negative
     * value's text begins with '-'. A slot is freed once its last character has aged past 18
     * frames, but not while the state is 3.
     */
    public void drawEnemyFloat(Canvas g) {
        if(castTimer<=0){
            damageSlot =-1;
            if(getStatus()<0){
                if(isEnabled()){
                    g.drawImage(BattleScene.frenzyImage,centerX, baseY -getStatD()/3,1 | 0x20);
                }
            }
        }

        for(int i=0;i<damageValues.length;i++){
            if(damageValues[i] ==0||i== damageSlot){
                continue;
            }
            char[] chars=(String.valueOf(damageValues[i])).toCharArray();
            int length=chars.length;
            for(int j=0;j<damageLen[i];j++){
                DrawHelper.drawDigit(BattleScene.dashuImage,g,chars[j]-'0',damageX[i]+11*j, damageY[i][j], BattleScene.dashuWidth, BattleScene.dashuHeight);
            }

            for(int k=1;k<damageLen[i];k++){
                damageAnim[i][k]++;
                if(damageAnim[i][k]>3){
                    damageY[i][k]++;
                    if(damageY[i][k]>=damageMaxY[i]){
                        damageY[i][k]=damageMaxY[i];
                    }
                }
            }
            if(damageAnim[i][damageLen[i]-1]>3){
                if(damageLen[i]>=length){
                    if(damageAnim[i][damageLen[i]-1]>18&&getFacing()!=3){
                        clearDamage(i);
                        setStatus(0);
                    }
                }else {
                    damageLen[i]++;
                }
            }else {
                damageY[i][damageLen[i]-1]--;
            }

        }
    }

    /**
     * Resets the "+" animation: characters start at the rest line above the bar, and x starts at
     * the bar's left edge. For example, centerX 100 and barWidth 40 give x = 80.
     */
    public void onCooldownSet() {
        startX = centerX -barWidth/2;
        floatY = new int[5];
        floatTimer =new int[5];
        for (int i=0;i<floatY.length;i++ ) {
            floatY[i]=baseY- barHeight - BattleScene.dashuHeight;
            floatTimer[i]=0;
        }
        floatCount=2;
    }

    public void onStatusNegative() {
        if(getStatus()<0){
            damageSlot=0;
            for(int i=0;i<damageValues.length;i++){
                if(damageValues[i]==0){
                    damageSlot=i;
                    break;
                }
            }
            damageValues[damageSlot]=getStatus();
            damageY[damageSlot]=new int[5];
            damageAnim[damageSlot]=new int[5];
            for(int j=0;j<damageY[damageSlot].length;j++){
                damageX[damageSlot] = centerX -barWidth/2+4*damageSlot;
                damageMaxY[damageSlot] = baseY- barHeight -10*damageSlot- BattleScene.dashuHeight;
                damageY[damageSlot][j]=damageMaxY[damageSlot];
                damageAnim[damageSlot][j]=0;
            }
            damageLen[damageSlot]=2;
        }
    }

    /**
     * Frees the slot (0 marks it free for onStatusNegative) and disables the flag that
     * drawEnemyFloat checks before drawing the frenzy image.
     */
    public void clearDamage(int slot) {
        char[] chars =null;
        if(GameMenuCanvas.checkKey1Match()) {
            return;
        }
        damageValues[slot]=0;

        setEnabled(false);
    }



    public void onStatusZero() {
        comboY=new int[2];
        comboTimer=new int[2];
        for(int i=0;i<comboY.length;i++){
            comboY[i]=baseY;
            comboTimer[i]=0;
        }
        comboCount=1;
    }

    /**
     * Calls growStats once per missing level, and each call raises level by one; so 3 to 6 means
     * three calls. It does nothing when target is at or below the current level.
     */
    public void growToLevel(int target){
        for(int n= level; n<target; n++){
            growStats();
        }
    }

    public void setLevel(int level){
        this.level=level;
    }

    /**
     * Column layout for one role: bonusRate selects both the x position and the head frame, so it
     * must be 0..2 to index headKuangs.
     */
    public void drawHeads(Canvas g) {
        int x = BASE_X;
        int halfH= menuFrame.getHeight()/ 2;
        g.setClip(0,0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        DrawHelper.drawNumberLine(menuFrame,g,1, 2,0x10 | 4,x+headSpacing* bonusRate,panelY + 44,-1,-1);
        DrawHelper.drawNumberLine(menuFrame,g,0, 2,0x10 | 4,x+headSpacing* bonusRate,panelY + halfH + 50,-1,-1);
        g.drawImage(headKuangs[bonusRate],x+headSpacing* bonusRate,panelY,0x10 | 4);
        int textX = x + headSpacing * bonusRate + 15;
        int textY = panelY + 43;
        DrawHelper.drawNumberString(Engine.numImage,g, String.valueOf(getHp()) +"/"+ getMaxHp(),textX,textY, COUNT_COLOR_A, COUNT_COLOR_B);
        DrawHelper.drawNumberString(Engine.numImage,g, String.valueOf(getMp()) +"/"+ getMaxMp(),textX,textY +halfH+6, COUNT_COLOR_A, COUNT_COLOR_B);
    }

    /**
     * The gauge fill is clipped to progress/40 of the image width: with an 80-pixel image,
     * progress 20 shows 40 pixels. At 41 the clip only slightly exceeds the image, so it stays
     * full.
     */
    public void drawCastBar(Canvas g) {
        if(portraitOverlay!=null){

        }
        int offsetX=1;
        int offsetY=1;
        int unusedOffset=0;
        int x = BASE_X;
        g.drawImage(frameSprite,x + headSpacing * bonusRate+8,panelY + 30,0x10 | 4);
        g.setClip(offsetX+ x + headSpacing * bonusRate+9,panelY + 31 +offsetY, progress * barFillSprite.getWidth() / 40, barFillSprite.getHeight());
        g.drawImage(barFillSprite,offsetX+ x + headSpacing * bonusRate+9,panelY + 31 +offsetY,0);
        g.setClip(0,0,GameCanvas.getScreenWidth(),GameCanvas.getScreenHeight());
    }

    // fills the action gauge; returns true once when it reaches 40
    public boolean tickProgress() {
        // At most one step is added per call and the surplus carries over; for example, a speed
        // total of 30 adds 80, so the second call reaches 160, leaves 60 and adds one step.
        progressAccum += getSpeedTotal() +50;
        if(progressAccum >100){
            progressAccum -=100;
            progress++;
        }
        // Setting 41 makes the equality fail on later calls, so the full gauge is reported once
        // until onReset or setProgress lowers it.
        if(progress ==40){
            progress=41;
            return true;
        }
        return false;
    }


    public void onReset() {
        progress=0;
        dirty=false;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setProgress(int progress) {
        char[] chars = null;
        if(GameMenuCanvas.checkKey1Match()) {
            return;
        }
        this.progress = progress;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean hasLives() {
        if (lives > 0){
            return true;
        }
        return false;
    }

    public void loseLife() {
        lives--;
    }

    public void onReserved(int x){

    }

    /**
     * From BREAK_LEVEL on, exp is capped at that level's requirement: (3 + 49/15*2)*50*50 + 10 =
     * 9*2500 + 10 = 22510.
     */
    public void addExperience(int amount) {
        exp += amount;
        if(level >= BREAK_LEVEL){
            int cap = (3 + (BREAK_LEVEL -1)/15*2)*BREAK_LEVEL *BREAK_LEVEL +10;
            if(exp > cap){
                exp = cap;
            }
        }
    }

    /**
     * Requirement grows with level squared, with the multiplier rising by 2 every 15 levels: level
     * 1 needs 13, level 16 needs 5*256 + 10 = 1290. exp must strictly exceed it. The method
     * recurses, so a large exp gain can raise several levels in one call.
     */
    public void levelUp() {
        if(level < BREAK_LEVEL &&(level < LEVEL_CAP || LEVEL_CAP ==0)){
            int need = (3 + (getLevel()-1)/15*2)*getLevel()*getLevel()+10;
            if(exp > need){
                exp -= need;
                growStats();
                levelUp();
            }
        }
    }

    // stat gains per level band of 20, depending on the role kind
    public void growStats() {
        char[] chars =null;
        if(GameMenuCanvas.checkKey0Match()) {
            return;
        }
        // kind is the last two digits of roleId, so 1067 matches ROLE_ID_B. Bands are 20 levels
        // wide (0-19, 20-39, 40-59, 60-79); from level 80, or for any other kind, only the level
        // rises. Each gain also refills HP and MP.
        int kind = (getRoleId() %100);
        switch(level /20){
            case 0:
                if(kind == ROLE_ID_A){
                    maxHp += 6;
                    maxMp += 5;
                    hp = maxHp;
                    mp = maxMp;
                    attack += 4;
                    defense += 2;
                }else if(kind == ROLE_ID_B){
                    maxHp += 5;
                    maxMp += 4;
                    hp = maxHp;
                    mp = maxMp;
                    attack += 5;
                    defense += 1;
                }else if(kind == ROLE_ID_C){
                    maxHp += 5;
                    maxMp += 4;
                    hp = maxHp;
                    mp = maxMp;
                    attack += 6;
                    defense += 2;
                }
                break;
            case 1:
                if(kind == ROLE_ID_A){
                    maxHp += 8;
                    maxMp += 5;
                    hp = maxHp;
                    mp = maxMp;
                    attack += 7;
                    defense += 3;
                }else if(kind == ROLE_ID_B){
                    maxHp += 9;
                    maxMp += 6;
                    hp = maxHp;
                    mp = maxMp;
                    attack += 6;
                    defense += 4;
                }else if(kind == ROLE_ID_C){
                    maxHp += 10;
                    maxMp += 7;
                    hp = maxHp;
                    mp = maxMp;
                    attack += 5;
                    defense += 2;
                }
                break;
            case 2:
                if(kind == ROLE_ID_A){
                    maxHp += 14;
                    maxMp += 7;
                    hp = maxHp;
                    mp = maxMp;
                    attack += 7;
                    defense += 4;
                }else if(kind == ROLE_ID_B){
                    maxHp += 12;
                    maxMp += 8;
                    hp = maxHp;
                    mp = maxMp;
                    attack += 6;
                    defense += 3;
                }else if(kind == ROLE_ID_C){
                    maxHp += 13;
                    maxMp += 9;
                    hp = maxHp;
                    mp = maxMp;
                    attack += 8;
                    defense += 5;
                }
                break;
            case 3:
                if(kind == ROLE_ID_A){
                    maxHp += 16;
                    maxMp += 13;
                    hp = maxHp;
                    mp = maxMp;
                    attack += 7;
                    defense += 5;
                }else if(kind == ROLE_ID_B){
                    maxHp += 18;
                    maxMp += 15;
                    hp = maxHp;
                    mp = maxMp;
                    attack += 6;
                    defense += 6;
                }else if(kind == ROLE_ID_C){
                    maxHp += 17;
                    maxMp += 14;
                    hp =maxHp;
                    mp =maxMp;
                    attack += 5;
                    defense += 4;
                }
                break;
        }
        level++;
    }

    public int getFacing(){
        char[] chars =null;
        if(GameMenuCanvas.checkKey1Match()) {
            return 0;
        }
        return state;
    }

    public void setFacing(int state){
        this.state=state;
    }

    /**
     * Writes the slot directly, with no stat, inventory or item-count changes, unlike equipItem.
     */
    public void setEquipSlot(int slot, int id) {
        equipSlots[slot] = id;
    }

    public String[] getEquipNames() {
        String[] names = new String[equipSlots.length];
        for(int i = 0; i < names.length; i++){
            names[i] = EquipData.getName(equipSlots[i]);
        }
        return names;
    }

    public int[] getEquipSlots() {
        return equipSlots;
    }

    /**
     * Items whose slot is -1 are ignored. An occupied slot is unequipped first, so its bonuses are
     * removed and its item is returned before the new one is applied. The new item's bonuses and
     * gestures are then added, and one copy is taken from the shared item count.
     */
    public void equipItem(int itemId) {
        int slot = EquipData.getSlot(itemId);
        if(slot == -1){
            return;
        }
        if(equipSlots[slot] != -1){
            unequipItem(equipSlots[slot]);
        }
        equipSlots[slot] = itemId;
        EquipData equip = new EquipData();
        equip.load(itemId);
        maxHp+=equip.getHp();
        maxMp+=equip.getMp();
        for(int i=0;i<equip.getGestures().length;i++){
            inventory.addUnique(equip.getGestures()[i]);
        }
        changeAttack(equip.getStrength());
        changeAgility(equip.getAgility());
        changeMagicDefense(equip.getIntellect());
        changeDefense(equip.getVitality());
        changeCritRate(equip.getPrice());
        changeSpeed(equip.getSpeed());
        changeEvasion(equip.getLuck());
        Engine.itemCountList.subtract(itemId, 1);
    }

    /**
     * Acts on the first slot holding itemId. It returns the item to the count, removes its bonuses
     * and gestures, and clamps current HP and MP to the lowered maximum.
     */
    public void unequipItem(int itemId) {
        if(itemId == -1){
            return;
        }
        for(int i = 0; i < equipSlots.length; i++){
            if(equipSlots[i] != itemId){
                continue;
            }
            Engine.itemCountList.add(itemId, 1);
            EquipData equip = new EquipData();
            equip.load(itemId);
            maxHp-=equip.getHp();
            if(hp>maxHp){
                hp=maxHp;
            }
            maxMp-=equip.getMp();
            if(mp>maxMp){
                mp=maxMp;
            }
            for(int j=0;j<equip.getGestures().length;j++){
                inventory.remove(equip.getGestures()[j]);
            }
            changeAttack(-equip.getStrength());
            changeAgility(-equip.getAgility());
            changeMagicDefense(-equip.getIntellect());
            changeDefense(-equip.getVitality());
            changeCritRate(-equip.getPrice());
            changeSpeed(-equip.getSpeed());
            changeEvasion(-equip.getLuck());
            equipSlots[i] = -1;
            return;
        }
    }

    /**
     * Most types heal a percentage plus a flat amount: maxHp 200, power 25 and cost 10 give
     * 200*25/100 + 10 = 60 HP. Type 3 also ends state 7 and then restores cost percent of max MP.
     * Types 7 and 8 revive; type 8 first clears several slots and bonuses. Unlisted types,
     * including 1, do nothing.
     */
    public void applyEffect(int effectId) {
        int physicType = ConfigRecord.getPhysicType(effectId);
        ConfigRecord item = new ConfigRecord();
        item.load(effectId);
        switch(physicType){
            case 0:
                changeHp(getMaxHp() * item.getPower() /100 + item.getCost());
                break;
            case 2:
                changeMp(getMaxMp() * item.getPower()/100 + item.getCost());
                break;
            case 3:
                if(getFacing() == 7){
                    setFacing(0);
                    changeMp(getMaxMp() * item.getCost()/100);
                }
                changeHp(getMaxHp() * item.getPower() /100);
                break;
            case 4:
                int newHp = getMaxHp() * item.getPower() /100 + item.getCost();
                int newMp = getMaxMp() * item.getPower()/100 + item.getCost();
                changeHp(newHp);
                changeMp(newMp);
                break;
            case 5:
                removeSlotById(2);
                break;
            case 6:
                removeSlotById(3);
                break;
            case 7:
                removeSlotById(9);
                revive();
                break;
            case 8:
                removeSlotById(5);
                removeSlotById(7);
                removeSlotById(11);
                removeSlotById(13);
                setDefenseDown(0);
                setBonusB(0);
                setBonusD(0);
                visible =true;
                active =false;
                removeSlotById(2);
                removeSlotById(9);
                revive();
                removeSlotById(3);
                break;
            case 9:
                changeHp(getMaxHp() * item.getPower() /100 + item.getCost());
                break;
        }
    }

    public void addInventoryItem(int itemId) {
        inventory.addUnique(itemId);
    }

    public IntList getInventory() {
        return inventory;
    }

    public int[] getInventoryIds() {
        return inventory.toArray();
    }

    /**
     * The skill is bound to this role and appended behind any queued skills; skillState plays the
     * front one.
     */
    public void addSkill(int skillId) {
        Skill skill = new Skill(this);
        skill.load(skillId);
        skillQueue.addElement(skill);
    }

    public Skill getSkill() {
        return (Skill)skillQueue.elementAt(0);
    }

    /**
     * Releases and removes the front skill; it does nothing on an empty queue.
     */
    public void update() {
        if(skillQueue.size()>0){
            ((Skill)skillQueue.elementAt(0)).release();
            skillQueue.removeElementAt(0);
        }
    }

    /**
     * Queues the item record. For types 0-9 except 1, it replaces currentSkill with a new skill
     * loaded with id 1 using the shared fight sprite; other types keep the previous currentSkill.
     */
    public void enqueueItem(int itemId) {
        ConfigRecord item = new ConfigRecord();
        item.load(itemId);
        int physicType = ConfigRecord.getPhysicType(itemId);
        itemQueue.addElement(item);
        switch(physicType){
            case 0:
                currentSkill=new Skill(this);
                currentSkill.load(1);
                currentSkill.setSprite(BattleScene.fightSprite);
                break;
            case 2:
                currentSkill=new Skill(this);
                currentSkill.load(1);
                currentSkill.setSprite(BattleScene.fightSprite);
                break;
            case 3:
                currentSkill=new Skill(this);
                currentSkill.load(1);
                currentSkill.setSprite(BattleScene.fightSprite);
                break;
            case 4:
                currentSkill=new Skill(this);
                currentSkill.load(1);
                currentSkill.setSprite(BattleScene.fightSprite);
                break;
            case 5:
                currentSkill=new Skill(this);
                currentSkill.load(1);
                currentSkill.setSprite(BattleScene.fightSprite);
                break;
            case 6:
                currentSkill=new Skill(this);
                currentSkill.load(1);
                currentSkill.setSprite(BattleScene.fightSprite);
                break;
            case 7:
                currentSkill=new Skill(this);
                currentSkill.load(1);
                currentSkill.setSprite(BattleScene.fightSprite);
                break;
            case 8:
                currentSkill=new Skill(this);
                currentSkill.load(1);
                currentSkill.setSprite(BattleScene.fightSprite);
                break;
            case 9:
                currentSkill=new Skill(this);
                currentSkill.load(1);
                currentSkill.setSprite(BattleScene.fightSprite);
                break;
        }
    }

    /**
     * Vector.elementAt(0) throws ArrayIndexOutOfBoundsException when the queue is empty.
     */
    public ConfigRecord peekItem() {
        return (ConfigRecord)itemQueue.elementAt(0);
    }

    public void popItem() {
        if(itemQueue.size()>0){
            itemQueue.removeElementAt(0);
        }
    }

    public Skill getCurrentSkill() {
        return currentSkill;
    }

    /**
     * Drops portraits, both queues and the sprite. Afterwards getSkill, performAction and drawing
     * need initBattle again, and the next initBattle reloads the portrait.
     */
    public void reset2() {
        char[] chars =null;
        if(GameMenuCanvas.checkKey1Match()) {
            return;
        }
        portraitOverlay=null;
        portrait=null;
        skillQueue=null;
        itemQueue=null;
        pendingIds=new int[0];
        reset();
        setStatus(0);
        release();
    }


    /**
     * Drawing after this call needs loadStaticSprites to run again.
     */
    public static void releaseSprites(){
        hpBarSprite=null;
        mpBarSprite=null;
        headKuangs=null;
        menuFrame =null;
        barFillSprite=null;
        frameSprite=null;
        cachedSprite=null;
        spellSprite=null;
    }

    /**
     * Sprite2.flushCache is static, so it clears the cache shared with every other sprite, not
     * only this role's.
     */
    public void release(){
        Sprite2.flushCache();
        stats=null;
    }

    /**
     * Every action change resets the loop count to 1, so checkTurn reports after one full loop of
     * the new action.
     */
    public void setStatF(int action){
        stats.setAction(action);
        setActionCount(1);
    }

    public int getPhase(){
        return stats.getAction();
    }

    public void setActionCount(int actionCount) {
        this.actionCount = actionCount;
    }


    /**
     * Must be called every frame so both the last frame and the return to frame 0 are seen. For a
     * 6-frame action, reaching frame 5 sets turnPending, and the next frame 0 lowers actionCount
     * from 1 to 0, which returns true and restores the count to 1.
     */
    public boolean checkTurn() {
        if(actionCount>0){
            if(stats.getFrame()+1>=stats.getFrameCount()){
                turnPending=true;
            }
        }
        if(turnPending){
            if(stats.getFrame()==0){
                turnPending=false;
                actionCount--;
                if(actionCount<=0){
                    setActionCount(1);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies into an array one longer on each push, so order is kept and getSlot sees the oldest
     * id.
     */
    public void pushId(int id){
        int[] oldIds = pendingIds;
        pendingIds =new int[oldIds.length+1];
        System.arraycopy(oldIds, 0, pendingIds,0,oldIds.length);
        pendingIds[oldIds.length]=id;
    }

    /**
     * Reads the oldest id and throws ArrayIndexOutOfBoundsException when none is pending.
     */
    public int getSlot(){
        return pendingIds[0];
    }

    /**
     * Drops the oldest id by copying the rest one place forward; an empty queue stays empty.
     */
    public void onTick(){
        int[] oldIds = pendingIds;
        if(oldIds.length>0){
            pendingIds =new int[oldIds.length-1];
            if(oldIds.length>1){
                System.arraycopy(oldIds,1, pendingIds,0, pendingIds.length);
            }
        }
    }

    public void setFleeSucceeded(boolean succeeded) {
        this.fleeSucceeded = succeeded;
    }

    public boolean isFleeSucceeded() {
        return fleeSucceeded;
    }

    public void setStealSucceeded(boolean succeeded) {
        this.stealSucceeded = succeeded;
    }
    
    public boolean isStealSucceeded() {
        return stealSucceeded;
    }


    public int getRoleClass() {
        return roleClass;
    }

    /**
     * Ten display strings in fixed order. The exp line shows the same requirement formula levelUp
     * uses, so the two must be changed together.
     */
    public String[] getDebugInfo(){
        String[] debug=new String[10];
        debug[0]=String.valueOf(getTitle());
        debug[1]=String.valueOf(getLevel());
        debug[2]=String.valueOf(BattleController.money);
        debug[3]=String.valueOf(getHp())+"/"+String.valueOf(getMaxHp());
        debug[4]=String.valueOf(getMp())+"/"+String.valueOf(getMaxMp());
        int need = (3 + (getLevel()-1)/15*2)*getLevel()*getLevel()+10;
        debug[5]=String.valueOf(getExp())+"/"+String.valueOf(need);
        debug[6]=String.valueOf(getAttack());
        debug[7]=String.valueOf(getDefense());
        debug[8]=String.valueOf(getSpeed());
        debug[9]=String.valueOf(getCritRate());
        return debug;
    }

    public int getTag() {
        return tag;
    }

}
