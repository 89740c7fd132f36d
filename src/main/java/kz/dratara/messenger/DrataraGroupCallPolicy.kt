/*
 * Checks group-call invitations and decides whether an incoming update may replace the stored one,
 * plus when ringing or a confirmation lease has lapsed.
 */
package kz.dratara.messenger

import java.util.UUID

import kotlin.text.Regex

object DrataraGroupCallPolicy {
  const val LEASE_MS=75_000L
  private val uuid=Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
  /**
   * Requires 8-4-4-4-12 hex text in either case; null fails.
   */
  fun validId(value:String?)=value!=null&&value.matches(uuid)&&UUID.fromString(value)!=UUID(0,0)
  fun valid(invitation:DrataraGroupInvitation)=listOf(invitation.invitationId,invitation.chatId,invitation.callId,invitation.callerId).all(::validId)&&invitation.sequence>=1&&invitation.expiresAt>0&&invitation.callerName.length in 1..300&&invitation.chatName.length in 1..300&&(invitation.acceptedSessionId==null||validId(invitation.acceptedSessionId))&&(invitation.acceptedInstallationId==null||validId(invitation.acceptedInstallationId))
  fun terminal(status:DrataraGroupCallStatus)=status in setOf(DrataraGroupCallStatus.Declined,DrataraGroupCallStatus.Expired,DrataraGroupCallStatus.Ended)
  /**
   * A joined call with an answer deadline is judged by that deadline, otherwise by ring expiry;
   * equality counts as expired, so ringExpiresAt=1000 at now=1000 is expired.
   */
  fun pendingExpired(status:DrataraGroupCallStatus,ringExpiresAt:Long,answerDeadline:Long?,now:Long)=if(status==DrataraGroupCallStatus.Joined&&answerDeadline!=null)answerDeadline<=now else ringExpiresAt<=now
  fun acceptUpdate(previous:DrataraGroupInvitation?,next:DrataraGroupInvitation,now:Long):Boolean{
    if(!valid(next))return false
    if(next.status==DrataraGroupCallStatus.Ringing&&!next.canRing(now))return false
    if(previous==null)return true
    // Updates for a different invitation, call, chat or caller are refused.
    if(previous.invitationId!=next.invitationId||previous.callId!=next.callId||previous.chatId!=next.chatId||previous.callerId!=next.callerId)return false
    // Sequence must strictly grow and terminal states cannot revert: previous Ended at 5 rejects
    // Ringing at 6.
    if(next.sequence<=previous.sequence||(terminal(previous.status)&&!terminal(next.status)))return false
    return !(previous.status==DrataraGroupCallStatus.Joined&&next.status==DrataraGroupCallStatus.Ringing)
  }
  /**
   * A clock that moved backwards counts as expired; last=10_000 stays valid at 85_000 and expires
   * at 85_001.
   */
  fun leaseExpired(lastConfirmedElapsed:Long,nowElapsed:Long)=nowElapsed<lastConfirmedElapsed||nowElapsed-lastConfirmedElapsed>LEASE_MS
}
