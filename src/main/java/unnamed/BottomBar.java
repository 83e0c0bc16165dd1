/*
 * Draws a bottom bar: a picture at the bar's position, an optional animated sprite, and an
 * 85-pixel strip along the screen's bottom edge framed by a border. load must run before paint.
 * Each paint either jiggles the picture, if setForceAnimate(true) was called since the last paint,
 * or snaps it back to its target.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BottomBar {
  GameImage image;
  SkinBorder panel;
  int x;
  int y;
  int targetX;
  int targetY;
  int tick;
  boolean forceAnimate;
  public static String imagePath = "/LM2/fightUI/rbcj.png";
  public static String imageTextPath = "/LM2/fightUI/rbcjt.png";
  public static String bgSpxPath = "";
  public static String bgSpxTextPath = "";
  public Sprite2 bgSprite = null;
  public String loadedPath;
  GameImage bottomImage;

  public BottomBar() {
    panel = Engine.choiceBorder;
    bottomImage = Engine.dialogImage;
  }

  public void load() {
    panel = Engine.choiceBorder;
    // The picture reloads only when the static path has changed since the last load, so repeated
    // loads reuse it.
    if (!imagePath.equals(loadedPath)) {
      image = null;
      image = Utils.loadImage(imagePath);
      loadedPath = imagePath;
    }
    System.out.println(" bgSpxSprite   " + bgSpxPath);
    if (bgSpxPath.equals("")) {
      bgSprite = null;
    } else {
      bgSprite = DrawHelper.createLocalizedText(bgSpxPath, bgSpxTextPath);
    }

    setPosition(0, -2);
  }

  public void setPosition(int newX, int newY) {
    x = newX;
    y = newY;
    targetX = newX;
    targetY = newY;
  }

  public void release() {
    image = null;
    bottomImage = null;
    panel = null;
    bgSprite = null;
  }

  public void paint(Canvas g) {
    g.drawImage(image, x, y, 0);
    if (bgSprite != null) {
      bgSprite.update();
      bgSprite.draw(g, 10, y + 90);
    }
    int parentX = 0;
    int height = 85;
    int top = GameCanvas.getScreenHeight() - height;
    if (bottomImage == null) {
      // release drops the strip picture, so it is fetched again here on the next paint.
      bottomImage = Utils.loadImage("/LM2/syspic/dw2.png");
    }
    g.setClip(parentX, top, GameCanvas.getScreenWidth(), height);
    g.drawImage(bottomImage, GameCanvas.getScreenWidth() / 2, top + height / 2, Graphics.HCENTER | Graphics.VCENTER);
    g.resetClip();
    panel.draw(g, parentX, top, GameCanvas.getScreenWidth(), height);
    if (forceAnimate) {
      animateStep();
    } else if (y != targetY) {
      x = targetX;
      y = targetY;
    }

    // The flag is cleared every frame, so the jiggle lasts only while the caller sets it again
    // before each paint.
    forceAnimate = false;
  }

  public void animateStep() {
    tick++;
    if (tick % 2 == 0) {
      // With targetY -2 from load, y swings between 0 and -4 on alternate ticks.
      y = targetY + 2;
    } else {
      y = targetY - 2;
    }
  }

  public void setForceAnimate(boolean flag) {
    forceAnimate = flag;
  }
}
