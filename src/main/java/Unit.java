/*
 * Models one actor on the map or in battle, holding position, level, animation, status and combat
 * values in the stats and attrs arrays. update runs once per tick: it steps the animation, walks
 * waypoints or a wander target, fills the battle gauge, picks skills for units in slots 0 to 2 and
 * drives the per-skill state machine. allocate must run before stats or attrs are read; placeOnMap
 * or loadOrLevel then fill them, and load and save stream the same fields in a fixed order.
 * startSkill marks targets, attackArea and resolveAttack apply damage, and resetBattle ends the
 * turn.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit
{
	/**
	 * paralyzed stops an animated unit after its frame step each tick and hides it once its
	 * animation wraps; scripted battle units skip the phase-driven walking and the done check, and
	 * walk in attrs[9] only while moving is set.
	 */
	protected boolean active, paralyzed, scripted, moving;
	protected Game game;
   
	/**
	 * Short table whose size allocate picks (26 or 3). Roles seen here: 0 and 1 pixel position, 2
	 * a countdown that fires script event 2 at zero, 3 and 4 current HP and MP, 5 and 6 their
	 * maxima, 7 to 10 effective attributes, 11 the damage a pending hit will deal, 13 the battle
	 * slot, 14 the action gauge, 15 the gauge's full value, 16 gauge gain per tick, 18 to 21 base
	 * attributes, 24 and 25 flat maximum bonuses.
	 */
	protected short stats [];
	/**
	 * expBar[0] is experience gathered toward the next level and expBar[1] the amount that level
	 * needs; the level-up loop keeps the surplus when it subtracts one from the other.
	 */
	protected int expBar [];

	/**
	 * Eight rows of three bytes read from field 11 of the unit data, one row per slash-separated
	 * entry.
	 */
	protected byte [][] itemSlots;
	/**
	 * Skill rows cycled in order when attrs[23] is 1; an entry of 9 sends the cycle back to the
	 * first entry.
	 */
	private byte [] comboList;
	/**
	 * Floating damage numbers, each a short array of value, ticks left, 2, a random x shift and
	 * the starting tick count; draw lifts each number as its ticks run down and drops it at zero.
	 */
	private Vector popups;
	/**
	 * Optional frame list whose length, when longer than the current animation, decides when the
	 * frame counter wraps.
	 */
	private short [] altFrames;
	/**
	 * attrs holds byte state: 0 and 1 the current tile, 2 and 3 the tile given to placeOnMap, 5
	 * the level, 6 the frame inside the current animation, 7 the animation index (below 0 means
	 * hidden), 8 the script index, 9 the walk direction, 10 the current action, 11 the facing.
	 * Full units add status, overlay timers and AI fields from index 14 up. bounds is the body box
	 * relative to the position, filled from frame data.
	 */
	protected byte [] extraData, attrs, bounds;
	/**
	 * One frame list per animation index chosen by attrs[7]; null marks a unit with no sprite,
	 * which is then hit-tested and culled by tile instead.
	 */
	protected short [][] animFrames;
	/**
	 * Tile waypoints as byte pairs; the front one is removed once the unit is within one step of
	 * it on both axes.
	 */
	protected Vector moveQueue;
	/**
	 * Attack box relative to the unit's position, set from frame data when a frame carries one and
	 * cleared to zero otherwise.
	 */
	private byte [] hitOffset;
	/**
	 * Skill rows of twenty bytes: 0 skill id, 1 level (0 marks a free row), 2 uses toward the next
	 * level, 3 MP base, 4 gauge refund base, 5 target kind, 6 power base, 7 status effect, 8
	 * per-level step, 9 approach style, then triples from the skill text starting at 10.
	 */
	protected byte [][] skills;
	/**
	 * missed shows the miss icon until the attrs[46] timer reaches zero; fullData records which
	 * allocate layout is in use and is the first value save writes.
	 */
	private boolean missed, fullData;

	
	/**
	 * moveDir is the direction battle walking uses, homeSlot is copied to game.partyIndex when
	 * this unit claims the turn from slot 3 or above, and effectTimer counts down the
	 * screen-effect overlay while effectFrame picks its frame set.
	 */
	protected byte moveDir, homeSlot, lifeCount, effectTimer, effectFrame;
	/**
	 * jumpOffset is the height of the current leap in pixels; activeSkill is the skills row in use
	 * or -1 when no skill runs; state is the step of the battle action machine in update.
	 */
	protected byte jumpOffset, bonus, stance, moveIndex, activeSkill, state;
	/**
	 * Ticks to wait in states 12 and 14 before the action finishes.
	 */
	protected short frames;
	/**
	 * hitResult caches one hit test per skill (-1 not yet, 0 miss, 1 hit); chainCount is the
	 * remaining hit budget of a multi-hit skill or -1; lastHitFrame stores a frame index plus one
	 * so zero can mean none; lastAction remembers the approach state chosen at the start; tick and
	 * specialTick wrap at 126; phaseDone marks that the attack has played so the next end of
	 * motion finishes the turn; speedMul and castMul scale frame delays.
	 */
	private byte hitResult, chainCount, lastHitFrame, lastAction, tick, specialTick, phaseDone, comboIndex, speedMul, castMul;
	// statBits: bits 4-9 hold the unit kind, bits 0-3 the frame delay
	protected int statBits, spriteId;
	/**
	 * inRange holds the last isInside result so a change can flag a redraw; busy makes the next
	 * animation end hold instead of wrapping; selected lets the camera follow the unit while it
	 * walks.
	 */
	protected boolean inRange, busy, selected;
	/**
	 * startX and startY are the battle start point and targetX and targetY the destination for
	 * approach and return; spriteWidth and spriteHeight come from the bounds of the first frame of
	 * animation 0.
	 */
	private short startX, startY, targetX, targetY, spriteWidth, spriteHeight;
	
	// commands run for an event when the unit has no script of its own
	private static int []defaultScript = {273678753, 689963808, -1991245422};
	/**
	 * Horizontal gap in pixels kept between an attacker's stopping point and the battle position
	 * it walks to.
	 */
	public static byte tileOffset = 30;
	
	
	/**
	 * Sets the sentinels that battle code tests (-1 for no hit result, no chain and no active
	 * skill) and starts both delay multipliers at 1 because they multiply frame periods. The
	 * size-dependent arrays are not created here, so allocate must be called before stats, attrs
	 * or expBar are read.
	 */
	public Unit (Game g)
	{
		hitResult = -1;
		chainCount = -1;
		lastHitFrame = 0;
		stance = 0;
		itemSlots = new byte[8][3];
		moveIndex = 0;
		activeSkill = -1;
		lastAction = 0;
		phaseDone = 0;
		state = 0;
		startX = startY = targetX = targetY = 0;
		jumpOffset = 0;
		frames = 0;
		bonus = 0;
		missed = false;
		moveDir = 0;
		homeSlot = 0;
		lifeCount = 0;
		effectTimer = 0;
		effectFrame = 0;
		comboIndex = 0;
		speedMul = 1;
		game = g;
		moveQueue = new Vector();
		hitOffset = new byte[4];
		bounds = new byte[4];
		castMul = 1;
	}
	
	
	/**
	 * Full units get 26 stats, 61 attrs, skills, combos and popups; light units get only 3 stats
	 * and 14 attrs, enough for position, animation and script. Other methods tell the two apart by
	 * attrs.length > 14 or stats.length > 5. attrs[7] is set to -1 so the unit stays hidden until
	 * an animation is chosen.
	 */
	final void allocate (boolean full)
	{
		if (full == true)
		{
			comboList = new byte[6];
			skills = new byte[20][20];
			stats = new short[26];
			attrs = new byte[61];
			popups = new Vector();
			fullData = true;
		}
         
		else
		{
			fullData = false;
			stats = new short[3];
			attrs = new byte[14];
		}
		
		expBar = new int [2];
		attrs[7] = -1;
	}
   
	
	/**
	 * A unit counts as done when hidden, when its HP is gone during battle, and, with f set, when
	 * its kind is 50 or more, which keeps such units out of attackArea.
	 */
	final boolean isDone (boolean f)
	{
		if (attrs[7] < 0)
			return true;

		if (game.mode == 2 && stats[3] <= 0)
			return true;

		if (f == true)
		{
			if (((statBits >> 4) & 0x3f) >= 50)
				return true;
		}

		return false;
	}

	/**
	 * Unlike isDone this ignores visibility and game mode, so resetBattle can test fallen party
	 * members directly.
	 */
	final boolean isDead ()
	{
		if (stats[3] <= 0)
			return true;

		return false;
	}   
   
   
	/**
	 * Tests the box against the unit's body box placed at its converted position. A spriteless
	 * unit uses half of mapHeader[10] and mapHeader[11] plus 2 pixels on each side: with
	 * mapHeader[10] = 16 the box runs from -10 to 10. An animated unit that isDone never
	 * intersects.
	 */
	final boolean intersects (short []box)
	{
		int x1 = bounds[0], y1 = bounds[1], x2 = bounds[2], y2 = bounds[3];
		
		if (animFrames == null)
		{
			x1 = -((game.mapHeader[10] >> 1) + 2);
			y1 = -((game.mapHeader[11] >> 1) + 2);
			x2 = (game.mapHeader[10] >> 1) + 2;
			y2 = (game.mapHeader[11] >> 1) + 2;
		}
		
		else if (isDone(false))
			return false;
		
		short []pos = game.convertCoords(stats[0], stats[1], null, false);
		
        return Canvas.intersects(box, new short[]{(short) (pos[0] + x1), (short) (pos[1] + y1), (short) (pos[0] + x2), (short) (pos[1] + y2)});
	}

	/**
	 * Battle-only action switch: outside mode 2 it returns at once. It clears direction and
	 * facing, restarts the frame, and uses the action number as the animation index, except that
	 * idle with attrs[53] above 4 shows animation 12. A unit whose HP is gone also loses its gauge
	 * and status so it neither acts nor keeps an icon.
	 */
	final void setAction (int a, int b, int action)
	{
		if (game.mode < 2)
			return;
		
        attrs[9] = 0;
        attrs[10] = (byte) action;
        attrs[11] = 0;
        castMul = 1;
         
        if (animFrames == null)
            attrs[7] = -1;
         
        else
        {
            attrs[6] = 0;
            
            if (attrs[53] > 4 && action == 0)
            	attrs[7] = 12;
            
            else
            	attrs[7] = (byte) action;
        }
         
        if (stats[3] <= 0)
		{
			stats[14] = 0;
			attrs[53] = 0;
			attrs[54] = 0;
			attrs[55] = 0;
		}
    }	

   
	/**
	 * Map-side animation chooser: direction, action and facing go into attrs[9], [10] and [11],
	 * and attrs[7] becomes the animation index. Kind 1 outside battle adds a block of eight
	 * animations chosen by game.player.attrs[60], unless Game.forcedAnim overrides idle.
	 */
	final void updateFrame (int direction, int facing, int action)
	{
		int kind = (statBits >> 4) & 0x3f;
		attrs[9] = (byte) direction;
	      
		attrs[10] = (byte) action;
		attrs[11] = (byte) facing;
	      
        // Only full units have the target mark, so a map animation change also drops any battle
        // targeting.
        if (attrs.length > 14)
        	attrs[41] = -1;
        
        castMul = 1;
        
        if (animFrames == null)
        	attrs[7] = -1;
        
        else
        {
	        switch (attrs[10])
	        {
	        	// Idle shows the facing itself; for kind 1 with player attrs[60] from 1 to 7 the
	        	// index moves by eight per step, so facing 2 with attrs[60] 3 gives 26, and any
	        	// other value leaves the plain facing.
	        	case 0:
	        		attrs[12] = 0;
	        		attrs[6] = 0;
	        		attrs[7] = (byte) facing;
	        		
	        		if (kind == 1 && game.mode != 2 && Game.forcedAnim > 0)
	        			attrs[7] = Game.forcedAnim;
	            
	        		else if (kind == 1 && game.mode != 2)
	        			switch (game.player.attrs[60])
	        			{
		        			case 1:
		                 		attrs[7] = (byte) (facing + 8 * game.player.attrs[60]);
		                 		break;
		                 	
		                 	case 2:
		                 		attrs[7] = (byte) (facing + 8 * game.player.attrs[60]);
		                 		break;
		                 	
		                 	case 3:
		                 		attrs[7] = (byte) (facing + 8 * game.player.attrs[60]);
		                 		break;
		                 		
		                 	case 4:
		                 		attrs[7] = (byte) (facing + 8 * game.player.attrs[60]);
		                 		break;
		                     
		                 	case 5:
		                 		attrs[7] = (byte) (facing + 8 * game.player.attrs[60]);
		                 		break;
		                 	
		                 	case 6:
		                 		attrs[7] = (byte) (facing + 8 * game.player.attrs[60]);
		                 		break;
		                 	
		                 	case 7:
		                 		attrs[7] = (byte) (facing + 8 * game.player.attrs[60]);
		                 		break;
	        			}
	        		
	        		break;
	        	
	        	// Walking adds four to the facing (action 1 shifted left by two), plus the
	        	// eight-animation block for kind 1 outside battle: facing 1 with attrs[60] 2 gives
	        	// 1 + 4 + 16 = 21.
	        	case 1:
	        		attrs[7] = (byte) (facing + (attrs[10] << 2));
	    
	            	if (kind == 1 && game.mode != 2)
	            		attrs[7] = (byte) (facing + (attrs[10] << 2) + 8 * game.player.attrs[60]);
	        		
	        		break;
	           
	        	// Action 3 picks from two groups of four: base 12, or 20 when attrs[13] is 1, plus
	        	// four times attrs[12]. Actions other than 0, 1 and 3 keep the previous attrs[7].
	        	case 3:
	        		attrs[6] = 0;
	        		
	        		if (attrs[13] == 1)
	        			attrs[7] = (byte) (facing + 20 + (attrs[12] << 2));
	        		
	        		else
	        			attrs[7] = (byte) (facing + 12 + (attrs[12] << 2));
	        		
	        		break;
	        }
        }
	}
   
	
	/**
	 * Jumps thirty levels at once, capped at 99, and applies growth thirty times using the upper
	 * bound of each range (the odd entries of growthTable), so no randomness is involved. The band
	 * is chosen from the new level only: going from 50 to 80 adds thirty times the band 2 maximum
	 * to each of stats[18] to [21]. u supplies the equipment for recalcStats.
	 */
	final void gainLevels (int a, Unit u)
	{
		attrs[5] += 30;
		int growthRow, band, f;

		if (attrs[5] >= 99)
			attrs[5] = 99;

		// At the cap both bar values are set to 1; otherwise only the requirement is refreshed and
		// the progress is kept.
		if (attrs[5] >= 99)
		{
			expBar[0] = 1;
			expBar[1] = 1;
		}
		
		else
			expBar[1] = Game.expToNext(attrs[5]);

		// Growth rows are indexed from 0, so unit-data row 1 uses growthTable[0].
		growthRow = attrs[20] - 1;

		if (attrs[5] <= 30)
			band = 0;

		else if (attrs[5] <= 60)
			band = 1;
		
		else
			band = 2;

		f = 0;
		
		while (f < 30)
		{
			for (int i = 0; i < 4; i ++)
				stats[18 + i] += game.growthTable[growthRow][band][(i * 2) + 1];

			f ++;
		}

		recalcStats(u);
		
		// Keeps records[3] at the highest level among active party members.
		for (int i = 0; i < game.party.length; i ++)
			if (game.party[i].active)
				if (game.party[i].attrs[5] > game.records[3])
					game.records[3] = game.party[i].attrs[5];
	}
   

	/**
	 * With levelUp false this builds the unit from row of the unit data; with levelUp true it
	 * spends banked experience on level-ups. Kinds 50 and 51 are left untouched either way.
	 */
	final void loadOrLevel (int level, int row, boolean levelUp)
	{
		int kind = (statBits >> 4) & 0x3f;
		int growthRow, band, g;
		byte d;

		if (kind == 50 || kind == 51)
			return;

		growthRow = 0;
	
		if (levelUp == false)
		{
			attrs[5] = (byte)level;
			
			// A level of zero or less takes the player's level shifted by game.random(5) - 1 and
			// clamps it to 1 through 99.
			if (attrs[5] <= 0)
			{
				attrs[5] = game.player.attrs[5];
				attrs[5] += game.random(5) - 1;	

				if (attrs[5] < 1)
					attrs[5] = 1;

				else if (attrs[5] > 99)
					attrs[5] = 99;
			}
			
			// attrs[20] keeps the row; later code treats rows 1 to 3 as equipment-bearing and rows
			// 4 and up as units whose HP comes from the data.
			attrs[20] = (byte)row;
			// Field 19 lands in both attrs[22] and attrs[32]; attrs[22] is the step length used
			// when walking.
			attrs[22] = (byte) Canvas.readField(game.canvas.unitData, row, 19, 0, null, false);
			attrs[32] = attrs[22];
			attrs[24] = (byte) Canvas.readField(game.canvas.unitData, row, 20, 0, null, false);
			attrs[23] = (byte) Canvas.readField(game.canvas.unitData, row, 1, 0, null, false);
			attrs[25] = (byte) Canvas.readField(game.canvas.unitData, row, 12, 0, null, false);
			attrs[26] = (byte) Canvas.readField(game.canvas.unitData, row, 18, 0, null, false);
			attrs[36] = (byte) Canvas.readField(game.canvas.unitData, row, 2, 0, null, false);
			attrs[56] = (byte) Canvas.readField(game.canvas.unitData, row, 21, 0, null, false);
			attrs[57] = (byte) Canvas.readField(game.canvas.unitData, row, 22, 0, null, false);
	 
			// Fields 13 to 16 become attrs[14] to [17], which rows 1 to 3 read back as starting
			// item ids.
			for (int i = 0; i < 4; i ++)
				attrs[i + 14] = (byte) Canvas.readField(game.canvas.unitData, row, 13 + i, 0, null, false);

			// Skill text is entries split by '/', each 'id' or 'id%level'; an entry without a
			// level gets 0, which addSkill raises to 1. attrs[42] stores the entry count for
			// random skill choice.
			String [] skillText = {""};
			Canvas.readField(game.canvas.unitData, row, 9, 0, skillText, false);

			if (skillText[0].equals("") != true)
			{
				String [] skillParts = Canvas.split(skillText[0], '/');
				attrs[42] = (byte) skillParts.length;
				
				for (int i = 0; i < skillParts.length; i ++)
				{
					String [] skillFields = Canvas.split(skillParts[i], '%');
					byte skillId, skillLevel;
					
					skillId = (byte) Integer.parseInt(skillFields[0]);
					
					if (skillFields.length > 1)
						skillLevel = (byte) Integer.parseInt(skillFields[1]);
					
					else
						skillLevel = 0;
					
					addSkill(skillId, skillLevel);
				}
			}

			// Combo text is a '/' list of skill rows written into comboList from index 0;
			// comboList has six entries.
			String [] comboText = {""};
			Canvas.readField(game.canvas.unitData, row, 10, 0, comboText, false);

			if (comboText[0].equals("") != true)
			{
				String [] comboParts = Canvas.split(comboText[0], '/');
				
				for (int i = 0; i < comboParts.length; i ++)
					comboList[i] = (byte) Integer.parseInt(comboParts[i]);
			}
			
			// Slot text is a '/' list of three '%'-separated numbers per entry, written into
			// itemSlots row by row from row 0.
			String [] slotText = {""};
			Canvas.readField(game.canvas.unitData, row, 11, 0, slotText, false);
			
			if (slotText[0].equals("") != true)
			{
				String []  slotParts = Canvas.split(slotText[0], '/');
				
				for (int i = 0; i < slotParts.length; i ++)
				{
					String [] slotFields = Canvas.split(slotParts[i], '%');
					
					itemSlots[i][0] = (byte) Integer.parseInt(slotFields[0]);
					itemSlots[i][1] = (byte) Integer.parseInt(slotFields[1]);
					itemSlots[i][2] = (byte) Integer.parseInt(slotFields[2]);
				}
			}
			
			// d is the growth factor from field 17, used below to scale attributes and HP by
			// level.
			d = (byte) Canvas.readField(game.canvas.unitData, row, 17, 0, null, false);
			
			// Base attributes are read into both the effective stats[7] to [10] and the base copy
			// stats[18] to [21].
			for (int i = 0; i < 4; i ++)
			{
				stats[7 + i] = (short) Canvas.readField(game.canvas.unitData, row, 5 + i, 0, null, false);
				stats[18 + i] = stats[7 + i];
			}
			
			// Rows above 2 scale attributes by level: with level 11, d = 2 and stats[7] = 50,
			// stats[7] becomes 10 * 2 * 50 / 50 + 50 = 70. stats[8] uses level - 21, so below
			// level 21 it shrinks and at 21 stays unchanged.
			if (attrs[20] > 2)
			{
				stats[8] = (short) ((((attrs[5] - 21) * d) * stats[8]) / 148 + stats[8]);
				stats[7] = (short) ((((attrs[5] - 1) * d) * stats[7]) / 50 + stats[7]);
				stats[10] = (short) ((((attrs[5] - 1) * d) * stats[10]) / 92 + stats[10]);
			}

			stats[22] = Game.calcMaxHp(stats[7], attrs[5]);
			stats[23] = Game.calcMaxMp(stats[9], attrs[5]);
			expBar[0] = 0;
			expBar[1] = Game.expToNext(attrs[5]);
			// A full gauge is 1000; gauge gain per tick comes from stats[16].
			stats[15] = 1000;

			// Rows 1 to 3 are handled as BuildQueue units: each nonzero starting item id from
			// attrs[14 + i] fills slots[i] with the id, item fields 1 and 2 and an equipped flag
			// of 1, and marks the first count affix type bytes (5, 7, 9) as 1, where count is item
			// field 10. recalcStats then derives the maxima and refills HP and MP.
			if (attrs[20] >= 1 && attrs[20] <= 3)
			{
				BuildQueue s = (BuildQueue) this;
	        	 
	        	for (int i = 0; i < s.slots.length; i ++)
	        	{
	        		if (s.attrs[14 + i] != 0)
	        		{
	        			s.slots[i][0] = s.attrs[14 + i];
	        			s.slots[i][1] = (byte) Canvas.readField(game.canvas.itemData, s.attrs[14 + i], 1, 0, null, false);
	        			s.slots[i][2] = 1;
	        			s.slots[i][3] = (byte) Canvas.readField(game.canvas.itemData, s.attrs[14 + i], 2, 0, null, false);
						int count;
						
						if ((count = Canvas.readField(game.canvas.itemData, s.attrs[14 + i], 10, 0, null, false))> 0)
						{
							for (int j = 0; j < count; j ++)
								s.slots[i][5 + (j << 1)] = 1;
						}
	        		}
	        	}

	        	recalcStats(this);
			}
					  
			else
			{
				// Other rows take an optional HP threshold and script from fields 13 and 14; with
				// field 14 above zero, attrs[58] is the percent of maximum HP at which attrs[59]'s
				// script gets event 13 on the acting turn.
				g = (byte) Canvas.readField(game.canvas.unitData, row, 14, 0, null, false);

				if (g > 0)
				{
					attrs[58] = (byte) Canvas.readField(game.canvas.unitData, row, 13, 0, null, false);
					attrs[59] = (byte) g;
				}
			}
       
			// Rows 4 and up compute maximum HP from the data: with base 100, level 17 and d = 2 it
			// is 100 + 16 * 2 * 100 / 71 + 0 = 145. MP is fixed at 300, both are refilled, and
			// stats[18] takes d.
			if (attrs[20] >= 4)
			{
				stats[3] = (short) Canvas.readField(game.canvas.unitData, row, 3, 0, null, false);
				stats[4] = (short) Canvas.readField(game.canvas.unitData, row, 4, 0, null, false);
				stats[18] = d;
				// Gauge gain per tick: with stats[10] = 30 and level 10, (300 + 70 / 3) / 14 = 323
				// / 14 = 23, so a 1000 gauge fills in 44 ticks.
				stats[16] = (short)(((300 + ((2 * stats[10] + attrs[5]) / 3)) / 14));
				stats[5] = (short) (stats[3] + ((attrs[5] - 1) * d) * stats[3] / 71 + ((attrs[5] - 17) * attrs[5]) / 2);
				stats[6] = 300;
				stats[3] = stats[5];
				stats[4] = stats[6];
			}
		}
       
		else if (attrs[5] >= 99)
			attrs[5] = 99;
		
		else
		{
			growthRow = 0;
			band = 0;
			g = 0;
			
			// Each pass raises one level, adds a random amount between each attribute's lower and
			// upper growth bounds, recomputes the maxima (refilling HP and MP) and carries the
			// surplus: with expBar 150 of 100 the unit levels once and keeps 50. At level 99
			// expBar[1] becomes 0, so the loop comes round once more and leaves through the cap
			// check.
			while (expBar[0] >= expBar[1])
			{
				if (attrs[5] >= 99)
					return;

				attrs[5] ++;
				growthRow = attrs[20] - 1;
				
				if (attrs[5] <= 30)
					band = 0;
				
				else if (attrs[5] <= 60)
					band = 1;
				
				else
					band = 2;
				
				g = 0;
				
				while (g < 4)
				{
				   stats[18 + g] += game.randomRange(game.growthTable[growthRow][band][g * 2], game.growthTable[growthRow][band][(g * 2) + 1]);
				   g ++;
				}

				recalcStats(this);
				expBar[0] = expBar[0] - expBar[1];
				
				if (attrs[5] == 99)
					expBar[1] = 0;
				
				else
					expBar[1] = Game.expToNext(attrs[5]);
				
				for (int i = 0; i < game.party.length; i ++)
					if (game.party[i].active)
						if (game.party[i].attrs[5] > game.records[3])
							game.records[3] = game.party[i].attrs[5];
			}
		}
	}
   
	
	/**
	 * Rebuilds this unit's effective stats and maxima from the base values stats[18] to [21],
	 * member's equipped slots and its talent stats, then refills HP and MP to the new maxima.
	 * member is cast to BuildQueue, so it must be one.
	 */
	final void recalcStats (Unit member)
	{
		int hpBonus, mpBonus, speedPercent, hpPercent, mpPercent;
		
		BuildQueue s;
		s = (BuildQueue) member;
		s.calcTalentStats(s.attrs[60]);

		for (int i = 0; i < 4; i ++)
			stats[7 + i] = stats[18 + i];
				 
		stats[16] = 0;
		hpBonus = 0;
		mpBonus = 0;

		// For each equipped slot (slots[i][2] nonzero) item fields 4 and 5 give flat HP and MP and
		// fields 6 to 9 add to stats[7] to [10].
		for (int i = 0; i < 4; i ++)
		{
			if (s.slots[i][2] != 0)
			{
				for (int j = 0; j < 6; j ++)
				{
					short sh;
					sh = (short) Canvas.readField(game.canvas.itemData, s.slots[i][0], 4 + j, 0, null, false);

					if (j == 0)
						hpBonus += sh;
					
					else if (j == 1)
						mpBonus += sh;
					
					else
						stats[5 + j] += sh;
				}
		       
				if (i == 3)
				{
					stats[16] += (byte) Canvas.readField(game.canvas.itemData, s.slots[i][0], 16, 0, null, false);
				}
			}
		}
		       
		speedPercent = 0;
	    hpPercent = 0;
	    mpPercent = 0;
		    
		// Each slot holds three affix pairs at bytes 5 to 10, type then percent; types 9, 4 and 5
		// raise speed, maximum HP and maximum MP.
		for (int i = 0; i < 4; i ++)
			if (s.slots[i][2] != 0)
				for (int j = 0; j < 3; j ++)
					if (s.slots[i][5 + (j << 1)] == 9)
						speedPercent += s.slots[i][5 + (j << 1) + 1];

					else if (s.slots[i][5 + (j << 1)] == 4)
						hpPercent += s.slots[i][5 + (j << 1) + 1];

					else if (s.slots[i][5 + (j << 1)] == 5)
						mpPercent += s.slots[i][5 + (j << 1) + 1];

		// Maximum HP is (base + flat) scaled by the percent, then stats[24] is added and the
		// result capped at 9999: base 500, flat 50 and 10 percent give 605 before stats[24].
		stats[5] = (short)(Game.calcMaxHp(stats[7], attrs[5]) + hpBonus);
		stats[6] = (short)(Game.calcMaxMp(stats[9], attrs[5]) + mpBonus);
		stats[5] = (short)(stats[5] * (hpPercent + 100) / 100);
		stats[6] = (short)(stats[6] * (mpPercent + 100) / 100);
		stats[5] += stats[24];
		stats[6] += stats[25];
		
		if (stats[5] > 9999)
			stats[5] = 9999;
		
		if (stats[6] > 9999)
			stats[6] = 9999;
		
		// Speed percent scales the same gauge formula loadOrLevel uses for data rows.
		stats[16] = (short)(((300 + ((2 * stats[10] + attrs[5]) / 3)) / 14) * (speedPercent + 100) / 100);
		stats[3] = stats[5];
		stats[4] = stats[6];
	}
   

	/**
	 * Puts the unit on tile (tileX, tileY), also kept as attrs[2] and [3]. Full units clear the
	 * wander target. Outside battle the pixel position comes from the tile, unless the canvas has
	 * a one-shot spawn point waiting, which is used and cleared. With anims given, the kind bits,
	 * animation set and sprite id are stored and the sprite size is taken from the first frame of
	 * animation 0.
	 */
	final void placeOnMap (int tileX, int tileY, short[][] anims, int bits, int script, int sprite)
	{
		attrs[0] = (byte) tileX;
		attrs[2] = attrs[0];
		attrs[1] = (byte) tileY;
		attrs[3] = attrs[1];
		short rect[] = null;

        if (attrs.length > 14)
		{
        	attrs[27] = -1;
        	attrs[28] = -1;
        	fullData = true;
		}

		else
			fullData = false;
		
		inRange = false;
		altFrames = null;
		
		if (game.mode < 2)
		{
			game.tileToPixel(attrs[2], attrs[3], stats);

			if (game.canvas.useSpawn)
			{
				stats[0] = game.spawnX;
				stats[1] = game.spawnY;
				game.canvas.useSpawn = false;
			}
		}
		
		attrs[8] = (byte) script;
		attrs[7] = -1;
		
		spriteId = -1;
		
		if (anims != null)
		{
			statBits = bits;
			animFrames = anims;
			spriteId = sprite;
			// setAction only acts in battle, so on the map attrs[7] stays -1 until another call
			// picks an animation.
			setAction(0, 0, 2);
			rect = new short[4];
			game.canvas.saveManager.unionBounds(tileX, tileY, animFrames[0][0], rect, -1);
			spriteWidth = (short)(rect[2] - rect[0]);
			spriteHeight = (short)(rect[3] - rect[1]);
		}
		
		// Clears the script countdown that update runs down.
		stats[2] = 0;
		busy = selected = false;
	}

	
	/**
	 * Draw-order key: below 2 it is the pixel y, otherwise tile row times 100 plus 100 minus the
	 * column, so tile (5, 3) gives 395 and units further left on the same row get a higher key.
	 */
	final int getRank (int i)
	{
		if (i < 2)
			return stats[1];
		
		return attrs[1] * 100 + 100 - attrs[0];
	}

	/**
	 * Hidden animated units are never visible. Spriteless units are tested by tile against
	 * viewInfo[2] to [5] with a one-tile margin; animated ones by the bounds of their current
	 * frame, clamped to the last frame, shifted by the view offset in viewInfo[6] and [7]. Any
	 * change from the last result sets redraw bit 2.
	 */
	final boolean isInside (short[] viewport)
	{
		boolean visible = (attrs[7] >= 0 || animFrames == null);
		
		if (visible)
		{
			if (animFrames == null)
				visible = attrs[0] >= game.viewInfo[2] - 1 && attrs[0] < game.viewInfo[4] + 1 && attrs[1] >= game.viewInfo[3] - 1 && attrs[1] < game.viewInfo[5] + 1;
			
			else
			{
				int x, y;
				short vp[] = new short[4];
				x = stats[0] + game.viewInfo[6];
				y = stats[1] + game.viewInfo[7];
				short animFrame[] = animFrames[attrs[7]];
				game.canvas.saveManager.unionBounds(x, y, animFrame[Math.min(attrs[6], animFrame.length - 1)], vp, -1);
				visible = Canvas.intersects(viewport, vp);
			}
		}
		
		if (inRange != visible)
		{
			game.dirtyFlags |= 2;
			inRange = visible;
		}
		
		return visible;
	}

	
	/**
	 * Draws at the pixel position shifted by the view offset, then the full-unit overlays.
	 * Overlays that count down pick frame length minus the counter, so the sequence runs forward
	 * as the counter drops: with four frames and a counter of 4 the first frame shows.
	 */
	final void draw (Graphics g, short[] clip)
	{
		int x, y, c, d;

		x = stats[0] + game.viewInfo[6];
		y = stats[1] + game.viewInfo[7];

		// In battle a full unit with no HP left and no damage numbers still floating draws only
		// the fallen sprite.
		if (game.mode == 2 && stats.length > 5)
		{
			if (stats[3] <= 0 && popups.size() == 0)
			{
				game.canvas.drawSprite(g, game.canvas.spriteFrames[game.spriteLists[1][11]][0], x, y, 0, -1, clip);
				return;
			}
		}

		if (attrs[7] < 0)
			return;

		// Units with attrs[13] equal to 1 are skipped outside battle while Game.hidePlayer is 1.
		if (attrs[13] == 1)
			if (Game.hidePlayer == 1 && game.mode != 2)
				return;
		
		// Animation 11 is drawn jumpOffset pixels below the unit while it is in the air.
		if (jumpOffset > 0)
			game.canvas.drawSprite(g, animFrames[11], x, y + jumpOffset, 0, -1, null);
         
        game.canvas.drawSprite(g, animFrames[attrs[7]], x, y, Math.min(attrs[6], animFrames[attrs[7]].length - 1), -1, clip);
		
		if (attrs.length > 14)
		{
			// The status icon sits to one side of the body depending on the battle slot and bobs
			// with the frame index modulo 3.
			if (attrs[53] > 0)
				game.canvas.drawSprite(g, game.canvas.statusIcons, x + (stats[13] < 3 ? 8 : -10), y - (spriteHeight * 3 / 4) + attrs[6] % 3, 2, attrs[53] - 1, null);
			
			// Two spark overlays so a second hit can show while the first still plays. attrs[45]
			// of 0 or 1 selects list entry 7 with that frame set, any other value entry 0 with the
			// value as frame set; for the second overlay attrs[50] of 0 or 1 does the same, and
			// any other value reuses the first choice.
			if (attrs[43] > 0 || attrs[49] > 0)
			{
	            c = 0;
	            d = attrs[45];
	
	            if (attrs[45] == 0)
	            {
	                c = 7;
	                d = 0;
	            }
	
	            else if (attrs[45] == 1)
	            {
	                c = 7;
	                d = 1;
	            }
	
	            if (attrs[43] > 0)
	            	game.canvas.drawSprite(g, game.canvas.spriteFrames[game.spriteLists[1][c]][d], x, y - 20, game.canvas.spriteFrames[game.spriteLists[1][c]][d].length - attrs[43], -1, clip);
	
	            if (attrs[50] == 0)
	            {
	                c = 7;
	                d = 0;
	            }
	
	            else if (attrs[50] == 1)
	            {
	                c = 7;
	                d = 1;
	            }
	
	            if (attrs[49] > 0)
	            	game.canvas.drawSprite(g, game.canvas.spriteFrames[game.spriteLists[1][c]][d], x - 5, y - 12, game.canvas.spriteFrames[game.spriteLists[1][c]][d].length - attrs[49], -1, clip);
			}
			
	        // Each number rises by popup[4] - popup[1] pixels as its ticks drop; the tick is spent
	        // here, so numbers advance only when drawn, and i-- keeps the loop on the next element
	        // after a removal. Slots 3 and 5 shift the numbers 20 pixels left.
	        if (popups != null)
	        	for (int i = 0; i < popups.size(); i ++)
	            {
	        		short popup[] = (short[]) popups.elementAt(i);
	        		game.canvas.saveManager.drawText(g, game.canvas.digitFrames, x - 10 + popup[3] - (stats[13] != 3 && stats[13] != 5 ? 0 : 20), y - spriteHeight, popup[4] - popup[1], String.valueOf(popup[0]), clip);
	        		
					if (popup[1] > 0)
						popup[1] --;
					
					if (popup[1] <= 0)
						popups.removeElementAt(i--);
	            }
	        
			// attrs[47] shows frame 9 minus its counter.
			if (attrs[47] > 0)
				game.canvas.drawSprite(g, game.canvas.spriteFrames[game.spriteLists[0][1]][2], x, y, 9 - attrs[47], -1, clip);
	        
			if (attrs[48] > 0)
				game.canvas.drawSprite(g, game.canvas.spriteFrames[game.spriteLists[1][8]][0], x, y - 20, game.canvas.spriteFrames[game.spriteLists[1][8]][0].length - attrs[48], -1, clip);
	        
			// Status icon rising three pixels for each tick spent of attrs[46], which starts at 7
			// when a status lands.
			if (attrs[46] > 0 && attrs[53] > 0)
				game.canvas.drawSprite(g, game.canvas.statusIcons, x + (stats[13] < 3 ? 15 : -16), y - (spriteHeight * 3 / 5) - (7 - attrs[46]) * 3, 3, attrs[53] - 1, clip);
	        
			// The miss icon uses the battle position's x rather than the unit's.
			if (attrs[46] > 0)
				if (missed)
					game.canvas.drawSprite(g, game.canvas.statusIcons, game.battlePositions[stats[13]][0] + game.viewInfo[6], y - spriteHeight - (7 - attrs[46]) * 3, 3, 8, clip);
		}
		
		 // The screen-effect overlay is drawn only while effectTimer runs and an effect is set on
		 // the canvas.
		 if (effectTimer > 0 && game.canvas.screenEffect >= 0)
         {
             int sp = game.spriteLists[1][game.canvas.screenEffect];
             
             game.canvas.drawSprite(g, game.canvas.spriteFrames[sp][effectFrame], x, y - 32 - 9, game.canvas.spriteFrames[sp][effectFrame].length - effectTimer, -1, clip);
         }
	}
   

    /**
     * Hook called from update for kind 1 units with the key code and whether the animation
     * stepped; empty here, so subclasses supply any input handling.
     */
    void onEvent (int keyCode, boolean frameAdvanced) {}
    

    /**
     * Reads what save wrote, in the same order. allocate runs first so the fixed-size attrs,
     * hitOffset and bounds arrays have the lengths read into; stats, altFrames and expBar are then
     * replaced by the stored arrays. Skill rows are read only for full layouts, using the stored
     * count.
     */
    final void load (DataInputStream in) throws IOException
    {
        fullData = in.readBoolean();
        allocate(fullData);
        
        if (fullData)
        	active = in.readBoolean();
        
        stats = (short[])Canvas.readArray(in, 0, 2);
        altFrames = (short[])Canvas.readArray(in, 0, 2);
        expBar = (int[])Canvas.readArray(in, 0, 1);
        in.read(attrs);
        in.read(hitOffset);
        in.read(bounds);
        lifeCount = in.readByte();
        spriteHeight = in.readShort();
        spriteWidth = in.readShort();
        spriteId = in.readInt();
        statBits = in.readInt();
        
        if (attrs.length > 14)
        {
	        int count = in.readInt();
	        skills = new byte[count][20];
	
	        for (int i = 0; i < count; i ++)
	            in.read(skills[i]);
        }
    }

    /**
     * Writes the layout flag first because load needs it to size the arrays, then active for full
     * units only; any change here must be mirrored in load.
     */
    final void save (DataOutputStream out) throws IOException
    {
        out.writeBoolean(fullData);
        
        if (fullData)
        	out.writeBoolean(active);
        
        Canvas.writeArray(out, stats, 2);
        Canvas.writeArray(out, altFrames, 2);
        Canvas.writeArray(out, expBar, 1);
        out.write(attrs);
        out.write(hitOffset);
        out.write(bounds);
        out.writeByte(lifeCount);
        out.writeShort(spriteHeight);
        out.writeShort(spriteWidth);
        out.writeInt(spriteId);
        out.writeInt(statBits);
        
        if (attrs.length > 14)
        {
	        out.writeInt(skills.length);
	
	        for (int i = 0; i < skills.length; i ++)
	            out.write(skills[i]);
        }
    }
	
	
	/**
	 * Fills dirs with five direction codes toward (x, y): 0 toward +y, 2 toward -y, 1 toward +x, 3
	 * toward -x. The vector to the target is stretched ten times before conversion to a tile so
	 * short distances still cross tiles.
	 */
	final void getDirection (byte dirs[], int x, int y)
	{
		short [] tile;
		int dx, dy, e, f, g;
		
		f = 10;
	    g = (x - stats[0]) * f + stats[0];
	    e = (y - stats[1]) * f + stats[1];
	    tile = game.convertCoords(g, e, null, true);
	    dx = tile[0] - attrs[0];
	    dy = tile[1] - attrs[1];
	    
	    // The larger axis wins, ties going to x; dirs[0] and dirs[4] hold the main direction,
	    // dirs[3] its opposite, dirs[1] the other axis toward the target and dirs[2] away. With dx
	    // = 3 and dy = -1 the result is 1, 2, 0, 3, 1.
	    if (Math.abs(dy) > Math.abs(dx))
	    {
	    	if (dy > 0)
	    	{
	    		dirs[0] = 0;
	    		dirs[4] = 0;
	    		dirs[3] = 2;
	    	}
	    	
	    	else
	    	{
	    		dirs[0] = 2;
	    		dirs[4] = 2;
	    		dirs[3] = 0;
	    	}
	    	
	    	if (dx > 0)
	    	{
	    		dirs[1] = 1;
	    		dirs[2] = 3;
	    	}
	    	
	    	else
	    	{
	    		dirs[1] = 3;
	    		dirs[2] = 1;
	    	}
	    	
	    	return;
	    }
	    
	    if (dx > 0)
	    {
	    	dirs[0] = 1;
	    	dirs[4] = 1;
	    	dirs[3] = 3;
	    }
	    
	    else
	    {
	    	dirs[0] = 3;
	    	dirs[4] = 3;
	    	dirs[3] = 1;
	    }
	    
	    if (dy > 0)
	    {
	    	dirs[1] = 0;
	    	dirs[2] = 2;
	    }
	    
	    else
	    {
	    	dirs[1] = 2;
	    	dirs[2] = 0;
	    }
	}

	
	/**
	 * Side of a battle slot: 1 for slots 0 to 2, 0 for the rest, including negative values.
	 */
	private int getSide ()
	{
		if (stats[13] >= 0)
			if (stats[13] < 3)
				return 1;
		
		return 0;
	}
		
		
	/**
	 * One tick of behaviour. With eventId 0 or above it only runs the unit's script for that event
	 * and returns the script's result. Otherwise it steps animation and timers, then runs the
	 * battle logic for full units or map movement, and returns true only when a blocked step was
	 * handled by a touched unit.
	 */
	final boolean update (int eventId, int key)
	{
		int kind, frameDelay, frameAdvanced, looped;
		
		looped = 0;
		
		kind = (statBits >> 4) & 0x3f;
		frameDelay = statBits & 0xf;
		
		// While an encounter delay is pending in mode 1 every unit freezes.
		if (Game.encounterDelay > 0 && game.mode == 1)
			return false;

		// Kind 1 does nothing in battle.
		if (game.mode == 2)
			if (kind == 1)
				return false;
		
		if (eventId >= 0)
		{
			// Animated units of kind 0 or less ignore events.
			if (kind <= 0 && animFrames != null)
				return false;

			if (attrs[8] > 0)
				return game.scriptRunner.executeCommands(game.scriptCode[attrs[8]], eventId, game.mapFlag(-1, attrs[8], 0, false), game.mapFlag(-1, 0, 0, false), game.scriptData[attrs[8]], this);
			
			else
				return game.scriptRunner.executeCommands(defaultScript, eventId, 1, game.mapFlag(-1, 0, 0, false), game.scriptData[0], this);
		}
		
		frameAdvanced = 0;
		
		if (attrs[7] >= 0 && animFrames != null)
		{
			// The counter wraps at 126 so it stays in byte range; the frame steps when it is a
			// multiple of the frame delay, or every tick when the delay is below 2.
			tick ++;
			tick %= 126;

			if (kind != 50 && paralyzed == false)
			{
				// The spark counter attrs[43] runs down every tick, faster than the frame-paced
				// counters below; for spark type 4 the screen shakes when it reaches 3.
				if (kind != 51)
					if (attrs[43] > 0)
					{
						attrs[43] --;
						
						if (attrs[45] == 4)
							if (attrs[43] == 3)
							{
								game.mapRenderer.shakeTimer = 3;
								game.mapRenderer.shakeFlags = 0;
							}
					}
			}
			
			if (game.mode != 2)
			{
				// The screen-effect overlay steps on its own period: the low four bits of the
				// effect's sprite flags times speedMul. After each step speedMul is reloaded from
				// bits 26 to 29 of the effect's current frame, or 1 when it has none, so a frame
				// can slow the next step.
				if (game.canvas.screenEffect >= 0)
				{
					specialTick ++;
					specialTick %= 126;
					int animIdx = game.spriteLists[1][game.canvas.screenEffect];
					int period = (game.canvas.spriteFlags[animIdx] & 0xf) * speedMul;
					
					if (period < 2 || specialTick % period == 0)
					{
						specialTick = 0;
						int info = -1;
						
						if (effectTimer > 0)
						{
							effectTimer --;
							game.dirtyFlags |= 1;
						}
			
						if (effectTimer > 0)
							info = game.canvas.frameInfo(game.canvas.spriteFrames[animIdx][effectFrame][game.canvas.spriteFrames[animIdx][effectFrame].length - effectTimer]);

						speedMul = 1;
						
						if (info != -1)
							speedMul = (byte) ((info >> 26) & 0xf);
					}
				}
			}
			
			if (frameDelay < 2 || tick % frameDelay == 0)
			{
				if (kind != 50 && paralyzed == false && kind != 51)
				{
					// Overlay timers count in animation frames; kinds 50 and 51 and paralyzed
					// units keep theirs.
					if (attrs[49] > 0)
						attrs[49] --;
		
					if (attrs[47] > 0)
						attrs[47] --;
		
					if (attrs[48] > 0)
						attrs[48] --;
			
					if (attrs[46] > 0)
					{
						attrs[46] --;
						
						if (attrs[46] == 0)
							missed = false;						
					}
				}
		         
				// Removes numbers whose ticks draw has already spent.
				if (popups != null && popups.size() != 0)
					for (int i = 0; i < popups.size(); i ++)
					{
						short popup[] = (short[]) popups.elementAt(i);
						
						if (popup[1] <= 0)
							popups.removeElementAt(i--);
					}
		
				tick = 0;
				// An animation wraps at its own length or at altFrames' length if that is longer.
				int length = animFrames[attrs[7]].length;
		
				if (altFrames != null && length < altFrames.length)
					length = altFrames.length;
				
				if (attrs[6] + 1 < length)
				{
					attrs[6] ++;
				}
				
				else
				{
					// busy makes the last frame hold for one more step: it is cleared and the tick
					// ends without wrapping, so the next step wraps.
					if (busy)
					{
						busy = false;
						return false;
					}
					
					else
					{
						// looped tells the action code below that a full cycle ended; a paralyzed
						// unit is hidden at that point instead.
						attrs[6] = 0;
						looped = 1;
						
						if (this.paralyzed)
						{
							attrs[7] = -1;
							return false;
						}
					}
				}
		
				// Reloads castMul from the new frame and flags a redraw.
				readFrameInfo(attrs[7], attrs[6], 0);	
				game.dirtyFlags |= 1;
				frameAdvanced = 1;
			}
		
			// Kind 62 slides left by statBits bits 10 to 15 pixels per tick and reappears at
			// viewInfo[8] after passing -153.
			if (kind == 62)
			{
				if (stats[0] < -153)
				{
	        		stats[0] = game.viewInfo[8];
	        	}
				
	        	else
	        		stats[0] -= (statBits >> 10) & 0x3f;
			}
		}
		
		if (paralyzed)
			return false;
		
		// Only full units have gauges and skills.
		if (stats.length > 5)
		{
			if (game.mode == 2)
			{
				// The gauge fills only while nobody acts (actingIndex below 0) and the wait timer
				// is idle. Status 1 speeds it by attrs[55] percent: with stats[16] = 23 and
				// attrs[55] = 50, each tick adds 150 * 23 / 100 = 34.
				if (game.actingIndex < 0 && stats[3] > 0)
				{
					if (game.waitTimer == 0 && active == true)
					{
					    short speed = 100;
					    
					    if (attrs[53] == 1)
					    	speed = (short)(100 + attrs[55]);
					    
						stats[14] += (speed * stats[16]) / 100;
								
						// A full gauge spends one status turn. Status 7 costs 5 percent of maximum
						// HP but never the last point; status 8 loses the whole turn, emptying the
						// gauge. clearStatus drops the status only when its turns are used up.
						if (stats[14] >= stats[15])
						{
							if (attrs[53] > 0)
							{
								attrs[54] --;
								
								if (attrs[53] == 7)
								{
									int damage = (stats[5] * 5) / 100;
									
									if (stats[3] - damage <= 0)
									{
										if (stats[3] - 1> 0)
											damage = stats[3] - 1;
										
										else
											damage = 0;
									}
									
									applyDamage (this, damage);
								}
								
								else if (attrs[53] == 8)
								{
									clearStatus();
									stats[14] = 0;
									return false;
								}
								
								clearStatus();
							}
							
							// The gauge is pinned at full so the unit waits its turn; actingIndex
							// -2 means the turn is free, and the first unit to see it claims it,
							// storing its slot in readySlot and setting actingIndex to -1 so
							// others keep waiting.
							stats[14] = stats[15];
							
							if (game.actingIndex == -2)
							{
							    game.readySlot = (byte)stats[13];
							    
							    if (game.readySlot >= 3)
									game.partyIndex = homeSlot;
						
							    game.actingIndex = -1;
							}
						}
					}
				}
				
				// Living units in slots 0 to 2 with a script run its event 14 on every tick while
				// no event is pending.
				if (game.pendingEvent == -1 && stats[3] > 0 && active == true && stats[13] < 3)
			    {
			    	if (attrs[58] > 0 && attrs[59] > 0)
			    		game.scriptRunner.executeCommands(game.scriptCode[attrs[59]], 14, game.mapFlag(-1, attrs[59], 0, false), game.mapFlag(-1, 0, 0, false), game.scriptData[attrs[59]], this);
			    }
			}
			
			// Computer turn: runs when actingIndex names this unit's slot in 0 to 2 and no skill
			// is under way. First, the enemy in this slot whose HP fell to attrs[58] percent of
			// its maximum runs event 13 of its script.
			if (game.actingIndex < 3 && game.actingIndex >= 0) if (stats[3] > 0 && active == true && game.actingIndex == stats[13] && activeSkill == -1)
		    {
				for (int i = 0;  i < game.enemies.length; i ++)
		        	if (game.enemies[i] != null)
		        		if (stats[13] == game.enemies[i].stats[13] && game.enemies[i].attrs[58] > 0 && game.enemies[i].attrs[59] > 0 && game.enemies[i].stats[3] <= (game.enemies[i].stats[5] * game.enemies[i].attrs[58]) / 100)
		        		{
		    	    		game.scriptRunner.executeCommands(game.scriptCode[game.enemies[i].attrs[59]], 13, game.mapFlag(-1, game.enemies[i].attrs[59], 0, false), game.mapFlag(-1, 0, 0, false), game.scriptData[game.enemies[i].attrs[59]], this);
		    	    		break;
		        		}

				byte chosen = 0;
				
				// In cheat mode the attacker matching cheatType uses its first skill whose target
				// kind is above 1, or row 0 when none is.
				if (game.cheatMode && game.cheatType == attrs[20])
				{
					for (int i = 0; i < skills.length; i ++)
						if (skills[i][5] > 1)
						{
							chosen = (byte) i;
							break;
						}
					
					performSkill(chosen);
					return false;
				}
		    	
				// attrs[23] picks the AI: 0 uses a random skill among the attrs[42] learned ones,
				// 1 follows comboList, 2 and 3 weigh guarding, status skills and focusing on the
				// weakest hero using game.aiChances for that type.
				if (attrs[23] == 0)
				{
					byte skill = 0;
					
					if (attrs[42] > 1)
						skill = (byte) game.randomRange(0, attrs[42] - 1);
				
		            performSkill(skill);
				}
				
				else if (attrs[23] == 1)
				{
					// comboIndex advances before the skill is used and wraps at six, so the cycle
					// restarts either at the end or at a 9 marker.
					byte skill = comboList[comboIndex];

					if (skill == 9)
					{
						skill = comboList[0];
						comboIndex = 0;
					}

					comboIndex ++;
		
					if (comboIndex >= comboList.length)
						comboIndex = 0;
		
		            performSkill(skill);
				}

	            else if (attrs[23] == 2 || attrs[23] == 3)
	            {
	            	boolean guarded = false;

	                // Under status 7, a successful roll of aiChances[type][1] hands the turn to
	                // setAutoAction instead of attacking.
	                if (attrs[53] == 7)
	                {
	                    if (game.chance(game.aiChances[attrs[23] - 2][1]) == true)
	                    {
	                        game.setAutoAction(3, (byte) stats[13], false, 0);
	                        guarded = true;
	                    }
	                }
	                
	                if (guarded == false)
	                {
	                	int count = 0;
		                boolean usedEffect = false;
		            	byte []effectSkills = {-1, -1, -1, -1};

						// Collects rows with a status effect, stopping at the first free row; one
						// of them is used on a roll of aiChances[type][2].
						for (byte i = 0; i < skills.length; i ++)
						{
							if (skills[i][1] == 0)
								break;
								
							if (skills[i][7] > 0)
							{
								effectSkills[count] = i;
								count ++;
							}
						}
						
						if (count != 0)
						{
							if (game.chance(game.aiChances[attrs[23] - 2][2]) == true)
							{
			                    usedEffect = true;
			                    performSkill(effectSkills[game.randomRange(0, count - 1)]);
							}
						}
											
						if (usedEffect == false)
						{
							byte skill = 0;
							
							if (attrs[42] > 1)
								skill = (byte) game.randomRange(0, attrs[42] - 1);
					
				            // Skills that hit a whole side go through performSkill; for
				            // single-target skills a roll of aiChances[type][3] aims at the
				            // active, standing hero with the least HP instead of a random one.
				            if (targetsAll(skills[skill][5]))
				            	performSkill(skill);
				            
				            else
				            {
				            	if (game.chance(game.aiChances[attrs[23] - 2][3]) == true)
				            	{
				            		// Starts above any HP the stats can hold after the 9999 cap,
				            		// so the first eligible hero is taken.
				            		int lowest = 60000;
					            	int target = 0;
									
									for (int i = 0; i < game.party.length; i ++)
									{
										if (game.party[i].active == true && game.party[i].isDone(false) != true)
											if (game.party[i].stats[3] < lowest)
											{
												target = i;
												lowest = game.party[i].stats[3];
											}
									}

				                	game.targetSlot = (byte) target;
				                    startSkill(skill, (byte) game.party[target].stats[13]);
				                }

				            	else
				                    performSkill(skill);
				            }
						}
	            	}
	                
		            // Reached with no skill started only when none of the branches above started
		            // one, such as after setAutoAction; row 0 is then used if it targets a whole
		            // side.
		            if (activeSkill == -1 && targetsAll(skills[0][5]))
		            {
		            	startSkill((byte) 0, (byte) -1);
			            
			            if (skills[0][5] == 3)
			            	game.specialUsed = true;
		            }
	            }
		    }
		}
		
		// Battle movement. Scripted units walk in attrs[9] while moving is set; others follow the
		// battle phase.
		if (game.mode == 2)
		{
			if (scripted)
			{
				if (this.moving == true)
			    	moveToward(attrs[22], attrs[9], false, 0);
			}
			
			else
			{
				// Phase 1 (started by a skill with target kind 3) sends everyone but the caster
				// walking in moveDir; the side opposite the caster is clamped at its battle
				// position shifted by the screen width and scroll, the caster's own side walks
				// freely.
				if (game.battlePhase == 1)
				{
					if (game.casterId != stats[13])
					{
						if (game.casterId < 3)
						{
							if (stats[13] < 3)
								moveToward(attrs[22], moveDir, false, 0);

							else
							{
								int offset = Game.scrollX + Canvas.width - game.battlePositions[4][0];
						    	moveToward(attrs[22], moveDir, true, game.battlePositions[stats[13]][0] + offset);
							}
						}

						else
						{
							if (stats[13] < 3)
							{
								int offset = Game.scrollX - Canvas.width - game.battlePositions[1][0];
						    	moveToward(attrs[22], moveDir, true, game.battlePositions[stats[13]][0] + offset);
							}
							
							else
								moveToward(attrs[22], moveDir, false, 0);
						}
					}
				}
				
				else if (game.battlePhase == 3)
				{
					// Phase 3 walks the opposing side back at double speed until clamped at its
					// battle position; the call that clamps sets phaseStep 4.
					if (game.casterId < 3)
					{
						if (stats[13] >= 3)
							if (moveToward(attrs[22] << 1, moveDir, true, game.battlePositions[stats[13]][0]))
								game.phaseStep = 4;
					}
						
					else
					{
						if (stats[13] < 3)
							if (moveToward(attrs[22] << 1, moveDir, true, game.battlePositions[stats[13]][0]))
								game.phaseStep = 4;
					}
				}

				if (game.mode == 2)
				{
					// Done units play out their hit animation: on the last frame of action 9 they
					// switch to action 10, and nothing else runs for them.
					if (!scripted && isDone(false))
					{
						if (this.attrs[10] == 9)
							if (this.attrs[6] == this.animFrames[this.attrs[7]].length - 1)
								setAction(0, 0, 10);

						return false;
					}
					
					// Actions 8 and 9 return to idle after one cycle, or to action 10 when HP is
					// at or below 10 percent of the maximum.
					switch (attrs[10])
					{
						case 8:
							if (looped == 1)
							{
								setAction(0, 0, 0);
								
								if (stats[3] <= (stats[5] * 10) / 100)
									setAction(0, 0, 10);
							}
							
							break;
					
						case 9:
							if (looped == 1)
							{
								setAction(0, 0, 0);
								
					        	if (stats[3] <= (stats[5] * 10) / 100)
					        		setAction(0, 0, 10);
							}
							
							break;
					}
				}
			}

			// Skill state machine, one step per tick. State 0 reads the approach style from
			// skills[][9] and records it in lastAction; the states after it move the caster, play
			// the attack, wait for the effect and bring the caster back before resetBattle.
			if (activeSkill != -1)
			{
				int lastFrame = animFrames[attrs[7]].length - 1;
				
		        switch (state)
		        {
		        	// 81 runs up then leaps (1 then 4), 82 and 84 vanish and reappear at the
		        	// target (2 then 5), 83 leaps straight in when the target slot is exactly
		        	// three away and targetSlot is set (3) and otherwise acts like 81, 85 and 86
		        	// stay put and play action 16 or 14 (16). Other styles keep state 0.
		        	case 0:
		        		if (skills[activeSkill][9] == 81)
		        		{
		        			setAction(0, 0, 5);
		        			state = 1;
		        		}
		        		
		        		else if (skills[activeSkill][9] == 82 || skills[activeSkill][9] == 84)
		        		{
		        			setAction(0, 0, 2);
		        			state = 2;
		        		}
		        		
		        		else if (skills[activeSkill][9] == 83)
		        		{
		        			int distance = Math.abs(game.targetId - stats[13]);
		        			
		        			if (distance == 3 && game.targetSlot != -1)
		        			{
		        				setAction(0, 0, 4);
		        				state = 3;
		        				game.moveTicks = 2;
		        			}
		        			
		        			else
		        			{
		        				setAction(0, 0, 5);
		        				state = 1;
		        			}
		        		}
		            	
		        		else if (skills[activeSkill][9] == 85)
		        		{
		        			state = 16;
		        			setAction(0, 0, 16);
		        		}
		        		
		        		else if (skills[activeSkill][9] == 86)
		        		{
		        			state = 16;
		        			setAction(0, 0, 14);
		        		}
		        		
		        		lastAction = state;
		        		break;
		    
		        	// When the run-up ends, the leap (action 6, state 4) starts.
		        	case 1:
		        		if (attrs[6] == lastFrame)
		        		{
		        			setAction(0, 0, 6);
		        			state = 4;
		        		}
		        		
		        		break;
		        		
		        	// When the vanish ends, the unit appears at the target with action 3 and waits
		        	// in state 5.
		        	case 2:
	        			if (attrs[6] == lastFrame)
	        			{
	        				setAction(0, 0, 3);
	        				stats[0] = targetX;
	        				stats[1] = targetY;
	        				state = 5;
	        			}
	        			
	        			break;
		        		
        			// Straight line from start to target over moveTicks ticks; at moveTick 1 of 2
        			// the unit is halfway. On arrival it attacks the first time and finishes the
        			// second.
        			case 3:
        				game.dirtyFlags = 2;

        				if (game.moveTick >= game.moveTicks)
	        			{
		        			game.moveTick = 0;
		        			
	        				if (phaseDone == 0)
	        				{
	        					setAction(0, 0, skills[activeSkill][11]);
			        			
	        					// skills[][13] picks the attack: 0 melee only (6), 1 effect only
	        					// (7), 2 melee with an effect (8).
	        					if (skills[activeSkill][13] == 0)
	        						state = 6;
			            		
	            				else if (skills[activeSkill][13] == 1)
	            					state = 7;
		            		
		            			else if (skills[activeSkill][13] == 2)
		            				state = 8;
		        			
		            			phaseDone = 1;
	        				}
		        		
	            			else
	            			{
	            				setAction(0, 0, 0);
	            				
	            				if (stats[3] <= (stats[5] * 10) / 100)
	            					setAction(0, 0, 10);
	            				
	            				resetBattle();
	            			}
	        			}
	        			
	        			else
	        			{
	        				game.moveTick ++;
	        				stats[0] = (short)(startX + ((targetX - startX) * game.moveTick) / game.moveTicks);
	        				stats[1] = (short)(startY + ((targetY - startY) * game.moveTick) / game.moveTicks);
	        			}
	        			
	        			break;

        			// Leap: position is interpolated as in state 3 while jumpOffset rises by
        			// Canvas.height / 15 - 2 * tick during the first half and falls by the
        			// mirrored amount. With height 320 and 8 ticks it climbs 19, 17, 15, 13 to 64,
        			// then drops 15, 17, 19 to 13 before landing resets it to 0.
        			case 4:
        				game.dirtyFlags = 2;
        				game.moveTick ++;

        				if (game.moveTick >= game.moveTicks)
        				{
            				// On landing the unit snaps to the target, takes its tile and plays
            				// action 7 in state 5.
            				setAction(0, 0, 7);
        					stats[0] = targetX;
        					stats[1] = targetY;
        					short tile[] = new short[2];
        					game.convertCoords(stats[0], stats[1], tile, true);
        					attrs[0] = (byte) tile[0];
        					attrs[1] = (byte) tile[1];
        					state = 5;
        					game.moveTick = 0;
        					jumpOffset = 0;
        				}
        				
        				else
        				{
        					if (game.moveTick <= game.moveTicks / 2)
        						jumpOffset += (Canvas.height / 15 - (game.moveTick << 1));

        					else
        						jumpOffset -= (Canvas.height / 15 - ((game.moveTicks - game.moveTick) << 1));
        					
	        				stats[0] = (short)(startX + ((targetX - startX) * game.moveTick) / game.moveTicks);
	        				stats[1] = (short)(startY + ((targetY - startY) * game.moveTick) / game.moveTicks);
	        				stats[1] -= jumpOffset;
        				}
        				
        				break;

        			// Waits for the arrival animation to end, then attacks or, once phaseDone is
        			// set, finishes exactly as state 3 does.
        			case 5:
	        			game.dirtyFlags = 2;
	        			
	        			if (attrs[6] == lastFrame)
	        			{
	        				if (phaseDone == 0)
	        				{
	        					setAction(0, 0, skills[activeSkill][11]);
			        			
	        					if (skills[activeSkill][13] == 0)
	        						state = 6;
			            		
	            				else if (skills[activeSkill][13] == 1)
	            					state = 7;
		            		
		            			else if (skills[activeSkill][13] == 2)
		            				state = 8;
		        			
		            			phaseDone = 1;
	        				}
		        		
	            			else
	            			{
	            				setAction(0, 0, 0);
	            				
	            				if (stats[3] <= (stats[5] * 10) / 100)
	            					setAction(0, 0, 10);
	            				
	            				resetBattle();
	            			}
	        			}
	        			
	        			break;

	        		// Melee: every frame whose data carries an attack box (readFrameInfo result
	        		// bit 1) tests that box against the targets.
	        		case 6:
	        			if (attrs[6] != 0)
	        		        if ((readFrameInfo(attrs[7], attrs [6], 1) >> 1 & 1) == 1)
	        		        {
	        		            short hitBox[] = new short[4];
	        		            hitBox[0] = (short)(hitOffset[0] + stats[0]);
	        		            hitBox[1] = (short)(hitOffset[1] + stats[1]);
	        		            hitBox[2] = (short)(hitOffset[2] + stats[0]);
	        		            hitBox[3] = (short)(hitOffset[3] + stats[1]);
	        		            attackArea(hitBox, 3);
	        		        }
	        			
	        			// At the end the caster returns the way it came: leaping approaches (1 and
	        			// 3) go to state 10, others to 11.
	        			if (scripted == false)
	        				if (attrs[6] == lastFrame)
	        				{
	        					setAction(0, 0, 0);
	        					
	        		        	if (stats[3] <= (stats[5] * 10) / 100)
	        		        		setAction(0, 0, 10);
		        		        	
	        					if (lastAction == 1 || lastAction == 3)
	        						state = 10;
	        					
	        					else
	        						state = 11;
	        				}
	        					
	        			break;
		        
	        		// The effect is launched skills[][10] frames before the end; a phase-1 battle
	        		// then moves to phaseStep 2. For style 1 the effect wait is a fixed tick count
	        		// chosen by screen width.
	        		case 7:
	        			if (attrs[6] == (lastFrame - skills[activeSkill][10]))
	        			{
	        				game.launchEffect (this, true);
	        				
	        				if (game.battlePhase == 1)
	        					game.phaseStep = 2;
	        			}
	        			
	        			if (attrs[6] == lastFrame)
	        			{
	        				setAction(0, 0, 0);
		            		
	        				if (stats[3] <= (stats[5] * 10) / 100)
	        					setAction(0, 0, 10);
	        				
            				game.effectTick = 0;
            				
            				if (skills[activeSkill][13] == 1)
            				{
            					if (Canvas.width == 320)
            						frames = 32;
            					
            					else if (Canvas.width == 240)
            						frames = 30;
            				
            					else if (Canvas.width == 208)
            						frames = 26;
            				
            					else if (Canvas.width == 176)
            						frames = 23;
            				
            					else
            						frames = 20;		        					
            				}
            				
            				state = 12;
	        			}
	        			
	        			break;

	        		// Melee plus effect: the wait is the effect unit's animation length plus one,
	        		// times the frame delay scaled by castMul when above 1: 10 frames with delay 2
	        		// give 22.
	        		case 8:
	        			if (attrs[6] != 0)
	        		        if ((readFrameInfo(attrs[7], attrs [6], 1) >> 1 & 1) == 1)
	        		        {
	        		            short hitBox[] = new short[4];
	        		            hitBox[0] = (short)(hitOffset[0] + stats[0]);
	        		            hitBox[1] = (short)(hitOffset[1] + stats[1]);
	        		            hitBox[2] = (short)(hitOffset[2] + stats[0]);
	        		            hitBox[3] = (short)(hitOffset[3] + stats[1]);
	        		            attackArea(hitBox, 3);
	        		        }
	        			
	        			if (attrs[6] == (lastFrame - skills[activeSkill][10]))
	        			{
	        				game.launchEffect (this, false);
	        				
	        				if (game.battlePhase == 1)
	        					game.phaseStep = 2;
	        			}
	        			
	        			if (attrs[6] == lastFrame)
	        			{
	        				// An action-16 opening goes back to its attack action instead of idle.
	        				if (lastAction == 16)
	        					setAction(0, 0, skills[activeSkill][11]);
	        				
	        				else
	        					setAction(0, 0, 0);
		            		
	        				if (stats[3] <= (stats[5] * 10) / 100)
	        					setAction(0, 0, 10);
	        				
            				game.effectTick = 0;
            				frames = (short)(game.effectUnit.animFrames[game.effectUnit.attrs[7]].length + 1);
            				int delay = (statBits & 0xf) * castMul;
            				
            				if (delay > 1)
            					frames *= delay;
            				
            				state = 12;
	        			}
	        			
	        			break;

	        		// Return leap: start and target are swapped, phaseDone is set, and state 1
	        		// replays the run-up and leap so that state 5 finishes the turn on landing.
	        		case 10:
	        			((GamePanel)game.panels.elementAt(0)).statusText = "";

	        			short swap = targetX;
	        			targetX = startX;
	        			startX = swap;
	        			swap = targetY;
	        			targetY = startY;
	        			startY = swap;
	        			setAction(0, 0, 5);
	        			state = 1;
	        			phaseDone = 1;
	        			game.mapRenderer.letterbox = false;
	        			break;

	        		// Return vanish: target becomes the start point and state 2 replays the
	        		// vanish, after which state 5 finishes.
	        		case 11:
	        			((GamePanel)game.panels.elementAt(0)).statusText = "";
	        			
	        			targetX = startX;
	        			targetY = startY;
	        			phaseDone = 1;
	        			setAction(0, 0, 2);
	        			state = 2;
	        			game.mapRenderer.letterbox = false;
	        			break;

	        		// Waits frames ticks for the effect, then hides the effect unit and chooses
	        		// how the caster returns; during phase 2 it hands phaseStep 3 to the game and
	        		// waits in state 13 instead.
	        		case 12:
	        			game.effectTick ++;
	        			
	        			if (game.effectTick > frames)
	        			{
	        				game.effectUnit.active = false;

	        				if (lastAction == 16)
	        					state = 15;
	        				
	        				else
	        				{
	        					if (lastAction == 4 || lastAction == 7 || lastAction == 8)
	        						state = 15;
	        					
	        					else
	        					{
	        						if (lastAction == 1 || lastAction == 3)
	        							state = 10;
	        						
	        						else
	        							state = 11;
	        					}
	        				}
	        				
	        				game.effectTick = 0;
	        				
	        				if (game.battlePhase == 2)
	        				{
	        					game.phaseStep = 3;
	        					state = 13;
	        				}
	        			}
	        			
	        			break;
	        			
	        		// Finishes once the game has moved the battle to phase 5.
	        		case 13:
	        			if (game.battlePhase == 5)
            			{
            				setAction(0, 0, 0);
            				
    	        			if (stats[3] <= (stats[5] * 10) / 100)
    	        				setAction(0, 0, 10);
            				
    		        		resetBattle();
            			}
	        			
	        			break;

	        		case 14:
	        			game.effectTick ++;

	        			if (game.effectTick > frames)
	        			{
            				setAction(0, 0, 0);
            				
    	        			if (stats[3] <= (stats[5] * 10) / 100)
    	        				setAction(0, 0, 10);
            				
    	        			resetBattle();
	        			}
	        			
	        			break;

	        		// Immediate finish for casters that stood still.
	        		case 15:
        				setAction(0, 0, 0);
        				resetBattle();
	        			break;

	        		// Standing cast: at the launch frame it records lastAction 16 and moves to
	        		// state 7 or 8 with the effect started.
	        		case 16:
	        			if (attrs[6] == (lastFrame - skills[activeSkill][10]))
	        			{
	        				lastAction = 16;
	        				
	        				if (skills[activeSkill][13] == 1)
		        			{
		        				state = 7;
		        				game.launchEffect (this, true);
		        			}
		        			
		        			else if (skills[activeSkill][13] == 2)
		        			{
		        				state = 8;
		        				game.launchEffect (this, false);
		        			}
	        			}
	        			
	        			break;
	        	}
			}
			
			return false;
		}

        // Hidden units on the map do nothing more.
        if (attrs[7] == -1 && game.mode != 2)
        	return false;

        switch (attrs[10])
        {
            // Idle: attrs[4] counts down a pause; after a full animation cycle with the pause
            // over, units of kind above 1 on the map call scriptRunner.updateActor with code 0
            // unless input is locked.
            case 0:
                if (attrs[4] > 0)
                    attrs[4] --;

                if (looped == 1 && kind > 1)
                    if (game.mode < 2)
                        if (attrs[4] == 0)
                            if (!game.inputLocked)
                            	game.scriptRunner.updateActor(this, 0, kind);

                break;

            // Walking: queued waypoints come first; units of kind above 1 without a queue head for
            // attrs[27], attrs[28]. Then one step of attrs[22] pixels is tried in attrs[9] and
            // checked for blockers.
            case 1:
                if (animFrames != null)
                {
                    byte dirs[] = new byte[5];
                    short[] dest = new short[2];

                    if (moveQueue != null && moveQueue.size() > 0)
                    {
                    	byte waypoint[] = (byte[]) moveQueue.firstElement();
                    	game.tileToPixel(waypoint[0], waypoint[1], dest);
                    	
                        // A waypoint counts as reached when both axes are within one step length.
                        if (Math.abs(stats[0] - dest[0]) <= attrs[22] && Math.abs(stats[1] - dest[1]) <= attrs[22])
                        	moveQueue.removeElement(waypoint);
                        
                        else
                        {
                            getDirection(dirs, dest[0], dest[1]);
                        	
                            attrs[9] = dirs[0];
                            // The walk animations start at 4, one per direction; attrs[9] + 8
                            // gives the vehicle set and attrs[9] + 8 * player attrs[60] the
                            // player's block for units with attrs[13] equal to 1.
                            attrs[7] = (byte)(dirs[4] + 4);
                            
                            if (Game.vehicleMode == 1 && kind == 1 && attrs[13] == 1 && game.mode != 2)
                            	attrs[7] = (byte)(attrs[9] + 8);
                            
                            if (Game.vehicleMode != 1 && kind == 1 && attrs[13] == 1 && game.mode != 2)
                            	attrs[7] = (byte)(attrs[9] + 8 * game.player.attrs[60]);
                            
                            attrs[11] = (byte)(attrs[7] % 4);
                            game.scriptRunner.checkStuck(this);
                        }
                        
                        // Once the queue empties, kind 1 turns to idle facing its last direction.
                        if (moveQueue.size() == 0)
                        {
                            if (kind == 1)
                            	updateFrame(attrs[9] % 4, attrs[9] % 4, 0);
                            
                            attrs[40] = 0;
                        }
                    }
                    
                    else if (kind > 1)
                    {
                        // Without a wander target, or while input is locked, the unit stands,
                        // calls updateActor with code 1 and ends the tick.
                        if (attrs[27] == -1 || attrs[28] == -1 || game.inputLocked == true)
                        {
                            updateFrame(attrs[9] % 4, attrs[9] % 4, 0);

                            game.scriptRunner.updateActor(this, 1, kind);
                            game.dirtyFlags |= 2;
                            
                            return false;
                        }
                      
                        game.tileToPixel(attrs[27], attrs[28], dest);
                      
                        if (Math.abs(stats[0] - dest[0]) <= attrs[22] && Math.abs(stats[1] - dest[1]) <= attrs[22])
                        {
                            if (kind > 1)
                            {
                                attrs[27] = -1;
                                attrs[28] = -1;
                                attrs[40] = 0;
                            }
                        }
                      
                        else if (game.chance(15))
                        {
                        	// Off target, the unit re-aims only on a 15 percent roll each tick, so
                        	// its path wanders.
                        	getDirection(dirs, dest[0], dest[1]);
                        
                            attrs[9] = dirs[0];
                            attrs[7] = (byte)(dirs[4] + 4);
                            attrs[11] = (byte)(attrs[7] % 4);
                            game.scriptRunner.checkStuck(this);
                        }
                    }
                    
                    // Next position one step ahead; the encounter check below may cancel the step.
                    short[] nextPos = game.stepPosition(stats[0], stats[1], attrs[22], attrs[9]);
                    short wx = nextPos[0], wy = nextPos[1];
                    
                    if (Game.encounterDelay > 0 && kind == 1)
                    	wy = wx = 0;
                    
                    // Each map step of kind 1 outside the vehicle counts down Game.encounterSteps;
                    // at zero the step is dropped and a five-tick encounter delay starts, which
                    // freezes every unit in mode 1.
                    if (kind == 1 && game.mode == 1 && Game.vehicleMode != 1 && !game.inputLocked)
                    	if (--Game.encounterSteps <= 0)
                    	{
                    		Game.encounterDelay = 5;
                    		break;
                    	}
                    
                    Unit blocker;
                    // Bits 16 to 23 and 24 to 31 of statBits are passed to findUnitAt as its two
                    // filters.
                    blocker = game.findUnitAt(wx, wy, (statBits >> 16) & 0xff, (statBits >>> 24), this, true, null, 3);

                    // Another unit is in the way. For kind 1 the queue is dropped; touching a
                    // spriteless unit ends the tick with true, and an animated one gets event 4
                    // and may end it too. For other kinds, bumping into a unit whose attrs[13] is
                    // 1 runs this unit's own event 4, then it stands idle. While input is locked
                    // the blocker is ignored, and spriteless blockers never stop kinds other than
                    // 1.
                    if (blocker != null && blocker != this)
                    {
                        if (kind == 1)
                        {
                            if (!game.inputLocked)
                            {
                            	moveQueue.removeAllElements();

                            	if (blocker.animFrames == null)
                            		return true;

                            	else if (blocker.update(4, 0))
                            		return true;
                            }

                            else
                            	blocker = null;
                        }
                        
                        else if (blocker.animFrames != null)
                        {
                        	if (!game.inputLocked)
                            {
                        		if (blocker.attrs[13] == 1)
                            		if (update(4, 0))
                            			return true;

                        		updateFrame(attrs[9] % 4, attrs[9] % 4, 0);
                            }
                        	
                        	else
                        		blocker = null;
                        }

                        if (blocker != null)
                            if (blocker.animFrames == null)
                            	blocker = null;
                    }

                    else if (blocker != null)
                    {
                        // findUnitAt returned this unit itself: kinds above 1 stand idle, and kind
                        // 1 with a pending slide direction tries a half-length step that way,
                        // moving only if that spot is free.
                        if (kind > 1)
                        	updateFrame(attrs[9] % 4, attrs[9] % 4, 0);
                        
                        else if (game.player.slideDir >= 0)
                        {
                            byte dir = game.player.slideDir;
                            
                            dest = game.stepPosition (stats[0], stats[1], attrs[22] / 2, dir);
                            short xx = dest[0], yy = dest[1];
                            
                            if (game.findUnitAt(xx, yy, (statBits >> 16) & 0xff, (statBits >>> 24), this, true, null, 3) == null)
                            {
                                attrs[7] = (byte)(dir + (attrs[10] << 2));
                                stats[0] = xx;
                                stats[1] = yy;
                                dest = game.convertCoords(stats[0], stats[1], null, true);
                                attrs[0] = (byte) dest[0];
                                attrs[1] = (byte) dest[1];
                            }
                            
                            if (Game.vehicleMode == 1 && kind == 1 && attrs[13] == 1 && game.mode != 2)
                            	attrs[7] = (byte)(attrs[9] + 8);
                            
                            if (Game.vehicleMode != 1 && kind == 1 && attrs[13] == 1 && game.mode != 2)
                            	attrs[7] = (byte)(attrs[9] + 8 * game.player.attrs[60]);
                            
                            game.player.slideDir = -1;
                        }
                    }

                    // The step is free: the walking animation is refreshed, the position and tile
                    // are updated and a redraw is flagged.
                    if (blocker == null)
                    {
                        if (attrs[10] != 0)
                        {
                        	attrs[7] = (byte)(attrs[9] + 4);
                        	
                            if (Game.vehicleMode == 1 && kind == 1 && attrs[13] == 1 && game.mode != 2)
                            	attrs[7] = (byte)(attrs[7] + 8);
                            
                            if (Game.vehicleMode != 1 && kind == 1 && attrs[13] == 1 && game.mode != 2)
                            	attrs[7] = (byte)(attrs[7] + 8 * game.player.attrs[60]);
                        }
                        
                        stats[0] = wx;
                        stats[1] = wy;
                        short tile[] = game.convertCoords(stats[0], stats[1], null, true);
                        attrs[0] = (byte) tile[0];
                        attrs[1] = (byte) tile[1];
                        game.dirtyFlags |= 2;
                    }
                    
                    // The camera tracks a selected unit of kind above 1 when following is on.
                    if (kind > 1 && selected)
                        if (game.followSelected)
                        	game.mapRenderer.followSprite(this);
                }
                break;
        }

        // Kind 1 receives the key after movement, unless input is locked.
        if (((statBits >> 4) & 0x3f) == 1 && !game.inputLocked)
        	onEvent(key, frameAdvanced == 1);

        // A nonzero stats[2] counts down once per tick and, on reaching zero, fires event 2 of the
        // unit's own script.
        if (stats[2] > 0)
        {
        	stats[2] --;

            if (stats[2] <= 0)
                if (attrs[8] > 0)
                	game.scriptRunner.executeCommands(game.scriptCode[attrs[8]], 2, game.mapFlag(-1, attrs[8], 0, false), game.mapFlag(-1, 0, 0, false), game.scriptData[attrs[8]], this);
        }

        return false;
    }
	

	/**
	 * Queues a floating number that lasts as many ticks as digit animation 1 has frames, subtracts
	 * the damage, and records the largest hit on slots 0 to 2 in records[4]. A unit brought to
	 * zero or below is clamped to 0, loses its status and plays action 10; records[1] counts those
	 * in slots 0 to 2.
	 */
	private void applyDamage (Unit unit, int damage)
	{
		unit.popups.addElement(new short[]{(short)damage, (short)((short[]) game.canvas.digitFrames.elementAt(1)).length, 2, (short)game.random(5), (short)((short[]) game.canvas.digitFrames.elementAt(1)).length});
		unit.stats[3] -= damage;
		
		if (unit.stats[13] < 3)
		{
			if (damage > game.records[4])
				game.records[4] = damage;
		}

		if (unit.stats[3] <= 0)
		{
			unit.attrs[53] = 0;
			unit.attrs[54] = 0;
			
			if (unit.stats[13] < 3)
				game.records[1] ++;

			unit.stats[3] = 0;
			unit.setAction(0, 0, 10);
		}	
	}

	
	/**
	 * Only the last remaining turn of a status clears it, together with its strength.
	 */
	private void clearStatus ()
	{
		if (attrs[54] == 0)
		{
			attrs[53] = 0;
			attrs[55] = 0;
		}
	}
	
	
	/**
	 * MP cost rises by twice the step per level: level 3, step 2, base 5 costs 2 * 2 * 2 + 5 = 13;
	 * a base of 0 keeps the skill free at every level.
	 */
	public static int calcMpCost (byte level, byte perLevel, byte base)
    {
        if (base == 0)
            return 0;

        return (perLevel * (level - 1) << 1) + base;
    }
	
	
	/**
	 * Linear in level: level 3, step 2, base 5 gives 9; a base of 0 gives no power.
	 */
	private static int calcSkillPower (byte level, byte perLevel, byte base)
    {
        if (base == 0)
            return 0;

        return perLevel * (level - 1) + base;
    }
	
	
	/**
	 * Target kinds 2 and above hit a whole side; 0 and 1 hit one unit.
	 */
	private static boolean targetsAll (byte targetKind)
    {
        if (targetKind > 1)
            return true;

        return false;
    }

	
	/**
	 * Single-target skills start on a random party slot from 0 to 2 and walk down, wrapping to 2,
	 * until an active hero that is not done is found, so at least one must exist or the search
	 * never ends. Whole-side skills start with target -1, and target kind 3 also sets
	 * game.specialUsed.
	 */
	private void performSkill (byte skill)
	{
		int slot = -1;
		
		if (targetsAll(skills[skill][5]) == false)
		{
			slot = game.randomRange(0, 2);
	            
			while (game.party[slot].active != true || game.party[slot].isDone(false) == true)
			{
				slot --;

				if (slot < 0)
					slot = 2;
			}

			game.targetSlot = (byte) slot;
			startSkill (skill, (byte) game.party[slot].stats[13]);
			return;
		}
        
		startSkill (skill, (byte)-1);
            
		if (skills[skill][5] == 3)
			game.specialUsed = true;
	}
	
	
	/**
	 * Applies this unit's attack box to every battle unit on the other side that is still
	 * standing, was marked as a target by this caster in attrs[41], and overlaps the box.
	 * attrs[51] and attrs[52] store the animation and frame of the last hit so a single frame
	 * cannot hit the same unit twice.
	 */
	private void attackArea (short [] hitBox, int m)
	{
        Unit unit;

        for (int i = 0; i < game.battleUnits.size(); i ++)
        {
        	unit = (Unit) game.battleUnits.elementAt(i);
            
        	if (unit.isDone(true) != true)
                if (getSide () != unit.getSide ())
                    if (unit.attrs[41] == (byte)stats[13])
                        if (unit.intersects (hitBox))
                            if (unit.attrs[51] != attrs[7] || unit.attrs[52] != attrs[6])
                            {
                                unit.attrs[51] = attrs[7];
                                unit.attrs[52] = attrs[6];
                            	
                                // The hit test is rolled once per skill and reused for later
                                // frames; a scripted unit rolls with the acting enemy or active
                                // hero as attacker instead of itself.
                                if (unit.hitResult == -1)
                                {
                                    if (scripted == false)
                                    	unit.hitResult = resolveAttack (unit, this);
                                	
                                	else
                                	{
                                    	if (game.actingIndex < 3)
                                    		unit.hitResult = resolveAttack(unit, game.enemies[game.actingIndex]);
                                    	
                                    	else
                                    		unit.hitResult = resolveAttack(unit, game.party[game.partyIndex]);
                                	}
                                }

                                // A miss plays action 8 once and skips the damage.
                                if (unit.hitResult == 0)
                                {
                                	if (unit.attrs[7] != 8)
                                        unit.setAction (0, 0, 8);                                	

                                	continue;
                                }
                            	
                                // Multi-hit budget: after a counted hit lastHitFrame holds that
                                // frame plus one, the next hitting frame only clears it, and the
                                // one after counts again. Damage applies while the decremented
                                // budget is nonzero, so a budget of 3 deals two hits.
                                if (unit.chainCount > 0)
                                {
                                    if (unit.lastHitFrame != 0)
                                    {
                                        if (unit.lastHitFrame != attrs[6] + 1)
                                        	unit.lastHitFrame = 0;
                                    
                                        continue;
                                    }
                                    
                                	unit.chainCount --;
                                	unit.lastHitFrame = (byte)(attrs[6] + 1);
                                }

                                // For a skill that is not multi-hit the attacker's own
                                // lastHitFrame lets only one target take damage per frame.
                                if (unit.chainCount != 0)
                                {
                                	if (!game.multiHit && this.chainCount < 0)
                                        if (this.lastHitFrame != attrs[6] + 1)
                                        	this.lastHitFrame = (byte)(attrs[6] + 1);
                                    
                                        else
                                        	continue;

                                    if (unit.attrs[7] != 9)
                                        unit.setAction (0, 0, 9);

                                    // The first spark uses attrs[43] with type 0; if it is still
                                    // running a second uses attrs[49] with type 1.
                                    if (unit.attrs[43] <= 0)
                                    {
                                        unit.attrs[43] = 4;
                                        unit.attrs[45] = 0;
                                    }
                                    
                                    else if (unit.attrs[49] <= 0)
                                    {
                                        unit.attrs[49] = 4;
                                        unit.attrs[50] = 1;
                                    }
                                    
                                    // The damage was fixed in stats[11] when the hit was resolved,
                                    // so each chained hit deals the same amount.
                                    applyDamage (unit, unit.stats[11]);
                                }
                            }
        }
	}
	
	
	/**
	 * Rolls one attack and leaves its damage in defender.stats[11], returning 1 on a hit and 0 on
	 * a miss. Damage is power * (power - defense + random(15)) / 100: power 100, defense 50 and a
	 * roll of 5 give 55. Low attacker HP raises the double-damage chance, and a hit also shakes
	 * the screen and may inflict a status.
	 */
	private byte resolveAttack (Unit defender, Unit attacker)
    {
        boolean isMagic, hitEvent;
        int e, f, power, skillBonus, h;
        BuildQueue defendingHero, attackingHero;

        isMagic = false;
        hitEvent = false;

        // The same skill data field that addSkill stores as the target kind decides: values 1 and
        // 2 count as magic.
        if (Canvas.readField(game.canvas.skillData, attacker.skills[attacker.activeSkill][0], 1, 0, null, false) == 1)
            isMagic = true;

        else if (Canvas.readField(game.canvas.skillData, attacker.skills[attacker.activeSkill][0], 1, 0, null, false) == 2)
            isMagic = true;

        defendingHero = null;
        attackingHero = null;

        if (defender.stats[13] >= 3)
            defendingHero = (BuildQueue) defender;

        if (attacker.stats[13] >= 3)
        	attackingHero = (BuildQueue) attacker;

        f = 0;
        
        // A hero defends with its equipment, lowered by status 6 or raised by status 4 by
        // attrs[55] percent. Other units have no defense up to level 20; above it stats[19] scales
        // with level and data field 17: level 21, factor 2 and stats[19] = 40 give 20 * 2 * 40 /
        // 148 + 40 = 50.
        if (defender.stats[13] >= 3)
        {
        	f = getDefensePower(defendingHero);
            
        	if (defendingHero.attrs[53] == 6)
                f -= (f * defendingHero.attrs[55]) / 100;
            
        	else if (defendingHero.attrs[53] == 4)
                f += (f * defendingHero.attrs[55]) / 100;
        }
        
        else
        {
            if (defender.attrs[5] <= 20)
                f = 0;
            
        	else
            {
            	e = Canvas.readField(game.canvas.unitData, defender.attrs[20], 17, 0, null, false);
                f = ((defender.attrs[5] - 1) * e * defender.stats[19]) / 148 + defender.stats[19];
            }
        }
        
        e = 0;

        // Cheat mode forces a sure hit for 9999 damage below and computes the magic bonus as if at
        // level 20 with a step of 80.
        if (game.cheatMode)
        	e = 20;

        if (isMagic)
        {
            // Non-hero attackers use stats[7] of the unit running the check.
            if (attacker.stats[13] >= 3)
            	power = getMagicAttack(attackingHero);
        	
            else
                power = stats[7];

            if (e > 0)
            	skillBonus = calcSkillPower((byte) e, (byte) 80, attacker.skills[attacker.activeSkill][6]);
            
            else
            	skillBonus = calcSkillPower(attacker.skills[attacker.activeSkill][1], attacker.skills[attacker.activeSkill][8], attacker.skills[attacker.activeSkill][6]);
            
            power += skillBonus;
            defender.stats[11] = (short)((power * (power - f + game.random(15))) / 100);
        }
		
        else
        {
            if (attacker.stats[13] >= 3)
            	power = getPhysAttack(attackingHero);
            
            else
                power = stats[7];
            
            power += calcSkillPower(attacker.skills[attacker.activeSkill][1], attacker.skills[attacker.activeSkill][8], attacker.skills[attacker.activeSkill][6]);
            defender.stats[11] = (short)((power * (power - f + game.random(15))) / 100);
        }
        
        h = 10;

        // Double-damage chance: 50 percent at or under 5 percent HP, 40 under 10, 30 under 25, 10
        // otherwise.
        if (attacker.stats[3] <= (attacker.stats[5] * 5) / 100)
        	h = 50;
        
        else if (attacker.stats[3] <= (attacker.stats[5] * 10) / 100)
        	h = 40;
        
        else if (attacker.stats[3] <= (attacker.stats[5] * 25) / 100)
        	h = 30;
        
        else if (attacker.stats[3] <= (attacker.stats[5] * 50) / 100)
        	h = 10;

        if (game.randomRange(1, 100) <= h)
            defender.stats[11] <<= 1;

        if (defender.stats[11] > 9999)
            defender.stats[11] = 9999;

        // A result of zero or less still deals 1 to 10.
        if (defender.stats[11] <= 0)
            defender.stats[11] = (short) game.randomRange(1, 10);

        if (attacker.skills[attacker.activeSkill][5] == 3)
        {
            hitEvent = true;
        }

        else
        {
            // Speed difference moves the hit chance from 90 with a floor of 30: attacker 40
            // against defender 80 gives 90 - 10 = 80 percent; 100 or more always hits.
            h = 90 + ((attacker.stats[10] - defender.stats[10]) / 4);

            if (h < 30)
                h = 30;

            if (h >= 100)
                hitEvent = true;
            
        	else if (game.chance(h))
                hitEvent = true;
        }
        
        if (e > 0)
        {
        	hitEvent = true;
            defender.stats[11] = 9999;
        }

        // A miss shows the miss icon for six ticks of attrs[46].
        if (hitEvent == false)
        {
            defender.missed = true;
            defender.attrs[46] = 6;
        }

        // battleStats[1] records that the slots 0 to 2 side landed a hit; battleStats[0] totals
        // damage dealt by heroes.
        if (hitEvent == true)
            if (attacker.stats[13] < 3)
                game.battleStats[1] = 1;

        if (hitEvent == true)
            if (attacker.stats[13] >= 3)
                game.battleStats[0] += defender.stats[11];

        if (hitEvent)
        {
        	game.mapRenderer.shakeTimer = 6;
            game.mapRenderer.shakeFlags = 0;
            // A hero's weapon affixes of type 2 or 3 may inflict status 7 or 8 for three turns;
            // when one does, the skill's own status is skipped.
            if (attacker.stats[13] >= 3)
            {
                f = 0;
                
                while (f < 3)
                {
                    if (((BuildQueue) attacker).slots[0][5 + (f << 1)] == 2 || ((BuildQueue) attacker).slots[0][5 + (f << 1)] == 3)
                    {
                        if (game.randomRange(1, 100) <= ((BuildQueue) attacker).slots[0][5 + (f << 1) + 1])
                        {
                            defender.attrs[46] = 7;
                            defender.attrs[53] = (byte)(((BuildQueue) attacker).slots[0][5 + (f << 1)] + 5);
                            defender.attrs[54] = 3;
                            
                            return 1;
                        }
                    }
                    
                    f ++;
                }
            }

            applyStatusEffect(defender, attacker);
        }
        
        return (byte)(hitEvent ? 1 : 0);
    }

	
	/**
	 * Armour from slots 1 to 3: item field 15 plus 5 per upgrade, half of stats[8], then the type
	 * 7 affix percent. Items 10, 12 and 8 with one upgrade and stats[8] = 40 give 55, and 10
	 * percent makes 60.
	 */
	final int getDefensePower (BuildQueue hero)
    {
        int base = 0, bonusPercent = 0;

        for (int i = 1; i < 4; i ++)
        {
            base += Canvas.readField(game.canvas.itemData, hero.slots[i][0], 15, 0, null, false) + 5 * hero.slots[i][4];
        }

        base += hero.stats[8] / 2;
        
        for (int i = 1; i < 4; i ++)
            for (int j = 0; j < 3; j ++)
            	if (hero.slots[i][5 + (j << 1)] == 7)
                    bonusPercent += hero.slots[i][5 + (j << 1) + 1];
        
        return (base * (bonusPercent + 100)) / 100;
    }
	

	/**
	 * Weapon field 13 plus 10 per upgrade when slot 0 is equipped, plus half of stats[7], scaled
	 * by type 6 affixes on slots 0 and 3 and by attrs[55] under status 2.
	 */
	final int getPhysAttack (BuildQueue hero)
    {
        int base = 0, bonusPercent = 0;

        if (hero.slots[0][2] > 0)
        {
            base += Canvas.readField(game.canvas.itemData, hero.slots[0][0], 13, 0, null, false) + 10 * hero.slots[0][4];
        }

        base += hero.stats[7] / 2;

        for (int i = 0; i < 3; i ++)
        	if (hero.slots[0][5 + (i << 1)] == 6)
                bonusPercent += hero.slots[0][5 + (i << 1) + 1];
        
        for (int i = 0; i < 3; i ++)
        	if (hero.slots[3][5 + (i << 1)] == 6)
                bonusPercent += hero.slots[3][5 + (i << 1) + 1];

        if (hero.attrs[53] == 2)
            bonusPercent += hero.attrs[55];
        
        return (base * (bonusPercent + 100)) / 100;
    }
	

	/**
	 * Same shape as getPhysAttack using weapon field 14, half of stats[9], type 7 affixes on slots
	 * 0 and 3, and status 3.
	 */
	final int getMagicAttack (BuildQueue hero)
    {
        int base = 0, bonusPercent = 0;

        if (hero.slots[0][2] > 0)
        {
            base += Canvas.readField(game.canvas.itemData, hero.slots[0][0], 14, 0, null, false) + 10 * hero.slots[0][4];
        }

        base += hero.stats[9] / 2;

        for (int i = 0; i < 3; i ++)
        	if (hero.slots[0][5 + (i << 1)] == 7)
                bonusPercent += hero.slots[0][5 + (i << 1) + 1];
        
        for (int i = 0; i < 3; i ++)
        	if (hero.slots[3][5 + (i << 1)] == 7)
                bonusPercent += hero.slots[3][5 + (i << 1) + 1];

        if (hero.attrs[53] == 3)
            bonusPercent += hero.attrs[55];
        
        return (base * (bonusPercent + 100)) / 100;
    }

    
	/**
	 * Effects 1 to 8 land with the chance in skill data field 8, setting the status for three
	 * turns and showing its icon; AI type 2 defenders resist effect 8. Effect 9 steals: the chance
	 * is field 8 plus (level - 1) times the step, taken from this unit's own skill row.
	 */
	private void applyStatusEffect (Unit defender, Unit attacker)
    {
		int skill, stealChance;

        if (defender.attrs[23] == 2 && attacker.skills[attacker.activeSkill][7] == 8)
            return;

        if (attacker.skills[attacker.activeSkill][7] > 0 && attacker.skills[attacker.activeSkill][7] < 9)
        {
            if (game.randomRange(1, 100) <= Canvas.readField(game.canvas.skillData, attacker.skills[attacker.activeSkill][0], 8, 0, null, false))
			{
				defender.attrs[46] = 7;
				defender.attrs[53] = attacker.skills[attacker.activeSkill][7];
				defender.attrs[54] = 3;
			}
        }
        
        else if (attacker.skills[attacker.activeSkill][7] == 9)
        {
            skill = attacker.activeSkill;
            stealChance = Canvas.readField(game.canvas.skillData, skills[skill][0], 8, 0, null, false);
            stealChance = (skills[skill][1] - 1) * skills[skill][8] + stealChance;
			GamePanel p = (GamePanel)game.panels.elementAt(0);
			
			if (game.chance(stealChance))
			{
				byte item;
				game.records[7] ++;
				
				// Either drop slot is tried with even odds and emptied; records[7] is counted
				// before the item is checked, and an empty slot (item 0) falls through to the
				// failure banner.
				if (game.chance(50))
				{
					game.player.addItem(defender.attrs[56], 4, 1);
					item = defender.attrs[56];
					defender.attrs[56] = 0;
				}
				
				else
				{
					game.player.addItem(defender.attrs[57], 4, 1);
					item = defender.attrs[57];
					defender.attrs[57] = 0;
				}
							
				// Success shows texts[111] with the item name; otherwise texts[110]. The banner
				// width is the text width plus 22.
				if (item != 0)
				{
					String [] itemName = {""};
					Canvas.readField(game.canvas.itemNames, item, 0, 0, itemName, false);
					p.titleText = game.texts[111] + itemName[0];
					p.bannerWidth = (byte)(game.canvas.font.stringWidth(p.titleText) + 22);
					p.bannerVisible = true;
					p.bannerTicks = 0;
					
					return;
				}
			}

			p.titleText = game.texts[110];
			p.bannerWidth = (byte)(game.canvas.font.stringWidth(p.titleText) + 22);
			p.bannerVisible = true;
			p.bannerTicks = 0;
        }
    }
	
	
	/**
	 * Decodes the frame data of animation anim, frame frame. hitOffset and castMul are reset
	 * first, so a frame without data leaves no box and a multiplier of 1. Kind 0 loads castMul
	 * from bits 26 to 29 and returns 1; kind 1 reads the attack box at the rectangle index in bits
	 * 13 to 25 and returns 2; kind 2 reads the body box from the low 13 bits and returns 4. A
	 * missing rectangle returns 0.
	 */
	private int readFrameInfo (int anim, int frame, int kind)
	{
		hitOffset[3] = 0;
		hitOffset[2] = 0;
		hitOffset[1] = 0;
		hitOffset[0] = 0;
		castMul = 1;
		int info = game.canvas.frameInfo(animFrames[anim][frame]);
		
		if (info != -1)
		{
			int result = 0;
			int rect;
			
			switch (kind)
			{
				case 0:
					castMul = (byte) ((info >> 26) & 0xf);
					result = 1;
					break;
					
				case 1:
					// packed hit box, each byte stored with a +128 bias
					if ((rect = game.canvas.rectData((info >> 13) & 0x1fff)) != 0)
					{
						// Each byte ends up as its unsigned value minus 128, so a stored 120
						// becomes -8.
						hitOffset[0] = (byte) ((byte) (rect >>> 24) - 128);
						hitOffset[1] = (byte) ((byte) (rect >> 16) - 128);
						hitOffset[2] = (byte) ((byte) (rect >> 8) - 128);
						hitOffset[3] = (byte) ((byte) rect - 128);
						result = 2;
					}
					
					break;
					
				case 2:
					if ((rect = game.canvas.rectData(info & 0x1fff)) != 0)
					{
						bounds[0] = (byte) ((byte) (rect >>> 24) - 128);
						bounds[1] = (byte) ((byte) (rect >> 16) - 128);
						bounds[2] = (byte) ((byte) (rect >> 8) - 128);
						bounds[3] = (byte) ((byte) rect - 128);
						result = 4;
					}
					
					break;
			}
			
			return result;
		}
		
		return 0;
	}
	
	
	/**
	 * Steps speed pixels in direction and updates the tile. Direction 0 does not move. With clamp
	 * set, moving +x (1) or -x (3) stops at limit; the return is true only on the call that
	 * clamps.
	 */
	private boolean moveToward (int speed, int direction, boolean clamp, int limit)
	{
		if (direction == 0)
			return false;
		
		short [] pos = game.stepPosition(stats[0], stats[1], speed, direction);
		boolean reached = false;
		stats[0] = pos[0];
		stats[1] = pos[1];
		
		if (clamp)
		{
			if (direction == 1)
			{
				if (stats[0] > limit)
				{
					stats[0] = (short) limit;
					reached = true;
				}
			}
			
			else if (direction == 3 && stats[0] < limit)
			{
				stats[0] = (short) limit;
				reached = true;
			}
		}
		
		short [] tile = game.convertCoords(stats[0], stats[1], null, true);
		attrs[0] = (byte) tile[0];
		attrs[1] = (byte) tile[1];
		return reached;
	}
	
	
	/**
	 * Fills the first free row (level 0) with the skill's data; with no free row nothing changes.
	 * A level of 0 or less becomes 1 so the row reads as used. A step of 90 or more marks the
	 * battle as a boss battle.
	 */
	public final void addSkill (byte skillId, byte skillLevel)
    {
		byte []skill;
		
		if (skillLevel <= 0)
			skillLevel = 1;
		
        for (int i = 0; i < skills.length; i ++)
        	if (skills[i][1] > 0)
                continue;
            
        	else
            {
               skill = skills[i];
               skill[0] = skillId;
               skill[1] = skillLevel;
               skill[3] = (byte) Canvas.readField (game.canvas.skillData, skillId, 3, 0, null, false);
               skill[4] = (byte) Canvas.readField (game.canvas.skillData, skillId, 4, 0, null, false);
               skill[5] = (byte) Canvas.readField (game.canvas.skillData, skillId, 1, 0, null, false);
               skill[6] = (byte) Canvas.readField (game.canvas.skillData, skillId, 2, 0, null, false);
               skill[7] = (byte) Canvas.readField (game.canvas.skillData, skillId, 5, 0, null, false);
               skill[8] = (byte) Canvas.readField (game.canvas.skillData, skillId, 7, 0, null, false);
               
               if (skill[8] >= 90)
            	   game.bossBattle = true;
               
               String [] skilltext = {""};
               Canvas.readField(game.canvas.skillData, skillId, 6, 0, skilltext, false);
               
               // Skill text is the approach style, then '/'-separated triples 'a%b%c' stored from
               // byte 10 in steps of three.
               if (skilltext[0].equals("") != true)
               {
                   String skillparts[] = Canvas.split(skilltext[0], '/');
                   skill[9] = (byte) Integer.parseInt(skillparts[0]);

                   int part = 0;
                   for (int j = 1; j < skillparts.length; j ++)
                   {
                       String skillfields[] = Canvas.split(skillparts[j], '%');
                       skill[10 + part * 3] = (byte) Integer.parseInt(skillfields[0]);
                       skill[10 + part * 3 + 1] = (byte) Integer.parseInt(skillfields[1]);
                       skill[10 + part * 3 + 2] = (byte) Integer.parseInt(skillfields[2]);
                       part ++;
                   }
               }
               
               break;
            }
    }

	   
   /**
    * Starts a skill for this caster: heroes pay MP, show the name and train the skill; then
    * targets are marked, the gauge refund set, the approach point chosen and the battle unit list
    * rebuilt. target is an enemy slot 0 to 2, -1 for a whole side, or 3 and up for the hero in
    * game.targetSlot.
    */
   protected final void startSkill (byte skill, byte target)
   {
      int level, e, f, hits;
      activeSkill = skill;

      if (stats[13] >= 3)
      {
         stats[4] -= calcMpCost (skills[activeSkill][1], skills[activeSkill][8], skills[activeSkill][3]);
      }

      if (stats[13] >= 3)
      {
    	  String [] skillname = {""};
    	  Canvas.readField (game.canvas.skillData, skills[skill][0], 0, 0, skillname, false);
          ((GamePanel)game.panels.elementAt(0)).statusText = skillname[0];
          
          // Training: each use adds settings[1], or 1 when it is 0; at 20 + (level - 1) * 10 uses,
          // 30 at level 2, the skill levels up to at most 5 and skill + 1 goes into the first free
          // learnedSkills entry, keeping 0 for empty.
          if (game.canvas.settings[1] == 0)
             skills[skill][2] ++;
          
          else
             skills[skill][2] += game.canvas.settings[1];
          
          if (skills[skill][2] >= 20 + (skills[skill][1] - 1) * 10 && skills[skill][1] < 5)
          {
        	  skills[skill][2] = 0;
        	  skills[skill][1] ++;
        	  
        	  for (int i = 0; i < game.learnedSkills [game.partyIndex].length; i ++)
        		  if (game.learnedSkills [game.partyIndex][i] == 0)
        		  {
        			  game.learnedSkills [game.partyIndex][i] = (byte)(skill + 1);
        			  break;
        		  }
          }
      }

      // Using a skill spends one turn of the caster's status.
      if (attrs[54] > 0)
      {
    	  attrs[54] --;
    	  
    	  if (attrs[54] == 0)
    		  attrs[53] = 0;
      }
      
      game.casterId = (byte) stats[13];
      hits = -1;
      
      // Multi-hit skills (type 3 in the second or third triple) give each target a hit budget of
      // the next byte plus one.
      if (skills[activeSkill][13] == 3)
      {
    	  hits = (byte)(skills[activeSkill][14] + 1);
    	  game.multiHit = true;
      }
      
      else if (skills[activeSkill][16] == 3)
      {
    	  hits = (byte)(skills[activeSkill][17] + 1);
    	  game.multiHit = true;
      }
      
      else
         game.multiHit = false;
      
      game.targetId = target;
      startX = (short) game.battlePositions[stats[13]][0];
      startY = (short) game.battlePositions[stats[13]][1];
      
      level = skills[activeSkill][1];
      e = skills[activeSkill][8];
      f = skills[activeSkill][4];
      
      // Gauge refund percent: f + (level - 1) * (101 - f) / (40 - step), capped at 100. With f =
      // 20, level 3 and step 10 it is 20 + 162 / 30 = 25, so the gauge restarts at 750 of 1000.
      if (f == 0)
         e = 0;
      
      else
         e = f + (level - 1) * (101 - f) / (40 - e);
      
      stats[14] = (short)((stats[15] * (100 - Math.min(e, 100))) / 100);
      
      // Targets are marked with the caster's slot in attrs[41] and given the hit budget;
      // attackArea hits only marked units.
      if (target > -1 == true && target < 3 == true)
      {
         game.enemies[target].attrs[41] = (byte) stats[13];
         game.enemies[target].chainCount = (byte)hits;
      }
      
      else if (target < 3)
      {
         if (stats[13] < 3)
         {
            for (f = 0; f < game.party.length; f ++)
               if (game.party[f].active == true && game.party[f].isDone(false) != true)
               {
                  game.party[f].attrs[41] = (byte) stats[13];
                  ((Unit) game.party[f]).chainCount = (byte)hits;
               }
         }
         
         else
         {
            for (f = 0; f < game.enemies.length; f ++)
               if (game.enemies[f] != null) 
               {
                  game.enemies[f].attrs[41] = (byte) stats[13];
                  game.enemies[f].chainCount = (byte)hits;
               }
         }
      }
      
      else
      {
         game.party[game.targetSlot].attrs[41] = (byte) stats[13];
         ((Unit) game.party[game.targetSlot]).chainCount = (byte)hits;
      }
      
      // Styles other than 81 and 82 move in 4 ticks, 81 and 82 in 8, and both stop tileOffset
      // pixels to one side of a battle position; a whole-side target aims at position 1 or 4
      // depending on the caster's side.
      if ((skills[activeSkill][9] == 81 || skills[activeSkill][9] == 82) == false)
      {
          game.moveTicks = 4;
          game.moveTick = 0;
          
          if (target > -1 == true && target < 3 == true)
          {
             targetX = (short)(game.battlePositions[target + 3][0] - tileOffset);
             targetY = (short) game.battlePositions[target + 3][1];
          }
         
          else if (target < 3 == true)
         {
            if (stats[13] < 3)
            {
               targetX = (short)(game.battlePositions[1][0] + tileOffset);
               targetY = (short) game.battlePositions[1][1];
            }
            
            else
            {
               targetX = (short)(game.battlePositions[4][0] - tileOffset);
               targetY = (short) game.battlePositions[4][1];
            }
         }
         
         else
         {
            targetX = (short)(game.battlePositions[target - 3][0] + tileOffset);
            targetY = (short) game.battlePositions[target - 3][1];
         }
      } 
      
      else
      {	
          game.moveTicks = 8;
          game.moveTick = 0;
          
          if (target > -1 == true && target < 3 == true)
          {
             targetX = (short)(game.battlePositions[target][0] + tileOffset);
             targetY = (short) game.battlePositions[target][1];
          }

          else if (target >= 3 == true)
          {
              targetX = (short)(game.battlePositions[target][0] - tileOffset);
              targetY = (short) game.battlePositions[target][1];
          }
          
          else if (stats[13] >= 3)
          {
              targetX = (short)(game.battlePositions[1][0] + tileOffset);
              targetY = (short) game.battlePositions[1][1];
          }
          
          else
          {
              targetX = (short)(game.battlePositions[4][0] - tileOffset);
              targetY = (short) game.battlePositions[4][1];
          }
      }
      
      // Target kind 3 starts battle phase 1, which moves every other unit in update.
      if (skills[activeSkill][5] == 3)
         game.battlePhase = 1;
      
      state = 0;
      jumpOffset = 0;
      // battleUnits is rebuilt with the caster's side refreshed first.
      game.battleUnits.removeAllElements();
      
      if (stats[13] < 3)
      {
          game.refreshParty();
          game.refreshEnemies();
      }
      
      else
      {
    	  game.refreshEnemies();
    	  game.refreshParty();
      }
      
      game.canvas.refresh();
   }
   
	
	/**
	 * Ends a turn: clears every unit's target mark, cached hit, chain and last hit, frees the turn
	 * with actingIndex -2, and checks the outcome. When every enemy is done the first enemy with a
	 * script runs event 14 and victory is set; when every active hero is dead a boss battle runs
	 * event 6 and sets defeat, otherwise canvas.gameOver is called.
	 */
	protected final void resetBattle ()
   	{
	    ((GamePanel) game.panels.elementAt( 0 )).statusText = "";
	    phaseDone = 0;
	    game.actingIndex = -2;
	    game.readySlot = -1;
	    game.battlePhase = 0;
	    activeSkill = -1;
	    state = -1;
	    
	    for (int i = 0; i < game.party.length; i ++)
	    {
	    	game.party[i].attrs[41] = -1; 
	    	((Unit) game.party[i]).hitResult = -1;
	    	((Unit) game.party[i]).chainCount = -1;
	    	((Unit) game.party[i]).lastHitFrame = 0;
	    	game.party[i].activeSkill = -1;
	    	game.party[i].attrs[51] = -1; 
	    	game.party[i].attrs[52] = -1; 
	    }
	    
	    for (int i = 0; i < game.enemies.length; i ++)
	    	if (game.enemies[i] != null)
	    	{
	    		game.enemies[i].attrs[41] = -1; 
	    		game.enemies[i].hitResult = -1;
	    		game.enemies[i].chainCount = -1;
	    		game.enemies[i].lastHitFrame = 0;
	    		game.enemies[i].activeSkill = -1;
	    		game.enemies[i].attrs[51] = -1; 
	    		game.enemies[i].attrs[52] = -1; 
	    	}
	    
	    game.effectUnit.hitResult = -1;
	    game.effectUnit.chainCount = -1;
	    game.effectUnit.moving = false;
	    game.effectUnit.lastHitFrame = 0;
	    // done starts at 1 and drops to 0 at the first enemy still standing.
	    int done = 1;
	    
	    for (int i = 0; i < game.enemies.length; i ++)
	    	if (game.enemies[i] != null)
	    		if (game.enemies [i].isDone (false) != true)
	    		{
	    			done = 0;
	    			break;
	    		}
	    
	    if (done != 0)
	    {
	    	for (int i = 0; i < game.enemies.length; i ++)
	    		if (game.enemies[i] != null)
	    			if (game.enemies[i].attrs[59] > 0)
	    			{
	    	    		game.scriptRunner.executeCommands(game.scriptCode[game.enemies[i].attrs[59]], 14, game.mapFlag(-1, game.enemies[i].attrs[59], 0, false), game.mapFlag(-1, 0, 0, false), game.scriptData[game.enemies[i].attrs[59]], this);
	    				break;
	    			}
	    	
	    	game.victory = true;
	    	game.waitTimer = 0;
	    	return;
	    }
	    
	    done = 1;
	    
	    for (int i = 0; i < game.party.length; i ++)
	    	if (game.party[i].active)
	    		if (game.party[i].isDead () != true)
	    		{
	    			done = 0;
	    			break;
	    		}
	    
	    if (done != 0)
	    {
	    	if (game.bossBattle)
	    	{
	    		for (int i = 0; i < game.enemies.length; i ++)
	    			if (game.enemies[i] != null)
	    				if (game.enemies[i].attrs[59] > 0)
	    				{
	    		    		game.scriptRunner.executeCommands(game.scriptCode[game.enemies[i].attrs[59]], 6, game.mapFlag(-1, game.enemies[i].attrs[59], 0, false), game.mapFlag(-1, 0, 0, false), game.scriptData[game.enemies[i].attrs[59]], this);
	    					break;
	    				}
	    		
				game.defeat = true;
				
				return;
	    	}
	    	
	    	game.canvas.gameOver();
	    }
   }
}
