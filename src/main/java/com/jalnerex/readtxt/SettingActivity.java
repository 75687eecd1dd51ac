/*
 * A settings screen with six on/off image buttons, each mirroring a boolean field on the shared
 * AppSettings instance. initViews scales the label text, shows each button's current state and
 * wires up the clicks. onClick flips the matching field and repaints its image, and for all but
 * one button it also logs an analytics event. Changes live only in memory until onDestroy calls
 * save, so they are persisted together when the screen closes.
 */
package com.jalnerex.readtxt;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalnerex.constant.Constants;
import com.jalnerex.settings.AppSettings;
import com.jalnerex.util.Analytics;
import com.jalnerex.util.BitmapUtil;
import com.mx.book.qsmx.R;

public class SettingActivity extends BaseActivity implements OnClickListener {
    /**
     * Must run after setContentView, because every view is looked up in the inflated layout.
     */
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
        // The first images come from the settings as they stand when the screen opens.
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
        // Closing the screen leads to onDestroy, which saves the settings.
        findViewById(R.id.set_back).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Picks set_on or set_off; it is called at start-up and after each toggle, so the image
     * matches the stored flag.
     */
    private void setToggleImage(int id, boolean on) {
        ImageButton imageButton = (ImageButton) findViewById(id);
        if (on) {
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.set_on));
        } else {
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.set_off));
        }
    }

    /**
     * Every case inverts its flag: enabled starts true and becomes false when the flag is already
     * on, so progressEnabled true is stored as false and the button shows set_off.
     */
    public void onClick(View view) {
        boolean enabled = true;
        switch (view.getId()) {
            case R.id.setting_cb2:
                Analytics.onEvent(this, Constants.EVENT_SZ_1);
                if (AppSettings.getInstance().progressEnabled) {
                    enabled = false;
                }
                AppSettings.getInstance().progressEnabled = enabled;
                // The image is refreshed from the stored value, not from enabled.
                setToggleImage(view.getId(), AppSettings.getInstance().progressEnabled);
                return;
            case R.id.setting_cb3:
                Analytics.onEvent(this, Constants.EVENT_SZ_2);
                if (AppSettings.getInstance().systemEnabled) {
                    enabled = false;
                }
                AppSettings.getInstance().systemEnabled = enabled;
                setToggleImage(view.getId(), AppSettings.getInstance().systemEnabled);
                return;
            case R.id.setting_cb4:
                Analytics.onEvent(this, Constants.EVENT_SZ_3);
                if (AppSettings.getInstance().topMsgEnabled) {
                    enabled = false;
                }
                AppSettings.getInstance().topMsgEnabled = enabled;
                setToggleImage(view.getId(), AppSettings.getInstance().topMsgEnabled);
                return;
            // This toggle records no analytics event.
            case R.id.setting_cb5:
                if (AppSettings.getInstance().flipAnimEnabled) {
                    enabled = false;
                }
                AppSettings.getInstance().flipAnimEnabled = enabled;
                setToggleImage(view.getId(), AppSettings.getInstance().flipAnimEnabled);
                return;
            case R.id.setting_cb6:
                Analytics.onEvent(this, Constants.EVENT_SZ_4);
                if (AppSettings.getInstance().powerEnabled) {
                    enabled = false;
                }
                AppSettings.getInstance().powerEnabled = enabled;
                setToggleImage(view.getId(), AppSettings.getInstance().powerEnabled);
                return;
            case R.id.setting_cb7:
                Analytics.onEvent(this, Constants.EVENT_SZ_5);
                if (AppSettings.getInstance().flipKeyEnabled) {
                    enabled = false;
                }
                AppSettings.getInstance().flipKeyEnabled = enabled;
                setToggleImage(view.getId(), AppSettings.getInstance().flipKeyEnabled);
                return;
            // Clicks from any other view are ignored.
            default:
                return;
        }
    }

    /**
     * The no-title feature has to be requested before setContentView, and initViews needs the
     * layout in place.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting);
        initViews();
    }

    /**
     * Writes all the toggles back in one save call.
     */
    protected void onDestroy() {
        super.onDestroy();
        AppSettings.getInstance().save();
    }
}
