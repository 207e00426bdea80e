/*
 * Binds the product-discovery notification item layout, whose LinearLayout root holds a grid, two
 * images, a buy row and its text. inflate builds the tree and hands the root to bind. bind looks
 * up the five children in a fixed order and passes them, with the root, to the private
 * constructor. The first lookup that returns null aborts binding with a NullPointerException
 * naming that id.
 */
package com.obsalio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obsalio.R;

/**
 * Binds obsalio_product_discovery_notification_item. All five children must exist below a
 * LinearLayout root, or bind throws.
 */
public final class ObsalioProductDiscoveryNotificationItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GridLayout glThumps;

  @NonNull
  public final ImageView ivAppIcon;

  @NonNull
  public final ImageView ivImage;

  @NonNull
  public final LinearLayout rlBuy;

  @NonNull
  public final TextView tvBuy;

  private ObsalioProductDiscoveryNotificationItemBinding(@NonNull LinearLayout rootView,
      @NonNull GridLayout glThumps, @NonNull ImageView ivAppIcon, @NonNull ImageView ivImage,
      @NonNull LinearLayout rlBuy, @NonNull TextView tvBuy) {
    this.rootView = rootView;
    this.glThumps = glThumps;
    this.ivAppIcon = ivAppIcon;
    this.ivImage = ivImage;
    this.rlBuy = rlBuy;
    this.tvBuy = tvBuy;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ObsalioProductDiscoveryNotificationItemBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ObsalioProductDiscoveryNotificationItemBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Here parent only supplies layout params for the root. Attaching happens below and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.obsalio_product_discovery_notification_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ObsalioProductDiscoveryNotificationItemBinding bind(@NonNull View rootView) {
    // id holds the view being looked up so a missing one can be reported.
    int id;
    // Lookups run in the order glThumps, ivAppIcon, ivImage, rlBuy, tvBuy, and id is overwritten
    // before each one. So when, for example, ivImage and tvBuy are both absent, the message names
    // ivImage, the earlier one.
    missingId: {
      id = R.id.glThumps;
      GridLayout glThumps = ViewBindings.findChildViewById(rootView, id);
      if (glThumps == null) {
        break missingId;
      }

      id = R.id.ivAppIcon;
      ImageView ivAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAppIcon == null) {
        break missingId;
      }

      id = R.id.ivImage;
      ImageView ivImage = ViewBindings.findChildViewById(rootView, id);
      if (ivImage == null) {
        break missingId;
      }

      id = R.id.rlBuy;
      LinearLayout rlBuy = ViewBindings.findChildViewById(rootView, id);
      if (rlBuy == null) {
        break missingId;
      }

      id = R.id.tvBuy;
      TextView tvBuy = ViewBindings.findChildViewById(rootView, id);
      if (tvBuy == null) {
        break missingId;
      }

      // The root is cast only after all five lookups succeed. A missing child is therefore
      // reported before a wrong root type would raise ClassCastException.
      return new ObsalioProductDiscoveryNotificationItemBinding((LinearLayout) rootView, glThumps,
          ivAppIcon, ivImage, rlBuy, tvBuy);
    }
    // This is reached only through a break, with id holding the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
