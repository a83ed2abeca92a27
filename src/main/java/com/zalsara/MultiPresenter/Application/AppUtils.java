/*
 * Static, stateless helpers for an Android app: reading raw resources and streams, copying and
 * saving files, decoding downsampled bitmaps, registering images with MediaStore, turning content
 * Uris into file paths, measuring the display, comparing app versions, checking permissions and
 * classifying file extensions. Several helpers build on one another: createAppDirectories and
 * getUniqueFilePath both resolve paths through getAppStorageDir, and compareVersion and
 * hasWdlSuffix both read the installed version name through getAppVersionName. decodeSampledBitmap
 * relies on calculateInSampleSize running between its two decode passes. getNavigationBarSize
 * combines the two display-size queries, and getPathFromUri falls back to readStreamBytes when
 * MediaStore gives no path.
 */
package com.zalsara.MultiPresenter.Application;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AppUtils {
    /**
     * Read raw resource.
     *
     * @param context
     * @param resourceID
     * @return
     */
    public static String readRawResource(Context context, int resourceID) {
        InputStream inputStream;
        BufferedReader bufferedReader = null;

        // Each line read gets a "\n" appended, so the result always ends with a newline unless the
        // resource is empty, for which "" is returned. On an IOException the text read so far is
        // returned. InputStreamReader is built without a charset, so the platform default encoding
        // applies.
        StringBuilder stringBuilder = new StringBuilder();
        try {
            try {
                inputStream = context.getResources().openRawResource(resourceID);
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                // Closing the BufferedReader in the finally block also closes the wrapped resource
                // stream.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
            } finally {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }


    /**
     * Convert byte
     *
     * @param inputStream
     * @return
     * @throws IOException
     */
    public static byte[] readStreamBytes(InputStream inputStream) throws IOException {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        int len;
        // The loop stops only when read returns -1; a zero-length read writes nothing and loops
        // again. The stream is left open, so the caller must close it.
        while ((len = inputStream.read(buffer)) >= 0) {
            outputStream.write(buffer, 0, len);
        }

        return outputStream.toByteArray();
    }

    /**
     * Save input bitmap in outFile.
     *
     * @param bitmap
     * @param outFile
     * @param quality
     * @return
     */
    public static boolean saveBitmapAsJpeg(Bitmap bitmap, final String outFile, int quality) {
        File file = new File(outFile);
        boolean ret = true;
        OutputStream outStream = null;

        try {

            // Missing parent directories are created first, so that the stream opened below does
            // not fail on an absent folder.
            File fileParent = new File(file.getParent());

            if (!fileParent.exists()) {
                fileParent.mkdirs();
            }

            if (!file.createNewFile())
                return ret;

            outStream = new FileOutputStream(file);
            // quality is passed straight to Bitmap.compress, which takes values from 0 to 100.
            // With a null bitmap the file is created but left empty, and the result stays true.
            if (bitmap != null)
                ret = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
        } catch (FileNotFoundException ex) {
            ret = false;
        } catch (IOException ex) {
            ret = false;
        } finally {
            // do not allow an exception to be thrown if the
            // stream can't be closed
            try {
                if (outStream != null)
                    outStream.close();
            } catch (Throwable t) {
                ret = false;
            }
        }
        return ret;
    }


    /**
     * Add file information to gallery
     *
     * @param context
     * @param filePath
     * @param mimeType
     * @return
     */
    public static Uri addImageToGallery(Context context, final String filePath, final String mimeType) {
        // Both the title and the display name are set to the bare file name. The date taken is the
        // current time in milliseconds.
        File file = new File(filePath);
        String fileName = file.getName();
        return insertImageToMediaStore(context, filePath, fileName, fileName, Calendar.getInstance().getTime().getTime(), mimeType);
    }

    public static Uri insertImageToMediaStore(Context context,
                                              String originalFilename,
                                              String newTitle,
                                              String newFilename,
                                              long imageDate,
                                              String mimeType) {

        ContentResolver contentResolver = context.getContentResolver();
        final ContentValues contentValues = new ContentValues(7);

        contentValues.put(MediaStore.Images.ImageColumns.TITLE, newTitle);
        contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, newFilename);
        contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, imageDate);
        contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);

        // DATA holds the absolute file path of the image, so the new MediaStore row points at the
        // existing file instead of a copy. insert returns the new row's Uri, or null if the
        // provider rejects it.
        contentValues.put(MediaStore.Images.ImageColumns.DATA, originalFilename);

        final Uri result = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

        return result;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        // options must already hold the source size, normally from a decode with
        // inJustDecodeBounds set.
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio;
            final int widthRatio;

            // Only one ratio is used: the height ratio for landscape sources and the width ratio
            // otherwise. For a 4000x3000 source and a 800x600 request, round(3000/600) gives 5.
            // For a 1000x2000 portrait source and a 500x500 request, round(1000/500) gives 2.
            if (width > height) {
                heightRatio = Math.round((float) height / (float) reqHeight);
                inSampleSize = heightRatio;
            } else {
                widthRatio = Math.round((float) width / (float) reqWidth);
                inSampleSize = widthRatio;
            }
        }

        // Rounding can yield 0, as with a 1100x1000 source and a 1000x3000 request, where
        // round(1000/3000) is 0. This line lifts such results to 1, the smallest valid sample
        // size.
        return Math.max(inSampleSize, 1);
    }

    public static void createAppDirectories(Context context) {
        File file;

        // The directory is the one named by getAppStorageDir, and it is created along with any
        // missing parents.
        file = new File(AppUtils.getAppStorageDir(context));
        if( !file.exists() )
            file.mkdirs();
    }


    /**
     * Compare current Version with input target
     * @param inputTarget
     * @return 1 - current Version < input Version
     *         0 - current Version = input Version
     *         -1 - current Version > input Version
     * @throws IOException
     */
    public static int compareVersion(Context context, final String inputTarget) throws IOException{
        // Any ".wdl" marker is stripped first, so a version name of "2.1.0.wdl" is compared as
        // "2.1.0".
        String cur = AppUtils.getVersionWithoutSuffix(context);
        Logger.logFormat("compare current(%s) vs target(%s)", cur, inputTarget);

        String current[] = cur.split("\\.");
        String target[] = inputTarget.split("\\.");

        // Both versions must have the same number of dot-separated parts. For example, "2.1.0"
        // against "2.1" throws instead of padding the shorter version.
        if (current.length != target.length)
            throw new IOException("Illegal version format.");

        try{

            // Parts are compared numerically from left to right, and the first difference decides.
            // Current "2.1.0" against target "2.0.5" returns -1 at the second part, and "2.10"
            // against target "2.9" also returns -1, because 10 > 9 as integers.
            for(int i=0; i<current.length; i++){
                if(Integer.parseInt(target[i]) > Integer.parseInt(current[i]))
                    return 1;

                if(Integer.parseInt(target[i]) < Integer.parseInt(current[i]))
                    return -1;
            }
        }
        catch (NumberFormatException e){
            throw new IOException("Illegal version format.");
        }

        return 0;
    }

    public static int dpToPx(Context ctx, int dp) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        // The cast truncates instead of rounding. At density 2.75, 3 dp gives 8.25 and therefore 8
        // px.
        return (int) (dp * displayMetrics.density);
    }


    public static boolean copyFile(String fromFile, String toFile) {
        boolean success = false;
        FileInputStream fromInStream = null;
        FileOutputStream toOutStream = null;
        try {

            File file = new File(toFile);
            File fileParent = new File(file.getParent());

            if( !fileParent.exists() )
                fileParent.mkdirs();
            // Any existing content of toFile is replaced. A single transferTo call copies from
            // position 0 to the source size.
            fromInStream = new FileInputStream(new File(fromFile));
            toOutStream = new FileOutputStream(new File(toFile));
            FileChannel fromChannel = fromInStream.getChannel();
            FileChannel toChannel = toOutStream.getChannel();
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
            fromInStream.close();
            toOutStream.close();
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // After a failure the streams opened so far are still open; closing again is harmless.
            try {
                if (fromInStream != null) fromInStream.close();
                if (toOutStream != null) toOutStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }


    public static Bitmap decodeSampledBitmap(String imagePath, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, without allocating pixel memory. If
        // the file cannot be decoded, those fields are -1, the sample size becomes 1, and the
        // second pass returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }


    public static int setColorAlpha(int orig, int alpha) {
        int red = Color.red(orig);
        int blue = Color.blue(orig);
        int green = Color.green(orig);
        // The color's RGB channels are kept and only the alpha is replaced. Color.argb expects
        // each channel in 0..255. For example, 0xFF112233 with alpha 0x80 becomes 0x80112233.
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Real display size even app run on devices that has navigation bar.
     *
     * @param context
     * @return
     */
    public static Point getRealDisplaySize(Context context) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point ret = new Point();
        // From API 17, getRealSize reports the full panel size, including system decorations. On
        // API 14–16 the raw size is read by reflection, and any failure there leaves the point at
        // (0,0). Below API 14 the result is always (0,0).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(ret);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                ret.x = (Integer) mGetRawW.invoke(display);
                ret.y = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                // Nothing
            }
        }
        return ret;
    }

    public static Point getDisplaySize(Context context){
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point ret = new Point();
        // getSize reports the area available to the app, which excludes system decorations such as
        // a navigation bar.
        display.getSize(ret);
        return ret;
    }

    public static Point getNavigationBarSize(Context context){
        Point displaySize = getDisplaySize(context);           // OS provide display size without navigation bar
        Point realDisplaySize = getRealDisplaySize(context);    // actual display size

        // The bar's position is inferred from which dimension is short. A 1794x1080 app area on a
        // 1920x1080 panel gives (126, 1080). A 1080x1920 area on a 1080x2040 panel gives (1080,
        // 120). When neither dimension is short, including when the real size is (0,0), the result
        // is (0,0).
        if(displaySize.x < realDisplaySize.x)                       // device with navigation bar at right side
            return new Point(realDisplaySize.x - displaySize.x, displaySize.y);

        if(displaySize.y < realDisplaySize.y)                       // device with navigation bar at bottom side.
            return new Point(displaySize.x, realDisplaySize.y - displaySize.y);

        return new Point();

    }


    public static String getFileExtension(String inFile) {
        if (inFile == null)
            return null;

        // Only the text after the last dot is returned. "archive.tar.gz" gives "gz", ".bashrc"
        // gives "bashrc", and a name with no dot gives "". A null input returns null.
        int dotPos = inFile.lastIndexOf(".");
        if (dotPos != -1) {
            return inFile.substring(dotPos + 1);
        }

        return "";
    }

    public static String readFileHeader(File file)
    {
        // Null or empty files yield null. Otherwise the first 8 bytes are decoded as US-ASCII, for
        // comparing against format signatures.
        if(null == file || file.length() == 0)
            return null;

        byte[] result = null;
        byte[] temp = new byte[8];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        String header = null;
        try
        {
            InputStream is = new FileInputStream( file );
            is.read(temp, 0, 8);
            bos.write( temp );
            result = bos.toByteArray();
            is.close();
            bos.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return null;
        }

        try
        {
            header = new String(result, "US-ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return header;
    }

    public static String getPathFromUri(Context context, Uri uri){
        String result;
        String scheme = uri.getScheme();
        // A null or "file" scheme returns the Uri's path as it is. Any scheme other than "content"
        // returns null.
        if( scheme != null && !scheme.equals("file") ){
            if( scheme.equals("content") ){
                String filename = null;
                String path = null;
                ContentResolver contentResolver = context.getContentResolver();
                if(contentResolver == null)
                    return null;

                // Both DISPLAY_NAME and DATA are read from the first row only. Column indexes
                // below 0 mean the provider has no such column, and the value then stays null.
                Cursor cursor = contentResolver.query(uri, null, null, null, null);
                if( cursor != null ){
                    if(cursor.moveToFirst()) {
                        int filenameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        if (filenameIndex >= 0)
                            filename = cursor.getString(filenameIndex);

                        int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        if (dataIndex >= 0)
                            path = cursor.getString(dataIndex);
                    }
                    cursor.close();
                }

                // A non-empty DATA column is returned as the direct file path. Otherwise the
                // content is copied into the app's cache directory.
                if( path != null && path.length() != 0){
                    result = path;
                }
                else{

                    Logger.logFormat("failed to get file path from MediaStore..");
                    try {
                        File cacheDir = context.getCacheDir();
                        // getName keeps only the last name segment, which comes from the display
                        // name or else from the Uri's last path segment. A cached file with the
                        // same name is overwritten.
                        String cacheName = new File(filename != null ? filename : uri.getLastPathSegment()).getName();
                        File cacheFile = new File(cacheDir, cacheName);
                        File cacheParent = cacheFile.getCanonicalFile().getParentFile();
                        // The name is accepted only if its canonical parent is exactly the cache
                        // directory. For example, ".." resolves to the cache directory's own
                        // parent and is rejected with FileNotFoundException, which makes the
                        // method return null.
                        if (cacheParent == null || !cacheParent.equals(cacheDir.getCanonicalFile()))
                            throw new FileNotFoundException("Invalid file name: " + cacheName);

                        // A failed open or copy leaves result null, because both exception types
                        // are caught below; the streams are closed either way. available() tells
                        // only what can be read at once, so readStreamBytes reads to the end.
                        try (InputStream inputStream = contentResolver.openInputStream(uri);
                             OutputStream outputStream = new FileOutputStream(cacheFile)) {
                            outputStream.write(readStreamBytes(inputStream));
                        }

                        result = cacheFile.getAbsolutePath();
                    } catch (FileNotFoundException e) {
                        result = null;
                    } catch (IOException e) {
                        result = null;
                    }
                }
            }
            else
            {
                result = null;
            }
        }
        else{
            result = uri.getPath();
        }

        return result;

    }


    /**
     * Get app storage folder and folder name are app name.
     *
     * @param context
     * @return
     */
    public static String getAppStorageDir(Context context) {
        // The path is the external storage root followed by the app_name string resource, with no
        // trailing separator.
        return Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.app_name);
    }


    /**
     * Rule for file name is,
     * filename = 'temp.jpg'
     * <p>
     * temp.jpg       -> temp-1.jpg
     * temp_temp.jpg  -> temp_temp-1.jpg
     *
     * @return
     */
    public static String getUniqueFilePath(Context context, String filename) {
        String ext = AppUtils.getFileExtension(filename);
        // Only the last extension is split off. "a.b.jpg" keeps "a.b" as its base and "jpg" as its
        // extension, and a name with no dot gets no extension appended.
        if (filename.lastIndexOf(".") != -1)
            filename = filename.substring(0, filename.lastIndexOf("."));

        String directory = AppUtils.getAppStorageDir(context);
        String path = directory + "/" + filename;

        if (ext != null && ext.length() > 0)
            path += "." + ext;

        File f = new File(path);
        int i = 1;
        // Suffixes are tried in order from 1 until no file exists at the candidate path. If
        // temp.jpg and temp-1.jpg exist, the result is temp-2.jpg. The path is only computed and
        // is not reserved, so a file can still be created there before the caller uses it.
        while (f.exists()) {
            path = directory + "/" + filename + "-" + i;
            if (ext != null && ext.length() > 0)
                path += "." + ext;

            i++;
            f = new File(path);
        }
        return path;
    }


    public static String getAppVersionName(Context context){
        PackageManager manager = context.getPackageManager();
        String versionName;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package cannot be found, the empty string is returned, so callers get "" and
            // never null.
            versionName = "";
        }
        return versionName;
    }

    public static String getVersionWithoutSuffix(Context context){
        // Every occurrence of ".wdl" is removed, not only a trailing one.
        return getAppVersionName(context).replace(".wdl", "");
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            // The check stops at the first permission that is not granted. An empty permission
            // list returns true.
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    public static boolean isNcp(String ext) {
        // Extensions are matched case-insensitively and without a leading dot, so "NCP" matches
        // and ".ncp" does not. The same holds for the image and PDF checks below.
        return ext != null && ext.toLowerCase().equals("ncp");
    }

    public static boolean isExternalStorageReadable(){
        File root = Environment.getExternalStorageDirectory();
        // The method checks only that the external storage root exists and can be read by this
        // process.
        return root != null && root.canRead();
    }

    public static boolean isImageExtension(String ext){
        // Only the five listed raster formats count as images. For example, "webp" returns false.
        return ext != null && (ext.toLowerCase().equals("jpeg")
                ||ext.toLowerCase().equals("jpg")
                ||ext.toLowerCase().equals("bmp")
                ||ext.toLowerCase().equals("png")
                ||ext.toLowerCase().equals("gif"))
                ;
    }

    public static boolean isPdfExtension(String ext) {
        return ext != null && (ext.toLowerCase().equals("pdf"));
    }

    public static boolean isSameDay(Date input)
	{
		Date today = new Date();
		// Both dates are formatted in the default time zone, so two instants count as the same day
		// when their local calendar dates match.
		SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyy-MM-dd");
		String dayString = sdfFormat.format(input);
		String todayString = sdfFormat.format(today);

		// Today
		return (dayString.equals(todayString));
	}

    public static boolean hasWdlSuffix(Context context){
        // Unlike getVersionWithoutSuffix, which removes ".wdl" anywhere, this test looks only at
        // the end of the version name.
        return getAppVersionName(context).endsWith(".wdl");
    }

}
