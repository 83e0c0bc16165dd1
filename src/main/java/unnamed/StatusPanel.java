/*
 * Builds lists of SpriteWidget rows for several screens and paints them in the order they were
 * added. Each build method appends rows with image slices cut from a shared word strip in 13-pixel
 * steps, plus positions and text. setTexts and setOptionText later update rows by index, so they
 * rely on the rows having been built in a known order into an otherwise empty list. Nothing here
 * removes rows, so calling a builder twice on one panel appends a second set.
 */
package unnamed;

import java.util.Vector;

/**
 * Renders battle-side labels, status rows, and overlay text.
 * <p>
 * 描述：状态栏、菜单标题、对话框选项等文字都在这里排版，可以把它看成
 * 自定义的 HUD/Label 管理器。
 * </p>
 */
public class StatusPanel 
{
    /** 行列表，所有 UI 文字最终都加入 rows 一起绘制。 */
    private Vector rows = new Vector();
    
    /**
     * 为角色状态面板布置属性、血量、经验与数值。
     *
     * @param hero 当前单位
     */
    public void buildStatus(BattleController hero) {
        // Slices of statWordsImage are 25x13 and are chosen by multiples of h. The slice order in
        // the strip differs from the row order: money uses slice 9 and experience uses slice 2.
        GameImage image = Engine.statWordsImage;
        int w = 25;
        int h = 13;
        int x = 128;
        int y = 46;
        int space = 25;

        // The first three rows are placed one by one at x 128: the name, the level and the shared
        // BattleController.money.
        SpriteWidget label = new SpriteWidget();
        label.setImage(image, 0, 0 * h, w, h);
        label.setText(hero.getTitle());
        label.setColor(0xFF2A0036);
        label.setPosition(x, y);
        label.setLabelPosition(x + 50, y - 1);
        addRow(label);
        
        label = new SpriteWidget();
        label.setImage(image, 0, 1 * h, w, h);
        label.setOverlay(String.valueOf(hero.getLevel()));
        label.setPosition(x, y + space);
        label.setLabelPosition(x + 50, y + space + 1);
        addRow(label);
        
        label = new SpriteWidget();
        label.setImage(image, 0, 9 * h, w, h);
        label.setOverlay(String.valueOf(BattleController.money));
        label.setPosition(x, y + space * 2);
        label.setLabelPosition(x + 45, y + space * 2 + 1);
        addRow(label);
        
        int leftAlign = 30;
        int rightAlign = 70;
        int sp = 25;
        int offY = 134;
        
        // The remaining six rows get no position here; the loop at the end lays them out as a
        // column.
        label = new SpriteWidget();
        label.setImage(image, 0, 3 * h, w, h);
        label.setOverlay(String.valueOf(hero.getHp()) + "/" + String.valueOf(hero.getMaxHp()));
        addRow(label);
        
        label = new SpriteWidget();
        label.setImage(image, 0, 4 * h, w, h);
        label.setOverlay(String.valueOf(hero.getMp()) + "/" + String.valueOf(hero.getMaxMp()));
        addRow(label);
        
        int rankup = 2;
        int start = 3;
        int exp = hero.getLevel();
        // Experience needed for the level: the multiplier starts at 3 and rises by 2 for each full
        // 15 levels above level 1. Example: level 10 gives 3*10*10 + 10 = 310, and level 16 gives
        // (3 + 2)*16*16 + 10 = 1290.
        exp = (start + (exp - 1) / 15 * rankup) * exp * exp + 10;
        
        label = new SpriteWidget();
        label.setImage(image, 0, 2 * h, w, h);
        label.setOverlay(String.valueOf(hero.getExp()) + "/" + String.valueOf(exp));
        addRow(label);
        
        label = new SpriteWidget();
        label.setImage(image, 0, 5 * h, w, h);
        label.setOverlay(String.valueOf(hero.getAttackTotal()));
        addRow(label);
        
        label = new SpriteWidget();
        label.setImage(image, 0, 6 * h, w, h);
        label.setOverlay(String.valueOf(hero.getDefenseTotal()));
        addRow(label);
        
        label = new SpriteWidget();
        label.setImage(image, 0, 7 * h, w, h);
        label.setOverlay(String.valueOf(hero.getSpeed()));
        addRow(label);
        
        label = new SpriteWidget();
        label.setImage(image, 0, 8 * h, w, h);
        label.setOverlay(String.valueOf(hero.getCritRate()));
        addRow(label);
        
        /** 从第四行起的属性标签按行统一布局。 */
        for (int i = 3; i < rows.size(); i++) {
            // Index 3 is the first stat row only when rows was empty before this call. Each row
            // sits 25 pixels below the last, starting at y 134, with its value 70 pixels to the
            // right, so HP is at y 134 and crit rate at y 259.
            label = (SpriteWidget)rows.elementAt(i);
            label.setPosition(leftAlign, offY + sp * (i - 3));
            label.setLabelPosition(leftAlign + rightAlign, offY + sp * (i - 3) + 1);
        }
    }

    /**
     * Row 0 takes uiText[0] as its main text and every later row takes its entry as an overlay, so
     * uiText needs at least as many entries as there are rows.
     */
    public void setTexts(String[] uiText) {
        
        for (int i = 0; i < rows.size(); i++) {
            SpriteWidget label = (SpriteWidget)rows.elementAt(i);
            if (i == 0) {
                label.setText(uiText[i]);
            }
            else {
                label.setOverlay(uiText[i]);
            }
        }
    }

    /**
     * Adds only the name and level rows, using slices 0 and 1 of statWordsImage, at positions
     * close to those buildStatus uses.
     */
    public void buildHeader(BattleController hero) {
        int x = 129;
        int y = 45;
        int interval = 25;
        int width = 45;
        
        SpriteWidget label = new SpriteWidget();
        label.setImage(Engine.statWordsImage, 0, 0, 25, 13);
        label.setPosition(x, y);
        label.setText(hero.getTitle());
        label.setColor(0xFF2A0036);
        label.setLabelPosition(x + width + 5, y);
        addRow(label);
        
        label = new SpriteWidget();
        label.setImage(Engine.statWordsImage, 0, 13, 25, 13);
        label.setPosition(x, y + interval);
        label.setOverlay(String.valueOf(hero.getLevel()));
        label.setLabelPosition(x + width + 5, y + 2 + interval);
        addRow(label);
    }

  
    /**
     * Appends six rows: four header slices along y 20, then at y 230 one row carrying option
     * (index 4) and one carrying titleMsg (index 5), which setOptionText reaches by those indexes.
     */
    public void buildOptions(String option, String titleMsg) {
        
        GameImage image = Engine.optWordsImage;
        int w = 25;
        int h = 13;
        int y = 20;
        
        SpriteWidget label = new SpriteWidget();
        label.setImage(image, 0, 0 * h, w, h);
        label.setPosition(35, y);
        addRow(label);
        
        label = new SpriteWidget();
        label.setImage(image, 0, 1 * h, w, h);
        label.setPosition(113, y);
        addRow(label);
        
        label = new SpriteWidget();
        label.setImage(image, 0, 2 * h, w, h);
        label.setPosition(153, y);
        addRow(label);
        
        label = new SpriteWidget();
        label.setImage(image, 0, 3 * h, w, h);
        label.setPosition(192, y);
        addRow(label);
        
        y = 230;
        
        label = new SpriteWidget();
        label.setImage(image, 0, 5 * h, w, h);
        label.setPosition(140, y);
        label.setLabelPosition(170, y + 3);
        label.setOverlay(option);
        addRow(label);
        
        label = new SpriteWidget();
        label.setImage(image, 0, 4 * h, w, h);
        label.setPosition(40, y);
        label.setLabelPosition(70, y + 3);
        label.setOverlay(titleMsg);
        addRow(label);
    }

    
    /**
     * Assumes buildOptions filled the rows first. When Option2Enabled is false, row 5 is disabled
     * and keeps whatever overlay it had before.
     */
    public void setOptionText(String Option1, String Option2, boolean Option2Enabled) {

        ((SpriteWidget)rows.elementAt(4)).setOverlay(Option1);
        SpriteWidget label = (SpriteWidget)rows.elementAt(5);
        
        if (Option2Enabled) {
            label.setEnabled(true);
            label.setOverlay(Option2);
        }
        else {
            label.setEnabled(false);
        }
    }

    /**
     * A single row that reuses slice 2 of optWordsImage, with the title placed beside it.
     */
    public void buildTitle(String title) {

        int w = 25;
        int h = 13;
        int y = 220;
        
        SpriteWidget label = new SpriteWidget();
        label.setImage(Engine.optWordsImage, 0, 2 * h, w, h);
        label.setOverlay(title);
        label.setPosition(99 + 3, y);
        label.setLabelPosition(126 + 3, y + 3);
        addRow(label);
    }

   
    /**
     * A text-only row with no image slice; the hint is set only for a non-null key, and the color
     * is fixed while the wrap width comes from the caller.
     */
    public void addLabel(String key, int x, int y, int wrapWidth) {
        SpriteWidget label = new SpriteWidget();
        
        if (key != null) {
            label.setHint(key);
        }
        
        label.setColor(0xFFFFFFFF);
        label.setPosition(x, y);
        label.setWrapWidth(wrapWidth);
        addRow(label);
    }

    
    /**
     * Same as addLabel, but the caller chooses the color.
     */
    public void addColoredLabel(String key, int x, int y, int wrapWidth, int color) {
        SpriteWidget label = new SpriteWidget();
        
        if (key != null) {
            label.setHint(key);
        }
        
        label.setColor(color);
        label.setPosition(x, y);
        label.setWrapWidth(wrapWidth);
        addRow(label);
    }

 
    /**
     * Rows are kept in insertion order, which fixes both the paint order and the indexes used by
     * setTexts and setOptionText.
     */
    public void addRow(SpriteWidget row) {
        rows.addElement(row);
    }

    
    /**
     * Later rows paint over earlier ones where they overlap; each row is drawn through
     * drawIfEnabled with the panel offset.
     */
    public void paint(Canvas g) {
        int size = rows.size();
        
        for (int i = 0; i < size; i++) {
            ((SpriteWidget)rows.elementAt(i)).drawIfEnabled(g, offsetX, offsetY);
        }
    }
    
    /**
     * Panel-wide shift handed to every row at paint time; it is private and not assigned in this
     * class, so it stays 0.
     */
    private int offsetX;
    
    private int offsetY;
}
