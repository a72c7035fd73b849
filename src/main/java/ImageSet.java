import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image of the game, with its size. It is made from a packed image id, from PNG bytes, or
 * from another ImageSet turned by a MIDP Sprite transform.
 */
public final class ImageSet {

    public int width;
    public int height;
    private final Image image;

    /**
     * Width and height are read once, from the finished image.
     */
    private ImageSet(Image image) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    public ImageSet(int resId) {
        this(ResourceLoader.load(resId));
    }

    public ImageSet(byte[] png) {
        this(Image.createImage(png, 0, png.length));
    }

    /**
     * transform is a javax.microedition.lcdui.game.Sprite transform, such as TRANS_ROT90.
     */
    public ImageSet(ImageSet source, int transform) {
        // With a 90 degree rotation, width and height swap, and the constructor reads the new
        // size.
        this(Image.createImage(source.image, 0, 0, source.width, source.height, transform));
    }

    /**
     * Cuts the image into count frames of equal width, left to right.
     */
    public ImageSet[] splitFrames(int count) {
        ImageSet[] frames = new ImageSet[count];
        // Integer division: a 100-pixel strip cut in 3 gives frames 33 wide, and its last column
        // is dropped.
        int frameWidth = width / count;
        for (int i = 0; i < count; i++) {
            frames[i] = new ImageSet(Image.createImage(image, i * frameWidth, 0, frameWidth, height, 0));
        }
        return frames;
    }

    public void draw(Graphics g, int x, int y) {
        // Top-left anchor, which the frame offsets of Animation assume.
        draw(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }
}
