package config

/** Where the app's Flap server is, as the settings choose it. */
interface ServerConfig : FlapConfigProvider
