/*
 * Shows the details of one purchasable book and lets the user try it, buy it, read it or queue its
 * download. onCreate finds the views, sizes the text and reads the book from the intent extra
 * "resourse". onResume calls bindBookInfo on every return to this screen, so the buttons always
 * match the current purchase and download state. Buying either spends gold at once or goes through
 * PayManager's dialog, whose callback runs the same buyBook. Reading goes through openReader,
 * which stores or refreshes the local record, starts ReadFragment with the book and finishes this
 * screen.
 */
package com.jalnerex.readtxt;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnerex.callback.Callback;
import com.jalnerex.constant.Constants;
import com.jalnerex.dialog.LoadingDialog;
import com.jalnerex.b.DownloadManager;
import com.jalnerex.manager.PayManager;
import com.jalnerex.model.Book;
import com.jalnerex.model.BookDao;
import com.jalnerex.model.PurchasableBook;
import com.jalnerex.settings.AppSettings;
import com.jalnerex.util.Analytics;
import com.jalnerex.util.BitmapUtil;
import com.jalnerex.util.NetworkUtil;
import com.mx.book.qsmx.R;

import java.io.IOException;
import java.io.InputStream;

public class IntroActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Set from the intent in onCreate; openReader may replace it with the copy held by BookDao.
	 */
	private PurchasableBook book;
	private LoadingDialog loadingDialog;
	private Intent readIntent;
	private ImageButton tryReadButton, buyButton, readButton, downloadButton;
	private ImageView coverImage;
	private TextView bookName, author, bookType, introText;
	private LinearLayout introLayout;

	/**
	 * Sizes are set in raw pixels after BitmapUtil.scaleToScreen, so text follows the screen
	 * resolution rather than the user's font scale.
	 */
	private void setTextSizeById(int id, int size)
	{
		((TextView) findViewById(id)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(size));
	}

	/**
	 * Must run after initViews, because it dereferences the TextView fields that initViews
	 * assigns.
	 */
	private void applyTextSizes()
	{
		setTextSizeById(R.id.info_text1, 19);
		setTextSizeById(R.id.info_text2, 19);
		setTextSizeById(R.id.info_text3, 19);
		setTextSizeById(R.id.info_text11, 22);
		bookName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(22));
		author.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(18));
		bookType.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(18));
		introText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				BitmapUtil.scaleToScreen(17));
	}

	private void bindBookInfo()
	{
		try
		{
			// The cover comes from the app assets under cover/; an IOException is only logged,
			// leaving the image empty while the text fields are still bound below.
			InputStream cover = getAssets().open("cover/" + book.getImg());
			coverImage.setImageBitmap(BitmapFactory.decodeStream(cover));
			cover.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		bookName.setText(book.getName());
		author.setText(book.getAuthor());
		// book types are numbered from 1
		bookType.setText(Constants.CATEGORY_NAMES[book.getBookType() - 1]);
		introText.setText(book.getIntroduction());

		// 1: not purchased yet
		if (book.getHasPay() == 1)
		{
			tryReadButton.setVisibility(View.VISIBLE);
			buyButton.setVisibility(View.VISIBLE);

			readButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
		}
		else
		{
			tryReadButton.setVisibility(View.GONE);
			buyButton.setVisibility(View.GONE);
			readButton.setVisibility(View.VISIBLE);
			// For a purchased book, the local store decides the download button. It shows when the
			// book is not stored yet, or when it is stored with a type other than 1 and
			// DownloadManager has no running task for it. A stored type-1 book, or one being
			// downloaded, hides it.
			BookDao dao = new BookDao(this);
			Book localBook = dao.findBook(book.getId());
			dao.close();
			if (localBook == null
					|| (localBook.getType() != 1 && !DownloadManager
							.getInstance().isDownloading(localBook.getId())))
			{
				downloadButton.setVisibility(View.VISIBLE);
			}
			else
			{
				downloadButton.setVisibility(View.GONE);
			}
		}

	}

	private void initViews()
	{
		introLayout = (LinearLayout) findViewById(R.id.intro_ll3);
		ViewGroup.LayoutParams param = introLayout.getLayoutParams();
		// The intro strip is one eleventh of the screen height minus 10 px; a 1100 px screen gives
		// 90 px.
		param.height = Constants.SCREEN_HEIGHT / 11 - 10;
		introLayout.setLayoutParams(param);

		coverImage = (ImageView) findViewById(R.id.intro_bookcover);
		param = coverImage.getLayoutParams();
		float coverHeight = Constants.SCREEN_HEIGHT / 4.0f;
		param.height = (int) coverHeight;
		// The cover keeps a 94:135 width-to-height ratio at a quarter of the screen height. For a
		// height of 1080, the cover is 270 px tall and 270 / 135 * 94 = 188 px wide; FIT_XY
		// stretches the bitmap to that box.
		param.width = (int) (coverHeight / 135.0f * 94);
		coverImage.setLayoutParams(param);
		coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
		bookName = (TextView) findViewById(R.id.intro_bookname);
		author = (TextView) findViewById(R.id.intro_author);
		bookType = (TextView) findViewById(R.id.intro_booktype);
		introText = (TextView) findViewById(R.id.intro_tv);

		findViewById(R.id.intro_back).setOnClickListener(this);
		tryReadButton = (ImageButton) findViewById(R.id.intro_try_read);
		tryReadButton.setOnClickListener(this);
		buyButton = (ImageButton) findViewById(R.id.intro_buy);
		buyButton.setOnClickListener(this);
		readButton = (ImageButton) findViewById(R.id.intro_read);
		readButton.setOnClickListener(this);
		downloadButton = (ImageButton) findViewById(R.id.intro_down);
		downloadButton.setOnClickListener(this);
	}

	/**
	 * Runs both for a direct gold purchase and from the PayManager dialog callback. It charges the
	 * cost and sets hasPay to 2, which takes it out of the value 1 that bindBookInfo treats as
	 * unbought. It writes haspay to the resource table row with this id and switches the buttons
	 * to read and download. It then adds the book to the local store before closing the DAO.
	 */
	private void buyBook()
	{
		PayManager.getInstance().onMessage(2,
				book.getName() + "\u91d1\u5e01\u8d2d\u4e70");
		// Only the in-memory gold count changes here.
		AppSettings.getInstance().goldNum -= book.getCost();
		book.setHasPay(2);
		BookDao bookDao = new BookDao(this);
		ContentValues cv = new ContentValues();
		cv.put("haspay", book.getHasPay());
		bookDao.update(Constants.RESOURCE_BOOK_TABLE, cv, "id=?",
				new String[] { book.getId() + "" });
		tryReadButton.setVisibility(View.GONE);
		buyButton.setVisibility(View.GONE);
		readButton.setVisibility(View.VISIBLE);
		downloadButton.setVisibility(View.VISIBLE);
		bookDao.addBook(book);
		bookDao.close();

		Toast.makeText(this, "\u8d2d\u4e70\u6210\u529f", Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Only books of type 2 are opened, and only with a network connection; any other type just
	 * shows and then hides the loading dialog.
	 */
	private void openReader()
	{
		showLoading("\u6b63\u5728\u52a0\u8f7d\u7535\u5b50\u4e66...");
		switch (book.getType())
		{
		case 2:

			if (NetworkUtil.isNetworkAvailable(this))
			{
				BookDao dao = new BookDao(this);
				if (dao.containsBook(book))
				{
					// When the book is already stored, the stored record replaces the intent copy,
					// so that record is what updateBook writes and what the reader receives.
					book = (PurchasableBook) dao.findBook(book.getId());
					dao.updateBook(book);
				}
				else
				{
					dao.addBook(book);
				}
				dao.close();
				readIntent = new Intent();
				readIntent.setClass(this, ReadFragment.class);
				readIntent.putExtra("book", book);
				startActivity(readIntent);
				// Finishing means Back from the reader does not land on this screen again.
				finish();
			}
			else
			{
				Toast.makeText(this,
						"\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\uff01\uff01\uff01",
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
		// Reached on every branch, including the no-network toast, so the dialog never stays up.
		dismissLoading();
	}

	/**
	 * Clearing the field makes repeated calls harmless.
	 */
	public void dismissLoading()
	{
		if (loadingDialog != null)
		{
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	public void showLoading(String text)
	{
		// A new dialog is created on each call and kept in the field for dismissLoading.
		loadingDialog = LoadingDialog.create(this);
		loadingDialog.setLoadingText(text);
		loadingDialog.show();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.intro_try_read:
			openReader();
			Analytics.onEvent(this, Constants.EVENT_SJXQ_1);
			break;
		case R.id.intro_down:
			if (!NetworkUtil.isNetworkAvailable(this))
			{
				Toast.makeText(this,
						"\u8bf7\u6253\u5f00\u7f51\u7edc",
						Toast.LENGTH_SHORT).show();
				// Returning before the button is hidden keeps download on offer while offline.
				return;
			}
			// Hidden at once; on later resumes, bindBookInfo keeps it hidden while DownloadManager
			// reports the task as running.
			downloadButton.setVisibility(View.GONE);
			DownloadManager.getInstance().addTask(book);
			break;
		case R.id.intro_buy:
			Analytics.onEvent(this, Constants.EVENT_SJXQ_2);
			// With 50 gold and a cost of 30, buyBook runs directly and leaves 20. With 20 gold,
			// the PayManager dialog opens instead and calls buyBook from onComplete.
			if (AppSettings.getInstance().goldNum >= book.getCost())
			{
				buyBook();
			}
			else
			{
				PayManager.getInstance().showBuyDialog(this, book,
						new Callback()
						{

							@Override
							public void onComplete()
							{
								buyBook();
							}
						});
			}
			break;
		case R.id.intro_read:
			openReader();
			break;
		case R.id.intro_back:
			this.finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introduction);
		initViews();
		applyTextSizes();
		// The book is read after the views are set up; onResume always follows onCreate, so
		// bindBookInfo finds it set.
		book = (PurchasableBook) getIntent()
				.getSerializableExtra("resourse");

	}

	@Override
	public void onResume()
	{

		// Binding before super.onResume refreshes the buttons after purchases or downloads made
		// elsewhere.
		bindBookInfo();
		super.onResume();
	}

}
