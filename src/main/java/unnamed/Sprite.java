/*
 * An image with three flipped variants that may be null, plus the base image's size.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Sprite
{
    public int width;
    public int height;
    public Image image;
    public Image flippedImage;
    public Image flippedVertImage;
    public Image flippedBothImage;

    public Sprite()
    {}
}
