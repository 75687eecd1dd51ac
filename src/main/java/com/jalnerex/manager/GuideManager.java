/*
 * Shows a fixed four-step walkthrough of image popups, one step per call, only while the saved
 * setting allows it. Callers pass the step they expect; a popup appears only when that matches the
 * internal counter, so steps show in order and each at most once per process. setContext must be
 * called before showGuide, because the popup is built from and anchored to that context.
 */
package com.jalnerex.manager;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;

import com.jalnerex.callback.Callback;
import com.jalnerex.myview.GuidePopup;
import com.jalnerex.readtxt.ReadFragment;
import com.jalnerex.settings.AppSettings;
import com.mx.book.qsmx.R;

public class GuideManager {
	private static GuideManager instance;
	
	private Context context;
	private GuidePopup guidePopup;
	
	private int step = 1;
	private boolean guideEnabled = false;

	private GuideManager(){
		guideEnabled = AppSettings.getInstance().shouldShowGuide();
	}
	
	public static GuideManager getInstance(){
		if(instance==null){
			instance = new GuideManager();
		}
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public void showGuide(Callback callback, int step) {
		// A call whose step does not match is ignored, so repeated triggers do not show a step
		// twice.
		if (this.guideEnabled&&step==this.step) {
			this.guidePopup = new GuidePopup(this.context, callback);
			switch (this.step) {
			case 1:
				this.guidePopup.setImageRes(R.drawable.guid1);
				break;
			case 2:
				this.guidePopup.setImageRes(R.drawable.guid2);
				break;
			case 3:
				this.guidePopup.setImageRes(R.drawable.guid3);
				break;
			case 4:
				this.guidePopup.setImageRes(R.drawable.guid4);
				// The last step saves the guide as dismissed and turns it off for this process
				// too, so later calls do nothing.
				AppSettings.getInstance().dismissGuide();
				this.guideEnabled = false;
				break;
			}
			// Steps 1 and 2 need the context to be an Activity with include_bottom; steps 3 and 4
			// cast it to ReadFragment, so calling them with another context throws
			// ClassCastException.
			if (this.step <= 2) {
				this.guidePopup.showAtLocation(((Activity) context).findViewById(R.id.include_bottom), Gravity.BOTTOM, 0, 0);
			} else {
				this.guidePopup.showAtLocation(((ReadFragment) context).findViewById(R.id.readlayout), Gravity.BOTTOM, 0, 0);
			}
			this.step++;
		}
	}
	
}
