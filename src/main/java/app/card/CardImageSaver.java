/*
 * Produces card images for display and writes them to the shared Pictures folder.
 * createPlaceholderResult gives a successful render result whose front and back are the same
 * bundled "not available" bitmap. saveCardImages checks the storage grant, then calls
 * saveBitmapToGallery three times: for the front, for the back and for a side-by-side image of
 * both. Each call writes a JPEG named from the current time, the card number and the face, then
 * asks the media scanner to index it.
 */
package app.card;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import app.util.AndroidUtils;

import quaveria.reader.R;

import app.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult;

public class CardImageSaver
{
    public static RenderCardTaskResult createPlaceholderResult(Context context)
    {
        RenderCardTaskResult taskResult = new RenderCardTaskResult();
        taskResult.setSuccess(true);

        Bitmap picture = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.image_not_available
        );
        taskResult.setCardFront(picture);
        taskResult.setCardBack(picture);
        return taskResult;
    }
    public static void saveCardImages(
            Context context,
            Bitmap frontImage,
            Bitmap rearImage,
            String cardNo
    ) throws FileNotFoundException
    {
        // Without the write-storage grant nothing is saved and no error is raised.
        if (AndroidUtils.checkAppOpPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        saveBitmapToGallery(context, frontImage, cardNo, "front");
        saveBitmapToGallery(context, rearImage, cardNo, "back");

        // The combined image is as wide as both images together and as tall as the front image.
        // For example, a 600x400 front and a 640x420 rear give a 1240x400 canvas, so rear rows
        // below 400 are not drawn.
        int combinedWidth = 0;
        int combinedHeight = 0;

        if (frontImage.getWidth() > rearImage.getWidth())
        {
            combinedWidth = frontImage.getWidth() + rearImage.getWidth();
            combinedHeight = frontImage.getHeight();
        }
        else
        {
            combinedWidth = frontImage.getWidth() + rearImage.getWidth();
            combinedHeight = frontImage.getHeight();
        }

        Bitmap dstBitmap = Bitmap.createBitmap(
                combinedWidth,
                combinedHeight,
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(dstBitmap);
        canvas.drawBitmap(frontImage, 0, 0, null);
        // The rear image starts at the front's width, so the two sit side by side without
        // overlapping.
        canvas.drawBitmap(rearImage, frontImage.getWidth(), 0, null);
        saveBitmapToGallery(context, dstBitmap, cardNo, "both");
    }

    /**
     * Attempts to save image to local gallery
     *
     * @param cardNo CARD NO
     */
    private static void saveBitmapToGallery(
            Context context,
            Bitmap image,
            String cardNo,
            String face
    ) throws FileNotFoundException
    {
        File picturesDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        //Generate a filename
        Calendar cal = Calendar.getInstance();
        // The time parts are not zero-padded, so 9:05:07 gives "957". Calendar.MONTH counts from
        // zero, hence the +1 below.
        String filename = new StringBuilder()
                .append(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))
                .append(String.valueOf(cal.get(Calendar.MINUTE)))
                .append(String.valueOf(cal.get(Calendar.SECOND)))
                .toString();
        filename = StringUtil.concat(filename, "_");
        filename = new StringBuilder().append(filename)
                .append(String.valueOf(cal.get(Calendar.DATE))).toString();
        filename = new StringBuilder().append(filename)
                .append(String.valueOf(cal.get(Calendar.MONTH) + 1)).toString();
        filename = new StringBuilder().append(filename)
                .append(String.valueOf(cal.get(Calendar.YEAR))).toString();
        filename = filename + "_" + cardNo + "_" + face + ".jpg";

        File pictureFile = new File(picturesDir, filename);

        // mkdir creates only the last directory level.
        if (!picturesDir.exists())
        {
            picturesDir.mkdir();
        }

        // Deleting an existing file lets a second save of the same card and face within the same
        // second replace the earlier image.
        if (pictureFile.exists())
        {
            pictureFile.delete();
        }

        FileOutputStream fos;


        // The stream is opened outside the try, so a FileNotFoundException reaches the caller and
        // nothing is left to close; JPEG quality is fixed at 90.
        fos = new FileOutputStream(pictureFile);
        try
        {
            image.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        }
        finally
        {
            // A close failure is only logged, so the method still goes on to the media scan.
            try
            {
                fos.close();
            }
            catch (IOException e)
            {
                Timber.e(e, "Failed to close image file");
            }
        }

        //Tell the media scanner about the new file so that it is immediately available to the user.
        MediaScannerConnection.scanFile(context, new String[] { pictureFile.toString() }, null,
                                        new MediaScannerConnection.OnScanCompletedListener()
        {
            @Override
            public void onScanCompleted(String path, Uri uri)
            {
                Timber.i( "Scanned " + path + ":");
                Timber.i("-> uri=" + uri);
            }
        });
    }
}
