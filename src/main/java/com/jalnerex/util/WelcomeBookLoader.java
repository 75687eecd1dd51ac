/*
 * A background task that parses the book list at the path given in params[0] and saves it through
 * a BookDao it opens and closes itself. It then calls the callback once, on the main thread.
 */
package com.jalnerex.util;

import android.content.Context;
import android.os.AsyncTask;

import com.jalnerex.callback.Callback;
import com.jalnerex.manager.BookListLoader;
import com.jalnerex.model.BookDao;

/**
 * First run: loads the bundled book list (assets/xml/book.xml) into the store's table in the
 * background, then calls the callback on the main thread.
 */
public class WelcomeBookLoader extends AsyncTask<String, Void, Void> {

	private Context context;
	private Callback callback;

	public WelcomeBookLoader(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... params) {
		// execute must be given at least one argument; params[0] is the list's location.
		BookListLoader.getInstance().parseBookList(params[0], context);
		BookDao dao = new BookDao(context);
		BookListLoader.getInstance().saveAll(dao);
		// The dao is closed on the worker thread, and this happens before onPostExecute runs the
		// callback.
		dao.close();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		callback.onComplete();
	}

}
