/*
 * The trade window over TradeState's handshake. It shows itself while a trade is active and goes
 * away when it ends: waiting for the asked player (cancel), a player's offer (accept, which
 * answers through TradeState.request, or decline), and an open trade with its partner (cancel).
 * Item and Noah offers are not part of the handshake, so an open trade only names its partner.
 * Every answer runs as session commerce work on the io pool; the window reads the state under the
 * session lock.
 */
package org.bellaza.preview;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.function.Consumer;

final class TradePanel implements PanelSheet.Content {
    static final float WIDTH = 420;

    final GameMenus menus;
    final Consumer<WorldSession.NpcWork> work;
    Dialog window;
    /** Set by the player's cancel until that cancel has ended the handshake, so the window does not return. */
    boolean dismissed;

    TradePanel(GameMenus menus, Consumer<WorldSession.NpcWork> work) {
        this.menus = menus;
        this.work = work;
    }

    /** Called about every 100 ms while no loading cover is up. */
    void update() {
        boolean active;
        synchronized (menus.session) { active = menus.session.trade.active(); }
        if (!active) {
            dismissed = false;
            hide();
        } else if (window == null && !dismissed && menus.page == null) {
            PanelSheet sheet = new PanelSheet(menus.activity, menus.hud, "current-trade", WIDTH, this);
            window = PanelSheet.dock(menus.activity, menus.hud, sheet, WIDTH / 1024,
                    closed -> { if (window == closed) window = null; });
        }
    }

    void hide() {
        Dialog closing = window;
        window = null;
        if (closing != null) closing.dismiss();
    }

    void dispose() { hide(); }

    @Override public void draw(Canvas c, PanelSheet sheet) {
        TradeState trade = menus.session.trade;
        int phase;
        String name, notice;
        synchronized (menus.session) {
            phase = trade.phase;
            name = trade.name;
            notice = trade.notice;
        }
        sheet.frame(c, "TRADE");
        sheet.text(c, name, 16, 66, 18, 0xffffffff);
        String state = phase == TradeState.REQUESTED ? "Ticaret isteği gönderildi; yanıt bekleniyor."
                : phase == TradeState.OFFERED ? "Seninle ticaret yapmak istiyor."
                : phase == TradeState.OPEN ? "Ticaret açık. Eşya ve Noah teklifi bu sürümde yok." : "";
        sheet.text(c, state, 16, 94, 13, 0xffc3ced8);
        sheet.text(c, notice, 16, 120, 12, 0xffe4cd8f);
        float y = sheet.height - 50;
        if (phase == TradeState.OFFERED) {
            sheet.button(c, "accept", "Kabul", new RectF(12, y, WIDTH / 2 - 4, y + 34), false);
            sheet.button(c, "decline", "Reddet", new RectF(WIDTH / 2 + 4, y, WIDTH - 12, y + 34), false);
        } else sheet.button(c, "decline", "İptal", new RectF(12, y, WIDTH - 12, y + 34), false);
    }

    @Override public void tap(String control) {
        if (control.equals("accept")) {
            work.accept((snapshot, state) -> {
                if (state.trade.phase == TradeState.OFFERED)
                    state.trade.request(snapshot, state.trade.peer, WorldCombat.time());
            });
        } else if (control.equals("decline") || control.equals("close")) {
            dismissed = true;
            work.accept((snapshot, state) -> { state.trade.cancel("Ticaret iptal edildi"); dismissed = false; });
            hide();
        }
    }
}
