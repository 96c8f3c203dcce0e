package sessiondata

/**
 * Stand-in for Sourcepoint CMP (not served here): session data held by the consent library (SourceData). Nothing reads its members.
 */
class SourceData
