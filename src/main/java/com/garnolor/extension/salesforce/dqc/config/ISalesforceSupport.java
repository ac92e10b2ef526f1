package com.garnolor.extension.salesforce.dqc.config;

import com.garnolor.dqc.model.environment.contribution.IContributedSupport;
import com.garnolor.extension.salesforce.dqc.api.SalesforceResource;

/**
 * Base interface for Salesforce support.
 */
public  interface ISalesforceSupport extends IContributedSupport {
    /**
     * Returns Salesforce resource by name.
     * @param name name of the resource
     * @return the resource if exists
     */
    SalesforceResource getSalesforceResourceByName(String name);

}
