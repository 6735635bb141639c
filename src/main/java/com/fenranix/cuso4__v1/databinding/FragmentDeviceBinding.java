/*
 * Holds typed references to the views of the fragment_device layout: a TabLayout and a ViewPager2,
 * a connection-state dot and three text labels, under a LinearLayout root. inflate builds the
 * layout and passes its root to bind. bind looks up each view by id and either returns a binding
 * whose public fields are all non-null or throws an exception naming the first id it could not
 * find.
 */
package com.fenranix.cuso4__v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.fenranix.cuso4__v1.R;
import com.google.android.material.tabs.TabLayout;

public final class FragmentDeviceBinding implements ViewBinding {
@NonNull
private final LinearLayout rootView;

@NonNull
public final ViewPager2 devicePager;

@NonNull
public final TabLayout deviceTabLayout;

/**
 * Declared as a plain View, so a view of any class with this id satisfies the lookup in bind.
 */
@NonNull
public final View dotConnectionState;

@NonNull
public final TextView tvConnectedDevice;

@NonNull
public final TextView tvConnectionState;

@NonNull
public final TextView tvRemoteExecuting;

private FragmentDeviceBinding(@NonNull LinearLayout rootView, @NonNull ViewPager2 devicePager,
    @NonNull TabLayout deviceTabLayout, @NonNull View dotConnectionState,
    @NonNull TextView tvConnectedDevice, @NonNull TextView tvConnectionState,
    @NonNull TextView tvRemoteExecuting) {
  this.rootView = rootView;
  this.devicePager = devicePager;
  this.deviceTabLayout = deviceTabLayout;
  this.dotConnectionState = dotConnectionState;
  this.tvConnectedDevice = tvConnectedDevice;
  this.tvConnectionState = tvConnectionState;
  this.tvRemoteExecuting = tvRemoteExecuting;
}

@Override
@NonNull
public LinearLayout getRoot() {
  return rootView;
}

@NonNull
public static FragmentDeviceBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

@NonNull
public static FragmentDeviceBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // attachToRoot is false so that the call returns the layout root rather than the parent.
  // Attaching, when requested, is done by addView and needs a non-null parent.
  View root = inflater.inflate(R.layout.fragment_device, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static FragmentDeviceBinding bind(@NonNull View rootView) {
  // Each lookup records its id so that a missing view can be reported by name.
  int id;
  // Each failed lookup breaks out of this labeled block to the throw below and skips the remaining
  // lookups, so only the first missing id in this order is reported.
  missingId: {
    id = R.id.devicePager;
    ViewPager2 devicePager = ViewBindings.findChildViewById(rootView, id);
    if (devicePager == null) {
      break missingId;
    }

    id = R.id.deviceTabLayout;
    TabLayout deviceTabLayout = ViewBindings.findChildViewById(rootView, id);
    if (deviceTabLayout == null) {
      break missingId;
    }

    id = R.id.dotConnectionState;
    View dotConnectionState = ViewBindings.findChildViewById(rootView, id);
    if (dotConnectionState == null) {
      break missingId;
    }

    id = R.id.tvConnectedDevice;
    TextView tvConnectedDevice = ViewBindings.findChildViewById(rootView, id);
    if (tvConnectedDevice == null) {
      break missingId;
    }

    id = R.id.tvConnectionState;
    TextView tvConnectionState = ViewBindings.findChildViewById(rootView, id);
    if (tvConnectionState == null) {
      break missingId;
    }

    id = R.id.tvRemoteExecuting;
    TextView tvRemoteExecuting = ViewBindings.findChildViewById(rootView, id);
    if (tvRemoteExecuting == null) {
      break missingId;
    }

    // This is reached only when all six lookups succeeded. rootView must be the layout's
    // LinearLayout root, or the cast throws ClassCastException.
    return new FragmentDeviceBinding((LinearLayout) rootView, devicePager, deviceTabLayout,
        dotConnectionState, tvConnectedDevice, tvConnectionState, tvRemoteExecuting);
  }
  // id still holds the value of the failed lookup, and getResourceName turns it into the view's
  // resource name for the message. For example, an absent pager gives a message ending in
  // id/devicePager.
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
