/*
 * Binds one thump item: a LinearLayout root with left and right corner frames and an item image
 * below it. inflate creates the views and bind collects the three children in order. The binding
 * is built only when none is missing; otherwise bind throws a NullPointerException that names the
 * first absent id.
 */
package com.obsalio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obsalio.R;

/**
 * Binds obsalio_product_discovery_notification_thump_item. It needs both corner frames and the
 * item image below a LinearLayout root.
 */
public final class ObsalioProductDiscoveryNotificationThumpItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flLeftCorner;

  @NonNull
  public final FrameLayout flRightCorner;

  @NonNull
  public final ImageView ivItemImage;

  private ObsalioProductDiscoveryNotificationThumpItemBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout flLeftCorner, @NonNull FrameLayout flRightCorner,
      @NonNull ImageView ivItemImage) {
    this.rootView = rootView;
    this.flLeftCorner = flLeftCorner;
    this.flRightCorner = flRightCorner;
    this.ivItemImage = ivItemImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ObsalioProductDiscoveryNotificationThumpItemBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ObsalioProductDiscoveryNotificationThumpItemBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching gives the root layout params from that parent. The
    // addView below does the attaching, and needs parent to be non-null.
    View root = inflater.inflate(R.layout.obsalio_product_discovery_notification_thump_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ObsalioProductDiscoveryNotificationThumpItemBinding bind(@NonNull View rootView) {
    // id holds the view being looked up so a missing one can be reported.
    int id;
    // Each step writes id before searching, so a break leaves id naming the view just sought. For
    // example, with only flRightCorner missing, flLeftCorner is found first and the message names
    // flRightCorner.
    missingId: {
      id = R.id.flLeftCorner;
      FrameLayout flLeftCorner = ViewBindings.findChildViewById(rootView, id);
      if (flLeftCorner == null) {
        break missingId;
      }

      id = R.id.flRightCorner;
      FrameLayout flRightCorner = ViewBindings.findChildViewById(rootView, id);
      if (flRightCorner == null) {
        break missingId;
      }

      id = R.id.ivItemImage;
      ImageView ivItemImage = ViewBindings.findChildViewById(rootView, id);
      if (ivItemImage == null) {
        break missingId;
      }

      // Lookups search below the root, so the root itself is never one of the three fields and is
      // reached only through getRoot.
      return new ObsalioProductDiscoveryNotificationThumpItemBinding((LinearLayout) rootView,
          flLeftCorner, flRightCorner, ivItemImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
