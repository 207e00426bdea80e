/*
 * Wraps a layout made of a single FrameLayout, which serves both as the root and as ivNext.
 * inflate creates that view, and bind only checks it for null and casts it, without searching any
 * children.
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

public final class ObsalioCarouselNotificationTemplateNextBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout ivNext;

  private ObsalioCarouselNotificationTemplateNextBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout ivNext) {
    this.rootView = rootView;
    this.ivNext = ivNext;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ObsalioCarouselNotificationTemplateNextBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ObsalioCarouselNotificationTemplateNextBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, supplies layout params. Attaching happens separately, and it needs a
    // non-null parent only when attachToParent is true.
    View root = inflater.inflate(R.layout.obsalio_carousel_notification_template_next, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ObsalioCarouselNotificationTemplateNextBinding bind(@NonNull View rootView) {
    // Without this check a null view would cast cleanly and leave both fields null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    FrameLayout ivNext = (FrameLayout) rootView;

    return new ObsalioCarouselNotificationTemplateNextBinding(ivNext, ivNext);
  }
}
