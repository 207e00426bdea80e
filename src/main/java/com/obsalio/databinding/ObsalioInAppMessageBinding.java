/*
 * Holds the views of an in-app message: a close image, a ConstraintLayout container, an image and
 * two text views under a FrameLayout root. inflate creates the tree and passes it to bind. bind
 * finds each required view by id, stops at the first one absent and throws, and otherwise builds a
 * holder with final references. Callers then read the public fields directly instead of searching
 * the tree again.
 */
package com.obsalio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obsalio.R;

/**
 * Holds the views of the obsalio_in_app_message layout. Its root must be a FrameLayout, and
 * container must be a ConstraintLayout.
 */
public final class ObsalioInAppMessageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView cancelAction;

  /**
   * Because the lookup result is assigned to this type, a view with id container of any other
   * class throws ClassCastException inside bind.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView title;

  private ObsalioInAppMessageBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView cancelAction, @NonNull ConstraintLayout container,
      @NonNull ImageView image, @NonNull TextView text, @NonNull TextView title) {
    this.rootView = rootView;
    this.cancelAction = cancelAction;
    this.container = container;
    this.image = image;
    this.text = text;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ObsalioInAppMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ObsalioInAppMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params; it is added to only when attachToParent is true, which then
    // requires parent to be non-null.
    View root = inflater.inflate(R.layout.obsalio_in_app_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ObsalioInAppMessageBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing view can be named in the error.
    int id;
    // Lookup order is cancel_action, container, image, text, title; the field cancelAction maps to
    // id cancel_action. Example: if only title is missing, four lookups pass and id is R.id.title
    // when the throw runs.
    missingId: {
      id = R.id.cancel_action;
      ImageView cancelAction = ViewBindings.findChildViewById(rootView, id);
      if (cancelAction == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ObsalioInAppMessageBinding((FrameLayout) rootView, cancelAction, container, image,
          text, title);
    }
    // getResourceName turns the id into a package:id/name string, so a missing cancel_action gives
    // a message ending in id/cancel_action.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
