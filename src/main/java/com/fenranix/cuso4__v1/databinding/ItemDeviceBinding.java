/*
 * Binds the item_device card layout to typed fields. inflate builds the view tree, adds it to a
 * parent if asked, and hands the root to bind. bind looks up a connect button and five text views
 * by id beneath that root. It either returns a binding holding all six children plus the
 * MaterialCardView root, or throws an exception naming the first id it could not find, so a
 * returned binding never has a null field.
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

public final class ItemDeviceBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final TextView tvDeviceFlash;

  @NonNull
  public final TextView tvDeviceName;

  @NonNull
  public final TextView tvDeviceRssi;

  @NonNull
  public final TextView tvDeviceSerial;

  @NonNull
  public final TextView tvDeviceVerify;

  private ItemDeviceBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton btnConnect,
      @NonNull TextView tvDeviceFlash, @NonNull TextView tvDeviceName,
      @NonNull TextView tvDeviceRssi, @NonNull TextView tvDeviceSerial,
      @NonNull TextView tvDeviceVerify) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.tvDeviceFlash = tvDeviceFlash;
    this.tvDeviceName = tvDeviceName;
    this.tvDeviceRssi = tvDeviceRssi;
    this.tvDeviceSerial = tvDeviceSerial;
    this.tvDeviceVerify = tvDeviceVerify;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the view comes back detached, and the root element's layout_ attributes are
    // not turned into layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but false lets the inflater derive layout parameters from it without
    // attaching; the explicit addView below does the attaching, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes its id into id before searching, so breaking out leaves id holding the
    // first missing view's id, and no later lookup runs.
    missingId: {
      id = R.id.btnConnect;
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.tvDeviceFlash;
      TextView tvDeviceFlash = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceFlash == null) {
        break missingId;
      }

      id = R.id.tvDeviceName;
      TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceName == null) {
        break missingId;
      }

      id = R.id.tvDeviceRssi;
      TextView tvDeviceRssi = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceRssi == null) {
        break missingId;
      }

      id = R.id.tvDeviceSerial;
      TextView tvDeviceSerial = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceSerial == null) {
        break missingId;
      }

      id = R.id.tvDeviceVerify;
      TextView tvDeviceVerify = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceVerify == null) {
        break missingId;
      }

      // The root must be a MaterialCardView, or this cast throws ClassCastException even when
      // every child was found.
      return new ItemDeviceBinding((MaterialCardView) rootView, btnConnect, tvDeviceFlash,
          tvDeviceName, tvDeviceRssi, tvDeviceSerial, tvDeviceVerify);
    }
    // The numeric id is turned into its full resource name, such as a package:id/tvDeviceRssi
    // form, so the message names the view and not a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
