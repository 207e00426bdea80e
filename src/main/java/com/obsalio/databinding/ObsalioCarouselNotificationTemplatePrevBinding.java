/*
 * Holds a one-view layout: a FrameLayout that is returned by getRoot and also exposed as ivPrev.
 * bind skips any id lookup; it checks for null and casts the given view, so a root of another type
 * fails with ClassCastException.
 */
package com.obsalio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obsalio.R;

public final class ObsalioCarouselNotificationTemplatePrevBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout ivPrev;

  private ObsalioCarouselNotificationTemplatePrevBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout ivPrev) {
    this.rootView = rootView;
    this.ivPrev = ivPrev;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ObsalioCarouselNotificationTemplatePrevBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ObsalioCarouselNotificationTemplatePrevBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null for addView; with it false, parent only
    // supplies layout params.
    View root = inflater.inflate(R.layout.obsalio_carousel_notification_template_prev, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ObsalioCarouselNotificationTemplatePrevBinding bind(@NonNull View rootView) {
    // Keeps both fields from silently becoming null, since a cast of null does not throw.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    FrameLayout ivPrev = (FrameLayout) rootView;

    return new ObsalioCarouselNotificationTemplatePrevBinding(ivPrev, ivPrev);
  }
}
