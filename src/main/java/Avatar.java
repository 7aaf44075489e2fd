/*
 * Simulates and draws one moving character: either the locally controlled one (mode 0) or a
 * computer-driven rival whose key presses checkInput makes up. update turns speed into distance
 * once per elapsed tick. updateLogic runs the state machine (ground riding, jumps, turn and action
 * sequences, swinging on obstacles, knock-downs), interpolates the four CareerData obstacle lanes,
 * resolves collisions, gravity and landing, and queues the character for drawing; draw and
 * drawRope then render it. Animation reads the static frametable, whose timings setup rewrites
 * from the upgrade levels, so every instance shares them. setup must run first because it seeds
 * maxSpeed with 1, the divisor used by curve drift.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Avatar
{	
	static final short[] levelSpeeds = new short[]{21,24,27,30,45};	
	/**
	 * Base sprite index for each characterType; draw adds the low byte of frameCode to pick the
	 * frame, so characterType must stay in 0..4.
	 */
	private static short[] spriteBases = new short[]{58,97,136,175,344};
	
	// first number: ticks per frame, the rest: frame codes
	// bit 8 of a frame code: horizontal flip
	
	private static int[][] frametable = {{4, 17, 18, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19,
			19, 19, 19, 19, 19, 19, 19, 19, 19},
			{2, 18, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19,
			19, 19}, {3, 29, 263, 28, 7, 285, 8}, {3, 286, 265, 31, 9, 30, 264},
			{3, 11, 33, 12, 34, 13, 35, 14, 36, 15, 37, 3, 32}, {3, 37, 15, 36, 14, 35, 13, 34, 12, 33, 11, 32, 3},
			{2, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19,
			19}, {4, 20, 22, 25}, {4, 22, 24, 25}, {4, 21, 21, 18}, {4, 23, 23, 18}, {4, 24, 24, 25}, {8, 26},
			{6, 27, 27, 27, 16}, {3, 285, 7, 28, 263, 29, 264}, {3, 30, 9, 31, 265, 286, 8}, {20, 38},
			{3, 30, 264, 29, 263, 28, 7, 285, 8, 286, 265, 31, 9}};
		
	/**
	 * Lateral position; updateLogic moves it by horizontalSpeed>>8 per tick and clamps it to ±310.
	 * prevPosX keeps the value from before the move so obstacle checks can sweep the path between
	 * the two.
	 */
	public int posX;			public int prevPosX;
	/**
	 * Distance travelled along the track, advanced by speed each tick in update; it is compared
	 * against CareerData.avatars[0].distance for visibility and rival pacing.
	 */
	public int distance;		public int prevDistance;	
	/**
	 * Ticks of stun after a rough landing; while positive in state 0 the frame is held at code 16.
	 */
	public int stunTimer;
	public int maxSpeed;
	/**
	 * -1 when not attached to an obstacle; otherwise column 8 of the attached obstacle's
	 * CareerData.obstacleTypes row, where 1 means standing on top and other values mean swinging
	 * from it.
	 */
	public int obstacleType;
	/**
	 * Obstacle id currently ridden, compared each frame with the lane's piece in targetSegment to
	 * detect a change; -1 when free.
	 */
	private int lastObstacle;
	/**
	 * Lane 0..3 of the ridden obstacle in the CareerData obstacle arrays.
	 */
	private int obstacleIndex;
	/**
	 * Vertical velocity in 1/256 units of depth; negative values rise, and gravity adds 341 per
	 * tick while inAir.
	 */
	public int verticalSpeed;
	/**
	 * Lateral velocity in 1/256 units of posX, kept within ±2560 by steering, so at most 10 units
	 * per tick.
	 */
	public int horizontalSpeed;
	/**
	 * Charge built in state 11, 10 per call up to 2133; reset to 0 in state 0.
	 */
	public int lift;
	/**
	 * Forward speed added to distance each tick, capped by maxSpeed in update and cut by braking,
	 * recovery and knock-downs.
	 */
	public int speed;
	/**
	 * Three quarters of depth-groundLevel, negative while above the ground; drawRope raises the
	 * strip and narrows the shadow by it.
	 */
	public int bobOffset;
	/**
	 * Vertical coordinate growing downward: depth above groundLevel means airborne, and reaching
	 * groundLevel ends a fall.
	 */
	public int depth;						public int prevDepth;
	/**
	 * currentSegment and targetSegment index CareerData's segment tables; obstacle positions are
	 * interpolated between them by distance.
	 */
	public int currentSegment;
	public int targetSegment;	
	public int groundLevel;
	/**
	 * Behaviour state: 0 on the ground, 1 airborne, 2 turn sequence, 3 repeated action on key 0 or
	 * 1, 4 move from pickMove, 5 knocked down, 6 recovering, 7 and 8 swinging on an obstacle, 10
	 * balancing after key 0, 11 charging a jump, 12 timed flash, 13 frozen for the panic shot.
	 */
	public int state;
	/**
	 * Current frame: the low byte is added to spriteBases, bit 8 requests a horizontal flip.
	 */
	public int frameCode;
	public boolean controllable;
	public boolean inputEnabled;
	public boolean stepComplete;
	public boolean inAir;	
	public boolean local;
	private boolean braking;
	private boolean aligned;
	
	/**
	 * Transform passed to the sprite drawers: 0 or 2 from bit 8 of frameCode, swapped when
	 * turnCounter is odd. State 0 also reads it to reverse the lean frame.
	 */
	private int mirrorFlag;
	/**
	 * Animation cursor into frametable: patternIndex is the row, patternProgress counts ticks into
	 * it and step is the frame index advanceProgress derives from them.
	 */
	private int patternIndex, patternProgress, step;
	/**
	 * Counts completed turns; its parity decides sprite mirroring and which of patterns 3 and 14 a
	 * new turn starts with.
	 */
	private int turnCounter;
	/**
	 * 0 for the local character; for rivals it scales the pacing terms in update.
	 */
	private int mode;
	/**
	 * Progress through the key-2, key-1, key-3 sequence that switches state 7 to state 8.
	 */
	private int comboStep;
		/**
		 * Turns completed in the current state-2 sequence; added to base 5 or 10 to form the trick
		 * id.
		 */
		private int comboCount;
		/**
		 * Repetitions done in state 3, added to base 15 or 18 to form the trick id.
		 */
		private int attackCount;
		/**
		 * Calls left before key 0 can start state 10 again; a rough landing sets it to 12.
		 */
		private int actionCooldown;
		/**
		 * Direction of the current turn sequence; true when it began with key 3.
		 */
		private boolean leftward;
		/**
		 * True when state 3 began with key 0 (pattern 4, trick base 15), false for key 1 (pattern
		 * 5, base 18).
		 */
		private boolean alternateSet;
		/**
		 * Set when a turn sequence reverses direction; the next recorded turn trick is then id 24
		 * instead of the counted one.
		 */
		private boolean pendingSpecial;
	/**
	 * Move chosen by pickMove (0..4, -1 for none), or 21 when state 10 begins; state 4 plays
	 * pattern 7+pendingMove.
	 */
	public int pendingMove;	
	/**
	 * Ticks since a clean landing while the trick chain waits to be closed; at 30 it ends the
	 * trick, -1 when idle.
	 */
	public int cueTimer;
	/**
	 * bonus holds the panic-shot score for drawing; phaseTimer counts calls spent in state 13 and
	 * drives the fade.
	 */
	private int bonus, phaseTimer;
	/**
	 * States of avatars 0 and 1 before the panic shot, restored when it ends.
	 */
	private int[] savedStates = new int[2];
	public int characterType;

	/**
	 * State restored when the state-12 timer runs out.
	 */
	public int returnState;
	public int stateTimer;	

	public int screenX;
	public int screenY;
	public int drawAnchorY;
	public int anchorX;
	/**
	 * Set by updateLogic when distance lies between 4096 behind and 60000 ahead of avatar 0.
	 */
	public boolean onScreen;
	
	public int spare;

	/**
	 * Resets motion and animation for a new run. Rivals (mode not 0) start ahead of the player
	 * with a random lateral offset and a depth taken from the view segment, then the frametable
	 * timings are retuned from the upgrade levels.
	 */
	public final void setup(int mode_)
	{
		mode = mode_;
		local = mode == 0;
		state = 0;
		pendingMove = -1;
		actionCooldown = 0;
		posX = 0;
		distance = CareerData.playerDistance;
		if(mode != 0)
		{
			if(CareerData.gameMode == 0)
			{
				// In gameMode 0 rivals are placed relative to avatar 0, which must be set up
				// before them.
				distance = CareerData.avatars[0].distance + 32048;
			}
			// nextInt() % 300 keeps the sign of the random int, giving an offset from -299 to 299;
			// the distance then gains 8012 plus KeyInput.randomInt(8012).
			posX += KeyInput.random.nextInt() % 300;
			distance += 8012 + KeyInput.randomInt(8012);
			// Rivals start 1000 deeper than the view segment's height.
			depth = CareerData.segmentHeights[CareerData.viewSegment] + 1000;
			prevDepth = depth;
		}
		prevPosX = posX;
		prevDistance = distance;
		turnCounter = 0;
		horizontalSpeed = 0;
		verticalSpeed = 0;
		speed = 0;
		maxSpeed = 1;
		stunTimer = 0;
		inAir = false;
		controllable = true;		
		setPattern(0,0);
		// frametable is static, so these timings apply to every avatar and the last setup call
		// decides them. Ticks per frame start at 3 and drop by upgradeLevels[0], never below 2;
		// level 1 already gives 2.
		frametable[2][0] = Math.max(2,3-CareerData.upgradeLevels[0]);
		frametable[3][0] = Math.max(2,3-CareerData.upgradeLevels[0]);
		frametable[14][0] = Math.max(2,3-CareerData.upgradeLevels[0]);
		frametable[15][0] = Math.max(2,3-CareerData.upgradeLevels[0]);		
		// Patterns 4 and 5, used by state 3, shorten by one tick per level of upgradeLevels[1];
		// level 1 gives 2 ticks per frame.
		frametable[4][0] = 3-CareerData.upgradeLevels[1];
		frametable[5][0] = 3-CareerData.upgradeLevels[1];
	}
	
	/**
	 * Starts frametable row index from its first frame and clears stepComplete. step_ seeds step,
	 * which the landing checks read, until advanceProgress recomputes it.
	 */
	public final void setPattern(int index, int step_)
	{
		patternIndex = index;
		patternProgress = 0;
		step = step_;
		stepComplete = false;
		frameCode = frametable[patternIndex][1];
	}

	/**
	 * For the local character this also paints background, scenery, particles and full-screen
	 * overlays; a rival only draws a scaled sprite while onScreen.
	 */
	public final void draw(Graphics g)
	{					
		if(local)
			CareerData.drawBackground(g);
			
		if(local)
			CareerData.drawScenery(g);
		// Each increment of turnCounter inverts the flip, so an odd count shows the opposite
		// facing of the frame code.
		mirrorFlag = (frameCode & 0x100) == 0 ? 0 : 2;	
		if(turnCounter % 2 == 1)
			mirrorFlag = (frameCode & 0x100) == 0 ? 2 : 0;
		if(local)
			Draw.drawSprite(spriteBases[characterType] + (frameCode & 0x00ff), screenX, screenY, 0, mirrorFlag);
		else
		if(onScreen)
		{
			// If the frame's image is not loaded, sprite offset 17 is drawn instead; anchorX is
			// passed for both scale arguments.
			if(Draw.images[spriteBases[characterType] + (frameCode & 0x00ff)]==null)
				Draw.drawScaledSprite(spriteBases[characterType] + 17, screenX, screenY, anchorX, anchorX, 0, mirrorFlag);
			else
				Draw.drawScaledSprite(spriteBases[characterType] + (frameCode & 0x00ff), screenX, screenY, anchorX, anchorX, 0, mirrorFlag);
		}
		
		if(local)
		{
			// Spray particles are emitted only during actions 102, 114 and 101 and outside states
			// 12 and 13; drawParticles gets true in that case, otherwise false.
			if((GameState.action == 102 || GameState.action == 114 || GameState.action == 101) && (state != 13 && state != 12))
			{
				if(drawAnchorY == screenY)
				{	
					final int offs = KeyInput.random.nextInt() % 3;
					byte f = 0;															
					// f is the frame interval between particles, 32*80/|horizontalSpeed|: 2560
					// gives 1 (every frame) and 1280 gives 2. With no speed or no lateral motion f
					// stays 0 and nothing is emitted.
					if(speed > 0 && horizontalSpeed != 0)
						f = (byte)(32 * 80 / Math.abs(horizontalSpeed));
					
					// State 10 emits on every frame.
					if(state == 10)
						f = 1;
					
					if(f > 0)			
					{
						int trickObj = CareerData.particleTypes[Math.abs(KeyInput.random.nextInt()) % CareerData.particleTypes.length];
						if(GameState.frameCounter % f == 0)	
							Draw.addParticle(screenX, 0, (byte)(offs - (horizontalSpeed>>8)/2), (byte)(offs-3), (byte)0x00, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)10, trickObj, (byte)0);
					}						
				}
				Draw.drawParticles(g, true);
			}
			else
				Draw.drawParticles(g, false);
		}
		
		if(state==12)
		{
			// State 12 fills the screen white only while stateTimer is 0, then draws sprite 405 at
			// the character.
			if(stateTimer==0)
			{	
				g.setColor(0xffffff);
				g.fillRect(0,0,240,320);				
			}
			Draw.drawSprite(405,screenX, screenY,0,0);
		}
		
		// superpanic
		if(local && state==13 && CareerData.panicTimer>0)
		{	
			// Blacks out everything but a 90x80 window at targetX/targetY, then frames it with a
			// 10-pixel white border.
			g.setColor(0);
			g.fillRect(0,0,CareerData.targetX,320);
			g.fillRect(CareerData.targetX+90,0,240-CareerData.targetX+90,320);
			g.fillRect(CareerData.targetX,0,90,CareerData.targetY);
			g.fillRect(CareerData.targetX,CareerData.targetY+80,90,320-CareerData.targetY+80);

			g.setColor(0xffffff);
			g.fillRect(CareerData.targetX-10,CareerData.targetY-10,10,100);
			g.fillRect(CareerData.targetX+90,CareerData.targetY-10,10,100);
			g.fillRect(CareerData.targetX,CareerData.targetY-10,90,10);
			g.fillRect(CareerData.targetX,CareerData.targetY+80,90,10);
			// A white fill over the window fades out: alpha is 255-15*phaseTimer, e.g. 180 at
			// phaseTimer 5, and it stops from phaseTimer 17.
			if(phaseTimer*15 < 255)
			{
				int color = 0xffffff + (255-phaseTimer*15 << 24);
				Draw.fillAlphaRect(g,CareerData.targetX,CareerData.targetY,90,80,color);
			}
			CareerData.drawBonus(g, bonus, true,false, phaseTimer<<1);
		}
		
		// Debug overlay showing the current slice and the aligned flag.
		if(GameScreen.cheatEnabled && local)
		{
			g.setColor(0);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));
			g.drawString("Slice n? "+CareerData.currentSlice, 120, 319, Graphics.BOTTOM | Graphics.HCENTER);
			if(aligned)
				g.drawString("Alignment", 120, 308, Graphics.BOTTOM | Graphics.HCENTER);
		}
		
	}		
	
	/**
	 * Strip vertices relative to the character as {x, y, depth offset}: a pair at each of 0, -512
	 * and -1024. These arrays are static and shared by all avatars.
	 */
	private static int[][] ropeOffsets = {{-5, 0, 0},{5, 0, 0},{-5, 0, -512},{5, 0, -512},{-5, 0, -1024},{5, 0, -1024}};
	/**
	 * Screen coordinates of each projected vertex, refilled every call.
	 */
	private static int[][] ropePoints = new int[ropeOffsets.length][2];
	/**
	 * Segments drawn: grows by one per call up to 2 and resets to 0 outside states 0, 10 and 11;
	 * shared by every avatar.
	 */
	private static int ropeSegments;
	/**
	 * Two triangles per segment indexing ropePoints: segment 0 joins vertices 0-3, segment 1
	 * vertices 2-5.
	 */
	private static int[][][] ropeTriangles = 	{{{0,1,2},{1,2,3}},{{2,3,4},{3,4,5}}};
	
	/**
	 * Draws a two-segment strip trailing the character plus an oval shadow; nothing is drawn in
	 * gameMode 2.
	 */
	public final void drawRope(Graphics g)
	{				
		if(CareerData.gameMode==2)
			return;
		
		if(state == 0 || state == 10 || state == 11)
		{						
			ropeSegments++;
			ropeSegments = Math.min(2, ropeSegments);			
			if(speed>0)
			{
				// While moving, the far pair takes 1.5 times the middle pair's previous x offset
				// and the middle pair trails against horizontalSpeed; horizontalSpeed 1000 puts
				// them at -25 and -15, so the strip bends over a few frames.
				ropeOffsets[4][0] = ropeOffsets[2][0] + (ropeOffsets[2][0]>>1);
				ropeOffsets[5][0] = ropeOffsets[3][0] + (ropeOffsets[3][0]>>1);
				ropeOffsets[2][0] = -(horizontalSpeed/50) -5;
				ropeOffsets[3][0] = -(horizontalSpeed/50) +5;
			}
			
			for(int i=0;i<ropePoints.length;i++)
			{	 
				// Projects each vertex at depth 5096 plus its offset; project returns through
				// CareerData.projectedX/Y, so the values are copied before the next call.
				CareerData.project(CareerData.cameraX + posX + ropeOffsets[i][0],
							 CareerData.cameraY + groundLevel - bobOffset + ropeOffsets[i][1],
							 5096 + ropeOffsets[i][2]);
				ropePoints[i][0] = CareerData.projectedX;
				ropePoints[i][1] = CareerData.projectedY;
			}
																						
			for(int k=0;k<ropeSegments;k++)
			{
				g.setColor(CareerData.palette[5][0]);	
				for(int i=0;i<ropeTriangles.length;i++) 
					Draw.fillTriangle(g, 	ropePoints[ropeTriangles[k][i][0]][0],ropePoints[ropeTriangles[k][i][0]][1],
								ropePoints[ropeTriangles[k][i][1]][0],ropePoints[ropeTriangles[k][i][1]][1],
								ropePoints[ropeTriangles[k][i][2]][0],ropePoints[ropeTriangles[k][i][2]][1]);
					
				g.setColor(0xeeeeee);

				// A light line along one edge of segment k, from vertex 1+2k to 3+2k.
				g.drawLine(ropePoints[1 + (k<<1)][0],ropePoints[1 + (k<<1)][1],ropePoints[3 + (k<<1)][0],ropePoints[3 + (k<<1)][1]);
			}					
			g.setColor(CareerData.palette[5][0]);
			
			// Width is 40 plus a quarter of bobOffset, so it narrows in the air where bobOffset is
			// negative: bobOffset -60 gives 25.
			int shadowWidth = 40 + (bobOffset>>2);
			g.fillRoundRect(screenX - (shadowWidth>>1),drawAnchorY + (shadowWidth>>3),shadowWidth,shadowWidth>>2,shadowWidth,shadowWidth>>2);
		}
		else
			ropeSegments = 0;
	}
		
	/**
	 * Advances speed and distance once per elapsed tick. Braking (actions 114 or 101, or key 1 in
	 * state 0) removes 33 per tick; otherwise states 0, 7 and 10 accelerate toward maxSpeed.
	 * States 12 and 13 only run their timers.
	 */
	public final void update()
	{				
		if(state == 12)
		{
			// Returns to returnState once stateTimer passes 60; updateLogic repeats this step, so
			// both calls advance the timer.
			if(stateTimer++>60)
				state = returnState;
			return;			
		}
		else
		if(state == 13)
		{
			// The local instance ends the panic pause for both avatars once phaseTimer passes 32
			// or no challenge is active, restoring savedStates.
			if(local && (phaseTimer++>32 || CareerData.activeChallenge==-1))
			{
				CareerData.avatars[0].state = savedStates[0];
				CareerData.avatars[1].state = savedStates[1];				
			}
			return;
		}
		
		
		prevDistance = distance;
		
		for(int i = GameState.ticks;i > 0;i--)
		{
			if(GameState.action == 114 || GameState.action == 101 || (state == 0 && checkInput((byte)1, false)))
			{
				speed -= 33;
				braking = true;
				// Speed cannot go below zero, and stopping also cancels lateral motion.
				if(speed < 0)
				{
					speed = 0;	
					horizontalSpeed = 0;
					braking = false;
				}
			}
			else
			{
				braking = false;
				if(state == 0 || state == 7 || state == 10)
				{
					int aaccel = 0;
					// For on-screen characters, heading to a later segment raises the limit by
					// four times the height difference.
					if(onScreen)
						if(currentSegment < targetSegment)
							aaccel = (CareerData.segmentHeights[targetSegment] - CareerData.segmentHeights[currentSegment]) << 2;
					
					int k = 0;
					if(!local)
					{
						aligned = CareerData.isAligned(this);				
						// Rival pacing term: mode*4 normally; mode*32 when 60000 or more ahead,
						// with a 1 in 64<<difficulty chance per tick of a knock-down; -mode*16
						// when more than 2048 behind, which raises maxSpeed so it can catch up.
						int v = mode<<2;
						if(distance-CareerData.avatars[0].distance>=60000)
						{
							v = mode<<5;
							if(KeyInput.randomInt(64<<CareerData.difficulty)==0)					
								knockDown();
						}
						else
						if(distance < CareerData.avatars[0].distance - 2048)
							v = -mode<<4;
						// k is subtracted from 833: mode 1 at difficulty 2 outside gameMode 2
						// gives k=4+64=68 and maxSpeed 765.
						if(CareerData.gameMode==2)
							k = v - ((1+CareerData.difficulty)<<3);
						else				
							k = v + 32*((6-CareerData.difficulty)/2);			
					}				
									
					maxSpeed = 833 + aaccel - k;				
					// Acceleration is one 24th of the limit per tick, so from rest speed reaches
					// maxSpeed in about 24 ticks.
					speed += maxSpeed / 24;
					if(speed > maxSpeed)
						speed = maxSpeed;
				}
			}						

			// Only the local instance mirrors its progress into CareerData.playerDistance.
			if(local)
				CareerData.playerDistance += speed;
			distance += speed;			
		}
	}
	
	/**
	 * Runs one frame of logic in order: visibility, local-only challenge actions, the state
	 * switch, lateral movement and wall bounces, obstacle interpolation and collision, gravity and
	 * landing, then queueing for drawing.
	 */
	public final void updateLogic()
	{		
		onScreen = false;
		if(distance-CareerData.avatars[0].distance<60000 && distance-CareerData.avatars[0].distance>-4096)
			onScreen = true;
		
		if(state == 12)
		{
			if(stateTimer++>60)
				state = returnState;
			return;
		}
		else
		if(state == 13)
		{
			if(local && (phaseTimer++>32 || CareerData.activeChallenge==-1))
			{
				CareerData.avatars[0].state = savedStates[0];
				CareerData.avatars[1].state = savedStates[1];				
			}
			return;
		}
						
		if(local)
		{						
			CareerData.atDestination = false;
			// At a destination segment (flag 4 of segmentFlags[currentSegment % 10]) with no
			// challenge running, a visited destination is chosen only when key 5 is pressed,
			// otherwise chosenDestination is cleared; unvisited ones are triggered automatically
			// after the state switch.
			if(CareerData.activeChallenge==-1)
			if(CareerData.gameMode==0 && (CareerData.segmentFlags[currentSegment % 10] & 4)!=0)
			{
				CareerData.atDestination = true;
				if(CareerData.visitedDestinations[CareerData.difficulty][CareerData.segmentDestinations[currentSegment % 10]])
				{
					if(KeyInput.isPressed((byte)5,true))
					{						
						GameState.setAction(103);
						CareerData.chosenDestination = CareerData.segmentDestinations[currentSegment % 10];
					}
					else
						CareerData.chosenDestination = -1;
				}
			}
										
			if(CareerData.activeChallenge!=-1)
			if(CareerData.challengeType == 10 && state!=5 && state!=6)
			if(KeyInput.isPressed((byte)5,true))
			{
				// Challenge 10: key 5 launches into the first of six idle projectile slots, and
				// nothing fires if all are busy. Slot fields: 0 active, 1 reset to 0, 2 and 3
				// start posX and depth-40, 4 distance, 5 lateral rate horizontalSpeed/80, 6 the
				// negated height difference between the two view segments.
				for(int i=0;i<6;i++)
					if(CareerData.projectiles[i][0]==0)
					{
						CareerData.projectiles[i][0] = 1;
						
						CareerData.projectiles[i][1] = 0;
						CareerData.projectiles[i][5] = horizontalSpeed/80;
						CareerData.projectiles[i][6] = -(CareerData.segmentHeights[CareerData.viewSegment]-CareerData.segmentHeights[CareerData.viewNextSegment]);
						CareerData.projectiles[i][4] = distance;
						
						CareerData.projectiles[i][2] = posX;				
						CareerData.projectiles[i][3] = depth - 40;
						break;
					}
			}
						
			// Challenge 9: with panicCharge over 30, key 5 freezes both avatars in state 13 and
			// scores avatar 1's screen position against the 90x80 target window.
			if(CareerData.activeChallenge!=-1)
			if(CareerData.panicAvailable) 
			if(state!=13)
			if(CareerData.challengeType == 9)
			if(CareerData.panicCharge>30)
			{
				if(KeyInput.isPressed((byte)5,true))
				{
					phaseTimer = 0;
					savedStates[0] = CareerData.avatars[0].state;
					savedStates[1] = CareerData.avatars[1].state;
					CareerData.avatars[0].state = 13;
					CareerData.avatars[1].state = 13;					
					CareerData.panicCharge = 0;
					CareerData.comboActive = false;		
					bonus = 0;
					if(CareerData.avatars[1].screenX>CareerData.targetX&& CareerData.avatars[1].screenX<CareerData.targetX+90
						&& CareerData.avatars[1].screenY-4>CareerData.targetY && CareerData.avatars[1].screenY-4<CareerData.targetY+80)					
					{
						// Starts at 1000 and loses up to 500 for anchorX below 128 and up to 500
						// inside each 22-pixel edge zone: anchorX 64 costs 250 and screenX at
						// targetX+11 costs 250, leaving 500. Outside the window bonus stays 0.
						bonus = 1000;
						if(CareerData.avatars[1].anchorX<128)
							bonus -= 500 * (128 - CareerData.avatars[1].anchorX) / 128;
						
						if(CareerData.avatars[1].screenX<CareerData.targetX+22)
							bonus -= 500 * (CareerData.targetX+22 - CareerData.avatars[1].screenX) / 22;
						if(CareerData.avatars[1].screenX>CareerData.targetX+90-22)
							bonus -= 500 * (CareerData.avatars[1].screenX - (CareerData.targetX+90-22)) / 22;
					}					
					CareerData.score+= bonus;
				}
			}						
		}
		
		// Per-state behaviour; labelled so cases can leave early with break buildDriver.
		buildDriver: switch(state)
		{					
			// State 0: on the ground; steering, starting state 10 with key 0, or charging with key
			// 4.
			case 0:		controllable = true;
						lift = 0;						
						if(stunTimer>0)
						{
							stunTimer -= GameState.ticks;
							frameCode = 16;
						}
						else
						{
							// Lean frame from horizontalSpeed: (h+2560)*7/5120 maps -2560..2560
							// onto 0..7, clamped to 6, so h=0 gives 3. When mirrored the scale is
							// reversed.
							if(mirrorFlag==0)
								frameCode = (((horizontalSpeed + 2560) * 7) / 5120);
							else
							{
								frameCode = 6 - (((horizontalSpeed + 2560) * 7) / 5120);
								if(frameCode<0)
									frameCode=0;																			
							}
							if(frameCode>= 7)
								frameCode = 6;
							
							// Local braking shows frame 1 and sprays one particle per call.
							if(braking)
							if(local)
							{
								frameCode = 1;
								int trickObj = CareerData.particleTypes[Math.abs(KeyInput.random.nextInt()) % CareerData.particleTypes.length];
								byte offs = (byte)((KeyInput.random.nextInt() % 240)/20);			
								Draw.addParticle(screenX, 0, offs, (byte)-Math.abs(offs), (byte)0x00, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)10, trickObj, (byte)0);
							}
						}							
						
						// After a clean landing cueTimer counts ticks and closes the trick chain
						// at 30.
						if(cueTimer>=0)
						{
							cueTimer += GameState.ticks;
							if(cueTimer>=30)
							{
								cueTimer = -1;
								CareerData.endTrick(local, true);
							}
						}
									
						if(checkInput((byte)2, false))
						{
							// 170 per tick; the *30/30 leaves ticks unchanged.
							horizontalSpeed -= 170 * (GameState.ticks*30/30);
							if(horizontalSpeed < -2560)	 
								horizontalSpeed = -2560;								
						}
						else
						if(checkInput((byte)3, false))
						{
							horizontalSpeed += 170 * (GameState.ticks*30/30);
							if(horizontalSpeed > 2560)	 
								horizontalSpeed = 2560;
						}
						else
						if(checkInput((byte)0, true) && actionCooldown==0)
						{
							// Key 0, only when neither steering key is held and the cooldown is
							// over, starts the state-10 balance at the centre angle 2048 with a
							// random direction, opening a chain if none is running and recording
							// move 21.
							state = 10;
							swingOffset=0;
							swingVelocity = KeyInput.random.nextInt()>0?1:-1;
							swingAngle = 2048;							
							setPattern(16,0);							
							if(CareerData.trickChain==0)
								CareerData.startTrick(local);
							pendingMove = 21;							
							CareerData.addTrick(local, pendingMove, false);
						}
												
						// Holding key 4 overrides any state set above with state 11; the trick is
						// ended first unless cue is disabled or key 0 just entered state 10.
						if(checkInput((byte)4, false))	
						{													
							if(!CareerData.cueDisabled && state!=10)
								CareerData.endTrick(local, true);
							lift = 0;
							state = 11;					
						}						
						
			break;
			// State 1: airborne. Input is cut when falling within 100 of the ground, so no
			// sequence starts just before touchdown.
			case 1:		advanceProgress();
						
						if(groundLevel-depth<100 && verticalSpeed>0)
							inputEnabled = false;						
						
						// Keys 2 and 3 begin a turn sequence, keys 1 and 0 begin state 3; pickMove
						// runs afterwards, so holding key 4 as well replaces them with state 4 and
						// pattern 7+pendingMove.
						if(inputEnabled)
						{
							if(checkInput((byte)2, false))
							{
								state = 2;
								comboCount = 0;
								leftward = false;
								pendingSpecial = false;								
								setPattern(turnCounter % 2 == 0 ? 3 : 14, 0);
							}
							else
							if(checkInput((byte)3, false))
							{								
								state = 2;
								comboCount = 0;
								leftward = true;																
								pendingSpecial = false;
								setPattern(turnCounter % 2 == 0 ? 14 : 3, 0);								
							}
							else
							if(checkInput((byte)1, false))
							{							
								state = 3;
								attackCount = 0;
								alternateSet = false;								
								setPattern(5, 0);
							}
							else
							if(checkInput((byte)0, false))
							{							
								state = 3;
								attackCount = 0;
								alternateSet = true;
								setPattern(4, 0);				
							}
							
							pendingMove = pickMove();
							
							if(pendingMove > -1)
							{
								state = 4;
								setPattern(7 + pendingMove,0);
								CareerData.addTrick(local, pendingMove, false);
								
							}
						}
						
						// Any change out of state 1 this call notifies CareerData.beginMove.
						if(state!=1)						
							CareerData.beginMove(local);						
						break;
									
			// State 2: a move picked mid-sequence first records the turns so far (only past step
			// 1), then switches to state 4.
			case 2:		pendingMove = pickMove();
						if(pendingMove!=-1)
						{
							// Turn trick id is 24 after a reversal, otherwise base 5 when leftward
							// or 10, plus comboCount.
							if(step>1)
								if(pendingSpecial)
								{
									CareerData.addTrick(local, 24, true);
									pendingSpecial = false;
								}
								else
									CareerData.addTrick(local, (leftward?5:10) + comboCount, true);
								
							CareerData.addTrick(local, pendingMove, false);								
							CareerData.beginMove(local);
							
							state = 4;
							setPattern(7 + pendingMove,0);
							turnCounter++;
							break buildDriver;
						}
						
						advanceProgress();
						
						// Each completed pattern counts one turn. Holding a steering key
						// continues: the opposite key reverses direction, records the turns so far
						// when more than one, and marks pendingSpecial; otherwise pattern 3 and 14
						// swap (17-index) to follow the new parity. patternProgress is carried
						// over so leftover ticks are kept.
						if(stepComplete)
						{
							int v;
							comboCount++;										
							turnCounter++;							
							if(checkInput((byte)2, false) || checkInput((byte)3, false))
							{
								if(pendingSpecial)
								{
									CareerData.addTrick(local, 24, true);
									pendingSpecial = false;
									comboCount = 1;
								}
								stepComplete = false;
								v = patternProgress;
								if(leftward && checkInput((byte)2, false) || (!leftward && checkInput((byte)3,false)))
								{
									if(comboCount>1)
										CareerData.addTrick(local, (leftward?5:10) + comboCount - 1, true);
									leftward = !leftward;
									comboCount = 1;
									pendingSpecial = true;
									setPattern(patternIndex,0);
								}
								else
									setPattern(17-patternIndex,0);
								patternProgress = v;							
							}
							else
							{
								// No steering key held: back to state 1 and record the sequence.
								state = 1;
								setPattern(1,1);
								if(pendingSpecial)
								{
									CareerData.addTrick(local, 24, true);								
									pendingSpecial = false;
								}
								else
									CareerData.addTrick(local, (leftward?5:10) + comboCount - 1, true);
							}
						}
						break buildDriver;
						
			// State 3: a move picked here records the base action first, if step 8 was reached.
			case 3:		pendingMove = pickMove();
			
						if(pendingMove>-1)
						{
							if(step>=8)
								CareerData.addTrick(local, (alternateSet?15:18), true);																											
							CareerData.addTrick(local, pendingMove, false);
							CareerData.beginMove(local);
							
							state = 4;
							setPattern(7 + pendingMove,0);
						}
											
						if(groundLevel-depth<100 && verticalSpeed>0)							
							inputEnabled = false;
						
						if(pendingMove==-1)
						{
							advanceProgress();
								
							if(stepComplete)
							{
								attackCount++;															
								// Holding the key that started it repeats the pattern; releasing
								// returns to state 1 with trick base plus repetitions minus one.
								if(!alternateSet && checkInput((byte)1, false) || alternateSet && checkInput((byte)0,false))
									stepComplete = false;
								else
								{
									state = 1;										
									setPattern(1,1);
									if(alternateSet)
										CareerData.addTrick(local, 15 + attackCount - 1, true);
									else
										CareerData.addTrick(local, 18 + attackCount - 1, true);											
								}
							}
							else
							if(step>9 && inputEnabled)
							if(checkInput((byte)2, false))
							{
								// Past step 9 with input enabled, steering turns the action into a
								// state-2 turn sequence and records the base action.
								state = 2;
								comboCount = 0;
								leftward = false;									
								CareerData.beginMove(local);
								if(alternateSet)
									CareerData.addTrick(local, 15, true);
								else
									CareerData.addTrick(local, 18, true);								
								setPattern(turnCounter % 2 == 0 ? 3 : 14,0);																		
							}
							else
							if(checkInput((byte)3, false))
							{
								state = 2;
								comboCount = 0;
								leftward = true;						
								CareerData.beginMove(local);
								if(alternateSet)
									CareerData.addTrick(local, 15, true);
								else
									CareerData.addTrick(local, 18, true);								
								setPattern(turnCounter % 2 == 0 ? 14 : 3, 0);									
							}
						}							
						break buildDriver;
						
						
			// State 4: while still at tick 0 with key 4 held, the pattern restarts each call and
			// points accrue per tick, so the move holds until key 4 is released; then it plays
			// through and returns to state 1 with pattern 6.
			case 4:		if(patternProgress==0 && checkInput((byte)4,false))
						{							
							setPattern(7 + pendingMove, 0);
							CareerData.addTrickPoints(pendingMove, CareerData.trickPoints[pendingMove]*GameState.ticks);
						}
						else
							advanceProgress();						
						if(stepComplete)
						{
							state = 1;
							setPattern(6,0);
						}
						break;
			
			// State 6: recovery after a knock-down landing; lateral and forward speed shrink by a
			// quarter per tick (800, 600, 450) until pattern 13 completes.
			case 6:			advanceProgress();
							for(int i=0;i<GameState.ticks;i++)
							{	
								horizontalSpeed = horizontalSpeed*3/4;
								speed = speed*3/4;
							}												
							if(stepComplete)
							{
								state = 0;						
								frameCode = 16;								
							}
							break;
													
			case 7:	
			// States 7 and 8: swinging on an obstacle. swingAngle runs 0..4096 with 2048 in the
			// middle; swingVelocity grows by 6 per tick up to ±96 in its current direction unless
			// the opposing key (key 2 while positive, key 3 while negative) brakes it by
			// swingAccel at upgrade level 2.
			case 8:		if(swingVelocity>0)
						{	
							if(checkInput((byte)2, false) && !checkInput((byte)3, false))
							{
								for(int i=0;i<GameState.ticks;i++)
								{
									swingVelocity -=swingAccel[CareerData.upgradeLevels[2]];
									swingAngle += swingVelocity;
								}
							}										
							else
							{
								for(int i=0;i<GameState.ticks;i++)
								{
									swingVelocity += 6;
									swingAngle += swingVelocity;
									if(swingVelocity>96)
										swingVelocity = 96;
								}
							}
						}
						else
						{
							if(checkInput((byte)3, false) && !checkInput((byte)2, false))
							{
								for(int i=0;i<GameState.ticks;i++)
								{
									swingVelocity += swingAccel[CareerData.upgradeLevels[2]];
									swingAngle += swingVelocity;
								}
							}
							else	
							{	
								for(int i=0;i<GameState.ticks;i++)
								{
									swingVelocity -= 6;
									swingAngle += swingVelocity;
									if(swingVelocity<-96)
										swingVelocity = -96;
								}
							}
						}						
						
						// swung out of the valid angle range
						if(swingAngle >= 4096 || swingAngle <= 0)
						{	obstacleType = -1;
							lastObstacle = -1;
							state = 1;
							controllable = false;
							inputEnabled = false;
							// Leaving through an end throws the character sideways at full lateral
							// speed toward that end and disables control until landing.
							horizontalSpeed = swingAngle<=0?-2560:2560;														 
							verticalSpeed = 0;
							inAir = true;
							setPattern(0,0);							
							CareerData.endTrick(local, true);
							break;
						}
						
						if(state == 7)
						{
							int shift = 0;
							// With more than four moves unlocked, keys 2, 1 and 3 pressed in that
							// order switch to state 8; a wrong key leaves comboStep unchanged.
							if(CareerData.unlockedMoves>4)
							{
								if(checkInput((byte)2, false) && comboStep == 0)
									comboStep++;
								else
								if(checkInput((byte)1, false) && comboStep ==1)
									comboStep++;
								else
								if(checkInput((byte)3, false) && comboStep == 2)
								{
									shift=1;
									comboStep = 0;
								}									
							}							
							if(shift==1)
							{
								state = 8;
								CareerData.beginMove(local);
								CareerData.addTrick(local, 23, true);
								setPattern(17, 0);
							}
						}
						else
						{							
							// State 8 plays pattern 17 once, then returns to state 7 and records
							// trick 22.
							advanceProgress();
							if(stepComplete)
							{
								inAir = false;
								state = 7;
								comboStep = 0;
								setPattern(16,0);
								CareerData.beginMove(local);
								CareerData.addTrick(local, 22, true);
							}
						}
						
						// Key 4 jumps off. The angle is the lateral gap to the neighbouring lane
						// on the held side, or ±120 when that lane is missing or empty (321);
						// horizontalSpeed = angle*-2560/180, so 120 gives -1706, and the jump
						// rises at -2560.
						if(checkInput((byte)4, true))
						{
							int angle = 0;
							if(checkInput((byte)2, false))
							{								
								if(obstacleIndex>0 && CareerData.obstacleX[obstacleIndex-1]!=321)
									angle = CareerData.obstacleX[obstacleIndex] - CareerData.obstacleX[obstacleIndex-1];
								else
									angle = 120;
							}
							else
							if(checkInput((byte)3, false))
							if(obstacleIndex<CareerData.obstacleX.length-1 && CareerData.obstacleX[obstacleIndex+1]!=321)		
								angle = CareerData.obstacleX[obstacleIndex] - CareerData.obstacleX[obstacleIndex+1];
							else
								angle = -120;
							obstacleType = -1;
							state = 1;
							verticalSpeed = -2560;
							horizontalSpeed = (angle * -2560)/180;							
							controllable = true;
							inputEnabled = true;
							inAir = true;
							setPattern(0,0);							
							MusicPlayer.playSound((byte)4,false, 0);
						}
						else
						{
							// Staying on earns trick 22 points per tick for the local character.
							if(local)
								CareerData.addTrickPoints(22, CareerData.trickPoints[22]*GameState.ticks);
						}
						
						break;

			// State 10: the same balance as states 7 and 8 but on keys 0 and 1 with upgrade level
			// 3, and swingOffset pushes the angle further in its current direction on each
			// unbraked tick.
			case 10:	controllable = true;
						if(swingVelocity>0)
						{													
							if(checkInput((byte)0, false) && !checkInput((byte)1, false))
							{
								for(int i=0;i<GameState.ticks;i++)
								{
									swingVelocity -=swingAccel[CareerData.upgradeLevels[3]];
									swingAngle += swingVelocity;
								}
							}										
							else
							{
								for(int i=0;i<GameState.ticks;i++)
								{
									swingVelocity += 6;
									swingAngle += swingVelocity + swingOffset;
									if(swingVelocity>96)
										swingVelocity = 96;
								}
							}
						}
						else
						{
							if(checkInput((byte)1, false) && !checkInput((byte)0, false))
							{
								for(int i=0;i<GameState.ticks;i++)
								{
									swingVelocity += swingAccel[CareerData.upgradeLevels[3]];
									swingAngle += swingVelocity;
								}
							}
							else	
							{	
								for(int i=0;i<GameState.ticks;i++)
								{
									swingVelocity -= 6;
									swingAngle += swingVelocity - swingOffset;
									if(swingVelocity<-96)
										swingVelocity = -96;
								}
							}
						}						
						
						// Losing balance here ends the chain without scoring and knocks the
						// character down.
						if(swingAngle >= 4096 || swingAngle <= 0)
						{	
							CareerData.endTrick(local, false);
							knockDown();
							break;
						}												
						
						if(checkInput((byte)2, false))
						{
							// Half-rate steering: the shift applies to 170*ticks, giving 85 per
							// tick.
							horizontalSpeed -= 170 * (GameState.ticks)>>1;
							if(horizontalSpeed < -2560)	 
								horizontalSpeed = -2560;								
						}
						else
						if(checkInput((byte)3, false))
						{
							horizontalSpeed += 170 * (GameState.ticks)>>1;
							if(horizontalSpeed > 2560)	 
								horizontalSpeed = 2560;
						}						
									
						// Key 4 clicked jumps straight up out of the balance.
						if(checkInput((byte)4, true))
						{
							state = 1;
							verticalSpeed = -2560;																						
							inAir = true;
							inputEnabled = true;
							controllable = true;							
							setPattern(0,0);							
							MusicPlayer.playSound((byte)4,false,0);
						}
						else
						{
							if(local)
								CareerData.addTrickPoints(21, CareerData.trickPoints[21]*GameState.ticks);
						}
						
						// swingOffset starts at 0 on entry and rises every third frame, so balance
						// gets harder the longer it lasts.
						if(GameState.frameCounter % 3 == 0)
							swingOffset++;
																								
						break;

			// State 11: releasing key 4 launches upward; while it is held lift charges, and past
			// 75 the frame switches to 16.
			case 11:		if(!checkInput((byte)4,false))	
							{							
								state = 1;							
								verticalSpeed = -2560;
								inAir = true;
								inputEnabled = true;
								controllable = true;
								obstacleType = -1;							
								setPattern(0,0);
								MusicPlayer.playSound((byte)4,false,0);
							}
							lift += 10;
							if(lift>75)	
								frameCode = 16;														
							if(lift > 2133)	
								lift = 2133;							
							break;
			default:
							break;
		}
		
		// The cooldown counts calls, not ticks.
		if(actionCooldown>0)
			actionCooldown--;
		

		if(CareerData.activeChallenge==-1)
		if(local && CareerData.gameMode==0 && (CareerData.segmentFlags[currentSegment % 10] & 4)!=0)
		{
			CareerData.atDestination = true;
			if(!CareerData.visitedDestinations[CareerData.difficulty][CareerData.segmentDestinations[currentSegment % 10]])
			{
				GameState.setAction(103);
				CareerData.chosenDestination = CareerData.segmentDestinations[currentSegment % 10];
			}
		}
		
		/*
		 * 
		 * ############################################
		 * movement
		 *
		 */
		
		
		int shift = 0;
		
		// update positions
		prevPosX = posX;
		// Swinging states keep posX fixed; otherwise posX moves by horizontalSpeed*ticks>>8, so
		// 2560 over 2 ticks moves 20.
		if(state!=7 && state!=8)
		{
			shift += horizontalSpeed*GameState.ticks;
			posX += shift >> 8;
			
			// Curved segments drift the character against the curve's sign, scaled by
			// speed/maxSpeed, so a stopped character does not drift.
			if(CareerData.segmentCurves[CareerData.curveSegment]!=0)
			{
				shift = CareerData.curveDrift[Math.abs(CareerData.segmentCurves[CareerData.curveSegment])] * GameState.ticks * speed / maxSpeed;
				if(CareerData.segmentCurves[CareerData.curveSegment]>0)
					posX -= shift;
				else
					posX += shift;
			}
		}
		
				
		// Walls at ±320 with a 10-unit margin: in state 0 the character bounces back at half speed
		// but at least 640 away from the wall; in other states lateral motion stops.
		if(posX-10<-320)
		{
			posX = -310;	
			if(state==0)
			{
				horizontalSpeed = -horizontalSpeed >> 1;			
				if(horizontalSpeed<640)
					horizontalSpeed = 640;
			}
			else
				horizontalSpeed = 0;
		}
		else
		if(posX+10>320)		
		{			
			posX = 310;
			if(state==0)
			{
				horizontalSpeed = -horizontalSpeed >> 1;			
				if(horizontalSpeed>-640)
					horizontalSpeed = -640;
			}
			else
				horizontalSpeed = 0;
		}
		
		// update obstacles
		prevDepth = depth;
		
		// Lanes are interpolated between the current and target segment by drop_/8192: x from 100
		// to 200 with drop_ 4096 gives 150. A lane is marked 321 when it is empty in either
		// segment.
		int drop_ = distance - CareerData.segmentStart[currentSegment];					
		for(int i=0;i<4;i++)
		{
			if(CareerData.segmentObstacleX[currentSegment][i]!= 321 && CareerData.segmentObstacleX[targetSegment][i]!= 321)
			{
				CareerData.obstacleX[i] = CareerData.segmentObstacleX[currentSegment][i] + ((CareerData.segmentObstacleX[targetSegment][i] - CareerData.segmentObstacleX[currentSegment][i])*drop_ >> 13);
				CareerData.obstacleHeight[i] = CareerData.segmentObstacleHeight[currentSegment][i] + ((CareerData.segmentObstacleHeight[targetSegment][i] - CareerData.segmentObstacleHeight[currentSegment][i])*drop_ >> 13);
			}
			else
				CareerData.obstacleX[i] = 321;
		}
		
		// update depth (jumps)
		boolean offobs = false;
		boolean collide = false;
		
		// Already attached: detach when the lane empties or its piece changes to one that does not
		// continue the current one.
		if(obstacleType!=-1)
		{   if(CareerData.obstacleX[obstacleIndex]==321)
				offobs = true;
			
			if(CareerData.segmentObstacles[targetSegment][obstacleIndex]!=lastObstacle)
			{
				offobs = true;
				int from = CareerData.segmentObstacles[currentSegment][obstacleIndex];
				int to = CareerData.segmentObstacles[targetSegment][obstacleIndex];				
				// The next piece continues the ride only if its column 8 equals obstacleType and
				// the pairs from[5]/to[4], from[0]+from[1]/to[0] and from[3]/to[2] match.
				if(CareerData.segmentObstacleX[targetSegment][obstacleIndex]!= 321)
				if(CareerData.obstacleTypes[to][8]==obstacleType)
				if(CareerData.obstacleTypes[from][5]==CareerData.obstacleTypes[to][4])
				if(CareerData.obstacleTypes[from][0] + CareerData.obstacleTypes[from][1] == CareerData.obstacleTypes[to][0])
				if(CareerData.obstacleTypes[from][3]==CareerData.obstacleTypes[to][2])				
				{	lastObstacle = to;		
					offobs = false;}				
			}		
			
			// Detaching lands in state 0 if at or below groundLevel, otherwise falls without
			// input; collide records this for the checks below.
			if(offobs)			
			{	
				CareerData.finishMove(local);
				if(depth>=groundLevel)
				{
					depth = groundLevel;
					state = 0;
					inAir = false;
				}
				else				
				{
					state = 1;
					inAir = true;
					inputEnabled = false;
					setPattern(0,0);					
				}						
	
				obstacleIndex = 0;
				obstacleType = -1;
				lastObstacle = -1;
				verticalSpeed = 0;
				collide = true;
			}
			else
			if(obstacleType==1)
			{
				// Standing on top: moving beyond half the width plus 20 on either side drops into
				// free fall with input enabled.
				int w = (CareerData.obstacleTypes[CareerData.segmentObstacles[currentSegment][obstacleIndex]][6]+40)>>1;
				
				if(posX<CareerData.obstacleX[obstacleIndex]-w || posX>CareerData.obstacleX[obstacleIndex]+w)
				{	
					state = 1;
					inAir = true;
					inputEnabled = true;

					obstacleType = -1;
					lastObstacle = -1;
					verticalSpeed = 0;
					setPattern(0,0);					
				}			
			}
			else
			{
				// Swinging: posX follows the lane and horizontalSpeed takes the lane's slope, the
				// segment-to-segment x difference <<8>>13.
				posX = CareerData.obstacleX[obstacleIndex];
				horizontalSpeed = (CareerData.segmentObstacleX[targetSegment][obstacleIndex]-CareerData.segmentObstacleX[currentSegment][obstacleIndex])<<8>>13;
			}
		}
	
		// update obstacles
		for(int i=0;i<4;i++)
		{			
			// A free character in states 0, 7, 8, 10, 11 or in the air checks every occupied lane.
			if(CareerData.obstacleX[i]!=321)
			if(obstacleType==-1)
			if(state == 0 || state == 11 || state == 7 || state == 8 || state == 10 || inAir)
			{				
				// Obstacles whose column 8 is 1 can be landed on: falling with depth from 5 above
				// to 35 below their top and inside the half-width attaches on top.
				if(CareerData.obstacleTypes[CareerData.segmentObstacles[currentSegment][i]][8]==1)
				{
					if(collide) 
						collide = true;
					
					int w = CareerData.obstacleTypes[CareerData.segmentObstacles[currentSegment][i]][6]>>1;
					
					if(depth-35 <= CareerData.obstacleHeight[i])							
					{
						if(depth+5 >= CareerData.obstacleHeight[i])
						if(verticalSpeed>=0)
						if(posX>CareerData.obstacleX[i]-w && posX<CareerData.obstacleX[i]+w)						
						{
							obstacleType = 1;
							obstacleIndex = i;
							lastObstacle = CareerData.segmentObstacles[currentSegment][obstacleIndex];
							// If a ride ended earlier in this call, the character is put on the
							// ground in state 0 instead.
							if(collide)
							{
								inAir = false;
								depth = groundLevel;
								state = 0;
							}
						}
					}
					else
					if(posX>CareerData.obstacleX[i]-w && posX<CareerData.obstacleX[i]+w && 
						(prevPosX>CareerData.obstacleX[i]-w && prevPosX<CareerData.obstacleX[i]+w))
					{
						// Lower than that and inside the width at both this and the previous
						// position: knock down and push toward the track centre.
						if(obstacleType!=1 && depth>CareerData.obstacleHeight[i])
						{
							knockDown();
							if(CareerData.obstacleX[i]<0)
								horizontalSpeed = 1280;
							else
								horizontalSpeed = -1280;
						}						
					}
					else
					if(posX>CareerData.obstacleX[i]-(w+40) && posX<CareerData.obstacleX[i]+(w+40))
					{
						// Within 40 outside the edge, the character is pushed back out on the side
						// it came from.
						if(prevPosX>CareerData.obstacleX[i])
							posX = CareerData.obstacleX[i]+(w+40)+1;
						else
							posX = CareerData.obstacleX[i]-(w+40)-1;
					}
				}
				else
				{
					if(collide) 
						collide = true;
					
					// Other obstacles use the interval swept between prevPosX and posX, so a fast
					// move cannot pass over them.
					int lx1,lx2;					
					if(posX<prevPosX)
					{
						lx1 = posX;
						lx2 = prevPosX;
					}
					else					
					{
						lx1 = prevPosX;
						lx2 = posX;
					}
					
					// Catching needs falling, controllable, the same depth window and a lane
					// within 40 of the swept path. A running turn or action is recorded first,
					// then the character swings in state 7 from the centre angle.
					if(depth-35 <= CareerData.obstacleHeight[i])							
					{
						if(depth+5 >= CareerData.obstacleHeight[i])
						if(verticalSpeed>=0)
						if(controllable)
						if(CareerData.obstacleX[i]+40>=lx1 && CareerData.obstacleX[i]-40<=lx2)								
						{							
							if(state==2 && step > 1)
								if(leftward)
									CareerData.addTrick(local, 5 + comboCount, true);
								else
									CareerData.addTrick(local, 10 + comboCount, true);
							else
							if(state==3 && attackCount>0)
								if(alternateSet)
									CareerData.addTrick(local, 15 + attackCount - 1, true);
								else
									CareerData.addTrick(local, 18 + attackCount - 1, true);
							
							obstacleIndex = i;
							lastObstacle = CareerData.segmentObstacles[currentSegment][obstacleIndex];
							obstacleType = CareerData.obstacleTypes[lastObstacle][8];
							inAir = false;
							state = 7;
							comboStep = 0;
							swingVelocity = KeyInput.random.nextInt()>0?1:-1;							
							swingAngle = 2048;
							CareerData.addTrick(local, 22, true);							
						}
					}					
					else
					if(CareerData.obstacleX[i]+20 >= lx1 && CareerData.obstacleX[i]-20 <= lx2)
					{
						// Below the catch window, passing within 20 bounces the character 21 off
						// to its previous side.
						if(prevPosX>CareerData.obstacleX[i])
						{
							posX = CareerData.obstacleX[i]+(20)+1;
							horizontalSpeed = 1280;
						}
						else
						{
							posX = CareerData.obstacleX[i]-(20)-1;
							horizontalSpeed = -1280;
						}
					}												
				}
			}										
		}
				
		
		// While attached, depth follows the obstacle top and state 7 shows frame 9.
		if(obstacleType!=-1)
		{
			if(state == 7)
				frameCode = 9;			
			depth = CareerData.obstacleHeight[obstacleIndex];
		}
		
		shift = 0;
		if(inAir)
		{
			for(int i=GameState.ticks;i > 0;i--)
			{	
				// Gravity adds 341 per tick and the summed velocities are shifted by 8: one tick
				// from -2560 gives -2219 and depth moves by -9.
				verticalSpeed += 341;
				shift += verticalSpeed;
			}						
			depth += shift >> 8;
						
			// Landing happens on reaching groundLevel or while standing on an obstacle top.
			if(depth >= groundLevel || obstacleType==1)
			{
				// A knocked-down character lands into state 6, with a burst of 30 particles for
				// the local one.
				if(state ==5)
				{
					depth = groundLevel;
					state = 6;
					inAir = false;
					if(local)
					for(int i=0;i<30;i++)
					{	
						int trickObj = CareerData.particleTypes[Math.abs(KeyInput.random.nextInt()) % CareerData.particleTypes.length];
						Draw.addParticle(screenX, -10,(byte)(KeyInput.random.nextInt()%240/40), (byte)-(6+Math.abs(KeyInput.random.nextInt()%240/40)), (byte)0x00, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)20, trickObj, (byte)0);
					}
					
					setPattern(13,0);
				}								
				else
				if(state == 2 && step<3 || state == 3 && step<8 || state == 4 && step<frametable[7+pendingMove].length-3)
				{							
					// Landing too early crashes: a turn before step 3, an action before step 8, or
					// a move more than two frames from its end.
					CareerData.endTrick(local, false);
					knockDown();
				}
				else
				{					
					// Otherwise an early turn (step<5) kicks sideways by pattern and parity; a
					// late action or move stuns for 12, blocks key 0 for 12 calls and resets the
					// local chain; a clean finish stuns for 4.
					if(state == 2 && step<5)
					{									
						if(!(turnCounter%2==1 && patternIndex==14) && !(turnCounter%2==0 && patternIndex==3))
							horizontalSpeed = -1280;
						else
							horizontalSpeed = 1280;
					}
					else
					if(state == 3 && step<10 || state == 4 && step<frametable[7+pendingMove].length-1)
					{
						stunTimer = 12;
						actionCooldown = 12;
						if(local)
							CareerData.trickChain = 0;
					}
					else
						stunTimer = 4;
					
								
					// On an obstacle top depth keeps the obstacle height.
					if(obstacleType!=1)
						depth = groundLevel;
					
					if(local)
					{
						if(state == 2)
						{							
							turnCounter++;
							if(pendingSpecial)
							{
								CareerData.addTrick(local, 24, true);
								pendingSpecial = false;
							}
							else
							if(leftward)							
								CareerData.addTrick(local, 5 + comboCount, true);
							else
								CareerData.addTrick(local, 10 + comboCount, true);
						}
						else
						if(state == 3)
							if(alternateSet)
								CareerData.addTrick(local, 15 + attackCount, true);
							else
								CareerData.addTrick(local, 18 + attackCount, true);
							
						// Starts the 30-tick wait after which state 0 closes the chain.
						if(!CareerData.cueDisabled)
							cueTimer = 0;
						CareerData.finishMove(local);
					}
										
					state = 0;
					frameCode = 16;					
					inAir = false;
				}
			}
		}
		else if(state!=7&& state!=8 && obstacleType == -1)
			depth = groundLevel;
		// Computed after every branch so draw and drawRope see the final depth.
		bobOffset = ((depth-groundLevel) * 3)/4;
		
		// Only visible characters are queued, and during a challenge only the local one.
		if(onScreen)
		if(CareerData.activeChallenge==-1 || mode==0)
			CareerData.queueAvatar(this);				
	}
	
	/**
	 * Adds elapsed ticks to patternProgress and converts them into a frame index; past the last
	 * frame it wraps and sets stepComplete, which stays set until a case or setPattern clears it.
	 * Pattern 7 {4,20,22,25} at progress 13 gives step 3, which reaches its 3 frames, so progress
	 * becomes 1, step 0 and frame 20.
	 */
	public final void advanceProgress()
	{				
		patternProgress += GameState.ticks*30/30;
		
		step = patternProgress/frametable[patternIndex][0];
		if(step >= frametable[patternIndex].length-1)
		{
			stepComplete = true;
			patternProgress -= (frametable[patternIndex].length-1)*frametable[patternIndex][0];
			step = patternProgress/frametable[patternIndex][0];			
		}
		frameCode = frametable[patternIndex][step+1];
	}

	/**
	 * Reports whether a key is held (or just clicked when justClicked) for the local character, or
	 * makes up a decision for rivals. During actions 114 and 101 no key counts.
	 */
	private boolean checkInput(byte key, boolean justClicked)
	{
		boolean pressed = false;
		
		if(GameState.action == 114 || GameState.action == 101)
			return false;
		
		// challenge 6 swaps the controls
		if(CareerData.activeChallenge!=-1)
		if(CareerData.challengeType == 6)
		{
			if(key==1)
				key=0;
			else
			if(key==0)
				key=1;
			else
			if(key==2)
				key=3;
			else
			if(key==3)
				key=2;
		}
		
		
		if(local)
		{
			if(KeyInput.isPressed(key,justClicked))
				pressed = true;
		}
		else
		{
			// Rivals answer only keys 2, 3 and 4, and never when characterType is 4. In the air,
			// key 2 or 3 is pressed while rising on the negative or positive side of posX; on the
			// ground each is a 1 in 20 chance per query, or forced toward the centre when aligned.
			// Key 4 is pressed while rising.
			switch(key)
			{
			case 2:
			{
				if(characterType==4)
					break;
				if(inAir)
				{
					if(verticalSpeed<0 && posX<0)
						pressed = true;
					break;
				}
				if(KeyInput.randomInt(20)==0)
					pressed = true;
				if(aligned && posX>0)
					pressed = true;				
				break;
			}
			case 3:
			{
				if(characterType==4)
					break;
				if(inAir)
				{
					if(verticalSpeed<0 && posX>0)
						pressed = true;					
					break;
				}
				if(KeyInput.randomInt(20)==0)
					pressed = true;
				if(aligned && posX<0)
					pressed = true;				
				break;
			}
			case 4:
			{
				if(characterType==4)
					break;
				if(inAir)
					if(verticalSpeed<0)
						pressed = true;
				break;
			}
			default:
				break;
			}
		}
		
		return pressed;
	}
	
	/**
	 * Puts the character in state 5: upward at -3413, speed halved and capped at 333, pattern 12,
	 * sound 3, and for the local one vibration and loss of the combo. characterType 4 is never
	 * knocked down; a chain waiting in state 0 is ended first.
	 */
	public final void knockDown()
	{	
		if(characterType==4)
			return;				
		if(state==0 && cueTimer>0)
			CareerData.endTrick(local, true);
		state = 5;
		verticalSpeed = -3413;
		speed /= 2;
		if(speed>1000/3)
			speed = 1000/3;
		obstacleType = -1;
		inAir = true;
		setPattern(12,0);
		MusicPlayer.playSound((byte)3,false,0);
		if(local)
		{
			KeyInput.vibrate(200);
			CareerData.comboActive = false;
		}
	}
	
	/**
	 * With key 4 held returns move 4, or 0 to 3 when key 3, 2, 0 or 1 is also held and more moves
	 * than that number are unlocked, checked in that order; returns -1 without key 4.
	 */
	private int pickMove()
	{
		int v = -1;
		
		if(checkInput((byte)4,false))
		{
			v = 4;
		
			if(checkInput((byte)3, false) && CareerData.unlockedMoves>0)
				v = 0;
			else
			if(checkInput((byte)2, false) && CareerData.unlockedMoves>1)
				v = 1;
			else
			if(checkInput((byte)0, false) && CareerData.unlockedMoves>2)
				v = 2;
			else
			if(checkInput((byte)1,false) && CareerData.unlockedMoves>3)
				v = 3;								
		}
		
		return v;
	}
	
	/**
	 * Push added to each unbraked swing step in state 10; reset to 0 when state 10 starts.
	 */
	private int swingOffset;	
	/**
	 * Balance angle between 0 and 4096, 2048 centred; reaching either end ends the swing.
	 */
	public int swingAngle;
	private int swingVelocity;	
	/**
	 * Braking per tick when pushing against the swing, indexed by an upgrade level 0..2.
	 */
	private static int[] swingAccel = new int[]{6,8,10};
}
