/*
 * Exercises the image and video pickers against a temporary media folder that is registered with
 * MediaStoreProvider before each test. The helpers open a picker with chosen extras, wait for its
 * grid to fill, tap items and read back each item's check mark, wait for the thumbnails to load,
 * and list the UploadItems a picker returned. picture is public and static so UploadTest can write
 * the same PNGs.
 */
package com.daltedor.apper.select.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.daltedor.apper.R;
import com.daltedor.apper.common.Constants;
import com.daltedor.apper.fileupload.FileUploadInterface;
import com.daltedor.apper.upload.UploadItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import media.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryPickerTest {
    /**
     * The colours are fully opaque, so a pixel read back from a thumbnail equals the constant
     * exactly, and a zero slot can only mean a thumbnail that has not loaded yet.
     */
    public static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File folder;

    @Before
    public void mediaStore() throws IOException {
        folder = tmp.newFolder("media");
        MediaStoreProvider.register(folder);
    }

    /** Writes a one-colour PNG; age orders the media store's ids. */
    public static File picture(File folder, String name, int color, long age) throws IOException {
        File file = new File(folder, name);
        // A 160 by 120 picture is not square, so the square thumbnails checked later show that the
        // picker reshapes them.
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so every pixel keeps the exact colour given.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Sets the modification time to a fixed base plus age seconds; for example, age 3 lands
        // two seconds after age 1, so a larger age means a newer picture.
        file.setLastModified(1_000_000_000_000L + age * 1000);
        return file;
    }

    void threePictures() throws IOException {
        // Ages 1, 2 and 3 make the newest-first grid show new, mid and old at positions 0, 1 and
        // 2.
        picture(folder, "old.png", RED, 1);
        picture(folder, "mid.png", GREEN, 2);
        picture(folder, "new.png", BLUE, 3);
    }

    static <T extends Activity> T open(Class<T> picker, Boolean multi, int limit) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), picker);
        // A null multi leaves the extra out, so the picker's default applies; the first image test
        // shows that this default allows several choices confirmed with OK.
        if (multi != null)
            intent.putExtra(FileUploadInterface.EXTRA_IS_MULTI_SELECT, multi.booleanValue());
        // A limit of 0 means no cap, as tapsToggleWithinTheLimit shows.
        intent.putExtra(FileUploadInterface.EXTRA_LIMIT_CHOICE_COUNT, limit);
        return Robolectric.buildActivity(picker, intent).setup().get();
    }

    static GridView grid(Activity picker) {
        // Idles first so the grid has its items before it is found and used.
        shadowOf(Looper.getMainLooper()).idle();
        return picker.findViewById(R.id.gallery_grid);
    }

    static boolean tap(GridView grid, int position) {
        // The child index stands for the position, which holds only while the whole grid is on
        // screen.
        View item = grid.getChildAt(position);
        grid.performItemClick(item, position, 0);
        // The check mark's visibility after the tap tells whether the item is now chosen.
        return item.findViewById(R.id.check_text_view).getVisibility() == View.VISIBLE;
    }

    /** Waits for the LazyLoader and returns the colour of each item's thumbnail. */
    static int[] thumbnailColours(GridView grid) throws InterruptedException {
        // Up to 200 tries, 50 ms apart, about ten seconds, before failing.
        for (int tries = 0; tries < 200; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            int[] colours = new int[grid.getChildCount()];
            for (int i = 0; i < colours.length; i++) {
                ImageView thumb = grid.getChildAt(i).findViewById(R.id.thumb_image_view);
                // The break leaves this slot and all later slots at 0, so the last-slot check
                // below fails and the loop retries.
                if (thumb.getDrawable() == null)
                    break;
                Bitmap bitmap = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
                // Thumbnails must come out square even though the pictures are 160 by 120.
                assertEquals(bitmap.getWidth(), bitmap.getHeight());
                colours[i] = bitmap.getPixel(0, 0);
            }
            // A non-zero last slot means every earlier thumbnail loaded too, because of the break
            // above; an empty grid keeps waiting.
            if (colours.length > 0 && colours[colours.length - 1] != 0)
                return colours;
            Thread.sleep(50);
        }
        fail("no thumbnails");
        // fail throws, so this line only gives the method a return on every path.
        return null;
    }

    static ArrayList<String> names(Activity picker, String key) {
        ArrayList<String> names = new ArrayList<String>();
        for (UploadItem item : shadowOf(picker).getResultIntent().<UploadItem>getParcelableArrayListExtra(key))
            names.add(item.getMediaFileName() + ":" + item.getMediaFileType());
        return names;
    }

    @Test
    public void imagePickerListsNewestFirstWithThumbnailsAndReturnsTheChosenInOrder() throws Exception {
        threePictures();
        ImageGallaryActivity picker = open(ImageGallaryActivity.class, null, 0);
        GridView grid = grid(picker);

        assertEquals(3, grid.getCount());
        // Newest first: new.png, with age 3, takes position 0.
        assertEquals("new.png", ((UploadItem) grid.getItemAtPosition(0)).getMediaFileName());
        int[] colours = thumbnailColours(grid);
        assertEquals(BLUE, colours[0]);
        assertEquals(GREEN, colours[1]);
        assertEquals(RED, colours[2]);

        // Taps old.png and then new.png; the result lists them in tap order, not grid order.
        assertTrue(tap(grid, 2));
        assertTrue(tap(grid, 0));
        picker.onOkClick(null);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("[old.png:image, new.png:image]", names(picker, Constants.INTENT_EXTRA_KEY_IMAGE_GALLERY).toString());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void tapsToggleWithinTheLimit() throws Exception {
        threePictures();
        GridView limited = grid(open(ImageGallaryActivity.class, true, 2));
        // With a limit of 2, position 0 toggles on, off and on again, and position 1 makes two
        // choices. Position 2 is then refused at the limit, until position 1 is tapped off to free
        // a place.
        assertTrue(tap(limited, 0));
        assertFalse(tap(limited, 0));
        assertTrue(tap(limited, 0));
        assertTrue(tap(limited, 1));
        assertFalse(tap(limited, 2));
        assertFalse(tap(limited, 1));
        assertTrue(tap(limited, 2));

        // With a limit of 0 all three taps are accepted.
        GridView unlimited = grid(open(ImageGallaryActivity.class, true, 0));
        for (int i = 0; i < 3; i++)
            assertTrue(tap(unlimited, i));
    }

    @Test
    public void okWithNothingChosenStaysAndCancelReturnsCanceled() throws Exception {
        threePictures();
        ImageGallaryActivity picker = open(ImageGallaryActivity.class, true, 0);
        // OK with nothing chosen shows the empty-choice toast and keeps the picker open.
        picker.onOkClick(null);
        assertEquals(picker.getString(R.string.toast_empty_image_choice_list), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // Cancel finishes the picker with RESULT_CANCELED.
        picker.onCancelClick(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void singleModeTapReturnsThatItem() throws Exception {
        threePictures();
        ImageGallaryActivity picker = open(ImageGallaryActivity.class, false, 0);
        // In single mode the tap alone finishes the picker with RESULT_OK and returns mid.png, the
        // item at position 1.
        tap(grid(picker), 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("[mid.png:image]", names(picker, Constants.INTENT_EXTRA_KEY_IMAGE_GALLERY).toString());
    }

    @Test
    public void videoPickerReturnsVideoItemsUnderItsKey() throws Exception {
        // An empty clip.mp4 sits beside a green clip.png; the video grid must show one item with a
        // green thumbnail, and that item returns as clip.mp4.
        picture(folder, "clip.png", GREEN, 1);
        new FileOutputStream(new File(folder, "clip.mp4")).close();
        VideoGallaryActivity picker = open(VideoGallaryActivity.class, null, 0);
        ImageView title = picker.findViewById(R.id.gallery_title);
        // The title image must be created from the video title drawable.
        assertEquals(R.drawable.title_video, shadowOf(title.getDrawable()).getCreatedFromResId());
        GridView grid = grid(picker);
        assertEquals(1, grid.getCount());
        assertEquals(GREEN, thumbnailColours(grid)[0]);

        picker.onOkClick(null);
        // OK with nothing chosen shows the video picker's own empty-choice toast.
        assertEquals(picker.getString(R.string.toast_empty_video_choice_list), ShadowToast.getTextOfLatestToast());
        tap(grid, 0);
        picker.onOkClick(null);
        // Video choices come back under the video key with the type video.
        assertEquals("[clip.mp4:video]", names(picker, Constants.INTENT_EXTRA_KEY_VIDEO_GALLERY).toString());
    }
}
