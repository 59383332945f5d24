/*
 * Stand-in for the SystemUI build that the module verifies, whose APK only exists on the device: an
 * APK whose four checked entries have that build's sizes and CRC-32s. Each entry is zeros but for
 * its last four bytes, which are worked back from the CRC-32 to reach.
 */
package com.android.systemui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SystemUiApk {
    /** The CRC-32 table: the register's change for each byte it takes in. */
    private static final int[] TABLE = new int[256];

    static {
        for (int k = 0; k < 256; k++) {
            int c = k;
            for (int bit = 0; bit < 8; bit++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
            TABLE[k] = c;
        }
    }

    private SystemUiApk() {}

    /** Writes the APK into the file and returns its path. */
    public static String write(File file) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            entry(zip, "classes.dex", 11491456, 2265446202L);
            entry(zip, "classes2.dex", 11559692, 2642653797L);
            entry(zip, "classes3.dex", 10249596, 3584834453L);
            entry(zip, "resources.arsc", 14499040, 718293362L);
        }
        return file.getPath();
    }

    private static void entry(ZipOutputStream zip, String name, int size, long crc)
            throws IOException {
        // The last four table indices are fixed by the register's end value alone, top byte first.
        int[] index = new int[4];
        int register = ~(int) crc;
        for (int i = 3; i >= 0; i--) {
            for (int k = 0; k < 256; k++) {
                if (TABLE[k] >>> 24 == register >>> 24) index[i] = k;
            }
            register = (register ^ TABLE[index[i]]) << 8;
        }
        byte[] data = new byte[size];
        CRC32 prefix = new CRC32();
        prefix.update(data, 0, size - 4);
        register = ~(int) prefix.getValue();
        for (int i = 0; i < 4; i++) {
            data[size - 4 + i] = (byte) (register ^ index[i]);
            register = (register >>> 8) ^ TABLE[index[i]];
        }
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
