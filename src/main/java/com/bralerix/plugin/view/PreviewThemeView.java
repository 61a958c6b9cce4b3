/*
 * Lays out a theme preview screen (a screenshot over a blurred copy, an icon, a description, a
 * call to action, install and wallpaper buttons and an optional live keyboard preview) and adds an
 * animated finger that points at the button to tap next. The chosen button depends on whether a
 * description is shown, whether the source is splash, and the stored apply_kb and apply_wallpaper
 * flags. One endlessly repeating animator, created on first placement, moves the finger, and a
 * FingerRippleListener on it replays the target button's ripple on each repeat. Placement runs
 * from the first layout, after a wallpaper click and from restartFingerAnimation.
 */
package com.bralerix.plugin.view;

import base.core.stats.StatsAgent;
import base.graphics.core.utils.BlurUtils;
import data.prefs.shared.store.PrefsStore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.doodle.chat2.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.KeyboardPreview;
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Preview screen of the theme with an animated finger pointing at the next button to tap.
 */

public class PreviewThemeView extends RelativeLayout {

    private View installContainer;
    private RippleTextView installButton;
    private RippleTextView setWallpaperButton;
    private RelativeLayout previewLayout;
    private ImageView screenshotView;
    private ImageView bgBlurView;
    private ImageView iconView;
    private TextView descriptionView;
    private TextView ctaView;
    /**
     * Placed and shown by updateFingerPosition, and moved by fingerAnimator.
     */
    private ImageView fingerView;
    private String source;
    /**
     * Null until the first updateFingerPosition. After that it is only cancelled and restarted,
     * never replaced.
     */
    private ValueAnimator fingerAnimator;
    /**
     * True while attached to a window. It is checked on the blur thread and again on the UI
     * thread.
     */
    private boolean attached;
    private KeyboardPreview themePreview;
    /**
     * Null until attachRippleListener first runs, and null again after detaching. While set, it is
     * registered on fingerAnimator.
     */
    private FingerRippleListener rippleListener;
    private boolean laidOut;

    public PreviewThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One listener is added once, then reused and only retargeted. setRipple stops the previous
     * button's ripple before switching. fingerAnimator must already exist when this is called.
     */
    private void attachRippleListener(RippleTextView rippleTextView) {
        if (rippleListener != null) {
            rippleListener.setRipple(rippleTextView);
        } else {
            rippleListener = new FingerRippleListener(rippleTextView, fingerView);
            fingerAnimator.addListener(rippleListener);
        }
    }

    /**
     * Each call uses a new single-thread executor, shut down right after the task is queued, so
     * its thread ends when the blur finishes. Blur errors are dropped and the old background
     * stays.
     */
    private void setBlurredBackground(final Bitmap original) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = BlurUtils.blur(original, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    bgBlurView.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
        executorService.shutdown();
    }

    /**
     * Moves the view from its place up and to the left by distance on both axes, restarting
     * forever. Each restart fires onAnimationRepeat, which plays the ripple.
     */
    private ValueAnimator createFingerAnimator(View view, int distance, int duration) {
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(TRANSLATION_X, 0, -distance);
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(TRANSLATION_Y, 0, -distance);
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, translationX, translationY);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    /**
     * The click is always logged. Only an attached, shown view launches WallpaperActivity, with
     * NEW_TASK because the start goes through the application context. Whether or not the launch
     * throws, the finger is then placed again so it can move on to the next suggested button.
     */
    private void onWallpaperClick(View view) {
        StatsAgent.logEvent(App.getAppContext(), "set_wallpaper_button", "set_click");
        if (attached) {
            if (isShown()) {
                try {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), WallpaperActivity.class);
                    intent.putExtra("source", source);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().getApplicationContext().startActivity(intent);
                } catch (Exception e) {
                }
                updateFingerPosition();
            }
        }
    }

    /**
     * Install is the default target. Each addRule call for BELOW replaces the earlier anchor,
     * because RelativeLayout keeps one subject per rule. The left margin is three quarters of this
     * view's width, and the top margin is half the target's declared layout height plus its top
     * margin. For example, width 1080, height 120 and top margin 40 give margins 810 and 100.
     */
    private void updateFingerPosition() {
        RippleTextView targetButton = installButton;
        ViewGroup.MarginLayoutParams buttonLayoutParams = (ViewGroup.MarginLayoutParams) targetButton.getLayoutParams();
        RelativeLayout.LayoutParams fingerLayoutParams = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
        // A visible description comes before every other case, keeps install as the target and
        // never reads the stored flags.
        if (descriptionView.getVisibility() == View.VISIBLE) {
            fingerLayoutParams.addRule(RelativeLayout.BELOW, R.id.description);
        } else if ("splash".equals(source)) {
            targetButton = installButton;
            buttonLayoutParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
            fingerLayoutParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
        } else if (PrefsStore.getBoolean(App.getAppContext(), "apply_kb")) {
            if (!PrefsStore.getBoolean(App.getAppContext(), "apply_wallpaper")) {
                buttonLayoutParams = (ViewGroup.MarginLayoutParams) setWallpaperButton.getLayoutParams();
                targetButton = setWallpaperButton;
                fingerLayoutParams.addRule(RelativeLayout.BELOW, R.id.install_container);
            } else {
                // With both flags set, apply_wallpaper is cleared and the finger returns to
                // install. The next call, with apply_kb still true, points at the wallpaper button
                // again.
                PrefsStore.putBoolean(App.getAppContext(), "apply_wallpaper", false);
                targetButton = installButton;
                buttonLayoutParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
                fingerLayoutParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            }
        } else {
            targetButton = installButton;
            buttonLayoutParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
            fingerLayoutParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
        }

        fingerLayoutParams.setMargins(3 * getWidth() / 4,
                buttonLayoutParams.height / 2 + buttonLayoutParams.topMargin,
                0,
                0);
        fingerView.setLayoutParams(fingerLayoutParams);
        fingerView.setVisibility(VISIBLE);
        // Built on first placement only. The distance scales with screen height, for example 8 *
        // 1920 / 1080 = 14 pixels, over 1000 ms per cycle. The listener is attached after creation
        // because attachRippleListener adds it to fingerAnimator.
        if (fingerAnimator == null) {
            int distance = 8 * getResources().getDisplayMetrics().heightPixels / 1080;
            fingerAnimator = createFingerAnimator(fingerView, distance, 1000);
            attachRippleListener(targetButton);
            fingerAnimator.start();
        } else {
            // The animator already exists, so only the ripple listener is retargeted, or rebuilt
            // if a detach cleared it.
            attachRippleListener(targetButton);
        }
    }

    /**
     * Centres the preview below the install container: (height - container bottom) / 2, for
     * example (1920 - 1600) / 2 = 160. A negative result scrolls the scroll view down by the
     * overflow and sets the margin to 0.
     */
    private void adjustPreviewMargin() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        int topMargin = (getHeight() - installContainer.getBottom()) / 2;
        if (topMargin < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installContainer.getBottom() - getHeight());
            topMargin = 0;
        }
        layoutParams.topMargin = topMargin;
        previewLayout.setLayoutParams(layoutParams);
    }

    /**
     * Cancels the finger and stops the live preview, but does not destroy the preview or unhook
     * the ripple listener.
     */
    public void releasePreview() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (themePreview != null) {
            themePreview.stop();
        }
    }

    /**
     * Inflates the stub at most once. onLayout only starts a preview that was inflated before the
     * first layout.
     */
    public void inflatePreview() {
        if (themePreview == null) {
            ViewStub viewStub = findViewById(R.id.theme_preview);
            themePreview = new KeyboardPreview(viewStub.inflate());
        }
    }

    /**
     * Called once from the first onLayout, when sizes are known. Its finger placement creates and
     * starts the finger animator on that first call.
     */
    public void startPreview() {
        if (themePreview != null) {
            themePreview.prepare();
        }
        adjustPreviewMargin();
        updateFingerPosition();
        if (themePreview != null) {
            themePreview.start();
        }
    }

    /**
     * Hides the live preview without stopping it; resumePreview shows it again.
     */
    public void pausePreview() {
        if (themePreview != null) {
            themePreview.hide();
        }
    }

    public void resumePreview() {
        if (themePreview != null) {
            themePreview.show();
        }
    }

    /**
     * Places the finger first, which creates the animator if needed, so cancel then start restarts
     * the cycle from its beginning. It also starts the live preview.
     */
    public void restartFingerAnimation() {
        updateFingerPosition();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
        if (themePreview != null) {
            themePreview.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * The listener leaves the animator and drops its finger and ripple, and setRipple(null) stops
     * the running ripple first. The field is cleared so the next updateFingerPosition builds and
     * adds a new listener. The animator itself is only cancelled and is kept.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // A non-null listener means fingerAnimator exists, because the listener is only created
        // after the animator.
        if (rippleListener != null) {
            fingerAnimator.removeListener(rippleListener);
            rippleListener.setFinger(null);
            rippleListener.setRipple(null);
            rippleListener = null;
        }
        if (fingerView != null) {
            fingerView.clearAnimation();
        }
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        // themePreview stays assigned after destroy, so a later inflatePreview does not inflate
        // again.
        if (themePreview != null) {
            themePreview.stop();
            themePreview.destroy();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bgBlurView = findViewById(R.id.iv_bg_blur);
        descriptionView = findViewById(R.id.description);
        screenshotView = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = findViewById(R.id.rlPreview);
        iconView = findViewById(R.id.ic_icon);
        ctaView = findViewById(R.id.ctaBtn);
        fingerView = findViewById(R.id.finger);

        // swallows clicks so they do not reach the views below
        View blockView = findViewById(R.id.blockView);
        blockView.setOnClickListener((v) -> {});

        setWallpaperButton = findViewById(R.id.setAsWallpaperTV);
        setWallpaperButton.setOnClickListener(this::onWallpaperClick);
    }

    /**
     * Deferred to layout because adjustPreviewMargin and updateFingerPosition read sizes that are
     * zero before the first pass.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!laidOut) {
            startPreview();
            laidOut = true;
        }
    }

    public void setKeyboardScreenshotRes(int resId) {
        // Returning false from both callbacks lets Glide still show the bitmap and handle errors.
        // A ready bitmap also feeds the blurred background while the view is attached.
        Glide.with(getContext()).load(resId)
                .asBitmap()
                .listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            setBlurredBackground(resource);
                        }
                        return false;
                    }
                })
                .into(screenshotView);
    }

    public void setLogo(int resId) {
        iconView.setImageResource(resId);
    }

    /**
     * A URL logo gets push_icon_padding on all sides; the resource variant leaves the padding
     * alone.
     */
    public void setLogo(String url) {
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        iconView.setPadding(padding, padding, padding, padding);
        Glide.with(getContext()).load(url).into(iconView);
    }

    public void setKeyboardScreenshotImageUrl(String url) {
        Glide.with(getContext()).load(url)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            setBlurredBackground(resource);
                        }
                        return false;
                    }
                })
                .into(screenshotView);
    }

    public void setCta(int stringResId) {
        if (ctaView != null) {
            ctaView.setText(stringResId);
        }
    }

    public void setCta(String string) {
        if (ctaView != null) {
            ctaView.setText(string);
        }
    }

    /**
     * Null or empty text is ignored. A shown description also makes updateFingerPosition anchor
     * the finger below it.
     */
    public void setInstallDescription(CharSequence description) {
        if (descriptionView != null && !TextUtils.isEmpty(description)) {
            descriptionView.setText(description);
            descriptionView.setVisibility(VISIBLE);
        }
    }

    public void setOnInstallListener(OnClickListener onClickListener) {
        if (onClickListener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(onClickListener);
        }
    }

    public void setOnPreviewInstallListener(OnClickListener onClickListener) {
        if (onClickListener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(onClickListener);
        }
    }

    /**
     * Read by the splash check in updateFingerPosition and sent as the source extra to
     * WallpaperActivity. It must be set before the first layout for the splash case to apply to
     * the first placement.
     */
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * On every repeat of the finger animation, plays the ripple of the target button
     * at the finger's position relative to that button.
     */
    public static class FingerRippleListener extends AnimatorListenerAdapter {

        /**
         * Replaced through setRipple, which stops the old button's ripple first.
         */
        RippleTextView ripple;
        ImageView finger;

        public FingerRippleListener(RippleTextView rippleTextView, ImageView finger) {
            ripple = rippleTextView;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        public void setRipple(RippleTextView rippleTextView) {
            if (ripple != null) {
                ripple.stopRipple();
            }
            ripple = rippleTextView;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            int offsetX = finger.getLeft() - ripple.getLeft();
            int offsetY = finger.getTop() - ripple.getTop();
            ripple.startRipple(offsetX, offsetY);
        }
    }
}
