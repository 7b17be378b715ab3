/*
 * The character page's content (GameMenus kind 21): five tabs drawn in the Page's logical units.
 * Tab 0 is CharInfoPage with the stat point box over it; 1 the clan, 2 friends, 3 quests and 4
 * achievements. Clan and friend requests leave through Actions.characterAction (CharacterState
 * codes), a friend is invited to a party through Actions.partyInvite and the clan bank opens
 * through Actions.clanBank; quest tracking is local; achievement scans and title choices are sent by a one-thread
 * executor of this panel, since AchievementState writes to the connection itself. Opening a tab
 * asks once for its list. Name prompts and confirmations are AlertDialogs that closeDialogs
 * dismisses. Lists scroll by dragging, one row per 30 units.
 */
package org.bellaza.preview;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the tab, scroll offset and chosen row that draw, touch and press share; select resets
 * scroll and chosen whenever the tab changes, so an index never carries over to another tab's
 * list.
 */
final class CharacterPanel {
    /**
     * The order of these labels fixes the tab numbers 0 to 4 that every tab check in this class
     * uses, and their count sets each tab's width.
     */
    static final String[] TABS = {"Bilgi", "Clan", "Arkadaş", "Görev", "Başarı"};
    /**
     * LIST_TOP is the y of the first list row; ROW is the height of each row slot.
     */
    static final float LIST_TOP = 112, ROW = 30;

    final GameMenus menus;
    final CharInfoPage charInfo;
    final List<AlertDialog> dialogs = new ArrayList<>();
    /** Sends achievement requests off the main thread; made on first use. */
    ExecutorService io;
    /**
     * True from when pump queues a job until that job ends, so repeated update calls add at most
     * one pump job.
     */
    final AtomicBoolean pumping = new AtomicBoolean();
    /**
     * Index into TABS.
     */
    int tab;
    /**
     * Absolute index of the first visible row; draw clamps it to the list, and a drag in touch
     * only keeps it above zero.
     */
    int scroll;
    /** Index of the chosen row in the current tab's list, -1 for none. */
    int chosen = -1;

    CharacterPanel(GameMenus menus) {
        this.menus = menus;
        charInfo = new CharInfoPage(menus);
    }

    RectF tabRect(GameMenus.Page page, int index) {
        // Splits the width less 20 into five equal slots from x = 10, and ends each tab 2 units
        // before the next begins; with width 520, w is 100 and tab 1 spans 110 to 208, from y 44
        // to 72.
        float w = (page.width - 20) / TABS.length;
        return new RectF(10 + index * w, 44, 8 + (index + 1) * w, 72);
    }

    /** Bottom buttons: row 0 just above row 1, four per row. */
    RectF button(GameMenus.Page page, int row, int column) {
        // Four buttons share the width less 44, with 6.66-unit gaps; row 0's top is 84 units above
        // the bottom and row 1's is 46, each 32 high, so 6 units separate the rows; with width
        // 444, column 2 starts at 12 + 2 × 106.66 = 225.32.
        float w = (page.width - 44) / 4, top = page.height - (row == 0 ? 84 : 46);
        return new RectF(12 + column * (w + 6.66f), top, 12 + column * (w + 6.66f) + w, top + 32);
    }

    /**
     * Returns eight labels in slot order, index = row × 4 + column, the same mapping press uses;
     * an empty label is neither drawn nor tappable, and tab 0 has no buttons.
     */
    String[] buttons(WorldSession.Snapshot s) {
        CharacterState character = menus.session.character;
        // A pending clan invite (inviteSid >= 0) turns slots 4 and 5 into accept and decline in
        // place of create and leave.
        if (tab == 1) return character.inviteSid >= 0
                ? new String[]{"Yenile", "Davet", "Çıkar", "Banka", "Kabul", "Reddet", "", ""}
                : new String[]{"Yenile", "Davet", "Çıkar", "Banka", "Clan kur", "Ayrıl", "", ""};
        if (tab == 2) return new String[]{"Yenile", "Ekle", "Sil", "Mesaj", "Parti", "", "", ""};
        if (tab == 3) return new String[]{"İzle", "", "", "", "", "", "", ""};
        if (tab == 4) return new String[]{"Yenile", "Unvan", "Kaldır", "", "", "", "", ""};
        return new String[0];
    }

    /**
     * Rows that fit between LIST_TOP and 100 units above the bottom, at least one; height 500
     * gives (500 − 100 − 112) / 30 = 9.6, truncated to 9.
     */
    int visibleRows(GameMenus.Page page) { return Math.max(1, (int) ((page.height - 100 - LIST_TOP) / ROW)); }

    void draw(Canvas c, GameMenus.Page page, WorldSession.Snapshot s) {
        CombatHud hud = menus.hud;
        hud.skin.panel(c, new RectF(1, 2, page.width - 2, page.height - 2), "CHARACTER");
        hud.button(c, "×", page.width - 35, 7, 28, 29, false);
        for (int i = 0; i < TABS.length; i++) {
            RectF r = tabRect(page, i);
            hud.button(c, TABS[i], r.left, r.top, r.width(), r.height(), tab == i);
        }
        // Tab 0 has no list or buttons, so it returns after the character info and the stat box.
        if (tab == 0) {
            charInfo.draw(c, page, s);
            menus.statPanel.draw(c, page, s);
            return;
        }
        List<String> rows = rows(s);
        String header = header(s);
        page.text(c, header, 16, 96, 14, 0xffedcf88);
        // Caps scroll so the last page is full and floors it at 0; with 12 rows and 9 visible the
        // cap is 3, and an empty list gives a negative cap, which the floor turns into 0.
        scroll = Math.max(0, Math.min(scroll, rows.size() - visibleRows(page)));
        if (rows.isEmpty()) page.wrap(c, empty(), 16, LIST_TOP + 20, page.width - 32, 14);
        // Stops at whichever comes first, the visible row count or the end of the list; chosen is
        // compared with the absolute index scroll + i.
        for (int i = 0; i < visibleRows(page) && scroll + i < rows.size(); i++) {
            float top = LIST_TOP + i * ROW;
            boolean selected = chosen == scroll + i;
            // The box is 3 units shorter than ROW, which leaves a gap between rows.
            hud.box(c, 12, top, page.width - 24, ROW - 3, selected ? 0xff3a2c18 : 0xff1b2530);
            page.text(c, rows.get(scroll + i), 20, top + 19, 13, selected ? 0xffffdf8a : 0xffe6e6e6);
        }
        String[] labels = buttons(s);
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].isEmpty()) continue;
            // Slot i goes to row i / 4 and column i % 4, the same mapping that touch tests.
            RectF r = button(page, i / 4, i % 4);
            hud.button(c, labels[i], r.left, r.top, r.width(), r.height(), false);
        }
        page.text(c, notice(), 16, page.height - 96, 11, 0xffe4cd8f);
    }

    /**
     * Reads CharacterState under its lock for tabs 1 to 3; on tab 1 a pending invite takes
     * priority over the clan name, and the member count is added only once the list has loaded
     * with a positive limit.
     */
    String header(WorldSession.Snapshot s) {
        CharacterState character = menus.session.character;
        synchronized (character) {
            if (tab == 1) {
                if (character.inviteSid >= 0)
                    return "Clan daveti: " + WireNames.display(character.inviteName);
                String clan = s.clan == null || s.clan.isEmpty() ? "Clan yok" : WireNames.display(s.clan);
                return character.clanLoaded && character.memberLimit > 0
                        ? clan + " · " + character.memberTotal + "/" + character.memberLimit : clan;
            }
            if (tab == 2) return "Arkadaşlar · " + character.friends.size() + "/24";
            if (tab == 3) return "Görevler · izlenen " + character.tracked.size() + "/3";
        }
        // Reached for any tab that did not return above, which is tab 4 here; it counts earned
        // rows under the AchievementState lock.
        AchievementState achievements = menus.session.achievements;
        synchronized (achievements) {
            int earned = 0;
            for (AchievementState.Row row : achievements.rows.values()) if (achievements.earned(row.id)) earned++;
            return "Başarılar · " + earned + "/" + achievements.rows.size();
        }
    }

    String empty() {
        return tab == 1 ? "Clan listesi boş. Yenile ile sunucudan iste."
                : tab == 2 ? "Arkadaş listen boş. Ekle ile oyuncu adı gir."
                : tab == 3 ? "Aktif görev yok." : "Başarı tanımı yüklenmedi.";
    }

    String notice() {
        // Tab 4 returns the achievement notice as it is, while the character notice is mapped from
        // null to empty.
        if (tab == 4) return menus.session.achievements.notice;
        String notice = menus.session.character.notice;
        return notice == null ? "" : notice;
    }

    /** The text of each row of the current tab's list. */
    List<String> rows(WorldSession.Snapshot s) {
        List<String> rows = new ArrayList<>();
        CharacterState character = menus.session.character;
        // Tabs 1 to 3 build their rows and return inside the CharacterState lock; only tab 4 goes
        // on to the achievement list. A member with online == 1 gets a filled dot; a friend with
        // status 0 is offline, 3 is in a party, and any other status counts as online.
        if (tab == 1 || tab == 2 || tab == 3) synchronized (character) {
            if (tab == 1) for (CharacterState.Member member : character.members)
                rows.add((member.online == 1 ? "● " : "○ ") + WireNames.display(member.name)
                        + " · Lv " + member.level + " · " + GameMenus.job(member.job));
            else if (tab == 2) for (CharacterState.Friend friend : character.friends)
                rows.add((friend.status == 0 ? "○ " : "● ") + WireNames.display(friend.name)
                        + (friend.status == 0 ? " · çevrimdışı" : friend.status == 3 ? " · partide" : " · çevrimiçi"));
            else for (Map.Entry<Integer, Integer> quest : character.quests.entrySet()) {
                // For each quest, a star marks a tracked one; status codes 1 to 3 get words while
                // others show the raw code, and when kill counts exist they are shown as four
                // numbers.
                int[] kills = character.kills.get(quest.getKey());
                rows.add((character.tracked.contains(quest.getKey()) ? "★ " : "") + "Görev #" + quest.getKey()
                        + " · " + (quest.getValue() == 1 ? "devam" : quest.getValue() == 2 ? "tamam"
                        : quest.getValue() == 3 ? "teslim" : "durum " + quest.getValue())
                        + (kills == null ? "" : " · " + kills[0] + "/" + kills[1] + "/" + kills[2] + "/" + kills[3]));
            }
            return rows;
        }
        AchievementState achievements = menus.session.achievements;
        synchronized (achievements) {
            for (AchievementState.Row row : achievements.list(true))
                rows.add((achievements.earned(row.id) ? "✓ " : "· ") + row.name + " (" + row.points + ")");
        }
        return rows;
    }

    /** The key of the chosen row: a member or friend name, a quest id or an achievement id. */
    Object chosenKey() {
        // Resolves chosen against the same list order that rows builds, so the key belongs to the
        // row that was drawn; an index beyond a list that has since shrunk gives null, which press
        // checks before acting.
        if (chosen < 0) return null;
        CharacterState character = menus.session.character;
        synchronized (character) {
            if (tab == 1 && chosen < character.members.size()) return character.members.get(chosen).name;
            if (tab == 2 && chosen < character.friends.size()) return character.friends.get(chosen).name;
            if (tab == 3 && chosen < character.quests.size())
                return new ArrayList<>(character.quests.keySet()).get(chosen);
        }
        // The achievement id comes from list(true), the same call rows uses, so indexes line up.
        List<AchievementState.Row> rows = menus.session.achievements.list(true);
        return tab == 4 && chosen < rows.size() ? rows.get(chosen).id : null;
    }

    /**
     * Takes tab taps and, on the list tabs, row and button taps and list drags; on tab 0 only the
     * stat point box, leaving the rest to the Page.
     */
    boolean touch(MotionEvent event, float x, float y, GameMenus.Page page) {
        // On tab 0 the stat box sees every event first.
        if (tab == 0 && menus.statPanel.touch(event, x, y, page)) return true;
        // Only ACTION_UP acts; for any other event it returns false so the Page still receives it.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return false;
        // A drag scrolls by whole rows: dragging up 65 units moves round(65 / 30) = 2 rows down.
        // Drags that start above the list, or any drag on tab 0, are left to the Page.
        if (page.moved) {
            if (tab == 0 || page.downY < LIST_TOP) return false;
            scroll = Math.max(0, scroll + Math.round((page.downY - y) / ROW));
            return true;
        }
        for (int i = 0; i < TABS.length; i++)
            if (tabRect(page, i).contains(x, y) && tabRect(page, i).contains(page.downX, page.downY)) {
                select(i);
                return true;
            }
        if (tab == 0) return false;
        WorldSession.Snapshot s = menus.combat.state;
        String[] labels = buttons(s);
        for (int i = 0; i < labels.length; i++)
            if (!labels[i].isEmpty() && button(page, i / 4, i % 4).contains(x, y)) {
                press(i);
                return true;
            }
        // Button slots are tested before rows, so a tap on a button never selects a row.
        int row = (int) ((y - LIST_TOP) / ROW);
        // The y >= LIST_TOP test is needed because the int cast truncates toward zero, so a tap
        // just above the list would otherwise give row 0.
        if (y >= LIST_TOP && row < visibleRows(page)) {
            int index = scroll + row;
            // Tapping the chosen row again, or a row past the end of the list, clears the choice;
            // for example y 180 with scroll 2 gives row 2 and index 4.
            chosen = index < rows(s).size() && chosen != index ? index : -1;
            return true;
        }
        return false;
    }

    void select(int index) {
        tab = index;
        scroll = 0;
        chosen = -1;
        menus.statPanel.close();
        CharacterState character = menus.session.character;
        boolean clanLoaded, friendsLoaded;
        // The loaded flags are copied under the lock so that the requests below are sent without
        // holding it.
        synchronized (character) {
            clanLoaded = character.clanLoaded;
            friendsLoaded = character.friendsLoaded;
        }
        // Clan and friend lists are requested only until they have loaded once; tab 4 always
        // restarts the achievement scan.
        if (index == 1 && !clanLoaded) menus.actions.characterAction(CharacterState.CLAN_LIST, "", 0);
        if (index == 2 && !friendsLoaded) menus.actions.characterAction(CharacterState.FRIEND_LIST, "", 0);
        if (index == 4) achievements(true);
    }

    /** Runs the bottom button at index (row × 4 + column) of the current tab. */
    void press(int index) {
        CharacterState character = menus.session.character;
        // The key and the clan id are resolved once, before dispatch; the dialog callbacks capture
        // them, so a later confirmation acts on the row chosen at press time.
        Object key = chosenKey();
        int clan;
        synchronized (menus.combat) {
            // The clan number sent with a kick or a leave is the id of the combat state's
            // appearance, or 0 when it has none.
            clan = menus.combat.state.appearance == null ? 0 : menus.combat.state.appearance.id;
        }
        if (tab == 1) {
            if (index == 0) menus.actions.characterAction(CharacterState.CLAN_LIST, "", 0);
            else if (index == 1) menus.actions.characterAction(CharacterState.CLAN_INVITE, "", menus.combat.target);
            else if (index == 2 && key != null)
                confirm("Clan üyesini çıkar", WireNames.display((String) key) + " clandan çıkarılsın mı?",
                        () -> menus.actions.characterAction(CharacterState.CLAN_KICK, (String) key, clan));
            else if (index == 3) {
                // The menus close before the clan bank opens.
                menus.close();
                menus.actions.clanBank();
            } else if (index == 4 && character.inviteSid >= 0)
                menus.actions.characterAction(CharacterState.CLAN_ACCEPT, "", character.inviteRevision);
            else if (index == 5 && character.inviteSid >= 0)
                menus.actions.characterAction(CharacterState.CLAN_DECLINE, "", character.inviteRevision);
            else if (index == 4) ask("Clan kur", "Clan adı", "",
                    name -> menus.actions.characterAction(CharacterState.CLAN_CREATE, name, 0));
            else if (index == 5) confirm("Clandan ayrıl", "Clandan ayrılmak istiyor musun?",
                    () -> menus.actions.characterAction(CharacterState.CLAN_LEAVE, "", clan));
        } else if (tab == 2) {
            // Only a removal needs a chosen row; an add opens a prompt prefilled with the targeted
            // player's name, or empty otherwise.
            if (index == 0) menus.actions.characterAction(CharacterState.FRIEND_LIST, "", 0);
            else if (index == 1) ask("Arkadaş ekle", "Oyuncu adı", targetPlayer(),
                    name -> menus.actions.characterAction(CharacterState.FRIEND_ADD, name, 0));
            else if (index == 2 && key != null)
                menus.actions.characterAction(CharacterState.FRIEND_REMOVE, (String) key, 0);
            else if (index == 3 && key != null) {
                // The menus close before the whisper view opens for the chosen friend.
                menus.close();
                menus.whispers.show(WireNames.display((String) key));
            } else if (index == 4 && key != null) menus.actions.partyInvite((String) key);
        } else if (tab == 3 && index == 0 && key != null) {
            // Tracking is kept locally; nothing is sent to the server.
            character.track((Integer) key);
        } else if (tab == 4) {
            // Achievement requests pass their opcode and id to AchievementState.select on the
            // executor thread; the remove button needs no chosen row and sends id 0.
            if (index == 0) achievements(true);
            else if (index == 1 && key != null) achievementRequest(0x10, (Integer) key);
            else if (index == 2) achievementRequest(0x12, 0);
        }
    }

    /** The selected player's name, or "" when the target is not a player. */
    String targetPlayer() {
        synchronized (menus.combat) {
            // Matches the combat target against the player list under the combat lock; a target
            // that is not in the list yields "".
            for (PlayerScene.Player player : menus.combat.state.players)
                if (player.id == menus.combat.target) return WireNames.display(player.name);
        }
        return "";
    }

    /**
     * Callback that receives the trimmed text entered in ask.
     */
    interface Named { void run(String name); }

    /**
     * A single-line field limited to 20 characters and prefilled with value; only the positive
     * button calls done, and cancel does nothing.
     */
    void ask(String title, String hint, String value, Named done) {
        EditText field = new EditText(menus.activity);
        field.setSingleLine(true);
        field.setHint(hint);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        field.setText(value);
        AlertDialog dialog = new AlertDialog.Builder(menus.activity).setTitle(title).setView(field)
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Tamam", (d, which) -> done.run(field.getText().toString().trim()))
                .create();
        show(dialog);
    }

    void confirm(String title, String message, Runnable done) {
        show(new AlertDialog.Builder(menus.activity).setTitle(title).setMessage(message)
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Onayla", (d, which) -> done.run()).create());
    }

    /**
     * Tracks each dialog until it is dismissed, so closeDialogs can reach every dialog still open.
     */
    void show(AlertDialog dialog) {
        dialogs.add(dialog);
        dialog.setOnDismissListener(d -> dialogs.remove(dialog));
        dialog.show();
    }

    /**
     * Loads the definitions on first use and, with restart, starts a new scan; update keeps it
     * going.
     */
    void achievements(boolean restart) {
        AchievementState achievements = menus.session.achievements;
        // Definitions are read from the asset once; if the read fails, the notice is set and the
        // method returns without scanning or pumping.
        if (!achievements.loaded) {
            try (Reader source = new InputStreamReader(PatchAssets.open(menus.activity,
                    "live/achievements.tsv"), StandardCharsets.UTF_8)) {
                achievements.load(source);
            } catch (IOException error) {
                achievements.notice = "Başarı tanımları okunamadı";
                return;
            }
        }
        if (restart) achievements.scan();
        // Called even without a restart, but pump does nothing unless a scan is running.
        pump();
    }

    void achievementRequest(int op, int id) {
        // The timestamp is taken inside the job, when it runs rather than when it was queued.
        send(() -> menus.session.achievements.select(op, id, WorldCombat.time()));
    }

    interface Send { void run() throws IOException; }

    void send(Send work) {
        // The executor is created lazily on the first send and again after dispose has cleared it.
        if (io == null) io = Executors.newSingleThreadExecutor();
        io.execute(() -> {
            try { work.run(); } catch (IOException ignored) {
                // AchievementState keeps its own notice for a failed send.
            }
        });
    }

    /** At most one pump is queued at a time. */
    void pump() {
        // Returns when no scan is running or when a pump job is already queued.
        if (!menus.session.achievements.scanning || !pumping.compareAndSet(false, true)) return;
        send(() -> {
            // The finally block clears the flag even if pump throws, so later updates can queue
            // another job.
            try { menus.session.achievements.pump(WorldCombat.time()); } finally { pumping.set(false); }
        });
    }

    /** Called about every 100 ms: keeps an achievement scan moving while its tab is open. */
    void update() {
        GameMenus.Page page = menus.page;
        // Only acts while the character page (kind 21) is open, and only on the achievement tab.
        if (page == null || page.kind != 21) return;
        if (tab == 4) pump();
    }

    void closeDialogs() {
        // Iterates over a copy because each dismiss triggers a listener that removes that dialog
        // from the list.
        for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        // Empties the list right away, whether or not the dismiss listeners have run yet.
        dialogs.clear();
    }

    void dispose() {
        closeDialogs();
        // shutdownNow drops any queued jobs and interrupts the one that is running.
        if (io != null) io.shutdownNow();
        io = null;
    }
}
