package com.android.privatespace

/** One-off events that [PrivateSpaceViewModel] sends to the activity. */
enum class PrivateSpaceUIEvent {
    SHOW_CANNOT_TRANSFER_FROM_SAME_USER_TOAST,
}
