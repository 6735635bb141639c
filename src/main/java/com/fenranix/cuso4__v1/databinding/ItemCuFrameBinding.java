/*
 * Wraps the item_cu_frame layout, whose root view is itself a TextView: inflate builds the view
 * and passes it to bind, which casts it once and stores the same TextView as both the root and
 * tvFrameRow.
 */
package com.fenranix.cuso4__v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenranix.cuso4__v1.R;

public final class ItemCuFrameBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvFrameRow;

  private ItemCuFrameBinding(@NonNull TextView rootView, @NonNull TextView tvFrameRow) {
    this.rootView = rootView;
    this.tvFrameRow = tvFrameRow;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCuFrameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCuFrameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout parameters, and
    // attaching happens separately below, so parent must be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.item_cu_frame, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCuFrameBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root has to be a TextView, or this cast throws ClassCastException.
    TextView tvFrameRow = (TextView) rootView;

    return new ItemCuFrameBinding((TextView) rootView, tvFrameRow);
  }
}
