/*
 * Binds the carousel item layout. Four ImageViews are held directly, and four included sub-layouts
 * are wrapped in their own binding types: two for content text and two for title text, each with a
 * current and a next instance. bind looks up every view below the root in a fixed order. For each
 * included view it immediately calls the matching binding's bind, so a nested holder exists only
 * once its view has been found. The inflate overloads only create the view tree and hand it to
 * bind.
 */
package com.obsalio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obsalio.R;

/**
 * Holds the views of the obsalio_carousel_notification_item layout. The four tv* fields are nested
 * bindings of included layouts, in current and next pairs that share a layout type.
 */
public final class ObsalioCarouselNotificationItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView ivAppIcon;

  @NonNull
  public final ImageView ivImageCurrent;

  @NonNull
  public final ImageView ivImageNext;

  /**
   * Content binding over the view found by id tvContentCurrent; inside it, the root and tvContent
   * are the same TextView.
   */
  @NonNull
  public final ObsalioCarouselNotificationTemplateContentBinding tvContentCurrent;

  @NonNull
  public final ObsalioCarouselNotificationTemplateContentBinding tvContentNext;

  @NonNull
  public final ObsalioCarouselNotificationTemplateTitleBinding tvTitleCurrent;

  @NonNull
  public final ObsalioCarouselNotificationTemplateTitleBinding tvTitleNext;

  private ObsalioCarouselNotificationItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView icon, @NonNull ImageView ivAppIcon, @NonNull ImageView ivImageCurrent,
      @NonNull ImageView ivImageNext,
      @NonNull ObsalioCarouselNotificationTemplateContentBinding tvContentCurrent,
      @NonNull ObsalioCarouselNotificationTemplateContentBinding tvContentNext,
      @NonNull ObsalioCarouselNotificationTemplateTitleBinding tvTitleCurrent,
      @NonNull ObsalioCarouselNotificationTemplateTitleBinding tvTitleNext) {
    this.rootView = rootView;
    this.icon = icon;
    this.ivAppIcon = ivAppIcon;
    this.ivImageCurrent = ivImageCurrent;
    this.ivImageNext = ivImageNext;
    this.tvContentCurrent = tvContentCurrent;
    this.tvContentNext = tvContentNext;
    this.tvTitleCurrent = tvTitleCurrent;
    this.tvTitleNext = tvTitleNext;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ObsalioCarouselNotificationItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ObsalioCarouselNotificationItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, since addView runs on it. Otherwise
    // parent only supplies layout params.
    View root = inflater.inflate(R.layout.obsalio_carousel_notification_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ObsalioCarouselNotificationItemBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing view can be named in the error.
    int id;
    // Each break skips the return and reaches the throw with id still set to the failed lookup.
    // Example: if icon, ivAppIcon and both image views exist but tvContentCurrent is absent, id is
    // R.id.tvContentCurrent and no nested binding has been created yet.
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.ivAppIcon;
      ImageView ivAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAppIcon == null) {
        break missingId;
      }

      id = R.id.ivImageCurrent;
      ImageView ivImageCurrent = ViewBindings.findChildViewById(rootView, id);
      if (ivImageCurrent == null) {
        break missingId;
      }

      id = R.id.ivImageNext;
      ImageView ivImageNext = ViewBindings.findChildViewById(rootView, id);
      if (ivImageNext == null) {
        break missingId;
      }

      id = R.id.tvContentCurrent;
      // Looked up as a plain View because the id names the included layout's root. The nested bind
      // does the TextView cast, so a root of another type throws ClassCastException there rather
      // than being reported as missing.
      View tvContentCurrent = ViewBindings.findChildViewById(rootView, id);
      if (tvContentCurrent == null) {
        break missingId;
      }
      // Called only after the null check, because the nested bind would otherwise throw with just
      // "rootView" and the failing id would be lost from the message.
      ObsalioCarouselNotificationTemplateContentBinding binding_tvContentCurrent = ObsalioCarouselNotificationTemplateContentBinding.bind(tvContentCurrent);

      id = R.id.tvContentNext;
      View tvContentNext = ViewBindings.findChildViewById(rootView, id);
      if (tvContentNext == null) {
        break missingId;
      }
      ObsalioCarouselNotificationTemplateContentBinding binding_tvContentNext = ObsalioCarouselNotificationTemplateContentBinding.bind(tvContentNext);

      id = R.id.tvTitleCurrent;
      View tvTitleCurrent = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleCurrent == null) {
        break missingId;
      }
      ObsalioCarouselNotificationTemplateTitleBinding binding_tvTitleCurrent = ObsalioCarouselNotificationTemplateTitleBinding.bind(tvTitleCurrent);

      id = R.id.tvTitleNext;
      View tvTitleNext = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleNext == null) {
        break missingId;
      }
      ObsalioCarouselNotificationTemplateTitleBinding binding_tvTitleNext = ObsalioCarouselNotificationTemplateTitleBinding.bind(tvTitleNext);

      // Reached only when all eight lookups succeed; the root cast needs a RelativeLayout.
      return new ObsalioCarouselNotificationItemBinding((RelativeLayout) rootView, icon, ivAppIcon,
          ivImageCurrent, ivImageNext, binding_tvContentCurrent, binding_tvContentNext,
          binding_tvTitleCurrent, binding_tvTitleNext);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
