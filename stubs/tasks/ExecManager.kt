package tasks

/**
 * Stand-in for Sourcepoint CMP (not served here): the consent library's executor of background and main-thread work. Nothing reads its members.
 */
interface ExecManager
