package models

/**
 * A request to show the consent UI. Used by consent.setup.ConsentService; no members are read yet.
 */
class ConsentRequest
