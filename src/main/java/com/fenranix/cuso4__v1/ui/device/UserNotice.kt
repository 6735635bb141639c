/*
 * A message string resource with an optional title, where a null titleRes means no title.
 */
package com.fenranix.cuso4__v1.ui.device

import androidx.annotation.StringRes

data class UserNotice(@StringRes val titleRes: Int?, @StringRes val messageRes: Int)
