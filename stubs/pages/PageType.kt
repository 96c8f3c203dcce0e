package pages

/**
 * Stand-in for Sourcepoint CMP (not served here): which kind of consent message page is asked for. Nothing reads its members.
 */
class PageType
