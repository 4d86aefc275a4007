// Stand-in for Google Play's APK Expansion Zip Library (com.android.vending.expansion.zipfile.ZipResourceFile): reads
// a zip file (an OBB) through java.util.zip: its entries with CRC32 and sizes, and a stream for each entry.
package com.android.vending.expansion.zipfile;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    /**
     * Unlike the library's ZipEntryRO, which also records the entry's offset in the file and can
     * give an AssetFileDescriptor for a stored entry, this one keeps only the names, CRC and sizes
     * read through java.util.zip.
     */
    public static final class ZipEntryRO {
        public final String mZipFileName;
        public final String mFileName;
        public final long mCRC32;
        public final long mCompressedLength;
        public final long mUncompressedLength;

        ZipEntryRO(String zipFileName, ZipEntry e) {
            mZipFileName = zipFileName;
            mFileName = e.getName();
            mCRC32 = e.getCrc();
            mCompressedLength = e.getCompressedSize();
            mUncompressedLength = e.getSize();
        }

        public String getZipFileName() {
            return mZipFileName;
        }
    }

    private final String mZipFileName;
    private final ZipEntryRO[] mEntries;

    public ZipResourceFile(String zipFileName) throws IOException {
        mZipFileName = zipFileName;
        ArrayList<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
        ZipFile zip = new ZipFile(zipFileName);
        try {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                entries.add(new ZipEntryRO(zipFileName, e.nextElement()));
            }
        } finally {
            zip.close();
        }
        mEntries = entries.toArray(new ZipEntryRO[0]);
    }

    public ZipEntryRO[] getAllEntries() {
        return mEntries;
    }

    /** The entry's uncompressed bytes, or null when there is no such entry. Closing the stream closes the file. */
    public InputStream getInputStream(String assetPath) throws IOException {
        final ZipFile zip = new ZipFile(mZipFileName);
        ZipEntry e = zip.getEntry(assetPath);
        if (e == null) {
            zip.close();
            return null;
        }
        return new FilterInputStream(zip.getInputStream(e)) {
            @Override
            public void close() throws IOException {
                super.close();
                zip.close();
            }
        };
    }
}
