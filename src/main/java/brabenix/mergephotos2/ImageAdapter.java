/*
 * Backs a photo grid with a list of PhotoObject entries, each shown either as a text cell for a
 * date divider or as an image cell. Image cells are filled by one background thread that takes
 * FileLoadItem entries from a shared queue, builds a thumbnail from a camera (through the
 * MtpClient), a content Uri or a local file, and posts the result to the main thread for
 * showBitmap. Each ImageView's tag records which photo it last showed, so a recycled view that
 * already holds the right picture is not reloaded. Selection changes run on short-lived threads
 * and then post notifyDataSetInvalidated to the main thread to redraw the grid.
 */
package brabenix.mergephotos2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import brabenix.globalRoutines.DirectoryEntry;
import brabenix.globalRoutines.MtpClient;

public class ImageAdapter extends BaseAdapter {

    /**
     * Static, so every construction of an adapter replaces the inflater that all instances use.
     */
    private static LayoutInflater inflater = null;
    private final Context mContext;
    private List<PhotoObject> photoObjects = new ArrayList<>();
    private MtpClient mtpClient;

    /**
     * Reset at the start of each getView call. It becomes true only when a recycled view's image
     * tag equals this photo's tag, and then getView reuses the image already shown instead of
     * queuing a load.
     */
    boolean photoAlreadyCached;

    public ImageAdapter(Context c) {
        mContext = c;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return photoObjects.size();
    }

    @Override
    public PhotoObject getItem(int position) {
        return photoObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Keeps the given list itself rather than a copy, then invalidates so the grid rebuilds every
     * cell from it.
     */
    public void setPhotoObjects(List<PhotoObject> photoObjects) {
        this.photoObjects = photoObjects;
        notifyDataSetInvalidated();
    }

    /**
     * The loader thread calls this client for camera-file items, so it must be set before any such
     * item is shown.
     */
    public void setMtpClient(MtpClient mtpClient) {
        this.mtpClient = mtpClient;
    }

    /**
     * getView creates a new Holder on each call and does not store it on the view; it finds both
     * views again from the row.
     */
    public static class Holder {
        TextView tv1;
        ImageView img;
    }

    /**
     * Builds the date-divider labels: abbreviated weekday, abbreviated month, day and four-digit
     * year, using UK locale names.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.UK);

    /**
     * Links a photo to the views of the row that asked for it, so the loader knows where to post
     * the finished bitmap.
     */
    public static class FileLoadItem {
        Holder holder;
        PhotoObject photoObject;
    }

    /**
     * Bound to the main looper because views and notifyDataSetInvalidated must be used on the UI
     * thread; the worker threads post their results here.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending thumbnail loads, oldest first. Getview and the loader thread share this list, and
     * each of them reads or changes it only while holding its lock.
     */
    final ArrayList<FileLoadItem> fileLoadItems = new ArrayList<>();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder = new Holder();
        View photoView;
        PhotoObject onePhoto = photoObjects.get(position);

        photoAlreadyCached = false;
        if (convertView == null) {
            photoView = inflater.inflate(R.layout.photo_view, null);
            holder.tv1 = photoView.findViewById(R.id.textView1);
            holder.img = photoView.findViewById(R.id.imageView1);
            holder.img.setBackgroundColor(Color.rgb(135, 206, 235));
        } else {
            photoView = convertView;
            holder.tv1 = photoView.findViewById(R.id.textView1);
            holder.img = photoView.findViewById(R.id.imageView1);

            // A non-null tag is the key of the photo this recycled view last showed. A different
            // key means the old picture would be wrong here, so it is cleared and the placeholder
            // colour restored.
            if (holder.img.getTag() != null) {
                if (holder.img.getTag().equals(getPhotoTag(onePhoto))) photoAlreadyCached = true;
                else {
                    holder.img.setTag(null);
                    holder.img.setImageBitmap(null);
                    holder.img.setBackgroundColor(Color.rgb(135, 206, 235));
                }
            } else holder.img.setBackgroundColor(Color.rgb(135, 206, 235));

        }

        holder.tv1.setVisibility(View.INVISIBLE);
        holder.img.setVisibility(View.VISIBLE);
        // Date dividers show only text: the label and count are visible and the image is removed
        // from the layout.
        if (onePhoto.photoType.isDate) {
            Date createdDate = onePhoto.dateDigitised();
            Calendar photoDate = Calendar.getInstance();
            photoDate.setTime(createdDate);
            holder.tv1.setVisibility(View.VISIBLE);
            holder.img.setVisibility(View.GONE);

            //tv is the TextView and img the ImageView
            Calendar allDates = Calendar.getInstance();
            // Any divider dated after the start of the year 2200 is the catch-all entry. For
            // example, one with photoCount 37 reads "All Dates" with "(37)" on the second line.
            allDates.set(2200, Calendar.JANUARY, 1, 0, 0, 0);
            String displayText = sdf.format(createdDate);
            if (photoDate.after(allDates)) displayText = "All Dates";
            displayText += "\n(" + onePhoto.photoCount + ")";
            holder.tv1.setText(displayText);
            holder.img.setImageBitmap(null);
            // A selected divider gets the selected border drawable; an unselected one gets the
            // plain border and a fully transparent image background.
            if (onePhoto.photoSelected()) {
                holder.tv1.setBackground(ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.my_border_selected));
                holder.img.setBackgroundColor(Color.argb(32, 128, 0, 0));
            } else {
                holder.tv1.setBackground(ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.my_border));
                holder.img.setBackgroundColor(Color.argb(0, 0, 0, 0));
            }
        } else {
            holder.tv1.setText("");  // no numbers displaying
            // The recycled view already holds this photo's bitmap, so only the tint and tag need
            // refreshing, and a null bitmap leaves the image as it is.
            if (photoAlreadyCached) {
                showBitmap(holder, null, onePhoto);
            } else {
                FileLoadItem fileLoadItem = new FileLoadItem();
                fileLoadItem.holder = holder;
                fileLoadItem.photoObject = onePhoto;
                boolean startLoader;
                synchronized (fileLoadItems) {
                    fileLoadItems.add(fileLoadItem);
                    startLoader = fileLoadItems.size() == 1;
                }

                // Only the call that makes the queue non-empty starts a loader thread. That thread
                // drains the queue oldest first, so later calls just append, and one background
                // thread serves every pending thumbnail. The queue is shared with that thread, so
                // it is only touched while holding its lock.
                if (startLoader) {
                    new Thread(() -> {
                        Bitmap bitmap;
                        boolean moreItems = true;
                        while (moreItems) {
                            FileLoadItem thisFileLoadItem;
                            synchronized (fileLoadItems) {
                                // Reads the head of the queue without removing it, so the queue
                                // stays non-empty while this item loads.
                                thisFileLoadItem = fileLoadItems.get(0);  // first one
                            }
                            if (thisFileLoadItem.photoObject.photoType.isCameraFile) {
                                // Camera files get their thumbnail bytes from the device through
                                // the MtpClient, using the object's handle; null bytes give a null
                                // bitmap.
                                byte[] thumbnail = mtpClient.getThumbnail(thisFileLoadItem.photoObject.mtpObjectInfo().getObjectHandle());
                                if (thumbnail != null) {
                                    bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
                                    // BitmapFactory returns an immutable bitmap, and showAsVideo
                                    // draws on it with a Canvas, so a mutable ARGB_8888 copy is
                                    // labelled instead.
                                    if (bitmap != null && thisFileLoadItem.photoObject.photoType.isVideo)
                                        bitmap = showAsVideo(bitmap.copy(Bitmap.Config.ARGB_8888, true));
                                } else bitmap = null;
                            } else if (thisFileLoadItem.photoObject.photoType.isMtpFile) {
                                // Files on an MTP document Uri and other document Uris both go
                                // through the content resolver. Only entries with no documentUri
                                // are read straight from their file path.
                                bitmap = getThumbnailFromUri(thisFileLoadItem.photoObject.directoryEntry());
                            } else if (thisFileLoadItem.photoObject.directoryEntry().documentUri != null) {
                                bitmap = getThumbnailFromUri(thisFileLoadItem.photoObject.directoryEntry());
                            } else {
                                bitmap = getLocalThumbnail(thisFileLoadItem.photoObject.directoryEntry());
                            }
                            // The lambda needs an effectively final copy, because bitmap is
                            // reassigned on each pass of the loop.
                            Bitmap bitmapForPost = bitmap;
                            progressHandler.post(() -> {
                                showBitmap(thisFileLoadItem.holder, bitmapForPost, thisFileLoadItem.photoObject);
                            });
                            // The item is removed only after its result is posted. The queue stays
                            // non-empty while it loads, so getView does not start a second thread
                            // for it; emptying it and ending this thread are one step.
                            synchronized (fileLoadItems) {
                                fileLoadItems.remove(thisFileLoadItem);
                                moreItems = !fileLoadItems.isEmpty();
                            }
                        }
                    }).start();
                }

            }
        }
        return photoView;
    }

    /**
     * Runs on the main thread. A null bitmap leaves the current image in place. The tint shows the
     * selection state, and the tag is set last so that a later getView can recognise this view as
     * already showing the photo.
     */
    private void showBitmap(Holder holder, Bitmap bitmap, PhotoObject onePhoto) {
        if (bitmap != null) {
            holder.img.setImageBitmap(bitmap);
        }
        if (onePhoto.photoSelected()) {
            holder.img.setColorFilter(Color.argb(64, 128, 0, 0));
        } else {
            holder.img.setColorFilter(Color.argb(0, 0, 0, 0));
        }
        holder.img.setTag(getPhotoTag(onePhoto));
    }

    /**
     * On a worker thread, clears every date divider and sets every other entry to selectState. It
     * then gives entry 0 selectState again, so that entry ends with selectState even though it is
     * a divider, and posts a redraw to the main thread.
     */
    public void selectAllDates(boolean selectState) {
        new Thread(() -> {
            for (PhotoObject photoObject : photoObjects) {
                if (photoObject.photoType.isDate) photoObject.setPhotoSelected(false);
                else photoObject.setPhotoSelected(selectState);
                photoObjects.get(0).setPhotoSelected(selectState);   // _All Dates_ toggles None or All photographs
            }
            progressHandler.post(this::finishedSelectAllDates);
        }).start();
    }

    private void finishedSelectAllDates() {
        notifyDataSetInvalidated();
    }

    /**
     * Flips the selection of one entry on a worker thread. For a date divider, every entry on the
     * same calendar day, including the divider, takes the divider's new state. A redraw is then
     * posted to the main thread.
     */
    public void toggleItem(int position) {
        new Thread(() -> {
            PhotoObject onePhoto = photoObjects.get(position);
            if (!onePhoto.photoSelected()) {
                onePhoto.setPhotoSelected(true);
                if (onePhoto.photoType.isDate) togglePhotosByDate(position, true);
            } else {
                onePhoto.setPhotoSelected(false);
                if (onePhoto.photoType.isDate) togglePhotosByDate(position, false);
            }
            progressHandler.post(this::finishedToggleItem);
        }).start();
    }

    private void finishedToggleItem() {
        notifyDataSetInvalidated();
    }

    /**
     * Moves the divider's date and each entry's date to 23:59:59 of their own day, in the default
     * time zone, so the hour, minute and second do not affect the match. Entries whose adjusted
     * instants are equal take selectionState.
     */
    private void togglePhotosByDate(int position, boolean selectionState) {
        Calendar calendar = Calendar.getInstance();
        PhotoObject onePhoto = photoObjects.get(position);
        if (onePhoto.photoType.isDate) {
            calendar.setTime(onePhoto.dateDigitised());
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            Date calendarDate = calendar.getTime();

            // Scans the whole list, not just the entries after the divider, so matches are found
            // wherever they sit.
            for (int ii = 0; ii < photoObjects.size(); ii++) {
                PhotoObject thisPhoto = photoObjects.get(ii);
                calendar.setTime(thisPhoto.dateDigitised());
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                Date photoDayEnd = calendar.getTime();
                if (photoDayEnd.getTime() == calendarDate.getTime()) {
                    thisPhoto.setPhotoSelected(selectionState);
                }
            }
        }
    }

    /**
     * Clears every entry, dividers included, off the main thread, then posts the redraw.
     */
    public void unselectAllPhotos() {
        new Thread(() -> {
            for (PhotoObject onePhoto : photoObjects) {
                onePhoto.setPhotoSelected(false);
            }
            progressHandler.post(this::finishedUnselectAllPhotos);
        }).start();
    }

    private void finishedUnselectAllPhotos() {
        notifyDataSetInvalidated();
    }

    /**
     * Dividers are not counted, so the result is the number of selected photos and videos only.
     */
    public int getSelectedCount() {
        int numberSelected = 0;
        for (PhotoObject onePhoto : photoObjects) {
            if (!onePhoto.photoType.isDate) {
                if (onePhoto.photoSelected()) {
                    ++numberSelected;
                }
            }
        }
        return numberSelected;
    }

    /**
     * Tries three sources in order: the JPEG thumbnail stored in the EXIF data, a 128-pixel-wide
     * thumbnail taken from the decoded file, or for videos a 96x96 frame thumbnail labelled as a
     * video. An IOException gives null.
     */
    public Bitmap getLocalThumbnail(DirectoryEntry localPhoto) {

        try {
            if (!isVideo(localPhoto.mimeType)) {

                final ExifInterface exif = new ExifInterface(localPhoto.filePath);
                byte[] imageData = exif.getThumbnail();
                if (imageData != null) return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Reads only the width and height from the file, to work out the thumbnail's
                // aspect ratio without decoding the pixels.
                BitmapFactory.decodeFile(localPhoto.filePath, options);

                int fixedWidth = 128;
                // Keeps the aspect ratio at a fixed width of 128: for example, 4000x3000 gives
                // 3000*128/4000 = 96, so the result is 128x96.
                int adjustedHeight = (options.outHeight * fixedWidth / options.outWidth);

                // extractThumbnail decodes the full-size file and centre-crops and scales it to
                // fixedWidth x adjustedHeight.
                Bitmap croppedThumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(
                        localPhoto.filePath), fixedWidth, adjustedHeight);

                if (croppedThumbnail != null) {
                    Matrix matrix = new Matrix();
                    matrix.setRectToRect(
                            new RectF(0, 0, croppedThumbnail.getWidth(), croppedThumbnail.getHeight()),
                            new RectF(0, 0, fixedWidth, adjustedHeight),
                            Matrix.ScaleToFit.CENTER
                    );
                    // The scaled copy is kept and the cropped source is recycled to free its
                    // pixels at once.
                    Bitmap image = Bitmap.createBitmap(croppedThumbnail, 0, 0, croppedThumbnail.getWidth(), croppedThumbnail.getHeight(), matrix, true);
                    croppedThumbnail.recycle();
                    return image;

                } else {
                    return null;
                }
            } else {
                Size thumbnailSize = new Size(96, 96);
                Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(new File(localPhoto.filePath), thumbnailSize, null);
                return showAsVideo(videoThumbnail);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Video Uris get a labelled frame from createVideoThumbnail. Images are read twice from the
     * content resolver: once for EXIF data, to choose a power-of-two subsample and detect a
     * 180-degree orientation, and once to decode the pixels. Any exception in the image path gives
     * null.
     */
    public Bitmap getThumbnailFromUri(DirectoryEntry localPhoto) {
        final Uri photoUri = localPhoto.documentUri;
        if (isVideo(localPhoto.mimeType)) {
            return showAsVideo(createVideoThumbnail(mContext, photoUri));
        } else {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                boolean rotate_180 = false;
                try (InputStream inputStream = BaseApplication.contentResolver().openInputStream(photoUri)) {
                    if (inputStream != null) {
                        try {
                            // Reading EXIF consumes this stream, which is why a fresh stream is
                            // opened for the decode. EXIF failures are ignored, so the image still
                            // decodes at full size and without rotation.
                            ExifInterface exif = new ExifInterface(inputStream);
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                            rotate_180 = orientation == ExifInterface.ORIENTATION_ROTATE_180;
                            int imageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 128);
                            // If the size tags are missing, the defaults 128x96 give 128*96*2 =
                            // 24576, which is below the threshold, so no subsampling is done.
                            int imageHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 96);

                            final int maxHeightOrWidth = 128;
                            // Scales by whichever side is further from 128. For 4000x3000,
                            // |3000-128| = 2872 is less than |4000-128| = 3872, so the width is
                            // used.
                            boolean scaleByHeight = Math.abs(imageHeight - maxHeightOrWidth) >= Math.abs(imageWidth - maxHeightOrWidth);
                            // only large images are subsampled, by a power of two
                            if ((imageWidth * imageHeight * 2) >= 80000) {
                                // For 4000x3000: 4000/128 = 31.25, log2 is about 4.97, the floor
                                // is 4, so inSampleSize is 16 and the decode is about 250x187.
                                double potentialSampleSize = (scaleByHeight) ? (double) imageHeight / maxHeightOrWidth : (double) imageWidth / maxHeightOrWidth;
                                bounds.inSampleSize = (int) Math.pow(2d, Math.floor(Math.log(potentialSampleSize) / Math.log(2d)));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                try (InputStream inputStream = BaseApplication.contentResolver().openInputStream(photoUri)) {
                    bounds.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, bounds);
                    if (bitmap != null) {
                        // Only ORIENTATION_ROTATE_180 is corrected; other EXIF orientations are
                        // decoded as stored.
                        if (rotate_180) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(180);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                                    matrix, true);
                        }
                    }
                    return bitmap;
                }
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Draws the word "Video" in red, bold, on the given bitmap itself, so the bitmap must be
     * mutable. For a 96-pixel-high frame, the text is 32 px with its baseline at y = 48. Null
     * passes through as null.
     */
    Bitmap showAsVideo(Bitmap bitmap) {
        if (bitmap == null) return null;
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // text size in pixels
        paint.setTextSize(bitmap.getHeight() / 3f);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        // draw text at the left edge, half way down
        float x = 5, y = bitmap.getHeight() / 2f;
        canvas.drawText("Video", x, y, paint);

        return bitmap;
    }

    /**
     * Frame time -1 lets the retriever pick a representative frame. The frame is centre-cropped to
     * 64x64, and OPTIONS_RECYCLE_INPUT frees the full frame. Any Throwable gives null.
     */
    public static Bitmap createVideoThumbnail(Context context, Uri uri) {
        try (MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever()) {
            mediaMetadataRetriever.setDataSource(context, uri);
            Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(-1);
            if (bitmap == null) {
                return null;
            } else {
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, 64, 64, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
            return bitmap;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Compares ignoring case and also accepts the bare extension ".mp4"; any other string counts
     * as an image.
     */
    private static boolean isVideo(String mimeType) {
        return mimeType.equalsIgnoreCase("video/wav")
                | mimeType.equalsIgnoreCase("video/mp4")
                | mimeType.equalsIgnoreCase(".mp4");
    }

    /**
     * The key stored in an ImageView's tag: the camera object's name, else the document Uri
     * string, else the file path. A date divider, which has neither source, gets "".
     */
    private static String getPhotoTag(PhotoObject onePhoto) {
        if (onePhoto.mtpObjectInfo() != null) return onePhoto.mtpObjectInfo().getName();
        else if (onePhoto.directoryEntry() != null) {
            if (onePhoto.directoryEntry().documentUri != null)
                return onePhoto.directoryEntry().documentUri.toString();
            else return onePhoto.directoryEntry().filePath;
        } else return "";
    }
}
