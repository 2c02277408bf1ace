import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit
{
	protected boolean active, paralyzed, scripted, moving;
	protected Game game;
   
	protected short stats [];
	protected int expBar [];

	protected byte [][] itemSlots;
	private byte [] comboList;
	private Vector popups;
	private short [] altFrames;
	protected byte [] extraData, attrs, bounds;
	protected short [][] animFrames;
	protected Vector moveQueue;
	private byte [] hitOffset;
	protected byte [][] skills;
	private boolean missed, fullData;

	
	protected byte moveDir, homeSlot, lifeCount, effectTimer, effectFrame;
	protected byte jumpOffset, bonus, stance, moveIndex, activeSkill, state;
	protected short frames;
	private byte hitResult, chainCount, lastHitFrame, lastAction, tick, specialTick, phaseDone, comboIndex, speedMul, castMul;
	// statBits: bits 4-9 hold the unit kind, bits 0-3 the frame delay
	protected int statBits, spriteId;
	protected boolean inRange, busy, selected;
	private short startX, startY, targetX, targetY, spriteWidth, spriteHeight;
	
	// commands run for an event when the unit has no script of its own
	private static int []defaultScript = {273678753, 689963808, -1991245422};
	public static byte tileOffset = 30;
	
	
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
	
	
	final void allocate (boolean f)
	{
		if (f == true)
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
   
	
	final boolean isDone (boolean f)
	{
		int u;

		if (attrs[7] < 0)
			return true;

		if (game.mode == 2 && stats[3] <= 0)
			return true;

		if (f == true)
		{
			u = (statBits >> 4) & 0x3f;

			if (u >= 50)
				return true;
		}

		return false;
	}

	final boolean isDead ()
	{
		if (stats[3] <= 0)
			return true;

		return false;
	}   
   
   
	final boolean intersects (short []a)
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
		
		short []b = game.convertCoords(stats[0], stats[1], null, false), c = new short[]{(short) (b[0] + x1), (short) (b[1] + y1), (short) (b[0] + x2), (short) (b[1] + y2)}; 
		
        return Canvas.intersects(a, c);
	}

	final void setAction (int a, int b, int c)
	{
		if (game.mode < 2)
			return;
		
        attrs[9] = 0;
        attrs[10] = (byte) c;
        attrs[11] = 0;
        castMul = 1;
         
        if (animFrames == null)
            attrs[7] = -1;
         
        else
        {
            attrs[6] = 0;
            
            if (attrs[53] > 4 && c == 0)
            	attrs[7] = 12;
            
            else
            	attrs[7] = (byte) c;
        }
         
        if (stats[3] <= 0)
		{
			stats[14] = 0;
			attrs[53] = 0;
			attrs[54] = 0;
			attrs[55] = 0;
		}
    }	

   
	final void updateFrame (int a, int b, int c)
	{
		int u = (statBits >> 4) & 0x3f;
		attrs[9] = (byte) a;
	      
		attrs[10] = (byte) c;
		attrs[11] = (byte) b;
	      
        if (attrs.length > 14)
        	attrs[41] = -1;
        
        castMul = 1;
        
        if (animFrames == null)
        	attrs[7] = -1;
        
        else
        {
	        switch (attrs[10])
	        {
	        	case 0:
	        		attrs[12] = 0;
	        		attrs[6] = 0;
	        		attrs[7] = (byte) b;
	        		
	        		if (u == 1 && game.mode != 2 && Game.forcedAnim > 0)
	        			attrs[7] = Game.forcedAnim;
	            
	        		else if (u == 1 && game.mode != 2)
	        			switch (game.player.attrs[60])
	        			{
		        			case 1:
		                 		attrs[7] = (byte) (b + 8 * game.player.attrs[60]);
		                 		break;
		                 	
		                 	case 2:
		                 		attrs[7] = (byte) (b + 8 * game.player.attrs[60]);
		                 		break;
		                 	
		                 	case 3:
		                 		attrs[7] = (byte) (b + 8 * game.player.attrs[60]);
		                 		break;
		                 		
		                 	case 4:
		                 		attrs[7] = (byte) (b + 8 * game.player.attrs[60]);
		                 		break;
		                     
		                 	case 5:
		                 		attrs[7] = (byte) (b + 8 * game.player.attrs[60]);
		                 		break;
		                 	
		                 	case 6:
		                 		attrs[7] = (byte) (b + 8 * game.player.attrs[60]);
		                 		break;
		                 	
		                 	case 7:
		                 		attrs[7] = (byte) (b + 8 * game.player.attrs[60]);
		                 		break;
	        			}
	        		
	        		break;
	        	
	        	case 1:
	        		attrs[7] = (byte) (b + (attrs[10] << 2));
	    
	            	if (u == 1 && game.mode != 2)
	            		attrs[7] = (byte) (b + (attrs[10] << 2) + 8 * game.player.attrs[60]);
	        		
	        		break;
	           
	        	case 3:
	        		attrs[6] = 0;
	        		
	        		if (attrs[13] == 1)
	        			attrs[7] = (byte) (b + 20 + (attrs[12] << 2));
	        		
	        		else
	        			attrs[7] = (byte) (b + 12 + (attrs[12] << 2));
	        		
	        		break;
	        }
        }
	}
   
	
	final void gainLevels (int a, Unit u)
	{
		attrs[5] += 30;
		int d, e, f;

		if (attrs[5] >= 99)
			attrs[5] = 99;

		if (attrs[5] >= 99)
		{
			expBar[0] = 1;
			expBar[1] = 1;
		}
		
		else
			expBar[1] = Game.expToNext(attrs[5]);

		d = attrs[20] - 1;

		if (attrs[5] <= 30)
			e = 0;

		else if (attrs[5] <= 60)
			e = 1;
		
		else
			e = 2;

		f = 0;
		
		while (f < 30)
		{
			for (int i = 0; i < 4; i ++)
				stats[18 + i] += game.growthTable[d][e][(i * 2) + 1];

			f ++;
		}

		recalcStats(u);
		
		for (int i = 0; i < game.party.length; i ++)
			if (game.party[i].active)
				if (game.party[i].attrs[5] > game.records[3])
					game.records[3] = game.party[i].attrs[5];
	}
   

	final void loadOrLevel (int a, int c, boolean b)
	{
		int u = (statBits >> 4) & 0x3f;
		int e, f, g;
		byte d;

		if (u == 50 || u == 51)
			return;

		e = 0;
	
		if (b == false)
		{
			attrs[5] = (byte)a;
			
			if (attrs[5] <= 0)
			{
				attrs[5] = game.player.attrs[5];
				attrs[5] += game.random(5) - 1;	

				if (attrs[5] < 1)
					attrs[5] = 1;

				else if (attrs[5] > 99)
					attrs[5] = 99;
			}
			
			attrs[20] = (byte)c;
			attrs[22] = (byte) Canvas.readField(game.canvas.unitData, c, 19, 0, null, false);
			attrs[32] = attrs[22];
			attrs[24] = (byte) Canvas.readField(game.canvas.unitData, c, 20, 0, null, false);
			attrs[23] = (byte) Canvas.readField(game.canvas.unitData, c, 1, 0, null, false);
			attrs[25] = (byte) Canvas.readField(game.canvas.unitData, c, 12, 0, null, false);
			attrs[26] = (byte) Canvas.readField(game.canvas.unitData, c, 18, 0, null, false);
			attrs[36] = (byte) Canvas.readField(game.canvas.unitData, c, 2, 0, null, false);
			attrs[56] = (byte) Canvas.readField(game.canvas.unitData, c, 21, 0, null, false);
			attrs[57] = (byte) Canvas.readField(game.canvas.unitData, c, 22, 0, null, false);
	 
			for (int i = 0; i < 4; i ++)
				attrs[i + 14] = (byte) Canvas.readField(game.canvas.unitData, c, 13 + i, 0, null, false);

			String [] skillText = {""};
			Canvas.readField(game.canvas.unitData, c, 9, 0, skillText, false);

			if (skillText[0].equals("") != true)
			{
				String [] skillParts = Canvas.split(skillText[0], '/');
				int counterA = 0, counterB = 0;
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

			String [] comboText = {""};
			Canvas.readField(game.canvas.unitData, c, 10, 0, comboText, false);

			if (comboText[0].equals("") != true)
			{
				String [] comboParts = Canvas.split(comboText[0], '/');
				
				for (int i = 0; i < comboParts.length; i ++)
					comboList[i] = (byte) Integer.parseInt(comboParts[i]);
			}
			
			String [] slotText = {""};
			Canvas.readField(game.canvas.unitData, c, 11, 0, slotText, false);
			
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
			
			d = (byte) Canvas.readField(game.canvas.unitData, c, 17, 0, null, false);
			
			for (int i = 0; i < 4; i ++)
			{
				stats[7 + i] = (short) Canvas.readField(game.canvas.unitData, c, 5 + i, 0, null, false);
				stats[18 + i] = stats[7 + i];
			}
			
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
			stats[15] = 1000;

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
				g = (byte) Canvas.readField(game.canvas.unitData, c, 14, 0, null, false);

				if (g > 0)
				{
					attrs[58] = (byte) Canvas.readField(game.canvas.unitData, c, 13, 0, null, false);
					attrs[59] = (byte) g;
				}
			}
       
			if (attrs[20] >= 4)
			{
				stats[3] = (short) Canvas.readField(game.canvas.unitData, c, 3, 0, null, false);
				stats[4] = (short) Canvas.readField(game.canvas.unitData, c, 4, 0, null, false);
				stats[18] = d;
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
			e = 0;
			f = 0;
			g = 0;
			
			while (expBar[0] >= expBar[1])
			{
				if (attrs[5] >= 99)
					return;

				attrs[5] ++;
				e = attrs[20] - 1;
				
				if (attrs[5] <= 30)
					f = 0;
				
				else if (attrs[5] <= 60)
					f = 1;
				
				else
					f = 2;
				
				g = 0;
				
				while (g < 4)
				{
				   int a1 = game.randomRange((int)game.growthTable[e][f][g * 2], (int)game.growthTable[e][f][(g * 2) + 1]); 
				   stats[18 + g] += (short) a1;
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
   
	
	final void recalcStats (Unit u)
	{
		int a, b, c, d, e, f, g;
		
		BuildQueue s;
		s = (BuildQueue) u;
		s.calcTalentStats(s.attrs[60]);

		for (int i = 0; i < 4; i ++)
			stats[7 + i] = stats[18 + i];
				 
		stats[16] = 0;
		a = 0;
		b = 0;
		c = 0;

		for (int i = 0; i < 4; i ++)
		{
			if (s.slots[i][2] != 0)
			{
				for (int j = 0; j < 6; j ++)
				{
					short sh;
					d = j;
					sh = (short) Canvas.readField(game.canvas.itemData, s.slots[i][0], 4 + d, 0, null, false);

					if (d == 0)
						a += sh;
					
					else if (d == 1)
						b += sh;
					
					else
						stats[5 + d] += sh;
				}
		       
				if (i == 3)
				{
					g = (byte) Canvas.readField(game.canvas.itemData, s.slots[i][0], 16, 0, null, false);
					stats[16] += g;
				}
			}
		}
		       
		d = 0;
	    e = 0;
	    f = 0;
		    
		for (int i = 0; i < 4; i ++)
			if (s.slots[i][2] != 0)
				for (int j = 0; j < 3; j ++)
					if (s.slots[i][5 + (j << 1)] == 9)
						d += s.slots[i][5 + (j << 1) + 1];

					else if (s.slots[i][5 + (j << 1)] == 4)
						e += s.slots[i][5 + (j << 1) + 1];

					else if (s.slots[i][5 + (j << 1)] == 5)
						f += s.slots[i][5 + (j << 1) + 1];

		stats[5] = (short)(Game.calcMaxHp(stats[7], attrs[5]) + a);
		stats[6] = (short)(Game.calcMaxMp(stats[9], attrs[5]) + b);
		stats[5] = (short)(stats[5] * (e + 100) / 100);
		stats[6] = (short)(stats[6] * (f + 100) / 100);
		stats[5] += stats[24];
		stats[6] += stats[25];
		
		if (stats[5] > 9999)
			stats[5] = 9999;
		
		if (stats[6] > 9999)
			stats[6] = 9999;
		
		stats[16] = (short)(((300 + ((2 * stats[10] + attrs[5]) / 3)) / 14) * (d + 100) / 100);
		stats[3] = stats[5];
		stats[4] = stats[6];
	}
   

	final void placeOnMap (int i1, int i2, short[][] d, int z, int b1, int c)
	{
		attrs[0] = (byte) i1;
		attrs[2] = attrs[0];
		attrs[1] = (byte) i2;
		attrs[3] = attrs[1];
		short a[] = null;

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
		
		attrs[8] = (byte) b1;
		attrs[7] = -1;
		
		spriteId = -1;
		
		if (d != null)
		{
			statBits = z;
			animFrames = d;
			spriteId = c;
			setAction(0, 0, 2);
			a = new short[4];
			short b[] = animFrames[0];
			game.canvas.saveManager.unionBounds(i1, i2, b[0], a, -1);
			spriteWidth = (short)(a[2] - a[0]);
			spriteHeight = (short)(a[3] - a[1]);
		}
		
		stats[2] = 0;
		busy = selected = false;
	}

	
	final int getRank (int i)
	{
		if (i < 2)
			return stats[1];
		
		return attrs[1] * 100 + 100 - attrs[0];
	}

	final boolean isInside (short[] viewport)
	{
		boolean f = false;
		
		f = (attrs[7] >= 0 || animFrames == null);
		
		if (f)
		{
			if (animFrames == null)
				f = attrs[0] >= game.viewInfo[2] - 1 && attrs[0] < game.viewInfo[4] + 1 && attrs[1] >= game.viewInfo[3] - 1 && attrs[1] < game.viewInfo[5] + 1;
			
			else
			{
				int x, y, a, c, d, e = -1;
				short vp[] = new short[4];
				x = stats[0] + game.viewInfo[6];
				y = stats[1] + game.viewInfo[7];
				short animFrame[] = animFrames[attrs[7]];
				a = Math.min(attrs[6], animFrame.length - 1);
				short b1[] = animFrame;
				c = a;
				d = e;
				game.canvas.saveManager.unionBounds(x, y, b1[c], vp, d);
				f = Canvas.intersects(viewport, vp);
			}
		}
		
		if (inRange != f)
		{
			game.dirtyFlags |= 2;
			inRange = f;
		}
		
		return f;
	}

	
	final void draw (Graphics g, short[] a)
	{
		int x, y, c, d;

		x = stats[0] + game.viewInfo[6];
		y = stats[1] + game.viewInfo[7];

		if (game.mode == 2 && stats.length > 5)
		{
			if (stats[3] <= 0 && popups.size() == 0)
			{
				game.canvas.drawSprite(g, game.canvas.spriteFrames[game.spriteLists[1][11]][0], x, y, 0, -1, a);
				return;
			}
		}

		if (attrs[7] < 0)
			return;

		if (attrs[13] == 1)
			if (Game.hidePlayer == 1 && game.mode != 2)
				return;
		
		if (jumpOffset > 0)
			game.canvas.drawSprite(g, animFrames[11], x, y + jumpOffset, 0, -1, null);
         
        game.canvas.drawSprite(g, animFrames[attrs[7]], x, y, Math.min(attrs[6], animFrames[attrs[7]].length - 1), -1, a);
		
		if (attrs.length > 14)
		{
			if (attrs[53] > 0)
				game.canvas.drawSprite(g, game.canvas.statusIcons, x + (stats[13] < 3 ? 8 : -10), y - (spriteHeight * 3 / 4) + attrs[6] % 3, 2, attrs[53] - 1, null);
			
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
	            	game.canvas.drawSprite(g, game.canvas.spriteFrames[game.spriteLists[1][c]][d], x, y - 20, game.canvas.spriteFrames[game.spriteLists[1][c]][d].length - attrs[43], -1, a);
	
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
	            	game.canvas.drawSprite(g, game.canvas.spriteFrames[game.spriteLists[1][c]][d], x - 5, y - 12, game.canvas.spriteFrames[game.spriteLists[1][c]][d].length - attrs[49], -1, a);
			}
			
	        if (popups != null)
	        	for (int i = 0; i < popups.size(); i ++)
	            {
	        		short b1[] = (short[]) popups.elementAt(i);
	        		game.canvas.saveManager.drawText(g, game.canvas.digitFrames, x - 10 + b1[3] - (stats[13] != 3 && stats[13] != 5 ? 0 : 20), y - spriteHeight, b1[4] - b1[1], new StringBuffer(String.valueOf(b1[0])).toString(), a);
	        		
					if (b1[1] > 0)
						b1[1] --;
					
					if (b1[1] <= 0)
						popups.removeElementAt(i--);
	            }
	        
			if (attrs[47] > 0)
				game.canvas.drawSprite(g, game.canvas.spriteFrames[game.spriteLists[0][1]][2], x, y, 9 - attrs[47], -1, a);
	        
			if (attrs[48] > 0)
				game.canvas.drawSprite(g, game.canvas.spriteFrames[game.spriteLists[1][8]][0], x, y - 20, game.canvas.spriteFrames[game.spriteLists[1][8]][0].length - attrs[48], -1, a);
	        
			if (attrs[46] > 0 && attrs[53] > 0)
				game.canvas.drawSprite(g, game.canvas.statusIcons, x + (stats[13] < 3 ? 15 : -16), y - (spriteHeight * 3 / 5) - (7 - attrs[46]) * 3, 3, attrs[53] - 1, a);
	        
			if (attrs[46] > 0)
				if (missed)
					game.canvas.drawSprite(g, game.canvas.statusIcons, game.battlePositions[stats[13]][0] + game.viewInfo[6], y - spriteHeight - (7 - attrs[46]) * 3, 3, 8, a);
		}
		
		 if (effectTimer > 0 && game.canvas.screenEffect >= 0)
         {
             int sp = game.spriteLists[1][game.canvas.screenEffect];
             
             game.canvas.drawSprite(g, game.canvas.spriteFrames[sp][effectFrame], x, y - 32 - 9, game.canvas.spriteFrames[sp][effectFrame].length - effectTimer, -1, a);
         }
	}
   

    void onEvent (int a, boolean b) {}
    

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
	        int x = in.readInt();
	        skills = new byte[x][20];
	
	        for (int i = 0; i < x; i ++)
	            in.read(skills[i]);
        }
    }

    final void save (DataOutputStream sp) throws IOException
    {
        sp.writeBoolean(fullData);
        
        if (fullData)
        	sp.writeBoolean(active);
        
        Canvas.writeArray(sp, stats, 2);
        Canvas.writeArray(sp, altFrames, 2);
        Canvas.writeArray(sp, expBar, 1);
        sp.write(attrs);
        sp.write(hitOffset);
        sp.write(bounds);
        sp.writeByte(lifeCount);
        sp.writeShort(spriteHeight);
        sp.writeShort(spriteWidth);
        sp.writeInt(spriteId);
        sp.writeInt(statBits);
        
        if (attrs.length > 14)
        {
	        sp.writeInt(skills.length);
	
	        for (int i = 0; i < skills.length; i ++)
	            sp.write(skills[i]);
        }
    }
	
	
	final void getDirection (byte a[], int x, int y)
	{
		short [] b;
		int c, d, e, f, g;
		
		f = 10;
	    g = (x - stats[0]) * f + stats[0];
	    e = (y - stats[1]) * f + stats[1];
	    b = game.convertCoords(g, e, null, true);
	    c = b[0] - (int) attrs[0];
	    d = b[1] - (int) attrs[1];
	    
	    if (Math.abs(d) > Math.abs(c))
	    {
	    	if (d > 0)
	    	{
	    		a[0] = 0;
	    		a[4] = 0;
	    		a[3] = 2;
	    	}
	    	
	    	else
	    	{
	    		a[0] = 2;
	    		a[4] = 2;
	    		a[3] = 0;
	    	}
	    	
	    	if (c > 0)
	    	{
	    		a[1] = 1;
	    		a[2] = 3;
	    	}
	    	
	    	else
	    	{
	    		a[1] = 3;
	    		a[2] = 1;
	    	}
	    	
	    	return;
	    }
	    
	    if (c > 0)
	    {
	    	a[0] = 1;
	    	a[4] = 1;
	    	a[3] = 3;
	    }
	    
	    else
	    {
	    	a[0] = 3;
	    	a[4] = 3;
	    	a[3] = 1;
	    }
	    
	    if (d > 0)
	    {
	    	a[1] = 0;
	    	a[2] = 2;
	    }
	    
	    else
	    {
	    	a[1] = 2;
	    	a[2] = 0;
	    }
		
		return;
	}

	
	private int getSide ()
	{
		if (stats[13] >= 0)
			if (stats[13] < 3)
				return 1;
		
		return 0;
	}
		
		
	final boolean update (int eventId, int b)
	{
		int u, f, h, r;
		
		r = 0;
		
		u = (statBits >> 4) & 0x3f;
		f = statBits & 0xf;
		
		if (Game.encounterDelay > 0 && game.mode == 1)
			return false;

		if (game.mode == 2)
			if (u == 1)
				return false;
		
		if (eventId >= 0)
		{
			if (u <= 0 && animFrames != null)
				return false;

			if (attrs[8] > 0)
				return game.scriptRunner.executeCommands(game.scriptCode[attrs[8]], eventId, game.mapFlag(-1, attrs[8], 0, false), game.mapFlag(-1, 0, 0, false), game.scriptData[attrs[8]], this);
			
			else
				return game.scriptRunner.executeCommands(defaultScript, eventId, 1, game.mapFlag(-1, 0, 0, false), game.scriptData[0], this);
		}
		
		h = 0;
		
		if (attrs[7] >= 0 && animFrames != null)
		{
			tick ++;
			tick %= 126;

			if (u != 50 && paralyzed == false)
			{
				if (u != 51)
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
			
			if (f < 2 || tick % f == 0)
			{
				if (u != 50 && paralyzed == false && u != 51)
				{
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
		         
				if (popups != null && popups.size() != 0)
					for (int i = 0; i < popups.size(); i ++)
					{
						short b1[] = (short[]) popups.elementAt(i);
						
						if (b1[1] <= 0)
							popups.removeElementAt(i--);
					}
		
				tick = 0;
				int length = animFrames[attrs[7]].length;
		
				if (altFrames != null && length < altFrames.length)
					length = altFrames.length;
				
				if (attrs[6] + 1 < length)
				{
					attrs[6] ++;
		
					if (altFrames != null && attrs[6] == (altFrames.length * 2) / 3)
					{
					}
				}
				
				else
				{
					if (busy)
					{
						busy = false;
						return false;
					}
					
					else
					{
						attrs[6] = 0;
						r = 1;
						
						if (this.paralyzed)
						{
							attrs[7] = -1;
							return false;
						}
					}
				}
		
				readFrameInfo(attrs[7], attrs[6], 0);	
				game.dirtyFlags |= 1;
				h = 1;
			}
		
			if (u == 62)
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
		
		if (stats.length > 5)
		{
			if (game.mode == 2)
			{
				if (game.actingIndex < 0 && stats[3] > 0)
				{
					if (game.waitTimer == 0 && active == true)
					{
					    short speed = 100;
					    
					    if (attrs[53] == 1)
					    	speed = (short)(100 + attrs[55]);
					    
						stats[14] += (short)((speed * stats[16]) / 100);
								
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
				
				if (game.pendingEvent == -1 && stats[3] > 0 && active == true && stats[13] < 3)
			    {
			    	if (attrs[58] > 0 && attrs[59] > 0)
			    		game.scriptRunner.executeCommands(game.scriptCode[attrs[59]], 14, game.mapFlag(-1, attrs[59], 0, false), game.mapFlag(-1, 0, 0, false), game.scriptData[attrs[59]], this);
			    }
			}
			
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
		    	
				if (attrs[23] == 0)
				{
					byte skill = 0;
					
					if (attrs[42] > 1)
						skill = (byte) game.randomRange(0, attrs[42] - 1);
				
		            performSkill(skill);
				}
				
				else if (attrs[23] == 1)
				{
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
	            	boolean some = false;

	                if (attrs[53] == 7)
	                {
	                    if (game.chance((int) game.aiChances[attrs[23] - 2][1]) == true)
	                    {
	                        game.setAutoAction((byte) 3, (byte) stats[13], false, (byte) 0);
	                        some = true;
	                    }
	                }
	                
	                if (some == false)
	                {
	                	int count = 0;
		                boolean validSkills = false;
		            	byte []validIndexs = {-1, -1, -1, -1};

						for (byte i = 0; i < skills.length; i ++)
						{
							if (skills[i][1] == 0)
								break;
								
							if (skills[i][7] > 0)
							{
								validIndexs[count] = i;
								count ++;
							}
						}
						
						if (count != 0)
						{
							if (game.chance((int) game.aiChances[attrs[23] - 2][2]) == true)
							{
			                    validSkills = true;
			                    performSkill((byte) validIndexs[game.randomRange(0, count - 1)]);
							}
						}
											
						if (validSkills == false)
						{
							byte skill = 0;
							
							if (attrs[42] > 1)
								skill = (byte) game.randomRange(0, attrs[42] - 1);
					
				            if (targetsAll(skills[skill][5]))
				            	performSkill(skill);
				            
				            else
				            {
				            	if (game.chance((int) game.aiChances[attrs[23] - 2][3]) == true)
				            	{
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
	                
		            if (activeSkill == -1 && targetsAll(skills[0][5]))
		            {
		            	startSkill((byte) 0, (byte) -1);
			            
			            if (skills[0][5] == 3)
			            	game.specialUsed = true;
		            }
	            }
		    }
		}
		
		if (game.mode == 2)
		{
			if (scripted)
			{
				if (this.moving == true)
			    	moveToward(attrs[22], attrs[9], false, 0);
			}
			
			else
			{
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
					if (!scripted && isDone(false))
					{
						if (this.attrs[10] == 9)
							if (this.attrs[6] == this.animFrames[this.attrs[7]].length - 1)
								setAction(0, 0, 10);

						return false;
					}
					
					switch (attrs[10])
					{
						case 8:
							if (r == 1)
							{
								setAction(0, 0, 0);
								
								if (stats[3] <= (stats[5] * 10) / 100)
									setAction(0, 0, 10);
							}
							
							break;
					
						case 9:
							if (r == 1)
							{
								setAction(0, 0, 0);
								
					        	if (stats[3] <= (stats[5] * 10) / 100)
					        		setAction(0, 0, 10);
							}
							
							break;
					}
				}
			}

			if (activeSkill != -1)
			{
				int lastFrame = animFrames[attrs[7]].length - 1;
				
		        switch (state)
		        {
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
		    
		        	case 1:
		        		if (attrs[6] == lastFrame)
		        		{
		        			setAction(0, 0, 6);
		        			state = 4;
		        		}
		        		
		        		break;
		        		
		        	case 2:
	        			if (attrs[6] == lastFrame)
	        			{
	        				setAction(0, 0, 3);
	        				stats[0] = targetX;
	        				stats[1] = targetY;
	        				state = 5;
	        			}
	        			
	        			break;
		        		
        			case 3:
        				game.dirtyFlags = 2;

        				if (game.moveTick >= game.moveTicks)
	        			{
		        			game.moveTick = 0;
		        			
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
	        			
	        			else
	        			{
	        				game.moveTick ++;
	        				stats[0] = (short)(startX + ((targetX - startX) * game.moveTick) / game.moveTicks);
	        				stats[1] = (short)(startY + ((targetY - startY) * game.moveTick) / game.moveTicks);
	        			}
	        			
	        			break;

        			case 4:
        				game.dirtyFlags = 2;
        				game.moveTick ++;

        				if (game.moveTick >= game.moveTicks)
        				{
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

	        		case 6:
	        			if (attrs[6] != 0)
	        		        if ((readFrameInfo(attrs[7], attrs [6], 1) >> 1 & 1) == 1)
	        		        {
	        		            short c[] = new short[4];
	        		            c[0] = (short)(hitOffset[0] + stats[0]);
	        		            c[1] = (short)(hitOffset[1] + stats[1]);
	        		            c[2] = (short)(hitOffset[2] + stats[0]);
	        		            c[3] = (short)(hitOffset[3] + stats[1]);
	        		            attackArea(c, 3);
	        		        }
	        			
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

	        		case 8:
	        			if (attrs[6] != 0)
	        		        if ((readFrameInfo(attrs[7], attrs [6], 1) >> 1 & 1) == 1)
	        		        {
	        		            short c[] = new short[4];
	        		            c[0] = (short)(hitOffset[0] + stats[0]);
	        		            c[1] = (short)(hitOffset[1] + stats[1]);
	        		            c[2] = (short)(hitOffset[2] + stats[0]);
	        		            c[3] = (short)(hitOffset[3] + stats[1]);
	        		            attackArea(c, 3);
	        		        }
	        			
	        			if (attrs[6] == (lastFrame - skills[activeSkill][10]))
	        			{
	        				game.launchEffect (this, false);
	        				
	        				if (game.battlePhase == 1)
	        					game.phaseStep = 2;
	        			}
	        			
	        			if (attrs[6] == lastFrame)
	        			{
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

	        		case 11:
	        			((GamePanel)game.panels.elementAt(0)).statusText = "";
	        			
	        			targetX = startX;
	        			targetY = startY;
	        			phaseDone = 1;
	        			setAction(0, 0, 2);
	        			state = 2;
	        			game.mapRenderer.letterbox = false;
	        			break;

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

	        		case 15:
        				setAction(0, 0, 0);
        				resetBattle();
	        			break;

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

        if (attrs[7] == -1 && game.mode != 2)
        	return false;

        switch (attrs[10])
        {
            case 0:
                if (attrs[4] > 0)
                    attrs[4] --;

                if (r == 1 && u > 1)
                    if (game.mode < 2)
                        if (attrs[4] == 0)
                            if (!game.inputLocked)
                            	game.scriptRunner.updateActor(this, 0, u);

                break;

            case 1:
                if (animFrames != null)
                {
                    byte m[] = new byte[5];
                    short[] dest = new short[2];

                    if (moveQueue != null && moveQueue.size() > 0)
                    {
                    	byte temp[] = (byte[]) moveQueue.firstElement();
                    	game.tileToPixel(temp[0], temp[1], dest);
                    	
                        if (Math.abs(stats[0] - dest[0]) <= attrs[22] && Math.abs(stats[1] - dest[1]) <= attrs[22])
                        	moveQueue.removeElement(temp);
                        
                        else
                        {
                            getDirection(m, dest[0], dest[1]);
                        	
                            attrs[9] = m[0];
                            attrs[7] = (byte)(m[4] + 4);
                            
                            if (Game.vehicleMode == 1 && u == 1 && attrs[13] == 1 && game.mode != 2)
                            	attrs[7] = (byte)(attrs[9] + 8);
                            
                            if (Game.vehicleMode != 1 && u == 1 && attrs[13] == 1 && game.mode != 2)
                            	attrs[7] = (byte)(attrs[9] + 8 * game.player.attrs[60]);
                            
                            attrs[11] = (byte)(attrs[7] % 4);
                            game.scriptRunner.checkStuck(this);
                        }
                        
                        if (moveQueue.size() == 0)
                        {
                            if (u == 1)
                            	updateFrame(attrs[9] % 4, attrs[9] % 4, 0);
                            
                            attrs[40] = 0;
                        }
                    }
                    
                    else if (u > 1)
                    {
                        if (attrs[27] == -1 || attrs[28] == -1 || game.inputLocked == true)
                        {
                            updateFrame(attrs[9] % 4, attrs[9] % 4, 0);

                            game.scriptRunner.updateActor(this, 1, u);
                            game.dirtyFlags |= 2;
                            
                            return false;
                        }
                      
                        game.tileToPixel(attrs[27], attrs[28], dest);
                      
                        if (Math.abs(stats[0] - dest[0]) <= attrs[22] && Math.abs(stats[1] - dest[1]) <= attrs[22])
                        {
                            if (u > 1)
                            {
                                attrs[27] = -1;
                                attrs[28] = -1;
                                attrs[40] = 0;
                            }
                        }
                      
                        else if (game.chance(15))
                        {
                        	getDirection(m, dest[0], dest[1]);
                        
                            attrs[9] = m[0];
                            attrs[7] = (byte)(m[4] + 4);
                            attrs[11] = (byte)(attrs[7] % 4);
                            game.scriptRunner.checkStuck(this);
                        }
                    }
                    
                    short[] a = game.stepPosition(stats[0], stats[1], attrs[22], attrs[9]);
                    short wx = a[0], wy = a[1];
                    
                    if (Game.encounterDelay > 0 && u == 1)
                    	wy = wx = 0;
                    
                    if (u == 1 && game.mode == 1 && Game.vehicleMode != 1 && !game.inputLocked)
                    	if (--Game.encounterSteps <= 0)
                    	{
                    		Game.encounterDelay = 5;
                    		break;
                    	}
                    
                    Unit tempUnit;
                    tempUnit = game.findUnitAt(wx, wy, (statBits >> 16) & 0xff, (statBits >>> 24), this, true, null, 3);

                    if (tempUnit != null && tempUnit != this)
                    {
                        if (u == 1)
                        {
                            if (!game.inputLocked)
                            {
                            	moveQueue.removeAllElements();

                            	if (tempUnit.animFrames == null)
                            		return true;

                            	else if (tempUnit.update(4, 0))
                            		return true;
                            }

                            else
                            	tempUnit = null;
                        }
                        
                        else if (tempUnit.animFrames != null)
                        {
                        	if (!game.inputLocked)
                            {
                        		if (tempUnit.attrs[13] == 1)
                            		if (update(4, 0))
                            			return true;

                        		updateFrame(attrs[9] % 4, attrs[9] % 4, 0);
                            }
                        	
                        	else
                        		tempUnit = null;
                        }

                        if (tempUnit != null)
                            if (tempUnit.animFrames == null)
                            	tempUnit = null;
                    }

                    else if (tempUnit != null)
                    {
                        if (u > 1)
                        	updateFrame(attrs[9] % 4, attrs[9] % 4, 0);
                        
                        else if (game.player.slideDir >= 0)
                        {
                            int i = attrs[22] / 2;
                            byte q = game.player.slideDir;
                            
                            dest = game.stepPosition (stats[0], stats[1], i, q);
                            short xx = dest[0], yy = dest[1];
                            
                            Unit unit;
                            unit = game.findUnitAt(xx, yy, (statBits >> 16) & 0xff, (statBits >>> 24), this, true, null, 3);
                            
                            if (unit == null)
                            {
                                attrs[7] = (byte)(q + (attrs[10] << 2));
                                stats[0] = xx;
                                stats[1] = yy;
                                dest = game.convertCoords(stats[0], stats[1], null, true);
                                attrs[0] = (byte) dest[0];
                                attrs[1] = (byte) dest[1];
                            }
                            
                            if (Game.vehicleMode == 1 && u == 1 && attrs[13] == 1 && game.mode != 2)
                            	attrs[7] = (byte)(attrs[9] + 8);
                            
                            if (Game.vehicleMode != 1 && u == 1 && attrs[13] == 1 && game.mode != 2)
                            	attrs[7] = (byte)(attrs[9] + 8 * game.player.attrs[60]);
                            
                            game.player.slideDir = -1;
                        }
                    }

                    if (tempUnit == null)
                    {
                        if (attrs[10] != 0)
                        {
                        	attrs[7] = (byte)(attrs[9] + 4);
                        	
                            if (Game.vehicleMode == 1 && u == 1 && attrs[13] == 1 && game.mode != 2)
                            	attrs[7] = (byte)(attrs[7] + 8);
                            
                            if (Game.vehicleMode != 1 && u == 1 && attrs[13] == 1 && game.mode != 2)
                            	attrs[7] = (byte)(attrs[7] + 8 * game.player.attrs[60]);
                        }
                        
                        stats[0] = wx;
                        stats[1] = wy;
                        short bb[] = null;
                        bb = game.convertCoords(stats[0], stats[1], null, true);
                        attrs[0] = (byte) bb[0];
                        attrs[1] = (byte) bb[1];
                        game.dirtyFlags |= 2;
                    }
                    
                    if (u > 1 && selected)
                        if (game.followSelected)
                        	game.mapRenderer.followSprite(this);
                }
                break;
        }

        if (((statBits >> 4) & 0x3f) == 1 && !game.inputLocked)
        	onEvent(b, (boolean)(h == 1));

        if (stats[2] > 0)
        {
        	stats[2] --;

            if (stats[2] <= 0)
                if (attrs[8] > 0)
                	game.scriptRunner.executeCommands(game.scriptCode[attrs[8]], 2, game.mapFlag(-1, attrs[8], 0, false), game.mapFlag(-1, 0, 0, false), game.scriptData[attrs[8]], this);
        }

        return false;
    }
	

	private void applyDamage (Unit unit, int a)
	{
		short[] b;

		b = new short[]{(short)a, (short)((short[]) game.canvas.digitFrames.elementAt(1)).length, 2, (short)game.random(5), (short)((short[]) game.canvas.digitFrames.elementAt(1)).length};
		unit.popups.addElement(b);
		unit.stats[3] -= a;
		
		if (unit.stats[13] < 3)
		{
			if (a > game.records[4])
				game.records[4] = a;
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

	
	private void clearStatus ()
	{
		if (attrs[54] == 0)
		{
			attrs[53] = 0;
			attrs[54] = 0;
			attrs[55] = 0;
		}
	}
	
	
	public static int calcSkillValue (byte b, byte b1, byte b2)
    {
        if (b2 == 0)
            return 0;

        return (b1 * (b - 1) << 1) + b2;
    }
	
	
	private static int calcSkillStep (byte b, byte b1, byte b2)
    {
        if (b2 == 0)
            return 0;

        return b1 * (b - 1) + b2;
    }
	
	
	private static boolean targetsAll (byte i)
    {
        if (i > 1)
            return true;

        return false;
    }

	
	private void performSkill (byte skill)
	{
		int a = -1;
		
		if (targetsAll(skills[skill][5]) == false)
		{
			a = game.randomRange(0, 2);
	            
			while (game.party[a].active != true || game.party[a].isDone(false) == true)
			{
				a --;

				if (a < 0)
					a = 2;
			}

			game.targetSlot = (byte) a;
			startSkill (skill, (byte) game.party[a].stats[13]);
			return;
		}
        
		startSkill (skill, (byte)-1);
            
		if (skills[skill][5] == 3)
			game.specialUsed = true;
	}
	
	
	private void attackArea (short [] b, int m)
	{
        Unit unit;

        for (int i = 0; i < game.battleUnits.size(); i ++)
        {
        	unit = (Unit) game.battleUnits.elementAt(i);
            
        	if (unit.isDone(true) != true)
                if (getSide () != unit.getSide ())
                    if (unit.attrs[41] == (byte)stats[13])
                        if (unit.intersects (b))
                            if (unit.attrs[51] != attrs[7] || unit.attrs[52] != attrs[6])
                            {
                                unit.attrs[51] = attrs[7];
                                unit.attrs[52] = attrs[6];
                            	
                                if (unit.hitResult == -1)
                                {
                                    if (scripted == false)
                                    	unit.hitResult = resolveAttack (unit, this);
                                	
                                	else
                                	{
                                    	if (game.actingIndex < 3)
                                    		unit.hitResult = resolveAttack(unit, (Unit)game.enemies[game.actingIndex]);
                                    	
                                    	else
                                    		unit.hitResult = resolveAttack(unit, (Unit)game.party[game.partyIndex]);
                                	}
                                }

                                if (unit.hitResult == 0)
                                {
                                	if (unit.attrs[7] != 8)
                                        unit.setAction (0, 0, 8);                                	

                                	continue;
                                }
                            	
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

                                if (unit.chainCount != 0)
                                {
                                	if (!game.multiHit && this.chainCount < 0)
                                        if (this.lastHitFrame != attrs[6] + 1)
                                        	this.lastHitFrame = (byte)(attrs[6] + 1);
                                    
                                        else
                                        	continue;

                                    if (unit.attrs[7] != 9)
                                        unit.setAction (0, 0, 9);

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
                                    
                                    applyDamage (unit, unit.stats[11]);
                                }
                            }
        }
	}
	
	
	private byte resolveAttack (Unit unit, Unit unit2)
    {
        boolean isMagic, hitEvent;
        int e, f, o, g, h;
        BuildQueue offender, offensor;

        isMagic = false;
        hitEvent = false;

        if (Canvas.readField(game.canvas.skillData, unit2.skills[unit2.activeSkill][0], 1, 0, null, false) == 1)
            isMagic = true;

        else if (Canvas.readField(game.canvas.skillData, unit2.skills[unit2.activeSkill][0], 1, 0, null, false) == 2)
            isMagic = true;

        offender = null;
        offensor = null;

        if (unit.stats[13] >= 3)
            offender = (BuildQueue) unit;

        if (unit2.stats[13] >= 3)
        	offensor = (BuildQueue) unit2;

        f = 0;
        
        if (unit.stats[13] >= 3)
        {
        	f = getDefensePower(offender);
            
        	if (offender.attrs[53] == 6)
                f -= (f * offender.attrs[55]) / 100;
            
        	else if (offender.attrs[53] == 4)
                f += (f * offender.attrs[55]) / 100;
        }
        
        else
        {
            if (unit.attrs[5] <= 20)
                f = 0;
            
        	else
            {
            	e = Canvas.readField(game.canvas.unitData, unit.attrs[20], 17, 0, null, false);
                f = ((unit.attrs[5] - 1) * e * unit.stats[19]) / 148 + unit.stats[19];
            }
        }
        
        e = 0;

        if (game.cheatMode)
        	e = 20;

        if (isMagic)
        {
            if (unit2.stats[13] >= 3)
            	o = getMagicAttack(offensor);
        	
            else
                o = stats[7];

            if (e > 0)
            	g = calcSkillStep((byte) e, (byte) 80, unit2.skills[unit2.activeSkill][6]);
            
            else
            	g = calcSkillStep(unit2.skills[unit2.activeSkill][1], unit2.skills[unit2.activeSkill][8], unit2.skills[unit2.activeSkill][6]);
            
            o += g;
            h = (o * (o - f + game.random(15))) / 100;
            unit.stats[11] = (short)h;
        }
		
        else
        {
            if (unit2.stats[13] >= 3)
            	o = getPhysAttack(offensor);
            
            else
                o = stats[7];
            
            g = calcSkillStep(unit2.skills[unit2.activeSkill][1], unit2.skills[unit2.activeSkill][8], unit2.skills[unit2.activeSkill][6]);
            o += g;
            h = (o * (o - f + game.random(15))) / 100;
            unit.stats[11] = (short)h;
        }
        
        h = 10;

        if (unit2.stats[3] <= (unit2.stats[5] * 5) / 100)
        	h = 50;
        
        else if (unit2.stats[3] <= (unit2.stats[5] * 10) / 100)
        	h = 40;
        
        else if (unit2.stats[3] <= (unit2.stats[5] * 25) / 100)
        	h = 30;
        
        else if (unit2.stats[3] <= (unit2.stats[5] * 50) / 100)
        	h = 10;

        if (game.randomRange(1, 100) <= h)
            unit.stats[11] <<= 1;

        if (unit.stats[11] > 9999)
            unit.stats[11] = 9999;

        if (unit.stats[11] <= 0)
            unit.stats[11] = (short) game.randomRange(1, 10);

        if (unit2.skills[unit2.activeSkill][5] == 3)
        {
            hitEvent = true;
        }

        else
        {
            h = 90 + ((unit2.stats[10] - unit.stats[10]) / 4);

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
            unit.stats[11] = 9999;
        }

        if (hitEvent == false)
        {
            unit.missed = true;
            unit.attrs[46] = 6;
        }

        if (hitEvent == true)
            if (unit2.stats[13] < 3)
                game.battleStats[1] = 1;

        if (hitEvent == true)
            if (unit2.stats[13] >= 3)
                game.battleStats[0] += unit.stats[11];

        if (hitEvent)
        {
        	game.mapRenderer.shakeTimer = 6;
            game.mapRenderer.shakeFlags = 0;
            Unit unit3;

            if (unit2.stats[13] >= 3)
            {
                unit3 = unit2;
                f = 0;
                
                while (f < 3)
                {
                    if (((BuildQueue) unit3).slots[0][5 + (f << 1)] == 2 || ((BuildQueue) unit3).slots[0][5 + (f << 1)] == 3)
                    {
                        int s = game.randomRange(1, 100);

                        if (s <= ((BuildQueue) unit3).slots[0][5 + (f << 1) + 1])
                        {
                            unit.attrs[46] = 7;
                            unit.attrs[53] = (byte)(((BuildQueue) unit3).slots[0][5 + (f << 1)] + 5);
                            unit.attrs[54] = 3;
                            
                            return (byte) 1;
                        }
                    }
                    
                    f ++;
                }
            }

            unit3 = unit2;
            applyStatusEffect(unit, unit3);
        }
        
        return (byte)(hitEvent ? 1 : 0);
    }

	
	final int getDefensePower (BuildQueue s)
    {
        int o = 0, l = 0, p = 0, s2;

        for (int i = 1; i < 4; i ++)
        {
        	s2 = Canvas.readField(game.canvas.itemData, s.slots[i][0], 15, 0, null, false);
            l += s2 + 5 * s.slots[i][4];
        }

        l += s.stats[8] / 2;
        
        for (int i = 1; i < 4; i ++)
            for (int j = 0; j < 3; j ++)
            	if (s.slots[i][5 + (j << 1)] == 7)
                    p += s.slots[i][5 + (j << 1) + 1];
        
        o = (l * (p + 100)) / 100;
        return o;
    }
	

	final int getPhysAttack (BuildQueue s)
    {
        int o = 0, l = 0, p = 0, s2;

        if (s.slots[0][2] > 0)
        {
        	s2 = Canvas.readField(game.canvas.itemData, s.slots[0][0], 13, 0, null, false);
            l += s2 + 10 * s.slots[0][4];
        }

        l += s.stats[7] / 2;

        for (int i = 0; i < 3; i ++)
        	if (s.slots[0][5 + (i << 1)] == 6)
                p += s.slots[0][5 + (i << 1) + 1];
        
        for (int i = 0; i < 3; i ++)
        	if (s.slots[3][5 + (i << 1)] == 6)
                p += s.slots[3][5 + (i << 1) + 1];

        if (s.attrs[53] == 2)
            p += s.attrs[55];
        
        o = (l * (p + 100)) / 100;
        return o;
    }
	

	final int getMagicAttack (BuildQueue s)
    {
        int o = 0, l = 0, p = 0, s2;

        if (s.slots[0][2] > 0)
        {
        	s2 = Canvas.readField(game.canvas.itemData, s.slots[0][0], 14, 0, null, false);
            l += s2 + 10 * s.slots[0][4];
        }

        l += s.stats[9] / 2;

        for (int i = 0; i < 3; i ++)
        	if (s.slots[0][5 + (i << 1)] == 7)
                p += s.slots[0][5 + (i << 1) + 1];
        
        for (int i = 0; i < 3; i ++)
        	if (s.slots[3][5 + (i << 1)] == 7)
                p += s.slots[3][5 + (i << 1) + 1];

        if (s.attrs[53] == 3)
            p += s.attrs[55];
        
        o = (l * (p + 100)) / 100;
        return o;
    }

    
	private void applyStatusEffect (Unit unit, Unit unit2)
    {
		int c, f;

        if (unit.attrs[23] == 2 && unit2.skills[unit2.activeSkill][7] == 8)
            return;

        if (unit2.skills[unit2.activeSkill][7] > 0 && unit2.skills[unit2.activeSkill][7] < 9)
        {
            if (game.randomRange(1, 100) <= Canvas.readField(game.canvas.skillData, unit2.skills[unit2.activeSkill][0], 8, 0, null, false))
			{
				unit.attrs[46] = 7;
				unit.attrs[53] = unit2.skills[unit2.activeSkill][7];
				unit.attrs[54] = 3;
			}
        }
        
        else if (unit2.skills[unit2.activeSkill][7] == 9)
        {
            c = unit2.activeSkill;
            f = Canvas.readField(game.canvas.skillData, skills[c][0], 8, 0, null, false);
            f = (skills[c][1] - 1) * skills[c][8] + f;
			GamePanel p = (GamePanel)game.panels.elementAt(0);
			
			if (game.chance(f))
			{
				byte item;
				game.records[7] ++;
				
				if (game.chance(50))
				{
					game.player.addItem(unit.attrs[56], 4, 1);
					item = unit.attrs[56];
					unit.attrs[56] = 0;
				}
				
				else
				{
					game.player.addItem(unit.attrs[57], 4, 1);
					item = unit.attrs[57];
					unit.attrs[57] = 0;
				}
							
				if (item != 0)
				{
					String [] s = {""};
					Canvas.readField(game.canvas.itemNames, item, 0, 0, s, false);
					p.titleText = new StringBuffer(String.valueOf(game.texts[111])).append(s[0]).toString();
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
	
	
	private boolean moveToward (int speed, int direction, boolean clamp, int limit)
	{
		if (direction == 0)
			return false;
		
		short [] pos = game.stepPosition(stats[0], stats[1], speed, direction);
		boolean reached = false;
		short nx = pos[0], ny = pos[1];
		stats[0] = nx;
		stats[1] = ny;
		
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
	
	
	public final void addSkill (byte skillId, byte skillLevel)
    {
		byte []s;
		
		if (skillLevel <= 0)
			skillLevel = 1;
		
        for (int i = 0; i < skills.length; i ++)
        	if (skills[i][1] > 0)
                continue;
            
        	else
            {
               s = skills[i];
               s[0] = skillId;
               s[1] = skillLevel;
               s[3] = (byte) Canvas.readField (game.canvas.skillData, skillId, 3, 0, null, false);
               s[4] = (byte) Canvas.readField (game.canvas.skillData, skillId, 4, 0, null, false);
               s[5] = (byte) Canvas.readField (game.canvas.skillData, skillId, 1, 0, null, false);
               s[6] = (byte) Canvas.readField (game.canvas.skillData, skillId, 2, 0, null, false);
               s[7] = (byte) Canvas.readField (game.canvas.skillData, skillId, 5, 0, null, false);
               s[8] = (byte) Canvas.readField (game.canvas.skillData, skillId, 7, 0, null, false);
               
               if (s[8] >= 90)
            	   game.bossBattle = true;
               
               String [] skilltext = {""};
               Canvas.readField(game.canvas.skillData, skillId, 6, 0, skilltext, false);
               
               if (skilltext[0].equals("") != true)
               {
                   String skillparts[] = Canvas.split(skilltext[0], '/');
                   s[9] = (byte) Integer.parseInt(skillparts[0]);

                   int counter2 = 0;
                   for (int j = 1; j < skillparts.length; j ++)
                   {
                       String skillfields[] = Canvas.split(skillparts[j], '%');
                       s[10 + counter2 * 3] = (byte) Integer.parseInt(skillfields[0]);
                       s[10 + counter2 * 3 + 1] = (byte) Integer.parseInt(skillfields[1]);
                       s[10 + counter2 * 3 + 2] = (byte) Integer.parseInt(skillfields[2]);
                       counter2 ++;
                   }
               }
               
               break;
            }
    }

	   
   protected final void startSkill (byte skillA, byte skillB)
   {
      int c, d, e, f, g, h;
      activeSkill = (byte) skillA;

      if (stats[13] >= 3)
      {
         c = calcSkillValue (skills[activeSkill][1], skills[activeSkill][8], skills[activeSkill][3]);
         stats[4] -= c;
      }

      if (stats[13] >= 3)
      {
    	  String [] skillname = {""};
    	  Canvas.readField (game.canvas.skillData, skills[skillA][0], 0, 0, skillname, false);
          ((GamePanel)game.panels.elementAt(0)).statusText = skillname[0];
          
          if (game.canvas.settings[1] == 0)
             skills[skillA][2] ++;
          
          else
             skills[skillA][2] += game.canvas.settings[1];
          
          if (skills[skillA][2] >= 20 + (skills[skillA][1] - 1) * 10 && skills[skillA][1] < 5)
          {
        	  skills[skillA][2] = 0;
        	  skills[skillA][1] ++;
        	  
        	  for (int i = 0; i < game.learnedSkills [game.partyIndex].length; i ++)
        		  if (game.learnedSkills [game.partyIndex][i] == 0)
        		  {
        			  game.learnedSkills [game.partyIndex][i] = (byte)(skillA + 1);
        			  break;
        		  }
          }
      }

      if (attrs[54] > 0)
      {
    	  attrs[54] --;
    	  
    	  if (attrs[54] == 0)
    		  attrs[53] = 0;
      }
      
      game.casterId = (byte) stats[13];
      activeSkill = (byte) skillA;
      h = -1;
      
      if (skills[activeSkill][13] == 3)
      {
    	  h = (byte)(skills[activeSkill][14] + 1);
    	  game.multiHit = true;
      }
      
      else if (skills[activeSkill][16] == 3)
      {
    	  h = (byte)(skills[activeSkill][17] + 1);
    	  game.multiHit = true;
      }
      
      else
         game.multiHit = false;
      
      game.targetId = (byte) skillB;
      startX = (short) game.battlePositions[stats[13]][0];
      startY = (short) game.battlePositions[stats[13]][1];
      
      d = skills[activeSkill][1];
      e = skills[activeSkill][8];
      f = skills[activeSkill][4];
      
      if (f == 0)
         e = 0;
      
      else
         e = f + (d - 1) * (101 - f) / (40 - e);
      
      g = Math.min(e, 100);
      stats[14] = (short)((stats[15] * (100 - g)) / 100);
      
      if (skillB > -1 == true && skillB < 3 == true)
      {
         game.enemies[skillB].attrs[41] = (byte) stats[13];
         ((Unit) game.enemies[skillB]).chainCount = (byte)h;
      }
      
      else if (skillB < 3)
      {
         if (stats[13] < 3)
         {
            for (f = 0; f < game.party.length; f ++)
               if (game.party[f].active == true && game.party[f].isDone(false) != true)
               {
                  game.party[f].attrs[41] = (byte) stats[13];
                  ((Unit) game.party[f]).chainCount = (byte)h;
               }
         }
         
         else
         {
            for (f = 0; f < game.enemies.length; f ++)
               if (game.enemies[f] != null) 
               {
                  game.enemies[f].attrs[41] = (byte) stats[13];
                  ((Unit) game.enemies[f]).chainCount = (byte)h;
               }
         }
      }
      
      else
      {
         game.party[game.targetSlot].attrs[41] = (byte) stats[13];
         ((Unit) game.party[game.targetSlot]).chainCount = (byte)h;
      }
      
      if ((skills[activeSkill][9] == 81 || skills[activeSkill][9] == 82) == false)
      {
          game.moveTicks = 4;
          game.moveTick = 0;
          
          if (skillB > -1 == true && skillB < 3 == true)
          {
             targetX = (short)(game.battlePositions[skillB + 3][0] - tileOffset);
             targetY = (short) game.battlePositions[skillB + 3][1];
          }
         
          else if (skillB < 3 == true)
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
            targetX = (short)(game.battlePositions[skillB - 3][0] + tileOffset);
            targetY = (short) game.battlePositions[skillB - 3][1];
         }
      } 
      
      else
      {	
          game.moveTicks = 8;
          game.moveTick = 0;
          
          if (skillB > -1 == true && skillB < 3 == true)
          {
             targetX = (short)(game.battlePositions[skillB][0] + tileOffset);
             targetY = (short) game.battlePositions[skillB][1];
          }

          else if (skillB >= 3 == true)
          {
              targetX = (short)(game.battlePositions[skillB][0] - tileOffset);
              targetY = (short) game.battlePositions[skillB][1];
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
      
      if (skills[activeSkill][5] == 3)
         game.battlePhase = 1;
      
      state = 0;
      jumpOffset = 0;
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
	    		((Unit) game.enemies[i]).hitResult = -1;
	    		((Unit) game.enemies[i]).chainCount = -1;
	    		((Unit) game.enemies[i]).lastHitFrame = 0;
	    		game.enemies[i].activeSkill = -1;
	    		game.enemies[i].attrs[51] = -1; 
	    		game.enemies[i].attrs[52] = -1; 
	    	}
	    
	    ((Unit) game.effectUnit).hitResult = -1;
	    ((Unit) game.effectUnit).chainCount = -1;
	    game.effectUnit.moving = false;
	    ((Unit) game.effectUnit).lastHitFrame = 0;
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
