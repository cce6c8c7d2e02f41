/*
 * Shows and hides one app-wide waiting dialog held in a static field. The dialog cannot be
 * cancelled at first, shows a spinning image, and becomes cancellable after three seconds.
 * showWaittingDialog replaces any dialog still open, and closeWaittingDialog dismisses it and
 * clears the field, so callers pair each show with a close.
 */
package com.dorrovio.ereturn.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.dorrovio.ereturn.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @filename: DialogTools
 * @description: 弹出进度指示对话框
 */
public class DialogTools {

    /**
     * Only one dialog exists at a time; the static reference keeps it and its Context reachable
     * until it is closed.
     */
    private static ProgressDialog mWaittingDialog;

    // One timer thread serves every wait, so showing the dialog adds no thread.
    private static final Timer mTimer = new Timer(true);

    public static void showWaittingDialog(Context context) {

        try {
            if (mWaittingDialog != null) {
                mWaittingDialog.dismiss();
                mWaittingDialog = null;
            }
            mWaittingDialog = new ProgressDialog(context,
                    R.style.waitting_dialog);
            mWaittingDialog.setCancelable(false);

            View mView = mWaittingDialog.getLayoutInflater().inflate(
                    R.layout.layout_waitting_dialog, null);
            // Turns 0 to 360 degrees about the image's centre at a steady rate, 1500 ms per turn,
            // repeating until the dialog is dismissed.
            Animation rotateAnimation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            LinearInterpolator lir = new LinearInterpolator();
            rotateAnimation.setInterpolator(lir);
            rotateAnimation.setRepeatCount(Animation.INFINITE);// 动画的重复次数
            rotateAnimation.setDuration(1500);// 设置动画持续周期
            ((ImageView) mView.findViewById(R.id.loadingImageView))
                    .setAnimation(rotateAnimation);
            // 开始动画

            ((ImageView) mView.findViewById(R.id.loadingImageView))
                    .startAnimation(rotateAnimation);
            mWaittingDialog.show();
            // The inflated layout replaces the dialog's own content once it is showing.
            mWaittingDialog.setContentView(mView);

            // After 3000 ms the dialog becomes cancellable, so Back can dismiss a wait that has
            // not ended. The task reads the field only when it runs, so it acts on whichever
            // dialog is current then, or on none after a close.
            TimerTask mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (mWaittingDialog != null) {
                        mWaittingDialog.setCancelable(true);
                    }
                }
            };
            mTimer.schedule(mTimerTask, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeWaittingDialog() {
        try {
            if (mWaittingDialog != null) {
                mWaittingDialog.dismiss();
            }
            // Cleared even when already null, so a second close does nothing.
            mWaittingDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
