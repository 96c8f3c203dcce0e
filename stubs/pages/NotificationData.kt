package pages

/**
 * Stand-in for Sourcepoint CMP (not served here): the consent messages waiting for the user. Nothing reads its members.
 */
class NotificationData
