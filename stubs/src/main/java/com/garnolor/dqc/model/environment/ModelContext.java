package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.model.environment.contribution.IContributedSupport;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): holds the supports that contributors created. */
public class ModelContext {
    private final List<IContributedSupport> supports = new ArrayList<>();

    public void register(IContributedSupport support) {
        supports.add(support);
    }

    /** The first registered support that adapts to the type, or null. */
    public <T> T getContributedSupport(Class<T> type) {
        for (IContributedSupport s : supports) {
            T t = s.adaptTo(type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
