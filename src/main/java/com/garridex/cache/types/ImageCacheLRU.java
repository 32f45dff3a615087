/*
 * Fetches images by URI, resizes them, and keeps the resized result in a DiskLruCache under a key
 * made of the hashed URI plus the requested size. Each public getter checks the disk cache first
 * and downloads only on a miss. The download branch scales the image, stores it, and returns it.
 * Whole-image requests download through the HttpClient and decode a fully buffered body.
 * Height-only requests stream through HttpURLConnection into a temp file, measure the bounds,
 * subsample, then scale. When the disk cache could not open, every call downloads again and Uri
 * requests yield null.
 */
package com.garridex.cache.types;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;

import com.garridex.providers.HTTPClientFactory;
import com.garridex.util.FileUtils;
import com.garridex.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class ImageCacheLRU {
    
    private Context cx;
    private DiskLruCache dlc;
    private HttpClient hc;
    private ConnectivityManager cm;

    
    public ImageCacheLRU(Context cx) throws IOException {
        this.cx = cx;
        // 128 MiB limit. openCache returns null when the directory is unusable or free space isn't
        // above that limit; images are then downloaded on every call and no file Uri is given.
        dlc = DiskLruCache.openCache(cx, DiskLruCache.getDiskCacheDir(cx, cx.getPackageName()), 1024*1024*128);
        // This client is used only by downloadImage. downloadImageAsStream opens its own
        // connection with 15-second timeouts.
        hc = HTTPClientFactory.createHttpClient(60000, 60000);
        cm = (ConnectivityManager) cx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    
    /**
     * On a miss the image is fetched at full size and shrunk to fit the request. It is never
     * enlarged.
     */
    public Bitmap getImage(Uri uri, int width, int height) throws ClientProtocolException, IOException {
        
        String scaledKey = Utils.getHashedKey(uri.toString())+width+height;
        Bitmap bmp = getBitmapFromCache(scaledKey);

        if (bmp == null) {
            bmp = downloadAndPutBitmapInCache(uri, width, height);
        }
        return bmp;
    }
    
    
    /**
     * Goes through the streamed path, which keeps the aspect ratio and fixes only the height.
     */
    public Bitmap getImageScaledToHeight(Uri uri, int height) throws ClientProtocolException, IOException {
        
        String scaledKey = Utils.getHashedKey(uri.toString())+height;
        Bitmap bmp = getBitmapFromCache(scaledKey);

        if (bmp == null) {
            Log.v("ImageCacheLRU", "Downloading:"+uri.toString());
            bmp = downloadAndPutBitmapScaledToHeightInCache( uri, height);
        }
        else 
        {
            Log.v("ImageCacheLRU", "Retrieved from cache:"+uri.toString());
        }
        return bmp;
    }
    
    /**
     * The result is a file Uri inside the disk cache directory, so it exists only while dlc is
     * open and the write succeeded.
     */
    public Uri getImageUri(Uri uri, int width, int height) throws ClientProtocolException, IOException {
        
        String scaledKey = Utils.getHashedKey(uri.toString())+width+height;
        Uri imageUri = getBitmapUriFromCache(scaledKey);
        if (imageUri == null) {
            imageUri = downloadAndPutBitmapInCacheAndGenerateUri(uri, width, height);
        }
        return imageUri;
    }

    private  Bitmap downloadAndPutBitmapScaledToHeightInCache(Uri uri,int height) 
            throws ClientProtocolException, IOException
    {
        // One fixed name in the app's internal cache directory is reused by every call, and the
        // file is deleted once decoded.
        final String filename = "tempfileimg";
        
        
        
        // Download to a temp file, then load up the image's dimensions not the image itself
        InputStream is = null;
        File tempFile = null;
        try { 
            is = downloadImageAsStream(uri);
            // A null stream means no active network or a failed request. Nothing is written in
            // that case.
            if (is == null)
                return null;

            tempFile = new File(cx.getCacheDir(), filename+".temp");
            
            FileUtils.writeAll(is, tempFile);

        } catch (Exception ex) {
            Log.e("ImageCacheLRU", "Failed to retrieve image", ex);
            return null;
        }
        
        finally {
            if (is != null)
                is.close();
        }
        
        InputStream in = new FileInputStream(tempFile);
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels, so
            // large images can be measured before a sample size is chosen.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        
        int inWidth = options.outWidth;
        int inHeight = options.outHeight;
        
        // Data BitmapFactory cannot parse leaves non-positive dimensions, so it is rejected and
        // the temp file removed.
        if ((inHeight < 1) || (inWidth < 1)) {
            Log.e("ImageCacheLRU", "Width or Height of image is 0");
            tempFile.delete();
            return null;
        }
        
        InputStream ins = new FileInputStream(tempFile);
        Bitmap roughBitmap;
        try {
            options = new BitmapFactory.Options();
            
            // This is integer division: a source height of 1000 with a target of 300 gives 3. The
            // decoder rounds that down to a power of two (2), producing a rough bitmap 500 px
            // high. Values below 1 are treated as 1.
            int scale = inHeight / height;
            options.inSampleSize = scale;
            roughBitmap = BitmapFactory.decodeStream(ins, null, options);
        } finally {
            in.close();
            ins.close();
        }
        tempFile.delete();
        
        if (roughBitmap == null)
            return null;
        
        float[] values = new float[9];
        Matrix m = new Matrix();
        RectF inRect = new RectF( 0.0f, 0.0f, roughBitmap.getWidth(), roughBitmap.getHeight() );
        // The scale comes from the original height, not the rough one. For a 800x1000 source with
        // height 300, newScale is 3.333 and outRect is 240x300. The rough 400x500 maps with CENTER
        // at min(240/400, 300/500) = 0.6, so values[0] is 0.6.
        float newScale = (float) inHeight / height;
        if( newScale != 0.0f )
        {
            RectF outRect = new RectF( 0.0f, 0.0f, inWidth / newScale, height );                  
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
            m.getValues(values);
        }
        
        // The width is the rough width times the matrix x-scale (400*0.6 = 240) and the height is
        // exactly the requested one, so the aspect ratio is kept.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(roughBitmap, (int)(roughBitmap.getWidth() * values[0]), height, true);

        // sameAs compares size, config and pixels. When scaling changed nothing, the returned
        // bitmap may be the source object itself, so the source is kept.
        if (!resizedBitmap.sameAs(roughBitmap)) {
            roughBitmap.recycle();
        }
        
        // This key is the height-only key that getImageScaledToHeight looks up. DiskLruCache
        // hashes it again into the file name.
        if (dlc != null)
            dlc.put(Utils.getHashedKey(uri.toString())+height, resizedBitmap);
            
        return resizedBitmap;
    }
    
    private Bitmap downloadAndPutBitmapInCache(Uri uri, int width, int height) throws ClientProtocolException, IOException {
        
        int widthToSet = width;
        int heightToSet = height;
       
        Bitmap origbmp = downloadImage(uri);
        
        if (origbmp != null)
        {
            widthToSet = origbmp.getWidth();
            heightToSet = origbmp.getHeight();
           
            // Each side is clamped on its own. A 1200x900 image requested at 400x400 becomes
            // 400x400, while 300x200 stays 300x200 because it is never enlarged.
            if (widthToSet > width)
                widthToSet = width;
            if (heightToSet > height)
                heightToSet = height;
            
            // Stored under the requested size key, the one getImage looks up. With a non-positive
            // requested side, the download is stored unscaled.
            if ( (widthToSet > 0) && (heightToSet > 0) ) {
                origbmp = scaleLocalImage(origbmp, widthToSet, heightToSet);
            }
            if (dlc != null)
                dlc.put(Utils.getHashedKey(uri.toString())+width+height, origbmp);
        }
        
        return origbmp;
    }
            
    private Uri downloadAndPutBitmapInCacheAndGenerateUri(Uri uri, int width, int height) throws ClientProtocolException, IOException {
        
        int widthToSet = width;
        int heightToSet = height;
        
        // Clamping below runs only when the download succeeded. The requested width and height
        // form the key, the one getImageUri looks up.
        Bitmap origbmp = downloadImage(uri);
        
        if (null != origbmp)
        {
            // Clamping to the original size prevents upscaling, as in downloadAndPutBitmapInCache.
            if (widthToSet>origbmp.getWidth())
                widthToSet = origbmp.getWidth();
            
            if (heightToSet>origbmp.getHeight())
                heightToSet = origbmp.getHeight();
            
        }
        
        String key = Utils.getHashedKey(uri.toString()) + width + height;
        // When the download failed, origbmp is null, and DiskLruCache.put catches the resulting
        // write failure and deletes the file. This key had no file or entry, since getImageUri
        // missed, so the lookup below yields null.
        if ((widthToSet > 0) && (heightToSet > 0) && (null != origbmp))
        {
            Bitmap bm = scaleLocalImage(origbmp, widthToSet, heightToSet);
            if (dlc != null)
                dlc.put(key, bm);
            return getBitmapUriFromCache(key);
        }
        else
        {
            if (dlc != null)
                dlc.put(key, origbmp);
            return getBitmapUriFromCache(key);
        }
    }
    
    /**
     * Returns null without a network or on any HTTP, IO or decode failure. Those errors are logged
     * in the catch below, not thrown.
     */
    public Bitmap downloadImage(Uri uri) throws ClientProtocolException, IOException
    {
        Bitmap bitmap = null;
        if (CacheUtils.isNetworkAvailable(cm)) 
        {
            HttpGet get = new HttpGet(uri.toString());
            try {

                HttpResponse hr = hc.execute(get);

                StatusLine hs = hr.getStatusLine();
                if (hs.getStatusCode() != HttpStatus.SC_OK) {
                    // The body of a non-200 reply is drained before throwing, so the client can
                    // release the connection. The throw lands in the catch below.
                    EntityUtils.consume(hr.getEntity());
                    throw new HttpResponseException(hs.getStatusCode(), hs.getReasonPhrase());
                }

                HttpEntity ent = hr.getEntity();
                try {
                	InputStream content = ent.getContent();
                	// The whole body is buffered in memory before decoding.
                	ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8 * 1024];
                	
                	int read;
                	while ((read = content.read(buffer)) != -1) {
                		bos.write(buffer, 0, read);
                	}
                	
                	byte[] ba = bos.toByteArray(); // use this array for bitmap reconstruction
				
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Purgeable decoding with shared input lets the system drop pixel memory and
                    // decode again from ba when needed.
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    bitmap = BitmapFactory.decodeByteArray(ba, 0, ba.length, options);
                }
                finally {
                    // Runs after both success and a decode failure, releasing the entity's
                    // connection.
                    ent.consumeContent();
                }
            } catch(Exception e) {
                // Problem downloading the image
                Log.e("ImageCacheLRU", "Error", e);
            }
        }
        
        return bitmap;
    }

	/**
	 * The caller owns the returned stream and must close it. Null means no network, a non-200
	 * reply or a connection error. The connection is disconnected only on failure, so a returned
	 * stream stays readable.
	 */
	public InputStream downloadImageAsStream(Uri uri) throws ClientProtocolException,
			IOException, HttpResponseException {
		
		InputStream stream = null;
		if (CacheUtils.isNetworkAvailable(cm)) {
			String uriString = uri.toString();
			URL url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(15000);
			urlConnection.setReadTimeout(15000);
			try {
				urlConnection.connect();

				if (urlConnection.getResponseCode() != HttpStatus.SC_OK) {
					throw new HttpResponseException(urlConnection.getResponseCode(),
							urlConnection.getResponseMessage());
				}

				stream = urlConnection.getInputStream();
			} catch (Exception e) {
				// Problem downloading the image
				Log.e("Error With URI", "error", e);
				urlConnection.disconnect();
			} 
		}
		return stream;
    }
    
    public Bitmap getBitmapFromCache(String scaledKey) throws IOException {
        // Every hit decodes the stored file again. Without dlc every lookup misses.
        return dlc != null ? dlc.get(scaledKey) : null;
    }
    
    private Uri getBitmapUriFromCache(String scaledKey) throws IOException {
        return dlc != null ? dlc.getURI(scaledKey) : null;
    }

    private static Bitmap scaleLocalImage(Bitmap origbmp, int width, int height) throws ClientProtocolException, IOException {
        
        // Filtering is off here, giving nearest-neighbour scaling, while the height-only path
        // scales with filtering on.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(origbmp, width, height, false);

        if (!resizedBitmap.sameAs(origbmp)) {
            origbmp.recycle();
        }
        return resizedBitmap;
    }
    

}
