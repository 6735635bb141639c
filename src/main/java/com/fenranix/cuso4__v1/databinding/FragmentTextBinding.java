/*
 * Wraps the views of the fragment_text layout in typed public fields so callers reach each control
 * instead of looking it up by id. A caller either uses inflate, which builds the layout and passes
 * its root to bind, or calls bind on a view tree it already has. bind looks up all 46 child views
 * by id in a fixed order and calls the private constructor only when every one is found. The first
 * missing id stops the lookups and raises an exception naming it. The root must be the layout's
 * ScrollView, because bind casts it to that type.
 */
package com.fenranix.cuso4__v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenranix.cuso4__v1.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Every field is final and assigned once, so a binding keeps pointing at the same view objects for
 * its lifetime; inflating the layout again yields a new binding, not an update of this one.
 */
public final class FragmentTextBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot, which returns it typed as ScrollView so callers need
   * no cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field is marked NonNull because bind refuses to construct a binding when any
   * lookup returns null, so code using these fields needs no null checks as long as it got the
   * binding from inflate or bind.
   */
  @NonNull
  public final MaterialButton btnAddTextToQueue;

  @NonNull
  public final MaterialButton btnAutoFit;

  @NonNull
  public final MaterialButton btnBold;

  @NonNull
  public final MaterialButton btnDirDown;

  @NonNull
  public final MaterialButton btnDirLeft;

  @NonNull
  public final MaterialButton btnDirRight;

  @NonNull
  public final MaterialButton btnDirUp;

  @NonNull
  public final MaterialButton btnFontMono;

  @NonNull
  public final MaterialButton btnFontSans;

  @NonNull
  public final MaterialButton btnFontSerif;

  @NonNull
  public final MaterialButton btnItalic;

  @NonNull
  public final MaterialButton btnModePage;

  @NonNull
  public final MaterialButton btnModeScroll;

  @NonNull
  public final MaterialButton btnPreviewPlay;

  @NonNull
  public final MaterialButton btnSavePreset;

  @NonNull
  public final MaterialButton btnTextTier32M;

  @NonNull
  public final MaterialButton btnTextTier8M;

  @NonNull
  public final TextInputEditText etTextContent;

  @NonNull
  public final TextInputEditText etTypingDelay;

  @NonNull
  public final ImageView imageTextPreview;

  @NonNull
  public final LinearLayout layoutBgColors;

  @NonNull
  public final LinearLayout layoutDirection;

  @NonNull
  public final LinearLayout layoutImmersive;

  @NonNull
  public final LinearLayout layoutPresets;

  @NonNull
  public final LinearLayout layoutSpeed;

  @NonNull
  public final LinearLayout layoutTextColors;

  @NonNull
  public final TextInputLayout layoutTextInput;

  @NonNull
  public final LinearLayout layoutTyping;

  @NonNull
  public final TextInputLayout layoutTypingDelay;

  @NonNull
  public final Slider sliderFontSize;

  @NonNull
  public final Slider sliderSpeed;

  @NonNull
  public final MaterialSwitch switchImmersive;

  @NonNull
  public final MaterialSwitch switchSeamless;

  @NonNull
  public final MaterialSwitch switchTyping;

  @NonNull
  public final MaterialButtonToggleGroup toggleDirection;

  @NonNull
  public final MaterialButtonToggleGroup toggleFont;

  @NonNull
  public final MaterialButtonToggleGroup toggleFontStyle;

  @NonNull
  public final MaterialButtonToggleGroup toggleTextMode;

  @NonNull
  public final MaterialButtonToggleGroup toggleTextTier;

  @NonNull
  public final TextView tvFontSizeValue;

  @NonNull
  public final TextView tvPresetHint;

  @NonNull
  public final TextView tvSpeedValue;

  @NonNull
  public final TextView tvTextEstimate;

  @NonNull
  public final TextView tvTextNote;

  @NonNull
  public final TextView tvTextPreviewHint;

  @NonNull
  public final TextView tvTypingDelayInfo;

  /**
   * Private so the only way to get an instance is through bind, which has already checked every
   * argument for null; the constructor itself checks nothing and only stores.
   */
  private FragmentTextBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnAddTextToQueue, @NonNull MaterialButton btnAutoFit,
      @NonNull MaterialButton btnBold, @NonNull MaterialButton btnDirDown,
      @NonNull MaterialButton btnDirLeft, @NonNull MaterialButton btnDirRight,
      @NonNull MaterialButton btnDirUp, @NonNull MaterialButton btnFontMono,
      @NonNull MaterialButton btnFontSans, @NonNull MaterialButton btnFontSerif,
      @NonNull MaterialButton btnItalic, @NonNull MaterialButton btnModePage,
      @NonNull MaterialButton btnModeScroll, @NonNull MaterialButton btnPreviewPlay,
      @NonNull MaterialButton btnSavePreset, @NonNull MaterialButton btnTextTier32M,
      @NonNull MaterialButton btnTextTier8M, @NonNull TextInputEditText etTextContent,
      @NonNull TextInputEditText etTypingDelay, @NonNull ImageView imageTextPreview,
      @NonNull LinearLayout layoutBgColors, @NonNull LinearLayout layoutDirection,
      @NonNull LinearLayout layoutImmersive, @NonNull LinearLayout layoutPresets,
      @NonNull LinearLayout layoutSpeed, @NonNull LinearLayout layoutTextColors,
      @NonNull TextInputLayout layoutTextInput, @NonNull LinearLayout layoutTyping,
      @NonNull TextInputLayout layoutTypingDelay, @NonNull Slider sliderFontSize,
      @NonNull Slider sliderSpeed, @NonNull MaterialSwitch switchImmersive,
      @NonNull MaterialSwitch switchSeamless, @NonNull MaterialSwitch switchTyping,
      @NonNull MaterialButtonToggleGroup toggleDirection, @NonNull MaterialButtonToggleGroup toggleFont,
      @NonNull MaterialButtonToggleGroup toggleFontStyle, @NonNull MaterialButtonToggleGroup toggleTextMode,
      @NonNull MaterialButtonToggleGroup toggleTextTier, @NonNull TextView tvFontSizeValue,
      @NonNull TextView tvPresetHint, @NonNull TextView tvSpeedValue,
      @NonNull TextView tvTextEstimate, @NonNull TextView tvTextNote,
      @NonNull TextView tvTextPreviewHint, @NonNull TextView tvTypingDelayInfo) {
    // Parameters go one to one into the fields of the same name. Because many parameters share a
    // type, this order and the argument order in bind's return statement must stay aligned:
    // swapping two MaterialButton arguments would still compile but would wire each field to the
    // other view.
    this.rootView = rootView;
    this.btnAddTextToQueue = btnAddTextToQueue;
    this.btnAutoFit = btnAutoFit;
    this.btnBold = btnBold;
    this.btnDirDown = btnDirDown;
    this.btnDirLeft = btnDirLeft;
    this.btnDirRight = btnDirRight;
    this.btnDirUp = btnDirUp;
    this.btnFontMono = btnFontMono;
    this.btnFontSans = btnFontSans;
    this.btnFontSerif = btnFontSerif;
    this.btnItalic = btnItalic;
    this.btnModePage = btnModePage;
    this.btnModeScroll = btnModeScroll;
    this.btnPreviewPlay = btnPreviewPlay;
    this.btnSavePreset = btnSavePreset;
    this.btnTextTier32M = btnTextTier32M;
    this.btnTextTier8M = btnTextTier8M;
    this.etTextContent = etTextContent;
    this.etTypingDelay = etTypingDelay;
    this.imageTextPreview = imageTextPreview;
    this.layoutBgColors = layoutBgColors;
    this.layoutDirection = layoutDirection;
    this.layoutImmersive = layoutImmersive;
    this.layoutPresets = layoutPresets;
    this.layoutSpeed = layoutSpeed;
    this.layoutTextColors = layoutTextColors;
    this.layoutTextInput = layoutTextInput;
    this.layoutTyping = layoutTyping;
    this.layoutTypingDelay = layoutTypingDelay;
    this.sliderFontSize = sliderFontSize;
    this.sliderSpeed = sliderSpeed;
    this.switchImmersive = switchImmersive;
    this.switchSeamless = switchSeamless;
    this.switchTyping = switchTyping;
    this.toggleDirection = toggleDirection;
    this.toggleFont = toggleFont;
    this.toggleFontStyle = toggleFontStyle;
    this.toggleTextMode = toggleTextMode;
    this.toggleTextTier = toggleTextTier;
    this.tvFontSizeValue = tvFontSizeValue;
    this.tvPresetHint = tvPresetHint;
    this.tvSpeedValue = tvSpeedValue;
    this.tvTextEstimate = tvTextEstimate;
    this.tvTextNote = tvTextNote;
    this.tvTextPreviewHint = tvTextPreviewHint;
    this.tvTypingDelayInfo = tvTypingDelayInfo;
  }

  /**
   * Overrides ViewBinding.getRoot with the return type narrowed from View to ScrollView, so
   * generic code can treat this as a ViewBinding while direct callers keep the specific type.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView instance that bind received, which is the view a caller adds to
    // the hierarchy or uses as the screen content.
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment; with a null parent the inflater has no container to
   * build layout params from, so the root's own layout_ attributes in the layout file are dropped.
   */
  @NonNull
  public static FragmentTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with a non-null parent the inflater uses
   * it to create layout params for the root even though it does not attach it.
   */
  @NonNull
  public static FragmentTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here even when the caller asked to attach: passing true would
    // make the inflater return parent instead of the inflated ScrollView, and bind would then
    // search and cast the wrong view.
    View root = inflater.inflate(R.layout.fragment_text, parent, false);
    // Attaching is done by hand after inflation; a null parent combined with attachToParent true
    // throws NullPointerException on this call.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attachment, so when a view is missing the exception is thrown with root
    // already added to parent.
    return bind(root);
  }

  /**
   * Lookups search the descendants of rootView, so the argument must be the layout's own root;
   * passing an enclosing container or a view from another layout makes a lookup fail or the final
   * cast throw.
   */
  @NonNull
  public static FragmentTextBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    // The labeled block exits in only two ways: a break into the error path below, or the return
    // at its end once all 46 views exist.
    missingId: {
      // id is reassigned before each lookup so that at a break it holds the id that failed.
      // Lookups follow field order, so with several views absent only the first is reported; for
      // example, if both btnBold and tvTextNote are missing, the message names btnBold.
      id = R.id.btnAddTextToQueue;
      MaterialButton btnAddTextToQueue = ViewBindings.findChildViewById(rootView, id);
      if (btnAddTextToQueue == null) {
        break missingId;
      }

      id = R.id.btnAutoFit;
      MaterialButton btnAutoFit = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoFit == null) {
        break missingId;
      }

      id = R.id.btnBold;
      MaterialButton btnBold = ViewBindings.findChildViewById(rootView, id);
      if (btnBold == null) {
        break missingId;
      }

      id = R.id.btnDirDown;
      MaterialButton btnDirDown = ViewBindings.findChildViewById(rootView, id);
      if (btnDirDown == null) {
        break missingId;
      }

      id = R.id.btnDirLeft;
      MaterialButton btnDirLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnDirLeft == null) {
        break missingId;
      }

      id = R.id.btnDirRight;
      MaterialButton btnDirRight = ViewBindings.findChildViewById(rootView, id);
      if (btnDirRight == null) {
        break missingId;
      }

      id = R.id.btnDirUp;
      MaterialButton btnDirUp = ViewBindings.findChildViewById(rootView, id);
      if (btnDirUp == null) {
        break missingId;
      }

      id = R.id.btnFontMono;
      MaterialButton btnFontMono = ViewBindings.findChildViewById(rootView, id);
      if (btnFontMono == null) {
        break missingId;
      }

      id = R.id.btnFontSans;
      MaterialButton btnFontSans = ViewBindings.findChildViewById(rootView, id);
      if (btnFontSans == null) {
        break missingId;
      }

      id = R.id.btnFontSerif;
      MaterialButton btnFontSerif = ViewBindings.findChildViewById(rootView, id);
      if (btnFontSerif == null) {
        break missingId;
      }

      id = R.id.btnItalic;
      MaterialButton btnItalic = ViewBindings.findChildViewById(rootView, id);
      if (btnItalic == null) {
        break missingId;
      }

      id = R.id.btnModePage;
      MaterialButton btnModePage = ViewBindings.findChildViewById(rootView, id);
      if (btnModePage == null) {
        break missingId;
      }

      id = R.id.btnModeScroll;
      MaterialButton btnModeScroll = ViewBindings.findChildViewById(rootView, id);
      if (btnModeScroll == null) {
        break missingId;
      }

      id = R.id.btnPreviewPlay;
      MaterialButton btnPreviewPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewPlay == null) {
        break missingId;
      }

      id = R.id.btnSavePreset;
      MaterialButton btnSavePreset = ViewBindings.findChildViewById(rootView, id);
      if (btnSavePreset == null) {
        break missingId;
      }

      id = R.id.btnTextTier32M;
      MaterialButton btnTextTier32M = ViewBindings.findChildViewById(rootView, id);
      if (btnTextTier32M == null) {
        break missingId;
      }

      id = R.id.btnTextTier8M;
      MaterialButton btnTextTier8M = ViewBindings.findChildViewById(rootView, id);
      if (btnTextTier8M == null) {
        break missingId;
      }

      id = R.id.etTextContent;
      TextInputEditText etTextContent = ViewBindings.findChildViewById(rootView, id);
      if (etTextContent == null) {
        break missingId;
      }

      id = R.id.etTypingDelay;
      TextInputEditText etTypingDelay = ViewBindings.findChildViewById(rootView, id);
      if (etTypingDelay == null) {
        break missingId;
      }

      id = R.id.imageTextPreview;
      ImageView imageTextPreview = ViewBindings.findChildViewById(rootView, id);
      if (imageTextPreview == null) {
        break missingId;
      }

      id = R.id.layoutBgColors;
      LinearLayout layoutBgColors = ViewBindings.findChildViewById(rootView, id);
      if (layoutBgColors == null) {
        break missingId;
      }

      id = R.id.layoutDirection;
      LinearLayout layoutDirection = ViewBindings.findChildViewById(rootView, id);
      if (layoutDirection == null) {
        break missingId;
      }

      id = R.id.layoutImmersive;
      LinearLayout layoutImmersive = ViewBindings.findChildViewById(rootView, id);
      if (layoutImmersive == null) {
        break missingId;
      }

      id = R.id.layoutPresets;
      LinearLayout layoutPresets = ViewBindings.findChildViewById(rootView, id);
      if (layoutPresets == null) {
        break missingId;
      }

      id = R.id.layoutSpeed;
      LinearLayout layoutSpeed = ViewBindings.findChildViewById(rootView, id);
      if (layoutSpeed == null) {
        break missingId;
      }

      id = R.id.layoutTextColors;
      LinearLayout layoutTextColors = ViewBindings.findChildViewById(rootView, id);
      if (layoutTextColors == null) {
        break missingId;
      }

      id = R.id.layoutTextInput;
      // findChildViewById returns whatever type the receiving variable declares, so the cast to
      // TextInputLayout happens on this assignment; a view of another class under this id throws
      // ClassCastException instead of taking the missing-view path.
      TextInputLayout layoutTextInput = ViewBindings.findChildViewById(rootView, id);
      if (layoutTextInput == null) {
        break missingId;
      }

      id = R.id.layoutTyping;
      LinearLayout layoutTyping = ViewBindings.findChildViewById(rootView, id);
      if (layoutTyping == null) {
        break missingId;
      }

      id = R.id.layoutTypingDelay;
      TextInputLayout layoutTypingDelay = ViewBindings.findChildViewById(rootView, id);
      if (layoutTypingDelay == null) {
        break missingId;
      }

      id = R.id.sliderFontSize;
      Slider sliderFontSize = ViewBindings.findChildViewById(rootView, id);
      if (sliderFontSize == null) {
        break missingId;
      }

      id = R.id.sliderSpeed;
      Slider sliderSpeed = ViewBindings.findChildViewById(rootView, id);
      if (sliderSpeed == null) {
        break missingId;
      }

      id = R.id.switchImmersive;
      MaterialSwitch switchImmersive = ViewBindings.findChildViewById(rootView, id);
      if (switchImmersive == null) {
        break missingId;
      }

      id = R.id.switchSeamless;
      MaterialSwitch switchSeamless = ViewBindings.findChildViewById(rootView, id);
      if (switchSeamless == null) {
        break missingId;
      }

      id = R.id.switchTyping;
      MaterialSwitch switchTyping = ViewBindings.findChildViewById(rootView, id);
      if (switchTyping == null) {
        break missingId;
      }

      id = R.id.toggleDirection;
      MaterialButtonToggleGroup toggleDirection = ViewBindings.findChildViewById(rootView, id);
      if (toggleDirection == null) {
        break missingId;
      }

      id = R.id.toggleFont;
      MaterialButtonToggleGroup toggleFont = ViewBindings.findChildViewById(rootView, id);
      if (toggleFont == null) {
        break missingId;
      }

      id = R.id.toggleFontStyle;
      MaterialButtonToggleGroup toggleFontStyle = ViewBindings.findChildViewById(rootView, id);
      if (toggleFontStyle == null) {
        break missingId;
      }

      id = R.id.toggleTextMode;
      MaterialButtonToggleGroup toggleTextMode = ViewBindings.findChildViewById(rootView, id);
      if (toggleTextMode == null) {
        break missingId;
      }

      id = R.id.toggleTextTier;
      MaterialButtonToggleGroup toggleTextTier = ViewBindings.findChildViewById(rootView, id);
      if (toggleTextTier == null) {
        break missingId;
      }

      id = R.id.tvFontSizeValue;
      TextView tvFontSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvFontSizeValue == null) {
        break missingId;
      }

      id = R.id.tvPresetHint;
      TextView tvPresetHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPresetHint == null) {
        break missingId;
      }

      id = R.id.tvSpeedValue;
      TextView tvSpeedValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedValue == null) {
        break missingId;
      }

      id = R.id.tvTextEstimate;
      TextView tvTextEstimate = ViewBindings.findChildViewById(rootView, id);
      if (tvTextEstimate == null) {
        break missingId;
      }

      id = R.id.tvTextNote;
      TextView tvTextNote = ViewBindings.findChildViewById(rootView, id);
      if (tvTextNote == null) {
        break missingId;
      }

      id = R.id.tvTextPreviewHint;
      TextView tvTextPreviewHint = ViewBindings.findChildViewById(rootView, id);
      if (tvTextPreviewHint == null) {
        break missingId;
      }

      // Last required view; once it is found the block reaches the constructor call. A view added
      // to the layout becomes reachable only when a field, a constructor parameter and a lookup
      // here are all added together.
      id = R.id.tvTypingDelayInfo;
      TextView tvTypingDelayInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvTypingDelayInfo == null) {
        break missingId;
      }

      // Reached only after all 46 lookups succeeded. The cast of rootView is not checked earlier,
      // so a root of another class throws ClassCastException here rather than the missing-view
      // exception. The arguments must follow the constructor's parameter order exactly.
      return new FragmentTextBinding((ScrollView) rootView, btnAddTextToQueue, btnAutoFit, btnBold,
          btnDirDown, btnDirLeft, btnDirRight, btnDirUp, btnFontMono, btnFontSans, btnFontSerif,
          btnItalic, btnModePage, btnModeScroll, btnPreviewPlay, btnSavePreset, btnTextTier32M,
          btnTextTier8M, etTextContent, etTypingDelay, imageTextPreview, layoutBgColors,
          layoutDirection, layoutImmersive, layoutPresets, layoutSpeed, layoutTextColors,
          layoutTextInput, layoutTyping, layoutTypingDelay, sliderFontSize, sliderSpeed,
          switchImmersive, switchSeamless, switchTyping, toggleDirection, toggleFont, toggleFontStyle,
          toggleTextMode, toggleTextTier, tvFontSizeValue, tvPresetHint, tvSpeedValue, tvTextEstimate,
          tvTextNote, tvTextPreviewHint, tvTypingDelayInfo);
    }
    // getResourceName turns the numeric id into its package:type/entry form so the message names
    // the view; it is called only on this failure path.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing required view is reported as NullPointerException with that resource name
    // appended, which is what callers of inflate or bind see when the layout file and these
    // lookups disagree.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
