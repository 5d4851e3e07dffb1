package com.tandbergtv.workflow.adaptor.dispatcher;

import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.IMessage;

/**
 * Stand-in for the workflow engine's dispatcher base class, which no registry serves. The engine
 * builds a dispatcher on a destination and calls send with a request message.
 */
public abstract class AbstractDispatcher {

    private IDestination destination;

    public AbstractDispatcher() {
    }

    public AbstractDispatcher(IDispatcherConfiguration configuration, IDestination destination) {
        this.destination = destination;
    }

    public IDestination getDestination() {
        return destination;
    }

    public abstract IMessage send(IMessage msg) throws DispatcherException;
}
