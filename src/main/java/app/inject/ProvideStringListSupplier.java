package app.inject;

import java.util.List;

public final class ProvideStringListSupplier implements vl.a_2 {
  /**
   * Supplies the muted author list from the shared module through ei.b_2.c.
   */
  public static im.a_2<List<String>> provide() {
    return ei.b_2.c(AppModule.INSTANCE.getMutedAuthors());
  }
}
