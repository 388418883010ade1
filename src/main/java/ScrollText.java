/*
 * Wraps a string into at most 48 lines that fit a box width, and draws the visible window of them
 * with an optional title above. `drawWithTitle` is the entry point: it rewraps when the width or
 * text changes, sizes the window from the font, clamps the scroll position, and draws. A title too
 * wide for the box slides back and forth in 8-bit fixed point, clipped to the box. Up and down key
 * flags move the window one line per press through `syncScroll`.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollText {
    public short x;
    public short y;
    public short width;
    public short height;
    public String text;
    public String[] lines;
    public short scrollLine;
    public short lineCount;
    public short lineSpacing;
    public short visibleLines;
    public short textR;
    public short textG;
    public short textB;
    public short titleR;
    public short titleG;
    public short titleB;
    public short padding;
    public boolean dirty;
    public short scrollOffset;
    public short scrollSpeed;

    public ScrollText() {
        this.reset();
    }

    /**
     * The box is inset 16 pixels on each side of the view. scrollSpeed -2048 moves the title 8
     * pixels left per 1024 units of frameDelta.
     */
    public final void reset() {
        this.x = (short) (MainCanvas.viewX + 16);
        this.y = (short) (MainCanvas.viewY + 16);
        this.width = (short) (MainCanvas.viewWidth - 32);
        this.height = (short) (MainCanvas.viewHeight - 32);
        this.lineSpacing = 1;
        this.setTextColor(0, 0, 0);
        this.setTitleColor(0, 0, 0);
        this.lines = new String[48];
        this.dirty = true;
        this.scrollSpeed = -2048;
    }

    public final void setTextColor(int r, int g, int b) {
        this.textR = (short) r;
        this.textG = (short) g;
        this.textB = (short) b;
    }

    public final void setTitleColor(int r, int g, int b) {
        this.titleR = (short) r;
        this.titleG = (short) g;
        this.titleB = (short) b;
    }

    /**
     * Wrapping depends only on width, so only a width change forces a rewrap.
     */
    public final void setBounds(int x, int y, int width, int height) {
        if (this.width != width) {
            this.dirty = true;
        }

        this.width = (short) width;
        this.height = (short) height;
        this.x = (short) x;
        this.y = (short) y;
    }

    public final void wrapText(Graphics g) {
        this.lineCount = 0;
        int startIndex = 0;

        // Text beyond 48 lines is dropped, because `lines` holds 48 entries.
        while (startIndex < this.text.length() && this.lineCount < 48) {
            int lastSpace = startIndex;
            int lineWidth = 0;

            int end;
            char ch;
            for (end = startIndex; end < this.text.length() && (ch = this.text.charAt(end)) != '\n'; ++end) {
                if (ch == ' ') {
                    lastSpace = end;
                }

                // When the line width reaches the box width, the line breaks at the last space, or
                // mid-word if it has none. With 6-pixel glyphs and width 50, "hello world"
                // overflows at 'r' and yields "hello".
                if ((lineWidth += g.getFont().charWidth(ch)) >= this.width) {
                    if (lastSpace != startIndex) {
                        end = lastSpace;
                    }
                    break;
                }
            }

            this.lines[this.lineCount] = this.text.substring(startIndex, end);
            ++this.lineCount;
            // A space or newline at the break point is skipped, while a hard mid-word cut starts
            // the next line on the character that overflowed.
            startIndex = end < this.text.length() && this.text.charAt(end) != ' ' && this.text.charAt(end) != '\n' ? end : end + 1;
        }

    }

    /**
     * Clearing each flag makes one press move one line; drawWithTitle keeps the result in range.
     */
    public final void syncScroll() {
        if (MainCanvas.upPressed) {
            MainCanvas.upPressed = false;
            --this.scrollLine;
        }

        if (MainCanvas.downPressed) {
            MainCanvas.downPressed = false;
            ++this.scrollLine;
        }

    }

    public final void drawLines(Graphics g, int align) {
        for (int i = this.scrollLine; i < this.scrollLine + this.visibleLines && i < this.lineCount; ++i) {
            int lineX = 0;
            // Align 1 centres and 2 right-aligns; 0 and any other value align left.
            switch (align) {
                case 0:
                default:
                    lineX = this.x;
                    break;
                case 1:
                    lineX = this.x + (this.width - g.getFont().stringWidth(this.lines[i]) >> 1);
                    break;
                case 2:
                    lineX = this.x + this.width - g.getFont().stringWidth(this.lines[i]);
            }

            g.drawString(this.lines[i], lineX, this.y + 3 * this.lineSpacing + this.padding + (i - this.scrollLine) * (g.getFont().getHeight() + this.lineSpacing), 0);
        }

    }

    public final void drawWithTitle(Graphics g, String title, String text, int align) {
        // The text is compared by reference, so an equal string in a new object also rewraps.
        if (this.dirty || this.text != text) {
            this.dirty = false;
            this.text = text;
            this.wrapText(g);
        }

        if (title != null) {
            this.padding = (short) (g.getFont().getHeight() + 2 * this.lineSpacing);
        }
        // E.g. height 128, no padding, spacing 1 and a 12-pixel font give (128-4)/13 = 9 visible
        // lines.
        this.visibleLines = (short) ((this.height - this.padding - 4 * this.lineSpacing) / (g.getFont().getHeight() + this.lineSpacing));
        // The lower bound is applied last, so text shorter than the window scrolls to 0.
        if (this.scrollLine >= this.lineCount - this.visibleLines) {
            this.scrollLine = (short) (this.lineCount - this.visibleLines);
        }

        if (this.scrollLine < 0) {
            this.scrollLine = 0;
        }

        if (title != null) {
            int overflowPixels;
            int titleX = this.x;
            if (g.getFont().stringWidth(title) >= this.width - 4) {
                // The title may drift up to half its excess width each way. A 100-pixel title in
                // an 84-wide box gives 10, so the offset runs from -2560 to 2560 and reverses at
                // each end.
                overflowPixels = (g.getFont().stringWidth(title) - (this.width - 4)) / 2;
                this.scrollOffset = (short) (this.scrollOffset + (this.scrollSpeed * MainCanvas.frameDelta >> 10));
                // Bounce scroll direction at left bound
                if (this.scrollOffset <= -overflowPixels << 8) { // 8 = fractional bits
                    this.scrollOffset = (short) (-overflowPixels << 8);
                    this.scrollSpeed = (short) (-this.scrollSpeed);
                }
                // Bounce scroll direction at right bound
                if (this.scrollOffset >= overflowPixels << 8) {
                    this.scrollOffset = (short) (overflowPixels << 8);
                    this.scrollSpeed = (short) (-this.scrollSpeed);
                }
                titleX += this.scrollOffset >> 8; // remove fractional part
            }

            // Horizontal clipping to the box hides the overflowing title ends; the full view clip
            // is restored afterwards.
            g.setClip(this.x, MainCanvas.viewY, this.width, MainCanvas.viewHeight);
            g.setColor(this.titleR, this.titleG, this.titleB);
            g.drawString(title, titleX + ((this.width - g.getFont().stringWidth(title)) / 2), this.y, 0);
            g.setClip(MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight);
        }

        g.setColor(this.textR, this.textG, this.textB);
        this.drawLines(g, align);
    }
}
