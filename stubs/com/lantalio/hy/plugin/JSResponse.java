/** Stand-in for the hybrid framework's plug-in answer (outside code; see README). */
package com.lantalio.hy.plugin;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.Project;
import com.lantalio.hy.ProjectManager;

/**
 * Answers one page call: through the web view's project bridge, to the call's callback id.
 */
public class JSResponse {

    private final ContextParam contextParam;

    public JSResponse(ContextParam contextParam) {
        this.contextParam = contextParam;
    }

    public ContextParam getContextParam() {
        return contextParam;
    }

    public void success(JSONObject data) {
        respond(true, 0, "", data);
    }

    public void error(int code, String msg, JSONObject data) {
        respond(false, code, msg, data);
    }

    private void respond(boolean success, int code, String msg, JSONObject data) {
        Project project = contextParam.hyView.getProject();
        if (project == null) {
            project = ProjectManager.getInstance().getProject(null);
        }
        project.getBridge().response(contextParam.callbackId, success, code, msg, data, contextParam.hyView);
    }
}
