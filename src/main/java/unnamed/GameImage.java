package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 对 lcdui Image 的包装。
 */
public class GameImage {
    public Image image;

    private GameImage(Image image) {
        this.image = image;
    }

    public static GameImage fromPathOrBytes(String path, byte[] data) throws IOException {
        try {
            if (data != null) {
                return new GameImage(Image.createImage(data, 0, data.length));
            }
            return new GameImage(Image.createImage(path));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(path);
        }
    }

    public static GameImage createBlank(int width, int height) {
        return new GameImage(Image.createImage(width, height));
    }

    public Canvas createCanvas() {
        Canvas canvas = new Canvas(getWidth(), getHeight());
        canvas.setGraphics(image.getGraphics());
        return canvas;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
