/*
 * Loads a versioned UI layout index plus per-screen layout and text JSON, and turns them into
 * Screen, Widget, Shape and Sprite objects that draw onto an Android Canvas and answer touch hit
 * tests. Assets come from PatchAssets, or from a preview overlay of blob files when a root and
 * file map are set. get creates the shared instance, screen(id) builds and caches each Screen on
 * first use, and texture(key) decodes and caches bitmaps. draw and bottom paint each widget as
 * background shape parts, then sprite, then the remaining shape parts, then its label. One Paint
 * is shared by every drawing call, so each call resets it before use.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UiStudio {
	/**
	 * Prefix for every index, layout, text and texture-index path read by this class.
	 */
	static final String BASE = "live/ui/";
	/**
	 * Created lazily by get; preview candidates are separate instances and never stored here.
	 */
	private static UiStudio instance;
	final Context context;
	final JSONObject index;
	/**
	 * Caches keyed by screen id and by resolved texture key. Nothing in this class evicts from
	 * them.
	 */
	final Map<String, Screen> screens = new HashMap<>();
	final Map<String, Bitmap> textures = new HashMap<>();
	final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	/**
	 * Set only on the shared instance, so watch does nothing on candidates built by
	 * previewCandidate.
	 */
	UiStudioPreview preview;
	File previewRoot;
	JSONObject previewFiles;
	int revision;
	int generation() { return revision; }
	void watch(View parent) { if (preview != null) preview.watch(parent); }

	/**
	 * Reads root/blobs/<mapped name> only when a preview root and file map are both set and the
	 * map lists this asset; otherwise it reads through PatchAssets. json and texture both read
	 * through here, so the overlay covers layouts, texts and bitmaps.
	 */
	InputStream open(String asset) throws IOException {
		return previewRoot != null && previewFiles != null && previewFiles.has(asset)
			? new FileInputStream(new File(previewRoot, "blobs/" + previewFiles.optString(asset)))
			: PatchAssets.open(context, asset);
	}

	private UiStudio(Context context) {
		this.context = context.getApplicationContext();
		// previewRoot and previewFiles are still null at this point, so the index always comes
		// from PatchAssets, even for preview candidates.
		index = json(BASE + "studio-index.json");
		if (index.optInt("schemaVersion") != 1) throw new IllegalStateException("UI Studio: schema");
		// Reads the bundled index separately and copies into the installed index, in memory only,
		// whatever it lacks. A missing section makes getJSONObject throw, which becomes the
		// IllegalStateException below.
		try (InputStream input = PatchAssets.bundled(this.context, BASE + "studio-index.json")) {
			ByteArrayOutputStream rawBundled = new ByteArrayOutputStream();
			// The loop ends when read returns 0 or -1.
			byte[] buffer = new byte[8192]; for (int read; (read = input.read(buffer)) > 0; ) rawBundled.write(buffer, 0, read);
			JSONObject bundled = new JSONObject(rawBundled.toString("UTF-8"));
			if (bundled.optInt("schemaVersion") != 1) throw new IOException("Bundled UI Studio schema");
			JSONObject installedScreens = index.getJSONObject("screens");
			JSONObject bundledScreens = bundled.getJSONObject("screens");
			// Copies a bundled screen whole only when its id is absent. Installed screens are
			// never overwritten.
			for (Iterator<String> screenIds = bundledScreens.keys(); screenIds.hasNext(); ) {
				String screenId = screenIds.next();
				if (!installedScreens.has(screenId)) installedScreens.put(screenId, bundledScreens.getJSONObject(screenId));
			}
			JSONObject installedShell = installedScreens.getJSONObject("current-shell-options");
			JSONObject bundledShell = bundledScreens.getJSONObject("current-shell-options");
			// In these four tables only the two named rows are filled from the bundled copy, and
			// only when the installed row is missing.
			for (String section : new String[]{"actions", "legacyRects", "legacyDefaults", "legacyTexts"}) {
				JSONObject rows = installedShell.getJSONObject(section);
				JSONObject bundledRows = bundledShell.getJSONObject(section);
				for (String row : new String[]{"max-area-range", "max-area-range-note"}) {
					if (!rows.has(row) && bundledRows.has(row)) rows.put(row, bundledRows.get(row));
				}
			}
			for (String section : new String[]{"combat-hotbar-ka", "combat-hotbar-el"}) {
				JSONObject rows = installedScreens.getJSONObject(section);
				JSONObject bundledRows = bundledScreens.getJSONObject(section);
				for (String table : new String[]{"actions", "legacyRects", "legacyDefaults", "legacyTexts"}) {
					JSONObject row = rows.getJSONObject(table);
					JSONObject bundledRow = bundledRows.getJSONObject(table);
					// The "actions" table takes keys "9" and "33"; the other three tables take
					// "cancel-target" and "cancel-area".
					for (String number : table.equals("actions") ? new String[]{"9", "33"} : new String[]{"cancel-target", "cancel-area"}) {
						if (!row.has(number) && bundledRow.has(number)) row.put(number, bundledRow.get(number));
					}
				}
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("UI Studio: bundled screen contracts", e);
		}
	}

	/**
	 * The candidate shares nothing with the singleton. Its index still comes from bundled assets,
	 * but its later screen, text and texture reads go through the overlay because root and files
	 * are set before any of them.
	 */
	static UiStudio previewCandidate(Context context, File root, JSONObject files) {
		UiStudio candidate = new UiStudio(context);
		candidate.previewRoot = root;
		candidate.previewFiles = files;
		return candidate;
	}

	/**
	 * Only the first call's context is used, and only its application context is kept. The preview
	 * watcher is attached before the instance is returned.
	 */
	static synchronized UiStudio get(Context context) {
		if (instance == null) {
			instance = new UiStudio(context);
			instance.preview = new UiStudioPreview(instance);
		}
		return instance;
	}

	/**
	 * Reads the whole stream into memory before parsing. A missing asset, an I/O error and
	 * malformed JSON all become one IllegalStateException that names the asset.
	 */
	JSONObject json(String asset) {
		try (InputStream input = open(asset)) {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = input.read(b)) > 0; ) raw.write(b, 0, n);
			return new JSONObject(raw.toString("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException("UI Studio: " + asset, e);
		}
	}

	/**
	 * A nation of 1 gives the "-ka" suffix and every other value gives "-el", e.g.
	 * nationId("combat-hotbar", 2) returns "combat-hotbar-el".
	 */
	static String nationId(String group, int nation) { return group + (nation == 1 ? "-ka" : "-el"); }

	/**
	 * The id must be a key under the index's "screens" object. The constructor's getJSONObject
	 * guarantees that object exists, so the first optJSONObject is not null here.
	 */
	synchronized Screen screen(String id) {
		Screen screen = screens.get(id);
		if (screen == null) {
			JSONObject entry = index.optJSONObject("screens").optJSONObject(id);
			if (entry == null) throw new IllegalStateException("UI Studio: unknown screen " + id);
			screen = new Screen(id, json(BASE + "layouts/" + id + ".json"), json(BASE + "texts/" + id + ".json"), entry);
			screens.put(id, screen);
			// Screens not handled by the uif adapter load and validate their textures up front.
			if (!screen.adapter.equals("uif")) for (Widget widget : screen.widgets) {
				// Calling texture here makes a missing or undecodable bitmap fail when the screen
				// loads rather than at first draw.
				if (widget.sprite != null) texture(widget.sprite.texture);
				for (Sprite state : widget.states.values()) texture(state.texture);
			}
		}
		return screen;
	}

	/**
	 * An alias is applied unless the preview map holds the key directly, so an overlay can replace
	 * an aliased texture under its own name. Several aliases that resolve to the same key share
	 * one cached bitmap.
	 */
	synchronized Bitmap texture(String key) {
		JSONObject aliases = index.optJSONObject("textureAliases");
		if (aliases != null && !(previewFiles != null && previewFiles.has(key))) key = aliases.optString(key, key);
		if (!PatchAssets.safe(key)) throw new IllegalStateException("UI Studio: unsafe texture alias");
		Bitmap bitmap = textures.get(key);
		if (bitmap == null) {
			try (InputStream input = open(key)) { bitmap = BitmapFactory.decodeStream(input); }
			catch (IOException e) { throw new IllegalStateException("UI Studio: texture " + key, e); }
			// decodeStream returns null for data it cannot decode; that case is treated as an
			// error rather than cached.
			if (bitmap == null) throw new IllegalStateException("UI Studio: invalid bitmap " + key);
			textures.put(key, bitmap);
		}
		return bitmap;
	}

	/**
	 * When the key is missing, a copy of the fallback is returned, so callers may keep and change
	 * it. When present, the array must have exactly the fallback's length, and a non-numeric entry
	 * becomes NaN and is rejected. For example, anchor [0.5, 1] gives {0.5, 1}, while [0.5]
	 * throws.
	 */
	static float[] array(JSONObject json, String key, float... fallback) {
		JSONArray source = json.optJSONArray(key);
		if (source == null) return fallback.clone();
		if (source.length() != fallback.length) {
			throw new IllegalStateException("UI Studio: " + key);
		}
		float[] value = new float[source.length()];
		for (int i = 0; i < value.length; i++) {
			value[i] = (float) source.optDouble(i, Double.NaN);
			if (Float.isNaN(value[i]) || Float.isInfinite(value[i])) {
				throw new IllegalStateException("UI Studio: non-finite " + key);
			}
		}
		return value;
	}

	/**
	 * Takes {x, y, width, height}; for example {10, 20, 30, 40} gives RectF(10, 20, 40, 60).
	 */
	static RectF rect(float[] value) { return new RectF(value[0], value[1], value[0] + value[2], value[1] + value[3]); }

		void image(Canvas canvas, Sprite sprite, RectF target) {
		if (sprite == null) return;
		Bitmap texture = texture(sprite.texture);
		paint.reset(); paint.setFilterBitmap(true);
		// uv holds left, top, right and bottom as fractions of the texture, not a width and
		// height. For example, uv {0, 0, 0.5, 0.5} on a 256x128 bitmap gives source Rect(0, 0,
		// 128, 64).
		Rect source = new Rect(Math.round(sprite.uv[0] * texture.getWidth()), Math.round(sprite.uv[1] * texture.getHeight()),
			Math.round(sprite.uv[2] * texture.getWidth()), Math.round(sprite.uv[3] * texture.getHeight()));
		if (sprite.tiled) {
			// Bitmap.createBitmap rejects a zero-size crop, so empty rectangles draw nothing.
			if (!source.isEmpty() && !target.isEmpty()) {
				paint.setShader(sprite.tile(texture, source, target));
				canvas.drawRect(target, paint);
			}
			return;
		}
		// Without slices the region is stretched. With slices it is drawn as a 3x3 grid: slices
		// are source pixel insets (left, top, right, bottom) and edges are destination insets.
		if (sprite.slices == null) canvas.drawBitmap(texture, source, target, paint);
		else {
			int[] sx = new int[4]; int[] sy = new int[4];
			float[] s = sprite.slices; float[] e = sprite.edges;
			sx[0] = source.left; sx[1] = source.left + Math.round(s[0]); sx[2] = source.right - Math.round(s[2]); sx[3] = source.right;
			sy[0] = source.top; sy[1] = source.top + Math.round(s[1]); sy[2] = source.bottom - Math.round(s[3]); sy[3] = source.bottom;
			// Each destination edge is capped at half the target size so opposite edges never
			// cross. With a width of 40 and edges of 30, dx becomes left, left+20, right-20 and
			// right, so the middle column has zero width.
			float[] dx = new float[]{target.left, target.left + Math.min(e[0], target.width() / 2f), target.right - Math.min(e[2], target.width() / 2f), target.right};
			float[] dy = new float[]{target.top, target.top + Math.min(e[1], target.height() / 2f), target.bottom - Math.min(e[3], target.height() / 2f), target.bottom};
			for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) {
				// Skips empty cells, such as that zero-width middle column or a slice of 0 on some
				// side.
				if (sx[x + 1] <= sx[x] || sy[y + 1] <= sy[y] || dx[x + 1] <= dx[x] || dy[y + 1] <= dy[y]) continue;
				canvas.drawBitmap(texture, new Rect(sx[x], sy[y], sx[x + 1], sy[y + 1]), new RectF(dx[x], dy[y], dx[x + 1], dy[y + 1]), paint);
			}
		}
	}

	void label(Canvas canvas, Widget widget, String text, RectF target, int color) {
		paint.reset(); paint.setAntiAlias(true);
		paint.setTypeface(StudioFonts.get(context, widget.font, widget.fontWeight)); paint.setTextSize(widget.fontSize);
		// Greedy word wrap on whitespace against the width minus 6 px of padding, never below 1. A
		// word that is wider than the box on its own still gets its own line and is trimmed later.
		if (widget.overflow.equals("wrap")) {
			List<String> lines = new ArrayList<>(); String current = "";
			for (String word : text.split("\\s+")) {
				String candidate = current.isEmpty() ? word : current + " " + word;
				if (!current.isEmpty() && paint.measureText(candidate) > Math.max(1, target.width() - 6)) { lines.add(current); current = word; }
				else current = candidate;
			}
			if (!current.isEmpty()) lines.add(current);
			// Rows are limited to how many lineSpacing steps fit in the height, with at least one.
			// For example, a height of 40 and lineSpacing of 16 allow 2 rows.
			int rows = Math.min(lines.size(), Math.max(1, (int)(target.height() / widget.lineSpacing)));
			// ascent is negative, so subtracting it puts the first baseline one ascent below the
			// top edge.
			float first = target.top - paint.ascent();
			// Centers the block of rows: the baseline offset is half of (rows-1) spacings above
			// center, corrected by half the ascent plus descent.
			if (widget.textVertical.equals("middle")) first = target.centerY() - (rows - 1) * widget.lineSpacing / 2f - (paint.ascent() + paint.descent()) / 2f;
			int state = canvas.save(); canvas.clipRect(target); paint.setColor(color);
			if (widget.shadow) paint.setShadowLayer(1, 0, 1, 0xff000000);
			for (int i = 0; i < rows; i++) {
				String row = lines.get(i);
				// The last visible row gets an ellipsis when lines were dropped. The loop below
				// then shortens any row that is still too wide.
				if (i == rows - 1 && lines.size() > rows) row += "…";
				while (row.length() > 1 && paint.measureText(row) > target.width() - 6) {
					row = row.substring(0, row.length() - 2) + "…";
				}
				float x = widget.textAlign.equals("left") ? target.left : widget.textAlign.equals("right") ? target.right - paint.measureText(row) : target.centerX() - paint.measureText(row) / 2f;
				canvas.drawText(row, x, first + i * widget.lineSpacing, paint);
			}
			// Both the clip and the shadow are undone because the canvas and the shared paint are
			// reused by the next call.
			canvas.restoreToCount(state); paint.clearShadowLayer(); return;
		}
		float wide = paint.measureText(text);
		// "fit" scales the size down in proportion. With fontSize 12, a 100 px width (94 usable)
		// and text measuring 188, the new size is 12*94/188 = 6.
		if (widget.overflow.equals("fit") && wide > target.width() - 6) paint.setTextSize(widget.fontSize * Math.max(1, target.width() - 6) / Math.max(1, wide));
		paint.setColor(color);
		if (widget.shadow) paint.setShadowLayer(1, 0, 1, 0xff000000);
		float x = widget.textAlign.equals("left") ? target.left : widget.textAlign.equals("right") ? target.right - paint.measureText(text) : target.centerX() - paint.measureText(text) / 2;
		// "baseline" uses the bottom edge as the baseline, "top" hangs the text from the top edge,
		// and any other value centers it vertically.
		float y = widget.textVertical.equals("baseline") ? target.bottom : widget.textVertical.equals("top") ? target.top - paint.ascent() : target.centerY() - (paint.ascent() + paint.descent()) / 2;
		int state = canvas.save();
		// Only "clip" restricts drawing to the target; with other overflow values the text may
		// extend past it.
		if (widget.overflow.equals("clip")) canvas.clipRect(target);
		canvas.drawText(text, x, y, paint); canvas.restoreToCount(state); paint.clearShadowLayer();
	}

	/**
	 * parts 3 draws both fill and stroke.
	 */
	void shape(Canvas canvas, Shape shape, RectF rect) { shape(canvas, shape, rect, 3); }

	/**
	 * Bit 0 of parts selects the fill and bit 1 the stroke. Fill is drawn before stroke so the
	 * outline stays on top.
	 */
	void shape(Canvas canvas, Shape shape, RectF rect, int parts) {
		if (shape == null) return;
		paint.reset(); paint.setAntiAlias(true);
		for (int i = 0; i < 2; i++) {
			if ((parts & (1 << i)) == 0) continue;
			int color = i == 0 ? shape.fill : shape.stroke;
			// && binds tighter than ||. The fill is skipped only when its alpha is 0 and there is
			// no gradient; the stroke is skipped when its alpha is 0 or its width is 0.
			if (color >>> 24 == 0 && (i == 1 || shape.gradient == null) || i == 1 && shape.strokeWidth == 0) continue;
			paint.setColor(color); paint.setStyle(i == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
			// Only the fill pass gets the gradient shader. The stroke pass clears it so the shared
			// paint does not carry it over.
			paint.setStrokeWidth(shape.strokeWidth); paint.setShader(i == 0 ? shape.gradient(rect) : null);
			// Any type other than "ellipse" or "roundRect" falls back to a plain rectangle.
			if (shape.type.equals("ellipse")) canvas.drawOval(rect, paint);
			else if (shape.type.equals("roundRect")) canvas.drawRoundRect(rect, shape.radius, shape.radius, paint);
			else canvas.drawRect(rect, paint);
		}
	}

		/**
		 * Parts named in shapeBackgroundParts go behind the sprite, and the XOR with 3 draws the
		 * rest on top. With shapeBackgroundParts 1, the fill sits under the sprite and the stroke
		 * above it; with 0, the whole shape covers the sprite. A state sprite replaces the default
		 * sprite only when the widget has one for visualState.
		 */
		void draw(Canvas canvas, Screen screen, Widget widget, RectF rect, String value, String visualState, int textColor) {
		if (!screen.visible(widget)) return;
		shape(canvas, widget.shape, rect, widget.shapeBackgroundParts);
		image(canvas, widget.states.containsKey(visualState) ? widget.states.get(visualState) : widget.sprite, rect);
		shape(canvas, widget.shape, rect, widget.shapeBackgroundParts ^ 3);
		// A non-null value overrides the screen text. textRect is an offset box relative to the
		// widget rect, and a per-state color overrides textColor.
		if (!widget.textKey.isEmpty()) label(canvas, widget, value == null ? screen.text(widget, visualState) : value,
			new RectF(rect.left + widget.textRect[0], rect.top + widget.textRect[1], rect.left + widget.textRect[0] + widget.textRect[2], rect.top + widget.textRect[1] + widget.textRect[3]),
			widget.stateColors.getOrDefault(visualState, textColor));
	}

	/**
	 * Lays out every widget against a fixed 1024-wide viewport. A "pm" widget shows mana in
	 * parentheses when it is above 0 and turns yellow while manaPressed. A non-empty logo replaces
	 * the "brand" text, and logo must not be null.
	 */
	void bottom(Canvas canvas, Screen screen, float height, int pressed, int mana, boolean manaPressed, String logo) {
		for (Widget widget : screen.widgets) {
			String text = screen.text(widget);
			if (widget.binding.equals("pm") && mana > 0) text += " (" + mana + ")";
			if (widget.binding.equals("brand") && !logo.isEmpty()) text = logo;
			String visual = widget.action != 0 && widget.action == pressed ? "pressed" : "";
			draw(canvas, screen, widget, screen.bounds(widget, 1024, height), text, visual,
				widget.binding.equals("pm") && manaPressed ? 0xffffff00 : widget.color);
		}
	}

	/**
	 * The index "sources" map links a registry screen to a layout screen. Without an entry the
	 * registry is returned untouched; otherwise its records are changed in place and the same
	 * object is returned.
	 */
	JSONObject applySource(String screenId, JSONObject registry) {
		String adapterScreen = index.optJSONObject("sources").optString(screenId);
		if (adapterScreen.isEmpty()) return registry;
		Screen screen = screen(adapterScreen);
		for (Widget widget : screen.widgets) {
			JSONArray path = widget.source.optJSONArray("sourcePath");
			JSONObject record = registry;
			// sourcePath lists child indices from the registry root. For example, [2, 0] reaches
			// children[2].children[0]. A missing children array or an index past its end means the
			// registry no longer matches the layout.
			for (int i = 0; i < path.length(); i++) {
				JSONArray children = record.optJSONArray("children");
				if (children == null || path.optInt(i) >= children.length()) throw new IllegalStateException("UI Studio: source drift " + screenId);
				record = children.optJSONObject(path.optInt(i));
			}
			// The record reached must also carry the widget's sourceId, so a reordered registry
			// fails here instead of receiving the wrong geometry.
			if (!record.optString("id").equals(widget.source.optString("sourceId"))) throw new IllegalStateException("UI Studio: source identity " + screenId);
			try {
				// The old region is kept under studioSourceRegion before it is replaced by the raw
				// widget box, not by anchored bounds. A box {10, 20, 30, 40} becomes left 10, top
				// 20, right 40, bottom 60, width 30 and height 40.
				record.put("studioSourceRegion", record.optJSONObject("region"));
				JSONObject region = new JSONObject();
				region.put("left", widget.box[0]); region.put("top", widget.box[1]);
				region.put("right", widget.box[0] + widget.box[2]); region.put("bottom", widget.box[1] + widget.box[3]);
				region.put("width", widget.box[2]); region.put("height", widget.box[3]);
				record.put("region", region);
				if (widget.sprite != null) {
					// The prefix is the screen id up to its last '/'. Textures under it are
					// written relative, and all others get a leading "@". For an id with no '/',
					// the prefix is empty, so every texture is written unchanged.
					String prefix = screenId.substring(0, screenId.lastIndexOf('/') + 1);
					record.put("texture", widget.sprite.texture.startsWith(prefix)
						? widget.sprite.texture.substring(prefix.length()) : "@" + widget.sprite.texture);
					record.put("uv", new JSONArray(widget.sprite.uv));
				}
				if (!widget.textKey.isEmpty()) {
					record.put("text", screen.text(widget)); record.put("studioFont", widget.font);
					record.put("studioFontSize", widget.fontSize); record.put("studioColor", widget.color);
					// fontHeight is the studio size divided by sourceFontScale, which defaults to
					// 1.
					record.put("fontHeight", widget.fontSize / widget.source.optDouble("sourceFontScale", 1));
				}
				record.put("studioUid", widget.uid);
			} catch (JSONException e) { throw new IllegalStateException(e); }
		}
		return registry;
	}

	/**
	 * A parsed screen. Its revision counts replace calls, so a held Screen object can notice that
	 * its contents changed.
	 */
	static final class Screen {
		final String id; String adapter; JSONObject strings; float width, height; int revision;
		List<Widget> widgets = new ArrayList<>(); Map<String, Widget> nodes = new LinkedHashMap<>();

		Screen(String id, JSONObject layout, JSONObject texts, JSONObject entry) {
			this.id = id; adapter = layout.optString("adapter"); strings = texts;
			// The layout must be schema 1 and name this same screen id.
			if (layout.optInt("schemaVersion") != 1 || !id.equals(layout.optString("screen"))) throw new IllegalStateException("UI Studio: invalid screen " + id);
			float[] viewport = UiStudio.array(layout, "viewport", 0, 0); width = viewport[0]; height = viewport[1];
			JSONArray sources = layout.optJSONArray("widgets");
			for (int i = 0; i < sources.length(); i++) {
				JSONObject source = sources.optJSONObject(i);
				JSONObject rects = entry.optJSONObject("legacyDefaults");
				// The index entry supplies the allowed actions and bindings. Its legacyDefaults
				// row for the same uid feeds shapeBackgroundParts.
				Widget widget = new Widget(source, entry.optJSONObject("actions"), entry.optJSONArray("bindings"), rects == null ? null : rects.optJSONObject(source.optString("uid")));
				if (nodes.put(widget.uid, widget) != null) throw new IllegalStateException("UI Studio: duplicate " + widget.uid);
				// Every textKey must exist in the text file, so text lookups during drawing always
				// find a key.
				if (!widget.textKey.isEmpty() && !strings.has(widget.textKey)) throw new IllegalStateException("UI Studio: missing text " + widget.textKey);
				widgets.add(widget);
			}
			// Collections.sort is stable, so widgets with equal z keep file order. Later entries
			// draw on top and are tested first by hit.
			Collections.sort(widgets, (a, b) -> Integer.compare(a.z, b.z));
			// The result is discarded. This pass only makes unknown parents and parent cycles
			// throw at load time, which also keeps visible from recursing forever.
			for (Widget widget : widgets) bounds(widget, width, height);
		}

		void replace(Screen next) {
			adapter = next.adapter; strings = next.strings; width = next.width; height = next.height;
			// The Screen object stays the same, so caches and callers holding it see the new
			// content.
			widgets = next.widgets; nodes = next.nodes; revision++;
		}

		Widget widget(String uid) {
			Widget widget = nodes.get(uid);
			if (widget == null) throw new IllegalStateException(id + ": unknown widget " + uid);
			return widget;
		}

		RectF bounds(String uid, float viewportWidth, float viewportHeight) { return bounds(widget(uid), viewportWidth, viewportHeight); }

		RectF bounds(Widget widget, float viewportWidth, float viewportHeight) { return bounds(widget, viewportWidth, viewportHeight, 0); }

		RectF bounds(Widget widget, float viewportWidth, float viewportHeight, int depth) {
			// A chain deeper than the number of nodes must repeat a widget.
			if (depth > nodes.size()) throw new IllegalStateException(id + ": parent cycle");
			RectF parentRect = widget.parent.isEmpty()
				? new RectF(0, 0, viewportWidth, viewportHeight)
				: bounds(widget(widget.parent), viewportWidth, viewportHeight, depth + 1);
			// The widget is placed from the parent's anchor point, offset by the box x, and
			// shifted back by pivot times its width. With a parent from 0 to 1024, anchor 0.5, x
			// 10, width 100 and pivot 0.5, left = 512 + 10 - 50 = 472.
			float left = parentRect.left + parentRect.width() * widget.anchor[0] + widget.box[0] - widget.box[2] * widget.pivot[0];
			float top = parentRect.top + parentRect.height() * widget.anchor[1] + widget.box[1] - widget.box[3] * widget.pivot[1];
			return new RectF(left, top, left + widget.box[2], top + widget.box[3]);
		}

		/**
		 * A widget is visible only when it and every ancestor are visible.
		 */
		boolean visible(Widget widget) { return widget.visible && (widget.parent.isEmpty() || visible(widget(widget.parent))); }

		RectF hit(Widget widget, float viewportWidth, float viewportHeight) {
			RectF rect = bounds(widget, viewportWidth, viewportHeight);
			// hit is an offset box relative to the bounds and defaults to the full box.
			return new RectF(rect.left + widget.hit[0], rect.top + widget.hit[1], rect.left + widget.hit[0] + widget.hit[2], rect.top + widget.hit[1] + widget.hit[3]);
		}

		/**
		 * Scans from the highest z down, so the topmost of overlapping widgets wins. Widgets with
		 * action 0 never match, and 0 is also returned when nothing is hit.
		 */
		int hit(float x, float y, float viewportWidth, float viewportHeight) {
			for (int i = widgets.size() - 1; i >= 0; i--) {
				Widget widget = widgets.get(i);
				if (widget.action == 0 || !visible(widget)) continue;
				if (hit(widget, viewportWidth, viewportHeight).contains(x, y)) return widget.action;
			}
			return 0;
		}

		/**
		 * Flattens each visible action widget into five floats, in ascending z order: action,
		 * left, top, width and height of its hit box.
		 */
		float[] regions(float viewportWidth, float viewportHeight) {
			List<Float> values = new ArrayList<>();
			for (Widget widget : widgets) {
				if (widget.action == 0 || !visible(widget)) continue;
				RectF rect = hit(widget, viewportWidth, viewportHeight);
				values.add((float)widget.action); values.add(rect.left); values.add(rect.top); values.add(rect.width()); values.add(rect.height());
			}
			float[] array = new float[values.size()]; for (int i = 0; i < array.length; i++) array[i] = values.get(i);
			return array;
		}

		String text(Widget widget) { return text(widget, ""); }

		/**
		 * The state key falls back to textKey. optString gives an empty string when a state key is
		 * missing from the texts.
		 */
		String text(Widget widget, String visualState) {
			return strings.optString(widget.stateTextKeys.getOrDefault(visualState, widget.textKey));
		}
	}

	static final class Widget {
		final String uid, parent, kind, binding, textKey;
		final int action, z, color, shapeBackgroundParts; final float fontSize, lineSpacing; final boolean visible;
		final JSONObject source; final float[] box, anchor, pivot, hit, textRect; final Sprite sprite; final Shape shape;
		final String font, fontWeight, textAlign, textVertical, overflow; final boolean shadow;
		final Map<String, Sprite> states = new HashMap<>();
		final Map<String, String> stateTextKeys = new HashMap<>();
		final Map<String, Integer> stateColors = new HashMap<>();

			/**
			 * legacyDefaults is the screen's legacyDefaults row. shapeBackgroundParts is non-zero
			 * only when both shapes exist and that row had a sprite or states.
			 */
			Widget(JSONObject source, JSONObject actions, JSONArray bindings, JSONObject legacyDefaults) {
			shape = source.optJSONObject("shape") == null ? null : new Shape(source.optJSONObject("shape"));
			JSONObject previousShape = legacyDefaults == null ? null : legacyDefaults.optJSONObject("shape");
			shapeBackgroundParts = shape != null && previousShape != null && (legacyDefaults.has("sprite") || legacyDefaults.has("states"))
				? shape.backgroundParts(new Shape(previousShape)) : 0;
			this.source = source; uid = source.optString("uid"); parent = source.optString("parent"); kind = source.optString("kind");
			binding = source.optString("binding"); textKey = source.optString("textKey");
			font = source.optString("font", "serif"); fontWeight = source.optString("fontWeight", "normal");
			textAlign = source.optString("textAlign", "center"); textVertical = source.optString("textVertical", "middle");
			overflow = source.optString("overflow", "fit"); shadow = source.optBoolean("shadow", true);
			JSONObject keys = source.optJSONObject("stateTextKeys"), stateColors = source.optJSONObject("stateColors");
			// Only these three states can change the text key; other keys in stateTextKeys are
			// ignored.
			for (String state : new String[]{"pressed", "disabled", "selected"}) {
				if (keys != null && keys.has(state)) stateTextKeys.put(state, keys.optString(state));
			}
			if (stateColors != null) for (Iterator<String> states = stateColors.keys(); states.hasNext(); ) {
				String state = states.next();
				// Colors are "#AARRGGBB" strings. They are parsed as a long and cast so an alpha
				// of ff keeps its sign bit, e.g. "#ff000000" becomes 0xff000000. "normal" and
				// empty keys are not stored, so they fall back to the caller's color.
				if (!state.isEmpty() && !state.equals("normal")) this.stateColors.put(state, (int)Long.parseLong(stateColors.optString(state).substring(1), 16));
			}
			String actionName = source.optString("action");
			// The action name must be a key of the actions table, including the empty name when no
			// action is given. Its integer value becomes the hit result.
			if (!actions.has(actionName)) throw new IllegalStateException("UI Studio: unknown action " + actionName);
			action = actions.optInt(actionName); boolean known = false;
			// The binding must appear in the bindings list; an empty binding passes only if "" is
			// listed.
			for (int i = 0; i < bindings.length(); i++) known |= binding.equals(bindings.optString(i));
			if (!known) throw new IllegalStateException("UI Studio: unknown binding " + binding);
			box = UiStudio.array(source, "rect", 0, 0, 0, 0); anchor = UiStudio.array(source, "anchor", 0, 0); pivot = UiStudio.array(source, "pivot", 0, 0);
			// box is read first so hit and textRect can default to the full box.
			hit = UiStudio.array(source, "hit", 0, 0, box[2], box[3]); textRect = UiStudio.array(source, "textRect", 0, 0, box[2], box[3]);
			color = (int)Long.parseLong(source.optString("color", "#ffffffff").substring(1), 16);
			// lineSpacing defaults to fontSize + 4, e.g. 16 for the default size of 12.
			fontSize = (float)source.optDouble("fontSize", 12); lineSpacing = (float)source.optDouble("lineSpacing", fontSize + 4);
			z = source.optInt("z"); visible = source.optBoolean("visible", true);
			sprite = source.optJSONObject("sprite") == null ? null : new Sprite(source.optJSONObject("sprite"));
			JSONObject sprites = source.optJSONObject("states");
			if (sprites != null) for (Iterator<String> iterator = sprites.keys(); iterator.hasNext(); ) {
				String state = iterator.next(); states.put(state, new Sprite(sprites.optJSONObject(state)));
			}
		}

		/**
		 * Without a legacy row, shapeBackgroundParts is always 0, so the whole shape draws above
		 * the sprite.
		 */
		Widget(JSONObject source, JSONObject actions, JSONArray bindings) {
			this(source, actions, bindings, null);
		}
	}

	static final class Shape {
		final String type; final int fill, stroke; final float strokeWidth, radius;
		final boolean vertical; final int[] gradient; Shader shader; final RectF shaderRect = new RectF();

		/**
		 * Colors are "#AARRGGBB", with transparent defaults. A gradient needs 2 to 8 stops, which
		 * LinearGradient spaces evenly because no positions are passed.
		 */
		Shape(JSONObject json) {
			type = json.optString("type", "rect"); fill = (int)Long.parseLong(json.optString("fill", "#00000000").substring(1), 16);
			stroke = (int)Long.parseLong(json.optString("stroke", "#00000000").substring(1), 16);
			strokeWidth = (float)json.optDouble("strokeWidth", 0); radius = (float)json.optDouble("radius", 0);
			vertical = json.optBoolean("gradientVertical", true); JSONArray array = json.optJSONArray("gradient");
			gradient = array == null ? null : new int[array.length()];
			if (array != null) {
				if (array.length() < 2 || array.length() > 8) throw new IllegalStateException("UI gradient");
				for (int i = 0; i < array.length(); i++) gradient[i] = (int)Long.parseLong(array.optString(i).substring(1), 16);
			}
		}

		/**
		 * Reports which parts look the same as the previous shape: bit 1 for a matching fill and
		 * gradient, bit 2 for a matching stroke. A different type or radius gives 0.
		 */
		int backgroundParts(Shape previous) {
			if (previous == null || !type.equals(previous.type) || radius != previous.radius) return 0;
			int parts = 0;
			if (fill == previous.fill && vertical == previous.vertical && Arrays.equals(gradient, previous.gradient)) parts |= 1;
			if (stroke == previous.stroke && strokeWidth == previous.strokeWidth) parts |= 2;
			return parts;
		}

		/**
		 * The gradient runs top to bottom when vertical and left to right otherwise, clamped at
		 * the ends.
		 */
		Shader gradient(RectF rect) {
			if (gradient == null) return null;
			// Reuse the shader while the target rect is unchanged.
			if (shader == null || !shaderRect.equals(rect)) { shaderRect.set(rect); shader = new LinearGradient(rect.left, rect.top, vertical ? rect.left : rect.right, vertical ? rect.bottom : rect.top, gradient, null, Shader.TileMode.CLAMP); }
			return shader;
		}
	}

	static final class Sprite {
		final String texture; final float[] uv, slices, edges; final boolean tiled; final float tileScale;
		BitmapShader tileShader; Bitmap tileSource; final Matrix tileMatrix = new Matrix();

		/**
		 * mode must be "stretch" or "tile", and tileScale must be finite and within (0, 16]. The
		 * texture path must pass PatchAssets.safe. uv defaults to the whole texture.
		 */
		Sprite(JSONObject json) {
			String mode = json.optString("mode", "stretch");
			if (!mode.equals("stretch") && !mode.equals("tile")) throw new IllegalStateException("UI Studio: sprite mode");
			tiled = mode.equals("tile"); tileScale = (float)json.optDouble("tileScale", 1);
			if (Float.isNaN(tileScale) || Float.isInfinite(tileScale) || tileScale <= 0 || tileScale > 16) throw new IllegalStateException("UI Studio: tile scale");
			texture = json.optString("texture"); if (!PatchAssets.safe(texture)) throw new IllegalStateException("UI Studio: unsafe texture");
			uv = UiStudio.array(json, "uv", 0, 0, 1, 1);
			slices = json.has("slice") ? UiStudio.array(json, "slice", 0, 0, 0, 0) : null;
			float edgeScale = (float)json.optDouble("edgeScale", 1);
			// Edges exist only with slices and default to slices times edgeScale, e.g. a slice of
			// 8 with edgeScale 2 gives a 16 px edge.
			edges = slices == null ? null : UiStudio.array(json, "edges", slices[0] * edgeScale, slices[1] * edgeScale, slices[2] * edgeScale, slices[3] * edgeScale);
		}

		/**
		 * The matrix scales the pattern by tileScale and then moves its origin to the target's
		 * top-left, so tiles line up with the widget rather than the canvas.
		 */
		Shader tile(Bitmap bitmap, Rect source, RectF target) {
			// The cropped shader is cached per source bitmap; only the matrix is updated on each call.
			if (tileShader == null || tileSource != bitmap) {
				// The crop is made from the source rect of the first call for this bitmap; later
				// calls with the same bitmap reuse it.
				Bitmap crop = Bitmap.createBitmap(bitmap, source.left, source.top, source.width(), source.height());
				tileShader = new BitmapShader(crop, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				tileSource = bitmap;
			}
			tileMatrix.setScale(tileScale, tileScale); tileMatrix.postTranslate(target.left, target.top);
			tileShader.setLocalMatrix(tileMatrix); return tileShader;
		}
	}
}
