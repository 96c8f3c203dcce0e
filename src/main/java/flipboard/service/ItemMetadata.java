/*
 * Holds a JSON map of extra data for a KeyedItem, read lazily from the table for the item's key,
 * in the row whose id is the item's version. getMetadata starts the load on first use, and equals
 * and hashCode go through it. toString shows "<not loaded>" instead of triggering a load.
 */
package flipboard.service;

import androidx.collection.ArrayMap;

import dk.CollectionUtils;
import dk.StringFormatter;

import flipboard.util.FlipLogger;

import java.util.Map;

import json.JsonUtil;

/**
 * Metadata is loaded from the database on demand.
 */
public class ItemMetadata {

    static final FlipLogger log = FlipboardManager.getInstance().getLogger();

    KeyedItem source;
    Map<String, Object> metadata;

    public ItemMetadata(KeyedItem source) {
        this.source = source;
    }

    private Map<String, Object> getMetadata() {
        if (metadata == null) {
            loadMetadata();
        }
        return metadata;
    }

    private void loadMetadata() {
        // initialize parses the row's metadata blob. If the query throws or finds no row, it still
        // ends with an empty map, so later getMetadata calls do not start another load.
        FlipboardManager.getInstance().queryTable(source.getKey(), new DatabaseHandler() {
            @Override
            public void initialize() {
                try {
                    String sql = StringFormatter.format("select metadata from %s where id=?", tableName);
                    runQuery(sql, String.valueOf(source.getVersion()));
                    if (cursor.moveToNext()) {
                        byte[] record = getBlob("metadata");
                        parseMetadata(record);
                    }
                } catch (Exception e) {
                    log.warn("Unexpected exception: %s loading %s.%d.metadata", e, tableName, source.getVersion());
                }
                if (metadata == null) {
                    metadata = new ArrayMap<>();
                }
            }
        });
    }

    public Map<String, Object> getMetadataValue(String key) {
        return CollectionUtils.getMap(getMetadata(), key);
    }

    /**
     * A null blob becomes an empty map; otherwise the JSON bytes are parsed into a Map.
     */
    public void parseMetadata(byte[] record) {
        if (record != null) {
            this.metadata = JsonUtil.fromJson(record, Map.class);
        } else {
            this.metadata = new ArrayMap<>();
        }
    }

    @Override
    public boolean equals(Object object) {
        // Compares loaded maps, so calling it can make both sides load from the database.
        return (object instanceof ItemMetadata) && getMetadata().equals(((ItemMetadata) object).getMetadata());
    }

    @Override
    public int hashCode() {
        return getMetadata().hashCode();
    }

    @Override
    public String toString() {
        return (metadata == null) ? "<not loaded>" : JsonUtil.toJson(metadata);
    }
}
