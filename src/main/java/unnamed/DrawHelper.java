/*
 * Static drawing helpers: digits cut from strip images, vertical typewriter text, wrapped text,
 * text scrolling up a box, a sideways marquee, and the rows shown in a scrolling menu, plus array
 * and random helpers. The text effects advance one frame per call and keep progress in static
 * fields, so each serves one text at a time. drawScrollingText relies on drawWrappedText leaving
 * the drawn height in textHeight.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DrawHelper {
  public static int textColor = -859644;
  public static int shadowColor = 0x0;

  private final static Random random = new Random();

  /**
   * A width or height of zero or less falls back to the image width, or to its height split into
   * frameCount rows. For example, a 100-pixel image with 10 frames gives 10-pixel rows, and frame
   * 3 draws the image at y - 30 inside the clip.
   */
  public static void drawNumberLine(GameImage image, Canvas g, int frame, int frameCount, int anchor, int x, int y, int
                                    width, int height) {
    if (width <= 0) {
      width = image.getWidth();
    }
    if (height <= 0) {
      height = image.getHeight() / frameCount;
    }
    g.setClip(x, y, width, height);
    g.drawImage(image, x, y - height * frame, anchor);
    g.resetClip();
  }

  public static void drawNumberString(GameImage image, Canvas g, String s, int x, int y, int digitWidth, int digitHeight) {
    char chars[] = s.toCharArray();
    int length = chars.length;
    for (int index = 0; index < length; index++) {
      // 48 is '0'
      drawDigit(image, g, chars[index] - 48, x + index * digitWidth, y, digitWidth, digitHeight);
    }
  }

  public static void drawDigit(GameImage gameimage, Canvas canvas, int digit, int x, int y, int width, int height) {
    // '/' and '+' use frame 10, '-' uses frame 11
    if (digit == -1) {
      digit = 10;
    } else if (digit == -5) {
      digit = 10;
    } else if (digit == -3) {
      digit = 11;
    }
    // Cells sit side by side, so shifting the image left by digit times width shows only the
    // wanted cell. The clip is then set to the full screen, not restored to any earlier clip.
    canvas.setClip(x, y, width, height);
    canvas.drawImage(gameimage, x - digit * width, y, Graphics.TOP | Graphics.LEFT);
    canvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
  }

  public static final String[] toNameArray(EquipData[] items) {
    String[] names = new String[items.length];
    for (int i = 0; i < items.length; i++) {
      names[i] = items[i].getDescription();
    }

    return names;
  }

  public static final String[] toNameArray(ConfigRecord[] records) {
    String[] names = new String[records.length];
    for (int i = 0; i < records.length; i++) {
      names[i] = records[i].getDescription();
    }

    return names;
  }

  /**
   * Yields min..max inclusive; for example, min 3 and max 5 take the absolute value modulo 3 and
   * add 3.
   */
  public static final int randomInt(int min, int max) {
    return Math.abs(random.nextInt()) % (max - min + 1) + min;
  }

  public static final int[] growArray(int[] array, int extra) {
    int[] grown = new int[array.length + extra];
    System.arraycopy(array, 0, grown, 0, array.length);
    return grown;
  }

  public static final String[] toStringArray(int[] values) {
    if (values != null) {
      String[] strings = new String[values.length];
      for (int i = 0; i < strings.length; i++) {
        strings[i] = String.valueOf(values[i]);
      }

      return strings;
    } else {
      return null;
    }
  }

  public static final int[] toIntArray(String[] values) {
    if (values != null) {
      int[] numbers = new int[values.length];
      for (int i = 0; i < numbers.length; i++) {
        numbers[i] = Integer.parseInt(values[i]);
      }

      return numbers;
    } else {
      return null;
    }
  }

  public static final Sprite2 createLocalizedText(String path, String textPath) {
    String[] paths = new String[2];
    paths[0] = path;
    paths[1] = textPath;
    byte[][] data = new byte[2][];
    byte[][] loaded = ResourceArchive.loadAll(paths);
    // If the archive returns null, the sprite is still built from the two paths with null byte
    // arrays.
    if (loaded != null) {
      data = loaded;
    }
    return new Sprite2(paths[0], paths[1], data[0], data[1]);
  }

  public static int charTick = 0;
  public static int charIndex = 0;

  /**
   * Draws s down columns, revealing one more character every speed calls, so speed must not be
   * zero. Mode 0 places later columns to the right of x and mode 1 to the left. When the end is
   * reached, charIndex stays on the last character and the current world is marked finished.
   */
  public static final void drawTypewriterText(Canvas canvas, String s, int x, int y, int rowGap, int columnGap, int mode, int speed, int anchor) {
    if (s == null) {
      System.out.println("drawHString  null");

      return;
    }
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    char chars[] = s.toCharArray();
    int length = chars.length;
    int rowStep = font.getHeight() + 1 + rowGap;
    // The column step uses a full-width CJK character's width so that such characters fit.
    int columnStep = font.charWidth('哈') + 1 + columnGap;
    int row = 0;
    int column = 1;
    if (charIndex < length) {
      for (int index = 0; index <= charIndex; index++) {
        int offsetY = rowStep * row;
        int offsetX = (column - 1) * columnStep;
        row++;
        if (mode == 0) {
          canvas.drawChar(chars[index], x + offsetX, y + offsetY, anchor);
        } else if (mode == 1) {
          canvas.drawChar(chars[index], x - offsetX, y + offsetY, anchor);
        } else {
          System.out.println((new StringBuffer()).append("字符串模式错误，参数为0或1，你当前传入了:").append(mode).toString());

          return;
        }
        // A "/n" after the character just drawn is skipped, and the next character starts at the
        // top of a new column.
        if (index < length - 2 && s.substring(index + 1, index + 3).equals("/n")) {
          column++;
          index += 2;
          row = 0;
        }
      }
      charTick++;
      if (charTick % speed == 0) {
        charIndex++;
      }
      if (charIndex >= length) {
        charIndex = length - 1;
        Engine.currentWorld.setFinished(true);
      }
    }
  }

  public static int lineCount;
  public static int lineSpacing;
  public static int scrollY = -100;
  public static String lastScrollText = "";

  /**
   * Breaks lines at "/n", at "/m" and where the running width reaches maxWidth. It stores the line
   * count and lines times line height for callers.
   */
  public static final void drawWrappedText(Canvas g, String s, int x, int y, int maxWidth, int anchor) {
    if (s == null) {
      System.out.println("drawTest   null");
      return;
    }
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int textLength = s.length();
    int rowWidth = 0;
    int lineHeight = font.getHeight() + 1 + lineSpacing;
    int lineStart = 0;
    int offsetY = 0;
    int defaultAnchor = anchor;
    lineCount = 1;

    for (int index = 0; index < textLength; index++) {
    //handle new line
    if (index < textLength - 2 && s.substring(index, index + 2).equals("/n")) {
      g.drawSubstring(s, lineStart, index - lineStart, x, y + offsetY, anchor);
      index += 2;
      lineStart = index;
      offsetY += lineHeight;
      lineCount++;
      rowWidth = 0;
      }

    //handle /m: new line drawn centred until the next wrap
    if (index < textLength - 2 && s.substring(index, index + 2).equals("/m")) {
      g.drawSubstring(s, lineStart, index - lineStart, x, y + offsetY, anchor);
      index += 2;
      lineStart = index;
      offsetY += lineHeight;
      lineCount++;
      rowWidth = 0;
      // The line after "/m" is centred on x until the next automatic wrap restores the caller's
      // anchor.
      anchor = Graphics.HCENTER | Graphics.TOP;
    }

    //auto wrap line
    rowWidth += font.stringWidth(s.substring(index, index + 1));
    // The overflowing character opens the next line instead of ending this one, so rowWidth
    // restarts at its width.
    if (rowWidth >= maxWidth) {
        g.drawSubstring(s, lineStart, index - lineStart, x, y + offsetY, anchor);
      lineStart = index;
      offsetY += lineHeight;
      lineCount++;
      rowWidth = font.stringWidth(s.substring(index, index + 1));

      if(anchor != defaultAnchor)
        anchor = defaultAnchor;
    }
    // The final character closes the last line, which is drawn here including it.
    if (index == textLength - 1) {
      g.drawSubstring(s, lineStart, index - lineStart + 1, x, y + offsetY, anchor);
      }

    }
    textHeight = lineCount * lineHeight;
  }

  public static int textHeight;

  public static final void drawScrollingText(Canvas g, String text, int x, int y, int width, int height, int speed, int
                                             anchor) {
    if (!lastScrollText.equals(text)) {
      scrollY = -100;
      lastScrollText = text;
    }
    g.setClip(x, y, width, height);
    // -100 means restart, which puts the text's top at the box bottom; for example, y 50 and
    // height 100 start it at 150. New text also restarts it.
    if (scrollY == -100) {
      scrollY = y + height;
    }
    drawWrappedText(g, text, x, scrollY, width, anchor);
    scrollY -= speed;
    if (scrollY < y - textHeight) {
      scrollY = -100;
      }
    g.resetClip();
  }

  public static String lastText = "";
  public static int scrollX = 0;
  public static int scrollFrame = 0;

  public static final void drawMarquee(Canvas g, String text, int x, int y, int width, int step) {
    int textLength = Engine.smallFont.stringWidth(text);

    if (!lastText.equals(text)) {
      scrollX = 0;
      lastText = text;
      scrollFrame = 0;
    }

    scrollFrame++;
    // Wider text waits 20 frames after a change, then moves left by step per call. After passing
    // its width plus 5, it re-enters from a screen width to the right.
    if (textLength < GameCanvas.getScreenWidth()) {
      g.drawOutlinedString(text, GameCanvas.getScreenWidth() / 2, y, Graphics.HCENTER | Graphics.TOP, textColor, shadowColor);
    } else {
      g.drawOutlinedString(text, x + 5 - scrollX, y, Graphics.TOP | Graphics.LEFT, textColor, shadowColor);

      if (scrollFrame > 20) {
        scrollX += step;
      }

      if (scrollX >= textLength + 5) {
        scrollX = -GameCanvas.getScreenWidth();
      }
    }
  }

  /**
   * Keeps visibleRows rows shown as index moves; only direction 3 and 2 are handled. Direction 3
   * at index 0, or direction 2 at the last index, lays out every row anew. Otherwise, a hidden
   * selected row takes its neighbour's place, the window's far row hides, and the rows between
   * shift one row height.
   */
  public static void arrangeSlots(MenuScreen animator, int direction, int index) {
    if (animator == null) {
      return;
    }
    int count = animator.count();
    int visible = animator.visibleRows;
    int limit;
    if (direction == 3) {
      if (index == 0) {
        limit = visible;
        if (limit >= count) {
          limit = count;
        }
        for (int n = 0; n < count; n++) {
          SpriteObject cell = animator.childAt(n);
          cell.setPosition(cell.getX(), animator.getStartY() + animator.getRowHeight() * n);
          cell.setLabelPosition(cell.getLabelX(), animator.getLabelStartY() + animator.getRowHeight() * n);
          cell.show();
          if (n >= limit) {
            cell.hide();
          }
        }

      } else {
        SpriteObject cell = animator.childAt(index);
        if (!cell.isVisible()) {
          cell.show();
          SpriteObject other = animator.childAt(index - 1);
          cell.setPosition(other.getX(), other.getY());
          cell.setLabelPosition(other.getLabelX(), other.getLabelY());
          other = animator.childAt(index - visible);
          other.hide();
          for (int n = index - visible; n < index; n++) {
            SpriteObject moved = animator.childAt(n);
            moved.setPosition(moved.getX(), moved.getY() - animator.getRowHeight());
            moved.setLabelPosition(moved.getLabelX(), moved.getLabelY() - animator.getRowHeight());
          }

        }
      }
    } else if (direction == 2) {
      if (index == count - 1) {
        limit = count - visible;
        if (limit <= 0) {
          limit = 0;
        }
        for (int n = 0; n < count; n++) {
          SpriteObject cell = animator.childAt(n);
          // For example, 8 rows with 5 visible give limit 3: rows 3..7 sit at offsets 0..4, and
          // earlier rows are hidden.
          cell.setPosition(cell.getX(), animator.getStartY() + animator.getRowHeight() * (n - limit));
          cell.setLabelPosition(cell.getLabelX(), animator.getLabelStartY() + animator.getRowHeight() * (n - limit));
          cell.show();
          if (n < limit) {
            cell.hide();
          }

        }

      } else {
        SpriteObject cell = animator.childAt(index);
        if (!cell.isVisible()) {
          cell.show();
          animator.childAt(index + visible).hide();
          SpriteObject other = animator.childAt(index + 1);
          cell.setPosition(other.getX(), other.getY());
          cell.setLabelPosition(other.getLabelX(), other.getLabelY());
          for (int n = index + 1; n < index + visible; n++) {
            cell = animator.childAt(n);
            cell.setPosition(cell.getX(), cell.getY() + animator.getRowHeight());
            cell.setLabelPosition(cell.getLabelX(), cell.getLabelY() + animator.getRowHeight());
          }

        }
      }
    }
  }

}
