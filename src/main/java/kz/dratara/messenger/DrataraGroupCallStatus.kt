/*
 * Lists the states a group call moves through, from ringing to ended.
 */
package kz.dratara.messenger

enum class DrataraGroupCallStatus { Ringing, Joined, Declined, Expired, Ended }
