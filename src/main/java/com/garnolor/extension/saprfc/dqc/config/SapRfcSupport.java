/*
 * Keeps SAP RFC resources in a map keyed by name, filled through addResource and read through
 * getSapResourceByName, and identifies itself to callers as ISapRfcSupport.
 */
package com.garnolor.extension.saprfc.dqc.config;

import com.garnolor.dqc.model.environment.contribution.IContributedSupport;
import com.garnolor.extension.saprfc.dqc.api.SapRfcResource;

import java.util.HashMap;
import java.util.Map;

/**
 * Support of SAP RFC resources.
 *
 */
public class SapRfcSupport implements ISapRfcSupport {

    private final Map<String, SapRfcResource> resources = new HashMap<>();

    public void addResource(String name, SapRfcResource resource) {
        // HashMap.put: a second resource under an existing name replaces the first.
        resources.put(name, resource);
    }

    @Override
    public SapRfcResource getSapResourceByName(String name) {
        return resources.get(name);
    }

    @Override
    public Class<? extends IContributedSupport> getType() {
        return ISapRfcSupport.class;
    }

    @Override
    public <T> T adaptTo(Class<T> type) {
        // Returns this when the requested type is this class or one of its supertypes, such as
        // ISapRfcSupport or IContributedSupport; for any other type it returns null.
        if (type.isAssignableFrom(getClass())) {
            return (T) this;
        }
        return null;
    }

}
