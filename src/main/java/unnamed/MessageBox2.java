/*
 * Shows one text message in a bordered box and closes it either when a timed duration runs out or
 * on a key press once a minimum delay has passed. show measures the text, treating '$' as a line
 * break, and sets the box width, left edge and line count. update runs each frame to decide when
 * to close, and it tells the GameWorld listener once before clearing it. paint draws the border
 * and then calls drawText, which reuses the boxWidth and lineHeight that show set. show must run
 * before paint, because drawText reads the char buffer that show fills.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Simple dialog box that paints text within a border.
 * <p>
 * 描述：通用的文本对话框，负责对白自动换行、停留时间以及按键关闭。
 * </p>
 */
public class MessageBox2 
{ 
    GameWorld listener;
    /** 背景边框。 */
    SkinBorder backdrop;
    /** 文本字符缓冲区。 */
    private char[] chars;
    private String text;
    private int textWidth;
    boolean active;
    /** 对话框顶部坐标以及左侧起点。 */
    int top;
    int textX;
    private int lineHeight;
    int lineCount;
    private int boxWidth;
    private int paddingX;
    private int paddingY;
    private int indent;
    private int length;
    int color;
    long startTime;
    int durationMs;
    int minTime;
    
 
    /**
     * These defaults leave 46 pixels of screen width outside the text area; show recomputes
     * boxWidth and textX for each message.
     */
    public MessageBox2() {
        backdrop = Engine.choiceBorder;
        boxWidth = GameCanvas.getScreenWidth() - 46;
        paddingX = 6;
        paddingY = 6;
        indent = 0;
        top = GameCanvas.getScreenHeight() / 2 - 24;
        textX = (46 - paddingX * 2) / 2;
        color = 0xFFFFFF3A;
        active = false;
        textWidth = 0;
    }
    
    
    public void setListener(GameWorld listener) {
        this.listener = listener;
    }

    
    /**
     * update compares the elapsed time against durationMs, where 0 means no timeout, and against
     * minTime, which ends at 500 ms here.
     */
    public void show(String s, int durationSec, int minTimeMs) {
        /** 展示文本时重置边框并重新测量宽度/行数。 */
        text = s;
        active = true;
        backdrop.clearBuffers();
        boxWidth = GameCanvas.getScreenWidth() - 46;
        indent = 0;
        Object pendingRef = null;
        long l2Time = 0L;
        Object touchAnim = null;
        startTime = GameMenuCanvas.currentTime();
        durationMs = durationSec * 1000;
        minTime = minTimeMs;
        minTime = 500;
        chars = s.toCharArray();
        lineCount = 1;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        length = chars.length;
        int lineWidth = 0;
        int lineStart = 0;
        textWidth = 0;

        // With no '$' (char 36) the whole string is one line, so its full width is the starting
        // maximum.
        if (-1 == text.indexOf(36)) {
            textWidth = font.charsWidth(chars, 0, length);
        }

        int char_width = 0;
        int indexEnd = 0;

        // Each '$' closes a line: the width of the segment since lineStart is measured and kept if
        // it is the widest, and lineCount grows. Example: "AB$CDE" gives lineCount 2 after this
        // loop, with only "AB" measured so far.
        for (indexEnd = 0; indexEnd < length; indexEnd++) {
            if (chars[indexEnd] == 36) {
                lineCount++;
                int scrollEnd = indexEnd;

                for (int k1 = lineStart; k1 < scrollEnd; k1++) {
                    lineWidth += font.charWidth(chars[k1]);
                }

                lineStart = scrollEnd + 1;

                if (lineWidth > textWidth) {
                    textWidth = lineWidth;
                }

                lineWidth = 0;
            }
        }

        // The text after the last '$' has no '$' to close it, so it is measured here. With no '$',
        // lastIndexOf gives -1 and the whole string is measured again, which gives the same width.
        for (indexEnd = text.lastIndexOf(36) + 1; indexEnd < chars.length; indexEnd++) {
            lineWidth += font.charWidth(chars[indexEnd]);
        }

        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }
       
        lineHeight = font.getHeight() + 1;

        // Text narrower than the available width shrinks the box to fit, with a 5-pixel indent on
        // each side, and centres it. Example: a 240-pixel screen gives boxWidth 194; a textWidth
        // of 100 makes boxWidth 110 and textX (240 - 122) / 2 = 59.
        if (boxWidth > textWidth) {
            indent = 5;
            boxWidth = textWidth + indent * 2;
            textX = (GameCanvas.getScreenWidth() - (boxWidth + paddingX * 2)) / 2;
        } else {
            indexEnd = 0;
            char_width = 0;

            // Otherwise the text wraps, so extra lines are counted by the same rule drawText uses:
            // a running width past boxWidth starts a new line that begins with the current char,
            // and '$' resets the width.
            for (indexEnd = 0; indexEnd < length; indexEnd++) {
                char_width += font.charWidth(chars[indexEnd]);

                if (chars[indexEnd] == 36) {
                    char_width = 0;
                } else if (char_width > boxWidth) {
                    lineCount++;
                    char_width = font.charWidth(chars[indexEnd]);
                }
            }

            // With paddingX at 6 this gives a left edge of 17.
            textX = (46 - paddingX * 2) / 2;
        }
    }

    
    public void update() {
        /** 每帧检测按键或超时时间，决定是否自动关闭对话框。 */
        if (active) {
            Object pendingRef = null;
            long l2Time = 0L;
            Object touchAnim = null;

            // Timeout path: the listener is told once and then cleared, so a later close does not
            // call it again, and Engine.dialogBusy is released.
            if (durationMs != 0 && GameMenuCanvas.currentTime() - startTime > durationMs) {
                if (listener != null) {
                    listener.setFinished(true);
                    listener = null;
                }
                
                active = false;
                backdrop.clearBuffers();
                Engine.dialogBusy = false;
                
                return;
            }

            // Key presses count only after minTime ms, so the box stays up at least that long even
            // if a key is pressed.
            if (GameMenuCanvas.currentTime() - startTime > minTime) {
                if (GameCanvas.hasLastPressed()){
                    if (listener != null) {
                        listener.setFinished(true);
                        listener = null;
                    }
                    
                    Engine.dialogBusy = false;
                    active = false;
                    backdrop.clearBuffers();
                    return;
                }            
            }
        }
    }
    
   
    public void paint(Canvas g) {
        if (active) {
            // The box height covers every counted line plus top and bottom padding.
            backdrop.drawInState(g, textX, top, boxWidth + paddingX * 2, lineHeight * lineCount + paddingY * 2, 1);
            drawText(g, textX + paddingX + indent, top + paddingY, 0);
        }
        
    }

    /**
     * 按照最大行宽逐字绘制文本，支持自动换行与 '$' 换行符。
     */
    public void drawText(Canvas g, int absX, int absY, int anchor) {
       
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(color);
        int row_width;
        int char_width;
        // chars[0] is read without a check, so show must have set a non-empty string before
        // painting.
        row_width = char_width = font.charWidth(chars[0]);
        int x2 = absX;
        int y2 = 0;
        g.drawChar(chars[0], absX, absY + y2, anchor);

        for (int j = 1; j < length; j++) {
            // x2 is the width of the line so far before this char, which is the char's offset from
            // absX.
            x2 = row_width;
            row_width += font.charWidth(chars[j]);

            // Wrapping: the char that overflows boxWidth moves to a new line at offset 0, and a
            // '$' moves down a line without being drawn.
            if (row_width > boxWidth || chars[j] == 36) {
                y2 += lineHeight;

                if (chars[j] == 36) {
                    row_width = 0;
                    continue;
                }

                row_width = font.charWidth(chars[j]);
                x2 = 0;
            }

            g.drawChar(chars[j], absX + x2, absY + y2, anchor);
        }
    }
}
