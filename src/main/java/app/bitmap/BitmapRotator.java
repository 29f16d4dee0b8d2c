/*
 * Decodes an image from a URI and returns a copy turned upright according to its EXIF orientation
 * tag. loadRotatedBitmap decodes the bitmap and gets the tag from readExifOrientation. It maps the
 * tag to a rotation in degrees plus horizontal and vertical mirroring, then passes these to
 * rotateAndFlip, which draws a transformed copy and recycles the source. Devices on API level N
 * take a separate path for landscape-shaped bitmaps.
 */
package app.bitmap;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public abstract class BitmapRotator {
  public static Bitmap loadRotatedBitmap(ContentResolver contentResolver, Uri uri) throws //NOSONAR
      IOException {

    Bitmap bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri);
    if (bitmap == null) {
      return null;
    }
    // A result of 0 (unreadable scheme or read failure) matches the UNDEFINED case, so no rotation
    // or mirroring is applied.
    int orientation = readExifOrientation(contentResolver, uri);

    int degree = 0;
    boolean flipX = false;
    boolean flipY = false;

    switch (orientation) {
      case ExifInterface.ORIENTATION_NORMAL:
        break;
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        flipX = true;
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        degree = 180;
        break;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        flipY = true;
        break;
      // rotateAndFlip mirrors after it rotates, so transpose and transverse are each expressed as
      // a quarter turn followed by a horizontal mirror.
      case ExifInterface.ORIENTATION_TRANSPOSE:
        degree = 90;
        flipX = true;
        break;
      case ExifInterface.ORIENTATION_ROTATE_90:
        degree = 90;
        break;
      case ExifInterface.ORIENTATION_TRANSVERSE:
        degree = -90;
        flipX = true;
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        degree = -90;
        break;
      case ExifInterface.ORIENTATION_UNDEFINED:
      default:
        break;
    }

    // On API level N only: a bitmap at least as wide as it is tall and not tagged ROTATE_270 is
    // turned 90 degrees whatever its tag. It is returned without passing through rotateAndFlip, so
    // the source is not recycled. Taller-than-wide bitmaps and ROTATE_270 fall through to the EXIF
    // path. Example: a 4000x3000 image tagged NORMAL comes back 3000x4000.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
      Matrix matrix = new Matrix();
      if (bitmap.getWidth() < bitmap.getHeight()) {
        matrix.setRotate(0);
      } else if (ExifInterface.ORIENTATION_ROTATE_270 != orientation) {
        matrix.setRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
            bitmap.getHeight(), matrix, true);
      }
    }
    return rotateAndFlip(bitmap, degree, flipX, flipY);
  }

  private static int readExifOrientation(ContentResolver contentResolver, Uri uri) {
    try {
      // Only content and file URIs are opened. A missing tag yields 1 (normal); other schemes, a
      // null stream or a logged IOException yield 0.
      if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && !ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
        return 0;
      }
      InputStream inputStream = contentResolver.openInputStream(uri);

      if (inputStream != null) {
        try {
          ExifInterface exifReader = new ExifInterface(inputStream);
          return exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        } finally {
          // Closing in finally releases the stream even when ExifInterface throws while parsing.
          inputStream.close();
        }
      }
    } catch (IOException e) {
      Log.e("AdjustBitmap", "failed to open file to read rotation meta data: " + uri, e);
    }
    return 0;
  }

  private static Bitmap rotateAndFlip(Bitmap bitmap, int degree, boolean flipX, boolean flipY) {
    Matrix matrix = new Matrix();
    matrix.postRotate(degree);
    matrix.postScale(flipX ? -1 : 1, flipY ? -1 : 1);
    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

    // createBitmap can return the source itself when the matrix changes nothing, as for NORMAL.
    // Recycling only a distinct copy keeps the returned bitmap usable.
    if (rotatedBitmap != bitmap) {
      bitmap.recycle();
    }
    return rotatedBitmap;
  }
}
