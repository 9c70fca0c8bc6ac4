/*
 * Lays out one sprite as a layout item. Its size is the sprite's size plus margins, drawing is
 * offset by the top and left margins, and key bits pass through untouched.
 */
package com.ixtatec.fastfurious63d;

final class SpriteItem implements LayoutItem
{
	private int spriteId;
	private int[] margins;
	GameCanvas game;

	public SpriteItem(GameCanvas game, int spriteId)
	{
		this.margins = new int[4];
		this.game = game;
		this.spriteId = spriteId;
		// Margin 0 is top and 3 is left (both offset drawing), while 1 and 2 add bottom and right
		// padding to the size.
		setMargin(0, 2);
		setMargin(1, 2);
		setMargin(2, 0);
		setMargin(3, 0);
	}

	/**
	 * Acquires the image reference; it must be paired with release.
	 */
	public final void open() throws Exception
	{
		game.acquireImageRef(spriteId, false);
	}

	public final void release()
	{
		game.releaseImageRef(spriteId);
	}

	public final int getMargin(int m)
	{
		return margins[m];
	}

	public final void setMargin(int m, int v)
	{
		margins[m] = v;
	}

	public final void draw(int px, int py)
	{
		int x = px + getMargin(3);
		int y = py + getMargin(0);
		game.drawSprite(spriteId, x, y);
	}

	public final int getWidth()
	{
		return game.spriteWidth(spriteId) + getMargin(3) + getMargin(2);
	}

	public final int getHeight()
	{
		return game.spriteHeight(spriteId) + getMargin(0) + getMargin(1);
	}

	public final int handleKeys(int bits)
	{
		// Returns every bit unchanged, so this item consumes no keys.
		return bits;
	}
}
