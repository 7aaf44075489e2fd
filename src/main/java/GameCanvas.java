/*
 * Provides the full-screen canvas that draws each frame, keeps held keys as bits in the shared
 * static keys field, and passes press events on to GameLoop. The event thread sets bits in
 * keyPressed and clears them in keyReleased. The loop thread reads or consumes them through
 * takeKey and wipes them with clearKeys. All of these lock the one instance that the constructor
 * stores, so the canvas must be built before clearKeys or takeKey run. paint draws either the
 * pause band or the game with its soft-key icons, then blacks out everything beyond the 352 by 416
 * game area.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {
    /**
     * Set by the constructor and used as the lock for every read and write of keys.
     */
    public static GameCanvas instance = null;
    public static int numColors;
    public static boolean vibraAllowed = true;
    public static boolean vibraOn = true;
    /**
     * Sprite ids picked by leftIcon and rightIcon; a value of 0 in either field means no icon is
     * drawn.
     */
    public static final byte[] softkeyIcons = {0, 10, 11, 12, 13};
    public static byte leftIcon = 0;
    public static byte rightIcon = 0;
    public static Image shadeImage;
    public static int shadeHeight;
    /**
     * The fixed seed of 0 makes the random sequence the same on every run.
     */
    public static Random random = new Random(0L);
    public static int keys;

    /**
     * For range 5, nextInt -7 gives -7 % 5 = -2, then abs gives 2. A range of 0 returns 0 to avoid
     * dividing by zero.
     */
    public static int randomIndex(int range) {
        if (range == 0) {
            return 0;
        }
        return Math.abs(random.nextInt() % range);
    }

    // A negative range gives a signed result
    public static int randomSigned(int range) {
        // For range -10 the result lies in -9..9, with the sign following nextInt.
        if (range < 0) {
            return random.nextInt() % -range;
        }
        return Math.abs(random.nextInt()) % range;
    }

    public GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        try {
            shadeImage = Image.createImage("/Shade.png");
            shadeHeight = shadeImage.getHeight();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void paint(Graphics graphics) {
        Draw.setGraphics(graphics);
        try {
            // GameLoop sets pauseFrame to 1 when it pauses, and paint raises it by one on each
            // frame while paused.
            if (GameLoop.pauseFrame > 0) {
                // Pause screen, the game is drawn behind it only once
                if (GameLoop.pauseFrame == 1) {
                    // The game and then the tiled background are drawn only on the first paused
                    // frame; later frames redraw only the band and icon.
                    GameLoop.draw(graphics);
                    Draw.drawTiledBackground(graphics, 0, 0, 352, 416);
                }
                graphics.setColor(0);
                // The band is centred on y 208, half of the 416 high area, and is 2 * fontHeights[0]
                // tall. x 176 below is the horizontal centre.
                graphics.fillRect(0, 208 - Draw.fontHeights[0], 352, Draw.fontHeights[0] * 2);
                graphics.setColor(15663104);
                // Thin lines along the top and bottom edges of the band.
                graphics.fillRect(0, 208 - Draw.fontHeights[0], 352, 1);
                graphics.fillRect(0, 208 + Draw.fontHeights[0], 352, 1);
                // The pause symbol blinks, showing for 20 frames out of every 40.
                if (GameLoop.pauseFrame % 40 < 20) {
                    graphics.setColor(16777215);
                    // With fontHeights[0] = 16, this draws a 16-pixel square at 168,200, with two
                    // 4 by 8 bars at x 171 and x 178, both at y 204.
                    graphics.drawRoundRect(176 - (Draw.fontHeights[0] >> 1), 208 - (Draw.fontHeights[0] >> 1), Draw.fontHeights[0], Draw.fontHeights[0], 4, 4);
                    graphics.fillRect(176 - (Draw.fontHeights[0] >> 2) - (Draw.fontHeights[0] >> 3) + 1, 208 - (Draw.fontHeights[0] >> 2), Draw.fontHeights[0] >> 2,
                            Draw.fontHeights[0] >> 1);
                    graphics.fillRect(176 + (Draw.fontHeights[0] >> 3), 208 - (Draw.fontHeights[0] >> 2), Draw.fontHeights[0] >> 2, Draw.fontHeights[0] >> 1);
                }
                // softkeyIcons[2] is shown in the right soft-key spot while paused, whatever
                // rightIcon holds.
                Draw.drawSprite(softkeyIcons[2], 351, 415, 0, 0);
                GameLoop.pauseFrame++;
            } else {
                GameLoop.draw(graphics);
                if (leftIcon != 0) {
                    Draw.drawSprite(softkeyIcons[leftIcon], 1, 415, 0, 0);
                }
                if (rightIcon != 0) {
                    Draw.drawSprite(softkeyIcons[rightIcon], 351, 415, 0, 0);
                }
            }
        } catch (Exception e) {}
        // The clip is widened past 352 by 416 so the strips to the right and below can be filled
        // with black.
        graphics.setClip(0, 0, 372, 436);
        graphics.setColor(0);
        graphics.fillRect(0, 416, 357, 20);
        graphics.fillRect(352, 0, 20, 421);
    }

    public static void clearKeys() {
        synchronized (instance) {
            keys = 0;
        }
    }

    /**
     * Each key maps to bit 1 << index, for example keyCode -7 sets 0x40 = 1 << 6 with index 6.
     * Soft keys, '#', '*' and -8 are tested first, then game actions, then digits. A digit key
     * that the device maps to a game action therefore sets the action bit, not the digit bit.
     */
    public final synchronized void keyPressed(int keyCode) {
        int action = 0;
        int keyIndex = -1;
        try {
            // getGameAction may throw for some codes; action then stays 0, which matches no game
            // action.
            action = getGameAction(keyCode);
        } catch (Exception e) {}
        int index;
        if (keyCode == -6) {
            keys |= 0x20;
            index = 5;
        } else if (keyCode == -7) {
            keys |= 0x40;
            index = 6;
        } else if (keyCode == 35) {
            keys |= 0x80;
            index = 7;
        } else if (keyCode == 42) {
            keys |= 0x100;
            index = 8;
        } else if (keyCode == -8) {
            keys |= 0x10000;
            index = 16;
        } else if (action == 1) {
            keys |= 1;
            index = 0;
        } else if (action == 6) {
            keys |= 2;
            index = 1;
        } else if (action == 2) {
            keys |= 4;
            index = 2;
        } else if (action == 5) {
            keys |= 8;
            index = 3;
        } else if (action == 8) {
            keys |= 0x10;
            index = 4;
        } else if (keyCode == 49) {
            keys |= 0x200;
            index = 9;
        } else if (keyCode == 50) {
            keys |= 0x400;
            index = 10;
        } else if (keyCode == 51) {
            keys |= 0x800;
            index = 11;
        } else if (keyCode == 52) {
            keys |= 0x1000;
            index = 12;
        } else if (keyCode == 55) {
            keys |= 0x2000;
            index = 13;
        } else if (keyCode == 57) {
            keys |= 0x4000;
            index = 14;
        } else {
            if (keyCode != 48) {
                // Unmapped keys set no bit but still reach GameLoop with index -1.
                GameLoop.handleKey(keyIndex);
                return;
            }
            keys |= 0x8000;
            index = 15;
        }
        keyIndex = index;
        // This runs while the canvas lock is held, because the method is synchronized.
        GameLoop.handleKey(keyIndex);
    }

    /**
     * Keys are tested in the same order as in keyPressed, so a release clears the same bit that
     * the press set. Each mask is the complement of that bit, for example -33 is ~0x20.
     */
    public final synchronized void keyReleased(int keyCode) {
        int gameAction = 0;
        try {
            // As in keyPressed, a code with no game action may throw; gameAction then stays 0.
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {}
        int current;
        int mask;
        if (keyCode == -6) {
            current = keys;
            mask = -33;
        } else if (keyCode == -7) {
            current = keys;
            mask = -65;
        } else if (keyCode == 35) {
            current = keys;
            mask = -129;
        } else if (keyCode == 42) {
            current = keys;
            mask = -257;
        } else if (keyCode == -8) {
            current = keys;
            mask = -65537;
        } else if (gameAction == 1) {
            current = keys;
            mask = -2;
        } else if (gameAction == 6) {
            current = keys;
            mask = -3;
        } else if (gameAction == 2) {
            current = keys;
            mask = -5;
        } else if (gameAction == 5) {
            current = keys;
            mask = -9;
        } else if (gameAction == 8) {
            current = keys;
            mask = -17;
        } else if (keyCode == 49) {
            current = keys;
            mask = -513;
        } else if (keyCode == 50) {
            current = keys;
            mask = -1025;
        } else if (keyCode == 51) {
            current = keys;
            mask = -2049;
        } else if (keyCode == 52) {
            current = keys;
            mask = -4097;
        } else if (keyCode == 55) {
            current = keys;
            mask = -8193;
        } else if (keyCode == 57) {
            current = keys;
            mask = -16385;
        } else {
            if (keyCode != 48) {
                // Unmapped keys leave keys unchanged.
                return;
            }
            current = keys;
            mask = -32769;
        }
        keys = current & mask;
    }

    // Checks a key bit and optionally consumes it
    public static boolean takeKey(byte bit, boolean consume) {
        boolean down;
        // The loop thread consumes bits while the event thread sets and clears them, so both lock
        // the canvas.
        synchronized (instance) {
            // XOR only runs once the bit is known to be set, so it clears it. For bit 6, keys 0x41
            // becomes 0x01.
            if ((down = (keys & 1 << bit) != 0) && consume) {
                keys ^= 1 << bit;
            }
        }
        return down;
    }

    public final void hideNotify() {
        // Runs when the system hides the canvas; it only requests a pause, which the loop thread
        // applies.
        GameLoop.pause();
    }

    public final void showNotify() {
        // GameLoop.resume only requests a resume in a few states; in the others the player must
        // press a key to resume.
        GameLoop.resume();
    }

    public static void vibrate(int duration) {
        try {
            if (vibraOn && vibraAllowed) {
                // 50 is the level passed to startVibra. The call is skipped if either flag is off,
                // and any exception from DeviceControl is ignored.
                DeviceControl.startVibra(50, duration);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
