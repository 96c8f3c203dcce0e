package sessiondata

/**
 * Stand-in for Sourcepoint CMP (not served here): session data held by the consent library (AccountData). Nothing reads its members.
 */
class AccountData
