/*
 * Starts PreviewShareActivity under Robolectric with a GIF path in the launch intent, checks the
 * preview bitmap matches that file's 160 by 120 size, then clicks share and checks the chooser
 * wraps an image/gif ACTION_SEND streaming the file's Uri.
 */
package com.pelbevia.gifer.video.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.ljasfhhjs.hhdfgxf.R;
import com.pelbevia.gifer.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PreviewShareActivityTest {

    /**
     * JUnit creates this folder before each test and deletes it after, so the written GIF never
     * outlives a run.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsGifAndSharesItThroughChooser() {
        File gif = TestMedia.gif(tmp.getRoot(), "out.gif", 160, 120);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PreviewShareActivity.class)
                .putExtra("extra_preview_gif_path", gif.getPath());
        // setup() drives the activity through create, start and resume, so its views exist before
        // they are looked up.
        PreviewShareActivity activity =
                Robolectric.buildActivity(PreviewShareActivity.class, start).setup().get();

        // The decoded file is shown (the drawable is never null, its bitmap is).
        ImageView image = activity.findViewById(R.id.preview_image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(160, bitmap.getWidth());
        assertEquals(120, bitmap.getHeight());

        activity.findViewById(R.id.share_button).performClick();
        // Robolectric records started intents instead of launching them, so this returns the one
        // the click started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        assertEquals(Uri.fromFile(gif), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
