/*
 * Binds the fragment_camera layout's shutter and video image buttons and its CameraX PreviewView
 * under a FrameLayout root. The inflate overloads build the layout and defer to bind. bind
 * resolves the three ids in the order shutter, video, preview and throws on the first one that is
 * absent, so a constructed binding never holds a null view.
 */
package com.garnelor.deepimage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garnelor.deepimage.R;

public final class FragmentCameraBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnShutter;

  @NonNull
  public final ImageButton btnVideo;

  @NonNull
  public final PreviewView previewView;

  /**
   * Private, because bind is the only caller and it passes views it has already checked.
   */
  private FragmentCameraBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnShutter,
      @NonNull ImageButton btnVideo, @NonNull PreviewView previewView) {
    this.rootView = rootView;
    this.btnShutter = btnShutter;
    this.btnVideo = btnVideo;
    this.previewView = previewView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached keeps the returned view as the FrameLayout root that bind casts, rather
    // than the parent. Attaching is then done with addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by name.
    int id;
    // When both buttons are missing, the message names btn_shutter, because the first failure
    // breaks out before id is reassigned.
    missingId: {
      id = R.id.btn_shutter;
      ImageButton btnShutter = ViewBindings.findChildViewById(rootView, id);
      if (btnShutter == null) {
        break missingId;
      }

      id = R.id.btn_video;
      ImageButton btnVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnVideo == null) {
        break missingId;
      }

      id = R.id.preview_view;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout and throws ClassCastException otherwise.
      return new FragmentCameraBinding((FrameLayout) rootView, btnShutter, btnVideo, previewView);
    }
    // getResourceName turns the failing id into package:type/entry form. For example, it gives
    // com.garnelor.deepimage:id/btn_video when only the video button is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
