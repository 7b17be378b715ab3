package org.bellaza.preview;

final class DailyQuests {
    final WorldCombat.Sender sender;
    DailyQuests(WorldCombat.Sender sender) { this.sender = sender; }
}
