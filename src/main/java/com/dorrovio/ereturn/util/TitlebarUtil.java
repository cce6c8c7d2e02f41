/*
 * Fills in a shared title bar. Each helper looks up one fixed view ID under the given Activity or
 * View, sets its text or image, makes it visible, and returns it so the caller can attach a click
 * listener. View overloads search a given view tree, such as a fragment's root, while Activity
 * overloads search the activity's content, so the title bar layout must already be set. The slots
 * are a middle title, a left button, three right buttons and a right text view.
 */
package com.dorrovio.ereturn.util;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorrovio.ereturn.R;

public class TitlebarUtil{

    /**
     * resId is a string resource; the String overload below takes literal text instead.
     */
    public static TextView setTitle(View view,int resId){
        // findViewById returns null when the searched tree lacks this ID, and the next call would
        // then throw a NullPointerException; the same holds for every helper here.
        TextView tv_title =(TextView) view.findViewById(R.id.titlebar_tv_middle);
        tv_title.setText(resId);
        // Visibility is set on each call, whatever the layout declared.
        tv_title.setVisibility(View.VISIBLE);
        return  tv_title;
    }

    public static TextView setTitle(Activity activity,int resId){
        TextView tv_title =(TextView) activity.findViewById(R.id.titlebar_tv_middle);
        tv_title.setText(resId);
        tv_title.setVisibility(View.VISIBLE);
        return  tv_title;
    }
    public static TextView setTitle(Activity activity,String title){
        TextView tv_title =(TextView) activity.findViewById(R.id.titlebar_tv_middle);
        tv_title.setText(title);
        tv_title.setVisibility(View.VISIBLE);
        return  tv_title;
    }



    /**
     * resID is a drawable resource shown as the button's image.
     */
    public static ImageButton showRightFirstButton(View view,int resID){
        ImageButton ib_right_first = (ImageButton)view.findViewById(R.id.titlebar_ib_right_first);
        ib_right_first.setImageResource(resID);
        ib_right_first.setVisibility(View.VISIBLE);
        return ib_right_first;
    }

    /**
     * Changes only visibility; the image stays as the layout defines it.
     */
    public static ImageButton showRightFirstButton(Activity activity){
        ImageButton ib_right_first = (ImageButton)activity.findViewById(R.id.titlebar_ib_right_first);
        ib_right_first.setVisibility(View.VISIBLE);
        return ib_right_first;
    }
    public static ImageButton showRightFirstButton(Activity activity, int resID){
        ImageButton ib_right_first = (ImageButton)activity.findViewById(R.id.titlebar_ib_right_first);
        ib_right_first.setImageResource(resID);
        ib_right_first.setVisibility(View.VISIBLE);
        return ib_right_first;
    }

    public static ImageButton showRightSecondButton(View view,int resID){
        ImageButton ib_right_second = (ImageButton)view.findViewById(R.id.titlebar_ib_right_second);
        ib_right_second.setImageResource(resID);
        ib_right_second.setVisibility(View.VISIBLE);
        return ib_right_second;
    }
    public static ImageButton showRightSecondButton(Activity activity, int resID){
        ImageButton ib_right_second = (ImageButton)activity.findViewById(R.id.titlebar_ib_right_second);
        ib_right_second.setImageResource(resID);
        ib_right_second.setVisibility(View.VISIBLE);
        return ib_right_second;
    }

    /**
     * Without a resource argument, the left button gets the titlebar_back drawable.
     */
    public static ImageButton showLeftFirstButton(Activity activity){
        ImageButton ib_left_first = (ImageButton)activity.findViewById(R.id.titlebar_ib_left_first);
        ib_left_first.setImageResource(R.drawable.titlebar_back);
        ib_left_first.setVisibility(View.VISIBLE);
        return ib_left_first;
    }
    public static ImageButton showLeftFirstButton(View view,int resID){
        ImageButton ib_left_first = (ImageButton)view.findViewById(R.id.titlebar_ib_left_first);
        ib_left_first.setImageResource(resID);
        ib_left_first.setVisibility(View.VISIBLE);
        return ib_left_first;
    }
    public static ImageButton showLeftFirstButton(Activity activity, int resID){
        ImageButton ib_left_first = (ImageButton)activity.findViewById(R.id.titlebar_ib_left_first);
        ib_left_first.setImageResource(resID);
        ib_left_first.setVisibility(View.VISIBLE);
        return ib_left_first;
    }

    public static ImageButton showRightThirdButton(View view,int resID){
        ImageButton ib_right_third = (ImageButton)view.findViewById(R.id.titlebar_ib_right_third);
        ib_right_third.setImageResource(resID);
        ib_right_third.setVisibility(View.VISIBLE);
        return ib_right_third;
    }
    public static ImageButton showRightThirdButton(Activity activity,int resID){
        ImageButton ib_right_third = (ImageButton)activity.findViewById(R.id.titlebar_ib_right_third);
        ib_right_third.setImageResource(resID);
        ib_right_third.setVisibility(View.VISIBLE);
        return ib_right_third;
    }

    /**
     * Uses the right-first text slot, which has a different ID from the right-first image button.
     */
    public static TextView setRightTextView(Activity activity,int resId){
        TextView tv_right =(TextView) activity.findViewById(R.id.titlebar_tv_right_first);
        tv_right.setText(resId);
        tv_right.setVisibility(View.VISIBLE);
        return  tv_right;
    }
}
