/*
 * Replays a little-endian byte stream of drawing commands onto an Android Canvas. play reads a
 * one-byte opcode, then that opcode's operands, using rect, matrix, string, path and paint as
 * sub-decoders that each advance the one shared ByteBuffer by exactly what they consume. Operands
 * carry no lengths or markers, so they must be read in the exact order the encoder wrote them, and
 * an unknown opcode throws IllegalStateException. Bitmaps are named by integer ids looked up in a
 * Bitmaps registry. Font names go through typeface, which caches results and hands '@'-prefixed
 * names to the Fonts bridge.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Bayt olarak kodlanmış çizim komutlarını bir Canvas üzerinde oynatır. */
final class DisplayListPlayer {
    /**
     * Each value is the first byte of a command in the stream; the operand layout after it is
     * fixed by the matching case in play, so the encoder must use the same numbers and layouts.
     */
    static final int SAVE = 1, SAVE_LAYER_ALPHA = 2, RESTORE = 3, RESTORE_TO_COUNT = 4,
            TRANSLATE = 5, SCALE = 6, ROTATE = 7, CONCAT = 8, CLIP_RECT = 9,
            CLIP_PATH = 10, DRAW_RECT = 11, DRAW_ROUND_RECT = 12, DRAW_CIRCLE = 13,
            DRAW_OVAL = 14, DRAW_LINE = 15, DRAW_PATH = 16, DRAW_TEXT = 17,
            DRAW_BITMAP_RECT = 18, DRAW_BITMAP_XY = 19, DRAW_BITMAP_MATRIX = 20,
            DRAW_COLOR = 21, SAVE_LAYER_ALPHA_BOUNDS = 22, SCALE_PIVOT = 23,
            ROTATE_PIVOT = 24, DRAW_ARC = 25;
    /**
     * Only these three Paint flag bits are taken from the stream; every other bit of a new Paint
     * keeps its default.
     */
    private static final int PUBLIC_FLAGS = Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG |
            Paint.DITHER_FLAG;
    /** Null değilse oynatılan her komut buraya yazılır. */
    StringBuilder trace;
    /**
     * Keyed by name plus '#b' or '#n', so bold and normal variants of one name are cached
     * separately; only touched inside the synchronized typeface method.
     */
    private final Map<String, Typeface> typefaces = new HashMap<>();
    final Bitmaps bitmaps;
    final Fonts fonts;

    DisplayListPlayer(Bitmaps bitmaps, Fonts fonts) { this.bitmaps = bitmaps; this.fonts = fonts; }

    /** '@' ile başlayan yazı tipi adları bu köprü üzerinden çözülür. */
    interface Fonts { Typeface asset(String name); }

    /**
     * Decodes commands until the buffer is empty; a truncated command makes a ByteBuffer read
     * throw BufferUnderflowException, and commands already played stay drawn on the canvas.
     */
    void play(Canvas canvas, byte[] bytes) {
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        while (in.hasRemaining()) {
            int code = in.get() & 0xff;
            // Tracing reads some operands ahead and then rewinds to at, so the switch below still
            // sees them; text, bitmap-rect and rect-shaped commands log their operands, all others
            // log only the opcode.
            if (trace != null) {
                int at = in.position();
                trace.append(code);
                if (code == DRAW_TEXT) {
                    in.position(at); trace.append(" '").append(string(in)).append("' ")
                            .append(in.getFloat()).append(',').append(in.getFloat());
                } else if (code == DRAW_BITMAP_RECT) {
                    in.position(at); trace.append(" bm").append(in.getInt());
                    // The byte after the bitmap id says whether a source rect follows, the same
                    // layout the DRAW_BITMAP_RECT case decodes.
                    if (in.get() != 0) trace.append(" src").append(rect(in));
                    trace.append(" dst").append(rect(in));
                } else if (code == DRAW_RECT || code == CLIP_RECT || code == DRAW_ROUND_RECT) {
                    in.position(at); trace.append(' ').append(rect(in));
                }
                // Restoring the position here makes tracing leave decoding unaffected.
                trace.append('\n'); in.position(at);
            }
            switch (code) {
                case SAVE: canvas.save(); break;
                // A null bounds argument leaves the layer unbounded; the alpha comes from the
                // stream as an int.
                case SAVE_LAYER_ALPHA: canvas.saveLayerAlpha(null, in.getInt()); break;
                case RESTORE: canvas.restore(); break;
                case RESTORE_TO_COUNT: canvas.restoreToCount(in.getInt()); break;
                // Java evaluates arguments left to right, so each call's argument order is also
                // the byte order of its operands, e.g. dx then dy here.
                case TRANSLATE: canvas.translate(in.getFloat(), in.getFloat()); break;
                case SCALE: canvas.scale(in.getFloat(), in.getFloat()); break;
                case ROTATE: canvas.rotate(in.getFloat()); break;
                case CONCAT: canvas.concat(matrix(in)); break;
                case CLIP_RECT: canvas.clipRect(rect(in)); break;
                case CLIP_PATH: canvas.clipPath(path(in)); break;
                case DRAW_RECT: canvas.drawRect(rect(in), paint(in)); break;
                // Layout is rect, then x radius, y radius, then the paint block.
                case DRAW_ROUND_RECT: canvas.drawRoundRect(rect(in), in.getFloat(), in.getFloat(), paint(in)); break;
                case DRAW_CIRCLE: canvas.drawCircle(in.getFloat(), in.getFloat(), in.getFloat(), paint(in)); break;
                case DRAW_OVAL: canvas.drawOval(rect(in), paint(in)); break;
                case DRAW_LINE: canvas.drawLine(in.getFloat(), in.getFloat(), in.getFloat(), in.getFloat(), paint(in)); break;
                case DRAW_PATH: canvas.drawPath(path(in), paint(in)); break;
                case DRAW_TEXT: canvas.drawText(string(in), in.getFloat(), in.getFloat(), paint(in)); break;
                case DRAW_BITMAP_RECT: {
                    // Id 0 or an unknown id gives null; the remaining operands are still consumed
                    // so the stream stays aligned, but nothing is drawn.
                    Bitmap bm = bitmaps.get(in.getInt()); Rect src = null;
                    // The source rect travels as floats and is truncated toward zero to whole
                    // pixels, e.g. 1.9 becomes 1.
                    if (in.get() != 0) { RectF s = rect(in); src = new Rect((int) s.left, (int) s.top, (int) s.right, (int) s.bottom); }
                    // A zero flag byte means no paint block follows, and drawBitmap gets a null
                    // Paint.
                    RectF dst = rect(in); Paint p = in.get() != 0 ? paint(in) : null;
                    if (bm != null) canvas.drawBitmap(bm, src, dst, p); break;
                }
                case DRAW_BITMAP_XY: {
                    Bitmap bm = bitmaps.get(in.getInt()); float x = in.getFloat(), y = in.getFloat(); Paint p = in.get() != 0 ? paint(in) : null;
                    if (bm != null) canvas.drawBitmap(bm, x, y, p); break;
                }
                case DRAW_BITMAP_MATRIX: {
                    Bitmap bm = bitmaps.get(in.getInt()); Matrix m = matrix(in); Paint p = in.get() != 0 ? paint(in) : null;
                    if (bm != null) canvas.drawBitmap(bm, m, p); break;
                }
                // The mode byte is an ordinal into PorterDuff.Mode.values(), so encoder and
                // platform must agree on enum order; a byte past the end throws
                // ArrayIndexOutOfBoundsException.
                case DRAW_COLOR: canvas.drawColor(in.getInt(), PorterDuff.Mode.values()[in.get() & 0xff]); break;
                case SAVE_LAYER_ALPHA_BOUNDS: canvas.saveLayerAlpha(rect(in), in.getInt()); break;
                case SCALE_PIVOT: canvas.scale(in.getFloat(), in.getFloat(), in.getFloat(), in.getFloat()); break;
                case ROTATE_PIVOT: canvas.rotate(in.getFloat(), in.getFloat(), in.getFloat()); break;
                // Layout is oval rect, start angle, sweep angle, a use-center byte where non-zero
                // means true, then the paint block.
                case DRAW_ARC: canvas.drawArc(rect(in), in.getFloat(), in.getFloat(), in.get() != 0, paint(in)); break;
                default: throw new IllegalStateException("Bilinmeyen çizim komutu " + code);
            }
        }
    }

    /**
     * Four floats in left, top, right, bottom order, 16 bytes in all.
     */
    static RectF rect(ByteBuffer in) { return new RectF(in.getFloat(), in.getFloat(), in.getFloat(), in.getFloat()); }

    /**
     * Nine floats in the row-major order that Matrix.setValues takes.
     */
    static Matrix matrix(ByteBuffer in) {
        float[] v = new float[9]; for (int i = 0; i < 9; i++) v[i] = in.getFloat();
        Matrix m = new Matrix(); m.setValues(v); return m;
    }

    /**
     * An int byte count followed by that many UTF-8 bytes; a negative count makes the array
     * allocation throw NegativeArraySizeException.
     */
    static String string(ByteBuffer in) {
        byte[] b = new byte[in.getInt()]; in.get(b); return new String(b, StandardCharsets.UTF_8);
    }

    /** Komutlar ve koordinatlar ayrı dizilerden okunur; her komut kendi koordinat sayısı kadar ilerler. */
    static Path path(ByteBuffer in) {
        // Layout is a fill-type ordinal byte, the verb count, the verb bytes, the float count,
        // then the floats.
        Path p = new Path(); p.setFillType(Path.FillType.values()[in.get() & 0xff]);
        int verbs = in.getInt(); byte[] command = new byte[verbs]; in.get(command);
        int floats = in.getInt(); float[] v = new float[floats]; for (int i = 0; i < floats; i++) v[i] = in.getFloat();
        // i is the shared cursor into v, e.g. moveTo, lineTo, close consume 2 + 2 + 0 = 4 floats;
        // if the verbs need more floats than were sent, indexing v throws
        // ArrayIndexOutOfBoundsException, while extra floats are ignored.
        for (int c = 0, i = 0; c < verbs; c++) switch (command[c]) {
            case 1: p.moveTo(v[i], v[i + 1]); i += 2; break;
            case 2: p.lineTo(v[i], v[i + 1]); i += 2; break;
            case 3: p.quadTo(v[i], v[i + 1], v[i + 2], v[i + 3]); i += 4; break;
            case 4: p.cubicTo(v[i], v[i + 1], v[i + 2], v[i + 3], v[i + 4], v[i + 5]); i += 6; break;
            case 5: p.close(); break;
            // The direction travels as a float and is cast to an int ordinal, e.g. 1.0 selects
            // Path.Direction.values()[1].
            case 6: p.addOval(new RectF(v[i], v[i + 1], v[i + 2], v[i + 3]), Path.Direction.values()[(int) v[i + 4]]); i += 5; break;
            case 7: p.addRect(new RectF(v[i], v[i + 1], v[i + 2], v[i + 3]), Path.Direction.values()[(int) v[i + 4]]); i += 5; break;
            case 8: p.addRoundRect(new RectF(v[i], v[i + 1], v[i + 2], v[i + 3]), v[i + 4], v[i + 5],
                    Path.Direction.values()[(int) v[i + 6]]); i += 7; break;
            case 9: p.addCircle(v[i], v[i + 1], v[i + 2], Path.Direction.values()[(int) v[i + 3]]); i += 4; break;
            // A non-zero last float turns on forceMoveTo.
            case 10: p.arcTo(new RectF(v[i], v[i + 1], v[i + 2], v[i + 3]), v[i + 4], v[i + 5], v[i + 6] != 0); i += 7; break;
            default: throw new IllegalStateException("Bilinmeyen yol komutu " + command[c]);
        }
        return p;
    }

    /**
     * An empty name gives the default bold typeface when bold, else null so the paint keeps its
     * own default. '@' names go to fonts with the prefix stripped and are bolded through
     * Typeface.create; other names go to Typeface.create as a family name. Null results are not
     * cached, so a missing asset is looked up again on every call.
     */
    synchronized Typeface typeface(String name, boolean bold) {
        if (name.isEmpty()) return bold ? Typeface.DEFAULT_BOLD : null;
        String key = name + (bold ? "#b" : "#n"); Typeface result = typefaces.get(key);
        if (result != null) return result;
        if (name.startsWith("@")) {
            result = fonts != null ? fonts.asset(name.substring(1)) : null;
            if (result != null && bold) result = Typeface.create(result, Typeface.BOLD);
        } else result = Typeface.create(name, bold ? Typeface.BOLD : Typeface.NORMAL);
        if (result != null) typefaces.put(key, result); return result;
    }

    /**
     * Every field of the paint block is always present in fixed order; only the color filter and
     * shader operands depend on a selector byte.
     */
    Paint paint(ByteBuffer in) {
        Paint p = new Paint();
        // E.g. stream flags of 0xFFFFFFFF set only the three public bits, and bits outside
        // PUBLIC_FLAGS keep the new Paint's defaults.
        p.setFlags((p.getFlags() & ~PUBLIC_FLAGS) | (in.getInt() & PUBLIC_FLAGS));
        p.setColor(in.getInt()); p.setStyle(Paint.Style.values()[in.get() & 0xff]);
        p.setStrokeWidth(in.getFloat()); p.setStrokeMiter(in.getFloat()); p.setTextSize(in.getFloat());
        // The name string is read before the bold byte because of left-to-right argument
        // evaluation; a null result leaves the paint's typeface unchanged.
        Typeface t = typeface(string(in), in.get() != 0); if (t != null) p.setTypeface(t);
        p.setTextAlign(Paint.Align.values()[in.get() & 0xff]);
        p.setStrokeCap(Paint.Cap.values()[in.get() & 0xff]);
        p.setStrokeJoin(Paint.Join.values()[in.get() & 0xff]);
        if (in.get() != 0) p.setFakeBoldText(true);
        float skew = in.getFloat(), scaleX = in.getFloat(), spacing = in.getFloat();
        // All three values are always read, but each is applied only when it differs from its
        // neutral value of 0, 1 or 0.
        if (skew != 0) p.setTextSkewX(skew); if (scaleX != 1) p.setTextScaleX(scaleX);
        if (spacing != 0) p.setLetterSpacing(spacing);
        float radius = in.getFloat(), dx = in.getFloat(), dy = in.getFloat(); int shadow = in.getInt();
        // The shadow fields are always present; only a positive radius turns the shadow layer on.
        if (radius > 0) p.setShadowLayer(radius, dx, dy, shadow);
        // Selector 0 or any value above 3 reads nothing more, so no filter operands may follow it.
        int filter = in.get() & 0xff;
        if (filter == 1) p.setColorFilter(new LightingColorFilter(in.getInt(), in.getInt()));
        else if (filter == 2) { float[] m = new float[20]; for (int i = 0; i < 20; i++) m[i] = in.getFloat(); p.setColorFilter(new ColorMatrixColorFilter(m)); }
        else if (filter == 3) p.setColorFilter(new PorterDuffColorFilter(in.getInt(), PorterDuff.Mode.values()[in.get() & 0xff]));
        // All shader fields are read for every non-zero selector, even those a given kind ignores,
        // e.g. a radial gradient ignores ex, ey and tileY, and a bitmap shader ignores the
        // geometry and colors.
        int shader = in.get() & 0xff;
        if (shader != 0) {
            float sx = in.getFloat(), sy = in.getFloat(), ex = in.getFloat(), ey = in.getFloat(), center = in.getFloat();
            int n = in.getInt(); int[] colors = new int[n]; for (int i = 0; i < n; i++) colors[i] = in.getInt();
            // A stop count of 0 passes null positions, which spaces the colors evenly.
            int count = in.getInt(); float[] stops = count == 0 ? null : new float[count];
            for (int i = 0; i < count; i++) stops[i] = in.getFloat();
            Shader.TileMode tileX = Shader.TileMode.values()[in.get() & 0xff], tileY = Shader.TileMode.values()[in.get() & 0xff];
            int bitmap = in.getInt(); Matrix local = in.get() != 0 ? matrix(in) : null;
            Shader shaderObject = null;
            // Exactly two colors with no stops use the two-color constructor; anything else uses
            // the array form.
            if (shader == 1) shaderObject = n == 2 && stops == null ? new LinearGradient(sx, sy, ex, ey, colors[0], colors[1], tileX) : new LinearGradient(sx, sy, ex, ey, colors, stops, tileX);
            else if (shader == 2) shaderObject = n == 2 && stops == null ? new RadialGradient(sx, sy, center, colors[0], colors[1], tileX) : new RadialGradient(sx, sy, center, colors, stops, tileX);
            else if (shader == 3) { Bitmap b = bitmaps.get(bitmap); if (b != null) shaderObject = new BitmapShader(b, tileX, tileY); }
            if (shaderObject != null && local != null) shaderObject.setLocalMatrix(local);
            // A bitmap shader whose bitmap is missing, or a selector above 3, leaves shaderObject
            // null, so a null shader is set.
            p.setShader(shaderObject);
        }
        return p;
    }

    /**
     * Gives bitmaps integer ids that commands can refer to; every method synchronizes on the
     * instance, so ids can be added on one thread while play reads them on another.
     */
    static final class Bitmaps {
        private final Map<Integer, Bitmap> map = new HashMap<>();
        /**
         * 0 is kept to mean no bitmap, so ids start at 1.
         */
        private int next = 1;

        synchronized int put(Bitmap bitmap) {
            // A null bitmap gets id 0, which get always maps back to null.
            if (bitmap == null) return 0; int id = next++;
            // When next reaches Integer.MAX_VALUE it wraps to 1, so MAX_VALUE is never issued and,
            // after a wrap, put replaces any bitmap still stored under a reused id.
            if (next == Integer.MAX_VALUE) next = 1;
            map.put(id, bitmap); return id;
        }

        synchronized Bitmap get(int id) { return id == 0 ? null : map.get(id); }

        /**
         * Removes and recycles the bitmap; later draws with this id skip drawing because get
         * returns null.
         */
        synchronized void recycle(int id) {
            Bitmap bitmap = map.remove(id); if (bitmap != null) bitmap.recycle();
        }

        /**
         * Removes the id but does not recycle, leaving the Bitmap usable by its other holders.
         */
        synchronized void forget(int id) { map.remove(id); }
    }
}
