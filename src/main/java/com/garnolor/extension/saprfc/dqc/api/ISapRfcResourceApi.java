/*
 * Read-only view of one named SAP RFC connection resource: host, system number, router, client,
 * unicode flag, read function, batch size and credentials.
 */
package com.garnolor.extension.saprfc.dqc.api;

import com.garnolor.dqc.api.model.environment.INamedResourceConfigApi;

/**
 * SAP resource API
 */
public interface ISapRfcResourceApi extends INamedResourceConfigApi {

    String getHostname();

    String getSystemNumber();

    String getSapRouter();

    String getClientId();

    boolean isUnicode();

    String getReadFunction();

    int getBatchSize();

    String getUsername();

    String getPassword();
}
