// Stand-in for the maker's hybrid container (com.lantalio.hy, not on any registry): one Project
// per hy id, made on its first use.
package com.lantalio.hy;

import java.util.HashMap;
import java.util.Map;

public class ProjectManager {
    private static final ProjectManager sInstance = new ProjectManager();

    private final Map<String, Project> mProjects = new HashMap<String, Project>();

    public static ProjectManager getInstance() {
        return sInstance;
    }

    public synchronized Project getProject(String hyId) {
        Project project = mProjects.get(hyId);
        if (project == null) {
            project = new Project();
            mProjects.put(hyId, project);
        }
        return project;
    }
}
