import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class MapLoader {
	// Step index that finishes loading and sets up the stage.
	// Equal to ImageCache.loadCount + 1.
	public int endIndex;
	// Event cell being filled while an object of id 103 is read.
	private Cell currentEvent;
	public Animator animator;
	// --- Hit-detection scratch space (reused each call to avoid allocation) ---
	private int moveLimit; // smallest allowed movement found so far
	private TileScene tileMap;

	private int clipLeft; // swept rect left
	private int clipRight; // swept rect right
	private int clipTop; // swept rect top
	private int clipBottom; // swept rect bottom
	private int tileFlag;
	/** Map columns, map rows, tile width and tile height, copied from the scene. */
	public int mapColumns, mapRows, tileWidth, tileHeight;
	/** Shift amounts from pixel to tile coordinates. */
	public int tileShiftX = 4, tileShiftY = 4;
	/** Number of tile sets in the current map. */
	public int tileLayerCount;
	public Sprite camera;
	/** Number of actors placed from the map. */
	public int actorCount;
	/** Placed sprites; 20 extra slots are filled when the stage starts. */
	public Sprite2[] actors;
	/** Number of entries in use. */
	public int mapPointCount = 0;
	/** Layers read from map objects of id 100. */
	public Layer[] mapPoints;
	/** Per mode, one more than the highest drawLayer seen. */
	public int[] layerMax;
	/** Index of the player sprite within actors[]. */
	public int activeIndex;
	/** Floating texts created when the stage starts. */
	public FloatingText[] floatingTexts;
	/** Number of used entries in partyIndices. */
	public int partyCount;
	/** Player index first, then the actors that UnitData.isEnabledFor accepts for the stage. */
	public int[] partyIndices;
	/** Distinct goto ids collected while loading. */
	private short[] gotoTable;

	private int gotoCount;

	public MapLoader() {
		tileMap = new TileScene(176, 208);
		animator = new Animator();
		if (camera == null)
			camera = new Sprite(this);
	}

	// =========================================================================
	// RESET / RELEASE
	// =========================================================================
	public void reset() {
		activeIndex = -1;
		actorCount = 0;
		if (actors != null) {
			for (int i = actors.length - 1; i >= 0; i--) {
				actors[i] = null;
			}
		}
		actors = null;
		mapPointCount = 0;
		mapPoints = null;
		layerMax = null;

		floatingTexts = null;
		partyCount = 0;
		// linkActors relies on this fresh five-slot array.
		partyIndices = new int[5];
	}

	public void release() {
		actors = null;
		if (tileMap != null) {
			tileMap.unload();
			tileMap = null;
		}
		if (animator != null) {
			animator.release();
			animator = null;
		}

		partyIndices = null;
	}

	/** Load the named map, build its actors and read its dialogue lines. */
	public void load(String mapName) {
		activeIndex = -1;
		// Throws if called after release(), which drops tileMap.
		tileMap.loadScene(mapName);
		tileMap.setClearColor(UnitData.colorFromTag(tileMap.getBgImageName(0)));
		mapColumns = tileMap.mapColumns;
		mapRows = tileMap.mapRows;
		tileWidth = tileMap.tileWidth;
		tileHeight = tileMap.tileHeight;
		tileLayerCount = tileMap.TileLayerCount;
		gotoCount = 0;
		// The table must exist before buildActors, which adds goto ids to it.
		gotoTable = new short[Colors.gotoIds.length];
		buildActors();
		GameText.dialogueLines = readTextLines(mapName);
		endIndex = ImageCache.loadCount + 1;
	}

	/**
	 * One step of the loading sequence.
	 *
	 * index ≤ ImageCache.loadCount → loads that image; index == endIndex →
	 * attaches the actors to the animator, adds 20 spare sprites and creates the
	 * floating texts.
	 */
	public void enterStage(int index) {
		// Negative indices, and indices past endIndex, do nothing.
		if (index < 0) {
			return;
		} else if (index <= ImageCache.loadCount) {
			GameCanvas.imageLoader.loadImage(index);
		} else if (index == endIndex) {
			for (int i = actorCount - 1; i >= 0; i--) {
				// Kind 10 actors are reset instead of attached to the animator.
				if (actors[i].kind != 10) {
					actors[i].attach(animator);
				} else {
					actors[i].reset();
				}
			}
			// Fills the 20 slots reserved by buildActors with spare sprites of id -1.
			for (int i = actorCount; i < actorCount + 20; i++) {
				actors[i] = new Sprite2((short) -1);
				actors[i].baseState = 0;
				actors[i].attach(animator);
				actors[i].alive = true;
				actors[i].mode = 0;
				actors[i].drawLayer = 1;
			}
			floatingTexts = new FloatingText[16];
			for (int i = 15; i >= 0; i--) {
				floatingTexts[i] = new FloatingText(this);
			}
		}
	}

	// =========================================================================
	// MAP QUERIES
	// =========================================================================
	/** Show or hide a layer by index. */
	public void setLayerVisible(int layer, boolean visible) {
		tileMap.setLayerBuffer(layer, visible);
	}

	/** Draw one layer of the tileMap into graphics at camera offset (x, y). */
	public void paintLayer(Graphics graphics, int layer, int x, int y) {
		tileMap.drawScene(graphics, layer, x, y);
	}

	/** Return the pass-flag for the map cell containing world point (x, y). */
	public int tileAt(int x, int y) {
		return tileMap.getFlag(x >> tileShiftX, y >> tileShiftY);
	}

	// =========================================================================
	// COLLISION
	// =========================================================================

	/**
	 * Returns the maximum safe movement distance in direction `dir` for sprite with
	 * index actorIndex and collision rectangle rect. Tiles of type 1 always block;
	 * type 2 blocks only when `flag` is zero; type 8 blocks sprite id 70.
	 *
	 * dir: 0=up 1=right 2=down 3=left
	 */
	public int clipDistance(int actorIndex, int[] rect, int dir, int moveDist, int flag) {
		if (rect == null) {
			return moveDist;
		}
		moveLimit = moveDist;
		switch (dir) {
		case 0:
			clipLeft = rect[0];
			clipRight = rect[0] + rect[2];
			clipTop = rect[1] - moveDist;
			clipBottom = rect[1];
			break;
		case 1:
			clipLeft = rect[0] + rect[2];
			clipRight = rect[0] + rect[2] + moveDist;
			clipTop = rect[1];
			clipBottom = rect[1] + rect[3];
			break;
		case 2:
			clipLeft = rect[0];
			clipRight = rect[0] + rect[2];
			clipTop = rect[1] + rect[3];
			clipBottom = rect[1] + rect[3] + moveDist;
			break;
		case 3:
			clipLeft = rect[0] - moveDist;
			clipRight = rect[0];
			clipTop = rect[1];
			clipBottom = rect[1] + rect[3];
			break;
		default:
			return moveDist;
		}
		// Check every tile the swept rect touches, shrink moveLimit on each contact
		for (int tx = clipLeft >> tileShiftX; tx <= (clipRight - 1) >> tileShiftX; tx++) {
			for (int ty = clipTop >> tileShiftY; ty <= (clipBottom - 1) >> tileShiftY; ty++) {
				tileFlag = tileMap.getFlag(tx, ty);
				// actorIndex must index a filled actor slot, because the sprite id is read for any
				// tile that the earlier tests do not already block.
				if (!(tileFlag == 1 || (flag == 0 && tileFlag == 2)
						|| (actors[actorIndex].spriteId == 70 && tileFlag == 8))) {
					continue;
				}
				switch (dir) {
				case 0:
					// Moving up, the tile's bottom edge ((ty + 1) << shift) lies below clipTop by
					// the overlap, so moveDist minus that overlap is how far the sprite may still
					// move. With shift 4, rect y 40 and moveDist 10, clipTop is 30. A blocking
					// tile in row 1 ends at 32, so the overlap is 2 and the limit is 8.
					moveLimit = Math.min(moveLimit, moveDist - ((ty + 1 << tileShiftY) - clipTop));
					break;
				case 1:
					moveLimit = Math.min(moveLimit, moveDist - (clipRight - (tx << tileShiftX)));
					break;
				case 2:
					// Moving down, the overlap is how far the swept bottom reaches past the tile's
					// top. With shift 4, rect y 0, height 16 and moveDist 20, clipBottom is 36. A
					// blocking tile in row 2 starts at 32, so the overlap is 4 and the limit is
					// 16.
					moveLimit = Math.min(moveLimit, moveDist - (clipBottom - (ty << tileShiftY)));
					break;
				case 3:
					moveLimit = Math.min(moveLimit, moveDist - ((tx + 1 << tileShiftX) - clipLeft));
					break;
				}
			}
		}

		return moveLimit;
	}

	// =========================================================================
	// ACTOR SPAWNING – reads tileMap object array, constructs all sprites
	// =========================================================================
	/**
	 * Convert the scene's object definitions into layers, events and sprites,
	 * then collect goto ids, sort the actors and resolve their references.
	 */
	private void buildActors() {
		actorCount = 0;
		// Leaves 20 extra slots for the spare sprites that enterStage creates at endIndex.
		actors = new Sprite2[tileMap.objectCount + 20];
		mapPointCount = 0;
		mapPoints = new Layer[tileMap.objectCount];
		layerMax = new int[tileLayerCount];
		for (int i = 0; i < tileMap.objectCount; i++) {
			if (tileMap.ObjectIDs[i] == 100) {
				mapPoints[mapPointCount] = new Layer();
				mapPoints[mapPointCount].originX = tileMap.ObjectPositionX[i];
				mapPoints[mapPointCount].originY = tileMap.ObjectPositionY[i];
				for (int j = 0; j < tileMap.PartArrayLengths[i]; j++)
					applyPart(i, j);
				mapPointCount++;
			} else if (tileMap.ObjectIDs[i] == 102) {
				// Only the player marker whose first short value equals GameScreen.entranceId
				// becomes an actor; other markers take no slot.
				if (tileMap.PartShortValues[i][0] == GameScreen.entranceId) {
					if (GameState.player != null) {
						actors[actorCount] = GameState.player;
						if (actors[actorCount].spriteId != GameScreen.playerSpriteId) {
							actors[actorCount].spriteId = GameScreen.playerSpriteId;
							UnitData.initByKind(actors[actorCount]);
						}
						actors[actorCount].baseState = 2;
						actors[actorCount].startDirection = actors[actorCount].direction;
						actors[actorCount].savedRef = -1;
						actors[actorCount].savedAnim = -1;
						if (GameScreen.stage == 54) {
							actors[actorCount].speedLevel = 3;
						} else {
							actors[actorCount].speedLevel = 7;
							if (actors[actorCount].spriteId == 0) {
								// The sum is truncated to a byte.
								actors[actorCount].speedLevel = (byte) (actors[actorCount].speedLevel + UnitData.getArmorMoveBonus());
							}
						}
					} else {
						actors[actorCount] = new Sprite2(GameScreen.playerSpriteId);
						actors[actorCount].kind = 0;
						UnitData.initByKind(actors[actorCount]);
					}
					actors[actorCount].startX = tileMap.ObjectPositionX[i];
					actors[actorCount].startY = tileMap.ObjectPositionY[i];
					// layerMax is indexed by mode, so mode must be below tileLayerCount.
					if (actors[actorCount].drawLayer >= layerMax[actors[actorCount].mode])
						layerMax[actors[actorCount].mode] = actors[actorCount].drawLayer + 1;
					addGoto(GameScreen.playerSpriteId);
					actorCount++;
				}
			} else if (tileMap.ObjectIDs[i] == 103) {
				currentEvent = new Cell();
				for (int j = 0; j < tileMap.PartArrayLengths[i]; j++)
					applyPart(i, j);
				EventQueue.addItem(currentEvent);
				currentEvent = null;
			} else if (objectKind(tileMap.ObjectIDs[i]) == 10) {
				actors[actorCount] = new Sprite2(tileMap.ObjectIDs[i]);
				actors[actorCount].kind = 10;
				actors[actorCount].startX = tileMap.ObjectPositionX[i];
				actors[actorCount].startY = tileMap.ObjectPositionY[i];
				actors[actorCount].charMask = 0;
				for (int j = 0; j < tileMap.PartArrayLengths[i]; j++) {
					applyPart(i, j);
				}
				actorCount++;
			} else {
				actors[actorCount] = new Sprite2(tileMap.ObjectIDs[i]);
				actors[actorCount].kind = objectKind(tileMap.ObjectIDs[i]);
				actors[actorCount].startX = tileMap.ObjectPositionX[i];
				actors[actorCount].startY = tileMap.ObjectPositionY[i];
				if (tileMap.ObjectIDs[i] != 120)
					addGoto(tileMap.ObjectIDs[i]);
				if (tileMap.ObjectIDs[i] == 133)
					addGoto((short) 217);
				else if (tileMap.ObjectIDs[i] == 31)
					addGoto((short) 121);
				UnitData.initByKind(actors[actorCount]);
				for (int j = 0; j < tileMap.PartArrayLengths[i]; j++) {
					applyPart(i, j);
				}
				if (actors[actorCount].drawLayer >= layerMax[actors[actorCount].mode])
					layerMax[actors[actorCount].mode] = actors[actorCount].drawLayer + 1;
				actorCount++;
			}
		}

		System.gc();
		// Must follow the loop, which reads the object arrays.
		tileMap.clearObjects();
		addDefaultGotos();
		animator.setGotoTable(gotoCount, gotoTable);
		// Must run before linkActors, which stores indices into actors[] that a later sort would
		// invalidate. fixJumpTargets matches by item id, not position.
		sortActors();
		fixJumpTargets();
		resolveLinks();
		linkActors();
	}

	/**
	 * Find the player sprite (spriteId == GameScreen.playerSpriteId) and put its index
	 * first in partyIndices, followed by the actors accepted for the current stage.
	 */
	public void linkActors() {
		int count = 1;
		for (int i = actorCount - 1; i >= 0; i--) {
			// If several sprites carry the player id, the lowest index wins because the loop runs
			// downward. A player must be found, or actors[-1] throws below.
			if (actors[i].spriteId == GameScreen.playerSpriteId) {
				activeIndex = i;
				actors[i].kind = 0;
				partyIndices[0] = activeIndex;
			} else if (UnitData.isEnabledFor(GameScreen.stage, actors[i].spriteId))
				partyIndices[count++] = i;
		}
		partyCount = count;
		actors[activeIndex].linkId = 0;
	}

	private void addDefaultGotos() {
		if (GameScreen.stage >= 7 && GameScreen.stage <= 11)
			addGoto((short) 186);
		if (GameScreen.stage == 56) {
			addGoto((short) 208);
			addGoto((short) 217);
		}
		if ((GameScreen.mapMode & 2) == 2
				|| (GameScreen.mapMode & 3) == 3) {
			addGoto((short) 115);
			addGoto((short) 117);
			addGoto((short) 119);
			addGoto((short) 123);
			addGoto((short) 201);
			addGoto((short) 202);
			addGoto((short) 212);
			addGoto((short) 213);
			addGoto((short) 214);
			addGoto((short) 215);
			addGoto((short) 216);
			addGoto((short) 218);
			addGoto((short) 219);
		}
	}

	private void addGoto(short gotoId) {
		int i = 0;
		if (gotoCount != 0) {
			// This is a linear search for duplicates. gotoTable holds Colors.gotoIds.length slots,
			// so the number of distinct ids must not exceed that.
			while (gotoId != gotoTable[i]) {
				i++;
				if (i == gotoCount) {
					break;
				}
			}
			if (i == gotoCount) {
				gotoTable[gotoCount] = gotoId;
				gotoCount++;
			}
		} else {
			gotoTable[gotoCount] = gotoId;
			gotoCount++;
		}
	}

	/**
	 * Replace layer ids stored in mapPoints[].parent and actors[].startPathNode with
	 * the index of the matching entry, where one exists.
	 */
	private void resolveLinks() {
		int i;
		short j;
		for (i = 0; i < mapPointCount; i++) {
			j = 0;
			while (mapPoints[i].parent != mapPoints[j].id) {
				j++;
				if (j == mapPointCount) {
					break;
				}
			}
			// Ids with no matching entry are left unchanged.
			if (j != mapPointCount) {
				mapPoints[i].parent = j;
			}
		}
		for (i = 0; i < actorCount; i++) {
			if (actors[i].startPathNode > -1) {
				j = 0;
				while (actors[i].startPathNode != mapPoints[j].id) {
					j++;
					if (j == mapPointCount) {
						break;
					}
				}
				if (j != mapPointCount) {
					actors[i].startPathNode = j;
				}
			}
		}
	}

	/**
	 * Sort actors[] by startX ascending when the map is at least as wide as it is
	 * high, otherwise by startY.
	 */
	private void sortActors() {
		int i;
		int j;
		Sprite2 t;
		// Sorts along the longer map axis; mapColumns is the column count. This exchange sort is
		// not stable, so actors with equal coordinates may change order.
		if (mapColumns >= mapRows) {
			for (i = 0; i < actorCount - 1; i++) {
				for (j = i + 1; j < actorCount; j++) {
					if (actors[i].startX > actors[j].startX) {
						t = actors[i];
						actors[i] = actors[j];
						actors[j] = t;
					}
				}
			}
		} else {
			for (i = 0; i < actorCount - 1; i++) {
				for (j = i + 1; j < actorCount; j++) {
					if (actors[i].startY > actors[j].startY) {
						t = actors[i];
						actors[i] = actors[j];
						actors[j] = t;
					}
				}
			}
		}
	}

	/**
	 * Sprites of id 167 take the position of the actor they refer to, or move up
	 * by 8 when they refer to none.
	 */
	private void fixJumpTargets() {
		for (int i = actorCount - 1; i >= 0; i--) {
			if (actors[i].spriteId == 167) {
				if (actors[i].savedRef > -1) {
					for (int j = actorCount - 1; j >= 0; j--) {
						// When several actors share the item id, the lowest index wins because the
						// loop runs downward.
						if (actors[j].linkId == actors[i].savedRef) {
							actors[i].startX = actors[j].startX;
							actors[i].startY = actors[j].startY;
							actors[i].startZ = actors[j].height;
						}
					}
				} else {
					actors[i].startY -= 8;
				}
			}
		}
	}

	// =========================================================================
	// OBJECT KIND ASSIGNMENT
	// =========================================================================

	/**
	 * Assign a kind code based on opcode range.
	 *
	 * 5 = ids 51, 94, 152; 3 = ids < 21; 2 = ids 21--40 and 130--149;
	 * 4 = opcodes 41--50; 11 = opcode 70; 8 = opcodes 109--129; 10 = opcodes
	 * 100--108; 9 = everything else
	 */
	public byte objectKind(short objectId) {
		// Opcodes 152, 94 and 51 map to 5 before any range test, so 51 never falls into a later
		// range.
		if (objectId != 152) {
			if (objectId != 94) {
				if (objectId != 51) {
					if (objectId < 21) {
						return 3;
					} else if (objectId < 41 || (objectId >= 130 && objectId < 150)) {
						return 2;
					} else {
						if (objectId < 51) {
							return 4;
						} else if (objectId == 70) {
							return 11;
						} else if (objectId >= 100 && objectId < 150) {
							if (objectId >= 109 && objectId < 130) {
								return 8;
							} else {
								return 10;
							}
						} else {
							return 9;
						}
					}
				}
			}
		}
		return 5;
	}

	/**
	 * Apply one property of a map object. If the object is a layer (id=100) →
	 * write into that Layer; if it is an event (id=103) → write into
	 * currentEvent; otherwise → write into its sprite.
	 */
	private void applyPart(int objIndex, int partIndex) {
		switch (tileMap.PartKeys[objIndex][partIndex]) {
		case -25390:
			if (tileMap.ObjectIDs[objIndex] == 100) {
				mapPoints[mapPointCount].type = tileMap.PartShortValues[objIndex][partIndex];
			} else if (tileMap.ObjectIDs[objIndex] == 103) {
				currentEvent.type = tileMap.PartShortValues[objIndex][partIndex];
			} else {
				actors[actorCount].script.type = tileMap.PartShortValues[objIndex][partIndex];
			}
			break;
		case 2764:
			if (tileMap.ObjectIDs[objIndex] == 100) {
				mapPoints[mapPointCount].unitCode = tileMap.PartIntValues[objIndex][partIndex];
			} else if (tileMap.ObjectIDs[objIndex] == 103) {
				currentEvent.unitCode = tileMap.PartIntValues[objIndex][partIndex];
			} else {
				actors[actorCount].script.unitCode = tileMap.PartIntValues[objIndex][partIndex];
			}
			break;
		case 12785:
			if (tileMap.ObjectIDs[objIndex] == 100) {
				mapPoints[mapPointCount].arg = tileMap.PartIntValues[objIndex][partIndex];
			} else if (tileMap.ObjectIDs[objIndex] == 103) {
				currentEvent.arg = tileMap.PartIntValues[objIndex][partIndex];
			} else {
				actors[actorCount].script.arg = tileMap.PartIntValues[objIndex][partIndex];
			}
			break;
		case -22976:
			// These keys always target actors[actorCount], so they may appear only on sprite
			// objects.
			actors[actorCount].hitBox[2] = tileMap.PartIntValues[objIndex][partIndex];
			break;
		case 20751:
			actors[actorCount].hitBox[3] = tileMap.PartIntValues[objIndex][partIndex];
			break;
		case -5788:
			actors[actorCount].startDirection = tileMap.PartByteValues[objIndex][partIndex];
			break;
		case 16001:
			actors[actorCount].baseState = tileMap.PartByteValues[objIndex][partIndex];
			break;
		case -22949:
			if (tileMap.ObjectIDs[objIndex] == 100) {
				mapPoints[mapPointCount].parent = tileMap.PartShortValues[objIndex][partIndex];
			} else if (tileMap.ObjectIDs[objIndex] == 103) {
				currentEvent.parent = tileMap.PartShortValues[objIndex][partIndex];
			} else if (tileMap.ObjectIDs[objIndex] == 167) {
				actors[actorCount].savedRef = tileMap.PartShortValues[objIndex][partIndex];
			} else if (tileMap.ObjectIDs[objIndex] != 101) {
				actors[actorCount].startPathNode = tileMap.PartShortValues[objIndex][partIndex];
			}
			break;
		case -12709:
			if (tileMap.ObjectIDs[objIndex] == 100) {
				mapPoints[mapPointCount].status = tileMap.PartByteValues[objIndex][partIndex];
			} else if (tileMap.ObjectIDs[objIndex] == 103) {
				currentEvent.status = tileMap.PartByteValues[objIndex][partIndex];
			} else {
				actors[actorCount].script.status = tileMap.PartByteValues[objIndex][partIndex];
			}
			break;
		case 8576:
			if (tileMap.ObjectIDs[objIndex] == 100) {
				mapPoints[mapPointCount].id = tileMap.PartShortValues[objIndex][partIndex];
			} else if (tileMap.ObjectIDs[objIndex] == 103) {
				currentEvent.id = tileMap.PartShortValues[objIndex][partIndex];
			} else {
				actors[actorCount].linkId = tileMap.PartShortValues[objIndex][partIndex];
			}
			break;
		case -2070:
			actors[actorCount].unitLevel = tileMap.PartByteValues[objIndex][partIndex];
			break;
		case -3251:
			scriptOf(objIndex).target = tileMap.PartShortValues[objIndex][partIndex];
			break;
		case 18377:
			scriptOf(objIndex).altNext = tileMap.PartShortValues[objIndex][partIndex];
			break;
		case -9478:
			scriptOf(objIndex).loopStart = tileMap.PartShortValues[objIndex][partIndex];
			break;
		default:
			break;
		}
	}

	/** The script item that an object's keys fill: its layer, its event item or its actor's script. */
	private Cell scriptOf(int objIndex) {
		if (tileMap.ObjectIDs[objIndex] == 100) {
			return mapPoints[mapPointCount];
		} else if (tileMap.ObjectIDs[objIndex] == 103) {
			return currentEvent;
		}
		return actors[actorCount].script;
	}

	/**
	 * Read "dlg/<name>.txt" into lines. The first line holds the number of lines
	 * in decimal; the rest, with zero bytes removed, is UTF-8 text split at CR+LF
	 * or at "//", in which case the remainder of that line is skipped.
	 */
	public String[] readTextLines(String name) {
		String[] lines = null;
		InputStream resourceAsStream = getClass().getResourceAsStream(new StringBuffer().append("dlg/").append(name).append(".txt").toString());
		if (resourceAsStream == null) {
			return null;
		}
		try {
			// read the size
			int size = 0;
			// The stream is read once to count its bytes and then reopened, because the size is
			// needed before the buffer is allocated.
			while (resourceAsStream.read() != -1) {
				size++;
			}
			resourceAsStream.close();
			resourceAsStream = getClass().getResourceAsStream(new StringBuffer().append("dlg/").append(name).append(".txt").toString());
			byte[] bytes = new byte[size];
			// readFully, as one read may return fewer bytes than asked for.
			new DataInputStream(resourceAsStream).readFully(bytes);
			int n = 0;
			// The header is the decimal digits before the first CR. A file without a CR throws
			// ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
			while (bytes[n] != 13)
				n++;

			int lineCount = 0, placeValue = 1;
			for (int i = n - 1; i > -1; i--) {
				// The low nibble of an ASCII digit is its value: "12\r\n" gives n 2 and line 2 + 1
				// × 10 = 12.
				lineCount += (bytes[i] & 0x0F) * placeValue;
				placeValue *= 10;
			}

			int len = 0;
			// Starts past the CR LF after the header. Zero bytes are dropped by compacting in
			// place; the write index never passes the read index, so no unread byte is
			// overwritten.
			for (int i = n + 2; i < bytes.length; i++) {
				if (bytes[i] != 0) {
					bytes[len] = bytes[i];
					len++;
				}
			}
			byte[] textBytes = new byte[len];
			for (int i = 0; i < textBytes.length; i++) {
				textBytes[i] = bytes[i];
			}
			resourceAsStream.close();
			String s = new String(textBytes, "UTF-8");
			if (s == null)
				return null;
			int lineIndex = 0;
			// The header count must be at least the number of lines found, or storing the next
			// line overflows the array. Unused slots stay null.
			lines = new String[lineCount];

			int stringLen = 0;
			int stringEnd = s.length();
			int stringBegin = 0;
			String newLine = new String(new byte[] { 13, 10 });
			String commentMarker = "//";
			for (int i = 0; i < stringEnd; i++) {
				// This is a two-character window. At the last character it is empty and matches
				// nothing; the last two characters still form a window, so a final CR LF ends its line.
				String window = s.substring(i, ((i + 2 <= stringEnd) ? (i + 2) : i));

				if (newLine.equals(window) || commentMarker.equals(window)) {
					lines[lineIndex] = s.substring(stringBegin, stringBegin + stringLen);
					if (commentMarker.equals(window)) {
						int commentLength = 0;
						int pos = stringBegin + stringLen + 2;
						while (pos < stringEnd) {
							String commentWindow = s.substring(pos, ((pos + 2 <= stringEnd) ? (pos + 2) : pos));
							if (newLine.equals(commentWindow)) {
								break;
							}
							commentLength++;
							pos++;
						}
						// Skips the line text, the "//", m comment characters and the CR LF. For
						// "ab//xy\r\n", stringLen is 2 and m is 2, so stringBegin moves by 8. i +=
						// 3 + m plus the loop's increment lands on the same spot.
						stringBegin += stringLen + 4 + commentLength;
						stringLen = 0;
						i += 3 + commentLength;
						lineIndex++;
						continue;
					}
					stringBegin += stringLen + 2;
					stringLen = 0;
					// Together with the loop increment, this steps over both the CR and the LF.
					i += 1;
					lineIndex++;
					continue;
				} else {
					stringLen++;
				}
			}
			if (stringLen > 0) {
				lines[lineIndex] = s.substring(stringBegin, stringBegin + stringLen);
			}

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		resourceAsStream = null;
		return lines;
	}

}
