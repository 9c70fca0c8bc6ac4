/*
 * Scores a race by event category and keeps 24 awards, each with a condition on a value or earned
 * only through a direct trigger. Game code reports events through onEvent, which adds points to
 * counts and total and tests award conditions, while update polls the player's car for jumps,
 * nitro and speed. An award that is earned during a race waits for a 3000 countdown before it is
 * marked shown, and drawRaceScore draws the countdown gauge with the live texts. Outside a race,
 * an award is pushed at once as a popup. init must run before the other methods, and load and save
 * keep the award flags one byte per entry.
 */
package com.ixtatec.fastfurious63d;

final class ScoringSystem
{
	/**
	 * Entry i takes its name from strings 251+i and its description id from 275+i.
	 */
	static final int MAX_ENTRIES			= 24;

	/**
	 * Comparisons of a value against an award's threshold. An entry with conditionType -1 matches
	 * none, so only trigger can earn it.
	 */
	static final int TYPE_EQ				= 1;
	static final int TYPE_LE				= 2;
	static final int TYPE_GE				= 3;

	/**
	 * Bit flags in Award.flags, the only per-entry state that load and save persist.
	 */
	static final int ENTRY_OWNED			= 1;
	static final int ENTRY_SHOWN			= 1 << 1;
		
	static final int CATEGORY_POINTS		= 0;
	
	GameCanvas			game;
	int					total;
	/**
	 * Points per event type, 13 slots matching onEvent types 0 to 12. Their names are strings
	 * 240+type.
	 */
	int[]				counts;
	/**
	 * pendingTimer, bonusTimer and cooldown count down by the time passed to update, and each one
	 * is active while above zero.
	 */
	int					pendingTimer;
	int					pendingIndex;
	int					bonusTimer;
	int					cooldown;
	boolean				inRace			= false;
	int					lastCategory;
	int					lastValue;
	int					displayCategory;
	int					displayValue;
	/**
	 * While nonzero, update and drawRaceScore do nothing.
	 */
	int 				lockCount;
	boolean				active				= false;
	int					jumpStartTime;
	int					lastGroundedWheels;
	int					lastNitroState;
	Award[]		awards;
	
	public ScoringSystem(GameCanvas canvas)
	{
		game = canvas;
	}

	/* ========================================================================

	   @ Lifecycle

	======================================================================== */
	final void init()
	{
		// Guarded so that a second init before release keeps the existing awards and counts.
		if (!active)
		{
			int loop;

			inRace = false;
			active = true;
			lockCount = 0;
			pendingTimer = 0;

			awards = new Award[MAX_ENTRIES];

			for (loop = 0; loop < MAX_ENTRIES; loop++)
			{
				awards[loop] = new Award();
				awards[loop].descriptionTextId = 275 + loop;
			}

			loadDefaults();

			counts = new int[13];

			for (loop = 0; loop < 13; loop++)
				counts[loop] = 0;
		}
	}

	final void release()
	{
		if (active)
		{
			counts	= null;

			for (int loop = 0; loop < MAX_ENTRIES; loop++)
				awards[loop] = null;

			awards	= null;

			active = false;
		}
	}

	final void clearAwardFlags()
	{
		if (active)
		{
			int loop;

			for (loop = 0; loop < MAX_ENTRIES; loop++)
				awards[loop].flags = 0;
		}
	}

	/* ========================================================================

	   @ Setup

	======================================================================== */

	private void loadDefaults()
	{
		int loop;

		// Each index from 0 to 23 has a case, so the default assert fires only if MAX_ENTRIES is
		// raised without adding cases.
		for (loop = 0; loop < MAX_ENTRIES; loop++)
		{
			// These -1 values remain for the entries that get only an image, such as 8, 9 and 11,
			// which are earned through trigger.
			awards[loop].imageId			= -1;
			awards[loop].conditionType		= -1;
			awards[loop].threshold			= -1;

			switch (loop)
			{
				case 0:
				{
					awards[loop].imageId			= 84;
					awards[loop].conditionType		= TYPE_GE;
					awards[loop].threshold			= 8000;
												   
					break;
				}
											   
				case 1:
				{
					awards[loop].imageId			= 80;
					awards[loop].conditionType		= TYPE_GE;
					awards[loop].threshold			= 16000;
												   
					break;
				}
											   
				case 2:
				{
					awards[loop].imageId			= 92;
					awards[loop].conditionType		= TYPE_GE;
					awards[loop].threshold			= 8;
												   
					break;
				}

				case 3:
				{
					awards[loop].imageId			= 64;
					awards[loop].conditionType		= TYPE_GE;
					awards[loop].threshold			= 30;
					
					break;
				}

				case 4:
				{
					awards[loop].imageId			= 28;
					awards[loop].conditionType		= TYPE_GE;
					awards[loop].threshold			= 150;
					
					break;
				}

				case 5:
				{
					awards[loop].imageId			= 56;
					awards[loop].conditionType		= TYPE_LE;
					awards[loop].threshold			= 50;
					
					break;
				}

				case 6:
				{
					awards[loop].imageId			= 12;
					awards[loop].conditionType		= TYPE_LE;
					// Compared with raceTime by event 4 in kind 4: a win at 120000 or less
					// qualifies.
					awards[loop].threshold			= 120000;
					
					break;
				}

				case 7:
				{
					awards[loop].imageId			= 88;
					awards[loop].conditionType		= TYPE_LE;
					awards[loop].threshold			= 60000;
					
					break;
				}

				case 8:
				{
					awards[loop].imageId			= 16;
					
					break;
				}

				case 9:
				{
					awards[loop].imageId			= 20;
					
					break;
				}

				case 10:
				{
					awards[loop].imageId			= 40;
					awards[loop].conditionType		= TYPE_GE;
					awards[loop].threshold			= 10;

					break;
				}

				case 11:
				{
					awards[loop].imageId			= 100;
					
					break;
				}

				case 12:
				{
					awards[loop].imageId			= 108;
					
					break;
				}

				case 13:
				{
					awards[loop].imageId			= 52;
					awards[loop].conditionType		= TYPE_GE;
					// Compared with profile.score by update outside a race.
					awards[loop].threshold			= 1000000;
					
					break;
				}

				case 14:
				{
					awards[loop].imageId			= 44;
					awards[loop].conditionType		= TYPE_GE;
					awards[loop].threshold			= 200;
					
					break;
				}

				case 15:
				{
					awards[loop].imageId			= 32;
					awards[loop].conditionType		= TYPE_GE;
					awards[loop].threshold			= 300;
					
					break;
				}

				case 16:
				{
					awards[loop].imageId			= 96;
					
					break;
				}

				case 17:
				{
					awards[loop].imageId			= 48;
					
					break;
				}

				case 18:
				{
					awards[loop].imageId			= 24;
					awards[loop].conditionType		= TYPE_GE;
					awards[loop].threshold			= 4;
					
					break;
				}

				case 19:
				{
					awards[loop].imageId			= 76;
					awards[loop].conditionType		= TYPE_GE;
					awards[loop].threshold			= 4;
					
					break;
				}

				case 20:
				{
					awards[loop].imageId			= 60;
					awards[loop].conditionType		= TYPE_GE;
					awards[loop].threshold			= 10000;
					
					break;
				}

				case 21:
				{
					awards[loop].imageId			= 72;
					
					break;
				}

				case 22:
				{
					awards[loop].imageId			= 36;
					
					break;
				}

				case 23:
				{
					awards[loop].imageId			= 68;
					
					break;
				}

				default:
				{
					GameCanvas.assertTrue(false, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\scoringsystem.hpp", 244, game);
				}
			}
		}

		clearCounts();
	}

	private void clearCounts()
	{
		int loop;

		for (loop = 0; loop < MAX_ENTRIES; loop++)
			awards[loop].counter = 0;
	}

	/* ========================================================================

	   @ Loading/saving

	======================================================================== */

	final void load(byte[] data)
	{
		if (active)
		{
			int loop;

			// Reads one flag byte per entry in index order, which must match the order that save
			// writes.
			for (loop = 0; loop < MAX_ENTRIES; loop++)
				awards[loop].flags = game.profile.readByte(data);
		}
	}

	final void save(byte[] data)
	{
		if (active)
		{
			int loop;

			for (loop = 0; loop < MAX_ENTRIES; loop++)
				game.profile.writeByte(data, (byte) awards[loop].flags);
		}
	}

	/* ========================================================================

	   @ Run-time

	======================================================================== */

	final void reset()
	{
		int loop;

		// These start values keep the first frame from firing jump or nitro events. A lastGroundedWheels of
		// 1 or more only stamps jumpStartTime, and 3 is not the burning nitro state 1.
		lastNitroState = 3;
		lastGroundedWheels = 4;		
		bonusTimer = 0;
		cooldown = 0;
		jumpStartTime = -1;

		// Clears per-race data only. Award flags, and so ownership, are kept.
		for (loop = 0; loop < 13; loop++)
			counts[loop] = 0;

		total = 0;
		clearCounts();
	}

	final void startRace()
	{
		inRace = true;
		// Resets lockCount, as endRace() also does, so lock/unlock pairs must not span these
		// calls.
		lockCount = 0;
	}

	final void endRace()
	{
		inRace = false;
		flushPending();
		bonusTimer = 0;
		cooldown = 0;
		lockCount = 0;
	}

	private boolean isLocked()
	{
		return lockCount != 0;
	}

	final void lock()
	{
		lockCount++;
	}

	final void unlock()
	{
		lockCount--;
	}

	private void setDisplay(int key, int value)
	{
		// While cooldown is above zero, a trigger in race mode (inRace) marks the entry owned without
		// queueing it. flushPending picks it up later.
		displayCategory = key;
		displayValue = value;
		
		// The live text lasts 200. While it is above zero, trigger does not start a countdown for
		// a newly owned entry.
		cooldown = 200;
	}

	private void setPending(int index)
	{
		// Starts the 3000 countdown that drawRaceScore shows as a gauge and update() ends.
		pendingIndex = index;
		pendingTimer = 3000;
	}

	private void showAward(final int index)
	{
		// ENTRY_SHOWN is set before any dialog is built, so a swallowed exception still leaves the
		// entry marked shown. Zeroing pendingTimer drops any countdown in progress.
		GameText text = game.gameText;
		// The try covers only the dialog build and push, which come after this point.
		pendingTimer = 0;
		try {

		awards[index].flags |= ENTRY_SHOWN;

		// Entry 23 gets its own layout: a fixed sprite, body text, a background sprite, and a push
		// to queue 0 rather than the active queue.
		if (index == 23)
		{
			PopupDialog dialog = new PopupDialog(game);			
			SpriteItem sprite = new SpriteItem(game, 380);			
			sprite.setMargin(1, 43);
			dialog.addChild(sprite);
					
			TextItem l = new TextItem(game, game.bodyFont, text.strings[251 + index]);
			l.setMargin(0, 0);
			l.setMargin(1, 2);
			dialog.addChild(l);
			
			dialog.setBackgroundSprite(414);

			game.popups.push(dialog, 0);
			return;
		}
	
			PopupDialog dialog = new PopupDialog(game);
			TextItem l = new TextItem(game, game.titleFont, text.strings[251 + index]);
			// Caps the title at 10 less than the screen width.
			l.setMaxWidth(GameCanvas.screenWidth - 10);
			dialog.addChild(l);
			
			SpriteItem sprite = new SpriteItem(game, awards[index].imageId);
			sprite.setMargin(1, 5);
			dialog.addChild(sprite);
			
			game.popups.push(dialog);
		}catch(Exception e){}
	}

	final void addScore(int key, int score)
	{
		// Category 0 only adds points. Other categories also feed the "+value" line that drawRaceScore
		// shows for 2000.
		counts[key] += score;
		total += score;
		lastCategory = key;

		if (key != CATEGORY_POINTS)
		{
			lastValue = score;
			bonusTimer = 2000;
		}
	}

	private void checkCondition(final int i, final int value)
	{
		boolean result = false;
		
		// A conditionType of -1 matches no case, so result stays false. For example, entry 14 (GE
		// 200) given a param of 250 triggers.
		switch (awards[i].conditionType)
		{
			case TYPE_EQ:
				result = value == awards[i].threshold;
				break;
				
			case TYPE_LE:
				result = value <= awards[i].threshold;
				break;

			case TYPE_GE:
				result = value >= awards[i].threshold;
				break;
		}

		if (result)
			trigger(i);
	}

	final void trigger(int index)
	{
		// In race mode (inRace) during a quick race nothing is recorded. Otherwise the owned bit is set on
		// every call, but only the first call announces the entry. Outside race mode it is shown
		// at once; inside, it goes through the pending countdown.
		boolean first;
		// This return comes before the owned bit is set, so an award met in a quick race is not
		// recorded at all.
		if (inRace && game.levelData.quickRace) return;
		first = (awards[index].flags & ENTRY_OWNED) == 0;

		awards[index].flags |= ENTRY_OWNED;

		if (first)
		{
			if (inRace)
			{
				if (cooldown <= 0)
					setPending(index);
			}
			else
				showAward(index);
		}
	}

	private void flushPending()
	{
		// In race mode (inRace) only the first owned, unshown entry is queued, so entries surface one
		// countdown at a time. Outside it, all are shown at once, and each raises event 7 for 100
		// points. endRace clears inRace first so that it takes this path.
		int loop;

		for (loop = 0; loop < MAX_ENTRIES; loop++)
		{
			if ((awards[loop].flags & ENTRY_SHOWN) == 0 && (awards[loop].flags & ENTRY_OWNED) != 0)
			{
				if (inRace)
				{
					setPending(loop);
					return;
				}
				else
				{
					showAward(loop);
					onEvent((short) 7);
				}
			}
		}
	}

	final void update(int time)
	{
		if (!isLocked())
		{
			boolean advance;

			// Outside a race, only entry 13 is checked, against profile.score with GE 1000000.
			if (inRace)
				checkGameState();
			else
				checkCondition(13, game.profile.score);

			if (bonusTimer > 0) bonusTimer -= time;
			if (cooldown > 0) cooldown -= time;
			
			// advance is worked out before the decrement, so it is true only on the frame that
			// crosses zero: a pendingTimer of 50 and a time of 60 gives true and leaves -10.
			advance = pendingTimer > 0 && pendingTimer <= time;
			if (pendingTimer > 0) pendingTimer -= time;

			if (advance)
			{
				// Marks the counted-down entry shown so that flushPending moves on to the next
				// owned, unshown entry.
				awards[pendingIndex].flags |= ENTRY_SHOWN;
				flushPending();
				if (inRace)
				    onEvent((short) 7);
			}
		}
	}

		/* --------------------------------------------------------

			Polls the player's state each frame and raises
			the events that are not reported directly.

		-------------------------------------------------------- */

	private void checkGameState()
	{
		if(active == false) return;		
		int mode;
		
		// Jump tracking runs only for level kinds 0, 3, 5 and 6.
		if ((mode = game.levelData.kind) == 0 ||
			mode == 3 ||
			mode == 5 ||
			mode == 6)
		{
			int delta;
			int wheelsDown;
					
			// delta uses jumpStartTime from before this frame. The takeoff branch, which stamps
			// it, does not read delta.
			delta = game.raceTime-jumpStartTime;
			wheelsDown = game.racers[0].groundedWheels;
			// lastGroundedWheels holds last frame's groundedWheels. When it drops to zero (airborne), the
			// raceTime is stamped, and while it stays zero, delta/4 is displayed. On landing the
			// jump is awarded as event 1: 1000 elapsed gives 250. Jumps of 200 or less score nothing.
			if (lastGroundedWheels >= 1 && wheelsDown == 0)
			{
				jumpStartTime = game.raceTime;
			}
			if (lastGroundedWheels == 0)
			{
				if (wheelsDown >= 1)
				{
					if (delta > 200)
					{
						onEvent((short) 1, (game.raceTime-jumpStartTime)>>2);									
					}
				}
				else
				{
					if (delta > 200)
					{
						setDisplay(1, delta >> 2);						 
					}
				}
			}
			lastGroundedWheels = wheelsDown;
		}

		if (mode == 0 ||
		    mode == 3 ||
			mode == 5 ||
			mode == 6 )
		{
			int nitroState = game.racers[0].nitroState;
			
			// Fires once when a nitro burn (state 1) ends, scoring speed/10.
			if (lastNitroState == 1 && nitroState != 1)
				onEvent((short) 10, game.racers[0].speed/10);
			
			lastNitroState = nitroState;
		}

		// Speed entry 4 (GE 150) is tested each frame until it is owned or shown.
		if ((awards[4].flags & (ENTRY_OWNED | ENTRY_SHOWN)) == 0)
			checkCondition(4, game.racers[0].displaySpeed());

		if ((awards[16].flags & (ENTRY_OWNED | ENTRY_SHOWN)) == 0)
		{
			if (game.racers[0].stopped)
				trigger(16);
		}
	}

	final int getAwardIconHeight()
	{
		// Entry 0's sprite serves as the size for every award icon.
		return game.spriteHeight(awards[0].imageId);
	}

	final int getAwardIconWidth()
	{
		return game.spriteWidth(awards[0].imageId);
	}

	/* ========================================================================

	   @ UI

	======================================================================== */
	
	final int layoutGauge(int index, int x, int y, int value, int limit)
	{
		// Draws award index's sprite sliding in from the left, with sprite 104 moving along it,
		// and returns the eased position. value runs from 0 to limit, and value << 16 needs it
		// below 32768. For a limit of 3000 (half 1500), a value of 3000 is mirrored to 0 and gives
		// a scale of 0. A value of 2000 mirrors to 1000, and 1000<<16/1500 = 43690 is capped to
		// 16384. A value of 100 gives a scale of 4369 and an x2Pos of 0.
		int id			= awards[index].imageId;
		int half		= limit >> 1;
		int min			= 0;
		int max			= game.spriteHeight(id);
		int bar			= game.spriteWidth(id);
		int gem			= game.spriteWidth(104);
		int gemBottom	= game.spriteHeight(104) + 2;
		int gemMin;
		int gemMax;
		int left;
		boolean flip;
		int scale;
		int x2Pos;
		int pos;

		gemMin = gemMax = 0;		

		// Above half, the gauge runs in reverse: value is mirrored, and sprite 104 slides over the
		// left side.
		if (value > half)
		{
			flip = true;
			value = (half << 1) - value;
			gemMin = -gem - (gem >> 2);
			gemMax = 0;
		}
		else
		{
			flip = false;
			gemMin = 0;
			gemMax = bar - gem;
		}
		
		scale = ((value << 16) / half);
		if (scale > 16384) scale = 16384;
		// x2Pos stays 0 until scale reaches 8192, then rises to 16384 at the cap, so the bar moves
		// only after the slide is half done.
		x2Pos = (scale << 1) - 16384;
		if (x2Pos < 0) x2Pos = 0;
		
		// slide the sprite in from the left, then move the bar along it
		pos = game.cubicInterp(-bar, -bar, x, x, scale);
		left = pos + game.cubicInterp(gemMin, gemMin, gemMax, gemMax, x2Pos);

		// When flipped, gemMin is negative, so the clip grows leftward by the width of sprite 104.
		if (flip)
			game.setClip(pos - gem, y, bar + gem, max);
		else
			game.setClip(pos, y, bar + gem, max);
		game.drawSprite(104, left, y + max - gemBottom);	

		game.drawSprite(id, pos, y);		
		// Restores the full-screen clip so that later drawing is not cut.
		game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);		
		return scale;
	}
	
	final void drawRaceScore()
	{
		if(active == false) return;
			
		if (!isLocked() && inRace)
		{
			final int				font	= game.bodyFont.getLineHeight();
			final int				centre	= GameCanvas.screenWidth >> 1;
			int						mesY	= GameCanvas.screenWidth - 60;
			GameText 				text    = game.gameText;
			game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			if (pendingTimer > 0)
			{
				int ht = game.bodyFont.getLineHeight();
				int yPos = 0;
				// The gauge's return value also drives the name's vertical offset of 0 to 7 below.
				int value = layoutGauge(pendingIndex, 35, GameCanvas.screenHeight - 60, pendingTimer, 3000);

				int w = game.spriteWidth(196);

				yPos = game.cubicInterp(0, 0, 7,7, value);
				
				game.bodyFont.drawString(text.strings[251 + pendingIndex],
									0, text.strings[251 + pendingIndex].length(),
									centre + w,
									GameCanvas.screenHeight - yPos,
									5);
			}
			
			if (bonusTimer > 0)
			{
				
				// bonusTimer shows the last scored category from addScore: its name, then
				// "+value".
				game.bodyFont.drawString(text.strings[240 + lastCategory], 0, text.strings[240 + lastCategory].length(), centre, mesY, 9);
				mesY += font;
				game.textBuffer = "";
				game.textBuffer = new StringBuffer().append(game.textBuffer).append( "+").toString();
				game.textBuffer = new StringBuffer().append(game.textBuffer).append(lastValue ).toString();
				game.bodyFont.drawString(game.textBuffer, 0, game.textBuffer.length(), centre, mesY, 9);
				mesY += font;
				
			}
			
				
			if (cooldown > 0)
			{
				// cooldown shows the live value from setDisplay, for example the jump time /4
				// while airborne.
				game.bodyFont.drawString(text.strings[240 + displayCategory],
										  0, text.strings[240 + displayCategory].length(),
										  centre, mesY, 9);
				mesY += font;
				game.textBuffer = "";
				game.textBuffer = new StringBuffer().append(game.textBuffer).append( displayValue).toString();
				game.bodyFont.drawString(game.textBuffer, 0, game.textBuffer.length(), centre, mesY, 9);				
			}

			// The running total appears only once raceTime reaches 4000.
			if (inRace && game.raceTime >= 4000)
			{
				game.textBuffer = "";
				game.textBuffer = new StringBuffer().append(game.textBuffer).append(total).toString();
				game.bodyFont.drawString(game.textBuffer, 0, game.textBuffer.length(), GameCanvas.screenWidth-4, 0, 2);				
			}
		}
	}

	final void commit()
	{
		// Each call adds total again, so calling it twice for one race counts the score twice.
		game.profile.score += total;
	}

	final void replaceAwardFlags(int mask, int flags)
	{
		if(active == false) return;
		int loop;
		for (loop = 0; loop < MAX_ENTRIES; loop++)
		{
			// Entries with any bit of mask have their flags replaced by the flags argument, not merged.
			if ((awards[loop].flags & mask) != 0)				
			{
				// The cast to byte keeps only the low 8 bits of flags, matching the one byte per
				// entry that save writes.
				awards[loop].flags = (byte)flags;
				
			}
		}
	}
	
	final void onEvent(short type, int param)
	{
		int level = game.levelData.worldIndex;
		int mode = game.levelData.kind;
				
		int loop;
		if(active == false) return;
		
		// Each case picks the points and the awards tested. Types 11 and 12 add no points, so
		// counts[11] and counts[12] stay 0.
		switch (type)
		{
			case 0:
			{
				// Events of 20 points or less are ignored. Entries 0 and 1 need a param of 8000 or
				// 16000.
				if (param > 20)
				{
					// Zeroing cooldown ends the live display, and trigger can then start a
					// countdown for an entry earned here.
					cooldown = 0;
					addScore(type, param);

					checkCondition(0, param);
					checkCondition(1, param);
				}				
				
				break;
			}
			
			case 1:
			{				
				cooldown = 0;
				addScore(type, param);

				// param is the jump time /4 from checkGameState, so a jump of 800 meets entry 14
				// (GE 200) and one of 1200 meets entry 15 (GE 300).
				checkCondition(14, param);
				checkCondition(15, param);
				
				break;
			}

			case 2:
			{
				if (mode == 0 || 
					mode == 3)
				{
					// Counted only in kinds 0 and 3. The fourth such event meets entry 18 (GE 4).
					awards[18].counter++;
					addScore(type, 50);
					checkCondition(18, awards[18].counter);					
				}				
				break;
			}
			case 3:
			{
				addScore(type, 10);

				// param indexes carsBySlot, so the one-argument overload, which passes -1, is not
				// valid here.
				Car aiCar = game.carsBySlot[param];
				
				// Entries 17 and 21 need the hit car's damage in [74600, 89600), plus the skin
				// checks below.
				if (aiCar.damage >= 20000+54600 &&
					aiCar.damage < 20000+69600)
				{
					if (game.racers[0].appearance.skinIndex == 18)
						trigger(17);

					if (aiCar.appearance.skinIndex == 35)
						trigger(21);
				}
				break;
			}			

			case 4:
			{
				if (game.racePosition == 1)
				{
					if (!game.levelData.hasTarget)
						addScore(type, 100);
						
					if (level == 0 && mode == 5)
						checkCondition(7, game.raceTime);

					if (mode == 4)
					{
						checkCondition(6, game.raceTime);

						int seen = 0;								
						// Counts rows whose column 1 is 4 that are not the current option, not blocked
						// and not yet won (racesWon 0). With none left, entry 11 is earned.
						for (loop = 0; loop < 35; loop++)
						{
							if (LookupTables.raceTable[loop][1] == 4 &&
								loop != game.levelData.getCurrentOption() &&
								!game.levelData.isGhostRace(loop) &&
								game.profile.racesWon[loop] == 0)
							{
								seen++;
							}
						}

						if (seen == 0)
							trigger(11);
					}
				}

				if (mode == 2)
				{
					checkCondition(5, game.racers[0].displaySpeed());
				}
				break;
			}

			case 5:
			{
				addScore(type, 50);

				awards[19].counter++;
				checkCondition(19, awards[19].counter);

				break;
			}

			case 6:
			{				
				addScore(type, 100);
				// Entry 20 needs checkpointTimeLeft of 10000 or more.
				checkCondition(20, game.checkpointTimeLeft);
				
				break;
			}

			case 7:
			{
				addScore(type, 100);
				break;
			}

			case 8:
			{
				addScore(type, 100);
				break;
			}
			
			case 9:
			{
				addScore(type, 100);

				if (mode == 2)
					trigger(22);

				break;
			}

			case 10:
			{
				addScore(type, param);								
				
				// Each nitro burn scores speed/10 and counts toward entry 10, met on the tenth
				// burn.
				awards[10].counter++;				
				checkCondition(10, awards[10].counter);
				
				break;
			}

			case 11:
			{
				// param indexes rivalCars, so -1 is not valid here.
				Car car = game.rivalCars[param];
				if (car.appearance.skinIndex == 5)
				{
					trigger(12);
				}
				break;
			}

			case 12:
			{
				int carCount = game.profile.countOwnedCars();
				// Entries 2 and 3 need 8 and 30 owned cars.
				checkCondition(2, carCount);
				checkCondition(3, carCount);
				
				if(game.profile.isCarOwned(6))
					trigger(8);
				if(game.profile.isCarOwned(18))
					trigger(9);
				break;
			}
		}
	}

	final void onEvent(short type)
	{
		// Valid only for types that do not index an array with param, which excludes 3 and 11.
		onEvent(type, -1);
	}


	final void describeAwards(TablePage page)
	{
		GameText text = game.gameText;
		TableRow dt = null;
		int loop;

		for (loop = 0; loop < MAX_ENTRIES; loop++)
		{
			// Each row holds the entry name and a spacer, then sprite 332 if owned or a blank cell
			// if not.
			dt = new TableRow(game);
			dt.initCells(2);
			game.textBuffer = "";
			game.textBuffer = new StringBuffer().append(game.textBuffer).append(text.strings[251+loop]).toString();
			dt.addTextCell(1, game.textBuffer);
			game.textBuffer = "";
			game.textBuffer = new StringBuffer().append(game.textBuffer).append("    ").toString();
			dt.addTextCell(1, game.textBuffer);

			if ((awards[loop].flags & ENTRY_OWNED) != 0)
				dt.addSpriteCell(3, 332);
			else{
				game.textBuffer = "";
				game.textBuffer = new StringBuffer().append(game.textBuffer).append(" ").toString();
				dt.addTextCell(1, game.textBuffer);
			}

			page.addRow(dt);
		}
	}

	final void describeTotals(TablePage page)
	{
		GameText text = game.gameText;
		TableRow dt = null;
		int loop;

		dt = new TableRow(game);
		dt.initCells(1);
		game.textBuffer = "";
		game.textBuffer = new StringBuffer().append(game.textBuffer). append(text.strings[116]).toString();
		dt.addTextCell(2, game.textBuffer);
		page.addRow(dt);
		dt = new TableRow(game);
		dt.initCells(1);
		game.textBuffer = "";
		game.textBuffer = new StringBuffer().append(game.textBuffer). append(" ").toString();
		dt.addTextCell(1, game.textBuffer);
		page.addRow(dt);
		

		// Only categories with positive points get a row. The list is followed by the race total
		// (strings 306) and profile.score (strings 118).
		for (loop = 0; loop < 13; loop++)
		{
			if (counts[loop] > 0)
			{
				dt = new TableRow(game);
				dt.initCells(2);
				game.textBuffer = "";
				game.textBuffer = new StringBuffer().append(game.textBuffer).append(text.strings[240 + loop]).toString();
				dt.addTextCell(1, game.textBuffer);
				game.textBuffer = "";
				game.textBuffer = new StringBuffer().append(game.textBuffer).append( counts[loop]).toString();
				dt.addTextCell(1, game.textBuffer);

				page.addRow(dt);
			}
		}
		dt = new TableRow(game);
		dt.initCells(1);
		game.textBuffer = "";
		game.textBuffer = new StringBuffer().append(game.textBuffer).append(text.strings[306]).toString();
		dt.addTextCell(2, game.textBuffer);
		page.addRow(dt);
	
		dt = new TableRow(game);
		dt.initCells(1);
		game.textBuffer = "";
		game.textBuffer = new StringBuffer().append(game.textBuffer).append( total).toString();
		dt.addTextCell(1, game.textBuffer);
		page.addRow(dt);
		
		
		dt = new TableRow(game);
		dt.initCells(1);
		dt.addCellValue(2, text.strings[118],-1);
		page.addRow(dt);
		
		dt = new TableRow(game);
		dt.initCells(1);
		game.textBuffer = "";
		game.textBuffer = new StringBuffer().append(game.textBuffer). append( game.profile.score).toString();
		dt.addTextCell(1, game.textBuffer);		
		page.addRow(dt);  
	}
}
