/*
 * Binds the item_algo layout, a name text and a status text under a LinearLayout root. The inflate
 * overloads defer to bind, which requires both ids and throws naming the first one absent, so the
 * two public fields are never null.
 */
package com.garnelor.deepimage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garnelor.deepimage.R;

public final class ItemAlgoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView algoName;

  @NonNull
  public final TextView algoStatus;

  /**
   * Only bind calls this, after both lookups have returned a view.
   */
  private ItemAlgoBinding(@NonNull LinearLayout rootView, @NonNull TextView algoName,
      @NonNull TextView algoStatus) {
    this.rootView = rootView;
    this.algoName = algoName;
    this.algoStatus = algoStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlgoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlgoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A parent given here only supplies layout params, because attaching is done separately so
    // that bind gets the inflated view rather than the parent. A true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_algo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlgoBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by name.
    int id;
    missingId: {
      id = R.id.algo_name;
      TextView algoName = ViewBindings.findChildViewById(rootView, id);
      if (algoName == null) {
        break missingId;
      }

      id = R.id.algo_status;
      TextView algoStatus = ViewBindings.findChildViewById(rootView, id);
      if (algoStatus == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout and throws ClassCastException otherwise.
      return new ItemAlgoBinding((LinearLayout) rootView, algoName, algoStatus);
    }
    // With only algo_status missing, id is R.id.algo_status and the message ends in
    // com.garnelor.deepimage:id/algo_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
