package unnamed;

/**
 * One rider of a race: its bike sprite, dust, heading, speed, checkpoints, laps, boosts, jumps and
 * points. GameCore.triangle holds three, triangle[0] being the player during a race.
 *
 * Headings are 16 steps counter-clockwise: 0 is +x, 4 up the screen, 8 is -x and 12 down. The
 * sprite sheet holds one frame per heading.
 *
 * Time is taken from GameScreen.frameDelta, so the riders keep their pace whatever the frame rate:
 * a rider covers 5 * speed pixels a second.
 *
 * setup(a1..a7): a1 is the top speed; a2 the time between two speed gains, in 40 ms units
 * (acceleration); a3 the time the rider waits after the start, in 100 ms units; a4 the time
 * between two heading steps, in 25 ms units (handling); a5 the speed a boost adds above the top
 * speed; a6 the stock of boosts; a7 is 1 for a rider the game drives, 0 for the player. Only the
 * player scores jumps.
 *
 * Ramps: a tile of the track whose number is RAMP_TILE (3 in B.png) is a ramp. A rider whose
 * ground point enters one at speed JUMP_SPEED or more takes off.
 */
public class Vertex {
    public static final int RAMP_TILE = 3;
    public static final int JUMP_SPEED = 20;
    public static final int RACE_LAPS = 3;

    /**
     * Unit vectors for the 16 headings as x, y pairs scaled to 64. The y is negated because screen
     * rows grow downwards, so heading 4 is (0, -64).
     */
    public static byte[] dirOffsets = {
        64, 0, 59, -24, 45, -45, 24, -59, 0, -64, -24, -59, -45, -45, -59, -24,
        -64, 0, -59, 24, -45, 45, -24, 59, 0, 64, 24, 59, 45, 45, 59, 24
    };
    /**
     * The same directions in 16.16 fixed point, where 65536 is one pixel. 46341 is 65536 times the
     * cosine of 45 degrees.
     */
    public static int[] dirSpeeds = {
        65536, 0, 60547, -25080, 46341, -46341, 25080, -60547, 0, -65536, -25080, -60547,
        -46341, -46341, -60547, -25080, -65536, 0, -60547, 25080, -46341, 46341, -25080, 60547,
        0, 65536, 25080, 60547, 46341, 46341, 60547, 25080
    };
    /** The rating of the player's last jump, 1 to 4; the banner shows text 110 + level - 1. */
    public static int level;

    public int riderId;
    public AnimatedSprite sprite;
    public Fountain animation;
    public int targetY;
    public boolean hasEdge;
    public int edgeLength;
    public int edgeAngle;
    public int speed;
    public int moveFlags;
    public int flags;
    public int actionCode;
    public Sprite targetCell;
    public boolean stuck;
    public int offX;
    public int offY;
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public int hitBottom;
    public int objHitLeft;
    public int objHitTop;
    public int objHitRight;
    public int objHitBottom;
    public Sprite currentCell;
    public Sprite lastCell;
    public int offsetX;
    public int offsetY;
    public boolean hold;
    public int laps;
    public boolean justLapped;
    public int progress;
    public int iIdx;
    public int score;
    public int boosts;
    public boolean airborne;
    public int steer;
    public int lastSteer;
    public int steerCount;
    public int[] steerHistory = new int[6];

    private int heading;
    private int index;
    private int passed;
    private boolean moving;
    private int topSpeed;
    private int gainDelay;
    private int startDelay;
    private int turnDelay;
    private int boostSpeed;
    private boolean driven;
    private int clock;
    private int gainClock;
    private int turnTime;
    private int boostTime;
    private int stunTime;
    private int airTime;
    private int airClock;
    private int fracX;
    private int fracY;
    private int nextFracX;
    private int nextFracY;
    private int distance;
    private boolean onRamp;

    public Vertex(int riderId, int dustKind) {
        this.riderId = riderId;
        this.sprite = new AnimatedSprite(GameScreen2.images[11 + 4 * riderId], 24, 24);
        this.animation = new Fountain(dustKind);
        this.clearPath();
    }

    /** The heading whose direction lies closest to the vector. */
    public static int angleOf(int dx, int dy) {
        // A zero vector scores 0 for every heading and keeps heading 0. On a tie the lower heading
        // wins, as only a strictly greater dot replaces it.
        int best = 0;
        int bestDot = Integer.MIN_VALUE;
        for (int h = 0; h < 16; h++) {
            int dot = dx * dirOffsets[2 * h] + dy * dirOffsets[2 * h + 1];
            if (dot > bestDot) {
                bestDot = dot;
                best = h;
            }
        }
        return best;
    }

    public void setup(int top, int gain, int wait, int handling, int boost, int stock, int driven) {
        this.topSpeed = top;
        // At least 1 here and for turnDelay, so a zero never lets the speed step on every call or
        // the heading turn on every call.
        this.gainDelay = Math.max(1, gain);
        this.startDelay = wait;
        this.turnDelay = Math.max(1, handling);
        this.boostSpeed = boost;
        this.boosts = stock;
        this.driven = driven != 0;
        this.speed = 0;
        // Index 4 aims at the start. The first snapToCell moves on to 6 without counting a passed
        // checkpoint.
        this.index = 4;
        this.passed = 0;
        this.progress = 0;
        this.laps = 0;
        this.justLapped = false;
        this.score = 0;
        this.hold = false;
        this.airborne = false;
        this.moveFlags = 0;
        this.flags = 0;
        this.actionCode = 0;
        this.stuck = false;
        this.clock = 0;
        this.gainClock = 0;
        this.turnTime = 0;
        this.boostTime = 0;
        this.airTime = 0;
        this.stunTime = 0;
        this.fracX = 0;
        this.fracY = 0;
        this.distance = 0;
        this.onRamp = false;
        this.offsetX = 0;
        this.offsetY = 0;
        this.currentCell = null;
        this.lastCell = null;
        this.clearPath();
    }

    public int getX() {
        return this.sprite.x + this.sprite.width / 2;
    }

    /** The ground row, which stays put while the sprite rises in a jump. */
    public int getY() {
        return this.targetY + this.sprite.height / 2;
    }

    public int getCenterX() {
        return this.sprite.getCenterX();
    }

    public int getCenterY() {
        return this.sprite.getCenterY();
    }

    /** Shows or hides the rider's dust; the bike itself is always drawn. */
    public void setVisible(boolean visible) {
        this.animation.visible = visible;
        this.animation.reset();
    }

    public int getFacing() {
        return this.heading;
    }

    public void setAngle(int heading) {
        this.heading = heading & 15;
        // In the air sprite.y is lifted by the jump, so copying it then would raise the ground
        // row.
        if (this.airTime == 0) {
            this.targetY = this.sprite.y;
        }
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    /** The milliseconds this frame stands for, at most 100. */
    private static int elapsed() {
        // The cap keeps one long frame from moving a rider far or running its timers down at once.
        return Math.min(GameScreen.frameDelta, 100);
    }

    /** One heading step, +1 counter-clockwise, at most once every turnDelay * 25 ms. */
    public void turnTo(int sign) {
        if (sign == 0 || this.turnTime > 0) {
            return;
        }
        // The +16 keeps the sum non-negative before %, so turning -1 from heading 0 gives 15.
        this.heading = (this.heading + sign + 16) % 16;
        this.turnTime = this.turnDelay * 25;
    }

    /**
     * Returns the frame for the heading and refreshes the hit boxes around the ground point. The
     * box is the bike's length, 24 pixels, across or upright with the heading, and has no
     * thickness: on a corner's diagonal checkpoint line, the box's top-left and bottom-right
     * corners, which the checkpoint test takes, reach halfW - halfH past the ground point in
     * x - y, and a lane offset can put a driven rider's aim up to 12 behind that line. With less
     * reach the rider could circle its aim without ever counting the checkpoint.
     */
    public int updateFrame() {
        int x = this.getX();
        int y = this.getY();
        // heading % 8 folds opposite directions together. Values 0-2 and 6-7 count as across, and
        // 3-5, around straight up or down, as upright.
        boolean across = this.heading % 8 < 3 || this.heading % 8 > 5;
        int halfW = across ? 12 : 0;
        int halfH = across ? 0 : 12;
        this.hitLeft = x - halfW;
        this.hitTop = y - halfH;
        this.hitRight = x + halfW;
        this.hitBottom = y + halfH;
        this.objHitLeft = this.hitLeft;
        // The object box starts at the ground row, so for an upright bike it holds only the lower
        // half.
        this.objHitTop = y;
        this.objHitRight = this.hitRight;
        this.objHitBottom = this.hitBottom;
        return this.heading;
    }

    /** Works out the pending move offX, offY for the heading, speed and frame time, in 16.16. */
    public void setDirection(int heading) {
        // Pixels moved are speed * ms / 200, which is 5 * speed a second. The 16.16 product is
        // taken in long, as it can pass the int range. Example: speed 20, 40 ms, heading 0 gives
        // 800 * 65536 / 200 = 262144, so offX is 4 and no fraction is left.
        long step = (long) this.speed * elapsed();
        int fx = this.fracX + (int) (step * dirSpeeds[2 * heading] / 200);
        int fy = this.fracY + (int) (step * dirSpeeds[2 * heading + 1] / 200);
        // The arithmetic shift floors negative values and & 0xFFFF keeps a positive remainder, so
        // offX * 65536 + fraction equals fx in both directions.
        this.offX = fx >> 16;
        this.offY = fy >> 16;
        this.nextFracX = fx & 0xFFFF;
        this.nextFracY = fy & 0xFFFF;
    }

    /** Finds the checkpoint sprite the ground point is in, preferring the next one. */
    public void nextCell() {
        AnimatedSprite[] cells = GameCore.checkpoints;
        // Index 6 + 2k aims at checkpoint k.
        Sprite next = cells[(this.index - 6) / 2];
        if (contains(next)) {
            this.currentCell = next;
            return;
        }
        for (int i = 0; i < cells.length; i++) {
            if (contains(cells[i])) {
                this.currentCell = cells[i];
                return;
            }
        }
        // Before any checkpoint was found, the next one stands in. Otherwise the last one found
        // stays.
        if (this.currentCell == null) {
            this.currentCell = next;
        }
    }

    private boolean contains(Sprite cell) {
        int x = this.getX();
        int y = this.getY();
        // Half-open: a point on the right or bottom edge is outside.
        return x >= cell.x && y >= cell.y && x < cell.x + cell.width && y < cell.y + cell.height;
    }

    /** Counts the boost down; a rider touching another ahead of it is held to half its top speed. */
    public void recompute() {
        this.boostTime = Math.max(0, this.boostTime - elapsed());
        if (this.hasEdge && Math.abs(this.edgeAngle) <= 2) {
            this.speed = Math.min(this.speed, this.topSpeed / 2);
        }
    }

    /**
     * The bike gathers speed by itself, one step every gainDelay * 40 ms, up to its top speed (and
     * the boost's while one runs); above it, it slows at the same rate.
     */
    public void stepMotion() {
        // No speed is gained before the rider's start wait, startDelay * 100 ms of its own clock.
        if (this.clock < this.startDelay * 100) {
            return;
        }
        this.gainClock += elapsed();
        if (this.gainClock < this.gainDelay * 40) {
            return;
        }
        // The clock is reset rather than reduced, so time past the threshold is dropped. Example:
        // gainDelay 2 with 30 ms frames steps every third frame, at 90 ms.
        this.gainClock = 0;
        int top = this.boostTime > 0 ? this.topSpeed + this.boostSpeed : this.topSpeed;
        // After a boost ends, the bike falls back one step at a time rather than at once.
        if (this.speed > top) {
            this.speed--;
        } else if (this.speed < top) {
            this.speed++;
        }
    }

    public void place(int dx, int dy) {
        // The stored fraction belongs to the pending move. When the bike was moved by anything
        // else it no longer fits and is dropped.
        if (dx == this.offX && dy == this.offY) {
            this.fracX = this.nextFracX;
            this.fracY = this.nextFracY;
        } else {
            this.fracX = 0;
            this.fracY = 0;
        }
        this.sprite.x += dx;
        this.targetY += dy;
        // Manhattan pixels, which endTurn turns into points in timed events.
        this.distance += Math.abs(dx) + Math.abs(dy);
        int rise = 0;
        if (this.airTime > 0) {
            // Only reached with airTime above 0, so there is no division by zero. A parabola gives
            // 0 at take-off and landing and at most 16 pixels halfway. Example: airTime 400,
            // airClock 200 gives 64 * 200 * 200 / 160000 = 16.
            rise = 64 * this.airClock * (this.airTime - this.airClock) / (this.airTime * this.airTime);
        }
        this.sprite.y = this.targetY - rise;
    }

    /** Moves the dust to the back wheel and lets it run while the bike moves on the ground. */
    public void tickAnim() {
        this.sprite.setFrame(this.heading);
        // The x part of dirOffsets / 8 is up to 8 pixels, taken against the heading, so the dust
        // trails the bike.
        this.animation.setPosition(this.getX() - 5 - dirOffsets[2 * this.heading] / 8, this.targetY + this.sprite.height - 9);
        this.animation.depth = this.sprite.depth - 1;
        // There is no dust while standing or in the air.
        if (this.animation.visible && this.speed > 0 && this.airTime == 0) {
            this.animation.update(0);
        }
    }

    /**
     * Ends the rider's frame: reacts to what the collision code found, takes off from a ramp or
     * flies on and lands, counts its points and its progress to the next checkpoint.
     */
    public void endTurn() {
        int dt = elapsed();
        this.clock += dt;
        this.turnTime = Math.max(0, this.turnTime - dt);
        // Speed changes by itself only when not held by setMoving. A set moveFlags bit (1
        // airborne, 2 stunned) stops the gain as well.
        if (!this.moving) {
            this.recompute();
            if (this.moveFlags == 0) {
                this.stepMotion();
            }
        }
        // Bit 4 halves the speed once and is cleared, so it does not repeat next frame.
        if ((this.flags & 4) != 0) {
            this.speed /= 2;
            this.flags &= ~4;
        }
        // Crashes are ignored in the air.
        if (this.actionCode != 0 && this.airTime == 0) {
            // A crash puts the rider back beside the obstacle's box (x + 0 to x + 28), on the side
            // it came from: left of it for action 4, right of it for action 2.
            this.updateFrame();
            // updateFrame ran first because the shift is worked out from the hit box at the
            // current position. Action 4 leaves hitRight at the box's x - 1, and action 2 leaves
            // hitLeft at x + 29.
            this.sprite.x += this.actionCode == 4 ? this.targetCell.x - 1 - this.hitRight : this.targetCell.x + 29 - this.hitLeft;
            this.speed = 0;
            // A 400 ms stun: bit 2 keeps stepMotion off until it ends, and any running boost is
            // lost.
            this.stunTime = 400;
            this.boostTime = 0;
            this.moveFlags |= 2;
        }
        // The stun ends in the frame its time runs out, clearing only bit 2.
        if (this.stunTime > 0 && (this.stunTime -= dt) <= 0) {
            this.stunTime = 0;
            this.moveFlags &= ~2;
        }
        if (this.airTime > 0) {
            this.airClock += dt;
            if (this.airClock >= this.airTime) {
                this.land();
            }
        } else {
            // Tiles are 32 pixels, and the ground point decides, not the raised sprite.
            boolean ramp = GameCore.game.getTile(this.getX() / 32, this.getY() / 32) == RAMP_TILE;
            // onRamp holds the last frame's answer, so a take-off needs entering the ramp. A bike
            // that lands still on it does not jump again.
            if (ramp && !this.onRamp && this.speed >= JUMP_SPEED) {
                // Flight time grows with speed: speed 20 gives 400 ms.
                this.airTime = this.speed * 20;
                this.airClock = 0;
                this.airborne = true;
                this.moveFlags |= 1;
                // The press record starts empty, so land() scores only presses made in this jump.
                this.clearPath();
            }
            this.onRamp = ramp;
        }
        if (!this.driven && GameCore.level >= 15) {
            // Timed events pay a point for every 20 pixels ridden.
            this.score += this.distance / 20;
            // Only whole 20-pixel steps are paid and the rest carries over. Example: 47 pixels
            // give 2 points and keep 7.
            this.distance %= 20;
        }
        if (!this.hold) {
            int dist = Math.abs(GameCore.points[this.index] - this.getX()) + Math.abs(GameCore.points[this.index + 1] - this.getY());
            // Capping the distance at 4095 makes one more passed checkpoint worth more than any
            // distance, so riders rank by checkpoints first. Example: passed 3 at 100 pixels away
            // gives 12188.
            this.progress = this.passed * 4096 - Math.min(4095, dist);
        }
    }

    /** Scores the presses made in the air: 25 points each, doubled for a full sequence of six. */
    private void land() {
        this.airTime = 0;
        this.airClock = 0;
        this.airborne = false;
        this.moveFlags &= ~1;
        this.sprite.y = this.targetY;
        if (!this.driven && this.steerCount > 0) {
            // Presses beyond six are not counted. Example: 4 presses give 100 points and level 3,
            // and 6 give 300 and level 4.
            int presses = Math.min(this.steerCount, 6);
            this.score += presses * 25 * (presses == 6 ? 2 : 1);
            level = Math.min(4, 1 + presses / 2);
        }
        this.clearPath();
    }

    public int getSpeed() {
        return this.speed;
    }

    public void setSpeed(int speed) {
        // A negative speed is stored as 0.
        this.speed = Math.max(0, speed);
    }

    public int stride() {
        return this.speed;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * Moves on to the next checkpoint; after the last one the lap is counted and the first
     * checkpoint (index 6) comes next. A rider the game drives spends a boost when it is not
     * leading at the end of a lap.
     */
    public void snapToCell() {
        // The move from index 4 leaves the start and is not a passed checkpoint.
        if (this.index > 4) {
            this.passed++;
        }
        this.index += 2;
        // After the last pair of points, the next lap starts at index 6.
        if (this.index >= GameCore.points.length) {
            this.index = 6;
            this.laps++;
            this.justLapped = true;
            if (this.driven && this.iIdx > 0) {
                this.useBoost();
            }
        }
    }

    /** Non-zero once a race's laps are ridden; from then on the player holds the places. */
    public int finished() {
        // Timed events, level 15 and up, never finish here.
        if (GameCore.level < 15 && this.laps >= RACE_LAPS) {
            this.hold = true;
            return 1;
        }
        return 0;
    }

    /** Spends one unit of the stock for a burst of speed. */
    public void useBoost() {
        // One boost at a time: a press while a boost runs costs nothing.
        if (this.boosts > 0 && this.boostTime == 0) {
            this.boosts--;
            // The boost lasts 1500 ms. The rise in speed is immediate, and stepMotion takes it
            // back one step at a time afterwards.
            this.boostTime = 1500;
            this.speed += this.boostSpeed;
        }
    }

    public void clearPath() {
        // -1 marks no press.
        this.steer = -1;
        this.lastSteer = -1;
        this.steerCount = 0;
        for (int i = 0; i < this.steerHistory.length; i++) {
            this.steerHistory[i] = -1;
        }
    }
}
