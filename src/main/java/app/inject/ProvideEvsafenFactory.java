package app.inject;

import com.flipboard.evsafen.SectionMapper;

public final class ProvideEvsafenFactory implements vl.a_2 {
  public static SectionMapper provide() {
    // Returns the module's evsafen helper, typed here as a SectionMapper.
    return ei.b_2.c(AppModule.INSTANCE.createEvsafenHelper());
  }
}
