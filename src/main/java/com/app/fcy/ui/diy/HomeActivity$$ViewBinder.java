/*
 * Binds the activity's webview field to the required R.id.webview view found through the finder;
 * unbind sets that field back to null.
 */
package com.app.fcy.ui.diy;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.app.fcy.R;

public class HomeActivity$$ViewBinder<T extends com.app.fcy.ui.diy.HomeActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webview, "field 'webview'");
    target.webview = finder.castView(view, R.id.webview, "field 'webview'");
  }

  @Override public void unbind(T target) {
    target.webview = null;
  }
}
