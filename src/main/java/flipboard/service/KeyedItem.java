/*
 * Contract for items identified by a string key and an integer version.
 */
package flipboard.service;

public interface KeyedItem {
    String getKey();

    int getVersion();
}
