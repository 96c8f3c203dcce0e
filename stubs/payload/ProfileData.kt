package payload

/**
 * Stand-in for Sourcepoint CMP (not served here): the user's consent profile. Nothing reads its members.
 */
class ProfileData
