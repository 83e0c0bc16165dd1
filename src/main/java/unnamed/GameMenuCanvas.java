/*
 * Runs the game's pause menu. A ring animation chooses among status, equipment, items, skills,
 * task and system pages, and `mode` (0 ring, 1 status, 2 equip, 3 skills, 4 items, 5 tasks, 6
 * system) decides which draw, update and listener routine runs each frame. The layout methods
 * rewrite shared static geometry fields, and the page draw methods read those fields relative to
 * originX/originY, so a page's layout must run before its first draw. A second constructor shows a
 * splash screen built from a decrypted bundled resource. Its thread then raises the static unlock
 * counter, which gates currentTime, openResource and currentDisplayable.
 */
package unnamed;

import RenroNex.KApp;

import com.alcatelonetouchx.CanvasPlus;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMenuCanvas extends CanvasPlus implements TripleListener, Runnable {
    /**
     * Current page. draw, update and handle all switch on it. Each open method sets its own value,
     * and backToMain returns it to 0, the ring.
     */
    private int mode;
    /**
     * Shared selector with several meanings. drawHeroHeader and the skill handlers use it as the
     * party index. The item event handler uses it as the category chosen by the last tab event.
     * The system event handler uses 0 for the save list and 1 for the load list.
     */
    private int tab;
    /**
     * Second-level selector. On the item page, 0 lists the itemBag equipment counts and 1 lists
     * the storeBag entries. In system events it holds the save slot taken from an id in 10..19,
     * computed as id - 10.
     */
    private int subTab;
    /**
     * Holds the skill chosen in onSkillEvent until a target event arrives. The equipment handlers
     * reuse it for the role id of the hero shown, so a repeated switch to the same hero is
     * skipped.
     */
    private int selectedId;
    /**
     * Party ring created by openStatus, openEquip and openSkills. subMenu is the list for the
     * current page and popup is a transient dialog. close clears and drops all three.
     */
    private MenuScreen menu;
    private MenuScreen subMenu;
    private MenuScreen popup;
    private StatusPanel avatar;
    private StatusPanel statsView;
    /**
     * Description text for the highlighted entry of subMenu. It is set to null or "" when the
     * rebuilt list is empty.
     */
    String hint;
    int lineGap;
    int colorA;
    int colorB;
    private StatusPanel charView;
    private MenuScreen equipMenu;
    private MenuScreen itemMenu;
    /**
     * When true, leaving the task or system page exits the whole menu instead of returning to the
     * ring. open resets it to false.
     */
    public boolean fromMenu;
    /**
     * Active roles taken from the engine. The constructor and every open method index entry 0
     * directly, so the party must hold at least one role whenever the menu is built.
     */
    private BattleController[] party;
    GameImage boxImage;
    GameImage cardImage;
    /**
     * Static borders copied from Engine in the constructor. Other static code can reach them
     * without an instance.
     */
    public static SkinBorder statPanel;
    public static SkinBorder listPanel;
    GameImage ribbonImage;
    GameImage badgeImage;
    GameImage mapImage;
    GameImage plateImage;
    Sprite2 animA;
    Sprite2 animB;
    Sprite2 animC;
    /**
     * Size of the menu frame. initLayout and layoutDefault set it. drawBackground centres it on
     * screen again each frame through originX/originY.
     */
    public static int panelWidth;
    public static int panelHeight;
    /**
     * Set to true only when the auto-save prompt (event id 20) is opened. Every other kind-1
     * system event, and event 80, clears it.
     */
    private boolean autoSaveOn;
    /**
     * On the equipment page, true swaps the five-slot view for the candidate list drawn by
     * drawEquipPicker. Task events also set it when a task is chosen.
     */
    private boolean showingPicker;
    private int scrollPos;
    public Quest slot;
    /**
     * On the system page, true means the engine's note screen is drawn and updated over the menu.
     * update then sends input there instead of to updateSystem.
     */
    public boolean inBattleMenu;
    /**
     * Cursor inside the visible window of the equipment picker, in 0..3. The entry it points at is
     * equipIds[listCursor + scrollOffset].
     */
    int listCursor;
    GameImage menuImage;
    public static int originX;
    public static int originY;
    boolean confirmed;
    /**
     * True while a consumable from storeBag is being applied. drawItems then shows the status
     * page, and updateItems waits for the target to be confirmed. useSlot keeps the absolute bag
     * index of the chosen item.
     */
    boolean using;
    int useIndex;
    int useSlot;
    public int skillCount;
    IntList skillList;
    /**
     * Highlighted equipment slot, 0..4. The same number is passed to getSlotIcon and to
     * findEquipCandidates as the slot category, so the slot order must match the icon order there.
     */
    private int selectedRow;
    Sprite2 menuAnim;
    /**
     * Current action of the ring sprite. frameStep is the number of actions in each group, and
     * updateMainMenu maps (menuFrame - 1) % frameStep to a page.
     */
    int menuFrame;
    int frameStep;
    /**
     * Category of each equipment entry, from Engine.itemCountList. drawItems passes it to
     * getSlotIcon so each row shows its slot icon.
     */
    int[] itemIconTypes;
    /**
     * Images shared by all pages. loadImages loads them on open, a few are loaded lazily when
     * still null, and releaseImages nulls them all.
     */
    public static GameImage lvFrame;
    public static GameImage mpBar;
    public static GameImage okButton;
    public static GameImage iconImage;
    public static GameImage magicBar;
    public static GameImage img661;
    public static GameImage img671;
    public static GameImage img681;
    public static GameImage barColor;
    public static GameImage numFont;
    public static GameImage wordFont;
    public static GameImage sysWords;
    public static GameImage selColor1;
    public static GameImage selColor2;
    public static GameImage bloodFrame;
    public static GameImage bloodBar;
    public static GameImage moneyIcon;
    public static GameImage musicIcon;
    public static GameImage button1;
    public static GameImage button2;
    public static GameImage titleFont;
    public static GameImage dwFrame;
    public static Sprite2 zhujue1Anim;
    public static Sprite2 zhujue3Anim;
    public static Sprite2 zhujue2Anim;
    public static Sprite2 portraitAnim;
    /**
     * Pixel widths for clipping the hp and mp bar images. updateBars derives them from the current
     * hero's ratios.
     */
    private int bloodBarW;
    private int magicBarW;
    private int itemCountA;
    private int itemCountB;
    private int useEffectType;
    private int useItemId;
    public static int nameWidth;
    public static int rowHeight;
    public static int charWidth;
    public static int fontHeight;
    public static int padLeft;
    public static int padTop;
    public static int innerW;
    public static int innerH;
    public static int col2X;
    public static int col2Y;
    public static int col2W;
    public static int col2H;
    public static int descX;
    public static int descY;
    public static int descW;
    public static int descH;
    public static int sideX;
    public static int sideY;
    public static int sideW;
    public static int sideH;
    /**
     * On the system page, false means mainIndex moves among the five top rows. True means input
     * goes to the chosen row: the save list, the load list, the volume bar, or one of the two
     * confirmations.
     */
    private boolean inSubmenu;
    public static int colorNormal;
    public static int colorDim;
    private String hpText;
    private String mpText;
    String[] bagNames;
    String[] bagCounts;
    String[] bagDescs;
    String[] equipNames;
    String[] equipCounts;
    String[] equipDescs;
    /**
     * Text fields from getDebugInfo for the shown hero. Index 1 is drawn beside lvFrame, 2 beside
     * moneyIcon, 3 and 4 are the two bar values, and 5 to 7 sit next to the three fight icons.
     */
    private String[] stats;
    /**
     * Labels for the three save slots. An empty string marks an empty slot, and the load branch of
     * updateSystem refuses to load such a slot.
     */
    public static String[] saveNames;
    public static String[] saveDates;
    private BattleController curHero;
    /**
     * True while the two-button confirm dialog is shown on the equipment or item page.
     * confirmFocus decides which button a confirm press acts on.
     */
    private boolean picking;
    /**
     * One-hot highlight for the five equipment rows, kept in step with selectedRow by updateEquip
     * and resetRowSelection.
     */
    private boolean[] rowSelected;
    private byte mainIndex;
    private byte subIndex;
    private byte taskIndex;
    private byte itemIndex;
    private byte skillIndex;
    private byte scrollOffset;
    private byte heroIndex;
    /**
     * Button states for the confirm dialog. The two values are always 1 and 2 in some order, and 1
     * means that side is focused. drawButton draws state 1 with button1 and state 2 with button2.
     */
    public static byte confirmFocus;
    public static byte cancelFocus;
    /**
     * 0 while the dialog for the slot list is shown (change or unequip). 2 while the dialog for a
     * picker entry is shown (equip or cancel). updateEquip branches on it.
     */
    private byte equipAction;
    private byte equipStep;
    private byte curItemSlot;
    public static SkinBorder musicPanel;
    public static Sprite2 fanA;
    public static Sprite2 fanB;
    /**
     * Set by openItems from the engine's two bags: itemBag holds equipment counts and storeBag
     * holds the consumables. Leaving the item page nulls both.
     */
    ItemCountList itemBag;
    ItemBag storeBag;
    private String[] slotNames;
    private int[] slotItems;
    private int[] equipIds;
    private String[] skillNames;
    private String descText;
    /**
     * Twenty strings. loadSplash fills each with the decimal text of a big-endian int from the
     * decrypted data. paint then passes them one per frame through decodeString, and the checkKey
     * methods hash fixed entries.
     */
    private static String[] encodedStrings;
    /**
     * Raw bundled resource read at class load. loadSplash replaces it with the decrypted bytes and
     * then sets it to null once the image is built.
     */
    private static byte[] payload;
    private int decodeCount = 0;
    /**
     * Splash timing. run adds frameInterval to elapsedMs for every frame painted while shown and
     * stops at splashDuration. With 64 and 2048 that is 32 frames.
     */
    private int frameInterval;
    private long splashDuration;
    private static long elapsedMs;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Required first byte of the encrypted resource. decryptData rejects input that starts with
     * any other value.
     */
    private byte headerTag = 2;
    /**
     * RC4 permutation and its two running indices. They persist between rc4Crypt calls, so one key
     * schedule yields one continuous keystream.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * Running state of the 160-bit hash: five chaining words, the bit count of processed blocks,
     * and the partial-block buffer with its fill level.
     */
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    private long hashCount;
    private int blockLen;
    private byte[] blockBuf;
    private int[] wordBuf;
    /**
     * Counts finished splash runs. Until it reaches 1, currentTime returns 0, openResource returns
     * null, currentDisplayable returns null and paint shows the splash.
     */
    private static int unlocked;
    /**
     * Constants that the checkKey methods compare with hashName results offset by elapsedMs.
     */
    private static int checkValue0 = 995417835;
    private static long checkValue1 = 163930757;
    private static int checkValue2 = -664336614;
    private static long checkValue3 = 2080603819;
    private static int checkValue4 = 1181748058;
    private static long checkValue5 = 1204128796;
    private static int checkValue6 = -1882539868;
    private static long checkValue7 = -745015639;
    private static int checkValue8 = -1174916845;
    private static long checkValue9 = 183730398;
    private static int checkValue10 = 1181748058;
    private static long checkValue11 = -1312988850;
    private static int checkValue12 = 19526;
    private static long checkValue13 = -2125584492;
    private static int checkValue14 = -1484669029;
    private static long checkValue15 = -1814324598;
    private static int checkValue16 = 163930757;
    private static long checkValue17 = 19526;
    private static int checkValue18 = 3172581;
    private static long checkValue19 = -136150828;

    static {
        // Allocation and the resource read happen once at class load. Any exception, including a
        // null stream for a missing resource, is swallowed and leaves payload as allocated.
        encodedStrings = new String[20];
        payload = new byte[3213];
        unlocked = 0;
        // Both list colours start equal, so highlighted and dimmed rows differ only by the solid
        // bar drawn behind the highlighted one.
        colorNormal = 6380364;
        colorDim = 6380364;
        saveNames = new String[]{"", "", ""};
        saveDates = new String[]{"", "", ""};
        confirmFocus = 1;
        cancelFocus = 2;
        Object placeholder = null;
        byte[] buffer = new byte[3213];
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(payload);
            resourceAsStream.close();
        } catch (Exception ignored) {}
    }

    /**
     * Builds the menu against the engine's current party. initLayout must run first because the
     * origin is computed from panelWidth and panelHeight.
     */
    public GameMenuCanvas() {
        lineGap = 23;
        colorA = 253;
        colorB = 194;
        listCursor = 0;
        confirmed = false;
        using = false;
        useIndex = 0;
        useSlot = 0;
        selectedRow = 0;
        frameStep = 6;
        hpText = "";
        mpText = "";
        rowSelected = new boolean[]{false, false, false, false, false};
        mainIndex = 0;
        subIndex = 0;
        taskIndex = 0;
        itemIndex = 0;
        skillIndex = 0;
        scrollOffset = 0;
        heroIndex = 0;
        equipAction = 0;
        equipStep = 0;
        curItemSlot = 0;
        descText = "";
        initLayout();
        originX = (GameCanvas.getScreenWidth() - panelWidth) / 2;
        originY = (GameCanvas.getScreenHeight() - panelHeight) / 2;
        // The status panel, the equipment detail menu and the save-slot menu are built once for
        // party[0] here. The open methods later reuse and refill them.
        party = Engine.getEngine().getActiveRoles();
        charView = new StatusPanel();
        charView.buildStatus(party[0]);
        equipMenu = new MenuScreen();
        equipMenu.showDetails(party[0]);
        equipMenu.setListener(this);
        itemMenu = new MenuScreen();
        itemMenu.showSaveSlots(Engine.saveManager, 74);
        itemMenu.setListener(this);
        statPanel = Engine.panelBorder;
        musicPanel = new SkinBorder();
        musicPanel.loadSkin("/LM2/menu/musickuang.ini");
        listPanel = Engine.fightKuang;
        // curHero and stats start on the first hero, so the bars and numbers have data before any
        // page changes hero.
        curHero = party[0];
        stats = party[0].getDebugInfo();
    }

    /**
     * Derives the base geometry from the small font. rowHeight is max(fontHeight + 4, 20), and
     * nameWidth is four wide characters plus 22. For charWidth 12 and fontHeight 14: nameWidth 70,
     * innerW max(70, 82) = 82, panelWidth 8 + 82 + 4 + 74 + 10 = 178, panelHeight 98 + 100 + 20 =
     * 218, descH 218 - 110 - 18 = 90.
     */
    public static void initLayout() {
        charWidth = Engine.smallFont.charWidth('\u56f0');
        fontHeight = Engine.smallFont.getHeight();
        rowHeight = fontHeight + 4 > 20 ? fontHeight + 4 : 20;
        nameWidth = charWidth * 4 + 18 + 4;
        sideX = 6;
        sideY = 11;
        sideH = 85;
        sideW = 82;
        padLeft = 6;
        padTop = 99;
        innerW = nameWidth > sideW ? nameWidth : sideW;
        innerH = (rowHeight + 2) * 5;
        col2X = padLeft + innerW + 4;
        col2Y = 8;
        col2W = 74;
        col2H = 100;
        descX = col2X;
        descY = col2Y + 100 + 2;
        descW = 74;
        panelWidth = 8 + innerW + 4 + descW + 10;
        panelHeight = 98 + rowHeight * 5 + 20;
        descH = panelHeight - descY - 18;
    }

    /**
     * Must be called before each showing of the menu. It reloads the images and rebuilds menuAnim,
     * because close nulls both.
     */
    public void open() {
        loadImages();
        fromMenu = false;
        party = Engine.getEngine().getActiveRoles();
        if (menuAnim == null) {
            menuAnim = DrawHelper.createLocalizedText("/LM2/menu/menu.sprite", "/LM2/menu/menu.png");
        }
        menuFrame = 0;
        backToMain();
        mode = 0;
    }

    /**
     * Clears rows 1..4 and marks row 0. Callers also reset selectedRow to 0 so the index and the
     * flags agree.
     */
    public void resetRowSelection() {
        for (int i = 1; i < rowSelected.length; i++) {
            rowSelected[i] = false;
        }
        rowSelected[0] = true;
    }

    /**
     * Returns to the ring and restores the default geometry. Pages whose layout sets only some
     * fields, such as layoutStatus, inherit the rest from here.
     */
    public void backToMain() {
        resetRowSelection();
        selectedRow = 0;
        tab = 0;
        subTab = 0;
        selectedId = 0;
        layoutDefault();
        hint = null;
        mode = 0;
    }

    /**
     * Mode 0 draws only the ring sprite. Mode 6 also paints the note screen over the system page
     * while inBattleMenu is set.
     */
    public void draw(Canvas canvas) {
        switch (mode) {
            case 0:
                drawMainMenu(canvas);
                break;
            case 1:
                drawStatus(canvas);
                break;
            case 2:
                drawEquip(canvas);
                break;
            case 3:
                drawSkills(canvas);
                break;
            case 4:
                drawItems(canvas);
                break;
            case 5:
                drawTasks(canvas);
                break;
            case 6:
                drawSystem(canvas);
                if (inBattleMenu) {
                    Engine.noteScreen.paint(canvas);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Always draws four row frames, then names for at most four tasks. The frames step by 2 +
     * innerH while the names step by 25. With layoutTasks and a 20-pixel font, innerH is 23, so
     * both steps are 25.
     */
    public void drawTasks(Canvas canvas) {
        Quest[] tasks = Engine.taskManager.getTasks();
        drawBackground(canvas);
        for (int row = 0; row < 4; row++) {
            if (row == taskIndex) {
                SkinBorder.drawSolid(canvas, -5973565, originX + padLeft, originY + padTop + row * (2 + innerH), innerW, innerH);
                canvas.drawImage(getSlotIcon(5), originX + padLeft + 2, originY + padTop + row * (2 + innerH) + 3, Graphics.TOP | Graphics.LEFT);
            } else {
                canvas.drawImage(getSlotIcon(5), originX + padLeft + 2, originY + padTop + row * (2 + innerH) + 3, Graphics.TOP | Graphics.LEFT);
            }
        }
        int length = tasks.length;
        if (tasks.length >= 4) {
            length = 4;
        }
        for (int row = 0; row < length; row++) {
            if (row == taskIndex) {
                canvas.setColor(colorNormal);
                canvas.drawString(tasks[row].getName(), originX + padLeft + 22, originY + padTop + 2 + row * 25, 0);
            } else {
                canvas.setColor(colorNormal);
                canvas.drawString(tasks[row].getName(), originX + padLeft + 22, originY + padTop + 2 + row * 25, 0);
            }
        }
        statPanel.draw(canvas, originX + col2X, originY + col2Y, col2W, col2H);
        canvas.setColor(colorNormal);
        // The description is drawn only when a task exists, and it reads tasks[taskIndex], so
        // taskIndex must stay below the task count.
        if (tasks.length > 0) DrawHelper.drawScrollingText(canvas, tasks[taskIndex].getDescription(), originX + col2X + 5, originY + col2Y + 5, col2W - 10, col2H - 10, 1, 0x10 | 4);
    }

    /**
     * Draws one of three states. Outside the submenu it shows five rows from sysWords with the
     * mainIndex row highlighted. Inside, rows 0 and 1 show the slot list, row 2 the volume bar,
     * and rows 3 and 4 a confirm dialog over the rows.
     */
    public void drawSystem(Canvas canvas) {
        int rowGap = 26;
        drawBackground(canvas);
        Engine.panelBorder.drawInState(canvas, originX + padLeft, originY + padTop, innerW, innerH, 0);
        if (inSubmenu) {
            if (0 != mainIndex && mainIndex != 1) {
                if (2 == mainIndex) {
                    musicPanel.draw(canvas, originX + sideX, originY + sideY, 11, 101);
                    int oldColor = canvas.getColor();
                    canvas.setColorRgb(32, 250, 227);
                    // The bar fill starts 100 - volume pixels below the top and is volume - 2
                    // pixels tall. For volume 60 it starts 42 down and is 58 tall. At volume 2 or
                    // below the height is not positive and nothing is filled.
                    canvas.fillRect(originX + sideX + 2, originY + sideY + 2 + (100 - Engine.volume), 1, 98 - (100 - Engine.volume));
                    canvas.fillRect(originX + sideX + 5, originY + sideY + 2 + (100 - Engine.volume), 4, 98 - (100 - Engine.volume));
                    canvas.setColorRgb(139, 255, 242);
                    canvas.fillRect(originX + sideX + 3, originY + sideY + 2 + (100 - Engine.volume), 2, 98 - (100 - Engine.volume));
                    canvas.setColor(oldColor);
                    // Each clip window is 12 pixels wide. Drawing musicIcon at a different x
                    // relative to the window shows a different 12-pixel part of the image, one
                    // above the bar and one below it.
                    canvas.clipRect(originX + sideX + 13, originY + sideY - 3, 12, 12);
                    canvas.drawImage(musicIcon, originX + sideX + 1, originY + sideY - 3, 0);
                    canvas.clipRect(originX + sideX + 13, originY + sideY + 94, 12, 12);
                    canvas.drawImage(musicIcon, originX + sideX + 13, originY + sideY + 94, 0);
                    canvas.resetClip();
                } else if (3 == mainIndex || 4 == mainIndex) {
                    for (int row = 0; row < 5; row++) {
                        if (row == mainIndex) {
                            SkinBorder.drawSolid(canvas, -5973565, originX + col2X, originY + col2Y + row * rowGap, col2W, col2H);
                        }
                        DrawHelper.drawNumberLine(sysWords, canvas, row, 5, Graphics.LEFT | Graphics.TOP, (GameCanvas.getScreenWidth() - 50) / 2, originY + col2Y + 3 + rowGap * row, -1, -1);
                    }
                    drawConfirm(canvas, originX + (panelWidth - 112) / 2, originY + (panelHeight - 74) / 2, "\u786e\u5b9a", "\u53d6\u6d88");
                    DrawHelper.drawNumberLine(sysWords, canvas, mainIndex, 5, 0, originX + (panelWidth - 112) / 2 + 30, originY + (panelHeight - 74) / 2 + 20, -1, -1);
                }
            } else {
                // Three slot rows 38 pixels apart, each showing the slot label and date. The
                // highlight follows subIndex, which updateSystem cycles through 0..1 + mainIndex:
                // two slots on the save row and three on the load row.
                for (int row = 0; row < 3; row++) {
                    if (row == subIndex) {
                        canvas.setColor(colorNormal);
                        SkinBorder.drawSolid(canvas, -5973565, originX + descX, originY + descY + row * 38, descW, descH);
                        canvas.drawImage(getSlotIcon(5), originX + descX + 2, originY + descY + 2 + row * 38, Graphics.TOP | Graphics.LEFT);
                    } else {
                        canvas.setColor(colorDim);
                        canvas.drawImage(getSlotIcon(5), originX + descX + 2, originY + descY + 2 + row * 38, Graphics.TOP | Graphics.LEFT);
                    }
                    canvas.drawString(new StringBuffer().append(saveNames[row]).append("  ").append(saveDates[row]).toString(), originX + descX + 22,
                            originY + descY + 2 + row * 38, 0);
                }
                canvas.setColor(0);
            }
        } else {
            for (int row = 0; row < 5; row++) {
                if (row == mainIndex) {
                    SkinBorder.drawSolid(canvas, -5973565, originX + col2X, originY + col2Y + row * rowGap, col2W, col2H);
                }
                DrawHelper.drawNumberLine(sysWords, canvas, row, 5, Graphics.LEFT | Graphics.TOP, (GameCanvas.getScreenWidth() - 50) / 2, originY + col2Y + 3 + rowGap * row, -1, -1);
            }
        }
        // The message box paints last, so it stays above whichever state was drawn.
        if (MessageBox.visible) {
            MessageBox.paint(canvas, Engine.panelBorder, (GameCanvas.getScreenWidth() - MessageBox.width) / 2, (GameCanvas.getScreenHeight() - MessageBox.height) / 2, 1);
        }
    }

    /**
     * Lists equipment candidates with their owned counts, four at a time. Loop rows are absolute
     * indices into equipIds, drawn at row - scrollOffset. The description follows the entry at
     * listCursor + scrollOffset.
     */
    public void drawEquipPicker(Canvas canvas) {
        int[] counts = new int[equipIds.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Engine.itemCountList.getCount(equipIds[i]);
        }
        String[] countTexts = DrawHelper.toStringArray(counts);
        int length = equipIds.length;
        int visible = length > 4 ? 4 : length;
        Engine.kuang4Border.draw(canvas, originX + padLeft, originY + padTop, innerW, innerH);
        Engine.panelBorder.draw(canvas, originX + col2X, originY + col2Y, col2W, col2H);
        for (int row = 0 + scrollOffset; row < visible + scrollOffset; row++) {
            if (row == listCursor + scrollOffset) {
                canvas.setColor(colorNormal);
                SkinBorder.drawSolid(canvas, -5973565, originX + padLeft + 4, originY + padTop + 8 + (row - scrollOffset) * rowHeight, innerW - 8, rowHeight);
                canvas.drawImage(getSlotIcon(selectedRow), originX + padLeft + 7, originY + padTop + 9 + (row - scrollOffset) * rowHeight, 0);
            } else {
                canvas.setColor(colorDim);
                canvas.drawImage(getSlotIcon(selectedRow), originX + padLeft + 7, originY + padTop + 9 + (row - scrollOffset) * rowHeight, 0);
            }
            canvas.drawString(EquipData.getName(equipIds[row]), originX + padLeft + 24, originY + padTop + 10 + (row - scrollOffset) * rowHeight, 0);
            canvas.drawString(countTexts[row], originX + padLeft + (innerW - 16 - 15), originY + padTop + 11 + (row - scrollOffset) * rowHeight, 0);
        }
        if (visible != 0) {
            canvas.setColor(0);
            DrawHelper.drawScrollingText(canvas, EquipData.getDescription(equipIds[listCursor + scrollOffset]), originX + col2X + 7, originY + col2Y + 7, col2W - 20, col2H - 14, 2, 0x10 | 4);
        }
    }

    /**
     * Any state other than 1 or 2 draws nothing. Each button image is loaded on first use if
     * loadImages has not run.
     */
    public static void drawButton(Canvas canvas, int x, int y, byte state) {
        canvas.setColor(colorNormal);
        switch (state) {
            case 1:
                if (button1 == null) {
                    button1 = Utils.loadImage("/LM2/menu/button1.png");
                }
                canvas.drawImage(button1, x, y, 0);
                break;
            case 2:
                if (button2 == null) {
                    button2 = Utils.loadImage("/LM2/menu/button2.png");
                }
                canvas.drawImage(button2, x, y, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Geometry used by the ring and as the base for the status page. It differs from initLayout in
     * a shorter side area (40), padLeft 10 and an inner box six rows plus 16 tall.
     */
    public void layoutDefault() {
        nameWidth = charWidth * 4 + 18 + 4;
        sideX = 6;
        sideY = 11;
        sideH = 40;
        sideW = 82;
        padLeft = 10;
        padTop = sideY + sideH + 6;
        innerW = nameWidth > sideW ? nameWidth : sideW;
        innerH = rowHeight * 6 + 16;
        col2X = padLeft + innerW + 4;
        col2Y = 8;
        col2W = 70;
        col2H = 100;
        descX = col2X;
        descY = col2Y + 100 + 2;
        descW = 70;
        panelWidth = 8 + innerW + 4 + descW + 10;
        panelHeight = 98 + rowHeight * 5 + 20;
        descH = panelHeight - descY - 18;
    }

    /**
     * Shows at most six skills. scrollOffset is the first shown index and skillIndex the cursor
     * inside the window, so the highlighted skill is skillNames[skillIndex + scrollOffset].
     */
    public void drawSkills(Canvas canvas) {
        drawBackground(canvas);
        drawHeroHeader(canvas);
        int offsetY = 0;
        Engine.kuang4Border.draw(canvas, originX + padLeft, originY + padTop + offsetY, innerW + 3, innerH);
        Engine.panelBorder.draw(canvas, originX + descX, originY + descY, descW - 2, descH - 4);
        int rowHeight = GameMenuCanvas.rowHeight;
        int visible = skillCount > 6 ? 6 : skillCount;
        for (int row = 0 + scrollOffset; row < visible + scrollOffset; row++) {
            if (row == skillIndex + scrollOffset) {
                canvas.setColor(colorNormal);
                SkinBorder.drawSolid(canvas, -5973565, originX + padLeft + 4, originY + padTop + 8 + (row - scrollOffset) * rowHeight + offsetY, nameWidth - 5, GameMenuCanvas.rowHeight);
                canvas.drawImage(getSlotIcon(7), originX + padLeft + 4, originY + padTop + 12 + (row - scrollOffset) * rowHeight + offsetY, 0);
            } else {
                canvas.setColor(colorDim);
                canvas.drawImage(getSlotIcon(7), originX + padLeft + 4, originY + padTop + 12 + (row - scrollOffset) * rowHeight + offsetY, 0);
            }
            canvas.drawString(skillNames[row], originX + padLeft + 21, originY + padTop + 10 + (row - scrollOffset) * rowHeight + offsetY, 0);
        }
        canvas.setColor(colorDim);
        if (skillCount > 0) {
            DrawHelper.drawScrollingText(canvas, descText, originX + descX + 4, originY + descY + 8, descW - 10, descH - 19, 2, 0);
        }
    }

    /**
     * Chooses the portrait image and animation from roleId % 1000, loading each one once and
     * keeping it in a static field. It also sets stats and curHero from party[tab], so every page
     * that draws the header follows the current tab.
     */
    public void drawHeroHeader(Canvas canvas) {
        GameImage portrait = null;
        if (party[tab].getRoleId() % 1000 == BattleController.ROLE_ID_A) {
            if (ribbonImage == null) {}
            if (img661 == null) {
                img661 = Utils.loadImage("/LM2/menu/661.png");
            }
            portrait = img661;
            if (zhujue1Anim == null) {
                zhujue1Anim = DrawHelper.createLocalizedText("/npcpic/zhujue1.sprite", "/npcpic/zhujue1.png");
                zhujue1Anim.setAction(4);
            }
            portraitAnim = zhujue1Anim;
        } else if (party[tab].getRoleId() % 1000 == BattleController.ROLE_ID_B) {
            if (badgeImage == null) {}
            if (img671 == null) {
                img671 = Utils.loadImage("/LM2/menu/671.png");
            }
            portrait = img671;
            if (zhujue3Anim == null) {
                zhujue3Anim = DrawHelper.createLocalizedText("/npcpic/zhujue3.sprite", "/npcpic/zhujue3.png");
                zhujue3Anim.setAction(4);
            }
            portraitAnim = zhujue3Anim;
        } else if (party[tab].getRoleId() % 1000 == BattleController.ROLE_ID_C) {
            if (party[tab].getRoleId() == BattleController.ROLE_ID_C && mapImage == null) {
                mapImage = UiFactory.createFightImage(3);
            }
            if (img681 == null) {
                img681 = Utils.loadImage("/LM2/menu/681.png");
            }
            portrait = img681;
            if (zhujue2Anim == null) {
                zhujue2Anim = DrawHelper.createLocalizedText("/npcpic/zhujue2.sprite", "/npcpic/zhujue2.png");
                zhujue2Anim.setAction(4);
            }
            portraitAnim = zhujue2Anim;
        } else if (party[tab].getRoleId() % 1000 == BattleController.ROLE_ID_SPECIAL) {
            if (badgeImage == null) {}
            if (menuImage == null) {
                menuImage = Utils.loadImage("/LM2/menu/1671.png");
            }
            portrait = menuImage;
            if (zhujue3Anim == null) {
                zhujue3Anim = DrawHelper.createLocalizedText("/npcpic/zhujue3.sprite", "/npcpic/zhujue3.png");
                zhujue3Anim.setAction(4);
            }
            portraitAnim = zhujue3Anim;
        }
        stats = party[tab].getDebugInfo();
        curHero = party[tab];
        canvas.drawImage(portrait, originX + 74, originY + 23, 0);
        canvas.drawImage(lvFrame, originX + 20, originY + 23, 0);
        DrawHelper.drawNumberString(numFont, canvas, stats[1], originX + 45, originY + 25, 5, 9);
        portraitAnim.update();
        portraitAnim.draw(canvas, originX + col2X + 30, originY + col2Y + 90);
        updateBars();
        // The two arrow animations appear only when the party has more than one non-null member.
        // After onStatusEvent plays action 2 or 3, they return to actions 0 and 1 once finished.
        int memberCount = 0;
        for (int i = 0; i < party.length; i++) {
            if (party[i] != null) {
                memberCount++;
            }
        }
        if (memberCount > 1) {
            fanA.update();
            fanA.draw(canvas, originX + 63, originY + 41);
            fanB.update();
            fanB.draw(canvas, originX + 143, originY + 41);
        }
        if (fanA.isFinished()) {
            fanA.setAction(0);
        }
        if (fanB.isFinished()) {
            fanB.setAction(1);
        }
    }

    /**
     * Draws hp and mp numbers and bars, money, and three stats on the status page. The bar images
     * are clipped to widths from updateBars, so the visible length follows the ratio.
     */
    public void drawHeroStats(Canvas canvas) {
        DrawHelper.drawNumberLine(mpBar, canvas, 1, 2, Graphics.TOP | Graphics.LEFT, originX + 5 + 6, originY + 52, -1, -1);
        canvas.drawImage(bloodFrame, originX + 7 + 6, originY + 62, 0);
        String hpText = curHero.getDebugInfo()[3];
        // A hero at 0 hp shows "1" here instead of the getDebugInfo text.
        if (curHero.getHp() == 0) {
            hpText = "1";
        }
        DrawHelper.drawNumberString(numFont, canvas, hpText, originX + 23 + 6, originY + 52, 5, 9);
        canvas.clipRect(originX + 10 + 6, originY + 64, bloodBarW, bloodBar.getHeight());
        canvas.drawImage(bloodBar, originX + 10 + 6, originY + 64, 0);
        DrawHelper.drawNumberLine(mpBar, canvas, 0, 2, Graphics.TOP | Graphics.LEFT, originX + 5 + 6, originY + 75, -1, -1);
        canvas.drawImage(bloodFrame, originX + 7 + 6, originY + 84, 0);
        DrawHelper.drawNumberString(numFont, canvas, curHero.getDebugInfo()[4], originX + 23 + 6, originY + 75, 5, 9);
        canvas.clipRect(originX + 10 + 6, originY + 86, magicBarW, magicBar.getHeight());
        canvas.drawImage(magicBar, originX + 10 + 6, originY + 86, 0);
        // The clip set for the mp bar is reset here. Everything after it draws unclipped.
        canvas.resetClip();
        canvas.drawImage(moneyIcon, originX + 24, originY + 97, 0);
        DrawHelper.drawNumberString(numFont, canvas, stats[2], originX + 32, originY + 104, 5, 9);
        Engine.panelBorder.draw(canvas, originX + descX, originY + descY, descW, descH + 8);
        int rowGap = 22;
        for (int row = 0; row < 3; row++) {
            canvas.drawImage(barColor, originX + descX + 72, originY + descY + 9 + rowGap * row, 0);
            DrawHelper.drawNumberLine(wordFont, canvas, row, 3, 0, originX + descX + 31, originY + descY + 8 + rowGap * row, -1, -1);
        }
        int iconGap = 22;
        canvas.drawImage(Engine.fightImages[2], originX + descX + 10, originY + descY + 7 + iconGap * 0, 0);
        canvas.drawImage(Engine.fightImages[1], originX + descX + 10, originY + descY + 7 + iconGap * 1, 0);
        canvas.drawImage(Engine.fightImages[3], originX + descX + 10, originY + descY + 7 + iconGap * 2, 0);
        DrawHelper.drawNumberString(numFont, canvas, stats[6], originX + descX + 76, originY + descY + 11, 5, 9);
        DrawHelper.drawNumberString(numFont, canvas, stats[7], originX + descX + 76, originY + descY + 34, 5, 9);
        DrawHelper.drawNumberString(numFont, canvas, stats[5], originX + descX + 76, originY + descY + 55, 5, 9);
    }

    /**
     * Item page geometry: a list box four rows tall across the panel width with the description
     * box below. For panelWidth 178 and rowHeight 20: padLeft 12, padTop 34, innerW 154, innerH
     * 92, descY 130.
     */
    public static void layoutItems() {
        int offsetY = 9;
        int offsetX = 6;
        nameWidth = charWidth * 4 + 18 + 4;
        padLeft = 6 + offsetX;
        padTop = 25 + offsetY;
        innerW = panelWidth - padLeft * 2;
        innerH = rowHeight * 4 + 12;
        descX = padLeft;
        descY = padTop + innerH + 4;
        descW = innerW;
        descH = panelHeight - descY - 22;
    }

    /**
     * Shows the equipment tab (subTab 0) or the consumable tab (subTab 1), four rows at a time.
     * While `using` is set it draws the status page instead, so a target hero can be picked.
     */
    public void drawItems(Canvas canvas) {
        if (!using) {
            int offsetY = 9;
            String name = "";
            String count = "";
            String desc = "";
            int visible = 0;
            drawBackground(canvas);
            if (subTab == 0) {
                canvas.drawImage(selColor2, originX + 17, originY + 8 + offsetY, 0);
                visible = itemCountA;
                DrawHelper.drawNumberLine(titleFont, canvas, 0, 2, 0, originX + 23, originY + 11 + offsetY, -1, -1);
            } else if (subTab == 1) {
                canvas.drawImage(selColor2, originX + 53, originY + 8 + offsetY, 0);
                visible = itemCountB;
            }
            for (int tabIndex = 0; tabIndex < 2; tabIndex++) {
                DrawHelper.drawNumberLine(titleFont, canvas, tabIndex, 2, 0, originX + 24 + tabIndex * 36, originY + 11 + offsetY, -1, -1);
            }
            if (visible > 4) {
                visible = 4;
            }
            Engine.kuang4Border.draw(canvas, originX + padLeft, originY + padTop, innerW, innerH);
            Engine.panelBorder.draw(canvas, originX + descX, originY + descY, descW, descH);
            for (int row = 0 + scrollOffset; row < visible + scrollOffset; row++) {
                if (row == itemIndex + scrollOffset) {
                    // curItemSlot is updated only on the highlighted row, and every row then reads
                    // its description from that slot. The text drawn after the loop is therefore
                    // the highlighted entry's.
                    curItemSlot = (byte) row;
                    canvas.setColor(colorNormal);
                    if (subTab == 0) {
                        SkinBorder.drawSolid(canvas, -5973565, originX + padLeft + 6, originY + padTop + 4 + (row - scrollOffset) * rowHeight, innerW - 12, rowHeight);
                        canvas.drawImage(getSlotIcon(itemIconTypes[row]), originX + padLeft + 8, originY + padTop + 6 + (row - scrollOffset) * rowHeight, 0);
                    } else {
                        SkinBorder.drawSolid(canvas, -5973565, originX + padLeft + 6, originY + padTop + 4 + (row - scrollOffset) * rowHeight, innerW - 12, rowHeight);
                        canvas.drawImage(getSlotIcon(6), originX + padLeft + 8, originY + padTop + 6 + (row - scrollOffset) * rowHeight, 0);
                    }
                } else {
                    canvas.setColor(colorDim);
                    if (subTab == 0) {
                        canvas.drawImage(getSlotIcon(itemIconTypes[row]), originX + padLeft + 8, originY + padTop + 6 + (row - scrollOffset) * rowHeight, 0);
                    } else {
                        canvas.drawImage(getSlotIcon(6), originX + padLeft + 8, originY + padTop + 6 + (row - scrollOffset) * rowHeight, 0);
                    }
                }
                if (subTab == 0) {
                    name = equipNames[row];
                    count = equipCounts[row];
                    desc = equipDescs[curItemSlot];
                } else if (subTab == 1) {
                    name = bagNames[row];
                    count = bagCounts[row];
                    desc = bagDescs[curItemSlot];
                }
                canvas.drawString(name, originX + padLeft + 30, originY + padTop + 6 + (row - scrollOffset) * rowHeight, 0);
                canvas.drawString(count, originX + 138, originY + padTop + 6 + (row - scrollOffset) * rowHeight, 0);
            }
            canvas.setColor(colorDim);
            DrawHelper.drawScrollingText(canvas, desc, originX + descX + 6, originY + descY + 4, descW - 20, descH - 10, 2, 0);
            // The confirm dialog uses different left labels on the two tabs. drawConfirm turns
            // each label into an okButton frame.
            if (picking) {
                if (subTab == 0) {
                    drawConfirm(canvas, originX + (panelWidth - 112) / 2, originY + (panelHeight - 74) / 2, "\u66f4\u6362", "\u53d6\u6d88");
                } else if (subTab == 1) {
                    drawConfirm(canvas, originX + (panelWidth - 112) / 2, originY + (panelHeight - 74) / 2, "\u786e\u5b9a", "\u53d6\u6d88");
                }
            }
        } else {
            drawStatus(canvas);
        }
        if (MessageBox.visible) {
            MessageBox.paint(canvas, Engine.panelBorder, (GameCanvas.getScreenWidth() - MessageBox.width) / 2, (GameCanvas.getScreenHeight() - MessageBox.height) / 2, 1);
        }
    }

    /**
     * Maps slot type 0..7 to a fixed fightImages entry and returns null for any other value.
     * Equipment rows, task rows, save rows and skill rows each pass their own type.
     */
    public static GameImage getSlotIcon(int slotType) {
        GameImage icon = null;
        switch (slotType) {
            case 0:
                icon = Engine.fightImages[6];
                break;
            case 1:
                icon = Engine.fightImages[5];
                break;
            case 2:
                icon = Engine.fightImages[0];
                break;
            case 3:
                icon = Engine.fightImages[7];
                break;
            case 4:
                icon = Engine.fightImages[4];
                break;
            case 5:
                icon = Engine.fightImages[8];
                break;
            case 6:
                icon = Engine.fightImages[9];
                break;
            case 7:
                icon = Engine.fightImages[10];
                break;
            default:
                break;
        }
        return icon;
    }

    /**
     * Draws either the candidate picker or the hero view with two stats and five slots. The
     * confirm dialog is drawn over whichever is shown, using equipAction for its labels.
     */
    public void drawEquip(Canvas canvas) {
        int iconHeight = iconImage.getHeight();
        drawBackground(canvas);
        if (showingPicker) {
            drawEquipPicker(canvas);
        } else {
            int offsetY = 0;
            int offsetX = 5;
            drawHeroHeader(canvas);
            int rowY = 0;
            for (int row = 0; row < 2; row++) {
                int barX = originX + 64 + offsetX;
                int barY = originY + 51 + rowY + offsetY;
                canvas.clipRect(barX, barY, 25, 12);
                canvas.drawImage(barColor, barX, barY, Graphics.TOP | Graphics.LEFT);
                canvas.resetClip();
                DrawHelper.drawNumberString(numFont, canvas, stats[row + 6], originX + 68 + offsetX, originY + 52 + rowY + offsetY, 5, 9);
                DrawHelper.drawNumberLine(wordFont, canvas, row, 3, 0, originX + 26 + offsetX, originY + 49 + rowY + offsetY, -1, -1);
                rowY += 20;
            }
            canvas.drawImage(Engine.fightImages[2], originX + 9 + offsetX, originY + 48 + offsetY, 0);
            canvas.drawImage(Engine.fightImages[1], originX + 9 + offsetX, originY + 48 + 20 + offsetY, 0);
            Engine.kuang4Border.draw(canvas, originX + descX, originY + descY, descW, descH);
            canvas.getColor();
            int rowShrink = 0;
            Engine.panelBorder.draw(canvas, originX + padLeft, originY + padTop - 5 + offsetY, innerW + 1, innerH + 10 - rowShrink * 5);
            for (int row = 0; row < 5; row++) {
                // The highlighted slot shows its item description in the lower box. A value of -1
                // in slotItems marks an empty slot and shows no text.
                if (rowSelected[row]) {
                    SkinBorder.drawSolid(canvas, -5973565, originX + padLeft + offsetX, originY + padTop + offsetY + (rowHeight - rowShrink) * row, nameWidth - 7, rowHeight - rowShrink);
                    if (slotItems[row] != -1) {
                        canvas.setColor(colorDim);
                        canvas.resetClip();
                        DrawHelper.drawScrollingText(canvas, EquipData.getDescription(slotItems[row]), originX + descX + 7, originY + descY + 4, descW - 10, descH - 10, 2, 0);
                    }
                    canvas.setColorRgb(97, 91, 76);
                } else {
                    canvas.setColorRgb(97, 91, 76);
                }
                canvas.drawString(slotNames[row], originX + padLeft + 15 + offsetX + 2, originY + padTop + 2 + (rowHeight - rowShrink) * row + offsetY + 1, 0);
            }
            // The five slot icons use the same fightImages entries that getSlotIcon returns for
            // types 0..4. They are centred vertically in each row by (rowHeight - iconHeight) / 2.
            canvas.drawImage(Engine.fightImages[6], originX + padLeft + 0 + offsetX, originY + padTop + (rowHeight - iconHeight) / 2 + (rowHeight - rowShrink) * 0 + offsetY, 0);
            canvas.drawImage(Engine.fightImages[5], originX + padLeft + 0 + offsetX, originY + padTop + (rowHeight - iconHeight) / 2 + (rowHeight - rowShrink) * 1 + offsetY, 0);
            canvas.drawImage(Engine.fightImages[0], originX + padLeft + 0 + offsetX, originY + padTop + (rowHeight - iconHeight) / 2 + (rowHeight - rowShrink) * 2 + offsetY, 0);
            canvas.drawImage(Engine.fightImages[7], originX + padLeft + 0 + offsetX, originY + padTop + (rowHeight - iconHeight) / 2 + (rowHeight - rowShrink) * 3 + offsetY, 0);
            canvas.drawImage(Engine.fightImages[4], originX + padLeft + 0 + offsetX, originY + padTop + (rowHeight - iconHeight) / 2 + (rowHeight - rowShrink) * 4 + offsetY, 0);
        }
        if (picking) {
            if (equipAction == 0) {
                drawConfirm(canvas, originX + (panelWidth - 112) / 2, originY + (panelHeight - 74) / 2, "\u66f4\u6362", "\u5378\u8f7d");
            } else {
                drawConfirm(canvas, originX + (panelWidth - 112) / 2, originY + (panelHeight - 74) / 2, "\u786e\u5b9a", "\u53d6\u6d88");
            }
        }
        if (MessageBox.visible) {
            MessageBox.paint(canvas, Engine.panelBorder, (GameCanvas.getScreenWidth() - MessageBox.width) / 2, (GameCanvas.getScreenHeight() - MessageBox.height) / 2, 1);
        }
    }

    /**
     * The party ring paints first, so the header and stats draw over it.
     */
    public void drawStatus(Canvas canvas) {
        drawBackground(canvas);
        menu.paintChildren(canvas);
        drawHeroHeader(canvas);
        drawHeroStats(canvas);
    }

    /**
     * Recomputes the origin from the screen size on every call. All offsets drawn after it on the
     * same frame use the new centre.
     */
    public void drawBackground(Canvas canvas) {
        int width = GameCanvas.getScreenWidth();
        int height = GameCanvas.getScreenHeight();
        originX = (width - panelWidth) / 2;
        originY = (height - panelHeight) / 2;
        if (dwFrame == null) {
            dwFrame = Utils.loadImage("/LM2/syspic/dw1.png");
        }
        // The clip crops the centred backdrop to the panel rectangle before the border is drawn
        // over it.
        canvas.clipRect(originX, originY, panelWidth, panelHeight);
        canvas.drawImage(dwFrame, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        Engine.borderCopy.draw(canvas, originX, originY, panelWidth, panelHeight);
        canvas.resetClip();
    }

    /**
     * The ring animation advances until its last frame and then holds there.
     */
    public void drawMainMenu(Canvas canvas) {
        if (menuAnim.getFrame() + 1 != menuAnim.getFrameCount()) {
            menuAnim.update();
        }
        menuAnim.draw(canvas, GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2);
    }

    /**
     * Mode 6 gives the note screen priority while inBattleMenu is set. In state 12 any key closes
     * it; otherwise only the 524288 mask does. Both paths drop popup.
     */
    public void update() {
        switch (mode) {
            case 0:
                updateMainMenu();
                break;
            case 1:
                updateStatus();
                break;
            case 2:
                updateEquip();
                break;
            case 3:
                updateSkills();
                break;
            case 4:
                updateItems();
                break;
            case 5:
                updateTasks();
                break;
            case 6:
                if (inBattleMenu) {
                    Engine.noteScreen.update();
                    if (Engine.noteScreen.getState() == 12) {
                        if (GameCanvas.hasLastPressed()) {
                            inBattleMenu = false;
                            popup = null;
                            Engine.noteScreen.exit();
                        }
                        break;
                    }
                    if (GameCanvas.isLastPressed(524288)) {
                        inBattleMenu = false;
                        Engine.noteScreen.exit();
                        popup = null;
                    }
                    break;
                }
                updateSystem();
                break;
            default:
                break;
        }
    }

    /**
     * Handles the system page. At the top level the 16896 and 8200 masks wrap mainIndex through
     * 0..4 and a confirm press enters the row. Inside, rows 0 and 1 save or load a slot, row 2
     * changes the volume, row 3 ends the menu and row 4 restarts the game.
     */
    public void updateSystem() {
        if (inSubmenu) {
            if (mainIndex != 0 && mainIndex != 1) {
                if (mainIndex == 2) {
                    // Volume is clamped to 0..100, and the engine is told only when the new value
                    // is in range.
                    if (GameCanvas.isPrevHeld(16896)) {
                        Engine.volume--;
                        if (Engine.volume < 0) {
                            Engine.volume = 0;
                        } else {
                            Engine.getEngine().setVolume(Engine.volume);
                        }
                    } else if (GameCanvas.isPrevHeld(8200)) {
                        Engine.volume++;
                        if (Engine.volume > 100) {
                            Engine.volume = 100;
                        } else {
                            Engine.getEngine().setVolume(Engine.volume);
                        }
                        // When the volume rises from 0 to 1, the background music is started
                        // again.
                        if (Engine.volume == 1) {
                            Engine.getEngine();
                            Engine.playBgMusic(Engine.getEngine().getBgMusic());
                        }
                    }
                } else if (mainIndex == 3) {
                    // The two confirm masks act on the focused button. The two side masks swap
                    // focus and keep confirmFocus and cancelFocus opposite.
                    if (!GameCanvas.isLastPressed(131136) && !GameCanvas.isLastPressed(262144)) {
                        if (GameCanvas.isLastPressed(65664) || GameCanvas.isLastPressed(32800)) {
                            confirmFocus = confirmFocus == 1 ? (byte) 2 : (byte) 1;
                            cancelFocus = confirmFocus == 1 ? (byte) 2 : (byte) 1;
                        }
                    } else if (confirmFocus == 1) {
                        Engine.getEngine().finishDialogue();
                        close();
                    } else {
                        inSubmenu = false;
                    }
                } else if (mainIndex == 4) {
                    if (!GameCanvas.isLastPressed(131136) && !GameCanvas.isLastPressed(262144)) {
                        if (GameCanvas.isLastPressed(65664) || GameCanvas.isLastPressed(32800)) {
                            confirmFocus = confirmFocus == 1 ? (byte) 2 : (byte) 1;
                            cancelFocus = confirmFocus == 1 ? (byte) 2 : (byte) 1;
                        }
                    } else if (confirmFocus == 1) {
                        if (popup != null) {
                            popup.clearScreen();
                            popup = null;
                        }
                        Engine.resetWorlds();
                        Engine.getEngine().restartGame();
                        close();
                    } else {
                        inSubmenu = false;
                    }
                }
            } else {
                // A visible message box takes all input until a confirm press hides it.
                if (MessageBox.visible) {
                    if (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) {
                        MessageBox.visible = false;
                    }
                    return;
                }
                // subIndex wraps within 0..1 + mainIndex, giving two choices when saving and three
                // when loading.
                if (GameCanvas.isLastPressed(16896)) {
                    subIndex++;
                    if (subIndex > 1 + mainIndex) {
                        subIndex = 0;
                    }
                } else if (GameCanvas.isLastPressed(8200)) {
                    subIndex--;
                    if (subIndex < 0) {
                        subIndex = (byte) (1 + mainIndex);
                    }
                }
                if (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) {
                    if (mainIndex == 0) {
                        if (subIndex != 2) {
                            // Slots 0 and 1 are saved only when Engine.canArchive allows it.
                            // Otherwise the note screen opens instead. Slot 2 is always persisted.
                            if (Engine.canArchive) {
                                Engine.saveManager.persistSlot(subIndex);
                                MessageBox.show("\u5b58\u6863\u6210\u529f", MessageBox.defaultColor);
                            } else {
                                inBattleMenu = true;
                                Engine.noteScreen.openSettings();
                                Engine.noteScreen.update();
                            }
                        } else {
                            Engine.saveManager.persistSlot(subIndex);
                            MessageBox.show("\u5b58\u6863\u6210\u529f", MessageBox.defaultColor);
                        }
                        if (popup != null) {
                            popup.clearScreen();
                            popup = null;
                        }
                        // The resource-side save runs under the same condition as persistSlot, so
                        // both stores stay in step.
                        if (Engine.canArchive || subIndex == 2) Engine.getEngine().getResources().saveGame(String.valueOf(subIndex));
                    } else if (mainIndex == 1) {
                        if (MessageBox.visible) {
                            if (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) {
                                MessageBox.visible = false;
                            }
                            return;
                        }
                        // An empty label means the slot holds nothing, and a message is shown
                        // instead of loading.
                        if (saveNames[subIndex].equals("")) {
                            MessageBox.show("\u6ca1\u6709\u5b58\u6863", MessageBox.defaultColor);
                            return;
                        }
                        // loadSlot clears roles, bags and quests itself
                        Engine.resetWorlds();
                        Engine.saveManager.loadSlot(subIndex);
                        Engine.getEngine().getResources().loadGame(String.valueOf(subIndex));
                        Engine.mapName = Engine.getMapName();
                        Engine.getEngine().finishDialogue();
                        close();
                    }
                    // After any confirm in the slot list, the labels and dates are re-read so the
                    // next draw shows the new state.
                    String[] names = Engine.saveManager.getLevels();
                    String[] dates = Engine.saveManager.getTimes();
                    saveNames = names;
                    saveDates = dates;
                }
            }
            // Back inside a system row exits through leaveScriptMenu when the menu was opened from
            // outside it. Otherwise it restores the system layout and returns to the five rows.
            if (GameCanvas.isLastPressed(524288)) {
                if (fromMenu) {
                    leaveScriptMenu();
                    return;
                }
                layoutSystem();
                inSubmenu = false;
            }
        } else if (GameCanvas.isLastPressed(16896)) {
            subIndex = 0;
            mainIndex++;
            if (mainIndex > 4) {
                mainIndex = 0;
            }
        } else if (GameCanvas.isLastPressed(8200)) {
            subIndex = 0;
            mainIndex--;
            if (mainIndex < 0) {
                mainIndex = 4;
            }
        } else {
            // Back at the top level returns to the ring. A confirm press enters the row with the
            // confirm button focused.
            if (GameCanvas.isLastPressed(524288)) {
                backToMain();
                return;
            }
            if (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) {
                inSubmenu = true;
                confirmFocus = 1;
                cancelFocus = 2;
            }
        }
    }

    /** BACK from the save/load list a script opened: back to the title when no game runs, else to the map. */
    void leaveScriptMenu() {
        // close runs first, so the menu resources are released before the screen mode changes or
        // the dialogue finishes.
        close();
        if (Engine.getEngine().getResources().getFocusPlayer() == null) {
            GameCanvas.setScreenMode(14);
        } else {
            Engine.getEngine().finishDialogue();
        }
    }

    /**
     * taskIndex wraps through 0..count - 1. Back exits the whole menu when fromMenu is set and
     * otherwise returns to the ring. The 256 mask closes only in the fromMenu case.
     */
    public void updateTasks() {
        if (GameCanvas.isLastPressed(16896)) {
            taskIndex++;
            if (taskIndex > Engine.taskManager.getTaskCount() - 1) {
                taskIndex = 0;
            }
        } else if (GameCanvas.isLastPressed(8200)) {
            taskIndex--;
            if (taskIndex < 0) {
                taskIndex = (byte) (Engine.taskManager.getTaskCount() - 1);
            }
        } else if (GameCanvas.isLastPressed(524288)) {
            if (fromMenu) {
                Engine.getEngine().finishDialogue();
                close();
            } else {
                backToMain();
            }
        } else if (GameCanvas.isLastPressed(256) && fromMenu) {
            Engine.getEngine().finishDialogue();
            close();
        }
    }

    /**
     * A visible message box blocks the rest until confirmed. The method then works in one of three
     * states: applying an item (using), the confirm dialog (picking), or browsing the two tabs.
     */
    public void updateItems() {
        if (MessageBox.visible) {
            if (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) {
                MessageBox.visible = false;
            }
            return;
        }
        if (using) {
            menu.handleInput();
            if (!GameCanvas.isLastPressed(131136) && !GameCanvas.isLastPressed(262144)) {
                if (GameCanvas.isLastPressed(524288)) {
                    // Back while applying refreshes the consumable arrays from storeBag, because
                    // the hero may already have used some, and returns to the item layout.
                    itemCountB = storeBag.getItemSize();
                    bagNames = storeBag.getItemNames();
                    bagCounts = DrawHelper.toStringArray(storeBag.getItemCounts());
                    bagDescs = DrawHelper.toNameArray(storeBag.toItems());
                    using = false;
                    layoutItems();
                }
            } else {
                itemIndex = 0;
                scrollOffset = 0;
                itemCountB = storeBag.getItemSize();
                int length = storeBag.getItemIds().length;
                if (itemCountB == 0) {
                    MessageBox.show("\u6ca1\u6709\u836f\u54c1\u53ef\u4f7f\u7528", MessageBox.defaultColor);
                    return;
                }
                // Scans the bag for the chosen id. With ids [5, 9] and useItemId 9 the loop stops
                // at index 1 on the match. With useItemId 7, index 1 is the last and unmatched, so
                // the message is shown and nothing is applied.
                for (int i = 0; i < length && useItemId != storeBag.getItemIds()[i]; i++) {
                    if (i == length - 1) {
                        MessageBox.show("\u6b64\u836f\u54c1\u5df2\u7528\u5b8c", MessageBox.defaultColor);
                        return;
                    }
                }
                useIndex = 0;
                confirmed = true;
                // Event id 32 falls in the 30..39 range, which onItemEvent treats as applying the
                // item to curHero.
                onItemEvent(1, 32, storeBag.getItemIds()[useSlot]);
            }
        } else if (picking) {
            toggleConfirm();
            if (subTab == 0) {
                if (!GameCanvas.isLastPressed(131136) && GameCanvas.isLastPressed(262144)) {}
            } else if (subTab == 1 && (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144))) {
                picking = false;
                if (confirmFocus == 1) {
                    using = true;
                    // The chosen id and its absolute index are stored before openStatus.
                    // openStatus keeps mode 4 while `using` is set, so the status view is drawn
                    // inside the item page.
                    useItemId = storeBag.getItemIds()[itemIndex + scrollOffset];
                    useSlot = itemIndex + scrollOffset;
                    openStatus();
                    layoutStatus();
                }
            }
        } else {
            // The side masks move between the two tabs, clamped to 0..1 rather than wrapped, and
            // restart the list at its top.
            if (GameCanvas.isLastPressed(65664)) {
                itemIndex = 0;
                scrollOffset = 0;
                subTab++;
                if (subTab > 1) {
                    subTab = 1;
                }
            } else if (GameCanvas.isLastPressed(32800)) {
                itemIndex = 0;
                scrollOffset = 0;
                subTab--;
                if (subTab < 0) {
                    subTab = 0;
                }
            } else if (GameCanvas.isLastPressed(524288)) {
                itemBag = null;
                storeBag = null;
                backToMain();
                Config.release();
            } else if (GameCanvas.isLastPressed(16896)) {
                int[] ids;
                if (subTab == 0) {
                    ids = itemBag.getIds();
                } else {
                    ids = storeBag.getItemIds();
                }
                // itemIndex is the cursor inside a window of four and scrollOffset is the window
                // start. With six entries, moving on from itemIndex 3 at offset 0 keeps itemIndex
                // 3 and raises the offset to 1. The offset stops at 2.
                int visible = ids.length > 4 ? 4 : ids.length;
                itemIndex++;
                if (itemIndex > visible - 1) {
                    itemIndex = (byte) (visible - 1);
                    if (ids.length > 4) {
                        scrollOffset++;
                        if (scrollOffset > ids.length - 4) {
                            scrollOffset = (byte) (ids.length - 4);
                        }
                    }
                }
            } else if (GameCanvas.isLastPressed(8200)) {
                if (subTab == 0) {
                    itemBag.getIds();
                } else {
                    storeBag.getItemIds();
                }
                itemIndex--;
                if (itemIndex < 0) {
                    itemIndex = 0;
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
            }
            if ((GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) && subTab == 1) {
                itemCountB = storeBag.getItemSize();
                if (itemCountB == 0) {
                    MessageBox.show("\u6ca1\u6709\u836f\u54c1\u53ef\u4f7f\u7528", MessageBox.defaultColor);
                    return;
                }
                // Consumables of effect type 3 or 8 are refused here with a message before any
                // target is chosen.
                int effectType = ConfigRecord.getPhysicType(storeBag.getItemIds()[itemIndex + scrollOffset]);
                if (effectType == 3 || effectType == 8) {
                    MessageBox.show("\u4ec5\u6218\u6597\u4e2d\u4f7f\u7528", MessageBox.defaultColor);
                    return;
                }
                picking = true;
                resetConfirm();
            }
        }
    }

    /**
     * The side masks reload the skill list for party[tab], which the ring's own input handling may
     * just have changed. Otherwise the cursor moves through a window of six skills and descText
     * follows the selected skill.
     */
    public void updateSkills() {
        menu.handleInput();
        if (!GameCanvas.isLastPressed(32800) && !GameCanvas.isLastPressed(65664)) {
            if (GameCanvas.isLastPressed(16896)) {
                int visible = skillCount > 6 ? 6 : skillCount;
                skillIndex++;
                if (skillIndex > visible - 1) {
                    skillIndex = (byte) (visible - 1);
                    if (skillCount > 6) {
                        scrollOffset++;
                        if (scrollOffset > skillCount - 6) {
                            scrollOffset = (byte) (skillCount - 6);
                        }
                    }
                }
                if (skillCount > 0) {
                    descText = Skill.getDescription(skillList.toArray()[skillIndex + scrollOffset]);
                } else {
                    descText = "";
                }
            } else if (GameCanvas.isLastPressed(8200)) {
                skillIndex--;
                if (skillIndex < 0) {
                    skillIndex = 0;
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
                if (skillCount > 0) {
                    descText = Skill.getDescription(skillList.toArray()[skillIndex + scrollOffset]);
                } else {
                    descText = "";
                }
            } else if (GameCanvas.isLastPressed(524288)) {
                backToMain();
                Config.release();
            }
        } else {
            scrollOffset = 0;
            skillList = party[tab].getInventory();
            skillIndex = 0;
            skillCount = skillList.size();
            skillNames = skillList.toStrings();
            if (skillCount > 0) {
                descText = Skill.getDescription(skillList.toArray()[0]);
            } else {
                descText = "";
            }
        }
    }

    /**
     * Puts focus back on the left button, keeping the two fields opposite.
     */
    public static void resetConfirm() {
        confirmFocus = 1;
        cancelFocus = 2;
    }

    /**
     * Swaps focus only when a side mask was pressed this frame. Calling it every frame while a
     * dialog is open is therefore harmless.
     */
    public static void toggleConfirm() {
        if (GameCanvas.isLastPressed(65664) || GameCanvas.isLastPressed(32800)) {
            confirmFocus = confirmFocus == 1 ? (byte) 2 : (byte) 1;
            cancelFocus = confirmFocus == 1 ? (byte) 2 : (byte) 1;
        }
    }

    /**
     * Draws a 111×74 dialog. Each label is matched against four fixed strings to choose frame 3,
     * 2, 1 or 0 of the okButton strip. An unmatched label gives frame -1.
     */
    public static void drawConfirm(Canvas canvas, int x, int y, String leftLabel, String rightLabel) {
        if (okButton == null) {
            okButton = Utils.loadImage("/LM2/menu/queding.png");
        }
        Engine.fightKuang2.drawInState(canvas, x, y, 111, 74, 2);
        drawButton(canvas, x + 14, y + 49, confirmFocus);
        int leftFrame = -1;
        int rightFrame = -1;
        if (leftLabel.equals("\u786e\u5b9a")) {
            leftFrame = 3;
        } else if (leftLabel.equals("\u53d6\u6d88")) {
            leftFrame = 2;
        } else if (leftLabel.equals("\u66f4\u6362")) {
            leftFrame = 1;
        } else if (leftLabel.equals("\u5378\u8f7d")) {
            leftFrame = 0;
        }
        DrawHelper.drawNumberLine(okButton, canvas, leftFrame, 4, Graphics.TOP | Graphics.LEFT, x + 14 + 9, y + 49 + 4, -1, -1);
        drawButton(canvas, x + 61, y + 49, cancelFocus);
        if (rightLabel.equals("\u786e\u5b9a")) {
            rightFrame = 3;
        } else if (rightLabel.equals("\u53d6\u6d88")) {
            rightFrame = 2;
        } else if (rightLabel.equals("\u66f4\u6362")) {
            rightFrame = 1;
        } else if (rightLabel.equals("\u5378\u8f7d")) {
            rightFrame = 0;
        }
        DrawHelper.drawNumberLine(okButton, canvas, rightFrame, 4, Graphics.TOP | Graphics.LEFT, x + 70, y + 49 + 4, -1, -1);
    }

    /**
     * Runs the equipment page: the slot list, the confirm dialog for a slot, the candidate picker,
     * and the confirm dialog for a candidate. equipAction tells the two dialogs apart.
     */
    public void updateEquip() {
        if (MessageBox.visible) {
            if (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) {
                MessageBox.visible = false;
            }
            return;
        }
        if (picking) {
            toggleConfirm();
            if (equipAction == 0) {
                if (!GameCanvas.isLastPressed(262144) && !GameCanvas.isLastPressed(131136)) {
                    if (GameCanvas.isLastPressed(524288)) {
                        picking = false;
                        showingPicker = false;
                    }
                } else {
                    picking = false;
                    if (confirmFocus == 1) {
                        // Confirming the left button lists candidates for the slot and opens the
                        // picker. The right button instead removes the item in this slot and
                        // refreshes the slot arrays.
                        equipIds = findEquipCandidates(curHero, selectedRow);
                        if (equipIds.length == 0) {
                            MessageBox.show("\u6ca1\u6709\u53ef\u6362\u88c5\u5907", MessageBox.defaultColor);
                            return;
                        }
                        scrollOffset = 0;
                        listCursor = 0;
                        showingPicker = true;
                        layoutEquipPicker();
                    } else {
                        equipAction = 0;
                        equipStep = 1;
                        showingPicker = false;
                        int equipped = curHero.getEquipSlots()[selectedRow];
                        curHero.unequipItem(equipped);
                        slotItems = curHero.getEquipSlots();
                        slotNames = curHero.getEquipNames();
                    }
                }
            } else if (equipAction == 2) {
                if (GameCanvas.isLastPressed(524288)) {
                    picking = false;
                    showingPicker = true;
                } else if (GameCanvas.isLastPressed(262144) || GameCanvas.isLastPressed(131136)) {
                    picking = false;
                    if (confirmFocus == 1) {
                        equipAction = 0;
                        equipStep = 1;
                        picking = false;
                        // The item is equipped only when the hero's level is at least the item's
                        // level. Either way the slot arrays are re-read afterwards.
                        if (curHero.getLevel() >= EquipData.getLevel(equipIds[listCursor + scrollOffset])) {
                            layoutEquip();
                            curHero.equipItem(equipIds[listCursor + scrollOffset]);
                            showingPicker = false;
                        } else {
                            MessageBox.show("\u4f60\u7684\u7b49\u7ea7\u4e0d\u591f", 11206435);
                        }
                        slotItems = curHero.getEquipSlots();
                        slotNames = curHero.getEquipNames();
                    } else {
                        equipAction = 2;
                        equipStep = 3;
                        showingPicker = true;
                    }
                }
            }
        } else if (showingPicker) {
            // While the picker is open, any dialog it opens is the candidate dialog. An empty
            // candidate list never opens one.
            equipAction = 2;
            equipStep = 3;
            if (GameCanvas.isLastPressed(524288)) {
                layoutEquip();
                showingPicker = false;
                Config.release();
            } else if (!GameCanvas.isLastPressed(262144) && !GameCanvas.isLastPressed(131136)) {
                if (GameCanvas.isLastPressed(16896)) {
                    int visible = equipIds.length > 4 ? 4 : equipIds.length;
                    listCursor++;
                    if (listCursor > visible - 1) {
                        listCursor = visible - 1;
                        if (equipIds.length > 4) {
                            scrollOffset++;
                            if (scrollOffset > equipIds.length - 4) {
                                scrollOffset = (byte) (equipIds.length - 4);
                            }
                        }
                    }
                } else if (GameCanvas.isLastPressed(8200)) {
                    listCursor--;
                    if (listCursor < 0) {
                        listCursor = 0;
                        scrollOffset--;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                }
            } else if (equipIds.length > 0) {
                picking = true;
                resetConfirm();
                // Right after resetConfirm, this swap happens only when a side mask was also
                // pressed in the same frame.
                toggleConfirm();
            }
        } else {
            equipAction = 0;
            equipStep = 1;
            menu.handleInput();
            // The side masks switch hero through the ring's handler (onEquipEvent sets curHero).
            // The slot list then restarts at row 0 and is re-read from the new hero.
            if (!GameCanvas.isLastPressed(32800) && !GameCanvas.isLastPressed(65664)) {
                if (GameCanvas.isLastPressed(16896)) {
                    selectedRow++;
                    if (selectedRow > rowSelected.length - 1) {
                        selectedRow = 0;
                    }
                    for (int i = 0; i < rowSelected.length; i++) {
                        if (i != selectedRow) {
                            rowSelected[i] = false;
                        } else {
                            rowSelected[i] = true;
                        }
                    }
                } else if (GameCanvas.isLastPressed(8200)) {
                    selectedRow--;
                    if (selectedRow < 0) {
                        selectedRow = rowSelected.length - 1;
                    }
                    for (int i = 0; i < rowSelected.length; i++) {
                        if (i != selectedRow) {
                            rowSelected[i] = false;
                        } else {
                            rowSelected[i] = true;
                        }
                    }
                } else if (GameCanvas.isLastPressed(524288)) {
                    backToMain();
                } else if (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) {
                    picking = true;
                    resetConfirm();
                }
            } else {
                resetRowSelection();
                selectedRow = 0;
                slotItems = curHero.getEquipSlots();
                slotNames = curHero.getEquipNames();
            }
        }
    }

    public void updateStatus() {
        menu.handleInput();
        if (GameCanvas.isLastPressed(524288)) {
            backToMain();
        }
    }

    /**
     * A forward press (65664) keeps menuFrame in the lower half of the actions, and a backward
     * press moves it into the upper half, both spaced by frameStep. For a sprite with 13 actions,
     * forward from 6 goes to 7 and then wraps down to 1, and backward from 2 goes to 1 and then
     * jumps up to 7.
     */
    public void updateMainMenu() {
        if (menuAnim != null) {
            if (GameCanvas.isLastPressed(32800)) {
                menuFrame--;
                if (menuFrame < 1) {
                    menuFrame = menuAnim.getActionCount() - 1;
                } else if (menuFrame + 1 < menuAnim.getActionCount() / 2) {
                    menuFrame += frameStep;
                }
                menuAnim.setAction(menuFrame);
            } else if (GameCanvas.isLastPressed(65664)) {
                if (menuFrame == 0) {
                    menuFrame = 1;
                }
                menuFrame++;
                if (menuFrame > menuAnim.getActionCount() - 1) {
                    menuFrame = 1;
                } else if (menuFrame - 1 >= menuAnim.getActionCount() / 2) {
                    menuFrame -= frameStep;
                }
                menuAnim.setAction(menuFrame);
            }
        }
        if (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) {
            // The page is chosen by (menuFrame - 1) % frameStep, so both halves map to the same
            // entries. 0 (or menuFrame 0) opens status, and 1..5 open equipment, items, skills,
            // tasks and system.
            if (menuFrame != 0 && (menuFrame - 1) % frameStep != 0) {
                if ((menuFrame - 1) % frameStep == 1) {
                    openEquip();
                } else if ((menuFrame - 1) % frameStep == 2) {
                    openItems();
                } else if ((menuFrame - 1) % frameStep == 3) {
                    openSkills();
                } else if ((menuFrame - 1) % frameStep == 4) {
                    openTasks();
                } else if ((menuFrame - 1) % frameStep == 5) {
                    openSystem();
                }
            } else {
                openStatus();
            }
        }
        if (GameCanvas.isLastPressed(524288) || GameCanvas.isLastPressed(4)) {
            Engine.getEngine().finishDialogue();
            close();
        }
    }

    /**
     * Listener events are routed by the current page. Events that arrive on the ring (mode 0) are
     * ignored.
     */
    public void handle(int kind, int id, int value) {
        switch (mode) {
            case 1:
                onStatusEvent(kind, id, value);
                break;
            case 2:
                onEquipEvent(kind, id, value);
                break;
            case 3:
                onSkillEvent(kind, id, value);
                break;
            case 4:
                onItemEvent(kind, id, value);
                break;
            case 5:
                onTaskEvent(kind, id, value);
                break;
            case 6:
                onSystemEvent(kind, id, value);
                break;
            default:
                break;
        }
    }

    /**
     * Kinds 4 and 5 switch between the save, load and options lists unless fromMenu is set. Kind 1
     * acts on the chosen entry: ids 10..19 pick a slot, 20..22 open prompts, and 30..91 are prompt
     * answers that close popup and then save, load, restart or set the battle mode.
     */
    public void onSystemEvent(int kind, int id, int value) {
        if (kind != 4 && kind != 5) {
            if (kind == 1) {
                autoSaveOn = false;
                if (id >= 10 && id < 20) {
                    popup = new MenuScreen();
                    if (tab == 0) {
                        subTab = id - 10;
                        // Slot 0 on the save tab shows a fixed message instead of a save prompt.
                        if (subTab == 0) {
                            popup.showMessage("\u6b64\u4e3a\u81ea\u52a8\u5b58\u6863");
                        } else if (Engine.canArchive) {
                            popup.showSavePrompt();
                        } else {
                            inBattleMenu = true;
                            Engine.noteScreen.openSettings();
                        }
                    } else if (tab == 1) {
                        subTab = id - 10;
                        // A load prompt appears only when the slot's row text is not empty.
                        if (!subMenu.childAt(subTab).getText().equals("")) {
                            popup.showLoadPrompt();
                        } else {
                            popup.showMessage("\u6ca1\u6709\u5b58\u6863");
                        }
                    }
                    popup.setListener(this);
                } else if (id == 20) {
                    popup = new MenuScreen();
                    popup.showAutoSavePrompt();
                    popup.setListener(this);
                    autoSaveOn = true;
                } else if (id == 21) {
                    popup = new MenuScreen();
                    popup.showAutoBattlePrompt();
                    popup.setListener(this);
                } else if (id == 22) {
                    popup = new MenuScreen();
                    popup.showTitlePrompt();
                    popup.setListener(this);
                } else if (id == 30) {
                    if (popup != null) {
                        popup.clearScreen();
                        popup = null;
                    }
                } else if (id == 50) {
                    if (popup != null) {
                        popup.clearScreen();
                        popup = null;
                    }
                } else if (id != 51) {
                    if (id == 60) {
                        popup = null;
                    } else if (id == 61) {
                        // loadSlot clears roles, bags and quests itself
                        Engine.resetWorlds();
                        Engine.saveManager.loadSlot(subTab);
                        Engine.getEngine().getResources().loadGame(String.valueOf(subTab));
                        Engine.mapName = Engine.getMapName();
                        Engine.getEngine().finishDialogue();
                        close();
                    } else if (id == 80) {
                        if (popup != null) {
                            popup.clearScreen();
                            popup = null;
                        }
                        autoSaveOn = false;
                    } else if (id == 70) {
                        if (popup != null) {
                            popup.clearScreen();
                            popup = null;
                        }
                    } else if (id == 71) {
                        if (popup != null) {
                            popup.clearScreen();
                            popup = null;
                        }
                        Engine.resetWorlds();
                        Engine.getEngine().restartGame();
                        close();
                    } else if (id == 90) {
                        if (popup != null) {
                            popup.clearScreen();
                            popup = null;
                        }
                        BattleScene.autoMode = 3;
                    } else if (id == 91) {
                        if (popup != null) {
                            popup.clearScreen();
                            popup = null;
                        }
                        BattleScene.autoMode = 2;
                    }
                }
            } else if ((kind == 2 || kind == 3) && id >= 10 && id < 20) {
                subTab = id - 10;
            }
        } else if (!fromMenu) {
            if (id == 0) {
                subMenu = itemMenu;
                subMenu.fillRows(Engine.saveManager);
                subMenu.focusAt(0);
                tab = id;
                subTab = 0;
            } else if (id == 1) {
                subMenu = itemMenu;
                subMenu.fillRows(Engine.saveManager);
                subMenu.focusAt(0);
                tab = id;
                subTab = 0;
            } else if (id == 2) {
                subMenu = new MenuScreen();
                subMenu.showOptions();
                subMenu.setListener(this);
                tab = id;
                subTab = 0;
            }
        }
    }

    /**
     * Ids of 100 and above open the task at index `value`. Id 99 shows task 0's description in a
     * popup while its state is 0, and otherwise opens it too.
     */
    public void onTaskEvent(int kind, int id, int value) {
        if (kind == 1) {
            if (id >= 100) {
                tab = value;
                showingPicker = true;
                slot = Engine.taskManager.getTask(value);
            } else if (id == 99) {
                slot = Engine.taskManager.getTask(0);
                if (slot.getState() == 0) {
                    popup = new MenuScreen();
                    popup.showMessage(slot.getDescription());
                    popup.setListener(this);
                } else {
                    tab = value;
                    showingPicker = true;
                }
            }
        } else if ((kind == 3 || kind == 2) && id >= 100) {
            DrawHelper.arrangeSlots(subMenu, kind, id - 100);
        }
    }

    /**
     * Kinds 4 and 5 rebuild the list for tab 0, 1 or 2. Kinds 2 and 3 move the highlight and
     * refresh hint. Kind 1 on the consumable tab either opens the target popup (id 100 and above)
     * or applies the item (30..39).
     */
    public void onItemEvent(int kind, int id, int value) {
        if (kind != 4 && kind != 5) {
            if (kind != 3 && kind != 2) {
                if (kind == 1 && subTab == 1) {
                    if (id >= 100) {
                        int effectType = ConfigRecord.getPhysicType(value);
                        popup = new MenuScreen();
                        popup.showMenu(party);
                        if (effectType != 9) {
                            popup.highlight(1, 0);
                        } else {
                            popup.highlight(3, 0);
                        }
                        popup.setListener(this);
                    } else if (id >= 30 && id < 40) {
                        int alreadyFull = 0;
                        int effectType = ConfigRecord.getPhysicType(value);
                        useEffectType = effectType;
                        // The item is refused when the effect would change nothing. Type 0 checks
                        // hp, 2 checks mp, 4 needs both full, and 9 needs every party member at
                        // full hp. For type 4 with hp full but mp at 10 of 50, alreadyFull stays 0
                        // and the item is used.
                        switch (effectType) {
                            case 0:
                                if (curHero.getHp() >= curHero.getMaxHp()) {
                                    alreadyFull = 1;
                                }
                                break;
                            case 2:
                                if (curHero.getMp() >= curHero.getMaxMp()) {
                                    alreadyFull = 1;
                                }
                                break;
                            case 4:
                                if (curHero.getHp() >= curHero.getMaxHp() && curHero.getMp() >= curHero.getMaxMp()) {
                                    alreadyFull = 1;
                                }
                                break;
                            case 9:
                                alreadyFull = 1;
                                for (int i = 0; i < party.length; i++) {
                                    if (party[i].getHp() < party[i].getMaxHp()) {
                                        alreadyFull = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        if (alreadyFull == 0) {
                            if (effectType == 9) {
                                for (int i = 0; i < party.length; i++) {
                                    party[i].applyEffect(value);
                                }
                            } else {
                                curHero.applyEffect(value);
                            }
                            // One unit is removed before the tab arrays are rebuilt. When the last
                            // unit is gone the list and popup are rebuilt from the remaining ids.
                            Engine.itemBag.removeOneItem(value);
                            int[] ids = Engine.itemBag.getItemIds();
                            String[] counts = DrawHelper.toStringArray(Engine.itemBag.getItemCounts());
                            bagNames = storeBag.getItemNames();
                            bagCounts = DrawHelper.toStringArray(storeBag.getItemCounts());
                            bagDescs = DrawHelper.toNameArray(storeBag.toItems());
                            updateBars();
                            if (Engine.itemBag.getItemCount(value) <= 0) {
                                if (popup != null) {
                                    popup.clearScreen();
                                    popup = null;
                                }
                                subMenu = null;
                                hint = null;
                                if (ids.length > 0) {
                                    subMenu = new MenuScreen();
                                    subMenu.showItemList(0, ids, counts, 6);
                                    subMenu.setListener(this);
                                    subMenu.setMode(1);
                                    hint = ConfigRecord.getPhysicNote(Engine.itemBag.getItemIds()[0]);
                                }
                            }
                        } else {
                            MessageBox.show("\u4eba\u7269\u6b64\u72b6\u6001\u5df2\u6ee1", MessageBox.defaultColor);
                        }
                    }
                }
            } else if (id >= 100) {
                DrawHelper.arrangeSlots(subMenu, kind, id - 100);
                if (tab == 0) {
                    hint = ConfigRecord.getPhysicNote(value);
                } else if (tab == 1) {
                    hint = EquipData.getDescription(value);
                } else if (tab == 2) {
                    hint = ConfigRecord.getTaskName(value);
                }
            }
        } else if (id == 0) {
            int[] ids = Engine.itemBag.getItemIds();
            String[] counts = DrawHelper.toStringArray(Engine.itemBag.getItemCounts());
            subMenu = null;
            hint = null;
            if (ids.length > 0) {
                subMenu = new MenuScreen();
                subMenu.showItemList(0, ids, counts, 7);
                subMenu.setListener(this);
                subMenu.setMode(1);
                hint = ConfigRecord.getPhysicNote(ids[0]);
            }
            tab = id;
        } else if (id == 1) {
            int[] ids = Engine.itemCountList.getIds();
            String[] counts = DrawHelper.toStringArray(Engine.itemCountList.getCounts());
            subMenu = null;
            hint = null;
            if (ids.length > 0) {
                subMenu = new MenuScreen();
                subMenu.showItemList(1, ids, counts, 7);
                subMenu.setListener(this);
                subMenu.setMode(1);
                hint = EquipData.getDescription(ids[0]);
            }
            tab = id;
        } else if (id == 2) {
            int[] ids = Engine.itemBag.getBagIds();
            String[] counts = DrawHelper.toStringArray(Engine.itemBag.getBagCounts());
            subMenu = null;
            hint = "";
            if (ids.length > 0) {
                subMenu = new MenuScreen();
                subMenu.showItemList(2, ids, counts, 7);
                subMenu.setListener(this);
                subMenu.setMode(1);
                hint = ConfigRecord.getTaskName(ids[0]);
            }
            tab = id;
        }
    }

    /**
     * A skill opens the target popup only when its usable flag is 1. A later target event (30..39)
     * spends its cost from party[tab] and heals by a percentage of max hp. For max hp 250 at 30
     * percent, the heal is 75.
     */
    public void onSkillEvent(int kind, int id, int value) {
        if (kind != 4 && kind != 5) {
            if (kind != 3 && kind != 2 && kind == 1) {
                if (id >= 100) {
                    if (Skill.getUsableFlag(value) == 1) {
                        int targetType = Skill.getTargetCount(value);
                        popup = new MenuScreen();
                        popup.showMenu(party);
                        popup.highlight(targetType, 0);
                        popup.setListener(this);
                        selectedId = value;
                    }
                } else if (id >= 30 && id < 40 && party[tab].getMp() >= Skill.getCost(selectedId)) {
                    party[tab].changeMp(-Skill.getCost(selectedId));
                    int targetType = Skill.getTargetCount(selectedId);
                    if (targetType == 1) {
                        int heal = party[id - 30].getMaxHp() * Skill.getHealPercent(selectedId) / 100;
                        party[id - 30].changeHp(heal);
                    } else if (targetType == 2) {
                        // Target type 2 heals the chosen member and the next one, wrapping to
                        // index 0. In a party of three, choosing index 2 also heals index 0.
                        int first = id - 30;
                        int second = id - 30 + 1;
                        if (second >= party.length) {
                            second = 0;
                        }
                        int firstHeal = party[first].getMaxHp() * Skill.getHealPercent(selectedId) / 100;
                        party[first].changeHp(firstHeal);
                        if (party.length > 1) {
                            int secondHeal = party[second].getMaxHp() * Skill.getHealPercent(selectedId) / 100;
                            party[second].changeHp(secondHeal);
                        }
                    } else {
                        for (int i = 0; i < party.length; i++) {
                            int heal = party[i].getMaxHp() * Skill.getHealPercent(selectedId) / 100;
                            party[i].changeHp(heal);
                        }
                    }
                }
            }
        } else if (id == 0 || id == 1 || id == 2) {
            for (int i = 0; i < party.length; i++) {
                menu.childAt(i).hide();
            }
            menu.getFocus().show();
            statsView.setTexts(party[id].getDebugInfo());
            int[] ids = party[id].getInventory().toArray();
            subMenu = null;
            hint = null;
            if (ids.length > 0) {
                subMenu = new MenuScreen();
                subMenu.showSkillList(ids);
                subMenu.setListener(this);
                subMenu.setMode(1);
                hint = Skill.getDescription(ids[0]);
            }
            tab = id;
        }
    }

    public void onEquipEvent(int kind, int id, int value) {
        if (kind != 4 && kind != 5) {
            if (kind != 2 && kind != 3 && kind != 1 && id == 30) {
                popup = null;
            }
        } else if ((id == 0 || id == 1 || id == 2) && selectedId != party[id].getRoleId()) {
            for (int i = 0; i < party.length; i++) {
                menu.childAt(i).hide();
            }
            menu.getFocus().show();
            statsView.setTexts(party[id].getDebugInfo());
            int[] equipped = party[id].getEquipSlots();
            subMenu.fillValues(party[id]);
            subMenu.focusAt(0);
            hint = EquipData.getDescription(equipped[0]);
            selectedId = party[id].getRoleId();
            tab = id;
            subTab = 0;
            curHero = party[id];
        }
    }

    /**
     * Keeps items of the slot's category whose type matches roleId % 100, the role's class, or 5.
     * A role id of 1002 matches type 2. The result grows by one for each match, so its order
     * follows the source list.
     */
    public int[] findEquipCandidates(BattleController hero, int slotType) {
        int[] ids = Engine.itemCountList.filterByCategory(slotType);
        int[] result = new int[0];
        for (int i = 0; i < ids.length; i++) {
            int type = EquipData.getType(ids[i]);
            if (type == hero.getRoleId() % 100 || type == hero.getRoleClass() || type == 5) {
                result = DrawHelper.growArray(result, 1);
                result[result.length - 1] = ids[i];
            }
        }
        return result;
    }

    /**
     * On a tab change the ring, curHero and avatar text follow the new hero. Kind 4 or 5 plays the
     * left or right arrow action, and drawHeroHeader resets it when finished.
     */
    public void onStatusEvent(int kind, int id, int value) {
        if (kind == 4 || kind == 5) {
            if (id != tab) {
                tab = id;
                for (int i = 0; i < menu.count(); i++) {
                    menu.childAt(i).hide();
                }
                menu.getFocus().show();
                curHero = party[tab];
                avatar.setTexts(party[tab].getDebugInfo());
            }
            if (kind == 4) {
                fanA.setAction(2);
            } else if (kind == 5) {
                fanB.setAction(3);
            }
        }
    }

    /**
     * Full-panel system layout that centres the 11×101 volume bar. For a 178×218 panel: innerW
     * 150, innerH 178, sideX 14 + 69 = 83, sideY 20 + 38 = 58.
     */
    public void layoutSystem() {
        padLeft = 14;
        padTop = 20;
        innerH = panelHeight - padTop * 2;
        innerW = panelWidth - padLeft * 2;
        col2X = padLeft + 25;
        col2Y = padTop + 30;
        col2W = innerW - 50;
        col2H = 20;
        descX = padLeft + 10;
        descY = padTop + 40;
        descW = innerW - 20;
        descH = Engine.smallFont.getHeight() > 20 ? Engine.smallFont.getHeight() : 20;
        sideX = padLeft + (innerW - 11) / 2;
        sideY = padTop + (innerH - 101) / 2;
        sideW = 11;
        sideH = 101;
    }

    public void openSystem() {
        layoutSystem();
        mainIndex = 0;
        subIndex = 0;
        inSubmenu = false;
        tab = 0;
        subTab = 0;
        inBattleMenu = false;
        mode = 6;
    }

    /**
     * Moves the ring focus and tab together so the header and the ring agree.
     */
    public void selectTab(int index) {
        menu.focusAt(index);
        tab = index;
    }

    /**
     * Enters a system row directly, inside its submenu, with the slot cursor at 0.
     */
    public void setTab(int index) {
        mainIndex = (byte) index;
        subIndex = 0;
        inSubmenu = true;
    }

    /**
     * Task page geometry: four rows, with the description box below them. For a font of height 20
     * or less, innerH is 23 and col2Y is 20 + 25 × 4 + 5 = 125.
     */
    public void layoutTasks() {
        padLeft = 20;
        padTop = 20;
        innerH = (Engine.smallFont.getHeight() > 20 ? Engine.smallFont.getHeight() : 20) + 3;
        innerW = panelWidth - padLeft * 2;
        col2X = padLeft;
        col2Y = padTop + (innerH + 2) * 4 + 5;
        col2W = innerW;
        col2H = panelHeight - col2Y - 24;
    }

    /**
     * The task list always opens at the first entry.
     */
    public void openTasks() {
        layoutTasks();
        taskIndex = 0;
        subMenu = new MenuScreen();
        subMenu.showQuestList(Engine.taskManager);
        subMenu.setMode(1);
        subMenu.setListener(this);
        showingPicker = false;
        scrollPos = 0;
        mode = 5;
    }

    /**
     * Snapshots names, counts and descriptions of both bags into arrays that drawItems reads. The
     * arrays go stale once the bags change, and updateItems and onItemEvent refresh the consumable
     * set.
     */
    public void openItems() {
        itemIndex = 0;
        scrollOffset = 0;
        itemBag = Engine.itemCountList;
        storeBag = Engine.itemBag;
        itemCountA = itemBag.size();
        itemCountB = storeBag.getItemSize();
        tab = 0;
        subTab = 0;
        equipNames = itemBag.toNames();
        equipCounts = DrawHelper.toStringArray(itemBag.getCounts());
        equipDescs = DrawHelper.toNameArray(itemBag.toItems());
        itemIconTypes = Engine.itemCountList.getCategories();
        bagNames = storeBag.getItemNames();
        bagCounts = DrawHelper.toStringArray(storeBag.getItemCounts());
        bagDescs = DrawHelper.toNameArray(storeBag.toItems());
        layoutItems();
        mode = 4;
    }

    /**
     * Builds the ring and skill state for party[0]. skillCount, skillList and skillNames come from
     * the same inventory, so indices into them agree.
     */
    public void openSkills() {
        skillIndex = 0;
        tab = 0;
        subTab = 0;
        scrollOffset = 0;
        menu = new MenuScreen();
        menu.layoutRing(party);
        menu.setListener(this);
        statsView = new StatusPanel();
        statsView.buildHeader(party[0]);
        int[] ids = party[0].getInventory().toArray();
        subMenu = null;
        hint = null;
        if (ids.length > 0) {
            subMenu = new MenuScreen();
            subMenu.showSkillList(ids);
            subMenu.setListener(this);
            subMenu.setMode(1);
            hint = Skill.getDescription(ids[0]);
        }
        skillCount = party[0].getInventory().size();
        skillList = party[0].getInventory();
        skillNames = skillList.toStrings();
        if (skillCount > 0) {
            descText = Skill.getDescription(skillList.toArray()[0]);
        } else {
            descText = "";
        }
        mode = 3;
    }

    /**
     * Equipment view geometry: the slot box fills the width beside a fixed 70-pixel description
     * column. col2W is whatever remains after the slot box.
     */
    public void layoutEquip() {
        nameWidth = charWidth * 4 + 18 + 4;
        int margin = 6;
        sideX = 6 + margin;
        sideY = 11;
        sideH = 85;
        sideW = 82;
        padLeft = 6 + margin;
        padTop = 93;
        innerW = (nameWidth > sideW ? nameWidth : sideW) + 2;
        innerH = rowHeight * 5;
        col2X = padLeft + innerW + 1;
        col2Y = 8;
        col2W = panelWidth - padLeft - innerW - 16 + 1;
        col2H = 100;
        descX = col2X;
        descY = col2Y + 100 + 2;
        descW = 70;
        descH = panelHeight - descY - 20;
    }

    /**
     * Picker geometry: four rows plus 16 for the candidate list, and a description box across the
     * panel below it.
     */
    public void layoutEquipPicker() {
        int margin = 3;
        padLeft = 8 + margin;
        padTop = 25;
        innerW = panelWidth - padLeft * 2;
        innerH = (rowHeight + 2) * 4 + 16;
        col2X = padLeft;
        col2Y = padTop + innerH + 8 + margin;
        col2W = innerW;
        col2H = panelHeight - col2Y - 20;
    }

    /**
     * Opens the equipment page on party[0], row 0, with the confirm button focused. equipMenu is
     * reused as subMenu and refilled instead of being rebuilt.
     */
    public void openEquip() {
        picking = false;
        confirmFocus = 1;
        cancelFocus = 2;
        scrollOffset = 0;
        layoutEquip();
        slotItems = party[0].getEquipSlots();
        slotNames = party[0].getEquipNames();
        tab = 0;
        subTab = 0;
        menu = new MenuScreen();
        menu.layoutRing(party);
        menu.setListener(this);
        statsView = new StatusPanel();
        statsView.buildHeader(party[0]);
        party[0].getEquipSlots();
        subMenu = equipMenu;
        subMenu.fillValues(party[0]);
        subMenu.focusAt(0);
        showingPicker = false;
        selectedId = party[0].getRoleId();
        rowSelected[0] = true;
        mode = 2;
    }

    /**
     * Loads every shared menu image anew on each open. The two arrow sprites share one source, and
     * fanB is copied from fanA.
     */
    public void loadImages() {
        lvFrame = Utils.loadImage("/LM2/menu/lvFra.png");
        mpBar = Utils.loadImage("/LM2/menu/mp.png");
        wordFont = Utils.loadImage("/LM2/menu/word2.png");
        sysWords = Utils.loadImage("/LM2/menu/sysWords.png");
        iconImage = Utils.loadImage("/LM2/menu/icon.png");
        musicIcon = Utils.loadImage("/LM2/menu/musicIcon.png");
        magicBar = Utils.loadImage("/LM2/menu/magic.png");
        img661 = Utils.loadImage("/LM2/menu/661.png");
        img671 = Utils.loadImage("/LM2/menu/671.png");
        img681 = Utils.loadImage("/LM2/menu/681.png");
        barColor = Utils.loadImage("/LM2/menu/bcolor.png");
        numFont = Utils.loadImage("/LM2/menu/num.png");
        selColor1 = Utils.loadImage("/LM2/menu/selcolor1.png");
        selColor2 = Utils.loadImage("/LM2/menu/selcolor2.png");
        bloodFrame = Utils.loadImage("/LM2/menu/bloodFra.png");
        bloodBar = Utils.loadImage("/LM2/menu/bloodBar.png");
        moneyIcon = Utils.loadImage("/LM2/menu/money.png");
        button1 = Utils.loadImage("/LM2/menu/button1.png");
        button2 = Utils.loadImage("/LM2/menu/button2.png");
        titleFont = Utils.loadImage("/LM2/menu/zi3.png");
        dwFrame = Utils.loadImage("/LM2/syspic/dw1.png");
        fanA = new Sprite2("/LM2/fightUI/fan0.sprite", "/LM2/fightUI/fan0.png", null, null);
        fanB = new Sprite2(fanA);
    }

    /**
     * Scales by 10000 before multiplying by the bar width to keep integer precision. For hp 37 of
     * 120 the ratio is 3083, so a 60-pixel bar shows 18 pixels.
     */
    public void updateBars() {
        bloodBarW = bloodBar.getWidth() * (curHero.getHp() * 10000 / curHero.getMaxHp()) / 10000;
        magicBarW = magicBar.getWidth() * (curHero.getMp() * 10000 / curHero.getMaxMp()) / 10000;
    }

    /**
     * Sets only the right column and the description area. The list geometry is kept from the
     * previous layout.
     */
    public void layoutStatus() {
        col2X = panelWidth - 70 - 5;
        col2Y = 8;
        col2W = 70;
        col2H = 100;
        descX = 10;
        descY = col2Y + col2H + 8;
        descW = panelWidth - 20;
        descH = panelHeight - descY - 28;
    }

    /**
     * Points the status view at party[0]. When called while applying an item, mode stays at 4, and
     * drawItems shows this view for target selection.
     */
    public void openStatus() {
        layoutStatus();
        curHero = party[0];
        stats = party[0].getDebugInfo();
        tab = 0;
        menu = new MenuScreen();
        menu.layoutRing(party);
        menu.setListener(this);
        avatar = charView;
        avatar.setTexts(party[0].getDebugInfo());
        hpText = stats[3];
        mpText = stats[4];
        updateBars();
        if (!using) {
            mode = 1;
        }
    }

    /**
     * Drops every menu, sprite and image reference so they can be collected. open must run again
     * before the next use.
     */
    public void close() {
        if (menu != null) {
            menu.clearScreen();
            menu = null;
        }
        subMenu = null;
        if (popup != null) {
            popup.clearScreen();
            popup = null;
        }
        zhujue1Anim = null;
        zhujue3Anim = null;
        zhujue2Anim = null;
        portraitAnim = null;
        avatar = null;
        statsView = null;
        fanA = null;
        fanB = null;
        Engine.clearBorders();
        boxImage = null;
        cardImage = null;
        ribbonImage = null;
        badgeImage = null;
        mapImage = null;
        plateImage = null;
        animA = null;
        animB = null;
        animC = null;
        menuAnim = null;
        releaseImages();
    }

    /**
     * Releases the three engine borders the menu draws with.
     */
    public void releaseFrames() {
        Engine.borderCopy.release();
        Engine.panelBorder.release();
        Engine.kuang4Border.release();
    }

    public void releaseImages() {
        lvFrame = null;
        mpBar = null;
        wordFont = null;
        sysWords = null;
        iconImage = null;
        musicIcon = null;
        magicBar = null;
        img661 = null;
        img671 = null;
        img681 = null;
        barColor = null;
        numFont = null;
        selColor1 = null;
        selColor2 = null;
        bloodFrame = null;
        bloodBar = null;
        moneyIcon = null;
        button1 = null;
        button2 = null;
        titleFont = null;
        dwFrame = null;
        fanA = null;
        fanB = null;
    }

    // RC4 key schedule over the given key bytes.
    private void initRc4(byte[] key) {
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The mask applies to the whole sum because + binds tighter than &. That keeps j in
            // 0..255 even though the key bytes are signed.
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
        }
        // The stream indices restart at 0 for each new key.
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Folds the default-charset bytes from last to first as hash = hash × 147 ^ byte, starting at
     * 147. For a single byte 65: 21609 ^ 65 = 21544. Bytes above 127 are sign-extended before the
     * XOR.
     */
    private static final int hashName(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long currentTime() {
        if (unlocked >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * A null class makes the path absolute by adding a leading slash before looking it up from
     * String's class.
     */
    public static InputStream openResource(Class clazz, String path) {
        if (unlocked >= 1) {
            if (clazz != null) {
                return clazz.getResourceAsStream(path);
            }
            if (!path.startsWith("/")) {
                path = new StringBuffer().append("/").append(path).toString();
            }
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

    /**
     * Each char becomes (c - 1) XOR its index, because - binds tighter than ^. At index 0, char 98
     * becomes 97. At index 1, char 99 becomes 98 ^ 1 = 99.
     */
    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int shift = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ shift++);
        }
        return new String(chars);
    }

    /**
     * RC4 output step: advances the two indices, swaps, and XORs each source byte with the
     * selected state byte. Saving x and y back lets the next call continue the same keystream.
     */
    private void rc4Crypt(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        int x = rc4I;
        int y = rc4J;
        for (int n = 0; n < length; n++) {
            x = x + 1 & 0xff;
            y = y + rc4State[x] & 0xff;
            byte swap = rc4State[x];
            rc4State[x] = rc4State[y];
            rc4State[y] = swap;
            dst[dstOffset + n] = (byte) (src[srcOffset + n] ^ rc4State[rc4State[x] + rc4State[y] & 0xff]);
        }
        rc4I = x;
        rc4J = y;
    }

    // SHA-1 style state with a non-standard fifth word.
    private final void initSha() {
        // The value stored last in hashE is 0xC3D2E1F0 as a signed int. All five starting words
        // therefore equal the SHA-1 initial values, and the earlier store of 0 is overwritten.
        hashA = 1732584193;
        hashB = -271733879;
        hashC = -1732584194;
        hashD = 271733878;
        hashE = 0;
        hashCount = 0L;
        blockLen = 0;
        hashE = -1009589776;
        blockBuf = new byte[64];
        wordBuf = new int[80];
    }

    /**
     * Stores the int big-endian, most significant byte first.
     */
    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    private void processBlock(byte[] block, int offset) {
        int[] words = wordBuf;
        int i = 0;
        while (i < 16) {
            // The first byte is left unmasked because shifting it left by 24 drops any
            // sign-extension bits.
            words[i] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            i++;
            offset += 4;
        }
        // Expands the 16 message words to 80, each the XOR of four earlier words rotated left by
        // 1.
        for (int n = 16; n < 80; n++) {
            int mixed = words[n - 3] ^ words[n - 8] ^ words[n - 14] ^ words[n - 16];
            words[n] = mixed << 1 | mixed >>> 31;
        }
        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = hashE;
        int round;
        // Four groups of 20 rounds, each with its own mixing function and constant (0x5A827999,
        // 0x6ED9EBA1, 0x8F1BBCDC, 0xCA62C1D6 as signed ints).
        for (round = 0; round < 20; round++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[round] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 40; round++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 60; round++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[round] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 80; round++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        // The count is in bits: 512 for each 64-byte block.
        hashCount += 512L;
    }

    /**
     * Pads the partial block with 0x80 and zeros up to byte 56 and appends the 64-bit bit length.
     * 55 buffered bytes fit in one block; 56 or more need an extra block. Nulling blockBuf makes a
     * second call only write the state words out again.
     */
    private final void finishHash(byte[] out, int offset) {
        byte[] buffer = blockBuf;
        if (buffer != null) {
            int pos = blockLen;
            long bits = hashCount + (pos << 3);
            buffer[pos++] = (byte) -128;
            if (pos > 56) {
                while (pos < 64) {
                    buffer[pos++] = (byte) 0;
                }
                processBlock(buffer, 0);
                pos = 0;
            }
            while (pos < 56) {
                buffer[pos++] = (byte) 0;
            }
            writeInt(buffer, 56, (int) (bits >> 32));
            writeInt(buffer, 60, (int) bits);
            processBlock(buffer, 0);
            blockBuf = null;
            wordBuf = null;
        }
        writeInt(out, offset, hashA);
        writeInt(out, offset + 4, hashB);
        writeInt(out, offset + 8, hashC);
        writeInt(out, offset + 12, hashD);
        writeInt(out, offset + 16, hashE);
    }

    private final byte[] digest() {
        byte[] out = new byte[20];
        finishHash(out, 0);
        return out;
    }

    /**
     * Tops up a partial block first, hashes whole 64-byte blocks straight from the input, and
     * buffers the rest. With 10 bytes buffered and 100 more, 54 complete the block and 46 remain
     * buffered.
     */
    private final void updateHash(byte[] data, int offset, int length) {
        if (blockLen > 0) {
            int free = 64 - blockLen;
            if (length >= free) {
                System.arraycopy(data, offset, blockBuf, blockLen, free);
                processBlock(blockBuf, 0);
                blockLen = 0;
                offset += free;
                length -= free;
            }
        }
        for (; length >= 64; length -= 64) {
            processBlock(data, offset);
            offset += 64;
        }
        System.arraycopy(data, offset, blockBuf, blockLen, length);
        blockLen += length;
    }

    /**
     * Returns null while the splash has not finished, even if the display has a current screen.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : unlocked < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void incUnlock() {
        unlocked++;
    }

    /**
     * Reads a big-endian int, masking every byte so none sign-extends.
     */
    private static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
    }

    // Payload layout: tag byte, 7 salt bytes, then RC4 data ending in a 20-byte digest.
    private byte[] decryptData(byte[] key, byte[] input) {
        // The minimum of 36 bytes covers the 8 header bytes, the 8 bytes of size and marker, and
        // the 20-byte digest. The RC4 key is the hash of the 7 salt bytes followed by the key.
        int length = input.length;
        if (length >= 36 && input[0] == headerTag) {
            initSha();
            updateHash(input, 1, 7);
            updateHash(key, 0, key.length);
            initRc4(digest());
            byte[] plain = new byte[length - 8];
            rc4Crypt(input, 8, plain, 0, length - 8);
            // Integrity check: hashes the 8 header bytes and all plaintext except its last 20
            // bytes, then compares the result with those 20 bytes. A mismatch throws.
            initSha();
            updateHash(input, 0, 8);
            updateHash(plain, 0, length - 28);
            byte[] check = digest();
            for (int i = 0; i < 20; i++) {
                if (check[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            // The first plaintext int is the output size and the second must be -1. For a 100-byte
            // input the body is plain[8..71], 64 bytes, and the digest is plain[72..91].
            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            byte[] output = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, output, 0, length - 36);
                return output;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadData() {
        try {
            byte[] key = new byte[16];
            // The 16-byte key joins the first 8 bytes of two decoded strings. Any failure in
            // decoding or decryption gives null.
            System.arraycopy(decodeString("cfa368f5").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("77g87=5@").getBytes(), 0, key, 8, 8);
            return decryptData(key, payload);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadSplash() {
        try {
            // The first 80 decrypted bytes become the 20 numbers stored as strings, and the rest
            // is decoded as the splash image. A null result or a bad image ends in the catch,
            // which destroys the MIDlet.
            payload = loadData();
            int offset = 0;
            for (int i = 0; i < encodedStrings.length; i++) {
                encodedStrings[i] = new StringBuffer().append("")
                        .append((payload[offset] & 0xff) << 24 | (payload[offset + 1] & 0xff) << 16 | (payload[offset + 2] & 0xff) << 8
                        | payload[offset + 3] & 0xff).toString();
                offset += 4;
            }
            splashImage = Image.createImage(payload, 80, payload.length - 80);
            payload = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            payload = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws the text in black at four one-pixel offsets and then in white on top, giving an
     * outline. Anchor 20 is TOP | LEFT.
     */
    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    public void startApp() throws Exception {
        ((KApp) midlet).reset();
        ((KApp) midlet).restart();
    }

    private void frameHook() {}

    /**
     * Splash entry point: 32 frames of 64 ms. The image is prepared before the canvas is made
     * current, so the first paint can show it. startThread must be called to run the timer.
     */
    public GameMenuCanvas(MIDlet app) {
        frameInterval = 64;
        splashDuration = 2048L;
        elapsedMs = 0L;
        midlet = app;
        loadSplash();
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Time counts only while the canvas is shown, and each painted frame adds a fixed 64 ms
     * whatever it really took. When the time is up, the counter is raised and the application
     * restarted; any exception there is ignored.
     */
    public void run() {
        while (elapsedMs < splashDuration) {
            if (isShown()) {
                long start = System.currentTimeMillis();
                frameHook();
                repaint();
                serviceRepaints();
                int spent = (int) (System.currentTimeMillis() - start);
                if (spent < frameInterval) {
                    try {
                        Thread.sleep(frameInterval - spent);
                    } catch (Exception ignored) {}
                    elapsedMs += (long) frameInterval;
                    continue;
                }
                elapsedMs += (long) frameInterval;
            }
        }
        incUnlock();
        try {
            startApp();
        } catch (Exception ignored) {}
    }

    /**
     * Starts run on a new thread, so the splash timing runs apart from the caller.
     */
    public void startThread() {
        new Thread(this).start();
    }

    /**
     * While locked, each paint decodes one more of the 20 strings, clears to black and centres the
     * splash (anchor 3 is HCENTER | VCENTER). The 32 splash frames allow enough paints for all 20.
     * After unlocking, this canvas draws nothing.
     */
    public void paint(Graphics graphics) {
        if (unlocked < 1) {
            if (decodeCount < 20) {
                encodedStrings[decodeCount] = decodeString(encodedStrings[decodeCount]);
                decodeCount++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            if (splashImage != null) {
                graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
    }

    /**
     * Returns true when the stored constant differs from the hash of entry 15 minus elapsedMs.
     * After a full splash, elapsedMs is 2048. The other two checks do the same with entries 17 and
     * 10.
     */
    public static boolean checkKey0Match() {
        return checkValue15 != hashName(encodedStrings[15]) - elapsedMs;
    }

    public static boolean checkKey1Match() {
        return checkValue17 != hashName(encodedStrings[17]) - elapsedMs;
    }

    public static boolean checkKey2Match() {
        return checkValue10 != hashName(encodedStrings[10]) - elapsedMs;
    }
}
