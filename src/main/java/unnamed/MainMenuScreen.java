package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The title menu (screen mode 14; script handler "menu").
 * <p>
 * Like NoteScreen it is driven by its script (/sm/mainmenu.s): reset() runs the script's label "main", which
 * builds the entries with the commands below and shows the screen with main.toState(14). UP/DOWN move the
 * cursor; OK/5 or the left soft key choose an entry: its id becomes menu.getSelect, and the script waiting in
 * menu.waitSelect goes on and calls main.* commands (toReadFilesMenu, toKeyNote, toExit ...).
 * </p>
 * Script commands (arguments in push order; the handler pops them last-first):
 * <ul>
 * <li>setMenuSkin(String backgroundPng, String buttonPng, int frameCount): background drawn centred and a strip
 * of button frames stacked vertically ("" = none);</li>
 * <li>addMenuButton(String text, int frame, int id): an entry drawn with button frame {@code frame} (-1: the
 * text instead); {@code id} is what getSelect gives when it is chosen;</li>
 * <li>toBeginCartoon(String spritePath, String pngPath): the title animation drawn behind the entries
 * ("" = none);</li>
 * <li>waitSelect() (suspends the script until an entry is chosen);
 * getSelect() -&gt; int (id of the chosen entry, -1 before any choice);</li>
 * <li>newGame(): clears the party data for a new game (Engine.resetPlayerData: bags, quests, hero 0x42);</li>
 * <li>toHelpNote(): opens the help page (NoteScreen.openHelp).</li>
 * </ul>
 */
public class MainMenuScreen implements MessageHandler {
    static final int KEY_UP = 8200;
    static final int KEY_DOWN = 16896;
    static final int KEY_FIRE = 131136;
    static final int KEY_LSOFT = 262144;
    static final int KEY_BACK = 524288;

    Engine owner;
    String scriptPath;
    GameWorld world;
    boolean waiting;
    Vector texts = new Vector();
    Vector frames = new Vector();
    Vector ids = new Vector();
    int cursor;
    int selectedId = -1;
    GameImage background;
    GameImage buttons;
    int buttonHeight;
    Sprite2 cartoon;
    String exitMessage;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public MainMenuScreen(Engine owner, String scriptPath) {
        this.owner = owner;
        this.scriptPath = scriptPath;
    }

    /** Back to a fresh title menu: clears the entries and runs the menu script from "main". */
    public void reset() {
        // Entries are appended by the script's addMenuButton calls, so they are cleared first;
        // otherwise each reset would add the entries again.
        clearMenu();
        this.exitMessage = null;
        // -1 is what getSelect reports until an entry is chosen after this reset.
        this.selectedId = -1;
        // A choice made before the script reaches waitSelect only records the id and does not
        // resume anything.
        this.waiting = false;
        // This screen is the script's command handler. Without a script the menu stays empty and
        // update() returns early.
        this.world = Engine.openWorld(this.scriptPath, this);
        if (this.world != null) {
            this.world.goTo("main");
        }
    }

    /** Shows {@code message} over the title menu; OK then leaves the game, BACK returns to the menu. */
    public void setExitMessage(String message) {
        this.exitMessage = message;
    }

    void clearMenu() {
        this.texts.removeAllElements();
        this.frames.removeAllElements();
        this.ids.removeAllElements();
        this.cursor = 0;
    }

    public void update() {
        if (this.cartoon != null) {
            this.cartoon.update();
        }
        // While the exit box shows, the menu keys are ignored. The return keeps FIRE from also
        // choosing the entry under the cursor.
        if (this.exitMessage != null) {
            if (GameCanvas.isLastPressed(KEY_FIRE) || GameCanvas.isLastPressed(KEY_LSOFT)) {
                GameCanvas.exitRequested = true;
                this.owner.dispose();
            } else if (GameCanvas.isLastPressed(KEY_BACK)) {
                this.exitMessage = null;
            }
            return;
        }
        // With no entries there is nothing to select. The early return also avoids the modulo by
        // zero and elementAt on an empty Vector.
        int count = this.ids.size();
        if (count == 0) {
            return;
        }
        if (GameCanvas.isLastPressed(KEY_UP)) {
            // Adding count - 1 instead of subtracting 1 keeps the result non-negative. For
            // example, cursor 0 with 3 entries gives (0 + 2) % 3 = 2, the last entry.
            this.cursor = (this.cursor + count - 1) % count;
        } else if (GameCanvas.isLastPressed(KEY_DOWN)) {
            this.cursor = (this.cursor + 1) % count;
        } else if (GameCanvas.isLastPressed(KEY_FIRE) || GameCanvas.isLastPressed(KEY_LSOFT)) {
            choose(this.cursor);
        }
    }

    /**
     * The id is stored even when no script waits, so a later getSelect still reads it.
     */
    void choose(int index) {
        this.selectedId = ((Integer) this.ids.elementAt(index)).intValue();
        if (this.world == null) {
            return;
        }
        // waiting is cleared before resuming, so a second press cannot resume the script twice.
        if (this.waiting) {
            this.waiting = false;
            // This undoes the setFinished(false) made by waitSelect, and the script goes on past
            // it.
            this.world.setFinished(true);
        }
    }

    public void paint(Canvas canvas) {
        int width = GameCanvas.getScreenWidth();
        int height = GameCanvas.getScreenHeight();
        canvas.setColorRgb(0, 0, 0);
        canvas.fillRect(0, 0, width, height);
        if (this.background != null) {
            canvas.drawImage(this.background, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (this.cartoon != null) {
            this.cartoon.draw(canvas, width / 2, height / 2);
        }
        canvas.setFont(this.font);
        int count = this.ids.size();
        // A row is the font height plus 8, or the button frame height plus 4 when that is taller.
        int rowHeight = this.font.getHeight() + 8;
        if (this.buttons != null && this.buttonHeight + 4 > rowHeight) {
            rowHeight = this.buttonHeight + 4;
        }
        // Entries are stacked to end 30 px above the bottom, but they never start lower than 3/5
        // of the height. For example, height 320, row 24 and 3 entries give 320 - 72 - 30 = 218,
        // which is capped to 192.
        int top = height - rowHeight * count - 30;
        if (top > height * 3 / 5) {
            top = height * 3 / 5;
        }
        for (int i = 0; i < count; i++) {
            int y = top + rowHeight * i;
            int frame = ((Integer) this.frames.elementAt(i)).intValue();
            if (i == this.cursor) {
                if (Engine.choiceBorder != null) {
                    // The highlight is a fixed 100 px wide, centred, and 2 px shorter than the
                    // row.
                    Engine.choiceBorder.drawInState(canvas, width / 2 - 50, y, 100, rowHeight - 2, 1);
                } else {
                    canvas.setColorRgb(90, 70, 40);
                    canvas.fillRect(width / 2 - 50, y, 100, rowHeight - 2);
                }
            }
            // Without a skin, or with frame -1, the entry's text is drawn; the entry under the
            // cursor is yellow.
            if (this.buttons != null && frame >= 0) {
                int bw = this.buttons.getWidth();
                // The clip is one frame tall, so only the chosen frame of the vertical strip
                // shows.
                canvas.setClip(width / 2 - bw / 2, y + 1, bw, this.buttonHeight);
                // The whole strip is shifted up by frame * buttonHeight. For example, with frame 2
                // and 20 px frames it is drawn 40 px above the row.
                canvas.drawImage(this.buttons, width / 2 - bw / 2, y + 1 - frame * this.buttonHeight, 0);
                // The clip is cleared so the following rows and the exit box are not cut off.
                canvas.resetClip();
            } else {
                int color = i == this.cursor ? 0xFFFF00 : 0xFFFFFF;
                canvas.drawOutlinedString((String) this.texts.elementAt(i), width / 2, y + 4, Graphics.HCENTER | Graphics.TOP, color, 0);
            }
        }
        // The exit box is drawn last so it covers the entries.
        if (this.exitMessage != null) {
            int boxW = width - 40;
            int boxH = 70;
            int boxY = (height - boxH) / 2;
            if (Engine.menuBorder != null) {
                Engine.menuBorder.drawInState(canvas, 20, boxY, boxW, boxH, 1);
            } else {
                canvas.setColorRgb(0, 0, 0);
                canvas.fillRect(20, boxY, boxW, boxH);
            }
            canvas.setColor(0xFFFFFF);
            DrawHelper.drawWrappedText(canvas, this.exitMessage, 28, boxY + 8, boxW - 16, 0);
            canvas.drawString("\u786e\u5b9a", 24, boxY + boxH - 4, Graphics.LEFT | Graphics.BOTTOM);
            canvas.drawString("\u8fd4\u56de", 16 + boxW, boxY + boxH - 4, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Arguments were pushed in signature order, so each command reads them back last-first.
     */
    public void handle(GameWorld gameWorld, String cmd) {
        if (cmd.equals("setMenuSkin")) {
            int frameCount = gameWorld.readInt();
            String buttonPath = gameWorld.readString();
            String backgroundPath = gameWorld.readString();
            // An empty path means no image, and the old one is dropped.
            this.background = backgroundPath.length() > 0 ? Utils.loadImage(backgroundPath) : null;
            this.buttons = buttonPath.length() > 0 ? Utils.loadImage(buttonPath) : null;
            // Frame height is the strip height divided by the frame count. For example, 120 px
            // with 4 frames gives 30. No strip, or a count of 0 or less, gives 0.
            this.buttonHeight = this.buttons != null && frameCount > 0 ? this.buttons.getHeight() / frameCount : 0;
        } else if (cmd.equals("addMenuButton")) {
            int id = gameWorld.readInt();
            int frame = gameWorld.readInt();
            String text = gameWorld.readString();
            // texts, frames and ids stay parallel: each gets one element per entry at the same
            // index.
            this.texts.addElement(StringDecoder.decode(text));
            this.frames.addElement(new Integer(frame));
            this.ids.addElement(new Integer(id));
        } else if (cmd.equals("toBeginCartoon")) {
            String pngPath = gameWorld.readString();
            String spritePath = gameWorld.readString();
            // restart() makes a newly set animation play from its start.
            this.cartoon = spritePath.length() > 0 ? DrawHelper.createLocalizedText(spritePath, pngPath) : null;
            if (this.cartoon != null) {
                this.cartoon.restart();
            }
        } else if (cmd.equals("waitSelect")) {
            // The world running this command is the one that choose() resumes.
            this.world = gameWorld;
            this.waiting = true;
            // This suspends the script until choose() sets it finished again.
            gameWorld.setFinished(false);
        } else if (cmd.equals("getSelect")) {
            gameWorld.writeInt(this.selectedId);
        } else if (cmd.equals("newGame")) {
            this.owner.resetPlayerData();
        } else if (cmd.equals("toHelpNote")) {
            Engine.noteScreen.openHelp();
        }
    }
}
