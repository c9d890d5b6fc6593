/*
 * Decodes a downloaded image file into a bitmap and shows it in an ImageView, or closes with a
 * toast when the file is not there yet.
 */
package com.lanbera.cdpcapp.activities;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.utils.FileUtils;

/**
 * Shows a downloaded image, whose path comes in the "image" extra.
 */
public class ImagePreview extends AppCompatActivity {

    /**
     * Package-private and set from the layout in onCreate.
     */
    ImageView backIcon;
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_image);
        getSupportActionBar().hide();

        backIcon = findViewById(R.id.preview_back_icon);
        imageView = findViewById(R.id.preview_img);
        backIcon.setOnClickListener(v -> finish());

        String imagePath = getIntent().getStringExtra("image");
        if (FileUtils.isExist(imagePath)) {
            // Decodes the whole file at full size on the main thread; if decoding fails, the null
            // result leaves the ImageView empty.
            imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        } else {
            Toast.makeText(getApplicationContext(), "File is not yet download. Please wait.", Toast.LENGTH_SHORT).show();
            // No return is needed because nothing follows this branch.
            finish();
        }
    }
}
