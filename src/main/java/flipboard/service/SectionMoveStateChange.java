/*
 * Moves one followed section from fromIndex to toIndex when applyStateChange runs it, then
 * renumbers positions through reorderSections; returns false, moving nothing, when either index no
 * longer fits.
 */
package flipboard.service;

class SectionMoveStateChange implements UserSession.StateChange {

    final SectionMoveTask task;

    SectionMoveStateChange(SectionMoveTask sectionMoveTask) {
        this.task = sectionMoveTask;
    }

    @Override
    public boolean run() {
        if (task.fromIndex >= task.userSession.sections.size() || task.toIndex > task.userSession.sections.size()) {
            // This list changed before this code was able to run.
            return false;
        }
        Section section = task.userSession.sections.remove(task.fromIndex);
        // The remove leaves the list one shorter, so Math.min clamps the target: moving index 1 to
        // 5 in a 5-item list inserts at 4, the end.
        task.userSession.sections.add(Math.min(task.toIndex, task.userSession.sections.size()), section);
        task.userSession.reorderSections(task.userSession.sections, true);
        return true;
    }
}
