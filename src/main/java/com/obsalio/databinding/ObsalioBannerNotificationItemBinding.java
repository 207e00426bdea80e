/*
 * Gives callers typed fields for one banner item: four ImageViews and a TextView under a
 * RelativeLayout root. inflate creates the tree and delegates to bind. bind resolves every child
 * by id in a fixed order. It either builds the holder with all references set or throws, naming
 * the first view it could not find. The fields are final and set once in the private constructor,
 * so a holder only ever refers to the one tree it was bound to.
 */
package com.obsalio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obsalio.R;

/**
 * Holds the views of the obsalio_banner_notification_item layout. Its root must be a
 * RelativeLayout, and all five child views are required.
 */
public final class ObsalioBannerNotificationItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivBanner;

  @NonNull
  public final ImageView ivLeft;

  @NonNull
  public final ImageView ivMiddle;

  @NonNull
  public final ImageView ivRight;

  @NonNull
  public final TextView tvBanner;

  private ObsalioBannerNotificationItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView ivBanner, @NonNull ImageView ivLeft, @NonNull ImageView ivMiddle,
      @NonNull ImageView ivRight, @NonNull TextView tvBanner) {
    this.rootView = rootView;
    this.ivBanner = ivBanner;
    this.ivLeft = ivLeft;
    this.ivMiddle = ivMiddle;
    this.ivRight = ivRight;
    this.tvBanner = tvBanner;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ObsalioBannerNotificationItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached and the root's layout_ attributes are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ObsalioBannerNotificationItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; it is attached in the following step, which needs
    // parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.obsalio_banner_notification_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ObsalioBannerNotificationItemBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing view can be named in the error.
    int id;
    // Views are looked up in field order, starting with ivBanner. Each break skips the return and
    // lands on the throw, so the first missing id is the one reported. Example: if ivBanner and
    // ivLeft exist but ivMiddle does not, id is R.id.ivMiddle at the break and the message ends
    // with its name in package:id/ivMiddle form.
    missingId: {
      id = R.id.ivBanner;
      ImageView ivBanner = ViewBindings.findChildViewById(rootView, id);
      if (ivBanner == null) {
        break missingId;
      }

      id = R.id.ivLeft;
      ImageView ivLeft = ViewBindings.findChildViewById(rootView, id);
      if (ivLeft == null) {
        break missingId;
      }

      id = R.id.ivMiddle;
      ImageView ivMiddle = ViewBindings.findChildViewById(rootView, id);
      if (ivMiddle == null) {
        break missingId;
      }

      id = R.id.ivRight;
      ImageView ivRight = ViewBindings.findChildViewById(rootView, id);
      if (ivRight == null) {
        break missingId;
      }

      id = R.id.tvBanner;
      TextView tvBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvBanner == null) {
        break missingId;
      }

      // The cast succeeds only for a RelativeLayout root; any other root throws ClassCastException
      // after all five lookups have passed.
      return new ObsalioBannerNotificationItemBinding((RelativeLayout) rootView, ivBanner, ivLeft,
          ivMiddle, ivRight, tvBanner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
