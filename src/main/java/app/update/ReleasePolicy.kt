/*
 * Result of ReleasePolicyParser.parsePolicy: the resolved update URL plus platform entries keyed
 * by their JSON names.
 */
package app.update

internal data class ReleasePolicy(
    val updateUrl: String,
    val platforms: Map<String, ReleasePlatformPolicy>,
)
