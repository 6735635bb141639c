/*
 * Binds the six views of the fragment_discovered_devices layout in the same way. Both inflate
 * overloads inflate the layout and hand the root to bind, which looks up each id in field order
 * and builds the immutable binding only when every view is present. A missing view ends bind with
 * a NullPointerException naming its id, and getRoot returns the top LinearLayout.
 */
package com.fenranix.cuso4__v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenranix.cuso4__v1.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentDiscoveredDevicesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnScan;

  @NonNull
  public final MaterialButton btnStopScan;

  /**
   * No adapter or layout manager is attached by the binding; the caller must supply both.
   */
  @NonNull
  public final RecyclerView rvDevices;

  @NonNull
  public final TextView tvDeviceCount;

  @NonNull
  public final TextView tvEmptyDevices;

  @NonNull
  public final TextView tvPairingHint;

  private FragmentDiscoveredDevicesBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnScan, @NonNull MaterialButton btnStopScan,
      @NonNull RecyclerView rvDevices, @NonNull TextView tvDeviceCount,
      @NonNull TextView tvEmptyDevices, @NonNull TextView tvPairingHint) {
    this.rootView = rootView;
    this.btnScan = btnScan;
    this.btnStopScan = btnStopScan;
    this.rvDevices = rvDevices;
    this.tvDeviceCount = tvDeviceCount;
    this.tvEmptyDevices = tvEmptyDevices;
    this.tvPairingHint = tvPairingHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiscoveredDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null when attachToParent is true, because it is passed
   * straight to addView.
   */
  @NonNull
  public static FragmentDiscoveredDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false so that parent only supplies layout params and the returned View
    // is the layout root.
    View root = inflater.inflate(R.layout.fragment_discovered_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiscoveredDevicesBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out with its id.
    int id;
    // If both rvDevices and tvPairingHint are absent, the search stops at rvDevices, which is
    // looked up earlier, and only that id is reported.
    missingId: {
      id = R.id.btnScan;
      MaterialButton btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btnStopScan;
      MaterialButton btnStopScan = ViewBindings.findChildViewById(rootView, id);
      if (btnStopScan == null) {
        break missingId;
      }

      id = R.id.rvDevices;
      RecyclerView rvDevices = ViewBindings.findChildViewById(rootView, id);
      if (rvDevices == null) {
        break missingId;
      }

      id = R.id.tvDeviceCount;
      TextView tvDeviceCount = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceCount == null) {
        break missingId;
      }

      id = R.id.tvEmptyDevices;
      TextView tvEmptyDevices = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyDevices == null) {
        break missingId;
      }

      id = R.id.tvPairingHint;
      TextView tvPairingHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPairingHint == null) {
        break missingId;
      }

      // A root that is not a LinearLayout passes every id check and fails only at this cast.
      return new FragmentDiscoveredDevicesBinding((LinearLayout) rootView, btnScan, btnStopScan,
          rvDevices, tvDeviceCount, tvEmptyDevices, tvPairingHint);
    }
    // E.g. "com.fenranix.cuso4__v1:id/rvDevices" when the RecyclerView is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
