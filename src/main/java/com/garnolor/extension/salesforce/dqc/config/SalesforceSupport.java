/*
 * Name-to-resource map exposed as the contributed Salesforce support. SalesforceContributor and
 * SalesforceSupportConvertor fill it through addResource, and SalesforceStepHelper reads it by
 * server name.
 */
package com.garnolor.extension.salesforce.dqc.config;

import com.garnolor.dqc.model.environment.contribution.IContributedSupport;
import com.garnolor.extension.salesforce.dqc.api.SalesforceResource;

import java.util.HashMap;
import java.util.Map;

/**
 * Support for Salesforce management.
 * 
 */
public class SalesforceSupport implements ISalesforceSupport {
    private final Map<String, SalesforceResource> resources;

    public SalesforceSupport() {
        resources = new HashMap<>();
    }

    public void addResource(String name, SalesforceResource resource) {
        resources.put(name, resource);
    }


    @Override
    public SalesforceResource getSalesforceResourceByName(String name) {
        // Returns null for an unknown name, which SalesforceStepHelper treats as a missing server.
        return resources.get(name);
    }

    /**
     * @see com.garnolor.dqc.model.environment.contribution.IContributedSupport#getType()
     */
    @Override
    public Class<? extends IContributedSupport> getType() {
        return ISalesforceSupport.class;
    }

    /**
     * @see com.garnolor.dqc.model.environment.contribution.IContributedSupport#adaptTo(java.lang.Class)
     */
    @Override
    public <T> T adaptTo(Class<T> type) {
        // Returns this object for any type it can be cast to, such as ISalesforceSupport or
        // IContributedSupport, and returns null otherwise.
        if (type.isAssignableFrom(this.getClass())) {
            return (T) this;
        } else {
            return null;
        }
    }
}
