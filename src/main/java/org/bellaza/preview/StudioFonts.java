/*
 * Typefaces for UI studio widgets by font name and weight. The platform families (serif,
 * sans-serif, monospace and their variants) come from Typeface.create; any other name is a font
 * bundled as live/ui/fonts/<name>.ttf and read through PatchAssets.font. Weight "bold" gives bold,
 * "italic" italic, "bold-italic" both, anything else normal. Results are cached per name and
 * weight.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

final class StudioFonts {
    static final String FOLDER = "live/ui/fonts/";
    private static final Map<String, Typeface> cache = new HashMap<>();

    private StudioFonts() {}

    static synchronized Typeface get(Context context, String font, String weight) {
        String key = font + "/" + weight;
        Typeface typeface = cache.get(key);
        if (typeface != null) return typeface;
        int style = weight.equals("bold") ? Typeface.BOLD : weight.equals("italic") ? Typeface.ITALIC
            : weight.equals("bold-italic") ? Typeface.BOLD_ITALIC : Typeface.NORMAL;
        typeface = font.matches("serif|sans-serif(-[a-z]+)?|monospace|serif-monospace|casual|cursive")
            ? Typeface.create(font, style)
            : Typeface.create(PatchAssets.font(context, FOLDER + font + ".ttf"), style);
        cache.put(key, typeface);
        return typeface;
    }
}
