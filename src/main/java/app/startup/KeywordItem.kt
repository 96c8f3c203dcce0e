/*
 * Holds one keyword string on top of PrivateCtorBase.
 */
package app.startup

class KeywordItem(val keyword: String) : PrivateCtorBase()
