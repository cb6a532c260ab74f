/*
 * Binds the seven views of the activity_viewer layout under a FrameLayout root: a retry button, an
 * error panel with its text, two image views, a surface view and a loading text. Either inflate
 * overload inflates the layout and passes it to bind. bind resolves all seven ids before the
 * private constructor runs, so every public field is non-null once an instance exists.
 */
package com.garnelor.deepimage.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garnelor.deepimage.R;

public final class ActivityViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnRetry;

  @NonNull
  public final LinearLayout errorPanel;

  @NonNull
  public final ImageView ivPhotoFull;

  @NonNull
  public final ImageView ivPhotoRef;

  @NonNull
  public final SurfaceView surfaceView;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvLoading;

  /**
   * Reached only from bind, after all seven lookups have returned a view, so no argument is null.
   */
  private ActivityViewerBinding(@NonNull FrameLayout rootView, @NonNull Button btnRetry,
      @NonNull LinearLayout errorPanel, @NonNull ImageView ivPhotoFull,
      @NonNull ImageView ivPhotoRef, @NonNull SurfaceView surfaceView,
      @NonNull TextView tvError, @NonNull TextView tvLoading) {
    this.rootView = rootView;
    this.btnRetry = btnRetry;
    this.errorPanel = errorPanel;
    this.ivPhotoFull = ivPhotoFull;
    this.ivPhotoRef = ivPhotoRef;
    this.surfaceView = surfaceView;
    this.tvError = tvError;
    this.tvLoading = tvLoading;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root element's own layout attributes have no parent to build layout
    // params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is forced to false here because an attached inflate would return the parent
    // instead of the layout root that bind casts. The root is then added by hand, so a true
    // attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityViewerBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by name.
    int id;
    // Lookups run in field order, so when several views are missing, the reported one is the
    // earliest, from btnRetry through to tvLoading.
    missingId: {
      id = R.id.btnRetry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.errorPanel;
      LinearLayout errorPanel = ViewBindings.findChildViewById(rootView, id);
      if (errorPanel == null) {
        break missingId;
      }

      id = R.id.ivPhotoFull;
      ImageView ivPhotoFull = ViewBindings.findChildViewById(rootView, id);
      if (ivPhotoFull == null) {
        break missingId;
      }

      id = R.id.ivPhotoRef;
      ImageView ivPhotoRef = ViewBindings.findChildViewById(rootView, id);
      if (ivPhotoRef == null) {
        break missingId;
      }

      id = R.id.surfaceView;
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvLoading;
      TextView tvLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvLoading == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a FrameLayout.
      return new ActivityViewerBinding((FrameLayout) rootView, btnRetry, errorPanel, ivPhotoFull,
          ivPhotoRef, surfaceView, tvError, tvLoading);
    }
    // Example: if only tvLoading is absent, six lookups pass, id ends as R.id.tvLoading, and the
    // message reads "Missing required view with ID: com.garnelor.deepimage:id/tvLoading".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
