package steps

/**
 * One step a consent flow reports while it runs. Used by consent.setup.ConsentService; no members are read yet.
 */
class ConsentStep
