/*
 * Wraps a layout whose root is itself the content TextView, so the binding holds that one view
 * twice: as the root and as tvContent. bind needs no child lookup; it only rejects null and casts.
 * The carousel item binding uses it for its two included content views.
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

public final class ObsalioCarouselNotificationTemplateContentBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvContent;

  private ObsalioCarouselNotificationTemplateContentBinding(@NonNull TextView rootView,
      @NonNull TextView tvContent) {
    this.rootView = rootView;
    this.tvContent = tvContent;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ObsalioCarouselNotificationTemplateContentBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ObsalioCarouselNotificationTemplateContentBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.obsalio_carousel_notification_template_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ObsalioCarouselNotificationTemplateContentBinding bind(@NonNull View rootView) {
    // The explicit check keeps both fields non-null, since casting null would succeed and store
    // null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException when the view is not a TextView.
    TextView tvContent = (TextView) rootView;

    return new ObsalioCarouselNotificationTemplateContentBinding(tvContent, tvContent);
  }
}
