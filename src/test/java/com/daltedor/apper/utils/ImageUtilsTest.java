/*
 * Robolectric tests, with native graphics, for ImageUtils' thumbnail and crop helpers and for
 * UploadItem's media-store thumbnails. Crop inputs come from bands, whose middle third is green,
 * so any centred crop that fits inside that third must be green throughout. The media-store test
 * writes files into the temporary folder and registers MediaStoreProvider over it before asking
 * UploadItem for thumbnails through the content resolver.
 */
package com.daltedor.apper.utils;

import static com.daltedor.apper.select.media.GalleryPickerTest.BLUE;
import static com.daltedor.apper.select.media.GalleryPickerTest.GREEN;
import static com.daltedor.apper.select.media.GalleryPickerTest.RED;
import static com.daltedor.apper.select.media.GalleryPickerTest.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.daltedor.apper.MainApplication;
import com.daltedor.apper.upload.UploadItem;

import java.io.File;
import java.io.FileOutputStream;

import media.MediaStoreProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Three bands across the longer side: red, green, blue. */
    static Bitmap bands(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] colours = {RED, GREEN, BLUE};
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                bitmap.setPixel(x, y, colours[3 * (width > height ? x : y) / Math.max(width, height)]);
        return bitmap;
    }

    @Test
    public void thumbnailOfAFile() throws Exception {
        File file = picture(tmp.getRoot(), "a.png", GREEN, 1);
        // The thumbnail must come out at exactly the requested 40 x 30, with GREEN at its centre.
        Bitmap thumbnail = ImageUtils.extractThumbnail(file.getPath(), 40, 30);
        assertEquals(40, thumbnail.getWidth());
        assertEquals(30, thumbnail.getHeight());
        assertEquals(GREEN, thumbnail.getPixel(20, 15));
    }

    @Test
    public void cropsKeepTheMiddle() {
        MainApplication app = MainApplication.getInstance();
        Bitmap landscape = bands(300, 100);
        // Wider than the screen: the height stays 100 and the width is 100 divided by the device's
        // height-to-width ratio, e.g. (int) (100 / 2.0) = 50 on a 2:1 screen, so a centred crop
        // lies inside the green band x = 100..199.
        Bitmap rectangle = ImageUtils.cropBitmapForRectangular(RuntimeEnvironment.getApplication(), landscape);
        assertEquals(100, rectangle.getHeight());
        assertEquals((int) (100 / ((float) app.getDeviceHeight() / app.getDeviceWidth())), rectangle.getWidth());
        assertEquals(GREEN, rectangle.getPixel(rectangle.getWidth() / 2, 50));
        // The input bitmap is expected to be recycled once a new crop has been made from it.
        assertTrue(landscape.isRecycled());
        // Narrower than the screen: the full width, and the middle of the height.
        float ratio = (float) app.getDeviceHeight() / app.getDeviceWidth();
        Bitmap portrait = ImageUtils.cropBitmapForRectangular(RuntimeEnvironment.getApplication(), bands(100, 600));
        assertEquals(100, portrait.getWidth());
        // The height is 100 * ratio, and the corner checks hold only while that stays within the
        // 200-pixel green band y = 200..399, which is true for any ratio up to 2.
        assertEquals((int) (100 * ratio), portrait.getHeight());
        assertEquals(GREEN, portrait.getPixel(0, 0));
        assertEquals(GREEN, portrait.getPixel(99, portrait.getHeight() - 1));

        // Either orientation must give the centred 100 x 100 square, which is exactly the green
        // band, so both corners are green.
        for (Bitmap original : new Bitmap[] {bands(300, 100), bands(100, 300)}) {
            Bitmap square = ImageUtils.cropBitmapForsquare(RuntimeEnvironment.getApplication(), original);
            assertEquals(100, square.getWidth());
            assertEquals(100, square.getHeight());
            assertEquals(GREEN, square.getPixel(0, 0));
            assertEquals(GREEN, square.getPixel(99, 99));
        }
        // An immutable square is its own crop, and stays usable.
        Bitmap square = ImageUtils.cropBitmapForsquare(RuntimeEnvironment.getApplication(), bands(90, 90).copy(Bitmap.Config.ARGB_8888, false));
        assertFalse(square.isRecycled());
        assertEquals(GREEN, square.getPixel(45, 45));
    }

    @Test
    public void mediaStoreThumbnailOfAnImageAndOfAVideo() throws Exception {
        picture(tmp.getRoot(), "clip.png", GREEN, 1);
        picture(tmp.getRoot(), "photo.png", RED, 2);
        new FileOutputStream(new File(tmp.getRoot(), "clip.mp4")).close();
        MediaStoreProvider.register(tmp.getRoot());

        // Image id 2 is expected to be the red photo.png. The only video, the empty clip.mp4, has
        // id 1, and MediaStoreProvider serves the green clip.png with the same base name as its
        // thumbnail.
        Bitmap image = new UploadItem(2, "image").getThumbnailBitmap(RuntimeEnvironment.getApplication().getContentResolver());
        assertEquals(RED, image.getPixel(0, 0));
        Bitmap video = new UploadItem(1, "video").getThumbnailBitmap(RuntimeEnvironment.getApplication().getContentResolver());
        assertEquals(GREEN, video.getPixel(0, 0));
    }
}
