/*
 * Loads fight UI graphics from fixed paths under /LM2/fightUI.
 */
package unnamed;

/**
 * Factory for creating fight UI sprites and images.
 */
public class UiFactory {

    /**
     * Types 1 to 3 load a sprite and set its frame; any other type returns null.
     */
    public static Sprite2 createFightSprite(int type, int frameIdx) {
        Sprite2 sprite = null;

        switch (type) {
            case 1:
                sprite = Resources.loadSprite("/LM2/fightUI/zh1.sprite", "/LM2/fightUI/zh1.png");
                sprite.setFrame(frameIdx);
                break;
            case 2:
                sprite = Resources.loadSprite("/LM2/fightUI/zh2.sprite", "/LM2/fightUI/zh2.png");
                sprite.setFrame(frameIdx);
                break;
            case 3:
                sprite = Resources.loadSprite("/LM2/fightUI/zh3.sprite", "/LM2/fightUI/zh3.png");
                sprite.setFrame(frameIdx);
                break;
        }

        return sprite;
    }

    /**
     * Maps index to a file digit: 2 gives 8, 3 gives 7, others 5 + index. Index 1 loads 660.png, 4
     * loads 690.png, 5 loads 6100.png; index 0 returns null without loading.
     */
    public static GameImage createFightImage(int index) {
        int imgIdx = 0;

        if (index == 2) {
            imgIdx = 8;
        } else if (index == 3) {
            imgIdx = 7;
        } else {
            imgIdx = 5 + index;
        }

        System.out.println("             " + index);
        GameImage image = null;

        if (index == 0) {
            return image;
        }

        image = Utils.loadImage("/LM2/fightUI/6" + imgIdx + "0.png");
        System.out.println("/fightUI/6" + imgIdx + "0.png");
        return image;
    }

}
