/*
 * Lists a Dropbox folder in an AlertDialog and reports the picked entry to a registered listener.
 * show starts an AsyncGetList task that fetches the folder metadata in the background behind a
 * cancellable progress dialog, and its onPostExecute calls show2, which builds the rows, fills
 * show_file_name_list in the same order as the adapter rows, and shows the dialog. Tapping a
 * folder dismisses the dialog and calls show for that path, so browsing is a chain of
 * fetch-then-dialog rounds; tapping a file or long-pressing a row goes to the listener. The
 * loading flag keeps a second fetch from starting while one runs.
 */
package com.evrodor.kifu.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;
import java.util.List;

// Dropbox一覧を表示するダイアログ
//
public class DropboxListDialog extends Activity  implements  View.OnClickListener, 
	DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener 
{
	
	// OnEventListener
	//
	public interface onDropboxListDialogListener{
		/**
		 * Receives the chosen file path; show2 also calls this with null when the folder listing
		 * failed.
		 */
		public void onClickDropboxList( String file_name );
		/**
		 * Receives the long-pressed row name, which ends in "/" when it is a folder.
		 */
		public void onLongClickDropboxList( String file_name );
	}
	
	private Context _parent = null;
	private DropboxAPI<?> mApi;
	
	// listener
	//
	private onDropboxListDialogListener _listener =null;
	
	/**
	 * Row names in adapter order, so a click position indexes straight into it; replaced by each
	 * show2 that gets a listing.
	 */
	private String[]                  show_file_name_list;
	/**
	 * Index of the last clicked row, or -1 before any click; getSelectedFileName treats a negative
	 * value as no selection.
	 */
	private int                       _select_count       = -1;
	
	/**
	 * When true, show2 lists folders with a trailing "/" so the user can descend; when false only
	 * files are listed.
	 */
	private boolean                   _is_directory_select = true;
	
	/**
	 * True from AsyncGetList construction until its onPostExecute; show returns early while it is
	 * set.
	 */
	private boolean loading = false;


	// ダイアログ
	private  AlertDialog fileListDialog = null;

	public DropboxListDialog( Context context, DropboxAPI<?> api ) {
		_parent = context;
		mApi = api;
	}
	
	public void setDirectorySelect(boolean is_dir_select){
		_is_directory_select = is_dir_select;
	}
	
	public boolean isDirectorySelect(){
		return _is_directory_select;
	}
	
	/**
	 * Gives the row name at the last clicked position, or an empty string before any click.
	 */
	public String getSelectedFileName(){
		if( _select_count >= 0 ){
			return show_file_name_list[_select_count];
		}
		else{
			return "";
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

		Log.d( "K", "onClick" );

		// which is used directly as an index into show_file_name_list.
		_select_count = which;
		
		// ディレクトリ名を取得する
		//
		String file_name = show_file_name_list[which];
		Log.d( "K", "file_name=" + file_name );
		
		
		// 選択したのがディレクトリだった場合  
		//  下の階層へのリストを表示します
		//
		if( file_name.endsWith("/") ){
			show(file_name)  ;
		}
		else{
			_listener.onClickDropboxList( show_file_name_list[which] );
		}
	}
	
	// onLongClick
	//
	public void onLongClick(DialogInterface dialog, int which) 
	{
	
		Log.d( "K", "onLongClick" );
	}
	
	
	// ファイル一覧を取得する
	//
	private List<DropboxAPI.Entry> getDropboxList(  String dir_path ){
   
        // Returns the direct children of dir_path, at most 1000 entries, or null when the Dropbox
        // call throws.
        List<DropboxAPI.Entry> fileList = null;
    
        // mApi is DropboxAPI
        try {
            // Get the metadata for a directory
            DropboxAPI.Entry existingEntries = mApi.metadata(dir_path, 1000, null, true, null);
            
            fileList = existingEntries.contents; // Entry からリストを取得する

            // 取得したファイルをログに出す
            for( DropboxAPI.Entry t : fileList ){
            	Log.d( "K", "" + t.path );
            }
        
        } catch (DropboxException e) {
                Log.e( _parent.getPackageName(), e.toString());
                return null;
        }
        
        return fileList;		

		
	}
	
	
	
    // show
    //
    // Async loading from Dropbox.
    //
	public void show( String path ){
		try{
			Log.d( "K", "Dropbox List show" );
			
			// ２重起動させない
			//
			if( loading ){
				Log.d( "K", "* loading ２重起動" );
				return ;
			}
			
			// The task constructor sets loading and shows the progress dialog on this thread
			// before execute hands the fetch to a background thread.
			new AsyncGetList(_parent, mApi, path, this ).execute(); // start AsyncTask
			
			Log.d( "K", "execute 終了" );
		}
		catch( SecurityException exception ){
			Log.d( "K", "*** show Exception " + exception.getMessage() );
		}
		catch( Exception exception ){
			Log.d( "K", "*** show Exception2 " + exception.getMessage() );
			
			
		}
	}

	
	
	// List取得スレッドが終わったら呼ばれてダイアログを表示します。
	//
	public void show2( String path, List<DropboxAPI.Entry> fileList ){
		try{
			
		    Log.d( "K", "Dropbox List show2" );

		    Context context = _parent.getApplicationContext();
		    if( context == null ){
			    Log.d( "K", "*** show mContext == null "); 
		    }
		    
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		    // DropboxList Dialog
		    View layout = inflater.inflate(R.layout.dialog_load_dropbox, null );
		    
		    if( layout == null ){
		    	Log.d( "K", "*** show layout == null "); 
		    }
			
		    // 一覧表示する
			ListView listView = (ListView)layout.findViewById(R.id.list_view); 
		    



			// A failed fetch shows no dialog and instead reports null to the listener, so the
			// listener must accept a null name.
			if( fileList == null  ){
				Log.d( "K", "***fileList == null"); 

				if( _listener != null ){
					_listener.onClickDropboxList( null );
				}
			}
			else{
			    // ダイアログに渡されるリスト
				List<DropboxListBindData> list_data = new ArrayList<DropboxListBindData>();
				
			    
			    // 画面に表示されるリスト
				int size = 0;
				
				// Folders get "/" appended to their path, the only marker later code uses to tell
				// folders from files; with folder selection off they are skipped, so size counts
				// only rows actually added.
				for( DropboxAPI.Entry ent : fileList ){

					String f_name = ent.path ;

					// ディレクトリの場合
					if( ent.isDir ){
					
						// ディレクトリ選択の場合のみリストに追加します
						if( _is_directory_select == true ){
							list_data.add( new DropboxListBindData( f_name + "/", ent.modified ) );
							size++;
						}
					}
					else{
						list_data.add( new DropboxListBindData( f_name, ent.modified ) );
						size++;
					}
				}
			    
				// Adapter用のデータを生成
				List<DropboxListBindData> adapterData = new ArrayList<DropboxListBindData>();
				
				// size equals list_data.size(), so this array and adapterData hold the same names
				// in the same order and a click position indexes either.
				show_file_name_list = new String[ size ];
						
				for (int i =0; i<show_file_name_list.length; i++) {
					show_file_name_list[i] = list_data.get(i).fileName;
					
					adapterData.add( list_data.get(i) );
				}
				
				listView.setAdapter( new DropboxListAdapter(_parent, adapterData  ));
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Log.d("K", "lv onItemClick");

						_select_count = position;
						
						
						// ディレクトリ名を取得する
						//
						String file_name = show_file_name_list[position];
						Log.d( "K", "file_name=" + file_name );
						
						
						// 選択したのがディレクトリだった場合.. 下の階層へのリストを表示します
						//
						if( file_name.endsWith("/") ){
							
							// ダイアログを閉じる
							fileListDialog.dismiss();
							// The current dialog closes first; show opens a new one for the
							// subfolder once its listing arrives, and does nothing while another
							// fetch is running.
							show(file_name)  ;

						}
						else{
							// リスナが存在する場合にはイベントを通知してあげます。
							if( _listener != null ){
								// With no listener a file tap does nothing and the dialog stays
								// open.
								_listener.onClickDropboxList( show_file_name_list[ position ] );
							    // ダイアログを閉じる
								fileListDialog.dismiss();
							}
						}
					}
				});
				
				
			    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

						Log.d("K", "lv onItemLongClick");

						_select_count = position;
						
						// リスナが存在する場合にはイベントを通知してあげます。
						if( _listener != null ){
							String str = show_file_name_list[ position ]; 
							_listener.onLongClickDropboxList( str );
						    // ダイアログを閉じる
							fileListDialog.dismiss();
						}
						
						// Returning true consumes the long press, so the item click listener does
						// not also fire for it.
						return true;
					}
				});
			    
			    
			    // fileListDialog is kept in the field because the row listeners above dismiss it;
			    // they can only run after show below, so the field is set by then.
			    String _load_dropbox_title = _parent.getString(R.string.dialog_dropbox_load_title);
			    
			    // 表示させるダイアログのオブジェクト生成
			    fileListDialog = new AlertDialog.Builder(_parent)
			            .setTitle( _load_dropbox_title )
			            .setIcon(R.drawable.icon)
			            .setView(layout)		    	
			            .create();

			    // ダイアログを表示
			    fileListDialog.show();
			}
		
		}
		catch( SecurityException exception ){
			Log.d( "K", "*** show Exception " + exception.getMessage() );
			
		}
		catch( Exception exception ){
			Log.d( "K", "*** show Exception " + exception.getMessage() );
			
			
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		Log.d( "K", "onCheckedChanged  isChecked=" + isChecked);
	
	}
	
	// イベントリスナを登録する
	//
	public void setOnDropboxListDialogListener(  onDropboxListDialogListener listener  ){
		_listener = listener;
	}

	// 実装する義務
	//
	@Override
	public void onClick(View v) {
		
	}
	
	//AsyncTask
	private class AsyncGetList extends AsyncTask<String, Integer, Integer>  {
	        private String dropboxPath;
	        public List<DropboxAPI.Entry> fileList;
			
	        // Progressbar 表示のため、、
			private final ProgressDialog mDialog;
			private boolean mCanceled;

			private String mErrorMsg;
			
			DropboxListDialog listDialog;
			
			/**
			 * Runs on the calling thread: it marks loading and shows the progress dialog before
			 * execute starts the background work.
			 */
			public AsyncGetList(Context context, final DropboxAPI<?> api, String path, DropboxListDialog listDialog ) {
				
				this.listDialog = listDialog;		
				dropboxPath = path;
				
				loading = true;
				
				String cancel = _parent.getString(R.string.dialog_cancel);
				
				mDialog = new ProgressDialog(context);
				mDialog.setMessage( dropboxPath + " Loading..." );
				mDialog.setButton(cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The flag is read once, at the start of doInBackground, so it only stops
						// a fetch that has not begun yet.
						mCanceled = true;
						mErrorMsg = "Canceled";
						Log.d( "K", "*cancel pressed" );
					}
				});

				mDialog.show();
				
			}
			
			@Override
			protected void onPreExecute() {
			}
			
			
			@Override
			protected Integer doInBackground(String... params) {
				Log.d( "K", "doInBackground"); 
				
				// -1 means canceled, and onPostExecute then shows nothing. A Dropbox error leaves
				// fileList null, which show2 reports to the listener.
				if (mCanceled) {
					// If canceled ... do not process
					return -1;
				}

				// metadata asks for up to 1000 entries with the folder's listing, passing no hash
				// and no revision.
				try {
					// Get the metadata for a directory
					DropboxAPI.Entry existingEntries = mApi.metadata(dropboxPath, 1000, null, true, null);
					
					fileList = existingEntries.contents; // Entry からリストを取得する

					// 取得したファイルをログに出す
					for( DropboxAPI.Entry t : fileList ){
						Log.d( "K", "" + t.path );
					}
				
				} catch (DropboxException e) {
				        Log.e( _parent.getPackageName(), e.toString());
				        fileList = null;
				}
				
				// Returns 0 whether the fetch succeeded or not; success is told by fileList being
				// non-null.
				return 0;

			}
			
			@Override
			protected void onPostExecute(Integer result) {
				Log.d( "K", "onPostExecute---  result=" + result); 
				
				mDialog.dismiss();
				
				// loading is cleared before the cancel check so a canceled fetch does not block
				// later show calls.
				loading = false;
				
				if( result < 0 ){
					// CANCELED
					return;
				}
				
				// onPostExecute runs on the UI thread, where show2 can build and show its dialog.
				listDialog.show2( dropboxPath, fileList );
				
			}
	}

}
