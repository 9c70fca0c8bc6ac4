/*
 * Measures, wraps and draws bitmap-font text from font records held in the game's dataWords, plus
 * a per-character glyph byte array read at load time. load binds a font: it acquires its tints,
 * picks a colour entry and reads the glyph bytes, and it must come before any measuring or
 * drawing; release undoes it. setColor re-picks the colour entry whose RGB is closest to the
 * requested colour. measureWrappedHeight, countWrappedLines, drawWrapped and splitLines share one
 * wrapping walk. Each pass skips one break character and any leading spaces, grows the line word
 * by word while measureWidth stays within maxWidth, and cuts an over-wide word character by
 * character. The four methods then sum heights, count lines, draw lines or return substrings.
 */
package com.ixtatec.fastfurious63d;

final class TextLayout
{
	GameCanvas game;
	int spacing;
	/**
	 * Offset of the bound font's record in dataWords, or -1 when no font is bound; getLineHeight,
	 * measureWidth and drawString assert it is non-negative.
	 */
	int glyphOffset;
	/**
	 * Colour entry picked by findNearestColor, or -1 if none; drawString asserts it is set.
	 */
	int colorEntry;
	int red;
	int green;
	int blue;
	/**
	 * Glyph bytes, one per char: from index 6 there is one 8-byte record per character code
	 * starting at 31, holding source x, source y, width, height and a y offset.
	 */
	char glyphData[];
	int glyphDataLength;

	public TextLayout(GameCanvas engine)
	{
		this.game = engine;
	}

	/**
	 * Returns to the unbound state without releasing tints, unlike release.
	 */
	final void reset()
	{
		glyphOffset = -1;
		colorEntry = -1;
		red = 0;
		green = 0;
		blue = 0;
		spacing = 0;
		return;
	}

	/**
	 * A previously bound font's tints are released first, so every acquireFontTints is paired with
	 * a releaseFontTints.
	 */
	final void load(int baseOffset, int itemOffset) throws Exception
	{
		if (glyphOffset >= 0)
			game.releaseFontTints(glyphOffset);
		glyphOffset = baseOffset;
		game.acquireFontTints(glyphOffset);
		// Runs before the glyph bytes are read, using whatever red, green and blue were set
		// earlier, so a colour chosen before load carries over.
		findNearestColor(); 

		int glyphArrayOffset = game.openChunkItem(itemOffset);
		short nGlyphs = (short) ((game.dataWords[(itemOffset + 1)] & 0xffff0000L) >> 16);

		glyphData = new char[nGlyphs];

		for (int i = 0; i < nGlyphs; i++)
			glyphData[i] = game.readChar(glyphArrayOffset);

		// the glyph data starts with the header value 0x75
		int fontheader = ((glyphData[1] & 0x000000ff) << 8) | (glyphData[0] & 0x000000ff);
		if (fontheader != 0x75)
			GameCanvas.assertZero(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 119, game);
		// Spacing comes from the high half of the font record's first word, and the line height
		// from the low half; it is added after every glyph when measuring and drawing.
		spacing = (short) ((game.dataWords[(baseOffset + 0)] & 0xffff0000L) >> 16);
		// glyphDataLength bounds the record lookups in measureWidth.
		glyphDataLength = nGlyphs;

		// Pairs with openChunkItem above.
		game.closeChunkItem(itemOffset);
		return;
	}

	/**
	 * Tints are released only while a font is bound, and glyphOffset drops to -1, so a second
	 * release or a later load does not release them again.
	 */
	final void release()
	{
		if (glyphData != null)
			glyphData = null;

		if (glyphOffset >= 0)
			game.releaseFontTints(glyphOffset);

		glyphOffset = -1;
		return;
	}

	/**
	 * Unpacks 0xRRGGBB; for example 0xFF8000 gives red 255, green 128, blue 0. Without a bound
	 * font the entry is picked later, by load.
	 */
	final void setColor(int color)
	{
		red = (color >> 16) & 0x000000ff;
		green = (color >> 8) & 0x000000ff;
		blue = color & 0x000000ff;

		if (glyphOffset >= 0)
			findNearestColor(); 

		return;
	}

	/**
	 * The table offset is the low half of the font record's second word, and its entry count is
	 * the high half of the table's first word. Entries with red above 0xFF are not colours; the
	 * first one is only a fallback, since any real entry has a smaller delta than the starting
	 * maximum. Ties keep the earlier entry because the test is strict. With no entries colorEntry
	 * stays -1.
	 */
	private void findNearestColor()
	{
		int glyphToUse = -1;
		int bestDelta = 0x7FFFFFFF;
		short table = (short)((game.dataWords[(glyphOffset + 1)] & 0x0000ffffL) >> 0);
		short nEntries = (short)((game.dataWords[(table + 0)] & 0xffff0000L) >> 16);
		for (int i = 0; i < nEntries; i++)
		{
			int entry = game.readDataWord(table, i);
			short cr = (short)((game.dataWords[(entry + 0)] & 0xffff0000L) >> 16);
			short cg = (short)((game.dataWords[(entry + 0)] & 0x0000ffffL) >> 0);
			short cb = (short)((game.dataWords[(entry + 1)] & 0xffff0000L) >> 16);

			if (cr > 0xff)
			{
				if (glyphToUse == -1)
					glyphToUse = entry;
				continue;
			}

			// Squared RGB distance: target (255,128,0) against entry (255,100,0) gives 28*28 =
			// 784.
			int delta = ((cr - red) * (cr - red)) + ((cg - green) * (cg - green)) + ((cb - blue) * (cb - blue));
			if (delta < bestDelta)
			{
				glyphToUse = entry;
				bestDelta = delta;
			}
		}

		colorEntry = glyphToUse;
	}

	/**
	 * Font height plus 2 pixels, so a stored height of 12 gives 14.
	 */
	final int getLineHeight()
	{
		GameCanvas.assertTrue(glyphOffset >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 262, game);
		short height = (short) ((game.dataWords[(glyphOffset + 0)] & 0x0000FFFFL) >> 0);
		return height + 2;
	}

	/**
	 * Each line adds lineHeight + lineSpacing, the last line included; for example 3 lines of
	 * height 14 with spacing 2 give 48. Empty or all-space text gives 0.
	 */
	final int measureWrappedHeight(String text, int textStart, int textLength, int maxWidth, int lineSpacing)
	{
		int start = textStart;
		int textEnd = textStart + textLength;
		int height = 0;
		for (;;)
		{
			// one line break at the start of a line is skipped, then the spaces
			if (start < textEnd && (text.charAt(start) == '\001' || text.charAt(start) == '\n'))
				start++;

			while (start < textEnd && text.charAt(start) == ' ')
				start++;

			if (start >= textEnd)
				return height;

			int end = findLineBreak(text, start, textEnd);
			// A lone '!', '.' or '?' right after the break is kept with the word. In "Go ! now"
			// the space at 2 is followed by '!', so end moves to the next break at 4.
			if (end + 1 < textEnd && (text.charAt(end+1) == '!' || text.charAt(end+1) == '.' || text.charAt(end+1) == '?'))
				end = findLineBreak(text, end+1, textEnd);

			// add words while the line still fits
			while (end < textEnd - 1 && text.charAt(end) != '\001' && text.charAt(end) != '\n')
			{
				int nextEnd = findLineBreak(text, end+1, textEnd);
				if (nextEnd + 1 < textEnd && (text.charAt(nextEnd+1) == '!' || text.charAt(nextEnd+1) == '.' || text.charAt(nextEnd+1) == '?'))
					nextEnd = findLineBreak(text, nextEnd+1, textEnd);
				int lineWidth = measureWidth(text, start, nextEnd - start);
				if (lineWidth > maxWidth)
					break;
				end = nextEnd;
			}

			// a word wider than the line is cut
			while (measureWidth(text, start, end - start) > maxWidth)
				GameCanvas.assertTrue(--end > start, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 418, game);

			// the trimmed end is not used here
			for (int trimmed = end; trimmed >= start && text.charAt(trimmed - 1) == ' '; trimmed--)
			{
			}

			height += getLineHeight() + lineSpacing;
			// The next pass starts on the break character itself, which the skip at the top of the
			// loop consumes.
			start = end;
		}
	}

	/**
	 * Counts the lines the same walk yields; splitLines sizes its array with this, so both walks
	 * must break text identically.
	 */
	final int countWrappedLines(String text, int textStart, int textLength, int maxWidth, int y, int align, int lineSpacing)
	{
		int start = textStart;
		int textEnd = textStart + textLength;
		int lines = 0;
		if ((align & 0xc) != 0)
		{
			measureWrappedHeight(text, textStart, textLength, maxWidth, lineSpacing);
		}
		for (;;)
		{
			if (start < textEnd && (text.charAt(start) == '\001' || text.charAt(start) == '\n'))
				start++;

			while (start < textEnd && text.charAt(start) == ' ')
				start++;

			if (start >= textEnd)
				return lines;

			int end = findLineBreak(text, start, textEnd);
			if (end + 1 < textEnd && (text.charAt(end+1) == '!' || text.charAt(end+1) == '.' || text.charAt(end+1) == '?'))
				end = findLineBreak(text, end+1, textEnd);

			while (end < textEnd - 1 && text.charAt(end) != '\001' && text.charAt(end) != '\n')
			{
				int nextEnd = findLineBreak(text, end+1, textEnd);
				if (nextEnd + 1 < textEnd && (text.charAt(nextEnd+1) == '!' || text.charAt(nextEnd+1) == '.' || text.charAt(nextEnd+1) == '?'))
					nextEnd = findLineBreak(text, nextEnd+1, textEnd);
				int lineWidth = measureWidth(text, start, nextEnd - start);
				if (lineWidth > maxWidth)
					break;
				end = nextEnd;
			}

			while (measureWidth(text, start, end - start) > maxWidth)
				GameCanvas.assertTrue(--end > start, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 536, game);

			// the trimmed end is not used here
			for (int trimmed = end; trimmed >= start && text.charAt(trimmed - 1) == ' '; trimmed--)
			{
			}

			getLineHeight();
			lines++;
			start = end;
		}
	}

	/**
	 * Returns the earliest position of a space, a 001 control character or a line feed between
	 * start and end, as findChar reports them.
	 */
	private int findLineBreak(String s, int start, int end)
	{
		int spacePos = GameCanvas.findChar(s, start, end, ' ');
		int controlCharPos = GameCanvas.findChar(s, start, end, '\001');
		int lineFeedPos = GameCanvas.findChar(s, start, end, '\n');
		// The smallest of the three positions wins: in "a\nb c" the line feed at 1 comes before
		// the space at 3.
		if (spacePos < ((controlCharPos < lineFeedPos) ? controlCharPos : lineFeedPos))
			return spacePos;
		else if (controlCharPos < lineFeedPos)
			return controlCharPos;
		else
			return lineFeedPos;
	}

	/**
	 * Returns the y just below the last drawn line. minLine or maxLine of -1 draws every line.
	 * Lines outside the window are still walked but do not advance y, so the visible lines stack
	 * from the top. The walk stops once maxLine is passed.
	 */
	final int drawWrapped(String text, int textStart, int textLength, int maxWidth, int x, int y, int align, int lineSpacing, int minLine, int maxLine)
	{
		int start = textStart;
		int textEnd = textStart + textLength;
		int currentLine = 0;
		if ((align & 0xc) != 0)
		{
			int height = measureWrappedHeight(text, textStart, textLength, maxWidth, lineSpacing);
			// Bit 4 centres the block vertically and bit 8 places its bottom at y; a height of 48
			// with bit 4 moves y up 24.
			if ((align & 4) != 0)
				y -= (height >> 1);
			else if ((align & 8) != 0)
				y -= height;
			// the block is placed, so lines are drawn top-aligned
			align = align & 3;
		}
		for (;;)
		{
			if (start < textEnd && (text.charAt(start) == '\001' || text.charAt(start) == '\n'))
				start++;

			while (start < textEnd && text.charAt(start) == ' ')
				start++;

			if (start >= textEnd)
				return y;

			int end = findLineBreak(text, start, textEnd);
			if (end + 1 < textEnd && (text.charAt(end+1) == '!' || text.charAt(end+1) == '.' || text.charAt(end+1) == '?'))
				end = findLineBreak(text, end+1, textEnd);

			while (end < textEnd - 1 && text.charAt(end) != '\001' && text.charAt(end) != '\n')
			{
				int nextEnd = findLineBreak(text, end+1, textEnd);
				if (nextEnd + 1 < textEnd && (text.charAt(nextEnd+1) == '!' || text.charAt(nextEnd+1) == '.' || text.charAt(nextEnd+1) == '?'))
					nextEnd = findLineBreak(text, nextEnd+1, textEnd);

				int lineWidth = measureWidth(text, start, nextEnd - start);
				if (lineWidth > maxWidth)
					break; 
				end = nextEnd;
			}

			while (measureWidth(text, start, end - start) > maxWidth)
				GameCanvas.assertTrue(--end > start, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 763, game);

			// trailing spaces are not drawn
			int trimmed;
			for (trimmed = end; trimmed >= start && text.charAt(trimmed - 1) == ' '; trimmed--)
			{
			}

			if (minLine == -1 || maxLine == -1 || (currentLine >= minLine && currentLine <= maxLine))
			{
				drawString(text, start, trimmed - start, x, y, align);
				y += getLineHeight() + lineSpacing;
			}
			currentLine++;
			if (currentLine > maxLine && maxLine != -1)
				return y;
			start = end;
		}
	}

	private void drawChars(int baseOffset, int colorEntry, String s, int start, int length, int x, int y)
	{
		// Follows the chosen colour entry's table to the image that holds the character bitmaps.
		short table = (short)((game.dataWords[(colorEntry + 1)] & 0x0000ffffL) >> 0);
		short item = (short)((game.dataWords[(table + 2)] & 0xffff0000L) >> 16);
		short image = (short)((game.dataWords[(item + 0)] & 0xffff0000L) >> 16);
		int curX = x;
		int end = start + length;
		for (int pos = start; pos < end; pos++)
		{
			// Record offset per character: 'A' (65) gives 6 + 34*8 = 278. Two-byte fields are
			// little-endian, low byte first.
			int offset = 6 + ((s.charAt(pos) - 31) * 8);
			int srcX = ((glyphData[(offset + 0 + 1)] & 0x00ff) << 8) | (glyphData[(offset + 0 + 0)] & 0x00ff);
			int srcY = ((glyphData[(offset + 2 + 1)] & 0x00ff) << 8) | (glyphData[(offset + 2 + 0)] & 0x00ff);
			char width = glyphData[(offset + 4)];
			char height = glyphData[(offset + 5)];
			int baseY = ((glyphData[(offset + 6 + 1)] & 0x00ff) << 8) | (glyphData[(offset + 6 + 0)] & 0x00ff);
			// The image origin is shifted by the glyph's source position, so that the
			// width-by-height cell lands at curX, lowered by the glyph's y offset.
			game.drawClipped(image, curX - srcX, y - srcY + baseY, curX, y + baseY, width, height, false);
			// Advances by the same width + spacing that measureWidth sums, so drawn and measured
			// widths agree.
			curX += width + spacing;
		}
	}

	/**
	 * Sums each glyph's width byte plus spacing, trailing spacing included. "Hi" with widths 6 and
	 * 3 and spacing 1 gives 11. Characters whose record falls outside glyphData add nothing.
	 */
	final int measureWidth(String text, int textStart, int textLength)
	{
		GameCanvas.assertTrue(glyphOffset >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 876, game);
		int x = 0;
		int item = 0;
		int textEnd = textStart + textLength;
		for (int pos = textStart; pos < textEnd; pos++)
		{
			item = 6 + ((text.charAt(pos) - 31) * 8);
			// Moves from the record start to its width byte.
			item += 2 * 2; 
			if (item >= 0 && item < glyphDataLength)
				x += glyphData[item] + spacing;
		}
		return x;
	}

	final void drawString(String text, int textStart, int textLength, int anchorX, int y, int align)
	{
		int width = measureWidth(text, textStart, textLength);
		int height = getLineHeight();
		int x = anchorX;
		// Bit 1 centres on anchorX and bit 2 right-aligns: width 40 with bit 1 gives x = anchorX -
		// 20.
		if ((align & 1) != 0)
			x -= width >> 1;
		else if ((align & 2) != 0)
			x -= width;
		if ((align & 4) != 0)
			y -= height >> 1;
		else if ((align & 8) != 0)
			y -= height;
		GameCanvas.assertTrue(glyphOffset >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 975, game);
		GameCanvas.assertTrue(colorEntry >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 976, game);
		drawChars(glyphOffset, colorEntry, text, textStart, textLength, x, y);
	}

	/**
	 * Always wraps from index 0. Each substring ends before its break character, so spaces just
	 * before that break remain in it.
	 */
	final String[] splitLines(String text, int textLength, int maxWidth, int x, int y, int align, int lineSpacing)
	{
		String lines[] = new String[countWrappedLines(text, 0, textLength, maxWidth, y, align, lineSpacing)];
		int nextLine = 0;
		int start = 0;
		int textEnd = textLength;
		if ((align & 0xc) != 0)
		{
			measureWrappedHeight(text, 0, textLength, maxWidth, lineSpacing);
		}
		for (;;)
		{
			if (start < textEnd && (text.charAt(start) == '\001' || text.charAt(start) == '\n'))
				start++;

			while (start < textEnd && text.charAt(start) == ' ')
				start++;

			if (start >= textEnd)
				return lines;

			int end = findLineBreak(text, start, textEnd);
			if (end + 1 < textEnd && (text.charAt(end+1) == '!' || text.charAt(end+1) == '.' || text.charAt(end+1) == '?'))
				end = findLineBreak(text, end+1, textEnd);

			while (end < textEnd - 1 && text.charAt(end) != '\001' && text.charAt(end) != '\n')
			{
				int nextEnd = findLineBreak(text, end+1, textEnd);
				if (nextEnd + 1 < textEnd && (text.charAt(nextEnd+1) == '!' || text.charAt(nextEnd+1) == '.' || text.charAt(nextEnd+1) == '?'))
					nextEnd = findLineBreak(text, nextEnd+1, textEnd);
				int lineWidth = measureWidth(text, start, nextEnd - start);
				if (lineWidth > maxWidth)
					break;
				end = nextEnd;
			}

			while (measureWidth(text, start, end - start) > maxWidth)
				GameCanvas.assertTrue(--end > start, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndshare\\cfont_share.hpp", 1093, game);

			// the trimmed end is not used here
			for (int trimmed = end; trimmed >= start && text.charAt(trimmed - 1) == ' '; trimmed--)
			{
			}

			lines[nextLine] = text.substring(start, end);
			nextLine++;
			start = end;
		}
	}
}
