package com.ixtatec.fastfurious63d;

final class TextItem implements DataStream
{
	private String text;
	private int[] margins;
	GameCanvas game;
	private int anchor;
	private boolean wrapped;
	private int lineCount;
	private String[] lines;
	private int spacing;
	private TextLayout font;
	private int width;
	private int height;

	/**
	 * Margins default to 8 top and 18 bottom. setAnchor(-1) runs before setFont, so its measure is
	 * skipped because font is still null.
	 */
	public TextItem(GameCanvas game, TextLayout destFont, String text)
	{
		this.margins = new int[4];
		this.game = game;
		wrapped = false;
		anchor = 0;
		width = 0;
		font = null;
		spacing = 1;
		this.text = text;
		writeValue(0, 8);
		writeValue(1, 18);
		writeValue(2, 0);
		writeValue(3, 0);
		setAnchor(-1);
		setFont(destFont);
	}

	public final void open() throws Exception
	{
		// An unset anchor (-1) becomes 3/4 of the screen width; for example, 240 gives 180. The
		// anchor doubles as the wrap width.
		int w = GameCanvas.screenWidth;
		w -= w >> 2;
		setAnchor((anchor != -1) ? anchor : w);
		wrapText();
	}

	public final void flush()
	{
		text = null;
	}

	public final int readValue(int m)
	{
		return margins[m];
	}

	public final void writeValue(int m, int v)
	{
		margins[m] = v;
	}

	/**
	 * x is shifted by half the padded width. Each wrapped line advances y by getGlyphWidth, the
	 * same step measure multiplies by lineCount.
	 */
	public final void writeBits(int px, int py)
	{
		px += available() >> 1;
		int x = px + readValue(3);
		int y = py + readValue(0);
		if (!wrapped)
		{
			font.drawWrapped(text, 0, text.length(), anchor, x, y, spacing, 0, -1, -1);
		}
		else
		{
			for (int i = 0; i < lineCount; ++i)
			{
				font.drawWrapped(lines[i], 0, lines[i].length(), anchor, x, y, spacing, 0, -1, -1);
				y += font.getGlyphWidth();
			}
			measure();
		}
	}

	public final int available()
	{
		return width + readValue(3) + readValue(2);
	}

	public final void setAnchor(int anchor)
	{
		this.anchor = anchor;
		measure();
	}

	private void setFont(TextLayout font)
	{
		this.font = font;
		measure();
	}

	/**
	 * After this call text is null, and only lines is drawn.
	 */
	private void wrapText()
	{
		lines = font.splitLines(text, text.length(), anchor, 0, 0, spacing, 0);
		lineCount = lines.length;
		wrapped = true;
		text = null;
	}

	/**
	 * Does nothing until both a font is set and anchor is positive. Width never exceeds anchor.
	 */
	private void measure()
	{
		if (font != null && anchor > 0)
		{
			if (!wrapped)
			{
				height = font.measureWrappedHeight(text, 0, text.length(), anchor, 0);
				width = font.measureWidth(text, 0, text.length());
			}
			else
			{
				height = font.getGlyphWidth() * lineCount;
				width = anchor;
			}
			if (width > anchor)
			{
				width = anchor;
			}
		}
	}

	public final int position()
	{
		return height + readValue(0) + readValue(1);
	}

	public final int readBits(int bits)
	{
		return bits;
	}
}
