/*
 * The timed world events from the session's EventState. While an event takes sign-ups or a match
 * runs, a small box at the left (the "event-hud" studio screen, HUD's 1024-wide space) shows its
 * name, the time left, the head counts or scores (in 84 with the altar's carrier or the time until
 * it stands again) and the state's message, with one button: join or leave during sign-up, the
 * ranking in a ranked match zone. open shows the detail panel in the
 * same window instead: the status, the daily schedule, the event's rewards and the last ranking,
 * scrolled by dragging, with join or leave, ranking and close. Join and ranking requests run on one
 * background thread; the state throttles them and reports through its message.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class EventHud extends StudioPopupPanel {
    final Activity activity;
    final CombatHud hud;
    final ExecutorService requests = Executors.newSingleThreadExecutor();
    EventState.Data data = new EventState.Data();
    List<String> lines = new ArrayList<>();
    boolean opened;

    EventHud(Activity activity, CombatHud hud) {
        super(activity, hud.studio, "event-hud", "Etkinlikler");
        this.activity = activity;
        this.hud = hud;
    }

    static String clock(long seconds) {
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    static boolean rankedZone(int zone) { return zone == 84 || zone == 85; }

    /** Sign-up is open or joined, or a match clock runs. */
    static boolean active(EventState.Data data, double now) {
        return EventState.registration(data.event) && (data.signupSeconds(now) > 0 || data.joined)
                || EventState.Data.seconds(data.gameEnd, now) > 0;
    }

    boolean canJoin(double now) {
        return EventState.registration(data.event) && !data.waiting(now)
                && (data.joined || data.signupSeconds(now) > 0);
    }

    String status(double now) {
        long game = EventState.Data.seconds(data.gameEnd, now);
        if (game > 0) return "Kalan " + clock(game) + (data.zone == 84
                ? "  Karus " + data.karusScore + " - " + data.elmoScore + " El Morad" + altar(now)
                : data.zone == 85 ? "  " + data.total + " kişi" : "");
        String counts = data.event == EventState.CHAOS ? data.total + " kişi"
                : "Karus " + data.karus + " / El Morad " + data.elmo;
        return "Kayıt " + clock(data.signupSeconds(now)) + "  " + counts + (data.joined ? "  ✓" : "");
    }

    /** Until the match finishes: who carries the altar, or the time until it stands again. */
    String altar(double now) {
        long left = EventState.Data.seconds(data.altarEnd, now);
        return data.finished ? "" : !data.carrier.isEmpty() ? "  Sunak " + data.carrier + " (" + nation(data.altarNation) + ")"
                : left > 0 ? "  Sunak " + clock(left) : "";
    }

    static String nation(int code) { return code == 1 ? "Karus" : code == 2 ? "El Morad" : "—"; }

    void open() {
        opened = true;
        scroll = 0;
        refresh(true);
    }

    void refresh(boolean allowed) {
        if (disposed) return;
        SessionUiState session = hud.session;
        View decor = activity.getWindow().getDecorView();
        double now = WorldCombat.time();
        if (session != null) data = session.events.snapshot();
        if (!allowed || session == null || !opened && !active(data, now) || decor.getWidth() < 1
                || decor.getWindowToken() == null || !design.visible(opened ? "detail" : "box")) {
            window.dismiss();
            return;
        }
        if (opened) lines = detail(now);
        place(decor, design.rect(opened ? "detail" : "box"));
    }

    List<String> detail(double now) {
        List<String> out = new ArrayList<>();
        if (!data.message.isEmpty()) out.add(data.message);
        if (active(data, now)) out.add(status(now));
        if (data.finished) out.add("Kazanan: " + nation(data.winner));
        if (!data.schedule.isEmpty()) out.add("Takvim");
        for (EventState.Schedule entry : data.schedule)
            out.add(String.format(Locale.ROOT, "  %02d:%02d  %s", entry.hour, entry.minute, entry.name));
        List<EventState.Reward> rewards = data.rewards.get(data.event);
        if (rewards != null && !rewards.isEmpty()) out.add("Ödüller");
        if (rewards != null) for (EventState.Reward reward : rewards)
            out.add("  " + hud.combat.catalog.items.name(reward.id) + " ×" + reward.count);
        if (!data.ranks.isEmpty()) out.add("Sıralama");
        for (int i = 0; i < data.ranks.size(); i++) {
            EventState.Rank rank = data.ranks.get(i);
            out.add("  " + (i + 1) + ". " + rank.name + (rank.clan.isEmpty() ? "" : " [" + rank.clan + "]")
                    + "  " + rank.points + (data.zone == 85 ? " / " + rank.deaths : ""));
        }
        if (out.isEmpty()) out.add("Şu an etkinlik yok");
        return out;
    }

    int visibleLines() {
        RectF line = design.rect("line");
        return Math.max(1, (int) ((design.rect("join").top - line.top) / line.height()));
    }

    @Override protected void onDraw(Canvas canvas) {
        double now = WorldCombat.time();
        String name = EventState.name(data.event);
        begin(canvas, bounds);
        if (!opened) {
            design.draw(canvas, "box", "");
            design.draw(canvas, "name", "", "name", name);
            design.draw(canvas, "status", "", "status", status(now));
            design.draw(canvas, "message", "", "message", data.message);
            String label = rankedZone(data.zone) && EventState.Data.seconds(data.gameEnd, now) > 0 ? "Sıralama"
                    : data.joined ? "Ayrıl" : "Katıl";
            boolean enabled = label.equals("Sıralama") || canJoin(now);
            design.draw(canvas, "action", !enabled ? "disabled" : pressed == 1 ? "pressed" : "", "label", label);
        } else {
            design.draw(canvas, "detail", "");
            design.draw(canvas, "title", "", "name", name);
            design.draw(canvas, "close", pressed == 4 ? "pressed" : "");
            drawLines(canvas, lines, visibleLines());
            design.draw(canvas, "join", !canJoin(now) ? "disabled" : pressed == 2 ? "pressed" : "",
                    "label", data.joined ? "Ayrıl" : "Katıl");
            design.draw(canvas, "ranking", !rankedZone(data.zone) ? "disabled" : pressed == 3 ? "pressed" : "");
        }
        canvas.restore();
    }

    /** Hit code (pressed): 1 the box's button, 2 join, 3 ranking, 4 close. */
    @Override int hit(float x, float y) {
        if (!opened) return design.hit("action").contains(x, y) ? 1 : 0;
        if (design.hit("join").contains(x, y)) return 2;
        if (design.hit("ranking").contains(x, y)) return 3;
        if (design.hit("close").contains(x, y)) return 4;
        return 0;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        return dragTouch(event, design.rect("line").height(), opened);
    }

    @Override void act(int code) {
        double now = WorldCombat.time();
        SessionUiState session = hud.session;
        if (code == 4) {
            // The next refresh brings the box back while an event is on.
            opened = false;
            window.dismiss();
            return;
        }
        if (session == null) return;
        boolean ranking = code == 3 || code == 1 && rankedZone(data.zone)
                && EventState.Data.seconds(data.gameEnd, now) > 0;
        if (ranking && rankedZone(data.zone)) {
            request(() -> session.events.ranking(WorldCombat.time()));
            if (!opened) open();
        } else if ((code == 1 || code == 2) && canJoin(now)) {
            boolean join = !data.joined;
            request(() -> session.events.join(join, WorldCombat.time()));
        }
    }

    interface Request { void run() throws IOException; }

    /** Runs on the request thread; a failed send shows nothing here, the state keeps its message. */
    void request(Request work) {
        try {
            requests.execute(() -> {
                try { work.run(); } catch (IOException ignored) {}
                post(this::invalidate);
            });
        } catch (RejectedExecutionException ignored) {}
    }

    @Override void dispose() {
        disposed = true;
        requests.shutdownNow();
        window.dismiss();
    }
}
