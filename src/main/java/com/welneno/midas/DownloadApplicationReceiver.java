/*
 * Waits for the system's download-complete broadcast and, when it concerns the one download whose
 * id was passed to setDownloadId, reads that download's status from DownloadManager. If the
 * download succeeded, it launches the package installer on the downloaded file. Completions of
 * other downloads, failed downloads and empty query results are ignored once the cursor is closed.
 */
package com.welneno.midas;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class DownloadApplicationReceiver extends BroadcastReceiver {

    /**
     * Id returned by DownloadManager.enqueue; it stays 0 until setDownloadId is called.
     */
    private long mDownloadId;
    /**
     * Must match the authority of a FileProvider registered for the app, or getUriForFile throws.
     */
    private final String AUTHORITY = "com.welneno.midas.br88.fileprovider";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            // Every download's completion shares this broadcast, so only the id that was enqueued
            // goes on to the status query.
            if (downloadId == getDownloadId()) {
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cur = downloadManager.query(query);

                if (cur.moveToFirst()) {
                    int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == cur.getInt(columnIndex)) {

                        // COLUMN_LOCAL_URI holds a file URI, and its path becomes the File handed
                        // to the installer.
                        String uriString = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        cur.close();
                        Uri localUri = Uri.parse(uriString);


                        Uri uri = null;
                        File file = new File(localUri.getPath());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(context, AUTHORITY, file);
                        } else {
                            uri = Uri.fromFile(file);
                        }
                        Intent install = new Intent(Intent.ACTION_VIEW, uri);
                        install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        install.setDataAndType(uri, "application/vnd.android.package-archive");
                        install.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // setFlags above replaces every earlier flag, so the read grant is added
                        // again here so that the installer can open the content URI.
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(install);
                    } else {
                        cur.close();
                    }
                } else {
                    cur.close();
                }
            }
        }

    }

    public void setDownloadId(long downloadId) {
        this.mDownloadId = downloadId;
    }

    public long getDownloadId() {
        return mDownloadId;
    }

}
