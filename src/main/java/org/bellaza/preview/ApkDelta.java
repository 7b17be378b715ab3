/*
 * Hashes files and rebuilds a package from a base file and a binary delta. hash gives a file's
 * lower-case hex SHA-256 and calls Cancel between chunks. apply checks the base against its
 * expected hash, replays a GDIFF delta (com.nothome.delta) from the base into
 * "<out>.reconstructing", reports the bytes written against the target size, and renames the
 * result to out only when its size and hash match the target. A failed or cancelled run leaves no
 * partial output behind.
 */
package org.bellaza.preview;

import com.nothome.delta.GDiffPatcher;
import com.nothome.delta.RandomAccessFileSeekableSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class ApkDelta {
    /** Receives the bytes written so far and the target size. */
    interface Progress { void bytes(long done, long total); }

    static String hash(File file, MobilePatch.Cancel cancel) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1;) { cancel.check(); digest.update(buffer, 0, n); }
        }
        StringBuilder out = new StringBuilder(64);
        for (byte x : digest.digest()) out.append(Character.forDigit(x >> 4 & 15, 16)).append(Character.forDigit(x & 15, 16));
        return out.toString();
    }

    static void apply(File base, File patch, File out, String baseSha, String targetSha, long targetBytes,
            MobilePatch.Cancel cancel, Progress progress) throws IOException {
        if (!hash(base, cancel).equals(baseSha)) throw new IOException("Fark tabanı uyuşmuyor");
        File tmp = new File(out.getPath() + ".reconstructing");
        try {
            try (RandomAccessFile source = new RandomAccessFile(base, "r");
                 InputStream delta = new BufferedInputStream(new FileInputStream(patch), 65536);
                 FileOutputStream file = new FileOutputStream(tmp)) {
                // Every write checks Cancel and the size, so a delta that would grow past the
                // target stops at once; progress is sent each MiB and at the end.
                FilterOutputStream counted = new FilterOutputStream(file) {
                    long written, reported;
                    @Override public void write(int b) throws IOException { write(new byte[] { (byte) b }, 0, 1); }
                    @Override public void write(byte[] b, int off, int len) throws IOException {
                        cancel.check(); written += len;
                        if (written > targetBytes) throw new IOException("Fark çıktısı beklenenden büyük");
                        file.write(b, off, len);
                        if (written - reported >= 1024 * 1024 || written == targetBytes) { progress.bytes(written, targetBytes); reported = written; }
                    }
                };
                try { new GDiffPatcher().patch(new RandomAccessFileSeekableSource(source), delta, counted); }
                catch (RuntimeException broken) { throw new IOException("Fark dosyası bozuk", broken); }
                file.getFD().sync();
            }
            cancel.check();
            if (tmp.length() != targetBytes || !hash(tmp, cancel).equals(targetSha)) throw new IOException("Fark sonucu doğrulanamadı");
            if (!tmp.renameTo(out)) throw new IOException("Fark sonucu kaydedilemedi");
        } finally { tmp.delete(); }
    }
}
