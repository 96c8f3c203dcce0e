package config

/**
 * Stand-in for Sourcepoint CMP (not served here): the list of campaign sections a session holds for one section. Nothing reads its members.
 */
class SectionList
