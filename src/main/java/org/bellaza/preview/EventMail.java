package org.bellaza.preview;

final class EventMail {
    final WorldCombat.Sender sender;
    EventMail(WorldCombat.Sender sender) { this.sender = sender; }
}
