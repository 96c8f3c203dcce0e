/*
 * Database step of a section reorder: inside the "sections" transaction opened by
 * SectionReorderTask, it writes each changed section's position into the pos column of the row
 * with that section's database id. Positions are read when it runs, not when the task was built.
 */
package flipboard.service;

import android.content.ContentValues;

import java.util.List;

class SectionPositionUpdate extends DatabaseHandler {

    final SectionReorderTask task;

    SectionPositionUpdate(SectionReorderTask sectionReorderTask) {
        task = sectionReorderTask;
    }

    @Override
    public void initialize() {
        String[] id = new String[1];
        for (Section section : (List<Section>) task.sections) {
            id[0] = String.valueOf(section.getDatabaseId());
            ContentValues values = new ContentValues();
            values.put("pos", section.getPosition());
            if (updateRows(values, "id = ?", id)) {
                UserSession.log.info("set db section pos: %s: %d ", section.getTitle(), section.getPosition());
            }
        }
    }
}
