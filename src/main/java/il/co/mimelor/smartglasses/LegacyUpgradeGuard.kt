/*
 * True when local signs of an earlier install or license exist but the server has no record.
 */
package il.co.mimelor.smartglasses

fun requiresVerifiedLegacyMigration(
    hasPriorInstall: Boolean,
    hasLicenseEvidence: Boolean,
    serverHasRecord: Boolean,
): Boolean = (hasPriorInstall || hasLicenseEvidence) && !serverHasRecord
