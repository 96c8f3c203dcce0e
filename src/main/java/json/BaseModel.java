package json;

/**
 * Base of the app's JSON models: fields map to JSON keys (renamed with od.JsonName, transient
 * fields skipped) and the text form of a model is its JSON.
 */
public class BaseModel {
    @Override
    public String toString() {
        return JsonUtil.toJson(this);
    }
}
