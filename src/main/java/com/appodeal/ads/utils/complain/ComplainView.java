/*
 * Shows a small tab made of two arrow images at the edge of an ad container and runs a three-step
 * complaint flow from it. The tab starts partly slid out of view. A first tap animates it fully
 * in, and a second tap builds a ComplainPopup over the whole parent. Without that second tap, it
 * slides back by itself one second after the slide-in ends. updateLayout picks sizes, placement
 * and orientation from mode, the parent's layout type and the device orientation, and runs again
 * on each configuration change. The view hears reset and dismiss events back from the popup as its
 * listener, and bind lets one instance be reused with a new anchor, callback and parent.
 */
package com.appodeal.ads.utils.complain;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.appodeal.ads.DisplayUtils;

/**
 * The int state field drives all tap handling: clickListener reads it to choose expand or
 * showPopup, the animators and popup callbacks change it, and restore undoes whichever step is
 * current.
 */
public class ComplainView extends LinearLayout implements ComplainPopup.Listener {

    /**
     * anchor, callback and mode are handed unchanged to each ComplainPopup built in showPopup.
     */
    public View anchor;
    public int mode;
    public ComplainData callback;
    /**
     * parent hosts the popup and gives it its size, and its class decides which LayoutParams type
     * updateLayout builds for this view.
     */
    public ViewGroup parent;
    /**
     * Non-null only between showPopup and hidePopup.
     */
    public ComplainPopup popup;

    public View firstArrow;
    public View secondArrow;
    /**
     * Pixels of the tab kept off one side while collapsed; it also equals the first arrow's length
     * along the slide axis.
     */
    public int slideDistance;

    /**
     * Set by the popup through onDismissed, passed into each new popup, and cleared again by bind.
     */
    public boolean dismissed;

    // 0 - collapsed, 1 - expanded, 2 - popup shown
    public int state;

    public ComplainView(Context context,
                        View anchor,
                        ComplainData callback,
                        int mode, ViewGroup parent) {
        super(context);
        this.anchor = anchor;
        this.callback = callback;
        this.mode = mode;
        this.parent = parent;

        init();
    }

    private void init() {
        state = 0;

        updateLayout();

        // Must come after updateLayout, which creates the two arrow views that
        // setOnComplainClickListener sets listeners on.
        setOnComplainClickListener(clickListener);
    }

    private boolean canDisplay() {
        return true;
    }

    /**
     * The vertical layout is used only for modes 3 and 128, and only while the device is in
     * landscape. Every other mode keeps the horizontal layout in any orientation.
     */
    private boolean isLandscape() {
        return (
                mode == 3
                ||
                mode == 128
        )
                &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void updateLayout() {
        final boolean isLandscape = isLandscape();

        final int spacing = DisplayUtils.dpToPx(this, 2.0F);
        int indent = 0;
        int arrowSize = 0;
        int arrowIndent = 0;

        // indent pads the tab's sides, arrowIndent pads the top in landscape and the right edge
        // otherwise, and arrowSize is the arrows' long side. Modes with no case here, 128 among
        // them, keep all three at 0.
        switch (mode) {
            case 3: {
                indent = DisplayUtils.dpToPx(this, 1.0F);
                arrowIndent = DisplayUtils.dpToPx(this, 10.0F);
                arrowSize = DisplayUtils.dpToPx(this, 30.0F);
                break;
            }
            case 4: {
                indent = DisplayUtils.dpToPx(this, 1.0F);
                arrowIndent = DisplayUtils.dpToPx(this, 10.0F);
                arrowSize = DisplayUtils.dpToPx(this, 15.0F);
                break;
            }
            case 512: {
                indent = DisplayUtils.dpToPx(this, 10.0F);
                arrowIndent = DisplayUtils.dpToPx(this, 20.0F);
                arrowSize = DisplayUtils.dpToPx(this, 25.0F);
                break;
            }
            case 256: {
                indent = DisplayUtils.dpToPx(this, 1.0F);
                arrowIndent = DisplayUtils.dpToPx(this, 10.0F);
                arrowSize = DisplayUtils.dpToPx(this, 30.0F);
                break;
            }
        }

        float rotation;

        ViewGroup.MarginLayoutParams layoutParams;
        // Each parent type needs its own LayoutParams class. Landscape pins the tab to the
        // bottom-start corner with a start margin of screen density times 30, rounded. Other cases
        // center it vertically with a spacing margin on top, right and bottom. A parent that is
        // neither RelativeLayout nor FrameLayout gets LinearLayout params.
        if (parent instanceof RelativeLayout) {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (isLandscape()) {
                ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_START);
                ((RelativeLayout.LayoutParams) layoutParams).setMarginStart(Math.round(DisplayUtils.getScreenDensity(getContext()) * 30.0F));
                setRotation(0.0F);

                // rotation is passed to createBitmapDrawable as its last argument for both arrows,
                // so landscape asks for them turned by 270.
                rotation = 270;
            } else {
                ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                ((RelativeLayout.LayoutParams) layoutParams).setMargins(0, spacing, spacing, spacing);
                setRotation(0.0F);

                rotation = 0;
            }
        } else if (parent instanceof FrameLayout) {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (isLandscape()) {
                ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM | Gravity.START;
                ((FrameLayout.LayoutParams) layoutParams).setMarginStart(Math.round(DisplayUtils.getScreenDensity(getContext()) * 30.0F));

                rotation = 270;
            } else {
                ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER_VERTICAL;
                ((FrameLayout.LayoutParams) layoutParams).setMargins(0, spacing, spacing, spacing);

                rotation = 0;
            }
        } else {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (isLandscape()) {
                ((LinearLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM | Gravity.START;
                ((LinearLayout.LayoutParams) layoutParams).setMarginStart(Math.round(DisplayUtils.getScreenDensity(getContext()) * 30.0F));

                rotation = 270;
            } else {
                ((LinearLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER_VERTICAL;
                ((LinearLayout.LayoutParams) layoutParams).setMargins(0, spacing, spacing, spacing);

                rotation = 0;
            }
        }
        setLayoutParams(layoutParams);

        // Elevation exists only from API 21; the large value lifts the tab above its siblings when
        // drawn, except in mode 512, which gets none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mode != 512) {
            setElevation(100f);
        }

        if (isLandscape) {
            setPadding(indent, arrowIndent, indent, 0);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            setPadding(0, indent, arrowIndent, indent);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            rotation = 0;
        }

        // Example: with arrowSize 60 px, slideDistance is (int)(60 / 10 * 7) = 42 and
        // secondArrowSize is 30.
        slideDistance = (int) (arrowSize / 10f * 7f);
        int secondArrowSize = (int) (arrowSize / 2f);

        // The arrow views are created once and reused, so their click listeners survive later
        // runs; only the drawable and size are replaced.
        if (firstArrow == null) {
            firstArrow = new View(getContext());
        }

        BitmapDrawable firstArrowDrawable = DisplayUtils.createBitmapDrawable(getContext(),
                "iVBORw0KGgoAAAANSUhEUgAAACMAAAAyCAYAAADWU2JnAAACAUlEQVR42mP4+/fvisGCGQaVYz7qiq8YLHjUMaOOGXXMqGNGHUMJ/hzjte3nwV33Psf4bBtYx5jIrfp1fP+DP9cvvwTRH01kVg2YY751VB0FOQSGQfyBcYy16ppf5089RXYMiP/RVm0N3R3zfVb/WWSHwPD3eZPP0dUxnzMjd/25duklNseAo6sy6wDtHWMmv+prV+2x31cuvsDlEDAGOvT7rAlnPznrr6OeY4ykVoKy7rfWiqM/1y+9+uvC6Wd4HYHFUaBsD4q6bxWZBz65Ga0nyzGgnPHrwpmnJFlOBP6xeOYFkh3zc9OK69R2CAj/3LnpFsmO+RzqtOX35fPPqemQ35fPPQeZS1aa+VqcvI9qjgGmn6+FiXspyk3fexuOU8Mx34DmUJ619cVX/Fi18ApF6WTTymsgc6hSznxy1F4Lim9yo+ezv/UmqhZ6P1fOv0xWqOzZcofqJfDX7rpjZDlm2ZyLVHcMqBQmyzEr512mvmPIzFU/t6y+QXXH/Jw/5Tw5jvl1cPd96jtmw7KrWEtVYA3+69jBh7jqMXCDi9qO+bF9w02U4N+3/S6oJgY1K2DlEaiG/7FsziX0Jgb1QwaatUEF2OeUkJ141bsbb/g+q/cMKFR+Hd33gPqNK2BPgJT2LSy0PhpLrxztUY46ZtQxo44ZdcyoY4aMY0bnm3BgAB5lorHPvT/YAAAAAElFTkSuQmCC",
                false, 0, rotation);
        firstArrow.setBackgroundDrawable(firstArrowDrawable);

        if (isLandscape) {
            // The arrows are arrowSize across the tab, and along it slideDistance for the first
            // arrow or half of arrowSize for the second, so their long side spans the tab's
            // thickness in either orientation.
            firstArrow.setLayoutParams(new LinearLayout.LayoutParams(arrowSize, slideDistance));
        } else {
            firstArrow.setLayoutParams(new LinearLayout.LayoutParams(slideDistance, arrowSize));
        }

        if (secondArrow == null) {
            secondArrow = new View(getContext());
        }

        BitmapDrawable secondArrowDrawable = DisplayUtils.createBitmapDrawable(getContext(),
                "iVBORw0KGgoAAAANSUhEUgAAABkAAAAyCAYAAACpgnCWAAAA90lEQVR42mP4+/fvCirgpUDc9efPn+Rfv36ZMqADKlmCjuu+f/+uCLfko674CoqxifSKT8EOK7511a34c+cm3DK4RVSxBBkbSK34uWQmzKLeVatWMVPfEij+deoI2CJgPIXQzJIvKcEw39TQzJKPprIwSxbTzhIghiWAUUtGLRmulvxcMO08CBPLH7Vk1JJRS0YtGbVk1JJRS4aGJaNNolFLRi2hgyUm8I7pEtp1sZMD4EMgtBssOH4ANlgQRpthj0XwYY/+M2fOsFLHEiPpFZ8CbFd866he8efOdeQBHCVaD0UpUXu8CzSo1gMM/5Rfv36Zo4+pAQA4TMzUj5GzVAAAAABJRU5ErkJggg==",
                false, 0, rotation);
        secondArrow.setBackgroundDrawable(secondArrowDrawable);

        if (isLandscape) {
            secondArrow.setLayoutParams(new LinearLayout.LayoutParams(arrowSize, secondArrowSize));
        } else {
            secondArrow.setLayoutParams(new LinearLayout.LayoutParams(secondArrowSize, arrowSize));
        }

        // Removing first lets updateLayout run again, as on a configuration change, without
        // re-adding a child that already has this parent, which addView rejects with an exception.
        removeView(firstArrow);
        removeView(secondArrow);
        // Landscape puts secondArrow above firstArrow and shifts the tab down by slideDistance.
        // Portrait puts firstArrow left of secondArrow and shifts the tab left. These offsets are
        // the same ones collapse animates to.
        if (isLandscape) {
            addView(secondArrow);
            addView(firstArrow);
            setTranslationX(0);
            setTranslationY(slideDistance);
        } else {
            addView(firstArrow);
            addView(secondArrow);
            setTranslationX(-slideDistance);
            setTranslationY(0);
        }

        requestLayout();
        invalidate();
    }

    // region listeners
    public OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored in state 2 while the popup is up; the popup's onReset callback
            // moves state back to 0.
            switch (state) {
                case 0:
                    expand();
                    break;
                case 1:
                    showPopup();
                    break;
                case 2:
                    break;
            }
        }
    };

    /**
     * Reuses this view for a new ad. It keeps state, mode and the current layout, and only clears
     * dismissed and reattaches clickListener.
     */
    public void bind(View anchor,
                     ComplainData callback,
                     ViewGroup parent) {
        this.anchor = anchor;
        this.callback = callback;
        this.parent = parent;

        dismissed = false;

        setOnComplainClickListener(clickListener);
    }

    @Override
    public void onReset() {
        state = 0;
    }

    @Override
    public void onDismissed() {
        dismissed = true;
    }

    /**
     * Returns to collapsed from any state: state 1 animates back and reaches 0 when that animation
     * ends, while state 2 removes the popup and sets 0 at once.
     */
    public void restore() {
        switch (state) {
            case 0:
                break;
            case 1:
                collapse();
                break;
            case 2:
                hidePopup();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Besides adapting to the new orientation, this resets translation to the collapsed offset
        // without touching state.
        updateLayout();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Keeps an open popup covering the parent when the parent's measured size changes. The
        // params are edited in place but applied on a posted Runnable, so the new size takes
        // effect after the current layout pass.
        if (popup != null) {
            final ViewGroup.LayoutParams layoutParams = popup.getLayoutParams();
            if (layoutParams.width != parent.getMeasuredWidth() || layoutParams.height != parent.getMeasuredHeight()) {
                layoutParams.width = parent.getMeasuredWidth();
                layoutParams.height = parent.getMeasuredHeight();

                post(new Runnable() {
                    @Override
                    public void run() {
                        popup.setLayoutParams(layoutParams);
                        popup.requestLayout();
                        popup.invalidate();
                    }
                });
            }
        }
    }

    private void showPopup() {
        popup = new ComplainPopup(getContext(), anchor, mode, parent, callback, dismissed, this);
        // Sized to the parent's measured size at this moment; onLayout corrects it if that size
        // changes later.
        popup.setLayoutParams(new FrameLayout.LayoutParams(parent.getMeasuredWidth(), parent.getMeasuredHeight()));
        parent.addView(popup);

        // collapse starts while state is still 1, but the next line sets 2 before the animation
        // can end, so collapse's end listener leaves state at 2.
        collapse();
        state = 2;
    }

    /**
     * With no popup present, this only sets state back to 0.
     */
    private void hidePopup() {
        if (popup != null) {
            popup.setVisibility(GONE);
            parent.removeView(popup);
            popup = null;
        }

        state = 0;
    }

    /**
     * Both branches move the tab to translation 0, its fully shown position, over 200 ms.
     */
    private void expand() {
        final ViewPropertyAnimator animator = animate();
        if (isLandscape()) {
            animator.translationX(0);
            animator.translationY(0);
        } else {
            animator.translationX(0);
            animator.translationY(0);
        }
        animator.setDuration(200);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The delayed collapse fires only if state is still 1, so a second tap that opened
                // the popup, or a reset, cancels its effect.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 1) {
                            collapse();
                        }
                    }
                }, 1000);
            }
        });
        animator.start();

        state = 1;
    }

    private void collapse() {
        final ViewPropertyAnimator animator = animate();
        if (isLandscape()) {
            animator.translationX(0);
            animator.translationY(slideDistance);
        } else {
            animator.translationX(-slideDistance);
            animator.translationY(0);
        }
        animator.setDuration(200);

        // animate() returns this view's single ViewPropertyAnimator, so this listener replaces the
        // one expand set.
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (state == 1) {
                    state = 0;
                }
            }
        });
        animator.start();
    }
    // endregion

    public void setOnComplainClickListener(OnClickListener listener) {
        // The arrows share the tab's listener, so a tap on either arrow also advances state.
        setOnClickListener(listener);
        firstArrow.setOnClickListener(listener);
        secondArrow.setOnClickListener(listener);
    }
}
