package com.selbelia.mntdisplay.contract

/**
 * Inputs to validation: the client capability and supported schema version sets
 * and an optional CloudLink template override.
 */
data class ValidationOptions(
    val clientCapabilities: Set<String> = ContractConstants.CLIENT_CAPABILITIES_V1,
    val supportedSchemaVersions: Set<Int> = ContractConstants.SUPPORTED_SCHEMA_VERSIONS,
    val cloudLinkTemplateOverride: String? = null
)
