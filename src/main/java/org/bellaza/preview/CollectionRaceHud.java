/*
 * The running collection race from the session's CollectionRaceState, in a box at the left (the
 * "collection-race" studio screen, HUD's 1024-wide space): its name and time left, the three
 * monsters to hunt with kills out of the target, the completions out of the limit and the ten
 * reward slots. Tapping a slot shows that reward's name, count and rate below; a random-reward
 * slot asks the server for its reward group (the state throttles the request, on one background
 * thread) and lists the group once it arrives. New received rewards show there until a slot is
 * tapped. The box shows while the race is active and not hidden.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class CollectionRaceHud extends StudioPopupPanel {
    final Activity activity;
    final CombatHud hud;
    final ExecutorService requests = Executors.newSingleThreadExecutor();
    CollectionRaceState.Data data = new CollectionRaceState.Data();
    /** The tapped reward slot, or -1 to show the received rewards. */
    int selected = -1;
    long receipt;

    CollectionRaceHud(Activity activity, CombatHud hud) {
        super(activity, hud.studio, "collection-race", "Toplama yarışı");
        this.activity = activity;
        this.hud = hud;
        pressed = -1;
    }

    void refresh(boolean allowed) {
        if (disposed) return;
        SessionUiState session = hud.session;
        View decor = activity.getWindow().getDecorView();
        if (session != null) {
            CollectionRaceState.Data next = session.collectionRace.snapshot();
            if (next.event != data.event) selected = -1;
            if (next.receipt != receipt) {
                receipt = next.receipt;
                selected = -1;
            }
            data = next;
        }
        if (!allowed || session == null || !data.active || data.hidden || !design.visible("box")
                || decor.getWidth() < 1 || decor.getWindowToken() == null) {
            window.dismiss();
            return;
        }
        place(decor, design.rect("box"));
    }

    String reward(CollectionRaceState.Reward reward) {
        return hud.combat.catalog.items.name(reward.id) + " ×" + reward.count
                + " %" + CollectionRaceState.displayRate(reward);
    }

    /** The text under the slots: the tapped reward or its group, else what was received. */
    String detail() {
        StringBuilder text = new StringBuilder();
        if (selected < 0 || data.rewards[selected] == null) {
            for (CollectionRaceState.Reward reward : data.received)
                text.append(text.length() == 0 ? "Alınan: " : ", ")
                        .append(hud.combat.catalog.items.name(reward.id)).append(" ×").append(reward.count);
            return text.toString();
        }
        CollectionRaceState.Reward reward = data.rewards[selected];
        if (reward.id != CollectionRaceState.RANDOM) return reward(reward);
        List<CollectionRaceState.Reward> group = data.groups.get(selected);
        if (group == null) return "Ödül grubu yükleniyor…";
        for (CollectionRaceState.Reward entry : group) text.append(text.length() == 0 ? "" : ", ").append(reward(entry));
        return text.toString();
    }

    @Override protected void onDraw(Canvas canvas) {
        begin(canvas, bounds);
        design.draw(canvas, "box", "");
        design.draw(canvas, "name", "", "name", data.name);
        design.draw(canvas, "time", "", "time", EventHud.clock(data.seconds(WorldCombat.time())));
        for (int i = 0; i < 3; i++) {
            if (data.proto[i] == 0) continue;
            design.draw(canvas, "target-" + i, data.kills[i] >= data.target[i] ? "selected" : "",
                    "mob", hud.combat.catalog.npcName(data.proto[i], 1),
                    "kills", data.kills[i] + "", "target", data.target[i] + "");
        }
        design.draw(canvas, "completed", "", "completed", data.completed + "", "limit", data.limit + "");
        for (int i = 0; i < data.rewards.length; i++) {
            CollectionRaceState.Reward reward = data.rewards[i];
            if (reward == null || reward.id == 0) continue;
            boolean random = reward.id == CollectionRaceState.RANDOM;
            String uid = "reward-" + i;
            design.draw(canvas, uid, selected == i || pressed == i ? "selected" : "", "mark", random ? "?" : "");
            if (!random) hud.item(canvas, reward.id, ControlArt.well(design.rect(uid)), (int) reward.count);
        }
        design.draw(canvas, "detail", "", "text", detail());
        canvas.restore();
    }

    /** Hit code (pressed): the reward slot, or -1. */
    @Override int hit(float x, float y) {
        for (int i = 0; i < data.rewards.length; i++)
            if (data.rewards[i] != null && data.rewards[i].id != 0 && design.hit("reward-" + i).contains(x, y))
                return i;
        return -1;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        return tapTouch(event, bounds, -1, Float.POSITIVE_INFINITY);
    }

    @Override void act(int slot) { choose(slot); }

    void choose(int slot) {
        selected = slot;
        SessionUiState session = hud.session;
        if (session == null || data.rewards[slot].id != CollectionRaceState.RANDOM) return;
        try {
            requests.execute(() -> {
                try { session.collectionRace.preview(slot, WorldCombat.time()); } catch (IOException ignored) {}
            });
        } catch (RejectedExecutionException ignored) {}
    }

    @Override void dispose() {
        disposed = true;
        requests.shutdownNow();
        window.dismiss();
    }
}
