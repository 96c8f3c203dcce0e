package utils

/**
 * Stand-in for Sourcepoint CMP (not served here): the consent library's consent helper functions. Nothing reads its members.
 */
interface ConsentManagerUtils
