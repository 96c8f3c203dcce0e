/*
 * A FlagBase whose flag is always set to true.
 */
package flipboard.service

class EnabledFlag : FlagBase(true)
