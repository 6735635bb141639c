/*
 * Holds typed references to the views of the activity_profile layout, so the profile screen can
 * read its text inputs and update its labels without repeated lookups. A caller either uses
 * inflate, which builds the layout and passes its root to bind, or calls bind directly on a view
 * tree already built from that layout. bind looks up each child view by id, and only when every
 * lookup succeeds does it call the private constructor, so each public field of a returned
 * instance is non-null. The ScrollView root is kept private and reached through getRoot.
 */
package com.fenranix.cuso4__v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenranix.cuso4__v1.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Instances can only be obtained from the static inflate and bind methods, because the constructor
 * is private.
 */
public final class ActivityProfileBinding implements ViewBinding {
/**
 * The outermost view of the layout, cast to ScrollView in bind. It is private, so callers reach it
 * only through getRoot, which the ViewBinding interface requires.
 */
@NonNull
private final ScrollView rootView;

/**
 * Each public view field below is final and set once by the constructor from a successful lookup
 * in bind, so it stays the same object for the life of this binding and needs no null check.
 */
@NonNull
public final ImageButton btnBack;

@NonNull
public final MaterialButton btnChangeEmail;

@NonNull
public final MaterialButton btnChangePassword;

@NonNull
public final MaterialButton btnClaimDevice;

@NonNull
public final MaterialButton btnFeedback;

@NonNull
public final MaterialButton btnLogout;

@NonNull
public final MaterialButton btnSaveNickname;

@NonNull
public final MaterialButton btnSendEmailCode;

@NonNull
public final MaterialButton btnSendPwdCode;

@NonNull
public final MaterialCardView cardNotice;

@NonNull
public final TextInputEditText inputEmailCode;

@NonNull
public final TextInputEditText inputNewEmail;

@NonNull
public final TextInputEditText inputNewPwd;

@NonNull
public final TextInputEditText inputNewPwd2;

@NonNull
public final TextInputEditText inputNickname;

@NonNull
public final TextInputEditText inputPwdCode;

@NonNull
public final TextInputEditText inputPwdEmail;

@NonNull
public final LinearProgressIndicator progressBusy;

@NonNull
public final RecyclerView recyclerDevices;

@NonNull
public final TextView textDevicesEmpty;

@NonNull
public final TextView tvAvatar;

@NonNull
public final TextView tvCreatedAt;

@NonNull
public final TextView tvDisplayName;

@NonNull
public final TextView tvEmail;

@NonNull
public final TextView tvNotice;

@NonNull
public final TextView tvTitle;

@NonNull
public final TextView tvTokenExpires;

@NonNull
public final TextView tvUsername;

/**
 * Being private, this is reached only from bind after all lookups have passed. It only stores the
 * references in the order bind found them and does no checking of its own.
 */
private ActivityProfileBinding(@NonNull ScrollView rootView, @NonNull ImageButton btnBack,
    @NonNull MaterialButton btnChangeEmail, @NonNull MaterialButton btnChangePassword,
    @NonNull MaterialButton btnClaimDevice, @NonNull MaterialButton btnFeedback,
    @NonNull MaterialButton btnLogout, @NonNull MaterialButton btnSaveNickname,
    @NonNull MaterialButton btnSendEmailCode, @NonNull MaterialButton btnSendPwdCode,
    @NonNull MaterialCardView cardNotice, @NonNull TextInputEditText inputEmailCode,
    @NonNull TextInputEditText inputNewEmail, @NonNull TextInputEditText inputNewPwd,
    @NonNull TextInputEditText inputNewPwd2, @NonNull TextInputEditText inputNickname,
    @NonNull TextInputEditText inputPwdCode, @NonNull TextInputEditText inputPwdEmail,
    @NonNull LinearProgressIndicator progressBusy, @NonNull RecyclerView recyclerDevices,
    @NonNull TextView textDevicesEmpty, @NonNull TextView tvAvatar, @NonNull TextView tvCreatedAt,
    @NonNull TextView tvDisplayName, @NonNull TextView tvEmail, @NonNull TextView tvNotice,
    @NonNull TextView tvTitle, @NonNull TextView tvTokenExpires, @NonNull TextView tvUsername) {
  this.rootView = rootView;
  this.btnBack = btnBack;
  this.btnChangeEmail = btnChangeEmail;
  this.btnChangePassword = btnChangePassword;
  this.btnClaimDevice = btnClaimDevice;
  this.btnFeedback = btnFeedback;
  this.btnLogout = btnLogout;
  this.btnSaveNickname = btnSaveNickname;
  this.btnSendEmailCode = btnSendEmailCode;
  this.btnSendPwdCode = btnSendPwdCode;
  this.cardNotice = cardNotice;
  this.inputEmailCode = inputEmailCode;
  this.inputNewEmail = inputNewEmail;
  this.inputNewPwd = inputNewPwd;
  this.inputNewPwd2 = inputNewPwd2;
  this.inputNickname = inputNickname;
  this.inputPwdCode = inputPwdCode;
  this.inputPwdEmail = inputPwdEmail;
  this.progressBusy = progressBusy;
  this.recyclerDevices = recyclerDevices;
  this.textDevicesEmpty = textDevicesEmpty;
  this.tvAvatar = tvAvatar;
  this.tvCreatedAt = tvCreatedAt;
  this.tvDisplayName = tvDisplayName;
  this.tvEmail = tvEmail;
  this.tvNotice = tvNotice;
  this.tvTitle = tvTitle;
  this.tvTokenExpires = tvTokenExpires;
  this.tvUsername = tvUsername;
}

@Override
@NonNull
public ScrollView getRoot() {
  // Returns the same root object that was handed to bind, so adding it to a hierarchy brings along
  // every view these fields point to.
  return rootView;
}

@NonNull
public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
  // Passing a null parent means nothing is attached, and the root's layout_ attributes from the
  // XML are not turned into layout parameters for any container.
  return inflate(inflater, null, false);
}

@NonNull
public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // attachToRoot is passed as false because LayoutInflater.inflate would otherwise return the
  // parent instead of the layout root, and bind needs the root. Supplying parent still lets the
  // root's layout parameters be built for that parent's type.
  View root = inflater.inflate(R.layout.activity_profile, parent, false);
  // Attaching is done by hand after inflation. This branch calls addView on parent, so it needs a
  // non-null parent whenever attachToParent is true.
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static ActivityProfileBinding bind(@NonNull View rootView) {
  // Each lookup records its id so that a missing view can be reported by name.
  int id;
  // A failed lookup uses break to leave this labeled block, skipping the return and falling to the
  // throw below while id still holds the id that was not found. Lookups run in a fixed order and
  // stop at the first miss, so only one missing view is reported even when several are absent.
  missingId: {
    id = R.id.btnBack;
    // findChildViewById searches the views below rootView and returns null when none has this id.
    // The result is assigned straight to the declared type, so a view of another class with this
    // id throws ClassCastException here rather than yielding null.
    ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
    if (btnBack == null) {
      break missingId;
    }

    id = R.id.btnChangeEmail;
    MaterialButton btnChangeEmail = ViewBindings.findChildViewById(rootView, id);
    if (btnChangeEmail == null) {
      break missingId;
    }

    id = R.id.btnChangePassword;
    MaterialButton btnChangePassword = ViewBindings.findChildViewById(rootView, id);
    if (btnChangePassword == null) {
      break missingId;
    }

    id = R.id.btnClaimDevice;
    MaterialButton btnClaimDevice = ViewBindings.findChildViewById(rootView, id);
    if (btnClaimDevice == null) {
      break missingId;
    }

    id = R.id.btnFeedback;
    MaterialButton btnFeedback = ViewBindings.findChildViewById(rootView, id);
    if (btnFeedback == null) {
      break missingId;
    }

    id = R.id.btnLogout;
    MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
    if (btnLogout == null) {
      break missingId;
    }

    id = R.id.btnSaveNickname;
    MaterialButton btnSaveNickname = ViewBindings.findChildViewById(rootView, id);
    if (btnSaveNickname == null) {
      break missingId;
    }

    id = R.id.btnSendEmailCode;
    MaterialButton btnSendEmailCode = ViewBindings.findChildViewById(rootView, id);
    if (btnSendEmailCode == null) {
      break missingId;
    }

    id = R.id.btnSendPwdCode;
    MaterialButton btnSendPwdCode = ViewBindings.findChildViewById(rootView, id);
    if (btnSendPwdCode == null) {
      break missingId;
    }

    id = R.id.cardNotice;
    MaterialCardView cardNotice = ViewBindings.findChildViewById(rootView, id);
    if (cardNotice == null) {
      break missingId;
    }

    id = R.id.inputEmailCode;
    TextInputEditText inputEmailCode = ViewBindings.findChildViewById(rootView, id);
    if (inputEmailCode == null) {
      break missingId;
    }

    id = R.id.inputNewEmail;
    TextInputEditText inputNewEmail = ViewBindings.findChildViewById(rootView, id);
    if (inputNewEmail == null) {
      break missingId;
    }

    id = R.id.inputNewPwd;
    TextInputEditText inputNewPwd = ViewBindings.findChildViewById(rootView, id);
    if (inputNewPwd == null) {
      break missingId;
    }

    id = R.id.inputNewPwd2;
    TextInputEditText inputNewPwd2 = ViewBindings.findChildViewById(rootView, id);
    if (inputNewPwd2 == null) {
      break missingId;
    }

    id = R.id.inputNickname;
    TextInputEditText inputNickname = ViewBindings.findChildViewById(rootView, id);
    if (inputNickname == null) {
      break missingId;
    }

    id = R.id.inputPwdCode;
    TextInputEditText inputPwdCode = ViewBindings.findChildViewById(rootView, id);
    if (inputPwdCode == null) {
      break missingId;
    }

    id = R.id.inputPwdEmail;
    TextInputEditText inputPwdEmail = ViewBindings.findChildViewById(rootView, id);
    if (inputPwdEmail == null) {
      break missingId;
    }

    id = R.id.progressBusy;
    LinearProgressIndicator progressBusy = ViewBindings.findChildViewById(rootView, id);
    if (progressBusy == null) {
      break missingId;
    }

    id = R.id.recyclerDevices;
    RecyclerView recyclerDevices = ViewBindings.findChildViewById(rootView, id);
    if (recyclerDevices == null) {
      break missingId;
    }

    id = R.id.textDevicesEmpty;
    TextView textDevicesEmpty = ViewBindings.findChildViewById(rootView, id);
    if (textDevicesEmpty == null) {
      break missingId;
    }

    id = R.id.tvAvatar;
    TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
    if (tvAvatar == null) {
      break missingId;
    }

    id = R.id.tvCreatedAt;
    TextView tvCreatedAt = ViewBindings.findChildViewById(rootView, id);
    if (tvCreatedAt == null) {
      break missingId;
    }

    id = R.id.tvDisplayName;
    TextView tvDisplayName = ViewBindings.findChildViewById(rootView, id);
    if (tvDisplayName == null) {
      break missingId;
    }

    id = R.id.tvEmail;
    TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
    if (tvEmail == null) {
      break missingId;
    }

    id = R.id.tvNotice;
    TextView tvNotice = ViewBindings.findChildViewById(rootView, id);
    if (tvNotice == null) {
      break missingId;
    }

    id = R.id.tvTitle;
    TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
    if (tvTitle == null) {
      break missingId;
    }

    id = R.id.tvTokenExpires;
    TextView tvTokenExpires = ViewBindings.findChildViewById(rootView, id);
    if (tvTokenExpires == null) {
      break missingId;
    }

    id = R.id.tvUsername;
    TextView tvUsername = ViewBindings.findChildViewById(rootView, id);
    if (tvUsername == null) {
      break missingId;
    }

    // This is reached only when every lookup above succeeded. The cast requires the view passed to
    // bind to be the ScrollView at the top of the layout; any other root type throws
    // ClassCastException.
    return new ActivityProfileBinding((ScrollView) rootView, btnBack, btnChangeEmail,
        btnChangePassword, btnClaimDevice, btnFeedback, btnLogout, btnSaveNickname, btnSendEmailCode,
        btnSendPwdCode, cardNotice, inputEmailCode, inputNewEmail, inputNewPwd, inputNewPwd2,
        inputNickname, inputPwdCode, inputPwdEmail, progressBusy, recyclerDevices, textDevicesEmpty,
        tvAvatar, tvCreatedAt, tvDisplayName, tvEmail, tvNotice, tvTitle, tvTokenExpires,
        tvUsername);
  }
  // getResourceName turns the int id into its full resource name, so the message names the view.
  // For example, a tree lacking tvUsername produces a message ending in id/tvUsername.
  String missingId = rootView.getResources().getResourceName(id);
  // Throwing here instead of returning null means callers never get a partly bound object. A
  // layout mismatch therefore fails at bind time, not later at the first use of a field.
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
