/*
 * Recharge dialog, opened when the coin balance cannot cover purchaseItem. It shows the balance
 * and a grid of recharge amounts, and starts a PayManager recharge as soon as one of the two
 * payment rows is tapped. When the recharge completes and the balance now covers the cost, it
 * closes and either runs the caller's callback or buys the book with coins itself. Otherwise it
 * stays open with an updated balance. The chosen amount index is static, so it carries over to
 * later instances.
 */
package com.jalnerex.dialog;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnerex.booklist.RechargeAdapter;
import com.jalnerex.callback.Callback;
import com.jalnerex.constant.Constants;
import com.jalnerex.manager.PayManager;
import com.jalnerex.model.BookDao;
import com.jalnerex.model.PurchasableBook;
import com.jalnerex.myview.RechargeGridView;
import com.jalnerex.settings.AppSettings;
import com.jalnerex.util.BitmapUtil;
import com.mx.book.qsmx.R;

public class RechargeDialog extends Dialog implements View.OnClickListener {

    private RechargeGridView gridView;
    private RechargeAdapter adapter;
    /**
     * Index of the chosen recharge amount, passed to rechargeCoins; being static, a reopened
     * dialog highlights the last choice, starting at 0.
     */
    private static int selectedIndex = 0;
    private LinearLayout wechatLayout;
    private LinearLayout aliLayout;
    /**
     * Set by the tapped payment row just before startPayment passes it to rechargeCoins.
     */
    private boolean wechatSelected;
    private View.OnClickListener clickListener;
    private Context context;
    private PurchasableBook purchaseItem;
    /**
     * When non-null, it replaces the local buyWithCoins step after a recharge that covers the
     * cost.
     */
    private Callback paymentCallback;

    public RechargeDialog(Context context, int theme, PurchasableBook item, Callback callback) {
        super(context, theme);
        this.context = context;
        this.clickListener = clickListener;
        this.purchaseItem = item;
        this.paymentCallback = callback;
    }

    /**
     * 使用金币购买书籍
     *
     * @param context 上下文
     * @param book    需要购买的书籍
     */
    private void buyWithCoins(Context context, PurchasableBook book) {
        String orderInfo = book.getName() + "金币购买";

        PayManager.getInstance().onMessage(2, orderInfo);
        // Nothing here checks the balance; startPayment only calls this after goldNum is at least
        // the cost.
        AppSettings.getInstance().goldNum -= book.getCost();

        // The paid state 2 is set on the object and on the database row matched by id, and then
        // the whole book is written through updateBook.
        book.setHasPay(2);
        BookDao dao = new BookDao(context);
        ContentValues values = new ContentValues();
        values.put("haspay", 2);
        dao.update(Constants.RESOURCE_BOOK_TABLE, values, "id=?", new String[]{book.getId() + ""});
        dao.updateBook(book);
        dao.close();

        Toast.makeText(context, "购买成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recharge);
        // Must follow setContentView, because it looks up the balance TextView in the inflated
        // layout.
        refreshBalance();

        gridView = (RechargeGridView) findViewById(R.id.recharge_gv);
        adapter = new RechargeAdapter(context);
        gridView.setAdapter(adapter);
        // Restores the highlight for the static index, which may come from an earlier dialog.
        adapter.setSelectedPosition(selectedIndex);
        adapter.notifyDataSetChanged();

        ((ImageButton) findViewById(R.id.recharge_close)).setOnClickListener(this);
        // A transparent selector leaves the adapter's selected position as the only highlight.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                adapter.setSelectedPosition(selectedIndex);
                adapter.notifyDataSetChanged();
            }
        });

        aliLayout = (LinearLayout) findViewById(R.id.dialog_ali_fl);
        wechatLayout = (LinearLayout) findViewById(R.id.dialog_wechat_fl);

        aliLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
    }

    /**
     * Rebuilds the text from the current goldNum on every call, so it also refreshes the dialog
     * after a recharge that still falls short.
     */
    public void refreshBalance() {
        TextView balance = (TextView) findViewById(R.id.recharge_text);
        balance.setTextSize(0, BitmapUtil.scaleToScreen(18));
        String info = "金币不足,剩余:" +
                AppSettings.getInstance().goldNum + "" +
                "\n\n选择充值金额";
        balance.setText(info);
    }

    private void startPayment() {
        PayManager.getInstance().rechargeCoins(wechatSelected, selectedIndex, getContext(), new Callback() {
            @Override
            public void onComplete() {
                // E.g. a cost of 50 with 30 coins after recharging keeps the dialog open and
                // updates the text, while 60 coins closes it and completes the purchase.
                if (AppSettings.getInstance().goldNum >= purchaseItem.getCost()) {
                    dismiss();
                    if (paymentCallback != null) {
                        paymentCallback.onComplete();
                    } else {
                        buyWithCoins(context, purchaseItem);
                    }
                } else {
                    refreshBalance();
                }
            }
        }, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recharge_close:
                dismiss();
                break;
            case R.id.dialog_wechat_fl:
                // Highlights the tapped row and clears the other one before the payment starts.
                aliLayout.setBackground(null);
                wechatLayout.setBackgroundResource(R.drawable.pay_select_bg);
                wechatSelected = true;
                startPayment();
                break;
            case R.id.dialog_ali_fl:
                aliLayout.setBackgroundResource(R.drawable.pay_select_bg);
                wechatLayout.setBackground(null);
                wechatSelected = false;
                startPayment();
                break;

        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

}
