package com.ixtatec.fastfurious63d;

final class TextItem implements LayoutItem
{
	private String text;
	private int[] margins;
	GameCanvas game;
	private int maxWidth;
	private boolean wrapped;
	private int lineCount;
	private String[] lines;
	private int align;
	private TextLayout font;
	private int width;
	private int height;

	/**
	 * Margins default to 8 top and 18 bottom. setMaxWidth(-1) runs before setFont, so its measure is
	 * skipped because font is still null.
	 */
	public TextItem(GameCanvas game, TextLayout destFont, String text)
	{
		this.margins = new int[4];
		this.game = game;
		wrapped = false;
		maxWidth = 0;
		width = 0;
		font = null;
		align = 1;
		this.text = text;
		setMargin(0, 8);
		setMargin(1, 18);
		setMargin(2, 0);
		setMargin(3, 0);
		setMaxWidth(-1);
		setFont(destFont);
	}

	public final void open() throws Exception
	{
		// An unset maxWidth (-1) becomes 3/4 of the screen width; for example, 240 gives 180. The
		// maxWidth doubles as the wrap width.
		int w = GameCanvas.screenWidth;
		w -= w >> 2;
		setMaxWidth((maxWidth != -1) ? maxWidth : w);
		wrapText();
	}

	public final void release()
	{
		text = null;
	}

	public final int getMargin(int m)
	{
		return margins[m];
	}

	public final void setMargin(int m, int v)
	{
		margins[m] = v;
	}

	/**
	 * x is shifted by half the padded width. Each wrapped line advances y by getLineHeight, the
	 * same step measure multiplies by lineCount.
	 */
	public final void draw(int px, int py)
	{
		px += getWidth() >> 1;
		int x = px + getMargin(3);
		int y = py + getMargin(0);
		if (!wrapped)
		{
			font.drawWrapped(text, 0, text.length(), maxWidth, x, y, align, 0, -1, -1);
		}
		else
		{
			for (int i = 0; i < lineCount; ++i)
			{
				font.drawWrapped(lines[i], 0, lines[i].length(), maxWidth, x, y, align, 0, -1, -1);
				y += font.getLineHeight();
			}
			measure();
		}
	}

	public final int getWidth()
	{
		return width + getMargin(3) + getMargin(2);
	}

	public final void setMaxWidth(int maxWidth)
	{
		this.maxWidth = maxWidth;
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
		lines = font.splitLines(text, text.length(), maxWidth, 0, 0, align, 0);
		lineCount = lines.length;
		wrapped = true;
		text = null;
	}

	/**
	 * Does nothing until both a font is set and maxWidth is positive. Width never exceeds maxWidth.
	 */
	private void measure()
	{
		if (font != null && maxWidth > 0)
		{
			if (!wrapped)
			{
				height = font.measureWrappedHeight(text, 0, text.length(), maxWidth, 0);
				width = font.measureWidth(text, 0, text.length());
			}
			else
			{
				height = font.getLineHeight() * lineCount;
				width = maxWidth;
			}
			if (width > maxWidth)
			{
				width = maxWidth;
			}
		}
	}

	public final int getHeight()
	{
		return height + getMargin(0) + getMargin(1);
	}

	public final int handleKeys(int bits)
	{
		return bits;
	}
}
