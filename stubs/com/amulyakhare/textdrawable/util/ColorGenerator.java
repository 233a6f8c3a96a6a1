// Stand-in for ColorGenerator of the TextDrawable library (com.amulyakhare.textdrawable), which no
// registry serves: only what AlbumArtLoader calls.
package com.amulyakhare.textdrawable.util;

import java.util.Random;

/**
 * Picks colours at random from a fixed list.
 */
public class ColorGenerator {
    /**
     * Only eight colours here, fewer than the library's MATERIAL list.
     */
    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[]{
            0xffe57373, 0xfff06292, 0xffba68c8, 0xff7986cb,
            0xff4fc3f7, 0xff4db6ac, 0xffaed581, 0xffffb74d});

    private final int[] colors;
    private final Random random = new Random();

    private ColorGenerator(int[] colors) {
        this.colors = colors;
    }

    public int getRandomColor() {
        return colors[random.nextInt(colors.length)];
    }
}
