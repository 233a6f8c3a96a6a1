package com.cyvolix.chorus.utils;

import android.graphics.Bitmap;

/**
 * Box blur: each pixel becomes the mean of the pixels within radius, first along rows, then along
 * columns. The window is cut short at the edges.
 */
public class FastBlur {

    /**
     * Blurs sentBitmap itself when canReuseInBitmap is true (it must be mutable), otherwise a copy.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(sentBitmap.getConfig(), true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        blurLines(pixels, temp, w, h, radius, 1, w);
        blurLines(temp, pixels, h, w, radius, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs `lines` lines of `length` pixels each; pixels in a line are `step` apart and lines
     * start `lineStride` apart. A running sum per channel moves along the line.
     */
    private static void blurLines(int[] src, int[] dst, int length, int lines, int radius, int step, int lineStride) {
        int[] sum = new int[4];
        for (int line = 0; line < lines; line++) {
            int base = line * lineStride;
            int count = 0;
            sum[0] = sum[1] = sum[2] = sum[3] = 0;
            for (int i = 0; i <= radius && i < length; i++, count++)
                add(sum, src[base + i * step], 1);
            for (int i = 0; i < length; i++) {
                int pixel = 0;
                for (int c = 0; c < 4; c++)
                    pixel |= (sum[c] / count) << (c * 8);
                dst[base + i * step] = pixel;
                if (i + radius + 1 < length) {
                    add(sum, src[base + (i + radius + 1) * step], 1);
                    count++;
                }
                if (i - radius >= 0) {
                    add(sum, src[base + (i - radius) * step], -1);
                    count--;
                }
            }
        }
    }

    private static void add(int[] sum, int pixel, int sign) {
        for (int c = 0; c < 4; c++)
            sum[c] += sign * ((pixel >>> (c * 8)) & 0xff);
    }
}
