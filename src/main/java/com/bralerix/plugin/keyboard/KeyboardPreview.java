/*
 * Wraps the ImageView inflated for the theme preview and drives its animated drawable. prepare
 * loads the frames. start and stop act only when the current drawable is Animatable. show and hide
 * toggle visibility. release stops the animation and drops the drawable, and destroy also drops
 * the view. Each method checks for a null view or drawable, so calls in any order are harmless.
 */
package com.bralerix.plugin.keyboard;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.ikeyboard.theme.doodle.chat2.R;

/**
 * Animated keyboard preview on the view inflated from the theme_preview stub. Every call is safe
 * in any order, before prepare and after destroy.
 */

public class KeyboardPreview {

    private ImageView view;

    public KeyboardPreview(View view) {
        // A null view is accepted and makes every method a no-op. A view that is not an ImageView
        // fails this cast.
        this.view = (ImageView) view;
    }

    public void prepare() {
        if (view != null) {
            view.setImageResource(R.drawable.keyboard_preview);
        }
    }

    public void start() {
        // Null before prepare, after release or destroy, or when the drawable is not Animatable,
        // so start does nothing in those states.
        Animatable animation = animation();
        if (animation != null) {
            animation.start();
        }
    }

    public void stop() {
        Animatable animation = animation();
        if (animation != null) {
            animation.stop();
        }
    }

    public void show() {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void release() {
        // The animation is stopped before the drawable is cleared. A later start does nothing
        // until prepare loads the frames again.
        stop();
        if (view != null) {
            view.setImageDrawable(null);
        }
    }

    public void destroy() {
        release();
        // After this, every method returns without effect, because each one checks the view first.
        view = null;
    }

    private Animatable animation() {
        Drawable drawable = view == null ? null : view.getDrawable();
        return drawable instanceof Animatable ? (Animatable) drawable : null;
    }
}
