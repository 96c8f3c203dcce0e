/*
 * Links produced for sharing an item. The transient fields carry local share data and are left out
 * of Java serialization.
 */
package flipboard.sharepackages;

import android.net.Uri;

import json.BaseModel;

public final class SharePackage extends BaseModel {

    public String id;
    public String shortURL;
    public String shortFlipboardPreviewUrl;
    public String sourceURL;

    // Transient fields.
    public transient String sectionUrl;
    public transient String text;
    public transient Uri imageUri;
}
