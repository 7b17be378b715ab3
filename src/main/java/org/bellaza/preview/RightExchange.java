package org.bellaza.preview;

final class RightExchange {
    final WorldCombat.Sender sender;
    RightExchange(WorldCombat.Sender sender) { this.sender = sender; }
}
