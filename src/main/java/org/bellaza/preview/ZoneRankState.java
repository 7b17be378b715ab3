package org.bellaza.preview;

final class ZoneRankState {
    final WorldCombat.Sender sender;
    ZoneRankState(WorldCombat.Sender sender) { this.sender = sender; }
}
