package app.inject;

import com.flipboard.data.models.Magazine;
import java.util.List;

public final class ProvideMagazineListSupplier implements vl.a_2 {
  /**
   * Supplies the contributor magazine list supplier from the shared module instance.
   */
  public static im.a_2<List<Magazine>> provide() {
    return ei.b_2.c(AppModule.INSTANCE.getContributorMagazines());
  }
}
