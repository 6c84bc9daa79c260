/*
 * Gives typed access to the two buttons of the go_pro layout, whose root is a LinearLayout. bind
 * resolves buy and then removeWatermark, and throws naming the first one that is missing. inflate
 * only inflates and, if asked, attaches before calling bind.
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
 * A view binding for the {@code go_pro.xml} resource.
 */
public final class GoProBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buy;

  @NonNull
  public final Button removeWatermark;

  private GoProBinding(@NonNull LinearLayout rootView, @NonNull Button buy,
      @NonNull Button removeWatermark) {
    this.rootView = rootView;
    this.buy = buy;
    this.removeWatermark = removeWatermark;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GoProBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing true for attachToParent with a null parent throws NullPointerException at addView. The
   * inflater is always told not to attach.
   */
  @NonNull
  public static GoProBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.go_pro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GoProBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.buy;
      Button buy = ViewBindings.findChildViewById(rootView, id);
      if (buy == null) {
        break missingId;
      }

      id = R.id.removeWatermark;
      Button removeWatermark = ViewBindings.findChildViewById(rootView, id);
      if (removeWatermark == null) {
        break missingId;
      }

      // The cast to LinearLayout matches getRoot's return type; a root of another type throws
      // ClassCastException.
      return new GoProBinding((LinearLayout) rootView, buy, removeWatermark);
    }
    // If buy is found but removeWatermark is not, id is R.id.removeWatermark at this point, and
    // the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
