/** Stand-in for the host framework's A/B test callback (outside code; see README). */
package com.lantalio.framework.abtest;

import java.util.Map;

public interface ABTestAction {
    /** The user's bucket of the experiment: its type name and result map. */
    void action(String abtype, Map<String, Object> result);

    /** No such experiment (or no settings): the caller keeps its default. */
    void defaultAction();
}
