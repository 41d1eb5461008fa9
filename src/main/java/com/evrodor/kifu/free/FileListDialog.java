/*
 * Shows a dialog that lists one directory's .kif and .ki2 record files, and optionally its
 * folders, and reports the user's choices to a registered listener. show builds the layout,
 * filters and sorts the listing, and wires the item click, long-click, SD check box and sort radio
 * handlers. The handlers pass a file name or the new settings to the listener, and most of them
 * then dismiss the dialog. The listener, the built dialog, the sort option and the two lists of
 * shown entries are shared fields, so a listener must be set and show must have built the dialog
 * before any handler fires. FileComparator does the ordering of File entries.
 */
package com.evrodor.kifu.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * class FileListDialog<br> 
 * This is a class which is provides file select dialog.<br> 
 * This dialog has CheckBox to check SD Card or local data for list.
 * 
 *
 */
public class FileListDialog extends Activity implements
		View.OnClickListener, DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

	
	/**
	 * --- リスナー ---<br>
	 * ファイルがクリックされた時や、チェックボックスがクリックされた時のリスナー<br>
	 * listener for file select and check box
	 */
	public interface onFileListDialogListener {

		/**
		 * ファイルがクリックされた時<br>
		 * 呼び出し側は、file_nameのファイルを開く<br>
		 * 失敗した場合、ファイル名は null
		 *  
		 * @param file_name ファイル名
		 */
		public void onClickFileList(String file_name);

        /**
         * check box 
         * @param is_check
         * @param sort_option 0=昇順 1=降順 2=日付の新しい順 3=日付の古い順
         */
        public void onClickFileListCheck(boolean is_check, int sort_option);
        
      	/**
         * ファイルが長押しされた時
         * @param file_name
         */
        public void onLongClickFileList(String file_name);
	}

	/** 親のContext */
	private Context _parent = null;

	/** 選択された番号を保持する */
	private int _select_count = -1;

	/** リスナー */
	private onFileListDialogListener _listener = null;

	/** ディレクトリも一覧表示する場合は true  */
	private boolean _is_directory_select = false;

	/** ダイアログオブジェクト */
	private AlertDialog fileListDialog = null;


	/**
	 * コンストラクタ<br>
	 * 親のContextを設定する
	 *  
	 * @param context 親のコンテキスト
	 */
	public FileListDialog(Context context) {
		this._parent = context;
        // Language is read once from the default locale. Later it picks Japanese or English text
        // for the error alerts.
        Language=Locale.getDefault().getLanguage();
	}

	/**
	 * ディレクトリも一覧表示する場合は true を設定する
	 *  
	 * @param ret
	 */
	public void setDirectorySelect(boolean ret) {
		this._is_directory_select = ret;
	}

	/**
	 * ディレクトリも一覧表示する場合に true<br>
	 * クラスではディレクトリかファイルかの有無の検索は行わない。
	 *  
	 */
	public boolean isDirectorySelect() {
		return _is_directory_select;
	}

	/**
	 * 選択したファイル名を得る<br>
	 * get selected count number item
	 *  
	 */
	public String getSelectedFileName() {
		// _select_count stays -1 until an item is clicked, so an empty string means nothing has
		// been chosen yet. The index points into show_file_list, whose order comes from
		// FileComparator.
		if (this._select_count >= 0) {
			return show_file_list.get(_select_count).getName();
		} else {
			return "";
		}
	}

	/**
	 * show_file_name_list holds the kept names in name order for options 0 and 1, and in listing
	 * order for the date options. show_file_list holds the same entries as File objects in
	 * FileComparator order. Each show call rebuilds both lists.
	 */
	private String[] show_file_name_list;
    private List<File> show_file_list;
    
	/**
	 * リストからファイルをクリックした時に呼び出される<br>
	 * a file is clicked
	 *  
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		Log.d("K", "onClick");
		// which is the clicked row index. The reported name is taken from show_file_name_list at
		// that same index.
		_select_count = which;

		_listener.onClickFileList(show_file_name_list[which]);
	}

	
	/**
	 * リストから長押しで呼び出される -- 未使用 not use
	 *  
	 */
	public void onLongClick(DialogInterface dialog, int which)
	{
		Log.d("K", "onLongClick");
	}

    /**
     * Do nothing.
     */
    public void onClick(View v) { }

    
    
    /**
     * Shows a one-button error dialog with the given message, titled in Japanese or English
     * according to Language. The OK button only closes the dialog.
     */
    void showAlert(String e) {
        AlertDialog.Builder int_alert = new AlertDialog.Builder(_parent);
        if (Language.equals("ja")) {
        	int_alert.setTitle("エラー");
        	int_alert.setMessage(e);
        } else {
        	int_alert.setTitle("Error");
        	int_alert.setMessage(e);
        }
        int_alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        });
        int_alert.create();
        int_alert.show();
    }
    private RadioGroup radioGroup;
	private int sort_option =0; // 0=昇順 1=降順 2=日付の新しい順 3=日付の古い順
    private CheckBox check_sd;
    private String Language;
	/** リストダイアログを表示する*/

	public void show(String show_dir, String title, boolean is_sd_card, int option) {
		Log.d("K", "--- show sort_option=" + this.sort_option);
		// The files in show_dir are filtered and then sorted by option, which takes the codes 0 to
		// 3 used by FileComparator. is_sd_card sets the check box and title heads the dialog. Any
		// exception, including a SecurityException from the file listing, is caught and shown
		// through showAlert rather than thrown to the caller.
		try {
			sort_option = option;
			// The application context is only used to get a LayoutInflater. The dialogs themselves
			// are built with _parent.
			Context mContext = _parent.getApplicationContext();
			if (mContext == null) {
				Log.d("K", "*** show mContext == null ");
			}

			LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = layoutInflater.inflate(R.layout.dialog_load, null);

			if (layout == null) {
				Log.d("K", "*** show layout == null ");
			}

			ListView listview = (ListView) layout.findViewById(R.id.list_view);
			check_sd = (CheckBox) layout.findViewById(R.id.checkBoxSD);
			// The initial state is set before the listener is attached, so setting it does not
			// fire onCheckedChanged and dismiss anything.
			check_sd.setChecked(is_sd_card);
			check_sd.setOnCheckedChangeListener(this);
			
			radioGroup = (RadioGroup) layout.findViewById(R.id.radioGroup);
			if (radioGroup == null) {
				Log.d("K", "*** radioGroup == null ");
			}

			if (sort_option==0) radioGroup.check(R.id.radio0);
			else if (sort_option==1) radioGroup.check(R.id.radio1);
			else if (sort_option==2) radioGroup.check(R.id.radio2);

			// The listener is attached after the initial check for the same reason. With option 3,
			// no radio button is checked.
			radioGroup.setOnCheckedChangeListener(this);


			File _dialog_dir = new File(show_dir);
			// listFiles returns null when show_dir is not a directory or cannot be read. That case
			// is handled below as an error.
			File[] _dialog_file_list = _dialog_dir.listFiles();


			if (_dialog_file_list == null) {
				Log.d("K", "_dialog_file_list == null");
	            AlertDialog.Builder int_alert = new AlertDialog.Builder(_parent);
	            if (Language.equals("ja")) {
	            	int_alert.setTitle("エラー");
	            	if (is_sd_card) {
		            	int_alert.setMessage("ファイル一覧が取得できません。ストレージの権限をオンにして下さい。");
	            	} else {
		            	int_alert.setMessage("ファイル一覧が取得できません。");
	            	}
	            } else {
	            	int_alert.setTitle("Error");
	            	int_alert.setMessage("Can not get files.");
	            }
	            int_alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    // User clicked OK button
	                }
	            });
	            int_alert.create();
	            int_alert.show();
				// By the listener contract, a null name signals failure. No list dialog is created
				// in this branch.
				if (_listener != null) {
					_listener.onClickFileList(null);
				}
			} else {
				// Filter show
				String[]  show_file_name_list1= new String[_dialog_file_list.length];
				// The array is sized for every entry, and kept_count counts only the kept ones.
				int kept_count = 0;
                // Names and File objects are collected in step, so entry k of show_file_name_list1
                // and entry k of show_file_list match before sorting.
                show_file_list = new ArrayList<File>();
				for (File file : _dialog_file_list) {

					String s = null;

					// A directory is kept only when directory selection is on, and it gets a
					// trailing slash. Otherwise s stays null and the entry is dropped at the null
					// check below.
					if (file.isDirectory()) {
						if (!_is_directory_select) {
	
						} else {
							s = file.getName() + "/";
						}
					} else {
						s = file.getName();
						// The suffix match is case-sensitive, and auto_save.kif is always
						// excluded. For example, a.kif, auto_save.kif, b.txt and c.ki2 keep only
						// a.kif and c.ki2, so kept_count ends at 2.
						if(!s.equals("auto_save.kif") && (s.endsWith(".kif") || s.endsWith(".ki2"))) {
	
						} else {
							continue;
						}
					}
	
					if (s != null) {
						show_file_name_list1[kept_count++] = s;
                        show_file_list.add(file);
					}
				}

				// The array is trimmed to the kept_count entries.
				String[] xFiles = new String[kept_count];
				for (int i = 0; i < kept_count; i++) xFiles[i] = show_file_name_list1[i];
				
				// Names are sorted ascending for option 0 and descending for option 1. For options
				// 2 and 3 they keep the listing order.
				if (sort_option==0){
					
					Arrays.sort(xFiles);
				} else if (sort_option==1) {
					Arrays.sort(xFiles, new Comparator<String>() {
					    public int compare(String e1, String e2) {
					        return e2.compareTo(e1);
					    }
					});
				}
                // Directories come first, then entries are ordered by option. Collections.sort is
                // stable, so entries that compare equal keep their listing order.
                Collections.sort(show_file_list, new FileComparator(sort_option));
                show_file_name_list = new String[kept_count];
                for (int i = 0; i < kept_count; i++) show_file_name_list[i] = xFiles[i];
				
				// The adapter is built from show_file_list, so a row position in the handlers
				// below indexes that list.
				FileListAdapter mAdapter = new FileListAdapter(_parent, show_file_list);
				listview.setAdapter(mAdapter);
				listview.setFastScrollEnabled(true);

				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						Log.d("K", "lv onItemClick");
                        _select_count = position;
                        File f = show_file_list.get( position) ;
                        // Directories get a trailing slash, which matches the names built during
                        // filtering. The dialog is dismissed only when a listener is set.
                        String file_name = f.getName() + (f.isDirectory() ? "/" : "");
                        if (_listener != null) {
                            _listener.onClickFileList( file_name);
                            fileListDialog.dismiss();
                        }
					}
				});
			
				listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				    @Override
				    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				        Log.d("K", "lv onItemLongClick");
                        _select_count = position;
                        File f = show_file_list.get( position) ;
                        String file_name = f.getName() + (f.isDirectory() ? "/" : "");
                        if (_listener != null) {
                            _listener.onLongClickFileList(file_name);
                            fileListDialog.dismiss();
                        }
				        // Returning true consumes the long press, so the item click handler does
				        // not fire as well.
				        return true;
				    }
				});
			
			
				// The dialog is kept in fileListDialog because the click, check box and radio
				// handlers dismiss it later.
				fileListDialog = new AlertDialog.Builder(_parent)
						.setTitle(title)
						.setView(layout)
						.create();
				fileListDialog.show();

			}
		} catch (SecurityException e) {
			Log.d("K", "*** show Exception 1 " + e.getMessage());
			showAlert(e.getMessage());
		} catch (Exception e) {
			Log.d("K", "*** show Exception 2 " + e.getMessage());
			showAlert(e.getMessage());
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean is_check) {
		Log.d("K", "onCheckedChanged  isChecked="+is_check);

		boolean sd_check = check_sd.isChecked();
			 	          
		// Both branches report the SD check box state: in this branch it is is_check, and in the
		// other it is read from check_sd.
		if (buttonView == check_sd) {
			Log.d("K", "onCheckedChanged SD isChecked="+is_check);
			_listener.onClickFileListCheck(is_check, sort_option);
		} else {
			Log.d("K", "onCheckedChanged  isChecked="+is_check);
			_listener.onClickFileListCheck(sd_check, sort_option);
		}
        // The dialog closes after every change, and showing the list again with the new setting is
        // left to the listener. The listener receives the current sort_option unchanged.
        fileListDialog.dismiss();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Radio ids map to the sort options 0 to 2, and an unknown id falls back to 0. The option
		// goes to the listener together with the current SD state, and sort_option itself is not
		// changed here.
		int option = 0;
		Log.d("K", "onCheckedChanged RadioGroup checkedId="+checkedId);
			if (checkedId == R.id.radio0) {
				Log.d("K", "onCheckedChanged  radio0");
				option = 0;
			} else if (checkedId == R.id.radio1) {
				option = 1;
			} else if (checkedId == R.id.radio2) {
				option = 2;
			}

			boolean sd_check = check_sd.isChecked();
			_listener.onClickFileListCheck(sd_check, option);
	        fileListDialog.dismiss();

	}

	/** リスナーを設定する */
	public void setOnFileListDialogListener(onFileListDialogListener listener) {
		this._listener = listener;
	}

	// フォルダやkifファイルをソートするための定義
	// フォルダのソート順 0=昇順 1=降順 2=日付、新しい順 3=日付、古い順

	
	private class FileComparator implements Comparator<File>
    {   
        /**
         * option uses the sort_option codes: 0 is name ascending, 1 name descending, 2 newest
         * first and 3 oldest first. With any other value, entries compare equal once the directory
         * rule is applied.
         */
        private int option = 0;

        public FileComparator(int option )
        {   
        	this.option = option;
        }   

		@Override
		public int compare(File lhs, File rhs) {
			int result = 0;
			// Directory names get a slash so the check below can tell them apart. Directories
			// always sort before files whatever the option; for example, a/ against b.kif returns
			// -1.
			String a1 = lhs.getName() + (lhs.isDirectory() ? "/" : "");
			String a2 = rhs.getName() + (rhs.isDirectory() ? "/" : "");
			 if (a1.endsWith("/")) {
				 if (!a2.endsWith("/")) return -1; // a1のほうが小さい
			 } else {
				 if (a2.endsWith("/")) return 1; // a2のほうが小さい
			 }
			 if (option==0) {
				 result = a1.compareTo(a2);
			 } else if (option==1) {
				 result = a2.compareTo(a1);
			 } else {
				 // Dates are compared by lastModified in milliseconds. With option 2, d1=200 and
				 // d2=100 give -1, which puts the newer lhs first; option 3 reverses this.
				 // Comparing with > instead of subtracting keeps the sign correct for any pair of
				 // longs.
				 long d1 = lhs.lastModified();
				 long d2 = rhs.lastModified();
				 if (option==2) {
					 if (d1 == d2) result = 0;
					 else if (d1 > d2) result = -1;
					 else result = 1;
				 } else if (option==3) {
					 if (d1 == d2) result = 0;
					 else if (d2 > d1) result = -1;
					 else result = 1;
				 }
				 
			 }
			return result;
		}
    }   
}
