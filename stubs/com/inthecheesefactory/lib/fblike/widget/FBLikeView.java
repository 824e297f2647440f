// Stand-in for the fblike library's FBLikeView: the view that holds a LikeView; no like screen is
// ever started, so no activity result is its. FBLikeView is an interface here because the
// android-all View the build compiles against has a public instance onActivityResult(int, int,
// Intent), which no View subclass can pair with the static one the app calls. The view itself is
// FBLikeView.Widget; a layout names it as
// <view class="com.inthecheesefactory.lib.fblike.widget.FBLikeView$Widget" ... />.
package com.inthecheesefactory.lib.fblike.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.facebook.share.widget.LikeView;

public interface FBLikeView {
    LikeView getLikeView();

    static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    class Widget extends FrameLayout implements FBLikeView {
        private final LikeView likeView;

        public Widget(Context context, AttributeSet attrs) {
            super(context, attrs);
            likeView = new LikeView(context);
            addView(likeView);
        }

        @Override
        public LikeView getLikeView() {
            return likeView;
        }
    }
}
