/*
 * Shows the picture file named by the "path" extra; a file that cannot be decoded leaves the view
 * empty.
 */
package zalneria.mfsp.whtsdpmaker;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the picture that the editor saved, from the extra "path".
 */
public class ImagePreviewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        ImageView preview = findViewById(R.id.ivPreview);
        preview.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("path")));
    }
}
