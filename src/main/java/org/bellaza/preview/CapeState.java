package org.bellaza.preview;

final class CapeState {
    final WorldCombat.Sender sender;
    CapeState(WorldCombat.Sender sender) { this.sender = sender; }
}
