/*
 * Lists txt books and lets the user select, import or delete them. One ListView serves two modes:
 * the imported list, read from BookDao by reloadFiles, and a browser over external storage opened
 * by the file button. In both modes fileItems holds the entries and listData holds one adapter row
 * per entry, shifted down by one when inSubDirectory adds an up row at the top. selectedPaths maps
 * each selected path to its index in fileItems, and that index plus the shift locates its row. On
 * first start with an empty store, a background scan fills the store and the handler then reloads
 * on the main thread.
 */
package com.jalnerex.readtxt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.jalnerex.chapter.ChapterEntry;
import com.jalnerex.dialog.LoadingDialog;
import com.jalnerex.manager.LocalBookScanner;
import com.jalnerex.model.Book;
import com.jalnerex.model.BookDao;
import com.jalnerex.settings.AppSettings;
import com.jalnerex.util.BitmapUtil;
import com.mx.book.qsmx.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FileListActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Created by showLoading; the handler dismisses it when the scan finishes, so it must exist
	 * before loadThread starts.
	 */
	protected LoadingDialog loadingDialog = null;

	private ListView listView;
	/**
	 * Stored entries grouped by path, set once in onCreate.
	 */
	private HashMap<String, ArrayList<ChapterEntry>> groupedFiles;
	/**
	 * Entries of the current list. loadFiles and reloadFiles rebuild it, and buildListData and
	 * deleteSelected prune it; its indices are what selectedPaths stores.
	 */
	private ArrayList<ChapterEntry> fileItems;
	/**
	 * Adapter rows in fileItems order, plus a leading up row inside a subdirectory; the keys are
	 * those named in bindAdapter.
	 */
	protected ArrayList<Map<String, Object>> listData;
	private SimpleAdapter adapter;
	private ImageView lineImage;
	/**
	 * Row markers: index 0 means selected, 1 not selected and 2 already imported, as selectAll,
	 * deselectAll and importSelected use them.
	 */
	private int[] iconIds = new int[] { R.drawable.ok1, R.drawable.no1,
			R.drawable.pushed };

	/**
	 * Parent of the open folder, and the target of the up row.
	 */
	private String currentDir;
	/**
	 * Selection as path to index in fileItems. Those indices go stale when the list changes, so
	 * the code clears the map whenever it rebuilds the list or removes rows.
	 */
	private HashMap<String, Integer> selectedPaths = new HashMap<String, Integer>();
	/**
	 * Paths known to be imported, only ever added to; while browsing, loadFiles flags matching
	 * files so they show as imported.
	 */
	private HashMap<String, Integer> chosenPaths = new HashMap<String, Integer>();

	private final int msgDone = 1;
	private final int msgFail = 2;
	/**
	 * Created on the main thread with the default constructor, so msgDone runs there: it drops any
	 * selection, rebuilds from the store that the scan filled and closes the dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == msgDone) {
				selectedPaths.clear();
				reloadFiles();
				loadingDialog.dismiss();
			} else if (msg.what == msgFail) {

			}
		}
	};

	/**
	 * A single-use worker started only from onCreate, when the store has no books. It prepares a
	 * Looper for itself before scanning and reports back through handler, so the list is rebuilt
	 * on the main thread.
	 */
	private Thread loadThread = new Thread() {
		@Override
		public void run() {
			Looper.prepare();
			LocalBookScanner.getInstance().scanLocalBooks(FileListActivity.this);
			handler.sendEmptyMessage(msgDone);
		};
	};

	private void showLoading(String loadingText) {
		loadingDialog = LoadingDialog.create(FileListActivity.this);
		loadingDialog.setLoadingText(loadingText);
		loadingDialog.show();
	}

	/**
	 * 进入目录
	 */
	private void openDirectory(File file) {
		// Lists the folder first, then decides about the up row: any folder other than the
		// external storage root gets one, pointing at its parent.
		loadFiles(file);
		inSubDirectory = false;
		listData.clear();

		// 如果在根目录则不显示“返回上一级”
		if (!file.getAbsolutePath().equals(
				Environment.getExternalStorageDirectory().getAbsolutePath())) {
			currentDir = file.getParent();
			inSubDirectory = true;
		}
		buildListData();
		bindAdapter();
	}

	private boolean inSubDirectory = false;

	/**
	 * 绑定listener
	 */
	private void bindListeners() {
		listView.setOnItemClickListener(this);
		findViewById(R.id.in_back).setOnClickListener(this);
		findViewById(R.id.in_down1).setOnClickListener(this);
		findViewById(R.id.in_down2).setOnClickListener(this);
		findViewById(R.id.in_down3).setOnClickListener(this);
		findViewById(R.id.in_sort).setOnClickListener(this);
		findViewById(R.id.putin).setOnClickListener(this);
		findViewById(R.id.file).setOnClickListener(this);

	}

	/**
	 * Keys must match those in bindAdapter. A file name loses its last four characters (a shorter
	 * name is kept whole) and is then cut to 8 plus "...": "chapter_one.txt" becomes "chapter_...".
	 * Folder names are cut at 16.
	 */
	private void buildListData() {
		// Rebuilt from scratch on each call, with the optional up row first so row i + 1 matches
		// entry i.
		listData = new ArrayList<Map<String, Object>>();
		if (inSubDirectory) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("icon", R.drawable.up);
			map.put("name", "返回上一级");
			map.put("num", null);
			listData.add(map);
		}

		for (int i = 0; i < fileItems.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			File temp = new File(fileItems.get(i).getTitle());
			if (temp.isFile()) {
				map.put("icon", R.drawable.my_fiction);
				int end = temp.getName().length() < 4 ? temp.getName().length()
						: temp.getName().length() - 4;
				if (end > 8) {
					map.put("name",
							temp.getName()
									.substring(0, 8).toString()
									+ "...");
				} else {
					map.put("name",
							temp.getName().substring(0, end).toString());
				}
				map.put("num", "格式：txt");

				// An entry whose position is 0 gets the not-selected marker. One flagged FLAG_ON
				// gets the imported marker in the other slot and is remembered in chosenPaths. Any
				// other flag gets neither.
				if (fileItems.get(i).getPosition() == 0) {
					map.put("imChoose", iconIds[1]);
				} else if (fileItems.get(i).getPosition() == ChapterEntry.FLAG_ON) {// 已导入的文件
					map.put("imChoosezz", iconIds[2]);
					chosenPaths.put(fileItems.get(i).getTitle(),
							ChapterEntry.FLAG_ON);
				}
				listData.add(map);
			} else if (temp.isDirectory()) {
				map.put("icon", R.drawable.folder);
				if (temp.getName().length() > 16) {
					map.put("name", temp.getName().substring(0, 16) + "...");
				} else {
					map.put("name", temp.getName());
				}
				listData.add(map);
			} else {
				// An entry that is neither a file nor a folder, such as a stored path that no
				// longer exists, is dropped. Stepping i back keeps the next entry, now at index i,
				// from being skipped, so fileItems and listData stay row for row.
				fileItems.remove(i--);
			}
		}
	}

	/**
	 * 绑定adapter
	 */
	private void bindAdapter() {
		// Each key binds to the view id at the same position in the second array.
		adapter = new SimpleAdapter(this, listData, R.layout.item_in,
				new String[] { "icon", "name", "num", "imChoose", "imChoosezz" },
				new int[] { R.id.im, R.id.tv1, R.id.tv2, R.id.imChoose,
						R.id.imChoosezz });

		listView.setAdapter(adapter);

	}

	/**
	 * 全选与反选的转换
	 */
	private void toggleSelectAll() {
		// Selects everything if at least one non-imported file is still unselected; otherwise,
		// including when there are no such files, it clears the whole selection.
		for (int i = 0; i < fileItems.size(); i++) {
			if (fileItems.get(i).getPosition() != ChapterEntry.FLAG_ON
					&& new File(fileItems.get(i).getTitle()).isFile()
					&& !selectedPaths.containsKey(fileItems.get(i).getTitle())) {
				selectAll();
				return;
			}
		}
		deselectAll();

	}

	/**
	 * 全选操作
	 */
	private void selectAll() {

		// Skips folders and imported entries and stores index i, so delete and import can find
		// both the entry and its row (i + 1 below the up row).
		for (int i = 0; i < fileItems.size(); i++) {
			if (fileItems.get(i).getPosition() != ChapterEntry.FLAG_ON
					&& new File(fileItems.get(i).getTitle()).isFile()) {
				if (inSubDirectory) {
					selectedPaths.put(fileItems.get(i).getTitle(), i);
					listData.get(i + 1).put("imChoose", iconIds[0]);
				} else {
					selectedPaths.put(fileItems.get(i).getTitle(), i);
					listData.get(i).put("imChoose", iconIds[0]);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 取消全部选择
	 */
	private void deselectAll() {
		// Resets the marker on the same rows selectAll would mark, then empties the map.
		for (int i = 0; i < fileItems.size(); i++) {
			if (fileItems.get(i).getPosition() != ChapterEntry.FLAG_ON
					&& new File(fileItems.get(i).getTitle()).isFile()) {
				if (inSubDirectory) {
					listData.get(i + 1).put("imChoose", iconIds[1]);
				} else {
					listData.get(i).put("imChoose", iconIds[1]);
				}
			}
		}
		selectedPaths.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 删除文件
	 */
	private void deleteSelected() {

		// Rows and entries are collected first and removed after the loop, because removing them
		// inside it would shift the indices that selectedPaths still holds. Only files that
		// LocalBookScanner reports as deleted lose their row and their store record, and one
		// commit writes all the removals.
		ArrayList<Map<String, Object>> removeList = new ArrayList<Map<String, Object>>();
		ArrayList<ChapterEntry> removeList2 = new ArrayList<ChapterEntry>();
		BookDao dao = new BookDao(FileListActivity.this);
		for (String string : selectedPaths.keySet()) {
			int pos = selectedPaths.get(string);

			ChapterEntry chapterEntry = fileItems.get(pos);
			if (LocalBookScanner.getInstance().deleteFile(chapterEntry.getTitle())) {
				if (inSubDirectory) {
					removeList.add(listData.get(pos + 1));
					removeList2.add(fileItems.get(pos));
				} else {
					removeList.add(listData.get(pos));
					removeList2.add(fileItems.get(pos));
				}

				dao.deleteByPath(chapterEntry.getTitle());
			}
		}

		listData.removeAll(removeList);
		fileItems.removeAll(removeList2);

		dao.commit();
		adapter.notifyDataSetChanged();

	}

	/**
	 * 导入
	 */
	private void importSelected() {
		// Each selected file is flagged imported in fileItems, its row swaps the selection marker
		// for the imported marker, and its path joins chosenPaths. Any record with the same path
		// is removed before inserting, so importing a file again leaves a single record.
		BookDao dao = new BookDao(FileListActivity.this);

		for (String string : selectedPaths.keySet()) {
			int pos = selectedPaths.get(string);
			fileItems.get(pos).setPosition(ChapterEntry.FLAG_ON);
			Map<String, Object> map;
			if (inSubDirectory) {
				map = listData.get(pos + 1);
			} else {
				map = listData.get(pos);
			}

			map.remove("imChoose");
			map.put("imChoosezz", iconIds[2]);
			chosenPaths.put(string, ChapterEntry.FLAG_ON);

			dao.removeByPath(string);
			File bookFile = new File(string);
			// Local books get negative ids from a running counter: with localCount 4 the id is -5
			// and the counter becomes 5.
			int bookMid = -((AppSettings.getInstance().localCount) + 1);
			AppSettings.getInstance().localCount++;
			dao.insert(new Book(bookMid, bookFile.getName(), string));

		}
		dao.commit();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 构建分组成map
	 */
	public HashMap<String, ArrayList<ChapterEntry>> buildFileMap() {
		// Groups every stored entry by its getTitle path; entries sharing a path end up in one
		// list, in query order.
		ArrayList<ChapterEntry> listTemp = new BookDao(FileListActivity.this)
				.queryAll();
		HashMap<String, ArrayList<ChapterEntry>> mapTemp = new HashMap<String, ArrayList<ChapterEntry>>();

		for (int i = 0; i < listTemp.size(); i++) {
			String path = listTemp.get(i).getTitle();

			if (mapTemp.containsKey(path)) {
				mapTemp.get(path).add(listTemp.get(i));
			} else {
				ArrayList<ChapterEntry> chapterEntries = new ArrayList<ChapterEntry>();
				chapterEntries.add(listTemp.get(i));
				mapTemp.put(path, chapterEntries);
			}
		}
		return mapTemp;
	}

	/**
	 * 列出目录中的txt文件和子目录
	 */
	public void loadFiles(File f) {
		// Keeps txt files and folders whose names do not start with a dot. A null from listFiles,
		// as for a folder that cannot be read, gives an empty list. The .txt test looks anywhere
		// in the full path string, and files already in chosenPaths are flagged FLAG_ON.
		fileItems = new ArrayList<ChapterEntry>();
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			int n = files == null ? 0 : files.length;
			for (int i = 0; i < n; i++) {
				ChapterEntry chapterEntry = new ChapterEntry(files[i]
						.toString(), ChapterEntry.FLAG_OFF);

				if (files[i].isFile()) {
					if (files[i].toString().contains(".txt")) {
						if (chosenPaths.containsKey(files[i].toString())) {
							chapterEntry.setPosition(ChapterEntry.FLAG_ON);
						}
						fileItems.add(chapterEntry);
					}
				} else if (files[i].isDirectory() && !files[i].getName().startsWith(".")) {
					fileItems.add(chapterEntry);
				}
			}
		}
	}

	/**
	 * 更新文件信息
	 */
	public void reloadFiles() {
		// Returns to the imported list: no up row, and entries come straight from the store.
		inSubDirectory = false;
		fileItems = new BookDao(FileListActivity.this).queryAll();
		buildListData();
		bindAdapter();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.file:
			selectedPaths.clear();
			// Opens the browser at the external storage root and shows the in_line image flipped
			// horizontally; putin restores the unflipped image.
			openDirectory(Environment.getExternalStorageDirectory());
			Bitmap b = BitmapFactory.decodeResource(getResources(),
					R.drawable.in_line);
			b = BitmapUtil.flipHorizontal(b);
			lineImage.setImageBitmap(b);
			break;
		case R.id.in_back:
			finish();
			break;
		case R.id.in_down1:
			// 全选与反选的转换
			toggleSelectAll();
			break;
		case R.id.in_down2:
			// Delete and import both need a selection, and each clears it afterwards so a second
			// press does not act on the same indices again.
			if (selectedPaths.size() == 0) {
				Toast.makeText(FileListActivity.this, "请选择要删除的文件", Toast.LENGTH_SHORT).show();
				break;
			}
			deleteSelected();
			selectedPaths.clear();
			break;
		case R.id.in_down3:
			if (selectedPaths.size() == 0) {
				Toast.makeText(FileListActivity.this, "请选择要导入的文件", Toast.LENGTH_SHORT).show();
				break;
			}
			importSelected();
			selectedPaths.clear();
			break;
		case R.id.putin:
			// 重新加载文件列表
			lineImage.setImageDrawable(getResources().getDrawable(
					R.drawable.in_line));
			inSubDirectory = false;
			selectedPaths.clear();
			reloadFiles();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in);
		listView = (ListView) findViewById(R.id.ListView02);
		lineImage = (ImageView) findViewById(R.id.in_line);
		bindListeners();

		groupedFiles = buildFileMap();
		reloadFiles();

		// With an empty store, the scan runs behind a loading dialog and the handler reloads when
		// it finishes.
		if (fileItems.size() == 0) {
			showLoading("请稍后......");
			loadThread.start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Inside a subdirectory row 0 is the up row, and row n maps to fileItems index n - 1.
		// Entries whose position is 1 ignore taps. Tapping a file toggles its marker and its
		// selectedPaths entry; tapping a folder clears the selection and opens the folder.
		if (inSubDirectory) {
			if (position == 0) {// "返回上一级"
				selectedPaths.clear();
				openDirectory(new File(currentDir));
				return;
			}
			position--;
		}

		if (fileItems.get(position).getPosition() != 1) {
			String chooseFile = fileItems.get(position).getTitle();
			File file = new File(chooseFile);
			if (file.isFile()) {
				// the list has an extra "up" row at the top inside a subdirectory
				int row = inSubDirectory ? position + 1 : position;
				listData.get(row).put("imChoose", iconIds[0]);
				if (selectedPaths.containsKey(chooseFile)) {
					selectedPaths.remove(chooseFile);

					listData.get(row).put("imChoose", iconIds[1]);
				} else {
					selectedPaths.put(chooseFile, position);
					listData.get(row).put("imChoose", iconIds[0]);
				}
				adapter.notifyDataSetChanged();
			} else if (file.isDirectory()) {
				selectedPaths.clear();// 清空已选文件
				openDirectory(file);
			}
		}
	}
}
