/*
 * The plain character panel the world screen shows before its menus exist: name, class, level,
 * zone, health and mana, experience, the five stats with their bonuses and free points, Noah,
 * weight and how many bag slots are used, from the latest snapshot, with one button that runs
 * close. update redraws the text from a newer snapshot and runs on the main thread.
 */
package org.bellaza.preview;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class WorldPanel extends LinearLayout {
    private static final String[] STATS = {"STR", "HP", "DEX", "INT", "MP"};
    private final TextView text;

    WorldPanel(Context context, WorldSession.Snapshot snapshot, Runnable close, String closeLabel) {
        super(context);
        setOrientation(VERTICAL);
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setBackgroundColor(0xff15130f);
        text = new TextView(context);
        text.setTextColor(0xffe8e0d0); text.setTextSize(15);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(text);
        addView(scroll, new LayoutParams(-1, 0, 1));
        Button button = new Button(context);
        button.setAllCaps(false); button.setText(closeLabel);
        button.setOnClickListener(v -> close.run());
        addView(button, new LayoutParams(-1, -2));
        update(snapshot);
    }

    void update(WorldSession.Snapshot s) {
        if (s != null) text.setText(describe(s));
    }

    static String describe(WorldSession.Snapshot s) {
        StringBuilder out = new StringBuilder();
        out.append(WireNames.display(s.name)).append('\n')
                .append(GameMenus.job(s.classId)).append(" · Seviye ").append(s.level)
                .append(" · ").append(ZoneCatalog.name(s.zone)).append("\n\n")
                .append("HP ").append(s.hp).append(" / ").append(s.maxHp)
                .append("   MP ").append(s.mp).append(" / ").append(s.maxMp).append('\n')
                .append("EXP ").append(s.exp).append(" / ").append(s.maxExp).append("\n\n");
        for (int i = 0; i < STATS.length; i++) {
            out.append(STATS[i]).append(' ').append(s.stats[i]);
            if (s.bonuses[i] != 0) out.append(" (+").append(s.bonuses[i]).append(')');
            out.append('\n');
        }
        int used = 0;
        for (int i = 14; i < 42; i++) if (s.items[i] != null && s.items[i].id != 0) used++;
        return out.append("Dağıtılacak puan: ").append(s.points).append("\n\n")
                .append("Saldırı ").append(s.attack).append("   Savunma ").append(s.defense).append('\n')
                .append("Noah ").append(s.gold).append('\n')
                .append("Ağırlık ").append(s.weight).append(" / ").append(s.maxWeight).append('\n')
                .append("Çanta ").append(used).append(" / 28").toString();
    }
}
