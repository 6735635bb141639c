/*
 * Holds typed references to the five child views of the item_bound_device layout, whose root is a
 * MaterialCardView, so each entry can fill its text views and wire its unbind button without id
 * lookups. inflate builds the layout and passes the root to bind. bind finds each child by id in
 * order, then either builds the binding or throws naming the first missing id.
 */
package com.fenranix.cuso4__v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenranix.cuso4__v1.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ItemBoundDeviceBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnUnbind;

  @NonNull
  public final TextView tvBoundAt;

  @NonNull
  public final TextView tvBoundMeta;

  @NonNull
  public final TextView tvBoundProof;

  @NonNull
  public final TextView tvBoundSn;

  /**
   * Parameter order after rootView must match the argument order in bind, since four parameters
   * share the TextView type and a swap would still compile.
   */
  private ItemBoundDeviceBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnUnbind, @NonNull TextView tvBoundAt, @NonNull TextView tvBoundMeta,
      @NonNull TextView tvBoundProof, @NonNull TextView tvBoundSn) {
    this.rootView = rootView;
    this.btnUnbind = btnUnbind;
    this.tvBoundAt = tvBoundAt;
    this.tvBoundMeta = tvBoundMeta;
    this.tvBoundProof = tvBoundProof;
    this.tvBoundSn = tvBoundSn;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBoundDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBoundDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the card itself is returned; parent is still passed so the
    // card's layout attributes are resolved against it.
    View root = inflater.inflate(R.layout.item_bound_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBoundDeviceBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.btnUnbind;
      MaterialButton btnUnbind = ViewBindings.findChildViewById(rootView, id);
      if (btnUnbind == null) {
        break missingId;
      }

      id = R.id.tvBoundAt;
      TextView tvBoundAt = ViewBindings.findChildViewById(rootView, id);
      if (tvBoundAt == null) {
        break missingId;
      }

      id = R.id.tvBoundMeta;
      TextView tvBoundMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvBoundMeta == null) {
        break missingId;
      }

      id = R.id.tvBoundProof;
      TextView tvBoundProof = ViewBindings.findChildViewById(rootView, id);
      if (tvBoundProof == null) {
        break missingId;
      }

      id = R.id.tvBoundSn;
      TextView tvBoundSn = ViewBindings.findChildViewById(rootView, id);
      if (tvBoundSn == null) {
        break missingId;
      }

      // The cast assumes the layout root is a MaterialCardView; any other root class throws
      // ClassCastException here, after all five children were found.
      return new ItemBoundDeviceBinding((MaterialCardView) rootView, btnUnbind, tvBoundAt,
          tvBoundMeta, tvBoundProof, tvBoundSn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
