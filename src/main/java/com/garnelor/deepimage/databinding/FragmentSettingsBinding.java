/*
 * Binds the fragment_settings layout under a LinearLayout root: two buttons for the update check
 * and the download source, and three texts for the download source, update status and version.
 * Both inflate overloads end in bind, which walks five ids in a fixed order and throws on the
 * first one that is absent. Once a binding exists, its fields can be used without null checks.
 */
package com.garnelor.deepimage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garnelor.deepimage.R;

public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCheckUpdate;

  @NonNull
  public final Button btnDlSource;

  @NonNull
  public final TextView tvDlSource;

  @NonNull
  public final TextView tvUpdateStatus;

  @NonNull
  public final TextView tvVersion;

  /**
   * Private, so the non-null guarantee on the five fields rests on bind alone.
   */
  private FragmentSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCheckUpdate, @NonNull Button btnDlSource, @NonNull TextView tvDlSource,
      @NonNull TextView tvUpdateStatus, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnDlSource = btnDlSource;
    this.tvDlSource = tvDlSource;
    this.tvUpdateStatus = tvUpdateStatus;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // This parentless form is the same as the three-argument overload with a null parent and no
    // attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached so that the returned view is the LinearLayout root
    // that bind expects. With attachToParent true, the root is then added to parent, which must
    // not be null.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by name.
    int id;
    // id is reassigned before each lookup, so after a break it names exactly the view that was not
    // found.
    missingId: {
      id = R.id.btnCheckUpdate;
      Button btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnDlSource;
      Button btnDlSource = ViewBindings.findChildViewById(rootView, id);
      if (btnDlSource == null) {
        break missingId;
      }

      id = R.id.tvDlSource;
      TextView tvDlSource = ViewBindings.findChildViewById(rootView, id);
      if (tvDlSource == null) {
        break missingId;
      }

      id = R.id.tvUpdateStatus;
      TextView tvUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateStatus == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new FragmentSettingsBinding((LinearLayout) rootView, btnCheckUpdate, btnDlSource,
          tvDlSource, tvUpdateStatus, tvVersion);
    }
    // For instance, a layout lacking only tvVersion passes four lookups and produces "Missing
    // required view with ID: com.garnelor.deepimage:id/tvVersion".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
