/*
 * Shows a grid of books, each cell with a cover, a title, a checkbox for edit mode and a
 * RoundProgressBar, and ties those bars to DownloadManager tasks. getView registers each bar in
 * progressBars under its position. refreshProgress walks that map, sets each bar's state and
 * progress from the book's task, and calls startDownload to attach listeners that redraw the bar
 * and, on completion, store the book and mark the list entry as local. Tapping a bar pauses or
 * resumes its task.
 */
package com.jalnerex.booklist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerex.constant.Constants;
import com.jalnerex.b.CompletionListener;
import com.jalnerex.b.DownloadManager;
import com.jalnerex.b.ProgressListener;
import com.jalnerex.model.Book;
import com.jalnerex.model.BookDao;
import com.jalnerex.progress.RoundProgressBar;
import com.jalnerex.util.BitmapUtil;
import com.mx.book.qsmx.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadGridAdapter extends BaseAdapter
{

	private Context context;
	private LayoutInflater inflater = null;
	private ArrayList<Book> books = null;
	/**
	 * This map is filled only by getView, so refreshProgress reaches only cells that have been
	 * displayed.
	 */
	private HashMap<Integer, RoundProgressBar> progressBars;
	private boolean editMode = false;
	/**
	 * Maps each position to its checkbox state. It is seeded false for each book, reset by
	 * toggleEditMode, and read unboxed by getView, so every shown position needs an entry.
	 */
	public HashMap<Integer, Boolean> checkedStates;
	public final int columns = 1;

	public DownloadGridAdapter(Context context, ArrayList<Book> books)
	{
		super();
		this.context = context;
		this.books = books;
		this.checkedStates = new HashMap<Integer, Boolean>();
		for (int i = 0; i < books.size(); i++)
			this.checkedStates.put(i, false);

		this.inflater = LayoutInflater.from(this.context);

		this.progressBars = new HashMap<Integer, RoundProgressBar>();
	}

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			default:
				break;
			}
		}
	};

	/**
	 * Attaches listeners to the book's existing task, taken from the tasks map when the id is
	 * there and from findTask otherwise; no task is created here. The position is captured, so
	 * completion updates whichever Book sits at that index.
	 */
	private void startDownload(final Book book, final RoundProgressBar progressBar,
			final int position)
	{
		progressBar.setVisibility(View.VISIBLE);
		CompletionListener completionListener = new CompletionListener()
		{
			@Override
			public void onComplete()
			{
				DownloadManager.getInstance().showFinishNotification(book);
				DownloadManager.getInstance().removeActiveTask(book.getId());
				(new BookDao(context)).saveBook(book);
				// the book is now stored locally
				books.get(position).setType(1);
				// The path is DOWNLOAD_DIR + id + TXT_SUFFIX, so id 42 gives DOWNLOAD_DIR + "42" +
				// TXT_SUFFIX.
				books.get(position).setPath(
						Constants.DOWNLOAD_DIR + book.getId()
								+ Constants.TXT_SUFFIX);
			}
		};
		ProgressListener progressListener = new ProgressListener()
		{
			@Override
			public void onProgress(int progress)
			{
				progressBar.setProgress(progress);
				DownloadManager.getInstance().sendProgress(book, progress);
			}
		};

		if (DownloadManager.getInstance().tasks.containsKey(book.getId()))
			DownloadManager.getInstance().tasks.get(book.getId()).setListeners(completionListener, progressListener);
		else
			DownloadManager.getInstance().findTask(book.getId()).setListeners(completionListener, progressListener);
	}

	/**
	 * Flips edit mode, sets every checked state to false and returns the new mode. Checkbox
	 * visibility follows on the redraw that notifyDataSetChanged requests.
	 */
	public boolean toggleEditMode()
	{
		this.editMode = !editMode;
		notifyDataSetChanged();
		for (int i = 0; i < books.size(); i++)
		{
			this.checkedStates.put(i, false);
		}
		return editMode;
	}

	public boolean isEditMode()
	{
		return editMode;
	}

	public void refreshProgress()
	{

		for (Integer position : this.progressBars.keySet())
		{
			// A task known to hasTask shows as paused with progress from the tasks map. Otherwise
			// a task found by findTask shows as downloading, and a book with neither hides its
			// bar. Both task cases pass the current bar to new listeners through startDownload.
			if (DownloadManager.getInstance().hasTask(books.get(position).getId()))
			{
				this.progressBars.get(position).setVisibility(View.VISIBLE);
				// 1: paused
				this.progressBars.get(position).setState(1);
				this.progressBars.get(position).setProgress(
						DownloadManager.getInstance().tasks.get(books.get(position).getId()).progress);
				startDownload(
						books.get(position),
						this.progressBars.get(position), position);
			}
			else if (DownloadManager.getInstance().findTask(books.get(position).getId()) != null)
			{
				this.progressBars.get(position).setVisibility(View.VISIBLE);
				// 0: downloading
				this.progressBars.get(position).setState(0);
				this.progressBars.get(position).setProgress(
						DownloadManager.getInstance().findTask(books.get(position).getId()).progress);
				startDownload(
						books.get(position),
						this.progressBars.get(position), position);
			}
			else
				this.progressBars.get(position).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public int getCount()
	{
		return books.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		
		if (view == null)
		{
			view = this.inflater.inflate(R.layout.item, null);
			// New cells are a third of the screen width minus 20 by a quarter of the screen height
			// minus 30. Recycled views keep their size.
			view.setLayoutParams(new AbsListView.LayoutParams(Constants.SCREEN_WIDTH / 3 - 20,
					Constants.SCREEN_HEIGHT / 4 - 30));
		}

		TextView title = (TextView) view.findViewById(R.id.ItemTitle1);

		CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_check);
		final Book book = books.get(position);
		if (this.editMode)
		{
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setChecked(this.checkedStates.get(position));
		}
		else
		{
			checkBox.setVisibility(View.INVISIBLE);
		}

		title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(20));

		// set the image
		ImageView img = (ImageView) view.findViewById(R.id.ItemImage9);
		ViewGroup.LayoutParams coverParams = img.getLayoutParams();
		// Height is (SCREEN_HEIGHT/4 - 20) / 5.3 * 4, and width keeps a 94:135 ratio. With
		// SCREEN_HEIGHT 1280 that gives 300/5.3*4 = 226 and then 226/135*94 = 157 after
		// truncation.
		coverParams.height = (int) ((Constants.SCREEN_HEIGHT / 4f - 20f) / 5.3f * 4);
		coverParams.width = (int) (coverParams.height / 135f * 94);
		img.setLayoutParams(coverParams);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// A null, empty or single-space image name falls back to book0. On an IOException the view
		// keeps its previous image.
		if (book.getImg() != null && !book.getImg().equals("") && !book.getImg().equals(" ")) 
		{
			try 
			{
				InputStream cover = this.context.getAssets().open("cover/" + book.getImg());
				Bitmap imgBitmap = BitmapFactory.decodeStream(cover);
				cover.close();
				img.setImageBitmap(imgBitmap);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		} 
		else
			img.setImageResource(R.drawable.book0);

		final RoundProgressBar progressBar = (RoundProgressBar) view.findViewById(R.id.item_progress);
		// Registers the bar so that refreshProgress can update it later, under its new position only.
		this.progressBars.values().remove(progressBar);
		this.progressBars.put(position, progressBar);

		// end set the image

		title.setText(book.getName());
		progressBar.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// 1: paused (triangle), 0: downloading (progress)
				if (progressBar.getState() == 1)
				{
					DownloadManager.getInstance().resumeTask(books.get(position));
					progressBar.setState(0);
				}
				else
				{
					DownloadManager.getInstance().pauseTask(books.get(position));
					progressBar.setState(1);
				}
			}
		});
		return view;
	}

}
