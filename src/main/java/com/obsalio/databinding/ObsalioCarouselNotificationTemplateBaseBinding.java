/*
 * Gives typed access to a small row made of an app icon and two text views. inflate creates the
 * tree and passes it to bind. bind looks up the three children by id, stopping at the first one
 * absent, and otherwise builds a holder with final references. The holder keeps no other state, so
 * binding the same view twice yields two holders over the same views.
 */
package com.obsalio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obsalio.R;

/**
 * Holds the views of the obsalio_carousel_notification_template_base layout. Its root must be a
 * LinearLayout containing ivAppIcon, tvContent and tvTitle.
 */
public final class ObsalioCarouselNotificationTemplateBaseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAppIcon;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvTitle;

  private ObsalioCarouselNotificationTemplateBaseBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivAppIcon, @NonNull TextView tvContent, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivAppIcon = ivAppIcon;
    this.tvContent = tvContent;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ObsalioCarouselNotificationTemplateBaseBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ObsalioCarouselNotificationTemplateBaseBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, shapes the root's layout params. It is added to only when attachToParent
    // is true, which then requires it to be non-null.
    View root = inflater.inflate(R.layout.obsalio_carousel_notification_template_base, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ObsalioCarouselNotificationTemplateBaseBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing view can be named in the error.
    int id;
    // Lookups run ivAppIcon, tvContent, tvTitle. The first one that returns null breaks out with
    // id naming it, so with tvContent absent the message names tvContent even if tvTitle is
    // missing too.
    missingId: {
      id = R.id.ivAppIcon;
      ImageView ivAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAppIcon == null) {
        break missingId;
      }

      id = R.id.tvContent;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a LinearLayout, even
      // though all three children were found.
      return new ObsalioCarouselNotificationTemplateBaseBinding((LinearLayout) rootView, ivAppIcon,
          tvContent, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
