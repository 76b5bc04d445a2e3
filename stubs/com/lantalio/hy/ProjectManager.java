/** Stand-in for the hybrid framework's project and plug-in registry (outside code; see README). */
package com.lantalio.hy;

import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.PluginAnnotation;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProjectManager {

    private static final ProjectManager INSTANCE = new ProjectManager();

    private final Map<String, Project> projects = new HashMap<String, Project>();
    private final Set<Class<?>> pluginClasses = new HashSet<Class<?>>();
    private final Map<String, Method> pluginMethods = new HashMap<String, Method>();
    private volatile boolean needResourceIntercept = true;

    public static ProjectManager getInstance() {
        return INSTANCE;
    }

    /**
     * One project per hybrid id (null included); never null.
     */
    public synchronized Project getProject(String hybridId) {
        Project project = projects.get(hybridId);
        if (project == null) {
            project = new Project(hybridId);
            projects.put(hybridId, project);
        }
        return project;
    }

    /**
     * Whether web views ask their filters for resource responses (default true).
     */
    public void isNeedResourceIntercept(boolean need) {
        needResourceIntercept = need;
    }

    public boolean isNeedResourceIntercept() {
        return needResourceIntercept;
    }

    /**
     * Registers the class's {@link PluginAnnotation} methods under each of their names.
     * Registering a class again does nothing.
     */
    public synchronized void registerPlugin(Class<? extends HyPlugin> pluginClass) {
        if (!pluginClasses.add(pluginClass)) {
            return;
        }
        for (Method method : pluginClass.getMethods()) {
            PluginAnnotation annotation = method.getAnnotation(PluginAnnotation.class);
            if (annotation == null) {
                continue;
            }
            for (String name : annotation.name().split("\\|")) {
                name = name.trim();
                if (name.length() > 0) {
                    pluginMethods.put(name, method);
                }
            }
        }
    }

    /**
     * The registered method for a handler name, or null.
     */
    public synchronized Method getPluginMethod(String handlerName) {
        return pluginMethods.get(handlerName);
    }
}
