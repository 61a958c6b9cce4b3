/*
 * A RelativeLayout that shows a keyboard wallpaper preview over a blurred copy of it, with an
 * animated finger that keeps tapping an install button. After inflation it finds its children and
 * loads the wallpaper: a drawable is decoded and written to an external file, Glide loads that
 * file into the screenshot view, and the bitmap is then blurred on a worker thread and posted back
 * as the background. On the first layout pass it positions the preview and starts a finger
 * animation that repeats forever, and each cycle starts a ripple on the install button. The
 * attached flag, set and cleared by window attach and detach, gates the blur work, and detaching
 * unbinds the ripple listener and cancels the animator.
 */
package com.bralerix.plugin.view;

import base.graphics.core.utils.BitmapFileUtils;
import base.graphics.core.utils.BlurUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.doodle.chat2.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperInstallView extends RelativeLayout {

    private static final int DEFAULT_BLUR_RADIUS = 25;

    private ImageView blurBackground;
    private TextView description;
    /**
     * Written on the UI thread and read from the blur worker thread as well as inside the posted
     * runnable.
     */
    private boolean attached;
    /**
     * Keeps updateLayout to the first onLayout pass.
     */
    private boolean laidOut;

    /**
     * Null until showFinger first binds it, and reset to null on detach so the next bind creates a
     * fresh listener and adds it to the animator.
     */
    private FingerAnimatorListener animatorListener;

    private ImageView keyboardScreenshot;
    private RippleTextView installButton;
    private ImageView fingerView;
    private ValueAnimator fingerAnimator;

    private RelativeLayout previewLayout;

    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A new single-thread executor runs the blur, and shutdown right after execute lets that one
     * queued task finish before the thread ends. If blurring throws, the exception is swallowed
     * and the background stays unset. The attached check is repeated inside post because the view
     * can detach between posting and running.
     */
    private void loadBlurredBackground(final Bitmap srcBitmap) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blurredBitmap = BlurUtils.blur(srcBitmap, DEFAULT_BLUR_RADIUS);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached)
                                    blurBackground.setImageBitmap(blurredBitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        });
        executorService.shutdown();
    }

    /**
     * Static and holding only the two views, so it keeps no reference to the enclosing layout.
     */
    public static class FingerAnimatorListener extends AnimatorListenerAdapter {
        RippleTextView ripple;
        ImageView finger;

        public FingerAnimatorListener(RippleTextView ripple, ImageView finger) {
            this.ripple = ripple;
            this.finger = finger;
        }

        public void setFingerView(ImageView finger) {
            this.finger = finger;
        }

        /**
         * Stops the ripple on the previous view before replacing it, so passing another view or
         * null leaves no ripple running.
         */
        public void setRippleView(RippleTextView ripple) {
            if (this.ripple != null)
                this.ripple.stopRipple();
            this.ripple = ripple;
        }

        // Starts a ripple at the finger's position relative to the button on each animation cycle
        @Override
        public void onAnimationRepeat(Animator animation) {
            // getLeft and getTop ignore translationX and translationY, so the ripple starts at the
            // finger's untranslated layout spot.
            ripple.startRipple(finger.getLeft() - ripple.getLeft(), finger.getTop() - ripple.getTop());
        }
    }

    /**
     * Reuses the existing listener by retargeting its ripple, so repeated showFinger calls never
     * add a second listener; fingerAnimator must already exist when it has to create one.
     */
    private void bindRippleListener(RippleTextView rippleView) {
        if (animatorListener != null) {
            animatorListener.setRippleView(rippleView);
        } else {
            animatorListener = new FingerAnimatorListener(rippleView, fingerView);
            fingerAnimator.addListener(animatorListener);
        }
    }

    /**
     * Moves the view up and left by distance pixels over interval milliseconds, then jumps back
     * with RESTART, so onAnimationRepeat fires once per interval.
     */
    private ValueAnimator createFingerAnimator(View fingerView, int distance, int interval) {
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(fingerView,
                PropertyValuesHolder.ofFloat(
                        View.TRANSLATION_X,
                        0f, -distance),
                PropertyValuesHolder.ofFloat(
                        View.TRANSLATION_Y,
                        0f, -distance));
        animator.setDuration(interval);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;

        if (animatorListener != null) {
            // The listener leaves the animator, so a restart after reattaching does not call it, and
            // dropping the view references lets it outlive this view without holding on to it.
            // setRippleView(null) also stops any running ripple.
            fingerAnimator.removeListener(animatorListener);
            animatorListener.setFingerView(null);
            animatorListener.setRippleView(null);
            animatorListener = null;
        }
        // clearAnimation only clears a view Animation; the ValueAnimator is cancelled separately
        // below and kept for a later restart.
        if (fingerView != null)
            fingerView.clearAnimation();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        blurBackground = findViewById(R.id.iv_bg_blur);
        description = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        fingerView = findViewById(R.id.finger);

        // Runs at inflation time, when attached is normally still false.
        loadWallpaper();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // updateLayout needs measured sizes such as getWidth, getHeight and the button's bottom,
        // so it waits for a layout pass; it changes layout params, which requests another layout.
        if (!laidOut) {
            updateLayout();
            laidOut = true;
        }
    }

    public void setInstallDescription(CharSequence text) {
        // Null or empty text is ignored, so the description keeps whatever visibility the layout
        // gave it.
        if (description == null || TextUtils.isEmpty(text)) return;
        description.setText(text);
        description.setVisibility(VISIBLE);
    }

    public void setOnInstallListener(OnClickListener l) {
        if (l == null) return;
        if (installButton != null) {
            installButton.setOnClickListener(l);
        }
    }

    public void setOnPreviewInstallListener(OnClickListener l) {
        if (l == null) return;
        if (previewLayout != null)
            previewLayout.setOnClickListener(l);
    }

    public void cancelFingerAnimation() {
        if (fingerAnimator != null)
            fingerAnimator.cancel();
    }

    public void updateLayout() {
        positionPreview();
        showFinger();
    }

    /**
     * showFinger runs first so the animator exists; cancel then start replays it from offset zero.
     */
    public void restartFingerAnimation() {
        showFinger();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
    }

    public void pauseAnimation() {
        cancelFingerAnimation();
    }

    public void resumeAnimation() {
        restartFingerAnimation();
    }

    public void loadWallpaper() {
        // saveWallpaperToFile decodes and writes the file on the calling thread before Glide is
        // involved.
        Glide.with(getContext())
                .load(saveWallpaperToFile(getContext()))
                .asBitmap()
                .listener(new RequestListener<File, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            loadBlurredBackground(resource);
                        }
                        // Returning false lets Glide still set the bitmap into keyboardScreenshot;
                        // the blur is extra work on top of that.
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    private void showFinger() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW, R.id.description);
        ViewGroup.MarginLayoutParams buttonParams =
                (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        // The left margin is three quarters of this view's width, and the top margin is half the
        // button height plus its top margin. For example, width 1080, button height 120 and top
        // margin 40 give margins 810 and 100.
        layoutParams.setMargins(getWidth() * 3 / 4, buttonParams.height / 2 + buttonParams.topMargin, 0, 0);
        fingerView.setLayoutParams(layoutParams);
        fingerView.setVisibility(VISIBLE);

        if (fingerAnimator == null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Distance scales with screen height using integer division: 1920 pixels gives 1920 *
            // 8 / 1080 = 14, truncated from 14.2; one cycle lasts 1000 ms.
            fingerAnimator = createFingerAnimator(fingerView, dm.heightPixels * 8 / 1080, 1000);
            bindRippleListener(installButton);
            fingerAnimator.start();
        } else {
            bindRippleListener(installButton);
        }
    }

    private void positionPreview() {
        ViewGroup.MarginLayoutParams previewParams = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        // Half of the space below the button's bottom. Height 1600 with the button's bottom at
        // 1200 gives 200; a bottom at 1800 gives -100, so the scroll view scrolls by 200 and the
        // margin becomes 0.
        int topMargin = (getHeight() - installButton.getBottom()) / 2;
        if (topMargin < 0) {
            findViewById(R.id.scrollView).scrollTo(0, installButton.getBottom() - getHeight());
            topMargin = 0;
        }
        previewParams.topMargin = topMargin;
        previewLayout.setLayoutParams(previewParams);
    }

    private int getWallpaperResId(Resources resources, String pkgName) {
        try {
            // getIdentifier returns 0 when the package has no drawable of that name, which selects
            // the bundled keyboard_background.
            int resId = resources.getIdentifier("wallpaper", "drawable", pkgName);
            return resId != 0 ? resId : R.drawable.keyboard_background;
        } catch (Exception e) {
            return R.drawable.keyboard_background;
        }
    }

    /**
     * Writes wallpaper.jpg into the app's external files directory, replacing it on every call. It
     * returns null when that directory is unavailable, when the save fails, or when any step
     * throws.
     */
    private File saveWallpaperToFile(Context context) {
        try {
            File directory = context.getExternalFilesDir(null);
            if (directory == null) return null;
            Resources resources = context.getResources();
            Bitmap wallpaperBitmap = BitmapFactory.decodeResource(resources,
                    getWallpaperResId(resources, context.getPackageName()));
            File wallpaper = new File(directory, "wallpaper.jpg");
            if (BitmapFileUtils.saveBitmap(wallpaperBitmap, wallpaper)) {
                return wallpaper;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
