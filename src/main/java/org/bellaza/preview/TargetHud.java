/*
 * Draws the current combat target's frame in a popup window above the activity. The frame holds
 * the target's name, a health bar tinted by timed effects, a scrollable strip of effect icons,
 * social buttons and a drop button, all placed from studio design rectangles on a 1024-wide
 * design. refresh must be called repeatedly: it recomputes the scale, moves or hides the popup and
 * refreshes child panels, while onDraw and onTouchEvent read combat state under a lock on combat.
 * Taps open nested popups: a drop list with group panels and item tooltips, a mob-name drop search
 * and a zone rank panel, all built on Surface. OwnTint repaints the player's own health bar with
 * the harmful-effect tint, and dispose closes everything and recycles the loaded bitmaps.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.IntConsumer;

/** Single-target HUD laid out against a 1024-wide design. */
final class TargetHud extends View {
    final Activity activity;
    final CombatHud hud;
    final WorldCombat combat;
    final UiStudioPanel studio;
    /**
     * One Paint is shared by border, sprite, fill, targetFill and onDraw. Each helper puts the
     * style back to FILL, the alpha back to 255 and the color filter back to null, because the
     * next helper relies on those defaults.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * These starting rectangles are overwritten in the constructor with the studio's "health" and
     * "drop" rectangles.
     */
    final RectF fill = new RectF(22, 31, 313, 53);
    final RectF dropButton = new RectF(325, 26, 355, 56);
    /**
     * Either bitmap is null when its asset fails to load. sprite skips a null image, and dispose
     * recycles only the bitmaps that exist.
     */
    final Bitmap bar, drop;
    /**
     * Hosts this view. It is created at 1x1 and then sized and positioned by refresh.
     */
    final PopupWindow window;
    /**
     * An LruCache with its default sizeOf counts entries, so at most 64 decoded effect icons are
     * kept.
     */
    final LruCache<Integer, Bitmap> icons = new LruCache<>(64);
    /**
     * Holds icon ids whose load failed, so icon() does not reopen the asset on every frame.
     */
    final Set<Integer> missingIcons = new HashSet<>();
    final OwnTint own;
    /**
     * scale is the decor width divided by 1024. downX, downY and scroll are in target design
     * units, matching the scaled canvas in onDraw.
     */
    float scale = 1f, downX, downY, scroll;
    /**
     * moved becomes true once a drag passes the threshold, or when a second pointer or a cancel
     * arrives. While it is set, ACTION_UP fires no tap.
     */
    boolean moved, disposed;
    /**
     * The target id last laid out. It starts at -1 so that the first target seen counts as a
     * change.
     */
    int shown = -1;
    DropWindow drops, searchDrops;
    DropSearch search;
    ZoneRankPanel rankPanel;
    /**
     * Receives the index (0 to 2) of the tapped social button. It does nothing until a caller
     * replaces it.
     */
    IntConsumer socialAction = action -> {
    };
    /**
     * Stores null results as well, so a rank without an icon is looked up once and then answered
     * from the map.
     */
    final Map<Integer, Bitmap> rankIcons = new HashMap<>();
    /** Targeted 0.65 scale from the target design. */
    static final float TARGET_SCALE = 0.65f;

    /**
     * Takes the health and drop rectangles from the "target-original" studio layout. Passing false
     * makes the host popup non-focusable, and clipping keeps it inside the screen. The OwnTint
     * popup is created here but only shows once its refresh finds a tint.
     */
    TargetHud(Activity activity, CombatHud hud) {
        super(activity);
        this.activity = activity;
        this.hud = hud;
        hud.studio.watch(this);
        combat = hud.combat;
        studio = new UiStudioPanel(hud.studio, "target-original");
        fill.set(studio.rect("health"));
        dropButton.set(studio.hit("drop"));
        bar = load("bar");
        drop = load("drop");
        window = new PopupWindow(this, 1, 1, false);
        window.setTouchable(true);
        window.setClippingEnabled(true);
        own = new OwnTint();
        setContentDescription("Hedef canı, aktif etkiler ve drop bilgisi");
    }

    /**
     * Returns null on any failure, including a missing asset. try-with-resources closes the stream
     * in every case.
     */
    Bitmap load(String name) {
        try (InputStream in = PatchAssets.open(activity, "live/ui/target/" + name + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Tint codes 1 to 5 each pick a fixed colour. Any other code, including 0, falls through to
     * the last colour.
     */
    static int color(int tint) {
        return tint == 1
                ? 0xffb951ee
                : tint == 2
                ? 0xffffa8ce
                : tint == 3 ? 0xffffd438 : tint == 4 ? 0xff65d580 : tint == 5 ? 0xffa7784b : 0xffdb2929;
    }

    /**
     * Example: health(750, 1000) gives "750 / 1000   75%", and 1 of 3 rounds to 33%. A negative hp
     * or a max of 0 or less gives the dashed placeholder, which is what onDraw passes when it has
     * no health data (hp -1, max 0).
     */
    static String health(int hp, int max) {
        return hp < 0 || max <= 0
                ? "— / —   —%"
                : hp + " / " + max + "   " + Math.round(hp * 100d / max) + "%";
    }

    /**
     * Buffs never tint. A harmful effect takes its tint code from its spec through
     * TargetInspection.tint.
     */
    static int localTint(ActiveEffects.Effect effect) {
        return effect.buff ? 0 : TargetInspection.tint(effect.spec);
    }

    /**
     * Returns 0 while the player is dead. Otherwise it folds every visible effect's tint through
     * TargetInspection.priority, starting from 0, so which tint wins is decided by that rule.
     */
    int selfTint(double now) {
        if (combat.state.hp <= 0) return 0;
        int result = 0;
        for (ActiveEffects.Effect effect : combat.effects.visible(now))
            result = TargetInspection.priority(result, localTint(effect));
        return result;
    }

    /**
     * Becomes true as soon as a second tinted (harmful) visible effect is found and stops scanning
     * there. A single harmful effect never blinks.
     */
    boolean selfBlink(double now) {
        int harmful = 0;
        for (ActiveEffects.Effect effect : combat.effects.visible(now))
            if (localTint(effect) > 0 && ++harmful > 1) return true;
        return false;
    }

    // npcMetadata is stored in triples; the entry after the id is the prototype.
    int prototype() {
        // The loop condition o + 2 < length ignores a trailing incomplete triple. The method
        // returns 0 when the target has no entry, and dropAvailable treats 0 as "no drops".
        WorldSession.Snapshot state = combat.state;
        for (int o = 0; o + 2 < state.npcMetadata.length; o += 3)
            if (state.npcMetadata[o] == combat.target) return state.npcMetadata[o + 1];
        return 0;
    }

    /**
     * Both conditions are required: a positive prototype, and an inspected actor whose type is 1
     * or 2.
     */
    boolean dropAvailable(double now) {
        TargetInspection.Actor actor = combat.inspection.actor(combat.target, now);
        return prototype() > 0 && actor != null && (actor.type == 1 || actor.type == 2);
    }

    /**
     * Draws only while blinking. The alpha follows sin(now * 5) mapped onto 0 to 1, which gives a
     * range of 75 to 255; when the sine is 0 the alpha is 75 + 0.5 * 180 = 165.
     */
    void border(Canvas canvas, RectF rect, int timedTint, boolean blink, double now) {
        if (!blink) return;
        paint.setColor(color(timedTint));
        // The alpha is set after setColor because setColor also replaces the alpha.
        paint.setAlpha((int) (75 + (Math.sin(now * 5) * .5 + .5) * 180));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
    }

    /**
     * Does nothing after dispose, and does nothing before the decor view has a width. Example: a
     * 2048-pixel-wide decor gives scale 2. The search drop window and the rank panel are refreshed
     * even when the target frame is hidden.
     */
    void refresh(boolean visible) {
        if (disposed) return;
        int width = activity.getWindow().getDecorView().getWidth();
        if (width < 1) return;
        scale = width / 1024f;
        if (searchDrops != null) searchDrops.refresh();
        if (rankPanel != null) rankPanel.refresh();
        int id;
        // Reading the target, changing the popup and invalidating all happen under the combat
        // lock, so they match the state that onDraw will read under the same lock.
        synchronized (combat) {
            id = combat.target;
            // On a target change the effect strip scroll is reset and any open target drop window
            // is closed, so it never lists drops for the previous target.
            if (id != shown) {
                shown = id;
                scroll = 0;
                if (drops != null) drops.close();
            }
            // OwnTint is updated before the hidden check, so the player's own tinted bar can show
            // even when there is no target.
            own.refresh(visible);
            if (!visible || id < 0) {
                if (drops != null) drops.close();
                window.dismiss();
                return;
            }
            // The target frame is drawn at the viewport scale times TARGET_SCALE.
            int w = Math.round(studio.screen.width * scale * TARGET_SCALE), h = Math.round(studio.screen.height * scale * TARGET_SCALE);
            int x = (width - w) / 2, y = Math.round(4 * scale);
            // The first show sets the size. After that, update moves and resizes the popup in
            // place instead of reopening it.
            if (!window.isShowing()) {
                window.setWidth(w);
                window.setHeight(h);
                window.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, x, y);
            } else window.update(x, y, w, h);
            if (drops != null) drops.refresh();
            invalidate();
        }
    }

    /**
     * left, top, right and bottom are fractions of the bitmap's size that select the source
     * subrectangle; on a 1024-pixel-wide bitmap, left 0.5 starts at pixel 512. The colour is
     * forced to white while the caller's alpha is kept, so only the color filter tints the image.
     */
    void sprite(Canvas canvas, Bitmap image, float left, float top, float right, float bottom, RectF target) {
        if (image == null) return;
        int alpha = paint.getAlpha();
        paint.setColor(0xffffffff);
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(image, new Rect(Math.round(left * image.getWidth()), Math.round(top * image.getHeight()), Math.round(right * image.getWidth()), Math.round(bottom * image.getHeight())), target, paint);
    }

    /**
     * Clips the drawing to the filled part of the bar, with percent clamped to 0..1. Example: a
     * 100-wide target at 0.4 is clipped to its left 40 units. restoreToCount removes the clip
     * afterwards.
     */
    void fill(Canvas canvas, RectF target, float percent, int timedTint, boolean blink, double now) {
        int state = canvas.save();
        canvas.clipRect(target.left, target.top, target.left + target.width() * Math.max(0f, Math.min(1f, percent)), target.bottom);
        paint.setAlpha(255);
        if (timedTint > 0) {
            int rgb = color(timedTint);
            // While blinking, the brightness factor swings between 0.55 and 1.0. Without blinking
            // it stays at 1.
            float pulse = blink ? (float) (.55 + (Math.sin(now * 5) * .5 + .5) * .45) : 1f;
            float r = Color.red(rgb) / 255f * pulse, g = Color.green(rgb) / 255f * pulse, b = Color.blue(rgb) / 255f * pulse;
            // The bar's red channel drives all three output channels.
            paint.setColorFilter(new ColorMatrixColorFilter(new float[]{r, 0, 0, 0, 0, g, 0, 0, 0, 0, b, 0, 0, 0, 0, 0, 0, 0, 1, 0}));
        }
        sprite(canvas, bar, 0.6308594f, 0.90234375f, 0.97265625f, 0.92578125f, target);
        // The filter is cleared here because the Paint is shared and later bitmaps must draw
        // untinted.
        paint.setColorFilter(null);
        paint.setAlpha(255);
        canvas.restoreToCount(state);
    }

    /**
     * Checks in this order: the set of known misses, then the LRU cache, then the asset. A decode
     * that returns null, or any exception, records the id as missing.
     */
    Bitmap icon(int id) {
        if (missingIcons.contains(id)) return null;
        Bitmap cached = icons.get(id);
        if (cached != null) return cached;
        try (InputStream input = PatchAssets.open(activity, "live/buff-icons/" + id + ".png")) {
            cached = BitmapFactory.decodeStream(input);
            if (cached != null) icons.put(id, cached);
        } catch (Exception ignored) {
        }
        if (cached == null) missingIcons.add(id);
        return cached;
    }

    /**
     * Returns the actor's own list, or an empty list when there is no inspected actor. Both
     * callers hold the combat lock while they use it.
     */
    List<TargetInspection.Effect> effects(double now) {
        TargetInspection.Actor actor = combat.inspection.actor(combat.target, now);
        return actor == null ? Collections.emptyList() : actor.effects;
    }

    /**
     * The canvas is scaled by scale * TARGET_SCALE, so everything below is drawn in target design
     * units. The combat lock is held for the whole frame so that hp, effects and target stay
     * consistent with each other.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(scale * TARGET_SCALE, scale * TARGET_SCALE);
        double now = WorldCombat.time();
        synchronized (combat) {
            if (combat.target < 0) {
                // This early exit must restore the save made above, or the canvas save stack would
                // be left unbalanced.
                canvas.restore();
                return;
            }
            TargetInspection.Actor actor = combat.inspection.actor(combat.target, now);
            TargetInspection.Actor health = combat.inspection.healthActor(combat.target, now);
            // With no health actor, hp is -1 and max is 0, which produces the placeholder text and
            // an empty bar. A party member's hp and maxHp are used instead when the target is in
            // the party.
            int hp = health == null ? -1 : health.hp, max = health == null ? 0 : health.max;
            PartyState.Member member = combat.state.partyState.get(combat.target);
            if (health == null && member != null) {
                hp = member.hp;
                max = member.maxHp;
            }

            if (studio.visible("name")) {
                UiStudio.Widget name = studio.screen.widget("name");
                RectF nameRect = studio.rect("name");
                float nameSize = UiTextSettings.targetName(activity);
                int saved = canvas.save();
                canvas.translate(nameRect.centerX(), nameRect.centerY());
                // The label is scaled by nameSize / 14 and its rectangle is divided by the same
                // factor, so after scaling it still covers nameRect. Example: nameSize 21 gives
                // factor 1.5, and a 120-wide rect becomes ±40, which is drawn as ±60.
                canvas.scale(nameSize / 14f, nameSize / 14f);
                hud.studio.label(canvas, name, studio.text("name", "normal", "name", combat.targetName()),
                        new RectF(-nameRect.width() / 2f / (nameSize / 14f), -nameRect.height() / 2f / (nameSize / 14f),
                                nameRect.width() / 2f / (nameSize / 14f), nameRect.height() / 2f / (nameSize / 14f)),
                        combat.target < 0 ? name.color : NameplateAtlas.actorColor(combat.state, combat.target));
                canvas.restoreToCount(saved);
            }
            studio.draw(canvas, "frame", "normal");
            if (studio.visible("health"))
                targetFill(canvas, max > 0 ? (float) hp / max : 0f, actor == null ? 0 : actor.tint(), actor != null && actor.blink(), now);
            if (studio.visible("frame"))
                border(canvas, studio.rect("frame"), actor == null ? 0 : actor.tint(), actor != null && actor.blink(), now);
            studio.draw(canvas, "health-label", "normal", "hp", health(hp, max));
            if (dropAvailable(now)) studio.draw(canvas, "drop", "normal");

            // Scrollable active-effect strip.
            List<TargetInspection.Effect> list = effects(now);
            RectF layer = studio.rect("effects"), cell = studio.rect("effect-cell");
            float gap = 3f, stride = cell.width() + gap;
            // Keeps scroll between 0 and the width of the overflow. Example: 10 effects with a
            // 30-wide cell give a stride of 33 and content 330 wide; in a 200-wide layer the
            // maximum scroll is 130.
            scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() * stride - layer.width())));
            int save = canvas.save();
            // The clip hides cells that are partly scrolled outside the strip.
            canvas.clipRect(layer);
            if (studio.visible("effects")) for (int i = 0; i < list.size(); i++) {
                float x = layer.left + cell.left + i * stride - scroll;
                // Cells lying entirely outside the layer are skipped without drawing.
                if (x + cell.width() < layer.left || x > layer.right) continue;
                TargetInspection.Effect effect = list.get(i);
                ActiveEffects.Spec spec = combat.effects.catalog.get(effect.id);
                // An effect with no catalog spec, or with a missing icon, is drawn as a "?" label
                // on the dark cell.
                Bitmap image = spec == null ? null : icon(spec.icon);
                RectF rect = new RectF(x, layer.top + cell.top, x + cell.width(), layer.top + cell.bottom);
                paint.setColor(0xee111111);
                canvas.drawRect(rect, paint);
                if (image != null) {
                    paint.setColor(0xffffffff);
                    canvas.drawBitmap(image, null, rect, paint);
                } else hud.source.label(canvas, "?", rect, 14, 0xffffffff);
                // The outline colour tells buffs and harmful effects apart.
                paint.setColor(effect.buff ? 0xffbd9b59 : 0xffec5974);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                canvas.drawRect(rect, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            canvas.restoreToCount(save);
            // The "more" widget is drawn only when the effects overflow the layer, which is
            // exactly the case where scroll can be above 0.
            if (studio.visible("effects") && list.size() * stride > layer.width()) studio.draw(canvas, "more", "normal");

            // Social buttons for a friendly targeted player.
            if (social()) {
                // A button draws as pressed while the current touch started on it and has not
                // moved. After a tap, onTouchEvent sets downY to -1, which ends the highlight.
                for (int index = 0; index < 3; index++)
                    studio.draw(canvas, "social-" + index, !moved && studio.hit("social-" + index).contains(downX, downY) ? "pressed" : "normal");
            }
            studio.extras(canvas);
        }
        canvas.restore();
    }

    /**
     * Works like fill but clips to the studio "health" rectangle and draws the health widget's own
     * sprite texture and uv range, so studio edits to that sprite take effect.
     */
    void targetFill(Canvas canvas, float percent, int timedTint, boolean blink, double now) {
        RectF rect = studio.rect("health");
        int saved = canvas.save();
        canvas.clipRect(rect.left, rect.top, rect.left + rect.width() * Math.max(0f, Math.min(1f, percent)), rect.bottom);
        paint.setAlpha(255);
        if (timedTint > 0) {
            int rgb = color(timedTint);
            float pulse = blink ? (float) (.55 + (Math.sin(now * 5) * .5 + .5) * .45) : 1f;
            float r = Color.red(rgb) / 255f * pulse, g = Color.green(rgb) / 255f * pulse, b = Color.blue(rgb) / 255f * pulse;
            paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
                    r, 0, 0, 0, 0, g, 0, 0, 0, 0,
                    b, 0, 0, 0, 0, 0, 0, 0, 1, 0}));
        }
        UiStudio.Sprite sprite = studio.screen.widget("health").sprite;
        float[] uv = sprite.uv;
        sprite(canvas, hud.studio.texture(sprite.texture), uv[0], uv[1], uv[2], uv[3], rect);
        paint.setColorFilter(null);
        paint.setAlpha(255);
        canvas.restoreToCount(saved);
    }

    /**
     * Returns true only when the target is in the player list, is not the local socket id, is in
     * the same zone, is not hostile and is not dead. A target missing from the list returns false.
     */
    boolean social() {
        WorldSession.Snapshot state = combat.state;
        for (PlayerScene.Player player : state.players)
            if (player.id == combat.target)
                return player.id != state.socketId
                        && player.zone == state.zone
                        && !combat.hostile(player.id)
                        && player.dead == 0;
        return false;
    }

    /**
     * Returns the top of the first social button's rectangle in target design units, whatever
     * value now has.
     */
    float socialTop(double now) {
        return studio.rect("social-0").top;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dividing by the same factor onDraw scales by turns pixels into design units. Example: at
        // scale 2 the unit is 1.3, so x = 130 pixels maps to 100.
        float unit = TARGET_SCALE * scale;
        float x = event.getX() / unit, y = event.getY() / unit;
        RectF layer = studio.hit("effects");
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A Manhattan distance over 5 design units counts as a drag. Only drags that began
                // inside the effect layer scroll it. downX is reset after each scroll step, so
                // every move adds only the distance since the previous one; moving the finger 20
                // units left adds 20 to scroll.
                if (Math.abs(x - downX) + Math.abs(y - downY) > 5) {
                    moved = true;
                    if (layer.contains(downX, downY)) {
                        scroll += downX - x;
                        downX = x;
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A drag never triggers a tap.
                if (moved) return true;
                if (social())
                    for (int index = 0; index < 3; index++) {
                        RectF button = studio.hit("social-" + index);
                        // A tap counts only when it both starts and ends inside the same button.
                        if (button.contains(x, y) && button.contains(downX, downY)) {
                            socialAction.accept(index);
                            downY = -1;
                            invalidate();
                            return true;
                        }
                    }
                // Any open drop windows are closed before new data is requested at offset 0, so
                // only one drop window shows at a time. The check runs again under the lock
                // because the target may have changed since touch-down.
                if (studio.hit("drop").contains(x, y) && studio.hit("drop").contains(downX, downY)) {
                    synchronized (combat) {
                        if (dropAvailable(WorldCombat.time())) {
                            if (drops != null) drops.close();
                            if (searchDrops != null) searchDrops.close();
                            combat.inspection.openDrops(combat.target, prototype(), 0);
                            drops = new DropWindow(combat.target);
                        }
                    }
                } else if (layer.contains(x, y) && layer.contains(downX, downY)) synchronized (combat) {
                    List<TargetInspection.Effect> list = effects(WorldCombat.time());
                    RectF cell = studio.rect("effect-cell");
                    // Maps the tap back to an effect index using the same stride as onDraw.
                    // Example: layer.left 10, cell.left 2, x 80, scroll 0 and cell width 30 give
                    // (80 - 12) / 33 = 2.
                    int index = (int) ((x - layer.left - cell.left + scroll) / (cell.width() + 3));
                    if (index >= 0 && index < list.size()) {
                        ActiveEffects.Spec spec = combat.effects.catalog.get(list.get(index).id);
                        // Shows the spec's name, or the skill id when the catalog has no spec.
                        Toast.makeText(activity, spec == null ? "Skill #" + list.get(index).id : spec.name, Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                // A second finger or a cancel marks the gesture as moved, so lifting the finger
                // fires nothing.
                moved = true;
                return true;
            default:
                return true;
        }
    }

    /**
     * Acts as a toggle: it closes a search panel that is showing, and otherwise opens a new one.
     */
    void openSearch() {
        if (search != null && search.popup.isShowing()) {
            search.close();
            return;
        }
        search = new DropSearch();
    }

    /**
     * Only one drop window stays open at a time. The search path requests drops with target -2 and
     * the picked prototype, and keeps its window in searchDrops, separately from the target's
     * drops.
     */
    void openSearchDrops(int proto, String title) {
        if (drops != null) drops.close();
        if (searchDrops != null) searchDrops.close();
        combat.inspection.openDrops(TargetInspection.SEARCH, proto, 0);
        searchDrops = new DropWindow(TargetInspection.SEARCH, proto, title);
    }

    /**
     * Acts as a toggle like openSearch. Nothing opens without a session, because refresh reads
     * hud.session.zoneRank.
     */
    void openRank() {
        if (rankPanel != null && rankPanel.popup.isShowing()) {
            rankPanel.close();
            return;
        }
        if (hud.session == null) return;
        rankPanel = new ZoneRankPanel();
    }

    /**
     * Polls ZoneRankState on a single background thread at most once every 3 seconds of
     * WorldCombat time. It redraws the two columns and the status line only when the snapshot's
     * revision changes.
     */
    final class ZoneRankPanel {
        final Surface content = new Surface("zone-rank");
        final TextView title, status;
        final Column left = new Column(true), right = new Column(false);
        final PopupWindow popup;
        final ExecutorService requests = Executors.newSingleThreadExecutor();
        /**
         * asked starts at -9, so the first refresh sends a request whenever the current time is at
         * least -6. shown starts at -1 so that the first snapshot's revision counts as new.
         */
        double asked = -9;
        int shown = -1;

        /**
         * One column of the rank table. rows is replaced wholesale by refresh, and then the column
         * is invalidated.
         */
        final class Column extends View {
            List<ZoneRankState.Row> rows = Collections.emptyList();
            final boolean karus;
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            Column(boolean karus) {
                super(activity);
                this.karus = karus;
            }

            @Override
            protected void onDraw(Canvas canvas) {
                // The height is split into 11 rows: one header and up to 10 ranked rows. Example:
                // h = 440 gives rows 40 high, header text 24.8 and row text 20.
                float w = getWidth(), h = getHeight(), rowHeight = h / 11f;
                p.setTypeface(Typeface.create("serif", Typeface.BOLD));
                p.setTextSize(rowHeight * .62f);
                p.setColor(karus ? 0xffff8a7a : 0xff8ab8ff);
                p.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(karus ? "KARUS" : "EL MORAD", w / 2, rowHeight * .72f, p);
                p.setTypeface(Typeface.create("serif", Typeface.NORMAL));
                p.setTextSize(rowHeight * .5f);
                for (int i = 0; i < Math.min(10, rows.size()); i++) {
                    ZoneRankState.Row row = rows.get(i);
                    float y = rowHeight * (i + 1);
                    p.setTextAlign(Paint.Align.LEFT);
                    p.setColor(0xffd8c9a7);
                    canvas.drawText((i + 1) + ".", w * .01f, y + rowHeight * .68f, p);

                    // Rank symbol icon, drawn only when one exists.
                    Bitmap symbol = rankIcon(ZoneRankState.icon(row.symbol));
                    if (symbol != null)
                        canvas.drawBitmap(symbol, null, new RectF(w * .09f, y + rowHeight * .12f, w * .09f + rowHeight * .76f, y + rowHeight * .88f), null);
                    p.setColor(0xffeee7d7);
                    // The name starts just past the icon area and is cut to 36% of the width; the
                    // clan is cut to 24%.
                    canvas.drawText(ellipsize(row.name, w * .36f), w * .09f + rowHeight * .85f, y + rowHeight * .68f, p);
                    p.setColor(0xffb9a67b);
                    canvas.drawText(ellipsize(row.clan, w * .24f), w * .52f, y + rowHeight * .68f, p);
                    p.setTextAlign(Paint.Align.RIGHT);
                    p.setColor(0xffffe08a);
                    // A positive bonus is appended, so np 1200 with bonus 50 shows as "1200+50".
                    canvas.drawText(row.np + (row.bonus > 0 ? "+" + row.bonus : ""), w * .99f, y + rowHeight * .68f, p);
                }
                if (rows.isEmpty()) {
                    p.setTextAlign(Paint.Align.CENTER);
                    p.setColor(0xffbfb9a5);
                    canvas.drawText("Oyuncu yok", w / 2, rowHeight * 1.7f, p);
                }
            }

            /**
             * Removes one character at a time until the value plus "…" fits. At least one
             * character is always kept, even when that still does not fit.
             */
            String ellipsize(String value, float width) {
                if (p.measureText(value) <= width) return value;
                while (value.length() > 1 && p.measureText(value + "…") > width) value = value.substring(0, value.length() - 1);
                return value + "…";
            }
        }

        /**
         * popup() converts the design width to pixels, and the height is set separately from the
         * design height. The panel is centred on the decor and clamped at 0 when larger than the
         * screen.
         */
        ZoneRankPanel() {
            int zone;
            synchronized (combat) {
                zone = combat.state.zone;
            }
            title = label(content, "title", DropSearchCatalog.zoneName(zone) + " • NP Sıralaması");
            status = label(content, "status", "Yükleniyor…");
            content.place(left, "left");
            content.place(right, "right");
            button(content, "close", ZoneRankPanel.this::close);
            View decor = activity.getWindow().getDecorView();
            int w = px(content.ui.screen.width), h = px(content.ui.screen.height);
            popup = popup(content, Math.round(content.ui.screen.width));
            popup.setHeight(h);
            // Dismissing the panel shuts down the executor, which interrupts a request in flight.
            // The field is cleared only if it still refers to this panel, so a newer panel is left
            // alone.
            popup.setOnDismissListener(() -> {
                requests.shutdownNow();
                if (rankPanel == ZoneRankPanel.this) rankPanel = null;
            });
            popup.showAtLocation(decor, Gravity.TOP | Gravity.LEFT, Math.max(0, (decor.getWidth() - w) / 2), Math.max(0, (decor.getHeight() - h) / 2));
            refresh();
        }

        /**
         * Closes itself when the current zone is not a ranked zone. Each request runs off the UI
         * thread; a failure is logged, and a task rejected after shutdown is ignored.
         */
        void refresh() {
            int zone;
            synchronized (combat) {
                zone = combat.state.zone;
            }
            if (!ZoneRankState.zone(zone)) {
                close();
                return;
            }
            double now = WorldCombat.time();
            ZoneRankState state = hud.session.zoneRank;
            if (now - asked >= 3) {
                asked = now;
                try {
                    requests.execute(() -> {
                        try {
                            state.request(WorldCombat.time());
                        } catch (Exception e) {
                            Log.w("OpenKOPreview", "Zone rank request failed", e);
                        }
                    });
                } catch (RejectedExecutionException ignored) {
                }
            }
            ZoneRankState.Data data = state.snapshot();
            // A missing snapshot, or the revision already shown, leaves the views untouched.
            if (data == null || data.revision == shown) return;
            shown = data.revision;
            left.rows = data.karus;
            right.rows = data.elmo;
            left.invalidate();
            right.invalidate();
            // A rank of 0 or below is shown as "-". The premium part appears only when myBonus is
            // positive.
            status.setText("Sıran: " + (data.myRank <= 0 ? "-" : data.myRank) + "   •   Bu bölgede NP: " + data.myNp + (data.myBonus > 0 ? "  (+" + data.myBonus + " premium)" : ""));
            status.invalidate();
        }

        void close() {
            popup.dismiss();
        }
    }

    /**
     * Every edit to the text field runs a new catalog search. Results are shown ROWS at a time on
     * row buttons, with prev and next buttons to page through them.
     */
    final class DropSearch {
        static final int ROWS = 7;
        final Surface content = new Surface("drop-search");
        final EditText field;
        final TextView status;
        final Button previous, next;
        final Button[] rows = new Button[ROWS];
        final PopupWindow popup;
        final List<DropSearchCatalog.Mob> matches = new ArrayList<>();
        int page;

        DropSearch() {
            label(content, "title", "Drop Search");
            status = label(content, "status", "Mob ismini yaz");
            field = new EditText(activity);
            field.setSingleLine(true);
            field.setHint("Mob ismi");
            field.setBackgroundColor(0x66000000);
            field.setTextColor(0xffeee7d7);
            field.setHintTextColor(0x99eee7d7);
            field.setPadding(px(6), 0, px(6), 0);
            field.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(14));
            content.place(field, "search");
            field.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {
                }

                public void onTextChanged(CharSequence s, int a, int b, int c) {
                }

                public void afterTextChanged(Editable value) {
                    search(value.toString());
                }
            });
            for (int i = 0; i < ROWS; i++) {
                int id = i;
                rows[i] = button(content, "row-" + i, () -> pick(id));
                rows[i].setVisibility(View.INVISIBLE);
            }
            previous = button(content, "prev", () -> {
                page = Math.max(0, page - 1);
                show();
            });
            next = button(content, "next", () -> {
                page++;
                show();
            });
            button(content, "close", DropSearch.this::close);
            View decor = activity.getWindow().getDecorView();
            int w = px(content.ui.screen.width), h = px(content.ui.screen.height);
            popup = popup(content, Math.round(content.ui.screen.width));
            popup.setHeight(h);
            // The popup has to be focusable, and request the input method, for the EditText to
            // receive keyboard input.
            popup.setFocusable(true);
            popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popup.setOnDismissListener(() -> {
                // search is cleared only if it still refers to this panel.
                if (search == this) search = null;
            });
            popup.showAtLocation(decor, Gravity.TOP | Gravity.LEFT, Math.max(0, (decor.getWidth() - w) / 2), Math.max(0, (decor.getHeight() - h) / 2));
            show();
        }

        /**
         * Replaces the whole match list and goes back to the first page.
         */
        void search(String text) {
            matches.clear();
            matches.addAll(DropSearchCatalog.get(activity).find(text));
            page = 0;
            show();
        }

        void show() {
            // There is always at least one page. Example: 15 matches give (15 + 6) / 7 = 3 pages.
            // The clamp means next cannot go past the last page.
            int pages = Math.max(1, (matches.size() + ROWS - 1) / ROWS);
            page = Math.min(page, pages - 1);
            for (int i = 0; i < ROWS; i++) {
                int index = page * ROWS + i;
                boolean visible = index < matches.size();
                rows[i].setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                // The tag carries the label that the row button's onDraw renders. Hidden rows get
                // an empty tag.
                rows[i].setTag(visible ? matches.get(index).label() : "");
                rows[i].setContentDescription(visible ? matches.get(index).label() : "");
                rows[i].invalidate();
            }
            previous.setEnabled(page > 0);
            next.setEnabled(page + 1 < pages);
            String query = field.getText().toString().trim();
            // The status reacts to the trimmed query length on its own, so queries shorter than 2
            // characters always show the prompt, whatever find returned.
            status.setText(query.length() < 2 ? "En az 2 harf yaz" : matches.isEmpty() ? "Eşleşen mob yok" : matches.size() + " mob • sayfa " + (page + 1) + "/" + pages);
            status.invalidate();
        }

        /**
         * Converts a row on the current page to a match index and ignores rows beyond the end of
         * the match list.
         */
        void pick(int row) {
            int index = page * ROWS + row;
            if (index >= matches.size()) return;
            DropSearchCatalog.Mob mob = matches.get(index);
            openSearchDrops(mob.proto, mob.label() + " • Drop");
        }

        void close() {
            popup.dismiss();
        }
    }

    /**
     * Shows one page of combat.inspection.drops. Paging asks for a new offset 40 rows away, and
     * refresh rebuilds the grid only when the drops object it finds differs from the one it last
     * rendered.
     */
    final class DropWindow {
        final Surface content;
        final UiStudioPanel positions = new UiStudioPanel(hud.studio, "target-drop-placement");
        final UiStudioPanel cellUi = new UiStudioPanel(hud.studio, "target-drop-cell");
        final TextView title, status;
        final ScrollView list;
        final GridLayout rows;
        final Button previous, next;
        final PopupWindow popup;
        final int target, proto;
        TargetInspection.Drops rendered;
        PopupWindow tooltip;
        /**
         * A tooltipItem of 0 means no tooltip is open. phase is the current 1200 ms time bucket
         * and starts at -1 so that the first refresh counts as a new bucket.
         */
        long tooltipItem, phase = -1;
        GroupPanel groupPanel;

        /**
         * prev and next stay disabled until refresh has data. The refresh button closes the child
         * popups and asks for offset 0 again.
         */
        DropWindow(int target, int proto, String label) {
            this.target = target;
            this.proto = proto;
            content = new Surface("target-drop");
            title = label(content, "title", label);
            status = label(content, "status", "Yükleniyor…");
            list = new ScrollView(activity);
            rows = grid(6);
            list.addView(rows);
            content.place(list, "list");
            previous = button(content, "prev", () -> page(-TargetInspection.PAGE));
            next = button(content, "next", () -> page(TargetInspection.PAGE));
            previous.setEnabled(false);
            next.setEnabled(false);
            button(content, "refresh", () -> {
                closeChildren();
                combat.inspection.openDrops(target, proto, 0);
            });
            button(content, "close", DropWindow.this::close);
            RectF place = placement("main");
            popup = popup(content, Math.round(place.width()));
            popup.setHeight(px(place.height()));
            // Dismissing the window closes the drops in the inspection and clears whichever of
            // drops or searchDrops still refers to this window.
            popup.setOnDismissListener(() -> {
                closeChildren();
                combat.inspection.closeDrops();
                if (drops == this) drops = null;
                if (searchDrops == this) searchDrops = null;
            });
            popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, px(place.left), px(place.top));
            refresh();
        }

        /**
         * Uses the current target's prototype and name, so it must be created while that target is
         * still selected. onTouchEvent builds it under the combat lock.
         */
        DropWindow(int target) {
            this(target, prototype(), combat.targetName() + " • Drop");
        }

        /**
         * Takes the design bounds for key against the screen size in design units, then shifts
         * them fully onto the screen, pinning them at 0 when they are too big. Example: on a
         * 1024-unit screen, a 200-wide rect at left 900 moves to 824.
         */
        RectF placement(String key) {
            View decor = activity.getWindow().getDecorView();
            RectF value = positions.screen.bounds(key, decor.getWidth() / scale, decor.getHeight() / scale);
            value.offsetTo(Math.max(0, Math.min(value.left, decor.getWidth() / scale - value.width())),
                    Math.max(0, Math.min(value.top, decor.getHeight() / scale - value.height())));
            return value;
        }

        /**
         * Neither columns nor cellSize is used for sizing here; the size comes from the panel
         * design and its placement.
         */
        void cell(GridLayout layout, TargetInspection.Drop value, boolean main, int columns, int cellSize) {
            DropCell cell = new DropCell(value, main);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // The cell size follows the panel design, scaled into the panel's placement.
            UiStudioPanel ui = main ? content.ui : (groupPanel == null
                    ? new UiStudioPanel(hud.studio, "target-drop-group")
                    : groupPanel.body.ui);
            RectF nativeCell = ui.rect("cell");
            RectF physicalArea = placement(main ? "main" : "group");
            // Example: a design cell 54 wide at scale 2, with a placement 400 wide on a design
            // screen 500 wide, gives round(54 * 2 * 400 / 500) = 86 pixels.
            params.width = Math.round(nativeCell.width() * scale * physicalArea.width() / ui.screen.width);
            params.height = Math.round(nativeCell.height() * scale * physicalArea.height() / ui.screen.height);
            params.setMargins(px(1), px(1), px(1), px(1));
            layout.addView(cell, params);
        }

        /**
         * Moves the offset by direction, never below 0. It does nothing while no drops are loaded.
         */
        void page(int direction) {
            closeChildren();
            synchronized (combat.inspection) {
                TargetInspection.Drops data = combat.inspection.drops;
                if (data != null) combat.inspection.openDrops(target, proto, Math.max(0, data.offset + direction));
            }
        }

        void refresh() {
            // The bucket changes every 1200 ms. Group cells are invalidated on each change so that
            // their preview icons cycle through the group's members.
            long bucket = SystemClock.uptimeMillis() / 1200;
            if (phase != bucket) {
                phase = bucket;
                for (int i = 0; i < rows.getChildCount(); i++) {
                    DropCell cell = (DropCell) rows.getChildAt(i);
                    if (cell.item.group()) cell.invalidate();
                }
            }
            TargetInspection.Drops data;
            synchronized (combat.inspection) {
                data = combat.inspection.drops;
            }
            // Compared by identity, so the grid is rebuilt only when inspection publishes a new
            // drops object.
            if (data == rendered) return;
            rendered = data;
            closeChildren();
            rows.removeAllViews();
            previous.setEnabled(data != null && data.offset > 0);
            // next is enabled while rows exist past this page. Example: offset 40 with 40 rows out
            // of 95 gives 80 < 95.
            next.setEnabled(data != null && data.offset + data.rows.size() < data.total);
            if (data == null) status.setText("Yükleniyor…");
            else if (!data.error.isEmpty()) status.setText(data.error);
            else {
                status.setText(data.total == 0 ? "Bu hedefin drop tablosunda eşya yok." : "Detay için simgeye dokun");
                for (TargetInspection.Drop row : data.rows) cell(rows, row, true, 6, 54);
                list.scrollTo(0, 0);
            }
        }

        /**
         * Closes any tooltip and any previous group panel first, so only one group panel shows at
         * a time.
         */
        void showGroup(TargetInspection.Drop group) {
            closeChildren();
            groupPanel = new GroupPanel(group);
        }

        /**
         * Replaces any open tooltip. Its dismiss listener clears the fields, so an outside dismiss
         * leaves the state the same as closeTooltip does.
         */
        void showTooltip(long id) {
            closeTooltip();
            tooltipItem = id;
            ItemTooltipView view = new ItemTooltipView(id);
            RectF place = placement("tooltip");
            tooltip = popup(view, Math.round(place.width()));
            tooltip.setHeight(px(view.logicalHeight));
            tooltip.setOnDismissListener(() -> {
                tooltip = null;
                tooltipItem = 0;
            });
            tooltip.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, px(place.left), px(place.top));
        }

        /**
         * Works when no tooltip is open, and sets the fields again in case a dismiss listener did
         * not run.
         */
        void closeTooltip() {
            if (tooltip != null) tooltip.dismiss();
            tooltip = null;
            tooltipItem = 0;
        }

        /**
         * Dismissing the group panel fires its own listener, which also closes the tooltip and
         * clears groupPanel only if it still refers to that panel.
         */
        void closeChildren() {
            closeTooltip();
            if (groupPanel != null) groupPanel.popup.dismiss();
            groupPanel = null;
        }

        void close() {
            popup.dismiss();
        }

        /**
         * Draws an item tooltip in a logical space 260 wide and logicalHeight tall, scaled to the
         * view. scroll is the renderer's scroll position.
         */
        final class ItemTooltipView extends View {
            final InventoryTooltip renderer;
            final RectF bounds = new RectF(), equip = new RectF(), dismiss = new RectF();
            final float logicalHeight;
            int scroll;
            float downX, downY;
            int startScroll;
            boolean moved;

            /**
             * Builds a single-count item for the tooltip. Durability comes from details[5] of the
             * item's catalog row, floored at 0, and is 0 when the item is not in the catalog.
             */
            ItemTooltipView(long id) {
                super(activity);
                WorldSession.Item item = new WorldSession.Item();
                item.id = id;
                item.count = 1;
                ItemCatalog.Row row = combat.catalog.items.get(id);
                item.durability = row == null ? 0 : Math.max(0, row.details[5]);
                renderer = new InventoryTooltip(hud, item, combat.state);
                RectF place = placement("tooltip");
                // The height is capped at both the placement height and the space left below the
                // placement's top on screen.
                logicalHeight = renderer.height(Math.min(place.height(), activity.getWindow().getDecorView().getHeight() / scale - place.top));
                bounds.set(0, 0, 260, logicalHeight);
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                setContentDescription(combat.catalog.items.name(id) + " item tooltip");
            }

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                canvas.scale(getWidth() / 260f, getHeight() / logicalHeight);
                // The renderer returns the scroll value it actually used, which is stored so that
                // later drags start from it.
                scroll = renderer.draw(canvas, bounds, scroll, equip, dismiss, null);
                canvas.restore();
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Touch points are converted into the same 260-wide logical space used for
                // drawing.
                float x = event.getX() * 260 / getWidth(), y = event.getY() * logicalHeight / getHeight();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = x;
                        downY = y;
                        startScroll = scroll;
                        moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Once moved is set, every move recomputes scroll from its value at
                        // touch-down: each 17 logical units dragged upward is one step, so
                        // dragging up 51 adds 3. The result never goes below 0.
                        if (moved |= Math.abs(x - downX) + Math.abs(y - downY) > 5) {
                            scroll = Math.max(0, startScroll + Math.round((downY - y) / 17));
                            invalidate();
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Only a tap without a drag, inside the renderer's dismiss rectangle,
                        // closes the tooltip.
                        if (!moved && dismiss.contains(x, y)) closeTooltip();
                        return true;
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_CANCEL:
                        moved = true;
                        return true;
                    default:
                        return true;
                }
            }
        }

        /**
         * Lists a group's members in a 5-column grid inside a ScrollView. The prev and next
         * buttons page that ScrollView, and their enabled state is recomputed after scrolling,
         * after layout and after posted runs.
         */
        final class GroupPanel {
            final TargetInspection.Drop item;
            final Surface body = new Surface("target-drop-group");
            final TextView status;
            final ScrollView scroll;
            final GridLayout grid;
            final Button previous, next;
            final PopupWindow popup;

            GroupPanel(TargetInspection.Drop group) {
                item = group;
                label(body, "title", "Grup içeriği");
                status = label(body, "status", "");
                scroll = new ScrollView(activity);
                grid = grid(5);
                scroll.addView(grid);
                body.place(scroll, "list");
                previous = button(body, "prev", () -> scroll.pageScroll(View.FOCUS_UP));
                next = button(body, "next", () -> scroll.pageScroll(View.FOCUS_DOWN));
                scroll.setOnScrollChangeListener((v, x, y, ox, oy) -> scrollButtons());
                grid.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> scrollButtons());
                button(body, "close", GroupPanel.this::popupDismiss);
                RectF place = placement("group");
                popup = popup(body, Math.round(place.width()));
                popup.setHeight(px(place.height()));
                // The listener clears groupPanel only if it still refers to this panel, so it does
                // not clear a replacement.
                popup.setOnDismissListener(() -> {
                    closeTooltip();
                    if (groupPanel == this) groupPanel = null;
                });
                // Renders before showing the popup, and then posts scrollButtons so that scroll
                // limits are checked after the first layout.
                render();
                popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, px(place.left), px(place.top));
                scroll.post(this::scrollButtons);
            }

            void popupDismiss() {
                popup.dismiss();
            }

            void scrollButtons() {
                previous.setEnabled(scroll.canScrollVertically(-1));
                next.setEnabled(scroll.canScrollVertically(1));
            }

            /**
             * Each member becomes a Drop with percent 0 and is drawn without a percentage label.
             */
            void render() {
                closeTooltip();
                grid.removeAllViews();
                int count = item.members.size();
                status.setText(count == 0 ? "Grup içeriği katalogda bulunamadı." : count + " item • Detay için dokun");
                for (int i = 0; i < count; i++) cell(grid, new TargetInspection.Drop(item.members.get(i), 0, false), false, 5, 54);
                scroll.post(this::scrollButtons);
            }
        }

        /**
         * One drop entry. Tapping a group opens its group panel, and tapping an item opens its
         * tooltip; the percentage is shown only in main-list cells.
         */
        final class DropCell extends View {
            final TargetInspection.Drop item;
            final boolean percent;
            final String percentage;
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            DropCell(TargetInspection.Drop value, boolean showPercent) {
                super(activity);
                item = value;
                percent = showPercent;
                // Formats to 4 decimals and then trims trailing zeros and a bare dot. Examples:
                // 12.5000% becomes "12.5%", and 10.0000% becomes "10.%" and then "10%".
                percentage = String.format(Locale.ROOT, "%.4f%%", value.percent).replaceAll("0+%$", "%").replace(".%", "%");
                setContentDescription(value.group()
                        ? "Eşya grubu, " + value.members.size() + " item, " + percentage
                        : combat.catalog.items.name(value.id) + (showPercent ? ", " + percentage : ""));
                setOnClickListener(view -> {
                    if (item.group()) showGroup(item);
                    else showTooltip(item.id);
                });
            }

            /**
             * An id of 0 or a missing icon draws a dark placeholder square instead of an image.
             */
            void image(Canvas canvas, long id, RectF rect) {
                p.setColor(0xffffffff);
                Bitmap icon = id == 0 ? null : hud.itemIcon(id);
                if (icon != null) canvas.drawBitmap(icon, null, rect, p);
                else {
                    p.setColor(0xff322d20);
                    canvas.drawRect(rect, p);
                }
            }

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                // The canvas is scaled so that the "target-drop-cell" design fills the view. Each
                // group cell shows up to four preview ids, chosen by item.preview from the current
                // phase bucket.
                canvas.scale(getWidth() / cellUi.screen.width, getHeight() / cellUi.screen.height);
                cellUi.draw(canvas, "frame", "");
                if (item.group()) {
                    for (int i = 0; i < 4; i++) {
                        if (cellUi.visible("group-" + i)) image(canvas, item.preview(phase, i), cellUi.rect("group-" + i));
                    }
                } else if (cellUi.visible("icon")) image(canvas, item.id, cellUi.rect("icon"));
                if (percent) cellUi.draw(canvas, "percent", "", "value", percentage);
                cellUi.extras(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * A non-touchable popup placed over the vital layout's hp widget. It redraws the player's own
     * health bar with the harmful-effect tint and shows only while the frame is visible, the
     * player has a tint and that widget is visible.
     */
    final class OwnTint extends View {
        final PopupWindow popup = new PopupWindow(this, 1, 1, false);

        OwnTint() {
            super(activity);
            popup.setTouchable(false);
        }

        void refresh(boolean visible) {
            if (!visible || selfTint(WorldCombat.time()) == 0) {
                popup.dismiss();
                return;
            }
            UiStudio.Widget hp = hud.vitalLayout.widget("hp");
            if (!hud.vitalLayout.visible(hp)) {
                popup.dismiss();
                return;
            }
            // The bounds are taken in the 1024-wide design at hud.drawHeight and then scaled into
            // pixels by scale.
            RectF place = hud.vitalLayout.bounds(hp, 1024, hud.drawHeight);
            int x = Math.round(place.left * scale), y = Math.round(place.top * scale);
            int w = Math.round(place.width() * scale), h = Math.round(place.height() * scale);
            if (!popup.isShowing()) {
                popup.setWidth(w);
                popup.setHeight(h);
                popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, x, y);
            } else popup.update(x, y, w, h);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            double now = WorldCombat.time();
            synchronized (combat) {
                WorldSession.Snapshot s = combat.state;
                RectF all = new RectF(0, 0, getWidth(), getHeight());
                // maxHp is floored at 1 to avoid dividing by 0. fill then clamps the fraction, so
                // hp 300 with maxHp 0 draws a full bar.
                fill(canvas, all, (float) s.hp / Math.max(1, s.maxHp), selfTint(now), selfBlink(now), now);
                border(canvas, new RectF(1, 1, all.right - 1, all.bottom - 1), selfTint(now), selfBlink(now), now);
                UiStudio.Widget w = hud.vitalLayout.widget("hp");
                // The hp widget's text template gets the live values put in for its {hp} and
                // {maxHp} placeholders.
                String text = hud.vitalLayout.text(w).replace("{hp}", "" + s.hp).replace("{maxHp}", "" + s.maxHp);
                int save = canvas.save();
                // The label is drawn in design units and scaled back by scale, so it matches the
                // vital layout's own sizing.
                canvas.scale(scale, scale);
                hud.studio.label(canvas, w, text, new RectF(0, 0, all.width() / scale, all.height() / scale), w.color);
                canvas.restoreToCount(save);
            }
        }
    }

    /**
     * A FrameLayout that places each child at the pixel equivalent of its design rectangle. It
     * draws "frame-" widgets beneath the children and extras above them, and routes taps on custom
     * extra widgets to the matching child.
     */
    final class Surface extends FrameLayout {
        final UiStudioPanel ui;
        /**
         * A LinkedHashMap keeps insertion order, so when several children share an action, the
         * first one placed receives the click.
         */
        final Map<View, String> nodes = new LinkedHashMap<>();

        Surface(String key) {
            super(activity);
            ui = new UiStudioPanel(hud.studio, key);
            hud.studio.watch(this);
            setWillNotDraw(false);
        }

        void place(View child, String uid) {
            nodes.put(child, uid);
            addView(child);
            // Visibility comes from the design. onMeasure checks it again so that studio edits
            // take effect.
            child.setVisibility(ui.visible(uid) ? VISIBLE : GONE);
            arrange();
        }

        void arrange() {
            // Before the first layout the width is 0, so the global scale is used. That matches
            // how px() sizes the popup.
            float x = getWidth() > 0 ? getWidth() / ui.screen.width : scale;
            float y = getHeight() > 0 ? getHeight() / ui.screen.height : scale;
            for (Map.Entry<View, String> entry : nodes.entrySet()) {
                RectF rect = ui.hit(entry.getValue());
                LayoutParams params = new LayoutParams(Math.round(rect.width() * x), Math.round(rect.height() * y));
                params.leftMargin = Math.round(rect.left * x);
                params.topMargin = Math.round(rect.top * y);
                entry.getKey().setLayoutParams(params);
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Touch coordinates are converted into design units before hit-testing the extras.
            float x = event.getX() * ui.screen.width / getWidth(), y = event.getY() * ui.screen.height / getHeight();
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // A nonzero extraHit result means the touch started on a custom widget, and the
                // whole gesture is consumed. A move over 6 units, a cancel or a second pointer
                // sets the value to -1, which still consumes the gesture but fires nothing.
                customPressed = ui.extraHit(x, y);
                customX = x;
                customY = y;
                if (customPressed != 0) return true;
            } else if (customPressed != 0) {
                if (action == MotionEvent.ACTION_MOVE && Math.abs(x - customX) + Math.abs(y - customY) > 6)
                    customPressed = -1;
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN)
                    customPressed = -1;
                if (action == MotionEvent.ACTION_UP) {
                    int pressed = customPressed;
                    customPressed = 0;
                    // Fires only if the finger lifts over the same action. The click goes to the
                    // first enabled, visible child whose widget has that action.
                    if (pressed > 0 && ui.extraHit(x, y) == pressed)
                        for (Map.Entry<View, String> entry : nodes.entrySet())
                            if (ui.screen.widget(entry.getValue()).action == pressed
                                    && entry.getKey().isEnabled()
                                    && entry.getKey().getVisibility() == VISIBLE) {
                                entry.getKey().performClick();
                                break;
                            }
                }
                return true;
            }
            // Gestures that did not start on a custom widget reach the children normally.
            return super.dispatchTouchEvent(event);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Extras are drawn after the children so that they appear on top.
            super.dispatchDraw(canvas);
            int save = canvas.save();
            canvas.scale(getWidth() / ui.screen.width, getHeight() / ui.screen.height);
            ui.extras(canvas);
            canvas.restoreToCount(save);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            canvas.scale(getWidth() / ui.screen.width, getHeight() / ui.screen.height);

            // Only widgets whose uid starts with "frame-" are painted here, beneath the children.
            for (UiStudio.Widget widget : ui.screen.widgets)
                if (widget.uid.startsWith("frame-")) ui.draw(canvas, widget.uid, "");
            canvas.restore();
        }

        /**
         * Recomputes every child's params from the measured size. setLayoutParams is called only
         * when a value changed, since each call requests another layout.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            float x = MeasureSpec.getSize(widthSpec) / ui.screen.width;
            float y = MeasureSpec.getSize(heightSpec) / ui.screen.height;
            for (Map.Entry<View, String> entry : nodes.entrySet()) {
                RectF rect = ui.hit(entry.getValue());
                LayoutParams params = new LayoutParams(Math.round(rect.width() * x), Math.round(rect.height() * y));
                params.leftMargin = Math.round(rect.left * x);
                params.topMargin = Math.round(rect.top * y);
                LayoutParams current = (LayoutParams) entry.getKey().getLayoutParams();
                if (current.width != params.width || current.height != params.height
                        || current.leftMargin != params.leftMargin || current.topMargin != params.topMargin)
                    entry.getKey().setLayoutParams(params);
                entry.getKey().setVisibility(ui.visible(entry.getValue()) ? VISIBLE : GONE);
            }
            super.onMeasure(widthSpec, heightSpec);
        }

        /**
         * 0 means no custom press, -1 means a cancelled one, and a positive value is the action id
         * being pressed.
         */
        int customPressed;
        float customX, customY;
    }

    /**
     * A rank of 0 or below has no icon. Decode failures are cached as null, so they are not
     * retried.
     */
    Bitmap rankIcon(int rank) {
        if (rank <= 0) return null;
        if (rankIcons.containsKey(rank)) return rankIcons.get(rank);
        Bitmap bitmap = null;
        try (InputStream stream = PatchAssets.open(activity, "live/ui/rank/" + rank + ".png")) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (Exception ignored) {
        }
        rankIcons.put(rank, bitmap);
        return bitmap;
    }

    /**
     * Converts viewport design units to pixels. Example: 54 at scale 2 gives 108.
     */
    int px(float value) {
        return Math.round(value * scale);
    }

    PopupWindow popup(View view, int width) {
        // The width is given in design units and converted with px. The height wraps the content,
        // and callers set their own height afterwards. The popup is non-focusable and uses a
        // transparent background.
        PopupWindow result = new PopupWindow(view, px(width), ViewGroup.LayoutParams.WRAP_CONTENT, false);
        result.setOutsideTouchable(false);
        result.setBackgroundDrawable(new ColorDrawable(0));
        return result;
    }

    TextView label(Surface owner, String uid, String text) {
        // The TextView's own text drawing is replaced by a studio widget render. The canvas is
        // scaled from the view's pixels to the widget's design rectangle, and the current
        // getText() value is read at draw time, so a later setText shows once the view is
        // invalidated.
        TextView view = new TextView(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                UiStudio.Widget widget = owner.ui.screen.widget(uid);
                RectF rect = owner.ui.rect(uid);
                canvas.save();
                canvas.scale(getWidth() / rect.width(), getHeight() / rect.height());
                hud.studio.draw(canvas, owner.ui.screen, widget, new RectF(0, 0, rect.width(), rect.height()),
                        owner.ui.text(uid, "", "value", getText().toString()), "", widget.color);
                canvas.restore();
            }
        };
        view.setText(text);
        view.setContentDescription(text);
        owner.place(view, uid);
        return view;
    }

    Button button(Surface owner, String uid, Runnable handler) {
        // Draws through the studio with state "disabled", "pressed" or "". A String tag supplies
        // the widget's value text, which the DropSearch rows rely on.
        Button button = new Button(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                UiStudio.Widget widget = owner.ui.screen.widget(uid);
                RectF rect = owner.ui.rect(uid);
                canvas.save();
                canvas.scale(getWidth() / rect.width(), getHeight() / rect.height());
                hud.studio.draw(canvas, owner.ui.screen, widget, new RectF(0, 0, rect.width(), rect.height()),
                        getTag() instanceof String ? owner.ui.text(uid, "", "value", (String) getTag()) : null,
                        !isEnabled() ? "disabled" : isPressed() ? "pressed" : "", widget.color);
                canvas.restore();
            }
        };
        // The background, text, padding and minimum sizes are cleared, so the button's size and
        // look come only from Surface layout params and the studio.
        button.setBackground(null);
        button.setText("");
        button.setContentDescription(owner.ui.text(uid, ""));
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        owner.place(button, uid);
        button.setOnClickListener(view -> handler.run());
        return button;
    }

    GridLayout grid(int columns) {
        GridLayout result = new GridLayout(activity);
        result.setColumnCount(columns);
        return result;
    }

    void dispose() {
        // The disposed flag stops later refresh calls. Closing each popup runs its dismiss
        // listener, which clears its field. Recycled bitmaps must not be drawn again after this
        // point.
        disposed = true;
        if (rankPanel != null) rankPanel.close();
        if (drops != null) drops.close();
        if (searchDrops != null) searchDrops.close();
        if (search != null) search.close();
        window.dismiss();
        own.popup.dismiss();
        icons.evictAll();
        if (bar != null) bar.recycle();
        if (drop != null) drop.recycle();
    }
}
