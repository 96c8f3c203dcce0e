package flipboard.model.flapresponse;

/** Answer of the local lists near a location. */
public class NearbyLocationResponse extends FlipboardBaseResponse {
}
