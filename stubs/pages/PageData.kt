package pages

/**
 * Stand-in for Sourcepoint CMP (not served here): one consent message page. Nothing reads its members.
 */
class PageData
