/*
 * Shows toasts on the UI thread. While the previous toast is still on screen, the new message is
 * stacked above its text instead of opening a second toast. One static toast is shared by every
 * caller and activity.
 */
package com.caltavia.matches.Utilities;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class SmartToast {

    /**
     * Last toast shown, kept across calls so that a visible one can be reused.
     */
    private static Toast oldToast = null;

    public static void showToast(final Activity activity, final String msg, final int duration,
                                 final int gravity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // If the old toast is still visible, the message is prepended. For example, "A"
                // and then "B" shows "B\nA", and the toast is shown again to keep it up.
                if (oldToast != null && oldToast.getView().isShown()) {
                    TextView tv = (TextView) oldToast.getView();
                    tv.setText(msg + "\n" + tv.getText());
                    oldToast.show();
                } else {
                    // Builds a custom text view with the system toast frame, so later calls can
                    // cast the toast's view back to a TextView.
                    TextView tv = new TextView(activity);
                    tv.setBackgroundResource(android.R.drawable.toast_frame);
                    tv.setTextColor(Color.rgb(200, 200, 200));

                    tv.setText(msg);
                    oldToast = Toast.makeText(activity, msg, duration);
                    oldToast.setView(tv);
                    oldToast.setGravity(gravity, 0, 0);
                    oldToast.show();
                }
            }
        });
    }

    public static void showToast(final Activity activity, final String msg) {
        showToast(activity, msg, Toast.LENGTH_SHORT, Gravity.BOTTOM);
    }

    /**
     * Here msg is a string resource id, resolved through the activity.
     */
    public static void showToast(final Activity activity, final int msg) {
        showToast(activity, activity.getString(msg), Toast.LENGTH_SHORT, Gravity.BOTTOM);
    }

}
