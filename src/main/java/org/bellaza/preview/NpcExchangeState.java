package org.bellaza.preview;

final class NpcExchangeState {
    final WorldCombat.Sender sender;
    NpcExchangeState(WorldCombat.Sender sender) { this.sender = sender; }
}
