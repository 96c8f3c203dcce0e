/*
 * Runnable that reorderSections schedules 1000 ms later; it opens a "sections" database
 * transaction and runs SectionPositionUpdate over the sections whose positions changed.
 */
package flipboard.service;

import java.util.List;

class SectionReorderTask implements Runnable {

    final UserSession userSession;
    final List sections;

    SectionReorderTask(UserSession userSession, List sections) {
        this.userSession = userSession;
        this.sections = sections;
    }

    @Override
    public void run() {
        userSession.flipboardManager.runTransaction("sections", true, new SectionPositionUpdate(this));
    }
}
