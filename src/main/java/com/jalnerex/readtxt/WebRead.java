/*
 * Shows the server's library page in a JavaScript-enabled WebView and opens a book when the page
 * navigates to a URL containing justRead. The book id is taken from that URL's query and the book
 * info is fetched on a worker thread. The result comes back to messageHandler, which either shows
 * a no-resource toast or stores the first parsed book, starts ReadFragment with it and closes this
 * screen.
 */
package com.jalnerex.readtxt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalnerex.model.Book;
import com.jalnerex.model.BookDao;
import com.jalnerex.b.DownloadManager;
import com.jalnerex.constant.Constants;
import com.jalnerex.util.BookListParser;

public class WebRead extends BaseActivity {
    /**
     * Created on the main thread with its looper, so the toast and the activity start run on the
     * UI thread.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    Toast.makeText(WebRead.this, "没有资源", Toast.LENGTH_SHORT).show();
                    return;
                case 1:
                    WebRead.this.openBook(BookListParser.parseBookList(message.obj.toString()).get(0));
                    return;
                default:
                    return;
            }
        }
    };
    private WebView webView;
    int bookId = 0;

    private void openBook(Book book) {
        BookDao bookDao = new BookDao(this);
        bookDao.insertBook(book);
        bookDao.close();
        Intent intent = new Intent(this, ReadFragment.class);
        intent.putExtra("book", book);
        startActivity(intent);
        finish();
    }

    /**
     * For ...?page=2&bookId=42 the query splits into page=2 and bookId=42, and stripping the name
     * and the = leaves 42; without such a parameter bookId keeps its earlier value, 0 at first.
     */
    private void fetchBookInfo(String url) {
        String[] params = url.substring(url.indexOf("?") + 1).split("&");
        for (int i = 0; i < params.length; i++) {
            if (params[i].contains("bookId")) {
                this.bookId = Integer.parseInt(params[i].replace("bookId", "").replace("=", "").trim());
                break;
            }
        }
        // The network request runs off the main thread, which Android requires.
        new Thread(new Runnable() {
            public void run() {
                String text = DownloadManager.fetchText(Constants.SERVER_URL + "bookManage/getBookInfo?bookId=" + WebRead.this.bookId);
                if (text.equals("")) {
                    WebRead.this.messageHandler.sendEmptyMessage(0);
                    return;
                }
                Message message = WebRead.this.messageHandler.obtainMessage(1, text);
                WebRead.this.messageHandler.sendMessage(message);
            }
        }).start();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.webView = new WebView(this);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.loadUrl(Constants.SERVER_URL + "bookManage/Jsp/library.jsp");
        setContentView(this.webView);
        this.webView.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from loading justRead links; all other links load
            // normally.
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                boolean handled = false;
                if (url.contains("justRead")) {
                    WebRead.this.fetchBookInfo(url);
                    handled = true;
                }
                return handled;
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean handled = false;
        // Back walks the web history first and closes the screen only once no history is left;
        // only the history step reports the key as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return handled;
    }
}
