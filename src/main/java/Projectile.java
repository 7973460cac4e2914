/**
 * Moves a thrown object along Bezier curves in fixed-point coordinates and scores each time the
 * player meets it at a lane. start picks a frame sequence and launches from world.nibbles:
 * sequences 0 to 5 arc toward lane 37888 in state 0, and higher ones are pickups aimed at a random
 * lane in state 5. update advances the animation and a state machine in which states 0 to 2 end at
 * a lane, a catch relaunches toward the next lane, state 3 ends in world.objectInBox, and a miss
 * calls world.die. setCurve, stepCurve and evaluateCurve share curvePoints, progress and
 * travelLength.
 */
public final class Projectile extends Sprite
{

	private Playfield world;
	/**
	 * Steps per arc, with rows indexed by sequenceIndex 0 to 5 and columns by arc state 0 to 3.
	 */
	private static final int[][] arcLengths = new int[][] {
			{ 28, 45, 31, 23 },
			{ 28, 30, 28, 20 },
			{ 28, 50, 35, 25 },
			{ 21, 23, 21, 15 },
			{ 21, 37, 26, 19 },
			{ 21, 34, 23, 17 } };
	public static final int[][] frameSequences = new int[][] {
			{ 1, 2, 1, 0 },
			{ 1, 2, 1, 0 },
			{ 0, 1 },
			{ 1, 2, 1, 0 },
			{ 0, 1, 2, 3 },
			{ 1, 2, 1, 0 },
			{ 0, 1 },
			{ 0, 1, 2, 1 },
			{ 0, 1, 2, 1 },
			{ 0, 1, 2, 1 }
	};
	private int frameTimer = 0;
	private int frameDelay = 3;
	private int[] curvePoints;
	private int progress;
	private int travelLength;
	private static final int[] pickupLengths = new int[] {
			35,
			40,
			45
	};
	/**
	 * Peak Y of the next arc for each sequence, with one column per catch at lanes 0 to 2, before
	 * centerOffset is subtracted.
	 */
	private static final int[][] trajectoryTable = new int[][] {
			{ 118784, 131072, 135168 },
			{ 131072, 131072, 137216 },
			{ 110592, 126976, 131072 },
			{ 131072, 131072, 137216 },
			{ 110592, 126976, 131072 },
			{ 118784, 131072, 135168 }
	};
	public int sequenceIndex;
	private int countdown;
	private int targetX;
	private int sequenceStep;
	/**
	 * Subtraction binds before the shifts: (320 - 128) >> 1 = 96, and 96 << 9 gives 49152.
	 */
	private static final int centerOffset = Math.max(80, 320) - 128 >> 1 << 9;

	public Projectile(Playfield world)
	{

		super(null);
		this.world = world;
		state = -1;

	}

	public final void start(final SpriteSheet[] frames_, final int seq)
	{
		frames = frames_;
		// Must follow the frames assignment, because reset derives height from frames[0] and the
		// launch below uses it.
		reset();
		sequenceIndex = seq;
		final int[] s = frameSequences[sequenceIndex];
		sequenceStep = 0;
		frame = s[0];
		if (sequenceIndex <= 5)
			launch(
					world.nibbles.posX + (world.nibbles.frames[0].width >> 2 << 9),
					(world.nibbles.posY + (height >> 1 << 9))
							- (world.nibbles.frames[0].height >> 1));
		else
		{
			// A pickup lands on one of three lanes chosen at random, and its step count comes from
			// pickupLengths at the same index.
			final int[] lanes = new int[] { 37888, 68096, 98304 };
			final int randInt = GameScreen.randomInt(lanes.length);
			targetX = lanes[randInt];
			launchToTarget(
					world.nibbles.posX + (world.nibbles.frames[0].width >> 2 << 9),
					(world.nibbles.posY + (height >> 1 << 9))
							- (world.nibbles.frames[0].height >> 1), targetX);
			travelLength = pickupLengths[randInt];
		}
	}

	public final void update()
	{
		if (state == -1 || state == 4)
			return;
		--frameTimer;
		if (frameTimer <= 0)
		{
			++sequenceStep;
			if (sequenceStep >= frameSequences[sequenceIndex].length)
				sequenceStep = 0;
			frame = frameSequences[sequenceIndex][sequenceStep];
			frameTimer = frameDelay;
		}
		switch ( state )
		{
		case 0:
			// If the arc ends away from the player, normal play drops the object. Challenge mode
			// instead pins progress to travelLength, so each later step re-evaluates the curve's
			// end point and the object waits there.
			if (stepCurve())
			{
				if (world.player.posX != 37888)
				{
					if (!world.challengeMode)
					{
						drop();
						return;
					} else
						progress = travelLength;
				}
			}

			// A catch needs the player in this lane after more than half the arc, for example from
			// step 15 of 28.
			if (posY >= world.topY)
				if ((world.player.posX == 37888)
						&& (progress > travelLength >> 1))
				{
					Playfield.score += 5;
					launchArc(1, posX, world.topY + 2048, 68096,
							trajectoryTable[sequenceIndex][0] - centerOffset);
					stepCurve();
					return;
				}
			return;
		case 1:
			if (stepCurve())
			{
				if (world.player.posX != 68096)
				{
					if (!world.challengeMode)
					{
						drop();
						return;
					} else
						progress = travelLength;
				}
			}
			if (posY >= world.topY)
				if ((world.player.posX == 68096)
						&& (progress > travelLength >> 1))
				{
					Playfield.score += 15;
					launchArc(2, posX, world.topY + 2048, 98304,
							trajectoryTable[sequenceIndex][1] - centerOffset);
					stepCurve();
					return;
				}
			return;
		case 2:
			if (stepCurve())
			{
				if (world.player.posX != 98304)
				{
					if (!world.challengeMode)
					{
						drop();
						return;
					} else
						progress = travelLength;
				}
			}
			if (posY >= world.topY)
				if ((world.player.posX == 98304)
						&& (progress > travelLength >> 1))
				{
					Playfield.score += 30;
					launchArc(3, posX, world.topY + 2048, 120960,
							trajectoryTable[sequenceIndex][2] - centerOffset);
					stepCurve();
					return;
				}

			return;
		case 3:
			if (stepCurve())
			{
				release();
			}
			return;
		case 5:
			// The catch is checked before the miss, so meeting the player on the final step still
			// activates the pickup, and the break then sets state -1.
			final boolean missed = stepCurve();
			if (posY >= world.topY && world.player.posX == targetX)
			{
				world.activatePickup(sequenceIndex, posX, posY - (frames[0].height >> 1));
				break;
			}
			if (missed)
			{
				velocity = 1536;
				countdown = 15;
				state = 6;
				return;
			}
			return;
		case 6:
			if (posY >= world.topY && world.player.posX == targetX)
			{
				world.activatePickup(sequenceIndex, posX, posY - (frames[0].height >> 1));
				state = -1;
				return;
			}
			// Gravity adds 512 per update. At the floor, 157696 less half the shadow height in
			// fixed point, the object rests there and rebounds upward at half speed.
			velocity += 512;
			posY += velocity;

			if (posY >= 157696 - (world.shadow.height >> 1 << 9))
			{
				posY = 157696 - (world.shadow.height >> 1 << 9);
				velocity >>= 1;
				velocity = -velocity;
			}
			--countdown;
			// After 15 bounce updates the pickup is lost: aliveCount drops and the break idles it.
			if (countdown == 0)
			{
				--world.aliveCount;
				break;
			}
			return;
		default:
			return;
		}
		state = -1;
	}

	private void release()
	{
		world.objectInBox();
		state = -1;
	}

	private void drop()
	{
		// Resets to the first frame, and state 4 freezes the object because update returns early
		// for that state.
		final int[] s = frameSequences[sequenceIndex];
		sequenceStep = 0;
		frame = s[0];
		world.die(true);
		state = 4;
	}

	public final int remainingFor(final int laneX)
	{
		if (laneX == 37888 && state == 0)
			return travelLength - progress;
		else if (laneX == 68096 && state == 1)
			return travelLength - progress;
		else if (laneX == 98304 && state == 2)
			return travelLength - progress;
		else
			return -1;
	}

	public final int getRemaining()
	{
		if (state == 0 | state == 1 | state == 2)
			return travelLength - progress;
		return -1;
	}

	/**
	 * Tests whether this object's upcoming landings fall within 8 to 11 steps of the landing times
	 * of a sequence type launched now. Those times are cumulative arc lengths less one each, so
	 * type 0 gives lx 27, ly 71 and lz 101.
	 */
	public final boolean collidesWith(final int type)
	{

		final int lx, ly, lz, px, py, pz;
		lz = (ly = (lx = arcLengths[type][0] - 1) + arcLengths[type][1] - 1)
				+ arcLengths[type][2]
				- 1;
		// px, py and pz count the steps until this object ends its current arc and the following
		// ones. Pairs that land at the same lane are never compared.
		if (state == 0)
		{
			px = travelLength - progress - 1;
			py = px + arcLengths[sequenceIndex][1] - 1;
			pz = py + arcLengths[sequenceIndex][2] - 1;

			if (Math.abs(px - ly) < 8)
			{
				return true;
			}
			if (Math.abs(px - lz) < 9)
			{
				return true;
			}
			if (Math.abs(py - lx) < 8)
			{
				return true;
			}
			if (Math.abs(py - lz) < 10)
			{
				return true;
			}
			if (Math.abs(pz - lx) < 9)
			{
				return true;
			}
			if (Math.abs(pz - ly) < 10)
			{
				return true;
			}
		} else if (state == 1)
		{
			px = travelLength - progress - 1;
			pz = px + arcLengths[sequenceIndex][2] - 1;

			if (Math.abs(px - lx) < 8)
			{
				return true;
			}
			if (Math.abs(px - lz) < 9)
			{
				return true;
			}

			if (Math.abs(pz - lx) < 8)
			{
				return true;
			}
			if (Math.abs(pz - ly) < 9)
			{
				return true;
			}
		} else if (state == 2)
		{
			px = travelLength - progress - 1;
			if (Math.abs(px - lx) < 11)
			{
				return true;
			}
			if (Math.abs(px - ly) < 11)
			{
				return true;
			}
		}

		return false;
	}

	private void launchToTarget(int x, int y, int target)
	{
		posX = x;
		posY = y;
		final int x1, y1;
		// Quadratic curve whose control point sits halfway across and is raised by half the
		// vertical gap to world.bottomY.
		x1 = x + (target - x >> 1);
		y1 = y - (Math.max(y, world.bottomY) - Math.min(y, world.bottomY) >> 1);
		setCurve(new int[] { x, y, x1, y1, target, world.bottomY });
		state = 5;
	}

	private void launch(final int x, final int y)
	{
		posX = x;
		posY = y;
		final int x1, y1;
		x1 = x + (37888 - x >> 1);
		y1 = y - (world.nibbles.frames[0].height << 9);
		setCurve(new int[] { x, y, x1, y1, 37888, world.bottomY });
		travelLength = arcLengths[sequenceIndex][0];
		state = 0;
	}

	private void launchArc(int type, final int x, final int y, int x2, int peakY)
	{
		world.endAnim();
		final int x1, x3;

		// Cubic arc with both inner control points at peakY, placed at one quarter and three
		// quarters of the span. For x=37888 and x2=68096 this gives x1=52992 and controls at 45440
		// and 60544. The last arc, type 3, ends at y 163840 instead of world.bottomY.
		x1 = x + (x2 - x >> 1);
		x3 = x1 - (x1 - x >> 1);

		setCurve(new int[] { x, y, x3, peakY, x1 + (x2 - x >> 2), peakY, x2, type == 3 ? 163840 : world.bottomY });
		travelLength = arcLengths[sequenceIndex][type];
		state = type;
	}

	private boolean stepCurve()
	{
		final int count = curvePoints.length >> 1;
		// t runs from 0 to 4096 as progress goes from 0 to travelLength. True comes after the call
		// that evaluates t = 4096, so an arc of n steps reports finished on call n+1.
		final int t = (progress << 12) / travelLength;
		evaluateCurve(count, curvePoints, t);
		if (++progress > travelLength)
		{
			return true;
		} else
			return false;
	}

	// Stores the control points pre-multiplied by their binomial coefficients
	private void setCurve(final int[] p)
	{
		// Coefficients follow C(K,i) = C(K,i-1)(K-i+1)/i, which gives 1, 3, 3, 1 for a cubic.
		// progress restarts at 0 for the new curve.
		final int degree = p.length >> 1;
		curvePoints = new int[p.length];
		progress = 0;
		int n = 0;
		int K = degree - 1;
		for ( int i = 0; i <= K; i++ )
		{
			n = i == 0 ? 1 : (i == 1 ? K : n * (K - i + 1) / i);
			curvePoints[i << 1] = n * p[i << 1];
			curvePoints[(i << 1) + 1] = n * p[(i << 1) + 1];
		}
	}

	// Evaluates the Bezier curve at t (12-bit fixed point) into posX/posY
	private void evaluateCurve(final int count, final int[] p, final int t)
	{
		// Bernstein sum in 12-bit fixed point. The first loop scales each premultiplied point k by
		// t^k, and the second adds the points from the last one backwards, so point k also
		// receives (1-t)^(K-k).
		final int[] m = new int[p.length];
		final int K = count - 1;
		int tt = t;
		int u = 4096 - t;

		m[0] = p[0];
		m[1] = p[1];
		for ( int k = 1; k <= K; k++ )
		{
			m[k << 1] = (p[k << 1] * tt) >> 12;

			m[(k << 1) + 1] = (p[(k << 1) + 1] * tt) >> 12;
			tt = (tt * t) >> 12;
		}

		int x2 = m[K << 1];
		int y2 = m[(K << 1) + 1];

		int B = u;
		for ( int k = K - 1; k >= 0; k-- )
		{
			x2 += (m[k << 1] * B) >> 12;
			y2 += (m[(k << 1) + 1] * B) >> 12;
			B = (B * u) >> 12;
		}
		posX = x2;
		posY = y2;
	}

}
