/*
 * Binds the item_image_thumbnail card layout to typed fields for its delete button, three text
 * inputs, the thumbnail image, three LinearLayout sections and three labels. inflate builds the
 * view tree, adds it to a parent only when asked, and hands the root to bind. bind finds each of
 * the eleven children by id under the root in a fixed order. It returns a binding only when every
 * one exists, and otherwise throws an exception naming the first id that was absent.
 */
package com.fenranix.cuso4__v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenranix.cuso4__v1.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

public final class ItemImageThumbnailBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnDelete;

  @NonNull
  public final TextInputEditText etDelayMs;

  @NonNull
  public final TextInputEditText etTrimEnd;

  @NonNull
  public final TextInputEditText etTrimStart;

  @NonNull
  public final ImageView ivThumbnail;

  @NonNull
  public final LinearLayout layoutDelay;

  @NonNull
  public final LinearLayout layoutSpeed;

  @NonNull
  public final LinearLayout layoutTrim;

  @NonNull
  public final TextView tvImageType;

  @NonNull
  public final TextView tvOrderNumber;

  @NonNull
  public final TextView tvSpeedValue;

  private ItemImageThumbnailBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnDelete, @NonNull TextInputEditText etDelayMs,
      @NonNull TextInputEditText etTrimEnd, @NonNull TextInputEditText etTrimStart,
      @NonNull ImageView ivThumbnail, @NonNull LinearLayout layoutDelay,
      @NonNull LinearLayout layoutSpeed, @NonNull LinearLayout layoutTrim,
      @NonNull TextView tvImageType, @NonNull TextView tvOrderNumber,
      @NonNull TextView tvSpeedValue) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.etDelayMs = etDelayMs;
    this.etTrimEnd = etTrimEnd;
    this.etTrimStart = etTrimStart;
    this.ivThumbnail = ivThumbnail;
    this.layoutDelay = layoutDelay;
    this.layoutSpeed = layoutSpeed;
    this.layoutTrim = layoutTrim;
    this.tvImageType = tvImageType;
    this.tvOrderNumber = tvOrderNumber;
    this.tvSpeedValue = tvSpeedValue;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemImageThumbnailBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the caller gets a detached view whose root layout_
    // attributes are not applied, because there is no parent to build layout parameters from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemImageThumbnailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can create layout parameters of the parent's type;
    // attaching is done explicitly next, so attachToParent true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.item_image_thumbnail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemImageThumbnailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order written, and each one records its id before searching. For example,
    // if btnDelete and etDelayMs are found but etTrimEnd is not, the break leaves id equal to
    // R.id.etTrimEnd, and the message names etTrimEnd even when later views are missing too.
    missingId: {
      id = R.id.btnDelete;
      MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.etDelayMs;
      TextInputEditText etDelayMs = ViewBindings.findChildViewById(rootView, id);
      if (etDelayMs == null) {
        break missingId;
      }

      id = R.id.etTrimEnd;
      TextInputEditText etTrimEnd = ViewBindings.findChildViewById(rootView, id);
      if (etTrimEnd == null) {
        break missingId;
      }

      id = R.id.etTrimStart;
      TextInputEditText etTrimStart = ViewBindings.findChildViewById(rootView, id);
      if (etTrimStart == null) {
        break missingId;
      }

      id = R.id.ivThumbnail;
      ImageView ivThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (ivThumbnail == null) {
        break missingId;
      }

      id = R.id.layoutDelay;
      // The three LinearLayout lookups are required like the rest, so a layout variant without any
      // one of these sections cannot be bound.
      LinearLayout layoutDelay = ViewBindings.findChildViewById(rootView, id);
      if (layoutDelay == null) {
        break missingId;
      }

      id = R.id.layoutSpeed;
      LinearLayout layoutSpeed = ViewBindings.findChildViewById(rootView, id);
      if (layoutSpeed == null) {
        break missingId;
      }

      id = R.id.layoutTrim;
      LinearLayout layoutTrim = ViewBindings.findChildViewById(rootView, id);
      if (layoutTrim == null) {
        break missingId;
      }

      id = R.id.tvImageType;
      TextView tvImageType = ViewBindings.findChildViewById(rootView, id);
      if (tvImageType == null) {
        break missingId;
      }

      id = R.id.tvOrderNumber;
      TextView tvOrderNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderNumber == null) {
        break missingId;
      }

      id = R.id.tvSpeedValue;
      TextView tvSpeedValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedValue == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the root must also be a MaterialCardView,
      // or this cast throws ClassCastException.
      return new ItemImageThumbnailBinding((MaterialCardView) rootView, btnDelete, etDelayMs,
          etTrimEnd, etTrimStart, ivThumbnail, layoutDelay, layoutSpeed, layoutTrim, tvImageType,
          tvOrderNumber, tvSpeedValue);
    }
    // getResourceName maps the recorded numeric id back to its full resource name, so the
    // exception text identifies which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
