/*
 * Builds fixed-layout image EPUBs and writes them as stored zip archives by hand, optionally
 * encrypting chosen entries with AES. imageBook returns an ordered map: one solid-colour PNG per
 * page, a package listing them as spine items, and a two-entry nav. zip lays out each entry's
 * local header, name and data, collects matching central directory records, and ends with an end
 * record pointing back at them. encrypt derives its key from KEY and uses the fixed IV.
 */
package jp.velvaro.mdbooks;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/** Builds the small fixed-layout image EPUBs the viewer tests open. */
public final class TestBooks {
    /** The key a book is opened with (the reader inverts it into the AES key). */
    public static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    /**
     * Because the IV is fixed, encrypted entries come out the same on every run, and decryption
     * must use the same IV.
     */
    private static final byte[] IV = {0x06, (byte) 0x9a, (byte) 0xba, (byte) 0xf7, 0x68, 0x65, 0x50, (byte) 0xa1,
            (byte) 0xa7, (byte) 0x8c, (byte) 0x9b, (byte) 0xde, 0x60, (byte) 0xb8, 0x13, (byte) 0xe4};

    /** An image book of {@code pages} pages (each a different colour, 600x900), with a nav TOC of two entries. */
    public static Map<String, byte[]> imageBook(int pages, boolean rtl) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("mimetype", utf8("application/epub+zip"));
        entries.put("META-INF/container.xml", utf8("<?xml version=\"1.0\"?><container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" version=\"1.0\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"));
        StringBuilder items = new StringBuilder(), spine = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            items.append("<item id=\"p").append(i).append("\" href=\"images/p").append(i).append(".png\" media-type=\"image/png\"/>");
            spine.append("<itemref idref=\"p").append(i).append("\"/>");
            // Hue i/pages spreads the colours evenly around the wheel. With 4 pages the hues are
            // 0, 0.25, 0.5 and 0.75, so neighbouring pages differ.
            entries.put("OEBPS/images/p" + i + ".png", png(Color.getHSBColor(i / (float) pages, 1, 1)));
        }
        entries.put("OEBPS/content.opf", utf8("<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
                + "<metadata><dc:title>Test</dc:title><meta property=\"rendition:layout\">pre-paginated</meta></metadata>"
                + "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>" + items + "</manifest>"
                + "<spine page-progression-direction=\"" + (rtl ? "rtl" : "ltr") + "\">" + spine + "</spine></package>"));
        // The nav links the first and last images; with one page, both entries point at p0.png.
        entries.put("OEBPS/nav.xhtml", utf8("<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body><nav>"
                + "<ol><li><a href=\"images/p0.png\">Cover</a></li><li><a href=\"images/p" + (pages - 1) + ".png\">Last</a></li></ol></nav></body></html>"));
        return entries;
    }

    /** Writes the entries as a stored zip; names in {@code encrypted} are AES-encrypted and flagged. */
    public static File write(File file, Map<String, byte[]> entries, String... encrypted) throws Exception {
        Files.write(file.toPath(), zip(entries, encrypted));
        return file;
    }

    public static byte[] zip(Map<String, byte[]> entries, String... encrypted) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream central = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            // Names must match exactly for an entry to be encrypted.
            boolean crypt = java.util.Arrays.asList(encrypted).contains(e.getKey());
            // The CRC and both sizes are taken from the bytes actually written, so for an
            // encrypted entry they cover the ciphertext.
            byte[] data = crypt ? encrypt(e.getValue()) : e.getValue();
            byte[] name = utf8(e.getKey());
            CRC32 crc = new CRC32();
            crc.update(data);
            // The local header's start is recorded so the central record can point back to it.
            int offset = out.size();
            out.write(header(0x04034b50, 30, crypt, data.length, crc.getValue(), name.length, 0));
            out.write(name);
            out.write(data);
            central.write(header(0x02014b50, 46, crypt, data.length, crc.getValue(), name.length, offset));
            central.write(name);
        }
        // The central directory starts right after the last entry's data.
        int cdOffset = out.size();
        out.write(central.toByteArray());
        ByteBuffer eocd = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
        // The end record holds the signature, two zero disk numbers, the entry count twice, the
        // central directory size and offset, and an empty comment. Counts are cast to short, so
        // more than 65535 entries would wrap.
        eocd.putInt(0x06054b50).putShort((short) 0).putShort((short) 0)
                .putShort((short) entries.size()).putShort((short) entries.size())
                .putInt(central.size()).putInt(cdOffset).putShort((short) 0);
        out.write(eocd.array());
        return out.toByteArray();
    }

    /**
     * Writes either a 30-byte local header or a 46-byte central record. The shared fields go in
     * the same order in both, and the central record adds its extra fields around them.
     */
    private static byte[] header(int signature, int size, boolean crypt, int length, long crc, int nameLength, int offset) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(signature);
        // Only the central record has the version-made-by field, which comes before
        // version-needed.
        if (signature == 0x02014b50) b.putShort((short) 20);
        // Writes version 20; flag bit 0 when encrypted; method 0 (stored); zero time and date; the
        // CRC; equal compressed and uncompressed sizes, since nothing is compressed; the name
        // length; and no extra field.
        b.putShort((short) 20).putShort((short) (crypt ? 1 : 0)).putShort((short) 0).putInt(0)
                .putInt((int) crc).putInt(length).putInt(length).putShort((short) nameLength).putShort((short) 0);
        // The central record adds comment length, start disk, internal and external attributes,
        // and the local header offset.
        if (signature == 0x02014b50) b.putShort((short) 0).putShort((short) 0).putShort((short) 0).putInt(0).putInt(offset);
        return b.array();
    }

    private static byte[] encrypt(byte[] plain) throws Exception {
        // Always adds 1 to 16 bytes, each holding the pad count. A 10-byte input gets six bytes of
        // 6, and a 16-byte input gets a full extra block of 16s.
        int pad = 16 - plain.length % 16;
        byte[] padded = java.util.Arrays.copyOf(plain, plain.length + pad);
        java.util.Arrays.fill(padded, plain.length, padded.length, (byte) pad);
        byte[] key = new byte[KEY.length];
        // Each key byte is bitwise inverted, so the AES key is the complement of KEY; 16 bytes
        // gives AES-128.
        for (int i = 0; i < key.length; i++) key[i] = (byte) ~KEY[i];
        // NoPadding, because the padding was already added above; the output is exactly the padded
        // length.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(padded);
    }

    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(600, 900, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 600, 900);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
