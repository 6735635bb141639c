/*
 * Inflates or wraps the fragment_control layout and exposes its views as typed, final references,
 * so callers never call findViewById themselves. Control goes from either inflate overload to
 * bind, and from bind to the private constructor. The inflate overloads build the view tree. bind
 * then looks up each required child by resource id and stops at the first one that is absent. Only
 * when every lookup succeeds does it call the constructor, which stores the views. The layout root
 * must be a ScrollView, and an instance holds no state beyond these references: it sets no
 * listeners or values on the views.
 */
package com.fenranix.cuso4__v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenranix.cuso4__v1.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.slider.Slider;

public final class FragmentControlBinding implements ViewBinding {
  /**
   * Private and reached through getRoot. bind stores here the same View it searched, cast to
   * ScrollView, so every other field is a view somewhere beneath this one.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnCheckAppUpdate;

  @NonNull
  public final MaterialButton btnCheckFwUpdate;

  @NonNull
  public final MaterialButton btnClearCache;

  @NonNull
  public final MaterialButton btnDeviceReset;

  @NonNull
  public final MaterialButton btnErrorToggle;

  @NonNull
  public final MaterialButton btnExtAction;

  @NonNull
  public final MaterialButton btnGetBattery;

  @NonNull
  public final MaterialButton btnGlassesBattery;

  @NonNull
  public final MaterialButton btnGlassesConnect;

  @NonNull
  public final MaterialButton btnGlassesDisconnect;

  @NonNull
  public final MaterialButton btnGlassesNotify;

  @NonNull
  public final MaterialButton btnGlassesOem;

  @NonNull
  public final MaterialButton btnGlassesSleep;

  @NonNull
  public final MaterialButton btnGoDevice;

  @NonNull
  public final MaterialButton btnLanguageToggle;

  @NonNull
  public final MaterialButton btnPause;

  @NonNull
  public final MaterialButton btnProfile;

  @NonNull
  public final MaterialButton btnQueryStats;

  @NonNull
  public final MaterialButton btnRefreshStatus;

  @NonNull
  public final MaterialButton btnResume;

  @NonNull
  public final MaterialButton btnThemeToggle;

  /**
   * Card containers are typed as MaterialCardView. The view carrying each id must be that class or
   * a subclass, or the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final MaterialCardView cardDeviceVerify;

  @NonNull
  public final MaterialCardView cardEncoderThreads;

  @NonNull
  public final MaterialCardView cardErrorStats;

  @NonNull
  public final MaterialCardView cardGlasses;

  @NonNull
  public final MaterialCardView cardLog;

  @NonNull
  public final MaterialCardView cardStats;

  /**
   * Plain LinearLayout containers. The binding only exposes them; their visibility and children
   * are left to the caller.
   */
  @NonNull
  public final LinearLayout layoutErrorDetail;

  @NonNull
  public final LinearLayout layoutNoDevice;

  /**
   * A Material LinearProgressIndicator rather than the platform ProgressBar, so callers must use
   * the Material indicator's API to drive it.
   */
  @NonNull
  public final LinearProgressIndicator progressDownload;

  /**
   * Despite the seekbar prefix, this field is a Material Slider, not a SeekBar. Its value is a
   * float read with getValue, and changes arrive through Slider listeners, not
   * OnSeekBarChangeListener.
   */
  @NonNull
  public final Slider seekbarBrightness;

  /**
   * A platform Spinner, so its entries come from an adapter the caller sets; the binding attaches
   * none.
   */
  @NonNull
  public final Spinner spinnerRotation;

  /**
   * MaterialSwitch toggles. Their checked state starts as the layout defines it, since the binding
   * neither reads nor writes it.
   */
  @NonNull
  public final MaterialSwitch switchBacklight;

  @NonNull
  public final MaterialSwitch switchEncoderMultiThread;

  @NonNull
  public final MaterialSwitch switchGlassesAllowSwitch;

  @NonNull
  public final MaterialSwitch switchGlassesAutoGen;

  @NonNull
  public final MaterialSwitch switchGlassesAutoSend;

  @NonNull
  public final MaterialSwitch switchGlassesAutoSleep;

  @NonNull
  public final MaterialSwitch switchGlassesListen;

  @NonNull
  public final MaterialSwitch switchSignalBoost;

  /**
   * The text fields are typed as the base TextView class, so a layout entry of any TextView
   * subclass still binds. They form the largest group and are the last ones bind looks up.
   */
  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvBattery;

  @NonNull
  public final TextView tvBrightnessValue;

  @NonNull
  public final TextView tvChargeStatus;

  @NonNull
  public final TextView tvCurrentDeviceName;

  @NonNull
  public final TextView tvCurrentDeviceStatus;

  @NonNull
  public final TextView tvDownloadProgress;

  @NonNull
  public final TextView tvErrAnimLoad;

  @NonNull
  public final TextView tvErrBleNotify;

  @NonNull
  public final TextView tvErrCrc16;

  @NonNull
  public final TextView tvErrFileSize;

  @NonNull
  public final TextView tvErrFlashVerify;

  @NonNull
  public final TextView tvErrFlashWrite;

  @NonNull
  public final TextView tvErrHardFaults;

  @NonNull
  public final TextView tvErrOtaCrc32;

  @NonNull
  public final TextView tvErrSeqGaps;

  @NonNull
  public final TextView tvExtState;

  @NonNull
  public final TextView tvFwVersion;

  @NonNull
  public final TextView tvGlassesKeepAlive;

  @NonNull
  public final TextView tvGlassesLatestPhoto;

  @NonNull
  public final TextView tvGlassesState;

  @NonNull
  public final TextView tvGlassesVoiceStat;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvNoDevice;

  @NonNull
  public final TextView tvPlayState;

  @NonNull
  public final TextView tvStats;

  @NonNull
  public final TextView tvTemperature;

  @NonNull
  public final TextView tvVerifyDevice;

  @NonNull
  public final TextView tvVerifyFlash;

  @NonNull
  public final TextView tvVerifySn;

  @NonNull
  public final TextView tvVerifyState;

  /**
   * Private, so an instance can only come from bind, which is what ensures every argument was
   * found. Parameters follow the same alphabetical order as the fields and the lookups in bind. A
   * change to one of these three lists must be matched in the other two; otherwise two arguments
   * of the same type can be swapped and still compile, landing in the wrong fields.
   */
  private FragmentControlBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnCheckAppUpdate, @NonNull MaterialButton btnCheckFwUpdate,
      @NonNull MaterialButton btnClearCache, @NonNull MaterialButton btnDeviceReset,
      @NonNull MaterialButton btnErrorToggle, @NonNull MaterialButton btnExtAction,
      @NonNull MaterialButton btnGetBattery, @NonNull MaterialButton btnGlassesBattery,
      @NonNull MaterialButton btnGlassesConnect, @NonNull MaterialButton btnGlassesDisconnect,
      @NonNull MaterialButton btnGlassesNotify, @NonNull MaterialButton btnGlassesOem,
      @NonNull MaterialButton btnGlassesSleep, @NonNull MaterialButton btnGoDevice,
      @NonNull MaterialButton btnLanguageToggle, @NonNull MaterialButton btnPause,
      @NonNull MaterialButton btnProfile, @NonNull MaterialButton btnQueryStats,
      @NonNull MaterialButton btnRefreshStatus, @NonNull MaterialButton btnResume,
      @NonNull MaterialButton btnThemeToggle, @NonNull MaterialCardView cardDeviceVerify,
      @NonNull MaterialCardView cardEncoderThreads, @NonNull MaterialCardView cardErrorStats,
      @NonNull MaterialCardView cardGlasses, @NonNull MaterialCardView cardLog,
      @NonNull MaterialCardView cardStats, @NonNull LinearLayout layoutErrorDetail,
      @NonNull LinearLayout layoutNoDevice, @NonNull LinearProgressIndicator progressDownload,
      @NonNull Slider seekbarBrightness, @NonNull Spinner spinnerRotation,
      @NonNull MaterialSwitch switchBacklight, @NonNull MaterialSwitch switchEncoderMultiThread,
      @NonNull MaterialSwitch switchGlassesAllowSwitch,
      @NonNull MaterialSwitch switchGlassesAutoGen,
      @NonNull MaterialSwitch switchGlassesAutoSend,
      @NonNull MaterialSwitch switchGlassesAutoSleep,
      @NonNull MaterialSwitch switchGlassesListen, @NonNull MaterialSwitch switchSignalBoost,
      @NonNull TextView tvAppVersion, @NonNull TextView tvBattery,
      @NonNull TextView tvBrightnessValue, @NonNull TextView tvChargeStatus,
      @NonNull TextView tvCurrentDeviceName, @NonNull TextView tvCurrentDeviceStatus,
      @NonNull TextView tvDownloadProgress, @NonNull TextView tvErrAnimLoad,
      @NonNull TextView tvErrBleNotify, @NonNull TextView tvErrCrc16,
      @NonNull TextView tvErrFileSize, @NonNull TextView tvErrFlashVerify,
      @NonNull TextView tvErrFlashWrite, @NonNull TextView tvErrHardFaults,
      @NonNull TextView tvErrOtaCrc32, @NonNull TextView tvErrSeqGaps,
      @NonNull TextView tvExtState, @NonNull TextView tvFwVersion,
      @NonNull TextView tvGlassesKeepAlive, @NonNull TextView tvGlassesLatestPhoto,
      @NonNull TextView tvGlassesState, @NonNull TextView tvGlassesVoiceStat,
      @NonNull TextView tvLog, @NonNull TextView tvNoDevice, @NonNull TextView tvPlayState,
      @NonNull TextView tvStats, @NonNull TextView tvTemperature,
      @NonNull TextView tvVerifyDevice, @NonNull TextView tvVerifyFlash,
      @NonNull TextView tvVerifySn, @NonNull TextView tvVerifyState) {
    // Plain assignments with no checks. The references point at the live views of the inflated
    // tree, so any change made through a field shows on screen.
    this.rootView = rootView;
    this.btnCheckAppUpdate = btnCheckAppUpdate;
    this.btnCheckFwUpdate = btnCheckFwUpdate;
    this.btnClearCache = btnClearCache;
    this.btnDeviceReset = btnDeviceReset;
    this.btnErrorToggle = btnErrorToggle;
    this.btnExtAction = btnExtAction;
    this.btnGetBattery = btnGetBattery;
    this.btnGlassesBattery = btnGlassesBattery;
    this.btnGlassesConnect = btnGlassesConnect;
    this.btnGlassesDisconnect = btnGlassesDisconnect;
    this.btnGlassesNotify = btnGlassesNotify;
    this.btnGlassesOem = btnGlassesOem;
    this.btnGlassesSleep = btnGlassesSleep;
    this.btnGoDevice = btnGoDevice;
    this.btnLanguageToggle = btnLanguageToggle;
    this.btnPause = btnPause;
    this.btnProfile = btnProfile;
    this.btnQueryStats = btnQueryStats;
    this.btnRefreshStatus = btnRefreshStatus;
    this.btnResume = btnResume;
    this.btnThemeToggle = btnThemeToggle;
    this.cardDeviceVerify = cardDeviceVerify;
    this.cardEncoderThreads = cardEncoderThreads;
    this.cardErrorStats = cardErrorStats;
    this.cardGlasses = cardGlasses;
    this.cardLog = cardLog;
    this.cardStats = cardStats;
    this.layoutErrorDetail = layoutErrorDetail;
    this.layoutNoDevice = layoutNoDevice;
    this.progressDownload = progressDownload;
    this.seekbarBrightness = seekbarBrightness;
    this.spinnerRotation = spinnerRotation;
    this.switchBacklight = switchBacklight;
    this.switchEncoderMultiThread = switchEncoderMultiThread;
    this.switchGlassesAllowSwitch = switchGlassesAllowSwitch;
    this.switchGlassesAutoGen = switchGlassesAutoGen;
    this.switchGlassesAutoSend = switchGlassesAutoSend;
    this.switchGlassesAutoSleep = switchGlassesAutoSleep;
    this.switchGlassesListen = switchGlassesListen;
    this.switchSignalBoost = switchSignalBoost;
    this.tvAppVersion = tvAppVersion;
    this.tvBattery = tvBattery;
    this.tvBrightnessValue = tvBrightnessValue;
    this.tvChargeStatus = tvChargeStatus;
    this.tvCurrentDeviceName = tvCurrentDeviceName;
    this.tvCurrentDeviceStatus = tvCurrentDeviceStatus;
    this.tvDownloadProgress = tvDownloadProgress;
    this.tvErrAnimLoad = tvErrAnimLoad;
    this.tvErrBleNotify = tvErrBleNotify;
    this.tvErrCrc16 = tvErrCrc16;
    this.tvErrFileSize = tvErrFileSize;
    this.tvErrFlashVerify = tvErrFlashVerify;
    this.tvErrFlashWrite = tvErrFlashWrite;
    this.tvErrHardFaults = tvErrHardFaults;
    this.tvErrOtaCrc32 = tvErrOtaCrc32;
    this.tvErrSeqGaps = tvErrSeqGaps;
    this.tvExtState = tvExtState;
    this.tvFwVersion = tvFwVersion;
    this.tvGlassesKeepAlive = tvGlassesKeepAlive;
    this.tvGlassesLatestPhoto = tvGlassesLatestPhoto;
    this.tvGlassesState = tvGlassesState;
    this.tvGlassesVoiceStat = tvGlassesVoiceStat;
    this.tvLog = tvLog;
    this.tvNoDevice = tvNoDevice;
    this.tvPlayState = tvPlayState;
    this.tvStats = tvStats;
    this.tvTemperature = tvTemperature;
    this.tvVerifyDevice = tvVerifyDevice;
    this.tvVerifyFlash = tvVerifyFlash;
    this.tvVerifySn = tvVerifySn;
    this.tvVerifyState = tvVerifyState;
  }

  /**
   * Overrides ViewBinding.getRoot with a covariant ScrollView return type, so callers get the
   * scroll container without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    // This is the exact object that was passed to bind, not a copy or a wrapper.
    return rootView;
  }

  /**
   * Inflates without a parent. With a null parent, LayoutInflater cannot build LayoutParams for
   * the root, so the root's layout_ attributes from the XML are not applied, and nothing is
   * attached.
   */
  @NonNull
  public static FragmentControlBinding inflate(@NonNull LayoutInflater inflater) {
    // attachToParent must be false here, because the true branch below would call addView on the
    // null parent.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the given parent so that the root gets LayoutParams, then attaches only when
   * asked. Passing attachToParent true with a null parent throws NullPointerException at addView,
   * so that combination needs a non-null parent.
   */
  @NonNull
  public static FragmentControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always receives false because LayoutInflater.inflate with attachToRoot true
    // returns the parent rather than the new view. bind needs the inflated ScrollView itself, so
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_control, parent, false);
    if (attachToParent) {
      // Attaching by hand after inflation places the view in the parent while root still points at
      // the new view rather than at the parent.
      parent.addView(root);
    }
    // Even a freshly inflated tree goes through the same checks as an external one. A layout
    // edited to drop an id therefore fails here, naming the missing id.
    return bind(root);
  }

  /**
   * Wraps a view tree that already exists, without inflating anything. rootView must be a
   * ScrollView containing every required id beneath it. Each call returns a new binding that holds
   * references only, so two bindings over the same tree share the same views.
   */
  @NonNull
  public static FragmentControlBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one jumps to the error below.
    int id;
    // The labelled block lets every failed lookup share the single throw below instead of
    // repeating it. id is declared outside the block and assigned before the first possible break,
    // so Java treats it as definitely assigned after the block.
    missingId: {
      id = R.id.btnCheckAppUpdate;
      // findChildViewById is generic, so the result is cast to the declared type at this
      // assignment. A view with this id but of another class throws ClassCastException here rather
      // than reaching the missing-view error.
      MaterialButton btnCheckAppUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckAppUpdate == null) {
        // Breaking here leaves id set to R.id.btnCheckAppUpdate, and that is the name the error
        // below reports.
        break missingId;
      }

      // Every later lookup repeats the same three steps: set id, search, break on null. Setting id
      // before the search is what keeps the error accurate; assigning it after the search would
      // make a failed lookup report the previous view's id.
      id = R.id.btnCheckFwUpdate;
      MaterialButton btnCheckFwUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckFwUpdate == null) {
        break missingId;
      }

      id = R.id.btnClearCache;
      MaterialButton btnClearCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCache == null) {
        break missingId;
      }

      id = R.id.btnDeviceReset;
      MaterialButton btnDeviceReset = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceReset == null) {
        break missingId;
      }

      id = R.id.btnErrorToggle;
      MaterialButton btnErrorToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnErrorToggle == null) {
        break missingId;
      }

      id = R.id.btnExtAction;
      MaterialButton btnExtAction = ViewBindings.findChildViewById(rootView, id);
      if (btnExtAction == null) {
        break missingId;
      }

      id = R.id.btnGetBattery;
      MaterialButton btnGetBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnGetBattery == null) {
        break missingId;
      }

      id = R.id.btnGlassesBattery;
      MaterialButton btnGlassesBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnGlassesBattery == null) {
        break missingId;
      }

      id = R.id.btnGlassesConnect;
      MaterialButton btnGlassesConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnGlassesConnect == null) {
        break missingId;
      }

      id = R.id.btnGlassesDisconnect;
      MaterialButton btnGlassesDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnGlassesDisconnect == null) {
        break missingId;
      }

      id = R.id.btnGlassesNotify;
      MaterialButton btnGlassesNotify = ViewBindings.findChildViewById(rootView, id);
      if (btnGlassesNotify == null) {
        break missingId;
      }

      id = R.id.btnGlassesOem;
      MaterialButton btnGlassesOem = ViewBindings.findChildViewById(rootView, id);
      if (btnGlassesOem == null) {
        break missingId;
      }

      id = R.id.btnGlassesSleep;
      MaterialButton btnGlassesSleep = ViewBindings.findChildViewById(rootView, id);
      if (btnGlassesSleep == null) {
        break missingId;
      }

      id = R.id.btnGoDevice;
      MaterialButton btnGoDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnGoDevice == null) {
        break missingId;
      }

      id = R.id.btnLanguageToggle;
      MaterialButton btnLanguageToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnLanguageToggle == null) {
        break missingId;
      }

      id = R.id.btnPause;
      MaterialButton btnPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPause == null) {
        break missingId;
      }

      id = R.id.btnProfile;
      MaterialButton btnProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnProfile == null) {
        break missingId;
      }

      id = R.id.btnQueryStats;
      MaterialButton btnQueryStats = ViewBindings.findChildViewById(rootView, id);
      if (btnQueryStats == null) {
        break missingId;
      }

      id = R.id.btnRefreshStatus;
      MaterialButton btnRefreshStatus = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshStatus == null) {
        break missingId;
      }

      id = R.id.btnResume;
      MaterialButton btnResume = ViewBindings.findChildViewById(rootView, id);
      if (btnResume == null) {
        break missingId;
      }

      id = R.id.btnThemeToggle;
      MaterialButton btnThemeToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnThemeToggle == null) {
        break missingId;
      }

      // The order stays alphabetical by field name, and that order decides which id is reported
      // when several are missing. With both cardLog and tvLog absent, the break at cardLog fires
      // first and tvLog is never searched.
      id = R.id.cardDeviceVerify;
      MaterialCardView cardDeviceVerify = ViewBindings.findChildViewById(rootView, id);
      if (cardDeviceVerify == null) {
        break missingId;
      }

      id = R.id.cardEncoderThreads;
      MaterialCardView cardEncoderThreads = ViewBindings.findChildViewById(rootView, id);
      if (cardEncoderThreads == null) {
        break missingId;
      }

      id = R.id.cardErrorStats;
      MaterialCardView cardErrorStats = ViewBindings.findChildViewById(rootView, id);
      if (cardErrorStats == null) {
        break missingId;
      }

      id = R.id.cardGlasses;
      MaterialCardView cardGlasses = ViewBindings.findChildViewById(rootView, id);
      if (cardGlasses == null) {
        break missingId;
      }

      id = R.id.cardLog;
      MaterialCardView cardLog = ViewBindings.findChildViewById(rootView, id);
      if (cardLog == null) {
        break missingId;
      }

      id = R.id.cardStats;
      MaterialCardView cardStats = ViewBindings.findChildViewById(rootView, id);
      if (cardStats == null) {
        break missingId;
      }

      id = R.id.layoutErrorDetail;
      LinearLayout layoutErrorDetail = ViewBindings.findChildViewById(rootView, id);
      if (layoutErrorDetail == null) {
        break missingId;
      }

      id = R.id.layoutNoDevice;
      // Both layout containers are looked up as LinearLayout. Changing either to another container
      // in the XML requires changing the field type, this variable's type and the constructor
      // parameter together.
      LinearLayout layoutNoDevice = ViewBindings.findChildViewById(rootView, id);
      if (layoutNoDevice == null) {
        break missingId;
      }

      id = R.id.progressDownload;
      LinearProgressIndicator progressDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressDownload == null) {
        break missingId;
      }

      id = R.id.seekbarBrightness;
      // The cast checks for Slider, so a view with this id that is a SeekBar, as its name might
      // suggest, fails with ClassCastException.
      Slider seekbarBrightness = ViewBindings.findChildViewById(rootView, id);
      if (seekbarBrightness == null) {
        break missingId;
      }

      id = R.id.spinnerRotation;
      // The platform Spinner class is required here; a view of an unrelated class with this id
      // fails the cast.
      Spinner spinnerRotation = ViewBindings.findChildViewById(rootView, id);
      if (spinnerRotation == null) {
        break missingId;
      }

      id = R.id.switchBacklight;
      // The switch lookups require MaterialSwitch or a subclass, so a plain platform Switch with
      // this id fails the cast.
      MaterialSwitch switchBacklight = ViewBindings.findChildViewById(rootView, id);
      if (switchBacklight == null) {
        break missingId;
      }

      id = R.id.switchEncoderMultiThread;
      MaterialSwitch switchEncoderMultiThread = ViewBindings.findChildViewById(rootView, id);
      if (switchEncoderMultiThread == null) {
        break missingId;
      }

      id = R.id.switchGlassesAllowSwitch;
      MaterialSwitch switchGlassesAllowSwitch = ViewBindings.findChildViewById(rootView, id);
      if (switchGlassesAllowSwitch == null) {
        break missingId;
      }

      id = R.id.switchGlassesAutoGen;
      MaterialSwitch switchGlassesAutoGen = ViewBindings.findChildViewById(rootView, id);
      if (switchGlassesAutoGen == null) {
        break missingId;
      }

      id = R.id.switchGlassesAutoSend;
      MaterialSwitch switchGlassesAutoSend = ViewBindings.findChildViewById(rootView, id);
      if (switchGlassesAutoSend == null) {
        break missingId;
      }

      id = R.id.switchGlassesAutoSleep;
      MaterialSwitch switchGlassesAutoSleep = ViewBindings.findChildViewById(rootView, id);
      if (switchGlassesAutoSleep == null) {
        break missingId;
      }

      id = R.id.switchGlassesListen;
      MaterialSwitch switchGlassesListen = ViewBindings.findChildViewById(rootView, id);
      if (switchGlassesListen == null) {
        break missingId;
      }

      id = R.id.switchSignalBoost;
      MaterialSwitch switchSignalBoost = ViewBindings.findChildViewById(rootView, id);
      if (switchSignalBoost == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      // The TextView lookups accept any subclass, such as a Button, because the cast only requires
      // TextView.
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tvBattery;
      TextView tvBattery = ViewBindings.findChildViewById(rootView, id);
      if (tvBattery == null) {
        break missingId;
      }

      id = R.id.tvBrightnessValue;
      TextView tvBrightnessValue = ViewBindings.findChildViewById(rootView, id);
      if (tvBrightnessValue == null) {
        break missingId;
      }

      id = R.id.tvChargeStatus;
      TextView tvChargeStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvChargeStatus == null) {
        break missingId;
      }

      id = R.id.tvCurrentDeviceName;
      TextView tvCurrentDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentDeviceName == null) {
        break missingId;
      }

      id = R.id.tvCurrentDeviceStatus;
      TextView tvCurrentDeviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentDeviceStatus == null) {
        break missingId;
      }

      id = R.id.tvDownloadProgress;
      TextView tvDownloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadProgress == null) {
        break missingId;
      }

      id = R.id.tvErrAnimLoad;
      TextView tvErrAnimLoad = ViewBindings.findChildViewById(rootView, id);
      if (tvErrAnimLoad == null) {
        break missingId;
      }

      id = R.id.tvErrBleNotify;
      TextView tvErrBleNotify = ViewBindings.findChildViewById(rootView, id);
      if (tvErrBleNotify == null) {
        break missingId;
      }

      id = R.id.tvErrCrc16;
      TextView tvErrCrc16 = ViewBindings.findChildViewById(rootView, id);
      if (tvErrCrc16 == null) {
        break missingId;
      }

      id = R.id.tvErrFileSize;
      TextView tvErrFileSize = ViewBindings.findChildViewById(rootView, id);
      if (tvErrFileSize == null) {
        break missingId;
      }

      id = R.id.tvErrFlashVerify;
      TextView tvErrFlashVerify = ViewBindings.findChildViewById(rootView, id);
      if (tvErrFlashVerify == null) {
        break missingId;
      }

      id = R.id.tvErrFlashWrite;
      TextView tvErrFlashWrite = ViewBindings.findChildViewById(rootView, id);
      if (tvErrFlashWrite == null) {
        break missingId;
      }

      id = R.id.tvErrHardFaults;
      TextView tvErrHardFaults = ViewBindings.findChildViewById(rootView, id);
      if (tvErrHardFaults == null) {
        break missingId;
      }

      id = R.id.tvErrOtaCrc32;
      TextView tvErrOtaCrc32 = ViewBindings.findChildViewById(rootView, id);
      if (tvErrOtaCrc32 == null) {
        break missingId;
      }

      id = R.id.tvErrSeqGaps;
      TextView tvErrSeqGaps = ViewBindings.findChildViewById(rootView, id);
      if (tvErrSeqGaps == null) {
        break missingId;
      }

      id = R.id.tvExtState;
      TextView tvExtState = ViewBindings.findChildViewById(rootView, id);
      if (tvExtState == null) {
        break missingId;
      }

      id = R.id.tvFwVersion;
      TextView tvFwVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvFwVersion == null) {
        break missingId;
      }

      id = R.id.tvGlassesKeepAlive;
      TextView tvGlassesKeepAlive = ViewBindings.findChildViewById(rootView, id);
      if (tvGlassesKeepAlive == null) {
        break missingId;
      }

      id = R.id.tvGlassesLatestPhoto;
      TextView tvGlassesLatestPhoto = ViewBindings.findChildViewById(rootView, id);
      if (tvGlassesLatestPhoto == null) {
        break missingId;
      }

      id = R.id.tvGlassesState;
      TextView tvGlassesState = ViewBindings.findChildViewById(rootView, id);
      if (tvGlassesState == null) {
        break missingId;
      }

      id = R.id.tvGlassesVoiceStat;
      TextView tvGlassesVoiceStat = ViewBindings.findChildViewById(rootView, id);
      if (tvGlassesVoiceStat == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvNoDevice;
      TextView tvNoDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvNoDevice == null) {
        break missingId;
      }

      id = R.id.tvPlayState;
      TextView tvPlayState = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayState == null) {
        break missingId;
      }

      id = R.id.tvStats;
      TextView tvStats = ViewBindings.findChildViewById(rootView, id);
      if (tvStats == null) {
        break missingId;
      }

      id = R.id.tvTemperature;
      TextView tvTemperature = ViewBindings.findChildViewById(rootView, id);
      if (tvTemperature == null) {
        break missingId;
      }

      id = R.id.tvVerifyDevice;
      TextView tvVerifyDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvVerifyDevice == null) {
        break missingId;
      }

      id = R.id.tvVerifyFlash;
      TextView tvVerifyFlash = ViewBindings.findChildViewById(rootView, id);
      if (tvVerifyFlash == null) {
        break missingId;
      }

      id = R.id.tvVerifySn;
      TextView tvVerifySn = ViewBindings.findChildViewById(rootView, id);
      if (tvVerifySn == null) {
        break missingId;
      }

      id = R.id.tvVerifyState;
      // This is the last lookup. Once past it every local is non-null, which is the only state in
      // which the constructor below is reached.
      TextView tvVerifyState = ViewBindings.findChildViewById(rootView, id);
      if (tvVerifyState == null) {
        break missingId;
      }

      // The cast to ScrollView runs only after all lookups succeed. A tree whose children all
      // match but whose root is another ViewGroup therefore fails here with ClassCastException
      // rather than with the missing-view error. The arguments must stay in the constructor's
      // parameter order.
      return new FragmentControlBinding((ScrollView) rootView, btnCheckAppUpdate, btnCheckFwUpdate,
          btnClearCache, btnDeviceReset, btnErrorToggle, btnExtAction, btnGetBattery,
          btnGlassesBattery, btnGlassesConnect, btnGlassesDisconnect, btnGlassesNotify,
          btnGlassesOem, btnGlassesSleep, btnGoDevice, btnLanguageToggle, btnPause, btnProfile,
          btnQueryStats, btnRefreshStatus, btnResume, btnThemeToggle, cardDeviceVerify,
          cardEncoderThreads, cardErrorStats, cardGlasses, cardLog, cardStats, layoutErrorDetail,
          layoutNoDevice, progressDownload, seekbarBrightness, spinnerRotation, switchBacklight,
          switchEncoderMultiThread, switchGlassesAllowSwitch, switchGlassesAutoGen,
          switchGlassesAutoSend, switchGlassesAutoSleep, switchGlassesListen, switchSignalBoost,
          tvAppVersion, tvBattery, tvBrightnessValue, tvChargeStatus, tvCurrentDeviceName,
          tvCurrentDeviceStatus, tvDownloadProgress, tvErrAnimLoad, tvErrBleNotify, tvErrCrc16,
          tvErrFileSize, tvErrFlashVerify, tvErrFlashWrite, tvErrHardFaults, tvErrOtaCrc32,
          tvErrSeqGaps, tvExtState, tvFwVersion, tvGlassesKeepAlive, tvGlassesLatestPhoto,
          tvGlassesState, tvGlassesVoiceStat, tvLog, tvNoDevice, tvPlayState, tvStats,
          tvTemperature, tvVerifyDevice, tvVerifyFlash, tvVerifySn, tvVerifyState);
    }
    // Reached only through a break, with id still holding the first lookup that returned null.
    // getResourceName gives the full "package:type/entry" form, for example
    // "com.fenranix.cuso4__v1:id/tvLog" when tvLog is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException, not as a layout-specific exception, so a
    // caller that wants to handle this case must catch that type. The message names only the first
    // absent id in lookup order.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
