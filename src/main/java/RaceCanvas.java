/*
 * Runs a four-car top-down race on a full-screen canvas, along with the menu, help and high-score
 * screens, each driven by its own thread that run() picks by identity. loadResources decodes GIF
 * resources through a static LZW decoder into 4444 ARGB pixel arrays or Images, builds the angle
 * tables and then starts a race with initRace and placeCars. In each unpaused game-loop pass, keys
 * steer the player and driveAi steers cars 1 to 3; positions then advance, updateCar resolves
 * borders, checkpoints and obstacles, collideCars separates pairs, and drawFrame renders into the
 * shared backbuffer that paint copies to the screen. Positions are fixed point in 1/32 pixel and
 * headings use 256 steps. When the player finishes, the loop switches to a staged bonus screen
 * that computes the score.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends FullCanvas implements Runnable {	
    /**
     * Inset in pixels for the bonus-screen text: the x of left-aligned text, the gap before
     * right-aligned text, and the y of the first row.
     */
    final int   hudMargin               = 4;
    /**
     * Viewport height used when clamping the vertical camera offset; computed once from the canvas
     * height when the object is built.
     */
    final int   usableHeight            = getHeight() - 9;
	final int	START_DIRECTION			= 63;
	final int	CHECKPOINTS_TO_LAP		= 5;
	final int	MIN_VISITED_CHECKPOINTS	= 1;
	/**
	 * Squared distance in 1/32-pixel units below which two cars collide: 448 units squared, so
	 * cars whose origins are nearer than 14 pixels touch.
	 */
	final int	MIN_COLLISION_DIST		= 200704;
	final int	SPRITE_COUNT			= 8;
	/**
	 * Half of the 448-unit collision distance (7 pixels). It is added to a car's origin before
	 * mapping it to a tile, so lookups use the car's centre.
	 */
	final int	CAR_CENTER_OFFSET		= 224;
	/**
	 * Bound on each velocity component after collideCars exchanges momentum.
	 */
	final int	MAX_SPEED				= 90;
	
	/**
	 * trackTiles values from ROAD_MIN to ROAD_MAX mark the cells that updateCar's four-cell probe
	 * treats as borders.
	 */
	final byte	ROAD_MIN				= 3;
	final byte	ROAD_MAX				= 55;
	final byte	BORDER_TILE				= 56;
	final byte	TILE_BARRIER			= 77;
	/**
	 * Values 80 to 83 are pickups that grant a power-up. TILE_SPAWN (84) is also at or above
	 * TILE_OBSTACLE, so touching it counts as a hit, but it falls outside the pickup range and
	 * counts as a crash.
	 */
	final byte	TILE_OBSTACLE			= 80;
	final byte	TILE_OBSTACLE_END		= 83;
	final byte	TILE_SPAWN				= 84;
	final byte	TILE_GOAL				= 87;
	/**
	 * Written over a cell once its obstacle is hit. At 78 it is above ROAD_MAX and below
	 * TILE_OBSTACLE, so the cell acts as neither border nor obstacle.
	 */
	final byte	NO_OBSTACLE				= 78;
	final byte	TILE_STRAIGHT			= 1;
	final byte	TILE_CURVE_LEFT			= 2;
	final byte	TILE_CURVE_RIGHT		= 3;
	final byte	TILE_JUMP				= 3;
	final byte	NO_SLOPE				= -1;
	final byte	POSITIVE_SLOPE_ROLL		= 1;
	/**
	 * Highest number in checkpointMap. Moving from this checkpoint into checkpoint 1 counts as
	 * starting a new lap.
	 */
	final byte	CHECKPOINT_COUNT		= 34;

	
	/**
	 * Static so the static decoder can raise an error Alert on this MIDlet's display; setGame
	 * assigns it from the constructor.
	 */
	public static HighScoreMidlet	game;
	Sound beep = new Sound(440, 50L);
	
	/**
	 * Holds short[][] sprites in insertion order; drawSprites paints them over the track each
	 * frame. It holds the obstacle sprites.
	 */
	Vector						sprites				= new Vector();
	/**
	 * Entry n masks the low n bits, so readLzwCode can cut a code of up to 12 bits out of its
	 * accumulator.
	 */
	static final int[] bitMasks = { 
	    0x0000, 0x0001, 0x0003, 0x0007, 0x000f, 
	    0x001f, 0x003f, 0x007f, 0x00ff, 
	    0x01ff, 0x03ff, 0x07ff, 0x0fff 
	};


	/**
	 * Buffer for one GIF data sub-block. A length byte can announce up to 255 bytes.
	 */
	static byte[] 		block = new byte[257];
	/**
	 * Decoder state shared by every decode. Because it is static and unsynchronised, two decodes
	 * must not run at the same time.
	 */
	static int 			codeSize, clearCode, eofCode, firstCode, runningCode, maxCode; 
	/**
	 * accStack holds one decoded string in reverse; suffixTable and prefixTable form the LZW
	 * dictionary. decodeGif allocates them when absent, and releaseDecodeBuffers drops them after
	 * each successful decode.
	 */
	static byte[] 		accStack;
	static byte[] 		suffixTable;
	static short[] 		prefixTable;
	/**
	 * Bit-reader state: currentShift counts the unread bits left in currentByte, pointer indexes
	 * block, and currentBlockPointer counts the bytes still unread in the sub-block.
	 */
	static int 			currentShift, currentByte, currentCode, currentBlockPointer, pointer;
	/**
	 * run() compares the current thread with these fields. Each loop keeps going only while its
	 * field still refers to it, so reassigning or nulling a field ends that loop.
	 */
	private Thread 				gameThread = null, scoresThread = null, menuThread = null, helpThread = null;

	static final int			textHighlight = 0xA28A,
								textColor = 0xB03C3D;
	
	/**
	 * Bits tested against stage by drawBonusScreen. stage holds one of them at a time, and each
	 * bonus step replaces it with the next.
	 */
	static final int 			STAGE_START = 1, STAGE_BONUS = 2, STAGE_POSITION = 4, STAGE_TIME = 8,
								STAGE_COUNT = 16, STAGE_TOTAL = 32;
	
	/**
	 * stageTimer marks when the current bonus step began. timeStarted and timeEnded bracket the
	 * race and give the seconds used for the time bonus.
	 */
	long						stageTimer, timeStarted, timeEnded;
	long						lastCollisionTime;
	byte						stage, crashedCars;
	
	byte[] speedPresets = {22, 20, 9, 50};
	byte[] accelPresets = {24, 24, 16, 56};
	byte[] brakePresets = {28, 28, 28, 30};

	short[] 		lap, position;
	short[][]		tileGraphics;
	short[]			obstacle;
	short[][][]		carSprites;
	short[][][]		obstacles;

	/**
	 * Per-car state indexed 0 to 3, where index 0 is the player and 1 to 3 are driven by driveAi.
	 * Positions are in 1/32 pixel.
	 */
	int [] 		carX, carY;
	int [] 		carVelX, carVelY, carVel, direction, targetDirection, maxSpeed, spriteRot,
				checkpoint;
	byte[] 		carFlags, actWaypoint, accel, carMode, lap_num, checkpointsPassed, finished;
	byte[] 		gripRatio;
	int[] 		mass;


	int 		score;
	
	int			keyHit;
	

	Font 		title, hud_font;

	Sound			engine;
	Sound			finishSound;
	Sound			crashSound;
	Sound			checkpointSound;
	
	/**
	 * Points for finishing place, indexed by posNum - 1.
	 */
	int[] placePoints  = new int [] {6000, 4000, 2000, 500};
	/**
	 * Seconds allowed before the time bonus reaches zero. Each second under this limit earns
	 * timeBonusPerSecond points.
	 */
	int timeLimit = 200;
	int timeBonusPerSecond = 20;
	int pointsPerCrash = 50;
	int obstacleCount = 5;
	/**
	 * Edge of one map tile in pixels. chunkSize is the same edge in 1/32-pixel units: 48 * 32 =
	 * 1536.
	 */
	int tileSize = 48;
	int chunkSize = tileSize * 32;
	/**
	 * Each map tile is split into a 5 x 5 block of trackTiles cells. One cell is 48 / 5 = 9
	 * pixels, or 307 position units after integer division.
	 */
	int subdivisions = 5;
	
	Image 		backbuffer;
	Graphics	gb, auxGraphics;
	DirectGraphics	directX, auxDirectGraphics;

	boolean isPaused = false, restartGame = false, is_finished = false, player_is_finished = false,
			 show_lap_visited = false;
	
	/**
	 * -1 means the race end has not been recorded; runGameLoop sets it once lap_num[0] passes 3.
	 */
	long	is_finished_time = -1;
	long 	g_frame_num = 0;
	int 	posNum = 1;
		
	boolean race_started = false, loaded = false;
	
	long timeStart = -1;
	int lastKeyCode = -1;

	/**
	 * Screen point where the player's car is drawn. The game loop eases cameraX from a third to a
	 * half of the width.
	 */
	int cameraX = getWidth() / 2;
	int cameraY = getHeight() / 2;

	/**
	 * Flat grid of trackWidth x trackHeight cells (65 x 45 for the 13 x 9 map), read row-major as
	 * x + y * trackWidth. It holds border, road, obstacle and spawn values.
	 */
	byte[] 		trackTiles;
	/**
	 * Row r gives the 25 cell values for tile type r, in row-major order over its 5 x 5 block.
	 * initRace adds 2 to each value.
	 */
	byte[][] 	tileShapes;
	/**
	 * Tile type of each map tile as [row][column]. It selects both the cell pattern and the
	 * graphic drawn by drawTrack.
	 */
	byte[][] 	tileTypes;
	/**
	 * Checkpoint number of each map tile. The numbers 1 to 34 run once around the loop, and 0
	 * marks a tile off the course.
	 */
	byte[][] 	checkpointMap;
	int 		trackWidth, trackHeight;
	int 		offset_x, offset_y;
	int			keyHit_in, keyHit_out;
	int 		real_key;
	boolean 	spareFlag;
	boolean[] 	sliding, reversing;
	/**
	 * sineTable has 256 signed entries indexed by heading. atanTable, built in loadResources, maps
	 * a scaled vertical component back to a heading.
	 */
	byte[] 		sineTable, atanTable;
	long[] 		powerupEnd, finishTime;
	int[][] 	waypoints;
	/**
	 * Indexes into trackTiles where placeObstacles may put an obstacle. For example 607 is column
	 * 607 % 65 = 22 and row 607 / 65 = 9.
	 */
	int[] 		spawnCells;
	byte 		finishedCars;
	Image 		spareImage;
	String 		spareText;
	
	public void setGame(HighScoreMidlet m) {
		game = m; 
	}
	
    Sound currentSound;
	/**
	 * Stops whatever sound is playing before starting the new one, so only one sound plays at a
	 * time. A loop count of 0 repeats until stopped and 1 plays once. Failures are ignored.
	 */
	public void playSound(Sound theSound, boolean loop) {

		if (game.soundEnabled) {
			try {
				if (currentSound != null) {
					currentSound.stop();
				}
				currentSound = theSound;
				theSound.play((loop)? 0: 1);
			} catch (Exception e) {
			}
		}
	}

	public void vibrate(int frequency, int duration) {
		if (game.vibrationEnabled) {
			try {
				DeviceControl.startVibra(frequency, duration);
			} catch(Exception e) {}
		}
	}

	/**
	 * With lights turned off in the settings, the level is forced to 0 instead of using the
	 * requested level.
	 */
	public void setLights(int num, int level) {
		if (game.lightEnabled) {
			DeviceControl.setLights(num, level);
		} else {
			DeviceControl.setLights(num, 0);
		}
	}
	
	/**
	 * Expects the layout that decodeGif builds: pixels first, then width, height and a
	 * transparency flag in the last three slots. A nonzero flag makes drawPixels honour alpha.
	 */
	public static synchronized void drawPixelSprite(DirectGraphics directX, short[] spr, int posX, int posY, int manipulation) {
		int width 	= spr[spr.length - 3];
		int height	= spr[spr.length - 2];
		
		try {
			directX.drawPixels(spr,
					(spr[spr.length - 1] > 0),
					0,
					width, posX, posY, 
					width, height,
					manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
		} catch (Exception e) {}
	}
	
	/**
	 * Row 0 holds the sprite's mutable state and row 1 the pixel array. Only the array reference
	 * is stored, so sprites built from one image share its pixels.
	 */
	public short[][] createSprite(short[] spr, int frames) {
		short[][] sprite = new short[2][];
		// x, y, frame, active, frame count
		sprite[0] = new short[]{0, 0, 0, 1, (short)frames};
		sprite[1] = spr;
		
		return sprite;
	}

	public static void drawSprite(DirectGraphics directX, short[][] dest, int x, int y) {
		drawSpriteFrame(directX, dest, x, y, 0);		
	}


	/**
	 * Frames are stacked vertically in one image, so a frame's height is the total height divided
	 * by the frame count. A 16 x 32 image with 2 frames gives frame 1 an offset of 1 * 16 * 16 =
	 * 256. Inactive sprites are skipped, and imodeFlag is passed on as the drawPixels
	 * manipulation.
	 */
	public static void drawSpriteFrame(DirectGraphics d, short[][] source, int x, int y, int imodeFlag) {
		try {
			if (source[0][3] > 0) {
				short width = source[1][source[1].length - 3];
				int height = source[1][source[1].length - 2] / source[0][4];
				
				try {
					d.drawPixels(source[1],
							(source[1][source[1].length - 1] > 0),
							source[0][2] * width * height,
							width, x, y, 
							width, height,
							imodeFlag, DirectGraphics.TYPE_USHORT_4444_ARGB);
				} catch (Exception e) {}
			}
		} catch (Exception ex) {}
	}

	public void setActive(short[][] sprite, boolean active) {
		sprite[0][3] = (short) (active ? 1 : 0);
	}

	public boolean isActive(short[][] sprite) {
		return sprite[0][3] > 0;
	}

	/**
	 * The cast to short keeps only the low 16 bits of each coordinate.
	 */
	public void setPosition(short[][] sprite, int x, int y) {
		sprite[0][0] = (short) x;
		sprite[0][1] = (short) y;
	}

	public int getX(short[][] sprite) {
		return sprite[0][0];
	}

	public int getY(short[][] sprite) {
		return sprite[0][1];
	}

	public void setFrame(short[][] sprite, int frame) {
		sprite[0][2] = (short) frame;
	}

	/**
	 * Duplicates are ignored. For arrays, contains compares references.
	 */
	public void addSprite(Object sprite) {
		if (!sprites.contains(sprite)) {
			sprites.addElement(sprite);
		}
	}

	public void clearSprites() {
		while (sprites.size() > 0) {
			sprites.removeElementAt(0);
		}
	}

	/**
	 * A fresh DirectGraphics is taken from the target each call. The offsets apply the camera to
	 * each sprite's stored pixel position.
	 */
	public void drawSprites(Image target, int offsetX, int offsetY) {
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(target.getGraphics());
		int size = sprites.size();
		for (int i = 0; i < size; i++) {
			short[][] sprite = (short[][]) sprites.elementAt(i);
			drawSprite(directGraphics, sprite, offsetX + getX(sprite), offsetY + getY(sprite));
		}
	}


	public static short[] loadSpriteById(int id) {
		return (short[]) decodeGif(HighScoreMidlet.openEntry(id), false, null);
	}
	
	public static short[] loadSpriteByName(String name) {
		return (short[]) decodeGif(name.getClass().getResourceAsStream(name), false, null);
	}


	public static Image loadImage(int id) { return loadImage(id, null); }
	public static Image loadImage(String name) { return loadImage(name, null); }

	/**
	 * When target is null, decodeGif creates a new image of the GIF's size; otherwise it draws
	 * rows into target starting at its top-left corner.
	 */
	public static Image loadImage(int loadId, Image target) {
		return (Image) decodeGif(HighScoreMidlet.openEntry(loadId), true, target);
	}


	public static Image loadImage(String name, Image target) {
		return (Image) decodeGif(name.getClass().getResourceAsStream(name), true, target);
	}

	/**
	 * GIF packs variable-width codes least significant bit first, inside sub-blocks that each
	 * begin with a length byte. With codeSize 3 and a byte 10110101, the first call returns 101
	 * (5) and leaves 5 bits. The next returns 110 (6) and leaves 2. The third takes those 2 bits
	 * plus 1 bit from a newly loaded byte.
	 */
	static int readLzwCode(InputStream in) throws IOException {
		// No bits are left in the current byte, so load the next one, refilling block first when
		// the sub-block is used up.
		if( currentShift == 0 ) {
			if (currentBlockPointer <= 0 ) {
				pointer = 0;
				currentBlockPointer = in.read();
				if( currentBlockPointer > 0 ) {
					for (int i = 0; i < currentBlockPointer; i++) {
						block[i] = (byte) in.read();
					}
				}
			}
			currentByte = block[pointer++] & 0xff;
			currentShift = 8;
			currentBlockPointer--;
		}

		// Shifts out the bits already consumed, so the unread ones start at bit 0.
		currentCode = currentByte >> (8 - currentShift);

		// Appends whole bytes above the bits already held until the code is complete.
		while( codeSize > currentShift) {
			if( currentBlockPointer <= 0 ) {
				pointer = 0;
				currentBlockPointer = in.read();
				if( currentBlockPointer > 0 ) {
					for(int i = 0; i < currentBlockPointer; i++) {
						block[i] = (byte) in.read();
					}
				}
			}
			currentByte = block[pointer++] & 0xff;
			currentCode |= (currentByte << currentShift);
			currentShift += 8;
			currentBlockPointer--;
		}
		// Bits of the last byte loaded that are still unread are kept for the next call.
		currentShift -= codeSize;

		return (currentCode & bitMasks[codeSize] );
	}

	/**
	 * GIF stores 16-bit values low byte first: bytes 0x10 then 0x01 give 0x0110 = 272.
	 */
	static int readUnsignedShort(InputStream in) throws IOException {
		return ( in.read() | (in.read() << 8) );
	}


 	/**
 	 * Decodes a GIF stream with a global colour table. With toImage true, it draws the pixels row
 	 * by row into an Image and returns it. Otherwise it returns a short array of 4444 pixels
 	 * followed by width, height and the transparency flag. On any failure it shows an error Alert
 	 * and returns null.
 	 */
 	public static Object decodeGif(InputStream inputStream, boolean toImage, Image in) {
		try {
			int x = 0;
			int row = 0;
			byte[] scratchBuffer = new byte[12];

			// signature, then the logical screen descriptor
			inputStream.read(scratchBuffer, 0, 6);
			inputStream.read(scratchBuffer, 0, 7);
			// The low three bits N of the packed descriptor byte size the global colour table at 2
			// << N entries; N = 7 gives 256.
			int colorMapSize = 2 << (scratchBuffer[4] & 0x07);

			short[] colorMap = new short[colorMapSize];

			for (int k = 0; k < colorMapSize; k++) {
				// Keeps the top nibble of each 8-bit channel and sets alpha to 0xF. RGB bytes FF,
				// 80, 10 become 0xFF81.
				colorMap[k] = (short) (0xf000 | (inputStream.read() >> 4) << 8 | ((inputStream.read() >> 4) << 4) | (inputStream.read() >> 4));
			}

			boolean transparent = false;
			// 0x21 introduces a graphic control extension. The 12 bytes read are its label, size,
			// packed field, delay (2), transparent index, terminator, then the image separator and
			// left/top (4). Without the extension, the byte just read was the separator and only
			// left/top remain.
			if((inputStream.read() == 0x21)) {	
				// graphic control extension followed by the image position
				inputStream.read(scratchBuffer, 0, 12);
				// Bit 0 of the extension's packed field is the transparency flag. The indexed
				// colour becomes 0, which has zero alpha in 4444.
				transparent = (scratchBuffer[2] & 0x01) > 0;
				if (transparent) {
					colorMap[scratchBuffer[5] & 0xff] = 0x0;
				}
			} else inputStream.read(scratchBuffer, 0, 4);

			int width = readUnsignedShort(inputStream);
			int height = readUnsignedShort(inputStream);

			DirectGraphics img = null;
			short[] data;
			
			// The image path needs only a one-row buffer, which is flushed as each row fills. The
			// array path holds the whole picture plus three trailer slots.
			if (toImage) {
				if ( in == null ) {
					in = DirectUtils.createImage(width, height, 4444);
				}
				img = DirectUtils.getDirectGraphics(in.getGraphics());
				// one row at a time is drawn into the image
				data = new short[width];
			} else {
        		data = new short[(width * height) + 3];
        		data[data.length - 3] = (short) width;
        		data[data.length - 2] = (short) height;
        		data[data.length - 1] = transparent ? (short) 1 : (short) 0;
			}

			// Consumes the image descriptor's packed field. The next byte is the LZW minimum code
			// size.
			inputStream.read(scratchBuffer, 1, 1);
           	int codeLength = inputStream.read();

			// Minimum code sizes outside 2 to 9 are rejected: the stream is closed and null is
			// returned without an Alert.
			if (codeLength < 2 || 9 < codeLength) {
				inputStream.close();
				return null;
			}
            // Codes never exceed 4096 entries, and a tiny image adds no more entries than its
            // pixel count after the first free code.
            int tableSize = Math.min(4096, (1 << codeLength) + 2 + width * height);

			// The tables exist only when a previous decode did not release them; otherwise they
			// are sized for this image.
			if (accStack == null) {
	      		accStack = new byte [256];
	      		suffixTable = new byte[tableSize + 1];
	      		prefixTable = new short[tableSize + 1];
			}

      		// With a minimum size of 8: codes start 9 bits wide, clear is 256, end is 257, the
      		// first free code is 258, and the width grows when 512 is reached.
      		codeSize = codeLength + 1;
      		maxCode  = 1 << codeSize;
      		clearCode= 1 << codeLength;
      		eofCode  = clearCode + 1;
			runningCode = firstCode = eofCode + 1;
			currentShift = 0;
			currentBlockPointer = 0;

			int firstChar = 0, oldCode = 0, stackPointer = 0;
			int code;
			while ((code = readLzwCode(inputStream)) != eofCode) {
				if (code != clearCode) {
					int current = code;
					// A code not yet in the table can only be the previous string plus its own
					// first character. That character is pushed first, and decoding continues from
					// oldCode.
					if (current >= runningCode) {
						current = oldCode;
						accStack[stackPointer++] = (byte) firstChar;
					}
					// Follows the prefix chain and pushes suffixes, so the string sits reversed on
					// accStack. A code below firstCode is a literal pixel and ends the walk.
					for (; current >= firstCode; current = prefixTable[current]) {
						accStack[stackPointer++] = suffixTable[current];
					}
					accStack[stackPointer++] = (byte) current;
					// Adds the new entry: the previous code as prefix and this string's first
					// pixel as suffix. Once the table is full at 12 bits, entries stop being
					// added.
					if (runningCode < maxCode) {
						firstChar = current;
						suffixTable[runningCode] = (byte) firstChar;
						prefixTable[runningCode++] = (short) oldCode;
						oldCode = code;
					}

					// When the next free code no longer fits in the current width, the code size
					// grows by one bit, up to 12.
					if ((runningCode >= maxCode) && (codeSize < 12)) {
						maxCode <<= 1;
						codeSize++;
					}

          			// Popping reverses the stack back into pixel order. In image mode each
          			// completed row is drawn at the current row and x restarts at 0.
          			while (stackPointer > 0) {
          				stackPointer--;
          				data[x++] = colorMap[accStack[stackPointer] & 0xff];
						if (toImage && x == width) {
							img.drawPixels(data, false, 0, width, 0, row, width, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
							x = 0;
							row++;
						}
					}
				} else {
					// A clear code resets the width and the dictionary. Any run of clear codes is
					// skipped, and the first real code is output as a literal.
					codeSize = codeLength + 1;
					runningCode = firstCode;
					maxCode = 1 << codeSize;

					int first;
					while ((first = readLzwCode(inputStream)) == clearCode) {}

					if (first == eofCode) break;
					// A first code outside the initial table is replaced by colour index 0.
					if (first >= runningCode) first = 0;
					firstChar = first;
					oldCode = first;
					data[x++] = colorMap[first];
					if (toImage && x == width) {
						img.drawPixels(data, false, 0, width, 0, row, width, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
						x = 0;
						row++;
					}
				}
			}
			
			inputStream.close();
			// Tables are released only after a successful decode. After an exception they stay
			// allocated and the next decode reuses them.
			releaseDecodeBuffers();
			return toImage ? (Object) in : data;
		} catch (Throwable ex) {

			// The stream's toString becomes the Alert title and the exception text its body.
			Display.getDisplay(game).setCurrent(new Alert("load "+inputStream, ex.toString(), null, AlertType.ERROR));
			return null;
		}
	}

	/**
	 * Drops the decoder tables so the next decode allocates tables sized for its own image, and
	 * asks the VM to collect garbage.
	 */
	public static void releaseDecodeBuffers() {
		accStack = null;
		suffixTable = null;
		prefixTable 	= null;
		System.gc();
    }

	public RaceCanvas (HighScoreMidlet game_) { 
	    super(); 
		// Tile type 0 expands to the values 1 to 25. The other rows are mostly 76, with a few
		// cells taken from the 1 to 25 and 63 to 77 ranges.
		tileShapes = new byte[][]{{1, 6, 11, 16, 21, 2, 7, 12, 17, 22, 3, 8, 13, 18, 23, 4, 9, 14, 19, 24, 5, 10, 15, 20, 25},
				{76, 76, 76, 76, 76, 76, 63, 68, 72, 75, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 64, 69, 76, 76},
				{77, 77, 77, 77, 77, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76},
				{1, 6, 76, 76, 76, 2, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76},
				{76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 4, 76, 76, 76, 76, 5, 10, 76, 76, 76},
				{76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 24, 76, 76, 76, 20, 25},
				{76, 76, 76, 16, 21, 76, 76, 76, 76, 22, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76},
				{76, 76, 76, 76, 76, 76, 76, 70, 73, 76, 76, 76, 71, 74, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76}};
		// Nine rows of thirteen tiles form one closed loop; every other cell is type 0.
		tileTypes = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 3, 1, 1, 6, 0, 0, 3, 1, 1, 6, 0, 0},
				{0, 7, 0, 0, 7, 0, 0, 7, 0, 0, 7, 0, 0}, {0, 7, 0, 0, 7, 0, 0, 7, 0, 0, 7, 0, 0},
				{0, 7, 0, 0, 4, 1, 1, 5, 0, 0, 2, 0, 0}, {0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0},
				{0, 4, 1, 1, 1, 1, 1, 1, 1, 1, 5, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
		// Numbers rise along the driving direction. The start tile at row 4, column 10 holds 34,
		// and the tile above it holds 1.
		checkpointMap = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 18, 17, 16, 15, 0, 0, 6, 5, 4, 3, 0, 0},
				{0, 19, 0, 0, 14, 0, 0, 7, 0, 0, 2, 0, 0}, {0, 20, 0, 0, 13, 0, 0, 8, 0, 0, 1, 0, 0},
				{0, 21, 0, 0, 12, 11, 10, 9, 0, 0, 34, 0, 0}, {0, 22, 0, 0, 0, 0, 0, 0, 0, 0, 33, 0, 0},
				{0, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
		// trackWidth = 13 * 5 = 65 cells and trackHeight = 9 * 5 = 45 cells.
		trackWidth = tileTypes[0].length * subdivisions;
		trackHeight = tileTypes.length * subdivisions;
		// tile column, tile row, target speed
		waypoints = new int[][]{{10, 1, 250}, {7, 1, 220}, {7, 4, 240}, {4, 4, 220}, {4, 1, 240}, {1, 1, 220}, {1, 6, 225},
				{10, 6, 250}};
		// Cell indexes into trackTiles (x + y * 65) used as obstacle spawn points.
		spawnCells = new int[]{607, 557, 530, 961, 1141, 1391, 1157, 1893, 2033, 2114, 2001};
		finishedCars = 0;
	    setGame(game_);
	}
	
	/**
	 * Resets every per-race flag and timer and allocates new per-car arrays, so power-ups, laps
	 * and finish times from an earlier race are discarded. It then rebuilds trackTiles from the
	 * tile map, which restores any obstacle cells changed during play.
	 */
	public void initRace() {
	    clearSprites();
	    obstacles = new short[obstacleCount][][];
	    cameraX = getWidth() / 3;
	    finishedCars = 0;
		crashedCars = 0;
		stage = 0;
		timeEnded = 0;
		timeStarted = timeEnded;
		stageTimer = timeEnded;
	    g_frame_num = 0;
	    lastKeyCode = -1;
	    is_finished_time = timeStart = -1;
   	    posNum = 1;
		race_started = false;
		is_finished = false;
		player_is_finished = false;
	    show_lap_visited = false;
		restartGame = false;
	    isPaused = false;
		title = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		hud_font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	    // Arrays are allocated with room for four cars; all the per-car loops in this class run
	    // over indexes 0 to 3.
	    carX = new int [4]; carY = new int [4];
	    carVelX = new int [4]; carVelY = new int [4]; 
	    gripRatio = new byte [4];
	    actWaypoint = new byte [4];
	    mass = new int [4];
	    mass[0] = 100;
	    mass[1] = 120;
	    mass[2] = 110;
	    mass[3] = 90;
	    
	    maxSpeed = new int [4];
		maxSpeed[0] = 110; 
		maxSpeed[1] = 115;
		maxSpeed[2] = 117;
		maxSpeed[3] = 116;
		
	    direction = new int [4];
	    targetDirection = new int [4];
	    carFlags = new byte [4];
	    accel = new byte [4];
	    carMode = new byte [4];
	    // -1 until placeCars sets every car to lap 0.
	    lap_num = new byte[] {-1, -1, -1, -1};
	    finishTime = new long [4];
	    powerupEnd = new long [4];
	    carVel = new int [4];
	    sliding = new boolean [4];
	    reversing = new boolean [4];
	    checkpointsPassed = new byte [4];
	    checkpoint = new int [4];
		finished = new byte [4];
		spriteRot = new int [4];
	    
		// Each map tile becomes a 5 x 5 block of cells. For the tile at row 1, column 1 the block
		// starts at index 1 * 5 * 65 + 1 * 5 = 330, and each of its rows is 65 cells further on.
		trackTiles = new byte[tileTypes.length * tileTypes[0].length * subdivisions * subdivisions];
		for (int z = 0; z < tileTypes.length; z++) {
			for(int s = 0; s < tileTypes[0].length; s++) {
				int i = z * subdivisions * trackWidth + s * subdivisions;
				int l = 0;
				for (int k = 0; k < subdivisions; k++) {
					for (int j = 0; j < subdivisions; j++) {
						// Values are shifted by 2 from tileShapes, so a pattern value of 1 becomes
						// 3, which is ROAD_MIN.
						trackTiles[i + j] = (byte)(tileShapes[tileTypes[z][s]][l++] + 2);
					}
					// The first type-2 tile found scanning row by row sets the starting grid;
					// carX[0] is still 0 only before that. Here that tile is row 4, column 10, so
					// car 0 starts at 10 * 1536 + 288 = 15648, 4 * 1536 + 64 = 6208. The other
					// cars sit 480 units (15 px) to the right and/or 864 units (27 px) below it.
					if (tileTypes[z][s] == 2 && carX[0] == 0) {
						carX[0] = (s * chunkSize) + 288;
						carY[0] = (z * chunkSize) + 64;
						carX[1] = carX[0] + 480;
						carY[1] = carY[0];
						carX[2] = carX[0];
						carY[2] = carY[0] + 864;
						carX[3] = carX[0] + 480;
						carY[3] = carY[0] + 864;
					}
					i += trackWidth;
				} 
			}
		}
	}
	
	/**
	 * Must run after initRace and after loadResources has loaded the sprites and waypoints. It
	 * gives every car its heading and lap 0, primes the AI, and creates and scatters the obstacle
	 * sprites.
	 */
	public void placeCars() {
		int i = 0;

		for (i = 0; i < 4; i++) {
			accel[i] = 5;
			direction[i] = START_DIRECTION;
			lap_num[i] = 0;

			// With first set, driveAi aims the car at its first waypoint. Since the car is not
			// moving yet, turning does nothing, but one throttle step toward the waypoint's speed
			// is applied.
			driveAi(i, true);
			// The cars start on checkpoint 34, so moving into checkpoint 1 counts as starting lap
			// 1. For the player this raises lap_num[0] from 0 to 1.
			checkpoint[i] = CHECKPOINT_COUNT;
		}
		accel[0] = 10;

		for (i = 0; i < 4; i++) {
			setFrame(carSprites[i], 0);
		}

		// Each obstacle sprite has two frames over the shared obstacle pixels. It starts inactive
		// so that placeObstacles gives it a spawn cell.
		for (i = 0; i < obstacleCount; i++) {
			obstacles[i] = createSprite(obstacle, 2);
			addSprite(obstacles[i]);
			setActive(obstacles[i], false);
		}
		placeObstacles();

		// Starts the 3-second gap that collideCars requires between player collision vibrations.
		lastCollisionTime = System.currentTimeMillis();
	}


	public void ensureRaceReady() {
		if (!loaded) {
			initRace();
			placeCars();
		}
	}

	Command[] _commands;
	Command[] _menu;
	/**
	 * Marks the menu for a full redraw, which also resets the selection when the number of
	 * commands changed.
	 */
	public void setCommands(Command[] cmds) { 
		_menu = cmds;
		dirty = true;
	}

	/**
	 * Decodes graphics, sounds and tables only on the first call or after loaded was cleared,
	 * while reporting progress to the splash screen. Every call then starts a fresh race. Any
	 * Throwable is swallowed, leaving loaded false.
	 */
	public void loadResources(SplashCanvas splash) {
		try {
			if( !loaded ) {
				backbuffer = game.getOffscreenImage(this);
				int i = 0;
				// Entries 0, 1 and 2 are the plain, straight and corner tile sheets that drawTrack
				// chooses from.
				tileGraphics = new short[3][];
				for(i = 0; i < 3; i++) {
					tileGraphics[i] = loadSpriteById(80 +i);
					splash.setProgress(5 +i*5);
				}
				carSprites = new short[4][][];
				for (i = 0; i < 4; i++) {
					carSprites[i] = createSprite(loadSpriteById(18 + i), 2);
					splash.setProgress(25 + i * 5);
				}
				splash.setProgress( 60 );
				lap = loadSpriteById(6);
				splash.setProgress( 65 );
				position = loadSpriteById(8);
				splash.setProgress( 70 );
				obstacle = loadSpriteById(14);
				splash.setProgress( 75 );
				sineTable = HighScoreMidlet.readEntry(64);
				// inverse lookup of the sine table
				atanTable = new byte[257];
				// Builds atanTable, an inverse of the sine table: for each sine value + 127 it
				// gives the angle index minus 128, over the quarter 63..192. Slots 256 and 0 catch
				// the cases where the value equals the magnitude.
				for (int k=255, i2=63; i2<193; i2++) {
					for (; k>sineTable[i2]+127; k--) atanTable[k] = (byte) (i2-128);
					k = sineTable[i2]+127;
				}
				atanTable[256] = -65; 
				atanTable[0] = 64;
				splash.setProgress(85);
				engine = new Sound(HighScoreMidlet.readEntry(48), 1);
				finishSound = new Sound(HighScoreMidlet.readEntry(49), 1);
				splash.setProgress(90);
				checkpointSound = new Sound(HighScoreMidlet.readEntry(50), 1);
				crashSound = new Sound(HighScoreMidlet.readEntry(51),1);
			    splash.setProgress(95);
				// Turns tile coordinates into the centre cell of each tile's 5 x 5 block: tile
				// column 10 becomes 10 * 5 + 2 = 52.
				for (i = 0; i < waypoints.length; i++) {
					waypoints[i][0] = waypoints[i][0] * subdivisions + 2;
					waypoints[i][1] = waypoints[i][1] * subdivisions + 2;
 			    }
			}
			// These run on every call, so calling loadResources always restarts the race. loaded
			// becomes true only if nothing before it threw.
			initRace();
			placeCars();
			loaded = true;
		} catch(Throwable err) {
			
		}
	}

	public int getScore() {
		return score;
	}
	
	/**
	 * Place is 1 plus the number of other cars that have passed more checkpoints than the player,
	 * so ties go to the player. It is frozen once the player has finished or three cars have
	 * finished.
	 */
	public void updatePosition(int myid) {
		if (finishedCars < 3 && !player_is_finished) {
			int pos = 1;
			for (int i = 1; i < 4; i++)
				if (checkpointsPassed[i] > checkpointsPassed[0])
					pos++;
			posNum = pos;
		}
	}
    
	/**
	 * Sets velocity to speed carVel along heading direction_. The sine entry at the heading gives
	 * the vertical part and the entry 63 steps on gives the horizontal part, each scaled by 1/128.
	 * Y is negated because screen y grows downward.
	 */
	public void setVelocityFromAngle(int id, int direction_) {
		int dir = direction_&0xff;
		carVelY[id] = -sineTable[dir] * carVel[id] /128;
		carVelX[id] = sineTable[(dir+63)&0xff] * carVel[id] /128;
	}
	
	/**
	 * Turns car col by side (-1 or 1) and points its velocity along the new heading. It does
	 * nothing while the car is stopped or sliding.
	 */
	public void turnCar(int col, int side, boolean fullControl) {
		try {        	   
			int diff;
			if(Math.abs(carVel[col]) < 1) return;
			if(sliding[col]) return;
			if (fullControl) diff = 7;
			else diff = Math.min(15, 1200/carVel[col]);
			// When reversing, the steering sense flips and the velocity points about half a turn
			// (127 steps) away from the heading.
			if (reversing[col]) direction[col] = (direction[col] + side*diff) & 0xff;
			else direction[col] = (direction[col] - side*diff) & 0xff;
			if (reversing[col]) 
				 setVelocityFromAngle(col, (direction[col]+127) & 0xff);
			else setVelocityFromAngle(col, direction[col]);
			updateCarSprite(col);
		} catch(Exception e) {
		}
	}
       
	/**
	 * Maps the heading to one of eight octants. The octant's parity picks the sprite frame and
	 * each pair of octants adds a 90-degree rotation. Heading 63 gives (446 + 63 - 15) & 0xff =
	 * 238, then 8 * 238 / 255 = 7, then 7 - 7 = 0: frame 0, rotation 0. Heading 0 gives 175, then
	 * 5, then 2: frame 0, rotation 270.
	 */
	public void updateCarSprite(int col) {
		int diff = 446 + direction[col] - 15 & 0xff;
		diff = 8*diff/255;
		diff = 7-diff;
		diff = Math.max(0,diff);
		diff = Math.min(7,diff);
		setFrame(carSprites[col], diff%2);
		spriteRot[col] = 360-(diff/2)*90;
		if (spriteRot[col]==360) spriteRot[col]=0;
	}  
	
	/**
	 * Cheap length estimate: the larger component plus a third of the smaller. It returns 50 for
	 * (30, 40) and 40 for (30, 30). The result is never below either absolute component, which
	 * keeps computeAngle's table index in range.
	 */
	static final int approxMagnitude(int a, int b) {
		if (a < 0) a = -a;
		if (b < 0) b = -b;
		if (a > b) {
			return a + b / 3;
		}
		return b + a / 3;
	}
	
	/**
	 * Runs once per car each frame, after the car has moved. It advances the checkpoint count,
	 * pushes the car off border cells according to the tile's shape, and handles obstacle hits.
	 * Any exception, such as an index past the grid, ends the update silently.
	 */
	public void updateCar(int col) {
		try {
            int walls = 0;
			
            // Positions are in 1/32 pixel units. With tileSize 48, one sub-cell is 307 units, and
            // dividing again by 5 gives the map cell. CAR_CENTER_OFFSET moves the car origin toward
            // its centre.
            byte cellCheckpoint = checkpointMap[(carY[col] + CAR_CENTER_OFFSET) / (32 * tileSize / subdivisions) / subdivisions][(carX[col] + CAR_CENTER_OFFSET) / (32 * tileSize / subdivisions) / subdivisions];
            // Only the next checkpoint number, or the wrap from 34 to 1, is accepted, so skipping
            // or driving backwards over checkpoints earns nothing. When the player makes the wrap,
            // runGameLoop counts a lap.
            if (checkpoint[col] != cellCheckpoint && ((cellCheckpoint == 1 && checkpoint[col] == CHECKPOINT_COUNT) || cellCheckpoint == checkpoint[col] + 1)) {
            	if (cellCheckpoint == 1 && checkpoint[col] == CHECKPOINT_COUNT && col == 0) {
            		show_lap_visited = true;
            	}
            	checkpoint[col] = cellCheckpoint;
            	checkpointsPassed[col]++;
            	updatePosition(col);
            }
            
            // probe the four cells around the car for road borders
            int m = ((carX[col] + 4)/(32 * tileSize / subdivisions)) + trackWidth * ((carY[col] + 4)/(32 * tileSize / subdivisions));
            
        	// Bit 1 marks the top-left cell and 4 the top-right. The bottom-right cell sets both 2
        	// and 8 (0xa), and the bottom-left sets 8, so bit 2 means the bottom-right only.
        	if ( trackTiles[m] >= ROAD_MIN && trackTiles[m] <= ROAD_MAX) walls = 1;
        	m++;
        	if ( trackTiles[m] >= ROAD_MIN && trackTiles[m] <= ROAD_MAX) walls |= 4;
			m += trackWidth;
        	if ( trackTiles[m] >= ROAD_MIN && trackTiles[m] <= ROAD_MAX) walls |= 0xa;
        	m--;
        	if ( trackTiles[m] >= ROAD_MIN && trackTiles[m] <= ROAD_MAX) walls |= 8;
			// Returns m to the top-left cell so the obstacle probe below starts from the same
			// corner.
			m -= trackWidth;

			if (walls > 0) {		
				// The tile under the car's centre picks the response. Types 1 and 8 reflect the
				// vertical component, types 7, 2 and 9 the horizontal one, types 3 to 6 are
				// corners judged by travel angle, and any other type just undoes the move.
				byte tileType = tileTypes[(carY[col] + CAR_CENTER_OFFSET) / (32 * tileSize / subdivisions) / subdivisions][(carX[col] + CAR_CENTER_OFFSET) / (32 * tileSize / subdivisions) / subdivisions];
				
				if (tileType == 1 || tileType == 8) {
					if ((carVelY[col] > 0 && (walls & 8) > 0)
							|| (carVelY[col] < 0 && (walls & 4) > 0)) {
						// Undoes this frame's vertical move, reverses the component with a 10%
						// loss (for example -40 becomes 36), then lets handleBounce decide between
						// sliding and re-aligning the heading.
						carY[col] -= carVelY[col];
						carVelY[col] = -carVelY[col] * 9 / 10;
						carVel[col] = approxMagnitude(carVelX[col], carVelY[col]);
						handleBounce(col);
					}
					// Nudges the car 50 units (about 1.5 px) away from the side where the border
					// was found.
					if ((walls & 8) > 0) {
						carY[col] -= 50;
					} else {
						carY[col] += 50;
					}
				} else if (tileType == 7 || tileType == 2 || tileType == 9) {
					if ((carVelX[col] > 0 && (walls & 2) > 0)
							|| (carVelX[col] < 0 && (walls & 1) > 0)) {
						carX[col] -= carVelX[col];
						carVelX[col] = -carVelX[col] * 9 / 10;
						carVel[col] = approxMagnitude(carVelX[col], carVelY[col]);
						handleBounce(col);
					}	   
					if ((walls & 2) > 0) {
						carX[col] -= 50;
					} else {
						carX[col] += 50;
					}
				} else if (tileType == 3 || tileType == 5) {
					// On corner tiles only travel inside one band of headings bounces: 31 to 159
					// for type 3 and 4, outside it for type 5 and 6. The move is undone, the car
					// is turned 7 steps, nudged diagonally, and its velocity is reduced and
					// capped.
					int a = computeAngle(carVelX[col], carVelY[col], carVel[col]);
					if (tileType == 3 && a > 31 && a < 159 || tileType == 5 && (a < 31 || a > 159)) {
						carY[col] -= carVelY[col];
						carX[col] -= carVelX[col];
						if (tileType == 3) {
							if (carVelX[col] < 0 && Math.abs(carVelX[col]) > Math.abs(carVelY[col])) {
								turnCar(col, -1, true);
							} else {
								turnCar(col, 1, true);
							}
							carX[col] += 50;
							carY[col] += 50;
						} else {
							if (carVelX[col] > 0 && Math.abs(carVelX[col]) > Math.abs(carVelY[col])) {
								turnCar(col, -1, true);
							} else {
								turnCar(col, 1, true);
							}
							carX[col] -= 50;
							carY[col] -= 50;
						}
						// After a corner bounce each component loses 10% and is clamped to ±20, so
						// a fast car leaves a corner slowly.
						carVelX[col] = Math.max(-20, Math.min(carVelX[col] * 9 / 10, 20));
						carVelY[col] = Math.max(-20, Math.min(carVelY[col] * 9 / 10, 20));
						carVel[col] = approxMagnitude(carVelX[col], carVelY[col]);
						carX[col] += carVelX[col];
						carY[col] += carVelY[col];
					}
				} else if (tileType == 4 || tileType == 6) {
					int a = computeAngle(carVelX[col], carVelY[col], carVel[col]);
					if (tileType == 4 && a > 95 && a < 223 || tileType == 6 && (a < 95 || a > 223)) {
						carY[col] -= carVelY[col];
						carX[col] -= carVelX[col];
						if (tileType == 4) {
							if (carVelX[col] < 0 && Math.abs(carVelX[col]) > Math.abs(carVelY[col])) {
								turnCar(col, 1, true);
							} else {
								turnCar(col, -1, true);
							}
							carX[col] += 50;
							carY[col] -= 50;
						} else {
							if (carVelX[col] > 0 && Math.abs(carVelX[col]) > Math.abs(carVelY[col])) {
								turnCar(col, 1, true);
							} else {
								turnCar(col, -1, true);
							}
							carX[col] -= 50;
							carY[col] += 50;
						}
						carVelX[col] = Math.max(-20, Math.min(carVelX[col] * 9 / 10, 20));
						carVelY[col] = Math.max(-20, Math.min(carVelY[col] * 9 / 10, 20));
						carVel[col] = approxMagnitude(carVelX[col], carVelY[col]);
						carX[col] += carVelX[col];
						carY[col] += carVelY[col];
					}
				} else {
					// Any other tile type just undoes this frame's move.
					carY[col] -= carVelY[col];
					carX[col] -= carVelX[col];
				}
				
				// An AI car stuck nearly still against a border is pointed along one of the axis
				// headings 0, 64, 128 or 192, chosen from its velocity, so it can work its way
				// free.
				if (col > 0 && carVel[col] < 10) {
					if (carVelY[col] > carVelX[col]) {
						if (carVelX[col] < 0) targetDirection[col] = 128; 
						else targetDirection[col] = 0; 
					} else {
					    if (carVelY[col] < 0) targetDirection[col] = 64;
						else targetDirection[col] = 192;
					}
				}
			}

			// Tests the same four cells for values of TILE_OBSTACLE or more, stopping at the first
			// match so that m ends on the cell that was hit.
			int hit = 0;
			if (trackTiles[m] >= TILE_OBSTACLE) {
				hit = 1;
			} else {
				m++;
				if (trackTiles[m] >= TILE_OBSTACLE) hit = 1;
				else {
					m += trackWidth;
					if (trackTiles[m] >= TILE_OBSTACLE) hit = 1;
					else {
						m--;
						if (trackTiles[m] >= TILE_OBSTACLE) hit = 1;
					}
				}
			}
			
			if (hit != 0) {
			    if (col == 0) playSound(crashSound, false);
				// Pickup cells give a 10-second power-up to whichever car touches them.
				// clearPowerup first undoes any current one, so effects never stack. A speed boost
				// raises maxSpeed 110 to 110 * 3 >> 1 = 165, and clearing brings it back to 165 *
				// 2 / 3 = 110.
				if (trackTiles[m] >= TILE_OBSTACLE && trackTiles[m] <= TILE_OBSTACLE_END) {
					final int powerup = HighScoreMidlet.nextRandom(9);
					powerupEnd[col] = System.currentTimeMillis() + 10000L;
					clearPowerup(col);
					if (powerup < 3) {
						carMode[col] = 1;
						maxSpeed[col] = maxSpeed[col] * 3 >> 1;
					} else if (powerup < 6) {
						carMode[col] = 2;
						mass[col] *= 2;
					} else if (powerup < 9) {
						carMode[col] = 3;
						accel[col] *= 2;
					}
				} else {
				    // Counts hits on spawn cells by any car; the bonus screen pays pointsPerCrash
				    // for each.
				    crashedCars++;
				}
				// Clears the hit cell, then deactivates any obstacle sprite whose pixel position
				// matches that cell, using the same cell-to-pixel formula as placeObstacles.
				trackTiles[m] = NO_OBSTACLE;
				
				int xx = (m % trackWidth * tileSize / subdivisions);
				int yy = (m / trackWidth * tileSize / subdivisions);
				for (int i = 0; i < obstacleCount; i++) {
					if ((getX(obstacles[i]) == xx) && (getY(obstacles[i]) == yy)) {
						setActive(obstacles[i], false);
					}
				}
				
				// Clears obstacle values in all eight neighbours as well, so a car overlapping
				// several cells does not collect the same hit again next frame.
				if (trackTiles[m + 1] >= TILE_OBSTACLE) {
					trackTiles[m + 1] = NO_OBSTACLE; 
				}
				if (trackTiles[m - 1] >= TILE_OBSTACLE) {
					trackTiles[m - 1] = NO_OBSTACLE; 
				}
				if (trackTiles[m + trackWidth] >= TILE_OBSTACLE) {
					trackTiles[m + trackWidth] = NO_OBSTACLE; 
				}
				if (trackTiles[m + trackWidth + 1] >= TILE_OBSTACLE) {
					trackTiles[m + trackWidth + 1] = NO_OBSTACLE; 
				}
				if (trackTiles[m + trackWidth - 1] >= TILE_OBSTACLE) {
					trackTiles[m + trackWidth - 1] = NO_OBSTACLE; 
				}
				if (trackTiles[m - trackWidth] >= TILE_OBSTACLE) {
					trackTiles[m - trackWidth] = NO_OBSTACLE; 
				}
				if (trackTiles[m - trackWidth + 1] >= TILE_OBSTACLE) {
					trackTiles[m - trackWidth + 1] = NO_OBSTACLE; 
				}
				if (trackTiles[m - trackWidth - 1] >= TILE_OBSTACLE) {
					trackTiles[m - trackWidth - 1] = NO_OBSTACLE; 
				}

				// Respawns the deactivated sprites at random spawn cells before the update ends.
				placeObstacles();
				return;
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Gives each inactive obstacle sprite a random spawn cell and activates it. A spawn cell at
	 * index 607 is drawn at pixel 22 * 48 / 5 = 211, 9 * 48 / 5 = 86.
	 */
	void placeObstacles() {
		for (int k = 0; k < obstacleCount; k++) {
			if (!isActive(obstacles[k])) {					
				int tilePos = spawnCells[HighScoreMidlet.nextRandom(spawnCells.length)];

				setActive(obstacles[k], true);		
				setPosition(obstacles[k], tilePos % trackWidth * tileSize / subdivisions, tilePos / trackWidth * tileSize / subdivisions);
				// When nextRandom(10) is below 2 the cell becomes a pickup (value 80, frame 1);
				// otherwise it becomes a spawn cell (value 84, frame 0), which counts as a crash
				// when hit.
				if (HighScoreMidlet.nextRandom(10) < 2) {
				    trackTiles[tilePos] = TILE_OBSTACLE;
				    setFrame(obstacles[k], 1);
				} else {
	                trackTiles[tilePos] = TILE_SPAWN;
					setFrame(obstacles[k], 0);
	        	}
			}
		}
	}

	/**
	 * Reverses the effect recorded in carMode and resets it to 0. Each branch inverts the matching
	 * grant in updateCar: halving undoes the doubled mass or acceleration, and two thirds undoes
	 * the 3/2 speed boost.
	 */
	void clearPowerup(int car) {
		if (carMode[car] == 1) {
			maxSpeed[car] = maxSpeed[car] * 2 / 3; 
		} else if (carMode[car] == 3) {
			accel[car] /= 2;
		} else if (carMode[car] == 2) {
			mass[car] /= 2;
		}
		carMode[car] = 0;
	}
	
	/**
	 * Compares the car's heading with the direction it is actually travelling after a bounce or
	 * collision.
	 */
	void handleBounce(int col) {
		int a = computeAngle(carVelX[col], carVelY[col], carVel[col]);
		int diff = Math.abs(direction[col] - a) &0xff;
		// A gap of 20 to 235 steps means heading and travel disagree, so a moving car starts
		// sliding. A gap of 101 to 143, roughly opposite, also marks it as reversing.
		if (diff >= 20 && diff <= 235) {
			if (carVelY[col] != 0 || carVelX[col]>5) {
				sliding[col] = true;
				if (diff > 100 && diff < 144) reversing[col] = true;
				else reversing[col] = false;
			}
		} else {
			// Heading and travel nearly agree, so the heading snaps to the travel direction and
			// the sprite is updated.
			direction[col] = a;
			updateCarSprite(col);
			reversing[col] = false;
		}		
	}
			
	/**
	 * Returns the 0 to 255 heading of vector (dx, dy) given its length, or 0 when the length is 0
	 * or an index falls outside atanTable.
	 */
	public int computeAngle(int dx, int dy, int value) {
		try {
			int ang;
			if (value == 0) return 0;
			// -dy scaled to ±128 by the length, plus 128, indexes atanTable in 0 to 256. Straight
			// up, with dx 0, dy -10 and length 10, gives index 256, whose entry -65 yields heading
			// 63.
			ang = atanTable[(-dy<<7)/Math.abs(value) +128] + 128;
			// The table covers only one horizontal half, so a positive dx mirrors the result into
			// the other half.
			if (dx > 0) {
				if(ang < 128) ang = 127 - ang;
				else ang = 191 - ang + 191;
			}
			return ang;
		} catch(Exception e) {}
		return 0;
	}
	
        
    /**
     * Separates two cars whose origins are closer than MIN_COLLISION_DIST allows. It exchanges
     * their velocity along the line between them, weighted by mass, then pushes them apart.
     * Squares are computed in long because a 448-unit distance already squares to about 200000.
     */
    public void collideCars(int id1, int id2) {
    	
    	long xd = carX[id2] - carX[id1];
		long yd = carY[id2] - carY[id1];
 		long distSqr = xd * xd + yd * yd;
 		
		
		if (distSqr < MIN_COLLISION_DIST) {
			 
				// Vibration is only for collisions involving the player and fires at most once
				// every 3 seconds.
				if ((id1 == 0 || id2 == 0) && (System.currentTimeMillis() - lastCollisionTime) > 3000L) {							
					vibrate( 100, 30);
					lastCollisionTime = System.currentTimeMillis();
				}
				
				// velocity components along the line between the cars
				long proj1 = xd * carVelX[id1] + yd * carVelY[id1];
				long proj2 = xd * carVelX[id2] + yd * carVelY[id2];
				
				// Each car loses the difference of the two projections along the offset, divided
				// by its own mass and multiplied by the other car's. A heavier car is therefore
				// deflected less. Evaluation runs left to right in long before the cast to int.
				carVelX[id1] -= (int) (xd * (proj1 - proj2) / mass[id1] * mass[id2] / distSqr);
			    carVelY[id1] -= (int) (yd * (proj1 - proj2) / mass[id1] * mass[id2] / distSqr);
			    carVelX[id2] -= (int) (xd * (proj2 - proj1) / mass[id2] * mass[id1] / distSqr);
				carVelY[id2] -= (int) (yd * (proj2 - proj1) / mass[id2] * mass[id1] / distSqr);

			    // Component clamping can leave carVel below the true speed; approxMagnitude
			    // recomputes it below.
			    carVelX[id1] = Math.max(-MAX_SPEED, Math.min( carVelX[id1], +MAX_SPEED));
			    carVelY[id1] = Math.max(-MAX_SPEED, Math.min( carVelY[id1], +MAX_SPEED)); 
			    carVelX[id2] = Math.max(-MAX_SPEED, Math.min( carVelX[id2], +MAX_SPEED));
				carVelY[id2] = Math.max(-MAX_SPEED, Math.min( carVelY[id2], +MAX_SPEED));
			    carVel[id1] = approxMagnitude(carVelX[id1], carVelY[id1]);
			    carVel[id2] = approxMagnitude(carVelX[id2], carVelY[id2]);

				handleBounce(id1);
				handleBounce(id2);

				// Half the remaining squared overlap, applied along the offset. Cars 300 units
				// apart on x have distSqr 90000 and push 55352, so each moves 300 * 55352 / 200704
				// = 82 units, leaving them 464 apart, beyond 448.
				int push = (int) (MIN_COLLISION_DIST - distSqr) / 2;

				carX[id1] -= (xd * push / MIN_COLLISION_DIST);
				carY[id1] -= (yd * push / MIN_COLLISION_DIST);
				carX[id2] += (xd * push / MIN_COLLISION_DIST);
				carY[id2] += (yd * push / MIN_COLLISION_DIST);
		}

	}

	/**
	 * Steers and throttles AI car id toward its current waypoint and advances waypoints and laps.
	 * With first true the heading target is always recomputed. A car with a finish time is left
	 * alone.
	 */
	void driveAi(int id, boolean first) {
		try {
		    if (finishTime[id] != 0L) return;
			// Waypoints are stored as cells, so dividing by 5 gives the map tile that the car's
			// centre must reach.
			int tx = waypoints[actWaypoint[id]][0] / subdivisions;
			int ty = waypoints[actWaypoint[id]][1] / subdivisions;
			boolean changeWaypoint = first;
			if (((carX[id] + CAR_CENTER_OFFSET) / (tileSize * 32) == tx) && ((carY[id] + CAR_CENTER_OFFSET) / (tileSize * 32) == ty))  {
				// The comparison uses the value before the increment. With 8 waypoints, reaching
				// index 7 moves to 0 and adds a lap.
				if (actWaypoint[id]++ >= waypoints.length -1) {
					lap_num[id]++;
					actWaypoint[id] = 0;
				}
				// A car past lap 3 finishes once its y is at or above the last waypoint's row
				// minus 2, shifted left 8; with the last waypoint at cell row 32 that is 30 << 8 =
				// 7680. Its speed limit drops to 0 and it is counted among the finished cars.
				if (lap_num[id] > 3 &&
				   (carY[id] <=  ((waypoints[waypoints.length -1][1] -2) << 8))) {
					finishTime[id] = System.currentTimeMillis();
					maxSpeed[id] = 0;
					finishedCars++;
					finished[id] = 1;
				}
				changeWaypoint = true;
			}
			// Besides waypoint changes, the heading target is refreshed whenever nextRandom(10)
			// returns 3, which corrects drift along the way.
			if (changeWaypoint ||
					HighScoreMidlet.nextRandom(10) == 3) {
				// Pixel offset from the car's centre (position >> 5) to the waypoint's pixel
				// position (cell * 48 / 5); cell 52 lies at pixel 499.
				int dirx =- (carX[id] + CAR_CENTER_OFFSET >> 5) + waypoints[actWaypoint[id]][0] * tileSize / subdivisions; 
                int diry =- (carY[id] + CAR_CENTER_OFFSET >> 5) + waypoints[actWaypoint[id]][1] * tileSize / subdivisions;
                targetDirection[id] = computeAngle( dirx, diry, 
						approxMagnitude(dirx, diry) );
			}

			// Within ±127 steps the car turns toward the target, with a 5-step dead zone. A larger
			// gap means turning the other way round is shorter, so the direction flips.
			int diff = targetDirection[id] - direction[id];
			if (Math.abs(diff) < 127 ) {
				if (diff - 5 > 0) {
					turnCar(id, -1, false);
				} else if (diff + 5 < 0) {
					turnCar(id, 1, false);
				}
			} else {
				if (diff > 0) turnCar(id, 1, false);
				else turnCar(id, -1, false);
			}
			// Below the waypoint's target speed the car accelerates by up to its accel. More than
			// 5 above it, the car brakes by up to accel, never overshooting the target.
			diff = carVel[id] - waypoints[actWaypoint[id]][2];
			if (diff < 0) pressSpeed(id,
					Math.min(accel[id], -carVel[id] + waypoints[actWaypoint[id]][2]));
			if (diff > 5) pressSpeed(id,
					Math.max(-accel[id], -carVel[id] + waypoints[actWaypoint[id]][2]));
				
		} catch (Exception ex) {
		    System.out.println("calcAI( "+ex+"),id="+id+", actCheckpoint:"+actWaypoint[id]);
		}
	}

	/**
	 * Adds speedDiff along the car's heading, and toggles reversing when braking passes zero or
	 * acceleration begins from a low speed.
	 */
	void pressSpeed(int pressid, int speedDiff) {
		try {
			if (carVel[pressid] + speedDiff < 0 && speedDiff<0) reversing[pressid] = true;
			if (carVel[pressid] - speedDiff < 0 && speedDiff>0) reversing[pressid] = false;
			// No acceleration is applied at or above maxSpeed. In reverse, braking stops adding
			// once speed reaches 15, which caps reverse speed.
			if (carVel[pressid] >= maxSpeed[pressid] && speedDiff>0) return;
			if (reversing[pressid] && carVel[pressid] >= 15 && speedDiff<0) return;

			// tile under the car (read but not used)
			byte tile = trackTiles[(carX[pressid] + CAR_CENTER_OFFSET) / (32 * tileSize / subdivisions) + trackWidth * ((carY[pressid] + CAR_CENTER_OFFSET) / (32 * tileSize / subdivisions))];
			// Thrust uses the same sine and 63-step-offset pair as setVelocityFromAngle, scaled by
			// 1/127.
			carVelX[pressid] += (sineTable[direction[pressid] + 63 &0xff] *speedDiff/(127));
			carVelY[pressid] -= (sineTable[direction[pressid] &0xff] *speedDiff/(127));
			carVel[pressid] = (approxMagnitude(carVelX[pressid], carVelY[pressid]));
		} catch (Exception ex) {
			System.out.println("pressSpeed()."+ex.toString());
		}
	}

	/**
	 * Called each frame while a car is sliding. It bleeds speed and turns the direction of travel
	 * 20 steps toward the heading until the two are within 20 steps.
	 */
	void applySkid(int carid) {
		int a = computeAngle(carVelX[carid], carVelY[carid], carVel[carid]);
		int diff = direction[carid] - a;
		// Wraps the gap into the short way round: heading 250 with travel 10 gives 240, which
		// becomes -(15 & 0xff) = -15.
		if (Math.abs(diff)>127) diff = -(0xff - diff &0xff);
		// Each sliding frame keeps 88% of the speed, so 100 becomes 88, and the travel angle is
		// rotated 20 steps toward the heading.
		if (Math.abs(diff)>20) {
			carVel[carid] = carVel[carid] * 88 / 100;
			a += (diff > 0) ? 20 : -20;
			carVelX[carid] = sineTable[a + 63 &0xff] * carVel[carid] /127;
			carVelY[carid] =- sineTable[a &0xff] * carVel[carid] /127;
			sliding[carid] = true;
		} else {
			sliding[carid] = false;
		}	
	}

	/**
	 * Every screen starts its own thread on this Runnable, and the field that refers to the
	 * running thread picks which loop runs.
	 */
	public void run() {
		if (Thread.currentThread() == gameThread) runGameLoop();
		else if (Thread.currentThread() == menuThread) runMenuLoop();
		else if (Thread.currentThread() == scoresThread) runScoresLoop();
		else if (Thread.currentThread() == helpThread) runHelpLoop();
	}

	/**
	 * Runs the race frame by frame until gameThread no longer refers to this thread. Drawing goes
	 * to the backbuffer, whose graphics objects are rebound here because the other loops reuse
	 * them.
	 */
	public void runGameLoop() {
		
		if (timeStart == -1) timeStart = System.currentTimeMillis();
		
		gb = backbuffer.getGraphics();
		directX = DirectUtils.getDirectGraphics(gb);
		
		// A paused game draws only the bonus screen and skips all physics.
		while (gameThread == Thread.currentThread()) {
			try {
				if (!isPaused) {           
		            
					g_frame_num++;
                   	if (race_started) {
                   		// Slides the camera point one pixel per frame from a third to half the
                   		// width, so the view eases in after the start.
                   		if (cameraX < (getWidth() / 2)) cameraX++;
                   		// keyHit_in carries throttle and keyHit_out steering, both set in
                   		// keyPressed and cleared together in keyReleased.
                   		if (keyHit_in == UP) pressSpeed(0, accel[0]);
                   		if (keyHit_in == DOWN) pressSpeed(0, -accel[0]);
                   		
                   		if (keyHit_out == LEFT) turnCar(0, -1, false);
                   		if (keyHit_out == RIGHT) turnCar(0, 1, false);
                   		
                   		// With no key held, every fourth frame takes 5% off the player's speed and
                   		// velocity.
                   		if (g_frame_num % 4 == 0 && real_key == 0) {
                   			carVel[0] = carVel[0] * 19 / 20;
                   			carVelX[0] = carVelX[0] * 19 / 20;
                   			carVelY[0] = carVelY[0] * 19 / 20;
                   		}				
                   	}
                   	// Cars move only once the race has started. Power-up expiry, border checks and
                   	// collisions run for every car from the first frame.
                   	for (int id = 0; id < 4; id++) {
                   		if (race_started) {
                   			if (id > 0) driveAi(id, false);
                   			carX[id] += carVelX[id];
                   			carY[id] += carVelY[id];
                   		}
                   		if (carMode[id] > 0 && powerupEnd[id] < System.currentTimeMillis()) clearPowerup(id);
                   		                        	
						updateCar(id);

						// Each pair is tested once, from the lower index to the higher.
						for (int id2 = id + 1; id2 < 4; id2++) collideCars(id, id2);
	                                
						if (carVel[id] < 5) sliding[id] = false;
						if (sliding[id]) applySkid(id);
                   	}
						
                   	// Advances the player's waypoint when the car is within 2560 units on both
                   	// axes of the waypoint cell shifted left 8; cell 52 lies at 13312.
                   	if (finishTime[0] == 0L) {
                        if (Math.abs(carX[0] - (waypoints[actWaypoint[0]][0] << 8)) < 2560
                        		&& Math.abs(carY[0] - (waypoints[actWaypoint[0]][1] << 8)) < 2560) {
                            if (actWaypoint[0] == waypoints.length -1) actWaypoint[0] = 0;
                            else actWaypoint[0]++;
                        }
                        // updateCar sets this flag when the player moves from checkpoint 34 to 1.
                        // The start crossing makes lap 1, so lap 4 is reached after three full
                        // laps, and that ends the player's race.
                        if (show_lap_visited) {
                            playSound(checkpointSound, false);
		        		    lap_num[0]++;
		        		    if (lap_num[0] > 3) {
		        		    	finishTime[0] = System.currentTimeMillis();
		        		    	finishedCars++;
		                        player_is_finished = true;
		                        carVel[0]/=3;
		                    }
		                    show_lap_visited = false;
                        }
                    }
                    
                   	// Records the end once; four seconds later the loop switches to the bonus
                   	// screen.
                   	if ((lap_num[0] > 3) && !is_finished) {
                   		is_finished_time = System.currentTimeMillis();
                   		is_finished = true;
                   		timeEnded = System.currentTimeMillis();
                   	}

                    // Puts the player at the camera point, clamped so the view never leaves the
                    // map: horizontally between -(13 * 48 - width) and 0, which is -496 to 0 on a
                    // 128-pixel screen.
                    offset_x = cameraX - (carX[0] >> 5);
                    offset_y = cameraY - (carY[0] >> 5);

                    if (offset_x > 0)
                    	offset_x = 0;
                    else if (offset_x < -((trackWidth / subdivisions) * tileSize - getWidth()) )
                    	offset_x = -(((trackWidth/ subdivisions) * tileSize) - getWidth());

                    if (offset_y > 0)
                    	offset_y = 0;
                    else if (offset_y < -((trackHeight/ subdivisions) * tileSize - usableHeight) )
                    	offset_y = -(((trackHeight / subdivisions) * tileSize) - usableHeight);
	                       
					// The race starts 4 seconds after the loop first ran; drawFrame shows the
					// countdown until then.
					if(System.currentTimeMillis() - timeStart >= 4000 && !race_started ) {
						race_started = true;
						timeStarted = System.currentTimeMillis();
					}

					drawFrame();   	                       
							
					serviceRepaints();
				} else {
					drawBonusScreen();
					serviceRepaints();
				}

				// Four seconds after finishing: plays the finish sound, loads the bonus background
				// into the backbuffer and pauses. loaded is cleared so the next loadResources
				// reloads everything.
				if (is_finished && System.currentTimeMillis() - is_finished_time >= 4000 && !isPaused) {
					playSound(finishSound, false);
					loadImage(2, backbuffer);
					isPaused = true;
					loaded = false;
					stageTimer = System.currentTimeMillis();
					stage = STAGE_BONUS;
				}
				
				Thread.sleep(10);
				   
				// keyPressed sets restartGame once the total is shown; the name prompt and score
				// submission are then handed to the MIDlet.
				if (restartGame) {
					game.askNameAndSubmit();
					restartGame = false;
		    	}
			} catch (Exception ex) {
			    System.out.println("ex in game: "+ex);
				try {
					Thread.sleep(5);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Draws the text in the title font, first in black shifted 2 px right and down, then in yellow
	 * on top.
	 */
	void drawShadowText(Graphics g, String msg, int x, int y, int anchor) {
		g.setFont(title);
		g.setColor(0);
		g.drawString(msg, x + 2, y + 2, anchor);
		g.setColor(0xf6da52);
		g.drawString(msg, x, y, anchor);
	}

	/**
	 * Draws only the map tiles that fall inside the screen. m and n are the first visible tile
	 * column and row, and the remainders of the offsets place them; an offset of -100 starts at
	 * tile 2, drawn from x = -4.
	 */
	public void drawTrack(int offsetX, int offsetY) {
       	
		    // Clears a fixed 128 x 128 area before the tiles are drawn.
		    gb.setColor(0xFFFFFFFF);
	   		gb.fillRect(0, 0, 128, 128);
		
		int width = getWidth();
		int height = getHeight();
		int trackMaxX = trackWidth / subdivisions;
    	int trackMaxY = trackHeight / subdivisions;

        int m = -offsetX / tileSize;
        int n = -offsetY / tileSize;
        offsetX = offsetX % tileSize;
        offsetY = offsetY % tileSize;
        for (int j = 0; offsetY + j * tileSize < height && n + j < trackMaxY; j++) {
        	for (int i = 0; offsetX + i * tileSize < width && m + i < trackMaxX; i++) {
                int u = offsetX + i * tileSize;
                int v = offsetY + j * tileSize;
                int offset = 0;
                byte s = tileTypes[n + j][m + i];
                // Types 2 and 7 use frame 1 of sheet 1, and types 3 to 6 use frames 0 to 3 of
                // sheet 2. Each frame is 48 * 48 = 2304 pixels, so type 5 starts at 4608. Other
                // types use the sheet with their own index.
                if (s == 2 || s == 7) {
                	s = 1;
                	offset = tileSize * tileSize ; 
                } else if (s >= 3 && s <= 6) {
                	offset = (s -3) * tileSize * tileSize;
                	s = 2;
                }
                directX.drawPixels(tileGraphics[s], false, offset, tileSize, u, v, tileSize, tileSize, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            }
        }
    }
      
	/**
	 * Layering order is track, then cars rotated by spriteRot, then obstacle sprites, then the
	 * lap, place and countdown HUD.
	 */
	public void drawFrame() {	    

		drawTrack(offset_x, offset_y);
        	    	    
		for (int c = 0; c < 4; c++) {
			drawSpriteFrame(directX, carSprites[c], offset_x + (carX[c] >> 5), offset_y + (carY[c] >> 5), spriteRot[c]);
		}
		drawSprites(backbuffer, offset_x, offset_y);
        
        if (lap_num[0] <= 3) {
	    	drawPixelSprite(directX, lap, 1, 1, 0);	    	 
	   		drawShadowText(gb, "" +(Math.max(1,lap_num[0])), 19, 16, Graphics.BASELINE | Graphics.LEFT);
        }

	   	drawPixelSprite(directX, position, getWidth() - 32, 1, 0);
	   	drawShadowText(gb, "" + posNum, getWidth() - 16, 16, Graphics.BASELINE | Graphics.LEFT);
	   	
    	// Whole seconds since the loop began count down 3, 2, 1, then GO! stays until the race
    	// starts at 4 seconds.
    	if (!race_started) {
    		int inc = (int)(System.currentTimeMillis() - timeStart) / 1000;
    		if (inc < 3) {
    			drawShadowText( gb, ""+(3 - inc), 64, 55, Graphics.BASELINE | Graphics.HCENTER);
    		} else {
    			drawShadowText( gb, "GO!", 64, 55, Graphics.BASELINE | Graphics.HCENTER);
    		}
    	}
	   	
	   	this.repaint();
	}

	/**
	 * Reveals the bonus lines one at a time, 2 seconds apart. The background is drawn only once,
	 * so text from earlier steps stays on the backbuffer while stage moves on to the next flag.
	 * The last step stores the score.
	 */
	public void drawBonusScreen() {
		
	   	final int x = hudMargin, width = getWidth();
	   	int y = hudMargin;
	   	// Race seconds give the time bonus: 140 seconds leaves 200 - 140 = 60 seconds, worth 60 *
	   	// 20 = 1200 points. Past the limit the bonus is 0.
	   	int timeFrame = (int) ((timeEnded - timeStarted) / 1000L);
		int timebonus = Math.max(0, timeLimit - timeFrame);
	 	long timeo = System.currentTimeMillis() - stageTimer;
	 	final int movePause = 2000;

	   	// Each step first waits movePause milliseconds, then replaces stage with the next flag,
	   	// restarts the timer and returns so the next call draws the new line.
	   	if ((stage & STAGE_START) > 0 && timeo > movePause && (stage & STAGE_BONUS) == 0) {
	   		stage = STAGE_BONUS;
	   		stageTimer = System.currentTimeMillis();
	   		this.repaint();
	   		return;
	   	}
		
	   	if ((stage & STAGE_BONUS) > 0) {
		   	gb.setFont(hud_font);
		   	gb.setColor(0);
	   	
		   	// Five black copies at 1-pixel offsets give the white text an outline.
		   	String s = "BONUS";
		   	gb.drawString(s, width / 2 - 1, y - 1, Graphics.HCENTER | Graphics.TOP);
		   	gb.drawString(s, width / 2 + 1, y - 1, Graphics.HCENTER | Graphics.TOP);
		   	gb.drawString(s, width / 2 - 1, y, Graphics.HCENTER | Graphics.TOP);
		   	gb.drawString(s, width / 2, y + 1, Graphics.HCENTER | Graphics.TOP);
		   	gb.drawString(s, width / 2 + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
		   	
		   	gb.setColor(0xffffff);
		   	gb.drawString(s, width / 2, y , Graphics.HCENTER | Graphics.TOP);
		   	
		   	if (timeo > movePause && (stage & STAGE_POSITION) == 0) {
	   	   		stage = STAGE_POSITION;
	   	   		stageTimer = System.currentTimeMillis();
	   	   		this.repaint();
	   	   		return;
	   	   	}
	   	}
		y += hud_font.getHeight() + 5;
	   	
		if ((stage & STAGE_POSITION) > 0) {
		 	gb.setFont(hud_font);

		 	String s = game.getMessage(100) + " " + posNum;
		 	
		    gb.setColor(0);
		    gb.drawString(s, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
		    gb.drawString(s, x + 1, y - 1, Graphics.LEFT | Graphics.TOP);
		    gb.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
		    gb.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
		    gb.drawString(s, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
		    
		    gb.setColor(0xffffff);
		    gb.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
		    
		 	// placePoints is indexed by posNum - 1, so posNum must be between 1 and 4.
		 	s = "" + placePoints[posNum - 1];
		 	gb.setColor(0);
		 	gb.drawString(s, width - x - 1, y - 1, Graphics.RIGHT | Graphics.TOP);
		 	gb.drawString(s, width - x + 1, y - 1, Graphics.RIGHT | Graphics.TOP);
		 	gb.drawString(s, width - x - 1, y, Graphics.RIGHT | Graphics.TOP);
		 	gb.drawString(s, width - x, y + 1, Graphics.RIGHT | Graphics.TOP);
		 	gb.drawString(s, width - x + 1, y + 1, Graphics.RIGHT | Graphics.TOP);
		 	
		 	gb.setColor(0xffff00);
		 	gb.drawString(s, width - x, y, Graphics.RIGHT | Graphics.TOP);
		 	
		   	if (timeo > movePause && (stage & STAGE_TIME) == 0) {
		   		stage = STAGE_TIME;
		   		stageTimer = System.currentTimeMillis();
		   		this.repaint();
		   		return;
		   	}
		}
		y += hud_font.getHeight() + 2;
		
		if ((stage & STAGE_TIME) > 0) {
		 	gb.setFont(hud_font);
		 	
		 	String s = game.getMessage(101);
		 	gb.setColor(0);
		 	gb.drawString(s, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
		 	gb.drawString(s, x + 1, y - 1, Graphics.LEFT | Graphics.TOP);
		 	gb.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
		 	gb.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
		 	gb.drawString(s, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);

		 	gb.setColor(0xffffff);
		 	gb.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);

			gb.setColor(0);
		 	// Written in black first so that the outline copies below share the colour.
		 	s = "" + timebonus * timeBonusPerSecond;
		 	gb.drawString(s, width - x - 1, y - 1, Graphics.RIGHT | Graphics.TOP);
		 	gb.drawString(s, width - x + 1, y - 1, Graphics.RIGHT | Graphics.TOP);
		 	gb.drawString(s, width - x - 1, y, Graphics.RIGHT | Graphics.TOP);
		 	gb.drawString(s, width - x, y + 1, Graphics.RIGHT | Graphics.TOP);
		 	gb.drawString(s, width - x + 1, y + 1, Graphics.RIGHT | Graphics.TOP);
		 	
		 	gb.setColor(0xffff00);
		 	gb.drawString(s, width - x, y, Graphics.RIGHT | Graphics.TOP);
		 	
	  		if (timeo > movePause && (stage & STAGE_COUNT) == 0) {
	  			stage = STAGE_COUNT;
		   		stageTimer = System.currentTimeMillis();
		   		this.repaint();
		   		return;
	  		}
		}
		
		y += hud_font.getHeight() + 2;
		if ((stage & STAGE_COUNT) > 0) {
		 	gb.setFont(hud_font);
		 	String s = crashedCars + " " + game.getMessage(102);
		 	
		 	gb.setColor(0);
		 	gb.drawString(s, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
		 	gb.drawString(s, x + 1, y - 1, Graphics.LEFT | Graphics.TOP);
		 	gb.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
		 	gb.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
		 	gb.drawString(s, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
		 	
		 	gb.setColor(0xffffff);
		 	gb.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);

		 	gb.setColor(0);
			s = "" + crashedCars * pointsPerCrash;
		 	gb.drawString(s, width - x - 1, y - 1, Graphics.RIGHT | Graphics.TOP);
		 	gb.drawString(s, width - x + 1, y - 1, Graphics.RIGHT | Graphics.TOP);
		 	gb.drawString(s, width - x - 1, y, Graphics.RIGHT | Graphics.TOP);
		 	gb.drawString(s, width - x, y + 1, Graphics.RIGHT | Graphics.TOP);
		 	gb.drawString(s, width - x + 1, y + 1, Graphics.RIGHT | Graphics.TOP);
		 	
		 	gb.setColor(0xffff00);
		 	gb.drawString(s, width - x, y, Graphics.RIGHT | Graphics.TOP);
		 	
	  		if (timeo > movePause && (stage & STAGE_TOTAL) == 0) {
	  			stage = STAGE_TOTAL;
		   		stageTimer = System.currentTimeMillis();
		   		this.repaint();
		   		return;
	  		}
		}

		y += hud_font.getHeight() + 4;
		if ((stage & STAGE_TOTAL) > 0) {
		 	gb.setFont(title);
		 	
		 	String s = game.getMessage(103);
		 	gb.setColor(0);
		 	gb.drawString(s, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
		 	gb.drawString(s, x + 1, y - 1, Graphics.LEFT | Graphics.TOP);
		 	gb.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
		 	gb.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
		 	gb.drawString(s, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);

		 	gb.setColor(0xffffff);
		 	gb.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);

		 	gb.setColor(0);
			s = "" + (crashedCars * pointsPerCrash + placePoints[posNum - 1]
					  					+  timebonus * timeBonusPerSecond);
		 	gb.drawString(s, width - x - 1, y - 1, Graphics.RIGHT | Graphics.TOP);
		 	gb.drawString(s, width - x + 1, y - 1, Graphics.RIGHT | Graphics.TOP);
		 	gb.drawString(s, width - x - 1, y, Graphics.RIGHT | Graphics.TOP);
		 	gb.drawString(s, width - x, y + 1, Graphics.RIGHT | Graphics.TOP);
		 	gb.drawString(s, width - x + 1, y + 1, Graphics.RIGHT | Graphics.TOP);
		 	
		 	gb.setColor(0xffff00);
		 	gb.drawString(s, width - x, y, Graphics.RIGHT | Graphics.TOP);
		    
		 	// Total = crashes * 50 + place points + time bonus * 20; for 2nd place, 3 crashes and
		 	// 140 seconds that is 150 + 4000 + 1200 = 5350.
		 	score = crashedCars * pointsPerCrash + placePoints[posNum - 1] + timebonus * timeBonusPerSecond;
		}
		
	   	this.repaint();	                	
	}
		
	public void startGame() {
		gameThread = new Thread(this);
		gameThread.start();
	}
	
	/**
	 * Every screen draws into the backbuffer; painting only copies it, and does nothing before it
	 * exists.
	 */
	public void paint(Graphics g) {
    	if (backbuffer != null) 
    		g.drawImage(backbuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * All four sounds are created together in loadResources, so a non-null engine shows the others
	 * exist as well.
	 */
	public void stopSounds() {
		if (engine != null) {
			engine.stop();
			finishSound.stop();
			crashSound.stop();
			checkpointSound.stop();
		}
	}
	
	/**
	 * Nulling the fields makes each running loop fail its thread check and return.
	 */
	public void stopThreads() {
		scoresThread = null;
		helpThread = null;
		menuThread = null;
		gameThread = null;
		stopSounds();
	}
	

	/**
	 * keyHit records the game action for the menu and help loops. The rest is routed to whichever
	 * screen's thread is active, checked in the order game, menu, scores, help.
	 */
	public void keyPressed(int keyCode) {
    	int ga = getGameAction(keyCode);
    	if (ga == LEFT || ga == RIGHT || ga == DOWN || ga == UP || ga == FIRE)
    		keyHit = ga;
    	
 		if (gameThread != null) {  
 			// After the player finishes, keys are ignored until the total is shown. From then on
 			// any key asks for a restart.
 			if (player_is_finished && (stage & STAGE_TOTAL) == 0)
 				return;
 			if ((stage & STAGE_TOTAL) > 0 && player_is_finished) 
 				restartGame = true;

 			real_key = keyCode;
	    	// The corner keys combine throttle (UP forward, DOWN back) with steering (LEFT,
	    	// RIGHT).
	    	if (real_key == KEY_NUM1) {keyHit_in = UP; keyHit_out = LEFT;} 
 			else if (real_key == KEY_NUM3) {keyHit_in = UP; keyHit_out = RIGHT;} 
 			else if (real_key == KEY_NUM7) {keyHit_in = DOWN; keyHit_out = LEFT;} 
 			else if (real_key == KEY_NUM9) {keyHit_in = DOWN; keyHit_out = RIGHT;} 
 			else if (real_key == KEY_NUM4 || ga == LEFT) keyHit_out = LEFT;
 			else if (real_key == KEY_NUM6 || ga == RIGHT) keyHit_out = RIGHT;
 			else if (real_key == KEY_NUM2 || ga == UP) keyHit_in = UP;
 			else if (real_key == KEY_NUM8 || ga == DOWN) keyHit_in = DOWN;

			// -6 and -7 are the FullCanvas soft-key codes, and they leave the race for the menu.
			if (keyCode == -6 || keyCode == -7) {
				game.showScreen(HighScoreMidlet.STATE_MENU);
			}
		} else if (menuThread != null) {
			if (ga == FIRE || keyCode == -6 || keyCode == -7) {
				game.commandAction(selectedCommand, this);
			}	
		} else if (scoresThread != null) {
			if (ga == FIRE || keyCode == -6 || keyCode == -7) game.showScreen(HighScoreMidlet.STATE_MENU);
		} else if (helpThread != null) {
			if (ga == FIRE || keyCode == -6 || keyCode == -7) game.showScreen(HighScoreMidlet.STATE_MENU);
		}		
	}

	/**
	 * Releasing any key stops both throttle and steering, even if another key is still held.
	 */
	public void keyReleased(int key) {
		keyHit_in = 0;
		keyHit_out = 0;
		real_key = 0;
	}

	Command selectedCommand;
	boolean _commandsReady, dirty;
	int selectedIndex, helpScroll;

	public void startMenu() {
        menuThread = new Thread(this);
        menuThread.start();
    }

	/**
	 * Draws the command labels centred over background image 1 and moves the highlight with UP and
	 * DOWN, polling every 100 ms. keyHit is reset each pass, so one press moves one row.
	 */
	void runMenuLoop() { 
    	int width = getWidth();
    	// Integer division makes the first row sit at y = 50 on screens shorter than 208 pixels
    	// and at y = 115 on screens from 208 up to 415.
    	int hy = (getHeight() / 208)*65 + 50;
		String msg;
		dirty = true;

		final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		final int rowHeight = 5 + menuFont.getHeight();
    	while (menuThread == Thread.currentThread()) {

			gb = backbuffer.getGraphics();
			directX = DirectUtils.getDirectGraphics(gb);
			gb.setFont(menuFont);

			// The background and black outlines are redrawn only when the commands change. The
			// coloured labels are drawn over them on every pass.
			if (dirty) {
	    		dirty = false;
	    		if (_commands == null || _menu.length != _commands.length) selectedIndex = 0;
				_commands = _menu;
				loadImage(1, backbuffer);
				for (int i = 0; i < _commands.length; i++) {
					int inc = hy + i * rowHeight;
	    			msg = _commands[i].getLabel();
	    	   		gb.setColor( 0 ); 
	    	   		gb.drawString( msg, width / 2 - 1, inc -1, Graphics.HCENTER | Graphics.TOP);
	    	   		gb.drawString( msg, width / 2 + 1, inc -1, Graphics.HCENTER | Graphics.TOP);
	    	   		gb.drawString( msg, width / 2 - 1, inc, 		 Graphics.HCENTER | Graphics.TOP);
	    	   		gb.drawString( msg, width / 2, inc +1, Graphics.HCENTER | Graphics.TOP);
	    	   		gb.drawString( msg, width / 2 + 1, inc +1, Graphics.HCENTER | Graphics.TOP);
				}
			}
			
			// The selection wraps at both ends: UP from row 0 goes to the last row.
			if (keyHit == UP) {
				selectedIndex = (selectedIndex + _commands.length - 1) % _commands.length;
			} else if (keyHit == DOWN) {
				selectedIndex = (selectedIndex + 1) % _commands.length;
			}
			selectedCommand = _commands[selectedIndex];
			keyHit = -1;
			for (int i = 0; i < _commands.length; i++) {
				msg = _commands[i].getLabel();
	    	   	gb.setColor(i != selectedIndex? textHighlight : 0xffffff);
	    	   	gb.drawString(msg, width / 2, hy + i * rowHeight, Graphics.HCENTER | Graphics.TOP);
			}
			
	    	this.repaint(); 
			serviceRepaints();	
	    	g_frame_num++;
	        try {
				Thread.sleep(100);
			} catch (Exception e) {}
    	}
    }

	public void startHelp() {
		helpThread = new Thread(this);
        helpThread.start();
    }

	/**
	 * Splits the help text into lines that fit the width, then scrolls them in a clipped area with
	 * a scrollbar, 4 px per frame while UP or DOWN is held.
	 */
	void runHelpLoop() {
	  	final int hy = 12;
    	final int width = getWidth() - 8;
    	final int height = getHeight() - hy - 8;    		
		final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		final int rowHeight = 1 + menuFont.getHeight();

		String msg = game.getMessage(200) + game.aboutText + game.getAppProperty("MIDlet-Version");
        final String msgTitle = game.getMessage(2);
        
        Vector strings = new Vector();
        int pointer = 0;
    	helpScroll = 0;
    	int m = 0;
    	// wrap the text into lines that fit the width
    	for (; pointer < msg.length(); pointer += m) {
            // A newline ends the line when the text before it fits. Otherwise words are added
            // while the text up to the next space fits, and a word with no space is cut character
            // by character.
            String test = msg.substring(pointer);
            String line;
            int nlpos;
            if ((nlpos = test.indexOf('\n')) != -1 &&
                menuFont.stringWidth(test.substring(0, nlpos)) <= width) {
                m = nlpos;
                line = test.substring(0, m);
                m++;
            } else {
            	int spacePos;
                // Stops at the last space whose preceding text fits. That space begins the next
                // line.
                if ((spacePos = test.indexOf(' ')) != -1) {
                	do {
                		m = spacePos;
                		int next;
                		if (spacePos < test.length() && (next = test.substring(spacePos).indexOf(' ')) != -1) {
                			spacePos += next + 1;
                		} else {
                			spacePos = test.length();
                		}
                	} while (m < test.length() && menuFont.stringWidth(test.substring(0, spacePos)) <= width);
                } else {
                	// A backslash at the cut point keeps the line growing by one more character.
                	m = 0;
                	do {
                		m++;
                	} while (m < test.length() && test.charAt(m - 1) == '\\'
                			|| m < test.length() && menuFont.stringWidth(test.substring(0, m)) <= width);
                }
                line = test.substring(0, m);
            }
            strings.addElement( line );
        }
        // maxHelpScroll is the scroll range in pixels. A zero value would make the thumb
        // position divide by zero.
        final int maxHelpScroll = (strings.size() + 1) * rowHeight - height;

        int y;
		
		while(helpThread == Thread.currentThread()) {
			if (keyHit == UP) {
				// The scroll offset is clamped between 0 and maxHelpScroll.
				helpScroll = Math.max(0, helpScroll - 4);
			} else if (keyHit == DOWN) { 
				helpScroll = Math.min(maxHelpScroll, helpScroll + 4);
			}			
	    	gb = backbuffer.getGraphics();
			directX = DirectUtils.getDirectGraphics(gb);
			
			gb.setColor(0xffffff);
			gb.fillRect( 0, 0, 128, 128 );
			
	    	gb.setFont(menuFont);
	    	
	       	drawText(gb, textHighlight, msgTitle, 2, hy - 2, Graphics.BOTTOM | Graphics.LEFT);

	    	gb.setColor(textHighlight);
	    	gb.drawRect(getWidth() - 8, hy, 6, height);
	    	// The 16-pixel thumb moves in proportion to the scroll: at the end of the range it
	    	// reaches height - 16.
	    	gb.fillRect(getWidth() - 8, hy + helpScroll * (height - 16) / maxHelpScroll, 7, 16);

	    	gb.setClip(2, hy, width, height);
			// helpScroll / rowHeight is the first visible line. The remainder shifts it up so that
			// scrolling is smooth pixel by pixel.
			for (y = hy - helpScroll%rowHeight, pointer = helpScroll/rowHeight; y < hy + height && pointer < strings.size(); pointer++, y += rowHeight) {
	    		drawText(gb, 0xE8AF84, (String) strings.elementAt(pointer), 2, y, Graphics.TOP | Graphics.LEFT);
			}
			gb.setClip(0, 0, getWidth(), getHeight());

	    	this.repaint(); 
			serviceRepaints();
	    	g_frame_num++;
	        try {
				Thread.sleep(5);
			} catch (Exception e) {}
    	}
	}

	
    /**
     * Draws a black copy 1 px right and down, then the text in the given colour.
     */
    void drawText(Graphics g, int color, String myString, int x, int y, int anchor) {
    	g.setColor(0);
    	g.drawString(myString, x+1, y+1, anchor);
    	g.setColor(color);
    	g.drawString(myString, x, y, anchor);
    }
   
	public void startScores() {
		scoresThread = new Thread(this);
		scoresThread.start();
	}

	/**
	 * Draws the high-score table once over background image 3, then only repaints every 100 ms
	 * until scoresThread is cleared.
	 */
	public void runScoresLoop() {
		final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		final int width = getWidth();
		final int rowHeight = 1 + menuFont.getHeight();
		
		// Each entry takes three lines (rank, name, score), so 25 lines hold 8 entries.
		final int maxLines = 25, maxChars = 12;
		int a = 0;
		
		String lines[] = new String[maxLines];
		if (game.entryCount != 0) {
			     for (int j = 0; j < game.entryCount; j++) {
						lines[a++] = ""+(j+1);
						// Names longer than 12 characters are cut to 10 and marked with "..".
						if (game.entryNames[j].length() > maxChars)
				    	    lines[a++] = game.entryNames[j].substring(0, maxChars - 2) + "..";
				    	else
				    		lines[a++] = game.entryNames[j];
			            lines[a++] = ""+(game.entryScores[j]);
			         }
		} else {
			  String msg = game.getMessage(29);
			  // With no entries, the message is split at the first space from its middle onward. A
			  // 20-character message is searched from index 9.
			  int l = msg.indexOf(' ', msg.length() / 2-1);
			  if (l != -1) {
				  lines[a++] = msg.substring(0, l);
				  lines[a++] = msg.substring(l+1);
			  } else {
				  lines[a++] = msg;
				  lines[a++] = "";
			  }
		}
        int level = game.level;
		g_frame_num = 0;
		int j = 0;
		
		// Draws through gb, so gb must already be bound to the backbuffer by an earlier screen
		// loop.
		loadImage(3, backbuffer);
		drawShadowText( gb, "" +(level), width/2, 5, Graphics.HCENTER | Graphics.TOP);
		gb.setFont( menuFont );  
		gb.setColor(textColor);
		int hy = 45 + rowHeight;
		a = 0;

		if (game.entryCount != 0) {
			for (j = 0; j < game.entryCount; j++) {
				drawText(gb, textColor, lines[a++], 12, hy, Graphics.BASELINE | Graphics.RIGHT);
				drawText(gb, textHighlight, lines[a++], 16, hy, Graphics.BASELINE | Graphics.LEFT);
				drawText(gb, textColor, lines[a++], 124, hy, Graphics.BASELINE | Graphics.RIGHT);
				hy += rowHeight;
			} 
		} else {
			gb.drawString( lines[a++], width/2, hy, Graphics.BASELINE | Graphics.HCENTER);
			gb.drawString( lines[a++], width/2, hy + rowHeight, Graphics.BASELINE | Graphics.HCENTER);
		}
		
		// Everything is drawn before this loop; it only keeps the screen painted while the thread
		// is active.
		while (scoresThread != null) {
			this.repaint();
			serviceRepaints();
			g_frame_num++;
		    try {
				Thread.sleep(100);
			} catch (Exception e) {}
		}
	}

}
