/*
 * Lays out a theme preview screen: a keyboard screenshot over a blurred copy of itself, an icon,
 * an optional description, call-to-action text, install and set-wallpaper buttons, and an optional
 * live keyboard preview inflated from a ViewStub. onFinishInflate binds the child views, and the
 * host then fills them through the setters. Each screenshot load passes the decoded bitmap to a
 * background blur, whose result is posted back to the UI thread. On the first layout the preview
 * area is placed against the install container, and a live preview that is already inflated is
 * prepared and started. The attached flag stops work that finishes after the view has left the
 * window.
 */
package com.bralerix.plugin.view;

import base.core.stats.StatsAgent;
import base.graphics.core.utils.BlurUtils;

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
 * Preview screen of the theme with install and wallpaper buttons.
 */

public class PreviewInstallView extends RelativeLayout {

    /**
     * Its bottom edge sets the vertical placement computed in adjustPreviewMargin.
     */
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
     * Passed as the source extra to WallpaperActivity; it stays null unless setSource is called.
     */
    private String source;

    /**
     * True between onAttachedToWindow and onDetachedFromWindow. It is read on the blur thread and
     * on the UI thread so that results for a detached view are dropped.
     */
    private boolean attached;
    /**
     * Null until inflatePreview runs. Every preview method checks for null, so calls made before
     * inflation do nothing.
     */
    private KeyboardPreview themePreview;
    /**
     * Makes onLayout run startPreview only once, on the first layout pass.
     */
    private boolean laidOut;

    public PreviewInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call uses a new single-thread executor. Calling shutdown right after execute lets the
     * one queued task finish and then ends the thread. The blur uses radius 25, and any exception
     * while blurring is dropped, so the background keeps its previous image.
     */
    private void setBlurredBackground(final Bitmap original) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = BlurUtils.blur(original, 25);
                    if (attached) {
                        // Checked again on the UI thread because the view can detach between
                        // posting and running.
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
     * The click is logged whether or not anything launches; the launch needs the view to be
     * attached and shown. FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
     * the application context, and a failed launch is ignored.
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
            }
        }
    }

    /**
     * Centres the preview in the space below the install container's bottom edge. With height 1920
     * and container bottom 1600, the top margin is (1920 - 1600) / 2 = 160. If the container ends
     * past the view, for example bottom 2000, the scroll view scrolls to 80 and the margin becomes
     * 0. It needs a finished layout so the sizes are real.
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
     * Only stops playback. releasePreview also releases the preview, and detaching from the window
     * stops and destroys it.
     */
    public void pausePreview() {
        if (themePreview != null) {
            themePreview.stop();
        }
    }

    public void releasePreview() {
        if (themePreview != null) {
            themePreview.stop();
            themePreview.release();
        }
    }

    /**
     * Inflates the stub at most once. Call it before the first layout so that onLayout's
     * startPreview starts it; a later inflation needs an explicit startPreview or resumePreview.
     */
    public void inflatePreview() {
        if (themePreview == null) {
            ViewStub viewStub = findViewById(R.id.theme_preview);
            themePreview = new KeyboardPreview(viewStub.inflate());
        }
    }

    /**
     * Runs once on its own from the first onLayout. Calling it again recomputes the margin and
     * restarts the live preview.
     */
    public void startPreview() {
        if (themePreview != null) {
            themePreview.prepare();
        }
        adjustPreviewMargin();
        if (themePreview != null) {
            themePreview.start();
        }
    }

    public void showPreview() {
        if (themePreview != null) {
            themePreview.show();
        }
    }

    public void hidePreview() {
        if (themePreview != null) {
            themePreview.hide();
        }
    }

    public void resumePreview() {
        if (themePreview != null) {
            themePreview.start();
        }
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

        // swallows clicks so they do not reach the views below
        View blockView = findViewById(R.id.blockView);
        blockView.setOnClickListener((v) -> {});

        setWallpaperButton = findViewById(R.id.setAsWallpaperTV);
        setWallpaperButton.setOnClickListener(this::onWallpaperClick);
    }

    /**
     * Deferred to layout because adjustPreviewMargin reads getHeight and child positions, which
     * are zero before the first pass.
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
        // Both listener methods return false, so Glide still puts the bitmap into screenshotView
        // and handles failures itself. A successful load also starts the blurred background while
        // the view is attached.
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
     * Unlike the resource variant, a URL logo gets push_icon_padding on every side before it
     * loads.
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
     * Null or empty text is ignored and leaves the current text and visibility unchanged; any
     * other text is set and shown.
     */
    public void setInstallDescription(CharSequence description) {
        if (descriptionView != null && !TextUtils.isEmpty(description)) {
            descriptionView.setText(description);
            descriptionView.setVisibility(VISIBLE);
        }
    }

    /**
     * A null listener is ignored, so this method cannot clear an existing install listener.
     */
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

    public void setSource(String source) {
        this.source = source;
    }
}
