/*
 * Holds two queues of popup dialogs and runs only the head of the active one, advancing, drawing
 * and feeding it input while the manager is opened, not paused and not blocked by the menu.
 * Dialogs are appended by push, and advance drops the head once it reports state 0, so the next
 * one shows. init must run before push or transferAll, and release discards both queues.
 * setActiveQueue closes the manager, so open() is needed again before anything shows.
 */
package com.ixtatec.fastfurious63d;

final class PopupManager
{
	public static final int MAX_QUEUES	= 2;
	
	public GameCanvas game;

	/**
	 * Built by init and set to null by release. An index of -1 in the methods below means
	 * activeIndex.
	 */
	private NodeList[]	queues;
	private int			activeIndex;
	private boolean		open;
	private boolean		paused;
	
	public PopupManager(GameCanvas game)
	{
		this.game = game;
		this.activeIndex = 0;
		this.open = false;
		this.paused = false;
	}

	public final void init()
	{
		queues = new NodeList[MAX_QUEUES];

		for (int loop = 0; loop < MAX_QUEUES; loop++)
			queues[loop] = new NodeList();
	}
	
	public final void release()
	{
		for (int loop = 0; loop < MAX_QUEUES; loop++)
		{
			if (queues[loop] != null)
			{
				queues[loop].clear();
				queues[loop] = null;
			}
		}

		queues = null;
	}

	public final boolean hasActive()
	{
		return peekActive() != null;
	}

	public final void setActiveQueue(int index)
	{
		activeIndex = index;
		// A newly selected queue stays hidden until open() is called.
		open = false;
	}

	public final void open()
	{
		open = true;
	}

	public final void pause()
	{
		paused = true;
	}

	public final void resume()
	{
		paused = false;
	}

	public final void transferAll(int target)
	{
		GameCanvas.assertTrue(target >= -1 && target < MAX_QUEUES, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\popups.hpp", 646, game);

		PopupDialog dialog = null;

		// Taking from the tail and adding at the head keeps the order: active A,B moved onto
		// target C gives A,B,C.
		while ((dialog = queues[activeIndex].removeLast()) != null)
			queues[target].addFirst(dialog);
	}

	public final void clearActive()
	{
		clearQueue(-1);
	}

	private void clearQueue(int index)
	{
		GameCanvas.assertTrue(index >= -1 && index < MAX_QUEUES, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\popups.hpp", 674, game);

		if (index == -1)
			index = activeIndex;
		
		queues[index].clearNodes();
	}

	public final void push(PopupDialog dialog)
	{
		push(dialog, -1);
	}
	
	public final void push(PopupDialog dialog, int queue)
	{
		GameCanvas.assertTrue(queue >= -1 && queue < MAX_QUEUES, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\popups.hpp", 704, game);

		if (queue == -1)
			queue = activeIndex;

		// Dialogs are shown first in, first out, and each enters state 1 as it is queued.
		queues[queue].addLast(dialog);
		dialog.setState(1);
	}

	private boolean isBlocked()
	{
		final MenuScreen menu = game.menuScreen;
		boolean blocked = false;

		if (menu != null)
		{
			// Blocked during transition state 4, or while the share page is shown.
			blocked |= menu.overlayState == 4;
			blocked |= menu.currentMenu == menu.shareMenu;
		}
		
		return blocked;
	}

	private PopupDialog peekActive()
	{
		// A null result makes advance, skip, draw and onInput do nothing, so any of the three
		// gates hides the whole queue.
		return isBlocked() || !open || paused ? null :
			   queues[activeIndex].head;
	}

	public final void advance(int ms)
	{
		if (hasActive())
		{
			PopupDialog dialog = peekActive();
			dialog.advance(ms);

			// State 0 ends the dialog: it leaves the queue, and the cursor returns to the top.
			if (dialog.state == 0)
			{
				// The dialog just advanced is the head, so removeFirst drops exactly that one.
				queues[activeIndex].removeFirst();
				game.highlightTime = 0;
			}
		}
	}

	public final void skip()
	{
		if (hasActive())
		{
			// Puts the visible dialog into state 3 and leaves its removal to advance.
			peekActive().setState(3);
			if( game.gameText != null)
				game.gameText.drawSoftKey(0, 0);
		}
	}

	public final void draw()
	{
		if (hasActive())
			peekActive().draw();
	}

	public final int onInput(int keys)
	{
		// With no active dialog, keys pass through unchanged.
		if (hasActive())
			keys = peekActive().onInput(keys);
		
		return keys;
	}
}
