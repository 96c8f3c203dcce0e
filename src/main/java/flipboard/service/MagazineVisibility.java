package flipboard.service;

import com.google.gson.annotations.SerializedName;

/**
 * Who can see a magazine. The server reads and writes the {@link #key} ("public" or "private"),
 * both in JSON and in request parameters, so {@link #toString()} gives the key too.
 */
public enum MagazineVisibility {
    @SerializedName("public")
    publicMagazine("public"),
    @SerializedName("private")
    privateMagazine("private");

    public final String key;

    MagazineVisibility(String key) {
        this.key = key;
    }

    /**
     * The visibility whose key is the given one, or null for an unknown or null key.
     */
    public static MagazineVisibility fromKey(String key) {
        for (MagazineVisibility visibility : values()) {
            if (visibility.key.equals(key)) {
                return visibility;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return key;
    }
}
