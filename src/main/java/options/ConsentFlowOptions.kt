package options

/**
 * Options for building a consent flow. Used by consent.setup.ConsentService; no members are read yet.
 */
class ConsentFlowOptions
