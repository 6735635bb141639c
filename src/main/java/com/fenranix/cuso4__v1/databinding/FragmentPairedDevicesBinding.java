/*
 * Gives typed, non-null access to a RecyclerView and a TextView of the fragment_paired_devices
 * layout. inflate builds the tree and passes its root to bind. bind looks up the two views in
 * order and builds the binding only when both exist; otherwise it throws a NullPointerException
 * naming the first missing id.
 */
package com.fenranix.cuso4__v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenranix.cuso4__v1.R;

public final class FragmentPairedDevicesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView rvPairedDevices;

  @NonNull
  public final TextView tvPairedEmpty;

  private FragmentPairedDevicesBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView rvPairedDevices, @NonNull TextView tvPairedEmpty) {
    this.rootView = rootView;
    this.rvPairedDevices = rvPairedDevices;
    this.tvPairedEmpty = tvPairedEmpty;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPairedDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPairedDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always left false and done by hand below, so bind receives the layout root;
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_paired_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPairedDevicesBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.rvPairedDevices;
      RecyclerView rvPairedDevices = ViewBindings.findChildViewById(rootView, id);
      if (rvPairedDevices == null) {
        break missingId;
      }

      id = R.id.tvPairedEmpty;
      TextView tvPairedEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvPairedEmpty == null) {
        break missingId;
      }

      return new FragmentPairedDevicesBinding((FrameLayout) rootView, rvPairedDevices,
          tvPairedEmpty);
    }
    // If rvPairedDevices is missing, tvPairedEmpty is never looked up, and only the first id
    // appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
