package xyz.ralrilia.regulib.compose

/**
 * This describes the system navigation bar layout user has configured in Android's settings.
 */
enum class NavigationMode {
    THREE_BUTTON,
    TWO_BUTTON,
    GESTURE,
    /**
     * Used when the configured layout cannot be matched to the other values.
     */
    UNKNOWN
}
