/*
 * Shows a purchased-book count read from BookDao and the gold amount from AppSettings. onCreate
 * sets the layout, looks up the text views and fills them once, so the values do not refresh while
 * the screen stays open.
 */
package com.jalnerex.readtxt;

import android.os.Bundle;
import android.widget.TextView;

import com.jalnerex.model.BookDao;
import com.jalnerex.settings.AppSettings;
import com.mx.book.qsmx.R;

import java.util.ArrayList;

public class UserInfoActivity extends BaseActivity {
    private TextView buyText;
    private TextView moneyText;
    private TextView rechargeText;
    private TextView achieveText;

    private void bindViews() {
        this.moneyText = (TextView) findViewById(R.id.user_moneytext);
        this.rechargeText = (TextView) findViewById(R.id.user_rechargetit);
        this.buyText = (TextView) findViewById(R.id.user_buytext);
        this.achieveText = (TextView) findViewById(R.id.user_achievetit);
    }

    /**
     * The DAO is closed right after the query; three purchased books give the label 购买书籍:3本.
     */
    private void refreshTexts() {
        BookDao dao = new BookDao(this);
        ArrayList result = dao.getPurchasedBooks();
        dao.close();
        this.buyText.setText(new StringBuilder(String.valueOf("购买书籍:")).append(result.size()).append("本").toString());
        this.moneyText.setText(new StringBuilder(String.valueOf("我的金币:")).append(AppSettings.getInstance().goldNum).toString());
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.userinfo);
        bindViews();
        refreshTexts();
    }
}
