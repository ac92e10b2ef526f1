package com.garnolor.extension.saprfc.dqc.api;

import com.garnolor.dqc.api.model.environment.IContributedSupportApi;
import com.garnolor.dqc.api.model.environment.INamedResourceProviderApi;

/**
 * SAP RFC contributed support API
 */
public interface ISapRfcSupportApi extends IContributedSupportApi, INamedResourceProviderApi {

    /**
     * Gets all configured SAP resources
     *
     * @return Configured SAP resources
     */
    ISapRfcResourceApi[] getSapResources();

    /**
     * Returns configured SAP resource by name
     *
     * @param resourceName Resource name
     * @return SAP resource with the given name
     */
    ISapRfcResourceApi getSapResourceByName(String resourceName);
}
