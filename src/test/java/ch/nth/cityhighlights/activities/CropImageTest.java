/*
 * Checks CropImage on a real file. A 400x300 red JPEG is written to a temp file, the activity is
 * started with landscape crop extras and the save button is pressed. The activity must finish with
 * RESULT_OK, return the same path and overwrite the file with an image in the requested output
 * size.
 */
package ch.nth.cityhighlights.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import org.robolectric.RuntimeEnvironment;
import ch.nth.cityhighlights.R;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

    @Test
    public void cropIsWrittenBackInTheAskedOutputSize() throws Exception {
        File file = File.createTempFile("crop", ".jpg");
        // The 400x300 source is 4:3, while the requested output is 256x181, a different ratio. The
        // final size check therefore shows the crop was scaled rather than copied.
        Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // the extras PostcardEdit.displayCropActivity passes for a landscape photo
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class)
                .putExtra("image-path", file.getPath())
                .putExtra("scale", true)
                .putExtra("outputY", 181).putExtra("outputX", 256)
                .putExtra("aspectY", 181).putExtra("aspectX", 256)
                .putExtra("check_dimensions", false);
        CropImage activity = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        // Pressing save runs the crop and writes the result; the shadow then exposes the result
        // code and intent the activity set.
        activity.findViewById(R.id.button_crop_image_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result names the input path, so the crop replaces the source file in place rather
        // than creating a new one.
        assertEquals(file.getPath(), shadowOf(activity).getResultIntent().getStringExtra("image-path"));
        Bitmap written;
        try (FileInputStream in = new FileInputStream(file)) {
            // The file is decoded again from disk, so the assertions check the bytes that were
            // written, not an in-memory bitmap.
            written = BitmapFactory.decodeStream(new BufferedInputStream(in));
        }
        assertEquals(256, written.getWidth());
        assertEquals(181, written.getHeight());
    }
}
