/*
 * Gives typed access to the views of a single filter item layout. inflate delegates to bind, which
 * resolves four children by ID and takes the root itself as filterViewContainer. As a result, the
 * root view is reachable through both getRoot and that field.
 */
package com.zalravio.colorreplacecamera.databinding;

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

import com.zalravio.colorreplacecamera.R;

/**
 * A view binding for the {@code filter_item.xml} resource.
 */
public final class FilterItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView addTextView;

  @NonNull
  public final FrameLayout badgeFameLayout;

  @NonNull
  public final TextView filterNameTextView;

  @NonNull
  public final ImageView filterThumbnailImageView;

  /**
   * Same object as rootView: bind casts the root rather than searching for it.
   */
  @NonNull
  public final ConstraintLayout filterViewContainer;

  private FilterItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView addTextView,
      @NonNull FrameLayout badgeFameLayout, @NonNull TextView filterNameTextView,
      @NonNull ImageView filterThumbnailImageView, @NonNull ConstraintLayout filterViewContainer) {
    this.rootView = rootView;
    this.addTextView = addTextView;
    this.badgeFameLayout = badgeFameLayout;
    this.filterNameTextView = filterNameTextView;
    this.filterThumbnailImageView = filterThumbnailImageView;
    this.filterViewContainer = filterViewContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FilterItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent. The inflater itself never attaches, so addView
   * below performs the only attachment.
   */
  @NonNull
  public static FilterItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.filter_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilterItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.addTextView;
      TextView addTextView = ViewBindings.findChildViewById(rootView, id);
      if (addTextView == null) {
        break missingId;
      }

      id = R.id.badgeFameLayout;
      FrameLayout badgeFameLayout = ViewBindings.findChildViewById(rootView, id);
      if (badgeFameLayout == null) {
        break missingId;
      }

      id = R.id.filterNameTextView;
      TextView filterNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (filterNameTextView == null) {
        break missingId;
      }

      id = R.id.filterThumbnailImageView;
      ImageView filterThumbnailImageView = ViewBindings.findChildViewById(rootView, id);
      if (filterThumbnailImageView == null) {
        break missingId;
      }

      // The container is the root itself, so it is cast rather than looked up. A root that is not
      // a ConstraintLayout throws ClassCastException here, before construction.
      ConstraintLayout filterViewContainer = (ConstraintLayout) rootView;

      return new FilterItemBinding((ConstraintLayout) rootView, addTextView, badgeFameLayout,
          filterNameTextView, filterThumbnailImageView, filterViewContainer);
    }
    // Reached only after a failed lookup, with id holding that lookup's ID. For example, id is
    // R.id.filterNameTextView when the first two views were found and that one was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
