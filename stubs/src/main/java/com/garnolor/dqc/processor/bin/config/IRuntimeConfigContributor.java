package com.garnolor.dqc.processor.bin.config;

import com.garnolor.dqc.commons.error.IRuntimeErrorsReporter;
import com.garnolor.dqc.model.environment.contribution.IContributedSupport;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): only the members the plug-ins call. */
public interface IRuntimeConfigContributor {
    IContributedSupport createSupport();

    boolean validate(IRuntimeErrorsReporter errorReporter);
}
