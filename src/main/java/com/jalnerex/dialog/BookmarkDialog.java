/*
 * Shows the caller's bookmarks in a list dialog. A tap closes the dialog and sends that bookmark's
 * stored position to the caller's handler. A long press enters a selection mode with select-all,
 * delete and cancel buttons. Checked flags live in the static checkStates map, keyed "checkbox"
 * plus the list index, and checkList holds references to that map. The constructor resets these
 * statics so each dialog starts with no selection. Every change rebuilds the adapter through
 * refreshList, which closes the dialog once no bookmarks remain.
 */
package com.jalnerex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerex.booklist.MarkListAdapter;
import com.jalnerex.model.Bookmark;
import com.jalnerex.model.BookDao;
import com.jalnerex.myview.SettingButtons;
import com.jalnerex.util.BitmapUtil;
import com.mx.book.qsmx.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BookmarkDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Context context;
    /**
     * Number of unchecked bookmarks, recounted each time select-all is pressed.
     */
    int uncheckedCount;

    public static HashMap<String, Boolean> checkStates = new HashMap<>();
    /**
     * Every entry added here is the same checkStates map, so get(i) only finds the right flag
     * because the key carries the index i.
     */
    public static ArrayList<HashMap<String, Boolean>> checkList = null;
    /**
     * Scratch list for one delete action; it is filled and emptied within the delete branch.
     */
    public static ArrayList<Bookmark> deletedMarks = null;
    /**
     * Latest constructed dialog; refreshList dismisses through it, and dismiss sets it back to
     * null.
     */
    private static Dialog instance;
    private ArrayList<HashMap<String, String>> markData = null;
    private ArrayList<Bookmark> marks = null;
    private static MarkListAdapter markAdapter;
    private ListView listView;
    private SettingButtons buttonBar;
    private ImageButton backButton;
    private ImageButton selectAllButton;
    private ImageButton deleteButton;
    private ImageButton cancelButton;
    /**
     * Flipped between -1 and 1 by negation: when everything is already checked, select-all goes
     * from -1 to 1 and checks all, then from 1 to -1 and unchecks all.
     */
    public int allSelectState = -1;
    public static int selectedPosition;
    private Handler handler;

    public BookmarkDialog(Context context, ArrayList<Bookmark> marks, Handler mainHandler, int theme) {
        super(context, theme);
        this.context = context;
        this.marks = marks;
        this.handler = mainHandler;
        instance = this;
        checkList = new ArrayList<>();
        deletedMarks = new ArrayList<>();
        checkStates = new HashMap<>();
    }

    /**
     * Leaves selection mode by hiding the button bar and emptying checkList; the flags in
     * checkStates are left as they are.
     */
    private void resetSelection() {
        buttonBar.hideButtons();
        checkList.clear();
        refreshList(context, marks);
    }

    /**
     * Called on long press; marks exactly one index as checked, e.g. index 1 of 3 gives checkbox0
     * false, checkbox1 true, checkbox2 false, and fills checkList so the select-all and delete
     * branches can read every index.
     */
    private void selectOnly(int index) {
        buttonBar.showButtons();
        for (int i = 0; i < marks.size(); i++) {
            if (i == index) {
                checkStates.put("checkbox" + i, true);
            } else {
                checkStates.put("checkbox" + i, false);
            }
            checkList.add(i, checkStates);
        }
        // With a single bookmark, checking it means everything is selected, so the select-all
        // state flips to match.
        if (marks.size() == 1) {
            allSelectState = -allSelectState;
        }
        refreshList(context, marks);
    }

    /**
     * Removes the collected bookmarks from the database; it runs before the in-memory list
     * changes, so deletedMarks still holds them.
     */
    private void deleteMarksFromDb() {
        BookDao bookDao = new BookDao(context);
        for (int i = 0; i < deletedMarks.size(); i++) {
            bookDao.deleteMark(deletedMarks.get(i));
        }
        bookDao.close();
    }

    /**
     * Needs onCreate to have run, because listView is only set there; an empty list closes the
     * dialog instead of showing an empty view.
     */
    public void refreshList(Context context, ArrayList<Bookmark> marks) {
        if (marks.size() == 0) {
            instance.dismiss();
        } else {
            markAdapter = new MarkListAdapter(context, marks);
            listView.setAdapter(markAdapter);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        checkList.clear();
        instance = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mark_back:
                dismiss();
                break;
            case R.id.mymark_selectall:
                // counts the marks that are not checked yet
                uncheckedCount = 0;
                for (int i = 0; i < marks.size(); i++) {
                    // Comparing the Boolean to false unboxes it, so every index below marks.size()
                    // must have a key, which selectOnly guarantees.
                    if (checkList.get(i).get("checkbox" + i) == false) {
                        uncheckedCount++;
                    }
                }

                if (uncheckedCount != 0) {
                    for (int i = 0; i < marks.size(); i++) {
                        checkStates.put("checkbox" + i, true);
                        checkList.add(i, checkStates);
                        allSelectState = 1;
                    }
                } else {
                    allSelectState = -allSelectState;
                    for (int i = 0; i < marks.size(); i++) {
                        if (allSelectState == 1) {
                            checkStates.put("checkbox" + i, true);
                        } else {
                            checkStates.put("checkbox" + i, false);
                        }
                        checkList.add(i, checkStates);
                    }
                }
                refreshList(context, marks);
                break;
            case R.id.mymark_delete:
                for (int i = 0; i < marks.size(); i++) {
                    if (checkList.get(i).get("checkbox" + i) == true)
                        deletedMarks.add(marks.get(i));
                }
                deleteMarksFromDb();
                if (deletedMarks.size() == checkList.size()) {
                    marks.clear();
                    checkList.clear();
                } else {
                    // Clearing every flag keeps a stale true from landing on a different bookmark
                    // once removeAll below shifts the remaining indices.
                    for (int i = 0; i < marks.size(); i++) {
                        checkStates.put("checkbox" + i, false);
                        checkList.add(i, checkStates);
                    }
                }
                // marks is the list the caller passed in, so the caller's list loses these
                // bookmarks too.
                marks.removeAll(deletedMarks);
                deletedMarks.clear();
                refreshList(context, marks);
                break;
            case R.id.mymark_cancal:
                resetSelection();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mymark);

        // buttonBar and listView are set here, and selectOnly, resetSelection and refreshList all
        // depend on them.
        buttonBar = (SettingButtons) findViewById(R.id.mark_layout);
        TextView title = (TextView) findViewById(R.id.mark_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, BitmapUtil.scaleToScreen(12));
        title.setText("书签");

        selectAllButton = (ImageButton) findViewById(R.id.mymark_selectall);
        deleteButton = (ImageButton) findViewById(R.id.mymark_delete);
        cancelButton = (ImageButton) findViewById(R.id.mymark_cancal);

        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.markid);
        listView.setAdapter(new MarkListAdapter(context, marks));
        listView.setOnItemClickListener(this);
        // Hands the three buttons to the bar that selectOnly shows and resetSelection hides.
        buttonBar.setBtns(new ImageButton[]{selectAllButton, deleteButton, cancelButton});
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectOnly(position);
                // Returning true consumes the long press, so onItemClick does not also fire and
                // close the dialog.
                return true;
            }
        });

        backButton = (ImageButton) findViewById(R.id.mark_back);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();
        // Sends the position stored in the bookmark, not the list index; the handler receives it
        // as arg1 of a message whose what is 1.
        selectedPosition = marks.get(position).getPosition();
        System.out.println(selectedPosition);
        Message message = new Message();
        message.what = 1;
        message.arg1 = selectedPosition;
        handler.sendMessage(message);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
        }
        return super.onKeyUp(keyCode, event);
    }
}
