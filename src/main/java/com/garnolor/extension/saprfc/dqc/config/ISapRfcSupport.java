package com.garnolor.extension.saprfc.dqc.config;

import com.garnolor.dqc.model.environment.contribution.IContributedSupport;
import com.garnolor.extension.saprfc.dqc.api.SapRfcResource;

/**
 * Support of SAP RFC resources.
 *
 */
public interface ISapRfcSupport extends IContributedSupport {

    /**
     * Searches a SAP resource by its name.
     *
     * @param name valid resource name
     * @return the found resource, <code>null</code> if the specified resource doesn't exist
     */
    SapRfcResource getSapResourceByName(String name);

}
