/*
 * Wires the views of the fragment_preview layout to typed, final fields, so callers reach them
 * without repeated lookups. Either inflate overload builds the view tree from the layout and
 * passes its root to bind, which can also be used directly on a tree inflated elsewhere. bind
 * looks up every child id beneath the root, stops at the first one it cannot find and throws, so
 * an instance exists only when every field holds a view. The root must be a ScrollView. It is
 * stored both as the private rootView returned by getRoot and as the public previewRoot.
 */
package com.fenranix.cuso4__v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenranix.cuso4__v1.R;
import com.fenranix.cuso4__v1.ui.view.CuPlayerView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

/**
 * 预览页 ViewBinding。
 */
public final class FragmentPreviewBinding implements ViewBinding {

    /**
     * Private, so the root is reached through getRoot. It refers to the same ScrollView object as
     * previewRoot, because bind passes the cast root for both.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Every public field below is final and set once by the constructor. bind constructs the
     * binding only after each lookup has returned a view, so none of these fields is null for the
     * binding's lifetime.
     */
    @NonNull
    public final MaterialButton btnLoadLatest;

    @NonNull
    public final MaterialButton btnNextFrame;

    @NonNull
    public final MaterialButton btnOpenFile;

    @NonNull
    public final MaterialButton btnPlayPause;

    @NonNull
    public final MaterialButton btnPrevFrame;

    @NonNull
    public final MaterialButton btnRestart;

    @NonNull
    public final MaterialCardView cardFileInfo;

    /**
     * Groups the four rotation chips that follow. Those chips are also looked up by their own ids,
     * so the binding holds both the group and each member.
     */
    @NonNull
    public final ChipGroup chipGroupRotation;

    /**
     * Holds the speed chips listed below. As with rotation, each chip is also exposed directly as
     * its own field.
     */
    @NonNull
    public final ChipGroup chipGroupSpeed;

    @NonNull
    public final Chip chipRot0;

    @NonNull
    public final Chip chipRot180;

    @NonNull
    public final Chip chipRot270;

    @NonNull
    public final Chip chipRot90;

    @NonNull
    public final Chip chipSpeed01;

    @NonNull
    public final Chip chipSpeed025;

    @NonNull
    public final Chip chipSpeed05;

    @NonNull
    public final Chip chipSpeed1;

    @NonNull
    public final Chip chipSpeed2;

    @NonNull
    public final CuPlayerView playerView;

    /**
     * Not found by a child lookup: bind sets it to the root view itself, so this field and
     * getRoot() return the same ScrollView.
     */
    @NonNull
    public final ScrollView previewRoot;

    /**
     * Exposed as a plain RecyclerView. No adapter or layout manager is set here, so the caller
     * must attach them before the list shows anything.
     */
    @NonNull
    public final RecyclerView recyclerFrames;

    /**
     * Despite its name this is a Material Slider, not a SeekBar, so callers work with Slider
     * listeners and float values.
     */
    @NonNull
    public final Slider seekBar;

    @NonNull
    public final Slider sliderBrightness;

    @NonNull
    public final MaterialSwitch switchLoop;

    @NonNull
    public final TextView tvBrightnessLabel;

    @NonNull
    public final TextView tvBrightnessValue;

    @NonNull
    public final TextView tvEmptyHint;

    @NonNull
    public final TextView tvFileSummary;

    @NonNull
    public final TextView tvFrameIndex;

    @NonNull
    public final TextView tvInfoDuration;

    @NonNull
    public final TextView tvInfoProfile;

    @NonNull
    public final TextView tvInfoRatio;

    @NonNull
    public final TextView tvInfoRecords;

    @NonNull
    public final TextView tvInfoRowOps;

    @NonNull
    public final TextView tvInfoSize;

    @NonNull
    public final TextView tvInfoTier;

    @NonNull
    public final TextView tvLoopLabel;

    @NonNull
    public final TextView tvRotationLabel;

    @NonNull
    public final TextView tvSourceMeta;

    @NonNull
    public final TextView tvSourceName;

    @NonNull
    public final TextView tvSpeedLabel;

    @NonNull
    public final TextView tvSpeedNotice;

    @NonNull
    public final TextView tvTime;

    @NonNull
    public final TextView tvValidation;

    /**
     * Private, so only bind creates instances, and only after every view has been found. Many
     * parameters share a type. Swapping two TextView arguments would still compile but would wire
     * the wrong views, so this order must match both the field assignments below and the argument
     * list in bind.
     */
    private FragmentPreviewBinding(@NonNull ScrollView rootView,
                                   @NonNull MaterialButton btnLoadLatest,
                                   @NonNull MaterialButton btnNextFrame,
                                   @NonNull MaterialButton btnOpenFile,
                                   @NonNull MaterialButton btnPlayPause,
                                   @NonNull MaterialButton btnPrevFrame,
                                   @NonNull MaterialButton btnRestart,
                                   @NonNull MaterialCardView cardFileInfo,
                                   @NonNull ChipGroup chipGroupRotation,
                                   @NonNull ChipGroup chipGroupSpeed,
                                   @NonNull Chip chipRot0,
                                   @NonNull Chip chipRot180,
                                   @NonNull Chip chipRot270,
                                   @NonNull Chip chipRot90,
                                   @NonNull Chip chipSpeed01,
                                   @NonNull Chip chipSpeed025,
                                   @NonNull Chip chipSpeed05,
                                   @NonNull Chip chipSpeed1,
                                   @NonNull Chip chipSpeed2,
                                   @NonNull CuPlayerView playerView,
                                   @NonNull ScrollView previewRoot,
                                   @NonNull RecyclerView recyclerFrames,
                                   @NonNull Slider seekBar,
                                   @NonNull Slider sliderBrightness,
                                   @NonNull MaterialSwitch switchLoop,
                                   @NonNull TextView tvBrightnessLabel,
                                   @NonNull TextView tvBrightnessValue,
                                   @NonNull TextView tvEmptyHint,
                                   @NonNull TextView tvFileSummary,
                                   @NonNull TextView tvFrameIndex,
                                   @NonNull TextView tvInfoDuration,
                                   @NonNull TextView tvInfoProfile,
                                   @NonNull TextView tvInfoRatio,
                                   @NonNull TextView tvInfoRecords,
                                   @NonNull TextView tvInfoRowOps,
                                   @NonNull TextView tvInfoSize,
                                   @NonNull TextView tvInfoTier,
                                   @NonNull TextView tvLoopLabel,
                                   @NonNull TextView tvRotationLabel,
                                   @NonNull TextView tvSourceMeta,
                                   @NonNull TextView tvSourceName,
                                   @NonNull TextView tvSpeedLabel,
                                   @NonNull TextView tvSpeedNotice,
                                   @NonNull TextView tvTime,
                                   @NonNull TextView tvValidation) {
        // These assignments only copy references. No view is inspected or changed while the
        // binding is built.
        this.rootView = rootView;
        this.btnLoadLatest = btnLoadLatest;
        this.btnNextFrame = btnNextFrame;
        this.btnOpenFile = btnOpenFile;
        this.btnPlayPause = btnPlayPause;
        this.btnPrevFrame = btnPrevFrame;
        this.btnRestart = btnRestart;
        this.cardFileInfo = cardFileInfo;
        this.chipGroupRotation = chipGroupRotation;
        this.chipGroupSpeed = chipGroupSpeed;
        this.chipRot0 = chipRot0;
        this.chipRot180 = chipRot180;
        this.chipRot270 = chipRot270;
        this.chipRot90 = chipRot90;
        this.chipSpeed01 = chipSpeed01;
        this.chipSpeed025 = chipSpeed025;
        this.chipSpeed05 = chipSpeed05;
        this.chipSpeed1 = chipSpeed1;
        this.chipSpeed2 = chipSpeed2;
        this.playerView = playerView;
        this.previewRoot = previewRoot;
        this.recyclerFrames = recyclerFrames;
        this.seekBar = seekBar;
        this.sliderBrightness = sliderBrightness;
        this.switchLoop = switchLoop;
        this.tvBrightnessLabel = tvBrightnessLabel;
        this.tvBrightnessValue = tvBrightnessValue;
        this.tvEmptyHint = tvEmptyHint;
        this.tvFileSummary = tvFileSummary;
        this.tvFrameIndex = tvFrameIndex;
        this.tvInfoDuration = tvInfoDuration;
        this.tvInfoProfile = tvInfoProfile;
        this.tvInfoRatio = tvInfoRatio;
        this.tvInfoRecords = tvInfoRecords;
        this.tvInfoRowOps = tvInfoRowOps;
        this.tvInfoSize = tvInfoSize;
        this.tvInfoTier = tvInfoTier;
        this.tvLoopLabel = tvLoopLabel;
        this.tvRotationLabel = tvRotationLabel;
        this.tvSourceMeta = tvSourceMeta;
        this.tvSourceName = tvSourceName;
        this.tvSpeedLabel = tvSpeedLabel;
        this.tvSpeedNotice = tvSpeedNotice;
        this.tvTime = tvTime;
        this.tvValidation = tvValidation;
    }

    /**
     * Meets the ViewBinding contract with a covariant ScrollView return type, so callers get the
     * root without casting.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPreviewBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and no attachment. Root layout attributes that depend on a parent are
        // therefore not resolved; callers that need them use the three-argument overload.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPreviewBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // Always inflates with attachment off while still passing parent. The parent supplies
        // layout parameters for the root, and whether the root is added is decided by the check
        // below. This keeps root as the inflated view rather than the parent, which LayoutInflater
        // returns when it attaches.
        View root = inflater.inflate(R.layout.fragment_preview, parent, false);
        // parent is dereferenced only here. It may be null when attachToParent is false, but must
        // be non-null when it is true, or addView throws a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding happens after the optional addView. If an id is missing, the exception is thrown
        // with root already added to parent.
        return bind(root);
    }

    /**
     * Works on any tree built from this layout, as long as rootView is the layout's ScrollView
     * root.
     */
    @NonNull
    public static FragmentPreviewBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that, after a break, it still holds the id of the
        // lookup that failed, which the exception message reports.
        int id;
        // Each lookup checks for null and breaks out of this block on the first miss. Leaving the
        // block is therefore the failure path, while success returns from inside it.
        missingId: {
            // Lookups run in the alphabetical order of the field names, so when several ids are
            // missing only the first in that order is reported. For example, with btnOpenFile and
            // tvTime both absent, the message names btnOpenFile.
            id = R.id.btnLoadLatest;
            // findChildViewById searches the views beneath rootView, not rootView itself, and
            // returns null when no descendant has the id. Its generic result is cast to the
            // declared type on assignment.
            MaterialButton btnLoadLatest = ViewBindings.findChildViewById(rootView, id);
            if (btnLoadLatest == null) {
                break missingId;
            }

            id = R.id.btnNextFrame;
            MaterialButton btnNextFrame = ViewBindings.findChildViewById(rootView, id);
            if (btnNextFrame == null) {
                break missingId;
            }

            id = R.id.btnOpenFile;
            MaterialButton btnOpenFile = ViewBindings.findChildViewById(rootView, id);
            if (btnOpenFile == null) {
                break missingId;
            }

            id = R.id.btnPlayPause;
            MaterialButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
            if (btnPlayPause == null) {
                break missingId;
            }

            id = R.id.btnPrevFrame;
            MaterialButton btnPrevFrame = ViewBindings.findChildViewById(rootView, id);
            if (btnPrevFrame == null) {
                break missingId;
            }

            id = R.id.btnRestart;
            MaterialButton btnRestart = ViewBindings.findChildViewById(rootView, id);
            if (btnRestart == null) {
                break missingId;
            }

            id = R.id.cardFileInfo;
            MaterialCardView cardFileInfo = ViewBindings.findChildViewById(rootView, id);
            if (cardFileInfo == null) {
                break missingId;
            }

            id = R.id.chipGroupRotation;
            ChipGroup chipGroupRotation = ViewBindings.findChildViewById(rootView, id);
            if (chipGroupRotation == null) {
                break missingId;
            }

            id = R.id.chipGroupSpeed;
            ChipGroup chipGroupSpeed = ViewBindings.findChildViewById(rootView, id);
            if (chipGroupSpeed == null) {
                break missingId;
            }

            // Rotation chips are fetched individually rather than through chipGroupRotation. Their
            // ids only need to exist somewhere beneath the root, and nothing here checks that they
            // sit inside that group.
            id = R.id.chipRot0;
            Chip chipRot0 = ViewBindings.findChildViewById(rootView, id);
            if (chipRot0 == null) {
                break missingId;
            }

            id = R.id.chipRot180;
            Chip chipRot180 = ViewBindings.findChildViewById(rootView, id);
            if (chipRot180 == null) {
                break missingId;
            }

            id = R.id.chipRot270;
            Chip chipRot270 = ViewBindings.findChildViewById(rootView, id);
            if (chipRot270 == null) {
                break missingId;
            }

            id = R.id.chipRot90;
            Chip chipRot90 = ViewBindings.findChildViewById(rootView, id);
            if (chipRot90 == null) {
                break missingId;
            }

            // The speed chips follow the same pattern. Their suffixes only distinguish ids and are
            // not read as values anywhere in this binding.
            id = R.id.chipSpeed01;
            Chip chipSpeed01 = ViewBindings.findChildViewById(rootView, id);
            if (chipSpeed01 == null) {
                break missingId;
            }

            id = R.id.chipSpeed025;
            Chip chipSpeed025 = ViewBindings.findChildViewById(rootView, id);
            if (chipSpeed025 == null) {
                break missingId;
            }

            id = R.id.chipSpeed05;
            Chip chipSpeed05 = ViewBindings.findChildViewById(rootView, id);
            if (chipSpeed05 == null) {
                break missingId;
            }

            id = R.id.chipSpeed1;
            Chip chipSpeed1 = ViewBindings.findChildViewById(rootView, id);
            if (chipSpeed1 == null) {
                break missingId;
            }

            id = R.id.chipSpeed2;
            Chip chipSpeed2 = ViewBindings.findChildViewById(rootView, id);
            if (chipSpeed2 == null) {
                break missingId;
            }

            // If a view with this id exists but is not a CuPlayerView, the cast on assignment
            // throws ClassCastException instead of reaching the missing-id message below.
            id = R.id.playerView;
            CuPlayerView playerView = ViewBindings.findChildViewById(rootView, id);
            if (playerView == null) {
                break missingId;
            }

            // Needs no lookup and no null check, because this is the root itself. If the root is
            // not a ScrollView, this cast throws ClassCastException, and only after the lookups
            // above have all succeeded. The same cast is repeated for the constructor's first
            // argument.
            ScrollView previewRoot = (ScrollView) rootView;

            id = R.id.recyclerFrames;
            RecyclerView recyclerFrames = ViewBindings.findChildViewById(rootView, id);
            if (recyclerFrames == null) {
                break missingId;
            }

            // The declared type is Slider, so the layout's view under this id must be a Slider
            // even though the field name reads seekBar.
            id = R.id.seekBar;
            Slider seekBar = ViewBindings.findChildViewById(rootView, id);
            if (seekBar == null) {
                break missingId;
            }

            id = R.id.sliderBrightness;
            Slider sliderBrightness = ViewBindings.findChildViewById(rootView, id);
            if (sliderBrightness == null) {
                break missingId;
            }

            id = R.id.switchLoop;
            MaterialSwitch switchLoop = ViewBindings.findChildViewById(rootView, id);
            if (switchLoop == null) {
                break missingId;
            }

            // Every remaining field is a TextView. A view of any class extending TextView under
            // these ids also passes the cast.
            id = R.id.tvBrightnessLabel;
            TextView tvBrightnessLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvBrightnessLabel == null) {
                break missingId;
            }

            id = R.id.tvBrightnessValue;
            TextView tvBrightnessValue = ViewBindings.findChildViewById(rootView, id);
            if (tvBrightnessValue == null) {
                break missingId;
            }

            id = R.id.tvEmptyHint;
            TextView tvEmptyHint = ViewBindings.findChildViewById(rootView, id);
            if (tvEmptyHint == null) {
                break missingId;
            }

            id = R.id.tvFileSummary;
            TextView tvFileSummary = ViewBindings.findChildViewById(rootView, id);
            if (tvFileSummary == null) {
                break missingId;
            }

            id = R.id.tvFrameIndex;
            TextView tvFrameIndex = ViewBindings.findChildViewById(rootView, id);
            if (tvFrameIndex == null) {
                break missingId;
            }

            id = R.id.tvInfoDuration;
            TextView tvInfoDuration = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoDuration == null) {
                break missingId;
            }

            id = R.id.tvInfoProfile;
            TextView tvInfoProfile = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoProfile == null) {
                break missingId;
            }

            id = R.id.tvInfoRatio;
            TextView tvInfoRatio = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoRatio == null) {
                break missingId;
            }

            id = R.id.tvInfoRecords;
            TextView tvInfoRecords = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoRecords == null) {
                break missingId;
            }

            id = R.id.tvInfoRowOps;
            TextView tvInfoRowOps = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoRowOps == null) {
                break missingId;
            }

            id = R.id.tvInfoSize;
            TextView tvInfoSize = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoSize == null) {
                break missingId;
            }

            id = R.id.tvInfoTier;
            TextView tvInfoTier = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoTier == null) {
                break missingId;
            }

            id = R.id.tvLoopLabel;
            TextView tvLoopLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvLoopLabel == null) {
                break missingId;
            }

            id = R.id.tvRotationLabel;
            TextView tvRotationLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvRotationLabel == null) {
                break missingId;
            }

            id = R.id.tvSourceMeta;
            TextView tvSourceMeta = ViewBindings.findChildViewById(rootView, id);
            if (tvSourceMeta == null) {
                break missingId;
            }

            id = R.id.tvSourceName;
            TextView tvSourceName = ViewBindings.findChildViewById(rootView, id);
            if (tvSourceName == null) {
                break missingId;
            }

            id = R.id.tvSpeedLabel;
            TextView tvSpeedLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvSpeedLabel == null) {
                break missingId;
            }

            id = R.id.tvSpeedNotice;
            TextView tvSpeedNotice = ViewBindings.findChildViewById(rootView, id);
            if (tvSpeedNotice == null) {
                break missingId;
            }

            id = R.id.tvTime;
            TextView tvTime = ViewBindings.findChildViewById(rootView, id);
            if (tvTime == null) {
                break missingId;
            }

            // Last lookup. Once it passes, every local is non-null, so the constructor call below
            // never receives a null.
            id = R.id.tvValidation;
            TextView tvValidation = ViewBindings.findChildViewById(rootView, id);
            if (tvValidation == null) {
                break missingId;
            }

            // Success path: returns from inside the labeled block, so the throw after it is
            // reached only through a break.
            return new FragmentPreviewBinding(
                    (ScrollView) rootView,
                    btnLoadLatest,
                    btnNextFrame,
                    btnOpenFile,
                    btnPlayPause,
                    btnPrevFrame,
                    btnRestart,
                    cardFileInfo,
                    chipGroupRotation,
                    chipGroupSpeed,
                    chipRot0,
                    chipRot180,
                    chipRot270,
                    chipRot90,
                    chipSpeed01,
                    chipSpeed025,
                    chipSpeed05,
                    chipSpeed1,
                    chipSpeed2,
                    playerView,
                    previewRoot,
                    recyclerFrames,
                    seekBar,
                    sliderBrightness,
                    switchLoop,
                    tvBrightnessLabel,
                    tvBrightnessValue,
                    tvEmptyHint,
                    tvFileSummary,
                    tvFrameIndex,
                    tvInfoDuration,
                    tvInfoProfile,
                    tvInfoRatio,
                    tvInfoRecords,
                    tvInfoRowOps,
                    tvInfoSize,
                    tvInfoTier,
                    tvLoopLabel,
                    tvRotationLabel,
                    tvSourceMeta,
                    tvSourceName,
                    tvSpeedLabel,
                    tvSpeedNotice,
                    tvTime,
                    tvValidation);
        }
        // Runs only after a break. getResourceName returns a name of the form package:id/entry, so
        // a missing tvTime produces a message ending in id/tvTime. The exception type is
        // NullPointerException even though no null was dereferenced.
        throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));
    }
}
