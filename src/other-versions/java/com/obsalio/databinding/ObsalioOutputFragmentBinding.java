/*
 * Binds the output fragment layout: inflate builds it, and bind finds the TextView word below the
 * LinearLayout root and wraps both. If word is absent, bind throws a NullPointerException carrying
 * the resource name of that id.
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
 * Binds obsalio_output_fragment. The only required child is the TextView word, and the root must
 * be a LinearLayout.
 */
public final class ObsalioOutputFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView word;

  private ObsalioOutputFragmentBinding(@NonNull LinearLayout rootView, @NonNull TextView word) {
    this.rootView = rootView;
    this.word = word;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ObsalioOutputFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ObsalioOutputFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and calling addView only when asked still lets the parent supply layout
    // params. Attaching needs a non-null parent.
    View root = inflater.inflate(R.layout.obsalio_output_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ObsalioOutputFragmentBinding bind(@NonNull View rootView) {
    // id holds the view being looked up so a missing one can be reported.
    int id;
    // A null lookup breaks out of this block to the throw below, with id still holding the id of
    // word.
    missingId: {
      id = R.id.word;
      TextView word = ViewBindings.findChildViewById(rootView, id);
      if (word == null) {
        break missingId;
      }

      // The root cast runs only after word is found, and fails with ClassCastException for a root
      // of another type.
      return new ObsalioOutputFragmentBinding((LinearLayout) rootView, word);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
