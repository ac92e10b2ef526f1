/*
 * Turns an API-side support object into a SapRfcSupport, wrapping each API resource in a
 * SapRfcResource. A null input gives null, not an empty support. getCoreType and getApiType
 * declare the pair of types this convertor maps between.
 */
package com.garnolor.extension.saprfc.dqc.config;

import com.garnolor.dqc.api.model.environment.IApiCoreConvertor;
import com.garnolor.extension.saprfc.dqc.api.ISapRfcResourceApi;
import com.garnolor.extension.saprfc.dqc.api.ISapRfcSupportApi;
import com.garnolor.extension.saprfc.dqc.api.SapRfcResource;

/**
 * DQC SapRfc support convertor.
 * <p>
 * Converts support from API object to DQC instance.
 *
 */
public class SapRfcSupportConvertor implements IApiCoreConvertor<ISapRfcSupportApi, ISapRfcSupport> {

    @Override
    public ISapRfcSupport convertToCore(ISapRfcSupportApi apiObject) {
        if (apiObject == null) {
            return null;
        }
        SapRfcSupport support = new SapRfcSupport();
        for (ISapRfcResourceApi api : apiObject.getSapResources()) {
            // The key comes from the API object's name rather than from the wrapped resource, and
            // duplicate names keep the last entry.
            SapRfcResource resource = new SapRfcResource(api);
            support.addResource(api.getName(), resource);
        }
        return support;
    }

    @Override
    public Class<ISapRfcSupport> getCoreType() {
        return ISapRfcSupport.class;
    }

    @Override
    public Class<ISapRfcSupportApi> getApiType() {
        return ISapRfcSupportApi.class;
    }

}
