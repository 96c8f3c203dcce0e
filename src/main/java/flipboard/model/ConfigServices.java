/*
 * Wraps a list of ConfigService entries as a drawer item whose children are the services that
 * ConfigServiceRegistry allows. The filtered list is built on the first getChildren call and kept
 * in the inherited children field.
 */
package flipboard.model;

import flipboard.service.ConfigServiceRegistry;

import java.util.ArrayList;
import java.util.List;

public class ConfigServices extends ContentDrawerListItemBase {
    public List<ConfigService> services;

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // Cached result: once built, later changes to services or to the registry's rules are not
        // seen until children is set back to null.
        if (children != null) {
            return children;
        }
        children = new ArrayList<>();
        // Null services gives an empty, cached list rather than null, so the base isFolder still
        // sees children.
        if (services == null) {
            return children;
        }
        children = new ArrayList<>();
        // Example: with three services, one of which isServiceAllowed rejects, the list holds the
        // other two in their original order.
        for (ConfigService service : services) {
            if (ConfigServiceRegistry.isServiceAllowed(service)) {
                children.add(service);
            }
        }
        return children;
    }

    @Override
    public int getItemType() {
        return 6;
    }
}
