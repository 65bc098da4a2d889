package com.android.privatespace

/** The screen or dialog that [PrivateSpaceViewModel] asks the activity to show. */
enum class PrivateSpaceUiState {
    STARTED,
    FINISHED,
    SHOW_DOCUMENT_PICKER,
    SHOW_MOVE_FILES_DIALOG,
    SHOW_TRANSFER_IN_PROGRESS_DIALOG,
    SHOW_TOO_MANY_FILES_SELECTED_DIALOG,
    SHOW_ABOVE_FILE_SIZE_LIMITS_DIALOG,
    SHOW_NOT_ENOUGH_SPACE_DIALOG,
}
