package flipboard.galleNex;

import flipboard.model.Magazine;
import flipboard.model.flapresponse.FlipboardBaseResponse;

/** Answer of curator/galleNex: the magazine made, or none when it was refused. */
public class GalleNexResponse extends FlipboardBaseResponse {
    public Magazine magazine;
}
