/*
 * Builds the complaint overlay placed over the ad's parent: a dimmed layer that fills the parent,
 * with one centered text panel on it. Every close removes the popup from the parent and then calls
 * Listener.onReset. A report first calls ComplainData.onComplain, then Listener.onDismissed, and
 * only then closes, so the owner learns of the report before it learns of the close.
 */
package com.appodeal.ads.utils.complain;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appodeal.ads.DisplayUtils;

/**
 * Dims the whole parent and shows one small panel in the middle: a "Report ad" action, or, once
 * the ad has been reported, a note saying so. A tap outside the panel closes the popup.
 */
public class ComplainPopup extends FrameLayout {

    /**
     * onReset runs on every close. onDismissed runs only after a report, and always before the
     * onReset of that same close.
     */
    public interface Listener {
        void onReset();

        void onDismissed();
    }

    public ComplainPopup(Context context,
                         final View anchor,
                         final int mode,
                         final ViewGroup parent,
                         final ComplainData callback,
                         boolean dismissed,
                         final Listener listener) {
        super(context);

        setBackgroundColor(0x99000000);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close(parent, listener);
            }
        });

        final int padding = DisplayUtils.dpToPx(this, 16.0F);
        TextView panel = new TextView(context);
        panel.setBackgroundColor(Color.WHITE);
        panel.setTextColor(Color.BLACK);
        panel.setPadding(padding, padding, padding, padding);
        // The panel takes its own taps, so they never reach the dimmed area.
        panel.setClickable(true);
        // A dismissed panel is still clickable but has no listener, so a tap on it does nothing
        // and the popup stays open. Only a tap on the dimmed area closes it.
        if (dismissed) {
            panel.setText("This ad has been reported");
        } else {
            panel.setText("Report ad");
            panel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The report goes out before close, so the callback runs while the popup is
                    // still attached to the parent.
                    callback.onComplain(anchor, mode);
                    listener.onDismissed();
                    close(parent, listener);
                }
            });
        }
        addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * The popup is removed before onReset runs, so the listener already sees it detached from the
     * parent.
     */
    private void close(ViewGroup parent, Listener listener) {
        parent.removeView(this);
        listener.onReset();
    }
}
