package config

/** Screen facts sent with every Flap request ("screensize" and "variant" query values). */
interface DisplayConfigProvider {
    val screenSize: String
    val variant: String
}
