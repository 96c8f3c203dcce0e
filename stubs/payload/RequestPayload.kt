package payload

/**
 * Stand-in for Sourcepoint CMP (not served here): the body of a request to the consent service. Nothing reads its members.
 */
class RequestPayload
