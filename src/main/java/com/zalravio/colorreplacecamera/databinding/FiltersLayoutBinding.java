/*
 * Gives typed access to the filter catalogue layout: a back image, a RecyclerView of filters and
 * the root container. The main activity's binding calls bind on the included root, so a missing
 * child here makes that outer bind fail with this class's message.
 */
package com.zalravio.colorreplacecamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalravio.colorreplacecamera.R;

/**
 * A view binding for the {@code filters_layout.xml} resource.
 */
public final class FiltersLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView backImageView;

  /**
   * Same object as rootView. Because it is the layout root, bind casts it instead of looking it
   * up.
   */
  @NonNull
  public final ConstraintLayout constrainFilterCatalog;

  @NonNull
  public final RecyclerView filtersRecyclerView;

  private FiltersLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView backImageView,
      @NonNull ConstraintLayout constrainFilterCatalog,
      @NonNull RecyclerView filtersRecyclerView) {
    this.rootView = rootView;
    this.backImageView = backImageView;
    this.constrainFilterCatalog = constrainFilterCatalog;
    this.filtersRecyclerView = filtersRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FiltersLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FiltersLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.filters_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FiltersLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.backImageView;
      ImageView backImageView = ViewBindings.findChildViewById(rootView, id);
      if (backImageView == null) {
        break missingId;
      }

      // Taken from the root by a cast between the two lookups. A root that is not a
      // ConstraintLayout throws ClassCastException before filtersRecyclerView is checked.
      ConstraintLayout constrainFilterCatalog = (ConstraintLayout) rootView;

      id = R.id.filtersRecyclerView;
      RecyclerView filtersRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (filtersRecyclerView == null) {
        break missingId;
      }

      return new FiltersLayoutBinding((ConstraintLayout) rootView, backImageView,
          constrainFilterCatalog, filtersRecyclerView);
    }
    // Names the ID of whichever of the two lookups failed; for example, backImageView when that
    // view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
