package pages

/**
 * Stand-in for Sourcepoint CMP (not served here): one campaign the user is subscribed to. Nothing reads its members.
 */
class Subscription
