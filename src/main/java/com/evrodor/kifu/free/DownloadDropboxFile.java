package com.evrodor.kifu.free;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads one Dropbox file into the cache directory and passes it to the activity. The result is
 * true only if the download finished and no cancel was pressed.
 */
public class DownloadDropboxFile  extends AsyncTask<Void, Long, Boolean> {

	private Context mContext;
	private final ProgressDialog mDialog;
	private DropboxAPI<?> mApi;
	private String mPath;
	
    private KifuActivity app;
    
	private volatile FileOutputStream mFos;

	/**
	 * The cancel button sets this on the UI thread. doInBackground reads it before and after the
	 * download.
	 */
	private volatile boolean mCanceled;
	private String mErrorMsg;

	// Name of the local copy in the cache directory.
	private String KIFU_FILE_NAME = "dropboxkifu.kif";

	
	/**
	 * Must be built on the UI thread because it shows the progress dialog at once. The dialog uses
	 * the passed context, since a dialog needs a window. The stored mContext is the application
	 * context.
	 */
	public DownloadDropboxFile(Context context, DropboxAPI<?> api,
			String dropboxPath, KifuActivity app )
	{
		// We set the context this way so we don't accidentally leak activities
		mContext = context.getApplicationContext();
	
		mApi = api;
		mPath = dropboxPath;
		
		this.app = app;

		String cancel = this.app.getString(R.string.dialog_cancel);
		mDialog = new ProgressDialog(context);

		mDialog.setMessage( mPath + " Downloading..." );
		mDialog.setButton(cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mCanceled = true;
				mErrorMsg = "Canceled";

				// This will cancel the download by closing its stream
				if (mFos != null) {
					try {
						mFos.close();
					} catch (IOException e) {
					}
				}
			}
		});

		mDialog.show();

	} // end Constructor


	// Get the file.
	@Override
	protected Boolean doInBackground(Void... params)
	{
		try
		{
			Log.d("K", "doInBackground");
			if (mCanceled) {
				return false;
			}

			String path = mPath;
			Log.d("K", "path=" + path);
			
			
			// 拡張子で判断
			//
			if( path.endsWith(".kifu") ){
				KIFU_FILE_NAME = "dropboxkifu.kifu";
			}
			else {
				KIFU_FILE_NAME = "dropboxkifu.kif";
			}

			
			// The name is fixed, so each download overwrites the previous cached copy.
			String filePath = mContext.getCacheDir().getAbsolutePath() + "/" +  KIFU_FILE_NAME;
			try {
				mFos = new FileOutputStream(filePath);
			} catch (FileNotFoundException e) {
				mErrorMsg = "Couldn't create a local file to store the image";
				return false;
			}

			// No revision and no progress listener are passed, so onProgressUpdate is never
			// called.
			mApi.getFile(path, null, mFos, null);


			// A cancel that arrives after the data is written still counts as failure, and the
			// toast shows "Canceled".
			if (mCanceled) {
				return false;
			}

			return true;
		}
		catch (DropboxUnlinkedException e) {
			// The AuthSession wasn't properly authenticated or user unlinked.
			mErrorMsg = "This app wasn't authenticated properly.";
		} catch (DropboxPartialFileException e) {
			// We canceled the operation
			mErrorMsg = "Download canceled";
		} catch (DropboxServerException e) {
			// Server-side exception. These are examples of what could happen,
			// but we don't do anything special with them here.
			if (e.error == DropboxServerException._304_NOT_MODIFIED) {
				// won't happen since we don't pass in a revision
			} else if (e.error == DropboxServerException._401_UNAUTHORIZED) {
				// Unauthorized
			} else if (e.error == DropboxServerException._403_FORBIDDEN) {
				// Not allowed to access this
			} else if (e.error == DropboxServerException._404_NOT_FOUND) {
				// path not found
			} else if (e.error == DropboxServerException._406_NOT_ACCEPTABLE) {
				// too many entries to return
			} else if (e.error == DropboxServerException._415_UNSUPPORTED_MEDIA) {
				// unsupported media
			} else {
				// Something else
			}
			// This gets the Dropbox error, translated into the user's language
			mErrorMsg = e.body.userError;
			// userError may be null. The raw server error text is used instead.
			if (mErrorMsg == null) {
				mErrorMsg = e.body.error;
			}
		} catch (DropboxIOException e) {
			// Network problem
			mErrorMsg = "Network error.  Try again.";
		} catch (DropboxParseException e) {
			
			// Probably due to Dropbox server restarting, should retry
			mErrorMsg = "Dropbox error.  Try again.";
			
		} catch (DropboxException e) {
			// Unknown error
			mErrorMsg = "Unknown error.  Try again.";
		} finally {
			// Closing twice after a cancel does no harm.
			if (mFos != null) {
				try {
					mFos.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached only after a caught Dropbox exception.
		return false;
	}


	@Override
	protected void onProgressUpdate(Long... progress) {
	}


	@Override
	protected void onPostExecute(Boolean result) {
		mDialog.dismiss();
		
		if (result) {
			String cachePath = mContext.getCacheDir().getAbsolutePath() + "/" +  KIFU_FILE_NAME;
			Log.d("K", "cachePath=" + cachePath );

			// With no activity the downloaded file stays in the cache unused.
			if( app == null ){
				Log.d("K", "***app == null="); 
				return;
			}
			
			// ダウンロードした棋譜を実際にロードする
			//
			app.loadDownloadedFile( cachePath, mPath);
		} else {
			// Couldn't download it, so show an error
			showToast(mErrorMsg);
		}
	}


	private void showToast(String msg) {
		Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
		error.show();
	}
}
