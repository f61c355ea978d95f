/*
 * Loads a bitmap font from a resource and uses it to measure, word-wrap and draw text. readFont
 * reads the glyph widths and an extra character table, then packs glyph positions into rows of the
 * font image; measureLine and drawLines both map a character to a glyph index the same way, by
 * direct range or by searching the extra table. Many public methods go through the static
 * sharedBuffer, so each such call overwrites it and its contents cannot be held across them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
  extends CanvasUtil
{
	/**
	 * Scratch space for the word that wrapText is placing.
	 */
	private static final StringBuffer wrapBuffer = new StringBuffer(32);
	/**
	 * Characters outside the direct range; their glyphs sit at the end of the glyph arrays.
	 */
	private char[]                    chars;
	/**
	 * Y of each glyph's row in fontImage, always a multiple of lineHeight.
	 */
	private short[]                    offsets;
	private int                      lineHeight;
	private int                      charCount;
	private byte[]                    charWidths;
	/**
	 * X of each glyph within its row of fontImage.
	 */
	private short[]                    charX;
	private Image                    fontImage;
	private byte                      letterSpacing = 1;
	/**
	 * After loading, firstChar is a char code while lastChar stays as read, counted from '!'; that
	 * is why lookups compare against lastChar + 33.
	 */
	private int                     firstChar     = '!', lastChar = 127, spaceWidth = 0, extraLineSpacing = 0;
        private static StringBuffer sharedBuffer = new StringBuffer(128);

	private BitmapFont()
	{
	}
	//****************************************************
	private int measureLine(StringBuffer sb, int pos)
	{
		int i, w, n = 0;
		char  c;

		while (pos < sb.length())
		{
			c = sb.charAt(pos);
			if (c == '\n')
				break;
			// Direct glyphs cover firstChar through lastChar + 33; for example with firstChar 33,
			// 'A' (65) maps to glyph 32.
			if (c > firstChar - 1 && c <= lastChar + 33)
				i = c - firstChar;
			else
			{
				i = 0;
				while (true)
				{
					if (i >= chars.length)
					{
						i = -1;
						break;
					}
					if (c == chars[i])
					{
						// A match at table slot i maps to the tail of the glyph arrays: with
						// charCount 100 and 5 table entries, slot 2 gives glyph 97.
						i = charCount - chars.length + i;
						break;
					}
					i++;
				}
			}
			// now, either i contains a character id (positive), or -1 if the font has no glyph for it
			if (i >= 0)
				w = charWidths[i] + letterSpacing;
			else
				w = spaceWidth;
			// Every glyph adds letterSpacing, the last one on the line included, and characters
			// without a glyph add spaceWidth.
			n += w;
			pos++;
		}
		// The total covers only the line from pos up to the first newline or the end.
		return n;
	}
	//**************************************************************
	public static BitmapFont loadFont(String s, int n)
	{
		// Returns null when loading fails, because readFont catches every exception.
		return readFont(s, true, n);
	}
	//***************************************************************
	private static BitmapFont readFont(String s, boolean flag, int n)
	{
		BitmapFont bitmapfont;
		DataInputStream datainputstream;
		try
		{
			bitmapfont = new BitmapFont();
			datainputstream = new DataInputStream(openResource(s + ".cfo"));
			// Header, one byte each: version, first and last direct character, glyph count (read
			// unsigned), line height and space width; first and last are read signed.
			byte version = datainputstream.readByte();
			bitmapfont.firstChar = datainputstream.readByte();
			bitmapfont.lastChar = datainputstream.readByte();
			bitmapfont.charCount = datainputstream.readByte() & 255;
			bitmapfont.lineHeight = datainputstream.readByte();
			bitmapfont.spaceWidth = datainputstream.readByte();
			bitmapfont.charWidths = new byte[bitmapfont.charCount];
			bitmapfont.charX      = new short[bitmapfont.charCount];
			bitmapfont.offsets    = new short[bitmapfont.charCount];
			for (int j = 0; j < bitmapfont.charWidths.length; j++)
				bitmapfont.charWidths[j] = datainputstream.readByte();
			// The direct range holds lastChar - firstChar + 1 glyphs and the table supplies the
			// rest; for example first 0, last 93 and 100 glyphs leave 6 table characters, each
			// read as a two-byte char.
			bitmapfont.chars = new char[bitmapfont.charCount - (bitmapfont.lastChar - bitmapfont.firstChar) - 1];
			for (int k = 0; k < bitmapfont.chars.length; k++)
				bitmapfont.chars[k] = datainputstream.readChar();
			// A length byte followed by that many bytes, which are read and discarded.
			byte byte0 = datainputstream.readByte();
			for (int l = 0; l < byte0; l++)
				datainputstream.readByte();
			// Version 3 and later carry the image in the same stream, so it is read before the
			// stream closes; older fonts load a separate .png named after the resource.
			if (version >= 3)
			{
				readImageData(datainputstream, null);
				bitmapfont.fontImage = decodeImage(0, n);
				clearPngBuffer();
			}
			datainputstream.close();
			if (version < 3)
				bitmapfont.fontImage = loadPalettedImage(s + ".png", 0, n);
			int i1 = 0;
			int j1 = 0;
			// Glyphs are packed left to right and wrap to a new row when the next one would pass
			// the image width: with width 64 and widths 30, 30, 10 the third starts row 1 at x 0.
			for (int k1 = 0; k1 < bitmapfont.charWidths.length; k1++)
			{
				if (bitmapfont.charWidths[k1] + i1 > bitmapfont.fontImage.getWidth())
				{
					j1++;
					i1 = 0;
				}
				bitmapfont.charX[k1] = (short) i1;
				bitmapfont.offsets[k1] = (short) (bitmapfont.lineHeight * j1);
				i1 += bitmapfont.charWidths[k1];
			}

			// Turns firstChar from its stored offset from '!' into a char code, matching the + 33
			// that lookups apply to lastChar.
			bitmapfont.firstChar += '!';
		}
		catch (Exception e)
		{
			bitmapfont = null;
		}
		return bitmapfont;
	}
	//*************************************************************
	private int measureHeight(StringBuffer sb)
	{
		int lines = 1;
		for (int i = 0; i < sb.length(); i++)
			if (sb.charAt(i) == '\n')
				lines++;
		// For example two newlines give 3 lines; with lineHeight 10 and spacing 2 that is 36
		// pixels.
		return (lineHeight + extraLineSpacing) * lines;
	}
	//*****************************************************************
	public final int getLineHeight()
	{
		return lineHeight;
	}
	//******************************************************************
	public final int measureString (String s)
	{
            // Replaces whatever sharedBuffer held, and measures only up to the first newline.
            sharedBuffer.setLength (0);
            sharedBuffer.append (s);
            return measureLine (sharedBuffer, 0);
	}
	//*******************************************************************
	public final int wrapTextDefault(StringBuffer sb)
	{
		// The source is moved into sharedBuffer so sb can be cleared and refilled with the result
		// wrapped at a fixed 180 pixels; the return is the line count.
		sharedBuffer.setLength(0);
		sharedBuffer.append(sb);
		sb.setLength(0);
		return wrapText(sb, sharedBuffer, 180);
	}
	//******************************************************************
	public final int wrapText(StringBuffer sb, StringBuffer sb2, int maxWidth)
	{
            sb.setLength (0);
            // Line count: 1 for the first line, plus one for each break.
            int i = 1;
            char c;
            int curLineW = 0;

            for (int p = 0; p < sb2.length (); )
            {
                wrapBuffer.setLength (0);

                // grab leading spaces, add them to the main string, unless it's the first in a line.
                boolean spc = false;
                // A run of spaces collapses to a single space, and spaces at the very start of the
                // output are dropped.
                while ((p < sb2.length ()) && (sb2.charAt (p) == ' '))
                { p++; spc = true; }
                if (sb.length () == 0)
                    spc = false;

                // now, write out 1 word (or part of a word, if too long to fit on one line)
                while (p < sb2.length ())
                {
                    c = sb2.charAt (p);
                    if ((c == ' '))
                        break;
                    wrapBuffer.append (c);
                    p++;

                    // Breaks on any character at or below ' ' (newlines included) and on '-', '\\'
                    // and '/'. A break character that follows other characters is pushed back to
                    // start the next word; one that comes first is kept as a word of its own, so a
                    // newline always travels alone.
                    if (!((((c > ' '))) && ("-\\/".indexOf (c) < 0)))
                    {
                        // we're at a character that's ok to break on. so break.
                        if (wrapBuffer.length () > 1)
                        {
                            wrapBuffer.setLength (wrapBuffer.length () - 1);
                            p--;
                        }
                        break;
                    }
                }
                // Reached only when trailing spaces run to the end of the source.
                if (wrapBuffer.length () <= 0)
                    return i;

                // the very last character we grabbed; check to see if it's a '\n', so we definitely break after we write out this word
                c = wrapBuffer.charAt (wrapBuffer.length () - 1);

                // how much space will that word take?
                int l = measureLine (wrapBuffer, 0);
                // A preceding space adds spaceWidth. The fit test is strict: with maxWidth 180,
                // curLineW 170 and a 12-pixel word after a space, 170 + 16 is not under 180, so
                // the word starts a new line of width 12.
                if (spc)
                    l += spaceWidth;

                // does it fit on this line?
                if (((curLineW + l) < maxWidth) && (c != '\n'))
                {
                    if (spc)
                        sb.append (' ');
                    sb.append (wrapBuffer);
                    curLineW += l;
                }
                else
                {
                    // it does not; we'll need to break to a new line.
                    if (c != '\n')
                        sb.append ('\n');
                    // A newline word is appended as is, so it ends the line without a second break
                    // being added.
                    sb.append (wrapBuffer);
                    // The space before the word is dropped at the break, so it does not count
                    // toward the new line's width.
                    curLineW = spc ? l - spaceWidth : l;
                    i++;
                }
            }

            return i;
	}
	//****************************************************************
	public final int drawWrapped(Graphics g,String text, int y, int anchor)
	{
		// Wraps at 240 and draws centred on x 120. The result goes to sharedBuffer, so text itself is
		// untouched.
		int lines = wrapText(sharedBuffer, new StringBuffer (text), 240);
		drawLines(g, sharedBuffer, 120, y, -1, anchor);
		return lines;
	}
	//******************************************************************
	public final int drawWrapped(Graphics g,StringBuffer text, int x, int y, int maxWidth, int anchor)
	{
		// text must not be sharedBuffer, because wrapText clears its destination first.
		int lines = wrapText(sharedBuffer, text, maxWidth);
		drawLines(g, sharedBuffer, x, y, -1, anchor);
		return lines;
	}
	//**************************************************************
	public final void setLineSpacing(int spacing)
	{
		// Extra pixels between lines, used by measureHeight and drawLines but not by wrapText.
		extraLineSpacing = spacing;
	}
	//*****************************************************************
        public final void drawText (Graphics g, String text, int x, int y, int anchor)
        {
            sharedBuffer.setLength (0);
            sharedBuffer.append (text);
            drawText (g, sharedBuffer, x, y, anchor);
        }
	//*********************************************************************
	public final void drawText(Graphics g,StringBuffer text, int x, int y, int anchor)
	{
		drawLines(g, text, x, y, -1, anchor);
	}
	//*****************************************************************
	public final void drawLines(Graphics g,StringBuffer text, int x, int y, int maxChars, int anchor)
	{
		char   c;
		int     glyph, shown, bottom, vTop, vBot, xx, yy;

		if (maxChars < 0)
			maxChars = 0x7fffffff;
                                      // account for vertical alignment
		if ((anchor & 2) != 0)            // centered VA
			y -= measureHeight(text) >> 1;
		else
			if ((anchor & 8) != 0)    // bottom VA
				y -= measureHeight(text);
		xx = x;
		yy = y;
		vTop = 0;
		vBot = clipY;
		// Since vTop is 0, bottom is clipY + clipHeight; no line is started at or below it.
		bottom = vBot - vTop + clipHeight;
		// skip hidden lines (annoying but there you go..)
		shown = 0;
		int pos;
		// Whole lines above clipY are skipped without drawing, but their characters still count
		// toward the maxChars cap.
		for (pos = 0; lineHeight + yy < clipY; yy += lineHeight + extraLineSpacing)
		{
			// The inner scan stops just past a newline, so each outer pass consumes one line; if
			// the text runs out first, later passes only move yy down.
			for (; pos < text.length(); pos++)
			{
				if (text.charAt(pos) == '\n')
				{
					pos++;
					break;
				}
				shown++;
			}

		}

		// xx alignment for the first line
		if ((anchor & 1) != 0)
			xx = x - (measureLine(text, pos) >> 1);
		else
			if ((anchor & 4) != 0)
				xx = x - measureLine(text, pos);
		// Drawing stops at the end of the text, once yy reaches bottom, or once maxChars
		// characters have been counted, skipped ones included and newlines excluded.
		for (; pos < text.length() && yy < bottom && shown < maxChars; pos++)
		{
			c = text.charAt(pos);
			if (c == '\n')
			{
				// A newline as the last character ends drawing without starting an empty line.
				if (pos >= text.length() - 1)
					break;
				// Bit 1 centres and bit 4 right-aligns each new line by that line's own measured
				// width.
				xx = x;
				if ((anchor & 1) != 0)
					xx = x - (measureLine(text, pos + 1) >> 1);
				else
					if ((anchor & 4) != 0)
						xx = x - measureLine(text, pos + 1);
				yy += lineHeight + extraLineSpacing;
				continue;
			}
			shown++;
			// Spaces skip the glyph lookup and advance by spaceWidth without drawing.
			if (c == ' ')
				glyph = -1;
			else
			{
				if (c > firstChar - 1 && c <= lastChar + 33)
					glyph = c - firstChar;
				else
				{
					glyph = 0;
					do
					{
						if (glyph >= chars.length)
						{
							glyph = -1;
							break;
						}
						if (c == chars[glyph])
						{
							glyph = charCount - chars.length + glyph;
							break;
						}
						glyph++;
					}
					while (true);
				}
				// Copies the glyph's cell, charWidths wide and lineHeight tall, from fontImage to
				// xx, yy; a character with no glyph draws nothing but still advances by
				// spaceWidth.
				if (glyph >= 0)
					drawImageRegion(g, fontImage, charX[glyph], offsets[glyph], charWidths[glyph], lineHeight, xx, yy);
			}
			if (glyph < 0)
				xx += spaceWidth;
			else
				xx += charWidths[glyph] + letterSpacing;
		}

	}
	//********************************************************
	public final int measureWidth(StringBuffer sb)
	{
		// Only the first line counts, since measureLine stops at a newline.
		return measureLine(sb, 0);
	}
}
