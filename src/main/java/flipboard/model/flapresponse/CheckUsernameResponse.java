package flipboard.model.flapresponse;

/** Whether the username asked about is free. */
public class CheckUsernameResponse extends FlipboardBaseResponse {
    public String username;
    public boolean available;
}
