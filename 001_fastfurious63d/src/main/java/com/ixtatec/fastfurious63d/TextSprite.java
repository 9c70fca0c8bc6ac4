/*
 * Holds one display element, either a line of text or a sprite, and draws or measures it according
 * to type. Types 1 and 2 go through the game's large and body fonts, and type 3 goes through the
 * sprite calls.
 */
package com.ixtatec.fastfurious63d;

final class TextSprite
{
	public short		type; 
	public String	text;
	public int			spriteId;

	GameCanvas game;

	public TextSprite(GameCanvas engine)
	{
		this.game = engine;
		// Type -1, or any type other than 1 to 3, draws nothing and measures 0 by 0. Types 1 and 2
		// need text set, because they call text.length().
		this.type = -1;
		this.text = null;
		this.spriteId = -1;
	}

	public final void setText(String text)
	{
		this.text = text;
	}

	// type 1 is title text, 2 is body text, 3 is a sprite
	public final void draw(int x, int y, int alignment)
	{
		switch (type)
		{
			case 1:
				game.largeFont.drawString(text, 0, text.length(), x, y, alignment);
				break;
			case 2:
				game.bodyFont.drawString(text, 0, text.length(), x, y, alignment);
				break;
			case 3:
				// Sprites honour only the centring bits 1 and 4; the right and bottom bits have no
				// effect on them.
				if ((alignment & 1) != 0)
					x -= (game.spriteWidth(spriteId) >> 1);
				if ((alignment & 4) != 0)
					y -= (game.spriteHeight(spriteId) >> 1);
				game.drawSprite(spriteId, x, y);
				break;
		}
	}

	public final int getWidth()
	{
		int width = 0;

		switch(type)
		{
			case 1:
				width = game.largeFont.measureWidth(text, 0, text.length());
				break;
			case 2:
				width = game.bodyFont.measureWidth(text, 0, text.length());
				break;
			case 3:
				// For sprites the size comes from the sprite itself, not from any text.
				width = game.spriteWidth(spriteId);
				break;
		}

		return width;
	}

	public final int getHeight()
	{
		int height = 0;

		switch ( type )
		{
		case 1:
			height = game.largeFont.getLineHeight();
			break;
		case 2:
			height = game.bodyFont.getLineHeight();
			break;
		case 3:
			height = game.spriteHeight(spriteId);
			break;
		}

		return height;
	}
}
