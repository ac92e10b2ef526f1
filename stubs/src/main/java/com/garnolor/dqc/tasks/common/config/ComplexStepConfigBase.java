package com.garnolor.dqc.tasks.common.config;

import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): base of a step's configuration. */
public abstract class ComplexStepConfigBase {
    private final String displayName;

    protected ComplexStepConfigBase(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName != null ? displayName : getClass().getSimpleName();
    }

    public abstract EndPoint[] getEndpoints();

    public abstract IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) throws Exception;

    /** Called by the engine after properties were set. */
    public void onPropertiesChanged() {
    }

    public void validate(IValidationContext ctx, PathContext path) {
    }

    /** The queue the step writes the endpoint's records to. */
    protected IQueueInputEndpoint findInQueue(EndPoint ep, EndPointMapping[] epm, boolean required) {
        for (EndPointMapping m : epm) {
            if (m.getEndPoint() == ep) {
                return m.getQueueInputEndpoint();
            }
        }
        if (required) {
            throw new IllegalArgumentException("Endpoint not present in mapping: " + ep);
        }
        return null;
    }
}
