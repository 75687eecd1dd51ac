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
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    Toast.makeText(WebRead.this, "没有资源", Toast.LENGTH_SHORT).show();
                    return;
                case 1:
                    WebRead.this.openBook((Book) BookListParser.parseBookList(message.obj.toString()).get(0));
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

    private void fetchBookInfo(String str) {
        String[] split = str.substring(str.indexOf("?") + 1).split("&");
        for (int i = 0; i < split.length; i++) {
            if (split[i].contains("bookId")) {
                this.bookId = Integer.valueOf(split[i].replace("bookId", "").replace("=", "").trim()).intValue();
                break;
            }
        }
        new Thread(new Runnable() {
            public void run() {
                String fetchText = DownloadManager.fetchText(Constants.SERVER_URL + "bookManage/getBookInfo?bookId=" + WebRead.this.bookId);
                if (fetchText.equals("")) {
                    WebRead.this.messageHandler.sendEmptyMessage(0);
                    return;
                }
                Message obtainMessage = WebRead.this.messageHandler.obtainMessage(1, fetchText);
                WebRead.this.messageHandler.sendMessage(obtainMessage);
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
            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                boolean z = false;
                if (str.contains("justRead")) {
                    WebRead.this.fetchBookInfo(str);
                    z = true;
                }
                return z;
            }
        });
    }

    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        boolean z = false;
        if (i == 4 && this.webView.canGoBack()) {
            this.webView.goBack();
            z = true;
        } else if (i == 4) {
            finish();
        }
        return z;
    }
}
