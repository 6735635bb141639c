package com.fenranix.cuso4__v1.glasses

/** Result of the glasses preflight check. */
sealed interface GlassesPreflight {
    data object Ready : GlassesPreflight
    data object NotInstalled : GlassesPreflight
    data object VersionTooLow : GlassesPreflight
    /**
     * Only Error carries data: the throwable that ended the check.
     */
    data class Error(val cause: Throwable) : GlassesPreflight
}
