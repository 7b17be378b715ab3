/*
 * Draws a small scaled panel pinned to the top right of the activity window in its own
 * PopupWindow. It lists info rows taken from the combat state plus Genie controls laid out by the
 * UI studio, and opens a second popup with details when a row is pressed. refresh recomputes
 * placement from the decor view's size, the system insets and the studio's design panel, copies
 * the current rows under the combat lock, then sizes or moves the popup; onDraw, hit and control
 * all rely on the scale, rows and rowHeight it leaves behind. Camp and premium requests run on one
 * background thread and post a refresh back to the view. After dispose, refresh and the request
 * methods do nothing.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.PopupWindow;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class RightTopHud extends View {
    /**
     * WIDTH is the panel width in design units and ROW the starting row height; GENIE is the
     * minimum design height, so the Genie controls fit with no rows. DETAIL_SCALE shrinks the
     * detail popup relative to the panel scale.
     */
    static final float WIDTH = 119f, ROW = 17f, GENIE = 32f, DETAIL_SCALE = 0.65f;
    final Activity activity;
    final CombatHud hud;
    final PopupWindow window;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Bitmap plates, genie, progress;
    UiStudio.Screen studioLayout;
    final int[] hostLocation = new int[2];
    /**
     * Host size and screen position from the last successful refresh; the -1 and MIN_VALUE
     * starting values make the first refresh always count as a move.
     */
    int hostWidth = -1, hostHeight = -1, hostX = Integer.MIN_VALUE, hostY = Integer.MIN_VALUE, designNation;
    RightTopInfo.Data data = RightTopInfo.EMPTY;
    final List<RightTopInfo.Row> rows = new ArrayList<>();
    boolean collapsed;
    /**
     * pressed holds the current touch target from hit: a row index, -1 genie, -3 start, -4 stop,
     * -5 settings, a custom widget action, or -2 for nothing.
     */
    int pressed = -2, offset;
    /**
     * scale maps design units to pixels; left, top and bottom are the panel's pixel position,
     * rightGap is its distance from the host's right edge, and rowGap is one pixel expressed in
     * design units.
     */
    float downX, downY, scale = 1f, left, top, bottom, rightGap, rowHeight = ROW, rowGap = 1f;
    boolean moved;
    /**
     * downKey is the key under the finger at ACTION_DOWN, compared again on release.
     */
    String selected = "", downKey = "";
    PopupWindow detail;
    DetailView detailView;
    boolean disposed;
    /**
     * A single thread runs camp and premium requests one at a time, in the order they were
     * submitted.
     */
    final ExecutorService requests = Executors.newSingleThreadExecutor();

    RightTopHud(Activity activity, CombatHud hud) {
        super(activity);
        this.activity = activity;
        this.hud = hud;
        hud.studio.watch(this);
        designNation = hud.combat.state.nation;
        studioLayout = hud.studio.screen(UiStudio.nationId("right-top", designNation));
        plates = load("plates");
        genie = load("genie");
        progress = load("genie-auto");
        // The popup starts at 1x1 and not focusable; refresh gives it its real size before it is
        // first shown.
        window = new PopupWindow(this, 1, 1, false);
        window.setSplitTouchEnabled(true);
        setContentDescription("Sunucu, premium ve duyurular. Genie başlat, durdur ve ayarlar.");
    }

    /**
     * Returns null when the asset cannot be opened or decoded; sprite skips null bitmaps, so a
     * missing texture just draws nothing.
     */
    Bitmap load(String name) {
        try (InputStream in = PatchAssets.open(activity, "live/ui/right-top/" + name + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean campZone(int zone) { return zone == 21; }

    /**
     * Must run on the UI thread; allowed false, or a hidden studio panel, closes both popups.
     */
    void refresh(boolean allowed) {
        if (disposed) return;
        if (designNation != hud.combat.state.nation) {
            designNation = hud.combat.state.nation;
            studioLayout = hud.studio.screen(UiStudio.nationId("right-top", designNation));
            // A new nation loads another layout, so the open detail is closed rather than kept
            // against it.
            closeDetail();
        }
        boolean panel = allowed && studioLayout.visible(studioLayout.widget("panel"));
        if (!panel) { closeDetail(); window.dismiss(); return; }
        View host = activity.getWindow().getDecorView();
        int width = host.getWidth(), height = host.getHeight();
        // Before the decor view is laid out and attached there is nothing to anchor to, so the old
        // popup state is kept until a later refresh.
        if (width < 1 || height < 1 || host.getWindowToken() == null) return;
        host.getLocationOnScreen(hostLocation);
        // True when the host's size or screen position changed; it is passed as the force flag of
        // PopupWindow.update, so the popup is repositioned.
        boolean moved = width != hostWidth || host.getHeight() != hostHeight
                || hostX != hostLocation[0] || hostY != hostLocation[1];
        hostWidth = width; hostHeight = host.getHeight(); hostX = hostLocation[0]; hostY = hostLocation[1];
        Rect safe = safeArea(host);
        RectF designPanel = studioLayout.bounds("panel", 1024f, 576f);
        float[] place = placement(width, host.getHeight(), safe, designPanel);
        scale = place[0]; left = place[1]; top = place[2]; rightGap = place[3];
        int zone;
        // Session data and zone are read together under the combat lock; choosePremium writes
        // state.rightTop under the same lock.
        synchronized (hud.combat) {
            data = hud.combat.session != null ? hud.combat.session.rightTop.data()
                    : hud.combat.state.rightTop;
            zone = hud.combat.state.zone;
        }
        rows.clear();
        for (RightTopInfo.Row row : data.rows) {
            // Collapsed mode keeps only the server and premium rows; tapping the server row
            // toggles it.
            if (collapsed && !row.key.equals("server") && !row.key.equals("premium")) continue;
            rows.add(row);
        }
        // In the camp zone a camp row is appended after the data rows, with the current camp shown
        // as at least 1.
        if (campZone(zone)) {
            MobileCamps.Data camps = campData();
            rows.add(new RightTopInfo.Row("camp", "Camp " + Math.max(1, camps.current),
                    camps.message, 0, 0XFFF9EED7));
        }
        // With scale 2, rowGap is 0.5 design units, which is one pixel on screen; the 0.01 floor
        // keeps a tiny scale from producing a huge gap.
        offset = 0;rowGap = 1f / Math.max(0.01f, scale);
        RectF row = studioLayout.bounds("row", WIDTH, 210f);
        // Rows are shrunk so that all of them fit above the screen's usable bottom less a 16-unit
        // margin, never below 3 units. Example: usable bottom 1000, top 40, scale 2, row top 30, 5
        // rows gives (480 - 46) / 5 = 86.8, so a 17-unit row keeps 17 + 0.5 = 17.5.
        rowHeight = Math.min(row.height() + rowGap, Math.max(3f,
                ((safe.bottom - top) / scale - 16f - row.top) / Math.max(1, rows.size())));
        float designHeight = Math.max(GENIE, row.top + rows.size() * rowHeight);
        bottom = top + designHeight * scale;
        int outW = Math.round(WIDTH * scale), outH = Math.round(designHeight * scale);
        // With Gravity.RIGHT, the x offset counts from the right edge, which is why rightGap
        // rather than left is passed.
        if (!window.isShowing()) {
            window.setWidth(outW); window.setHeight(outH);
            window.showAtLocation(host, Gravity.TOP | Gravity.RIGHT, Math.round(rightGap),
                    Math.round(top));
        } else {
            window.update(Math.round(rightGap), Math.round(top), outW, outH, moved);
        }
        if (detail != null) {//Hide an unavailable detail panel immediately.
            // The detail's contents come from data and rows, so a still-present selection is
            // redrawn and resized to match.
            if (selected.equals("genie") || find(selected) != null) { detailView.invalidate();
                placeDetail(); }
            else closeDetail();
        }
        invalidate();
    }

    /**
     * Returns the host rectangle minus the system insets and, on API 28 and later, the larger of
     * those and the display cutout insets. Width and height are at least 1, so placement never
     * divides by zero.
     */
    static Rect safeArea(View host) {
        Rect out = new Rect(0, 0, host.getWidth(), host.getHeight());
        WindowInsets insets = host.getRootWindowInsets();
        if (insets == null) return out;
        int left = insets.getSystemWindowInsetLeft(), top = insets.getSystemWindowInsetTop();
        int right = insets.getSystemWindowInsetRight(), bottom = insets.getSystemWindowInsetBottom();
        if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            left = Math.max(left, cutout.getSafeInsetLeft());
            top = Math.max(top, cutout.getSafeInsetTop());
            right = Math.max(right, cutout.getSafeInsetRight());
            bottom = Math.max(bottom, cutout.getSafeInsetBottom());
        }
        out.set(left, top, Math.max(left + 1, host.getWidth() - right),
                Math.max(top + 1, host.getHeight() - bottom));
        return out;
    }

    /**
     * Fits the 1024x576 design screen into the usable area: a wider-than-design screen scales by
     * height, otherwise by width. Returns panel scale, left, top and right gap. Example: a
     * 2048x1080 area has ratio 1.896 > 1.778, so scale is 1080 / 576 = 1.875, and a 119-wide panel
     * ending at 1024 gets left = right - 223.1.
     */
    static float[] placement(int width, int height, Rect safe, RectF designPanel) {
        float base = 1024f / 576f, viewport = safe.width() / (float) safe.height();
        float scale = viewport > base
                ? safe.height() / 576f : safe.width() / 1024f;
        float scaledWidth = WIDTH * (designPanel.width() * scale / WIDTH);
        // The gap between the design panel's right edge and the design screen's edge, in pixels,
        // so the panel keeps its inset; it is clamped to zero when the panel reaches past 1024.
        float trailing = Math.max(0f, 1024f - designPanel.right) * scale;
        float left = Math.max(safe.left, safe.right - scaledWidth - trailing);
        // The first value makes the 119-unit panel drawing fill the studio panel's width; the last
        // is the distance from the host's right edge, for the right-gravity popup.
        return new float[] {designPanel.width() * scale / WIDTH, left,
                safe.top + Math.max(0f, designPanel.top) * scale, width - left - scaledWidth};
    }

    RightTopInfo.Row find(String key) {
        for (RightTopInfo.Row row : rows) if (row.key.equals(key)) return row;
        return null;
    }

    /**
     * u, v, r and b are fractions of the bitmap size, converted to a pixel source rectangle and
     * stretched into dst. The paint is reset to opaque white so a color left by earlier fills
     * doesn't tint or fade the bitmap.
     */
    void sprite(Canvas out, Bitmap bitmap, float u, float v, float r, float b, RectF dst) {
        if (bitmap == null) return;
        paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.FILL);
        out.drawBitmap(bitmap, new Rect(Math.round(u * bitmap.getWidth()),
                Math.round(v * bitmap.getHeight()), Math.round(r * bitmap.getWidth()),
                Math.round(b * bitmap.getHeight())), dst, paint);
    }

    /**
     * color picks one of five bands in the plate atlas and must be 0 to 4; down moves to the
     * pressed image below it.
     */
    void plate(Canvas out, RectF bounds, int color, boolean down) {
        float[] rows = {.011136f, .200445f, .389755f, .579065f, .770601f};
        float v = rows[color] + (down ? .1247216f : 0);
        sprite(out, plates, .010067f, v, .33557f, v + .057907f, bounds);
    }

    /**
     * Negative indices resolve to Genie widgets by uid, with every other negative, including -5,
     * taken as settings. Rows stack at rowHeight and are trimmed by rowGap: rowHeight 17.5, gap
     * 0.5 and a 17-unit studio row give slot i at 17.5 * i, 17 high.
     */
    RectF control(int index) {
        if (index < 0) {
            String uid = index == -1 ? "genie" : index == -3 ? "start" : index == -4 ? "stop"
                    : "settings";
            UiStudio.Screen screen = studioLayout;
            return screen.hit(screen.widget(uid), WIDTH, 210f);
        }
        RectF slot = studioLayout.bounds("row", WIDTH, 210f);
        slot.offset(0f, index * rowHeight);
        slot.bottom = slot.top + Math.min(slot.height(), Math.max(1f, rowHeight - rowGap));
        return slot;
    }

    /**
     * Everything is drawn in design units after scaling the canvas. The panel and row widgets are
     * skipped here; row is drawn once per entry below.
     */
    @Override protected void onDraw(Canvas out) {
        out.save(); out.scale(scale, scale);
        UiStudio studio = hud.studio;
        for (UiStudio.Widget widget : studioLayout.widgets) {
            if (widget.uid.equals("panel") || widget.uid.equals("row")) continue;
            RectF bounds = studioLayout.bounds(widget, WIDTH, 210f);
            String caption = studioLayout.text(widget);
            if (widget.binding.equals("genie.hours"))
                caption = caption.replace("{hours}", Integer.toString(data.genieHours));
            // A dark bar is filled by drawing the widget clipped to hours over capacity; 3 of 12
            // hours fills a quarter, and zero capacity fills nothing.
            if (widget.binding.equals("genie.progress")) {
                paint.setColor(0XFF151819); out.drawRect(bounds, paint);
                float fill = data.genieCapacity <= 0 ? 0
                        : Math.min(1f, data.genieHours / (float) data.genieCapacity);
                int save = out.save();
                out.clipRect(bounds.left, bounds.top, bounds.left + bounds.width() * fill,
                        bounds.bottom);
                studio.draw(out, studioLayout, widget, bounds, null, "", widget.color);
                out.restoreToCount(save); continue;
            }
            // A widget shows pressed while its nonzero action is held without dragging, and start
            // also does while the Genie is running.
            boolean active = pressed == widget.action && widget.action != 0 && !moved
                    || widget.uid.equals("start") && hud.combat.genie != null
                    && hud.combat.genie.state.running();
            studio.draw(out, studioLayout, widget, bounds, caption, active ? "pressed" : "",
                    widget.color);
        }
        UiStudio.Widget row = studioLayout.widget("row");
        if (studioLayout.visible(row)) for (int index = 0; index < rows.size(); index++) {
            RightTopInfo.Row entry = rows.get(index);
            RectF bounds = control(index);
            boolean active = pressed == index && !moved;
            // The right-top plate atlas is larger than one row, so convert
            // normalized studio source rectangles into the actual slice/state.
            if (row.sprite != null && row.sprite.texture.equals(
                    "live/ui/right-top/plates.png")) {
                float[] source = row.sprite.uv;
                float[] rowV = {0f, .189309f, .378619f, .567929f, .759465f};
                // The entry color is clamped into the five bands; pressing shifts down one state
                // while the studio's source height is kept.
                int color = Math.max(0, Math.min(4, entry.color));
                float top = source[1] + rowV[color] + (active ? .1247216f : 0f);
                sprite(out, plates, source[0], top, source[2],
                        top + source[3] - source[1], bounds);
            } else studio.image(out, active && row.states.containsKey("pressed")
                    ? row.states.get("pressed") : row.sprite, bounds);
            float[] text = row.textRect;
            studio.label(out, row, studioLayout.text(row).replace("{title}", entry.title),
                    new RectF(bounds.left + text[0], bounds.top + text[1], bounds.left + text[0] +
                            text[2], bounds.top + Math.min(bounds.height(), text[1] + text[3])),
                    row.color == 0XFFF9EED7 ? entry.textColor : row.color);
        }
        out.restore();
    }

    /**
     * Checks custom widgets first, topmost first, then rows, then the Genie controls, returning -2
     * when nothing matches. Custom actions are returned as they are, so they share one number
     * space with row indices and control ids.
     */
    int hit(float x, float y) {
        for (int i = studioLayout.widgets.size() - 1; i >= 0; i--) {
            UiStudio.Widget widget = studioLayout.widgets.get(i);
            if (widget.uid.startsWith("custom.") && widget.action != 0
                    && studioLayout.visible(widget)
                    && studioLayout.hit(widget, WIDTH, 210f).contains(x, y))
                return widget.action;
        }
        for (int i = rows.size() - 1; i >= 0; i--) {
            UiStudio.Screen screen = studioLayout;
            if (screen.visible(screen.widget("row")) && control(i).contains(x, y)) return i;
        }
        for (int index : new int[]{-1, -3, -4, -5}) {
            String name = index == -1 ? "genie" : index == -3 ? "start" : index == -4 ? "stop" : "settings";
            UiStudio.Screen screen = studioLayout;
            if (screen.visible(screen.widget(name)) && control(index).contains(x, y)) return index;
        }
        return -2;
    }

    /**
     * Every negative index, including -2, maps to "genie"; an index past the rows gives "".
     */
    String key(int index) {
        return index < 0 ? "genie" : index < rows.size() ? rows.get(index).key : "";
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() / scale, y = event.getY() / scale;
        switch (event.getActionMasked()) {
            // A press on a row opens its detail at once; controls act only on release.
            case MotionEvent.ACTION_DOWN: downX = x; downY = y; pressed = hit(x, y);
                downKey = key(pressed);moved = false;if (pressed >= 0) open(downKey);invalidate(); return true;
            case MotionEvent.ACTION_MOVE:
                // More than 7 design units of total x and y movement turns the press into a drag
                // and closes the detail.
                if (Math.abs(x - downX) + Math.abs(y - downY) > 7f) { moved = true; closeDetail(); } invalidate(); return true;
            case MotionEvent.ACTION_CANCEL:
            // A second finger or a cancel abandons the press so the next release does nothing.
            case MotionEvent.ACTION_POINTER_DOWN: pressed = -2; moved = true; closeDetail(); invalidate(); return true;
            case MotionEvent.ACTION_UP:
                // Acts only when not moved, released over the same target, and that index still
                // has the key it had at press time, so a refresh that reorders rows mid-press
                // can't trigger another row.
                int picked = moved ? -2 : hit(x, y);
                if (picked != pressed || !key(pressed).equals(downKey)) picked = -2;
                boolean server = picked >= 0 && downKey.equals("server");
                // Start sends 1, stop sends 0, and the Genie and settings widgets send 2.
                if (picked == -3) hud.genieAction.accept(1);
                else if (picked == -4) hud.genieAction.accept(0);
                else if (picked == -5 || picked == -1) hud.genieAction.accept(2);
                pressed = -2;
                // Any release off a row closes the detail; a row release keeps it open only for a
                // premium list with several choices, a supported camp list or events, which close
                // through their own button.
                if (picked < 0 || !persistentPremium() && !persistentCamp()
                        && !selected.equals("events")) closeDetail();
                // Toggling collapse refreshes right away so the row list and popup height change
                // together.
                if (server) { collapsed = !collapsed; refresh(true); }
                invalidate(); return true;
        } return true;
    }

    // Losing focus cancels the press and closes the detail panel.
    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (!focus) { pressed = -2; moved = true; closeDetail(); invalidate(); }
    }

    MobileCamps.Data campData() {
        // Without a session, a fresh MobileCamps supplies its default data.
        return (hud.combat.session == null ? new MobileCamps()
                : hud.combat.session.camps).data;
    }

    boolean persistentCamp() {
        return selected.equals("camp") && campData().supported;
    }

    /**
     * Runs selectCamp off the UI thread; an IOException is ignored, but a refresh is posted either
     * way so the panel shows whatever the session now holds. After dispose the executor rejects
     * tasks, and that is ignored.
     */
    void chooseCamp(int camp) {
        if (disposed || hud.combat.session == null) return;
        try {
            requests.execute(() -> {
                try { hud.combat.session.selectCamp(camp); }
                catch (IOException ignored) {}
                post(() -> { if (!disposed) refresh(true); });
            });
        } catch (RejectedExecutionException ignored) {}
    }

    boolean persistentPremium() { return selected.equals("premium") && data.premiums.size() > 1; }

    /**
     * Height in design units: camps use 78 + 40 each up to 360, premiums 70 + 49 each up to 300,
     * anything else 170. Three premiums give 217.
     */
    float detailHeight() {
        if (persistentCamp()) return Math.min(360,
                78 + campData().camps.size() * 40);
        return persistentPremium()
                ? Math.min(300, 70 + data.premiums.size() * 49) : 170f;
    }

    void choosePremium(int type) {
        if (disposed || hud.combat.session == null) return;
        try {
            requests.execute(() -> {
                try { hud.combat.session.rightTop.choose(type,
                        hud.combat.sender, WorldCombat.time()); }
                catch (IOException ignored) {}
                // The chosen result is copied into state.rightTop under the lock that refresh
                // reads with, and the panel is refreshed on the view's thread.
                post(() -> {if(disposed) return;
                    synchronized(hud.combat){hud.combat.state.rightTop=
                            hud.combat.session.rightTop.data();}
                    refresh(true);});
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * closeDetail clears selected, so the target is set after it. The camp request only asks for
     * data, which later refreshes pick up. The popup sits to the left of the panel, clamped at x
     * 0, and placeDetail then fits its height to the content.
     */
    void open(String target) {
        closeDetail(); selected = target;if (target.equals("camp") && hud.combat.session != null)
            try{requests.execute(()->{
                try{hud.combat.session.requestCamps();}
                catch(IOException ignored){}
            });}catch(RejectedExecutionException ignored) {}
        detailView = new DetailView();
        detail = new PopupWindow(detailView, Math.round(230 * scale * DETAIL_SCALE),
                Math.round(170 * scale * DETAIL_SCALE), false);
        detail.setSplitTouchEnabled(true); detail.setBackgroundDrawable(new ColorDrawable(0));
        detail.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT,
                Math.max(0, Math.round(left - 155.5f * scale)), Math.round(top));
        placeDetail();
    }

    /**
     * The height is capped at the screen height in design units minus 65. Example: scale 2, five
     * camps gives 278 * 0.65 = 180.7, under 1080 / 2 - 65 = 475, so 361 pixels.
     */
    void placeDetail() {
        if (detail == null) return;
        int detailHeight = Math.round(Math.min(detailHeight() * DETAIL_SCALE, activity.getWindow()
                .getDecorView().getHeight() / scale - 65f) * scale);
        detail.update(Math.max(0, Math.round(left - 155.5f * scale)), Math.round(top),
                Math.round(230 * scale * DETAIL_SCALE), detailHeight);
    }

    /**
     * Clearing selected also makes persistentCamp and persistentPremium false from here on.
     */
    void closeDetail() {
        selected = ""; if (detail != null) detail.dismiss(); detail = null; detailView = null;
    }

    /**
     * disposed is set first so posted callbacks bail out, and shutdownNow interrupts any running
     * request; the bitmaps are recycled only after both popups are dismissed.
     */
    void dispose() {
        disposed = true;
        requests.shutdownNow();
        closeDetail(); window.dismiss();
        for (Bitmap texture : new Bitmap[]{plates, genie, progress})
            if (texture != null) texture.recycle();
    }

    /**
     * Draws the detail popup in design units scaled by scale * DETAIL_SCALE, in one of three
     * modes: camp list, premium list, or wrapped text for the selected row.
     */
    final class DetailView extends View {
        final RectF close = new RectF();
        float scroll, total, lastY, startX, startY;
        boolean closePressed, dragged;
        String lastMessage = "";
        int premiumPressed;
        /**
         * Maps a camp id or premium type to its tap rectangle; it is rebuilt on every draw and
         * read by onTouchEvent, and on overlap the later entry wins.
         */
        final LinkedHashMap<Integer, RectF> premiumHits = new LinkedHashMap<>();
        final LiveCanvas design;

        DetailView() {
            super(RightTopHud.this.activity);
            design = new LiveCanvas(activity, "current-right-top-details").watch(this);
            setContentDescription("Sağ üst bilgi ayrıntısı");
        }

        @Override protected void onDraw(Canvas out) {
            out.save(); float s = scale * DETAIL_SCALE; out.scale(s, s);
            float width = getWidth() / s, height = getHeight() / s;
            RightTopInfo.Row row = find(selected);
            String heading = selected.equals("genie") ? "Genie" : row == null ? "" : row.title;
            String text = selected.equals("genie")
                    ? "Kalan süre: " + data.genieHours + " saat\n\nGenie bu sürümde henüz aktif değil."
                    : row == null ? "" : row.message;
            // A new message starts again at the top.
            if (!lastMessage.equals(text)) { lastMessage = text; scroll = 0; }
            design.legacy(out, "frame", new RectF(0, 0, width, height), draw -> {
                paint.setColor(0XF5080908); draw.drawRect(0, 0, width, height, paint);
                hud.source.nine(draw, "info-cerceve-9slice", new RectF(0, 0, width, height),
                        20, 20, 20, 20, 6f);
            });
            detailButton(out, "title", heading, new RectF(6, 6, width - 6, 36), true);
            premiumHits.clear();
            if (persistentCamp()) {
                MobileCamps.Data camps = campData();
                close.set(detailButton(out, "close", "×", new RectF(width - 34, 7, width - 7, 35),
                        closePressed));
                total = camps.camps.size() * 40;
                // Scrolling is limited to the content height beyond the visible height less 78:
                // ten camps total 400, so a 300-high popup scrolls at most 178.
                scroll = Math.max(0f, Math.min(scroll, Math.max(0f, total - (height - 78f))));
                int save = out.save(); out.clipRect(8f, 42f, width - 8f, height - 32f);
                for (int i = 0; i < camps.camps.size(); i++) {
                    MobileCamps.Camp camp = camps.camps.get(i);
                    float top = 44 + i * 40f - scroll;
                    RectF box = new RectF(10, top, width - 10, top + 34f);
                    String label = "Camp " + camp.id + (camp.id == camps.current ? " ✓" : "")
                            + "  ·  " + camp.population + (camp.open ? "" : "  kapanıyor");
                    design.draw(out, "choice", box, label,
                            camp.id == camps.current || premiumPressed == camp.id ? "pressed" : "",
                            canvas -> {plate(canvas, box, 0, camp.id == camps.current
                                            || premiumPressed == camp.id);
                                hud.source.label(canvas, label, box, 12f,
                                        camp.open ? 0XFFF9EED7 : 0XFF999999);});
                    // Only open camps that overlap the clipped list get tap rectangles, cut to the
                    // clip, so closed camps and hidden parts ignore taps.
                    if (camp.open && box.bottom > 42 && box.top < height - 32) {
                        RectF hit = design.hit("choice", box);
                        hit.intersect(8, 42, width - 8, height - 32); premiumHits.put(camp.id, hit);
                    }
                }
                out.restoreToCount(save);
                detailLabel(out, "message", camps.message,
                        new RectF(10, height - 29, width - 10, height - 7), 10f, 0XFFE9DFC7);
                design.extras(out); out.restore(); return;
            }
            premiumHits.clear();
            if (persistentPremium()) {
                close.set(detailButton(out, "close", "×", new RectF(width - 34, 7, width - 7, 35),
                        closePressed));
                total = data.premiums.size() * 49; scroll = Math.max(0, Math.min(scroll,
                        Math.max(0, total - (height - 78))));
                int save = out.save(); out.clipRect(8, 42, width - 8, height - 32);
                for (int i = 0; i < data.premiums.size(); i++) {
                    RightTopInfo.Premium premium = data.premiums.get(i);
                    float top = 44 + i * 49f - scroll;
                    RectF box = new RectF(10, top, width - 10, top + 29);
                    String label = RightTopInfo.premiumName(premium.type)
                            + (premium.type == data.active ? " ✓" : "");
                    design.draw(out, "choice", box, label,
                            premium.type == data.active || premiumPressed == premium.type
                                    ? "pressed" : "",
                            canvas -> { plate(canvas, box, 0, premium.type == data.active
                                            || premiumPressed == premium.type);
                                hud.source.label(canvas, label, box, 13f, 0XFFF9EED7);});
                    detailLabel(out, "hours", premium.hours + " saat",
                            new RectF(10, top + 29, width - 10, top + 46), 11f, 0XFFE9DFC7);
                    if (box.bottom > 42 && box.top < height - 32) {//Only offer visible choices.
                        RectF hit = design.hit("choice", box);
                        hit.intersect(8, 42, width - 8, height - 32); premiumHits.put(premium.type, hit);
                    }
                }
                out.restoreToCount(save);
                detailLabel(out, "message", data.premiumMessage,
                        new RectF(10, height - 29, width - 10, height - 7), 10f, 0XFFE9DFC7);
                design.extras(out); out.restore(); return;
            }
            // Text mode wraps words greedily to width - 26, and a word longer than a line is
            // broken between characters.
            paint.setTextSize(13f); paint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
            paint.setColor(0XFFE9DFC7);
            ArrayList<String> lines = new ArrayList<>();
            for (String source : text.split("\n", -1)) {
                StringBuilder line = new StringBuilder();
                for (String word : source.split(" ", -1)) {
                    String candidate = line.length() == 0 ? word : line + " " + word;
                    if (paint.measureText(candidate) > width - 26 && line.length() != 0) {
                        lines.add(line.toString()); line.setLength(0);
                    }
                    for (int i = 0; i < word.length(); i++) {
                        if (paint.measureText(line.toString() + word.charAt(i)) > width - 26) {
                            lines.add(line.toString()); line.setLength(0); }
                        line.append(word.charAt(i));
                    }
                    line.append(' ');
                }
                // Trimming drops the space added after the last word; an empty source line stays
                // as a blank line.
                lines.add(line.toString().trim());
            }
            // Lines are 18 units apart, and the scroll is limited by the height less 60.
            total = lines.size() * 18; scroll = Math.max(0, Math.min(scroll,
                    Math.max(0, total - (height - 60))));
            int save = out.save(); out.clipRect(12, 44, width - 12, height - 10);
            float y = 58 - scroll;
            for (String line : lines) {
                // Only lines whose baseline is in the visible band are drawn; value and draw are
                // copied into final locals for the lambda.
                if (y > 38 && y < height - 8) { float draw = y; String value = line;
                    design.draw(out, "line", new RectF(13, y - 15, width - 13, y + 3), value,
                            "", canvas -> canvas.drawText(value, 13, draw, paint)); }
                y += 18;
            }
            out.restoreToCount(save);
            // Only events gets a close button; an empty rect means other text details ignore taps
            // on the close corner.
            if (selected.equals("events")) close.set(detailButton(out, "close", "×", new RectF(width - 34, 7, width - 7, 35), closePressed));
            else close.setEmpty();
            design.extras(out); out.restore();
        }

        /**
         * Returns the design's tap rectangle, which callers store in close.
         */
        RectF detailButton(Canvas out, String uid, String label, RectF bounds, boolean pressed) {
            design.draw(out, uid, bounds, label, pressed ? "pressed" : "",
                    canvas -> hud.source.button(canvas, "chat-sekme", label, bounds, pressed));
            return design.hit(uid, bounds);
        }

        void detailLabel(Canvas out, String uid, String value, RectF bounds, float size, int color) {
            design.draw(out, uid, bounds, value, "",
                    canvas -> hud.source.label(canvas, value, bounds, size, color));
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Touch positions are converted into the same design units that onDraw uses.
            float x = event.getX() / (scale * DETAIL_SCALE), y = event.getY() / (scale * DETAIL_SCALE);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: startX = x; lastY = y; startY = y; dragged = false;
                    // premiumPressed 0 stands for no choice, so an entry keyed 0 can never be
                    // chosen.
                    closePressed = close.contains(x, y); premiumPressed = 0;
                    for (Map.Entry<Integer, RectF> entry : premiumHits.entrySet())
                        if (entry.getValue().contains(x, y)) premiumPressed = entry.getKey();
                    invalidate(); return true;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(x - startX) + Math.abs(y - startY) > 7) dragged = true;
                    // Dragging scrolls by the finger's movement; onDraw clamps the result.
                    if (dragged) { premiumPressed = 0; scroll += lastY - y; lastY = y; invalidate(); }
                    return true;
                case MotionEvent.ACTION_UP:
                    // Close needs press and release inside close without dragging; a choice needs
                    // the release still inside the pressed rectangle, and persistentCamp decides
                    // whether the id goes to a camp or a premium.
                    if (!dragged && close.contains(startX, startY) && close.contains(x, y)) closeDetail();
                    else if (!dragged && premiumPressed != 0 && premiumHits.containsKey(premiumPressed)
                            && premiumHits.get(premiumPressed).contains(x, y)) {
                        if (persistentCamp()) chooseCamp(premiumPressed);
                        else choosePremium(premiumPressed);
                    }
                    closePressed = false; premiumPressed = 0; invalidate(); return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Marking the gesture as dragged means the following release neither closes
                    // nor chooses anything.
                    dragged = true; closePressed = false; invalidate(); return true;
            } return true;
        }
    }
}
