/*
 * Fetches an image URL on a background thread and decodes it into bitmap. On the UI thread it then
 * hands the task itself to listener.putValue, so the receiver reads bitmap, url and imageView from
 * it. downloadBitmap catches its own errors and returns null. A failed fetch or undecodable data
 * therefore shows up as a null bitmap while the result code stays 1.
 */
package com.ixvebex.vokTrainer.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a bitmap in the background and hands it to the listener.
 */
public class ImageDownloadTask extends AsyncTask<String, Integer, Long> {

    public String url;
    public Bitmap bitmap;
    /**
     * Never set here; callers assign it, and reset clears it along with url and bitmap.
     */
    public ImageView imageView;

    private ResultListener listener;

    public ImageDownloadTask(String url, ResultListener listener){
        super();
        this.url=url;
        this.bitmap=null;

        this.listener=listener;
    }

    /**
     * Clears url, bitmap and imageView but keeps the listener.
     */
    public void reset(){
        url=null;
        bitmap=null;
        imageView=null;
    }

    protected void onProgress(Integer... progress) {
    }

    protected void onDownloadFinished(Long result) {
        if (isCancelled())
            this.bitmap=null;

        if (listener!=null) {
            listener.putValue(result, this);
        }
    }

    protected Long doInBackground(String... path) {
        Long returnValue=1L;


        try {
            bitmap = downloadBitmap(url);
        } catch (Exception e) {
            returnValue=0L;
        }

        return returnValue;
    }

    private Bitmap downloadBitmap(String url) {
        Bitmap returnValue=null;
        InputStream is = null;
        BufferedInputStream bis=null;
        try{

            URLConnection conn= new URL(url).openConnection();

            conn.connect();
            is = conn.getInputStream();
            bis = new BufferedInputStream(is);

            try {
                // decodeStream returns null when the bytes are not a decodable image.
                returnValue = BitmapFactory.decodeStream(bis);
            }
            finally {
                // Close the input stream
                bis.close();
                is.close();
            }
        }catch(Exception e){
            ResultListener.logError("Error getting the image from server : " + e.getLocalizedMessage());
        }

        return returnValue;
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        onProgress(values);
    }

    @Override
    protected void onPostExecute(Long result) {
        onDownloadFinished(result);
    }



}
