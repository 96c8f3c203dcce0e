/*
 * EmptyState subclasses PrivateCtorBase and adds no members.
 */
package app.startup

class EmptyState : PrivateCtorBase()
