package com.jalnerex.readtxt;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalnerex.constant.Constants;
import com.jalnerex.settings.AppSettings;
import com.jalnerex.util.Analytics;
import com.jalnerex.util.BitmapUtil;
import com.mx.book.qsmx.R;

public class SettingActivity extends BaseActivity implements OnClickListener {
    private void initViews() {
        ((TextView) findViewById(R.id.set_text2))
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, BitmapUtil.scaleToScreen(23));
        ((TextView) findViewById(R.id.set_text3))
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, BitmapUtil.scaleToScreen(23));
        ((TextView) findViewById(R.id.set_text4))
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, BitmapUtil.scaleToScreen(23));
        ((TextView) findViewById(R.id.set_text5))
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, BitmapUtil.scaleToScreen(23));
        ((TextView) findViewById(R.id.set_text6))
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, BitmapUtil.scaleToScreen(23));
        ((TextView) findViewById(R.id.set_text7))
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, BitmapUtil.scaleToScreen(23));
        setToggleImage(R.id.setting_cb2, AppSettings.getInstance().progressEnabled);
        setToggleImage(R.id.setting_cb3, AppSettings.getInstance().systemEnabled);
        setToggleImage(R.id.setting_cb4, AppSettings.getInstance().topMsgEnabled);
        setToggleImage(R.id.setting_cb5, AppSettings.getInstance().flipAnimEnabled);
        setToggleImage(R.id.setting_cb6, AppSettings.getInstance().powerEnabled);
        setToggleImage(R.id.setting_cb7, AppSettings.getInstance().flipKeyEnabled);
        ((ImageButton) findViewById(R.id.setting_cb2)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.setting_cb3)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.setting_cb4)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.setting_cb5)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.setting_cb6)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.setting_cb7)).setOnClickListener(this);
        findViewById(R.id.set_back).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setToggleImage(int i, boolean z) {
        ImageButton imageButton = (ImageButton) findViewById(i);
        if (z) {
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.set_on));
        } else {
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.set_off));
        }
    }

    public void onClick(View view) {
        boolean z = true;
        switch (view.getId()) {
            case R.id.setting_cb2:
                Analytics.onEvent(this, Constants.EVENT_SZ_1);
                AppSettings instance = AppSettings.getInstance();
                if (AppSettings.getInstance().progressEnabled) {
                    z = false;
                }
                instance.progressEnabled = z;
                setToggleImage(view.getId(), AppSettings.getInstance().progressEnabled);
                return;
            case R.id.setting_cb3:
                Analytics.onEvent(this, Constants.EVENT_SZ_2);
                AppSettings instance2 = AppSettings.getInstance();
                if (AppSettings.getInstance().systemEnabled) {
                    z = false;
                }
                instance2.systemEnabled = z;
                setToggleImage(view.getId(), AppSettings.getInstance().systemEnabled);
                return;
            case R.id.setting_cb4:
                Analytics.onEvent(this, Constants.EVENT_SZ_3);
                AppSettings instance3 = AppSettings.getInstance();
                if (AppSettings.getInstance().topMsgEnabled) {
                    z = false;
                }
                instance3.topMsgEnabled = z;
                setToggleImage(view.getId(), AppSettings.getInstance().topMsgEnabled);
                return;
            case R.id.setting_cb5:
                AppSettings instance4 = AppSettings.getInstance();
                if (AppSettings.getInstance().flipAnimEnabled) {
                    z = false;
                }
                instance4.flipAnimEnabled = z;
                setToggleImage(view.getId(), AppSettings.getInstance().flipAnimEnabled);
                return;
            case R.id.setting_cb6:
                Analytics.onEvent(this, Constants.EVENT_SZ_4);
                AppSettings instance5 = AppSettings.getInstance();
                if (AppSettings.getInstance().powerEnabled) {
                    z = false;
                }
                instance5.powerEnabled = z;
                setToggleImage(view.getId(), AppSettings.getInstance().powerEnabled);
                return;
            case R.id.setting_cb7:
                Analytics.onEvent(this, Constants.EVENT_SZ_5);
                AppSettings instance6 = AppSettings.getInstance();
                if (AppSettings.getInstance().flipKeyEnabled) {
                    z = false;
                }
                instance6.flipKeyEnabled = z;
                setToggleImage(view.getId(), AppSettings.getInstance().flipKeyEnabled);
                return;
            default:
                return;
        }
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(1);
        setContentView(R.layout.setting);
        initViews();
    }

    protected void onDestroy() {
        super.onDestroy();
        AppSettings.getInstance().save();
    }
}
