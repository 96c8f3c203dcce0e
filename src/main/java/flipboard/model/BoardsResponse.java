package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * Answer of the board calls (boards, createBoard, updateBoard): the boards, each as a TocSection
 * with its boardId and version.
 */
public class BoardsResponse extends FlipboardBaseResponse {
    public List<TocSection> results;
}
