/*
 * Gives callers direct field access to one inflated banner layout: its root LinearLayout and the
 * tvBannerBig TextView. Both inflate overloads build the view tree and pass it to bind. bind looks
 * up the single required child, casts the root and returns a holder whose references never change.
 * bind can also be called on its own for a view inflated elsewhere.
 */
package com.obsalio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obsalio.R;

/**
 * Holds the views of the obsalio_banner_notification_item_big layout. Its root must be a
 * LinearLayout with a TextView child whose id is tvBannerBig.
 */
public final class ObsalioBannerNotificationItemBigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvBannerBig;

  private ObsalioBannerNotificationItemBigBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvBannerBig) {
    this.rootView = rootView;
    this.tvBannerBig = tvBannerBig;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ObsalioBannerNotificationItemBigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ObsalioBannerNotificationItemBigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attach is false lets the inflater build layout params from parent and
    // leaves attaching to the next step. When attachToParent is true, parent must be non-null,
    // because addView is called on it.
    View root = inflater.inflate(R.layout.obsalio_banner_notification_item_big, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ObsalioBannerNotificationItemBigBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.tvBannerBig;
      TextView tvBannerBig = ViewBindings.findChildViewById(rootView, id);
      if (tvBannerBig == null) {
        break missingId;
      }

      return new ObsalioBannerNotificationItemBigBinding((LinearLayout) rootView, tvBannerBig);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
