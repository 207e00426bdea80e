/*
 * Wraps a layout whose root is the title TextView, storing it as both the root and tvTitle. bind
 * checks for null and casts, with no child search. The carousel item binding calls it for the
 * views found by ids tvTitleCurrent and tvTitleNext.
 */
package com.obsalio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obsalio.R;

public final class ObsalioCarouselNotificationTemplateTitleBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvTitle;

  private ObsalioCarouselNotificationTemplateTitleBinding(@NonNull TextView rootView,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ObsalioCarouselNotificationTemplateTitleBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ObsalioCarouselNotificationTemplateTitleBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes layout params here, unless attachToParent is true, in which case it must
    // be non-null for addView.
    View root = inflater.inflate(R.layout.obsalio_carousel_notification_template_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ObsalioCarouselNotificationTemplateTitleBinding bind(@NonNull View rootView) {
    // Casting null would not throw, so this check is what keeps both fields non-null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView tvTitle = (TextView) rootView;

    return new ObsalioCarouselNotificationTemplateTitleBinding(tvTitle, tvTitle);
  }
}
