/*
 * Runs a state-driven screen that shows scrollable note text, a queue of message cues, a menu view
 * and a two-choice dialog, and that trades values with script worlds through named string
 * commands. The open* methods and key handlers set selectCode and call openPage, which turns input
 * off and starts a GameWorld from menuId at a named label. That world then calls handle(GameWorld,
 * String) to read or set fields such as state, noteText, money and time, or to register a pending
 * SmsSender. update() polls that pending prompt first and otherwise handles keys by state, while
 * paint() draws by the same state values. paintBackground refreshes the static area fields that
 * paintNote reads, and paint calls it first in each note frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class NoteScreen
implements MessageHandler, TripleListener {
    /**
     * Panel rectangle copied from GameMenuCanvas by paintBackground on each note frame and read by
     * paintNote.
     */
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    /**
     * Set from GameMenuCanvas.currentTime() when a sendSMS command arrives, or from the system
     * clock by markTime.
     */
    public static long lastTimeMillis;
    /**
     * MenuScreen pages shown one at a time in states 5, 12 and 20 at cueIndex; null when no list
     * is active, so those states need it set before painting.
     */
    private Vector cues;
    /**
     * True only when the last prompt's result equalled pendingKey; scripts read it through
     * getSendResult.
     */
    boolean sendSuccess;
    public boolean isRevival;
    /**
     * Screen mode: 0 is the menu view, 5, 12 and 20 show cues, 11 is the two-choice dialog, the
     * values listed together in update and paint are note text pages, and 30 gets no key handling
     * or drawing.
     */
    private int state;
    /**
     * State saved by startCueList before it switches to 20; scripts read it through getSendState.
     */
    private int sendState;
    /**
     * State entered after the last cue in state 5 is dismissed; the value 14 calls exit instead.
     */
    private int hintState;
    public boolean isAtMap;
    /**
     * Cleared by openPage while a script world runs; keys are ignored until setNoteState,
     * returnMap or a finished prompt sets it again.
     */
    public boolean inputEnabled;
    MenuScreen view;
    StatusPanel dialog;
    /**
     * Pixel height of the wrapped dialog text from showLimitDialog, used to size and centre the
     * box in state 11.
     */
    int dialogHeight;
    Engine owner;
    GameWorld sendTask;
    GameWorld listener;
    private String menuId;
    private String smsNumber;
    private String smsContent;
    /**
     * Set by setNoteString and returned by getSMSMoney and getSMSTime; defaults 2 and 1.
     */
    private int money = 2;
    private int time = 1;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Font height plus one pixel, the step for both text rows and scrolling.
     */
    private int lineHeight = this.font.getHeight() + 1;
    private String noteText;
    /**
     * Zero or negative: lowering it shifts the text up, and updateScroll only raises it while it
     * is below zero.
     */
    private int scrollOffset;
    private int textWidth;
    /**
     * Set by paintNote when text lies below the visible rows; updateScroll needs it to scroll
     * further.
     */
    private boolean atBottom;
    public boolean hasNew;
    /**
     * Page or action chosen before openPage; scripts read it through getSelect.
     */
    private int selectCode;
    GameImage image;
    int imageWidth;
    int imageHeight;
    private int visibleHeight;
    private int fightRoleId;
    private int cueIndex = 0;
    GameImage background;
    /**
     * Outstanding prompt that update polls each frame; it and pendingKey are cleared together once
     * its result arrives.
     */
    SmsSender pendingPrompt;
    String pendingKey;

    /**
     * Starts in state 30 with input on, so nothing is drawn until a mode is chosen.
     */
    public NoteScreen(Engine game, String string) {
        this.setMenuId(string);
        this.owner = game;
        this.inputEnabled = true;
        this.sendSuccess = false;
        this.state = 30;
    }

    /**
     * Uses view without a null check, so loadSprite or drawFrame must have run first.
     */
    public void reset() {
        this.isAtMap = false;
        this.view.setMode(0);
        this.state = 0;
    }

    /**
     * Always makes a fresh view but loads the image only once; frameCount splits its height into
     * equal frames, e.g. a 120-pixel strip with 4 frames gives 30-pixel frames.
     */
    public void loadSprite(String path, int frameCount) {
        this.view = new MenuScreen();
        this.view.setListener(this);
        if (this.image == null) {
            this.image = Utils.loadImage(path);
            this.imageWidth = this.image.getWidth();
            this.imageHeight = this.image.getHeight() / frameCount;
        }
    }

    public void drawFrame(int n, int n2, int n3) {
        if (this.view == null) {
            this.view = new MenuScreen();
            this.view.setListener(this);
        }
        this.view.showDialog(this.image, this.imageWidth, this.imageHeight, n, n2, n3);
    }

    /**
     * Reports 0 instead of the real state whenever checkKey0Match() is true.
     */
    public int getState() {
        Object unused = null;
        if (GameMenuCanvas.checkKey0Match()) {
            return 0;
        }
        return this.state;
    }

    public void setListener(GameWorld gameWorld) {
        this.listener = gameWorld;
    }

    public void setMenuId(String string) {
        this.menuId = string;
    }

    /**
     * Replaces any cue list with one page for the message, saves the current state in sendState
     * and sets hasNew so the next update in state 20 finishes sendTask.
     */
    public void startCueList(String string) {
        this.cues = new Vector(0);
        this.cueIndex = 0;
        MenuScreen mS = new MenuScreen();
        mS.showMessage(string);
        this.cues.addElement(mS);
        this.sendState = this.state;
        this.state = 20;
        this.hasNew = true;
    }

    /**
     * Input stays off until the started world hands control back; cues are dropped, so a later cue
     * command begins a new list.
     */
    public void openPage(String string) {
        this.inputEnabled = false;
        this.sendTask = Engine.openWorld(this.menuId, this);
        this.sendTask.goTo(string);
        this.cues = null;
    }

    public void update() {
        Object unused = null;
        if (GameMenuCanvas.checkKey0Match()) {
            return;
        }
        // A completed prompt takes priority over all key handling this frame; both branches finish
        // sendTask and re-enable input, differing only in sendSuccess.
        if (this.pendingPrompt != null && this.pendingPrompt.result != null) {
            if (this.pendingPrompt.result.equals(this.pendingKey)) {
                this.sendTask.setFinished(true);
                this.sendSuccess = true;
                this.inputEnabled = true;
                this.pendingPrompt = null;
                this.pendingKey = null;
            } else {
                this.sendTask.setFinished(true);
                this.sendSuccess = false;
                this.inputEnabled = true;
                this.pendingPrompt = null;
                this.pendingKey = null;
            }
            return;
        }
        if (this.inputEnabled) {
            switch (this.state) {
                case 0: {
                    // Either key mask opens the main page with selection 102; the view still
                    // receives the key afterwards.
                    if (GameCanvas.isLastPressed(524288) || GameCanvas.isLastPressed(16)) {
                        this.selectCode = 102;
                        this.openPage("main");
                    }
                    this.view.handleInput();
                    break;
                }
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 6: 
                case 7: 
                case 8: 
                case 9: 
                case 10: 
                case 13: 
                case 15: 
                case 16: 
                case 17: 
                case 18: 
                case 21: {
                    // Note pages scroll, and each of two keys opens the send page with its own
                    // selectCode, 100 or 101, so the script can tell which was pressed.
                    this.updateScroll();
                    if (GameCanvas.isLastPressed(262144)) {
                        this.selectCode = 100;
                        this.openPage("send");
                    }
                    if (!GameCanvas.isLastPressed(524288)) break;
                    this.selectCode = 101;
                    this.openPage("send");
                    break;
                }
                case 5: {
                    if (!GameCanvas.isLastPressed(131136)) break;
                    // Each press advances one cue; e.g. with 3 cues presses move 0 to 1 to 2, and
                    // the third press clears the list and moves to hintState.
                    if (this.cueIndex < this.cues.size() - 1) {
                        ++this.cueIndex;
                        return;
                    }
                    this.cueIndex = 0;
                    this.cues = null;
                    if (this.hintState == 14) {
                        this.exit();
                        break;
                    }
                    this.state = this.hintState;
                    break;
                }
                case 11: {
                    // One key reopens the main page with selection 10; the other leaves through
                    // exit.
                    if (GameCanvas.isLastPressed(262144)) {
                        this.selectCode = 10;
                        this.atBottom = false;
                        this.openPage("main");
                    }
                    if (!GameCanvas.isLastPressed(524288)) break;
                    this.exit();
                    break;
                }
                case 20: {
                    // Finishes sendTask once per startCueList; clearing hasNew stops it repeating
                    // on later frames.
                    if (!this.hasNew) break;
                    this.sendTask.setFinished(true);
                    this.hasNew = false;
                }
            }
        }
    }

    /**
     * Moves one lineHeight per key press: down the text only while atBottom reports hidden rows,
     * back only until scrollOffset returns to 0; skipped when checkKey1Match() is true.
     */
    public void updateScroll() {
        Object unused = null;
        if (GameMenuCanvas.checkKey1Match()) {
            return;
        }
        if (this.atBottom && GameCanvas.isLastPressed(16896)) {
            this.scrollOffset -= this.lineHeight;
        }
        if (this.scrollOffset < 0 && GameCanvas.isLastPressed(8200)) {
            this.scrollOffset += this.lineHeight;
        }
    }

    /**
     * Restarts the shared fanSprite, finishes and drops the listener world, then releases note
     * resources and returns to state 30.
     */
    public void exit() {
        Engine.fanSprite.restart();
        if (this.listener != null) {
            this.listener.setFinished(true);
        }
        this.listener = null;
        this.clearNote();
        this.state = 30;
    }

    /**
     * View callbacks are acted on only in state 0.
     */
    @Override
    public void handle(int event, int index, int id) {
        switch (this.state) {
            case 0: {
                this.handleKey(event, index, id);
            }
        }
    }

    public void handleKey(int event, int index, int id) {
        Object unused = null;
        if (GameMenuCanvas.checkKey0Match()) {
            return;
        }
        // Event 1 takes index as the selection code and opens the main page.
        if (event == 1) {
            this.selectCode = index;
            this.atBottom = false;
            this.openPage("main");
        }
    }

    /**
     * Each open* entry point forces state 30, sets a selectCode, resets atBottom and starts the
     * main page; the script then reads the code through getSelect.
     */
    public void openRecord() {
        this.state = 30;
        this.isAtMap = true;
        this.selectCode = 6;
        this.atBottom = false;
        this.openPage("main");
    }

    public void openHelp() {
        this.state = 30;
        this.isAtMap = true;
        this.selectCode = 1;
        this.atBottom = false;
        this.openPage("main");
    }

    public void openSettings() {
        this.state = 30;
        this.isAtMap = false;
        this.selectCode = 21;
        this.atBottom = false;
        this.openPage("main");
    }

    public void openCredits() {
        this.state = 30;
        this.isAtMap = true;
        this.selectCode = 7;
        this.atBottom = false;
        this.openPage("main");
    }

    /**
     * Leaves isAtMap unchanged, as openNews and openShop also do.
     */
    public void openRank() {
        this.state = 30;
        this.selectCode = 18;
        this.atBottom = false;
        this.openPage("main");
    }

    public void openNews() {
        this.state = 30;
        this.selectCode = 9;
        this.atBottom = false;
        this.openPage("main");
    }

    public void openShop() {
        this.state = 30;
        this.selectCode = 17;
        this.atBottom = false;
        this.openPage("main");
    }

    public void openFriends() {
        this.state = 30;
        this.isAtMap = true;
        this.selectCode = 16;
        this.atBottom = false;
        this.openPage("main");
    }

    public void showLimitDialog() {
        // The box is 144 pixels wide and centred; text starts 8 pixels inside its left edge.
        int textX = (GameCanvas.getScreenWidth() - 144) / 2 + 8;
        this.isAtMap = true;
        String string = "\u5df2\u8fbe\u5230\u7b49\u7ea7\u9650\u5236\uff0c\u60a8\u662f\u5426\u5f00\u901a\uff1f";
        this.dialog = new StatusPanel();
        this.state = 11;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.dialogHeight = 0;
        int rowWidth = 0;
        char[] chars = string.toCharArray();
        // Counts wrapped rows at 133 pixels: with 12-pixel characters the 12th raises the total to
        // 144, so dialogHeight gains one font height and the count restarts at 12.
        for (int i = 0; i < chars.length; ++i) {
            rowWidth += font.charWidth(chars[i]);
            if (rowWidth < 133) continue;
            this.dialogHeight += font.getHeight();
            rowWidth = font.charWidth(chars[i]);
        }
        // Same centring formula as paint state 11, so the label sits 3 pixels below the box top.
        int boxY = (GameCanvas.getScreenHeight() - this.dialogHeight - 52) / 2;
        this.dialog.addColoredLabel(string, textX, boxY + 3, 133, -198);
    }

    /**
     * Releases images, dialog, cues and the world, clears Engine.borderCopy buffers and sets state
     * 30; paintBackground fetches a background again on the next note frame.
     */
    public void clearNote() {
        this.sendTask = null;
        this.background = null;
        this.dialog = null;
        this.image = null;
        this.state = 30;
        this.background = null;
        Engine.borderCopy.clearBuffers();
        this.cues = null;
    }

    /**
     * Command dispatcher for script worlds: each name reads its arguments from the world in a
     * fixed order or writes one reply value, so the script must match that order.
     */
    @Override
    public void handle(GameWorld gameWorld, String string) {
        System.out.println(new StringBuffer().append("Debug: ").append(string).toString());
        if (string.equals("sendSMS")) {
            // Reads number then content, keeps the world unfinished, and registers a prompt whose
            // expected result is the content; update finishes sendTask once the result arrives.
            gameWorld.setFinished(false);
            this.smsNumber = gameWorld.readString();
            this.smsContent = gameWorld.readString();
            Object unused = null;
            long l = 0L;
            Object unusedResult = null;
            NoteScreen.lastTimeMillis = GameMenuCanvas.currentTime();
            this.setPrompt(this.smsContent, this.smsNumber);
        } else if (string.equals("setNoteString")) {
            // Reads time first, then money, then the text, and resets scrolling to the top.
            int n = gameWorld.readInt();
            int n2 = gameWorld.readInt();
            this.noteText = gameWorld.readString();
            this.money = n2;
            this.time = n;
            this.atBottom = false;
            this.scrollOffset = 0;
        } else if (string.equals("getSMSMoney")) {
            gameWorld.writeInt(this.money);
        } else if (string.equals("getSMSTime")) {
            gameWorld.writeInt(this.time);
        } else if (string.equals("getNoteState")) {
            gameWorld.writeInt(this.state);
        } else if (string.equals("setNoteState")) {
            // Switches mode directly and re-enables input, handing control back from the script.
            this.state = gameWorld.readInt();
            gameWorld.setFinished(false);
            this.inputEnabled = true;
        } else if (string.equals("toNoteCue")) {
            // toNoteCue and toNoteCueNew behave the same: append a page, creating the list if
            // needed, and restart at the first cue.
            if (this.cues == null) {
                this.cues = new Vector(0);
            }
            this.cueIndex = 0;
            String string2 = gameWorld.readString();
            MenuScreen mS = new MenuScreen();
            mS.showMessage(string2);
            this.cues.addElement(mS);
        } else if (string.equals("toNoteCueNew")) {
            if (this.cues == null) {
                this.cues = new Vector(0);
            }
            this.cueIndex = 0;
            String string3 = gameWorld.readString();
            MenuScreen mS = new MenuScreen();
            mS.showMessage(string3);
            this.cues.addElement(mS);
        } else if (string.equals("getSendNoteCount")) {
            gameWorld.writeInt(Engine.extraMultiplier);
        } else if (string.equals("setSendNoteCount")) {
            // Stores the shared Engine.extraMultiplier and persists it through saveSettings.
            Engine.extraMultiplier = gameWorld.readInt();
            this.owner.saveSettings();
        } else if (string.equals("getSendResult")) {
            gameWorld.writeBoolean(this.sendSuccess);
        } else if (string.equals("setHintState")) {
            this.hintState = gameWorld.readInt();
        } else if (string.equals("setIsAtMap")) {
            this.isAtMap = gameWorld.readBoolean();
        } else if (string.equals("getSendState")) {
            gameWorld.writeInt(this.sendState);
        } else if (string.equals("setIsRevival")) {
            this.isRevival = gameWorld.readBoolean();
        } else if (string.equals("getSelect")) {
            gameWorld.writeInt(this.selectCode);
        } else if (string.equals("returnMap")) {
            gameWorld.setFinished(false);
            this.exit();
            this.inputEnabled = true;
        } else if (string.equals("beginSend")) {
            this.startCueList(gameWorld.readString());
        } else if (string.equals("getIsAtMap")) {
            gameWorld.writeBoolean(this.isAtMap);
        } else if (string.equals("getFightRoleId")) {
            gameWorld.writeInt(this.fightRoleId);
        } else if (string.equals("clearNote")) {
            this.clearNote();
        }
    }

    /**
     * Updates the expected key on every call but creates an SmsSender only when none is pending,
     * so a call made before completion keeps the existing sender.
     */
    public void setPrompt(String string, String string2) {
        this.pendingKey = string;
        if (this.pendingPrompt == null) {
            this.pendingPrompt = new SmsSender(string2, string);
        }
    }

    /**
     * Cue states need cues set and cueIndex in range.
     */
    public void paint(Canvas canvas) {
        switch (this.state) {
            case 0: {
                this.view.paintChildren(canvas);
                break;
            }
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 6: 
            case 7: 
            case 8: 
            case 9: 
            case 10: 
            case 13: 
            case 15: 
            case 16: 
            case 17: 
            case 18: 
            case 21: {
                this.paintBackground(canvas);
                this.paintNote(canvas);
                break;
            }
            case 5: {
                MenuScreen mS1 = (MenuScreen)this.cues.elementAt(this.cueIndex);
                mS1.paintChildren(canvas);
                break;
            }
            case 20: {
                MenuScreen mS2 = (MenuScreen)this.cues.elementAt(this.cueIndex);
                mS2.paintChildren(canvas);
                break;
            }
            case 11: {
                int boxX = (GameCanvas.getScreenWidth() - 144) / 2;
                int boxY = (GameCanvas.getScreenHeight() - this.dialogHeight - 52) / 2;
                // Box height is dialogHeight+62; the two option labels sit 8 pixels inside each
                // side and 4 pixels above the bottom edge.
                Engine.panelBorder.drawInState(canvas, boxX, boxY, 144, this.dialogHeight + 62, 1);
                canvas.setColor(-329171);
                canvas.drawString("\u662f", boxX + 8, boxY + this.dialogHeight + 58, Graphics.LEFT | Graphics.BOTTOM);
                canvas.drawString("\u5426", boxX + 136, boxY + this.dialogHeight + 58, Graphics.RIGHT | Graphics.BOTTOM);
                this.dialog.paint(canvas);
                break;
            }
            case 12: {
                MenuScreen mS3 = (MenuScreen)this.cues.elementAt(this.cueIndex);
                mS3.paintChildren(canvas);
            }
        }
    }

    public void paintNote(Canvas canvas) {
        this.textWidth = NoteScreen.areaWidth - 40;
        // noteText must already be set by setNoteString, since its length is read here.
        int n2 = this.noteText.length();
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = areaX + 15;
        int n7 = areaY + this.scrollOffset + 18;
        this.visibleHeight = GameMenuCanvas.panelHeight - 35;
        // Number of whole rows that fit in the visible height.
        int n8 = this.visibleHeight / this.lineHeight;
        canvas.setClip(0, areaY + 18, GameCanvas.getScreenWidth(), this.visibleHeight);
        canvas.setColor(-10396852);
        int n9 = 0;
        while (n9 < n2) {
            int n10;
            // "/n" in the note text forces a line break
            if (n9 < n2 - 1 && this.noteText.substring(n9, n9 + 2).equals("/n")) {
                canvas.drawSubstring(this.noteText, n4, n9 - n4, n6, n7 + n5, 0);
                n9 += 2;
                n4 = n9;
                n5 += this.lineHeight;
                n3 = 0;
                continue;
            }
            // Widths are summed per character; when the total reaches textWidth the row ends
            // before this character, which starts the next row with its own width.
            n10 = this.font.stringWidth(this.noteText.substring(n9, n9 + 1));
            n3 += n10;
            if (n3 >= this.textWidth) {
                canvas.drawSubstring(this.noteText, n4, n9 - n4, n6, n7 + n5, 0);
                n4 = n9;
                n5 += this.lineHeight;
                n3 = this.font.stringWidth(this.noteText.substring(n9, n9 + 1));
            }
            // The last character flushes the remaining row, itself included.
            if (n9 == n2 - 1) {
                canvas.drawSubstring(this.noteText, n4, n9 - n4 + 1, n6, n7 + n5, 0);
            }
            ++n9;
        }
        canvas.resetClip();
        // A negative offset means rows are hidden above, so the sprite in action 0 is drawn near
        // the top.
        if (this.scrollOffset < 0) {
            if (Engine.fanSprite.getAction() != 0) {
                Engine.fanSprite.setAction(0);
            }
            Engine.fanSprite.update();
            Engine.fanSprite.draw(canvas, GameCanvas.getScreenWidth() / 2, GameMenuCanvas.originY + 15);
        }
        // n5 is the offset of the last row drawn; e.g. with lineHeight 13 and 10 visible rows, a
        // last row at 130 with offset 0 counts as overflow, and after one scroll step it is at
        // 117, so scrolling stops.
        if (n5 + this.scrollOffset >= this.lineHeight * n8) {
            this.atBottom = true;
            if (Engine.fanSprite.getAction() != 1) {
                Engine.fanSprite.setAction(1);
            }
            Engine.fanSprite.update();
            Engine.fanSprite.draw(canvas, GameCanvas.getScreenWidth() / 2, GameMenuCanvas.originY + GameMenuCanvas.panelHeight - 15);
        } else {
            this.atBottom = false;
        }
    }

    /**
     * Refreshes the static area each call, prefers GameMenuCanvas.dwFrame and otherwise loads the
     * resource only while background is null, then draws it centred and clipped with the shared
     * border.
     */
    public void paintBackground(Canvas canvas) {
        areaX = GameMenuCanvas.originX;
        areaY = GameMenuCanvas.originY;
        areaWidth = GameMenuCanvas.panelWidth;
        areaHeight = GameMenuCanvas.panelHeight;
        if (GameMenuCanvas.dwFrame != null) {
            this.background = GameMenuCanvas.dwFrame;
        }
        if (this.background == null) {
            this.background = Utils.loadImage("/LM2/syspic/dw1.png");
        }
        canvas.setClip(areaX, areaY, areaWidth, areaHeight);
        canvas.drawImage(this.background, GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        Engine.borderCopy.draw(canvas, areaX, areaY, areaWidth, areaHeight);
        canvas.resetClip();
    }

    /**
     * Unlike the sendSMS path, this uses the system clock.
     */
    public static void markTime() {
        NoteScreen.lastTimeMillis = System.currentTimeMillis();
    }
}
