/*
 * The character being created: race, class, face, hairstyle, name and the bonus points spread
 * over the five stats (strength, health, dexterity, intelligence, magic power). The static tables
 * give each nation's races and each race's classes; class ids are 101-104 for nation 1 and
 * 201-204 for nation 2, and the class family is the id's last two digits with promotions folded
 * in (2, 7 and 8 are family 2). packet checks the whole draft and builds the create request; a
 * draft that fails a check throws with the message the screen shows.
 */
package org.bellaza.preview;

import java.io.IOException;

/** Character creation choices and the create request they make. */
final class CharacterDraft {
    static final int BONUS_POINTS = 10, BASE_STAT = 60, EMPHASIS = 5;

    final int nation;
    int race, classId, face, hair;
    String name = "";
    final int[] bonus = new int[5];

    CharacterDraft(int nation) {
        this.nation = nation;
        int[] races = races(nation);
        select(races[0], classes(races[0])[0]);
    }

    static int[] races(int nation) { return nation == 1 ? new int[]{1, 2, 3, 4} : new int[]{11, 12, 13}; }

    /** The first class is the one a race starts with: races 1 and 11 allow only the warrior, race 4 every class but the warrior. */
    static int[] classes(int race) {
        int base = race > 10 ? 200 : 100;
        return switch (race) {
            case 1, 11 -> new int[]{base + 1};
            case 4 -> new int[]{base + 2, base + 3, base + 4};
            default -> new int[]{base + 1, base + 2, base + 3, base + 4};
        };
    }

    /** Races are named by their place in their nation's list. */
    static String raceName(int race) { return "Race " + (race > 10 ? race - 10 : race); }

    /** 1 warrior, 2 rogue, 3 mage, 4 priest; 0 for an unknown class. */
    static int family(int classId) {
        return switch (classId % 100) {
            case 1, 5, 6 -> 1;
            case 2, 7, 8 -> 2;
            case 3, 9, 10 -> 3;
            case 4, 11, 12 -> 4;
            default -> 0;
        };
    }

    static String job(int classId) {
        return switch (family(classId)) {
            case 1 -> "Warrior";
            case 2 -> "Rogue";
            case 3 -> "Mage";
            case 4 -> "Priest";
            default -> "Class " + classId;
        };
    }

    static int hairCount(int race) { return race <= 3 ? 4 : race == 4 ? 8 : 7; }
    static int faceCount(int race) { return race <= 2 ? 4 : 8; }

    /** Server codes of a refused create (opcode 2); 0 is success. */
    static String createError(int code) {
        return switch (code) {
            case 1 -> "Bu isim kullanılıyor.";
            case 2 -> "Bu isim kullanılamaz.";
            case 3 -> "Bu karakter yuvası dolu.";
            case 4 -> "Irk, sınıf, görünüm veya stat seçimi geçersiz.";
            case 5 -> "Önce ulus seçmelisin.";
            default -> "Karakter oluşturulamadı (kod " + code + ").";
        };
    }

    /** A new race starts from the first face and hairstyle; bonus points stay. */
    void select(int race, int classId) {
        if (race != this.race) { face = 0; hair = 0; }
        this.race = race; this.classId = classId;
    }

    /** The family's two stats get EMPHASIS more: mages intelligence and magic power, rogues health and dexterity, others strength and health. */
    int[] base() {
        int job = family(classId);
        int[] stats = new int[5];
        for (int index = 0; index < stats.length; index++) {
            boolean emphasized = job == 3 ? index == 3 || index == 4
                    : job == 2 ? index == 1 || index == 2 : index == 0 || index == 1;
            stats[index] = BASE_STAT + (emphasized ? EMPHASIS : 0);
        }
        return stats;
    }

    int left() {
        int spent = 0;
        for (int value : bonus) spent += value;
        return BONUS_POINTS - spent;
    }

    /** Moves one stat by delta while it stays at 0 or more and the spent points stay within BONUS_POINTS. */
    void adjust(int stat, int delta) {
        if (stat < 0 || stat >= bonus.length) return;
        int next = bonus[stat] + delta;
        if (next < 0 || delta > left()) return;
        bonus[stat] = next;
    }

    /**
     * u8 2, u8 slot, name (u16 length, windows-1254), u8 race, u16 class, u8 face, u32 hair, then
     * the five final stats (base plus bonus) as u8.
     */
    byte[] packet(int slot, int nation) throws IOException {
        String text = name == null ? "" : name.trim();
        if (text.isEmpty() || text.length() > 20 || !text.chars().allMatch(Character::isLetterOrDigit))
            throw new IOException("İsim 1–20 harf veya rakam olmalı.");
        GameLog.checked(text, 20);
        if (slot < 0 || slot > 2) throw new IOException("Boş bir karakter yuvası seç.");
        boolean raceAllowed = false, classAllowed = false;
        for (int candidate : races(nation)) raceAllowed |= candidate == race;
        for (int candidate : classes(race)) classAllowed |= candidate == classId;
        if (nation != this.nation || !raceAllowed || !classAllowed) throw new IOException("Irk ve sınıf bu ulusa uymuyor.");
        if (face < 0 || face >= faceCount(race) || hair < 0 || hair >= hairCount(race))
            throw new IOException("Yüz veya saç seçimi geçersiz.");
        if (left() != 0) throw new IOException("Bonus puanlarının hepsini dağıt (" + left() + " kaldı).");
        KoConnection.Writer packet = new KoConnection.Writer().u8(2).u8(slot);
        GameLog.encoded(packet, text).u8(race).u16(classId).u8(face).u32(hair);
        int[] base = base();
        for (int index = 0; index < base.length; index++) packet.u8(base[index] + bonus[index]);
        return packet.toByteArray();
    }
}
