package com.selbelia.mntdisplay.contract

/**
 * The planner's decision.
 * AUTO_ACTIVATE = exactly one valid config and no active display.
 * PICKER = >1 valid config and no active display.
 * NONE_VALID = nothing importable. PIN_REQUIRED = >=1 import would change
 * state once a display is active. NOTHING_TO_DO = all no-op.
 */
enum class ImportMode { AUTO_ACTIVATE, PICKER, NONE_VALID, PIN_REQUIRED, NOTHING_TO_DO }
