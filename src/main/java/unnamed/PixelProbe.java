/*
 * Tests single pixels of one image at a time. setImage stores the sprite's image and size in
 * static fields that all instances share, and isPixelSet reads them, so setImage must come first.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PixelProbe
{
    public static Image image;
    public static int[] pixelBuffer=new int[1];
    public static int imageWidth;
    public static int imageHeight;

    public PixelProbe()
    {}

    public final void setImage(Sprite sprite,int index)
    {
        image=sprite.image;
        imageWidth=image.getWidth();
        imageHeight=image.getHeight();
    }

    // y counts upward from the bottom row; any non-black pixel counts as set
    public final int isPixelSet(int y,int x)
    {
        image.getRGB(pixelBuffer,0,imageWidth,x,imageHeight-y-1,1,1);
        if((pixelBuffer[0] & 0x00ffffff) != 0)
            return 1;
        else
            return 0;
    }
}
