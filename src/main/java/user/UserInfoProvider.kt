package user

/** The signed-in user as the network layer sees it. */
interface UserInfoProvider {
    val userId: String
    val tuuid: String
    val debugIdPrefix: String
}
