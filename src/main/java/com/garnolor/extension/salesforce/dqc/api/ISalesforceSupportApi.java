/*
 * Support contract that lists the configured Salesforce resources as an array and looks a single
 * one up by its name.
 */
package com.garnolor.extension.salesforce.dqc.api;

import com.garnolor.dqc.api.model.environment.IContributedSupportApi;
import com.garnolor.dqc.api.model.environment.INamedResourceProviderApi;

public interface ISalesforceSupportApi extends IContributedSupportApi, INamedResourceProviderApi {

    ISalesforceResourceApi[] getSalesforceResources();

    ISalesforceResourceApi getSalesforceResourceByName(String resourceName);
}
