package flipboard.model.flapresponse;

/** Whether an account may be made with the email asked about. */
public class CheckEmailResponse extends FlipboardBaseResponse {
    public String email;
    public boolean available;
}
