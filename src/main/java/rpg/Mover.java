/*
 * Tracks one map character's tile position, facing and animation frame. While moving, it steps one
 * tile per tick in its facing. update runs random wandering on a timer and then calls step, which
 * asks GameCanvas.renderer whether the target tile is free before shifting. getFrame looks up
 * direction and frame in moveTable, and the screen getters place tiles relative to GameScreen's
 * camera.
 */
package rpg;

public class Mover {
    // animation frames per direction
    public static final int[][] moveTable = {new int[]{9, 10, 11}, new int[]{0, 1, 2}, new int[]{3, 4, 5}, new int[]{6, 7, 8}};
    private static final int stepFrames = 2;
    int slot = -1;
    int tileX;
    int tileY;
    int kind;
    int frame;
    private int frameTick;
    private int wanderTimer;
    int tag;
    int direction;
    int dialogLine;
    int stageStep;
    boolean wanders;
    boolean moving;

    public void init(int slot, int tileX, int tileY, int direction, int kind) {
        this.slot = slot;
        this.tileX = tileX;
        this.tileY = tileY;
        this.direction = direction;
        this.moving = false;
        this.dialogLine = 0;
        this.wanderTimer = 0;
        this.kind = kind;
        this.frame = 0;
        this.frameTick = 0;
    }

    public void setSubject(int type, int dialogLine, int stageStep) {
        if (type == 0) {
            this.wanders = true;
        } else {
            this.wanders = false;
        }
        this.dialogLine = dialogLine;
        this.stageStep = stageStep;
    }

    public void update() {
        // The timer is reset to 0 when a walk starts, so the mover walks for 16 ticks (timer 0 to
        // 15) and stands for 14 (timer 16 to 29) before choosing again at 30.
        if (this.wanderTimer > 15 && this.wanderTimer < 30) {
            this.moving = false;
        }
        // pick a new random direction every 30 ticks
        if (this.wanderTimer >= 30 && !this.moving) {
            // The unsigned shift clears the sign bit, so the modulo gives 0 to 3 instead of a
            // possibly negative value.
            this.direction = (GameCanvas.rng.nextInt() >>> 1) % 4;
            this.moving = true;
            this.wanderTimer = 0;
        }
        this.wanderTimer++;
        step();
    }

    public void shift(int dx, int dy) {
        this.tileX += dx;
        this.tileY += dy;
    }

    public void step() {
        int newX = 0;
        int newY = 0;
        if (this.moving) {
            switch (this.direction) {
                case 0:
                    newY = -1;
                    break;
                case 1:
                    newY = 1;
                    break;
                case 2:
                    newX = -1;
                    break;
                case 3:
                    newX = 1;
                    break;
                default:
                    break;
            }
            // A blocked target stops the walk without moving, though the animation still advances
            // on this tick.
            if (!GameCanvas.renderer.isBlocked(this.slot, this.tileX + newX, this.tileY + newY)) {
                shift(newX, newY);
            } else {
                this.moving = false;
            }
            // After frameTick reaches 2 it restarts at 1, so after the first advance the frame
            // changes every second step and wraps at the row length of 3.
            if (this.frameTick == stepFrames) {
                this.frameTick = 0;
                this.frame++;
                this.frame %= moveTable[this.direction].length;
            }
            this.frameTick++;
        } else {
            this.frame = 0;
        }
    }

    public int getFrame() {
        return moveTable[this.direction][this.frame];
    }

    public void reset() {
    }

    /**
     * Isometric projection: tile (5,2) with camera (1,1) gives x = 3 - 0 = 3 and y = 7 - 2 = 5, in
     * unscaled tile units.
     */
    public int getScreenX() {
        return (this.tileX - this.tileY) - (GameScreen.cameraX - GameScreen.cameraY);
    }

    public int getScreenY() {
        return (this.tileX + this.tileY) - (GameScreen.cameraX + GameScreen.cameraY);
    }
}
