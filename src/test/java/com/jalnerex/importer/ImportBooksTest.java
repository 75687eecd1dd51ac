/*
 * Robolectric tests of importing .txt books through the import screen. setUp writes small GBK text
 * files under the emulated external storage before MainActivity launches, so the first scan can
 * find them. openImport reaches FileListActivity through the main screen's more menu, and
 * closeImport goes back to the shelf and reads its books. In between, tests tap rows by their
 * "name" entry and press the select-all, delete and import buttons. Each row is an adapter Map
 * where "imChoose" holds the selected or unselected drawable and "imChoosezz" the imported mark.
 * The controllers in main and screen are shared by the helpers, so openImport must run before
 * closeImport.
 */
package com.jalnerex.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerex.TestSupport;
import com.jalnerex.dialog.LoadingDialog;
import com.jalnerex.model.Book;
import com.jalnerex.readtxt.BookPageFactory;
import com.jalnerex.readtxt.FileListActivity;
import com.jalnerex.readtxt.MainActivity;
import com.jalnerex.readtxt.ReadFragment;
import com.mx.book.qsmx.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Importing .txt books from storage, through MainActivity's more menu ("import"). */
@RunWith(RobolectricTestRunner.class)
public class ImportBooksTest {

	/**
	 * Label of the up row, which the folder tab shows first inside a folder and never at the top
	 * level.
	 */
	private static final String UP = "返回上一级";
	/**
	 * Maps each row name (the file name without .txt) to its path under the storage root. HashMap
	 * order is unspecified, so tests compare sorted lists or read order from the screen.
	 */
	private static final Map<String, String> FILES = new java.util.HashMap<String, String>();
	static {
		FILES.put("a", "a.txt");
		FILES.put("b", "dir1/b.txt");
		FILES.put("b2", "dir1/b2.txt");
		FILES.put("c", "dir1/deep/c.txt");
	}
	/**
	 * Set in setUp before any write, because write resolves every path against it.
	 */
	private File root;
	private ActivityController<MainActivity> main;
	private ActivityController<FileListActivity> screen;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		TestSupport.startServer();
		root = Environment.getExternalStorageDirectory();
		for (String f : FILES.values())
			write(f);
		// These three files are decoys (a dot folder, the app's own folder and a non-.txt file):
		// the first test expects only a, b, b2 and c to be listed.
		write(".hidden/h.txt");
		write("astReader/own.txt");
		write("notes.doc");
		main = TestSupport.launchMain();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	@Test
	public void firstOpenShowsLoadingScansStorageThenLists() {
		// The scan is not awaited here, so the loading dialog is still showing when the loop below
		// looks for it.
		FileListActivity a = openImport(false);
		Dialog dialog = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof LoadingDialog)
				dialog = d;
		assertTrue(dialog != null);
		assertEquals("请稍后......", ((TextView) dialog.findViewById(R.id.loading_text)).getText().toString());
		final Dialog shown = dialog;
		TestSupport.waitFor(() -> !shown.isShowing(), 10000);
		// dot folders, the app's own folder and other files are skipped
		assertEquals(sorted("a", "b", "b2", "c"), sortedNames(a));
	}

	@Test
	public void fileTabBrowsesFoldersWithUpRow() {
		FileListActivity a = openImport(true);
		// R.id.file switches to folder browsing, where the top level holds the folder dir1 beside
		// the file a.
		a.findViewById(R.id.file).performClick();
		List<String> top = names(a);
		assertTrue(top.contains("dir1") && top.contains("a"));
		assertFalse(top.contains(UP) || top.contains(".hidden") || top.contains("notes"));
		tap(a, "dir1");
		assertEquals(UP, names(a).get(0));
		assertEquals(sorted(UP, "b", "b2", "deep"), sortedNames(a));
		tap(a, "deep");
		assertEquals(sorted(UP, "c"), sortedNames(a));
		// Two taps on the up row climb from dir1/deep back to the top, and the list must match top
		// in order, not just in content.
		tap(a, UP);
		tap(a, UP);
		assertEquals(top, names(a));
	}

	@Test
	public void selectToggleImportAndOpenInReader() {
		FileListActivity a = openImport(true);
		tap(a, "a");
		assertEquals(R.drawable.ok1, row(a, "a").get("imChoose"));
		tap(a, "a");
		assertEquals(R.drawable.no1, row(a, "a").get("imChoose"));
		// in_down1 toggles select-all: the first press marks every row ok1 and the second marks
		// every row no1.
		a.findViewById(R.id.in_down1).performClick();
		for (String n : names(a))
			assertEquals(R.drawable.ok1, row(a, n).get("imChoose"));
		a.findViewById(R.id.in_down1).performClick();
		for (String n : names(a))
			assertEquals(R.drawable.no1, row(a, n).get("imChoose"));
		tap(a, "a");
		tap(a, "b");
		// in_down3 imports the selected rows. An imported row loses its "imChoose" entry (null)
		// and gets the pushed drawable in "imChoosezz".
		a.findViewById(R.id.in_down3).performClick();
		for (String n : new String[] { "a", "b" }) {
			assertNull(row(a, n).get("imChoose"));
			assertEquals(R.drawable.pushed, row(a, n).get("imChoosezz"));
		}
		tap(a, "a"); // imported rows ignore taps
		assertNull(row(a, "a").get("imChoose"));

		List<Book> shelf = closeImport();
		Book book = shelfBook(shelf, "a.txt");
		assertEquals(1, book.getType());
		// The test only requires that imported books get negative ids that differ from each other.
		assertTrue(book.getId() < 0 && shelfBook(shelf, "b.txt").getId() < 0);
		assertTrue(book.getId() != shelfBook(shelf, "b.txt").getId());

		GridView grid = (GridView) main.get().findViewById(R.id.local_gridview);
		// The shelf list is in grid order, so its index is also the grid position to click.
		int pos = shelf.indexOf(book);
		grid.performItemClick(null, pos, pos);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(ReadFragment.class.getName(), intent.getComponent().getClassName());
		assertEquals(book.getPath(), ((Book) intent.getSerializableExtra("book")).getPath());
		ReadFragment reader = Robolectric.buildActivity(ReadFragment.class, intent).setup().get();
		// The reader is given time to lay out pages before the first line is read, which is the
		// header write puts at the start of each file.
		TestSupport.idle(700);
		BookPageFactory engine = ReflectionHelpers.getField(reader, "pageEngine");
		assertEquals("第一章 a.txt", engine.getFirstLine().trim());

		// the import screen shows them imported next time
		a = openImport(true);
		assertEquals(R.drawable.pushed, row(a, "a").get("imChoosezz"));
	}

	@Test
	public void deleteRemovesFilesAndEmptySelectionToasts() {
		FileListActivity a = openImport(true);
		// With nothing selected, import and delete only show a toast.
		a.findViewById(R.id.in_down3).performClick();
		assertEquals("请选择要导入的文件", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.in_down2).performClick();
		assertEquals("请选择要删除的文件", ShadowToast.getTextOfLatestToast());
		tap(a, "b");
		// Deleting removes the file from disk as well as from the list. The putin tab then relists
		// the files that are left.
		a.findViewById(R.id.in_down2).performClick();
		assertFalse(new File(root, "dir1/b.txt").exists());
		assertFalse(names(a).contains("b"));
		a.findViewById(R.id.putin).performClick();
		assertEquals(sorted("a", "b2", "c"), sortedNames(a));
	}

	@Test
	public void booksImportedInLaterRunKeepDistinctIds() {
		FileListActivity a = openImport(true);
		tap(a, "a");
		a.findViewById(R.id.in_down3).performClick();
		closeImport();
		// main is destroyed and the app is reset, so the launch below acts as a fresh run.
		main.pause().stop().destroy(); // the app is left

		TestSupport.resetApp();
		main = TestSupport.launchMain();
		a = openImport(false); // nothing to scan: the list comes from the database
		tap(a, "b");
		a.findViewById(R.id.in_down3).performClick();
		List<Book> shelf = closeImport();
		// Ids keep counting down across runs instead of starting again: a, imported in the first
		// run, stays -1, and b in the second run gets -2.
		assertEquals(-1, shelfBook(shelf, "a.txt").getId());
		assertEquals(-2, shelfBook(shelf, "b.txt").getId());
	}

	@Test
	public void rowsInsideFolderMapToTheirFilesPastTheUpRow() throws Exception {
		FileListActivity a = openImport(true);
		a.findViewById(R.id.file).performClick();
		tap(a, "dir1");
		// Inside a folder the up row sits at index 0, so a row at index i is a file only after
		// skipping it. Tapping b2 must mark b2 and not its neighbour b.
		tap(a, "b2");
		assertEquals(R.drawable.ok1, row(a, "b2").get("imChoose"));
		assertEquals(R.drawable.no1, row(a, "b").get("imChoose"));
		a.findViewById(R.id.in_down1).performClick();
		assertEquals(R.drawable.ok1, row(a, "b").get("imChoose"));
		assertEquals(R.drawable.ok1, row(a, "b2").get("imChoose"));
		// Select-all marks only file rows. The up row and the folder row deep get no "imChoose"
		// entry.
		assertNull(row(a, UP).get("imChoose"));
		assertNull(row(a, "deep").get("imChoose"));
		a.findViewById(R.id.in_down1).performClick();
		assertEquals(R.drawable.no1, row(a, "b").get("imChoose"));
		tap(a, "b2");
		// Only b2 may vanish from disk, which shows that the selection points at the right file
		// past the up row.
		a.findViewById(R.id.in_down2).performClick();
		assertFalse(new File(root, "dir1/b2.txt").exists());
		assertTrue(new File(root, "dir1/b.txt").exists());
		assertEquals(sorted(UP, "b", "deep"), sortedNames(a));
		tap(a, "b");
		a.findViewById(R.id.in_down3).performClick();
		assertEquals(R.drawable.pushed, row(a, "b").get("imChoosezz"));
		shelfBook(closeImport(), "b.txt");
	}

	@Test
	public void storedListRowsKeepTheirFilesWhenOneIsGoneFromStorage() {
		FileListActivity a = openImport(true);
		// The stored list order is captured from the first open, because the row order is not
		// fixed by this test.
		List<String> order = names(a);
		closeImport();
		// the first stored file is removed outside the app
		assertTrue(new File(root, FILES.get(order.get(0))).delete());
		a = openImport(false);
		// subList(1, 4) gives the three names that follow the removed one.
		assertEquals(sorted(order.subList(1, 4).toArray(new String[0])), sortedNames(a));
		// order.get(1) is now at row 0. Deleting it must remove its own file and not the one of
		// the row it used to follow.
		tap(a, order.get(1));
		a.findViewById(R.id.in_down2).performClick();
		for (int i = 1; i < 4; i++)
			assertEquals(order.get(i), i > 1, new File(root, FILES.get(order.get(i))).exists());
	}

	@Test
	public void selectionIsDroppedWhenTheListingChanges() {
		FileListActivity a = openImport(true);
		tap(a, "a");
		// Switching tabs, entering a folder, or going up each drops the current selection, so
		// every delete or import below finds nothing selected and only toasts.
		a.findViewById(R.id.file).performClick();
		a.findViewById(R.id.in_down2).performClick();
		assertEquals("请选择要删除的文件", ShadowToast.getTextOfLatestToast());
		tap(a, "dir1");
		tap(a, "b");
		a.findViewById(R.id.putin).performClick();
		a.findViewById(R.id.in_down3).performClick();
		assertEquals("请选择要导入的文件", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.file).performClick();
		tap(a, "dir1");
		tap(a, "b");
		tap(a, UP);
		a.findViewById(R.id.in_down2).performClick();
		assertEquals("请选择要删除的文件", ShadowToast.getTextOfLatestToast());
		// None of the dropped selections reached the disk.
		for (String f : new String[] { "a.txt", "dir1/b.txt", "dir1/b2.txt", "dir1/deep/c.txt" })
			assertTrue(f, new File(root, f).exists());

		// an import stays marked after leaving the folder and coming back
		tap(a, "dir1");
		tap(a, "b");
		a.findViewById(R.id.in_down3).performClick();
		tap(a, UP);
		tap(a, "dir1");
		// After leaving dir1 and coming back, b keeps the pushed mark and is not selectable.
		assertEquals(R.drawable.pushed, row(a, "b").get("imChoosezz"));
		assertNull(row(a, "b").get("imChoose"));
	}

	// ---- helpers ----

	/** title_set -> more menu -> pop_putin, then the started FileListActivity (scan awaited if asked). */
	private FileListActivity openImport(boolean awaitScan) {
		// title_set opens the more menu popup, and pop_putin in it starts FileListActivity.
		MainActivity m = main.get();
		m.findViewById(R.id.title_set).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.pop_putin).performClick();
		Intent intent = shadowOf(m).getNextStartedActivity();
		assertEquals(FileListActivity.class.getName(), intent.getComponent().getClassName());
		// main is paused as if left behind, and closeImport resumes it later.
		main.pause();
		screen = Robolectric.buildActivity(FileListActivity.class, intent).setup();
		final FileListActivity a = screen.get();
		// The scan counts as done once the list has rows and the latest dialog (the loading one)
		// is no longer showing.
		if (awaitScan)
			TestSupport.waitFor(() -> list(a).getAdapter().getCount() > 0
					&& !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()), 10000);
		return a;
	}

	/** Back from the import screen to the shelf; returns the shelf's books. */
	private List<Book> closeImport() {
		// in_back must finish the screen. The lifecycle is then driven by hand, and main.resume
		// lets the shelf reload with the new books.
		screen.get().findViewById(R.id.in_back).performClick();
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		main.resume();
		TestSupport.idle(500);
		return shelf();
	}

	/** The books the shelf grid's adapter shows, in grid order. */
	private List<Book> shelf() {
		GridView grid = (GridView) main.get().findViewById(R.id.local_gridview);
		// Reads the adapter's "books" field by reflection, so renaming that field breaks every
		// shelf check.
		return ReflectionHelpers.getField(grid.getAdapter(), "books");
	}

	private static Book shelfBook(List<Book> shelf, String name) {
		for (Book b : shelf)
			if (name.equals(b.getName()))
				return b;
		// Failing here names the missing book instead of giving a null pointer later.
		throw new AssertionError(name + " not on the shelf");
	}

	private static ListView list(FileListActivity a) {
		return (ListView) a.findViewById(R.id.ListView02);
	}

	private static List<String> names(FileListActivity a) {
		List<String> names = new ArrayList<String>();
		ListView l = list(a);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			names.add((String) ((Map<?, ?>) l.getAdapter().getItem(i)).get("name"));
		return names;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> row(FileListActivity a, String name) {
		// indexOf takes the first row with that name, and an assertion fails when no row has it.
		int i = names(a).indexOf(name);
		assertTrue(name + " listed", i >= 0);
		return (Map<String, Object>) list(a).getAdapter().getItem(i);
	}

	private static void tap(FileListActivity a, String name) {
		int i = names(a).indexOf(name);
		assertTrue(name + " listed in " + names(a), i >= 0);
		// A null view is passed, with position and id both equal to the list index.
		list(a).performItemClick(null, i, i);
	}

	private static List<String> sortedNames(FileListActivity a) {
		return sorted(names(a).toArray(new String[0]));
	}

	private static List<String> sorted(String... names) {
		List<String> l = new ArrayList<String>(java.util.Arrays.asList(names));
		java.util.Collections.sort(l);
		return l;
	}

	private void write(String path) throws Exception {
		File f = new File(root, path);
		// Creates nested folders such as dir1/deep. For a top-level file the parent is the root
		// itself.
		f.getParentFile().mkdirs();
		// GBK, as the reader reads a file without a byte order mark
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "GBK");
		// The first line is "第一章 " plus the path, which the reader test reads back as the page's
		// first line.
		w.write("第一章 " + path + "\n这是一本测试用的书。\n");
		w.close();
	}
}
