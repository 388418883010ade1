/*
 * Holds an image either as an ARGB int array (alpha mode) or as a platform Image, and draws it
 * with clip culling. Alpha-mode pixels can be copied from another alpha image and recolored in
 * place. They are turned into a cached RGB Image on the first non-legacy draw, and recolorRegion
 * rebuilds that cache when it exists.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelImage
{
    public int[] pixels;
    public Image image;
    public short width;
    public short height;


    public final void setSize(int width, int height, boolean alphaMode)
    {
        this.width = (short)width;
        this.height = (short)height;
        // The buffer is row-major with stride width, so pixel (x, y) sits at x + y * width;
        // without alpha mode pixels stays null and only image is used.
        if (alphaMode) pixels = new int[this.width * this.height];
        else pixels = null;
    }


    public PixelImage(byte[] data, boolean alpha)
    {
        // The encoded data is decoded once; alpha mode copies its ARGB pixels into the array and
        // keeps no Image, while non-alpha mode keeps the Image and no array.
        Image image = Image.createImage(data, 0, data.length);
        setSize(image.getWidth(), image.getHeight(), alpha);
        if (alpha)
        {
            image.getRGB(pixels, 0, width, 0, 0, width, height);
        }
        else
        {
            pixels = null;
            this.image = image;
        }
    }


    public PixelImage(PixelImage image, int x, int y, int width, int height)
    {
        // If the source has no pixel array the copy is skipped and the new buffer stays all zeros,
        // which is fully transparent.
        setSize(width, height, true);
        copyRegionFrom(image, x, y);
    }


    public final void release()
    {
        pixels = null;
        image = null;
    }


    /**
     * Copies this.width by this.height pixels starting at (x, y) in src, using src.width as the
     * source stride; that region must lie inside src or the array access throws.
     */
    public final void copyRegionFrom(PixelImage src, int x, int y)
    {
        if (pixels != null && src.pixels != null)
        {
            for (int py = 0; py < height; py++)
            {
                for (int px = 0; px < width; px++) pixels[px + py * width] = src.pixels[x + px + (y + py) * src.width];
            }
        }
    }


    public final void recolorRegion(int colorMode, int r, int g, int b, int keyR, int keyG, int keyB, int x, int y, int width, int height)
    {
        if (pixels != null)
        {
            // A width of zero means the whole image, so recolorRegion(mode, r, g, b, kr, kg, kb,
            // 0, 0, 0, 0) touches every pixel.
            if (width == 0)
            {
                width = this.width;
                height = this.height;
            }
            int _r = r, _g = g, _b = b;
            for (int py = y; py < y + height; py++)
            {
                int row = py * this.width;
                for (int px = x; px < x + width; px++)
                {
                    // The signed shift makes alpha negative for values of 0x80 and up, but
                    // shifting it back left by 24 restores the same top byte, so opaque pixels
                    // rebuild exactly.
                    int alpha = (pixels[row + px] & 0xff000000) >> 24;
                    int red = (pixels[row + px] & 0x00ff0000) >> 16;
                    int green = (pixels[row + px] & 0x0000ff00) >> 8;
                    int blue = (pixels[row + px] & 0x000000ff);
                    switch (colorMode)
                    {
                        // Mode 0 replaces only pixels whose RGB equals the key with (r, g, b),
                        // keeping each pixel's alpha.
                        case 0:
                            if (keyR == red && keyG == green && keyB == blue)
                                pixels[row + px] = (alpha << 24) | (r << 16) | (g << 8) | b;
                            break;

                        // Mode 1 scales each channel by factor/256: red 200 with r 128 gives 200 *
                        // 128 >> 8 = 100, so factors of 256 leave colors unchanged.
                        case 1:
                            _r = red * r >> 8;
                            _g = green * g >> 8;
                            _b = blue * b >> 8;
                            pixels[row + px] = (alpha << 24) | (_r << 16) | (_g << 8) | _b;
                            break;

                        // Mode 2 is the reverse of mode 0: every pixel that does not match the key
                        // becomes (r, g, b) with its alpha kept.
                        case 2:
                            if (keyR != red || keyG != green || keyB != blue)
                            {
                                _r = r;
                                _g = g;
                                _b = b;
                                pixels[row + px] = (alpha << 24) | (_r << 16) | (_g << 8) | _b;
                            }
                            break;
                    }
                }
            }
            // Only an existing cached Image is rebuilt; if none exists, drawPart creates one later
            // from the updated pixels. The old reference is dropped and collected first so the old
            // Image can be reclaimed before the new one is allocated.
            if (image != null)
            {
                image = null;
                System.gc();
                image = Image.createRGBImage(pixels, this.width, this.height, true);
            }
        }
    }


    public final void draw(Graphics g, int x, int y, int transform, boolean legacy)
    {
        drawPart(g, 0, 0, x, y, width, height, transform, legacy);
    }


    public final void drawPart(Graphics g, int xSrc, int ySrc, int x, int y, int width, int height, int transform, boolean legacy)
    {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        // Drawing is skipped when the destination rectangle lies wholly outside the clip; with a
        // clip spanning x 0 to 100, an image placed at x 150 is not drawn.
        if ( x <= clipX + clipWidth && x + width > clipX && y <= clipY + clipHeight && y + height > clipY)
        {
            if (pixels != null)
            {
                // The legacy path draws straight from the array, starting at offset xSrc + ySrc *
                // width with scanline width, and ignores transform.
                if (legacy)	g.drawRGB(pixels, xSrc + ySrc * this.width, this.width, x, y, width, height, true);
                else
                {
                    // The Image built here is reused by later draws until recolorRegion replaces
                    // it or release drops it.
                    if (image == null) image = Image.createRGBImage(pixels, this.width, this.height, true);
                    g.drawRegion(image, xSrc, ySrc, width, height, transform, x, y, 0);
                }
            }
            else g.drawRegion(image, xSrc, ySrc, width, height, transform, x, y, 0);
        }
    }


    public static final void drawImageRegion(Graphics g, Image image, int xSrc, int ySrc, int x, int y, int width, int height, int transform)
    {
        g.drawRegion(image, xSrc, ySrc, width, height, transform, x, y, 0);
    }
}
