package org.bellaza.preview;

final class NpcServiceState {
    final WorldCombat.Sender sender;
    NpcServiceState(WorldCombat.Sender sender) { this.sender = sender; }
}
