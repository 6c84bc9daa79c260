/*
 * Gives typed access to the buy and watch-ad buttons of the gopro_layout layout, whose root is a
 * LinearLayout. It follows the same flow as the other bindings: inflate, optionally attach, then
 * bind, which checks buyButton before watchAdWatermark.
 */
package com.zalravio.colorreplacecamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalravio.colorreplacecamera.R;

/**
 * A view binding for the {@code gopro_layout.xml} resource.
 */
public final class GoproLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buyButton;

  @NonNull
  public final Button watchAdWatermark;

  private GoproLayoutBinding(@NonNull LinearLayout rootView, @NonNull Button buyButton,
      @NonNull Button watchAdWatermark) {
    this.rootView = rootView;
    this.buyButton = buyButton;
    this.watchAdWatermark = watchAdWatermark;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GoproLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GoproLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it only supplies layout parameters at this point. Attachment, if
    // requested, happens explicitly below.
    View root = inflater.inflate(R.layout.gopro_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GoproLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.buyButton;
      Button buyButton = ViewBindings.findChildViewById(rootView, id);
      if (buyButton == null) {
        break missingId;
      }

      id = R.id.watchAdWatermark;
      Button watchAdWatermark = ViewBindings.findChildViewById(rootView, id);
      if (watchAdWatermark == null) {
        break missingId;
      }

      // The cast assumes a LinearLayout root; any other root type throws ClassCastException after
      // both lookups have succeeded.
      return new GoproLayoutBinding((LinearLayout) rootView, buyButton, watchAdWatermark);
    }
    // If buyButton is present but watchAdWatermark is not, id is R.id.watchAdWatermark, and the
    // message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
