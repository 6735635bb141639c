/*
 * Binds the item_paired_device card layout to typed fields for two buttons, a radio button and
 * three text views. inflate builds the view tree, adds it to a parent only on request, and hands
 * the root to bind. bind finds each child by id under the root in a fixed order. It returns a
 * binding holding all six children and the MaterialCardView root, or throws an exception naming
 * the first id it could not find, so callers never see a null field.
 */
package com.fenranix.cuso4__v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenranix.cuso4__v1.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ItemPairedDeviceBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnPairedDelete;

  @NonNull
  public final MaterialButton btnPairedPrimary;

  @NonNull
  public final RadioButton radioPaired;

  @NonNull
  public final TextView tvPairedLast;

  @NonNull
  public final TextView tvPairedName;

  @NonNull
  public final TextView tvPairedState;

  private ItemPairedDeviceBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnPairedDelete, @NonNull MaterialButton btnPairedPrimary,
      @NonNull RadioButton radioPaired, @NonNull TextView tvPairedLast,
      @NonNull TextView tvPairedName, @NonNull TextView tvPairedState) {
    this.rootView = rootView;
    this.btnPairedDelete = btnPairedDelete;
    this.btnPairedPrimary = btnPairedPrimary;
    this.radioPaired = radioPaired;
    this.tvPairedLast = tvPairedLast;
    this.tvPairedName = tvPairedName;
    this.tvPairedState = tvPairedState;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPairedDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the view is returned detached, and the root element's layout_ attributes
    // are not applied, since no parent exists to build layout parameters from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPairedDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the parent supply the layout parameter type;
    // attaching follows explicitly, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_paired_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPairedDeviceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id before it searches, so a break leaves id at the first missing view. For
    // example, if radioPaired is absent, id stays R.id.radioPaired, and the three text views are
    // never looked up.
    missingId: {
      id = R.id.btnPairedDelete;
      MaterialButton btnPairedDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnPairedDelete == null) {
        break missingId;
      }

      id = R.id.btnPairedPrimary;
      MaterialButton btnPairedPrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnPairedPrimary == null) {
        break missingId;
      }

      id = R.id.radioPaired;
      RadioButton radioPaired = ViewBindings.findChildViewById(rootView, id);
      if (radioPaired == null) {
        break missingId;
      }

      id = R.id.tvPairedLast;
      TextView tvPairedLast = ViewBindings.findChildViewById(rootView, id);
      if (tvPairedLast == null) {
        break missingId;
      }

      id = R.id.tvPairedName;
      TextView tvPairedName = ViewBindings.findChildViewById(rootView, id);
      if (tvPairedName == null) {
        break missingId;
      }

      id = R.id.tvPairedState;
      TextView tvPairedState = ViewBindings.findChildViewById(rootView, id);
      if (tvPairedState == null) {
        break missingId;
      }

      // The root is cast to MaterialCardView here, so a root of another type throws
      // ClassCastException even when every child was found.
      return new ItemPairedDeviceBinding((MaterialCardView) rootView, btnPairedDelete,
          btnPairedPrimary, radioPaired, tvPairedLast, tvPairedName, tvPairedState);
    }
    // The recorded id is converted to its resource name so the exception message names the missing
    // view rather than giving a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
