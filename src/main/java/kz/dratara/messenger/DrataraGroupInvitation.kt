/*
 * Models one group-call invitation and decides whether it may ring now or was accepted on this
 * installation and session.
 */
package kz.dratara.messenger

data class DrataraGroupInvitation(
    val invitationId: String,
    val chatId: String,
    val callId: String,
    val callerId: String,
    val callerName: String,
    val chatName: String,
    val isVideo: Boolean,
    val expiresAt: Long,
    val sequence: Long,
    val status: DrataraGroupCallStatus,
    val acceptedSessionId: String? = null,
    val acceptedInstallationId: String? = null
) {
    /**
     * Rings only while still Ringing and expiring within the next minute: with now=0,
     * expiresAt=30000 rings, while 90000 or 0 does not.
     */
    fun canRing(now: Long): Boolean =
        status == DrataraGroupCallStatus.Ringing && expiresAt > now && expiresAt - now <= 60_000L

    /**
     * A null sessionId never matches, even when acceptedSessionId is also null.
     */
    fun acceptedHere(installationId: String, sessionId: String?): Boolean =
        status == DrataraGroupCallStatus.Joined &&
            acceptedInstallationId == installationId &&
            sessionId != null &&
            acceptedSessionId == sessionId
}
