/*
 * Holds typed references to the views of the main activity layout so callers avoid repeated ID
 * lookups. Callers get an instance from one of the inflate methods, which inflate the layout and
 * then hand the root to bind, or they call bind directly on a root that is already inflated. bind
 * resolves each required child by ID in a fixed order. It either returns a binding whose fields
 * are all final and non-null, or it throws at the first ID it cannot find. The included filter
 * catalogue is wrapped in its own FiltersLayoutBinding, so a failure inside it comes from that
 * class's bind.
 */
package com.zalravio.colorreplacecamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bridetec.cameralib.GbView;
import com.zalravio.colorreplacecamera.R;
import com.skydoves.colorpickerview.ColorPickerView;

/**
 * A view binding for the {@code activity_main.xml} resource.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated layout. It is kept private and exposed only through getRoot, which
   * narrows the return type to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton captureButton;

  @NonNull
  public final FrameLayout colorInspector;

  @NonNull
  public final FrameLayout colorInspectorBackground;

  @NonNull
  public final ColorPickerView colorPalettePickerView;

  @NonNull
  public final ImageView colorPickerView;

  @NonNull
  public final ConstraintLayout constraintLayout;

  /**
   * Unlike the other fields, this is a nested binding rather than a view. Its views are reached as
   * filterCatalogContainer.backImageView and so on, and its root is
   * filterCatalogContainer.getRoot().
   */
  @NonNull
  public final FiltersLayoutBinding filterCatalogContainer;

  @NonNull
  public final ImageView flashButton;

  @NonNull
  public final Button galleryButton;

  @NonNull
  public final GbView glSurface;

  @NonNull
  public final Button goProButton;

  @NonNull
  public final ImageView menu;

  @NonNull
  public final ImageView modeColorSelectButton;

  @NonNull
  public final TextView recordingText;

  @NonNull
  public final ImageView removeColorPicker1View;

  @NonNull
  public final ConstraintLayout surfaceContainer;

  @NonNull
  public final Button switchCameraButton;

  @NonNull
  public final SeekBar thresholdSeekBar;

  @NonNull
  public final LinearLayout tutorial1;

  @NonNull
  public final LinearLayout tutorial3;

  @NonNull
  public final Button tutorialGotit1;

  @NonNull
  public final Button tutorialGotit3;

  @NonNull
  public final ImageButton videoButton;

  /**
   * Private, so instances come only from bind, which has already checked that every argument was
   * found. The constructor only stores the references and does no checks of its own.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton captureButton, @NonNull FrameLayout colorInspector,
      @NonNull FrameLayout colorInspectorBackground,
      @NonNull ColorPickerView colorPalettePickerView, @NonNull ImageView colorPickerView,
      @NonNull ConstraintLayout constraintLayout,
      @NonNull FiltersLayoutBinding filterCatalogContainer, @NonNull ImageView flashButton,
      @NonNull Button galleryButton, @NonNull GbView glSurface, @NonNull Button goProButton,
      @NonNull ImageView menu, @NonNull ImageView modeColorSelectButton,
      @NonNull TextView recordingText, @NonNull ImageView removeColorPicker1View,
      @NonNull ConstraintLayout surfaceContainer, @NonNull Button switchCameraButton,
      @NonNull SeekBar thresholdSeekBar, @NonNull LinearLayout tutorial1,
      @NonNull LinearLayout tutorial3, @NonNull Button tutorialGotit1,
      @NonNull Button tutorialGotit3, @NonNull ImageButton videoButton) {
    this.rootView = rootView;
    this.captureButton = captureButton;
    this.colorInspector = colorInspector;
    this.colorInspectorBackground = colorInspectorBackground;
    this.colorPalettePickerView = colorPalettePickerView;
    this.colorPickerView = colorPickerView;
    this.constraintLayout = constraintLayout;
    this.filterCatalogContainer = filterCatalogContainer;
    this.flashButton = flashButton;
    this.galleryButton = galleryButton;
    this.glSurface = glSurface;
    this.goProButton = goProButton;
    this.menu = menu;
    this.modeColorSelectButton = modeColorSelectButton;
    this.recordingText = recordingText;
    this.removeColorPicker1View = removeColorPicker1View;
    this.surfaceContainer = surfaceContainer;
    this.switchCameraButton = switchCameraButton;
    this.thresholdSeekBar = thresholdSeekBar;
    this.tutorial1 = tutorial1;
    this.tutorial3 = tutorial3;
    this.tutorialGotit1 = tutorialGotit1;
    this.tutorialGotit3 = tutorialGotit3;
    this.videoButton = videoButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's XML layout parameters are not turned into LayoutParams, and the
   * view stays detached until the caller adds it somewhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the parent only supplies LayoutParams here and
    // inflate returns the layout root itself. Attaching is done explicitly below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // If attachToParent is true and parent is null, this fails with a NullPointerException at
    // addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup being tried. When a lookup fails, the break leaves it set to that
    // ID, and the code after the block turns it into the error message.
    int id;
    // Labeled block that gives every missing view a single exit. Each failed lookup breaks out of
    // it, skipping the construction and return at its end.
    missingId: {
      id = R.id.captureButton;
      // findChildViewById returns null rather than throwing when no view has this ID, which is why
      // every lookup is followed by a null check.
      ImageButton captureButton = ViewBindings.findChildViewById(rootView, id);
      if (captureButton == null) {
        break missingId;
      }

      id = R.id.colorInspector;
      FrameLayout colorInspector = ViewBindings.findChildViewById(rootView, id);
      if (colorInspector == null) {
        break missingId;
      }

      id = R.id.colorInspectorBackground;
      FrameLayout colorInspectorBackground = ViewBindings.findChildViewById(rootView, id);
      if (colorInspectorBackground == null) {
        break missingId;
      }

      id = R.id.colorPalettePickerView;
      ColorPickerView colorPalettePickerView = ViewBindings.findChildViewById(rootView, id);
      if (colorPalettePickerView == null) {
        break missingId;
      }

      id = R.id.colorPickerView;
      ImageView colorPickerView = ViewBindings.findChildViewById(rootView, id);
      if (colorPickerView == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.filterCatalogContainer;
      // Looked up as a plain View because it is the root of an included layout.
      // FiltersLayoutBinding.bind then resolves that layout's own children.
      View filterCatalogContainer = ViewBindings.findChildViewById(rootView, id);
      if (filterCatalogContainer == null) {
        break missingId;
      }
      // If the included layout lacks one of its own children, this call throws naming that child's
      // ID rather than breaking out of this block.
      FiltersLayoutBinding binding_filterCatalogContainer = FiltersLayoutBinding.bind(filterCatalogContainer);

      id = R.id.flashButton;
      ImageView flashButton = ViewBindings.findChildViewById(rootView, id);
      if (flashButton == null) {
        break missingId;
      }

      id = R.id.galleryButton;
      Button galleryButton = ViewBindings.findChildViewById(rootView, id);
      if (galleryButton == null) {
        break missingId;
      }

      id = R.id.glSurface;
      GbView glSurface = ViewBindings.findChildViewById(rootView, id);
      if (glSurface == null) {
        break missingId;
      }

      id = R.id.goProButton;
      Button goProButton = ViewBindings.findChildViewById(rootView, id);
      if (goProButton == null) {
        break missingId;
      }

      id = R.id.menu;
      ImageView menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.modeColorSelectButton;
      ImageView modeColorSelectButton = ViewBindings.findChildViewById(rootView, id);
      if (modeColorSelectButton == null) {
        break missingId;
      }

      id = R.id.recordingText;
      TextView recordingText = ViewBindings.findChildViewById(rootView, id);
      if (recordingText == null) {
        break missingId;
      }

      id = R.id.removeColorPicker1View;
      ImageView removeColorPicker1View = ViewBindings.findChildViewById(rootView, id);
      if (removeColorPicker1View == null) {
        break missingId;
      }

      id = R.id.surfaceContainer;
      ConstraintLayout surfaceContainer = ViewBindings.findChildViewById(rootView, id);
      if (surfaceContainer == null) {
        break missingId;
      }

      id = R.id.switchCameraButton;
      Button switchCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (switchCameraButton == null) {
        break missingId;
      }

      id = R.id.thresholdSeekBar;
      SeekBar thresholdSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (thresholdSeekBar == null) {
        break missingId;
      }

      id = R.id.tutorial1;
      LinearLayout tutorial1 = ViewBindings.findChildViewById(rootView, id);
      if (tutorial1 == null) {
        break missingId;
      }

      id = R.id.tutorial3;
      LinearLayout tutorial3 = ViewBindings.findChildViewById(rootView, id);
      if (tutorial3 == null) {
        break missingId;
      }

      id = R.id.tutorialGotit1;
      Button tutorialGotit1 = ViewBindings.findChildViewById(rootView, id);
      if (tutorialGotit1 == null) {
        break missingId;
      }

      id = R.id.tutorialGotit3;
      Button tutorialGotit3 = ViewBindings.findChildViewById(rootView, id);
      if (tutorialGotit3 == null) {
        break missingId;
      }

      id = R.id.videoButton;
      ImageButton videoButton = ViewBindings.findChildViewById(rootView, id);
      if (videoButton == null) {
        break missingId;
      }

      // Reached only when every lookup succeeds. The cast assumes the layout root is a
      // ConstraintLayout, so passing any other view to bind throws ClassCastException here, after
      // all the lookups have run.
      return new ActivityMainBinding((ConstraintLayout) rootView, captureButton, colorInspector,
          colorInspectorBackground, colorPalettePickerView, colorPickerView, constraintLayout,
          binding_filterCatalogContainer, flashButton, galleryButton, glSurface, goProButton, menu,
          modeColorSelectButton, recordingText, removeColorPicker1View, surfaceContainer,
          switchCameraButton, thresholdSeekBar, tutorial1, tutorial3, tutorialGotit1,
          tutorialGotit3, videoButton);
    }
    // Example: if captureButton is found but colorInspector is not, id equals R.id.colorInspector
    // here. getResourceName then yields a name of the form package:id/colorInspector, so the
    // message names the exact view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, so a layout that drops or renames any required ID fails at
    // bind time rather than later through a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
