/*
 * Builds a translucent full-area overlay with a centred spinner. The overlay blocks interaction
 * with whatever lies below it. The style given to newInstance is kept in the fragment arguments
 * and applied in onCreate, before any view or dialog exists.
 */
package com.privanix.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinning progress view. Added into a container (as StartupActivity does) it covers the screen
 * and takes its touches until dismissed; shown as a dialog it uses the given DialogFragment style.
 */
public class ProgressFragment extends DialogFragment {
    private static final String ARG_STYLE = "style";

    /**
     * The style goes into the arguments rather than a field, so it is still there when the
     * framework recreates the fragment from its arguments.
     */
    public static ProgressFragment newInstance(int style) {
        ProgressFragment f = new ProgressFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_STYLE, style);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 as the theme keeps the style's default theme.
        setStyle(getArguments().getInt(ARG_STYLE), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        // This is an ARGB colour with half alpha, so the screen behind stays visible but dimmed.
        root.setBackgroundColor(0x80000000);
        // A clickable root consumes every touch, so views under the overlay receive none while it
        // is shown.
        root.setClickable(true);
        ProgressBar bar = new ProgressBar(getActivity());
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }
}
