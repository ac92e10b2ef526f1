/*
 * Converts the API-side Salesforce support into the core ISalesforceSupport by building a fresh
 * SalesforceSupport and wrapping each API resource in a new SalesforceResource. getCoreType and
 * getApiType report the two types this converter links.
 */
package com.garnolor.extension.salesforce.dqc.config;

import com.garnolor.dqc.api.model.environment.IApiCoreConvertor;
import com.garnolor.extension.salesforce.dqc.api.ISalesforceResourceApi;
import com.garnolor.extension.salesforce.dqc.api.ISalesforceSupportApi;
import com.garnolor.extension.salesforce.dqc.api.SalesforceResource;

public class SalesforceSupportConvertor implements IApiCoreConvertor< ISalesforceSupportApi,  ISalesforceSupport> {


    /**
     * @see com.garnolor.dqc.api.model.environment.IApiCoreConvertor#convertToCore(com.garnolor.dqc.api.model.scripting.IApiObject)
     */
    @Override
    public ISalesforceSupport convertToCore( ISalesforceSupportApi obApi) {
        // A null API object maps to null rather than to an empty support.
        if (obApi==null){
            return null;
        }
        SalesforceSupport s = new SalesforceSupport();
        for (ISalesforceResourceApi resource: obApi.getSalesforceResources()) {
            SalesforceResource r = new SalesforceResource(resource);
            // Resources are keyed by the API resource's name, so when a name repeats only the last
            // resource is kept.
            s.addResource(resource.getName(), r);
        }
        return s;
    }

    /**
     * @see com.garnolor.dqc.api.model.environment.IApiCoreConvertor#getCoreType()
     */
    @Override
    public Class<ISalesforceSupport> getCoreType() {
        return ISalesforceSupport.class;
    }

    /**
     * @see com.garnolor.dqc.api.model.environment.IApiCoreConvertor#getApiType()
     */
    @Override
    public Class<ISalesforceSupportApi> getApiType() {
        return ISalesforceSupportApi.class;
    }

}
