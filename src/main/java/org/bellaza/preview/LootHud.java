/*
 * Runs the loot interface over the native world view: the opened-bundle panel, the quick-loot
 * button and the tappable world cards above nearby bundles. Each `update` reads the loot state
 * under a lock. It sends every bundle position to `NativeWorld` and reads back labels. It then
 * registers a world card for each close bundle, up to 24, all sharing one cached bitmap. The frame
 * callback polls tapped cards and opens their bundles. While a bundle is open, this view is shown
 * in a popup sized to the union of the panel widgets. It maps the non-empty server items into
 * display slots, draws them, and turns touches into close, collect or take actions. All layout
 * uses a 1024x576 design space, and `scale` and the offsets set in `update` are shared by drawing,
 * popup placement and touch mapping. `dispose` stops the frame callback and removes every popup
 * and card.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Loot-box world cards, the opened loot panel and the quick-loot button. */
final class LootHud extends View {
    /**
     * Callbacks fired by the HUD: `open` gets `quick` true from the quick-loot button and false
     * from a tapped world card, and `take` receives the server item index, not the display slot.
     */
    interface Actions {
        void open(long bundleId, boolean quick);

        void take(int index);

        void collect();

        void close();
    }

    final CombatHud hud;
    final SessionUiState state;
    final Actions actions;
    final PopupWindow window;
    final Marker quick;
    final Map<Long, Marker> markers = new LinkedHashMap<>();
    final Paint itemPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Copy of the opened bundle taken in `update`, or null when none is open; null hides the
     * panel, ignores panel touches and lets card taps open a bundle.
     */
    AutoLoot.Bundle shown;
    String notice = "";
    /**
     * True only when `update` was told no modal is up and the snapshot's hp is positive.
     */
    boolean allowed;
    long nearest;
    /** Display slot taken by the n-th non-empty server item. */
    static final int[] DISPLAY_ORDER = {0, 1, 4, 5, 8, 9, 2, 3, 6, 7, 10, 11};
    /**
     * Indexed by display slot; holds the server item index shown there, or -1 when the slot is
     * empty. Rebuilt by `mapSlots`.
     */
    final int[] serverSlots = new int[DISPLAY_ORDER.length];
    boolean expanded;
    boolean disposed;
    /**
     * Card pixels at width `cardW`: normal state in the top `cardH` rows, pressed state in the
     * next `cardH`; `cardRect` is the string of the design rect they were rendered from.
     */
    int[] cardArt;
    int cardW;
    int cardH;
    String cardRect = "";
    /**
     * Re-posts itself every frame; the `disposed` check comes first so a callback already queued
     * when `dispose` runs does not queue another.
     */
    final Choreographer.FrameCallback follow = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (disposed) return;
            follow();
            Choreographer.getInstance().postFrameCallback(this);
        }
    };
    /**
     * Flat groups of four doubles: index 0 is read as a bundle id, 1 and 2 as screen fractions
     * (see `markerRect`), and 3 is tested against 4.5.
     */
    double[] labels = new double[0];
    /**
     * Design-to-pixel mapping, pixel = offset + design * scale. Example: a 2048x1080 screen gives
     * scale = min(2, 1.875) = 1.875, offsetX = (2048 - 1920) / 2 = 64 and offsetY = 0.
     */
    float scale = 1f;
    float offsetX;
    float offsetY;
    /**
     * Hit code captured on ACTION_DOWN (0 nothing, 1 close, 2 collect, 3 panel background, 10 +
     * server index for an item); `pressedBundle` lets a release be ignored if another bundle
     * opened meanwhile.
     */
    int pressed;
    long pressedBundle;
    float downX;
    float downY;
    RectF panelBounds = new RectF();

    LootHud(Activity activity, CombatHud hud, SessionUiState state, Actions actions) {
        super(activity);
        this.activity = activity;
        this.hud = hud;
        this.state = state;
        this.actions = actions;
        design = new UiStudioPanel(hud.studio, "loot-hud");
        window = popup(this);
        quick = new Marker(true, 0L);
        hud.studio.watch(this);
        setContentDescription("Loot içeriği");
        Choreographer.getInstance().postFrameCallback(follow);
    }

    final Activity activity;

    final UiStudioPanel design;

    void follow() {
        int[] card = NativeWorld.takeLootCard();
        // Only a non-zero card key whose second element is 1 is acted on.
        if (card[0] == 0 || card[1] != 1) return;
        Long bundleId = cardBundles.get(card[0]);
        // Keys from an earlier art cache are no longer in `cardBundles` and resolve to null, so
        // they are ignored, as are taps while not allowed or while a panel is already open.
        if (bundleId == null || !allowed || shown != null) return;
        /* A tapped world card opens its bundle. */
        actions.open(bundleId, false);
    }

    /* World cards drawn by the native side, keyed per bundle. */
    final Map<Long, Integer> cardKeys = new HashMap<>();
    /**
     * Reverse of `cardKeys` so a tapped key can be resolved to its bundle; `ensureCard` and
     * `dropCards` keep both maps in step.
     */
    final Map<Integer, Long> cardBundles = new HashMap<>();
    /**
     * Keys count down from -1,000,001 and wrap back there before -2,000,000,000, so they stay
     * negative and never reach int overflow.
     */
    int nextCardKey = -1_000_001;

    /**
     * Registers one world card per bundle, rendering the art again only when the "open" widget
     * rect has changed.
     */
    void ensureCard(long bundleId, AutoLoot.Bundle bundle) {
        RectF model = design.rect("open");
        String key = model.toShortString();
        if (cardArt == null || !key.equals(cardRect)) {
            /* Cache the normal and pressed states in one bitmap shared by every bundle. */
            cardRect = key;
            // Art is rendered at twice design resolution; for example, a 60x20 rect gives 120x40
            // per state and a 120x80 bitmap.
            cardW = Math.max(1, Math.round(model.width() * 2f));
            cardH = Math.max(1, Math.round(model.height() * 2f));
            Bitmap bitmap = Bitmap.createBitmap(cardW, cardH * 2, Bitmap.Config.ARGB_8888);
            Canvas art = new Canvas(bitmap);
            for (int pressedState = 0; pressedState < 2; pressedState++) {
                art.save();
                art.translate(0, cardH * pressedState);
                art.scale(2f, 2f);
                art.translate(-model.left, -model.top);
                design.draw(art, "open", pressedState == 1 ? "pressed" : "");
                art.restore();
            }
            cardArt = new int[cardW * cardH * 2];
            bitmap.getPixels(cardArt, 0, cardW, 0, 0, cardW, cardH * 2);
            bitmap.recycle();
            // New art invalidates every registered card, so all are removed and bundles get cards
            // with the new pixels on later calls.
            for (int cardKey : cardKeys.values()) NativeWorld.removeWorldCard(cardKey);
            cardKeys.clear();
            cardBundles.clear();
        }
        if (cardKeys.containsKey(bundleId)) return;
        int cardKey = nextCardKey;
        nextCardKey--;
        if (nextCardKey < -2_000_000_000) nextCardKey = -1_000_001;
        // The last element is 4.5, the same cut-off `update` applies to labels.
        float[] position = {bundle.x, bundle.y, bundle.z,
            model.width(), model.height(), -model.height(),
            4.5f};
        NativeWorld.worldCard(cardKey, -3, position, cardW, cardH * 2, 2, cardArt,
            new float[] {1, 0, 0, cardW, cardH});
        cardKeys.put(bundleId, cardKey);
        cardBundles.put(cardKey, bundleId);
    }

    /**
     * Removes each card whose bundle is not in `keep`, from the native side and from both maps;
     * removal goes through the iterator so the map can change while looping. An empty set removes
     * every card.
     */
    void dropCards(Set<Long> keep) {
        for (Iterator<Map.Entry<Long, Integer>> iterator = cardKeys.entrySet().iterator();
             iterator.hasNext(); ) {
            Map.Entry<Long, Integer> entry = iterator.next();
            if (keep.contains(entry.getKey())) continue;
            NativeWorld.removeWorldCard(entry.getValue());
            cardBundles.remove(entry.getValue());
            iterator.remove();
        }
    }

    /**
     * Turns a label's screen fractions into a design-space rect centred on x with its bottom on y,
     * clamped inside 1024x576. Example: fraction 0.5 on a 2048-wide screen at scale 1.875 and
     * offsetX 64 gives x = 960 / 1.875 = 512, and the left edge is that minus half the width.
     */
    RectF markerRect(double[] data, int index, int screenW, int screenH) {
        RectF model = design.rect("open");
        float left = ((float) data[index + 1] * screenW - offsetX) / scale
            - model.width() / 2f;
        float bottom = ((float) data[index + 2] * screenH - offsetY) / scale;
        float top = bottom - model.height();
        left = Math.max(0f, Math.min(1024f - model.width(), left));
        top = Math.max(0f, Math.min(576f - model.height(), top));
        return new RectF(left, top, left + model.width(), top + model.height());
    }

    /**
     * Starts as a 1x1, non-focusable, transparent popup with clipping off so it can sit anywhere;
     * `place` sets the real size.
     */
    PopupWindow popup(View view) {
        PopupWindow popup = new PopupWindow(view, 1, 1, false);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(false);
        popup.setClippingEnabled(false);
        return popup;
    }

    /**
     * Converts design bounds to pixels, at least 1px each way; a showing popup is moved and
     * resized, otherwise it is shown relative to the decor view's top-left.
     */
    void place(PopupWindow popup, RectF bounds) {
        int x = Math.round(offsetX + bounds.left * scale);
        int y = Math.round(offsetY + bounds.top * scale);
        int width = Math.max(1, Math.round(bounds.width() * scale));
        int height = Math.max(1, Math.round(bounds.height() * scale));
        if (popup.isShowing()) popup.update(x, y, width, height);
        else {
            popup.setWidth(width);
            popup.setHeight(height);
            popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, x, y);
        }
    }

    void update(WorldSession.Snapshot snapshot, boolean modalFree) {
        ArrayList<AutoLoot.Bundle> visible;
        // Reads the view, the opened bundle, the nearest bundle and the notice under one lock so
        // they agree; `shown` is taken through `copy()` for use after the lock is released.
        synchronized (state) {
            visible = state.loot.view();
            shown = state.loot.bundles.get(state.loot.opened);
            if (shown != null) shown = shown.copy();
            AutoLoot.Bundle near = state.loot.nearest(snapshot);
            nearest = near == null ? 0L : near.id;
            // Fade uses horizontal distance over x and z only.
            quick.setAlpha(near == null ? 0f : quickOpacity(
                (float) Math.hypot(near.x - snapshot.x, near.z - snapshot.z)));
            notice = state.loot.notice;
        }
        // Four doubles per bundle, id then x, y, z, with the long id widened to double.
        double[] model = new double[visible.size() * 4];
        int next = 0;
        for (AutoLoot.Bundle bundle : visible) {
            model[next++] = bundle.id;
            model[next++] = bundle.x;
            model[next++] = bundle.y;
            model[next++] = bundle.z;
        }
        // Must follow the refresh of `shown`, since `expanded` drives `panelVisible` and
        // `panelRect` below.
        mapSlots();
        NativeWorld.lootBoxes(model);
        labels = NativeWorld.lootLabels();
        allowed = modalFree && snapshot.hp > 0;
        View root = activity.getWindow().getDecorView();
        int screenW = root.getWidth();
        int screenH = root.getHeight();
        // Before layout the decor view has no size, so this returns before scale, cards or popups
        // change.
        if (screenW <= 0 || screenH <= 0) return;
        scale = Math.min(screenW / 1024f, screenH / 576f);
        offsetX = (screenW - 1024f * scale) / 2f;
        offsetY = (screenH - 576f * scale) / 2f;
        Set<Long> keep = new HashSet<>();
        if (allowed && shown == null) {
            for (int i = 0; i + 3 < labels.length; i += 4) {
                // The negated comparison also lets a NaN in index 3 through.
                if (!(labels[i + 3] > 4.5) && design.visible("open")) {
                    long id = (long) labels[i];
                    AutoLoot.Bundle target = null;
                    for (AutoLoot.Bundle bundle : visible) if (bundle.id == id) {
                        target = bundle;
                        break;
                    }
                    // At most 24 cards; later ids get none and lose any existing card in
                    // `dropCards`.
                    if (target != null && keep.size() < 24) {
                        keep.add(id);
                        ensureCard(id, target);
                    }
                }
            }
            if (nearest != 0 && design.visible("quick")) {
                quick.bundle = nearest;
                place(quick.popup, design.rect("quick"));
                quick.invalidate();
            } else {
                quick.popup.dismiss();
            }
        } else {
            quick.popup.dismiss();
        }
        // When not allowed or a panel is open, `keep` is empty and every card is removed.
        dropCards(keep);
        for (Iterator<Map.Entry<Long, Marker>> i = markers.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<Long, Marker> entry = i.next();
            if (!keep.contains(entry.getKey())) {
                entry.getValue().popup.dismiss();
                i.remove();
            }
        }
        if (!allowed || shown == null) {
            window.dismiss();
        } else {
            /* One popup sized to the union of the visible panel widgets. */
            panelBounds = new RectF();
            // `RectF.union` into an empty rect takes the first widget's rect, so bounds grow from
            // the first visible panel widget.
            for (UiStudio.Widget widget : design.screen.widgets) {
                if (!widget.uid.equals("open") && !widget.uid.equals("quick")
                    && panelVisible(widget.uid)) panelBounds.union(panelRect(widget.uid));
            }
            place(window, panelBounds);
            invalidate();
        }
    }

    /**
     * Packs non-empty items into display order. Example: items {5, 0, 7, 9} put server 0 in slot
     * 0, server 2 in slot 1 and server 3 in slot 4; count 3 leaves the compact layout.
     */
    void mapSlots() {
        Arrays.fill(serverSlots, -1);
        int count = 0;
        if (shown != null && shown.items != null) {
            for (int server = 0; server < shown.items.length; server++) {
                if (shown.items[server] == 0) continue;
                serverSlots[DISPLAY_ORDER[count++]] = server;
            }
        }
        expanded = count > 6;
    }

    /* The compact panel hides frame-1 and the last two slots of every group of four;
     * it expands once there are more than six items. */
    boolean panelVisible(String uid) {
        // Compact slot-n shows when n % 4 < 2, giving slots 0, 1, 4, 5, 8 and 9, which are exactly
        // the first six `DISPLAY_ORDER` entries, so six items fit before expanding.
        if (!design.visible(uid)) return false;
        if (expanded) return true;
        if (uid.equals("frame-1")) return false;
        if (uid.startsWith("slot-")) return Integer.parseInt(uid.substring(5)) % 4 < 2;
        return true;
    }

    /**
     * In compact mode, moves `close` so its right edge meets frame-0's, stretches `title` across
     * frame-0 minus the close width and a 4-unit gap, and centres hint, notice and collect at no
     * more than frame-0's width.
     */
    RectF panelRect(String uid) {
        RectF value = design.rect(uid);
        if (expanded) return value;
        RectF accent = design.rect("frame-0");
        if (uid.equals("close")) value.offset(accent.right - value.right, 0);
        else if (uid.equals("title")) {
            value.left = accent.left;
            value.right = accent.right - design.rect("close").width() - 4;
        } else if (uid.equals("hint") || uid.equals("notice") || uid.equals("collect")) {
            float width = Math.min(value.width(), accent.width());
            value.left = accent.centerX() - width / 2f;
            value.right = value.left + width;
        }
        return value;
    }

    /**
     * Scales the design hit rect into the relocated widget rect. Example: source 100 wide, target
     * 50 wide, hit 10 past the source left gives 5 past the target left. A hidden widget yields an
     * empty rect that contains no point.
     */
    RectF panelHit(String uid) {
        if (!panelVisible(uid)) return new RectF();
        RectF source = design.rect(uid);
        RectF target = panelRect(uid);
        RectF hit = design.hit(uid);
        float scaleX = target.width() / source.width();
        float scaleY = target.height() / source.height();
        return new RectF(target.left + (hit.left - source.left) * scaleX,
            target.top + (hit.top - source.top) * scaleY,
            target.left + (hit.right - source.left) * scaleX,
            target.top + (hit.bottom - source.top) * scaleY);
    }

    /**
     * XOR with 3 flips the two low bits, so the shape parts not drawn under the sprite are drawn
     * over it; the text rect is scaled like hit rects.
     */
    void drawPanel(Canvas canvas, String uid, String... values) {
        if (!panelVisible(uid)) return;
        UiStudio.Widget widget = design.screen.widget(uid);
        design.paint(uid, () -> {
            RectF target = panelRect(uid);
            RectF source = design.rect(uid);
            design.ui.shape(canvas, widget.shape, target, widget.shapeBackgroundParts);
            design.ui.image(canvas, widget.sprite, target);
            design.ui.shape(canvas, widget.shape, target,
                widget.shapeBackgroundParts ^ 3);
            if (widget.textKey.isEmpty()) return;
            float[] textRect = widget.textRect;
            float scaleX = target.width() / source.width();
            float scaleY = target.height() / source.height();
            RectF area = new RectF(target.left + textRect[0] * scaleX,
                target.top + textRect[1] * scaleY,
                target.left + (textRect[0] + textRect[2]) * scaleX,
                target.top + (textRect[1] + textRect[3]) * scaleY);
            design.ui.label(canvas, widget, design.text(uid, "", values), area, widget.color);
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The canvas is scaled to design units and shifted so panelBounds' top-left lands at the
        // popup origin.
        if (!allowed || shown == null) return;
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(-panelBounds.left, -panelBounds.top);
        design.beginOrdered();
        for (UiStudio.Widget widget : design.screen.widgets) {
            if (widget.uid.startsWith("frame-")) drawPanel(canvas, widget.uid);
        }
        drawPanel(canvas, "title");
        drawPanel(canvas, "close");
        drawPanel(canvas, "hint");
        drawPanel(canvas, "notice", "value", notice);
        drawPanel(canvas, "collect");
        // `serverSlots` gives the item index drawn in each display slot.
        for (int slot = 0; slot < serverSlots.length; slot++) {
            int index = serverSlots[slot];
            String uid = "slot-" + slot;
            if (index < 0 || !panelVisible(uid)) continue;
            design.paint(uid, () -> {
                RectF rect = panelRect(uid);
                long item = shown.items[index];
                // Counts may be null or shorter than items; the count then defaults to 0.
                int count = shown.counts != null && index < shown.counts.length
                    ? shown.counts[index] : 0;
                Bitmap bitmap = hud.itemIcon(item);
                if (bitmap != null) canvas.drawBitmap(bitmap, null, rect, itemPaint);
                else hud.text(canvas, "#" + item % 1000, rect.left + 4, rect.centerY(), 11, Color.WHITE);
                int shownAmount = ItemAmounts.preview(hud.combat.catalog.items.get(item), count);
                if (ItemAmounts.showCount(hud.combat.catalog.items.get(item), shownAmount)) {
                    hud.text(canvas, "" + shownAmount, rect.left + 3, rect.bottom - 4, 12, Color.WHITE);
                }
            });
        }
        design.endOrdered(canvas);
        canvas.restore();
    }

    int hit(float x, float y) {
        if (!allowed || shown == null || !panelBounds.contains(x, y)) return 0;
        if (panelHit("close").contains(x, y)) return 1;
        if (panelHit("collect").contains(x, y)) return 2;
        for (int slot = 0; slot < serverSlots.length; slot++) {
            int index = serverSlots[slot];
            if (index >= 0 && panelHit("slot-" + slot).contains(x, y)) return 10 + index;
        }
        // Inside the panel but on no control: the touch is consumed and does nothing.
        return 3;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Undoes `onDraw`'s transform to get design coordinates, the same space `hit` and
        // `panelBounds` use.
        float x = event.getX() / scale + panelBounds.left;
        float y = event.getY() / scale + panelBounds.top;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pressed = hit(x, y);
            pressedBundle = shown == null ? 0L : shown.id;
            downX = x;
            downY = y;
            return pressed != 0;
        }
        if (pressed == 0) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int released = pressed;
            // A tap needs the same bundle still open, movement under 12 design units and a release
            // on the same control, so sliding off a control cancels it.
            boolean tap = shown != null && shown.id == pressedBundle
                && Math.hypot(x - downX, y - downY) < 12
                && hit(x, y) == released;
            pressed = 0;
            if (tap) {
                performClick();
                if (released == 1) actions.close();
                else if (released == 2) actions.collect();
                else if (released >= 10) actions.take(released - 10);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) pressed = 0;
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Single-widget popup button drawing the "quick" or "open" design widget; `place` puts its
     * origin at the widget rect's top-left, which the transforms below rely on.
     */
    final class Marker extends View {
        final boolean all;
        final PopupWindow popup;
        long bundle;
        boolean pressed;
        float downX;
        float downY;
        final String uid;

        Marker(boolean all, long bundleId) {
            super(activity);
            this.all = all;
            bundle = bundleId;
            uid = all ? "quick" : "open";
            popup = popup(this);
            setContentDescription(all ? "Yakındaki kutunun tümünü al" : "Open loot");
            hud.studio.watch(this);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            RectF paintedRect = design.rect(uid);
            canvas.save();
            canvas.scale(scale, scale);
            canvas.translate(-paintedRect.left, -paintedRect.top);
            design.draw(canvas, uid, pressed ? "pressed" : "");
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            RectF paintedRect = design.rect(uid);
            float x = event.getX() / scale + paintedRect.left;
            float y = event.getY() / scale + paintedRect.top;
            boolean inside = design.hit(uid).contains(x, y);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                pressed = inside;
                downX = x;
                downY = y;
                invalidate();
                return pressed;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // Same tap rule as the panel: pressed inside on DOWN, still inside on UP and moved
                // under 12 design units.
                boolean tap = pressed && inside && Math.hypot(x - downX, y - downY) < 12;
                pressed = false;
                invalidate();
                if (tap) performClick();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                pressed = false;
                invalidate();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            actions.open(bundle, all);
            return true;
        }
    }

    /** Quick-marker alpha: 0.875 at the player, fading linearly to 0.25 at distance 4.5 and beyond. */
    static float quickOpacity(float distance) {
        // Example: distance 2.25 gives ratio 0.5, so (0.7 - 0.25) * 1.25 = 0.5625.
        return (0.7f - Math.max(0f, Math.min(1f, distance / 4.5f)) * 0.5f) * 1.25f;
    }

    void dispose() {
        disposed = true;
        Choreographer.getInstance().removeFrameCallback(follow);
        // An empty array clears the boxes on the native side, and the empty keep set below removes
        // every world card.
        NativeWorld.lootBoxes(new double[0]);
        window.dismiss();
        quick.popup.dismiss();
        for (Marker marker : markers.values()) marker.popup.dismiss();
        markers.clear();
        dropCards(new HashSet<>());
    }
}
