package models

/**
 * The consent configuration a consent flow produces. Used by consent.setup.ConsentService; no members are read yet.
 */
class ConsentConfig
