/*
 * Warp gates through ZoneTransfer. When the player comes within REACH of a living gate NPC (catalog
 * role 40) and no other screen is busy, the gate is opened once (0x4B 01 through open); the
 * server's list of warps shows as a window of the classic skin with one button per warp whose zone
 * the client supports, and a chosen warp is sent through select. The window closes on a choice,
 * on its cancel button, when the player walks away or another screen takes over; the same gate
 * opens again only after the player has left its reach, and a list closed by the player shows
 * again only then (one closed because another screen took over shows again once it is gone). A
 * refusal shows as a short toast.
 */
package org.bellaza.preview;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

final class WarpGatePanel {
    static final int GATE_ROLE = 40;
    static final float REACH = 6, WIDTH = 300;

    final WorldActivity activity;
    final WorldSession session;
    final ClassicSkin skin;
    final IntConsumer open, select;
    final NpcCatalog catalog;
    Dialog dialog;
    /** The gate opened for this approach, -1 when the player is near none. */
    int gate = -1;
    /** The gate whose list was shown in this approach; it is not shown again until then. */
    int shownFor = -1;
    String notice = "";

    WarpGatePanel(WorldActivity activity, WorldSession session, ClassicSkin skin, IntConsumer open, IntConsumer select) {
        this.activity = activity;
        this.session = session;
        this.skin = skin;
        this.open = open;
        this.select = select;
        catalog = new NpcCatalog(new NpcUiSource(activity));
    }

    /** The nearest living gate NPC within reach, or -1. */
    int nearGate(WorldSession.Snapshot s) {
        int found = -1;
        float best = REACH * REACH;
        for (int i = 0; i + 7 < s.npcs.length; i += 8) {
            int id = (int) s.npcs[i];
            if (s.npcs[i + 5] == 0 || catalog.role(prototype(s, id)) != GATE_ROLE) continue;
            float dx = s.npcs[i + 2] - s.x, dz = s.npcs[i + 3] - s.z;
            if (dx * dx + dz * dz <= best) {
                best = dx * dx + dz * dz;
                found = id;
            }
        }
        return found;
    }

    static int prototype(WorldSession.Snapshot s, int id) {
        for (int i = 0; i + 2 < s.npcMetadata.length; i += 3) if (s.npcMetadata[i] == id) return s.npcMetadata[i + 1];
        return -1;
    }

    void update(WorldSession.Snapshot s, boolean busy) {
        ZoneTransfer transfer = session.zoneTransfer;
        int near = s.hp > 0 ? nearGate(s) : -1;
        if (near != gate) {
            close();
            gate = -1;
            shownFor = -1;
        }
        if (busy || near < 0 || transfer.phase != 0) {
            if (busy && dialog != null) {
                close();
                shownFor = -1;
            }
            return;
        }
        if (gate != near) {
            gate = near;
            notice = "";
            open.accept(near);
            return;
        }
        if (!transfer.notice.isEmpty() && !transfer.notice.equals(notice)) {
            notice = transfer.notice;
            Toast.makeText(activity, notice, Toast.LENGTH_SHORT).show();
        }
        if (shownFor != gate && transfer.gate == gate && !transfer.warps.isEmpty()) {
            shownFor = gate;
            show(transfer.warps);
        }
    }

    void show(List<ZoneTransfer.Warp> all) {
        List<ZoneTransfer.Warp> warps = new ArrayList<>();
        for (ZoneTransfer.Warp warp : all) if (ZoneMap.supported(warp.zone)) warps.add(warp);
        Dialog shown = new Dialog(activity);
        shown.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shown.setContentView(new Warps(warps, shown));
        shown.setOnDismissListener(d -> { if (dialog == shown) dialog = null; });
        dialog = shown;
        shown.show();
        Window window = shown.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        float scale = activity.getResources().getDisplayMetrics().widthPixels / 1024f;
        window.setLayout(Math.round(WIDTH * scale), Math.round((100 + 44 * (warps.size() + 1)) * scale));
    }

    void close() {
        Dialog closing = dialog;
        dialog = null;
        if (closing != null) closing.dismiss();
    }

    /** The warp buttons, then the cancel button, 44 units apart below the title. */
    final class Warps extends View {
        final List<ZoneTransfer.Warp> warps;
        final Dialog owner;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float downY;

        Warps(List<ZoneTransfer.Warp> warps, Dialog owner) {
            super(activity);
            this.warps = warps;
            this.owner = owner;
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        RectF button(int index) { return new RectF(16, 50 + index * 44, WIDTH - 16, 88 + index * 44); }

        int at(float y) {
            for (int i = 0; i <= warps.size(); i++) if (y >= button(i).top && y <= button(i).bottom) return i;
            return -1;
        }

        float scale() { return getWidth() / WIDTH; }

        @Override protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.scale(scale(), scale());
            skin.panel(canvas, new RectF(1, 2, WIDTH - 2, getHeight() / scale() - 2), "GEÇİT");
            for (int i = 0; i <= warps.size(); i++) {
                RectF r = button(i);
                skin.art(canvas, "button.png", r);
                paint.setColor(0xffeee7d7);
                paint.setTextSize(15);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(i < warps.size() ? warps.get(i).name : "Vazgeç", r.centerX(), r.centerY() + 5, paint);
            }
            canvas.restore();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            float y = event.getY() / Math.max(0.01f, scale());
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downY = y;
            else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                int index = at(y);
                if (index >= 0 && index == at(downY)) {
                    owner.dismiss();
                    if (index < warps.size()) select.accept(warps.get(index).id);
                }
            }
            return true;
        }
    }
}
