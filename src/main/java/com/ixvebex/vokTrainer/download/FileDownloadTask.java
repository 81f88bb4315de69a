/*
 * Fetches a URL on a background thread, choosing a mode by whether fileName is null. String mode
 * reads the body as text into responseBody. File mode creates the target folder and streams the
 * bytes into a file while publishing progress percentages. downloadFile returns 1 on success and 0
 * after any exception. On the UI thread, progress goes to listener.setProgress and the result,
 * with responseBody, goes to listener.putValue.
 */
package com.ixvebex.vokTrainer.download;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a URL either into a string (no file name given) or into a file.
 */
public class FileDownloadTask extends AsyncTask<String, Integer, Long> {
    File directory;
    String subPath;
    String fileName;

    String url;
    String headerValue;

    String responseBody;

    /**
     * Cleared at the start of each download, then set to "Success" or to the exception text.
     */
    public String resultMessage="";

    ResultListener listener;

    /**
     * A null fileName selects string mode; directory, subPath and headerValue are then not used.
     */
    public FileDownloadTask(String url, String subPath,String fileName, File directory, String headerValue, ResultListener listener){
        super();
        this.url=url;
        this.fileName=fileName;
        this.directory=directory;
        this.listener=listener;
        this.subPath=subPath;
        this.headerValue=headerValue;

    }

    protected void onProgress(Integer... progress) {
        if (listener!=null)
            listener.setProgress(progress[0]);
    }

    protected void onDownloadFinished(Long result) {
        // Nothing is reported for a cancelled task. listener.data is set to this task before
        // putValue, which gives the receiver access to fields such as resultMessage.
        if (listener != null && !isCancelled()) {
            listener.data=this;
            listener.putValue(result, responseBody);
        }


    }

    /**
     * The varargs are ignored; every input comes from the constructor fields.
     */
    protected Long downloadFile(String... path) {
        Long returnValue=1L;
        resultMessage="";
        responseBody=null;

        try {

            if (fileName==null) {
                URL toDownload = new URL(url);

                URLConnection con = toDownload.openConnection();

                InputStream is = con.getInputStream();
                // readLine strips line terminators, so the lines are concatenated with no
                // separators. This mode never sends headerValue.
                BufferedReader in = new BufferedReader(new InputStreamReader(is));

                try {
                    responseBody = "";
                    String line = null;
                    while ((line = in.readLine()) != null)
                        responseBody += line;
                } finally {
                    in.close();
                }

                resultMessage="Success";
            }
            else {
                URL toDownload = new URL(url);

                // directory and subPath are joined as strings, so directory /data/app with subPath
                // /img gives /data/app/img. mkdirs also creates any missing parents.
                File newFolder = new File(directory+subPath, "");
                newFolder.mkdirs();

                File newFile = new File(directory+subPath, fileName);

                URLConnection con = toDownload.openConnection();

                if (headerValue != null) {
                    con.setRequestProperty("x-content", headerValue);
                }

                InputStream is = con.getInputStream();

                BufferedInputStream bis = new BufferedInputStream(is);
                FileOutputStream fos = null;

                try {
                    // available() counts only the bytes readable without blocking and can be 0.
                    // Clamping it to 1 keeps the division below from dividing by zero.
                    double chunkLength = bis.available();
                    if (chunkLength <= 0) chunkLength = 1;

                    double readLength = 0;
                    fos = new FileOutputStream(newFile);

                    byte[] buffer = new byte[8192];

                    int current = 0;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((current = bis.read(buffer)) > 0) {
                        // Progress is measured against that first chunk, so it can pass 100: with
                        // 8192 available and full reads, the third read reports 300.
                        readLength += current;
                        fos.write(buffer, 0, current);
                        int readProgressPercent=(int) Math.round((readLength / chunkLength)*100.0);
                        // Delivered to onProgressUpdate on the UI thread and from there to
                        // listener.setProgress.
                        this.publishProgress(readProgressPercent);
                    }

                    fos.flush();
                } finally {
                    // fos stays null if opening the file threw, so only streams that were opened
                    // are closed. The exception still reaches the outer catch.
                    if (fos != null) fos.close();
                    bis.close();
                }

                resultMessage="Success";
            }

        } catch (Exception e) {
            // Any failure, whether a bad URL, a connection error or a write error, ends here with
            // result 0.
            resultMessage="CDownloadThread::Exception\n"+e.getLocalizedMessage();
            ResultListener.logError(resultMessage);
            returnValue=0L;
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

    @Override
    protected Long doInBackground(String[] strings) {
        return downloadFile(strings);
    }

}
