// Stand-in for the device's media store, for tests under Robolectric, whose own MediaStore shadow
// hands back a blank bitmap: getBitmap decodes the picture at the uri as BitmapFactory does (the
// stored pixels, EXIF orientation not applied), as the media store did before Android 10.
// Named in src/test/resources/robolectric.properties; src/main knows nothing of it.
package hoststandin;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStore.Images.Media.class)
public class MediaStandIn {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Undecodable data throws here; the media store before Android 10 returned null
            // instead.
            if (bitmap == null) {
                throw new IOException("Cannot decode " + uri);
            }
            return bitmap;
        }
    }
}
