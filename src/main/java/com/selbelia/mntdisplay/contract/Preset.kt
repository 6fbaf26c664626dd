package com.selbelia.mntdisplay.contract

/** The connection presets, each with the exact string that names it in a config file. */
enum class Preset(val wireValue: String) {
    CLOUDLINK("cloudlink"),
    HOSTED("hosted"),
    LOCAL("local"),
    CUSTOM("custom");

    companion object {
        /** The preset named exactly (case-sensitive) by [value], or null when none is. */
        fun fromWireValue(value: String): Preset? = entries.firstOrNull { it.wireValue == value }
    }
}
