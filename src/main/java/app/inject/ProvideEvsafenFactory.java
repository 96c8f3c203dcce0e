package app.inject;

import dagger.internal.Preconditions;

import com.flipboard.evsafen.SectionMapper;

public final class ProvideEvsafenFactory {
  public static SectionMapper provide() {
    // Returns the module's evsafen helper, typed here as a SectionMapper.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSectionMapper());
  }
}
