/*
 * Connects the web-view activity layout to typed fields. inflate builds the view tree, then bind
 * looks up the loading overlay, the NMWebView and the toolbar cancel image below the root and
 * hands them, with the root, to the private constructor. The container field and getRoot both
 * refer to the root view itself, which must be a RelativeLayout. A lookup that fails ends bind
 * with a NullPointerException naming the first missing id.
 */
package com.obsalio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obsalio.NMWebView;
import com.obsalio.R;

/**
 * Holds the views of obsalio_layout_activity_web_view. The constructor is private, so instances
 * come only from bind or inflate, and bind constructs one only after every lookup succeeds, so
 * every field is non-null.
 */
public final class ObsalioLayoutActivityWebViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout obsalioWebLoadingOverlay;

  @NonNull
  public final NMWebView obsalioWebView;

  @NonNull
  public final RelativeLayout obsalioWebViewContainer;

  @NonNull
  public final ImageView obsalioWebViewToolbarCancel;

  private ObsalioLayoutActivityWebViewBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout obsalioWebLoadingOverlay, @NonNull NMWebView obsalioWebView,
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
  public static ObsalioLayoutActivityWebViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ObsalioLayoutActivityWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // left to the next step, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.obsalio_layout_activity_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ObsalioLayoutActivityWebViewBinding bind(@NonNull View rootView) {
    // id holds the view being looked up so a missing one can be reported.
    int id;
    // Each failed lookup breaks out of this block with id still set to the view it sought, so only
    // the first missing view is reported. For example, with both the overlay and the cancel image
    // absent, the message names the overlay.
    missingId: {
      id = R.id.obsalio_web_loading_overlay;
      FrameLayout obsalioWebLoadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (obsalioWebLoadingOverlay == null) {
        break missingId;
      }

      id = R.id.obsalio_web_view;
      NMWebView obsalioWebView = ViewBindings.findChildViewById(rootView, id);
      if (obsalioWebView == null) {
        break missingId;
      }

      // No lookup happens here: the container is the root cast to RelativeLayout. A root of
      // another type therefore throws ClassCastException before the cancel image is checked.
      RelativeLayout obsalioWebViewContainer = (RelativeLayout) rootView;

      id = R.id.obsalio_web_view_toolbar_cancel;
      ImageView obsalioWebViewToolbarCancel = ViewBindings.findChildViewById(rootView, id);
      if (obsalioWebViewToolbarCancel == null) {
        break missingId;
      }

      return new ObsalioLayoutActivityWebViewBinding((RelativeLayout) rootView,
          obsalioWebLoadingOverlay, obsalioWebView, obsalioWebViewContainer,
          obsalioWebViewToolbarCancel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
