package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the device's built-in themes: makes a theme overlay apk
 * ZuiThemeSettingsOverlay&lt;theme&gt;.apk as the system ships it, holding, in this order,
 * assets/wallpaper, assets/wallpaper_lock (PNG), assets/theme_info.xml (names, version, mask shape)
 * and res/raw/res.zip (the theme's icons: res/icons.xml mapping packages to icon files,
 * res/icons_info.xml and the icon PNGs). Its parts also serve as an online theme's downloads:
 * wallpaper_&lt;t&gt;.png, lockscreen_&lt;t&gt;.png, icon_&lt;t&gt;.zip (= res.zip) and
 * mask_&lt;t&gt;.zip (= a mask shape). Each theme is drawn in the colours of its hue (0..1).
 */
public final class ThemeApkSample {
    /** The apps the sample themes have icons for. */
    public static final String[] PACKAGES = {
        "com.android.settings", "com.android.camera", "com.android.gallery3d",
        "com.android.calendar", "com.android.deskclock", "com.android.email", "com.android.music",
        "com.android.calculator2", "com.android.dialer", "com.android.mms", "com.android.browser",
        "com.android.contacts", "com.android.documentsui", "com.android.soundrecorder",
        "com.android.fmradio",
    };
    public static final int WALLPAPER_WIDTH = 720;
    public static final int WALLPAPER_HEIGHT = 1560;

    public static byte[] overlayApk(String theme, float hue, String maskShape) {
        return zip("assets/wallpaper", wallpaperPng(hue, false),
                "assets/wallpaper_lock", wallpaperPng(hue, true),
                "assets/theme_info.xml", themeInfoXml(theme, maskShape),
                "res/raw/res.zip", iconZip(hue));
    }

    public static byte[] themeInfoXml(String theme, String maskShape) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<theme-info>\n"
                + "    <name-array>\n        <name lang=\"en\" value=\"" + theme + "\"/>\n"
                + "    </name-array>\n    <version value=\"1.0\"/>\n"
                + "    <mask-shapes value=\"" + maskShape + "\"/>\n</theme-info>\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** A sky in the theme's colours with a sun (home) or a moon (lock) over hills. */
    public static byte[] wallpaperPng(float hue, boolean lock) {
        Pixels p = new Pixels(WALLPAPER_WIDTH, WALLPAPER_HEIGHT);
        if (lock) {
            p.gradient(hsv(hue, 0.7f, 0.18f), hsv(hue + 0.12f, 0.6f, 0.5f))
                    .circle(500, 420, 110, hsv(hue + 0.1f, 0.1f, 1f))
                    .circle(450, 380, 100, hsv(hue, 0.7f, 0.22f));
        } else {
            p.gradient(hsv(hue, 0.6f, 0.45f), hsv(hue + 0.1f, 0.45f, 0.85f))
                    .circle(220, 520, 130, 0xCCFFFFFF & hsv(hue + 0.15f, 0.25f, 1f));
        }
        return p.hills(1150, 50, 520, hsv(hue - 0.05f, 0.6f, 0.3f))
                .hills(1300, 40, 380, hsv(hue - 0.08f, 0.7f, 0.2f)).png();
    }

    /** The theme's icons: res/icons.xml, res/icons_info.xml and one PNG per package. */
    public static byte[] iconZip(float hue) {
        Object[] entries = new Object[4 + 2 * PACKAGES.length];
        StringBuilder map = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (int i = 0; i < PACKAGES.length; i++) {
            String file = "theme_" + PACKAGES[i].substring(PACKAGES[i].lastIndexOf('.') + 1);
            map.append("    <drawable name=\"").append(PACKAGES[i].replace('.', '_'))
                    .append("__icon\">@drawable/").append(file).append("</drawable>\n");
            entries[4 + 2 * i] = "res/drawable-xxhdpi/" + file + ".png";
            entries[5 + 2 * i] = iconPng(hue + i * 0.061f, i);
        }
        entries[0] = "res/icons.xml";
        entries[1] = map.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8);
        entries[2] = "res/icons_info.xml";
        entries[3] = iconsInfoXml();
        return zip(entries);
    }

    /** A mask shape, "circle" or any other name for a rounded square. */
    public static byte[] maskZip(String shape) {
        boolean circle = "circle".equals(shape);
        Pixels mask = new Pixels(96, 96);
        Pixels bg = new Pixels(96, 96);
        Pixels fg = new Pixels(96, 96);
        if (circle) {
            mask.circle(48, 48, 46, 0xFFFFFFFF);
            bg.circle(48, 48, 46, 0xFFF2F2F2);
            fg.circle(48, 30, 22, 0x30FFFFFF);
        } else {
            mask.roundRect(2, 2, 94, 94, 24, 0xFFFFFFFF);
            bg.roundRect(2, 2, 94, 94, 24, 0xFFF2F2F2);
            fg.roundRect(2, 2, 94, 30, 24, 0x30FFFFFF);
        }
        return zip("res/theme_appmask.png", mask.png(), "res/theme_appbg.png", bg.png(),
                "res/theme_appfg.png", fg.png(), "res/icons_info.xml", iconsInfoXml());
    }

    private static byte[] iconsInfoXml() {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<icons_info>\n"
                + "    <icon_ofsset name=\"default\">8</icon_ofsset>\n</icons_info>\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** A rounded square in its own colour with one of four white marks. */
    private static byte[] iconPng(float hue, int mark) {
        int color = hsv(hue, 0.65f, 0.9f);
        Pixels p = new Pixels(96, 96).roundRect(4, 4, 92, 92, 22, color);
        switch (mark % 4) {
            case 0:
                p.circle(48, 48, 20, 0xFFFFFFFF);
                break;
            case 1:
                p.circle(48, 48, 24, 0xFFFFFFFF).circle(48, 48, 14, color);
                break;
            case 2:
                p.roundRect(28, 28, 68, 68, 6, 0xFFFFFFFF);
                break;
            default:
                p.roundRect(42, 24, 54, 72, 3, 0xFFFFFFFF).roundRect(24, 42, 72, 54, 3, 0xFFFFFFFF);
        }
        return p.png();
    }

    static int hsv(float h, float s, float v) {
        h = (h % 1f + 1f) % 1f * 6f;
        int i = (int) h;
        float f = h - i, p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
        float[][] rgb = {{v, t, p}, {q, v, p}, {p, v, t}, {p, q, v}, {t, p, v}, {v, p, q}};
        float[] c = rgb[i % 6];
        return 0xFF000000 | Math.round(c[0] * 255) << 16 | Math.round(c[1] * 255) << 8
                | Math.round(c[2] * 255);
    }

    /** Zips name, bytes, name, bytes... in the given order. */
    static byte[] zip(Object... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
