package providers;

/**
 * Marks a class that gives a screen its title, through a static provideTitle().
 */
public interface TitleProvider {
}
