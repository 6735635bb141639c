package com.fenranix.cuso4__v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenranix.cuso4__v1.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

/**
 * References for the activity_login layout: the header, the busy bar and the three form pages
 * (login, register, reset password). Every field is non-null since bind builds an instance only
 * after all twenty-seven views are found.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnLater;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnRegToLogin;

  @NonNull
  public final MaterialButton btnRegister;

  @NonNull
  public final MaterialButton btnResetSubmit;

  @NonNull
  public final MaterialButton btnResetToLogin;

  @NonNull
  public final MaterialButton btnSendCode;

  @NonNull
  public final MaterialButton btnSendResetCode;

  @NonNull
  public final MaterialButton btnToRegister;

  @NonNull
  public final MaterialButton btnToReset;

  @NonNull
  public final TextInputEditText inputCode;

  @NonNull
  public final TextInputEditText inputEmail;

  @NonNull
  public final TextInputEditText inputId;

  @NonNull
  public final TextInputEditText inputNewPassword;

  @NonNull
  public final TextInputEditText inputNewPassword2;

  @NonNull
  public final TextInputEditText inputPassword;

  @NonNull
  public final TextInputEditText inputPassword2;

  @NonNull
  public final TextInputEditText inputPasswordReg;

  @NonNull
  public final TextInputEditText inputResetCode;

  @NonNull
  public final TextInputEditText inputResetEmail;

  @NonNull
  public final TextInputEditText inputUsername;

  @NonNull
  public final LinearLayout pageLogin;

  @NonNull
  public final LinearLayout pageRegister;

  @NonNull
  public final LinearLayout pageReset;

  @NonNull
  public final LinearProgressIndicator progressBusy;

  @NonNull
  public final TextView tvTitle;

  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnLater, @NonNull MaterialButton btnLogin,
      @NonNull MaterialButton btnRegToLogin, @NonNull MaterialButton btnRegister,
      @NonNull MaterialButton btnResetSubmit, @NonNull MaterialButton btnResetToLogin,
      @NonNull MaterialButton btnSendCode, @NonNull MaterialButton btnSendResetCode,
      @NonNull MaterialButton btnToRegister, @NonNull MaterialButton btnToReset,
      @NonNull TextInputEditText inputCode, @NonNull TextInputEditText inputEmail,
      @NonNull TextInputEditText inputId, @NonNull TextInputEditText inputNewPassword,
      @NonNull TextInputEditText inputNewPassword2, @NonNull TextInputEditText inputPassword,
      @NonNull TextInputEditText inputPassword2, @NonNull TextInputEditText inputPasswordReg,
      @NonNull TextInputEditText inputResetCode, @NonNull TextInputEditText inputResetEmail,
      @NonNull TextInputEditText inputUsername, @NonNull LinearLayout pageLogin,
      @NonNull LinearLayout pageRegister, @NonNull LinearLayout pageReset,
      @NonNull LinearProgressIndicator progressBusy, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnLater = btnLater;
    this.btnLogin = btnLogin;
    this.btnRegToLogin = btnRegToLogin;
    this.btnRegister = btnRegister;
    this.btnResetSubmit = btnResetSubmit;
    this.btnResetToLogin = btnResetToLogin;
    this.btnSendCode = btnSendCode;
    this.btnSendResetCode = btnSendResetCode;
    this.btnToRegister = btnToRegister;
    this.btnToReset = btnToReset;
    this.inputCode = inputCode;
    this.inputEmail = inputEmail;
    this.inputId = inputId;
    this.inputNewPassword = inputNewPassword;
    this.inputNewPassword2 = inputNewPassword2;
    this.inputPassword = inputPassword;
    this.inputPassword2 = inputPassword2;
    this.inputPasswordReg = inputPasswordReg;
    this.inputResetCode = inputResetCode;
    this.inputResetEmail = inputResetEmail;
    this.inputUsername = inputUsername;
    this.pageLogin = pageLogin;
    this.pageRegister = pageRegister;
    this.pageReset = pageReset;
    this.progressBusy = progressBusy;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false so the layout root, not the parent, reaches bind; the parent only supplies
    // matching LayoutParams.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnLater;
      MaterialButton btnLater = ViewBindings.findChildViewById(rootView, id);
      if (btnLater == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnRegToLogin;
      MaterialButton btnRegToLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnRegToLogin == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      MaterialButton btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btnResetSubmit;
      MaterialButton btnResetSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnResetSubmit == null) {
        break missingId;
      }

      id = R.id.btnResetToLogin;
      MaterialButton btnResetToLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnResetToLogin == null) {
        break missingId;
      }

      id = R.id.btnSendCode;
      MaterialButton btnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCode == null) {
        break missingId;
      }

      id = R.id.btnSendResetCode;
      MaterialButton btnSendResetCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendResetCode == null) {
        break missingId;
      }

      id = R.id.btnToRegister;
      MaterialButton btnToRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnToRegister == null) {
        break missingId;
      }

      id = R.id.btnToReset;
      MaterialButton btnToReset = ViewBindings.findChildViewById(rootView, id);
      if (btnToReset == null) {
        break missingId;
      }

      id = R.id.inputCode;
      TextInputEditText inputCode = ViewBindings.findChildViewById(rootView, id);
      if (inputCode == null) {
        break missingId;
      }

      id = R.id.inputEmail;
      TextInputEditText inputEmail = ViewBindings.findChildViewById(rootView, id);
      if (inputEmail == null) {
        break missingId;
      }

      id = R.id.inputId;
      TextInputEditText inputId = ViewBindings.findChildViewById(rootView, id);
      if (inputId == null) {
        break missingId;
      }

      id = R.id.inputNewPassword;
      TextInputEditText inputNewPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputNewPassword == null) {
        break missingId;
      }

      id = R.id.inputNewPassword2;
      TextInputEditText inputNewPassword2 = ViewBindings.findChildViewById(rootView, id);
      if (inputNewPassword2 == null) {
        break missingId;
      }

      id = R.id.inputPassword;
      TextInputEditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.inputPassword2;
      TextInputEditText inputPassword2 = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword2 == null) {
        break missingId;
      }

      id = R.id.inputPasswordReg;
      TextInputEditText inputPasswordReg = ViewBindings.findChildViewById(rootView, id);
      if (inputPasswordReg == null) {
        break missingId;
      }

      id = R.id.inputResetCode;
      TextInputEditText inputResetCode = ViewBindings.findChildViewById(rootView, id);
      if (inputResetCode == null) {
        break missingId;
      }

      id = R.id.inputResetEmail;
      TextInputEditText inputResetEmail = ViewBindings.findChildViewById(rootView, id);
      if (inputResetEmail == null) {
        break missingId;
      }

      id = R.id.inputUsername;
      TextInputEditText inputUsername = ViewBindings.findChildViewById(rootView, id);
      if (inputUsername == null) {
        break missingId;
      }

      id = R.id.pageLogin;
      LinearLayout pageLogin = ViewBindings.findChildViewById(rootView, id);
      if (pageLogin == null) {
        break missingId;
      }

      id = R.id.pageRegister;
      LinearLayout pageRegister = ViewBindings.findChildViewById(rootView, id);
      if (pageRegister == null) {
        break missingId;
      }

      id = R.id.pageReset;
      LinearLayout pageReset = ViewBindings.findChildViewById(rootView, id);
      if (pageReset == null) {
        break missingId;
      }

      id = R.id.progressBusy;
      LinearProgressIndicator progressBusy = ViewBindings.findChildViewById(rootView, id);
      if (progressBusy == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new ActivityLoginBinding((LinearLayout) rootView, btnBack, btnLater, btnLogin,
          btnRegToLogin, btnRegister, btnResetSubmit, btnResetToLogin, btnSendCode,
          btnSendResetCode, btnToRegister, btnToReset, inputCode, inputEmail, inputId,
          inputNewPassword, inputNewPassword2, inputPassword, inputPassword2, inputPasswordReg,
          inputResetCode, inputResetEmail, inputUsername, pageLogin, pageRegister, pageReset,
          progressBusy, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
