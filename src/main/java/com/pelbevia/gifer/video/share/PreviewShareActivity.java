/*
 * Reads the GIF path from the launching intent, shows the file in an ImageView, and offers it to
 * other apps through a share chooser.
 */
package com.pelbevia.gifer.video.share;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.ljasfhhjs.hhdfgxf.R;
import com.pelbevia.gifer.util.AppHelper;
import com.pelbevia.gifer.util.Logger;

import java.io.File;

/**
 * Shows the GIF a conversion produced (path in {@code extra_preview_gif_path}) and shares it.
 */
public class PreviewShareActivity extends AppCompatActivity {

    private static final String TAG = "PreviewShareActivity";

    private String gifPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_share);

        gifPath = getIntent().getStringExtra("extra_preview_gif_path");
        Logger.debug(TAG, "preview path = " + gifPath);

        ImageView preview = (ImageView) findViewById(R.id.preview_image);
        // BitmapFactory decodes only the first frame, so the preview is a still image; a missing
        // or unreadable file gives null and an empty view.
        preview.setImageBitmap(BitmapFactory.decodeFile(gifPath));
    }

    public void onShare(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/gif");
        // Shared as a file Uri of the same path that was previewed.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(gifPath)));
        // If the chooser can't be launched, startActivitySafely shows a toast instead of crashing.
        AppHelper.startActivitySafely(this, Intent.createChooser(intent, getString(R.string.share_gif_title)));
    }
}
