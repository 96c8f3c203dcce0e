package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** Answer of packages/listPackages. */
public class ListStoryboardsResponse extends FlipboardBaseResponse {
}
