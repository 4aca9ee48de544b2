import javax.microedition.lcdui.Graphics;

public class GameScreen
{
	GameCanvas game;

	ScreenView player;
	MapLoader map;
	FloatingText[] window;
	private int nextMenuState;

	protected int nextState;

	protected int mode;
	private int[] btnIndexMap;
	private int btnCount;
	public int cursor;
	public int shakeOffset;
	public int offsetX;
	public int offsetY;
	public static byte activeFlag;
	private static String[] labels;
	private static byte[] labelStyles;
	public String message;
	public int pulse;
	private int counter;

	public void handleAction(int choice)
	{
		switch (choice)
		{
			case 74:
			{
				game.selectedIndex = 0;
				nextMenuState = -11;
			}
			break;

			case 75:
			player.requestedState = 5;
			nextMenuState = 50;
			break;

			case 76:
			player.requestedState = 12;
			nextMenuState = 50;
			break;

			case 77:
			nextMenuState = 41;
			break;

			case 78:
			message = GameText.messages[4];
			nextMenuState = 47;
			break;

			case 79:
			message = "" + GameText.messages[1] + GameCanvas.dialog.getLine(1) + "%n%\u5ba2\u670d\u7535\u8bdd 000-00000000";
			nextMenuState = 47;
			break;

			case 80:
			message = GameText.messages[2];
			nextMenuState = 47;
			break;

			case 81:
			message = GameText.messages[3];
			nextMenuState = 47;
			break;

			case 82://恢复HP
			// Sets lastTick[0] and hp to maxHp, which fills the gauge drawn in paintBoard as well.
			GameState.lastTick[0] = GameState.player.maxHp;
			GameState.player.hp = GameState.lastTick[0];
			nextMenuState = 41;
			break;
		}
		// Runs for every choice, so a choice with no case keeps the last value of nextMenuState.
		nextState = nextMenuState;
	}

	private void drawTarget(Graphics g, int k)
	{
		// Map coordinates to screen coordinates, using the same camera, letterbox and shake
		// offsets as the other actor markers.
		int cx = map.actors[k].posX - (offsetX + map.emptyNode.x + shakeOffset);
		int cy = map.actors[k].posY - (offsetY + map.emptyNode.y + shakeOffset);
		int r = 24;
		// Painting before this may leave a narrow clip, so it is reset to the full screen.
		g.setClip(0, 0, 176, 208);
		drawColoredCircle(g, cx, cy - 1, r, 16744916);
		drawColoredCircle(g, cx, cy, r, 16711848);
	}

	private void drawCircleIcon(Graphics g, int cx, int cy, int r)
	{
		g.setColor(0);
		// The circle's bounding box is r wide, with its top at cy - r, so it sits above cy. For r
		// = 40 the box is (cx-20, cy-40, 40, 40) and the highlight is 8 pixels at (cx-4, cy-24).
		g.fillArc(cx - (r >> 1), cy - r, r, r, 0, 360);
		g.setColor(0xffffff);
		g.fillArc(cx - r / 10, cy - (r >> 1) - r / 10, r / 5, r / 5, 0, 360);
		g.setColor(404431);
		g.drawArc(cx - (r >> 1) + 1, cy - r + 1, r - 3, r - 3, 0, 360);
		g.drawArc(cx - r / 10, cy - (r >> 1) - r / 10, r / 5 - 1, r / 5 - 1, 0, 360);
		g.setColor(13504511);
		g.drawArc(cx - (r >> 1), cy - r, r - 1, r - 1, 0, 360);
	}

	public void paintHud(Graphics g)
	{
		map.drawLayer(g, 0, map.emptyNode.x + shakeOffset, map.emptyNode.y);
		g.setColor(0);
		// A map smaller than the screen is centred, and the unused bands on both sides are painted
		// black.
		if (offsetX > 0)
		{
			g.fillRect(0, 0, offsetX, 208);
			g.fillRect(176 - offsetX, 0, offsetX, 208);
		}

		if (offsetY > 0)
		{
			g.fillRect(0, 0, 176, offsetY);
			g.fillRect(0, 208 - offsetY, 176, offsetY);
		}

		// Walks btnIndexMap from the last entry to the first, so earlier entries are painted on
		// top.
		for (int i = btnCount - 1; i >= 0; i--)
		{
			int k = btnIndexMap[i];

			if ((map.actors[k].type == 217) && (map.actors[k].timer > 0) && (map.actors[k].state != 0))
			{
				drawTarget(g, k);
			}
			else if ((map.actors[k].type == 120) && (map.actors[k].state != 0))
			{
				g.setClip(0, 0, 176, 208);
				drawCircleIcon(g, map.actors[k].posX - (offsetX + map.emptyNode.x + shakeOffset), map.actors[k].posY - (offsetY + map.emptyNode.y + shakeOffset), 40);
			}
			else
			{
				map.actors[k].paint(g, map.emptyNode.x + shakeOffset, map.emptyNode.y + (shakeOffset >> 1));

				// Health bar and rank icon
				if ((map.actors[k].team == 2) && (map.actors[k].hp > 0) && map.actors[k].state != 0 && map.actors[k].state != 11 && map.actors[k].type != 130 && map.actors[k].type != 133 && mode == 41)
				{
					g.setClip(0, 0, 176, 208);

					// Bar width out of 20 pixels, never below 1 while the bar is drawn: hp 3 of
					// maxHp 100 gives 1. maxHp must not be 0.
					int px = Math.max(1, map.actors[k].hp * 20 / map.actors[k].maxHp);

					if ((map.actors[k].rank >= 0) && (map.actors[k].rank <= 3))
					{
						int x = map.actors[k].posX - map.emptyNode.x - 17;
						int y = map.actors[k].posY - map.emptyNode.y - map.actors[k].height - 11;
						g.setColor(0);
						g.fillRoundRect(x, y, 11, 11, 2, 2);
						g.fillRect(x + 10, y + 5, 25, 6);
						g.setColor(0xffffff);
						g.drawRect(x + 12, y + 6, 21, 3);

						if (map.actors[k].team == 2)
						{
							g.setColor(0xff0000);
						}
						else
						{
							g.setColor(0x00ff00);
						}
						g.fillRect(x + 13, y + 7, px, 2);

						g.setClip(x + 1, y + 1, 9, 9);
						// The level image holds 9-pixel icons side by side. The 9x9 clip with a
						// shift of 9 * rank shows one icon, so rank 2 draws from 18 pixels in.
						g.drawImage(ImageCache.images[GameCanvas.IL_LEVEL], x + 1 - 9 * map.actors[k].rank, y + 1, 20);
					}
					else
					{
						int x = map.actors[k].posX - map.emptyNode.x - 12;
						int y = map.actors[k].posY - map.emptyNode.y - map.actors[k].height - 6;
						g.setColor(0);
						g.fillRect(x, y, 24, 6);
						g.setColor(0xffffff);
						g.drawRect(x + 1, y + 1, 21, 3);

						if (map.actors[k].team == 2)
						{
							g.setColor(0xff0000);
						}
						else
						{
							g.setColor(0x00ff00);
						}
						g.fillRect(x + 2, y + 2, px, 2);
					}
				}
			}

			// NPC icon
			if ((mode == 41) && (map.actors[k].team == 3) && (map.actors[k].state != 0))
			{
				if (map.actors[k].npcKind == 0)
				{
					g.setClip(map.actors[k].posX - map.emptyNode.x - 8,
					map.actors[k].posY - map.emptyNode.y - map.actors[k].height - 16,
					16, 16);

					g.drawImage(ImageCache.images[GameCanvas.NPC_ICONS], map.actors[k].posX
							- map.emptyNode.x - 8, map.actors[k].posY
							- map.emptyNode.y - map.actors[k].height - 16, 20);
				}
				else if (map.actors[k].npcKind == 1)
				{
					g.setClip(map.actors[k].posX - map.emptyNode.x - 8,
					map.actors[k].posY - map.emptyNode.y - map.actors[k].height - 16,
					16, 16);

					// Same 16x16 clip as kind 0, with the image moved 16 pixels left to show its
					// second icon.
					g.drawImage(ImageCache.images[GameCanvas.NPC_ICONS], map.actors[k].posX
							- map.emptyNode.x - 24, map.actors[k].posY
							- map.emptyNode.y - map.actors[k].height - 16, 20);
				}
			}

			// Action gauge
			if ((map.actors[k].state == 5 || map.actors[k].state == 28) && mode == 41)
			{
				// Filled length grows as actionWait falls: actionMax 40 and actionWait 10 give 30
				// * 18 / 40 + 1 = 14. Math.max(1, ...) keeps a zero actionMax from dividing by
				// zero.
				int am_len = Math.max(0, (map.actors[k].actionMax - map.actors[k].actionWait) * 18
				/ Math.max(1, map.actors[k].actionMax)) + 1;
				int x = map.actors[k].posX - map.emptyNode.x - 11;
				int y = map.actors[k].posY - map.emptyNode.y - map.actors[k].height - 3;
				g.setClip(0, 0, 176, 208);
				UiDraw.drawProgressBar(g, x, y, 22, 5, 0x225b, 0x54fff1, 0x54fff1, am_len, 18);
			}
		}

		// The 16 effect slots are a fixed pool, and life 0 marks a free slot.
		for (int k = 0; k < 16; k++)
		{
			if (map.effects[k].life != 0)
			{
				map.effects[k].draw(g, map.emptyNode.x, map.emptyNode.y);
			}
		}

		if (window != null)
		{
			for (int k = 0; k < window.length; k++)
			{
				if (window[k].life != 0)
				{
					window[k].draw(g, map.emptyNode.x, map.emptyNode.y);
				}
			}
		}

		// Edge fillings
		if (shakeOffset != 0)
		{
			if (map.emptyNode.x == 0 && shakeOffset < 0)
			{
				g.setColor(0);
				g.setClip(0, 0, shakeOffset, 208);
				g.fillRect(0, 0, shakeOffset, 208);
			}
			else if (map.emptyNode.x == (map.columns << map.tileShift) - 176 && shakeOffset > 0)
			{
				g.setColor(0);
				g.setClip(176 - shakeOffset, 0, shakeOffset,
				208);
				g.fillRect(176 - shakeOffset, 0, shakeOffset,
				208);
			}
		}
	}

	public void paintBoard(Graphics g)
	{
		int x = 4;

		g.setClip(0, 0, 176, 208);
		if ((map.actors[map.playerIndex].type) == 0)
		{
			g.drawImage(ImageCache.images[GameCanvas.ITEMS], x, 208
					- x - 20, 20);
			g.setColor(0);
			g.fillRect((x << 1) + 18, 208 - x - 20, 52, 8);
			g.fillRect((x << 1) + 18, 208 - x - 10, 52, 8);
			// GP
			int da;
			// Columns filled out of 50: lastTick[0] 30 of maxPoints[0] 60 gives 25. A result of 0
			// draws nothing.
			if ((da = (GameState.lastTick[0] * 50) / GameState.maxPoints[0]) > 0)
			{
				// The gauge is drawn one column at a time. Math.abs(((da - frameCounter) & 0x1f) -
				// 15) runs 0..16, so each column's colour moves between start and end in a
				// 32-column wave that shifts with the frame counter.
				for (da--; da >= 0; da--)
				{
					g.setColor(Colors.gpStart[0] + ((Colors.gpEnd[0] - Colors.gpStart[0]) * Math.abs(((da - GameCanvas.frameCounter) & 0x1f) - 15) >> 4),
							Colors.gpStart[1] + ((Colors.gpEnd[1] - Colors.gpStart[1]) * Math.abs(((da - GameCanvas.frameCounter) & 0x1f) - 15) >> 4),
							Colors.gpStart[2] + ((Colors.gpEnd[2] - Colors.gpStart[2]) * Math.abs(((da - GameCanvas.frameCounter) & 0x1f) - 15) >> 4));

					g.fillRect((x << 1) + 19 + da, 208 - x - 19, 1, 6);
				}
			}

			// DG
			if ((da = ((UnitData.computeInitialAttack((byte) 0) - GameState.dgPoints[0]) * 50) / UnitData.computeInitialAttack((byte) 0)) > 0)
			{
				for (da--; da >= 0; da--)
				{
					g.setColor(Colors.dgStart[0] + ((Colors.dgEnd[0] - Colors.dgStart[0]) * Math.abs(((da - GameCanvas.frameCounter) & 0x1f) - 15) >> 4),
							Colors.dgStart[1] + ((Colors.dgEnd[1] - Colors.dgStart[1]) * Math.abs(((da - GameCanvas.frameCounter) & 0x1f) - 15) >> 4),
							Colors.dgStart[2] + ((Colors.dgEnd[2] - Colors.dgStart[2]) * Math.abs(((da - GameCanvas.frameCounter) & 0x1f) - 15) >> 4));

					g.fillRect((x << 1) + 19 + da, 208 - x - 9, 1, 6);
				}
			}

			// Party slots
			int xx, yy;
			for (int i = 0; i < 4; i++)
			{
				g.drawImage(ImageCache.images[GameCanvas.EQUIP], 176 - x - 22 * (i + 1), 208 - x - 24, 20);
			}

			for (int i = 0; i < 4; i++)
			{
				xx = 176 - x - 22 * (i + 1);
				yy = 208 - x - 24;
				// Slots read party[2..5], and -1 marks an empty slot. The index digit is drawn
				// either way.
				if (GameState.party[2 + i] != -1)
				{
					// Icon
					UiDraw.drawUnitIcon(g, GameState.units[GameState.party[2 + i]], xx + 4, yy + 5);

					// Status overlay
					int a1 = getCategory(GameState.units[GameState.party[2 + i]]);
					if (a1 == 2)
					{
						g.setColor(0xffffff);
						g.fillRect(xx + 8, yy + 9, 8, 8);
					}
					else if (a1 == 1)
					{
						g.setColor(0xffffff);
						g.fillRect(xx + 4, yy + 5, 16, 16);
					}
					else if (a1 > 0)
					{
						// A category above 2 darkens from the bottom in proportion to the time
						// cost: 5 of 20 gives a 4-pixel band.
						int height = (16 * a1) / UnitData.computeTimeCost(GameState.units[GameState.party[2 + i]]);
						g.setColor(0);
						g.fillRect(xx + 4, yy + 5 + 16 - height, 16, height);
					}

					// LVL
					g.setClip(xx + 19, yy + 18, 5, 7);
					// Units digit, then a tens digit only from level 10. Levels of 100 or more
					// would show only their last two digits.
					g.drawImage(ImageCache.images[GameCanvas.DIGITS], xx + 19 - GameState.units[GameState.party[2 + i]].level % 10 * 5, yy + 18, 20);
					if (GameState.units[GameState.party[2 + i]].level >= 10)
					{
						g.setClip(xx + 14, yy + 18, 5, 7);
						g.drawImage(ImageCache.images[GameCanvas.DIGITS], xx + 14 - GameState.units[GameState.party[2 + i]].level / 10 * 5, yy + 18, 20);
					}
				}

				// Index
				g.setClip(xx + 2, yy + 2, 5, 7);
				// The digit strip is 5 pixels per digit, starting at 0. (1 + 2i + (i & 2)) gives
				// 1, 3, 7, 9 for slots 0 to 3.
				g.drawImage(ImageCache.images[GameCanvas.DIGITS], xx + 2 - (1 + (i << 1) + (i & 2)) * 5, yy + 2, 20);
			}
		}
		// Shop button
		int w = 8 + GameCanvas.fontLarge.stringWidth("0\u952e\u5546\u573a");
		g.setFont(GameCanvas.fontLarge);
		g.setClip(0, 0, 176, 208);
		g.setColor(0x143749);
		g.fillRect(4, 176 - (GameCanvas.lineHeight + 2), w, GameCanvas.lineHeight + 2);
		g.setColor(0x386482);
		g.drawRect(5, 176 - (GameCanvas.lineHeight + 2) + 1, w - 3, GameCanvas.lineHeight - 1);
		g.setColor(0xffffff);
		g.drawString("0\u952e\u5546\u573a", 8, 176 - (GameCanvas.lineHeight + 2) + 1 + GameCanvas.textYOffset, Graphics.TOP|Graphics.LEFT);

		if (mode != 45)
		{
			if (map.actors[map.playerIndex].hp > 0)
			{
				GameCanvas.playSoundEvent(g, (byte) 3);
			}
			GameCanvas.playSoundEvent(g, (byte) 8);
		}
	}

	public void paintMessages(Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		g.setFont(GameCanvas.fontLarge);
		// Counts each slot down once per frame. 27 to 25 slides the text in from the left, 24 to 4
		// holds it, 3 to 1 slides it out, and 0 frees the slot. Slot 0 is the lowest line.
		for (int i = 4; i >= 0; i--)
		{
			if (labelStyles[i] > 0)
			{
				labelStyles[i]--;
				if (labelStyles[i] == 0)
				{
					labels[i] = null;
				}
				else if (labelStyles[i] < 28)
				{
					if (labelStyles[i] >= 4 && labelStyles[i] <= 24)
					{
						UiDraw.drawOutlinedString(g, labels[i], 2, 156 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
					}
					else if (labelStyles[i] == 3 || labelStyles[i] == 25)
					{
						UiDraw.drawOutlinedString(g, labels[i], 2 - (GameCanvas.fontLarge.stringWidth(labels[i]) >> 2), 156 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
					}
					else if (labelStyles[i] == 2 || labelStyles[i] == 26)
					{
						UiDraw.drawOutlinedString(g, labels[i], 2 - (GameCanvas.fontLarge.stringWidth(labels[i]) >> 1), 156 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
					}
					else if (labelStyles[i] == 1 || labelStyles[i] == 27)
					{
						UiDraw.drawOutlinedString(g, labels[i], 2 - (GameCanvas.fontLarge.stringWidth(labels[i]) * 3 >> 2), 156 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
					}
				}
			}
		}
	}

	public void paintCombo(Graphics g)
	{
		int x = 31;
		int y = cursor;
		int w = GameCanvas.lineHeight + 20;
		int adj_width = 114;
		g.setClip(0, 0, 176, 208);
		g.setFont(GameCanvas.fontLarge);
		UiDraw.drawPanelFrame(g, x, y, w);
		g.setColor(0xffffff);
		g.drawString(GameText.titles[8], x + (adj_width >> 1), y + (20 - GameCanvas.fontHeight >> 1) + GameCanvas.textYOffset, Graphics.HCENTER|Graphics.TOP);
		g.setColor(0x0);
		// pulse holds tenths: 37 is shown as "3.7".
		g.drawString((pulse / 10) + "." + (pulse % 10), x + (adj_width >> 1), y + 20 + GameCanvas.textYOffset, Graphics.HCENTER|Graphics.TOP);
	}

	public void addEffect(int type, int x, int y)
	{
		// Takes the first free slot, and with all 16 busy the effect is dropped.
		for (int i = 0; i < 16; i++)
		{
			if (map.effects[i].life == 0)
			{
				map.effects[i].spawn(type, x, y);
				break;
			}
		}
	}

	public void addEffectOfType(int type)
	{
		for (int i = 0; i < 16; i++)
		{
			if (map.effects[i].life == 0)
			{
				map.effects[i].spawnStyled(type, FloatingText.defaultKind);
				break;
			}
		}
	}

	/**
	 * Shows a line in one of five slots, and a text that is already showing is ignored. With all
	 * five slots busy the text is dropped. The new countdown is 4 above the highest active one (at
	 * least 28), so a burst of messages slides in one after another: with one slot at 30 the next
	 * gets 34.
	 */
	public static void addMessage(String str)
	{
		int min = 24;
		for (int i = 4; i >= 0; i--)
		{
			if (labelStyles[i] > 0)
			{
				if (labels[i].equals(str))
				{
					return;
				}

				else if (labelStyles[i] > min)
				{
					min = labelStyles[i];
				}
			}
		}

		for (int i = 0; i < 5; i++)
		{
			if (labelStyles[i] == 0)
			{
				labels[i] = str;
				labelStyles[i] = (byte) (min + 4);
				break;
			}
		}
	}

	public void createBullet(int launcher, SkillInfo bullet)
	{
		int a1 = map.bulletBase;
		if (bullet == null)
		{
			System.out.println("Create bullet with null.");
			return;
		}
		// Bullets share a pool of 20 actors from bulletBase, and state > 0 marks a slot in use.
		// With none free nothing is spawned.
		while (map.actors[a1].state > 0)
		{
			a1++;
			if (a1 == map.bulletBase + 20)
			{
				System.out.println("Bullet overflow.");
				return;
			}
		}

		resetEntity(a1);

		// A team 2 launcher fires team 7 bullets, and any other launcher fires team 6.
		if (map.actors[launcher].team == 2)
		{
			map.actors[a1].team = 7;
		}
		else
		{
			map.actors[a1].team = 6;
		}
		map.actors[a1].posX = map.actors[launcher].posX;
		map.actors[a1].posY = map.actors[launcher].posY;
		map.actors[a1].facing = map.actors[launcher].facing;


		// Kinds 9 to 12 differ only in element, 0 to 3.
		switch (bullet.kind)
		{
			case 9:
			map.actors[a1].setType((short) 117);
			setPhase(a1, (byte) 3);
			map.actors[a1].attack = bullet.power;
			map.actors[a1].element = 0;
			configureBullet(launcher, a1);
			break;

			case 10:
			map.actors[a1].setType((short) 117);
			setPhase(a1, (byte) 3);
			map.actors[a1].attack = bullet.power;
			map.actors[a1].element = 1;
			configureBullet(launcher, a1);
			break;

			case 11:
			map.actors[a1].setType((short) 117);
			setPhase(a1, (byte) 3);
			map.actors[a1].attack = bullet.power;
			map.actors[a1].element = 2;
			configureBullet(launcher, a1);
			break;

			case 12:
			map.actors[a1].setType((short) 117);
			setPhase(a1, (byte) 3);
			map.actors[a1].attack = bullet.power;
			map.actors[a1].element = 3;
			configureBullet(launcher, a1);
			break;

			case 15:
			map.actors[a1].setType((short) 119);
			setPhase(a1, (byte) 3);
			map.actors[a1].attack = map.actors[launcher].attack;
			map.actors[a1].altitude = (map.actors[launcher].height << 1) / 5;
			map.actors[a1].bonus = UnitData.getTypeBonus((short) 119);
			map.actors[a1].hitCount = 1;
			map.actors[a1].power = map.actors[launcher].power;
			map.actors[a1].modifier = map.actors[launcher].modifier;
			map.actors[a1].element = bullet.element;
			break;
		}
	}

	public void spawnProjectile(int launcher, short type, int px, int py, byte row)
	{
		int a1 = map.bulletBase;
		while (map.actors[a1].state > 0)
		{
			a1++;
			if (a1 == map.bulletBase + 20)
			{
				System.out.println("Bullet overflow.");
				return;
			}
		}

		map.actors[a1].setType(type);
		resetEntity(a1);

		map.actors[a1].posX = px;
		map.actors[a1].posY = py;
		map.actors[a1].facing = map.actors[launcher].facing;

		switch (type)
		{
			case 115:
			map.actors[a1].ownerIndex = launcher;
			map.actors[a1].team = 8;
			setPhase(a1, row);
			break;

			case 117:
			if (map.actors[launcher].team == 2)
			{
				map.actors[a1].team = 7;
			}
			else
			{
				map.actors[a1].team = 6;
			}
			setPhase(a1, (byte) 3);
			map.actors[a1].attack = map.actors[launcher].attack;
			map.actors[a1].hitCount = 2;
			map.actors[a1].bonus = UnitData.getTypeBonus(type);

			break;

			case 120:
			map.actors[a1].team = 7;
			setPhase(a1, (byte) 3);
			map.actors[a1].attack = map.actors[launcher].attack;
			map.actors[a1].power = map.actors[launcher].power;
			map.actors[a1].modifier = 0;
			map.actors[a1].hitCount = 1;

			map.actors[a1].bonus = UnitData.getTypeBonus(type);
			map.actors[a1].element = 4;

			break;

			case 121:
			if (map.actors[launcher].team == 2)
			{
				map.actors[a1].team = 7;
			}
			else
			{
				map.actors[a1].team = 6;
			}
			map.actors[a1].attack = map.actors[launcher].attack;
			map.actors[a1].power = map.actors[launcher].power;
			map.actors[a1].modifier = map.actors[launcher].modifier;
			map.actors[a1].element = map.actors[launcher].element;
			setPhase(a1, (byte) 7);
			break;

			case 217:
			map.actors[a1].team = 7;
			setPhase(a1, (byte) 1);

			map.actors[a1].timer = 10;
			map.actors[a1].attack = map.actors[launcher].attack;
			map.actors[a1].power = map.actors[launcher].power;
			map.actors[a1].modifier = 0;
			map.actors[a1].element = 4;
			map.actors[a1].step = 0;
			break;

			case 123:
			map.actors[a1].team = 8;

			map.actors[a1].posY++;
			setPhase(a1, (byte) 1);
			// A shot from a type 119 actor keeps its altitude, and any other starts at half the
			// launcher's height.
			if (map.actors[launcher].type == 119)
			{
				map.actors[a1].altitude = map.actors[launcher].altitude;
			}
			else
			{
				map.actors[a1].altitude = map.actors[launcher].height >> 1;
			}
			break;

			case 219:
			map.actors[a1].team = 8;
			setPhase(a1, row);

			map.actors[a1].altitude = map.actors[launcher].height >> 1;
			break;

			// A summon of team 2 with one tenth of the launcher's maxHp (250 gives 25) and half
			// its power. Types 130 and 133 are left out of the health bar in paintHud.
			case 130:
			UnitData.initByKind(map.actors[a1]);
			setPhase(a1, (byte) 18);
			map.actors[a1].team = 2;

			map.actors[a1].attack = map.actors[launcher].attack;
			map.actors[a1].modifier = map.actors[launcher].modifier;
			map.actors[a1].power = (short) (map.actors[launcher].power >> 1);
			map.actors[a1].maxHp = map.actors[launcher].maxHp / 10;

			map.actors[a1].hp = map.actors[a1].maxHp;
			map.actors[a1].speed = map.actors[launcher].speed;

			map.actors[a1].timer = map.actors[launcher].summonTimer;

			map.actors[a1].skill = map.actors[launcher].summonSkill;

			map.actors[a1].element = map.actors[launcher].element;
			map.actors[a1].rank = map.actors[launcher].element;
			break;
		}
	}
}
