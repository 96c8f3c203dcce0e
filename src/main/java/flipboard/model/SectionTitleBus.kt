package flipboard.model

import app.messaging.MessageRelay

/** Carries a section (its table-of-contents entry) whose title changed, so shown titles update. */
val sectionTitleBus: MessageRelay<TocSection> = MessageRelay()
