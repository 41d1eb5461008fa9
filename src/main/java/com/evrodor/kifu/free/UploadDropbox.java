package com.evrodor.kifu.free;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.UploadRequest;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Progress is published in bytes sent. The result is true only when upload() returned.
 */
public class UploadDropbox extends AsyncTask<Void, Long, Boolean> {

    private DropboxAPI<?> mApi;
    private String mPath;
    private File mFile;

    private long mFileLen;
    private String mErrorMsg;
    private final ProgressDialog mDialog;

    private Context mContext;
    private String Language;
    private UploadRequest mRequest;

    public UploadDropbox(Context context, DropboxAPI<?> api,
                              String dropboxPath, File file) {
        // Use the application context so that the Activity context is not leaked.

        mContext = context.getApplicationContext();
        // The length taken here is the divisor for percentages. The request reads the length again
        // when it runs.
        mFileLen = file.length();
        mApi = api;
        mPath = dropboxPath;
        mFile = file;
        Language= Locale.getDefault().getLanguage();
        Log.d( "K", "Language=" + Language);

        Log.d("K","UploadDropbox dropboxPath='"+dropboxPath+"'");

        // The dialog is shown from the constructor, so the task must be built on the UI thread.
        mDialog = new ProgressDialog(context);
        mDialog.setMax(100);
        // 「読み込み中」ダイアログの設定
        mDialog.setMessage( "Uploading... " + dropboxPath );
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setProgress(0);
        // Cancel before the request exists does nothing. An abort afterwards ends in the "Upload
        // canceled" branch.
        mDialog.setButton("Cancel", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The request may not have been created yet
                if (mRequest != null) {
                    mRequest.abort();
                }
            }
        });
        mDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // By creating a request, we get a handle to the putFile operation,
        // so we can cancel it later if we want to
        try (FileInputStream fis = new FileInputStream(mFile)) {
            String path = mPath;
            // An existing file at the same Dropbox path is replaced.
            mRequest = mApi.putFileOverwriteRequest(path, fis, mFile.length(),
                    new ProgressListener() {
                        @Override
                        public long progressInterval() {
                            // Update the progress bar every half-second or so
                            return 500;
                        }

                        @Override
                        public void onProgress(long progress, long total) {
                            publishProgress(progress);
                        }
                    });

            // A null request falls through to false with no message set.
            if (mRequest != null) {
                mRequest.upload();
                return true;
            }

        } catch (DropboxUnlinkedException e) {
            // This session wasn't authenticated properly or user unlinked
            mErrorMsg = "This app wasn't authenticated properly.";
        } catch (DropboxFileSizeException e) {
            // File size too big to upload via the API
            mErrorMsg = "This file is too big to upload";
        } catch (DropboxPartialFileException e) {
            // We canceled the operation
            mErrorMsg = "Upload canceled";
        } catch (DropboxServerException e) {
            // Server-side exception.  These are examples of what could happen,
            // but we don't do anything special with them here.
            if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                // Unauthorized, so we should unlink them.  You may want to
                // automatically log the user out in this case.
            } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                // Not allowed to access this
            } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                // path not found (or if it was the thumbnail, can't be
                // thumbnailed)
            } else {
                // Something else
            }
            // This gets the Dropbox error, translated into the user's language
            mErrorMsg = e.body.userError;
            // userError can be null. The raw server error text is used then.
            if (mErrorMsg == null) {
                mErrorMsg = e.body.error;
            }
        } catch (DropboxIOException e) {
            // Happens all the time, probably want to retry automatically.
            mErrorMsg = "Network error.  Try again.";
        } catch (DropboxParseException e) {
            // Probably due to Dropbox server restarting, should retry
            mErrorMsg = "Dropbox error.  Try again.";
        } catch (DropboxException e) {
            // Unknown error
            mErrorMsg = "Unknown error.  Try again.";
        } catch (IOException e) {
            // The local file is missing or can't be read
            mErrorMsg = "Couldn't read the local file.";
        }
        // The catch clauses for specific Dropbox exceptions must stay before DropboxException.
        return false;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        // The percentage is rounded: 1234 of 5000 bytes -> 24.68 + 0.5 -> 25.
        int percent = (int)(100.0*progress[0]/mFileLen + 0.5);
        mDialog.setProgress(percent);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mDialog.dismiss();
        if( result ){
        	// The language is the default locale captured at construction.
        	if( Language.equals( "ja" ) ) showToast( "棋譜のアップロードに成功しました。" );
        	else showToast( "File successfully uploaded." );
        }else {
            showToast(mErrorMsg);
        }
    }

    private void showToast(String msg) {
        Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        error.show();
    }

}
