/*
 * Loads, caches and draws the game's images and bitmap text on a Nokia MIDP canvas. Screens first
 * mark the image indices they need with request or loadImage, optionally staging a palette set
 * per image with loadRecoloredImage. flushLoads then frees images no longer requested, loads the new ones
 * largest first, and records what is loaded, repainting a progress bar on every pass after the
 * first. Recolored variants are made by copying a palette from the /pal file over the palette
 * chunk of a copy of the PNG bytes. Drawing cuts regions out of cached images through frames,
 * and text goes through a glyph table built in init for the two fonts. All state is static; init
 * and setGraphics must run before anything is measured or drawn.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ═══════════════════════════════════════════════════
// ▓▓▓ DRAW ▓▓▓  rendering system
// Image loading with memory management, sprite drawing,
// bitmap font rendering, color blending, tiled backgrounds
// ═══════════════════════════════════════════════════

public final class Draw
{
    /**
     * One bit per image index of the batch loaded by the last flushLoads, at word id >> 5 and bit
     * id & 31, so the four words cover indices 0 to 127.
     */
    public static int[] loadedBits = new int[4];
    /**
     * Images wanted by the next flushLoads, with the same bit layout as loadedBits; cleared by
     * clearRequests and again at the end of each flush.
     */
    public static int[] requestBits = new int[4];
    /**
     * Number of distinct bits set in requestBits; flushLoads sizes its order and area arrays with
     * it, and loadImage keeps it equal to the set bits by counting only new ones.
     */
    public static int requestCount = 0;

    // PNG parsing internals
    public static byte[] scratch = null;
    // ring buffer of the last 6 bytes read while searching for a chunk tag
    public static byte[] header = new byte[6];
    /**
     * Offset in scratch just past the palette tag, where the palette entries of the image
     * currently held in scratch begin; the /pal bytes are copied to this point.
     */
    public static int dataStart = 0;
    /**
     * Low 16 bits of the palette chunk length of the image in scratch, taken from the header ring
     * buffer by loadFromPalette and compared with the size of the requested /pal entry.
     */
    public static int checksum = 0;
    /**
     * Texture array being assembled by buildImages for one image; loadFromPalette stores into it
     * by slot, so it must be allocated before that call, and it becomes the image's cache entry at
     * the end.
     */
    public static Object[] pendingImages = null;
    /**
     * Image index whose PNG bytes are currently in scratch; flushLoads sets it to 65535, which is
     * no image index, so the first recolor of a flush reads the file.
     */
    public static int lastPalette;
    /**
     * Tag searched for in the PNG bytes held in scratch to find where the palette entries start.
     */
    public static final byte[] PLTE_TAG = new byte[]{ 80, 76, 84, 69 };
    /**
     * Tag searched for in the first 100 bytes of each image in init; the 8 bytes after it are read
     * as width and height.
     */
    public static final byte[] IHDR_TAG = new byte[]{ 73, 72, 68, 82 };
    /**
     * Width and height of each image, stored from the created Image by decodeImage and
     * loadFromPalette; drawSprite needs the width to mirror source regions for flipped sprites.
     */
    public static short[][] imageSizes;
    /**
     * Per image, two palette sets: [0] is the set the cached textures were built for, and [1] is
     * the set staged by loadRecoloredImage for the next flushLoads. Each entry is a palette index into /pal,
     * or -1 for the image as stored in its file. The position in the set is the variant number
     * that drawSprite takes.
     */
    public static byte[][][] paletteSlots;

    // 57 sprite/UI image resource paths
    public static final String[] RESOURCE_PATHS = new String[]{ "/LogoPlayerOne.png", "/LogoTyphon.png", "/Logo2K.png", "/Amp_splash.png", "/BigFnt.png", "/SmallFnt.png", "/GUI_Elems.png", "/Amp_title.png", "/Amp_numbers.png", "/Amp_stages.png", "/Amp_menu.png", "/Amp_select0.png", "/Amp_select1.png", "/Amp_select2.png", "/Amp_select3.png", "/Amp_skyblue.png", "/Amp_skycloudy.png", "/Amp_skysunset.png", "/Amp_treeb1.png", "/Amp_treeb2.png", "/Amp_rock.png", "/Amp_char0_0.png", "/Amp_char0_1.png", "/Amp_char0_2.png", "/Amp_char1_0.png", "/Amp_char1_1.png", "/Amp_char1_2.png", "/Amp_char2_0.png", "/Amp_char2_1.png", "/Amp_char2_2.png", "/Amp_char3_0.png", "/Amp_char3_1.png", "/Amp_char3_2.png", "/Amp_shadow.png", "/Amp_chars.png", "/Amp_frog.png", "/Amp_trees.png", "/Amp_treeb.png", "/Amp_trunck.png", "/Amped3_star.png", "/Amped3_iconscareer.png", "/Amp_heart.png", "/Amp_snowman.png", "/Amp_iceblock.png", "/Amp_present.png", "/Amp_yeti.png", "/Amp_bg00.png", "/Amp_bg01.png", "/Amp_bg02.png", "/Amp_marcadores.png", "/Amp_mountain00.png", "/Amp_mountain01.png", "/Amp_mountain02.png", "/Amp_mystic.png", "/Amp_mystic01.png", "/Amp_mystic02.png", "/Amp_mystic03.png" };
        // flag bits: bit0 = draw through DirectGraphics with the transform, bit1 = copy into a mutable image after loading
        public static byte[] loadFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 };

    // full PNG file sizes of the images that can be recolored from /pal (0 = not recolorable)
    public static int[] imageDataSizes = { 0, 0, 0, 0, 1397, 1359, 0, 0, 830, 0, 0, 2109, 1887, 2357, 2467, 0, 0, 0, 0, 0, 0, 5961,
        3700, 3753, 6225, 3285, 3720, 6512, 3769, 4371, 6460, 3411, 3653, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // sprite definitions — {imageIndex} for a whole image, otherwise
    // {imageIndex, srcX, srcY, width, height[, anchorX, anchorY]}
    public static final short[][] frames = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 7, 0, 0, 156, 66, 78, 0 },
        { 7, 0, 0, 156, 66, 0, 0 }, null, null, { 6, 27, 0, 12, 13, 0, 12 }, { 6, 39, 0, 13, 13, 12, 12 },
        { 6, 52, 0, 14, 9, 13, 8 }, { 6, 66, 0, 14, 12, 0, 11 }, { 6, 97, 0, 7, 11, 5, 5 }, { 6, 103, 0, 7, 11, 0, 5 },
        { 6, 0, 0, 7, 5, 3, 3 }, { 6, 0, 4, 7, 5, 3, 2 }, { 10, 0, 27, 20, 20 }, { 10, 29, 8, 17, 17 },
        { 10, 0, 0, 29, 27, 0, 0 }, { 10, 20, 26, 19, 16, 0, 0 }, { 9, 0, 0, 59, 59, 30, 35 }, { 9, 0, 59, 59, 59, 30, 35 },
        { 9, 0, 118, 59, 62, 30, 35 }, { 50 }, { 51 }, { 52 }, { 11, 0, 0, 94, 118, 47, 59 }, { 12, 0, 0, 81, 119, 40, 59 },
        { 13, 0, 0, 84, 118, 42, 59 }, { 14, 0, 0, 85, 118, 42, 59 }, { 34, 78, 0, 76, 81, 76, 81 },
        { 34, 0, 0, 76, 81, 76, 81 }, { 34, 0, 81, 78, 83, 78, 83 }, { 34, 78, 81, 59, 96, 59, 96 },
        { 15, 0, 0, 176, 111, 0, 111 }, { 16, 0, 0, 176, 111, 0, 111 }, { 17, 0, 0, 176, 111, 0, 111 }, { 46 }, { 47 }, { 48 },
        { 40, 66, 18, 16, 16, 8, 8 }, { 40, 66, 18, 16, 16, 8, 16 }, { 40, 43, 0, 8, 8, 4, 4 }, { 40, 43, 8, 8, 14, 4, 4 },
        { 40, 43, 22, 13, 11, 7, 5 }, { 40, 43, 22, 13, 11, 0, 11 }, { 40, 0, 22, 28, 15, 0, 7 },
        { 40, 28, 0, 15, 33, 8, 15 }, null, null, null, null, null, null, null, null, { 21, 0, 0, 41, 44, 21, 37 },
        { 21, 41, 0, 32, 49, 17, 41 }, { 21, 73, 0, 25, 52, 16, 44 }, { 21, 98, 0, 19, 52, 9, 44 },
        { 21, 117, 0, 30, 48, 9, 40 }, { 21, 0, 45, 36, 44, 13, 36 }, { 21, 36, 49, 46, 38, 13, 30 },
        { 21, 82, 53, 51, 36, 23, 32 }, { 21, 133, 49, 21, 39, 7, 34 }, { 21, 0, 89, 48, 38, 29, 36 }, null,
        { 21, 48, 89, 47, 49, 24, 56 }, { 21, 95, 89, 46, 50, 25, 92 }, { 21, 0, 160, 46, 49, 25, 91 },
        { 21, 46, 138, 45, 46, 25, 92 }, { 21, 91, 139, 45, 43, 23, 59 }, { 21, 0, 127, 36, 33, 6, 29 },
        { 22, 0, 0, 25, 54, 8, 49 }, { 22, 25, 0, 31, 57, 9, 48 }, { 21, 133, 49, 21, 39, 7, 34 },
        { 22, 56, 37, 47, 33, 25, 57 }, { 22, 56, 70, 55, 44, 28, 39 }, { 22, 101, 0, 49, 35, 27, 32 },
        { 22, 0, 54, 21, 41, 9, 34 }, { 22, 56, 0, 45, 37, 24, 53 }, { 21, 0, 127, 36, 33, 6, 29 },
        { 22, 21, 57, 35, 38, 11, 30 }, { 22, 103, 37, 40, 28, 21, 24 }, { 23, 0, 0, 50, 33, 24, 31 },
        { 23, 50, 0, 35, 38, 23, 32 }, { 23, 85, 0, 39, 39, 23, 33 }, { 23, 0, 33, 47, 36, 23, 32 },
        { 23, 50, 38, 37, 48, 15, 57 }, { 23, 87, 39, 46, 55, 23, 91 }, { 23, 0, 69, 47, 51, 23, 91 },
        { 23, 47, 85, 45, 53, 25, 90 }, { 23, 92, 94, 45, 42, 27, 86 }, { 23, 0, 120, 40, 51, 11, 54 },
        { 22, 25, 0, 31, 57, 9, 48 }, { 24, 0, 0, 44, 45, 24, 38 }, { 24, 44, 0, 38, 49, 20, 41 },
        { 24, 82, 0, 27, 52, 14, 44 }, { 24, 109, 0, 14, 53, 7, 45 }, { 24, 123, 0, 25, 52, 11, 43 },
        { 24, 0, 45, 37, 47, 13, 39 }, { 24, 37, 49, 44, 42, 13, 35 }, { 24, 81, 53, 48, 38, 22, 33 },
        { 24, 0, 92, 19, 40, 6, 37 }, { 24, 129, 52, 48, 39, 27, 35 }, null, { 24, 19, 92, 46, 50, 24, 56 },
        { 24, 65, 91, 47, 53, 25, 92 }, { 24, 112, 91, 47, 52, 25, 91 }, { 24, 0, 142, 46, 50, 25, 92 },
        { 24, 46, 144, 45, 42, 23, 59 }, { 24, 0, 92, 19, 40, 4, 32 }, { 25, 0, 0, 22, 55, 8, 48 },
        { 25, 22, 0, 30, 58, 11, 51 }, { 24, 0, 92, 19, 40, 6, 37 }, { 25, 52, 41, 50, 33, 26, 50 },
        { 25, 102, 42, 43, 37, 23, 32 }, { 25, 99, 0, 38, 40, 20, 38 }, { 25, 73, 74, 16, 37, 5, 28 },
        { 25, 52, 0, 47, 35, 26, 52 }, { 24, 0, 92, 19, 40, 4, 32 }, { 25, 0, 58, 35, 40, 8, 30 },
        { 25, 35, 74, 38, 33, 21, 28 }, null, null, null, null, null, null, null, null, null, null,
        { 25, 22, 0, 30, 58, 11, 51 }, { 27, 0, 0, 41, 44, 23, 37 }, { 27, 41, 0, 33, 48, 18, 40 },
        { 27, 74, 0, 23, 51, 12, 43 }, { 27, 97, 0, 17, 49, 6, 42 }, { 27, 114, 0, 26, 47, 8, 40 },
        { 27, 0, 44, 34, 41, 12, 34 }, { 27, 34, 48, 42, 33, 13, 27 }, { 27, 76, 51, 47, 33, 21, 29 },
        { 27, 123, 47, 23, 37, 4, 32 }, { 27, 0, 85, 47, 37, 30, 33 }, null, { 27, 47, 85, 48, 46, 23, 56 },
        { 27, 95, 85, 47, 42, 24, 91 }, { 27, 0, 122, 50, 48, 25, 91 }, { 27, 50, 131, 52, 46, 25, 91 },
        { 27, 102, 127, 51, 39, 25, 59 }, { 27, 0, 170, 39, 32, 4, 32 }, { 28, 0, 0, 25, 53, 7, 49 },
        { 28, 25, 0, 33, 53, 8, 46 }, { 27, 123, 47, 23, 37, 4, 32 }, { 28, 102, 80, 45, 32, 24, 50 },
        { 28, 96, 36, 52, 44, 25, 41 }, { 28, 103, 0, 45, 33, 23, 31 }, { 28, 0, 53, 23, 37, 10, 41 },
        { 28, 58, 0, 45, 36, 27, 55 }, { 27, 0, 170, 39, 32, 4, 32 }, { 28, 61, 36, 35, 39, 9, 33 },
        { 28, 23, 54, 38, 26, 18, 18 }, null, null, null, null, null, null, null, null, null, null,
        { 28, 25, 0, 33, 53, 8, 46 }, { 30, 0, 0, 39, 45, 24, 38 }, { 30, 39, 0, 31, 50, 17, 42 },
        { 30, 70, 0, 25, 52, 12, 43 }, { 30, 95, 0, 15, 51, 5, 42 }, { 30, 110, 0, 25, 49, 8, 41 },
        { 30, 135, 0, 33, 44, 11, 36 }, { 30, 0, 50, 43, 36, 13, 29 }, { 30, 43, 52, 47, 35, 19, 31 },
        { 30, 90, 51, 24, 40, 5, 37 }, { 30, 114, 52, 48, 38, 30, 34 }, null, { 30, 47, 91, 45, 46, 21, 56 },
        { 30, 92, 91, 44, 44, 24, 86 }, { 30, 0, 87, 47, 50, 25, 91 }, { 30, 0, 137, 50, 46, 25, 90 },
        { 30, 50, 137, 48, 41, 23, 59 }, { 30, 136, 91, 35, 33, 4, 32 }, { 31, 0, 0, 23, 53, 6, 49 },
        { 31, 23, 0, 30, 55, 7, 50 }, { 30, 90, 51, 24, 40, 5, 37 }, { 31, 23, 55, 45, 28, 21, 46 },
        { 31, 0, 93, 49, 46, 24, 43 }, { 31, 94, 0, 46, 34, 21, 32 }, { 31, 0, 55, 19, 38, 9, 40 },
        { 31, 53, 0, 41, 36, 24, 53 }, { 30, 136, 91, 35, 33, 4, 32 }, { 31, 107, 55, 29, 41, 7, 32 },
        { 31, 68, 55, 39, 24, 21, 19 }, null, null, null, null, null, null, null, null, null, null,
        { 31, 23, 0, 30, 55, 7, 50 }, null, null, null, null, null, null, { 18, 0, 0, 63, 83, 31, 83 },
        { 19, 0, 0, 63, 105, 31, 105 }, { 37, 0, 0, 25, 125, 1, 114 }, { 37, 0, 0, 25, 125, 1, 114 },
        { 37, 0, 0, 25, 125, 1, 114 }, { 37, 25, 0, 23, 113, 1, 103 }, { 37, 48, 0, 19, 97, 1, 88 },
        { 37, 67, 0, 17, 83, 1, 75 }, { 37, 84, 0, 13, 67, 1, 60 }, { 37, 86, 67, 11, 53, 1, 48 },
        { 37, 77, 83, 9, 39, 1, 36 }, { 37, 70, 93, 7, 29, 1, 27 }, { 37, 65, 101, 5, 21, 1, 19 },
        { 37, 62, 107, 3, 15, 1, 13 }, { 20, 0, 0, 56, 40, 26, 19 }, { 20, 56, 0, 51, 36, 24, 17 },
        { 20, 107, 0, 43, 31, 20, 15 }, { 20, 109, 31, 38, 26, 18, 12 }, { 20, 80, 36, 30, 21, 13, 10 },
        { 20, 55, 36, 25, 17, 12, 7 }, { 20, 38, 40, 17, 13, 8, 5 }, { 20, 24, 40, 14, 10, 6, 4 },
        { 20, 14, 40, 10, 8, 4, 3 }, { 20, 7, 40, 7, 6, 3, 2 }, { 20, 3, 40, 4, 4, 1, 1 }, { 20, 0, 40, 3, 3, 1, 1 },
        { 38, 0, 0, 78, 24, 37, 16 }, { 38, 0, 0, 78, 24, 37, 16 }, { 38, 0, 0, 78, 24, 37, 16 },
        { 38, 0, 24, 70, 19, 33, 12 }, { 38, 0, 43, 59, 19, 28, 12 }, { 38, 0, 62, 50, 16, 23, 10 },
        { 38, 0, 78, 40, 13, 20, 8 }, { 38, 50, 62, 31, 11, 17, 6 }, { 38, 50, 73, 24, 10, 13, 4 },
        { 38, 59, 43, 18, 5, 9, 2 }, { 38, 59, 48, 12, 3, 6, 1 }, { 38, 59, 52, 8, 1, 4, 0 }, { 41, 0, 0, 24, 22, 11, 9 },
        { 41, 0, 0, 24, 22, 11, 9 }, { 41, 0, 22, 20, 20, 9, 8 }, { 41, 0, 22, 20, 20, 9, 8 }, { 41, 0, 42, 18, 16, 9, 6 },
        { 41, 0, 42, 18, 16, 9, 6 }, { 41, 0, 58, 15, 14, 6, 5 }, { 41, 15, 60, 13, 12, 6, 4 },
        { 41, 15, 60, 13, 12, 6, 4 }, { 41, 18, 44, 7, 7, 3, 2 }, { 41, 18, 44, 7, 7, 3, 2 }, { 41, 20, 38, 6, 6, 2, 2 },
        { 35, 0, 0, 19, 12, 11, 6 }, { 35, 19, 0, 24, 21, 14, 7 }, { 35, 50, 0, 24, 22, 14, 13 },
        { 35, 0, 12, 17, 11, 10, 5 }, { 35, 19, 21, 21, 21, 13, 7 }, { 35, 50, 22, 21, 19, 12, 11 },
        { 35, 0, 23, 14, 9, 8, 4 }, { 35, 19, 42, 18, 17, 11, 5 }, { 35, 50, 41, 18, 16, 10, 10 },
        { 35, 0, 32, 12, 9, 7, 4 }, { 35, 19, 59, 16, 16, 10, 6 }, { 35, 50, 57, 16, 15, 9, 9 }, { 35, 0, 41, 11, 8, 6, 4 },
        { 35, 19, 75, 13, 12, 8, 4 }, { 35, 50, 72, 14, 12, 7, 7 }, { 35, 0, 49, 9, 6, 5, 3 }, { 35, 19, 87, 10, 10, 6, 3 },
        { 35, 50, 84, 12, 10, 6, 6 }, { 35, 0, 55, 7, 5, 4, 2 }, { 35, 19, 97, 8, 8, 5, 3 }, { 35, 50, 94, 9, 7, 4, 4 },
        { 35, 0, 60, 6, 5, 3, 2 }, { 35, 44, 0, 6, 7, 3, 2 }, { 35, 74, 0, 7, 6, 4, 3 }, { 35, 0, 65, 4, 4, 2, 2 },
        { 35, 44, 8, 5, 5, 3, 2 }, { 35, 74, 6, 5, 5, 3, 2 }, { 35, 0, 69, 3, 3, 2, 1 }, { 35, 44, 14, 4, 4, 2, 1 },
        { 35, 74, 11, 3, 3, 1, 1 }, { 35, 0, 72, 2, 2, 1, 0 }, { 35, 44, 19, 3, 3, 1, 1 }, { 35, 74, 15, 2, 4, 1, 2 }, null,
        null, null, { 39, 0, 0, 27, 43, 14, 40 }, { 39, 27, 0, 25, 39, 13, 36 }, { 39, 52, 0, 21, 33, 11, 31 },
        { 39, 73, 0, 17, 28, 9, 26 }, { 39, 90, 0, 13, 22, 7, 21 }, { 39, 103, 0, 11, 18, 6, 16 },
        { 39, 104, 18, 9, 14, 5, 13 }, { 39, 97, 22, 7, 10, 4, 9 }, { 39, 92, 22, 5, 7, 3, 6 }, { 39, 87, 29, 3, 5, 2, 5 },
        { 39, 84, 28, 2, 3, 1, 3 }, { 39, 82, 28, 1, 2, 1, 2 }, { 39, 82, 28, 1, 2, 1, 2 }, { 39, 82, 28, 1, 2, 1, 2 },
        { 42, 0, 0, 28, 50, 0, 0 }, { 42, 0, 50, 25, 44, 0, 0 }, { 42, 0, 94, 21, 38, 0, 0 }, { 42, 28, 0, 19, 33, 0, 0 },
        { 42, 28, 33, 15, 26, 0, 0 }, { 42, 25, 59, 13, 21, 0, 0 }, { 42, 25, 80, 9, 15, 0, 0 },
        { 42, 21, 95, 7, 12, 0, 0 }, { 42, 21, 107, 4, 8, 0, 0 }, { 42, 21, 115, 3, 5, 0, 0 }, { 42, 21, 120, 2, 4, 0, 0 },
        { 42, 21, 124, 1, 3, 0, 0 }, { 44, 0, 0, 23, 23, 11, 14 }, { 44, 23, 0, 19, 20, 9, 11 },
        { 44, 42, 0, 17, 18, 8, 10 }, { 44, 59, 0, 15, 17, 7, 9 }, { 44, 0, 23, 11, 13, 4, 7 }, { 44, 11, 23, 9, 11, 4, 5 },
        { 44, 20, 23, 6, 9, 2, 4 }, { 44, 26, 20, 6, 6, 2, 3 }, { 44, 32, 20, 4, 5, 1, 2 }, { 44, 37, 20, 2, 3, 0, 1 },
        { 44, 40, 20, 0, 2, 0, 0 }, { 44, 42, 20, 0, 0, 0, 0 }, { 45, 0, 0, 48, 48, 31, 42 }, { 45, 48, 0, 39, 52, 24, 46 },
        { 45, 87, 0, 27, 55, 15, 48 }, { 45, 114, 0, 21, 54, 8, 47 }, { 45, 0, 48, 34, 50, 8, 43 },
        { 45, 34, 52, 46, 45, 10, 39 }, { 45, 80, 55, 53, 37, 9, 30 }, null, null, null, null, null, null, null, null,
        null, null, { 45, 0, 98, 49, 60, 22, 53 }, { 45, 49, 98, 58, 58, 26, 52 }, { 45, 107, 91, 42, 43, 17, 39 }, null,
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        { 45, 165, 141, 65, 64, 27, 52 }, { 8, 10, 0, 16, 17, 0, 0 }, { 8, 26, 0, 10, 17, 0, 0 },
        { 8, 36, 0, 13, 17, 0, 0 }, { 8, 49, 0, 12, 17, 0, 0 }, { 8, 61, 0, 12, 17, 0, 0 }, { 8, 73, 0, 13, 17, 0, 0 },
        { 8, 0, 17, 14, 17, 0, 0 }, { 8, 14, 17, 15, 17, 0, 0 }, { 8, 29, 17, 13, 17, 0, 0 }, { 8, 42, 17, 13, 17, 0, 0 },
        { 49, 96, 0, 18, 58, 9, 29 }, { 49, 0, 32, 59, 12, 28, 6 }, null, null, { 49, 0, 18, 84, 14, 42, 7 },
        { 49, 84, 0, 11, 17, 5, 8 }, { 49, 0, 0, 13, 18, 6, 9 }, { 49, 13, 0, 10, 17, 5, 8 }, { 49, 23, 0, 14, 13, 7, 6 },
        { 49, 53, 0, 15, 17, 7, 9 }, { 49, 37, 0, 16, 12, 8, 6 }, { 49, 68, 0, 16, 15, 7, 8 }, { 43, 0, 0, 65, 64, 32, 60 },
        null, null, { 54, 0, 0, 30, 29, 13, 25 }, { 54, 0, 0, 30, 29, 13, 25 }, { 54, 0, 0, 30, 29, 13, 25 },
        { 54, 30, 0, 27, 26, 11, 24 }, { 54, 30, 0, 27, 26, 11, 24 }, { 54, 57, 0, 23, 22, 9, 20 },
        { 54, 80, 0, 18, 17, 7, 15 }, { 54, 98, 0, 15, 14, 7, 12 }, { 54, 113, 1, 13, 11, 6, 6 },
        { 54, 126, 1, 10, 8, 5, 4 }, { 54, 57, 23, 7, 6, 3, 3 }, { 54, 64, 22, 5, 5, 2, 2 }, { 55, 0, 0, 31, 29, 16, 16 },
        { 55, 31, 0, 29, 26, 14, 14 }, { 55, 60, 0, 25, 22, 11, 12 }, { 55, 85, 0, 21, 18, 10, 9 },
        { 55, 106, 0, 15, 15, 7, 8 }, { 55, 123, 0, 13, 12, 6, 7 }, { 55, 85, 18, 9, 9, 4, 5 }, { 55, 94, 18, 6, 6, 3, 3 },
        { 55, 101, 18, 5, 5, 2, 2 }, { 55, 107, 18, 2, 2, 0, 0 }, { 55, 109, 19, 2, 1, 0, 0 }, { 55, 112, 18, 2, 1, 0, 0 },
        { 55, 115, 18, 0, 0, 0, 0 }, { 56, 0, 0, 25, 29, 11, 18 }, { 56, 0, 29, 22, 26, 10, 16 },
        { 56, 0, 55, 19, 22, 8, 14 }, { 56, 25, 0, 16, 18, 7, 11 }, { 56, 25, 18, 13, 15, 5, 9 },
        { 56, 25, 33, 10, 11, 4, 7 }, { 56, 25, 44, 8, 9, 3, 5 }, { 56, 25, 53, 5, 7, 2, 3 }, { 56, 25, 60, 4, 5, 2, 1 },
        { 56, 25, 65, 3, 3, 1, 1 }, { 56, 25, 69, 2, 2, 0, 0 }, { 56, 25, 72, 2, 1, 0, 0 }, { 53, 37, 0, 45, 39, 20, 20 },
        { 53, 83, 0, 45, 42, 28, 21 }, { 53, 0, 0, 37, 42, 16, 21 }, null };

    // font glyph rendering data
    // glyph indices: 0-25=A-Z, 26-51=a-z, 52-61=0-9, 62+=special chars
    public static final byte[] fontSpriteIds = { 4, 5 };
    // per-font glyph rows: each entry = {rowHeight, baseline}
    public static final byte[][][] glyphSizes = {
        { { 12, 12 }, { 14, 12 }, { 14, 11 }, { 17, 15 }, { 15, 14 }, { 14, 13 } },    // BigFnt
        { { 10, 10 }, { 12, 10 }, { 12, 10 }, { 14, 12 }, { 14, 12 }, { 12, 11 } }     // SmallFnt
    };
    // per-font accent placement {dx, dy}, indexed by accentRow
    public static final byte[][][] glyphOffsets = {
        { { 0, -2 }, { 0, -2 }, { -1, -1 }, { 0, -2 }, { 0, -2 }, { 0, 1 }, { 0, 1 }, { -1, 1 }, { 0, 1 }, { 0, 1 } },
        { { 0, -3 }, { 2, -3 }, { -1, -2 }, { 0, -3 }, { 1, -3 }, { 1, -1 }, { 1, -1 }, { -1, -1 }, { 1, -1 }, { 1, -1 } }
    };
    // glyph cumulative x-offsets for source image sampling, one list per glyph row
    public static final byte[][][] glyphEdges = {
        { { 0, 7, 14, 21, 28, 35, 42, 49, 56, 60, 66, 73, 79, 89, 96, 103, 110, 118 },
          { 0, 7, 14, 22, 29, 36, 46, 53, 60, 66, 72, 78, 84, 90, 96, 102, 109, 116 },
          { 0, 4, 11, 18, 22, 32, 39, 46, 52, 58, 64, 70, 76, 83, 90, 100, 107, 114 },
          { 0, 7, 14, 18, 25, 32, 39, 46, 53, 59, 66, 73, 80, 87, 94, 100, 109, 113 },
          { 0, 7, 12, 17, 21, 25, 31, 35, 39, 45, 55, 59, 65, 72, 76, 84, 91, 98, 106, 112, 119 },
          { 0, 4, 12, 18, 25, 33, 40, 47, 55, 63, 72, 82, 86 } },
        { { 0, 6, 12, 18, 24, 29, 34, 40, 46, 49, 55, 61, 65, 72, 78, 84, 90, 97, 103 },
          { 0, 6, 13, 20, 27, 36, 42, 49, 55, 61, 67, 73, 79, 85, 90, 96, 102, 106 },
          { 0, 5, 12, 16, 24, 30, 36, 42, 48, 54, 60, 66, 73, 80, 90, 96, 102, 108 },
          { 0, 5, 9, 15, 21, 27, 32, 37, 43, 48, 53, 59, 65, 71, 76, 82, 86, 91, 96, 101, 105, 109 },
          { 0, 6, 10, 14, 20, 26, 30, 36, 43, 47, 55, 60, 65, 70, 75, 80, 84, 89, 94, 101, 108 },
          { 0, 7, 14, 20, 28, 36, 45, 49 } }
    };

    // per font and glyph index: (srcX, width, srcY, rowHeight, yOffset)
    // built once in init()
    public static short[][][] glyphTable;

    /**
     * Set as a side effect of toGlyphIndex for accented characters; drawString reads it for the
     * accent placed right after converting the base character, so no other toGlyphIndex call may
     * run in between.
     */
    public static int accentRow;
    // per-font first row height/baseline and max row height/baseline
    public static final byte fontCount = (byte) glyphSizes.length;
    /**
     * With the first font's rows the static block gives fontHeights 12, fontBaselines 12, maxWidth 17
     * and maxHeight 15. drawString aligns vertically by fontHeights, init derives glyph y offsets from
     * fontBaselines, and drawParagraph falls back to maxWidth as its line step.
     */
    public static byte[] fontHeights = new byte[fontCount];
    public static byte[] fontBaselines = new byte[fontCount];
    public static byte[] maxWidth = new byte[fontCount];
    public static byte[] maxHeight = new byte[fontCount];
    static { for ( int f = 0; f < fontCount; f++ ) { fontHeights[f] = glyphSizes[f][0][0]; fontBaselines[f] = glyphSizes[f][0][1]; maxWidth[f] = 0; maxHeight[f] = 0; for ( int c = 0; c < glyphSizes[f].length; c++ ) { if ( glyphSizes[f][c][0] > maxWidth[f] ) maxWidth[f] = glyphSizes[f][c][0]; if ( glyphSizes[f][c][1] > maxHeight[f] ) maxHeight[f] = glyphSizes[f][c][1]; } } }

    // texture storage — indexed by image index, one entry per palette variant
    public static Object[][] imageCache;
    /**
     * Pixel area per image, read from its PNG header in init; flushLoads loads requested images in
     * descending order of this value. It stays 0 for a resource that cannot be opened.
     */
    public static int[] imageArea;
    /**
     * Held in a byte, so at most 127 images; the 57 paths fit, and the 128-bit request masks cover
     * them.
     */
    public static byte imageCount;
    // palette table of contents from the /pal file
    public static byte paletteCount;
    /**
     * Start offset of each palette in /pal, with one more entry than paletteCount so that every
     * size is the difference of two neighbours.
     */
    public static int[] paletteOffsets;
    /**
     * Byte length of each /pal entry, 4 bytes more than the palette data; loadFromPalette copies
     * the whole entry over the chunk data and the 4 bytes that follow it.
     */
    public static int[] paletteSizes;
    /**
     * progressIndex out of progressTotal is the loading progress; flushLoads updates both right
     * before each forced repaint.
     */
    public static int progressTotal;
    public static int progressIndex;
    /**
     * Switched on for a flush only when loadPasses is above zero, so the first flushLoads loads
     * without repaints; switched off when the flush ends.
     */
    public static boolean showProgress = false;
    public static int loadPasses = 0;
    /**
     * Both are set by setGraphics; drawSprite, fillTriangle and drawString draw through them, and
     * drawString swaps graphics for its own argument while it runs.
     */
    public static DirectGraphics directGraphics;
    public static Graphics graphics;
    // write position in the header ring buffer
    public static int headerIndex;

    /**
     * Output of wrapText, at most 26 lines, with null after the last one; drawParagraph draws
     * until the first null.
     */
    public static String[] wrappedLines = new String[26];
    // per wrapped line flags; shifted into the high byte of the drawString flags to select the font image variant
    public static byte[] lineFlags = new byte[26];

    // triangle rendering buffers
    public static final int[] polyX = new int[3];
    /**
     * Vertex buffers reused by every fillTriangle call, so a triangle costs no allocation.
     */
    public static final int[] polyY = new int[3];

    // sine in 16.16 fixed point, 512 steps per turn; index + 128 gives the cosine
    public static final int[] sinTable = new int[512];
    static
    {
        for (int i = 0; i < 512; i++)
            sinTable[i] = (int) Math.floor(65536.0 * Math.sin(Math.PI * i / 256.0) + 0.5);
    }

    // set once the main menu has been entered
    public static boolean menuReady;

    /**
     * Particle pool, one row per particle holding the spawnParticle arguments in their order: x,
     * y, vx, vy, ax, ay, w, h, dw, dh, life, color, kind. A row with life 0 is free.
     */
    private static final int[][] particles = new int[32][13];

    /**
     * Must run once before text is measured or drawn and before flushLoads. It builds glyphTable,
     * reads each image's size, allocates the per-image arrays sized by the image count and reads
     * the /pal table. Each stage catches its own exceptions, and a failure while reading /pal
     * returns before Config.init is called.
     */
    public static void init()
    {
        // Step 1: build the font glyph table from the glyph row tables
        byte[] buf = new byte[100];

        try
        {
            // 255 entries per font indexed by glyph number, not by character code; toGlyphIndex's
            // low byte only yields 0 to 99, and the rows of both fonts hold exactly 100 glyphs.
            glyphTable = new short[glyphSizes.length][255][5];

            for (int font = 0; font < fontCount; font++)
            {

                // for each char code, get glyph index and look up its row
                try
                {
                    // Every character code passes through toGlyphIndex, so the same glyph entry is
                    // written several times with identical values; only the low byte, the base
                    // glyph, is used.
                    for (int ch = 0; ch < 255; ch++)
                    {
                        // char → glyph index
                        int idx = toGlyphIndex(ch) & 0xFF;

                        // find which row this glyph belongs to
                        int rowY = 0;
                        int firstGlyph = 0;
                        int row = 0;

                        // Walks the rows, each holding one glyph fewer than its edge list has
                        // entries, until idx falls inside one: firstGlyph counts the glyphs of earlier
                        // rows and rowY sums their heights to give the source y. Example, first
                        // font, idx 17: row 0 holds glyphs 0 to 16, so firstGlyph becomes 17, rowY
                        // 12 and row 1; glyph 17 is then that row's first glyph, at x 0 with width
                        // 7 and y 12, and its y offset is 12 - 12 = 0.
                        while (row < glyphEdges[font].length && idx >= firstGlyph + glyphEdges[font][row].length - 1)
                        {
                            firstGlyph += glyphEdges[font][row].length - 1;
                            rowY += glyphSizes[font][row][0];
                            row++;
                        }

                        // entry 0: source X within the font texture
                        glyphTable[font][idx][0] = glyphEdges[font][row][ (idx & 0xFF) - firstGlyph];
                        // entry 1: drawable width
                        glyphTable[font][idx][1] = (short) ( glyphEdges[font][row][ (idx & 0xFF) - firstGlyph + 1] - glyphEdges[font][row][ (idx & 0xFF) - firstGlyph] );
                        // entry 2: source Y within the font texture
                        glyphTable[font][idx][2] = (short) rowY;
                        // entry 3: row height
                        glyphTable[font][idx][3] = glyphSizes[font][row][0];
                        // entry 4: vertical draw offset
                        glyphTable[font][idx][4] = (short) ( fontBaselines[font] - glyphSizes[font][row][1] );
                    }
                }
                catch (Exception e)
                {
                    // leave that font's rows blank
                }
            }
            
        }
        catch (Exception e)
        {
            // leave the glyph table blank
        }

        // Step 2: count resources and compute per-image pixel area
        try
        {
            // Every later per-image array is sized by this count.
            imageCount = (byte) RESOURCE_PATHS.length;
            imageArea = new int[imageCount];

            int w = 0, h = 0;

            // this reads the first 100 bytes of each resource file in order to gather image size information
            // so the images can later be loaded from the biggest to the smallest.
            for (int i = 0; i < imageCount; i++)
            {
                w = 0; h = 0;

                if (RESOURCE_PATHS[i] != null)
                {
                    InputStream is;

                    // Only the first 100 bytes are read, so the size tag must lie within them; w
                    // and h stay 0 when the resource cannot be opened.
                    if ((is = GameCanvas.instance.getClass().getResourceAsStream(RESOURCE_PATHS[i])) != null)
                    {
                        // read file header
                        is.read(buf, 0, buf.length);

                        // find PNG IHDR tag and parse image dimensions
                        int off = findMarker(buf, IHDR_TAG, 0, 100);
                        // Big-endian 32-bit width from the 4 bytes after the tag; & 0xFF reads
                        // each byte as 0..255. The next statement reads the height from the
                        // following 4 bytes.
                        w = ( ( buf[off + 0] & 0xFF) << 24) + ( ( buf[off + 1] & 0xFF) << 16) + ( ( buf[off + 2] & 0xFF) << 8) + ( ( buf[off + 3] & 0xFF));
                        h = ( ( buf[off + 4] & 0xFF) << 24) + ( ( buf[off + 5] & 0xFF) << 16) + ( ( buf[off + 6] & 0xFF) << 8) + ( ( buf[off + 7] & 0xFF));
                        is.close();
                    }

                    // get image area for later sorting
                    imageArea[i] = w * h;
                }
            }
        }

        catch (Exception e)
        {
        }

        // Step 3: allocate image storage
        // texture sizes for sprite drawing
        imageSizes = new short[imageCount][2];
        // texture storage — one Object[] per resource
        imageCache = new Object[imageCount][];
        // current and requested palette sets per resource
        paletteSlots = new byte[imageCount][2][];

        // Step 4: load the palette table of contents from the /pal file

        try
        {
            InputStream paletteStream;

            // /pal starts with one byte giving the palette count N, followed by N + 1 big-endian
            // 32-bit offsets.
            paletteCount = (byte) (paletteStream = Amped.instance.getClass().getResourceAsStream("/pal")).read();
            paletteOffsets = new int[paletteCount + 1];
            paletteSizes = new int[paletteCount];

            for (int i = 0; i < paletteCount + 1; i++)
            {
                paletteOffsets[i] = (paletteStream.read() << 24) + (paletteStream.read() << 16) + (paletteStream.read() << 8) + (paletteStream.read() << 0);

                if (i > 0)
                {
                    // Each size is the gap to the next offset; for example, offsets 1 and 53 give
                    // a 52-byte palette.
                    paletteSizes[i-1] = paletteOffsets[i] - paletteOffsets[i-1];
                }
            }

            paletteStream.close();
        }
        
        catch (Exception e)
        {
            return;
        }

        // Reached only when /pal was read; it passes whatever Graphics setGraphics stored, or null
        // if setGraphics has not run yet.
        Config.init(graphics);
    }

    /**
     * Must be called with the canvas Graphics before drawing; the DirectGraphics wrapper drives
     * transformed sprite draws and fillTriangle.
     */
    public static void setGraphics(Graphics g)
    {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
    }

    // resource streaming — clear request list, load big images, draw progress bar
    
    public static void clearRequests()
    {
        // clear request bitfield
        for (int i = 0; i < requestBits.length ; i++)
            requestBits[i] = 0;
        // Only the request side is reset; loadedBits keeps the current batch so that flushLoads
        // can tell what to free and what to keep.
        requestCount = 0;
    }

    /**
     * Replaces the whole request set with ids; duplicates and -1 entries are ignored by
     * loadImage.
     */
    public static void request(short[] ids)
    {
        clearRequests();
        for (int i = 0; i < ids.length; i++)
            loadImage(ids[i]);
    }

    /**
     * id must be -1 or lie in 0 to 127; id 40, for example, sets bit 8 of word 1. Counting only
     * new bits keeps requestCount equal to the number of set bits.
     */
    public static void loadImage(int id)
    {
        // skip an invalid index or a resource that is already requested
        if (id == -1 || (requestBits[id >> 5] & 1 << (id & 31)) != 0)
            return;

        // store request bit, increase request count
        requestBits[id >> 5] |= 1 << (id & 31);
        requestCount++;
    }

    /**
     * Stages the palette set for the next flushLoads, which consumes it and resets it to null; it
     * must be set again before every flush that should keep the variants, and it only has an
     * effect if the image is also requested.
     */
    public static void loadRecoloredImage(int index, byte[] slots)
    {
        paletteSlots[index][1] = slots;
    }

    /**
     * Applies the requests in this order: it frees images that are no longer requested, trims the
     * palette variants of kept images to the new set, loads the requested images largest first,
     * and then moves the request state into the loaded state.
     */
    public static void flushLoads()
    {
        if (loadPasses > 0)
            showProgress = true;
            
        // draw the progress bar
        if (showProgress)
        {
            // A 0-of-1 progress state is shown while old textures are freed, before the real total
            // is known.
            progressIndex = 0;
            progressTotal = 1;
            
            ((Canvas) GameCanvas.instance).repaint();
            ((Canvas) GameCanvas.instance).serviceRepaints();
        }
        
        // release textures the new batch no longer needs

        // bit offset
        byte bitWord = 0;
        // bit number
        byte bitNum = 0;
        
        // Walks every image index with a word and bit pair kept in step with img; img 32 moves to
        // word 1, bit 0.
        for (int img = 0; img < imageCount; img++)
        {
            // current bit
            int bit = 1 << bitNum;
            
            // this resource is not requested
            if ( (requestBits[bitWord] & bit) == 0 )
            {
                // if the resource is loaded, release all of its textures
                if ((loadedBits[bitWord] & bit) != 0)
                {
                    // Each slot is cleared only when the textures were built for a palette set; a
                    // single plain texture is dropped through the array reference below.
                    if (paletteSlots[img][0] != null)
                    {
                        for (int slot = 0; slot < imageCache[img].length; slot++)
                            imageCache[img][slot] = null;
                    }

                    // Dropping the array lets the textures be collected by the System.gc call
                    // below once nothing else references them.
                    imageCache[img] = null;
                }
            }

            // this resource is loaded and requested again, so clean the textures the new swap set doesn't need
            else if ((loadedBits[bitWord] & bit) != 0 && paletteSlots[img][0] != null)
                {
                    // keep only the base texture
                    if (paletteSlots[img][1] == null)
                    {
                        // With no new set, only the first slot holding palette -1 survives;
                        // buildImages then finds that slot by the same first-match rule and reuses
                        // it.
                        int keptBase = 0;
                        for (int slot = 0; slot < paletteSlots[img][0].length; slot++)
                        {
                            if (paletteSlots[img][0][slot] == -1 && keptBase == 0)
                                keptBase = 1;
                            else
                                imageCache[img][slot] = null;
                        }
                    }

                    // keep the textures that are also in the new swap set
                    else
                    {
                        int slot;
                        // A slot survives when its palette also appears anywhere in the new set;
                        // buildImages looks it up again by palette value.
                        for (slot = 0; slot < paletteSlots[img][0].length; slot++)
                        {
                            int match;
                            for (match = 0; match < paletteSlots[img][1].length; match++)
                                if (paletteSlots[img][0][slot] == paletteSlots[img][1][match])
                                    break;
    
                            if (match >= paletteSlots[img][1].length)
                                imageCache[img][slot] = null;
                        }
                    }
                }

            // update bit offset / bit number
            bitNum++;

            if (bitNum >= 32)
            {
                bitNum = 0;
                bitWord++;
            }
        }

        // Collects the released textures before the new ones are allocated.
        System.gc();
        
        // build priority order (largest first)
        int[] order = new int[requestCount];
        int[] areas = new int[requestCount];
        int count = 0;
        byte orderWord = 0;
        byte orderBit = 0;
        
        // scratch is dropped and lastPalette is reset, so the first recolor of this flush rereads
        // the PNG file.
        scratch = null;
        lastPalette = 65535;
        
        for (int img = 0; img < imageCount; img++)
        {
            if ( (requestBits[orderWord] & 1 << orderBit) != 0)
            {
                order[count] = img;
                areas[count] = imageArea[img];
                count++;
            }
            
            // update counters
            orderBit++;
            
            if (orderBit >= 32)
            {
                orderBit = 0;
                orderWord++;
            }
        }
        
        // Bubble sort from the back, descending by area, with order permuted alike; for example,
        // areas 10, 50, 30 end as 50, 30, 10.
        for (int i = 0; i < requestCount - 1; i++)
            for (int j = requestCount - 2; j >= i; j--)
                if (areas[j] < areas[j + 1])
                {
                    int tmp = areas[j];
                    areas[j] = areas[j + 1];
                    areas[j + 1] = tmp;
                    tmp = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = tmp;
                }
        
        progressTotal = requestCount;
        int progress;
        
        for (progress = 0; progress < requestCount; progress++)
        {
            // draw progress bar
            if (showProgress)
            {
                progressIndex = progress;
                ((Canvas) GameCanvas.instance).repaint();
                ((Canvas) GameCanvas.instance).serviceRepaints();
            }

            // % binds tighter than <<, so this is 1 << (index % 32), matching the layout used by
            // loadImage.
            int bit = 1 << order[progress] % 32;
            byte wordIndex = (byte) (order[progress] / 32);

            // order holds only requested images, so this holds for every entry.
            if ( (requestBits[wordIndex] & bit) != 0)
            {
                // resource not loaded
                if ( (loadedBits[wordIndex] & bit) == 0)
                {

                    // no swap palette, can load using Image.createImage()
                    if (paletteSlots[order[progress]][1] == null)
                    {
                        // Plain load: a one-slot array holding the file image as variant 0.
                        imageCache[order[progress]] = new Image[1];
                        imageCache[order[progress]][0] = decodeImage(order[progress]);
                    }

                    // must build the palette variants
                    else
                    {
                        buildImages(order[progress]);
                    }
                }
                // resource loaded but swap sets must be applied
                else if (paletteSlots[order[progress]][0] != null || paletteSlots[order[progress]][1] != null)
                {
                    buildImages(order[progress]);
                }
            }
        }
        
        // A final repaint with progressIndex equal to requestCount shows the completed state.
        if (showProgress)
        {
            progressIndex = progress;
            ((Canvas) GameCanvas.instance).repaint();
            ((Canvas) GameCanvas.instance).serviceRepaints();
        }
        
        // store new loaded flags, update "past loaded" data
        for (int i = 0; i < loadedBits.length; i++)
        {
            // The requested batch becomes the loaded batch, and the next flush starts from empty
            // requests.
            loadedBits[i] = requestBits[i];
            requestBits[i] = 0;
        }

        for (int i = 0; i < imageCount; i++)
        {
            // The staged set becomes the set the cache now matches, and the staging slot is
            // cleared for the next batch.
            paletteSlots[i][0] = paletteSlots[i][1];
            paletteSlots[i][1] = null;
        }

        scratch = null;
        showProgress = false;
        System.gc();
        // Counts flushes; from the second flush on, showProgress is switched on.
        loadPasses++;
    }

    // lets the garbage collector take what the last flushLoads released; requests are untouched
    public static void releaseUnused()
    {
        System.gc();
    }

    /**
     * Creates the image from its resource path with up to three attempts, collecting garbage after
     * each failure. With flag value 2 the decoded image is drawn into a new mutable image of the
     * same size, and only the copy is kept. If all attempts fail, image stays null and reading its
     * width throws; the catch closes the opened stream and null is returned. A loaded image closes
     * it after its size is recorded.
     */
    private static Object decodeImage(int index)
    {
        Image image = null;
        InputStream stream = null;
        int loaded = 0;

        try
        {
            stream = Amped.instance.getClass().getResourceAsStream(RESOURCE_PATHS[index]);
            int tries = 0;

            // up to 3 attempts, collecting garbage between them
            while (loaded == 0 && tries < 3)
            {
                try
                {
                    Image source = Image.createImage(RESOURCE_PATHS[index]);

                    if (loadFlags != null && (loadFlags[index] & 2) != 0)
                    {
                        image = Image.createImage(source.getWidth(), source.getHeight());
                        image.getGraphics().drawImage(source, 0, 0, 0);
                    }

                    else
                    {
                        image = source;
                    }

                    System.gc();
                }

                catch (Exception e)
                {
                }

                if (image != null)
                {
                    loaded = 1;
                }

                else
                {
                    System.gc();
                    Runtime.getRuntime().gc();
                    tries++;
                }
            }
            
            // Recorded only when an image was created.
            imageSizes[index][0] = (short)image.getWidth();
            imageSizes[index][1] = (short)image.getHeight();
            stream.close();
        }
        
        catch (Exception e)
        {
            try
            {
                stream.close();
            }
            
            catch (Exception closeError)
            {
            }
        }

        return image;
    }
    
    /**
     * Builds the texture array for the image's new palette set, reusing old textures where
     * possible. Each new slot takes the base texture from cache slot 0 when there was no old set
     * and its palette is -1. Otherwise it takes an old texture with the same palette, then an
     * earlier slot of this set with the same palette, and failing both a fresh load or recolor. At
     * least one of the two sets must be non-null, as flushLoads ensures. Example: with old {-1, 3}
     * and new {3, 5, 5}, slot 0 reuses old slot 1, slot 1 is recolored with palette 5, and slot 2
     * shares slot 1.
     */
    private static void buildImages(int index)
    {
        byte[] oldSlots = paletteSlots[index][0];
        byte[] newSlots = paletteSlots[index][1];

        if (newSlots != null)
        {
            pendingImages = new Image[newSlots.length];
        }

        else
        {
            pendingImages = new Image[1];
        }

        // Going back to no set keeps the first old slot holding -1, or loads the file if none did,
        // giving a one-slot array.
        if (oldSlots != null && newSlots == null)
        {
            int plainSlotIndex;
            
            for (plainSlotIndex = 0; plainSlotIndex < oldSlots.length && oldSlots[plainSlotIndex] != -1; plainSlotIndex++)
            {
            }
            
            if (plainSlotIndex < oldSlots.length)
            {
                pendingImages[0] = imageCache[index][plainSlotIndex];
            }

            else
            {
                pendingImages[0] = decodeImage(index);
            }
        }

        else
        {
            for (int slotIndex = 0; slotIndex < newSlots.length; slotIndex++)
            {
                int needsLoad = 0;
                
                if (oldSlots == null)
                {
                    if (newSlots[slotIndex] == -1)
                    {
                        // When the image was loaded plainly in an earlier flush, its single
                        // texture at slot 0 is reused; otherwise the array is created and the file
                        // is loaded into slot 0.
                        if (imageCache[index] == null)
                        {
                            imageCache[index] = new Object[1];
                        }

                        if (imageCache[index][0] == null)
                        {
                            imageCache[index][0] = decodeImage(index);
                        }

                        pendingImages[slotIndex] = imageCache[index][0];
                    }

                    else
                    {
                        needsLoad = 1;
                    }
                }

                else
                {
                    int oldSlotIndex;
                    
                    // reuse a texture from the previous set
                    for (oldSlotIndex = 0; oldSlotIndex < oldSlots.length && newSlots[slotIndex] != oldSlots[oldSlotIndex]; oldSlotIndex++)
                    {
                    }
                    
                    if (oldSlotIndex < oldSlots.length)
                    {
                        pendingImages[slotIndex] = imageCache[index][oldSlotIndex];
                    }
                    else
                    {
                        int earlierSlotIndex;
                        
                        // reuse a texture built earlier in this set
                        for (earlierSlotIndex = 0; earlierSlotIndex < slotIndex && newSlots[earlierSlotIndex] != newSlots[slotIndex]; earlierSlotIndex++)
                        {
                        }
                        
                        if (earlierSlotIndex < slotIndex)
                        {
                            pendingImages[slotIndex] = pendingImages[earlierSlotIndex];
                        }

                        else
                        {
                            needsLoad = 1;
                        }
                    }
                }

                // -1 loads the file unchanged; any other value recolors it with that /pal entry,
                // which writes into pendingImages at slotIndex.
                if (needsLoad != 0)
                {
                    if (newSlots[slotIndex] == -1)
                        pendingImages[slotIndex] = decodeImage(index);
                    else
                        loadFromPalette(index, newSlots[slotIndex], slotIndex);
                }
            }
        }
        
        // The new array replaces the old one, so old textures that were not carried over are no
        // longer referenced from the cache.
        imageCache[index] = pendingImages;
    }

    // returns the offset just past the 4-byte tag, or -1 if not found
    private static int findMarker(byte[] data, byte[] tag, int start, int length)
    {
        // Scans data[start, start + length) through the 6-byte ring buffer header. After a match,
        // the two bytes before the tag are still held at header[headerIndex] and
        // header[(headerIndex + 1) % 6], and loadFromPalette reads them as the low half of the
        // chunk length. headerIndex stays at that spot because the loop stops at the first match.
        int ret = -1;
        
        for (int i = 0; i < 6; i++)
            header[i] = 0;
            
        headerIndex = 0;
        
        // After each write headerIndex points at the oldest byte, so the last four bytes sit at
        // headerIndex + 2 to headerIndex + 5 modulo 6 and are compared in order with the tag.
        // Example: after a write at position 5, headerIndex is 0 and the tag is checked against
        // header[2..5].
        for (int i = start; ret == -1 && i < start + length; i++)
        {
            header[headerIndex] = data[i];
            headerIndex = (headerIndex + 1) % 6;
            
            int matched;
            for (matched = 0; matched < 4 && header[(headerIndex + 2 + matched) % 6] == tag[matched]; matched++)
            {
            }

            // data must hold at least start + length bytes; both callers pass a window of 100.
            if (matched == 4)
                ret = i + 1;
        }
            
        return ret;
    }

    /**
     * Makes a recolored variant of the image by copying /pal entry palette over the palette chunk
     * in its PNG bytes and decoding the result into pendingImages[slot]. The file is read into
     * scratch only when index differs from lastPalette, so consecutive recolors of one image patch
     * the same bytes again. Each accepted entry has the same size and overwrites the same region.
     * Example: a palette chunk of 16 colors has length 48, so only 52-byte /pal entries are
     * accepted. On any rejection or failure the slot is left null.
     */
    private static void loadFromPalette(int index, int palette, int slot)
    {
        // load image data for the resource file into the temporary bytebuffer
        InputStream palStream = null;

        // imageDataSizes gives the full PNG length, so only images with a nonzero entry can be
        // recolored; the buffer only grows, and flushLoads frees it.
        if (scratch == null || scratch.length < imageDataSizes[index])
            scratch = new byte[imageDataSizes[index]];

        if (index != lastPalette)
        {
            try
            {
                InputStream stream = Amped.instance.getClass().getResourceAsStream(RESOURCE_PATHS[index]);
                int read = 0;
                
                // Repeats read until the whole file is in scratch, since one read may return fewer
                // bytes.
                while (read < imageDataSizes[index])
                    read += stream.read(scratch, read, imageDataSizes[index] - read);
                    
                stream.close();
                
                // looks for the PNG palette chunk in the image data
                if ( (dataStart = findMarker(scratch, PLTE_TAG, 0, 100)) == -1)
                    return;
    
                // low 16 bits of the palette chunk length
                checksum = ( ( header[headerIndex] & 0xFF) << 8) + ( ( header[( (headerIndex + 1) % 6)] & 0xFF));
            }

            catch (Exception e)
            {
                // lastPalette is not updated on these early returns, so the next call for this
                // image reads the file again.
                return;
            }
        }
        
        // the palette (without its 4-byte CRC) must fit the image's palette chunk
        if ( (paletteSizes[palette] - 4) != checksum)
            return;
        
        // read palette from the global palette file
        try
        {
            palStream = Amped.instance.getClass().getResourceAsStream("/pal");
            // Skips to the palette's offset and reads its bytes into scratch from dataStart on,
            // covering the palette entries and the 4 bytes that follow them.
            palStream.skip(paletteOffsets[palette]);
            palStream.read(scratch, dataStart, paletteSizes[palette]);
            palStream.close();
            
            // load recolored image
            try
            {
                // Decodes only the first imageDataSizes[index] bytes; flag value 2 again copies
                // the result into a mutable image.
                Image recolored = Image.createImage(scratch, 0, imageDataSizes[index]);
                
                if (loadFlags != null && (loadFlags[index] & 0x2) != 0)
                {
                    pendingImages[slot] = Image.createImage(recolored.getWidth(), recolored.getHeight());
                    ((Image) pendingImages[slot]).getGraphics().drawImage(recolored, 0, 0, 0);
                }
                
                else
                    pendingImages[slot] = recolored;

                // The size is taken from the variant just created.
                imageSizes[index][0] = (short) ((Image)pendingImages[slot]).getWidth();
                imageSizes[index][1] = (short) ((Image)pendingImages[slot]).getHeight();
                System.gc();
            }

            catch (Exception e)
            {
            }
        }

        catch (Exception e)
        {
            try
            {
                palStream.close();
            }
            catch (Exception closeError)
            {
            }
        }
        
        // Set even when decoding failed, since scratch still holds this image's bytes.
        lastPalette = index;
    }

    // sprite rendering — draw image at position with clipping/flipping

    public static void drawSprite(int spriteId, int x, int y, int variant, int transform)
    {
        // Callers pass 2 (Sprite.TRANS_MIRROR) for a mirrored sprite, drawn as the DirectGraphics
        // horizontal flip.
        if (transform == 2)
            transform = 0x2000;

        // skip if the frames index in invalid
        if (spriteId == -1)
            return;

        // variant picks the texture in the image's cache array, that is, the position in its
        // palette set; it is 0 for images loaded without a set.
        short[] sprite = frames[spriteId];

        // skip if the texture is not loaded
        if (imageCache[sprite[0]] == null)
            return;

        // switch sprite definition
        try
        {
            int outX;
            int outY;
            int clipX;
            int clipY;

            // Each case yields outX and outY, where the whole image's top-left goes so that the
            // region lands on the clip rectangle, and clipX and clipY, the region's top-left on
            // screen.
            switch (sprite.length)
            {

            // drawn whole image, no clipping
            case 1:
                outX = x;
                outY = y;
                clipY = 0;
                clipX = 0;
                break;

            // 5-element sprite def, clip at the position
            case 5:
                outX = x - sprite[1];
                outY = y - sprite[2];
                clipX = x;
                clipY = y;

                // Bit 0x2000 is the DirectGraphics horizontal flip; in the mirrored image the
                // region starts at imageWidth - srcX - width. Example: image width 100, srcX 10
                // and region width 20 put the region at 70, so outX = x - 70.
                if ( (transform & 0x2000) != 0)
                    outX = x - (imageSizes[sprite[0]][0] - sprite[1] - sprite[3]);

                break;

            // 7-element sprite def, clip around the anchor
            case 7:
                // The anchor at (sprite[5], sprite[6]) inside the region is placed at (x, y); for
                // example, a region 20 wide with anchor x 5 drawn at x = 50 is clipped from 45.
                clipX = x - sprite[5];
                clipY = y - sprite[6];
                outX = x - sprite[1] - sprite[5];
                outY = y - sprite[2] - sprite[6];
                
                if ( (transform & 0x2000) != 0)
                {
                    // A flipped region mirrors the anchor too, so the region starts width -
                    // anchorX to the left of x; with the numbers above that is 50 - 15 = 35.
                    clipX = x - (sprite[3] - sprite[5]);
                    outX = x - (imageSizes[sprite[0]][0] - sprite[1] - sprite[3]) - (sprite[3] - sprite[5]);
                }

                break;

            default:
                return;
            }
            
            if (sprite.length != 1)
            {
                // The clip limits the draw to the region's rectangle, so the rest of the sheet
                // stays hidden.
                graphics.setClip(clipX, clipY, sprite[3], sprite[4]);
                graphics.clipRect(clipX, clipY, sprite[3], sprite[4]);
            }

            // Flag value 1 draws through DirectGraphics with the transform; otherwise the plain
            // draw ignores transform, though the flipped offsets above still apply. Anchor 20 is
            // TOP | LEFT.
            if (loadFlags != null && (loadFlags[sprite[0]] & 1) != 0)
                directGraphics.drawImage((Image)imageCache[sprite[0]][variant], outX, outY, 20, transform);
            else
                graphics.drawImage((Image)imageCache[sprite[0]][variant], outX, outY, 20);
                
            // The clip is reset to the full 352 by 416 area that the other draw calls also
            // restore.
            if (sprite.length != 1)
            {
                graphics.setClip(0, 0, 352, 416);
            }

            graphics.clipRect(0, 0, 352, 416);
        }

        catch (ArrayIndexOutOfBoundsException e)
        {
        }

        catch (Exception e)
        {
        }
    }

    // same as drawSprite, but the clip is limited vertically to clipTop..clipBottom

    public static void drawSpriteClipped(int spriteId, int x, int y, int variant, int transform, int clipTop, int clipBottom)
    {
        if (transform == 2)
            transform = 0x2000;

        // skip if the frames index in invalid
        if (spriteId == -1)
            return;

        // Placement follows the same rules as drawSprite; only the clip rectangle differs.
        short[] sprite = frames[spriteId];

        // skip if the texture is not loaded
        if (imageCache[sprite[0]] == null)
            return;

        // switch sprite definition
        try
        {
            int outX;
            int outY;
            int clipY;
            int clipX;

            switch (sprite.length)
            {

            // drawn whole image, no clipping
            case 1:
                outX = x;
                outY = y;
                clipY = 0;
                clipX = 0;
                break;

            // 5-element sprite def, clip at the position
            case 5:
                outX = x - sprite[1];
                outY = y - sprite[2];
                clipX = x;
                clipY = y;

                if ( (transform & 0x2000) != 0)
                    outX = x - (imageSizes[sprite[0]][0] - sprite[1] - sprite[3]);

                break;

            // 7-element sprite def, clip around the anchor
            case 7:
                clipX = x - sprite[5];
                clipY = y - sprite[6];
                outX = x - sprite[1] - sprite[5];
                outY = y - sprite[2] - sprite[6];
                
                if ( (transform & 0x2000) != 0)
                {
                    clipX = x - (sprite[3] - sprite[5]);
                    outX = x - (imageSizes[sprite[0]][0] - sprite[1] - sprite[3]) - (sprite[3] - sprite[5]);
                }

                break;

            default:
                return;
            }
            
            if (sprite.length != 1)
            {
                // set clipping rect
                short clipW = sprite[3];
                // Trims the region's clip to the band from clipTop to clipBottom. Example: for a
                // region at y 50 with height 40 and a band of 60..80, the top cut gives y 60 and
                // height 30, and the bottom cut removes 10 more, leaving 60..80. A band that
                // misses the region leaves a height of zero or less, and nothing is drawn.
                int clipH = sprite[4];

                // intersect with the vertical limits
                if (clipTop > clipY)
                {
                    clipH -= (clipTop - clipY);
                    clipY = clipTop;
                }
                
                if (clipBottom < clipY + clipH)
                    clipH -= (clipY + clipH) - clipBottom;

                graphics.setClip(clipX, clipY, clipW, clipH);
                // Intersecting with the full region rectangle at the trimmed y leaves the trimmed
                // clip unchanged, since that rectangle contains it.
                graphics.clipRect(clipX, clipY, sprite[3], sprite[4]);
            }

            if (loadFlags != null && (loadFlags[sprite[0]] & 1) != 0)
                directGraphics.drawImage((Image)imageCache[sprite[0]][variant], outX, outY, 20, transform);
            else
                graphics.drawImage((Image)imageCache[sprite[0]][variant], outX, outY, 20);
                
            if (sprite.length != 1)
            {
                graphics.setClip(0, 0, 352, 416);
            }

            graphics.clipRect(0, 0, 352, 416);
        }

        catch (ArrayIndexOutOfBoundsException e)
        {
        }

        catch (Exception e)
        {
        }
    }

    // same as drawSprite, but the region and its anchor are scaled by scaleX / 256 and scaleY / 256

    public static void drawSpriteScaled(int spriteId, int x, int y, int scaleX, int scaleY, int variant, int transform)
    {
        if (transform == 2)
            transform = 0x2000;

        if (spriteId == -1)
            return;

        short[] sprite = frames[spriteId];

        if (imageCache[sprite[0]] == null)
            return;

        try
        {
            Image image = (Image) imageCache[sprite[0]][variant];
            boolean mirror = (transform & 0x2000) != 0;
            int srcX = 0;
            int srcY = 0;
            int srcW = image.getWidth();
            int srcH = image.getHeight();
            int anchorX = 0;
            int anchorY = 0;

            if (sprite.length != 1)
            {
                srcX = sprite[1];
                srcY = sprite[2];
                srcW = sprite[3];
                srcH = sprite[4];
            }

            if (sprite.length == 7)
            {
                // As in drawSprite, a mirrored region mirrors its anchor too.
                anchorX = mirror ? srcW - sprite[5] : sprite[5];
                anchorY = sprite[6];
            }

            int outW = srcW * scaleX >> 8;
            int outH = srcH * scaleY >> 8;
            int outX = x - (anchorX * scaleX >> 8);
            int outY = y - (anchorY * scaleY >> 8);

            // Only the part of the scaled region that lies on the 352 by 416 screen is built.
            int left = Math.max(0, -outX);
            int top = Math.max(0, -outY);
            int right = Math.min(outW, 352 - outX);
            int bottom = Math.min(outH, 416 - outY);

            if (left >= right || top >= bottom)
                return;

            int[] src = new int[srcW * srcH];
            image.getRGB(src, 0, srcW, srcX, srcY, srcW, srcH);
            int[] out = new int[(right - left) * (bottom - top)];
            int pos = 0;

            // Nearest neighbour: each output pixel takes the source pixel its position maps back
            // to, read from the right for a mirrored sprite.
            for (int row = top; row < bottom; row++)
            {
                int srcRow = row * srcH / outH * srcW;

                for (int col = left; col < right; col++)
                {
                    int srcCol = col * srcW / outW;
                    out[pos++] = src[srcRow + (mirror ? srcW - 1 - srcCol : srcCol)];
                }
            }

            graphics.drawImage(Image.createRGBImage(out, right - left, bottom - top, true), outX + left, outY + top, 0);
        }

        catch (Exception e)
        {
        }
    }

    // computes the width of the text in pixels
    public static int stringWidth(int font, String text, int spacing)
    {
        int width = 0;
        int length = text.length();
        if (length == 0) return 0; // don't attempt to compute for blank strings
        
        // Adds width plus spacing for each character, then removes the trailing spacing; widths 7
        // and 7 with spacing 1 give 15. An accented character counts only its base glyph, and each
        // one updates accentRow.
        for (int i = 0; i < length; i++)
        {
            char ch = text.charAt(i);
            width += spacing + glyphTable[font][toGlyphIndex(ch) & 0xFF][1];
        }
        
        return width - spacing;
    }

    // draws strings, picking out the correct glyphs from the character sheet and advancing across the screen as it goes along
    public static void drawString(Graphics g, int font, String text, int x, int y, int spacing, int flags, int maxChars)
    {
        int charIndex = 0;
        int chX = x;
        int chglyphX = 0;
        int chglyphY = 0;
        int chY = y;
        // A negative maxChars draws the whole text; otherwise at most that many characters are
        // drawn, though the alignment below still measures the whole text.
        int maxLen = ( (maxChars >= 0) ? Math.min(maxChars, text.length()) : text.length());
        int multiNextG = 0;
        int multiG = 0;
        int glyph = 0;
        // The high byte of flags selects the font image variant, as set from lineFlags by
        // drawParagraph.
        int fontPage = flags >> 8;
        Graphics origGraphics;
        // The draws below go to g; graphics is put back before returning.
        origGraphics = graphics;
        graphics = g;

        // align (1 = centered horizontally, 8 = right align)
        if ( (flags & 0x1) != 0)
            chX -= stringWidth(font, text, spacing) / 2;
        else if ( (flags & 0x8) != 0)
            chX -= stringWidth(font, text, spacing);

        // align (2 = centered vertically, 64 = bottom)
        if ( (flags & 0x40) != 0)
            chY -= fontHeights[font];
        else if ( (flags & 0x2) != 0)
            chY -= fontHeights[font] >> 1;

        // Each accented character takes two passes. The first draws the base glyph from the low
        // byte and saves the next pen position. The second moves by glyphOffsets[font][accentRow],
        // draws the accent glyph from the high byte and restores the saved position, and charIndex only
        // advances then. Example: character 233 gives (1 + 83) << 8 | 30, which is base glyph 30
        // with accent 84 placed by row 6.
        while (charIndex < maxLen)
        {
            // not drawing the accent of an accented char: fetch the next char
            if (multiNextG == 0)
            {
                char chrCode = text.charAt(charIndex);
                
                // base glyph
                multiG = toGlyphIndex(chrCode);
            }
            
            // accent glyph: move to the accent position
            if (multiNextG != 0)
            {
                // accentRow still holds the row set when this character was converted on the
                // previous pass.
                chX += glyphOffsets[font][accentRow][0];
                chY += glyphOffsets[font][accentRow][1];
            }
            
            // draw only while on screen
            if (chX < 352)
            {
                // The clip is the glyph cell: its width and row height come from glyphTable,
                // shifted down by the glyph's y offset.
                glyph = multiG & 0xFF;

                // draw the character
                graphics.setClip(chX, chY + glyphTable[font][glyph][4], glyphTable[font][glyph][1], glyphTable[font][glyph][3]);
                
                // font image variant loaded, otherwise fall back to the base big font
                if (imageCache[frames[fontSpriteIds[font]][0]][fontPage] != null)
                {
                    // The sheet origin is the pen position minus the glyph's source x and y, plus
                    // its y offset, so the glyph's source corner lands on the clip rectangle.
                    // Example: glyph 17 of the first font at pen (10, 20) draws the sheet at (10,
                    // 8).
                    graphics.drawImage((Image)imageCache[frames[fontSpriteIds[font]][0]][fontPage], chX - glyphTable[font][glyph][0], chY - glyphTable[font][glyph][2] + glyphTable[font][glyph][4], 20);
                }

                else
                    graphics.drawImage((Image)imageCache[4][0], chX - glyphTable[font][glyph][0], chY - glyphTable[font][glyph][2] + glyphTable[font][glyph][4], 20);
            }
            
            // accented char: remember where the next char goes
            if (multiG > 255)
            {
                multiNextG = 1;
                // The advance uses the base glyph's width, so the accent does not widen the text,
                // which matches stringWidth.
                chglyphX = chX + glyphTable[font][glyph][1] + spacing;
                chglyphY = chY;
                
                // move to the accent glyph
                multiG >>= 8;
            }
            else
            {
                // after an accent, go back to the saved position, otherwise advance normally
                if (multiNextG != 0)
                {
                    multiNextG = 0;
                    // Returns the pen to where the base glyph ended, so the accent's offset does
                    // not carry into the next character.
                    chX = chglyphX;
                    chY = chglyphY;
                }
                else
                    chX += glyphTable[font][glyph][1] + spacing;
                    
                charIndex++;
            }
        }

        // restore standard clipping
        g.setClip(0, 0, 352, 416);
        graphics = origGraphics;
    }

    // character to glyph index; accented letters return the accent glyph in the high byte
    private static int toGlyphIndex(int ch)
    {
        // Plain glyphs are 0 to 99: letters 0 to 51, digits 52 to 61, the codes listed below, and
        // 99 for anything unmapped. For accented letters the low byte is the base glyph and the
        // high byte one of the accent glyphs 83 to 87, and accentRow is set to pick the accent
        // offset. Callers that want only the base glyph mask with 0xFF.
        int ret = 0;
        
        // determine glyph index

        // Latin upper and lower case, numbers
        if ( ch >= 'A' && ch <= 'Z')
        {
            ret = ch - 'A';
        }

        else if ( ch >= 'a' && ch <= 'z')
        {
            ret = ch - 'a' + 26;
        }

        else if ( ch >= '0' && ch <= '9')
        {
            ret = ch - '0' + 52;
        }

        // accented Latin-1 letters: base letter in the low byte, accent in the high byte
        else if ( ch >= 192 && ch <= 196)
        {
            // Example: code 194 gives (2 + 83) << 8 | 0 = 21760, accent glyph 85 over glyph 0.
            ret = (ch - 192 + 83) << 8 | 0;
            accentRow = 0;
        }

        else if ( ch >= 200 && ch <= 202)
        {
            ret = (ch - 200 + 83) << 8 | 4;
            accentRow = 1;
        }

        else if (ch == 203)
        {
            // 22276 = 87 << 8 | 4, accent glyph 87 over glyph 4.
            ret = 22276 ;
            accentRow = 1;
        }

        else if ( ch >= 204 && ch <= 206)
        {
            ret = (ch - 204 + 83) << 8 | 8;
            accentRow = 2;
        }

        else if (ch == 207)
        {
            // 22280 = 87 << 8 | 8, accent glyph 87 over glyph 8.
            ret = 22280 ;
            accentRow = 2;
        }

        else if ( ch >= 210 && ch <= 214)
        {
            ret = (ch - 210 + 83) << 8 | 14;
            accentRow = 3;
        }

        else if ( ch >= 217 && ch <= 219)
        {
            ret = (ch - 217 + 83) << 8 | 20;
            accentRow = 4;
        }

        else if (ch == 220)
        {
            // 22292 = 87 << 8 | 20, accent glyph 87 over glyph 20.
            ret = 22292 ;
            accentRow = 4;
        }

        else if ( ch >= 224 && ch <= 228)
        {
            ret = (ch - 224 + 83) << 8 | 26;
            accentRow = 5;
        }

        else if ( ch >= 232 && ch <= 234)
        {
            ret = (ch - 232 + 83) << 8 | 30;
            accentRow = 6;
        }

        else if (ch == 235)
        {
            // 22302 = 87 << 8 | 30, accent glyph 87 over glyph 30.
            ret = 22302 ;
            accentRow = 6;
        }

        else if ( ch >= 236 && ch <= 238)
        {
            // This range takes glyph 81 as its base rather than the lowercase letter glyph.
            ret = (ch - 236 + 83) << 8 | 81;
            accentRow = 7;
        }

        else if (ch == 239)
        {
            // 22353 = 87 << 8 | 81, accent glyph 87 over glyph 81.
            ret = 22353 ;
            accentRow = 7;
        }

        else if ( ch >= 242 && ch <= 246)
        {
            ret = (ch - 242 + 83) << 8 | 40;
            accentRow = 8;
        }

        else if ( ch >= 249 && ch <= 251)
        {
            ret = (ch - 249 + 83) << 8 | 46;
            accentRow = 9;
        }

        else if (ch == 252)
        {
            // 22318 = 87 << 8 | 46, accent glyph 87 over glyph 46.
            ret = 22318 ;
            accentRow = 9;
        }

        // other letters and punctuation
        else if (ch == 209)
            ret = 62;

        else if (ch == 241)
            ret = 63;

        else if (ch == 199)
            ret = 64;

        else if (ch == 231)
            ret = 65;

        else if (ch == 223)
            ret = 66;

        else if (ch == 33)
            ret = 67;

        else if (ch == 34)
            ret = 68;

        else if (ch == 40)
            ret = 69;

        else if (ch == 41)
            ret = 70;

        else if (ch == 46)
            ret = 71;

        else if (ch == 44)
            ret = 72;

        else if (ch == 47)
            ret = 73;

        else if (ch == 58)
            ret = 74;

        else if (ch == 59)
            ret = 75;

        else if (ch == 63)
            ret = 76;

        else if (ch == 95)
            ret = 77;

        else if (ch == 161)
            ret = 78;

        else if (ch == 191)
            ret = 79;

        else if (ch == 45)
            ret = 80;

        else if (ch == 43)
            ret = 82;

        else if (ch == 96)
            ret = 83;

        else if (ch == 180)
            ret = 84;

        else if (ch == 94)
            ret = 85;

        else if (ch == 126)
            ret = 86;

        else if (ch == 168)
            ret = 87;

        else if (ch == 39)
            ret = 88;

        else if (ch == 63)
            ret = 89;

        else if (ch == 42)
            ret = 91;

        else if (ch == 35)
            ret = 92;

        else if (ch == 37)
            ret = 96;

        else if (ch == 38)
            ret = 97;

        else if (ch == 64)
            ret = 98;

        // unknown char

        else
            ret = 99;
        // 99 is the last glyph of both fonts' tables and serves every unmapped code, space
        // included.
        return ret;
    }

    // text list rendering — call drawString() for each wrapped line with the configured spacing and line gap

    public static void drawParagraph(Graphics g, short[] textIds, byte[] flags, int x, int y, int wrapWidth, int font, int spacing, int lineHeight, int align, boolean rewrap)
    {
        int lineY = y;
        int lineStep = lineHeight;
        // -1024 asks for the font's tallest row height as the line step.
        if (lineHeight == -1024) lineStep = maxWidth[font];
        
        // Without rewrap, the lines from the previous wrapText call are drawn, whatever texts they
        // came from.
        if (rewrap)
        {
            wrapText(textIds, flags, wrapWidth, font, spacing);
        }
        if (wrappedLines == null) return;
        
        for (int line = 0; line < wrappedLines.length; line++)
        {
            if (wrappedLines[line] == null) break;
            // Each line's flag byte goes into bits 8 and up of the drawString flags, selecting that
            // line's font image variant; maxChars -1 draws the whole line.
            drawString(g, font, wrappedLines[line], x, lineY, spacing, align | (lineFlags[line] << 8), -1);
            lineY += lineStep;
        }
    }

    // word-wrap texts into wrappedLines, returns the line count
    public static byte wrapText(short[] textIds, byte[] flags, int wrapWidth, int font, int spacing)
    {
        int width = 0;
        int textIndex, pos, carriedPos, lineStart = 0, breakPos = 0;
        byte lineCount = 0;
        
        // All 26 slots are cleared first, so drawParagraph's stop at the first null ends after the
        // new lines.
        for (int i = 0; i < wrappedLines.length; i++)
        {
            wrappedLines[i] = null;
        }

        // Each text starts a new line, and width, lineStart and breakPos are reset after it, so no
        // line joins two texts; lines keep their trailing space. Example with every character 8
        // pixels including spacing, wrapWidth 20 and text "AB CD": the space at 2 sets breakPos 3
        // at width 16. At the last character the width is 32, so "AB " is emitted and the width
        // restarts at 8 for "C". The final check then emits "CD".
        for (textIndex = 0; textIndex < textIds.length; textIndex++)
        {
            String currentText = GameLoop.strings[textIds[textIndex]];
            
            for (pos = 0; pos < currentText.length(); )
            {
                int glyph = 0;
                
                // A space, or the last character, becomes a break candidate only while the line so
                // far is narrower than wrapWidth; the line may then end just after it.
                if (currentText.charAt(pos) == 32 || pos + 1 == currentText.length())
                {
                    if (width < wrapWidth) breakPos = pos + 1;
                }

                // A space reached at or over the limit, or the last character, ends a line at the
                // last candidate; the characters between that candidate and pos are carried over,
                // and their width starts the next line.
                if (currentText.charAt(pos) == 32 && width >= wrapWidth || pos + 1 == currentText.length())
                {
                    wrappedLines[lineCount] = currentText.substring(lineStart, breakPos);
                    // Each line takes the flag byte of the text it came from, or 0 when flags is
                    // null.
                    lineFlags[lineCount] = (flags == null) ? 0 : flags[textIndex];
                    width = 0;
                    
                    for (carriedPos = breakPos; carriedPos < pos; carriedPos++)
                    {
                        glyph = toGlyphIndex(currentText.charAt(carriedPos)) & 0xFF;
                        width += spacing + glyphTable[font][glyph][1];
                    }
                    
                    lineCount++;
                    lineStart = breakPos;
                    breakPos = pos + 1;
                }

                if (pos < currentText.length())
                {
                    glyph = toGlyphIndex(currentText.charAt(pos)) & 0xFF;
                    width += spacing + glyphTable[font][glyph][1];
                }
                
                // finish current line word wrap
                if (++pos >= currentText.length() && lineStart < pos)
                {
                    wrappedLines[lineCount] = currentText.substring(lineStart, pos);
                    lineFlags[lineCount] = (flags == null) ? 0 : flags[textIndex];
                    lineCount++;
                }
            }

            width = lineStart = breakPos = 0;
        }
        
        // Returned as a byte; wrappedLines holds exactly this many non-null entries.
        return lineCount;
    }

    // fill a rectangle with the background tile image, aligned to even coordinates

    public static void drawTiledBackground(Graphics g, int x, int y, int w, int h)
    {
        // The clip is set to the requested rectangle before alignment, so tiles drawn from the
        // even-aligned origin are cut back to it.
        g.setClip(x, y, w, h);
        
        // align
        if (x % 2 == 1)
        {
            // Moving an odd x left by one and widening by one keeps the right edge: x 5 with w 10
            // becomes x 4 with w 11. A negative odd x gives remainder -1 in Java and is not moved.
            x--;
            w++;
        }
        
        if (y % 2 == 1)
        {
            y--;
            h++;
        }

        int offY = 0;
        
        // Rounds up to whole tiles; w 11 with shadeHeight 8 gives (11 + 7) / 8 = 2 columns.
        for (int row = 0; row < (h + (GameCanvas.shadeHeight - 1)) / GameCanvas.shadeHeight; row++)
        {
            int offX = 0;
            
            for (int col = 0; col < (w + (GameCanvas.shadeHeight - 1)) / GameCanvas.shadeHeight; col++)
            {
                // Anchor 0 places each tile by its top-left corner.
                g.drawImage(GameCanvas.shadeImage, x + offX, y + offY, 0);
                offX += GameCanvas.shadeHeight;
            }
            
            offY += GameCanvas.shadeHeight;
        }
        
        g.setClip(0, 0, 352, 416);
    }

    // filled triangle in the current color, drawn with DirectGraphics.fillPolygon()

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        // skip all-offscreen triangles
        if ( (x1 < 1 && x2 < 1 && x3 < 1) || (x1 > 351 && x2 > 351 && x3 > 351) || (y1 < 1 && y2 < 1 && y3 < 1) || (y1 > 415 && y2 > 415 && y3 > 415))
        {
            return;
        }
        
        // get color and draw polygon
        int color = g.getColor();
        // The shared buffers are refilled on each call; fillPolygon draws through the
        // DirectGraphics from setGraphics, so g only supplies the color.
        polyX[0] = x1;
        polyX[1] = x2;
        polyX[2] = x3;
        polyY[0] = y1;
        polyY[1] = y2;
        polyY[2] = y3;
        // getColor has no alpha byte, so 0xFF000000 makes the ARGB fill opaque.
        directGraphics.fillPolygon(polyX, 0, polyY, 0, 3, (0xFF000000 | color));
    }

    // blends argb over the rectangle, one row at a time

    public static void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb)
    {
        if (w <= 0)
            return;

        int[] row = new int[w];

        for (int i = 0; i < w; i++)
            row[i] = argb;

        Image line = Image.createRGBImage(row, w, 1, true);

        for (int j = 0; j < h; j++)
            g.drawImage(line, x, y + j, 0);
    }

    // the unfilled part of a meter: a translucent dark rectangle

    public static void drawEmptyBar(Graphics g, int x, int y, int w, int h)
    {
        fillTranslucent(g, x, y, w, h, 0x66000000);
    }

    /**
     * Filled star with points tips, turned by angle in sinTable steps (512 per turn, 0 puts the
     * first tip straight up). Each tip is two triangles from the centre, out to the tip and back
     * to the inner radius halfway to the next tip on either side.
     */
    public static void drawStar(Graphics g, int cx, int cy, int outerR, int innerR, int points, int angle, int rgb)
    {
        g.setColor(rgb);

        for (int i = 0; i < points; i++)
        {
            int tip = (angle + i * 512 / points) & 511;
            int tipX = cx + (outerR * sinTable[tip] >> 16);
            int tipY = cy - (outerR * sinTable[(tip + 128) & 511] >> 16);
            int side = (tip - 256 / points) & 511;

            fillTriangle(g, cx, cy, tipX, tipY, cx + (innerR * sinTable[side] >> 16), cy - (innerR * sinTable[(side + 128) & 511] >> 16));
            side = (tip + 256 / points) & 511;
            fillTriangle(g, cx, cy, tipX, tipY, cx + (innerR * sinTable[side] >> 16), cy - (innerR * sinTable[(side + 128) & 511] >> 16));
        }
    }

    // adds a particle to the first free slot of the pool; when all 32 are in use it is dropped

    public static void spawnParticle(int x, int y, byte vx, byte vy, byte ax, byte ay, byte w, byte h, byte dw, byte dh, byte life, int color, byte kind)
    {
        for (int i = 0; i < particles.length; i++)
        {
            if (particles[i][10] <= 0)
            {
                int[] p = particles[i];
                p[0] = x;
                p[1] = y;
                p[2] = vx;
                p[3] = vy;
                p[4] = ax;
                p[5] = ay;
                p[6] = w;
                p[7] = h;
                p[8] = dw;
                p[9] = dh;
                p[10] = life;
                p[11] = color;
                p[12] = kind;
                return;
            }
        }
    }

    /**
     * Draws every live particle centred on its position, kind 3 as a cross and any other kind as a
     * filled rectangle. With advance each one then moves by its velocity, its velocity by its
     * acceleration and its size by its size step, and it loses one step of life.
     */
    public static void drawParticles(Graphics g, boolean advance)
    {
        for (int i = 0; i < particles.length; i++)
        {
            int[] p = particles[i];

            if (p[10] <= 0)
                continue;

            g.setColor(p[11]);

            if (p[12] == 3)
            {
                g.fillRect(p[0] - (p[6] >> 1), p[1], p[6], 1);
                g.fillRect(p[0], p[1] - (p[7] >> 1), 1, p[7]);
            }
            else
                g.fillRect(p[0] - (p[6] >> 1), p[1] - (p[7] >> 1), p[6], p[7]);

            if (advance)
            {
                p[0] += p[2];
                p[1] += p[3];
                p[2] += p[4];
                p[3] += p[5];
                p[6] += p[8];
                p[7] += p[9];
                p[10]--;
            }
        }
    }

    // blend two RGB888 colors, amount 0..256

    public static int blend(int from, int to, int amount)
    {
        int fromBlue = from & 0xFF;           // source blue
        int toBlue = (to  & 0xFF);            // dest blue
        int fromGreen = (from >> 8) & 0xFF;   // source green
        int toGreen = ((to >> 8) & 0xFF);     // dest green
        int fromRed = (from >> 16) & 0xFF;    // source red
        
        // Each channel moves from its source value by (difference * amount) >> 8, so amount 0
        // keeps from and 256 gives to. Example: red 0 to 255 at 128 gives 127, and red 255 to 0 at
        // 128 gives 255 - 128 = 127, since >> rounds toward negative infinity. The result has no
        // alpha byte, and amounts outside 0..256 can push a channel out of 0..255 into its
        // neighbour.
        int blue = fromBlue + (((toBlue - fromBlue) * amount) >> 8);
        int blueGreen = blue | ((fromGreen + (((toGreen - fromGreen) * amount) >> 8)) << 8);
        return blueGreen | ((fromRed + (((((to >> 16) & 0xFF) - fromRed) * amount) >> 8)) << 16);
    }
}
