/*
 * Runnable that moveSection queues on an io thread; when run, it hands a SectionMoveStateChange
 * for its two indexes to applyStateChange, which applies the move and schedules the push.
 */
package flipboard.service;

class SectionMoveTask implements Runnable {

    final UserSession userSession;
    final int fromIndex;
    final int toIndex;

    SectionMoveTask(UserSession userSession, int fromIndex, int toIndex) {
        this.userSession = userSession;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    @Override
    public void run() {
        userSession.applyStateChange(new SectionMoveStateChange(this));
    }
}
