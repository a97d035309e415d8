package com.zenvibex.marketing

/**
 * Result of claiming an invite.
 *
 * Only [Ok] carries the awarded points; the other cases describe why the claim did not succeed.
 */
sealed class InviteOutcome {
    /**
     * The claim succeeded; holds the same three fields as [ClaimInviteResponse], so keep both in
     * step when one changes.
     */
    data class Ok(
        val points: Int,
        val sharerRewarded: Boolean,
        val message: String,
    ) : InviteOutcome()

    /** The claim was refused; [code] is the reason given. */
    data class Rejected(val code: String, val message: String) : InviteOutcome()

    /** The claim could not be delivered; [detail] describes what went wrong. */
    data class Unreachable(val detail: String) : InviteOutcome()
}
