package logging

/**
 * Stand-in for Sourcepoint CMP (not served here): the consent library's logger. Nothing reads its members.
 */
interface ConsentLogger
