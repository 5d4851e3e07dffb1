package com.tandbergtv.workflow.adaptor.conf;

/**
 * Stand-in for the workflow engine's dispatcher configuration, which no registry serves. The
 * dispatchers only hand it on to their base class.
 */
public interface IDispatcherConfiguration {
}
