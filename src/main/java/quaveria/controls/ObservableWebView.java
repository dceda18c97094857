/*
 * A WebView subclass that only passes through the layout-inflation constructor and adds no
 * behaviour of its own.
 */
package quaveria.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The terms screen's WebView.
 */
public class ObservableWebView extends WebView {

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
