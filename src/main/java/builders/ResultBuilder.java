package builders;

import components.ResultComponent;

public interface ResultBuilder {

    /**
     * Needs no inputs; build alone yields the component.
     */
    ResultComponent build();
}
