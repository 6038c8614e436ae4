/*
 * An object carrying a gold and experience reward that first flies outward from its spawn point
 * and then closes in on the player. The constructor sets a start velocity and unit step, loads the
 * animation and places the object; setReward attaches the payout that getGold and getExp later
 * report. Each updatePosition call advances one tick and moves the object by elapsedTicks times
 * the current velocity. The drift phase speeds up every tick, while the homing phase uses a fixed
 * multiplier.
 */
package app;

import game.Game;
import app.animation.Animation;
import app.util.GameUtil;

import javax.microedition.lcdui.Graphics;

/**
 * Drifts along its start velocity with growing steps for driftTicks ticks, then steers toward the
 * player's vertical center.
 */
public final class HomingProjectile extends Tower {
	private int elapsedTicks;
	private int gold;
	private int[] steer;
	private int homingSpeed;
	private int exp;
	private int driftTicks;
	private int driftSpeed;
	private int directionIndex;
	private int[] velocity;
	private int[] directionStep;
	/**
	 * Eight unit vectors 45 degrees apart in 16.16 fixed point: 65536 is 1.0 and 46341/65536 is
	 * about 0.7071.
	 */
	public static final int[][] DIRECTIONS = {
			{65536, 0}, 
			{46341, 46341}, 
			{0, 65536}, 
			{-46341, 46341}, 
			{-65536, 0}, 
			{-46341, -46341}, 
			{0, -65536}, 
			{46341, -46341}};

	public HomingProjectile(int startX, int startY) {
		velocity = new int[2];
		driftSpeed = 2;
		homingSpeed = 2;
		elapsedTicks = 0;
		driftTicks = 9;
		directionStep = new int[]{0, 0};
		gold = 0;
		exp = 0;
		steer = new int[]{0, 0, 0};
		this.loadSprite();
		directionIndex = 0;
		// With directionIndex 0 the start velocity is (driftSpeed, 0), so the drift runs along +x.
		switch (directionIndex) {
		case 0:
			velocity[0] = driftSpeed;
			velocity[1] = 0;
			directionStep[0] = 1;
			directionStep[1] = 0;
			break;
		case 1:
			velocity[0] = 0;
			velocity[1] = -driftSpeed;
			directionStep[0] = 0;
			directionStep[1] = -1;
			break;
		case 2:
			velocity[0] = -driftSpeed;
			velocity[1] = 0;
			directionStep[0] = -1;
			directionStep[1] = 0;
			break;
		case 3:
			velocity[0] = 0;
			velocity[1] = driftSpeed;
			directionStep[0] = 0;
			directionStep[1] = 1;
			break;
		case 4:
			// Scales a fixed-point vector by driftSpeed and shifts back to whole pixels: 2*46341 =
			// 92682, and 92682 >> 16 = 1.
			velocity[0] = driftSpeed * DIRECTIONS[1][0] >> 16;
			// The shift floors negative values, so -(2*46341) >> 16 gives -2 rather than -1.
			velocity[1] = -(driftSpeed * DIRECTIONS[1][1]) >> 16;
			directionStep[0] = 1;
			directionStep[1] = -1;
			break;
		case 5:
			velocity[0] = driftSpeed * DIRECTIONS[3][0] >> 16;
			velocity[1] = -(driftSpeed * DIRECTIONS[3][1]) >> 16;
			directionStep[0] = 1;
			directionStep[1] = -1;
			break;
		case 6:
			velocity[0] = driftSpeed * DIRECTIONS[5][0] >> 16;
			velocity[1] = -(driftSpeed * DIRECTIONS[5][1]) >> 16;
			directionStep[0] = 1;
			directionStep[1] = -1;
			break;
		case 7:
			velocity[0] = driftSpeed * DIRECTIONS[7][0] >> 16;
			velocity[1] = -(driftSpeed * DIRECTIONS[7][1]) >> 16;
			directionStep[0] = 1;
			directionStep[1] = -1;
		}

		this.x = startX;
		this.y = startY;
	}
	
	public final void setReward(int gold, int exp) {
		this.gold = gold;
		this.exp = exp;
	}
	
	@Override
	public final void render(Graphics g, int cameraX, int cameraY) {
		this.sprite.play(0, -1);
		this.sprite.paint(g, this.x - cameraX, this.y - cameraY);
	}
	
	@Override
	public final void loadSprite() {
		// Releases any existing animation before replacing it, so calling this again never holds
		// two at once.
		if (this.sprite != null) {
			this.sprite.release();
			this.sprite = null;
		}

		this.sprite = new Animation("/rpg/sprite/jinqian.bin");
	}

	public final int getExp() {
		return this.exp;
	}

	public final int getGold() {
		return this.gold;
	}
	
	public final void updatePosition() {
		if (this.elapsedTicks < this.driftTicks) {
			// The step grows with elapsedTicks: at velocity (2, 0), ticks 0..8 move x by 0, 2, 4
			// ... 16, for 72 pixels in total.
			this.x += this.elapsedTicks * this.velocity[0];
			this.y += this.elapsedTicks * this.velocity[1];
			// prevX/prevY are kept equal to the new position after every tick.
			this.prevX = this.x;
			this.prevY = this.y;
			++this.elapsedTicks;
		} else {
			// 朝玩家中心方向追踪
			int dx = Game.playerStats.x - this.x;
			// The target point sits half the player's height above Game.playerStats.y.
			int dy = Game.playerStats.y - this.y - Game.playerStats.height / 2;
			int distance = (int) GameUtil.sqrt((double) (dx * dx + dy * dy));
			// The truncated root of a positive integer is at least 1, so distance is 0 only when
			// dx and dy are both 0; the old steer values are then reused.
			if (distance == 0) {
				this.steer[2] = 1;
			} else {
				// Each component is homingSpeed*d/distance, truncated toward zero; for dx=30 and
				// dy=40, distance is 50 and steer becomes (60/50, 80/50) = (1, 1).
				if (dy != 0) {
					this.steer[0] = this.homingSpeed * dx / distance;
				}

				if (dx != 0) {
					this.steer[1] = this.homingSpeed * dy / distance;
				}

				if (dx == 0) {
					this.steer[0] = 0;
					// (dy & MIN_VALUE) >> 31 is -1 for negative dy and 0 otherwise, so steer[1] is
					// -2 or +2 for a straight vertical chase.
					this.steer[1] = this.homingSpeed * 2 * ((dy & -2147483648) >> 31) + this.homingSpeed;
				}

				if (dy == 0) {
					this.steer[1] = 0;
					this.steer[0] = ((dx & -2147483648) >> 31) * (this.homingSpeed * 2) + this.homingSpeed;
				}
			}

			this.velocity[0] = this.steer[0];
			this.velocity[1] = this.steer[1];
			// elapsedTicks stays at driftTicks in this branch, so each homing step is 9 times
			// steer, at most 18 pixels per axis.
			this.x += this.elapsedTicks * this.velocity[0];
			this.y += this.elapsedTicks * this.velocity[1];
			this.prevX = this.x;
			this.prevY = this.y;
		}

	} 
}
