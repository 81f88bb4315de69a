/*
 * Polls DownloadManager on a background thread for one download id until its status is successful
 * or failed. It then reports to the listener on the UI thread. doInBackground returns 666 when
 * either of those statuses is seen, and 0 when an exception ends the polling. onPostExecute passes
 * that value to listener.putValue with no payload.
 */
package com.ixvebex.vokTrainer.download;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.AsyncTask;

/**
 * Polls the download manager until the given download succeeds or fails.
 */
public class DownloadMonitorTask extends AsyncTask<String, Integer, Long> {

    DownloadManager downloadManager;
    long downloadId;
    ResultListener listener;

    public DownloadMonitorTask(DownloadManager downloadManager, long downloadId, ResultListener listener){
        super();
        this.downloadManager=downloadManager;
        this.downloadId=downloadId;

        this.listener=listener;
    }

    protected void onProgress(Integer... progress) {

        if (listener!=null) {
            listener.setProgress(progress[0]);
        }

    }

    protected void onStatusDone(Long result) {
        if (listener!=null) {
            listener.putValue(result, null);
        }
    }

    /**
     * The path arguments are not read; the id and manager come from the constructor.
     */
    protected Long doInBackground(String... path) {
        Long returnValue=1L;


        try {
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadId);
            boolean downloading = true;

            // Each pass runs a fresh query and closes its cursor in finally, so no cursor stays
            // open between passes. A pending or running status simply loops again.
            while (downloading) {
                Cursor cursor = downloadManager.query(q);
                cursor.moveToFirst();
                try {

                    int statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(statusColumnIndex);
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        returnValue=666L;
                        downloading = false;
                    }

                } finally {
                    cursor.close();
                }


            }
        } catch (Exception e) {
            // The try wraps the whole loop, so any exception from the query or cursor also stops
            // the polling.
            ResultListener.logError("CDownloadSystemObserver::Exception " + e.getLocalizedMessage());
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
        onStatusDone(result);
    }



}
