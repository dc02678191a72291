/*
 * Loads a bitmap font from a list of characters with one width byte each, and finds each glyph's
 * left edge in the strip image as the running sum of the widths before it. Measuring adds the
 * spacing after every character, so a measured run ends with one trailing gap, which drawTextFlags
 * takes off before it applies the anchor. A character missing from the list draws nothing but
 * still moves the pen by the spacing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font: /cf holds the characters (UTF) and a width byte for each, /fnt the glyph strip
 * with the glyphs side by side in that order.
 */
public final class Font {
    int spacing = 1;
    private String chars;
    private int[] widths;
    /**
     * Left edge of each glyph in the strip: widths 3, 5 and 4 give offsets 0, 3 and 8.
     */
    private int[] offsets;
    private Image strip;

    static Font create() {
        return load("", "");
    }

    static Font load(String charsName, String stripName) {
        Font font = new Font();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(AssetLoader.readResource(new StringBuffer().append("cf").append(charsName).toString())));
            font.chars = in.readUTF();
            font.widths = new int[font.chars.length()];
            font.offsets = new int[font.chars.length()];
            int x = 0;
            for (int i = 0; i < font.widths.length; i++) {
                font.offsets[i] = x;
                font.widths[i] = in.readUnsignedByte();
                x += font.widths[i];
            }
            font.strip = Image.createImage(new StringBuffer().append("/fnt").append(stripName).toString());
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        return font;
    }

    final int height() {
        // Every glyph has the height of the whole strip, so a line of text is this tall.
        return this.strip.getHeight();
    }

    /** Glyph width plus spacing; a character the font lacks is only the spacing. */
    final int charWidth(char c) {
        // A linear search of the character list, done for every character measured.
        int index = this.chars.indexOf(c);
        return (index < 0 ? 0 : this.widths[index]) + this.spacing;
    }

    final int rangeWidth(String s, int offset, int length) {
        int width = 0;
        for (int i = offset; i < offset + length; i++) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    final int textWidth(String s) {
        return rangeWidth(s, 0, s.length());
    }

    final void drawChar(Graphics g, char c, int x, int y, int anchor) {
        int index = this.chars.indexOf(c);
        // A glyph of width zero has no region to copy, so it is skipped and only its spacing
        // advances the pen.
        if (index >= 0 && this.widths[index] > 0) {
            g.drawRegion(this.strip, this.offsets[index], 0, this.widths[index], height(), 0, x, y, anchor);
        }
    }

    final void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawTextFlags(g, s, 0, s.length(), x, y, anchor);
    }

    /** Draws length characters from offset; the anchor takes Graphics' RIGHT, HCENTER, BOTTOM and VCENTER bits. */
    final void drawTextFlags(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
        // The spacing after the last character is not part of the visible text: "ab" with glyph
        // widths 3 and 4 and spacing 1 measures 9 but is 8 wide, so HCENTER at x 50 starts it at
        // 46.
        int width = rangeWidth(s, offset, length) - this.spacing;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height() >> 1;
        }
        for (int i = offset; i < offset + length; i++) {
            // The anchor has already moved x and y to the top left of the text, so each glyph is
            // drawn from its own top left.
            drawChar(g, s.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
            x += charWidth(s.charAt(i));
        }
    }
}
