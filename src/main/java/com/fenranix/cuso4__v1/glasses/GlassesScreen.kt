package com.fenranix.cuso4__v1.glasses

sealed interface GlassesScreen {
    /**
     * Every id is lowercase, so it round-trips through fromId. Notice comes back with the notice
     * argument instead of its own text.
     */
    val id: String

    data object Camera : GlassesScreen {
        override val id: String = "camera"
    }

    data object Status : GlassesScreen {
        override val id: String = "status"
    }

    data class Switch(val highlight: Int = 0) : GlassesScreen {
        override val id: String = "switch"

        /**
         * Clamps only from below: -3 gives 0, and large values pass unchanged.
         */
        fun normalizedHighlight(): Int = highlight.coerceAtLeast(0)
    }

    data class Devices(val page: Int = 0) : GlassesScreen {
        override val id: String = "devices"

        /**
         * Negative pages become 0. No upper limit is applied here.
         */
        fun normalizedPage(): Int = page.coerceAtLeast(0)
    }

    data object Sleep : GlassesScreen {
        override val id: String = "sleep"
    }

    // Отдельный экран для случая, когда устройство не подключено.
    data object NoDevice : GlassesScreen {
        override val id: String = "no_device"
    }

    data class Notice(val text: GlassesText) : GlassesScreen {
        override val id: String = "notice"
    }

    /**
     * Input is trimmed and lowercased, so " Camera " parses. Both "no_device" and "nodevice" give
     * NoDevice, and Switch and Devices return at 0.
     */
    companion object {
        // Восстанавливаем экран по идентификатору. notice несёт произвольный
        // текст, поэтому он передаётся отдельно, а для остальных экранов —
        // фиксированная заготовка. Неизвестный идентификатор даёт null, а не
        // exception.
        fun fromId(
            raw: String?,
            notice: GlassesText = GlassesText(0),
        ): GlassesScreen? = when (raw?.trim()?.lowercase()) {
            "camera" -> Camera
            "status" -> Status
            "switch" -> Switch()
            "devices" -> Devices()
            "sleep" -> Sleep
            "notice" -> Notice(notice)
            "no_device", "nodevice" -> NoDevice
            else -> null
        }
    }
}
