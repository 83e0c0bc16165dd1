package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Two things share this class.
 * <p>
 * The static notice: a one-line message in a skinned box that the menus and the battle menu
 * show with {@link #show(String, int)} and paint with {@link #paint(Canvas, SkinBorder, int, int, int)};
 * callers dismiss it themselves by clearing {@link #visible}.
 * </p>
 * <p>
 * The shop dialog (an instance): one entry (table type, quantity, item id) bought or sold for the
 * party's money ({@code BattleController.money}). Engine shows it in screen mode 4 for the
 * scripts toAppointBuyMenu/toBuyPurchase/toBuySale; the battle menu shows it as its shop overlay.
 * Closing resumes the script that opened it.
 * </p>
 */
public class MessageBox {
    /** Key masks (GameCanvas.keyPressed). */
    static final int KEY_LEFT = 32800;
    static final int KEY_RIGHT = 65664;
    static final int KEY_FIRE = 131136;
    static final int KEY_LSOFT = 262144;
    static final int KEY_BACK = 524288;

    /** Table types of an entry (same numbers as Engine's NpcPropObtain). */
    public static final int TYPE_PHYSIC = 0;
    public static final int TYPE_EQUIP = 1;
    public static final int TYPE_KEY_ITEM = 3;

    // ---------------------------------------------------------------- static notice

    /** True while the notice is showing. */
    public static boolean visible;
    /** Text colour used by most notices. */
    public static int defaultColor = 0xFFFFFF;
    /** Size of the notice box, valid after show(). */
    public static int width;
    public static int height;
    static String noticeText = "";
    static int noticeColor = 0xFFFFFF;

    /**
     * Box width is the text width plus 16, capped at the screen width minus 8. For example, 100 px
     * of text gives 116. Height is the font height plus 12.
     */
    public static void show(String text, int color) {
        Font font = Engine.smallFont;
        noticeText = text;
        noticeColor = color;
        width = font.stringWidth(text) + 16;
        if (width > GameCanvas.getScreenWidth() - 8) {
            width = GameCanvas.getScreenWidth() - 8;
        }
        height = font.getHeight() + 12;
        visible = true;
    }

    /**
     * With a null frame only the text is drawn. width and height come from the last show().
     */
    public static void paint(Canvas canvas, SkinBorder frame, int x, int y, int state) {
        if (frame != null) {
            frame.drawInState(canvas, x, y, width, height, state);
        }
        canvas.setFont(Engine.smallFont);
        canvas.setColor(noticeColor);
        // The text is centred both ways inside the box size computed by show().
        canvas.drawString(noticeText, x + width / 2, y + (height - Engine.smallFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
    }

    // ---------------------------------------------------------------- shop dialog

    Engine engine;
    GameWorld source;
    /** Entry shown: table type (TYPE_*), quantity and item id. */
    public int itemType;
    public int itemCount;
    public int itemId;
    /** False: BACK cannot leave the box before a deal was tried (toAppointBuyMenu). */
    public boolean canCancel = true;
    /** The party's money as text; Engine refreshes it when money is gained. */
    public String moneyText = "0";
    /** 0 = centred on the screen (map), 1 = near the top (battle overlay). */
    public int paintMode;
    /** 0 = buy, 1 = sell. */
    public int dealMode;
    /** True while the dialog is open. */
    public boolean active;
    int quantity = 1;
    String itemName = "";
    int unitPrice;
    String message;
    boolean dealTried;

    public MessageBox() {
    }

    public MessageBox(Engine engine) {
        this.engine = engine;
    }

    /** Clears the state of the last deal (keeps canCancel, which Engine sets before it). */
    public void reset() {
        this.message = null;
        this.dealTried = false;
        this.quantity = 1;
        this.dealMode = 0;
        this.active = false;
    }

    public void setEntry(int type, int count, int id) {
        this.itemType = type;
        this.itemCount = count;
        this.itemId = id;
        // The quantity starts at the entry's count, and at 1 when that count is 0 or less.
        this.quantity = count > 0 ? count : 1;
        this.itemName = getEntryName(type, id);
        // A missing name gives "" and a missing price gives 0.
        this.unitPrice = getEntryPrice(type, id);
    }

    public void setSource(GameWorld world) {
        this.source = world;
    }

    /** Shows the dialog in its current mode (buy after reset()). */
    public void open() {
        // The money text is refreshed here because the dialog may reopen after money changed
        // elsewhere.
        this.moneyText = String.valueOf(BattleController.money);
        this.message = null;
        this.active = true;
    }

    public void openPurchase() {
        this.dealMode = 0;
        this.canCancel = true;
        open();
    }

    public void openSale() {
        this.dealMode = 1;
        this.canCancel = true;
        // A sale cannot start above the owned count. With none owned it starts at 1, and the deal
        // then fails with a message.
        if (this.quantity > getOwnedCount()) {
            this.quantity = getOwnedCount() > 0 ? getOwnedCount() : 1;
        }
        open();
    }

    /** Hides the dialog, resumes the script that opened it and returns Engine to the map. */
    public void close() {
        // A second close does nothing, so the opening script is resumed at most once.
        if (!this.active) {
            return;
        }
        this.active = false;
        this.message = null;
        if (this.engine != null) {
            // Only the instance built with an Engine (the map dialog) switches back to screen mode
            // 2. The battle overlay instance leaves the screen mode alone.
            GameCanvas.setScreenMode(2);
        }
        if (this.source != null) {
            // source is cleared before resuming, so a later close cannot resume the same script
            // again.
            GameWorld world = this.source;
            this.source = null;
            world.setFinished(true);
        }
    }

    public void release() {
        this.source = null;
        this.message = null;
        this.itemName = "";
        this.active = false;
    }

    public void update() {
        if (!this.active) {
            return;
        }
        // While a message shows, only FIRE, the left soft key or BACK do anything, and they
        // dismiss it. When the box cannot be cancelled, that dismissal also closes it, so such a
        // box ends after the first deal attempt whether it succeeded or failed.
        if (this.message != null) {
            if (GameCanvas.isLastPressed(KEY_FIRE) || GameCanvas.isLastPressed(KEY_LSOFT)
                    || GameCanvas.isLastPressed(KEY_BACK)) {
                this.message = null;
                if (!this.canCancel) {
                    close();
                }
            }
            return;
        }
        if (GameCanvas.isLastPressed(KEY_LEFT)) {
            // The quantity never drops below 1.
            if (this.quantity > 1) {
                this.quantity--;
            }
        } else if (GameCanvas.isLastPressed(KEY_RIGHT)) {
            // Buying stops at 99; selling stops at the owned count, so with none owned it cannot
            // rise.
            int max = this.dealMode == 0 ? 99 : getOwnedCount();
            if (this.quantity < max) {
                this.quantity++;
            }
        } else if (GameCanvas.isLastPressed(KEY_FIRE) || GameCanvas.isLastPressed(KEY_LSOFT)) {
            deal();
        } else if (GameCanvas.isLastPressed(KEY_BACK)) {
            // BACK leaves the box only if it can be cancelled or a deal was already tried.
            if (this.canCancel || this.dealTried) {
                close();
            }
        }
    }

    /** Buys or sells {@code quantity} of the entry; without enough money or items nothing changes. */
    void deal() {
        // This is set even when the deal fails below, which lets BACK leave afterwards.
        this.dealTried = true;
        // For example, unit price 15 and quantity 3 give a total of 45.
        int total = this.unitPrice * this.quantity;
        if (this.dealMode == 0) {
            if (BattleController.money < total) {
                this.message = "\u91d1\u94b1\u4e0d\u8db3";
                return;
            }
            BattleController.money -= total;
            changeOwnedCount(this.quantity);
            this.message = "\u8d2d\u4e70\u6210\u529f";
        } else {
            if (getOwnedCount() < this.quantity) {
                this.message = "\u7269\u54c1\u4e0d\u8db3";
                return;
            }
            changeOwnedCount(-this.quantity);
            // Selling pays half the unit price, divided before multiplying. For example, price 15
            // and quantity 3 give 7 * 3 = 21, not 22. This matches the price shown in paint().
            BattleController.money += this.unitPrice / 2 * this.quantity;
            this.message = "\u51fa\u552e\u6210\u529f";
        }
        // Only reached after a completed deal; the failure branches return with money unchanged.
        this.moneyText = String.valueOf(BattleController.money);
    }

    /**
     * Type 1 is counted in itemCountList and type 3 by the bag count. Every other type, including
     * 0, uses the item count.
     */
    int getOwnedCount() {
        if (this.itemType == TYPE_EQUIP) {
            return Engine.itemCountList.getCount(this.itemId);
        } else if (this.itemType == TYPE_KEY_ITEM) {
            return Engine.itemBag.getBagCount(this.itemId);
        }
        return Engine.itemBag.getItemCount(this.itemId);
    }

    /**
     * A positive amount adds and a negative one removes its absolute value; 0 goes to the remove
     * branch.
     */
    void changeOwnedCount(int amount) {
        if (this.itemType == TYPE_EQUIP) {
            if (amount > 0) {
                Engine.itemCountList.add(this.itemId, amount);
            } else {
                Engine.itemCountList.subtract(this.itemId, -amount);
            }
        } else if (this.itemType == TYPE_KEY_ITEM) {
            if (amount > 0) {
                Engine.itemBag.addToBag(this.itemId, amount);
            } else {
                Engine.itemBag.removeFromBag(this.itemId, -amount);
            }
        } else if (amount > 0) {
            Engine.itemBag.addItem(this.itemId, amount);
        } else {
            Engine.itemBag.removeItem(this.itemId, -amount);
        }
    }

    static String getEntryName(int type, int id) {
        String name;
        if (type == TYPE_EQUIP) {
            name = EquipData.getName(id);
        } else if (type == TYPE_KEY_ITEM) {
            name = ConfigRecord.getTaskTitle(id);
        } else {
            name = ConfigRecord.getPhysicName(id);
        }
        return name == null ? "" : name;
    }

    /** Unit price: equip.db col 13, physic.db col 6, task.db col 4. */
    static int getEntryPrice(int type, int id) {
        String price;
        if (type == TYPE_EQUIP) {
            price = EquipData.query(String.valueOf(id), 13);
        } else if (type == TYPE_KEY_ITEM) {
            price = ConfigRecord.lookupTask(String.valueOf(id), 4);
        } else {
            price = ConfigRecord.lookupPhysic(String.valueOf(id), 6);
        }
        // A missing row gives price 0. A field that is not a plain integer throws
        // NumberFormatException.
        return price == null ? 0 : Integer.parseInt(price);
    }

    public void paint(Canvas canvas) {
        if (!this.active) {
            return;
        }
        Font font = Engine.smallFont;
        int lineHeight = font.getHeight() + 2;
        int w = GameCanvas.getScreenWidth() - 24;
        // Five lines: title, price and quantity, total and owned, money, and the message or key
        // hint.
        int h = lineHeight * 5 + 12;
        int x = (GameCanvas.getScreenWidth() - w) / 2;
        int y = this.paintMode == 1 ? 8 : (GameCanvas.getScreenHeight() - h) / 2;
        if (Engine.panelBorder != null) {
            Engine.panelBorder.drawInState(canvas, x, y, w, h, 1);
        } else {
            canvas.setColorRgb(0, 0, 0);
            canvas.fillRect(x, y, w, h);
        }
        canvas.setFont(font);
        canvas.setColor(defaultColor);
        int tx = x + 8;
        int ty = y + 6;
        String title = this.dealMode == 0 ? "\u8d2d\u4e70 " : "\u51fa\u552e ";
        canvas.drawString(title + this.itemName, tx, ty, Graphics.TOP | Graphics.LEFT);
        ty += lineHeight;
        // In sell mode the shown price is halved the same way deal() halves it, so the total shown
        // equals what deal() pays.
        int price = this.dealMode == 0 ? this.unitPrice : this.unitPrice / 2;
        canvas.drawString("\u5355\u4ef7 " + price + "  \u6570\u91cf < " + this.quantity + " >", tx, ty, Graphics.TOP | Graphics.LEFT);
        ty += lineHeight;
        canvas.drawString("\u5408\u8ba1 " + price * this.quantity + "  \u6301\u6709 " + getOwnedCount(), tx, ty, Graphics.TOP | Graphics.LEFT);
        ty += lineHeight;
        canvas.drawString("\u91d1\u94b1 " + this.moneyText, tx, ty, Graphics.TOP | Graphics.LEFT);
        ty += lineHeight;
        if (this.message != null) {
            canvas.drawString(this.message, tx, ty, Graphics.TOP | Graphics.LEFT);
        } else {
            canvas.drawString(this.canCancel ? "\u786e\u5b9a:\u4ea4\u6613  \u8fd4\u56de:\u79bb\u5f00" : "\u786e\u5b9a:\u4ea4\u6613", tx, ty, Graphics.TOP | Graphics.LEFT);
        }
    }
}
