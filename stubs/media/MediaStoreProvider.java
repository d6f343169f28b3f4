/*
 * Stand-in for the device's media store, which Robolectric does not have; not part of the app.
 * A ContentProvider for the authority "media" over the real files of one folder: images (png, jpg,
 * jpeg, gif) under MediaStore.Images.Media.EXTERNAL_CONTENT_URI, videos under
 * MediaStore.Video.Media.EXTERNAL_CONTENT_URI. Ids follow the files' age (oldest is 1). Thumbnail
 * requests are served with the image itself; for a video, with the image beside it that has the
 * same base name, in place of the frame a device would extract.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider {
    private static final String IMAGE_EXTENSIONS = "(?i).*\\.(png|jpg|jpeg|gif)$";
    private static final String VIDEO_EXTENSIONS = "(?i).*\\.(mp4|3gp|webm|mkv)$";
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.ORIENTATION};

    static File folder;

    /** Registers the stand-in for authority "media" over the files in the folder. */
    public static void register(File mediaFolder) {
        folder = mediaFolder;
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The files of the uri's table, oldest first, so that file i has the id i + 1. */
    private static List<File> table(Uri uri) {
        String pattern = uri.getPathSegments().contains("video") ? VIDEO_EXTENSIONS : IMAGE_EXTENSIONS;
        List<File> files = new ArrayList<File>();
        File[] all = folder.listFiles();
        for (File file : all == null ? new File[0] : all) {
            if (file.getName().matches(pattern))
                files.add(file);
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byAge = Long.compare(a.lastModified(), b.lastModified());
                return byAge != 0 ? byAge : a.getName().compareTo(b.getName());
            }
        });
        return files;
    }

    /** The id that the uri or the "_id=?" selection asks for, or -1 for the whole table. */
    private static long wantedId(Uri uri, String selection, String[] selectionArgs) {
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+"))
            return Long.parseLong(last);
        if (selection != null && selection.replace(" ", "").equals(MediaStore.MediaColumns._ID + "=?"))
            return Long.parseLong(selectionArgs[0]);
        return -1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        List<File> files = table(uri);
        long wanted = wantedId(uri, selection, selectionArgs);
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < files.size(); i++) {
            if (wanted < 0 || wanted == i + 1)
                order.add(i);
        }
        if (sortOrder != null && sortOrder.toUpperCase().endsWith("DESC"))
            Collections.reverse(order);
        for (int i : order) {
            File file = files.get(i);
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                switch (Arrays.asList(COLUMNS).indexOf(columns[c])) {
                    case 0: row[c] = (long) i + 1; break;
                    case 1: row[c] = file.getAbsolutePath(); break;
                    case 2: row[c] = file.length(); break;
                    case 3: row[c] = file.getName(); break;
                    case 4: row[c] = 0; break;
                    default: row[c] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /** The image that stands for the uri's item: the image itself, or the one beside a video. */
    private static File thumbnailFile(Uri uri) throws FileNotFoundException {
        List<File> files = table(uri);
        long id = wantedId(uri, null, null);
        if (id < 1 || id > files.size())
            throw new FileNotFoundException(uri.toString());
        File file = files.get((int) id - 1);
        if (file.getName().matches(IMAGE_EXTENSIONS))
            return file;
        for (File beside : table(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            if (baseName(beside).equals(baseName(file)))
                return beside;
        }
        throw new FileNotFoundException("no image beside " + file);
    }

    private static String baseName(File file) {
        return file.getName().replaceFirst("\\.[^.]*$", "");
    }

    @Override
    public String getType(Uri uri) {
        try {
            return URLConnection.guessContentTypeFromName(thumbnailFile(uri).getName());
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(thumbnailFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
