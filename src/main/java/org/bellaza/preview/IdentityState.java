/*
 * Drives NPC identity services one request at a time. request asks the NPC to open a service, and
 * accept decodes the server replies. A successful open records the service number that selects
 * which packet submit builds. Every open or result clears pending and bumps revision so screens
 * can refresh, and tick fails a request left unanswered for more than 15 in the units of now. Clan
 * tags arrive through accept or uiInfo into a map keyed by lowercase name.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Name, clan, tag, nation, gender and makeup change transactions as one identity flow. */
final class IdentityState {
  static final class Tag {
    String text;
    /**
     * ARGB with alpha forced opaque, built from three received color bytes.
     */
    int color;

    Tag(String text, int color) {
      this.text = text;
      this.color = color;
    }
  }

  static final class AccountCharacter {
    int index;
    String name;
    int race;
    int nation;
    int job;
    int face;
    long hair;
  }

  final WorldCombat.Sender sender;
  final NpcServiceState npc;
  final Map<String, Tag> tags = new HashMap<>();
  final List<AccountCharacter> account = new ArrayList<>();
  /**
   * 0 means no service is open; submit only recognizes 1 through 6.
   */
  int service;
  int revision;
  boolean pending;
  boolean requiresRelog;
  double sent;
  String notice = "";
  InfoMessages info = InfoMessages.NONE;

  IdentityState(WorldCombat.Sender sender, NpcServiceState npc) {
    this.sender = sender;
    this.npc = npc;
  }

  void tick(double now) {
    // With sent at 100, now 115 keeps waiting and now 115.5 times out.
    if (pending && now - sent > 15) {
      pending = false;
      notice = "İşlem yanıtı gelmedi; karakter bilgilerini yeniden girişle doğrula.";
      info.fail(notice);
    }
  }

  void opened(int value) {
    service = value;
    pending = false;
    npc.pending = 0;
    // Switches the NPC dialog to mode 13 and also drops the NPC's own pending flag.
    npc.mode = 13;
    npc.screenRevision++;
    revision++;
    notice = "";
  }

  void request(int tagSlot, double now) throws IOException {
    if (pending) return;
    // Set before sending, so if send throws, the flag stays set until tick times it out.
    pending = true;
    sent = now;
    sender.send(
        new KoConnection.Writer()
            .u8(0xE9)
            .u8(0xDD)
            .u16(npc.npc)
            .u8(tagSlot)
            .toByteArray());
  }

  void submit(
      WorldSession.Snapshot snapshot,
      String value,
      int race,
      int face,
      long hair,
      int color,
      double now)
      throws IOException {
    if (pending || service == 0) return;
    KoConnection.Writer writer = new KoConnection.Writer();
    // Name, clan and tag texts go through GameLog.checked with limit 20; other services send the
    // value unchanged.
    String text = service <= 3 ? GameLog.checked(value, 20) : value;
    if (service == 1) GameLog.encoded(writer.u8(0x6E).u8(0), text);
    else if (service == 2) GameLog.encoded(writer.u8(0x6E).u8(0x10), text);
    else if (service == 3)
      GameLog.encoded(writer.u8(0xE9).u8(0xD1).u8(2), text)
          .u8((color >> 16) & 0xFF)
          .u8((color >> 8) & 0xFF)
          .u8(color & 0xFF);
    else if (service == 4) {
      // Needs the one to four characters loaded by the account reply; otherwise nothing is sent.
      if (account.isEmpty() || account.size() > 4) return;
      writer.u8(0x82).u8(3).u8(1).u8(account.size());
      for (AccountCharacter character : account)
        writer
            .u16(character.index)
            .string(character.name)
            .u8(character.race)
            .u8(character.face)
            .u32(character.hair);
    } else if (service == 5) writer.u8(0x8D).u8(1).u8(race).u8(face).u32(hair);
    else if (service == 6)
      writer.u8(0x89).u8(1).string1(snapshot.name).u8(face).u32(hair);
    else return;
    pending = true;
    sent = now;
    notice = "İşlem bekleniyor…";
    sender.send(writer.toByteArray());
  }

  void result(boolean success, String value) {
    pending = false;
    notice = value;
    revision++;
    if (success) info.success(value);
    else info.fail(value);
  }

  void relog(String message) {
    requiresRelog = true;
    result(true, message);
  }

  void tag(KoConnection.Reader reader) throws IOException {
    String name = reader.string(40);
    String text = reader.string(40);
    int red = reader.u8();
    int green = reader.u8();
    int blue = reader.u8();
    // The root locale keeps lowercasing independent of the device language; bytes 0x12, 0x34, 0x56
    // give 0xFF123456.
    tags.put(name.toLowerCase(java.util.Locale.ROOT), new Tag(text, 0xFF00_0000 | (red << 16) | (green << 8) | blue));
  }

  void uiInfo(int opcode, KoConnection.Reader reader, WorldSession.Snapshot snapshot)
      throws IOException {
    // Peeks at the sub-opcode byte without consuming it and only parses the 0xA7 layout.
    if (opcode != 0xE9 || reader.remaining() < 1 || (reader.data[reader.offset] & 255) != 0xA7) return;
    int start = reader.offset;
    try {
      reader.u8();
      reader.skip(56);
      String name = reader.string(40);
      reader.skip(9);
      String text = reader.string(40);
      int red = reader.u8();
      int green = reader.u8();
      int blue = reader.u8();
      reader.u16();
      reader.u16();
      reader.end();
      tags.put(name.toLowerCase(java.util.Locale.ROOT), new Tag(text, 0xFF00_0000 | (red << 16) | (green << 8) | blue));
      if (snapshot != null) snapshot.tags.putAll(tags);
    } finally {
      // Restores the offset even on failure, so the regular handlers still read the packet from
      // its start.
      reader.offset = start;
    }
  }

  boolean accept(int opcode, KoConnection.Reader reader, WorldSession.Snapshot snapshot)
      throws IOException {
    if (opcode == 0xE9
        && reader.remaining() > 0
        && (reader.data[reader.offset] & 255) == 0xDD) {
      reader.u8();
      // A second byte of 1 opens the service named by the third byte; anything else is a refusal.
      if (reader.u8() == 1) opened(reader.u8());
      else result(false, "Hemes hizmeti için NPC'nin yanına git.");
      reader.end();
      return true;
    }
    if (opcode == 0xE9
        && reader.remaining() > 0
        && (reader.data[reader.offset] & 255) == 0xD1) {
      reader.u8();
      int result = reader.u8();
      if (result == 0) opened(3);
      else if (result == 1) {
        int count = reader.u16();
        // Caps the count before looping, so an oversized length fails before any tags are read.
        if (count > 4096) throw new IOException("Tag list too large");
        for (int index = 0; index < count; index++) tag(reader);
      } else if (result == 3) {
        int index = reader.u8();
        tag(reader);
        // Only slot 0 reports a result; other slots just update the map.
        if (index == 0) result(true, "Tag değiştirildi");
      } else
        result(false, result == 4 ? "Tag Change Scroll gerekli" : result == 5 ? "Bu tag zaten kullanılıyor" : "Geçersiz tag");
      if (snapshot != null) {
        // Any tag reply replaces the snapshot's tags with the full local map.
        snapshot.tags.clear();
        snapshot.tags.putAll(tags);
      }
      reader.end();
      return true;
    }
    if (opcode == 0x6E) {
      int result = reader.u8();
      boolean clan = result == 0x10;
      // A leading 0x10 marks the clan variant, whose result code is the next byte.
      if (clan) result = reader.u8();
      if (result == 1) {
        // Result 1 reopens the dialog; if it answers this kind of pending submission, that
        // submission is reported as failed.
        boolean matching = pending && service == (clan ? 2 : 1);
        opened(clan ? 2 : 1);
        if (matching) result(false, "Gerekli isim değiştirme eşyasını kontrol et");
      } else if (result == (clan ? 0x10 : 3)) {
        String name = reader.string(40);
        if (clan) {
          // These branches dereference snapshot without a null check, so callers must pass one.
          snapshot.clan = name;
          snapshot.appearance.name = name;
        } else snapshot.name = name;
        if (clan) result(true, "Clan adı değiştirildi");
        else relog("Karakter adı değiştirildi; tekrar giriş yap.");
      } else result(false, "İsim değişimi reddedildi (" + result + ")");
      reader.end();
      return true;
    }
    if (opcode == 0x8D) {
      int result = reader.u8();
      if (result == 1) {
        // Success carries the new race, face, hair and class, and bumps playerRevision so the
        // player view updates.
        snapshot.race = reader.u8();
        snapshot.face = reader.u8();
        snapshot.hair = reader.u32();
        snapshot.classId = reader.u16();
        snapshot.playerRevision++;
      }
      reader.end();
      result(result == 1, result == 1 ? "Görünüş değiştirildi" : "Cinsiyet değişimi reddedildi; eşya ve ırkı kontrol et");
      return true;
    }
    if (opcode == 0x89) {
      int result = reader.u8();
      reader.end();
      // Here 0 means success, unlike the other replies.
      if (result == 0) relog("Makeup tamamlandı; yeniden giriş yap.");
      else result(false, "Makeup reddedildi (" + result + ")");
      return true;
    }
    if (opcode == 0x82) {
      int command = reader.u8();
      int result = reader.u8();
      if (command == 2 && result == 1) {
        int count = reader.u8();
        // The count must be 1 to 4, matching what submit accepts for service 4.
        if (count < 1 || count > 4) throw new IOException("Invalid nation account list");
        account.clear();
        for (int index = 0; index < count; index++) {
          AccountCharacter character = new AccountCharacter();
          character.index = reader.u16();
          character.name = reader.string(40);
          character.race = reader.u8();
          character.nation = reader.u8();
          character.job = reader.u16();
          character.face = reader.u8();
          character.hair = reader.u32();
          account.add(character);
        }
        opened(4);
      } else if (command == 1) {
        reader.u16();
        reader.u16();
        result(false, "Savaş sırasında ırk değiştirilemez");
      } else if (command == 3 && result == 1)
        relog("Irk değiştirildi; yeni görünümle tekrar giriş yap.");
      else result(false, "Irk değişimi reddedildi (" + result + ")");
      reader.end();
      return true;
    }
    // Returning false leaves the packet for other handlers.
    return false;
  }
}
