/*
 * Stand-in for the toast-message library's short names: hands on to appmsg's
 * com.devspark.appmsg.AppMsg and its Style.
 */
package com.b.a;

import android.app.Activity;
import android.view.ViewGroup;

import com.devspark.appmsg.AppMsg;

public class a {

    public static class a_2 extends AppMsg.Style {
        public a_2(int duration, int background) {
            super(duration, background);
        }
    }

    private final AppMsg msg;

    private a(AppMsg msg) {
        this.msg = msg;
    }

    public static a a(Activity activity, CharSequence text, a_2 style) {
        return new a(AppMsg.makeText(activity, text, style));
    }

    public a a(int gravity) {
        msg.setLayoutGravity(gravity);
        return this;
    }

    public a a(int animationIn, int animationOut) {
        msg.setAnimation(animationIn, animationOut);
        return this;
    }

    public a a(ViewGroup.LayoutParams params) {
        msg.setLayoutParams(params);
        return this;
    }

    public void a() {
        msg.show();
    }
}
