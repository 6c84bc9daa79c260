/*
 * Gives typed access to the views of the capture layout, including a TextureView, an ImageView and
 * the save and share buttons. The inflate overloads inflate the layout and pass the root to bind.
 * bind checks the nine required children in declaration order and either builds the binding or
 * throws naming the first ID that is absent.
 */
package com.zalravio.colorreplacecamera.databinding;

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

import com.zalravio.colorreplacecamera.R;

/**
 * A view binding for the {@code capture_layout.xml} resource.
 */
public final class CaptureLayoutBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot. bind casts the given view to
   * ConstraintLayout, so a root of any other type throws ClassCastException.
   */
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
   * Reached only through bind, once every view has been found. It stores the references without
   * checking them.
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
    // With no parent, the root's XML layout parameters are not converted to LayoutParams, and the
    // view stays detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CaptureLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; attaching is done explicitly below. A true attachToParent with a
    // null parent therefore throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.capture_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CaptureLayoutBinding bind(@NonNull View rootView) {
    int id;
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

      // The resource ID here is close_window while the field is closeWindow. If the lookup fails,
      // the error message uses the resource name close_window.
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

      return new CaptureLayoutBinding((ConstraintLayout) rootView, captured, capturedLayout,
          closeWindow, movieTextureView, playerLabel, removewatermarkButton, save, share,
          videoFramelayout);
    }
    // id still holds the ID of the lookup that failed. For example, if save is missing, the
    // message ends with a name of the form package:id/save.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
