package com.ixtatec.fastfurious63d;

final class SpriteItem implements DataStream
{
	private int spriteId;
	private int[] margins;
	GameCanvas game;

	public SpriteItem(GameCanvas game, int spriteId)
	{
		this.margins = new int[4];
		this.game = game;
		this.spriteId = spriteId;
		// Margins: 0 is added to y, 1 is extra height, 2 is extra width, 3 is added to x.
		writeValue(0, 2);
		writeValue(1, 2);
		writeValue(2, 0);
		writeValue(3, 0);
	}

	/**
	 * Acquires the image reference; it must be paired with flush, which releases it.
	 */
	public final void open() throws Exception
	{
		game.acquireImageRef(spriteId, false);
	}

	public final void flush()
	{
		game.releaseImageRef(spriteId);
	}

	public final int readValue(int m)
	{
		return margins[m];
	}

	public final void writeValue(int m, int v)
	{
		margins[m] = v;
	}

	public final void writeBits(int px, int py)
	{
		int x = px + readValue(3);
		int y = py + readValue(0);
		game.drawSprite(spriteId, x, y);
	}

	public final int available()
	{
		return game.spriteWidth(spriteId) + readValue(3) + readValue(2);
	}

	public final int position()
	{
		return game.spriteHeight(spriteId) + readValue(0) + readValue(1);
	}

	public final int readBits(int bits)
	{
		return bits;
	}
}
