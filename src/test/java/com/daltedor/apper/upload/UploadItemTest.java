/*
 * Checks UploadItem and the helpers that build it: the kilobyte size and the type that FileUtils
 * derives from a file, an item made from a File surviving a Parcel round trip, items built from a
 * media cursor row, and the size text in K or M. describe joins id, type, name, path and size so
 * that one string comparison covers them all.
 */
package com.daltedor.apper.upload;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.os.Parcel;
import android.provider.MediaStore;

import com.daltedor.apper.utils.FileUtils;
import com.daltedor.apper.utils.UploadItemUtils;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadItemTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String describe(UploadItem item) {
        return item.getMediaId() + " " + item.getMediaFileType() + " " + item.getMediaFileName() + " "
                + item.getMediaFilePath() + " " + item.getMediaFileSize();
    }

    File file(String name, long length) throws Exception {
        File file = tmp.newFile(name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives the file exactly that many bytes without writing any content.
            out.setLength(length);
        }
        return file;
    }

    @Test
    public void fileSizeInKilobytesIsAtLeastOneAndTypeComesFromTheName() throws Exception {
        // An empty file still counts as 1 KB, while 3*1024+5 bytes round down to 3.
        assertEquals(1, FileUtils.getFileSizeKilobytes(file("empty.txt", 0)));
        assertEquals(3, FileUtils.getFileSizeKilobytes(file("photo.jpg", 3 * 1024 + 5)));
        assertEquals("image/jpeg", FileUtils.getFileType(new File("x/photo.jpg")));
    }

    @Test
    public void anItemFromAFileGoesThroughAParcelAndBack() throws Exception {
        File file = file("photo.jpg", 5000);
        UploadItem item = new UploadItem(file);
        item.setMediaId(42);
        // An item built from a File has a null type, takes its name and absolute path from the
        // file, and keeps the size in bytes, 5000.
        assertEquals("42 null photo.jpg " + file.getAbsolutePath() + " 5000", describe(item));
        // 5000 / 1024 is about 4.88, which shows as 4 K, so the fraction is dropped.
        assertEquals("4 K", item.getMediaFileSizeText());

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds so the creator reads from the start of what was written.
        parcel.setDataPosition(0);
        assertEquals(describe(item), describe(UploadItem.CREATOR.createFromParcel(parcel)));
    }

    @Test
    public void itemsFromAMediaCursorRow() {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
        cursor.addRow(new Object[] {"a.png", 500_000L, 7L, "/media/a.png"});
        cursor.moveToFirst();
        // For these fields the image and video builders give the same values except for the type
        // they set.
        assertEquals("7 image a.png /media/a.png 500000", describe(UploadItemUtils.makeImageUploadItem(cursor)));
        assertEquals("7 video a.png /media/a.png 500000", describe(UploadItemUtils.makeVideoUploadItem(cursor)));
    }

    @Test
    public void sizeTextInKilobytesOrMegabytes() {
        UploadItem item = new UploadItem();
        // Traced: 1024 gives 1 K; 500000 / 1024 = 488.3 gives 488 K; 5000000 / 1048576 = 4.77
        // gives 4 M.
        long[] sizes = {1024, 500_000, 5_000_000};
        String[] texts = {"1 K", "488 K", "4 M"};
        for (int i = 0; i < sizes.length; i++) {
            item.setMediaFileSize(sizes[i]);
            assertEquals(texts[i], item.getMediaFileSizeText());
        }
    }
}
