/*
 * Wraps a view tree inflated from the capture_layout resource and exposes its nine child views as
 * typed final fields, alongside the root ConstraintLayout. Callers either use inflate, which
 * builds the tree from the layout and can add it to a parent, or bind, which takes a root that is
 * already inflated; both inflate overloads end in bind. bind looks up each child by id and builds
 * the binding only once all nine are found, so a constructed instance never holds a null view.
 */
package com.evnetix.screenshotactivity.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnetix.screenshotactivity.R;

public final class CaptureLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView captured;

  @NonNull
  public final LinearLayout capturedLayout;

  @NonNull
  public final ImageButton closeWindow;

  @NonNull
  public final TextureView movieTextureView;

  @NonNull
  public final ImageView playerLabel;

  @NonNull
  public final Button removewatermarkButton;

  @NonNull
  public final ImageButton save;

  @NonNull
  public final ImageButton share;

  @NonNull
  public final FrameLayout videoFramelayout;

  /**
   * Private, so instances come only from bind, which has already found every view passed in here.
   */
  private CaptureLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView captured,
      @NonNull LinearLayout capturedLayout, @NonNull ImageButton closeWindow,
      @NonNull TextureView movieTextureView, @NonNull ImageView playerLabel,
      @NonNull Button removewatermarkButton, @NonNull ImageButton save, @NonNull ImageButton share,
      @NonNull FrameLayout videoFramelayout) {
    this.rootView = rootView;
    this.captured = captured;
    this.capturedLayout = capturedLayout;
    this.closeWindow = closeWindow;
    this.movieTextureView = movieTextureView;
    this.playerLabel = playerLabel;
    this.removewatermarkButton = removewatermarkButton;
    this.save = save;
    this.share = share;
    this.videoFramelayout = videoFramelayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CaptureLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the new tree detached from any view hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CaptureLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes the inflater return the layout's own root rather
    // than the parent, which bind needs. The view is then added by hand, so parent must be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.capture_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CaptureLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its id before searching. When a search fails, the break leaves id naming
    // that view, and the code after this block reports it in the exception.
    missingId: {
      id = R.id.captured;
      ImageView captured = ViewBindings.findChildViewById(rootView, id);
      if (captured == null) {
        break missingId;
      }

      id = R.id.capturedLayout;
      LinearLayout capturedLayout = ViewBindings.findChildViewById(rootView, id);
      if (capturedLayout == null) {
        break missingId;
      }

      id = R.id.close_window;
      ImageButton closeWindow = ViewBindings.findChildViewById(rootView, id);
      if (closeWindow == null) {
        break missingId;
      }

      id = R.id.movieTextureView;
      TextureView movieTextureView = ViewBindings.findChildViewById(rootView, id);
      if (movieTextureView == null) {
        break missingId;
      }

      id = R.id.playerLabel;
      ImageView playerLabel = ViewBindings.findChildViewById(rootView, id);
      if (playerLabel == null) {
        break missingId;
      }

      id = R.id.removewatermarkButton;
      Button removewatermarkButton = ViewBindings.findChildViewById(rootView, id);
      if (removewatermarkButton == null) {
        break missingId;
      }

      id = R.id.save;
      ImageButton save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.share;
      ImageButton share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.videoFramelayout;
      FrameLayout videoFramelayout = ViewBindings.findChildViewById(rootView, id);
      if (videoFramelayout == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new CaptureLayoutBinding((ConstraintLayout) rootView, captured, capturedLayout,
          closeWindow, movieTextureView, playerLabel, removewatermarkButton, save, share,
          videoFramelayout);
    }
    // For example, if share is absent, id still holds R.id.share, so the message ends with that
    // id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
