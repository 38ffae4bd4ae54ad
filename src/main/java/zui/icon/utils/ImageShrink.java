package zui.icon.utils;

import android.graphics.Bitmap;

/**
 * Shrinks an image by averaging every source pixel that falls into a target pixel, which keeps
 * thin lines and small details that plain filtering drops.
 */
public class ImageShrink {

    private final Bitmap mSrc;

    public ImageShrink(Bitmap src) {
        mSrc = src;
    }

    public Bitmap getShrinkBitmap(int w, int h) {
        int sw = mSrc.getWidth();
        int sh = mSrc.getHeight();
        int[] src = new int[sw * sh];
        mSrc.getPixels(src, 0, sw, 0, 0, sw, sh);
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            int y0 = y * sh / h;
            int y1 = Math.max(y0 + 1, (y + 1) * sh / h);
            for (int x = 0; x < w; x++) {
                int x0 = x * sw / w;
                int x1 = Math.max(x0 + 1, (x + 1) * sw / w);
                long a = 0, r = 0, g = 0, b = 0;
                for (int sy = y0; sy < y1; sy++) {
                    for (int sx = x0; sx < x1; sx++) {
                        int p = src[sy * sw + sx];
                        int pa = p >>> 24;
                        a += pa;
                        // colours weighted by alpha, so transparent pixels add no colour
                        r += ((p >> 16) & 0xff) * pa;
                        g += ((p >> 8) & 0xff) * pa;
                        b += (p & 0xff) * pa;
                    }
                }
                int n = (x1 - x0) * (y1 - y0);
                dst[y * w + x] = a == 0 ? 0 : (int) (a / n) << 24
                        | (int) (r / a) << 16 | (int) (g / a) << 8 | (int) (b / a);
            }
        }
        return Bitmap.createBitmap(dst, w, h, Bitmap.Config.ARGB_8888);
    }
}
