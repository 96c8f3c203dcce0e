package flipboard.model.flapresponse;

/**
 * Answer of addCarouselFavorites. A refused add carries the favorites as the server holds them,
 * and maxReached when the carousel is full.
 */
public class AddFavoritesResponse extends FlipboardBaseResponse {
    public FavoritesResponse favorites;
    public boolean maxReached;
}
