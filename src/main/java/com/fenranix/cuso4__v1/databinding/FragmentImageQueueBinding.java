/*
 * Gives typed, non-null access to views of the fragment_image_queue layout. Either inflate
 * overload creates the view tree and hands its root to bind. bind looks up each required child by
 * id in a fixed order and passes them to the private constructor only when all are found. The
 * first id that cannot be found stops the lookups and ends in a NullPointerException naming that
 * id, so a half-filled binding is never returned. Apart from these final references and the root,
 * the object holds no state.
 */
package com.fenranix.cuso4__v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenranix.cuso4__v1.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.slider.Slider;

public final class FragmentImageQueueBinding implements ViewBinding {
  /**
   * The layout's root view is kept private and exposed only through getRoot; bind casts whatever
   * view it is given to this type.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The public view fields are final and set once by the constructor, so a binding always points
   * at the views of the one tree it was built from; a new inflation needs a new binding.
   */
  @NonNull
  public final MaterialButton btnAddGif;

  @NonNull
  public final MaterialButton btnAddImage;

  @NonNull
  public final MaterialButton btnAddVideo;

  @NonNull
  public final MaterialButton btnCancelGenerate;

  @NonNull
  public final MaterialButton btnCancelTransfer;

  @NonNull
  public final MaterialButton btnClearAll;

  @NonNull
  public final MaterialButton btnExportCu;

  @NonNull
  public final MaterialButton btnGenerateCu;

  @NonNull
  public final MaterialButton btnImportCu;

  @NonNull
  public final MaterialButton btnSendCu;

  @NonNull
  public final MaterialButton btnSuggest;

  @NonNull
  public final MaterialButton btnTier32M;

  @NonNull
  public final MaterialButton btnTier8M;

  @NonNull
  public final MaterialButton btnToggleAdvanced;

  @NonNull
  public final MaterialButton btnUnifiedDelay;

  @NonNull
  public final MaterialCardView cardTransfer;

  @NonNull
  public final LinearLayout layoutAdvanced;

  @NonNull
  public final LinearLayout layoutImageCompressRow;

  @NonNull
  public final LinearLayout layoutSpeedRow;

  @NonNull
  public final LinearLayout overlayErase;

  @NonNull
  public final ProgressBar progressGenerate;

  @NonNull
  public final ProgressBar progressProcessing;

  /**
   * Unlike the two ProgressBar fields above, this is a Material LinearProgressIndicator, so
   * callers get that component's API.
   */
  @NonNull
  public final LinearProgressIndicator progressTransfer;

  @NonNull
  public final RecyclerView rvImageQueue;

  /**
   * A Material Slider, whose value is a float.
   */
  @NonNull
  public final Slider sliderSpeed;

  @NonNull
  public final SwitchCompat switchImageCompress;

  @NonNull
  public final MaterialButtonToggleGroup toggleGenTier;

  @NonNull
  public final TextView tvBudget;

  @NonNull
  public final TextView tvDevDetail;

  @NonNull
  public final TextView tvGenTierNote;

  @NonNull
  public final TextView tvGeneratePercent;

  @NonNull
  public final TextView tvImageCapacityNote;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvQueueCount;

  @NonNull
  public final TextView tvSpeedNote;

  @NonNull
  public final TextView tvSpeedValue;

  @NonNull
  public final TextView tvTransferState;

  /**
   * Private so that bind is the only way to build a binding, which means every argument came from
   * a successful lookup; arguments come in the same order as the fields.
   */
  private FragmentImageQueueBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnAddGif,
      @NonNull MaterialButton btnAddImage, @NonNull MaterialButton btnAddVideo,
      @NonNull MaterialButton btnCancelGenerate, @NonNull MaterialButton btnCancelTransfer,
      @NonNull MaterialButton btnClearAll, @NonNull MaterialButton btnExportCu,
      @NonNull MaterialButton btnGenerateCu, @NonNull MaterialButton btnImportCu,
      @NonNull MaterialButton btnSendCu, @NonNull MaterialButton btnSuggest,
      @NonNull MaterialButton btnTier32M, @NonNull MaterialButton btnTier8M,
      @NonNull MaterialButton btnToggleAdvanced, @NonNull MaterialButton btnUnifiedDelay,
      @NonNull MaterialCardView cardTransfer, @NonNull LinearLayout layoutAdvanced,
      @NonNull LinearLayout layoutImageCompressRow, @NonNull LinearLayout layoutSpeedRow,
      @NonNull LinearLayout overlayErase, @NonNull ProgressBar progressGenerate,
      @NonNull ProgressBar progressProcessing, @NonNull LinearProgressIndicator progressTransfer,
      @NonNull RecyclerView rvImageQueue, @NonNull Slider sliderSpeed,
      @NonNull SwitchCompat switchImageCompress, @NonNull MaterialButtonToggleGroup toggleGenTier,
      @NonNull TextView tvBudget, @NonNull TextView tvDevDetail, @NonNull TextView tvGenTierNote,
      @NonNull TextView tvGeneratePercent, @NonNull TextView tvImageCapacityNote,
      @NonNull TextView tvLog, @NonNull TextView tvQueueCount, @NonNull TextView tvSpeedNote,
      @NonNull TextView tvSpeedValue, @NonNull TextView tvTransferState) {
    this.rootView = rootView;
    this.btnAddGif = btnAddGif;
    this.btnAddImage = btnAddImage;
    this.btnAddVideo = btnAddVideo;
    this.btnCancelGenerate = btnCancelGenerate;
    this.btnCancelTransfer = btnCancelTransfer;
    this.btnClearAll = btnClearAll;
    this.btnExportCu = btnExportCu;
    this.btnGenerateCu = btnGenerateCu;
    this.btnImportCu = btnImportCu;
    this.btnSendCu = btnSendCu;
    this.btnSuggest = btnSuggest;
    this.btnTier32M = btnTier32M;
    this.btnTier8M = btnTier8M;
    this.btnToggleAdvanced = btnToggleAdvanced;
    this.btnUnifiedDelay = btnUnifiedDelay;
    this.cardTransfer = cardTransfer;
    this.layoutAdvanced = layoutAdvanced;
    this.layoutImageCompressRow = layoutImageCompressRow;
    this.layoutSpeedRow = layoutSpeedRow;
    this.overlayErase = overlayErase;
    this.progressGenerate = progressGenerate;
    this.progressProcessing = progressProcessing;
    this.progressTransfer = progressTransfer;
    this.rvImageQueue = rvImageQueue;
    this.sliderSpeed = sliderSpeed;
    this.switchImageCompress = switchImageCompress;
    this.toggleGenTier = toggleGenTier;
    this.tvBudget = tvBudget;
    this.tvDevDetail = tvDevDetail;
    this.tvGenTierNote = tvGenTierNote;
    this.tvGeneratePercent = tvGeneratePercent;
    this.tvImageCapacityNote = tvImageCapacityNote;
    this.tvLog = tvLog;
    this.tvQueueCount = tvQueueCount;
    this.tvSpeedNote = tvSpeedNote;
    this.tvSpeedValue = tvSpeedValue;
    this.tvTransferState = tvTransferState;
  }

  /**
   * Narrows the ViewBinding return type from View to FrameLayout, so callers get the root without
   * a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root's own layout_ attributes are not
   * resolved against any container and the caller must place the returned root itself.
   */
  @NonNull
  public static FragmentImageQueueBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates to the three-argument overload; passing false with a null parent keeps it from
    // calling anything on parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentImageQueueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is still passed so the inflater can build layout params for the root from the
    // parent's type. Attaching is always left false here and done by hand below, so bind always
    // receives the layout root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_image_queue, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the inflated root whether or not it was attached, so a missing view fails the
    // same way in both cases; if bind throws after addView, the root is already in parent.
    return bind(root);
  }

  /**
   * Works on any view tree whose descendants carry the required ids, not only one from inflate;
   * the root passed in must be a FrameLayout.
   */
  @NonNull
  public static FragmentImageQueueBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so that a missing view can be reported by name.
    int id;
    // The labelled block lets every failed lookup jump with break to the single error path after
    // it, while a complete set of views returns from inside the block.
    missingId: {
      id = R.id.btnAddGif;
      // findChildViewById searches the descendants of rootView, so an id carried only by the root
      // itself would not be found here.
      MaterialButton btnAddGif = ViewBindings.findChildViewById(rootView, id);
      if (btnAddGif == null) {
        break missingId;
      }

      id = R.id.btnAddImage;
      MaterialButton btnAddImage = ViewBindings.findChildViewById(rootView, id);
      if (btnAddImage == null) {
        break missingId;
      }

      id = R.id.btnAddVideo;
      MaterialButton btnAddVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnAddVideo == null) {
        break missingId;
      }

      id = R.id.btnCancelGenerate;
      MaterialButton btnCancelGenerate = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelGenerate == null) {
        break missingId;
      }

      id = R.id.btnCancelTransfer;
      MaterialButton btnCancelTransfer = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelTransfer == null) {
        break missingId;
      }

      id = R.id.btnClearAll;
      MaterialButton btnClearAll = ViewBindings.findChildViewById(rootView, id);
      if (btnClearAll == null) {
        break missingId;
      }

      id = R.id.btnExportCu;
      MaterialButton btnExportCu = ViewBindings.findChildViewById(rootView, id);
      if (btnExportCu == null) {
        break missingId;
      }

      id = R.id.btnGenerateCu;
      MaterialButton btnGenerateCu = ViewBindings.findChildViewById(rootView, id);
      if (btnGenerateCu == null) {
        break missingId;
      }

      id = R.id.btnImportCu;
      MaterialButton btnImportCu = ViewBindings.findChildViewById(rootView, id);
      if (btnImportCu == null) {
        break missingId;
      }

      id = R.id.btnSendCu;
      MaterialButton btnSendCu = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCu == null) {
        break missingId;
      }

      id = R.id.btnSuggest;
      MaterialButton btnSuggest = ViewBindings.findChildViewById(rootView, id);
      if (btnSuggest == null) {
        break missingId;
      }

      id = R.id.btnTier32M;
      MaterialButton btnTier32M = ViewBindings.findChildViewById(rootView, id);
      if (btnTier32M == null) {
        break missingId;
      }

      id = R.id.btnTier8M;
      MaterialButton btnTier8M = ViewBindings.findChildViewById(rootView, id);
      if (btnTier8M == null) {
        break missingId;
      }

      id = R.id.btnToggleAdvanced;
      MaterialButton btnToggleAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleAdvanced == null) {
        break missingId;
      }

      id = R.id.btnUnifiedDelay;
      MaterialButton btnUnifiedDelay = ViewBindings.findChildViewById(rootView, id);
      if (btnUnifiedDelay == null) {
        break missingId;
      }

      id = R.id.cardTransfer;
      // Each result is assigned to its declared type, so a view whose id matches but whose class
      // differs throws ClassCastException here rather than reaching the missing-view error.
      MaterialCardView cardTransfer = ViewBindings.findChildViewById(rootView, id);
      if (cardTransfer == null) {
        break missingId;
      }

      id = R.id.layoutAdvanced;
      LinearLayout layoutAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (layoutAdvanced == null) {
        break missingId;
      }

      id = R.id.layoutImageCompressRow;
      LinearLayout layoutImageCompressRow = ViewBindings.findChildViewById(rootView, id);
      if (layoutImageCompressRow == null) {
        break missingId;
      }

      id = R.id.layoutSpeedRow;
      LinearLayout layoutSpeedRow = ViewBindings.findChildViewById(rootView, id);
      if (layoutSpeedRow == null) {
        break missingId;
      }

      id = R.id.overlayErase;
      LinearLayout overlayErase = ViewBindings.findChildViewById(rootView, id);
      if (overlayErase == null) {
        break missingId;
      }

      id = R.id.progressGenerate;
      ProgressBar progressGenerate = ViewBindings.findChildViewById(rootView, id);
      if (progressGenerate == null) {
        break missingId;
      }

      id = R.id.progressProcessing;
      ProgressBar progressProcessing = ViewBindings.findChildViewById(rootView, id);
      if (progressProcessing == null) {
        break missingId;
      }

      id = R.id.progressTransfer;
      LinearProgressIndicator progressTransfer = ViewBindings.findChildViewById(rootView, id);
      if (progressTransfer == null) {
        break missingId;
      }

      id = R.id.rvImageQueue;
      RecyclerView rvImageQueue = ViewBindings.findChildViewById(rootView, id);
      if (rvImageQueue == null) {
        break missingId;
      }

      id = R.id.sliderSpeed;
      Slider sliderSpeed = ViewBindings.findChildViewById(rootView, id);
      if (sliderSpeed == null) {
        break missingId;
      }

      id = R.id.switchImageCompress;
      SwitchCompat switchImageCompress = ViewBindings.findChildViewById(rootView, id);
      if (switchImageCompress == null) {
        break missingId;
      }

      id = R.id.toggleGenTier;
      MaterialButtonToggleGroup toggleGenTier = ViewBindings.findChildViewById(rootView, id);
      if (toggleGenTier == null) {
        break missingId;
      }

      id = R.id.tvBudget;
      TextView tvBudget = ViewBindings.findChildViewById(rootView, id);
      if (tvBudget == null) {
        break missingId;
      }

      id = R.id.tvDevDetail;
      TextView tvDevDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvDevDetail == null) {
        break missingId;
      }

      id = R.id.tvGenTierNote;
      TextView tvGenTierNote = ViewBindings.findChildViewById(rootView, id);
      if (tvGenTierNote == null) {
        break missingId;
      }

      id = R.id.tvGeneratePercent;
      TextView tvGeneratePercent = ViewBindings.findChildViewById(rootView, id);
      if (tvGeneratePercent == null) {
        break missingId;
      }

      id = R.id.tvImageCapacityNote;
      TextView tvImageCapacityNote = ViewBindings.findChildViewById(rootView, id);
      if (tvImageCapacityNote == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvQueueCount;
      TextView tvQueueCount = ViewBindings.findChildViewById(rootView, id);
      if (tvQueueCount == null) {
        break missingId;
      }

      id = R.id.tvSpeedNote;
      TextView tvSpeedNote = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedNote == null) {
        break missingId;
      }

      id = R.id.tvSpeedValue;
      TextView tvSpeedValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedValue == null) {
        break missingId;
      }

      id = R.id.tvTransferState;
      TextView tvTransferState = ViewBindings.findChildViewById(rootView, id);
      if (tvTransferState == null) {
        break missingId;
      }

      // Reached only when all lookups above succeeded; the cast throws ClassCastException if bind
      // was given a root that is not a FrameLayout.
      return new FragmentImageQueueBinding((FrameLayout) rootView, btnAddGif, btnAddImage,
          btnAddVideo, btnCancelGenerate, btnCancelTransfer, btnClearAll, btnExportCu,
          btnGenerateCu, btnImportCu, btnSendCu, btnSuggest, btnTier32M, btnTier8M,
          btnToggleAdvanced, btnUnifiedDelay, cardTransfer, layoutAdvanced, layoutImageCompressRow,
          layoutSpeedRow, overlayErase, progressGenerate, progressProcessing, progressTransfer,
          rvImageQueue, sliderSpeed, switchImageCompress, toggleGenTier, tvBudget, tvDevDetail,
          tvGenTierNote, tvGeneratePercent, tvImageCapacityNote, tvLog, tvQueueCount, tvSpeedNote,
          tvSpeedValue, tvTransferState);
    }
    // id still holds the lookup that failed, so the message names only the first missing view in
    // the order above. For example, if tvLog were absent, every earlier lookup succeeds and id is
    // R.id.tvLog. The message then ends with the full resource name in package:id/tvLog form, and
    // the views after it are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null lets callers of bind and inflate rely on every field
    // being non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
