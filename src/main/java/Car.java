/*
 * Simulates and draws one racer on a pseudo-3D track, either the human player (level 0) or a
 * computer-driven opponent. start() resets the racer; update() moves it forward along the track
 * from its speed, and updateMotion() runs the per-state trick and steering machine, the sideways
 * move and walls, then updateSegments() for lane objects and updateAirborne() for gravity and
 * landings. paint() and paintTrail() then draw the sprite, overlays, a trail of triangles and a
 * shadow. All input passes through canAct(), which reads keys for the human and applies simple
 * rules for opponents, so every state change works for both. Much state is shared through RaceView
 * statics and through the static ANIMATIONS, boardPoints and projectedPoints tables, which every
 * Car reads and writes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Car
{
    /**
     * True only for the car started with level 0; it gates key input, scoring, messages, the photo
     * and particle features, and the unscaled sprite path.
     */
    public boolean isHuman;
    /**
     * Read by the switch in updateMotion: 0 on the ground, 1 airborne, 2 spinning, 3 flipping, 4
     * grabbing, 5 crashed and in the air, 6 recovering, 7 and 8 balancing on a lane object, 10
     * balancing on the ground, 11 holding key 4, 12 flash overlay, 13 frozen for the photo shot.
     */
    public int state;
    /**
     * Five entries, matching the five kinds that KIND_SPRITE_BASE covers.
     */
    public static final short[] imageIds = new short[]
    {
        21, 24, 27, 30, 45
    };
    // First sprite index of each kind
    public static final short[] KIND_SPRITE_BASE = new short[]
    {
        58, 97, 136, 175, 344
    };
    /**
     * Index 0 to 4 into KIND_SPRITE_BASE; kind 4 is never knocked down by crash() and, as an
     * opponent, never gets steering or key 4 input from canAct.
     */
    public int kind;
    /**
     * Low 8 bits are an offset added to the kind's sprite base and bit 256 asks for a mirrored
     * drawing; updateMotion sets plain offsets such as 16, while advanceAnimation copies row entries
     * such as 263.
     */
    public int frame;
    /**
     * 0 or 2, passed to Draw as the last argument; recomputed in paint and read by the next
     * updateMotion to choose which way the lean frames run.
     */
    public int flip;
    /**
     * Used on both axes when an opponent is drawn; the photo shot also scores cars[1] by this
     * value.
     */
    public int scale;
    public int lives;
    /**
     * Race placing, 0 for the leader; set by RaceView in race mode.
     */
    public int rank;
    /**
     * Set to -1 by RaceView when the car is launched off a ramp; 1 would draw the trail after the
     * rails.
     */
    public int drawLayer;
    /**
     * -1 draws the score normally; 0 and up reveal its digits from the top down.
     */
    public int scoreReveal = -1;
    public int lastTrick;
    public int airTime;
    /**
     * 0 for the human; an opponent's level scales its speed handicap in update().
     */
    public int level;
    /**
     * Set each updateMotion when distance is less than 60000 ahead of and more than 4096 behind
     * cars[0]; only such opponents are drawn, get the slope boost and are checked for collisions.
     */
    public boolean nearPlayer;
    /**
     * Opponents only: refreshed from RaceView.hasHazardAhead on every ticked accelerating update
     * and used by canAct to steer.
     */
    public boolean hazardAhead;
    /**
     * State 12 counts flashTicks up each update and, once it passes 30, goes back to returnState;
     * the white fill shows only while flashTicks is 0.
     */
    public int returnState;
    public int flashTicks;
    /**
     * States of cars[0] and cars[1] taken when the photo shot starts, written back by the human car
     * when it ends.
     */
    public int[] savedStates = new int[2];
    /**
     * Updates spent in state 13; doubled and passed to drawBigNumber while the photo view shows.
     */
    public int shotTicks;
    /**
     * 1000 for a centred hit before penalties, 0 for a miss; added to RaceView.photoScore.
     */
    public int shotScore;
    // Each animation: ticks per frame, then the frame list
    public static final int[][] ANIMATIONS = new int[][]
    {
        new int[]
        {
            4, 17, 18, 19, 19, 19, 19, 19, 19, 19,
            19, 19, 19, 19, 19, 19, 19, 19, 19, 19,
            19, 19, 19, 19, 19, 19, 19, 19, 19, 19
        }, new int[]
        {
            2, 18, 19, 19, 19, 19, 19, 19, 19, 19,
            19, 19, 19, 19, 19, 19, 19, 19, 19, 19,
            19, 19, 19, 19, 19, 19, 19, 19, 19
        }, new int[]
        {
            3, 263, 263, 7, 7, 8, 8
        }, new int[]
        {
            3, 265, 265, 9, 9, 264, 264
        }, new int[]
        {
            3, 11, 11, 12, 12, 13, 13, 14, 14, 15,
            15, 15, 3
        }, new int[]
        {
            3, 15, 15, 14, 14, 13, 13, 12, 12, 11,
            11, 11, 3
        }, new int[]
        {
            2, 19, 19, 19, 19, 19, 19, 19, 19, 19,
            19, 19, 19, 19, 19, 19, 19, 19, 19, 19,
            19, 19, 19, 19, 19, 19, 19, 19
        }, new int[]
        {
            4, 20, 22, 25
        }, new int[]
        {
            4, 22, 24, 25
        }, new int[]
        {
            4, 21, 21, 18
        }, new int[]
        {
            4, 23, 23, 18
        }, new int[]
        {
            4, 24, 24, 25
        }, new int[]
        {
            8, 26
        }, new int[]
        {
            6, 27, 27, 27, 16
        }, new int[]
        {
            3, 7, 7, 263, 263, 264, 264
        }, new int[]
        {
            3, 30, 9, 265, 265, 8, 8
        }, new int[]
        {
            20, 38
        }, new int[]
        {
            3, 264, 264, 264, 263, 263, 7, 7, 8, 8,
            265, 265, 9
        }
    };
    /**
     * Grows by 75 per update in state 11, capped at 4267; cleared in state 0.
     */
    public int charge;
    /**
     * Per-tick vertical rate, applied to height shifted down 8 bits; negative goes up because a
     * smaller height is higher. Gravity adds 1364 per tick, jumps start at -5120 and crashes at
     * -6826.
     */
    public int velocityY;
    /**
     * Sideways rate applied to posX shifted down 8 bits per tick; steering keeps it within
     * -5120..5120.
     */
    public int velocityX;
    /**
     * Sideways place on the road; updateMotion clamps it to -310..310.
     */
    public int posX;
    /**
     * Place along the track; update() adds speed once per tick.
     */
    public int distance;
    /**
     * posX before this update's move; updateSegments spans prevX to posX so a fast sideways move
     * cannot skip an object.
     */
    public int prevX;
    public int prevDistance;
    /**
     * Forward distance per tick: grows toward targetSpeed in states 0, 7 and 10, drops by 66 per
     * tick while braking.
     */
    public int speed;
    /**
     * Larger values are lower; equals groundHeight on the ground and laneY of the object while
     * riding one.
     */
    public int height;
    public int prevAltitude;
    public boolean airborne;
    public boolean braking;
    /**
     * Road height under the car, set outside this class; reaching it is a landing.
     */
    public int groundHeight;
    /**
     * segment and nextSegment index RaceView's per-segment tables; updateSegments interpolates
     * lane objects between them.
     */
    public int segment;
    public int nextSegment;
    /**
     * Speed cap rebuilt on each accelerating tick; it also divides the curve drift, which is why
     * start() gives it 1 rather than 0.
     */
    public int targetSpeed;
    /**
     * -1 when on no object, otherwise column 8 of the ridden object in segmentZones; type 1
     * objects are stood on and checked by width, other types pin posX to the lane.
     */
    public int railType;
    /**
     * Object id taken from zoneNumber; updateSegments follows it into the next segment when the
     * zones join up.
     */
    public int railObject;
    /**
     * Lane 0..3 of the ridden object.
     */
    public int railLane;
    /**
     * Three quarters of height minus groundHeight, so negative while above the ground; paintTrail
     * lifts the trail and shrinks the shadow by it.
     */
    public int cameraLift;
    /**
     * Ticks of landing pose left; while above 0, state 0 shows frame 16.
     */
    public int landTimer;
    /**
     * spinRight picks message base 5 (true) or 10, spinReversed makes the next spin message 24,
     * and flipForward picks base 15 or 18.
     */
    public boolean spinRight;
    public boolean spinReversed;
    public boolean flipForward;
    /**
     * spinCount and flipCount count finished loops and are added to those bases; turnCount counts
     * spin loops, and its parity picks row 3 or 14 and swaps the mirror in paint.
     */
    public int spinCount;
    public int turnCount;
    public int flipCount;
    public int screenPosX;
    public int screenPosY;
    public int shadowY;
    /**
     * Row of ANIMATIONS in play; animTime grows by two per tick, animFrame is derived from it, and
     * animDone is set once the row wraps.
     */
    public int animation;
    public int animTime;
    public int animFrame;
    public boolean animDone;
    /**
     * When false the car cannot catch a lane object in updateSegments; cleared after falling off
     * one.
     */
    public boolean railsEnabled;
    /**
     * Allows spins, flips and grabs in the air; cleared once falling within 100 of the ground.
     */
    public boolean tricksEnabled;
    /**
     * -1 for none; 0 to 4 from pickAction select row 7 + trick; 21 is stored on ground balance and
     * reused as a message id.
     */
    public int trick;
    /**
     * -1 when idle; a human landing while RaceView.messageDone is false sets it to 0, then state 0
     * counts ticks and calls RaceView.endRace at 15.
     */
    public int comboTimer;
    /**
     * Updates before key 0 may start ground balancing again; 12 after a rough landing.
     */
    public int jumpCooldown;
    /**
     * Must stay strictly between 0 and 4096; starts at 2048, and leaving the range ends a rail or
     * ground balance.
     */
    public int balance;
    /**
     * Per-tick change of balance, seeded with +1 or -1 at random; its sign decides which key
     * corrects it.
     */
    public int balanceSpeed;
    /**
     * Extra drift in state 10, reset to 0 when that state starts.
     */
    public int balanceDrift;
    /**
     * Correction per tick, indexed by RaceView.gearLevels[2] on objects or [3] on the ground, so
     * those levels must be 0..2.
     */
    public static final int[] BALANCE_STEPS =
    {
        12, 16, 20
    };
    /**
     * Six x, y, z offsets forming two quads behind the car; static and shared, and paintTrail
     * rewrites their x values while moving, so every car drawn shifts the same points.
     */
    public static int[][] boardPoints = new int[][]
    {
        new int[]
        {
            - 5, 0, 0
        }, new int[]
        {
            5, 0, 0
        }, new int[]
        {
            - 5, 0, -512
        }, new int[]
        {
            5, 0, -512
        }, new int[]
        {
            - 5, 0, -1024
        }, new int[]
        {
            5, 0, -1024
        }
    };
    /**
     * Screen x, y per boardPoints entry, copied from RaceView.screenX and screenY after each
     * project call.
     */
    public static int[][] projectedPoints = new int[boardPoints.length][2];
    /**
     * Quads to draw; grows by one per painted frame up to 2, so the first frame after a reset
     * draws only the nearest quad.
     */
    public static int trailCount;
    /**
     * For each quad, two triangles given as indices into projectedPoints.
     */
    public static final int[][][] BOARD_TRIANGLES = new int[][][]
    {
        new int[][]
        {
            new int[]
            {
                0, 1, 2
            }, new int[]
            {
                1, 2, 3
            }
        }, new int[][]
        {
            new int[]
            {
                2, 3, 4
            }, new int[]
            {
                3, 4, 5
            }
        }
    };
    /**
     * Progress 0..2 through the key 2, key 1, key 3 sequence read by checkCombo.
     */
    public int comboStage;

    /**
     * Resets the car for a race; cars[0] must be started first, because trackType 0 opponents are
     * placed from its distance.
     */
    public final void start(int level)
    {
        this.level = level;
        isHuman = this.level == 0;
        state = 0;
        trick = -1;
        jumpCooldown = 0;
        posX = 0;
        // Every car starts at RaceView.timeNow, which update() advances by the human's speed.
        distance = RaceView.timeNow;
        if (this.level != 0)
        {
            // On trackType 0 opponents start 32048 ahead of the human; every opponent then gets
            // nextInt() % 300, so -299..299 sideways, and 8012 plus GameCanvas.randomIndex(8012)
            // more distance, and starts 1000 lower than posHistory at nearSegment.
            if (RaceView.trackType == 0)
            {
                distance = RaceView.cars[0].distance + 32048;
            }

            posX += GameCanvas.random.nextInt() % 300;
            distance += 8012 + GameCanvas.randomIndex(8012);
            height = RaceView.posHistory[RaceView.nearSegment] + 1000;
            prevAltitude = height;
        }

        prevX = posX;
        prevDistance = distance;
        turnCount = 0;
        velocityX = 0;
        velocityY = 0;
        speed = 0;
        // 1 rather than 0 because updateMotion divides by targetSpeed for curve drift.
        targetSpeed = 1;
        landTimer = 0;
        airborne = false;
        railsEnabled = true;
        startAnimation(0, 0);
        // ANIMATIONS is static, so these writes change timing for every car: spin rows 2, 3, 14
        // and 15 get max(2, 3 - gearLevels[0]) ticks per frame, e.g. gear 2 gives 2 rather than 1,
        // while flip rows 4 and 5 get 3 - gearLevels[1] with no floor.
        ANIMATIONS[2][0] = Math.max(2, 3 - RaceView.gearLevels[0]);
        ANIMATIONS[3][0] = Math.max(2, 3 - RaceView.gearLevels[0]);
        ANIMATIONS[14][0] = Math.max(2, 3 - RaceView.gearLevels[0]);
        ANIMATIONS[15][0] = Math.max(2, 3 - RaceView.gearLevels[0]);
        ANIMATIONS[4][0] = 3 - RaceView.gearLevels[1];
        ANIMATIONS[5][0] = 3 - RaceView.gearLevels[1];
    }

    /**
     * Starts row id: clears time and animDone and shows its first frame at once. startFrame only
     * seeds animFrame until the next advanceAnimation recomputes it from animTime, which matters to
     * updateAirborne's animFrame tests made before then.
     */
    public final void startAnimation(int id, int startFrame)
    {
        animation = id;
        animTime = 0;
        animFrame = startFrame;
        animDone = false;
        frame = ANIMATIONS[animation][1];
    }

    /**
     * Draws this car and its overlays; the human car draws RaceView's achievements and particles
     * first, so they sit beneath its sprite.
     */
    public final void paint(Graphics graphics)
    {
        if (isHuman)
        {
            RaceView.drawAchievements(graphics);
            RaceView.drawPopups(graphics);
        }

        // Bit 256 of the frame selects 2; an odd turnCount swaps the choice so the sprite faces
        // the other way.
        flip = (frame & 256) == 0 ? 0 : 2;
        if (turnCount % 2 == 1)
        {
            flip = (frame & 256) == 0 ? 2 : 0;
        }

        if (isHuman)
        {
            Draw.drawSprite(KIND_SPRITE_BASE[kind] + (frame & 255), screenPosX, screenPosY, 0, flip);
        }
        else if (nearPlayer)
        {
            // An opponent whose frame sprite is not loaded falls back to offset 17 of its kind.
            if (Draw.frames[KIND_SPRITE_BASE[kind] + (frame & 255)] == null)
            {
                Draw.drawSpriteScaled(KIND_SPRITE_BASE[kind] + 17, screenPosX, screenPosY, scale, scale, 0, flip);
            }
            else
            {
                Draw.drawSpriteScaled(KIND_SPRITE_BASE[kind] + (frame & 255), screenPosX, screenPosY, scale, scale, 0, flip);
            }
        }

        // State 12 fills the 352 by 416 area from the origin with white on its first update only,
        // and draws sprite 405 at the car every time.
        if (state == 12)
        {
            if (flashTicks == 0)
            {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 352, 416);
            }

            Draw.drawSprite(405, screenPosX, screenPosY, 0, 0);
        }

        // Photo view: black fills around the 132 by 104 window at reticleX, reticleY, a 14-pixel
        // white frame on its four sides, then shotScore drawn with shotTicks doubled.
        if (isHuman && state == 13 && RaceView.flashTimer > 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, RaceView.reticleX, 416);
            graphics.fillRect(RaceView.reticleX + 132, 0, 352 - RaceView.reticleX + 132, 416);
            graphics.fillRect(RaceView.reticleX, 0, 132, RaceView.reticleY);
            graphics.fillRect(RaceView.reticleX, RaceView.reticleY + 104, 132, 416 - RaceView.reticleY + 104);
            graphics.setColor(16777215);
            graphics.fillRect(RaceView.reticleX - 14, RaceView.reticleY - 14, 14, 132);
            graphics.fillRect(RaceView.reticleX + 132, RaceView.reticleY - 14, 14, 132);
            graphics.fillRect(RaceView.reticleX, RaceView.reticleY - 14, 132, 14);
            graphics.fillRect(RaceView.reticleX, RaceView.reticleY + 104, 132, 14);
            RaceView.drawBigNumber(graphics, shotScore, true, false, shotTicks << 1);
        }

        // With GameScreen.cheatEnabled the human car prints RaceView.segmentCursor in a monospace
        // font, anchored by its bottom centre (33 is HCENTER | BOTTOM), and a line above it when
        // hazardAhead.
        if (GameScreen.cheatEnabled && isHuman)
        {
            graphics.setColor(0);
            graphics.setFont(Font.getFont(32, 0, 0));
            graphics.drawString((new StringBuffer()).append("Slice n\u00ba: ").append(RaceView.segmentCursor).toString(), 176, 415, 33);
            if (hazardAhead)
            {
                graphics.drawString("Alignment", 176, 404, 33);
            }
        }
    }

    /**
     * Draws the trail quads and shadow; nothing on trackType 2, and outside states 0, 10 and 11
     * it only resets trailCount.
     */
    public final void paintTrail(Graphics graphics)
    {
        if (RaceView.trackType != 2)
        {
            if (state == 0 || state == 10 || state == 11)
            {
                ++trailCount;
                trailCount = Math.min(2, trailCount);

                // While moving, the far pair takes the middle pair's x times 1.5 and the middle
                // pair is set from velocityX, so the trail bends away from the steering: at
                // velocityX 5120 the middle pair becomes -56 and -46, and next frame the far pair
                // -84 and -69.
                if (speed > 0)
                {
                    boardPoints[4][0] = boardPoints[2][0] + (boardPoints[2][0] >> 1);
                    boardPoints[5][0] = boardPoints[3][0] + (boardPoints[3][0] >> 1);
                    boardPoints[2][0] = -(velocityX / 100) - 5;
                    boardPoints[3][0] = -(velocityX / 100) + 5;
                }

                // Each point is placed from the track offset and posX, raised by lift above
                // groundHeight, at depth 5096 plus its z; project answers through
                // RaceView.screenX and screenY, so they must be copied before the next call.
                for (int point = 0; point < projectedPoints.length; ++point)
                {
                    RaceView.project(RaceView.trackOffsetX + posX + boardPoints[point][0], RaceView.horizonY + groundHeight - cameraLift + boardPoints[point][1], 5096 + boardPoints[point][2]);
                    projectedPoints[point][0] = RaceView.screenX;
                    projectedPoints[point][1] = RaceView.screenY;
                }

                // Quad t uses points 2t to 2t + 3; after its two triangles are filled, a light
                // line is drawn along its odd-indexed edge.
                for (int trail = 0; trail < trailCount; ++trail)
                {
                    graphics.setColor(RaceView.roadPalette[5][0]);

                    for (int triangle = 0; triangle < BOARD_TRIANGLES.length; ++triangle)
                    {
                        Draw.fillTriangle(graphics, projectedPoints[BOARD_TRIANGLES[trail][triangle][0]][0], projectedPoints[BOARD_TRIANGLES[trail][triangle][0]][1], projectedPoints[BOARD_TRIANGLES[trail][triangle][1]][0], projectedPoints[BOARD_TRIANGLES[trail][triangle][1]][1], projectedPoints[BOARD_TRIANGLES[trail][triangle][2]][0], projectedPoints[BOARD_TRIANGLES[trail][triangle][2]][1]);
                    }

                    graphics.setColor(15658734);
                    graphics.drawLine(projectedPoints[1 + trail * 2][0], projectedPoints[1 + trail * 2][1], projectedPoints[3 + trail * 2][0], projectedPoints[3 + trail * 2][1]);
                }

                graphics.setColor(RaceView.roadPalette[5][0]);
                // Shadow width is 58 plus a quarter of lift, so it shrinks as the car rises: 100
                // above the ground gives lift -75 and width 58 + (-75 >> 2) = 39; its height is a
                // quarter of that and its top sits an eighth below shadowY.
                int shadowSize = 58 + (cameraLift >> 2);
                graphics.fillRoundRect(screenPosX - (shadowSize >> 1), shadowY + (shadowSize >> 3), shadowSize, shadowSize >> 2, shadowSize, shadowSize >> 2);
                return;
            }

            trailCount = 0;
        }
    }

    /**
     * Moves the car forward once per game tick, GameLoop.speed ticks per call. Only states 0, 7
     * and 10 accelerate; other states keep their speed unless braking.
     */
    public final void update()
    {
        // State 12 returns to returnState once its counter passes 30, and state 13 ends when the
        // human's shotTicks pass 32 or no track is selected, restoring both cars from the human's
        // savedStates; neither state moves forward.
        if (state == 12)
        {
            if (flashTicks++ > 30)
            {
                state = returnState;
            }

            return;
        }

        if (state == 13)
        {
            if (isHuman && (shotTicks++ > 32 || RaceView.activeMission == -1))
            {
                RaceView.cars[0].state = savedStates[0];
                RaceView.cars[1].state = savedStates[1];
            }

            return;
        }

        prevDistance = distance;

        for (int ticks = GameLoop.speed; ticks > 0; --ticks)
        {
            // The braking branch is taken whenever GameLoop.state is 114 or 101, in any state, or
            // when the car is in state 0 and key 1 is active.
            if (GameLoop.state != 114 && GameLoop.state != 101 && (state != 0 || !canAct((byte)1, false)))
            {
                braking = false;

                if (state == 0 || state == 7 || state == 10)
                {
                    int slopeBoost = 0;
                    if (nearPlayer && segment < nextSegment)
                    {
                        // Nearby opponents gain four times the posHistory difference between their
                        // next and current segments.
                        slopeBoost = RaceView.posHistory[nextSegment] - RaceView.posHistory[segment] << 2;
                    }

                    int handicap = 0;
                    if (!isHuman)
                    {
                        hazardAhead = RaceView.hasHazardAhead(this);
                        // Bias is 4 per level; 60000 or more ahead of the human it becomes 32 per
                        // level, with a crash whenever GameCanvas.randomIndex(64 << trackIndex)
                        // returns 0; more than 2048 behind it becomes -16 per level, which raises
                        // the target.
                        int bias = level << 2;

                        if (distance - RaceView.cars[0].distance >= 60000)
                        {
                            bias = level << 5;

                            if (GameCanvas.randomIndex(64 << RaceView.trackIndex) == 0)
                            {
                                crash();
                            }
                        }
                        else if (distance < RaceView.cars[0].distance - 2048)
                        {
                            bias = -level << 4;
                        }

                        // trackType 2 subtracts 8 * (trackIndex + 1); others add 32 * ((6 -
                        // trackIndex) / 2). Example: level 2, trackIndex 0, trackType 1, close to
                        // the human: bias 8, handicap 8 + 96 = 104, target 1562 before slope.
                        handicap = RaceView.trackType == 2 ? bias - (RaceView.trackIndex + 1 << 3) : bias + 32 * ((6 - RaceView.trackIndex) / 2);
                    }

                    targetSpeed = 1666 + slopeBoost - handicap;
                    // Each tick adds a 24th of the target, so from rest with target 1666 it adds
                    // 69 and reaches the cap on the 25th tick; a target below the current speed
                    // cuts speed at once.
                    speed += targetSpeed / 24;

                    if (speed > targetSpeed)
                    {
                        speed = targetSpeed;
                    }
                }
            }
            else
            {
                // Reaching 0 also stops sideways motion and clears braking, so the human's brake
                // frame stops showing.
                speed -= 66;
                braking = true;

                if (speed < 0)
                {
                    speed = 0;
                    velocityX = 0;
                    braking = false;
                }
            }

            if (isHuman)
            {
                // The human's speed also moves RaceView.timeNow, which start() uses as every car's
                // starting distance.
                RaceView.timeNow += speed;
            }

            distance += speed;
        }
    }

    /**
     * Per-frame behaviour: refreshes nearPlayer, handles the frozen states and the human's exit,
     * particle and photo features, then runs the state switch, the sideways move and walls, and
     * last updateSegments, updateAirborne and collisions in that order, since the landing test
     * reads the railType and laneY that updateSegments sets.
     */
    public final void updateMotion()
    {
        nearPlayer = false;

        if (distance - RaceView.cars[0].distance < 60000 && distance - RaceView.cars[0].distance > -4096)
        {
            nearPlayer = true;
        }

        // These checks repeat update()'s, so a frame that calls both advances flashTicks and
        // shotTicks twice.
        if (state == 12)
        {
            if (flashTicks++ > 30)
            {
                state = returnState;
            }

            return;
        }

        if (state == 13)
        {
            if (isHuman && (shotTicks++ > 32 || RaceView.activeMission == -1))
            {
                RaceView.cars[0].state = savedStates[0];
                RaceView.cars[1].state = savedStates[1];
            }

            return;
        }

        if (isHuman)
        {
            RaceView.atChallenge = false;

            // With no mission active on trackType 0, a segment whose segmentVisibility has bit 4
            // raises atChallenge; a completed exit object needs key 5 to switch GameLoop to
            // state 103, leaving offeredMission -1 otherwise, while an uncompleted one is entered
            // without a key further down.
            if (RaceView.activeMission == -1 && RaceView.trackType == 0 && (RaceView.segmentVisibility[segment % 10] & 4) != 0)
            {
                RaceView.atChallenge = true;

                if (RaceView.missionDone[RaceView.trackIndex][RaceView.segmentObjIndex[segment % 10]])
                {
                    byte selected;
                    if (GameCanvas.takeKey((byte)5, true))
                    {
                        GameLoop.setState(103);
                        selected = RaceView.segmentObjIndex[segment % 10];
                    }
                    else
                    {
                        selected = -1;
                    }

                    RaceView.offeredMission = selected;
                }
            }

            // On mission type 10, key 5 starts one particle in the first of six slots whose entry 0
            // is 0, seeded from distance, posX, height minus 52 and velocityX / 80; with all six
            // busy nothing starts.
            if (RaceView.activeMission != -1 && RaceView.missionType == 10 && state != 5 && state != 6 && GameCanvas.takeKey((byte)5, true))
            {
                for (int slot = 0; slot < 6; ++slot)
                {
                    if (RaceView.particles[slot][0] == 0)
                    {
                        RaceView.particles[slot][0] = 1;
                        RaceView.particles[slot][1] = 0;
                        RaceView.particles[slot][5] = velocityX / 80;
                        RaceView.particles[slot][6] = -(RaceView.posHistory[RaceView.nearSegment] - RaceView.posHistory[RaceView.nearestIdx]);
                        RaceView.particles[slot][4] = distance;
                        RaceView.particles[slot][2] = posX;
                        RaceView.particles[slot][3] = height - 52;
                        break;
                    }
                }
            }

            // Photo shot on mission type 9 once lockTimer passes 30: both cars freeze in state 13
            // with their states saved, and shotScore is judged from cars[1]'s screen position
            // inside the 132 by 104 window.
            if (RaceView.activeMission != -1 && RaceView.targetInFrame && state != 13 && RaceView.missionType == 9 && RaceView.lockTimer > 30 && GameCanvas.takeKey((byte)5, true))
            {
                shotTicks = 0;
                savedStates[0] = RaceView.cars[0].state;
                savedStates[1] = RaceView.cars[1].state;
                RaceView.cars[0].state = 13;
                RaceView.cars[1].state = 13;
                RaceView.lockTimer = 0;
                RaceView.messageVisible = false;
                shotScore = 0;

                if (RaceView.cars[1].screenPosX > RaceView.reticleX && RaceView.cars[1].screenPosX < RaceView.reticleX + 132 && RaceView.cars[1].screenPosY - 4 > RaceView.reticleY && RaceView.cars[1].screenPosY - 4 < RaceView.reticleY + 104)
                {
                    // A hit starts at 1000; below scale 128 it loses 500 * (128 - scale) / 128,
                    // e.g. scale 64 costs 250; within 33 of either side it loses 500 times what
                    // it lacks of 33 from that side over 33, e.g. 10 in costs 348.
                    shotScore = 1000;

                    if (RaceView.cars[1].scale < 128)
                    {
                        shotScore -= 500 * (128 - RaceView.cars[1].scale) / 128;
                    }

                    if (RaceView.cars[1].screenPosX < RaceView.reticleX + 33)
                    {
                        shotScore -= 500 * (RaceView.reticleX + 33 - RaceView.cars[1].screenPosX) / 33;
                    }

                    if (RaceView.cars[1].screenPosX > RaceView.reticleX + 132 - 33)
                    {
                        shotScore -= 500 * (RaceView.cars[1].screenPosX - (RaceView.reticleX + 132 - 33)) / 33;
                    }
                }

                RaceView.photoScore += shotScore;
            }
        }

        switch (state)
        {
            // On the ground: shows the landing pose or a lean frame, runs comboTimer, and handles
            // steering, the key 0 ground balance and the key 4 hold.
            case 0:
                railsEnabled = true;
                charge = 0;

                if (landTimer > 0)
                {
                    landTimer -= GameLoop.speed;
                    frame = 16;
                }
                else
                {
                    if (flip == 0)
                    {
                        // Maps velocityX -5120..5120 onto frames 0..6: 0 gives 35840 / 10240 = 3,
                        // and 5120 gives 7, clamped to 6; when the last paint chose 2 the order
                        // runs the other way.
                        frame = (velocityX + 5120) * 7 / 10240;

                        if (frame >= 7)
                        {
                            frame = 6;
                        }
                    }
                    else
                    {
                        frame = 6 - (velocityX + 5120) * 7 / 10240;

                        if (frame < 0)
                        {
                            frame = 0;
                        }

                        if (frame >= 7)
                        {
                            frame = 6;
                        }
                    }

                    if (braking && isHuman)
                    {
                        frame = 1;
                    }
                }

                if (comboTimer >= 0)
                {
                    comboTimer += GameLoop.speed;

                    if (comboTimer >= 15)
                    {
                        comboTimer = -1;
                        RaceView.endRace(isHuman, true);
                    }
                }

                if (canAct((byte)2, false))
                {
                    // 341 * (speed * 2) is 682 per tick at speed 1, so from 0 it takes 8 updates
                    // to reach the 5120 limit.
                    velocityX -= 341 * (GameLoop.speed * 30 / 15);
                    if (velocityX < -5120)
                    {
                        velocityX = -5120;
                    }
                }
                else if (canAct((byte)3, false))
                {
                    velocityX += 341 * (GameLoop.speed * 30 / 15);
                    if (velocityX > 5120)
                    {
                        velocityX = 5120;
                    }
                }
                else if (canAct((byte)0, true) && jumpCooldown == 0)
                {
                    // Key 0, read with consume true and refused while jumpCooldown runs, starts
                    // ground balancing centred at 2048 with a random ±1 rate, starting a chain if
                    // RaceView.comboCount is 0 and showing message 21.
                    state = 10;
                    balanceDrift = 0;
                    balanceSpeed = GameCanvas.random.nextInt() > 0 ? 1 : -1;
                    balance = 2048;
                    startAnimation(16, 0);

                    if (RaceView.comboCount == 0)
                    {
                        RaceView.resetRaceStats(isHuman);
                    }

                    trick = 21;
                    RaceView.showMessage(isHuman, trick, false);
                }

                // Holding key 4 enters state 11; endRace(isHuman, true) is called first when
                // messageDone is false, except when key 0 moved the car to state 10 in this same
                // update.
                if (canAct((byte)4, false))
                {
                    if (!RaceView.messageDone && state != 10)
                    {
                        RaceView.endRace(isHuman, true);
                    }

                    charge = 0;
                    state = 11;
                }
                break;

            // In the air: keys 2 and 3 start a spin, keys 1 and 0 a flip, and pickAction, checked
            // afterwards, replaces either with a grab whenever key 4 is held.
            case 1:
                advanceAnimation();
                // Once falling (velocityY above 0) within 100 of the ground, no new trick may
                // start for the rest of this jump.
                if (groundHeight - height < 100 && velocityY > 0)
                {
                    tricksEnabled = false;
                }

                if (tricksEnabled)
                {
                    if (canAct((byte)2, false))
                    {
                        state = 2;
                        spinCount = 0;
                        spinRight = false;
                        spinReversed = false;
                        // Row 3 or 14 is chosen from the direction and turnCount parity, so after
                        // an odd number of loops the other row continues the turn.
                        startAnimation(turnCount % 2 == 0 ? 3 : 14, 0);
                    }
                    else if (canAct((byte)3, false))
                    {
                        state = 2;
                        spinCount = 0;
                        spinRight = true;
                        spinReversed = false;
                        startAnimation(turnCount % 2 == 0 ? 14 : 3, 0);
                    }
                    else if (canAct((byte)1, false))
                    {
                        state = 3;
                        flipCount = 0;
                        flipForward = false;
                        startAnimation(5, 0);
                    }
                    else if (canAct((byte)0, false))
                    {
                        state = 3;
                        flipCount = 0;
                        flipForward = true;
                        startAnimation(4, 0);
                    }

                    trick = pickAction();

                    if (trick > -1)
                    {
                        state = 4;
                        startAnimation(7 + trick, 0);
                        RaceView.showMessage(isHuman, trick, false);
                    }
                }

                // Any trick started from the air calls spawnAchievement once.
                if (state != 1)
                {
                    RaceView.spawnAchievement(isHuman);
                }
                break;

            // A grab cuts the spin short: a spin past frame 1 is named first, and turnCount counts
            // it as a finished loop.
            case 2:
                trick = pickAction();

                if (trick != -1)
                {
                    if (animFrame > 1)
                    {
                        if (spinReversed)
                        {
                            RaceView.showMessage(isHuman, 24, true);
                            spinReversed = false;
                        }
                        else
                        {
                            RaceView.showMessage(isHuman, (spinRight ? 5 : 10) + spinCount, true);
                        }
                    }

                    RaceView.showMessage(isHuman, trick, false);
                    RaceView.spawnAchievement(isHuman);
                    state = 4;
                    startAnimation(7 + trick, 0);
                    turnCount++;
                    break;
                }

                advanceAnimation();

                // A finished loop counts one more spin and turn. With no steering key the car
                // returns to row 1 from frame 1; the opposite key reverses, restarting the count
                // at 1; the same key swaps rows 3 and 14 via 17 - animation. animTime is restored
                // so time past the loop's end carries over.
                if (animDone)
                {
                    spinCount++;
                    turnCount++;

                    if (!canAct((byte)2, false) && !canAct((byte)3, false))
                    {
                        state = 1;
                        startAnimation(1, 1);

                        if (spinReversed)
                        {
                            RaceView.showMessage(isHuman, 24, true);
                            spinReversed = false;
                            break;
                        }

                        RaceView.showMessage(isHuman, (spinRight ? 5 : 10) + spinCount - 1, true);
                        break;
                    }

                    if (spinReversed)
                    {
                        RaceView.showMessage(isHuman, 24, true);
                        spinReversed = false;
                        spinCount = 1;
                    }

                    animDone = false;
                    int savedTime = animTime;
                    int nextAnimation;

                    if (spinRight && canAct((byte)2, false) || !spinRight && canAct((byte)3, false))
                    {
                        if (spinCount > 1)
                        {
                            RaceView.showMessage(isHuman, (spinRight ? 5 : 10) + spinCount - 1, true);
                        }

                        spinRight = !spinRight;
                        spinCount = 1;
                        spinReversed = true;
                        nextAnimation = animation;
                    }
                    else
                    {
                        nextAnimation = 17 - animation;
                    }

                    startAnimation(nextAnimation, 0);
                    animTime = savedTime;
                }
                break;

            // A grab started mid-flip first names the flip if it reached frame 8; the update then
            // skips advanceAnimation because trick is no longer -1.
            case 3:
                trick = pickAction();

                if (trick > -1)
                {
                    if (animFrame >= 8)
                    {
                        RaceView.showMessage(isHuman, flipForward ? 15 : 18, true);
                    }

                    RaceView.showMessage(isHuman, trick, false);
                    RaceView.spawnAchievement(isHuman);
                    state = 4;
                    startAnimation(7 + trick, 0);
                }

                if (groundHeight - height < 100 && velocityY > 0)
                {
                    tricksEnabled = false;
                }

                if (trick == -1)
                {
                    advanceAnimation();

                    // Holding the same flip key runs the row again, since advanceAnimation already
                    // wrapped animTime; otherwise the flip ends and message 15 or 18 plus
                    // flipCount - 1 names it.
                    if (animDone)
                    {
                        flipCount++;

                        if (!flipForward && canAct((byte)1, false) || flipForward && canAct((byte)0, false))
                        {
                            animDone = false;
                            break;
                        }

                        state = 1;
                        startAnimation(1, 1);

                        if (flipForward)
                        {
                            RaceView.showMessage(isHuman, 15 + flipCount - 1, true);
                            break;
                        }

                        RaceView.showMessage(isHuman, 18 + flipCount - 1, true);
                        break;
                    }

                    // Past frame 9 a steering key chains into a spin, naming the flip first.
                    if (animFrame > 9 && tricksEnabled)
                    {
                        if (canAct((byte)2, false))
                        {
                            state = 2;
                            spinCount = 0;
                            spinRight = false;
                            RaceView.spawnAchievement(isHuman);
                            RaceView.showMessage(isHuman, flipForward ? 15 : 18, true);
                            startAnimation(turnCount % 2 == 0 ? 3 : 14, 0);
                            break;
                        }

                        if (canAct((byte)3, false))
                        {
                            state = 2;
                            spinCount = 0;
                            spinRight = true;
                            RaceView.spawnAchievement(isHuman);
                            RaceView.showMessage(isHuman, flipForward ? 15 : 18, true);
                            startAnimation(turnCount % 2 == 0 ? 14 : 3, 0);
                        }
                    }
                }
                break;

            // Key 4 at time 0 restarts the grab row, which keeps animTime at 0, so the pose holds
            // its first frame and scoreValues[trick] times GameLoop.speed is added every update.
            case 4:
                if (animTime == 0 && canAct((byte)4, false))
                {
                    startAnimation(7 + trick, 0);
                    RaceView.addScore(trick, RaceView.scoreValues[trick] * GameLoop.speed);
                }
                else
                {
                    advanceAnimation();
                }

                if (animDone)
                {
                    state = 1;
                    startAnimation(6, 0);
                }
                break;

            // Recovery after a crash landing: velocityX and speed shrink to three quarters per
            // tick, e.g. 666 becomes 499 then 374, until row 13 ends and the car is back on the
            // ground.
            case 6:
                advanceAnimation();

                for (int tick = 0; tick < GameLoop.speed; ++tick)
                {
                    velocityX = velocityX * 3 / 4;
                    speed = speed * 3 / 4;
                }

                if (animDone)
                {
                    state = 0;
                    frame = 16;
                }
                break;

            // While balanceSpeed is positive only key 2 without key 3 pulls it back by
            // BALANCE_STEPS; otherwise it gains 12 per tick up to 96, and the mirror holds for
            // negative rates and key 3. Untouched from 2048 at rate 1, rates run 13, 25 up to 97
            // before the cap, adding 440 in 8 ticks, then 96 a tick, so balance passes 4096 on
            // tick 25.
            case 7:
            case 8:
                if (balanceSpeed > 0)
                {
                    if (canAct((byte)2, false) && !canAct((byte)3, false))
                    {
                        for (int tick = 0; tick < GameLoop.speed; ++tick)
                        {
                            balanceSpeed -= BALANCE_STEPS[RaceView.gearLevels[2]];
                            balance += balanceSpeed;
                        }
                    }
                    else
                    {
                        for (int tick = 0; tick < GameLoop.speed; ++tick)
                        {
                            balanceSpeed += 12;
                            balance += balanceSpeed;
                            if (balanceSpeed > 96)
                            {
                                balanceSpeed = 96;
                            }
                        }
                    }
                }
                else if (canAct((byte)3, false) && !canAct((byte)2, false))
                {
                    for (int tick = 0; tick < GameLoop.speed; ++tick)
                    {
                        balanceSpeed += BALANCE_STEPS[RaceView.gearLevels[2]];
                        balance += balanceSpeed;
                    }
                }
                else
                {
                    for (int tick = 0; tick < GameLoop.speed; ++tick)
                    {
                        balanceSpeed -= 12;
                        balance += balanceSpeed;
                        if (balanceSpeed < -96)
                        {
                            balanceSpeed = -96;
                        }
                    }
                }

                // Inside the range the ride goes on; state 7 waits for checkCombo's sequence to
                // play row 17 as state 8, which returns to 7 with comboStage 0 when that row ends.
                if (balance < 4096 && balance > 0)
                {
                    if (state == 7)
                    {
                        if (checkCombo())
                        {
                            state = 8;
                            RaceView.spawnAchievement(isHuman);
                            RaceView.showMessage(isHuman, 23, true);
                            startAnimation(17, 0);
                        }
                    }
                    else
                    {
                        advanceAnimation();

                        if (animDone)
                        {
                            airborne = false;
                            state = 7;
                            comboStage = 0;
                            startAnimation(16, 0);
                            RaceView.spawnAchievement(isHuman);
                            RaceView.showMessage(isHuman, 22, true);
                        }
                    }

                    // Key 4 jumps off: a steering key aims at the neighbouring lane, using the gap
                    // between lane x values or 120 when that lane is empty or missing, and
                    // velocityX becomes -5120 * gap / 180, e.g. a gap of 120 gives -3413.
                    if (canAct((byte)4, true))
                    {
                        int laneOffset = 0;

                        if (canAct((byte)2, false))
                        {
                            laneOffset = railLane > 0 && RaceView.laneX[railLane - 1] != 321 ? RaceView.laneX[railLane] - RaceView.laneX[railLane - 1] : 120;
                        }
                        else if (canAct((byte)3, false))
                        {
                            laneOffset = railLane < RaceView.laneX.length - 1 && RaceView.laneX[railLane + 1] != 321 ? RaceView.laneX[railLane] - RaceView.laneX[railLane + 1] : -120;
                        }

                        railType = -1;
                        state = 1;
                        velocityY = -5120;
                        velocityX = -5120 * laneOffset / 180;
                        railsEnabled = true;
                        tricksEnabled = true;
                        airborne = true;
                        startAnimation(0, 0);
                        Manager.play((byte)4, false, 0);
                        break;
                    }

                    // Staying on scores scoreValues[22] per tick for the human.
                    if (isHuman)
                    {
                        RaceView.addScore(22, RaceView.scoreValues[22] * GameLoop.speed);
                    }

                    break;
                }

                // Lost balance: fall off the rail
                railType = -1;
                railObject = -1;
                state = 1;
                // Thrown toward the side balance fell out of; railsEnabled stays false so the car
                // cannot catch another object until a later state sets it again.
                velocityX = balance <= 0 ? -5120 : 5120;
                velocityY = 0;
                airborne = true;
                railsEnabled = false;
                tricksEnabled = false;
                startAnimation(0, 0);
                RaceView.endRace(isHuman, true);
                break;

            // Ground balance works like the ride on objects but on keys 0 and 1 with
            // BALANCE_STEPS[gearLevels[3]], and balanceDrift is added to the uncorrected drift in
            // the direction it already runs.
            case 10:
                railsEnabled = true;

                if (balanceSpeed > 0)
                {
                    if (canAct((byte)0, false) && !canAct((byte)1, false))
                    {
                        for (int tick = 0; tick < GameLoop.speed; ++tick)
                        {
                            balanceSpeed -= BALANCE_STEPS[RaceView.gearLevels[3]];
                            balance += balanceSpeed;
                        }
                    }
                    else
                    {
                        for (int tick = 0; tick < GameLoop.speed; ++tick)
                        {
                            balanceSpeed += 12;
                            balance += balanceSpeed + balanceDrift;
                            if (balanceSpeed > 96)
                            {
                                balanceSpeed = 96;
                            }
                        }
                    }
                }
                else if (canAct((byte)1, false) && !canAct((byte)0, false))
                {
                    for (int tick = 0; tick < GameLoop.speed; ++tick)
                    {
                        balanceSpeed += BALANCE_STEPS[RaceView.gearLevels[3]];
                        balance += balanceSpeed;
                    }
                }
                else
                {
                    for (int tick = 0; tick < GameLoop.speed; ++tick)
                    {
                        balanceSpeed -= 12;
                        balance += balanceSpeed - balanceDrift;
                        if (balanceSpeed < -96)
                        {
                            balanceSpeed = -96;
                        }
                    }
                }

                if (balance < 4096 && balance > 0)
                {
                    if (canAct((byte)2, false))
                    {
                        // Steering here is half of state 0's rate: (341 * speed) >> 1, which is
                        // 170 at speed 1.
                        velocityX -= 341 * GameLoop.speed >> 1;
                        if (velocityX < -5120)
                        {
                            velocityX = -5120;
                        }
                    }
                    else if (canAct((byte)3, false))
                    {
                        velocityX += 341 * GameLoop.speed >> 1;
                        if (velocityX > 5120)
                        {
                            velocityX = 5120;
                        }
                    }

                    // Key 4 jumps straight up from the balance; otherwise the human scores
                    // scoreValues[21] per tick.
                    if (canAct((byte)4, true))
                    {
                        state = 1;
                        velocityY = -5120;
                        airborne = true;
                        tricksEnabled = true;
                        railsEnabled = true;
                        startAnimation(0, 0);
                        Manager.play((byte)4, false, 0);
                    }
                    else if (isHuman)
                    {
                        RaceView.addScore(21, RaceView.scoreValues[21] * GameLoop.speed);
                    }

                    if (GameLoop.loopCount % 1 == 0)
                    {
                        balanceDrift++;
                    }

                    break;
                }

                // Unlike a fall from an object, losing ground balance calls endRace with false and
                // then crash().
                RaceView.endRace(isHuman, false);
                crash();
                break;

            // Releasing key 4 jumps at -5120; the check runs before charge grows, so the release
            // update still adds 75. Frame 16 shows from the second update, and charge stops at
            // 4267 on the 57th.
            case 11:
                if (!canAct((byte)4, false))
                {
                    state = 1;
                    velocityY = -5120;
                    airborne = true;
                    tricksEnabled = true;
                    railsEnabled = true;
                    railType = -1;
                    startAnimation(0, 0);
                    Manager.play((byte)4, false, 0);
                }

                charge += 75;
                if (charge > 75)
                {
                    frame = 16;
                }

                if (charge > 4267)
                {
                    charge = 4267;
                }

                break;

            default:
                break;
        }

        // Counts updates, not ticks, whatever GameLoop.speed is.
        if (jumpCooldown > 0)
        {
            jumpCooldown--;
        }

        // For the human: an uncompleted exit object under its segment switches GameLoop to
        // state 103 without a key.
        if (isHuman && RaceView.activeMission == -1 && RaceView.trackType == 0 && (RaceView.segmentVisibility[segment % 10] & 4) != 0)
        {
            RaceView.atChallenge = true;

            if (!RaceView.missionDone[RaceView.trackIndex][RaceView.segmentObjIndex[segment % 10]])
            {
                GameLoop.setState(103);
                RaceView.offeredMission = RaceView.segmentObjIndex[segment % 10];
            }
        }

        prevX = posX;

        // Cars riding in states 7 and 8 are placed by updateSegments instead; others move by
        // velocityX * speed >> 8, e.g. 5120 at speed 1 moves 20.
        if (state != 7 && state != 8)
        {
            int step = 0 + velocityX * GameLoop.speed;
            posX += step >> 8;

            // Curves push the car sideways in proportion to its speed
            if (RaceView.segmentDecel[RaceView.segmentIndexNow] != 0)
            {
                // Drift is stepLengths for the curve's strength times ticks, scaled by speed /
                // targetSpeed, so a car at its cap drifts the full step and a stopped one none;
                // positive segmentDecel pushes toward lower posX.
                int drift = RaceView.stepLengths[Math.abs(RaceView.segmentDecel[RaceView.segmentIndexNow])] * GameLoop.speed * speed / targetSpeed;

                if (RaceView.segmentDecel[RaceView.segmentIndexNow] > 0)
                {
                    posX = posX - drift;
                }
                else
                {
                    posX = posX + drift;
                }
            }
        }

        // Walls at ±310: on the ground the car bounces back at half its rate but at least 1280,
        // e.g. -4000 becomes 2000 and -1000 becomes 1280; in other states sideways motion stops.
        if (posX - 10 < -320)
        {
            posX = -310;

            if (state == 0)
            {
                velocityX = -velocityX >> 1;
                if (velocityX < 1280)
                {
                    velocityX = 1280;
                }
            }
            else
            {
                velocityX = 0;
            }
        }
        else if (posX + 10 > 320)
        {
            posX = 310;
            if (state == 0)
            {
                velocityX = -velocityX >> 1;
                if (velocityX > -1280)
                {
                    velocityX = -1280;
                }
            }
            else
            {
                velocityX = 0;
            }
        }

        prevAltitude = height;
        updateSegments();
        updateAirborne();

        // Collisions are checked only for nearby cars, and on a selected track only for the human.
        if (nearPlayer && (RaceView.activeMission == -1 || level == 0))
        {
            RaceView.checkCarCollisions(this);
        }
    }

    /**
     * Time grows by two per tick; animFrame is time over the row's ticks per frame, and reaching
     * the frame count (row length minus 1) sets animDone and wraps by one cycle. Row 12, {8, 26},
     * at speed 1: times 2, 4, 6 show frame 0, time 8 gives index 1, so done and time back to 0.
     */
    public final void advanceAnimation()
    {
        animTime += GameLoop.speed * 30 / 15;
        animFrame = animTime / ANIMATIONS[animation][0];
        if (animFrame >= ANIMATIONS[animation].length - 1)
        {
            animDone = true;
            animTime -= (ANIMATIONS[animation].length - 1) * ANIMATIONS[animation][0];
            animFrame = animTime / ANIMATIONS[animation][0];
        }

        frame = ANIMATIONS[animation][animFrame + 1];
    }

    /**
     * Whether action key 0 to 4 is active for this car: always false while GameLoop.state is 114
     * or 101; on mission type 6 keys 0 and 1, and 2 and 3, are swapped first; the human's answer
     * comes from GameCanvas.takeKey with the consume flag.
     */
    private boolean canAct(byte key, boolean consume)
    {
        boolean result = false;

        if (GameLoop.state != 114 && GameLoop.state != 101)
        {
            // Mirrored controls on this mission type
            if (RaceView.activeMission != -1 && RaceView.missionType == 6)
            {
                if (key == 1)
                {
                    key = 0;
                }
                else if (key == 0)
                {
                    key = 1;
                }
                else if (key == 2)
                {
                    key = 3;
                }
                else if (key == 3)
                {
                    key = 2;
                }
            }

            if (isHuman)
            {
                if (!GameCanvas.takeKey(key, consume))
                {
                    return result;
                }
            }
            else
            {
                // Opponents never get keys 0 and 1, and kind 4 gets none. Key 2 or 3 in the air
                // only while rising, key 2 when posX is below 0 and key 3 above; on the ground
                // when GameCanvas.randomIndex(20) returns 0, or with hazardAhead to steer toward
                // the centre. Key 4 only while rising.
                switch (key)
                {
                    case 2:
                        if (kind != 4)
                        {
                            if (airborne)
                            {
                                if (velocityY < 0 && posX < 0)
                                {
                                    break;
                                }

                                return result;
                            }

                            if (GameCanvas.randomIndex(20) == 0)
                            {
                                result = true;
                            }

                            if (hazardAhead && posX > 0)
                            {
                                break;
                            }
                        }

                        return result;

                    case 3:
                        if (kind != 4)
                        {
                            if (airborne)
                            {
                                if (velocityY < 0 && posX > 0)
                                {
                                    break;
                                }

                                return result;
                            }

                            if (GameCanvas.randomIndex(20) == 0)
                            {
                                result = true;
                            }

                            if (hazardAhead && posX < 0)
                            {
                                break;
                            }
                        }

                        return result;

                    case 4:
                        if (kind != 4 && airborne && velocityY < 0)
                        {
                            break;
                        }

                        return result;

                    default:
                        return result;
                }
            }

            result = true;
            return result;
        }

        return false;
    }

    /**
     * Knocks the car down unless it is kind 4: ends a running comboTimer from state 0, throws the
     * car up at -6826, drops any object and plays row 12; updateAirborne turns this into state 6
     * on landing.
     */
    public final void crash()
    {
        if (kind == 4)
        {
            return;
        }

        if (state == 0 && comboTimer > 0)
        {
            RaceView.endRace(isHuman, true);
        }

        state = 5;
        velocityY = -6826;
        // Halved then capped, e.g. 2000 becomes 1000 and then 666.
        speed /= 2;
        if (speed > 666)
        {
            speed = 666;
        }

        railType = -1;
        airborne = true;
        startAnimation(12, 0);
        Manager.play((byte)3, false, 0);

        if (isHuman)
        {
            GameCanvas.vibrate(200);
            RaceView.messageVisible = false;
        }
    }

    /**
     * Returns -1 unless key 4 is held; then key 3, 2, 0 or 1, in that priority, gives 0 to 3 when
     * RaceView.levelRank exceeds 0 to 3 in turn, and key 4 alone or a locked direction gives 4.
     * Callers play row 7 + result.
     */
    private int pickAction()
    {
        int result = -1;

        if (canAct((byte)4, false))
        {
            result = 4;
            int picked;

            if (canAct((byte)3, false) && RaceView.levelRank > 0)
            {
                picked = 0;
            }
            else if (canAct((byte)2, false) && RaceView.levelRank > 1)
            {
                picked = 1;
            }
            else if (canAct((byte)0, false) && RaceView.levelRank > 2)
            {
                picked = 2;
            }
            else
            {
                if (!canAct((byte)1, false) || RaceView.levelRank <= 3)
                {
                    return result;
                }

                picked = 3;
            }

            result = picked;
        }

        return result;
    }

    /**
     * Needs levelRank above 4; steps through key 2, key 1, key 3 with comboStage and returns true
     * once on the third. Keys are read without consume, and a wrong key does not reset the stage.
     */
    private boolean checkCombo()
    {
        boolean done = false;

        if (RaceView.levelRank > 4)
        {
            if (canAct((byte)2, false) && comboStage == 0)
            {
                comboStage++;
            }
            else if (canAct((byte)1, false) && comboStage == 1)
            {
                comboStage++;
            }
            else if (canAct((byte)3, false) && comboStage == 2)
            {
                comboStage = 0;
                done = true;
            }
        }

        return done;
    }

    /**
     * Applies gravity and settles landings; rise sums each tick's rate and is shifted once, so
     * from -5120 at speed 1 velocityY becomes -3756 and height changes by -15.
     */
    private void updateAirborne()
    {
        int rise = 0;

        if (airborne)
        {
            for (int ticks = GameLoop.speed; ticks > 0; --ticks)
            {
                velocityY += 1364;
                rise += velocityY;
            }

            height += rise >> 8;
            // A landing is reaching groundHeight, or at once when riding a type 1 object.
            if (height >= groundHeight || railType == 1)
            {
                // A crashed car lands into recovery row 13.
                if (state == 5)
                {
                    height = groundHeight;
                    state = 6;
                    airborne = false;
                    startAnimation(13, 0);
                }
                else if (state == 2 && animFrame < 3 || state == 3 && animFrame < 8 || state == 4 && animFrame < ANIMATIONS[7 + trick].length - 3)
                {
                    // Landing mid-trick crashes: a spin before frame 3, a flip before frame 8, or
                    // a grab at least two frames short of its last.
                    RaceView.endRace(isHuman, false);
                    crash();
                }
                else
                {
                    // A spin landed before frame 5 gets velocityX ±2560 from its row and turnCount
                    // parity; a flip before frame 10 or a grab before index length - 1 sets
                    // landTimer and jumpCooldown to 12 and clears the human's comboCount; other
                    // landings pause for 4.
                    if (state == 2 && animFrame < 5)
                    {
                        if (turnCount % 2 == 1 && animation == 14 || turnCount % 2 == 0 && animation == 3)
                        {
                            velocityX = 2560;
                        }
                        else
                        {
                            velocityX = -2560;
                        }
                    }
                    else if (state == 3 && animFrame < 10 || state == 4 && animFrame < ANIMATIONS[7 + trick].length - 1)
                    {
                        landTimer = 12;
                        jumpCooldown = 12;

                        if (isHuman)
                        {
                            RaceView.comboCount = 0;
                        }
                    }
                    else
                    {
                        landTimer = 4;
                    }

                    // On a type 1 object updateSegments sets height from laneY instead.
                    if (railType != 1)
                    {
                        height = groundHeight;
                    }

                    // The human's landing names any spin or flip in progress and starts comboTimer
                    // unless messageDone.
                    if (isHuman)
                    {
                        if (state == 2)
                        {
                            turnCount++;
                            if (spinReversed)
                            {
                                RaceView.showMessage(isHuman, 24, true);
                                spinReversed = false;
                            }
                            else
                            {
                                RaceView.showMessage(isHuman, (spinRight ? 5 : 10) + spinCount, true);
                            }
                        }
                        else if (state == 3)
                        {
                            RaceView.showMessage(isHuman, (flipForward ? 15 : 18) + flipCount, true);
                        }

                        if (!RaceView.messageDone)
                        {
                            comboTimer = 0;
                        }

                        RaceView.markMessageTime(isHuman);
                    }

                    state = 0;
                    frame = 16;
                    airborne = false;
                }
            }
        }
        else if (state != 7 && state != 8 && railType == -1)
        {
            height = groundHeight;
        }

        cameraLift = (height - groundHeight) * 3 / 4;
    }

    /**
     * Interpolates the four lane objects at this car's distance into RaceView.laneX and laneY,
     * keeps or drops the ridden object, then tests each lane for landing on, catching, hitting or
     * being blocked by its object. laneX and laneY are shared statics that hold this car's values
     * only until the next car runs this.
     */
    private void updateSegments()
    {
        // 321 marks a lane without an object
        for (int lane = 0; lane < 4; ++lane)
        {
            if (RaceView.zoneX[segment][lane] != 321 && RaceView.zoneX[nextSegment][lane] != 321)
            {
                // The fraction is distance past timeHistory over 8192: x from 100 to 200 at 4096
                // in gives 100 + (100 * 4096 >> 13) = 150.
                RaceView.laneX[lane] = RaceView.zoneX[segment][lane] + ((RaceView.zoneX[nextSegment][lane] - RaceView.zoneX[segment][lane]) * (distance - RaceView.timeHistory[segment]) >> 13);
                RaceView.laneY[lane] = RaceView.zoneY[segment][lane] + ((RaceView.zoneY[nextSegment][lane] - RaceView.zoneY[segment][lane]) * (distance - RaceView.timeHistory[segment]) >> 13);
            }
            else
            {
                RaceView.laneX[lane] = 321;
            }
        }

        int leftRail = 0;
        int lost = 0;

        // The ridden object is lost when its lane empties or the next segment holds another
        // object, unless that object continues it: same column 8 type, current column 5 equal to
        // next column 4, current columns 0 plus 1 equal to next column 0, and current column 3
        // equal to next column 2.
        if (railType != -1)
        {
            if (RaceView.laneX[railLane] == 321)
            {
                lost = 1;
            }

            if (RaceView.zoneNumber[nextSegment][railLane] != railObject)
            {
                lost = 1;
                int currentObject = RaceView.zoneNumber[segment][railLane];
                int nextObject = RaceView.zoneNumber[nextSegment][railLane];

                if (RaceView.zoneX[nextSegment][railLane] != 321 && RaceView.segmentZones[nextObject][8] == railType && RaceView.segmentZones[currentObject][5] == RaceView.segmentZones[nextObject][4]
                        && RaceView.segmentZones[currentObject][0] + RaceView.segmentZones[currentObject][1] == RaceView.segmentZones[nextObject][0] && RaceView.segmentZones[currentObject][3] == RaceView.segmentZones[nextObject][2])
                {
                    railObject = nextObject;
                    lost = 0;
                }
            }

            // A car at or below the ground rides on, one above falls with no tricks; leftRail then
            // makes a type 1 object met in the lane loop below put the car straight into state 0.
            if (lost != 0)
            {
                RaceView.markMessageTime(isHuman);

                if (height >= groundHeight)
                {
                    height = groundHeight;
                    state = 0;
                    airborne = false;
                }
                else
                {
                    state = 1;
                    airborne = true;
                    tricksEnabled = false;
                    startAnimation(0, 0);
                }

                railLane = 0;
                railType = -1;
                railObject = -1;
                velocityY = 0;
                leftRail = 1;
            }
            else if (railType == 1)
            {
                // The car stays on a type 1 object only within half of (column 6 of
                // zoneNumber[segment][railLane]'s zone plus 40) of the lane; past that it drops
                // into the air with tricks allowed.
                int halfWidth = RaceView.segmentZones[RaceView.zoneNumber[segment][railLane]][6] + 40 >> 1;
                if (posX < RaceView.laneX[railLane] - halfWidth || posX > RaceView.laneX[railLane] + halfWidth)
                {
                    state = 1;
                    airborne = true;
                    tricksEnabled = true;
                    railType = -1;
                    railObject = -1;
                    velocityY = 0;
                    startAnimation(0, 0);
                }
            }
            else
            {
                // Other objects pin posX to the lane and derive velocityX from the lane's x change
                // across the segment, (delta << 8) >> 13, e.g. a delta of 320 gives 10.
                posX = RaceView.laneX[railLane];
                velocityX = RaceView.zoneX[nextSegment][railLane] - RaceView.zoneX[segment][railLane] << 8 >> 13;
            }
        }

        // Only cars on no object, in states 0, 7, 8, 10 or 11 or in the air, meet lane objects.
        for (int lane = 0; lane < 4; ++lane)
        {
            if (RaceView.laneX[lane] != 321 && railType == -1 && (state == 0 || state == 11 || state == 7 || state == 8 || state == 10 || airborne))
            {
                // Type 1 objects: from 5 above to 35 below the top while falling and inside half
                // its width the car stands on it; lower, inside the width both before and after
                // the move, it crashes and is pushed toward the side away from the object; within
                // the width plus 40 it is set just outside on the side it came from.
                if (RaceView.segmentZones[RaceView.zoneNumber[segment][lane]][8] == 1)
                {
                    if (leftRail != 0)
                    {
                        leftRail = 1;
                    }

                    int halfWidth = RaceView.segmentZones[RaceView.zoneNumber[segment][lane]][6] >> 1;

                    if (height - 35 <= RaceView.laneY[lane])
                    {
                        if (height + 5 >= RaceView.laneY[lane] && velocityY >= 0 && posX > RaceView.laneX[lane] - halfWidth && posX < RaceView.laneX[lane] + halfWidth)
                        {
                            railType = 1;
                            railLane = lane;
                            railObject = RaceView.zoneNumber[segment][railLane];

                            if (leftRail != 0)
                            {
                                airborne = false;
                                height = groundHeight;
                                state = 0;
                            }
                        }
                    }
                    else if (posX > RaceView.laneX[lane] - halfWidth && posX < RaceView.laneX[lane] + halfWidth && prevX > RaceView.laneX[lane] - halfWidth
                            && prevX < RaceView.laneX[lane] + halfWidth)
                    {
                        if (railType != 1 && height > RaceView.laneY[lane])
                        {
                            crash();

                            if (RaceView.laneX[lane] < 0)
                            {
                                velocityX = 2560;
                            }
                            else
                            {
                                velocityX = -2560;
                            }
                        }
                    }
                    else if (posX > RaceView.laneX[lane] - (halfWidth + 40) && posX < RaceView.laneX[lane] + (halfWidth + 40))
                    {
                        if (prevX > RaceView.laneX[lane])
                        {
                            posX = RaceView.laneX[lane] + (halfWidth + 40) + 1;
                        }
                        else
                        {
                            posX = RaceView.laneX[lane] - (halfWidth + 40) - 1;
                        }
                    }
                }
                else
                {
                    if (leftRail != 0)
                    {
                        leftRail = 1;
                    }

                    // minX to maxX spans this update's sideways move so a fast car cannot pass
                    // through an object between updates.
                    int minX;
                    int maxX;

                    if (posX < prevX)
                    {
                        minX = posX;
                        maxX = prevX;
                    }
                    else
                    {
                        minX = prevX;
                        maxX = posX;
                    }

                    if (height - 35 <= RaceView.laneY[lane])
                    {
                        // Catching needs the same height window, falling, railsEnabled and the
                        // object within 40 of the span; any spin or flip in progress is named
                        // first, then the car balances at 2048 in state 7 with message 22.
                        if (height + 5 >= RaceView.laneY[lane] && velocityY >= 0 && railsEnabled && RaceView.laneX[lane] + 40 >= minX && RaceView.laneX[lane] - 40 <= maxX)
                        {
                            if (state == 2 && animFrame > 1)
                            {
                                RaceView.showMessage(isHuman, (spinRight ? 5 : 10) + spinCount, true);
                            }
                            else if (state == 3 && flipCount > 0)
                            {
                                RaceView.showMessage(isHuman, (flipForward ? 15 : 18) + flipCount - 1, true);
                            }

                            railLane = lane;
                            railObject = RaceView.zoneNumber[segment][railLane];
                            railType = RaceView.segmentZones[railObject][8];
                            airborne = false;
                            state = 7;
                            comboStage = 0;
                            balanceSpeed = GameCanvas.random.nextInt() > 0 ? 1 : -1;
                            balance = 2048;
                            RaceView.showMessage(isHuman, 22, true);
                        }
                    }
                    else if (RaceView.laneX[lane] + 20 >= minX && RaceView.laneX[lane] - 20 <= maxX)
                    {
                        if (prevX > RaceView.laneX[lane])
                        {
                            posX = RaceView.laneX[lane] + 20 + 1;
                            velocityX = 2560;
                        }
                        else
                        {
                            posX = RaceView.laneX[lane] - 20 - 1;
                            velocityX = -2560;
                        }
                    }
                }
            }
        }

        // Riding cars take the object's y as height; state 7 shows frame 9.
        if (railType != -1)
        {
            if (state == 7)
            {
                frame = 9;
            }

            height = RaceView.laneY[railLane];
        }
    }
}
