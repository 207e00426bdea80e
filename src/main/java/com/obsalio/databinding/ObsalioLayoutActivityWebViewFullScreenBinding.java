/*
 * Binds the full-screen web-view layout the same way as the non-full-screen binding in this
 * package, but takes the web view as a plain WebView. inflate creates the tree and passes its root
 * to bind. bind looks up the overlay, the web view and the cancel image in that order, reuses the
 * root as the container, and builds the binding only when all are present. Otherwise bind throws a
 * NullPointerException with the resource name of the first missing id.
 */
package com.obsalio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obsalio.R;

/**
 * Holds the views of obsalio_layout_activity_web_view_full_screen. The web view is typed as a
 * plain WebView, so callers reach only WebView members through this field.
 */
public final class ObsalioLayoutActivityWebViewFullScreenBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout obsalioWebLoadingOverlay;

  @NonNull
  public final WebView obsalioWebView;

  @NonNull
  public final RelativeLayout obsalioWebViewContainer;

  @NonNull
  public final ImageView obsalioWebViewToolbarCancel;

  private ObsalioLayoutActivityWebViewFullScreenBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout obsalioWebLoadingOverlay, @NonNull WebView obsalioWebView,
      @NonNull RelativeLayout obsalioWebViewContainer,
      @NonNull ImageView obsalioWebViewToolbarCancel) {
    this.rootView = rootView;
    this.obsalioWebLoadingOverlay = obsalioWebLoadingOverlay;
    this.obsalioWebView = obsalioWebView;
    this.obsalioWebViewContainer = obsalioWebViewContainer;
    this.obsalioWebViewToolbarCancel = obsalioWebViewToolbarCancel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ObsalioLayoutActivityWebViewFullScreenBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ObsalioLayoutActivityWebViewFullScreenBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the root unattached while still using parent for its
    // layout params. The explicit addView then attaches it only when asked.
    View root = inflater.inflate(R.layout.obsalio_layout_activity_web_view_full_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ObsalioLayoutActivityWebViewFullScreenBinding bind(@NonNull View rootView) {
    // id holds the view being looked up so a missing one can be reported.
    int id;
    // The label and the string declared after the block share the name missingId without clashing,
    // because Java keeps labels and variables apart. Breaking out skips the return and falls
    // through to the throw.
    missingId: {
      id = R.id.obsalio_web_loading_overlay;
      FrameLayout obsalioWebLoadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (obsalioWebLoadingOverlay == null) {
        break missingId;
      }

      id = R.id.obsalio_web_view;
      WebView obsalioWebView = ViewBindings.findChildViewById(rootView, id);
      if (obsalioWebView == null) {
        break missingId;
      }

      // The container and the root are one object, so getRoot() and obsalioWebViewContainer return
      // the same RelativeLayout.
      RelativeLayout obsalioWebViewContainer = (RelativeLayout) rootView;

      id = R.id.obsalio_web_view_toolbar_cancel;
      ImageView obsalioWebViewToolbarCancel = ViewBindings.findChildViewById(rootView, id);
      if (obsalioWebViewToolbarCancel == null) {
        break missingId;
      }

      return new ObsalioLayoutActivityWebViewFullScreenBinding((RelativeLayout) rootView,
          obsalioWebLoadingOverlay, obsalioWebView, obsalioWebViewContainer,
          obsalioWebViewToolbarCancel);
    }
    // getResourceName turns the int id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
