/*
 * Names the startup milestones that StartupLatency timestamps, each reported at most once per
 * start().
 */
package il.co.mimelor.smartglasses

internal enum class StartupStage {
    MIC_TAP,
    TAP_DURING_PREPARATION,
    TAP_AFTER_PREPARATION,
    TAP_WITHOUT_PREPARATION,
    ACTIVITY_CREATED,
    PREPARED_LICENSE_USED,
    RECENT_ISSUER_APPROVAL_USED,
    IDENTITY_BEGIN,
    ID_TOKEN_READY,
    APP_CHECK_READY,
    TOKEN_REQUEST_BEGIN,
    TOKEN_READY,
    WS_OPEN,
    MIC_STARTED,
    FIRST_TRANSCRIPT,
    SERVER_WAIT,
    NETWORK_INITIAL,
    NETWORK_REPLACE,
}
