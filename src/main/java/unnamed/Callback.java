/*
 * Runs one race screen as a state machine: loading, a countdown that steps once per second,
 * racing, finishing and results. render draws the track layer, the HUD and any pause menu. While
 * racing, each update does four things: it steers the two opponents toward their next track point,
 * moves the player from key input, tests the cars against obstacles and checkpoint cells through
 * classifyPoint, and ranks the three riders by progress before moving the camera. A world.level
 * below 15 selects a three-rider lap race; 15 or more selects a single-car trial against a
 * two-minute clock. HUD text is written as bytes into the buffer from GameScreen.getBuffer(0) just
 * before each draw, and the scratch arrays segment and edges are refilled before each
 * classifyPoint call.
 */
package unnamed;

import fensaro.MXUnleashed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Callback implements Scene {
	private final int arrowLeft;
	private final int arrowRight;
	private final int arrowDown;
	private final int arrowUp;
	private final int trialScoreTextX;
	private final int trialScoreTextY;
	private final int trialClockBoxHeight;
	private final int trialClockBoxWidth;
	private final int trialClockX;
	private final int trialClockTextY;
	private final int steerBoost;
	private final int steerNone;
	private final int steerIdle;
	private final int steerUp;
	private final int steerLeft;
	private final int steerRight;
	private final int steerDown;
	private final int stateFinishing;
	private final int stateInit;
	private final int stateResults;
	private final int stateCountdown;
	private final int statePaused;
	private final int stateActiveMask;
	private final int stateRacing;
	private final int stateRacingMask;
	private GameCore world;
	private final int boxInsetX;
	private final int boxInsetY;
	private final int secondRowY;
	private final int lapDigitOffset;
	private final int lapBoxHeight;
	private final int lapLabelOffset;
	private final int lapBoxWidth;
	private final int lapTextX;
	private final int lapTextY;
	private final int scoreBoxHeight;
	private final int scoreBoxWidth;
	private final int scoreBoxX;
	private final int scoreTextY;
	private final int scoreTextOffset;
	private final int labelTextOffset;
	private final int positionBoxHeight;
	private final int positionBoxWidth;
	private final int positionTextX;
	private final int positionTextY;
	private final int positionTextOffset;
	private final int speedBoxHeight;
	private final int speedBoxWidth;
	private final int speedTextX;
	private final int speedTextY;
	private final int clockMinutesOffset;
	private final int clockHundredthsOffset;
	private final int clockSecondsOffset;
	private final int clockBoxHeight;
	private final int clockBoxWidth;
	private final int clockX;
	private final int clockTextY;
	private final int bannerHeight;
	private final int bannerWidth;
	private final int bannerTextX;
	private final int bannerTextY;
	/**
	 * Flash state of the trial HUD. bannerFlash and clockFlash ask paintHud for a highlighted box
	 * on the next frame, clockFlashOn marks that a highlighted clock was just drawn, and iconBlink
	 * flips every frame while a lost boost icon blinks.
	 */
	private boolean clockFlash;
	private boolean bannerFlash;
	private boolean clockFlashOn;
	private boolean iconBlink;
	/**
	 * At each lap, hub sets pointsGained to the score minus lastPoints and then moves lastPoints
	 * up to the score; drawScore shows pointsGained.
	 */
	private int lastPoints;
	private int pointsGained;
	/**
	 * Time at which the trial banner text stops showing; hub sets it 3000 ms after a lap, and
	 * createImages sets it 1 ms in the past so nothing shows before the first lap.
	 */
	private long bannerEndTime;
	private int shownIcons;
	private int iconBlinkCount;
	private int bannerFlashCount;
	/**
	 * Bounds that moveCamera clamps scrollX and scrollY to, as plus or minus these values.
	 */
	private int scrollMaxX;
	private int scrollMaxY;
	private int scrollX;
	private int scrollY;
	private Vertex focusSprite;
	/**
	 * 0 while playing, 1 after focus loss or the first button on pause, 2 for the pause menu
	 * opened by button, 3 once the screen is left for results.
	 */
	private int menuState;
	private int state;
	private Image trialClockBox;
	private Image trialClockBoxHighlight;
	private Image lapBox;
	private Image scoreBox;
	private Image positionBox;
	private Image speedBox;
	private Image raceClockBox;
	private Image bannerBox;
	private Image bannerBoxHighlight;
	/**
	 * Scratch input for classifyPoint: start x, start y, end x, end y. updatePlayer and updateAll
	 * both overwrite it, so every caller fills it right before each call.
	 */
	private int[] segment = new int[4];
	private int hudTick;
	/**
	 * -1 before the countdown starts, 0 to 3 while counting, 4 during the race (the arrow is
	 * drawn), and 5 once results are reached.
	 */
	private int countdown;
	private long countdownTime;
	/**
	 * Holds the time the pause began, until onFocus(false) turns it into the length of the pause,
	 * which update adds to world.lastTime and then clears.
	 */
	private long pauseTime;
	/**
	 * State to return to when focus comes back; set only when entering the paused state.
	 */
	private int savedState;
	/**
	 * Milliseconds elapsed in a race, or milliseconds left in a trial; may go negative in a trial,
	 * and drawClock shows that as zero.
	 */
	private int raceTime;
	private AnimatedSprite arrowSprite;
	private int lastPosition;
	/**
	 * Edge table for classifyPoint, large enough for four six-value groups.
	 */
	private int[] edges = new int[24];
	/**
	 * Static so other screens can read it; set true once the countdown reaches 3, and kept false
	 * while a lost boost icon is still blinking.
	 */
	public static boolean ready = false;
	private boolean opponentsFinished;
	private long opponentsFinishedTime;
	private int steerInput;
	private int clockFlashCount;

	public Callback() {
		// States are bit sets. Bit 64 makes render draw the track and HUD. Bits 64 and 128
		// together make update run the racing step, and stateRacing, stateFinishing and
		// statePaused all carry both bits. stateResults (4) has neither bit, so render draws the
		// results background instead.
		this.stateActiveMask = 64;
		this.stateRacingMask = 192;
		this.stateInit = 0;
		this.stateCountdown = 65;
		this.stateRacing = 194;
		this.stateFinishing = 195;
		this.stateResults = 4;
		this.statePaused = 197;
		this.steerNone = -1;
		this.steerIdle = 0;
		this.steerUp = 1;
		this.steerLeft = 2;
		this.steerRight = 3;
		this.steerBoost = 4;
		this.steerDown = 5;
		this.arrowRight = 0;
		this.arrowUp = 1;
		this.arrowLeft = 2;
		this.arrowDown = 3;
		this.secondRowY = 24;
		this.boxInsetX = 4;
		this.boxInsetY = 4;
		this.positionTextX = 43;
		this.positionTextY = 24;
		this.positionBoxWidth = 13;
		this.positionBoxHeight = 18;
		this.lapTextX = 5;
		this.lapTextY = 5;
		this.lapBoxWidth = 36;
		this.lapBoxHeight = 18;
		// Right-aligned: the clock text starts 46 px from the right edge, and its box is drawn 4
		// px further left.
		this.clockX = SpriteLayer.viewWidth - 46;
		this.clockTextY = 5;
		this.clockBoxWidth = 48;
		this.clockBoxHeight = 18;
		this.speedTextX = 5;
		this.speedTextY = 24;
		this.speedBoxWidth = 36;
		this.speedBoxHeight = 18;
		this.scoreBoxWidth = 68;
		this.scoreBoxHeight = 18;
		// The score box sits flush with the right edge; paintHud subtracts 4 again when drawing
		// it.
		this.scoreBoxX = SpriteLayer.viewWidth - 68 + 2;
		this.scoreTextY = 24;
		this.bannerTextX = 5;
		this.bannerTextY = 5;
		this.bannerWidth = 94;
		this.bannerHeight = 18;
		this.trialScoreTextX = 5;
		this.trialScoreTextY = 24;
		this.trialClockX = SpriteLayer.viewWidth - 46;
		this.trialClockTextY = 5;
		this.trialClockBoxWidth = 48;
		this.trialClockBoxHeight = 18;
		// The clock template lives in the shared buffer at an offset read from it. The seconds
		// digits sit 4 bytes after the minute digit and the hundredths 9 bytes after, and
		// drawClock writes the digits straight into those places.
		this.clockMinutesOffset = 0 + GraphicsUtil.readShort(GameScreen.getBuffer(0), 4245);
		this.clockSecondsOffset = 0 + GraphicsUtil.readShort(GameScreen.getBuffer(0), 4245) + 4;
		this.clockHundredthsOffset = 0 + GraphicsUtil.readShort(GameScreen.getBuffer(0), 4245) + 9;
		this.scoreTextOffset = 0 + GraphicsUtil.readShort(GameScreen.getBuffer(0), 4239);
		this.labelTextOffset = 0 + GraphicsUtil.readShort(GameScreen.getBuffer(0), 4237);
		this.positionTextOffset = 0 + GraphicsUtil.readShort(GameScreen.getBuffer(0), 4247);
		this.lapDigitOffset = 0 + GraphicsUtil.readShort(GameScreen.getBuffer(0), 4251);
		this.lapLabelOffset = 0 + GraphicsUtil.readShort(GameScreen.getBuffer(0), 4249);
		initGame();
	}

	/**
	 * Draws one icon per count in upgrades[2], 12 px apart from x = 73. When the count falls below
	 * shownIcons, the lost icon is drawn every other frame. After five off-frames it is dropped,
	 * and ready stays false until then.
	 */
	private void drawRemaining(Graphics g, int[] upgrades) {
		for (int i = 0; i < upgrades[2]; i++) {
			g.drawImage(GameScreen2.images[44], 73 + i * 12, 182, 4 | 16);
		}
		// The lost icon only blinks once the countdown has reached 3.
		if (this.countdown >= 3) {
			if (this.shownIcons > upgrades[2] && !this.iconBlink) {
				g.drawImage(GameScreen2.images[44], 73 + (this.shownIcons - 1) * 12, 182, 4 | 16);
				this.iconBlink = true;
			} else if (this.iconBlink) {
				this.iconBlink = false;
				if (this.iconBlinkCount < 5) {
					ready = false;
					this.iconBlinkCount++;
				} else {
					this.shownIcons = upgrades[2];
					this.iconBlinkCount = 0;
					ready = true;
				}
			}
		}
	}

	/**
	 * Ignores x; the text is centred in a span of width pixels starting at the left edge.
	 */
	private void drawRankLabel(Graphics g, int x, int y, int width) {
		byte[] buffer = GameScreen.getBuffer(0);
		if (Vertex.level < 1) {
			Vertex.level = 1;
		}
		// readShort at 4119 + 2*n gives the buffer offset of message n. Level is raised to at least 1
		// so the index never drops below 110.
		int off = 0 + GraphicsUtil.readShort(buffer, 4119 + 2 * (110 + Vertex.level - 1));
		// Centring example: in the 94-px banner, a label 60 px wide starts at (94 - 60) / 2 = 17.
		GraphicsUtil.drawText(g, buffer, off, (width - GraphicsUtil.measureText(buffer, off)) / 2, y, 0, 0);
	}

	private void drawScore(Graphics g, int x, int y, int width) {
		byte[] buffer = GameScreen.getBuffer(0);
		int off = 0 + GraphicsUtil.readShort(buffer, 4241);
		// pad with leading zeros to four digits
		if (this.pointsGained < 10) {
			GraphicsUtil.writeNumber(0, buffer, off + 0);
			GraphicsUtil.writeNumber(0, buffer, off + 1);
			GraphicsUtil.writeNumber(0, buffer, off + 2);
			GraphicsUtil.writeNumber(this.pointsGained, buffer, off + 3);
		} else if (this.pointsGained < 100 && this.pointsGained >= 10) {
			GraphicsUtil.writeNumber(0, buffer, off + 0);
			GraphicsUtil.writeNumber(0, buffer, off + 1);
			GraphicsUtil.writeNumber(this.pointsGained, buffer, off + 2);
		} else if (this.pointsGained < 1000 && this.pointsGained >= 100) {
			GraphicsUtil.writeNumber(0, buffer, off + 0);
			GraphicsUtil.writeNumber(this.pointsGained, buffer, off + 1);
		} else {
			GraphicsUtil.writeNumber(this.pointsGained, buffer, off);
		}
		GraphicsUtil.drawText(g, buffer, off, (width - GraphicsUtil.measureText(buffer, off)) / 2, y, 0, 0);
	}

	public void enter() {
	}

	/**
	 * Tests both ends of the segment {startX, startY, endX, endY} against each edge and returns the
	 * OR of the side flags they land on. For an edge {x1, y1, x2, y2} and an end (px, py) the sign
	 * of (x1-x2)*(py-y2) - (px-x2)*(y1-y2) picks the sixth value of the group when it is >= 0 and
	 * the fifth otherwise. Reading continues to the next group only while bit 128 is in the result,
	 * so the last group that can be reached must not yield 128, or the walk runs past the array.
	 */
	public static int classifyPoint(int[] segment, int[] edges) {
		int flags = 0;
		int startX = segment[0];
		int startY = segment[1];
		int endX = segment[2];
		int endY = segment[3];
		int pos = 0;
		// edges are groups of six: x1, y1, x2, y2, flag on one side, flag on the other; 128 chains to the next edge
		while (true) {
			int edgeX1 = edges[pos];
			int edgeY1 = edges[pos + 1];
			int edgeX2 = edges[pos + 2];
			int edgeY2 = edges[pos + 3];
			int flagNegative = edges[pos + 4];
			int flagPositive = edges[pos + 5];
			int edgeDx = edgeX1 - edgeX2;
			int edgeDy = edgeY1 - edgeY2;
			// Both ends are tested against the same edge. A value of exactly 0, a point on the
			// line, counts as the positive side.
			int result = flags | ((edgeDx * (startY - edgeY2)) - ((startX - edgeX2) * edgeDy) >= 0 ? flagPositive : flagNegative)
					| ((edgeDx * (endY - edgeY2)) - ((endX - edgeX2) * edgeDy) >= 0 ? flagPositive : flagNegative);
			if ((result & 128) == 0) {
				return result;
			}
			pos += 6;
			// Bit 128 is cleared before the flags are carried, so only the next group's own pick
			// can continue the walk. If the bit were carried along, the loop would never return.
			flags = result & ~128;
		}
	}

	/**
	 * Rounds heading facing to axis or axis+8 in 16-step units, keeping facing when it lies exactly
	 * 4 or 12 steps from axis. With axis 0: facing 2 gives 0, 6 gives 8 and 4 stays 4. The result
	 * is also kept in lastPosition.
	 */
	private int getAngle(int facing, int axis) {
		int offset = GraphicsUtil.positiveMod(facing - axis, 16);
		// With the offset in 0..15, quarter is 0 to 3. Quarters 0 and 3 round to axis, and
		// quarters 1 and 2 round to axis + 8. Example: axis 4 and facing 1 give offset 13, quarter
		// 3, and a result of 4.
		int quarter = offset / 4;
		if (offset % 8 != 4) {
			this.lastPosition = ((quarter % 2 == 0 ? quarter * 4 : (quarter + 1) % 4 * 4) + axis) % 16;
		} else {
			this.lastPosition = facing;
		}
		return this.lastPosition;
	}

	public void exit() {
		// Marking menuState 3 stops render from drawing the countdown text.
		this.menuState = 3;
		GameScreen2.onEnter();
	}

	public void render(Graphics g) {
		// Active states paint the fill colour, the whole track layer and the HUD. The header is
		// left out while paused, because the pause menu draws its own.
		if ((this.state & this.stateActiveMask) != 0) {
			g.setColor(10107441);
			g.fillRect(0, 0, SpriteLayer.viewWidth, SpriteLayer.viewHeight);
			this.world.layer.render(g);
			if (this.state != this.statePaused) {
				GameScreen2.drawHeader(g, 74, 73, false, 2);
			}
			// The HUD draws in font slot 1; paintHud switches to slot 2 itself and restores the
			// slot afterwards.
			GraphicsUtil.setCurrentSlot(1);
			g.setColor(65280);
			paintHud(g);
		}
		if (this.state == this.stateResults) {
			GraphicsUtil.setCurrentSlot(0);
			GameScreen2.drawBackground(g);
			GameScreen2.drawTitle(g, 72, true);
		}
		switch (this.countdown) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (this.menuState != 2 && this.menuState != 1) {
					byte[] buffer = GameScreen.getBuffer(0);
					GraphicsUtil.setCurrentSlot(0);
					// Countdown text picks message 79 + max(1, countdown) - 1, so countdowns 0 and
					// 1 both show message 79, 2 shows 80 and 3 shows 81. The text is centred using
					// the height of font slot 0.
					int off = 0 + GraphicsUtil.readShort(buffer, 4119 + 2 * (79 + Math.max(1, this.countdown) - 1));
					GraphicsUtil.drawText(g, buffer, off, (SpriteLayer.viewWidth - GraphicsUtil.measureText(buffer, off)) >> 1, (SpriteLayer.viewHeight - GraphicsUtil.getSlotByte(0)) >> 1, 0, 0);
				}
				break;
			case 4:
				// After the countdown, countdown stays at 4 and the checkpoint arrow is painted
				// each frame in race mode only.
				if (this.world.level < 15) {
					this.arrowSprite.paint(g);
				}
				break;
			default:
				break;
		}
		if (this.state == this.statePaused) {
			// Pause menus are drawn over the frozen race view, and the method returns here either
			// way.
			switch (this.menuState) {
				case 1:
					GameScreen2.drawTitle(g, 73, false);
					GameScreen2.drawHeader(g, 74, 75, true, 2);
					return;
				case 2:
					GameScreen2.drawTitle(g, 74, false);
					GameScreen2.drawHeader(g, 53, 54, true, 2);
					return;
				default:
					return;
			}
		}
	}

	public void renderParticle(Graphics g, AnimatedSprite s) {
	}

	public boolean update() {
		if ((this.state & this.stateRacingMask) == this.stateRacingMask) {
			// Runs in every state that carries bits 64 and 128.
			this.world.computeEdges();
			// A non-zero pauseTime here is the pause length left by onFocus(false). Adding it to
			// world.lastTime moves the race start forward by that length.
			if (this.pauseTime != 0L) {
				this.world.lastTime += this.pauseTime;
				this.pauseTime = 0L;
			}
			// Race mode counts elapsed milliseconds. Time-trial mode (level >= 15) counts
			// down from 120000, so it reaches 0 after two minutes.
			if (this.world.level < 15) {
				this.raceTime = (int) (GameScreen.lastTime - this.world.lastTime);
			} else {
				this.raceTime = (int) (120000L - (GameScreen.lastTime - this.world.lastTime));
			}
			// Opponents are laid out even in trial mode, where they were never added to the layer.
			for (int i = 0; i <= 2; i++) {
				this.world.layoutObject(this.world.triangle[i]);
			}
			this.world.layer.sortSprites();
			updateAll();
			// Ranking from the three pairs (0,1), (0,2) and (1,2): in each pair the rider not
			// strictly ahead gets iIdx raised, so the leader ends at 0 and the last at 2, and a
			// tie goes against the lower index. Example: progress 10, 30, 20 gives iIdx 2, 0, 1.
			this.world.triangle[0].iIdx = 0;
			this.world.triangle[1].iIdx = 0;
			this.world.triangle[2].iIdx = 0;
			for (int pair = 0; pair < 3; pair++) {
				Vertex riderA = this.world.triangle[pair / 2];
				Vertex riderB = this.world.triangle[(pair + 1) - (pair / 2)];
				if (riderA.progress > riderB.progress) {
					riderB.iIdx++;
				} else {
					riderA.iIdx++;
				}
			}
		} else if (this.state == this.stateInit) {
			// The first update after construction loads the track and sprites, so this is where
			// loading time falls.
			startGame(this.world.level);
			byte[] buffer = GameScreen.getBuffer(0);
			// Fills the six bytes of the score text with 32 before any value is written there.
			for (int i = 0; i < 6; i++) {
				buffer[0 + GraphicsUtil.readShort(buffer, 4239) + i] = 32;
			}
			if (this.world.level < 15) {
				this.world.triangle[0].score = 0;
				this.world.triangle[1].score = 0;
				this.world.triangle[2].score = 0;
			} else {
				// In trial mode the player's score is left as it was, while the opponents get
				// fixed scores of 1000 and 800 to rank against.
				this.world.triangle[1].score = 1000;
				this.world.triangle[2].score = 800;
			}
			if (this.world.soundOn) {
				this.world.startMusic("/Wb.bin");
				this.world.resumeMusic();
				this.world.startSfx("/Wc.bin");
			}
			// update now only waits for the countdown below to reach 3.
			this.state = this.stateCountdown;
		} else if (this.state == this.stateCountdown) {
			if (this.countdown >= 3) {
				this.state = this.stateRacing;
				// Starting the race clock here means raceTime counts from the end of the
				// countdown, not from loading.
				this.world.lastTime = GameScreen.lastTime;
				this.pauseTime = 0L;
			}
		} else if (this.state == this.stateResults) {
			// Moving countdown past 4 stops both the countdown step and the arrow from running
			// again.
			this.countdown = 5;
			if (this.world.level < 15) {
				// Race mode rewards the finishing rank held in iIdx: first gets 100, second 50 and
				// third 25.
				for (int i = 0; i < 3; i++) {
					switch (this.world.triangle[i].iIdx) {
						case 0:
							this.world.triangle[i].score += 100;
							break;
						case 1:
							this.world.triangle[i].score += 50;
							break;
						case 2:
							this.world.triangle[i].score += 25;
							break;
						default:
							break;
					}
				}
			}
			// Ranks are rebuilt by score, comparing pairs in a cycle (0,1), (1,2), (2,0). The
			// lower index wins a tie, because for the pair (2,0) a tie raises rider 2. Example:
			// scores 150, 150, 200 give iIdx 1, 2, 0.
			this.world.triangle[0].iIdx = 0;
			this.world.triangle[1].iIdx = 0;
			this.world.triangle[2].iIdx = 0;
			if (this.world.level < 15) {
				for (int i = 0; i <= 2; i++) {
					int next = (i + 1) % 3;
					Vertex rider = this.world.triangle[i];
					Vertex nextRider = this.world.triangle[next];
					if (rider.score > nextRider.score || (rider.score == nextRider.score && i < next)) {
						nextRider.iIdx++;
					} else {
						rider.iIdx++;
					}
				}
			} else {
				for (int i = 0; i <= 2; i++) {
					int next = (i + 1) % 3;
					Vertex rider = this.world.triangle[i];
					Vertex nextRider = this.world.triangle[next];
					if (rider.score > nextRider.score || (rider.score == nextRider.score && i < next)) {
						nextRider.iIdx++;
					} else {
						rider.iIdx++;
					}
				}
			}
			// pending is filled in rank order, so pending[0] is the rider with the best score;
			// this needs the three iIdx values to be 0, 1 and 2 with no repeats.
			for (int i = 0; i < 3; i++) {
				this.world.pending[this.world.triangle[i].iIdx] = this.world.triangle[i];
			}
			this.world.stopMusic();
			this.world.playBackground("/Wa.bin");
			this.world.stopSfx();
			// The track layer is released before the next screen is built, so its sprites are gone
			// before the new scene loads.
			releaseTrack();
			MXUnleashed.game.setScene(new GameScreen2(false));
		}
		switch (this.countdown) {
			case -1:
				// The first countdown step is scheduled one second ahead; each later step waits
				// another second, so the race starts about three seconds after loading.
				this.countdownTime = GameScreen.lastTime + 1000L;
				this.countdown = 0;
				break;
			case 0:
			case 1:
			case 2:
			case 3:
				if (this.countdownTime < GameScreen.lastTime) {
					this.countdown++;
					this.countdownTime = GameScreen.lastTime + 1000L;
					if (this.countdown >= 3) {
						ready = true;
					}
				}
				break;
			default:
				break;
		}
		// hub runs in every state, including loading and results.
		hub();
		return true;
	}

	public void paintHud(Graphics g) {
		// The font slot in use is saved and restored at the end, so callers keep their slot.
		int s = GraphicsUtil.getCurrentSlot();
		GraphicsUtil.setCurrentSlot(2);
		// Restarts music once, when getState reports 300 while world.running is set, and then
		// clears world.running.
		if (this.world.soundOn && this.world.musicPlayer.getState() == 300 && this.world.running) {
			this.world.resumeMusic();
			this.world.running = false;
		}
		if (this.world.level >= 15) {
			// After a lap the banner is highlighted on alternate frames: a frame with the
			// highlight sets bannerFlash false, and the next plain frame sets it true again. It
			// stops after three highlighted frames, because bannerFlashCount reaches 3.
			if (this.bannerFlash && this.bannerFlashCount < 3) {
				this.bannerFlash = false;
				this.bannerFlashCount++;
				g.drawImage(this.bannerBoxHighlight, 1, 1, 4 | 16);
				drawRankLabel(g, 5, 5, 94);
			} else {
				g.drawImage(this.bannerBox, 1, 1, 4 | 16);
				if (this.bannerFlashCount < 3) {
					this.bannerFlash = true;
				}
				// With bannerEndTime three seconds after the lap, the rank label shows for the
				// first 1.5 s, the points gained for the next 1.5 s, and then the box stays empty.
				if (this.bannerEndTime - 1500L > GameScreen.lastTime) {
					drawRankLabel(g, 5, 5, 94);
				} else if (this.bannerEndTime > GameScreen.lastTime) {
					drawScore(g, 5, 5, 94);
				}
			}
			g.drawImage(this.scoreBox, 1, 20, 4 | 16);
			drawCenteredValue(g, this.world.triangle[0].score, 24, 68);
			// clockFlashOn makes sure a highlighted clock frame is always followed by a plain one.
			if (this.clockFlash && this.clockFlashCount < 10 && !this.clockFlashOn) {
				g.drawImage(this.trialClockBoxHighlight, this.trialClockX - 4, 1, 4 | 16);
				this.clockFlash = false;
				this.clockFlashOn = true;
				this.clockFlashCount++;
			} else {
				g.drawImage(this.trialClockBox, this.trialClockX - 4, 1, 4 | 16);
				this.clockFlashOn = false;
			}
			drawClock(g, this.raceTime, this.trialClockX, 5);
		} else {
			g.drawImage(this.positionBox, 39, 20, 4 | 16);
			// iIdx is 0-based, so the leader shows as 1.
			drawValue(g, this.world.triangle[0].iIdx + 1, 43, 24);
			g.drawImage(this.lapBox, 1, 1, 4 | 16);
			drawLap(g, this.world.triangle[0].laps, 5, 5);
			// Negative speeds are shown as 0.
			int max = Math.max(0, this.world.triangle[0].speed);
			g.drawImage(this.speedBox, 1, 20, 4 | 16);
			drawSpeedUnit(g, max, 5, 24, 36);
			g.drawImage(this.raceClockBox, this.clockX - 4, 1, 4 | 16);
			drawClock(g, this.raceTime, this.clockX, 5);
			this.clockFlashOn = false;
			g.drawImage(this.scoreBox, this.scoreBoxX - 4, 20, 4 | 16);
			drawCenteredValue(g, this.world.triangle[0].score, 24, 68);
		}
		drawRemaining(g, this.world.level >= 15 ? GameScreen2.upgradesB : GameScreen2.upgradesA);
		GraphicsUtil.setCurrentSlot(s);
		if (this.world.level < 15) {
			// end the race 30 seconds after both opponents have finished
			if (!this.opponentsFinished && this.world.triangle[1].laps > 2 && this.world.triangle[2].laps > 2) {
				this.opponentsFinished = true;
				this.opponentsFinishedTime = GameScreen.lastTime;
			} else if (this.opponentsFinishedTime + 30000L < GameScreen.lastTime && this.opponentsFinished) {
				this.state = this.stateFinishing;
				this.opponentsFinished = false;
			}
		}
	}

	/**
	 * Fills the box in the first colour, then layers three fills so the corners look cut off. A
	 * 48x18 box gets a 46x14 middle band and a 44x12 centre in the last colour.
	 */
	private void fillBevel(Image image, int outer, int band, int middle, int centre) {
		int width = image.getWidth();
		int height = image.getHeight();
		Graphics graphics = image.getGraphics();
		graphics.setColor(outer);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(band);
		// The two overlapping fills, one inset 2 px on the sides and one inset 2 px top and
		// bottom, leave the outer colour only in 1-px corner notches.
		graphics.fillRect(2, 1, width - 4, height - 2);
		graphics.setColor(middle);
		graphics.fillRect(1, 2, width - 2, height - 4);
		graphics.setColor(centre);
		graphics.fillRect(2, 3, width - 4, height - 6);
	}

	private void drawLap(Graphics graphics, int lap, int x, int y) {
		byte[] array = GameScreen.getBuffer(0);
		// Lap is capped at 2, so a single digit always fits in the one byte it is written to.
		int laps = Math.min(lap, 2);
		GraphicsUtil.drawText(graphics, array, this.lapLabelOffset, x, y, 0, 0);
		int labelWidth = GraphicsUtil.measureText(array, this.lapLabelOffset);
		// Writes the digit character straight into the template byte that follows the lap label.
		array[this.lapDigitOffset] = (byte) (48 + laps % 10);
		GraphicsUtil.drawText(graphics, array, this.lapDigitOffset, x + labelWidth + 3, y, 0, 0);
	}

	private void drawValue(Graphics graphics, int value, int x, int y) {
		byte[] array = GameScreen.getBuffer(0);
		// Only the byte after the first place is cleared, so the text shows one digit; positions
		// here are 1 to 3.
		GraphicsUtil.writeNumber(value, array, this.positionTextOffset);
		array[this.positionTextOffset + 1] = 0;
		GraphicsUtil.drawText(graphics, array, this.positionTextOffset, x, y, 0, 0);
	}

	private void drawCenteredValue(Graphics graphics, int num, int y, int width) {
		byte[] data = GameScreen.getBuffer(0);
		// writeNumber returns the number of digits written, which places the zero terminator right
		// after the last digit.
		int digitCount = GraphicsUtil.writeNumber(num, data, this.scoreTextOffset);
		data[this.scoreTextOffset + digitCount] = 0;
		int textWidth = GraphicsUtil.measureText(data, this.scoreTextOffset);
		if (this.world.level < 15) {
			// In race mode the text is centred in a box of width pixels that ends at the right
			// edge of the view. In trial mode the box starts 2 px from the left.
			GraphicsUtil.drawText(graphics, data, this.scoreTextOffset, SpriteLayer.viewWidth - (width + textWidth) / 2, y, 0, 0);
		} else {
			GraphicsUtil.drawText(graphics, data, this.scoreTextOffset, 2 + (width - textWidth) / 2, y, 0, 0);
		}
	}

	private void drawSpeedUnit(Graphics graphics, int speed, int x, int y, int width) {
		byte[] array = GameScreen.getBuffer(0);
		int start = GraphicsUtil.readShort(array, 4253);
		// end is the index just past the digits. Four fixed bytes and a zero terminator follow, so
		// the template must have at least five spare bytes after the longest speed.
		int end = start + GraphicsUtil.writeNumber(speed, array, start);
		array[end] = 32;
		array[end + 1] = 109;
		array[end + 2] = 112;
		array[end + 3] = 104;
		array[end + 4] = 0;
		GraphicsUtil.drawText(graphics, array, start, (width - GraphicsUtil.measureText(array, start)) / 2, y, 0, 0);
	}

	private void drawClock(Graphics graphics, int timeMs, int x, int y) {
		if (timeMs < 0) {
			timeMs = 0;
		}
		// Example: 75230 ms gives minutes 1, remainder 15230, seconds 15 and hundredths 23.
		// Minutes show only their last digit, so 10 minutes or more wrap around.
		int remainder = timeMs % 60000;
		int minutes = timeMs / 60000 % 60;
		int seconds = remainder / 1000;
		int hundredths = remainder % 1000 / 10;
		byte[] data = GameScreen.getBuffer(0);
		data[this.clockMinutesOffset] = (byte) (48 + minutes % 10);
		data[this.clockSecondsOffset] = (byte) (48 + seconds / 10);
		data[this.clockSecondsOffset + 1] = (byte) (48 + seconds % 10);
		data[this.clockHundredthsOffset] = (byte) (48 + hundredths / 10);
		data[this.clockHundredthsOffset + 1] = (byte) (48 + hundredths % 10);
		GraphicsUtil.drawText(graphics, data, this.clockMinutesOffset, x, y, 0, 0);
	}

	/**
	 * Codes 512 and 65536 set the boost heading (4) for an airborne car, otherwise they call
	 * useBoost. The other two codes move menuState between 0 (playing), 1, 2 and 3 (left to
	 * results).
	 */
	public void onButton(int code, boolean down) {
		if (this.state != this.stateInit && this.state != this.stateFinishing) {
			if (down) {
				switch (code) {
					case 512:
					case 65536:
						// An airborne car takes this button as heading 4 instead of a boost.
						if (this.world.triangle[0].airborne) {
							int newHeading = 4;
							this.world.triangle[0].steer = newHeading;
							// A heading is recorded only when it differs from the last one, and
							// only the first six changes (places 0 to 5) are stored; steerCount
							// keeps counting past that.
							if (this.world.triangle[0].steer != this.world.triangle[0].lastSteer) {
								if (this.world.triangle[0].steerCount <= 5) {
									this.world.triangle[0].steerHistory[this.world.triangle[0].steerCount] = newHeading;
								}
								this.world.triangle[0].steerCount++;
							}
							this.world.triangle[0].lastSteer = newHeading;
							break;
						}
						this.world.triangle[0].useBoost();
						break;
					case 2097152:
						switch (this.menuState) {
							case 0:
								MXUnleashed.game.setActive(true);
								break;
							case 1:
								MXUnleashed.game.setActive(false);
								break;
							case 2:
								this.menuState = 1;
								MXUnleashed.game.setActive(false);
								break;
							default:
								break;
						}
						break;
					case 4194304:
						switch (this.menuState) {
							case 0:
								// Pausing saves the running state and timestamps the pause. Unlike
								// onFocus, it does not check whether the game is already paused.
								this.savedState = this.state;
								this.state = this.statePaused;
								this.menuState = 2;
								this.pauseTime = GameScreen.lastTime;
								MXUnleashed.game.setActive(true);
								break;
							case 1:
								this.menuState = 2;
								break;
							case 2:
								MXUnleashed.game.setActive(false);
								this.world.musicOn = true;
								this.savedState = this.state;
								// Leaving from the pause menu jumps straight to results; the next
								// update awards points and switches scenes.
								this.state = this.stateResults;
								this.menuState = 3;
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * steerInput is the negated sign of dx. For a car that is not airborne, a vertical press stops it
	 * on one sign and slows it by 5 on the other.
	 */
	public void onKey(int dx, int dy) {
		if (this.state != this.stateInit && this.state != this.stateFinishing) {
			// Example: dx = 1 gives steerInput -1, which updatePlayer passes to turnTo on each
			// frame.
			this.steerInput = -GraphicsUtil.sign(dx);
			Vertex vertex = this.world.triangle[0];
			if (dy != 0 && !vertex.airborne) {
				// On the ground, dy = -1 stops the car and dy = 1 takes 5 off its speed.
				if (-GraphicsUtil.sign(dy) > 0) {
					vertex.setSpeed(0);
				} else {
					vertex.setSpeed(vertex.getSpeed() - 5);
				}
			} else if (vertex.airborne && vertex.speed > 15 && (dx != 0 || dy != 0)) {
				// An airborne car above speed 15 maps single-axis presses to headings 2, 3, 5 and 1.
				// Diagonal presses leave -1 and change nothing.
				int newHeading = -1;
				switch (dx) {
					case -1:
						if (dy == 0) {
							newHeading = 2;
						}
						break;
					case 0:
						switch (dy) {
							case -1:
								newHeading = 5;
								break;
							case 1:
								newHeading = 1;
								break;
							default:
								break;
						}
						break;
					case 1:
						if (dy == 0) {
							newHeading = 3;
						}
						break;
					default:
						break;
				}
				if (newHeading != -1) {
					this.world.triangle[0].steer = newHeading;
					// The same recording rules as the boost heading in onButton.
					if (this.world.triangle[0].steer != this.world.triangle[0].lastSteer) {
						if (this.world.triangle[0].steerCount <= 5) {
							this.world.triangle[0].steerHistory[this.world.triangle[0].steerCount] = newHeading;
						}
						this.world.triangle[0].steerCount++;
					}
					this.world.triangle[0].lastSteer = newHeading;
				}
			}
		}
	}

	public void hide() {
		MXUnleashed.game.updateState(true, true);
		MXUnleashed.game.updateState(true, false);
	}

	public void onFocus(boolean focus) {
		if (focus) {
			// Checking for the paused state first keeps savedState from being overwritten with
			// statePaused when focus is lost during a button pause.
			if (this.state != this.statePaused) {
				this.savedState = this.state;
				this.state = this.statePaused;
				this.menuState = 1;
				this.pauseTime = GameScreen.lastTime;
			}
			this.world.stopMusic();
		} else {
			// Resuming restores savedState whichever way the pause began, and turns pauseTime from
			// a timestamp into the pause length for update to use.
			this.state = this.savedState;
			this.menuState = 0;
			this.pauseTime = GameScreen.lastTime - this.pauseTime;
			if (this.world.soundOn) {
				this.world.startMusic("/Wb.bin");
				this.world.resumeMusic();
			}
		}
	}

	public void show() {
		this.steerInput = 0;
		System.gc();
		MXUnleashed.game.updateState(false, true);
	}

	private void initGame() {
		this.world = new GameCore();
		this.state = this.stateInit;
		// -1 makes the first update schedule the first countdown step.
		this.countdown = -1;
		this.menuState = 0;
		this.steerInput = 0;
		// A trial clock starts full at 120000 ms and counts down in update.
		this.raceTime = this.world.level < 15 ? 0 : 120000;
		// Both limits come out as 0, so moveCamera always clamps scrollX and scrollY to 0 and the
		// camera stays centred on the car.
		this.scrollMaxX = SpriteLayer.viewWidth * 0 / 100 / 2;
		this.scrollMaxY = SpriteLayer.viewHeight * 0 / 100 / 2;
		createImages();
	}

	public void createImages() {
		this.bannerEndTime = GameScreen.lastTime - 1L;
		this.world.triangle[0].justLapped = false;
		this.bannerFlash = false;
		this.clockFlash = false;
		this.bannerFlashCount = 3;
		this.lastPoints = 0;
		this.iconBlink = false;
		// shownIcons starts at the current boost count, so no icon blinks at the start.
		this.shownIcons = this.world.level >= 15 ? GameScreen2.upgradesB[2] : GameScreen2.upgradesA[2];
		// Only the boxes of the current mode are built, and paintHud reads only those of the same
		// mode.
		if (this.world.level < 15) {
			this.positionBox = Image.createImage(13, 18);
			fillBevel(this.positionBox, 0, 16647425, 9308675, 0);
			this.lapBox = Image.createImage(36, 18);
			fillBevel(this.lapBox, 0, 16647425, 9308675, 0);
			this.speedBox = Image.createImage(36, 18);
			fillBevel(this.speedBox, 0, 16647425, 9308675, 0);
			this.raceClockBox = Image.createImage(48, 18);
			fillBevel(this.raceClockBox, 0, 16647425, 9308675, 0);
			this.scoreBox = Image.createImage(68, 18);
			fillBevel(this.scoreBox, 0, 16647425, 9308675, 0);
		} else {
			this.bannerBoxHighlight = Image.createImage(94, 18);
			fillBevel(this.bannerBoxHighlight, 13395459, 16750848, 16564253, 5964801);
			this.bannerBox = Image.createImage(94, 18);
			fillBevel(this.bannerBox, 0, 16647425, 9308675, 0);
			this.scoreBox = Image.createImage(68, 18);
			fillBevel(this.scoreBox, 0, 16647425, 9308675, 0);
			this.trialClockBoxHighlight = Image.createImage(48, 18);
			fillBevel(this.trialClockBoxHighlight, 13395459, 16750848, 16564253, 5964801);
			this.trialClockBox = Image.createImage(48, 18);
			fillBevel(this.trialClockBox, 0, 16647425, 9308675, 0);
		}
	}

	private void loadLevel(int trackIndex, int tilesIndex, int objectsIndex) {
		try {
			this.world.obstacleCount = 0;
			// t.bin starts with three counts, then one short offset per entry for tracks, tile
			// sets and object sets in that order. Offsets are counted from the end of that table.
			InputStream inputStream = getClass().getResourceAsStream("/t.bin");
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			if (inputStream == null) {
				return;
			}
			byte trackCount = dataInputStream.readByte();
			byte tilesCount = dataInputStream.readByte();
			int entryCount = trackCount + tilesCount + dataInputStream.readByte();
			short trackStart = -1;
			int tilesOffset = -1;
			int objectsOffset = -1;
			byte[] localBuffer = GameScreen.getBuffer(0);
			for (int entry = 0; entry < entryCount; entry++) {
				short offset = dataInputStream.readShort();
				// Bytes at 7127 + index in the shared buffer give each index's entry number. The
				// tracks come before the tiles and the objects, so trackStart and tilesOffset are
				// set before they are subtracted.
				if (entry == localBuffer[7127 + trackIndex]) {
					trackStart = offset;
				} else if (entry == trackCount + localBuffer[7127 + tilesIndex]) {
					tilesOffset = offset - trackStart;
				} else if (entry == trackCount + tilesCount + localBuffer[7127 + objectsIndex]) {
					objectsOffset = offset - tilesOffset - trackStart;
				}
			}
			// The stream is at the end of the offset table, so skipping trackStart reaches the
			// track.
			dataInputStream.skipBytes(trackStart);
			byte[] rawFlags = new byte[2];
			if (dataInputStream != null) {
				dataInputStream.read(rawFlags);
			}
			byte columns = rawFlags[0];
			byte rows = rawFlags[1];
			byte[] compressedTileData = new byte[columns * rows];
			// Tile numbers are packed 5 bits each. The later skip rounds up to whole bytes: 20 x
			// 15 tiles take (1500 + 7) / 8 = 188 bytes.
			GraphicsUtil.readBytes(dataInputStream, compressedTileData, columns * rows, 5);
			Image[] tilesets = new Image[1];
			tilesets[0] = GameScreen2.images[23];
			this.world.game = new TileMap(columns, rows, tilesets, 32, 32);
			for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
				for (int columnIndex = 0; columnIndex < columns; columnIndex++) {
					this.world.game.setTile(columnIndex, rowIndex, compressedTileData[rowIndex * columns + columnIndex]);
				}
			}
			// tilesOffset counts from the track start, and 2 size bytes plus the packed tiles have
			// already been read. Example: tilesOffset 200 with 188 packed bytes skips 10.
			dataInputStream.skipBytes(tilesOffset - 2 - (5 * (columns * rows) + 7) / 8);
			byte[] pointCountByte = new byte[1];
			if (dataInputStream != null) {
				dataInputStream.read(pointCountByte);
			}
			// The first three points (six values) are start positions, so only the rest become
			// checkpoints.
			int coordCount = 2 * pointCountByte[0];
			this.world.points = new int[coordCount];
			this.world.checkpoints = new AnimatedSprite[(coordCount - 6) / 2];
			// Coordinates are read as 12 bits each and then halved.
			GraphicsUtil.readInts(dataInputStream, this.world.points, coordCount, 12);
			for (int i = 0; i < coordCount; i += 2) {
				this.world.points[i] = this.world.points[i] / 2;
				this.world.points[i + 1] = this.world.points[i + 1] / 2;
			}
			for (int pointIndex = 6; pointIndex < coordCount; pointIndex += 2) {
				// prevIndex and nextIndex wrap within the checkpoints only. For the first
				// checkpoint (index 6), prevIndex becomes coordCount - 2, the last point; for the
				// last, nextIndex wraps to 0 and is raised to 6.
				int prevIndex = (GraphicsUtil.positiveMod(pointIndex - 8, coordCount - 6) + 6) % coordCount;
				int nextIndex = Math.max(6, (pointIndex + 2) % coordCount);
				int dx1 = this.world.points[prevIndex] - this.world.points[pointIndex];
				int dy1 = this.world.points[prevIndex + 1] - this.world.points[pointIndex + 1];
				int dx2 = this.world.points[nextIndex] - this.world.points[pointIndex];
				int dy2 = this.world.points[nextIndex + 1] - this.world.points[pointIndex + 1];
				int angle1 = Vertex.angleOf(dx1, dy1);
				// The sprite's direction bisects the turn: it goes from the direction toward the
				// previous point halfway round to the direction toward the next. Example:
				// directions 4 and 12 differ by 8, giving 4 + 4 = 8.
				int angleDelta = (angle1 + GraphicsUtil.positiveMod(Vertex.angleOf(dx2, dy2) - angle1, 16) / 2) % 16;
				// Each checkpoint is a 128 x 128 sprite centred on its point.
				int halfSize = 2 * 32;
				int spriteSize = 2 * halfSize;
				AnimatedSprite sprite = new AnimatedSprite(this, spriteSize, spriteSize);
				sprite.x = this.world.points[pointIndex] - halfSize;
				sprite.y = this.world.points[pointIndex + 1] - halfSize;
				this.world.placeSprite(sprite, sprite.x, 0);
				sprite.slot = 128 + angleDelta;
				this.world.layer.add(sprite);
				// Index (pointIndex - 6) / 2 links a checkpoint to its point, the same way
				// updateAll looks it up from a car's getIndex.
				this.world.checkpoints[(pointIndex - 6) / 2] = sprite;
			}
			// After the 1 count byte and the coordinates at 12 bits each: 20 values take 30 bytes,
			// and objectsOffset is counted from the tiles section.
			dataInputStream.skipBytes(objectsOffset - 1 - 3 * coordCount / 2);
			byte[] effectCountByte = new byte[1];
			if (dataInputStream != null) {
				dataInputStream.read(effectCountByte);
			}
			short effectCount = (short) effectCountByte[0];
			int[] effectData = new int[3 * effectCount];
			byte[] effectKindByte = new byte[1];
			short[] effectPositions = new short[2];
			for (int effectIndex = 0; effectIndex < effectCount; effectIndex++) {
				GraphicsUtil.readBytes(dataInputStream, effectKindByte, 1, 8);
				GraphicsUtil.readShorts(dataInputStream, effectPositions, 2, 12);
				int baseIndex = effectIndex * 3;
				// Each effect becomes a triple: kind minus 1, x and y.
				effectData[baseIndex] = effectKindByte[0] - 1;
				effectData[baseIndex + 1] = effectPositions[0];
				effectData[baseIndex + 2] = effectPositions[1];
			}
			this.world.loadSprites(effectData, columns, rows, true, true);
			tilesets = null;
			System.gc();
			inputStream.close();
			this.world.layer.buildIndex(SpriteLayer.viewWidth, SpriteLayer.viewHeight);
		} catch (IOException e) {
		}
	}

	private void loadSprites() {
		GameScreen2.loadImage(23, "/B.png");
		System.gc();
		for (int n = 1; n <= 11; n++) {
			// Of n from 1 to 11, only 1, 3 and 9 pass this test, so only images 25, 27 and 33 are
			// loaded.
			if ((n < 4 || n > 8) && n != 10 && n != 11 && n != 2) {
				GameScreen2.loadImage(25 + n - 1, new StringBuffer().append("/O").append(n).append(".png").toString());
			}
		}
		GameScreen2.loadImage(37, "/H0.png");
		GameScreen2.loadImage(44, "/M8.png");
	}

	private void startGame(int level) {
		loadSprites();
		this.world.musicOn = false;
		int size = GameScreen2.images[37].getHeight();
		this.arrowSprite = new AnimatedSprite(GameScreen2.images[37], size, size);
		this.world.layer = new SpriteLayer(200);
		// Track, tiles and objects all use the same index.
		loadLevel(level, level, level);
		this.world.layer.add(this.world.game);
		Vertex vertex = this.world.triangle[0];
		// The player is centred on the first point and faces from the first checkpoint toward the
		// second, points 3 and 4.
		vertex.sprite.setPosition(this.world.points[0] - vertex.sprite.width / 2, this.world.points[1] - vertex.sprite.height / 2);
		vertex.setVisible(true);
		vertex.snapToCell();
		vertex.clearPath();
		vertex.setAngle(Vertex.angleOf(this.world.points[8] - this.world.points[6], this.world.points[9] - this.world.points[7]));
		vertex.sprite.setFrame(vertex.updateFrame());
		vertex.setMoving(true);
		this.world.layer.add(vertex.animation);
		this.world.layoutObject(vertex);
		this.world.layer.add(vertex.sprite);
		if (this.world.level < 15) {
			for (int n = 0; n < 2; n++) {
				Vertex rider = this.world.triangle[1 + n];
				// Opponents start on points 1 and 2 with the player's facing, and are added
				// hidden.
				rider.sprite.setPosition(this.world.points[2 * n + 2] - rider.sprite.width / 2, this.world.points[2 * n + 3] - rider.sprite.height / 2);
				rider.setVisible(false);
				rider.snapToCell();
				rider.setAngle(vertex.getFacing());
				rider.sprite.setFrame(vertex.getFacing());
				this.world.layer.add(rider.animation);
				this.world.layoutObject(rider);
				this.world.layer.add(rider.sprite);
			}
		}
		this.world.layer.sortSprites();
		this.focusSprite = this.world.triangle[0];
		moveCamera(this.focusSprite);
	}

	// places the edge arrow that points from the player towards the next checkpoint
	private void steerTowards(int x, int y, int heading, int ty) {
		int size = this.arrowSprite.width;
		int px = x + this.scrollX;
		int py = y + this.scrollY;
		int camX = this.world.layer.scrollX;
		int camY = this.world.layer.scrollY;
		int vw = SpriteLayer.viewWidth;
		int vh = SpriteLayer.viewHeight;
		// Vertical and horizontal lines are handled first to avoid dividing by zero in the slope.
		if (heading == px) {
			if (ty < py) {
				this.arrowSprite.setPosition(px - camX, 0);
				this.arrowSprite.setFrame(1);
			} else {
				this.arrowSprite.setPosition(px - camX, vh - size);
				this.arrowSprite.setFrame(3);
			}
			return;
		}
		if (ty == py) {
			if (heading > px) {
				this.arrowSprite.setPosition(vw - size, py - camY);
				this.arrowSprite.setFrame(0);
			} else {
				this.arrowSprite.setPosition(0, py - camY);
				this.arrowSprite.setFrame(2);
			}
			return;
		}
		// mAtX is where the line meets world x = 0. Below, the line's y at the view's left or
		// right edge is converted to a screen y. Example: car (100,100), target (200,150), camX
		// 20, camY 40, a 176-px view and a 16-px arrow give 50 * 180 / 100 + 50 - 40 = 100, so the
		// arrow sits on the right edge at y 100.
		int mAtX = py - (ty - py) * px / (heading - px);
		if (px > heading) {
			int lAtX = (ty - py) * (camX + 0) / (heading - px) + mAtX - camY;
			if (lAtX < vh - size / 2 && lAtX >= 0) {
				this.arrowSprite.setPosition(0, lAtX);
				this.arrowSprite.setFrame(2);
			} else if (py > ty) {
				// If the line misses the side edge, the x where it meets the top (or the bottom
				// below) is used instead.
				int vAtY = (mAtX - camY) * (px - heading) / (ty - py);
				this.arrowSprite.setPosition(vAtY - camX, 0);
				this.arrowSprite.setFrame(1);
			} else {
				int hAt0 = Math.max(0, Math.min((mAtX - vh - size - camY) * (px - heading) / (ty - py) - camX, vw - size));
				this.arrowSprite.setPosition(hAt0, vh - size);
				this.arrowSprite.setFrame(3);
			}
		} else {
			int lAtX2 = (ty - py) * (camX + vw - size) / (heading - px) + mAtX - camY;
			if (lAtX2 < vh - size / 2 && lAtX2 >= 0) {
				this.arrowSprite.setPosition(vw - size, lAtX2);
				this.arrowSprite.setFrame(0);
			} else if (py > ty) {
				int vAtY2 = (mAtX - camY) * (px - heading) / (ty - py);
				this.arrowSprite.setPosition(vAtY2 - camX, 0);
				this.arrowSprite.setFrame(1);
			} else {
				int hAt02 = Math.max(0, Math.min((mAtX - vh - size - camY) * (px - heading) / (ty - py) - camX, vw - size));
				this.arrowSprite.setPosition(hAt02, vh - size);
				this.arrowSprite.setFrame(3);
			}
		}
	}

	private void releaseTrack() {
		if (this.world.layer != null) {
			this.world.layer.clear();
			this.world.layer = null;
		}
		System.gc();
	}

	private void moveCamera(Vertex vertex) {
		int offX = vertex.offX;
		int offY = vertex.offY;
		// A car with a non-zero stride moves the camera offset 4 px per frame, otherwise 2.
		int step = vertex.stride() != 0 ? 4 : 2;
		boolean angleAligned1 = vertex.getFacing() % 8 == 0;
		boolean angleAligned2 = (vertex.getFacing() - 4) % 8 == 0;
		int oldX = this.scrollX;
		int oldY = this.scrollY;
		// For facings 4 and 12 the x offset eases back toward 0; otherwise it moves against the
		// car's pending x move, and y works the same way for facings 0 and 8. Example: scrollX 3
		// eased by 4 becomes -1, changes sign and so snaps to 0.
		this.scrollX -= GraphicsUtil.sign(angleAligned2 ? this.scrollX : offX) * step;
		this.scrollY -= GraphicsUtil.sign(angleAligned1 ? this.scrollY : offY) * step;
		if (oldX * this.scrollX < 0) {
			this.scrollX = 0;
		}
		if (oldY * this.scrollY < 0) {
			this.scrollY = 0;
		}
		if (this.scrollX < -this.scrollMaxX) {
			this.scrollX = -this.scrollMaxX;
		}
		if (this.scrollX > this.scrollMaxX) {
			this.scrollX = this.scrollMaxX;
		}
		if (this.scrollY < -this.scrollMaxY) {
			this.scrollY = -this.scrollMaxY;
		}
		if (this.scrollY > this.scrollMaxY) {
			this.scrollY = this.scrollMaxY;
		}
		// The view is centred on the car and shifted by the offset, which is always 0 here because
		// of the bounds set in initGame.
		int cx = vertex.getCenterX() - SpriteLayer.viewWidth / 2 - this.scrollX;
		int cy = vertex.getCenterY() - SpriteLayer.viewHeight / 2 - this.scrollY;
		this.world.layer.setScroll(cx, cy);
	}

	private void updateOpponents() {
		for (int n = 0; n < 2; n++) {
			Vertex vertex = this.world.triangle[n + 1];
			AnimatedSprite sprite = vertex.sprite;
			int x = vertex.getX();
			int y = vertex.getY();
			int index = vertex.getIndex();
			// Each opponent aims at its current point plus its own lateral offset, which updateAll
			// sets at each checkpoint.
			int targetX = this.world.points[index] + vertex.offsetX;
			int targetY = this.world.points[index + 1] + vertex.offsetY;
			int facing = vertex.getFacing();
			int dx = targetX - x;
			int dy = targetY - y;
			int sign = 0;
			if (dx != 0 || dy != 0) {
				// sign is the turn direction that brings facing toward the target direction, found
				// with wrappedDelta over 16 steps.
				sign = GraphicsUtil.sign(GraphicsUtil.wrappedDelta(facing, Vertex.angleOf(dx, dy), 16));
			}
			// Opponents do not turn while the low two bits of moveFlags are set, or while the
			// player's hold flag is on.
			if ((vertex.moveFlags & 3) == 0 && !this.world.triangle[0].hold) {
				vertex.turnTo(sign);
				sprite.setFrame(vertex.updateFrame());
			}
			vertex.setMoving(false);
			int facing2 = vertex.getFacing();
			vertex.setDirection(facing2);
			vertex.nextCell();
			int xOff = vertex.offX;
			int yOff = vertex.offY;
			int objHitLeft = vertex.objHitLeft + xOff;
			int objHitTop = vertex.objHitTop + yOff;
			int objHitRight = vertex.objHitRight + xOff;
			int objHitBottom = vertex.objHitBottom + yOff;
			int hitTopAbs = vertex.hitTop + yOff;
			boolean stuck = vertex.moveFlags != 0;
			int sides = 0;
			vertex.actionCode = 0;
			// Only slot 1 obstacles, boxes 28 px wide that start 7 px below their top, affect
			// opponents. sides is not reset between obstacles.
			for (int k = 0; k < this.world.obstacleCount; k++) {
				Sprite sprite2 = this.world.obstacles[k];
				switch (sprite2.slot) {
					case 1:
						if (!stuck) {
							int cellLeft = sprite2.x + 0;
							int cellTop = sprite2.y + 7;
							int cellRight = sprite2.x + 28;
							int cellBottom = sprite2.y + 28;
							int max = Math.max(cellLeft, objHitLeft);
							int max2 = Math.max(cellTop, objHitTop);
							int min = Math.min(cellRight, objHitRight);
							int min2 = Math.min(cellBottom, objHitBottom);
							int overlapW = min - max;
							int overlapH = min2 - max2;
							if (overlapW >= 0 && overlapH >= 0) {
								// Bit 1 means the car reaches past the box's left side, bit 2 past
								// its right side.
								sides = sides | (max == cellLeft ? 1 : 0) | (min == cellRight ? 2 : 0);
								if ((sides & 3) == 1 && hitTopAbs - max2 <= overlapH) {
									// On the left side, facings 15, 0 and 1 stick the car with
									// action 4, while facings 13, 14, 2 and 3 turn it away.
									if ((facing2 + 1) % 16 <= 2) {
										stuck = true;
										vertex.actionCode = 4;
										vertex.targetCell = sprite2;
									} else if ((facing2 + 3) % 16 <= 6) {
										vertex.turnTo(facing2 - 3 < 0 ? -1 : 1);
									}
								}
								if ((sides & 3) == 2 && hitTopAbs - max2 <= overlapH) {
									if ((facing2 + 9) % 16 <= 2) {
										stuck = true;
										vertex.actionCode = 2;
										vertex.targetCell = sprite2;
										// This break leaves only the switch. Later obstacles are
										// still looked at, but stuck now skips them.
										break;
									}
									// On the right side, facings 7 to 9 stick the car with action
									// 2, and facings 5, 6, 10 and 11 turn it.
									if ((facing2 + 11) % 16 <= 6) {
										vertex.turnTo(facing2 - 11 < 0 ? 1 : -1);
									}
								}
							}
						}
						break;
					default:
						break;
				}
			}
		}
	}

	public void hub() {
		// justLapped is consumed here once per lap. It restarts the banner timing and flashing and
		// takes the points gained since the last lap. Example: score 350 with lastPoints 200 shows
		// 0150.
		if (this.world.triangle[0].justLapped) {
			this.bannerEndTime = GameScreen.lastTime + 3000L;
			this.bannerFlash = true;
			this.clockFlash = false;
			this.clockFlashOn = false;
			this.bannerFlashCount = 0;
			this.clockFlashCount = 0;
			this.hudTick = 0;
			this.world.triangle[0].justLapped = false;
			this.pointsGained = this.world.triangle[0].score - this.lastPoints;
			this.lastPoints = this.world.triangle[0].score;
		}
		// In the last 10 s of a trial the clock flash is re-armed on every update after a plain
		// frame, so it keeps blinking.
		if (this.world.level >= 15 && this.raceTime < 10000 && !this.clockFlashOn) {
			this.clockFlash = true;
			this.clockFlashCount = 0;
		}
		if (this.world.level >= 15) {
			// The boost count is written back to upgrades[2], which drawRemaining compares with
			// shownIcons to blink a used boost.
			GameScreen2.upgradesB[2] = (byte) this.world.triangle[0].boosts;
		} else {
			GameScreen2.upgradesA[2] = (byte) this.world.triangle[0].boosts;
		}
	}

	private void updatePlayer() {
		Vertex vertex = this.world.triangle[0];
		AnimatedSprite sprite = vertex.sprite;
		int centerX = sprite.getCenterX();
		int centerY = sprite.getCenterY();
		int indexValue = vertex.getIndex();
		// The arrow points at the player's current target point.
		steerTowards(centerX, centerY, this.world.points[indexValue], this.world.points[indexValue + 1]);
		vertex.setMoving(true);
		if ((vertex.moveFlags & 3) == 0) {
			vertex.turnTo(this.steerInput);
			sprite.setFrame(vertex.updateFrame());
		}
		int facing = vertex.getFacing();
		vertex.setDirection(facing);
		// In trial mode time running out starts the finishing phase.
		if (this.world.level >= 15 && this.raceTime <= 0) {
			this.state = this.stateFinishing;
		}
		vertex.nextCell();
		// While finishing, the car loses 5 speed per update, and results begin once its speed is
		// no longer positive.
		if (vertex.speed > 0) {
			if (this.state == this.stateFinishing) {
				vertex.setSpeed(vertex.getSpeed() - 5);
			}
		} else if (this.state == this.stateFinishing) {
			this.state = this.stateResults;
			this.world.musicOn = false;
		}
		int offX = vertex.offX;
		int offY = vertex.offY;
		// left to bottom are the object hit box moved by the pending offset; hitLeft to hitBottom
		// are the hit box corners moved the same way. Both are captured before recompute.
		int left = vertex.objHitLeft + offX;
		int top = vertex.objHitTop + offY;
		int right = vertex.objHitRight + offX;
		int bottom = vertex.objHitBottom + offY;
		int hitLeft = vertex.hitLeft + offX;
		int hitTop = vertex.hitTop + offY;
		int hitRight = vertex.hitRight + offX;
		int hitBottom = vertex.hitBottom + offY;
		vertex.recompute();
		boolean stuck = vertex.moveFlags != 0;
		if (!stuck) {
			vertex.stepMotion();
		}
		boolean outOfBounds = false;
		int bounceAngle = -1;
		// The car may leave the map by 64 px before it bounces. The angle is the heading pointing
		// back inward, and a later test overrides an earlier one: a car past both the left and the
		// top bounces toward 0.
		int minX = 0 - 64;
		int maxX = this.world.game.width + 64;
		int minY = 0 - 64;
		int maxY = this.world.game.height + 64;
		if (left < minX) {
			outOfBounds = true;
			bounceAngle = 4;
		}
		if (maxX < right) {
			outOfBounds = true;
			bounceAngle = 12;
		}
		if (top < minY) {
			outOfBounds = true;
			bounceAngle = 0;
		}
		if (maxY < bottom) {
			outOfBounds = true;
			bounceAngle = 8;
		}
		vertex.actionCode = 0;
		// decel holds whether the car was already stuck; it keeps bounces from acting again until
		// the car frees itself.
		boolean decel = vertex.stuck;
		for (int j = 0; j < this.world.obstacleCount; j++) {
			Sprite sprite2 = this.world.obstacles[j];
			switch (sprite2.slot) {
				case 1:
					if (!outOfBounds && bounceAngle == -1 && !stuck) {
						int cellLeft = sprite2.x + 0;
						int cellTop = sprite2.y + 7;
						int cellRight = sprite2.x + 28;
						int cellBottom = sprite2.y + 28;
						int max = Math.max(cellLeft, left);
						int max2 = Math.max(cellTop, top);
						int min = Math.min(cellRight, right);
						int min2 = Math.min(cellBottom, bottom);
						if (min - max >= 0 && min2 - max2 >= 0) {
							vertex.updateFrame();
							// Each segment runs from a hit corner after recompute to the same
							// corner as captured and moved.
							this.segment[0] = vertex.hitLeft;
							this.segment[1] = vertex.hitTop;
							this.segment[2] = hitLeft;
							this.segment[3] = hitTop;
							// The four edges sort a point against the box. Flag 4 is left of it, 8
							// is at or right of the right side, 1 is above the top and 2 is at or
							// below the bottom. Flag 16 is inside, and 128 chains to the next
							// edge. Example: a point 3 px left of cellLeft gives 4.
							this.edges[0] = cellLeft;
							this.edges[1] = cellTop;
							this.edges[2] = cellLeft;
							this.edges[3] = cellBottom;
							this.edges[4] = 4;
							this.edges[5] = 128;
							this.edges[6] = cellRight;
							this.edges[7] = cellTop;
							this.edges[8] = cellRight;
							this.edges[9] = cellBottom;
							this.edges[10] = 128;
							this.edges[11] = 8;
							this.edges[12] = cellRight;
							this.edges[13] = cellTop;
							this.edges[14] = cellLeft;
							this.edges[15] = cellTop;
							this.edges[16] = 1;
							this.edges[17] = 128;
							this.edges[18] = cellRight;
							this.edges[19] = cellBottom;
							this.edges[20] = cellLeft;
							this.edges[21] = cellBottom;
							this.edges[22] = 16;
							this.edges[23] = 2;
							int firstSides = classifyPoint(this.segment, this.edges);
							this.segment[0] = vertex.hitRight;
							this.segment[1] = vertex.hitBottom;
							this.segment[2] = hitRight;
							this.segment[3] = hitBottom;
							int sides = firstSides | classifyPoint(this.segment, this.edges);
							// A hit from above bounces the car toward 8, and a hit from below
							// toward 0. The break leaves only the switch.
							if ((sides & 1) != 0) {
								outOfBounds = true;
								bounceAngle = 8;
								break;
							}
							if ((sides & 2) != 0) {
								outOfBounds = true;
								bounceAngle = 0;
								break;
							}
							// Inside or left (bits 16, 4) and inside or right (bits 16, 8) use the
							// same facing rules as the opponents.
							if ((sides & 0x14) != 0) {
								if ((facing + 1) % 16 <= 2) {
									stuck = true;
									vertex.actionCode = 4;
									vertex.targetCell = sprite2;
								} else if ((facing + 3) % 16 <= 6) {
									vertex.turnTo(facing - 3 < 0 ? -1 : 1);
								}
							}
							if ((sides & 0x18) != 0) {
								if ((facing + 9) % 16 <= 2) {
									stuck = true;
									vertex.actionCode = 2;
									vertex.targetCell = sprite2;
									break;
								}
								if ((facing + 11) % 16 <= 6) {
									vertex.turnTo(facing - 11 < 0 ? 1 : -1);
								}
							}
						}
					}
					break;
				case 2:
				case 3:
				// Slots 2 to 4 are single lines: a flat one 35 px wide, one rising to the right
				// and one falling to the right. Each gets a 6-px margin above and below. For slot
				// 3 the ends are swapped in y, so the margin and the overlap height are negated.
				case 4: {
					int margin = 6;
					int x1 = sprite2.x;
					int y1 = sprite2.y;
					int x2 = sprite2.x;
					int y2 = sprite2.y;
					int side;
					if (sprite2.slot == 2) {
						x1 += 0;
						y1 += 8;
						x2 += 35;
						y2 += 8;
						side = 0;
					} else if (sprite2.slot == 3) {
						x1 += 0;
						y1 += 28;
						x2 += 43;
						y2 += 7;
						margin = -margin;
						side = 2;
					} else {
						x1 += 0;
						y1 += 7;
						x2 += 43;
						y2 += 28;
						side = 14;
					}
					int max3 = Math.max(x1, left);
					int max4 = Math.max(y1 - margin, top);
					int min3 = Math.min(x2, right);
					int min4 = Math.min(y2 + margin, bottom);
					int overlapW = min3 - max3;
					int overlapH = min4 - max4;
					if (sprite2.slot == 3) {
						overlapH = -overlapH;
					}
					if (overlapW >= 0 && overlapH >= 0) {
						vertex.updateFrame();
						this.segment[0] = hitLeft;
						this.segment[1] = hitTop;
						this.segment[2] = vertex.getX() + offX;
						this.segment[3] = vertex.getY() + offY;
						// Three parallel copies of the line, 2 px apart, sort a point by bands. 1
						// is at or above the upper copy, 2 is up to the middle one, 4 is up to the
						// lower one and 8 is below it. Above means a smaller y than the line at
						// that x.
						this.edges[0] = x1;
						this.edges[1] = y1 - 2;
						this.edges[2] = x2;
						this.edges[3] = y2 - 2;
						this.edges[4] = 128;
						this.edges[5] = 1;
						this.edges[6] = this.edges[0];
						this.edges[7] = this.edges[1] + 2;
						this.edges[8] = this.edges[2];
						this.edges[9] = this.edges[3] + 2;
						this.edges[10] = 128;
						this.edges[11] = 2;
						this.edges[12] = this.edges[6];
						this.edges[13] = this.edges[7] + 2;
						this.edges[14] = this.edges[8];
						this.edges[15] = this.edges[9] + 2;
						this.edges[16] = 8;
						this.edges[17] = 4;
						int crossed = classifyPoint(this.segment, this.edges);
						boolean hadBounce = bounceAngle != -1;
						if (!outOfBounds && !stuck) {
							// An end inside the 2-px bands is a hit. Otherwise the corner is
							// compared with itself moved back by the pending offset, and a change
							// of band means the line was crossed this frame.
							if ((crossed & 6) != 0) {
								outOfBounds = true;
								if (bounceAngle == -1) {
									bounceAngle = side;
								}
							} else {
								this.segment[2] = this.segment[0];
								this.segment[3] = this.segment[1];
								int startSides = classifyPoint(this.segment, this.edges);
								this.segment[0] -= offX;
								this.segment[1] -= offY;
								this.segment[2] = this.segment[0];
								this.segment[3] = this.segment[1];
								if (classifyPoint(this.segment, this.edges) != startSides) {
									outOfBounds = true;
									if (bounceAngle == -1) {
										bounceAngle = side;
									}
								}
							}
						}
						this.segment[0] = vertex.getX();
						this.segment[1] = vertex.getY();
						this.segment[2] = this.segment[0];
						this.segment[3] = this.segment[1];
						// A car at or above the middle line is drawn with a depth one below the
						// obstacle. A bounce set by this obstacle is turned round by 8.
						if ((classifyPoint(this.segment, this.edges) & 3) != 0) {
							if (sprite2.depth < sprite.depth) {
								sprite.depth = sprite2.depth - 1;
							}
							if (!hadBounce && bounceAngle != -1) {
								bounceAngle = (bounceAngle + 8) % 16;
							}
						}
					}
					break;
				}
				default:
					break;
			}
		}
		if (outOfBounds && !decel && !stuck) {
			int facing2 = vertex.getFacing();
			int delta = GraphicsUtil.positiveMod(facing2 - bounceAngle, 16);
			// A bounce acts only when the facing lies 1 to 7 steps past the bounce angle. The car
			// then stays put this frame and is turned to getAngle of its facing. Example: facing 6
			// with bounce 4 becomes 4, while facing 10 with bounce 4 becomes 12.
			if (0 < delta && delta < 8) {
				offX = 0;
				offY = 0;
				vertex.flags |= 4;
				int angle = getAngle(facing2, bounceAngle);
				this.world.triangle[0].setAngle(angle);
			}
		}
		// stuck is kept on the car for the next frame, and cleared only once a frame passes with
		// no hit and no bounce.
		if (stuck) {
			vertex.stuck = true;
		} else if (decel && !outOfBounds) {
			vertex.stuck = false;
		}
		vertex.offX = offX;
		vertex.offY = offY;
	}

	private void updateAll() {
		if (this.world.level < 15) {
			updateOpponents();
		}
		updatePlayer();
		// Trial mode moves only the player.
		int countCars = this.world.level < 15 ? 3 : 1;
		for (int carIndex = 0; carIndex < countCars; carIndex++) {
			Vertex car = this.world.triangle[carIndex];
			int moveX = car.offX;
			int moveY = car.offY;
			// The car's hit box after this frame's move, as a diagonal, is tested against a line
			// through the centre of its current cell along that cell's direction.
			this.segment[0] = car.hitLeft + moveX;
			this.segment[1] = car.hitTop + moveY;
			this.segment[2] = car.hitRight + moveX;
			this.segment[3] = car.hitBottom + moveY;
			Sprite currentCell = car.currentCell;
			int cellLeftX = currentCell.x;
			int cellLeftY = currentCell.y;
			int cellRightX = currentCell.x + currentCell.width;
			int cellBottomY = currentCell.y + currentCell.height;
			if (car.lastCell != currentCell) {
				int facingIndex = currentCell.slot & 15;
				byte xDir = Vertex.dirOffsets[2 * facingIndex];
				byte yDir = Vertex.dirOffsets[2 * facingIndex + 1];
				// For directions 4 to 11 the line runs the other way and the flags swap, so flag 1
				// is always on the same side of the cell's direction. No 128 is used, so the walk
				// stops at this one group.
				if (4 <= facingIndex && facingIndex < 12) {
					this.edges[2] = currentCell.x + currentCell.width / 2;
					this.edges[3] = currentCell.y + currentCell.height / 2;
					this.edges[0] = this.edges[2] + xDir;
					this.edges[1] = this.edges[3] + yDir;
					this.edges[4] = 1;
					this.edges[5] = 0;
				} else {
					this.edges[0] = currentCell.x + currentCell.width / 2;
					this.edges[1] = currentCell.y + currentCell.height / 2;
					this.edges[2] = this.edges[0] + xDir;
					this.edges[3] = this.edges[1] + yDir;
					this.edges[4] = 0;
					this.edges[5] = 1;
				}
				if ((classifyPoint(this.segment, this.edges) & 1) == 1) {
					int carIndex2 = car.getIndex();
					// Only the checkpoint the car is heading for counts, and setting lastCell
					// means it is counted once.
					if (this.world.checkpoints[(carIndex2 - 6) / 2] == currentCell) {
						if (!this.world.triangle[0].hold) {
							car.snapToCell();
						}
						if (carIndex == 0) {
							if (car.finished() != 0) {
								this.state = this.stateFinishing;
							}
						} else {
							int laneIndex = car.currentCell.slot & 15;
							// Random.nextInt can be negative, so rand lies from -12 to 4. It
							// scales the lane direction to a new lateral offset for the opponent.
							int rand = GraphicsUtil.random.nextInt() % 9 - 4;
							int baseDx = Vertex.dirSpeeds[2 * laneIndex];
							int baseDy = Vertex.dirSpeeds[2 * laneIndex + 1];
							int randFixed = GraphicsUtil.toFixed(rand);
							int newDx = GraphicsUtil.fixedMul(baseDx, randFixed);
							int newDy = GraphicsUtil.fixedMul(baseDy, randFixed);
							car.offsetX = GraphicsUtil.fixedToInt(newDx);
							car.offsetY = GraphicsUtil.fixedToInt(newDy);
						}
						car.lastCell = currentCell;
					}
				}
			}
			car.place(car.offX, car.offY);
			car.tickAnim();
			car.endTurn();
		}
		// The camera follows after every car has been placed.
		moveCamera(this.focusSprite);
	}
}
