/*
 * Empty interface that declares no members, usable only as a type marker.
 */
package app.feed

interface PackageItemMarker
