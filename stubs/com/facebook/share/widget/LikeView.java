// Stand-in for the Facebook SDK's LikeView: a plain "Like" button; no Facebook service here, so a
// click likes nothing.
package com.facebook.share.widget;

import android.content.Context;
import android.widget.Button;

public class LikeView extends Button {
    public enum ObjectType {
        PAGE
    }

    public LikeView(Context context) {
        super(context);
        setText("Like");
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
    }
}
