package models

/**
 * What the user chose in the consent UI. Used by consent.setup.ConsentService; no members are read yet.
 */
class ConsentResult
