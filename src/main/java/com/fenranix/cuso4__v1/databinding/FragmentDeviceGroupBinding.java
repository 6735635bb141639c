/*
 * Holds typed references to the 41 child views of the fragment_device_group layout, so callers can
 * reach each view without repeated id lookups. A caller either inflates the layout through one of
 * the two inflate overloads or passes an already inflated root to bind. Both routes end in bind,
 * which finds every required view by id and calls the private constructor only if all of them are
 * found. If any lookup fails, bind throws a NullPointerException naming that id, so no binding
 * object ever exists with a null field. getRoot hands back the top LinearLayout.
 */
package com.fenranix.cuso4__v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenranix.cuso4__v1.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Implements ViewBinding, whose single method is getRoot. The instance is immutable: every view
 * reference is fixed at construction and there are no setters.
 */
public final class FragmentDeviceGroupBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. bind casts the passed root to this type, so the
   * layout's top element must be a LinearLayout or bind fails with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The fourteen button fields below, like every public field here, are final. The constructor
   * fills each one once, from views that bind has already checked for null, so callers may use
   * them without null checks for the life of this object.
   */
  @NonNull
  public final MaterialButton btnBatchMenu;

  @NonNull
  public final MaterialButton btnBrightness;

  @NonNull
  public final MaterialButton btnLeave;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnPause;

  @NonNull
  public final MaterialButton btnRequestJoin;

  @NonNull
  public final MaterialButton btnResume;

  @NonNull
  public final MaterialButton btnRotate0;

  @NonNull
  public final MaterialButton btnRotate180;

  @NonNull
  public final MaterialButton btnRotate270;

  @NonNull
  public final MaterialButton btnRotate90;

  @NonNull
  public final MaterialButton btnSearch;

  @NonNull
  public final MaterialButton btnSendCuGenerated;

  @NonNull
  public final MaterialButton btnSendCuLocal;

  /**
   * Like the buttons, each card field points at the inflated view object itself, because the
   * constructor stores the arguments it receives. Changing a card's visibility or state through
   * this field changes the on-screen view.
   */
  @NonNull
  public final MaterialCardView cardAgent;

  @NonNull
  public final MaterialCardView cardBatch;

  @NonNull
  public final MaterialCardView cardController;

  @NonNull
  public final MaterialCardView cardIdentity;

  @NonNull
  public final MaterialCardView cardLogin;

  @NonNull
  public final MaterialCardView cardRequests;

  @NonNull
  public final MaterialCardView cardSearch;

  @NonNull
  public final TextInputEditText inputSn;

  @NonNull
  public final LinearLayout layoutBatchControls;

  @NonNull
  public final LinearLayout layoutRequestActions;

  @NonNull
  public final LinearProgressIndicator progressBusy;

  /**
   * Bound as a plain RecyclerView with no adapter or layout manager set here. The caller must
   * attach both before any items can appear.
   */
  @NonNull
  public final RecyclerView recyclerMembers;

  @NonNull
  public final SeekBar seekBrightness;

  @NonNull
  public final MaterialSwitch switchAgent;

  @NonNull
  public final MaterialSwitch switchBatchBacklight;

  /**
   * The twelve TextView fields close the list. Field order, lookup order in bind and constructor
   * parameter order all match. Several parameters share a type, so swapping two of them would
   * still compile yet bind the wrong views.
   */
  @NonNull
  public final TextView tvAgentHint;

  @NonNull
  public final TextView tvBatchHint;

  @NonNull
  public final TextView tvBrightnessValue;

  @NonNull
  public final TextView tvCmdResult;

  @NonNull
  public final TextView tvGroupHint;

  @NonNull
  public final TextView tvGroupName;

  @NonNull
  public final TextView tvPermHint;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvRequests;

  @NonNull
  public final TextView tvRole;

  @NonNull
  public final TextView tvSearchResult;

  @NonNull
  public final TextView tvSelected;

  /**
   * Private, so an instance can only be obtained through bind, directly or via inflate. It stores
   * its arguments as given and does no checking of its own, relying on bind to pass only non-null
   * views.
   */
  private FragmentDeviceGroupBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBatchMenu, @NonNull MaterialButton btnBrightness,
      @NonNull MaterialButton btnLeave, @NonNull MaterialButton btnLogin,
      @NonNull MaterialButton btnPause, @NonNull MaterialButton btnRequestJoin,
      @NonNull MaterialButton btnResume, @NonNull MaterialButton btnRotate0,
      @NonNull MaterialButton btnRotate180, @NonNull MaterialButton btnRotate270,
      @NonNull MaterialButton btnRotate90, @NonNull MaterialButton btnSearch,
      @NonNull MaterialButton btnSendCuGenerated, @NonNull MaterialButton btnSendCuLocal,
      @NonNull MaterialCardView cardAgent, @NonNull MaterialCardView cardBatch,
      @NonNull MaterialCardView cardController, @NonNull MaterialCardView cardIdentity,
      @NonNull MaterialCardView cardLogin, @NonNull MaterialCardView cardRequests,
      @NonNull MaterialCardView cardSearch, @NonNull TextInputEditText inputSn,
      @NonNull LinearLayout layoutBatchControls, @NonNull LinearLayout layoutRequestActions,
      @NonNull LinearProgressIndicator progressBusy, @NonNull RecyclerView recyclerMembers,
      @NonNull SeekBar seekBrightness, @NonNull MaterialSwitch switchAgent,
      @NonNull MaterialSwitch switchBatchBacklight, @NonNull TextView tvAgentHint,
      @NonNull TextView tvBatchHint, @NonNull TextView tvBrightnessValue,
      @NonNull TextView tvCmdResult, @NonNull TextView tvGroupHint, @NonNull TextView tvGroupName,
      @NonNull TextView tvPermHint, @NonNull TextView tvProgress, @NonNull TextView tvRequests,
      @NonNull TextView tvRole, @NonNull TextView tvSearchResult, @NonNull TextView tvSelected) {
    this.rootView = rootView;
    this.btnBatchMenu = btnBatchMenu;
    this.btnBrightness = btnBrightness;
    this.btnLeave = btnLeave;
    this.btnLogin = btnLogin;
    this.btnPause = btnPause;
    this.btnRequestJoin = btnRequestJoin;
    this.btnResume = btnResume;
    this.btnRotate0 = btnRotate0;
    this.btnRotate180 = btnRotate180;
    this.btnRotate270 = btnRotate270;
    this.btnRotate90 = btnRotate90;
    this.btnSearch = btnSearch;
    this.btnSendCuGenerated = btnSendCuGenerated;
    this.btnSendCuLocal = btnSendCuLocal;
    this.cardAgent = cardAgent;
    this.cardBatch = cardBatch;
    this.cardController = cardController;
    this.cardIdentity = cardIdentity;
    this.cardLogin = cardLogin;
    this.cardRequests = cardRequests;
    this.cardSearch = cardSearch;
    this.inputSn = inputSn;
    this.layoutBatchControls = layoutBatchControls;
    this.layoutRequestActions = layoutRequestActions;
    this.progressBusy = progressBusy;
    this.recyclerMembers = recyclerMembers;
    this.seekBrightness = seekBrightness;
    this.switchAgent = switchAgent;
    this.switchBatchBacklight = switchBatchBacklight;
    this.tvAgentHint = tvAgentHint;
    this.tvBatchHint = tvBatchHint;
    this.tvBrightnessValue = tvBrightnessValue;
    this.tvCmdResult = tvCmdResult;
    this.tvGroupHint = tvGroupHint;
    this.tvGroupName = tvGroupName;
    this.tvPermHint = tvPermHint;
    this.tvProgress = tvProgress;
    this.tvRequests = tvRequests;
    this.tvRole = tvRole;
    this.tvSearchResult = tvSearchResult;
    this.tvSelected = tvSelected;
  }

  /**
   * Returns the same LinearLayout on every call. The covariant return type saves callers a cast
   * from View.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent. The root element's layout_ attributes therefore have no container to be
   * resolved against, and nothing is attached, so the caller must place the returned root in a
   * hierarchy itself.
   */
  @NonNull
  public static FragmentDeviceGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null whenever attachToParent is true, because the attach step
   * calls parent.addView on it directly.
   */
  @NonNull
  public static FragmentDeviceGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, even when attaching is wanted. This way parent only
    // supplies the root's layout params, and the inflater returns the layout root rather than
    // parent; attaching is then done below by hand.
    View root = inflater.inflate(R.layout.fragment_device_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws only once the root is already inside
    // parent.
    return bind(root);
  }

  /**
   * Works on any root view that holds all 41 ids, whether it came from inflate or from another
   * inflater. Each call returns a new binding, and no view is modified during the lookups.
   */
  @NonNull
  public static FragmentDeviceGroupBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out with its id.
    int id;
    // Worked example: if both cardLogin and tvRole are absent, the checks stop at cardLogin, which
    // is looked up earlier. tvRole is never searched for, so only cardLogin is named in the
    // exception.
    missingId: {
      // id is reassigned before every lookup rather than kept per view. That is what lets the
      // single throw site below report whichever view failed.
      id = R.id.btnBatchMenu;
      // findChildViewById is generic, so the MaterialButton type is enforced by a cast at this
      // assignment. A found view of another type throws ClassCastException instead of taking the
      // null branch.
      MaterialButton btnBatchMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchMenu == null) {
        break missingId;
      }

      id = R.id.btnBrightness;
      MaterialButton btnBrightness = ViewBindings.findChildViewById(rootView, id);
      if (btnBrightness == null) {
        break missingId;
      }

      id = R.id.btnLeave;
      MaterialButton btnLeave = ViewBindings.findChildViewById(rootView, id);
      if (btnLeave == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnPause;
      MaterialButton btnPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPause == null) {
        break missingId;
      }

      id = R.id.btnRequestJoin;
      MaterialButton btnRequestJoin = ViewBindings.findChildViewById(rootView, id);
      if (btnRequestJoin == null) {
        break missingId;
      }

      id = R.id.btnResume;
      MaterialButton btnResume = ViewBindings.findChildViewById(rootView, id);
      if (btnResume == null) {
        break missingId;
      }

      id = R.id.btnRotate0;
      MaterialButton btnRotate0 = ViewBindings.findChildViewById(rootView, id);
      if (btnRotate0 == null) {
        break missingId;
      }

      id = R.id.btnRotate180;
      MaterialButton btnRotate180 = ViewBindings.findChildViewById(rootView, id);
      if (btnRotate180 == null) {
        break missingId;
      }

      id = R.id.btnRotate270;
      MaterialButton btnRotate270 = ViewBindings.findChildViewById(rootView, id);
      if (btnRotate270 == null) {
        break missingId;
      }

      id = R.id.btnRotate90;
      MaterialButton btnRotate90 = ViewBindings.findChildViewById(rootView, id);
      if (btnRotate90 == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      MaterialButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnSendCuGenerated;
      MaterialButton btnSendCuGenerated = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCuGenerated == null) {
        break missingId;
      }

      id = R.id.btnSendCuLocal;
      MaterialButton btnSendCuLocal = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCuLocal == null) {
        break missingId;
      }

      id = R.id.cardAgent;
      MaterialCardView cardAgent = ViewBindings.findChildViewById(rootView, id);
      if (cardAgent == null) {
        break missingId;
      }

      id = R.id.cardBatch;
      MaterialCardView cardBatch = ViewBindings.findChildViewById(rootView, id);
      if (cardBatch == null) {
        break missingId;
      }

      id = R.id.cardController;
      MaterialCardView cardController = ViewBindings.findChildViewById(rootView, id);
      if (cardController == null) {
        break missingId;
      }

      id = R.id.cardIdentity;
      MaterialCardView cardIdentity = ViewBindings.findChildViewById(rootView, id);
      if (cardIdentity == null) {
        break missingId;
      }

      id = R.id.cardLogin;
      MaterialCardView cardLogin = ViewBindings.findChildViewById(rootView, id);
      if (cardLogin == null) {
        break missingId;
      }

      id = R.id.cardRequests;
      MaterialCardView cardRequests = ViewBindings.findChildViewById(rootView, id);
      if (cardRequests == null) {
        break missingId;
      }

      id = R.id.cardSearch;
      MaterialCardView cardSearch = ViewBindings.findChildViewById(rootView, id);
      if (cardSearch == null) {
        break missingId;
      }

      // The only TextInputEditText lookup. An EditText with this id that is not a
      // TextInputEditText would fail the cast at this assignment rather than return null.
      id = R.id.inputSn;
      TextInputEditText inputSn = ViewBindings.findChildViewById(rootView, id);
      if (inputSn == null) {
        break missingId;
      }

      id = R.id.layoutBatchControls;
      LinearLayout layoutBatchControls = ViewBindings.findChildViewById(rootView, id);
      if (layoutBatchControls == null) {
        break missingId;
      }

      id = R.id.layoutRequestActions;
      LinearLayout layoutRequestActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutRequestActions == null) {
        break missingId;
      }

      id = R.id.progressBusy;
      LinearProgressIndicator progressBusy = ViewBindings.findChildViewById(rootView, id);
      if (progressBusy == null) {
        break missingId;
      }

      id = R.id.recyclerMembers;
      RecyclerView recyclerMembers = ViewBindings.findChildViewById(rootView, id);
      if (recyclerMembers == null) {
        break missingId;
      }

      id = R.id.seekBrightness;
      SeekBar seekBrightness = ViewBindings.findChildViewById(rootView, id);
      if (seekBrightness == null) {
        break missingId;
      }

      id = R.id.switchAgent;
      MaterialSwitch switchAgent = ViewBindings.findChildViewById(rootView, id);
      if (switchAgent == null) {
        break missingId;
      }

      id = R.id.switchBatchBacklight;
      MaterialSwitch switchBatchBacklight = ViewBindings.findChildViewById(rootView, id);
      if (switchBatchBacklight == null) {
        break missingId;
      }

      id = R.id.tvAgentHint;
      TextView tvAgentHint = ViewBindings.findChildViewById(rootView, id);
      if (tvAgentHint == null) {
        break missingId;
      }

      id = R.id.tvBatchHint;
      TextView tvBatchHint = ViewBindings.findChildViewById(rootView, id);
      if (tvBatchHint == null) {
        break missingId;
      }

      id = R.id.tvBrightnessValue;
      TextView tvBrightnessValue = ViewBindings.findChildViewById(rootView, id);
      if (tvBrightnessValue == null) {
        break missingId;
      }

      id = R.id.tvCmdResult;
      TextView tvCmdResult = ViewBindings.findChildViewById(rootView, id);
      if (tvCmdResult == null) {
        break missingId;
      }

      id = R.id.tvGroupHint;
      TextView tvGroupHint = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupHint == null) {
        break missingId;
      }

      id = R.id.tvGroupName;
      TextView tvGroupName = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupName == null) {
        break missingId;
      }

      id = R.id.tvPermHint;
      TextView tvPermHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPermHint == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tvRequests;
      TextView tvRequests = ViewBindings.findChildViewById(rootView, id);
      if (tvRequests == null) {
        break missingId;
      }

      id = R.id.tvRole;
      TextView tvRole = ViewBindings.findChildViewById(rootView, id);
      if (tvRole == null) {
        break missingId;
      }

      id = R.id.tvSearchResult;
      TextView tvSearchResult = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchResult == null) {
        break missingId;
      }

      // Last check. Reaching the return below means all 41 lookups succeeded.
      id = R.id.tvSelected;
      TextView tvSelected = ViewBindings.findChildViewById(rootView, id);
      if (tvSelected == null) {
        break missingId;
      }

      // None of the id checks above tests the type of rootView itself. A root of any type other
      // than LinearLayout passes every lookup and fails only here with ClassCastException.
      // Arguments must follow the constructor's parameter order.
      return new FragmentDeviceGroupBinding((LinearLayout) rootView, btnBatchMenu, btnBrightness,
          btnLeave, btnLogin, btnPause, btnRequestJoin, btnResume, btnRotate0, btnRotate180,
          btnRotate270, btnRotate90, btnSearch, btnSendCuGenerated, btnSendCuLocal, cardAgent,
          cardBatch, cardController, cardIdentity, cardLogin, cardRequests, cardSearch, inputSn,
          layoutBatchControls, layoutRequestActions, progressBusy, recyclerMembers, seekBrightness,
          switchAgent, switchBatchBacklight, tvAgentHint, tvBatchHint, tvBrightnessValue,
          tvCmdResult, tvGroupHint, tvGroupName, tvPermHint, tvProgress, tvRequests, tvRole,
          tvSearchResult, tvSelected);
    }
    // Gives the full resource name, e.g. "com.fenranix.cuso4__v1:id/tvRole" for a missing tvRole.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers that want to handle a missing view must catch NullPointerException, because no other
    // exception type is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
