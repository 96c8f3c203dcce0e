package config

/**
 * Stand-in for Sourcepoint CMP (not served here): the consent library's account and campaign configuration. Nothing reads its members.
 */
class SpConfig
