package sections

/**
 * Stand-in for Sourcepoint CMP (not served here): a campaign section (GDPR, CCPA). Nothing reads its members.
 */
class SectionInfo
