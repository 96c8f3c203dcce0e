package storage

/**
 * Stand-in for Sourcepoint CMP (not served here): the consent library's local storage of consent data. Nothing reads its members.
 */
interface DataStorage
